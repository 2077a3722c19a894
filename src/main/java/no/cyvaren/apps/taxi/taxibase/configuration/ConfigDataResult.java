/*
 * Adds a Data list of string-to-string maps to the fields inherited from ApiResult.
 */
package no.cyvaren.apps.taxi.taxibase.configuration;

import java.util.ArrayList;
import java.util.HashMap;

import no.cyvaren.tools.configapi.ApiResult;

public class ConfigDataResult extends ApiResult {
	public ArrayList<HashMap<String , String>> Data;
}
