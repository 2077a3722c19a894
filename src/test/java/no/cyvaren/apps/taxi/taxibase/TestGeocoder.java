/*
 * Robolectric shadow of Geocoder. isPresent always answers true, and each lookup returns a copy of
 * its static list, whatever the query or maxResults. Tests fill the lists with address() and must
 * clear them, because the lists outlive a single test.
 */
package no.cyvaren.apps.taxi.taxibase;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's geocoder for the tests: every Geocoder answers what the test has set.
 */
@Implements(Geocoder.class)
public class TestGeocoder {
	static final List<Address> fromLocation = new ArrayList<Address>();
	static final List<Address> fromLocationName = new ArrayList<Address>();

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		// A copy, so changes the app makes to the result never alter the list a test has set.
		return new ArrayList<Address>(fromLocation);
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		return new ArrayList<Address>(fromLocationName);
	}

	static Address address(String line0, String line1, String municipality, double lat, double lng) {
		Address a = new Address(Locale.getDefault());
		a.setAddressLine(0, line0);
		a.setAddressLine(1, line1);
		a.setSubAdminArea(municipality);
		a.setLatitude(lat);
		a.setLongitude(lng);
		return a;
	}
}
