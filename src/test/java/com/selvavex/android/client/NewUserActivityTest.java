/*
 * Checks that signing in with empty fields marks only the first empty field with the required
 * error and goes no further.
 */
package com.selvavex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.selvavex.android.util.SelvavexUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewUserActivityTest {

	@Test
	public void signInRefusesAnEmptyFieldOnThatField() {
		NewUserActivity activity = Robolectric.buildActivity(NewUserActivity_.class).setup().get();
		EditText userName = activity.findViewById(R.id.userName);
		EditText password = activity.findViewById(R.id.password);
		String required = activity.getString(R.string.new_user_field_required);

		activity.findViewById(R.id.signInButton).performClick();
		// With both fields empty, only the user name gets the error.
		assertEquals(required, String.valueOf(userName.getError()));
		assertNull(password.getError());

		userName.setText("ann");
		activity.findViewById(R.id.signInButton).performClick();
		// Once a user name is typed, the error moves to the password.
		assertEquals(required, String.valueOf(password.getError()));

		// Idles first, so any posted sign-in work would have run before checking that nothing
		// started, no toast showed and no user is stored.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());
		assertEquals(false, SelvavexUtilities.isLoggedIn(activity));
	}
}
