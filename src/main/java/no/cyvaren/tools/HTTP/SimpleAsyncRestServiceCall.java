/*
 * Runs one SimpleRestClient POST off the UI thread and reports the result to a caller.
 * doInBackground builds a client with the given timeout, where 0 turns timeouts off, and calls the
 * service; onPostExecute then runs on the UI thread and passes the result along with the
 * connection id, so one handler can tell several calls apart.
 */
package no.cyvaren.tools.HTTP;

import android.os.AsyncTask;

import java.util.List;

import no.cyvaren.tools.HTTP.interfaces.IHandleRestServiceCall;
import no.cyvaren.tools.HTTP.objs.ConnectionResult;

import org.apache.http.NameValuePair;

public class SimpleAsyncRestServiceCall extends AsyncTask<Void, Void, ConnectionResult> {

	private final String serviceUrl;
	private final int mTimeout;
	private final IHandleRestServiceCall mCaller;
	private final int mConnectionId;
	private final List<NameValuePair> mPostValues;
	
	public SimpleAsyncRestServiceCall(final IHandleRestServiceCall caller, final String serviceEndpoint, final List<NameValuePair> postVals, final int timeoutInMS, final int connectionId){
		
		this.mCaller = caller;
		this.serviceUrl = serviceEndpoint;
		this.mTimeout = timeoutInMS;
		this.mConnectionId = connectionId;
		this.mPostValues = postVals;
	}
	
	@Override
	protected ConnectionResult doInBackground(Void... params) {
	
		// Each run creates a client without credentials, so no Authorization header is sent.
		final SimpleRestClient client = new SimpleRestClient(mTimeout);
		final ConnectionResult res = client.callService(serviceUrl, mPostValues);
		return res;
	}
	
	@Override
	protected void onPostExecute(final ConnectionResult res){
		
		mCaller.handleRestServiceResult(mConnectionId, res);
	}
}
