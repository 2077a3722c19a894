/*
 * Defines the key strings for configuration entries as constants.
 */
package no.cyvaren.apps.taxi.taxibase.configuration;

public class ConfigHelper {

	public static final String CONFIGKEY_USE_PROXY = "USEPROXY";
	
	public static final String CONFIGKEY_ORDER_DELAY = "ORDERDELAY";
	
	public static final String CONFIGKEY_MENU_MSGTOUSER = "MSGTOUSER";
	public static final String CONFIGKEY_ORDER_MSGTODRIVER = "MSGTODRIVER";
	
	/**
	 * The kill switch flag and its message use separate keys, and the message key adds a _MSG
	 * suffix.
	 */
	public static final String CONFIGKEY_KILL_SWITCH = "KILL_SWITCH";
	public static final String CONFIGKEY_KILL_MESSAGE = "KILL_SWITCH_MSG";

	public static final String CONFIGKEY_FORCE_APP_UPDATE = "FORCEAPPUPDATE";
	public static final String CONFIGKEY_FORCE_STREET_UPDATE = "FORCESTREETUPDATE";
	
	public static final String CONFIGKEY_USE_TO_STREET = "USE_TO_STREET";
	
	/**
	 * KILLME is a different key from KILL_SWITCH, so the two flags can be set independently.
	 */
	public static final String CONFIGKEY_KILL_APP = "KILLME";
	
}
