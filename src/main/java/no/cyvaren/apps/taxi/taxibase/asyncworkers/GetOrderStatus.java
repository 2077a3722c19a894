package no.cyvaren.apps.taxi.taxibase.asyncworkers;

import android.os.AsyncTask;
import android.view.View;

import java.io.BufferedReader;

import no.cyvaren.apps.taxi.taxibase.Act_OrdersList;
import no.cyvaren.apps.taxi.taxibase.objs.TaxiLocation;
import no.cyvaren.apps.taxi.taxibase.tds.TDS_SoapHelpers;
import no.cyvaren.apps.taxi.taxibase.tds.TDS_XmlParsers;

/**
 * Checks whether an order has a known taxi position and shows or hides the map button of one list
 * row.
 */
public class GetOrderStatus extends AsyncTask<Void, Void, Boolean> {
	private final String bookRef;
	private final Act_OrdersList.ViewHolder mViewHolder;
	private final int position;

	/**
	 * Checks whether the order has a known taxi position and shows or hides
	 * the map button of the given row.
	 * 
	 * @param bookingRef
	 *            The booking reference of the order
	 * @param vh
	 *            The list row to update
	 */
	public GetOrderStatus(String bookingRef, Act_OrdersList.ViewHolder vh) {
		this.mViewHolder = vh;
		// The position is captured now so onPostExecute can tell whether the row was reused for
		// another item.
		this.position = vh.position;
		this.bookRef = bookingRef;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		TaxiLocation t;

		BufferedReader reader = TDS_SoapHelpers.getOrderStatus(bookRef);
		t = TDS_XmlParsers.parseOrderStatus(reader);

		reader = TDS_SoapHelpers.getOrderStatus(bookRef);

		if (reader != null) {
			t = TDS_XmlParsers.parseOrderStatus(reader);
		}
		
		// A latitude of exactly "0" counts as no position, so the map button is hidden.
		if(t != null && !t.Lat.equals("0")){
			return true;
		}else{
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean res) {

		// Only update the row if it has not been recycled for another position
		if (mViewHolder.position == position) {
			if(res){
				mViewHolder.btnOpenMap.setVisibility(View.VISIBLE);
			}else{
				mViewHolder.btnOpenMap.setVisibility(View.GONE);
			}
		}
	}
}
