/*
 * Checks how the main menu applies the configuration fetched from StandInServer at start. Each
 * test puts keys into the server's configuration map before calling start(), which makes the user
 * a returning one and builds Act_MainMenu. The test then waits for the background fetch to take
 * effect. Covered are the user message, the order-delay and driver-message statics, and the
 * use_to_street preference. Also covered are the kill-switch dialog with its call option, KILLME
 * and FORCEAPPUPDATE, which finish the activity with a toast, and a 503 from the server, which is
 * only reported in a toast.
 */
package no.cyvaren.apps.taxi.taxibase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

public class StartupConfigTest extends StandInTest {

	private Act_MainMenu start() {
		returningUser();
		return Robolectric.buildActivity(Act_MainMenu.class).setup().get();
	}

	@Test
	public void theConfigurationIsApplied() throws Exception {
		// The value is split at ';' into the header and the message body.
		StandInServer.config.configuration.put("MSGTOUSER", "Driftsmelding;Lang ventetid i kveld");
		StandInServer.config.configuration.put("ORDERDELAY", "7");
		StandInServer.config.configuration.put("MSGTODRIVER", "Ring på døra");
		StandInServer.config.configuration.put("USE_TO_STREET", "true");
		Act_MainMenu a = start();
		TextView header = (TextView) a.findViewById(R.id.txtMsgToUserHeader);
		// The header turning visible marks that the configuration has been applied.
		waitFor("the configuration", () -> header.getVisibility() == View.VISIBLE);

		assertEquals("Driftsmelding", header.getText().toString());
		assertEquals("Lang ventetid i kveld", ((TextView) a.findViewById(R.id.txtMsgToUser)).getText().toString());
		assertEquals(7, Act_MainMenu.CONFIG_ORDER_DELAY);
		assertEquals("Ring på døra", Act_MainMenu.CONFIG_ORDER_MSGTODRIVER);
		// USE_TO_STREET ends up in the default preferences under the lower-case key use_to_street.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("use_to_street", false));
	}

	@Test
	public void theKillSwitchShowsItsMessageAndOffersACall() throws Exception {
		StandInServer.config.configuration.put("KILL_SWITCH", "true");
		StandInServer.config.configuration.put("KILL_SWITCH_MSG", "Ingen app-bestillinger i dag");
		Act_MainMenu a = start();
		waitFor("the kill switch", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();

		assertEquals("Ingen app-bestillinger i dag", shadowOf(d).getMessage().toString());
		assertEquals("Lukk", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The positive button starts an ACTION_CALL intent and finishes the activity. The looper
		// is idled first so the click's work has run.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:38000000", call.getDataString());
		assertTrue(a.isFinishing());
	}

	@Test
	public void killMeClosesTheApp() throws Exception {
		StandInServer.config.configuration.put("KILLME", "true");
		Act_MainMenu a = start();
		waitFor("KILLME", a::isFinishing);
		assertEquals("Applikasjonen er ute av drift for øyeblikket, vennligst prøv igjen senere eller ring sentralen for bestilling.",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNewerAppVersionMustBeInstalled() throws Exception {
		// With this value the activity finishes and the toast asks for an update.
		StandInServer.config.configuration.put("FORCEAPPUPDATE", "2");
		Act_MainMenu a = start();
		waitFor("FORCEAPPUPDATE", a::isFinishing);
		assertEquals("Applikasjonen må oppdateres i Google Play før du kan fortsette å bruke den.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUnreachableConfigServerIsToldAbout() throws Exception {
		StandInServer.config.unavailable = true;
		start();
		// Waits for any toast, then checks that it carries the 503 text.
		waitFor("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Konfigurasjonsserveren er ikke tilgjengelig for øyeblikket [503]", ShadowToast.getTextOfLatestToast());
	}
}
