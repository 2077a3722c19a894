/*
 * Stand-in for the taxi dispatch service (SOAP), part of StandInServer and reached through it as the HTTP proxy.
 * It answers the actions TDS_SoapHelpers sends, in the elements TDS_XmlParsers reads: the street list, the
 * concrete addresses, the zone of a point, bookings, a booked car's status and position, and cancelling.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DispatchService {
	/** How many status calls a car needs to reach the pickup. */
	static final int STEPS_TO_PICKUP = 5;

	private final AtomicInteger nextRef = new AtomicInteger();
	/** Live bookings by reference; a test may read them. */
	public final Map<String, Booking> bookings = new LinkedHashMap<String, Booking>();

	public static final class Booking {
		public final String ref;
		public final Map<String, String> fields;
		final double pickupLat, pickupLng;
		int statusCalls;

		Booking(String ref, Map<String, String> fields, double pickupLat, double pickupLng) {
			this.ref = ref;
			this.fields = fields;
			this.pickupLat = pickupLat;
			this.pickupLng = pickupLng;
		}
	}

	synchronized void reset() {
		bookings.clear();
		nextRef.set(700001);
	}

	void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String soapAction = String.valueOf(ex.getRequestHeaders().getFirst("SOAPaction"));
		String action = soapAction.substring(soapAction.lastIndexOf('/') + 1);
		String answer;
		synchronized (this) {
			answer = answer(action, body);
		}
		if (answer == null) {
			StandInServer.send(ex, 500, "text/xml", envelope("<soap:Fault><faultstring>Ukjent handling " + esc(action)
					+ "</faultstring></soap:Fault>"));
		} else {
			StandInServer.send(ex, 200, "text/xml", envelope(answer));
		}
	}

	private String answer(String action, String body) {
		switch (action) {
		case "GetAlleStrekninger": {
			StringBuilder rows = new StringBuilder();
			for (String[] r : StandInServer.rows("streets.tsv")) {
				rows.append("<STREKNINGER>").append(el("gatenavn", r[0])).append(el("bydel", r[1])).append(el("kommune", r[2]))
						.append(el("frahusnr", r[3])).append(el("tilhusnr", r[4])).append(el("sonenr", r[5])).append("</STREKNINGER>");
			}
			StandInServer.log("dispatch", "GetAlleStrekninger");
			return response(action, el(action + "Result", "true") + "<strekninger>" + rows + "</strekninger>" + el("errormsg", ""));
		}
		case "GetAlleKonkretAdresser": {
			StringBuilder rows = new StringBuilder();
			for (String[] r : StandInServer.rows("places.tsv")) {
				rows.append("<KONKRETADRESSER>").append(el("konkretadr", r[0])).append(el("bydel", r[1])).append(el("kommune", r[2]))
						.append(el("sonenr", r[3])).append("</KONKRETADRESSER>");
			}
			StandInServer.log("dispatch", "GetAlleKonkretAdresser");
			return response(action, el(action + "Result", "true") + "<gater>" + rows + "</gater>" + el("errormsg", ""));
		}
		case "GetZoneFromXY": {
			String zone = zoneAt(number(field(body, "CurrentY")), number(field(body, "CurrentX")));
			StandInServer.log("dispatch", "GetZoneFromXY " + field(body, "CurrentY") + "," + field(body, "CurrentX") + " -> " + zone);
			return response(action, el(action + "Result", zone));
		}
		case "GBookInsertWithImportedData":
			return book(action, body, firstNonEmpty(field(body, "fragatenavn"), field(body, "frakonkretadresse")), "fraY", "fraX");
		case "GBookInsert2":
			return book(action, body, field(body, "fromstreet").trim(), "fromY", "fromX");
		case "GetTurStatus":
			return status(field(body, "bookingnr"));
		case "BookDelete": {
			String ref = field(body, "ref");
			boolean known = bookings.remove(ref) != null;
			StandInServer.log("dispatch", "BookDelete " + ref + " -> " + known);
			return response(action, el("BookDeleteResult", String.valueOf(known)) + el("errormsg", known ? "" : "Ukjent referanse")
					+ el("statustext", known ? "Kansellert" : ""));
		}
		default:
			return null;
		}
	}

	/** A booking needs a pickup address, a phone number and a time; the reference is the next free one. */
	private String book(String action, String body, String from, String latField, String lngField) {
		String missing = from.isEmpty() ? "fra-adresse" : field(body, "tlfnr").isEmpty() ? "tlfnr"
				: field(body, "oppmotedatotid").isEmpty() ? "oppmotedatotid" : null;
		if (missing != null) {
			StandInServer.log("dispatch", action + " refused: missing " + missing);
			return response(action, el(action + "Result", "false") + el("bookref", "") + el("errormsg", "Mangler " + missing));
		}
		double lat = number(field(body, latField)), lng = number(field(body, lngField));
		if (lat == 0 && lng == 0) {
			// no coordinates: the car drives to the centre of the pickup zone
			for (String[] z : StandInServer.rows("zones.tsv")) {
				if (z[0].equals(field(body, "frasonenr"))) {
					lat = Double.parseDouble(z[2]);
					lng = Double.parseDouble(z[3]);
				}
			}
		}
		String ref = String.valueOf(nextRef.getAndIncrement());
		Map<String, String> fields = new LinkedHashMap<String, String>();
		Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(body);
		while (m.find()) {
			fields.put(m.group(1), unesc(m.group(2)));
		}
		bookings.put(ref, new Booking(ref, fields, lat, lng));
		StandInServer.log("dispatch", action + " from " + from + " tlf " + field(body, "tlfnr") + " -> ref " + ref);
		return response(action, el(action + "Result", "true") + el("bookref", ref) + el("errormsg", ""));
	}

	/** The car starts 0.01 degrees north-east of the pickup and gets there in STEPS_TO_PICKUP calls. */
	private String status(String ref) {
		Booking b = bookings.get(ref);
		String car = "0", state = "UKJENT", lat = "0", lng = "0";
		if (b != null && (b.pickupLat != 0 || b.pickupLng != 0)) {
			b.statusCalls++;
			double left = Math.max(0, STEPS_TO_PICKUP - b.statusCalls) / (double) STEPS_TO_PICKUP;
			car = String.valueOf(100 + Integer.parseInt(ref) % 50);
			state = left > 0 ? "PAA_VEI" : "FRAMME";
			lat = String.valueOf(b.pickupLat + 0.01 * left);
			lng = String.valueOf(b.pickupLng + 0.01 * left);
		}
		StandInServer.log("dispatch", "GetTurStatus " + ref + " -> car " + car + " at " + lat + "," + lng);
		return response("GetTurStatus", el("GetTurStatusResult", String.valueOf(b != null)) + el("bookingnr", ref)
				+ el("vognkommnr", car) + el("turstatus", state) + el("latitude", lat) + el("longitude", lng) + el("errormsg", ""));
	}

	/** The zone whose circle holds the point and whose centre is nearest; "0" outside them all. */
	private static String zoneAt(double lat, double lng) {
		String best = "0";
		double bestKm = Double.MAX_VALUE;
		for (String[] z : StandInServer.rows("zones.tsv")) {
			double dLat = (lat - Double.parseDouble(z[2])) * 111.2;
			double dLng = (lng - Double.parseDouble(z[3])) * 111.2 * Math.cos(Math.toRadians(lat));
			double km = Math.sqrt(dLat * dLat + dLng * dLng);
			if (km <= Double.parseDouble(z[4]) && km < bestKm) {
				best = z[0];
				bestKm = km;
			}
		}
		return best;
	}

	private static String field(String body, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
		return m.find() ? unesc(m.group(1)) : "";
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String firstNonEmpty(String a, String b) {
		return a.isEmpty() ? b : a;
	}

	private static String response(String action, String content) {
		return "<" + action + "Response xmlns=\"http://tempuri.org/\">" + content + "</" + action + "Response>";
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>";
	}

	private static String el(String name, String value) {
		return "<" + name + ">" + esc(value) + "</" + name + ">";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String unesc(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}
}
