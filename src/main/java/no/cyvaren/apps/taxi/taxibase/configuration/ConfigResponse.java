/*
 * Gson maps the JSON Data array into key/value results, plus the Message and Status strings.
 */
package no.cyvaren.apps.taxi.taxibase.configuration;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConfigResponse {
	@SerializedName("Data")
	public List<ConfigResult> result;
	@SerializedName("Message")
	public String message;
	@SerializedName("Status")
	public String status;
}
