package no.cyvaren.tools.configapi;

/**
 * Plain data holder. Fields stay null until set by whoever fills it.
 */
public class ApiResult {

	/** Status for request */
	public String Status;
	/** Status-message, if any */
	public String Message;
}
