/*
 * Plain fields for one street address record, where Integer fields may be null.
 */
package no.cyvaren.apps.taxi.taxibase.configuration;

public class ProxyStreetAdr {
	public String StreetName;
	public String District;
	public Integer HouseNumberFrom;
	public Integer HouseNumberTo;
	public String Municipality;
	public Integer Zone;
	public boolean IsSpecialAdr;
	public String DisplayName;
}
