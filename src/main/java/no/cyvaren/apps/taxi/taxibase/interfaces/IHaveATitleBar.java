/*
 * Sets up the action bar and handles selections from its menu items.
 */
package no.cyvaren.apps.taxi.taxibase.interfaces;

import com.actionbarsherlock.view.MenuItem;

public interface IHaveATitleBar 
{
	public void setupTitleBar();

	boolean onOptionsItemSelected(MenuItem item);
}
