package com.selvavex.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldario.aiCharts.ChartView;
import com.selvavex.android.client.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ByDayByTagStatisticsFragment_
    extends ByDayByTagStatisticsFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The own notifier is swapped in during init_ so that this fragment registers as its view
        // listener. The previous notifier is restored afterwards, so nested components keep
        // theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null until onCreateView has run and after onDestroyView.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating chart_pg2 when the superclass supplies no view.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.chart_pg2, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every view reference so that the retained fragment does not keep the destroyed
        // hierarchy.
        contentView_ = null;
        chart2View = null;
        AvgSun = null;
        MaxSun = null;
        MinSun = null;
        StdDevSun = null;
        AvgMon = null;
        MaxMon = null;
        MinMon = null;
        StdDevMon = null;
        AvgTue = null;
        MaxTue = null;
        MinTue = null;
        StdDevTue = null;
        AvgWed = null;
        MaxWed = null;
        MinWed = null;
        StdDevWed = null;
        AvgThu = null;
        MaxThu = null;
        MinThu = null;
        StdDevThu = null;
        AvgFri = null;
        MaxFri = null;
        MinFri = null;
        StdDevFri = null;
        AvgSat = null;
        MaxSat = null;
        MinSat = null;
        StdDevSat = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, which binds the views and then runs init(). This happens on
        // every view creation, including after a retained-instance recreation.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ByDayByTagStatisticsFragment_.FragmentBuilder_ builder() {
        return new ByDayByTagStatisticsFragment_.FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id missing from the layout leaves its field null.
        chart2View = ((ChartView) hasViews.internalFindViewById(R.id.chart2View));
        AvgSun = ((TextView) hasViews.internalFindViewById(R.id.AvgSun));
        MaxSun = ((TextView) hasViews.internalFindViewById(R.id.MaxSun));
        MinSun = ((TextView) hasViews.internalFindViewById(R.id.MinSun));
        StdDevSun = ((TextView) hasViews.internalFindViewById(R.id.StdDevSun));
        AvgMon = ((TextView) hasViews.internalFindViewById(R.id.AvgMon));
        MaxMon = ((TextView) hasViews.internalFindViewById(R.id.MaxMon));
        MinMon = ((TextView) hasViews.internalFindViewById(R.id.MinMon));
        StdDevMon = ((TextView) hasViews.internalFindViewById(R.id.StdDevMon));
        AvgTue = ((TextView) hasViews.internalFindViewById(R.id.AvgTue));
        MaxTue = ((TextView) hasViews.internalFindViewById(R.id.MaxTue));
        MinTue = ((TextView) hasViews.internalFindViewById(R.id.MinTue));
        StdDevTue = ((TextView) hasViews.internalFindViewById(R.id.StdDevTue));
        AvgWed = ((TextView) hasViews.internalFindViewById(R.id.AvgWed));
        MaxWed = ((TextView) hasViews.internalFindViewById(R.id.MaxWed));
        MinWed = ((TextView) hasViews.internalFindViewById(R.id.MinWed));
        StdDevWed = ((TextView) hasViews.internalFindViewById(R.id.StdDevWed));
        AvgThu = ((TextView) hasViews.internalFindViewById(R.id.AvgThu));
        MaxThu = ((TextView) hasViews.internalFindViewById(R.id.MaxThu));
        MinThu = ((TextView) hasViews.internalFindViewById(R.id.MinThu));
        StdDevThu = ((TextView) hasViews.internalFindViewById(R.id.StdDevThu));
        AvgFri = ((TextView) hasViews.internalFindViewById(R.id.AvgFri));
        MaxFri = ((TextView) hasViews.internalFindViewById(R.id.MaxFri));
        MinFri = ((TextView) hasViews.internalFindViewById(R.id.MinFri));
        StdDevFri = ((TextView) hasViews.internalFindViewById(R.id.StdDevFri));
        AvgSat = ((TextView) hasViews.internalFindViewById(R.id.AvgSat));
        MaxSat = ((TextView) hasViews.internalFindViewById(R.id.MaxSat));
        MinSat = ((TextView) hasViews.internalFindViewById(R.id.MinSat));
        StdDevSat = ((TextView) hasViews.internalFindViewById(R.id.StdDevSat));
        // init() must run last, after every field is assigned.
        init();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, ByDayByTagStatisticsFragment>
    {


        @Override
        public ByDayByTagStatisticsFragment build() {
            ByDayByTagStatisticsFragment_ fragment_ = new ByDayByTagStatisticsFragment_();
            // Arguments set here supply the "duration" that init() reads.
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
