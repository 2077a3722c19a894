/*
 * Tests how the local streets table gets filled. One source is the dispatch service's SOAP street
 * response, filtered to Act_MainMenu.VALIDMUNICIPALITIES. With USEPROXY the source is instead the
 * configuration server's list, stored through ProxyStreetHandler. start() waits until the
 * configuration has written use_to_street and the splash time has passed, so the Oppdater menu
 * item can be picked. updateFromMenu confirms the question and waits for the progress dialog to
 * close. StandInServer.config.streetLists counts proxy list requests, which shows which source was
 * used.
 */
package no.cyvaren.apps.taxi.taxibase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import no.cyvaren.apps.taxi.taxibase.configuration.ProxyStreetAdr;
import no.cyvaren.apps.taxi.taxibase.configuration.ProxyStreetResult;
import no.cyvaren.apps.taxi.taxibase.database.ProxyStreetHandler;
import no.cyvaren.apps.taxi.taxibase.tds.TDS_SoapHelpers;
import no.cyvaren.apps.taxi.taxibase.tds.TDS_XmlParsers;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

public class StreetDownloadTest extends StandInTest {

	/** Starts a returning user's main menu and waits for the configuration and the short splash's end. */
	private Act_MainMenu start() throws Exception {
		returningUser();
		Act_MainMenu a = Robolectric.buildActivity(Act_MainMenu.class).setup().get();
		// The default preferences file is named after the package plus _preferences. use_to_street
		// appearing in it marks the configuration as applied.
		waitFor("the configuration", () -> context().getSharedPreferences(context().getPackageName() + "_preferences", 0).contains("use_to_street"));
		// Sleeps 100 ms past SPLASHTIME, then idles the looper so the delayed splash close runs.
		Thread.sleep(Act_MainMenu.SPLASHTIME + 100);
		ShadowLooper.idleMainLooper();
		return a;
	}

	private void updateFromMenu(Act_MainMenu a) throws Exception {
		selectMenuItem(a, "Oppdater");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The download is done once no showing dialog holds the progStartup view.
		waitFor("the download", () -> dialogWith(R.id.progStartup) == null);
	}

	@Test
	public void updateDownloadsTheStreetsOfTheValidMunicipalitiesFromTheDispatchService() throws Exception {
		Act_MainMenu a = start();
		assertTrue(storedStreets().isEmpty());
		updateFromMenu(a);

		List<String> streets = storedStreets();
		assertTrue(streets.contains("Markens gate|Kristiansand"));
		assertTrue(streets.contains("Moseidmoen|Vennesla"));
		assertTrue(streets.contains("Kristiansand stasjon|Kristiansand"));
		// Rows of municipalities outside the valid list must be left out by the filter.
		assertFalse(streets.contains("Langbryggen|Arendal"));
		assertFalse(streets.contains("Arendal busstasjon|Arendal"));
		// No proxy list request was made, so the streets came from the dispatch service.
		assertEquals(0, StandInServer.config.streetLists);
	}

	@Test
	public void withUseProxyTheConfigServersStreetListIsStored() throws Exception {
		StandInServer.config.configuration.put("USEPROXY", "true");
		Act_MainMenu a = start();
		updateFromMenu(a);

		List<String> streets = storedStreets();
		assertTrue("stored before the splash closes", streets.contains("Sørlandssenteret|Kristiansand"));
		assertTrue(streets.contains("Storgata|Lillesand"));
		assertFalse(streets.contains("Storgaten|Grimstad"));
		assertEquals(1, StandInServer.config.streetLists);
	}

	@Test
	public void theStoredStreetsAreReplacedOnlyByAListThatCanBeRead() throws Exception {
		start();
		assertTrue(TDS_XmlParsers.parseStreetResponse(TDS_SoapHelpers.getStreets(), context(), Act_MainMenu.VALIDMUNICIPALITIES));
		List<String> stored = storedStreets();
		// A truncated envelope, a null reader and a ProxyStreetResult without data must each
		// return false and leave the table as it was.
		assertFalse(TDS_XmlParsers.parseStreetResponse(new BufferedReader(new StringReader("<soap:Envelope><STREKNINGER><GATENAVN>Ny")),
				context(), Act_MainMenu.VALIDMUNICIPALITIES));
		// no answer from the dispatch service
		assertFalse(TDS_XmlParsers.parseStreetResponse(null, context(), Act_MainMenu.VALIDMUNICIPALITIES));
		assertFalse(new ProxyStreetHandler(context()).parseProxyStreets(new ProxyStreetResult()));
		assertEquals(stored, storedStreets());

		// a proxy street without zone or house numbers
		ProxyStreetAdr s = new ProxyStreetAdr();
		s.StreetName = "Ny vei";
		s.District = "Lund";
		s.Municipality = "Kristiansand";
		ProxyStreetResult list = new ProxyStreetResult();
		list.Data = new ArrayList<ProxyStreetAdr>(List.of(s));
		assertTrue(new ProxyStreetHandler(context()).parseProxyStreets(list));
		assertEquals(List.of("Ny vei|Kristiansand"), storedStreets());
	}

	@Test
	public void aRaisedForcedStreetUpdateDownloadsAgainOnTheNextStart() throws Exception {
		// The first start downloads nothing, since returningUser marks the first launch as done.
		start().finish();
		assertTrue(storedStreets().isEmpty());

		// Raising FORCESTREETUPDATE to 2 makes the next start download without the menu being
		// used.
		StandInServer.config.configuration.put("FORCESTREETUPDATE", "2");
		start();
		waitFor("the forced download", () -> storedStreets().contains("Markens gate|Kristiansand"));
	}

	@Test
	public void aFailedStreetListIsToldAbout() throws Exception {
		StandInServer.config.configuration.put("USEPROXY", "true");
		Act_MainMenu a = start();
		// Made unavailable only after start, so the configuration loads but the street list
		// request gets a 503 and nothing is stored.
		StandInServer.config.unavailable = true;
		updateFromMenu(a);
		assertEquals("Konfigurasjonsserveren er ikke tilgjengelig for øyeblikket [503]", ShadowToast.getTextOfLatestToast());
		assertTrue(storedStreets().isEmpty());
	}
}
