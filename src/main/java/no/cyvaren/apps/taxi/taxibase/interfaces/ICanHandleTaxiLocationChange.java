/*
 * Receives each new taxi location, and supplies a context through IKnowMyContext.
 */
package no.cyvaren.apps.taxi.taxibase.interfaces;

import no.cyvaren.apps.taxi.taxibase.objs.TaxiLocation;

public interface ICanHandleTaxiLocationChange extends IKnowMyContext
{
	void handleOrderUpdateChanged(TaxiLocation o);
}
