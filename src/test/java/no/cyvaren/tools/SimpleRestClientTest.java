/*
 * Tests SimpleRestClient and SimpleAsyncRestServiceCall against a real HTTP server on the loopback
 * address. The echo context stores the request method, raw query and Authorization header, then
 * answers 200 with the query wrapped in JSON. The slow context waits 1.5 s before sending an empty
 * 200. Each test starts a fresh server and stops it afterwards, and client failures are checked as
 * response codes in ConnectionResult.
 */
package no.cyvaren.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import no.cyvaren.tools.HTTP.SimpleAsyncRestServiceCall;
import no.cyvaren.tools.HTTP.SimpleRestClient;
import no.cyvaren.tools.HTTP.objs.ConnectionResult;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SimpleRestClientTest {
	private HttpServer server;
	private String url;
	/**
	 * Volatile because the server's handler threads write these fields while the test thread reads
	 * them.
	 */
	private volatile String method, query, authorization;

	/** A local server that answers with what it got. */
	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", ex -> {
			method = ex.getRequestMethod();
			query = ex.getRequestURI().getRawQuery();
			authorization = ex.getRequestHeaders().getFirst("Authorization");
			byte[] body = ("{\"got\":\"" + query + "\"}").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		});
		server.createContext("/slow", ex -> {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// A length of -1 tells HttpServer there is no response body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static List<NameValuePair> values() {
		List<NameValuePair> l = new ArrayList<NameValuePair>();
		l.add(new BasicNameValuePair("phonenr", "91234567"));
		// A space and an ampersand check the encoding: the query must carry hent+meg+%26+vent, so
		// the ampersand cannot split the pair.
		l.add(new BasicNameValuePair("msg", "hent meg & vent"));
		return l;
	}

	@Test
	public void aPostCarriesItsValuesInTheQueryString() {
		ConnectionResult r = new SimpleRestClient().callService(url + "/echo", values());
		assertEquals(200, r.ResponseCode);
		assertEquals("POST", method);
		assertEquals("phonenr=91234567&msg=hent+meg+%26+vent", query);
		assertEquals("{\"got\":\"phonenr=91234567&msg=hent+meg+%26+vent\"}", r.ResponseBody);
		assertEquals(null, authorization);
	}

	@Test
	public void basicAuthIsSentAndNeedsBothNameAndPassword() {
		assertEquals(200, new SimpleRestClient("sentral", "hemmelig", 5000).callService(url + "/echo", values()).ResponseCode);
		// The expected header is Basic followed by the Base64 of the name, a colon and the
		// password.
		assertEquals("Basic " + Base64.getEncoder().encodeToString("sentral:hemmelig".getBytes(StandardCharsets.UTF_8)), authorization);

		ConnectionResult r = new SimpleRestClient("sentral", "", 5000).callService(url + "/echo", values());
		// An empty password makes the client answer 400 with the MISSING_USERNAME_OR_PASSWORD text
		// as the body.
		assertEquals(HttpURLConnection.HTTP_BAD_REQUEST, r.ResponseCode);
		assertEquals(SimpleRestClient.MISSING_USERNAME_OR_PASSWORD, r.ResponseBody);
	}

	@Test
	public void failuresComeBackAsCodes() {
		assertEquals(HttpURLConnection.HTTP_BAD_REQUEST, new SimpleRestClient().callService("", values()).ResponseCode);
		// A limit of 300 against the 1500 ms sleep must come back as 408. An unknown path gives
		// the server's own 404, and the client still returns its body.
		assertEquals(HttpURLConnection.HTTP_CLIENT_TIMEOUT, new SimpleRestClient(300).callService(url + "/slow", values()).ResponseCode);
		ConnectionResult missing = new SimpleRestClient().callService(url + "/missing", values());
		assertEquals(HttpURLConnection.HTTP_NOT_FOUND, missing.ResponseCode);
		assertTrue(missing.ResponseBody.contains("No context found"));
		server.stop(0);
		// With the server stopped the connection is refused, which the client reports as 500.
		assertEquals(HttpURLConnection.HTTP_INTERNAL_ERROR, new SimpleRestClient(2000).callService(url + "/echo", values()).ResponseCode);
	}

	@Test
	public void theAsyncCallHandsTheResultBackWithItsConnectionId() throws Exception {
		int[] id = { -1 };
		ConnectionResult[] result = new ConnectionResult[1];
		new SimpleAsyncRestServiceCall((connectionId, r) -> {
			id[0] = connectionId;
			result[0] = r;
		}, url + "/echo", values(), 5000, 42).execute();
		// Polls every 20 ms for up to 10 s, idling the main looper each round so that a result
		// posted to the main thread reaches the callback.
		for (long end = System.currentTimeMillis() + 10000; result[0] == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
		}
		assertEquals(42, id[0]);
		assertEquals(200, result[0].ResponseCode);
	}
}
