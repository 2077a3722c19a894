/*
 * Adds a Data list of street address records to ApiResult.
 */
package no.cyvaren.apps.taxi.taxibase.configuration;

import java.util.ArrayList;

import no.cyvaren.tools.configapi.ApiResult;

public class ProxyStreetResult extends ApiResult{
	public ArrayList<ProxyStreetAdr> Data;
}
