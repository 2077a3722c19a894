package no.cyvaren.tools.location;

import android.location.Location;

/**
 * Callback target for LocationResultReceiver. The location is null when the lookup failed or timed
 * out.
 */
public interface IUseLocation {

	/**
	 * Method to be called when user has delivered location-result
	 * 
	 * @param location Location to be used
	 * 
	 * */
	public void useLocation(final Location location);
	
}
