/*
 * Covers the phone-number lock dialog shown by the main menu when no number is stored. Entering an
 * eight-digit number and pressing the dialog button has StandInServer send a one-time code, after
 * which the same button completes the lock with that code. startAndAskForCode does the first half
 * and keeps the dialog, its fields and its button in fields for the tests. A correct code stores
 * PHONENR and starts the first street download, which must succeed before FIRSTLAUNCH turns false.
 * Wrong codes count down three tries, and a short number is refused without contacting the server.
 */
package no.cyvaren.apps.taxi.taxibase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

public class PhoneLockTest extends StandInTest {

	private Dialog lock;
	private EditText phone, code;
	private Button ok;

	private void startAndAskForCode() throws Exception {
		Robolectric.buildActivity(Act_MainMenu.class).setup();
		// Found by the one-time-code field, since dialogWith returns the newest showing dialog
		// that holds that view.
		lock = dialogWith(R.id.edtOneTimeCode);
		phone = (EditText) lock.findViewById(R.id.edtPhoneNr);
		code = (EditText) lock.findViewById(R.id.edtOneTimeCode);
		ok = (Button) lock.findViewById(R.id.btnDialogOk);
		assertEquals("Få kode på sms", ok.getText().toString());

		phone.setText("91234567");
		ok.performClick();
		// The SMS request runs in the background, so the toast is awaited. The server records both
		// the number it sent to and the code.
		waitFor("the code by SMS", () -> "Du vil straks motta en kode på SMS for å komme videre.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("91234567", StandInServer.config.lastSmsTo);
		assertEquals("Fullfør", ok.getText().toString());
	}

	@Test
	public void theRightCodeLocksTheNumberAndDownloadsTheStreets() throws Exception {
		startAndAskForCode();
		code.setText(StandInServer.config.lastCode);
		ok.performClick();

		assertFalse(lock.isShowing());
		assertEquals("91234567", PreferenceManager.getDefaultSharedPreferences(context()).getString("PHONENR", ""));
		// Once the lock closes, another dialog with an OK button follows, which is expected to be
		// the first-start info.
		assertNotNull("first-start info", dialogWith(R.id.btnDialogOk));
		// FIRSTLAUNCH turning false marks the end of the street download started after the lock.
		waitFor("the street download", () -> !PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("FIRSTLAUNCH", true));
		assertTrue(storedStreets().contains("Markens gate|Kristiansand"));
	}

	@Test
	public void aFailedFirstStreetDownloadIsTriedAgainOnTheNextStart() throws Exception {
		// With USEPROXY the street list comes from the configuration server, the one whose 503 is
		// awaited below.
		StandInServer.config.configuration.put("USEPROXY", "true");
		startAndAskForCode();
		// Set only after the code has been sent, so just the steps after the code is confirmed
		// meet the unavailable server.
		StandInServer.config.unavailable = true;
		code.setText(StandInServer.config.lastCode);
		ok.performClick();
		waitFor("the error", () -> "Konfigurasjonsserveren er ikke tilgjengelig for øyeblikket [503]".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("FIRSTLAUNCH", true));

		// the next start gets a street list without streets
		StandInServer.config.unavailable = false;
		// A readable but empty list still leaves FIRSTLAUNCH true, so an empty download does not
		// count as the first launch being done.
		StandInServer.config.emptyStreetList = true;
		startAndAskForCode();
		code.setText(StandInServer.config.lastCode);
		ok.performClick();
		waitFor("the splash to close", () -> dialogWith(R.id.progStartup) == null);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("FIRSTLAUNCH", true));
	}

	@Test
	public void anEightDigitNumberIsNeeded() throws Exception {
		Robolectric.buildActivity(Act_MainMenu.class).setup();
		Dialog d = dialogWith(R.id.edtOneTimeCode);
		((EditText) d.findViewById(R.id.edtPhoneNr)).setText("9123456");
		Button b = (Button) d.findViewById(R.id.btnDialogOk);
		b.performClick();
		assertEquals("Telefonnummeret må være 8 siffer", ShadowToast.getTextOfLatestToast());
		assertEquals("Få kode på sms", b.getText().toString());
		// Seven digits are refused before any request, so no SMS was recorded.
		assertEquals(null, StandInServer.config.lastSmsTo);
	}

	@Test
	public void wrongCodesShowTheTriesLeftThenStartOver() throws Exception {
		startAndAskForCode();
		TextView tries = (TextView) lock.findViewById(R.id.txtTries);
		// Any code but the real one: 1111 if the real code is 0000, otherwise 0000.
		String wrong = StandInServer.config.lastCode.equals("0000") ? "1111" : "0000";

		code.setText(wrong);
		ok.performClick();
		assertEquals(View.VISIBLE, tries.getVisibility());
		// There are three tries in all: the first miss leaves 2, the second leaves 1, and the
		// third starts over.
		assertEquals("Du har 2 forsøk igjen.", tries.getText().toString());
		code.setText(wrong);
		ok.performClick();
		assertEquals("Du har 1 forsøk igjen.", tries.getText().toString());
		code.setText(wrong);
		ok.performClick();

		// After the third miss the counter is hidden, the number is cleared and the button asks
		// for an SMS again, while the dialog stays open.
		assertEquals(View.INVISIBLE, tries.getVisibility());
		assertEquals("", phone.getText().toString());
		assertEquals("Få kode på sms", ok.getText().toString());
		assertTrue(lock.isShowing());
	}

	@Test
	public void theInfoButtonTellsWhyTheNumberIsLocked() throws Exception {
		Robolectric.buildActivity(Act_MainMenu.class).setup();
		dialogWith(R.id.edtOneTimeCode).findViewById(R.id.imgBtnLockNrInfo).performClick();
		Dialog why = dialogWith(R.id.btnDialogOk);
		// The info dialog's text is read as the first child of the OK button's parent.
		assertEquals(context().getString(R.string.whylockinfo), ((TextView) ((android.view.ViewGroup) why.findViewById(R.id.btnDialogOk).getParent()).getChildAt(0)).getText().toString());
	}
}
