package no.cyvaren.apps.taxi.taxibase.asyncworkers;

import android.os.AsyncTask;

import java.io.BufferedReader;

import no.cyvaren.apps.taxi.taxibase.interfaces.ICanGetStreets;
import no.cyvaren.apps.taxi.taxibase.tds.TDS_SoapHelpers;
import no.cyvaren.apps.taxi.taxibase.tds.TDS_XmlParsers;

/**
 * Downloads streets and then specific places, storing both through the parsers. Progress is
 * reported at 10, 30, 50, 75 and 100 percent, and the result is true only when both were stored.
 */
public class GetStreetAddresses extends AsyncTask<Void, Integer, Boolean> {
	private ICanGetStreets activity;

	/**
	 * Get Streets async task
	 * 
	 * @param act
	 *            Receiver of progress updates and the final result
	 */
	public GetStreetAddresses(ICanGetStreets act) {
		this.activity = act;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Load Street addresses
		publishProgress(10);
		BufferedReader streetsReader = TDS_SoapHelpers.getStreets();
		publishProgress(30);
		boolean stored = TDS_XmlParsers.parseStreetResponse(streetsReader, this.activity.GetContext(), this.activity.GetValidMunicipalities());
		publishProgress(50);
		// We have the streets. load Specific places pointing to regular
		// addresses.
		BufferedReader placesReader = TDS_SoapHelpers.getAllSpecificPlaces();
		publishProgress(75);
		// Places are added to the streets just stored, so they are skipped when those were not.
		stored = stored && TDS_XmlParsers.parseSpecificStreetResponse(placesReader, this.activity.GetContext(), this.activity.GetValidMunicipalities());
		publishProgress(100);
		return stored;
	}

	/**
	 * Runs on the UI thread. values[0] is the percentage.
	 */
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		activity.UpdateProgressBar(values[0]);
	}
	
	@Override
	protected void onPostExecute(Boolean res) {
		activity.DismissSplash(res);
	}
}
