/*
 * Drives Act_MainMenu using StandInTest helpers. The call button starts an ACTION_CALL to the
 * central, and the about item opens Act_About, whose home action leads back to the same working
 * menu.
 */
package no.cyvaren.apps.taxi.taxibase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.TextView;

import no.cyvaren.apps.taxi.taxibase.map.Act_DoOrderByMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainMenuTest extends StandInTest {

	@Test
	public void theCallButtonDialsTheCentral() {
		returningUser();
		Act_MainMenu a = Robolectric.buildActivity(Act_MainMenu.class).setup().get();
		a.findViewById(R.id.btnCall).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:38000000", call.getDataString());
	}

	@Test
	public void omOpensTheAboutScreenAndHomeComesBackToAWorkingMenu() throws Exception {
		returningUser();
		ActivityController<Act_MainMenu> running = Robolectric.buildActivity(Act_MainMenu.class).setup();
		Act_MainMenu a = running.get();
		selectMenuItem(a, "Om");
		Intent about = shadowOf(a).getNextStartedActivity();
		assertEquals(Act_About.class.getName(), about.getComponent().getClassName());

		Act_About screen = Robolectric.buildActivity(Act_About.class, about).setup().get();
		assertEquals(screen.getString(R.string.about), ((TextView) screen.findViewById(R.id.txtAbout)).getText().toString());

		selectHome(screen);
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// With singleTop plus CLEAR_TOP the existing menu receives the intent instead of a new
		// menu being created, so the test replays that on the same controller with pause,
		// newIntent and resume.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, a.getPackageManager().getActivityInfo(home.getComponent(), 0).launchMode);
		running.pause().newIntent(home).resume();
		// After that redelivery the order button must still start the map order screen, which
		// shows the menu keeps working after onNewIntent.
		a.findViewById(R.id.btnOrder).performClick();
		assertEquals(Act_DoOrderByMap.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
