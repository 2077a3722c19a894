/*
 * Parses a downloaded JSON street list into a ProxyStreetResult on a background thread, stores it
 * through ProxyStreetHandler, and reports progress at 50, 75 and 100 percent. When finished, it
 * passes the storage result to the splash handler.
 */
package no.cyvaren.apps.taxi.taxibase.asyncworkers;

import android.os.AsyncTask;

import com.google.gson.Gson;

import no.cyvaren.apps.taxi.taxibase.configuration.ProxyStreetResult;
import no.cyvaren.apps.taxi.taxibase.database.ProxyStreetHandler;
import no.cyvaren.apps.taxi.taxibase.interfaces.ICanGetStreets;
import no.cyvaren.tools.HTTP.objs.ConnectionResult;

public class ParseProxyStreetAddresses extends AsyncTask<Void, Integer, Boolean> {
	private ICanGetStreets activity;
	private ConnectionResult mResult;
	
	public ParseProxyStreetAddresses(ICanGetStreets act, ConnectionResult result) {
		this.activity = act;
		this.mResult = result;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		publishProgress(50);

		Gson gson = new Gson();
		// ResponseBody holds the raw JSON text from the connection, which Gson maps onto
		// ProxyStreetResult.
		ProxyStreetResult data = gson.fromJson(mResult.ResponseBody, ProxyStreetResult.class);

		publishProgress(75);
		
		ProxyStreetHandler ps = new ProxyStreetHandler(this.activity.GetContext());
		boolean stored = ps.parseProxyStreets(data);
		
		publishProgress(100);
		return stored;
	}

	/**
	 * Forwards each percentage to the activity on the UI thread.
	 */
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		activity.UpdateProgressBar(values[0]);
	}
	
	@Override
	protected void onPostExecute(Boolean res) {
		// res is false when the streets could not be stored, so a first launch is not marked done.
		activity.DismissSplash(res);
	}
}
