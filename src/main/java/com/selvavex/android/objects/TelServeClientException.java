/*
 * Checked exception that carries one ERROR constant: the constant's code string becomes the
 * exception message, and its string resource id lets the UI show localized text through
 * getToastMessage.
 */
package com.selvavex.android.objects;

import android.content.Context;

import com.selvavex.android.client.R;

public class TelServeClientException extends Exception {

    /**
     * Each constant pairs a lowercase code string with a string resource id; the two names need
     * not match, as INVALID_TOKEN shows the auth_failed text.
     */
    public static enum ERROR {
        API_FAILURE("api_failure", R.string.api_failure),
        CONNECT_ERROR("connect_error", R.string.connect_error),
        INVALID_JSON_PROFILE("invalid_json_profile", R.string.invalid_profile),
        INVALID_ACCT_TYPE("invalid_acct_type", R.string.invalid_acct_type),
        IO_ERR("io_err", R.string.ioerror),
        LOGIN_FAILED("login_failed", R.string.login_failed),
        FILE_ERR("file_err", R.string.file_err),
        REGISTRATION_FAILURE("registration_failure", R.string.registration_failure),
        REGISTRATION_USERNAME("registration_username", R.string.registration_username),
        INVALID_TOKEN("invalid_token", R.string.auth_failed),
        MEDIA_NOTMOUNTED("media_notmounted", R.string.media_notmounted),
        MEDIA_REMOVED("media_removed", R.string.media_removed);
        
        String error;
        int resId;
        
        private ERROR(String err, int rId) {
            this.error = err;
            this.resId = rId;
        }
        
        public String getString() {
            return error;
        }
        
        public int getResId() {
            return resId;
        }
    }
    
    private ERROR err;

    /**
     * Needs a Context only to resolve the resource id into the current locale's string.
     */
    public String getToastMessage(Context ctx) {
        return ctx.getString(err.getResId());
    }

    public ERROR getError() {
        return err;
    }
    
    /**
     * A null ERROR fails with NullPointerException here, because its code string is read before
     * the field is set.
     */
    public TelServeClientException(ERROR err) {
        super(err.getString());
        this.err = err;
    }
}
