/*
 * Tests NetworkUtilities against whatever active network the ConnectivityManager shadow reports,
 * and checks that a SpinThread keeps running until quit is called.
 */
package no.cyvaren.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import no.cyvaren.tools.misc.SpinThread;
import no.cyvaren.tools.network.NetworkUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetworkAndSpinTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private void activeNetwork(NetworkInfo.DetailedState state, int type, String typeName, String subTypeName) {
		// The coarse state follows the detailed one: CONNECTED maps to CONNECTED and anything else
		// to CONNECTING. The subtype is always 0 and the network always counts as available.
		NetworkInfo info = ShadowNetworkInfo.newInstance(state, type, 0, true,
				state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.CONNECTING);
		// the names a device's NetworkInfo carries
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		ReflectionHelpers.setField(info, "mSubtypeName", subTypeName);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	@Test
	public void connectivityWifiOnlyAndTheConnectionType() {
		activeNetwork(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, "MOBILE", "LTE");
		// A connected mobile network passes the plain check but fails the Wi-Fi-only one. The
		// boolean argument of getNetworkConnectionType picks the subtype name over the type name.
		assertTrue(NetworkUtilities.doConnectivityCheck(context, false));
		assertFalse(NetworkUtilities.doConnectivityCheck(context, true));
		assertEquals("MOBILE", NetworkUtilities.getNetworkConnectionType(context, false));
		assertEquals("LTE", NetworkUtilities.getNetworkConnectionType(context, true));

		activeNetwork(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, "WIFI", "");
		assertTrue(NetworkUtilities.doConnectivityCheck(context, true));
		assertEquals("WIFI", NetworkUtilities.getNetworkConnectionType(context, false));

		activeNetwork(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, "WIFI", "");
		// A Wi-Fi network that is still connecting fails the check, and the type query returns the
		// fixed text No connection instead of its name.
		assertFalse(NetworkUtilities.doConnectivityCheck(context, false));
		assertEquals("No connection", NetworkUtilities.getNetworkConnectionType(context, false));
	}

	@Test
	public void aSpinThreadRunsUntilQuit() throws Exception {
		SpinThread spin = new SpinThread();
		spin.start();
		// The 50 ms sleep lets the thread start. The join is bounded at 2 s, so a thread that
		// ignores quit fails the assert instead of hanging the run.
		Thread.sleep(50);
		assertTrue(spin.isAlive());
		spin.quit();
		spin.join(2000);
		assertFalse(spin.isAlive());
	}
}
