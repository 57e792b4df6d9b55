/*
 * Checks, without the shared sign-in helpers, that a fresh start shows the login form. Submitting
 * that form with a password but an empty email sets an error on the email field instead of going
 * further.
 */
package com.jaltabex.oscarjunior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginFormTest {

	@Test
	public void startShowsTheLoginFormAndRefusesAnEmptyEmail() {
		// The custom application class must be the one Robolectric builds, or the activity would
		// run without the app's own setup.
		assertEquals(JuniorApplication.class, RuntimeEnvironment.getApplication().getClass());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		EditText email = (EditText) activity.findViewById(R.id.login_email);
		((EditText) activity.findViewById(R.id.login_password)).setText("secret");

		activity.findViewById(R.id.login_button).performClick();

		assertNotNull(email.getError());
		// No started service shows that the refused form never reached the connection step.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
