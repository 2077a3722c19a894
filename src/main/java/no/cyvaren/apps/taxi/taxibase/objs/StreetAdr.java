/*
 * Street address record with zone, district and municipality fields. Equality and hashing use
 * street name plus district, while sorting uses only the street name, ignoring case.
 */
package no.cyvaren.apps.taxi.taxibase.objs;

import java.io.Serializable;

public class StreetAdr implements Comparable<StreetAdr>, Serializable {
	private static final long serialVersionUID = 1294227014925099999L;

	public String gateadr;
	public String soneNr;
	public String kommune;
	public String bydel;
	public String fraHusNr;
	public String tilHusNr;
	public boolean isKonkret;

	public String toString() {
		return gateadr;
	}

	public int hashCode() {
		return (gateadr+bydel).hashCode();
	}

	public boolean equals(Object obj) {
		return (obj.getClass() == StreetAdr.class ? (gateadr+bydel).equals(((StreetAdr)obj).gateadr+((StreetAdr)obj).bydel) : false);
	}

	/**
	 * Two addresses with the same street name in different districts compare as 0 here, yet equals
	 * returns false for them.
	 */
	public int compareTo(StreetAdr another) {
		if (another == null)
			throw new NullPointerException();
		int res;
		res = this.gateadr.compareToIgnoreCase(another.gateadr);
		return res;
	}
}
