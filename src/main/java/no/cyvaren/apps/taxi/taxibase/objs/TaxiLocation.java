package no.cyvaren.apps.taxi.taxibase.objs;

/**
 * Every field, coordinates included, is held as a string.
 */
public class TaxiLocation {
	public String VognKommnr;
	public String Lat;
	public String Lng;
	public String TurStatus; // status on order
	public String BookRef; // booking reference nr
}
