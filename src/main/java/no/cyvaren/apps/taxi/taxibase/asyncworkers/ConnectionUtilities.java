/*
 * Runs as a background IntentService that fetches the list of destination addresses from a
 * configuration server and reports the outcome through the ResultReceiver passed in the intent. A
 * request with the getToAddress flag first sends STARTED. It then posts to the server, parses the
 * JSON body with Gson and sends SUCCESS with the parcelable list, or ERROR for a failed request,
 * an empty list or a parse problem.
 */
package no.cyvaren.apps.taxi.taxibase.asyncworkers;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import no.cyvaren.apps.taxi.taxibase.R;
import no.cyvaren.apps.taxi.taxibase.objs.ToAdress;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

public class ConnectionUtilities extends IntentService {

	/**
	 * Result codes for the caller's ResultReceiver: STARTED comes first, followed by SUCCESS or
	 * ERROR.
	 */
	public static final int STATUS_TO_ADR_ERROR = 0;
	public static final int STATUS_TO_ADR_SUCCESS = 1;
	public static final int STATUS_TO_ADR_STARTED = 2;
	

	public ConnectionUtilities() {
		super("ConnectionUtilities");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		ResultReceiver receiver = intent.getParcelableExtra("receiver");

		// If this flag is missing or false, the service does no work and sends nothing to the
		// receiver.
		boolean getToAddress = intent.getBooleanExtra("getToAddress", false);

		if (getToAddress) {
			try {
				
				
				receiver.send(STATUS_TO_ADR_STARTED, Bundle.EMPTY);

				InputStream is = getToAddress();
				if (is == null) {
					receiver.send(STATUS_TO_ADR_ERROR, Bundle.EMPTY);
					return;
				}
				// Process the JSON
				Type listType = new TypeToken<List<ToAdress>>() {
				}.getType();

				Reader reader = new InputStreamReader(is);

				Gson gson = new Gson();
				// Gson reads the stream directly into a list of ToAdress objects, using the
				// generic type captured just above.
				List<ToAdress> result = (List<ToAdress>) (gson.fromJson(reader, listType));

				// An empty list ends as an error, so the caller's progress dialog closes.
				if (result.size() > 0) {
					Bundle b = new Bundle();
					b.putParcelableArrayList("toAddressList", (ArrayList<? extends Parcelable>) result);
					receiver.send(STATUS_TO_ADR_SUCCESS, b);
				} else {
					receiver.send(STATUS_TO_ADR_ERROR, Bundle.EMPTY);
				}

			} catch (NullPointerException | JSONException ex) {
				receiver.send(STATUS_TO_ADR_ERROR, Bundle.EMPTY);
			}
		}
	}

	/**
	 * Returns the response body only for HTTP 200. Any other status gives null, and so does an
	 * IOException, after the request is aborted. The caller reports null as ERROR.
	 */
	private InputStream getToAddress() throws JSONException {
		InputStream stream = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
		// The endpoint and API key come from string resources, and the platform and version are
		// fixed in the query string.
		String url = getString(R.string.configserver_onetime_to_street_endpoint) + "?apikey=" + getString(R.string.configserver_onetime_apikey) + "&platform=Android&version=2";

		HttpPost postRequest = new HttpPost(url);
		HttpResponse response = null;
		try {
			response = httpClient.execute(postRequest);

			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				HttpEntity getResponseEntity = response.getEntity();
				stream = getResponseEntity.getContent();
			}

		} catch (IOException e) {
			postRequest.abort();
		}

		return stream;
	}
}
