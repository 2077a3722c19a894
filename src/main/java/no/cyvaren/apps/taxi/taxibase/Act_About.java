/*
 * Shows the about layout with an up arrow in the action bar. Pressing the arrow starts the main
 * menu again and finishes this screen; every other menu item goes to the base class.
 */
package no.cyvaren.apps.taxi.taxibase;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import no.cyvaren.apps.taxi.taxibase.interfaces.IHaveATitleBar;

/**
 * Shows the about text; home goes back to the main menu.
 */
public class Act_About extends SherlockActivity implements IHaveATitleBar {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_about);
		setupTitleBar();
	}

	@Override
	public void setupTitleBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent(this, Act_MainMenu.class);
			// With CLEAR_TOP, any screens above an existing main menu are removed and that menu
			// receives the intent, so a second menu is not stacked over the first.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
