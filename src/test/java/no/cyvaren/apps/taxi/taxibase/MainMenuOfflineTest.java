/*
 * Starts the main menu with no active network by making the ConnectivityManager shadow report no
 * network info. After the main looper idles, the order and previous-orders buttons are INVISIBLE,
 * keeping their space, while the call button stays visible and a toast explains the limit.
 */
package no.cyvaren.apps.taxi.taxibase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuOfflineTest {

	@Test
	public void withoutNetworkTheMenuIsLimitedToCalling() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);

		Act_MainMenu a = Robolectric.buildActivity(Act_MainMenu.class).setup().get();
		// Runs whatever the menu posted to the main thread during start-up before the views are
		// checked.
		ShadowLooper.idleMainLooper();

		assertEquals(View.INVISIBLE, a.findViewById(R.id.btnOrder).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btnPrevOrders).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnCall).getVisibility());
		assertEquals("Du er ikke tilkoblet internett, bare begrenset funksjonalitet er tilgjengelig.", ShadowToast.getTextOfLatestToast());
	}
}
