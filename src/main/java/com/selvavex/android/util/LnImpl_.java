/*
 * Keeps the constructing context in context_, while init_ sets the inherited context to the
 * application instance, so the logger always works with the application. Each getInstance_ call
 * builds a new object.
 */
package com.selvavex.android.util;

import android.content.Context;

import com.selvavex.android.client.SelvavexApplication_;

public final class LnImpl_ extends LnImpl {
    private Context context_;
    private Object rootFragment_;

    private LnImpl_(Context context) {
        context_ = context;
        init_();
    }

    private LnImpl_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static LnImpl_ getInstance_(Context context) {
        return new LnImpl_(context);
    }

    public static LnImpl_ getInstance_(Context context, Object rootFragment) {
        return new LnImpl_(context, rootFragment);
    }

    private void init_() {
        context = SelvavexApplication_.getInstance();
    }

    /**
     * Replaces only context_, because init_ resets the inherited context to the application again.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
