/*
 * Shows a meter screen, from the bgm layout, whose checkIns view sends its clicks to the host
 * activity through OnCheckInsuranceListener. onAttach casts the activity to that listener and
 * fails at once if the activity does not implement it. Because of that, checkInsClicked can call
 * the stored callback without a null check once the fragment is attached.
 */
package com.selvavex.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.selvavex.android.client.R;
import com.selvavex.android.util.Ln;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.bgm)
public class MeterFragment extends SelvavexBaseFragment {
    
    @ViewById
    TextView checkIns;
    
    private OnCheckInsuranceListener mCallback;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }
    
    @AfterViews
    void init() {
        Ln.d("Meter fragment complete");
    }
    
    
    @Click
    void checkInsClicked() {
        mCallback.onCheckInsSelected();
    }
    
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try {
            // The cast failure is rethrown with the activity's name added, so the crash says which
            // class is missing the interface.
            mCallback = (OnCheckInsuranceListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnCheckInsuranceListener");
        }
    }

    /**
     * Container Activity must implement this interface
     */
    public interface OnCheckInsuranceListener {
        public void onCheckInsSelected();
    }
    
}
