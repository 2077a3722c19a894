/*
 * Hands each result that reaches this ResultReceiver to the Receiver that was set last; a result
 * that arrives while none is set is dropped.
 */
package no.cyvaren.apps.taxi.taxibase.asyncworkers;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Carries results from ConnectionUtilities back to the screen that set itself as Receiver, on the
 * Handler's thread.
 */
public class ConnectionReceiver extends ResultReceiver {
	private Receiver mReceiver;

	public ConnectionReceiver(Handler handler) {
		super(handler);
	}

	public interface Receiver {
		void onReceiveResult(int resultCode, Bundle resultData);
	}

	public void setReceiver(Receiver receiver) {
		mReceiver = receiver;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// The field is null until a screen registers, or after setReceiver(null), so the result is
		// ignored instead of throwing.
		if (mReceiver != null) {
			mReceiver.onReceiveResult(resultCode, resultData);
		}
	}
}
