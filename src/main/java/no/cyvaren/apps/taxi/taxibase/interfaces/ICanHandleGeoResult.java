/*
 * Receives a moved map pin's point, or a chosen place's description, address parts, coordinates
 * and municipality, and supplies a context.
 */
package no.cyvaren.apps.taxi.taxibase.interfaces;

import com.google.android.maps.GeoPoint;

public interface ICanHandleGeoResult extends IKnowMyContext
{
	void handlePinMovedResult(GeoPoint pGeoPoint);
	void handlePopupResult(String pLocDescr, String pStreetName, String pHouseNumber, String pPostNr, Double pCoordx, Double pCoordy, String pMunicipalityName);
}
