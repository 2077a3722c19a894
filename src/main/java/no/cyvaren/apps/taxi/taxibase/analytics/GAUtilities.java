/*
 * Holds shared constant strings for analytics categories, event names, a default label and timing
 * names, so every caller uses the same spelling.
 */
package no.cyvaren.apps.taxi.taxibase.analytics;

public class GAUtilities {

	public static final String CAT_TRACK = "Finalize order screen";
	public static final String CAT_ORDER = "Finalize order screen";
	public static final String CAT_DOWNLOAD = "Address download";

	public static final String EVENT_USE_FAV = "Loaded favourite";
	public static final String EVENT_NEW_ORDER = "New order";
	public static final String EVENT_VIEW_ORDERREF = "View order ref";
	
	/**
	 * Label used when an event has no more specific detail to report.
	 */
	public static final String LABEL_NA = "No info";
	public static final String TIMING_ORDER_TOTAL = "Time spent in Finalize order";
	public static final String TIMING_ORDER_CALL = "Time to send order";
	public static final String TIMING_TRACK_TOTAL = "Time spent in Track taxi view";
	public static final String TIMING_CANCEL_CALL = "Time to cancel order";
	public static final String TIMING_ADDRESSDOWNLOAD_TOTAL = "Time spent downloading and storing address on first startup";
}
