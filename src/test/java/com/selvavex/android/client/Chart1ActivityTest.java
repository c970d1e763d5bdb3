/*
 * Robolectric test that stores an access token and a profile USER_ID, launches Chart1Activity, and
 * checks that its chart view holds one pie series with four labelled bands in a fixed order. The
 * series type is read through reflection.
 */
package com.selvavex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.preference.PreferenceManager;

import com.selvavex.android.util.SelvavexUtilities;
import com.soldario.aiCharts.Base.ChartPointCollection;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.ChartView;
import com.soldario.aiCharts.Types.ChartTypes;

import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Chart1ActivityTest {

	@Test
	public void showsPieOfFourBands() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Both the token and the profile are written before buildActivity, so they are already in
		// place when the activity is created.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("access_token", "t").commit();
		SelvavexUtilities.saveProfile(context, Collections.singletonMap("USER_ID", 7));
		Chart1Activity activity = Robolectric.buildActivity(Chart1Activity.class).setup().get();

		ChartView chart = activity.findViewById(R.id.chart3View);
		assertEquals(1, chart.getSeries().size());
		ChartSeries pie = chart.getSeries().get(0);
		// the chart library keeps a series' type to itself
		Method type = ChartSeries.class.getDeclaredMethod("getType");
		// setAccessible(true) lets invoke call the non-public method instead of throwing
		// IllegalAccessException.
		type.setAccessible(true);
		assertSame(ChartTypes.Pie, type.invoke(pie));
		ChartPointCollection points = pie.getPoints();
		String[] labels = { "Low", "Normal", "High", "Very High" };
		// The four expected values, in label order, add up to 100.
		double[] values = { 10, 50, 30, 10 };
		assertEquals(4, points.size());
		for (int i = 0; i < 4; i++) {
			assertEquals(labels[i], points.get(i).getLabel());
			// getY(0) reads the point's first Y value, and a delta of 0 demands an exact double
			// match.
			assertEquals(values[i], points.get(i).getY(0), 0);
		}
	}
}
