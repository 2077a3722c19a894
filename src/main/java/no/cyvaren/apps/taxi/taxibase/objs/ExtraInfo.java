/*
 * Holds the extra requests attached to a taxi order (free text and four flags) and renders them
 * two ways: toString gives a fixed sentence that only says whether anything is set, and
 * getOrderString gives a newline-separated list to send with the order.
 */
package no.cyvaren.apps.taxi.taxibase.objs;

import java.io.Serializable;

public class ExtraInfo implements Serializable {
	private static final long serialVersionUID = -6774011826746254492L;

	public String Fritekst 		= "";
	public boolean Barnepute 	= false;
	public boolean Barnesete 	= false;
	public boolean Babaysete 	= false;
	public boolean Rullestol 	= false;

	public ExtraInfo() {}

	public String toString() {
		return (Fritekst.length() > 0 || Babaysete || Barnepute || Barnesete || Rullestol ? "Din tilleggsinformasjon er registrert" : "Ingen spesielle");
	}
	
	public String getOrderString() 
	{
		StringBuilder s = new StringBuilder();
		if(Fritekst.length() > 0) {
			s.append(Fritekst); s.append("\n");
		}
		if(Barnepute) {
			s.append("Barnepute"); s.append("\n");
		}
		if(Babaysete) {
			s.append("Babysete"); s.append("\n");
		}
		if(Barnesete) {
			s.append("Barnesete"); s.append("\n");
		}
		if(Rullestol) {
			// This is the only entry with no trailing newline, so if Rullestol is unset the result
			// ends with a newline (only Barnepute gives "Barnepute\n").
			s.append("Rullestol");
		}

		return (s.length() > 0 ? s.toString() : "");
	}
}
