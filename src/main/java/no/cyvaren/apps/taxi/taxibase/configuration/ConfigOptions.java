/*
 * Four options (proxy use, kill switch, kill app, to-street use) keep a boolean, and the other
 * seven keep the given string unchanged. Each option has a matching setter and getter, and neither
 * does any validation.
 */
package no.cyvaren.apps.taxi.taxibase.configuration;

/**
 * Holds the configuration options; boolean options are parsed from their string values.
 */
public class ConfigOptions {
	/**
	 * The boolean options stay false until their setter is called.
	 */
	boolean use_proxy=false;
	/**
	 * Kept as the raw string, with no number parsing or range check here.
	 */
	String order_delay;
	String msg_to_user;
	String msg_to_driver;
	boolean kill_switch=false;
	String kill_switch_msg;
	String force_app_update;
	String force_street_update;
	boolean kill_app=false;
	boolean use_to_street=false;
	String lock_phone;

	public void setLock_phone(String lock_phone) {
		this.lock_phone = lock_phone;
	}

	public String getLock_phone() {
		return lock_phone;
	}

	public void setOrder_delay(String order_delay) {
		this.order_delay = order_delay;
	}

	public String getOrder_delay() {
		return order_delay;
	}

	public void setUse_proxy(String use_proxy) {
		// Boolean.parseBoolean gives true only for "true" in any letter case, so "TRUE" gives true
		// while "1", "yes", "" and null all give false, turning the option off.
		this.use_proxy = Boolean.parseBoolean(use_proxy);
	}
	
	public boolean getUse_proxy(){
		return use_proxy;
	}

	public void setMsg_to_user(String msg_to_user) {
		this.msg_to_user = msg_to_user;
	}

	public String getMsg_to_user() {
		return msg_to_user;
	}

	public void setMsg_to_driver(String msg_to_driver) {
		this.msg_to_driver = msg_to_driver;
	}
	
	public String getMsg_to_driver(){
		return msg_to_driver;
	}

	public void setKill_switch(String kill_switch) {
		this.kill_switch = Boolean.parseBoolean(kill_switch);
	}
	
	public boolean getKill_switch(){
		return kill_switch;
	}

	public void setKill_switch_msg(String kill_switch_msg) {
		this.kill_switch_msg = kill_switch_msg;
	}

	public String getKill_switch_msg(){
		return kill_switch_msg;
	}

	public void setForce_app_update(String force_app_update) {
		this.force_app_update = force_app_update;
	}

	public String getForce_app_update() {
		return force_app_update;
	}

	public void setForce_street_update(String force_street_update) {
		this.force_street_update = force_street_update;
	}

	public String getForce_street_update(){
		return force_street_update;
	}

	public void setKill_app(String kill_app) {
		// Parses the same way as setUse_proxy, so "on" or a misspelt value leaves kill_app false.
		this.kill_app = Boolean.parseBoolean(kill_app);
	}

	public boolean getKill_app() {
		return kill_app;
	}
	public void setUse_to_street(String use_to_street) {
		this.use_to_street = Boolean.parseBoolean(use_to_street);
	}

	public boolean getUse_to_street() {
		return use_to_street;
	}

}
