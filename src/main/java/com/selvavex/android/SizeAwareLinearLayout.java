/*
 * Swaps two sets of child views depending on whether the layout is being measured smaller than its
 * current height, such as when a soft keyboard takes space. Callers register the sets with
 * setHiddenFields and setVisibleFields. onMeasure then shows one set and hides the other before
 * the normal measurement runs.
 */
package com.selvavex.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SizeAwareLinearLayout extends LinearLayout {
	private int previousHeight = 0;

	private View[] fields;
	private View[] visFields;
	/**
	 * Remembers the shrunk state so that a later pass at the same height keeps it instead of
	 * flipping back.
	 */
	private boolean hidden = false;
	
	public SizeAwareLinearLayout(Context context) {
		super(context);
	}

	public SizeAwareLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SizeAwareLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
		
		int actualHeight = getHeight();

		// For example, a current height of 800 and a proposed height of 500 enters this branch; a
		// following pass at 500 with hidden true stays here.
		if (actualHeight > proposedheight || (hidden && actualHeight == proposedheight)) {
			// layout shrank (e.g. soft keyboard shown): hide the hidden fields, show the visible ones
			hidden = true;

			if ( fields != null ) {
				for (int i=0; i < fields.length; i++) {
					fields[i].setVisibility(View.GONE);
				}
			}
			
			if ( visFields != null ) {
				for (int i=0; i < visFields.length; i++) {
					visFields[i].setVisibility(View.VISIBLE);
				}
			}
		
		} else {
			// full height: restore the hidden fields and hide the visible ones
			hidden = false;

			if ( fields != null ) {
				for (int i=0; i < fields.length; i++) {
					fields[i].setVisibility(View.VISIBLE);
				}
			}

			if ( visFields != null ) {
				for (int i=0; i < visFields.length; i++) {
					visFields[i].setVisibility(View.GONE);
				}
			}

		}
		
		// Runs after the visibility changes so that measurement accounts for the views just shown
		// or gone.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		return;
	}

	/**
	 * The array is kept as given; changes take effect from the next measure pass.
	 */
	public void setHiddenFields(View [] f) {
		fields = f;
	}

	public void setVisibleFields(View [] g) {
		visFields = g;
	}
}
