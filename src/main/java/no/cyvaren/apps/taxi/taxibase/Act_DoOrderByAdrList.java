/*
 * Lets the user pick a pickup street from a searchable street list, then enter a house number
 * before moving on to order finalization. Typing in the action-bar SearchView calls
 * onQueryTextChange, which restarts the loader of the fragment tagged streetList with the new
 * filter. The house-number dialog writes into the shared Act_MainMenu.currentOrder. When the
 * order's tilgate range is known, the dialog checks the number against it, then starts
 * Act_FinalizeOrder and finishes. Menu items switch to the map or favourites screens, replacing
 * this activity.
 */
package no.cyvaren.apps.taxi.taxibase;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.analytics.tracking.android.EasyTracker;

import no.cyvaren.apps.taxi.taxibase.interfaces.IHaveATitleBar;
import no.cyvaren.apps.taxi.taxibase.objs.Order;

public class Act_DoOrderByAdrList extends SherlockFragmentActivity implements SearchView.OnQueryTextListener, IHaveATitleBar {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_getposbysearch);
		setupTitleBar();
	}
	
	@Override
	protected void onStart() { 
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onStop() {
	  super.onStop();
	  EasyTracker.getInstance().activityStop(this);
	}

	
	/**
	 * Menu titles double as identifiers: onOptionsItemSelected matches items by comparing their
	 * titles to these strings, so both places must use the same text.
	 */
	private final String KART = "Velg i kart";
	private final String FAVORITTER = "Favoritter";
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(KART).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		menu.add(FAVORITTER).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		
		// The SearchView is built from the action bar's themed context and attached as a
		// collapsible action view on the Search item.
		SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint("Søk etter adresse...");
        menu.add("Search")
          .setIcon(R.drawable.ic_search)
          .setActionView(searchView)
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		
		return true;
	}
	@Override
	public void setupTitleBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		if(item.getTitle().equals(KART)){
			Intent intent = new Intent(this,no.cyvaren.apps.taxi.taxibase.map.Act_DoOrderByMap.class);
			startActivity(intent);
			finish();
		}else if(item.getTitle().equals(FAVORITTER)){
			Intent intent = new Intent(this,no.cyvaren.apps.taxi.taxibase.Act_DoOrderByFavourite.class);
			startActivity(intent);
			finish();
		}else{
			// Items whose title matches neither constant, including Search, fall through to this
			// id switch; home returns to Act_MainMenu with CLEAR_TOP, so activities above it are
			// dropped rather than stacked.
			switch(item.getItemId()){
			case android.R.id.home:
				Intent intent = new Intent(this, no.cyvaren.apps.taxi.taxibase.Act_MainMenu.class);
		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
		        break;
			default:
				retVal = super.onOptionsItemSelected(item);
			}
		}
		return retVal;
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is ignored, so every request builds the same dialog; invalid input keeps it open
		// because the listener returns without dismissing it.
		Dialog dialog = new Dialog(Act_DoOrderByAdrList.this);
		
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.dialog_housenrpicker);
		dialog.setTitle("Spesifiser adresse");
		final EditText edtGatenr = (EditText) dialog.findViewById(R.id.edtHusnr);
		final EditText edtBokstav =  (EditText) dialog.findViewById(R.id.edtBokstav);
		
		Button ok = (Button) dialog.findViewById(R.id.btnDialogOk);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String inputHusnr = edtGatenr.getText().toString();
				String inputBokstav = edtBokstav.getText().toString();
				// This is the order object held statically by Act_MainMenu; it must be set before
				// OK is pressed, since its tilgate field is read straight away.
				Order o = Act_MainMenu.currentOrder;
				if(inputHusnr.length()>0){  //sjekk om input er gyldig eller ikke.
					// The range check runs only when the order has a street with both bounds
					// filled in; otherwise any non-empty house number is accepted.
					if(o.tilgate != null && o.tilgate.fraHusNr.length()>0 && o.tilgate.tilHusNr.length()>0){
						// Vi sjekket gate ids, og har kandidater videre for sjekk.
						String aStr = o.tilgate.fraHusNr;
						String bStr = o.tilgate.tilHusNr;
						// Vurder validitet av husnr blant kandidater og legg inn.
						int inputNr = -1, from = -1, to = -1;
						
						// If any of the three strings fails to parse, the values not yet parsed
						// stay at -1 and the range check is skipped; for example, input 12B is
						// accepted without a bound check.
						try {
							inputNr = Integer.parseInt(inputHusnr);
							from = Integer.parseInt(aStr);
							to = Integer.parseInt(bStr);
						}catch(Exception ex){
							// Ugyldige tall lar verdiene stå på -1.
						}
						
						if(from!=-1&&to!=-1&&inputNr!=-1){
							// Example: with bounds 1 and 20, input 25 shows the highest-number
							// toast and returns, leaving the dialog open, while input 7 passes.
							if(inputNr<from){
								Toast.makeText(Act_DoOrderByAdrList.this, "Laveste tilgjengelige nummer i gaten du har valgt er "+from, Toast.LENGTH_SHORT ).show();
								return;
							} else if(inputNr > to){
								Toast.makeText(Act_DoOrderByAdrList.this, "Høyeste tilgjengelige nummer i gaten du har valgt er "+to, Toast.LENGTH_SHORT ).show();
								return;
							} else {
								o.husnr = inputHusnr;
							}
						}
					}
					o.husnr = inputHusnr;
					// The letter is stored only when entered, so an earlier bokstav on the order
					// is kept when the field is left empty.
					if(!TextUtils.isEmpty(inputBokstav)){
						o.bokstav = inputBokstav;
					}
					Intent i = new Intent(getApplicationContext(), Act_FinalizeOrder.class);
		    		startActivity(i);
					finish();
				}
				else{
					Toast.makeText(Act_DoOrderByAdrList.this, "Du må fylle inn husnummer før du kan fortsette", Toast.LENGTH_SHORT).show();
				}
			}
		});
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		return dialog;
	}
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit handling to the SearchView; filtering happens as the text
		// changes.
		return false;
	}
	// this variable will keep the current query text
	private String mCurrentFilter = "";
	@Override
	public boolean onQueryTextChange(String newText) {
		// The cast assumes a Frag_StreetList tagged streetList is present in the layout set in
		// onCreate.
		Frag_StreetList f = (Frag_StreetList) getSupportFragmentManager().findFragmentByTag("streetList");
		
		// The loader is restarted only when the text actually changes, so repeated callbacks with
		// the same query cause no reload.
		if(!newText.equals(mCurrentFilter)){
			// when the text is different from the current filter and loaded,
			// restart the loader to reload the filtered data
			f.restartLoader(newText);
			mCurrentFilter = newText;
		}
		
		return true;
	}
}
