package com.selvavex.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selvavex.android.client.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of ProfileFragment that binds its TextView and Button fields to the inflated layout and
 * wires the show-all-devices click. Create instances through builder() so this subclass, not the
 * bare parent, is used.
 */
public final class ProfileFragment_
    extends ProfileFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The private notifier is swapped in only while init_ runs, so the registration in init_
        // lands on this instance's notifier; the previous one is put back afterwards so an
        // enclosing component keeps its own listeners.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Returns null before onCreateView or after onDestroyView, because lookups go through the
     * cached content view only.
     */
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the parent class wins; profile_table is inflated only when the parent
        // returns null.
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (this.contentView_ == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            contentView_ = inflater.inflate(R.layout.profile_table, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every view reference is dropped so the fragment does not hold the old view tree while it
        // sits on the back stack; onViewChanged fills them in again on the next onViewCreated.
        this.contentView_ = null;
        this.firstName = null;
        this.lastName = null;
        this.emailHome = null;
        this.emailWork = null;
        this.emailOther = null;
        this.primaryMeter = null;
        this.insulinPump = null;
        this.cgms = null;
        this.dob = null;
        this.gender = null;
        this.height = null;
        this.address = null;
        this.city = null;
        this.state = null;
        this.zipCode = null;
        this.primaryCondition = null;
        this.targetTestNum = null;
        this.phoneHome = null;
        this.phoneWork = null;
        this.phoneCell = null;
        this.phoneOther = null;
        this.deviceFirstName = null;
        this.deviceFirstSerial = null;
        this.showAllDevicesBtn = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires the listener registered in onCreate, which runs onViewChanged and binds the
        // fields; at this point contentView_ is already set, so internalFindViewById can find the
        // views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public <T> T getBean(Class<T> beanType) {
        return ((T) beans_.get(beanType));
    }

    public <T> void putBean(Class<T> beanType, T bean) {
        beans_.put(beanType, bean);
    }

    /**
     * Any id missing from the layout leaves its field null. The click listener is attached only
     * when the button exists.
     */
    public void onViewChanged(HasViews hasViews) {
        firstName = ((TextView) hasViews.internalFindViewById(R.id.firstName));
        lastName = ((TextView) hasViews.internalFindViewById(R.id.lastName));
        emailHome = ((TextView) hasViews.internalFindViewById(R.id.emailHome));
        emailWork = ((TextView) hasViews.internalFindViewById(R.id.emailWork));
        emailOther = ((TextView) hasViews.internalFindViewById(R.id.emailOther));
        primaryMeter = ((TextView) hasViews.internalFindViewById(R.id.primaryMeter));
        insulinPump = ((TextView) hasViews.internalFindViewById(R.id.insulinPump));
        cgms = ((TextView) hasViews.internalFindViewById(R.id.cgms));
        dob = ((TextView) hasViews.internalFindViewById(R.id.dob));
        gender = ((TextView) hasViews.internalFindViewById(R.id.gender));
        height = ((TextView) hasViews.internalFindViewById(R.id.height));
        address = ((TextView) hasViews.internalFindViewById(R.id.address));
        city = ((TextView) hasViews.internalFindViewById(R.id.city));
        state = ((TextView) hasViews.internalFindViewById(R.id.state));
        zipCode = ((TextView) hasViews.internalFindViewById(R.id.zipCode));
        primaryCondition = ((TextView) hasViews.internalFindViewById(R.id.primaryCondition));
        targetTestNum = ((TextView) hasViews.internalFindViewById(R.id.targetTestNum));
        phoneHome = ((TextView) hasViews.internalFindViewById(R.id.phoneHome));
        phoneWork = ((TextView) hasViews.internalFindViewById(R.id.phoneWork));
        phoneCell = ((TextView) hasViews.internalFindViewById(R.id.phoneCell));
        phoneOther = ((TextView) hasViews.internalFindViewById(R.id.phoneOther));
        deviceFirstName = ((TextView) hasViews.internalFindViewById(R.id.deviceFirstName));
        deviceFirstSerial = ((TextView) hasViews.internalFindViewById(R.id.deviceFirstSerial));
        showAllDevicesBtn = ((Button) hasViews.internalFindViewById(R.id.showAllDevicesBtn));
        if (showAllDevicesBtn!= null) {
            showAllDevicesBtn.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    showAllDevicesBtn();
                }

            }
            );
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, ProfileFragment>
    {


        @Override
        public ProfileFragment build() {
            // The builder's collected arguments are set before the fragment is returned, so they
            // survive recreation by the system.
            ProfileFragment_ fragment_ = new ProfileFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
