/*
 * Polls the TDS order-status service at a fixed interval on a background thread and publishes each
 * valid taxi position to an ICanHandleTaxiLocationChange on the UI thread. One constructor tracks
 * a single booking reference and the other tracks a list of orders. The single mode ends with
 * false at the first missing position. The list mode drops orders that fail and ends with true
 * once none remain. stopRunning clears a shared flag that both loops check between requests.
 */
package no.cyvaren.apps.taxi.taxibase.asyncworkers;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

import no.cyvaren.apps.taxi.taxibase.interfaces.ICanHandleTaxiLocationChange;
import no.cyvaren.apps.taxi.taxibase.objs.Order;
import no.cyvaren.apps.taxi.taxibase.objs.TaxiLocation;
import no.cyvaren.apps.taxi.taxibase.tds.TDS_SoapHelpers;
import no.cyvaren.apps.taxi.taxibase.tds.TDS_XmlParsers;

public class GetTaxiLocation extends AsyncTask<Void, TaxiLocation, Boolean> {
	private final ICanHandleTaxiLocationChange activity;
	/**
	 * Poll interval in milliseconds; any requested value of 2000 or less is replaced by 10000.
	 */
	private final long UPDATEFREQ;
	private final boolean DEBUG = false;
	private String bookRef = null;
	/**
	 * Cleared by stopRunning, or by the list loop once no orders are left; the loops check it
	 * before publishing and before each new round.
	 */
	private boolean run = true;
	private List<Order> list;

	public GetTaxiLocation(ICanHandleTaxiLocationChange act, String bookingRef, long updateFreq) {
		this.activity = act;
		this.bookRef = bookingRef;

		if (updateFreq > 2000) {
			this.UPDATEFREQ = updateFreq;
		} else {
			this.UPDATEFREQ = 10000;
		}
	}

	public GetTaxiLocation(ICanHandleTaxiLocationChange act, List<Order> list, long updateFreq) {
		this.activity = act;
		this.list = list;

		if (updateFreq > 2000) {
			this.UPDATEFREQ = updateFreq;
		} else {
			this.UPDATEFREQ = 10000;
		}
	}

	public void stopRunning() {
		this.run = false;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		TaxiLocation t;
		BufferedReader reader;

		if (bookRef != null) {
			// Initial request; its result is not published
			reader = TDS_SoapHelpers.getOrderStatus(bookRef);
			t = TDS_XmlParsers.parseOrderStatus(reader);

			while (run) {
				long timeStart = System.currentTimeMillis();
				reader = TDS_SoapHelpers.getOrderStatus(bookRef);
				t = TDS_XmlParsers.parseOrderStatus(reader);

				if (run) {// If this has been stopped when waking up, take the
							// rest of the performance hit and exit
					if (!publishLocation(t)) {
						return false;
					}
				} else {// Run has been set to false. No new locations will be published
					return true;
				}

				long timeEnd = System.currentTimeMillis();
				// Time already spent counts against the interval: with 10000 ms and a 1500 ms call
				// the thread waits 8500 ms, and a call longer than the interval leads straight to
				// the next poll.
				long remainingTimeToWait = UPDATEFREQ - (timeEnd - timeStart);

				if (remainingTimeToWait > 0) {
					try {
						synchronized (this) {
							// This is a timed wait. stopRunning only sets the flag, so a stop
							// takes effect after the wait ends.
							wait(remainingTimeToWait);
						}
					} catch (InterruptedException e) {
						return false;
					}
				}
			}
		} else {

			while (run) {
				long timeStart = System.currentTimeMillis();
				if (list.size() > 0) {
					// Removing inside the for-each could break its iterator, so failed orders are
					// collected here and removed afterwards.
					List<Order> ordersToRemove = new ArrayList<Order>();
					for (Order o : list) {
						reader = TDS_SoapHelpers.getOrderStatus(o.refNumber);
						t = TDS_XmlParsers.parseOrderStatus(reader);
						if (!publishLocation(t)) {
							ordersToRemove.add(o);
						}
					}

					if (ordersToRemove.size() > 0) {
						for (Order order : ordersToRemove) {
							// This removes from the same list object given to the constructor, so
							// the caller's list shrinks too.
							list.remove(order);
						}
					}
				} else {
					// Once every order has been dropped, polling ends and the task returns true.
					run = false;
				}
				if (run) {// For a multi order, tracking stops once the
							// last order has been lost
				} else {// Run has been set to false. No new locations will be published
					return true;
				}

				long timeEnd = System.currentTimeMillis();
				long remainingTimeToWait = UPDATEFREQ - (timeEnd - timeStart);

				if (remainingTimeToWait > 0) {
					try {
						synchronized (this) {
							wait(remainingTimeToWait);
						}
					} catch (InterruptedException e) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Publishes only a real position; a null value or latitude "0" returns false without notifying
	 * the activity.
	 */
	private boolean publishLocation(TaxiLocation t) {

		if (t != null && !t.Lat.equals("0")) {
			publishProgress(t);
		} else {
			return false;
		}
		return true;
	}

	@Override
	protected void onProgressUpdate(TaxiLocation... values) {
		super.onProgressUpdate(values);
		// Runs on the UI thread and passes the single location from each publish to the activity.
		activity.handleOrderUpdateChanged(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean res) {
	}
}
