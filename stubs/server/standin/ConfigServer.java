/*
 * Stand-in for the config server (REST/JSON), part of StandInServer: one-time codes by SMS, the configuration
 * list, the street list for USEPROXY and the to-addresses. Every call needs the apikey the app is set up with.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ConfigServer {
	public static final String APIKEY = "agdertaxi-local-key";

	private final Gson gson = new Gson();
	private final SecureRandom random = new SecureRandom();
	/** The configuration served; a test may change it. */
	public final Map<String, String> configuration = new LinkedHashMap<String, String>();
	/** How many street lists were served. */
	public volatile int streetLists;
	/** While set, every call gets 503, as from a server that is down. */
	public volatile boolean unavailable;
	/** While set, the street list comes back as {} with no Data, as from a server without one. */
	public volatile boolean emptyStreetList;
	/** The text of the last SMS the server would have sent, and to whom. */
	public volatile String lastSmsTo, lastSmsText, lastCode;

	synchronized void reset() {
		configuration.clear();
		for (String[] r : StandInServer.rows("config.tsv")) {
			configuration.put(r[0], r[1]);
		}
		lastSmsTo = lastSmsText = lastCode = null;
		unavailable = false;
		emptyStreetList = false;
		streetLists = 0;
	}

	void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = StandInServer.query(ex);
		String path = ex.getRequestURI().getPath();
		if (unavailable) {
			StandInServer.send(ex, 503, "application/json", result("ERROR", "Nede", null));
			return;
		}
		if (!APIKEY.equals(q.get("apikey"))) {
			StandInServer.log("config", path + ": wrong apikey");
			StandInServer.send(ex, 401, "application/json", result("ERROR", "Ugyldig apikey", null));
			return;
		}
		if (path.endsWith("/onetimepassword")) {
			oneTimePassword(ex, q.get("phonenr"));
		} else if (path.endsWith("/configuration")) {
			List<Map<String, String>> data = new ArrayList<Map<String, String>>();
			synchronized (this) {
				for (Map.Entry<String, String> e : configuration.entrySet()) {
					Map<String, String> kv = new LinkedHashMap<String, String>();
					kv.put("Key", e.getKey());
					kv.put("Value", e.getValue());
					data.add(kv);
				}
			}
			StandInServer.send(ex, 200, "application/json", result("OK", "", data));
		} else if (path.endsWith("/streets")) {
			streetLists++;
			StandInServer.send(ex, 200, "application/json", emptyStreetList ? "{}" : result("OK", "", streets()));
		} else if (path.endsWith("/toaddresses")) {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for (String[] r : StandInServer.rows("toaddresses.tsv")) {
				Map<String, String> a = new LinkedHashMap<String, String>();
				a.put("Zone", r[0]);
				a.put("Name", r[1]);
				list.add(a);
			}
			StandInServer.send(ex, 200, "application/json", gson.toJson(list));
		} else {
			StandInServer.send(ex, 404, "application/json", result("ERROR", "Ukjent tjeneste " + path, null));
		}
	}

	private void oneTimePassword(HttpExchange ex, String phoneNr) throws IOException {
		if (phoneNr == null || !phoneNr.matches("\\d{8}")) {
			StandInServer.send(ex, 400, "application/json", result("ERROR", "Ugyldig telefonnummer", null));
			return;
		}
		String code = String.format("%04d", random.nextInt(10000));
		lastSmsTo = phoneNr;
		lastSmsText = "Din kode er " + code;
		lastCode = code;
		StandInServer.log("config", "SMS to " + phoneNr + ": " + lastSmsText);
		StandInServer.send(ex, 200, "application/json", result("OK", code, null));
	}

	/** Streets and places in the shape of ProxyStreetResult's Data. */
	private List<Map<String, Object>> streets() {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (String[] r : StandInServer.rows("streets.tsv")) {
			data.add(street(r[0], r[1], r[2], Integer.valueOf(r[3]), Integer.valueOf(r[4]), Integer.valueOf(r[5]), false));
		}
		for (String[] r : StandInServer.rows("places.tsv")) {
			data.add(street(r[0], r[1], r[2], null, null, Integer.valueOf(r[3]), true));
		}
		return data;
	}

	private static Map<String, Object> street(String name, String district, String muni, Integer from, Integer to, Integer zone, boolean special) {
		Map<String, Object> s = new LinkedHashMap<String, Object>();
		s.put("StreetName", name);
		s.put("District", district);
		s.put("HouseNumberFrom", from);
		s.put("HouseNumberTo", to);
		s.put("Municipality", muni);
		s.put("Zone", zone);
		s.put("IsSpecialAdr", special);
		s.put("DisplayName", name);
		return s;
	}

	private String result(String status, String message, Object data) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("Status", status);
		r.put("Message", message);
		if (data != null) {
			r.put("Data", data);
		}
		return gson.toJson(r);
	}
}
