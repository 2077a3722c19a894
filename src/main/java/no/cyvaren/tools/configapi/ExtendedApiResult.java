/*
 * An ApiResult that also carries a string payload in Data.
 */
package no.cyvaren.tools.configapi;

public class ExtendedApiResult extends ApiResult {

	public String Data;
}
