/*
 * The picture is drawn in software. The activity's decor view is drawn first, then each dialog
 * that is still showing is laid out, centred and drawn over a dark wash. print walks the view tree
 * depth first.
 */
package no.cyvaren.apps.taxi.taxibase;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;
import standin.StandInTestRunner;

/**
 * The start (not a test): starts the stand-in server, runs the launcher activity as on a first
 * launch, lets start-up finish, prints what the screen and the dialogs on top show and writes them
 * to target/start.png. Run it with the command in the README.
 */
@RunWith(StandInTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		StandInServer.start();
		Activity a = Robolectric.buildActivity(Act_MainMenu.class).setup().get();
		// Idles the main looper every 50 ms for three seconds of wall time, so that answers posted
		// back from other threads during start-up get run. A single idle would miss answers that
		// arrive later.
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}

		View screen = a.getWindow().getDecorView();
		System.out.println("== Screen: " + a.getTitle());
		print(screen);
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		screen.draw(canvas);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				View top = d.getWindow().getDecorView();
				System.out.println("== Dialog on top");
				print(top);
				// Dialog windows are not laid out along with the activity, so each one is measured
				// here at nine tenths of the screen width (432 px on a 480 px screen) and at most
				// the screen's height.
				top.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth() * 9 / 10, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.AT_MOST));
				top.layout(0, 0, top.getMeasuredWidth(), top.getMeasuredHeight());
				canvas.save();
				canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
				// drawARGB fills the whole clip regardless of the translation, so the entire
				// screen is darkened before the dialog is drawn on top.
				canvas.drawARGB(110, 0, 0, 0);
				top.draw(canvas);
				canvas.restore();
			}
		}
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== Picture: target/start.png");
	}

	private static void print(View v) {
		// Hidden and gone views are skipped together with their children, so only visible text is
		// printed.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// An empty text field prints its hint in brackets; a field with neither text nor hint
			// prints nothing.
			String text = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "(" + t.getHint() + ")";
			if (!text.isEmpty()) {
				System.out.println("   " + v.getClass().getSimpleName() + ": " + text);
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
