/*
 * One JSON entry, with Gson mapping its Key and Value fields here.
 */
package no.cyvaren.apps.taxi.taxibase.configuration;

import com.google.gson.annotations.SerializedName;

public class ConfigResult {
	@SerializedName("Key")
    public String key;
	@SerializedName("Value")
	public String value;
}
