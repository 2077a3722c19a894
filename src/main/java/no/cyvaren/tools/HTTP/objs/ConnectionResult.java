/*
 * Status code and body of one HTTP call, filled by SimpleRestClient.
 */
package no.cyvaren.tools.HTTP.objs;

public class ConnectionResult {

	public String ResponseBody;
	public int ResponseCode;
	
}
