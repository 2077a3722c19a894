package no.cyvaren.apps.taxi.taxibase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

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
	public void omOpensTheAboutScreen() throws Exception {
		returningUser();
		Act_MainMenu a = Robolectric.buildActivity(Act_MainMenu.class).setup().get();
		selectMenuItem(a, "Om");
		Intent about = shadowOf(a).getNextStartedActivity();
		assertEquals(Act_About.class.getName(), about.getComponent().getClassName());

		Act_About screen = Robolectric.buildActivity(Act_About.class, about).setup().get();
		assertEquals(screen.getString(R.string.about), ((TextView) screen.findViewById(R.id.txtAbout)).getText().toString());
	}
}
