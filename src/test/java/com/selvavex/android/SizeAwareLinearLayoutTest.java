/*
 * Robolectric tests of a layout that swaps two groups of children by the height it is laid out at.
 * At the taller height the hidden-field group shows and the visible-field group is gone, and at
 * the shorter height they swap. Each test offers a height through a full measure and layout pass,
 * then reads the children's visibility.
 */
package com.selvavex.android;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SizeAwareLinearLayoutTest {

	private final SizeAwareLinearLayout layout = new SizeAwareLinearLayout(RuntimeEnvironment.getApplication());
	private final View header = child();
	private final View footer = child();
	private final View compact = child();

	/**
	 * layout is declared before the children, so it exists when each field initializer runs;
	 * header, footer and compact become its first three children, in that order.
	 */
	private View child() {
		View v = new View(RuntimeEnvironment.getApplication());
		layout.addView(v);
		return v;
	}

	/** What the window does: measure at the height it offers, then lay out at that height. */
	private void offerHeight(int height) {
		layout.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		layout.layout(0, 0, 480, height);
	}

	private void assertGroups(int hiddenGroup, int visibleGroup) {
		assertEquals(hiddenGroup, header.getVisibility());
		assertEquals(hiddenGroup, footer.getVisibility());
		assertEquals(visibleGroup, compact.getVisibility());
	}

	@Test
	public void shrinkingSwapsTheGroupsAndGrowingSwapsThemBack() {
		layout.setHiddenFields(new View[] { header, footer });
		layout.setVisibleFields(new View[] { compact });

		offerHeight(800);
		assertGroups(View.VISIBLE, View.GONE);

		offerHeight(400); // soft keyboard shown
		assertGroups(View.GONE, View.VISIBLE);

		offerHeight(400); // a second pass at the same size keeps the shrunk state
		assertGroups(View.GONE, View.VISIBLE);

		offerHeight(800); // keyboard hidden
		assertGroups(View.VISIBLE, View.GONE);
	}

	@Test
	public void aGroupNeverSetIsLeftAlone() {
		layout.setVisibleFields(new View[] { compact });
		header.setVisibility(View.INVISIBLE);

		offerHeight(800);
		// Only the group that was set changes on shrinking; header keeps the INVISIBLE it was
		// given.
		offerHeight(400);

		assertEquals(View.INVISIBLE, header.getVisibility());
		assertEquals(View.VISIBLE, compact.getVisibility());
	}
}
