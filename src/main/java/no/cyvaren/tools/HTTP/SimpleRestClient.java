/*
 * Sends an HTTP POST to a service URL and returns its status code and body as a ConnectionResult
 * instead of throwing. callService checks the URL and, for the credentialed constructor, builds a
 * Basic auth token. doConnection then opens the connection, applies auth and timeouts, writes a
 * two-byte body and reads the reply. Request values travel in the query string built by getQuery,
 * not in the body. Failures are mapped to HTTP-style codes, with the exception message as the
 * body.
 */
package no.cyvaren.tools.HTTP;

import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import no.cyvaren.tools.HTTP.objs.ConnectionResult;

import org.apache.http.NameValuePair;

public class SimpleRestClient {

	private static final String AUTH_HEADER_KEY = "Authorization";
	private static final String AUTH_HEADER_VALUE_START = "Basic ";

	public static final int STANDARD_TIMEOUT_IN_MS = 20000;
	public static final String MISSING_URL = "Service URL missing";
	public static final String MISSING_USERNAME_OR_PASSWORD = "Username or password is not set";
	private final boolean mUseBasicAuth;
	/**
	 * Rebuilt on every callService call that uses basic auth and read afterwards by doConnection,
	 * so it is kept on the instance between calls.
	 */
	private String encodedAuthString = null;
	private final String mUsername, mPassword;
	private final boolean mUseTimeout;
	private final int mTimeoutInMs;

	public SimpleRestClient() {

		mUseBasicAuth = false;
		mUsername = null;
		mPassword = null;
		mUseTimeout = true;
		mTimeoutInMs = STANDARD_TIMEOUT_IN_MS;
	}

	public SimpleRestClient(final int timeoutInMs) {

		mUseBasicAuth = false;
		mUsername = null;
		mPassword = null;

		// A timeout of 0 turns timeouts off: doConnection then sets neither the read nor the
		// connect timeout, so the connection's defaults apply.
		if (timeoutInMs == 0) {
			mUseTimeout = false;
			mTimeoutInMs = 0;
		} else {
			mUseTimeout = true;
			mTimeoutInMs = timeoutInMs;
		}
	}

	public SimpleRestClient(final String username, final String password, final int timeoutInMs) {

		mUseBasicAuth = true;
		mUsername = username;
		mPassword = password;

		if (timeoutInMs == 0) {
			mUseTimeout = false;
			mTimeoutInMs = 0;
		} else {
			mUseTimeout = true;
			mTimeoutInMs = timeoutInMs;
		}
	}

	// Service will only receive post with data
	public ConnectionResult callService(final String url, final List<NameValuePair> postValues) {

		ConnectionResult result = new ConnectionResult();

		// An empty or null URL returns 400 with MISSING_URL and makes no network access.
		if (TextUtils.isEmpty(url) == true) {
			result.ResponseCode = HttpURLConnection.HTTP_BAD_REQUEST;
			result.ResponseBody = MISSING_URL;
		} else {
			// Uses Base64 encoding
			if (mUseBasicAuth == true) {

				if (TextUtils.isEmpty(mUsername) == true || TextUtils.isEmpty(mPassword) == true) {
					result.ResponseCode = HttpURLConnection.HTTP_BAD_REQUEST;
					result.ResponseBody = MISSING_USERNAME_OR_PASSWORD;
					return result;
				}

				// The token is the Base64 of "username:password" in the platform default charset;
				// NO_WRAP keeps line breaks out of the header value.
				encodedAuthString = mUsername + ":" + mPassword;
				encodedAuthString = Base64.encodeToString(encodedAuthString.getBytes(), Base64.NO_WRAP);
			}

			result = doConnection(url, postValues);
		}
		return result;
	}

	private ConnectionResult doConnection(final String url, final List<NameValuePair> params) {

		final ConnectionResult result = new ConnectionResult();

		HttpURLConnection urlConnection = null;
		BufferedReader reader = null;
		try {
			String fullUrl = url;
			// The values become the query string; for example, pairs a=1 and b="x y" give url +
			// "?a=1&b=x+y".
			if (params != null && params.size() > 0) {
				final String query = getQuery(params);
				fullUrl += query;
			}
			final URL urlObj = new URL(fullUrl);

			urlConnection = (HttpURLConnection) urlObj.openConnection();
			urlConnection.setRequestMethod("POST");

			// Enable sending a request body
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			if (mUseBasicAuth == true && TextUtils.isEmpty(encodedAuthString) == false) {
				urlConnection.setRequestProperty(AUTH_HEADER_KEY, AUTH_HEADER_VALUE_START + encodedAuthString);
			}

			if (mUseTimeout == true) {
				urlConnection.setReadTimeout(mTimeoutInMs);
				urlConnection.setConnectTimeout(mTimeoutInMs);
			}

			// MAke sure something is designated as data
			final String requestBody = "\r\n";
			// The body is a fixed CRLF of two characters, so Content-Length is 2; the values
			// themselves are only in the URL.
			urlConnection.setRequestProperty("Content-Length", String.valueOf(requestBody.length()));
			final OutputStream os = urlConnection.getOutputStream();
			os.write(requestBody.getBytes());

			urlConnection.connect();
			result.ResponseCode = urlConnection.getResponseCode();

			// For status 400 and above, getInputStream throws, so the body is read from the error
			// stream and the server's status stays.
			InputStream in = new BufferedInputStream(result.ResponseCode < 400 ? urlConnection.getInputStream() : urlConnection.getErrorStream());
			reader = new BufferedReader(new InputStreamReader(in));

			final StringBuilder jsonData = new StringBuilder();
			String line;

			// readLine drops line terminators, so a multi-line reply is joined into one string
			// with no newlines.
			while ((line = reader.readLine()) != null) {
				jsonData.append(line);
			}

			result.ResponseBody = jsonData.toString();

		} catch (SocketTimeoutException e) {
			// SocketTimeoutException is an IOException, so it must be caught first to give 408
			// rather than 500.
			result.ResponseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
			result.ResponseBody = e.getMessage();
		} catch (MalformedURLException e) {
			result.ResponseCode = HttpURLConnection.HTTP_BAD_REQUEST;
			result.ResponseBody = e.getMessage();
		} catch (IOException e) {
			// Any other I/O failure, including an UnsupportedEncodingException from getQuery,
			// gives 500.
			result.ResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
			result.ResponseBody = e.getMessage();
		} finally {
			// Disconnect if connection is open
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			// Close reader if open
			if (reader != null) {
				try {
					reader.close();
				} catch (final IOException e) {
					// Exception on close, nothing can be done
				}
			}
		}
		return result;
	}

	/**
	 * Returns "" for an empty list; otherwise "?" goes before the first pair and "&" before each
	 * later pair, with each name and value URL-encoded as UTF-8.
	 */
	private String getQuery(final List<NameValuePair> params) throws UnsupportedEncodingException {

		final StringBuilder result = new StringBuilder();
		boolean first = true;

		for (final NameValuePair pair : params) {
			if (first == true) {
				first = false;
				result.append("?");
			} else {
				result.append("&");
			}

			result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
		}
		return result.toString();
	}
}
