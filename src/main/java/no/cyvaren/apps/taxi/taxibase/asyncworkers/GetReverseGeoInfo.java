/*
 * Turns a latitude and longitude into a street, house number, letter, district and taxi zone on a
 * background thread, then hands them to an ICanHandleGeoResult. The platform Geocoder supplies the
 * address, which is checked against Act_MainMenu.VALIDMUNICIPALITIES and split into parts. The
 * zone comes from a separate TDS lookup. The result counts only when a street was found and the
 * zone is known; otherwise the callback receives a fixed failure set of values.
 */
package no.cyvaren.apps.taxi.taxibase.asyncworkers;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.util.List;

import no.cyvaren.apps.taxi.taxibase.Act_MainMenu;
import no.cyvaren.apps.taxi.taxibase.interfaces.ICanHandleGeoResult;
import no.cyvaren.apps.taxi.taxibase.tds.TDS_SoapHelpers;
import no.cyvaren.apps.taxi.taxibase.tds.TDS_XmlParsers;

public class GetReverseGeoInfo extends AsyncTask<Void, Void, Boolean> {
	String street = null;
	String bydel = null;
	String husnr = null;
	String bokstav = null;
	/**
	 * Stays "ukjent" unless the zone lookup replaces it, and that value counts as a failure just
	 * like "0".
	 */
	String sone = "ukjent";
	private Double lat;
	private Double lng;
	private ICanHandleGeoResult act;
	private static final boolean DEBUG = true;

	public GetReverseGeoInfo(Double latitude, Double longitude, ICanHandleGeoResult act) {
		this.lat = latitude;
		this.lng = longitude;
		this.act = act;

	}

	/**
	 * An empty array accepts any municipality; otherwise the name must equal one entry, ignoring
	 * case.
	 */
	private boolean validMunicipality(String[] validMunis, String muniToCheck) {
		boolean valid = true;
		if (validMunis.length >= 1) {
			for (String muni : validMunis) {
				if (muni.equalsIgnoreCase(muniToCheck)) {
					return valid;
				}
			}
			valid = false;
		}
		return valid;
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		Geocoder geocoder = new Geocoder(act.getContext());

		try {
			Address address = null;
			// Only the best match is requested; if there is none, street stays null and the result
			// is false.
			List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
			if (addresses.size() > 0) {
				address = addresses.get(0);
				
				String t = address.getSubAdminArea();// Det er subadmin areaa
													// som vi ofte vil ha
				if(t != null){
					// Check if municipality is in the list of valid municipalities.
					// If no municipalities have been set, any municipality is accepted.
					if (Act_MainMenu.VALIDMUNICIPALITIES != null) {
						if (!validMunicipality(Act_MainMenu.VALIDMUNICIPALITIES, t)) {
							return false;
						}
					}
				}

				// For "Storgata 12B" the last space is at index 8, the loop collects the digits
				// "12", and the final 'B' becomes bokstav, leaving street "Storgata".
				String tmpStreet = address.getAddressLine(0);

				char[] chars = tmpStreet.toCharArray();
				int lIndexOfSpace = tmpStreet.lastIndexOf(" ");

				StringBuilder husnrBuilder = new StringBuilder();
				char c;

				for (int i = lIndexOfSpace; i < chars.length; i++) {
					c = chars[i];
					// A dash is kept only after a digit has been seen, so "Storgata 10-12" yields
					// house number "10-12".
					if (Character.isDigit(c) || (husnrBuilder.length() > 0 && c == '-')) {
						husnrBuilder.append(c);
					} else if (husnrBuilder.length() > 0 && i == chars.length - 1) {
						bokstav = String.valueOf(c);
					}
				}

				street = tmpStreet.substring(0, lIndexOfSpace);
				husnr = husnrBuilder.length() > 0 ? husnrBuilder.toString() : "";

				// The second address line is used as the district, and the admin area is the
				// fallback when that line is absent.
				bydel = address.getAddressLine(1);
				if (bydel == null) {
					bydel = address.getAdminArea();
				}
			}

			// The zone is looked up from the raw coordinates and does not depend on the geocoder's
			// address.
			BufferedReader reader = TDS_SoapHelpers.getZoneByLatLong(String.valueOf(lat), String.valueOf(lng));
			sone = TDS_XmlParsers.parseZone(reader);

			if (DEBUG) {
				Log.e("Google Says", address.getAddressLine(0));
				Log.e("REVERSE GEOCODER GOT", sone + "   " + bydel + "   " + street + "   " + husnr + "   " + bokstav);
			}
			if (!sone.equalsIgnoreCase("0") && !sone.equalsIgnoreCase("ukjent") && street != null) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			Log.e("Failed to get ADR", " " + e.getMessage());
			Log.e("Failed to get ADR in ReverseGeo", " " + e.getMessage());
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try {
			// On failure the callback still runs, receiving "feil", zero coordinates, zone "0" and
			// empty strings. An exception thrown by the callback is swallowed and the reference is
			// dropped.
			if (result) {
				act.handlePopupResult(street, husnr, bokstav, sone, lat, lng, bydel);
			} else {
				act.handlePopupResult("feil", "", "", "0", 0d, 0d, "");
			}
		} catch (Exception ex) {
			act = null;
		}
	}
}
