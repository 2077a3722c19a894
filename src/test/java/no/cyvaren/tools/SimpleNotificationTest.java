/*
 * Checks SimpleNotification.generateNotification through the NotificationManager shadow. A valid
 * call posts one notification carrying the title, text, small icon and a tap intent for the given
 * activity. Any rejected argument posts nothing.
 */
package no.cyvaren.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import no.cyvaren.apps.taxi.taxibase.Act_About;
import no.cyvaren.apps.taxi.taxibase.R;
import no.cyvaren.tools.notifications.SimpleNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SimpleNotificationTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

	@Test
	public void aNotificationIsPostedWhoseTapStartsTheActivity() {
		SimpleNotification.generateNotification(context, R.drawable.ic_info, "Taxi", "Bilen er framme", Act_About.class);

		assertEquals(1, notifications.size());
		Notification n = notifications.getAllNotifications().get(0);
		assertEquals("Taxi", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Bilen er framme", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.ic_info, n.getSmallIcon().getResId());
		// The pending intent may hold a stack of intents, so the activity the tap opens is the
		// last one.
		Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
		assertEquals(Act_About.class.getName(), tap[tap.length - 1].getComponent().getClassName());

		// After a second post, index 0 must hold the new text, and a digits-only text passes
		// through unchanged.
		SimpleNotification.generateNotification(context, R.drawable.ic_info, "Taxi", "700117", Act_About.class);
		assertEquals("700117", notifications.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void rejectedArgumentsPostNothing() {
		// Each call breaks one rule (a null context, an empty text, an empty title or a null
		// activity class), and none of them may post.
		SimpleNotification.generateNotification(null, R.drawable.ic_info, "Taxi", "tekst", Act_About.class);
		SimpleNotification.generateNotification(context, R.drawable.ic_info, "Taxi", "", Act_About.class);
		SimpleNotification.generateNotification(context, R.drawable.ic_info, "", "tekst", Act_About.class);
		SimpleNotification.generateNotification(context, R.drawable.ic_info, "Taxi", "tekst", null);
		assertTrue(notifications.getAllNotifications().isEmpty());
	}
}
