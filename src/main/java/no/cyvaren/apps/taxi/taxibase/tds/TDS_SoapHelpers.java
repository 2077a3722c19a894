/*
 * Builds SOAP envelopes for a dispatch web service, posts them over HTTP through a proxy, and
 * returns the response body as a reader, or null. Each public method first writes the action
 * header and the envelope into two shared static fields and then calls getXml, which reads them.
 * Because those fields are shared, calls must not run at the same time. Caller values pass through
 * escapeXml, and convertStreamToString turns a response reader into text.
 */
package no.cyvaren.apps.taxi.taxibase.tds;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import no.cyvaren.apps.taxi.taxibase.Act_MainMenu;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.HTTP;

public class TDS_SoapHelpers 
{
	/**
	 * Action header for the next getXml call; each public method sets it just before calling
	 * getXml.
	 */
	private static String SOAP_ACTION;
	/**
	 * Complete envelope text that the next getXml call posts.
	 */
	private static String SOAP_REQ;

	/**
	 * Endpoint and central code are taken from Act_MainMenu when this class initialises; the code
	 * goes into every envelope without escaping.
	 */
	private static final String URL = Act_MainMenu.SERVICEURL;
	private static final String SENTRALKODE = Act_MainMenu.SENTRALKODE;

	/**
	 * Requests every street segment for this central, with empty strekninger and errormsg true as
	 * fixed fields, and returns getXml's reader or null.
	 */
	public static final BufferedReader getStreets() 
	{
		SOAP_ACTION = "http://tempuri.org/GetAlleStrekninger";
		SOAP_REQ =  	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
				"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"+
				"<soap:Body " +
				" xmlns=\"http://tempuri.org/\">" +
				"<GetAlleStrekninger>" +
				"<sentralkode>"+SENTRALKODE+"</sentralkode>" +
				"<errormsg>true</errormsg>" +
				"<strekninger></strekninger>" +                                      
				"</GetAlleStrekninger>" +
				"</soap:Body>" +
				"</soap:Envelope>";  

		return getXml();
	}

	/**
	 * Same shape as getStreets, but uses the GetAlleKonkretAdresser action with an empty gater
	 * element.
	 */
	public static final BufferedReader getAllSpecificPlaces()
	{
		SOAP_ACTION = "http://tempuri.org/GetAlleKonkretAdresser";
		SOAP_REQ =  	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
				"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"+
				"<soap:Body " +
				" xmlns=\"http://tempuri.org/\">" +
				"<GetAlleKonkretAdresser>" +
				"<sentralkode>"+SENTRALKODE+"</sentralkode>" +
				"<errormsg>true</errormsg>" +
				"<gater></gater>" +                                      
				"</GetAlleKonkretAdresser>" +
				"</soap:Body>" +
				"</soap:Envelope>";      

		return getXml();
	}

	/**
	 * X carries the longitude and Y the latitude, so swapping the arguments sends a different
	 * point.
	 */
	public static final BufferedReader getZoneByLatLong(String lat, String lng)
	{
		SOAP_ACTION = "http://tempuri.org/GetZoneFromXY";
		SOAP_REQ =  "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
				"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
				"<soap:Body>" +
				"<GetZoneFromXY xmlns=\"http://tempuri.org/\">" +
				"<sentralkode>"+SENTRALKODE+"</sentralkode>" +
				"<CurrentX>"+escapeXml(lng)+"</CurrentX>" +
				"<CurrentY>"+escapeXml(lat)+"</CurrentY>" +
				"</GetZoneFromXY>" +
				"</soap:Body>" +
				"</soap:Envelope>";

		return getXml();
	}

	// returns the order status or null if the request fails
	public static final BufferedReader getOrderStatus(String bookingRef) 
	{
		// vognkommnr, turstatus, latitude and longitude are sent as fixed values (0, GG, 0, 0);
		// only the booking reference varies.
		SOAP_ACTION = "http://tempuri.org/GetTurStatus";
		SOAP_REQ =  	"<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
				"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
				"<soap:Body>" +
				"<GetTurStatus xmlns=\"http://tempuri.org/\">" +
				"<sentralkode>"+SENTRALKODE+"</sentralkode>" +
				"<bookingnr>"+escapeXml(bookingRef)+"</bookingnr>"+
				"<vognkommnr>0</vognkommnr>" +
				"<turstatus>GG</turstatus>" +
				"<latitude>0</latitude>" +
				"<longitude>0</longitude>" +
				"<errormsg>no error accepted</errormsg>" +
				"</GetTurStatus>" +
				"</soap:Body>" +
				"</soap:Envelope>";

		return getXml();
	}

	public static final BufferedReader bookDelete(String bookingRef) 
	{
		// Cancels the booking with the given reference; altturid, errormsg and statustext go out
		// as fixed values.
		SOAP_ACTION = "http://tempuri.org/BookDelete";
		SOAP_REQ =  	"<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
				"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + 
				"<soap:Body>"+
				"<BookDelete "+
				" xmlns=\"http://tempuri.org/\">"+
				"<sentralkode>"+SENTRALKODE+"</sentralkode>"+
				"<ref>"+escapeXml(bookingRef)+"</ref>"+
				"<altturid>0</altturid>"+
				"<errormsg>success</errormsg>"+
				"<statustext>statustext</statustext>"+
				"</BookDelete>"+
				"</soap:Body>"+
				"</soap:Envelope>";

		return getXml();
	}

	/**
	 * Sends a full booking. The pickup is given by street, number, letter, district, municipality,
	 * coordinates (X longitude, Y latitude) and zone, while the destination is given only by
	 * toArea as a concrete address plus its zone. The other destination fields are fixed empty or
	 * zero values.
	 */
	public static final BufferedReader doPreValidatedBooking(String fragatenavn, String frakonkretadr, String frahusnr, String frabokstav, String frabydel, String frakommune, String fralng, String fralat, String frasone, String toArea, String toZone, String tlf, String msgToCar, String msgToBooking, String dateTimeWhen, String orderedBy) 
	{
		// For central code AT, the caller's orderedBy is replaced by a fixed value.
		if(SENTRALKODE.equalsIgnoreCase("AT")) { orderedBy = "Android"; }

		// Zones below 1 are sent as "0" ("-3" becomes "0"). toZone must be an integer string: null
		// or non-numeric text makes parseInt throw NumberFormatException before any request is
		// built.
		if(Integer.parseInt(toZone) < 1) { toZone = "0"; }

		SOAP_ACTION = "http://tempuri.org/GBookInsertWithImportedData";
		SOAP_REQ =  	"<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
				"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
				"<soap:Body>" +
				"<GBookInsertWithImportedData xmlns=\"http://tempuri.org/\">" +
				"<sentralkode>"+SENTRALKODE+"</sentralkode>" +
				"<frakonkretadresse>"+escapeXml(frakonkretadr)+"</frakonkretadresse>" +
				"<fragatenavn>"+escapeXml(fragatenavn)+"</fragatenavn>" +
				"<frahusnr>"+escapeXml(frahusnr)+"</frahusnr>" +
				"<frahusbokstav>"+escapeXml(frabokstav)+"</frahusbokstav>" +
				"<frabydel>"+escapeXml(frabydel)+"</frabydel>" +
				"<frakommune>"+escapeXml(frakommune)+"</frakommune>" +
				"<fraX>"+escapeXml(fralng)+"</fraX>" +
				"<fraY>"+escapeXml(fralat)+"</fraY>" +
				"<frasonenr>"+escapeXml(frasone)+"</frasonenr>" +
				"<tilkonkretadresse>"+escapeXml(toArea)+"</tilkonkretadresse>" +
				"<tilgatenavn></tilgatenavn>" +
				"<tilhusnr>0</tilhusnr>" +
				"<tilhusbokstav></tilhusbokstav>" +
				"<tilbydel></tilbydel>" +
				"<tilkommune></tilkommune>" +
				"<tilX>0.0</tilX>" +
				"<tilY>0.0</tilY>" +
				"<tilsonenr>"+escapeXml(toZone)+"</tilsonenr>" +
				"<klientnavn>Android Bestilling</klientnavn>" +
				"<tlfnr>"+escapeXml(tlf)+"</tlfnr>" +		
				"<meldingtilbil>"+escapeXml(msgToCar)+"</meldingtilbil>" +
				"<meldingtilbooking>"+escapeXml(msgToBooking)+"</meldingtilbooking>" +
				"<oppmotedatotid>"+escapeXml(dateTimeWhen)+"</oppmotedatotid>" +
				"<bestiltav>"+escapeXml(orderedBy)+"</bestiltav>" +
				"<egenskaper><int>99</int></egenskaper>" +                                      
				"<bookref></bookref>" +
				"<errormsg>true</errormsg>" +
				"</GBookInsertWithImportedData>" +
				"</soap:Body>" +
				"</soap:Envelope>";  

		return getXml();
	}

	/**
	 * Booking without a destination. The street, number and letter are joined into one fromstreet
	 * value (street "X", number "12", letter "B" give "X 12B"). The district goes into fromcity,
	 * the municipality into fromzip, and the destination fields are fixed empty or zero values.
	 */
	public static final BufferedReader doPreValidatedBookingGbookInsert2(String fragatenavn, String frahusnr, String frabokstav, String frabydel, String frakommune, String fralng, String fralat, String frasone, String tlf, String msgToCar, String msgToBooking, String dateTimeWhen, String orderedBy) 
	{
		// Same AT override as in doPreValidatedBooking; toZone is not checked here because
		// tilsonenr is fixed at 0.
		if(SENTRALKODE.equalsIgnoreCase("AT")) { orderedBy = "Android"; }

		SOAP_ACTION = "http://tempuri.org/GBookInsert2";
		SOAP_REQ =  	"<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
				"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
				"<soap:Body>" +
				"<GBookInsert2 xmlns=\"http://tempuri.org/\">" +
				"<sentralkode>"+SENTRALKODE+"</sentralkode>" +
				"<fromstreet>"+escapeXml(fragatenavn)+" "+escapeXml(frahusnr)+escapeXml(frabokstav)+"</fromstreet>" +
				"<fromcity>"+escapeXml(frabydel)+"</fromcity>" +
				"<fromzip>"+escapeXml(frakommune)+"</fromzip>" +
				"<fromX>"+escapeXml(fralng)+"</fromX>" +
				"<fromY>"+escapeXml(fralat)+"</fromY>" +
				"<frasonenr>"+escapeXml(frasone)+"</frasonenr>" +
				"<tostreet></tostreet>" +
				"<tocity></tocity>" +
				"<tozip></tozip>" +
				"<toX>0.0</toX>" +
				"<toY>0.0</toY>" +
				"<tilsonenr>0</tilsonenr>" +
				"<klientnavn>Android Bestilling</klientnavn>" +
				"<tlfnr>"+escapeXml(tlf)+"</tlfnr>" +		
				"<meldingtilbil>"+escapeXml(msgToCar)+"</meldingtilbil>" +
				"<meldingtilbooking>"+escapeXml(msgToBooking)+"</meldingtilbooking>" +
				"<oppmotedatotid>"+escapeXml(dateTimeWhen)+"</oppmotedatotid>" +
				"<bestiltav>"+escapeXml(orderedBy)+"</bestiltav>" +
				"<egenskaper><int>99</int></egenskaper>" +                                      
				"<bookref></bookref>" +
				"<errormsg>true</errormsg>" +
				"</GBookInsert2>" +
				"</soap:Body>" +
				"</soap:Envelope>";  

		return getXml();
	}

	// escapes characters that would otherwise break or alter the SOAP envelope
	private static String escapeXml(String value)
	{
		// A null value becomes the literal text "null" in the envelope, not an empty element.
		if(value == null) {
			return String.valueOf(value);
		}
		// & is replaced first so that the entities added by the later replacements are not escaped
		// again: a<b becomes a&lt;b, not a&amp;lt;b.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Posts the current SOAP_REQ with SOAP_ACTION. It returns a reader over the response body only
	 * for status 200; any other status, or any exception, gives null. The caller owns the returned
	 * reader and should close it after reading.
	 */
	private static BufferedReader getXml()
	{
		try {
			// A new client is made for each call, so requests share no connection state.
			HttpClient client = new DefaultHttpClient();
			// Every request goes through the HTTP proxy; the system property tds.proxy.host may name another host.
			HttpHost proxy = new HttpHost(System.getProperty("tds.proxy.host", "203.0.113.10"), 3128);
			// The port stays 3128 whatever host the property names.
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);

			HttpPost httppost = new HttpPost(URL);

			String username = "PROXY_USERNAME";

			String password = "PROXY_PASSWORD";
			// Basic credentials are "username:password" in Base64 without line breaks. They are
			// sent as Proxy-Authorization, so they go to the proxy and not to the service.
			String authorizationString = "Basic " + Base64.encodeToString((username+":"+password).getBytes(), Base64.NO_WRAP);


			// Encoded as UTF-8 to match the charset in the Content-Type header and the envelopes'
			// XML declaration.
			StringEntity se = new StringEntity(SOAP_REQ, HTTP.UTF_8);
			httppost.setHeader("Content-Type", "text/xml; charset=UTF-8");
			// SOAP 1.1 names the operation in this header; each public method sets it to match the
			// operation element in its body.
			httppost.setHeader("SOAPaction", SOAP_ACTION);
			httppost.setHeader("Proxy-Authorization", authorizationString);
			httppost.setEntity(se);

			BasicHttpResponse response;
			// A response of any other HttpResponse type would throw ClassCastException, which the
			// catch below turns into a null return.
			response = (BasicHttpResponse) client.execute(httppost);

			if(response.getStatusLine().getStatusCode() == 200) {
				InputStreamReader is = new InputStreamReader(response.getEntity().getContent());
				// The reader uses an 8-character buffer and decodes with the platform default
				// charset, not the charset the response declares.
				return new BufferedReader(is, 8);
			}

		} catch (Exception e) {
			// Network, protocol and cast errors all end here, get logged, and fall through to the
			// null return.
			Log.e("Failed to get response from web server", e.toString());
		}

		return null;
	}

	/**
	 * Reads every line and appends "\n" to each, so "\r\n" endings become "\n" and an empty stream
	 * gives "". The given reader is closed after a full read, but not if readLine throws first.
	 */
	public static String convertStreamToString(InputStreamReader is) throws IOException {
		BufferedReader reader = new BufferedReader(is, 8192);
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line + "\n");
		}

		is.close();
		return sb.toString();

	}


}
