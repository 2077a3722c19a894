/*
 * Shows the streets table from the local street database as a list, filtered by the text given to
 * restartLoader and sorted by street name. onCreateView calls fillData, which starts loader 0 and
 * builds the adapter. The loader's cursor reaches the adapter in onLoadFinished. onResume,
 * restartLoader and onCreateLoader share mCurrentFilter and the lazily created mDbHelper. A tapped
 * row is turned into a StreetAdr stored as the destination of the shared
 * Act_MainMenu.currentOrder, and the code then either shows dialog 1 for a house-number range or
 * opens the finalize screen for a concrete address.
 */
package no.cyvaren.apps.taxi.taxibase;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;

import java.util.Locale;

import no.cyvaren.apps.taxi.taxibase.database.StreetsDbHelper;
import no.cyvaren.apps.taxi.taxibase.objs.StreetAdr;

public class Frag_StreetList extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Created lazily by onCreateLoader and closed in onDestroy; every loader query goes through
	 * it.
	 */
	private StreetsDbHelper mDbHelper;
	/**
	 * Text last passed to restartLoader; onCreateLoader reads it, and onResume reloads with it so
	 * the filter still holds after a pause.
	 */
	private String mCurrentFilter;
	private SimpleCursorAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_streetlist, container, false);
		fillData();
		return view;
	}

	@Override
	public void onStop() {
		super.onStop();
		// The loader owns and closes its cursors; the list only lets go of it.
		adapter.swapCursor(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		restartLoader(mCurrentFilter);
	}

	private void fillData() {
		String[] from = new String[] { "_id", "streetname", "areaname", "fromnumber", "municipality", "tonumber", "zone" };
		int[] to = new int[] { R.id.txtStreetId, R.id.txtGate, R.id.txtBydel, R.id.txtFromNr, R.id.txtMuni, R.id.txtToNr, R.id.txtZone };

		// Loader id 0 is the same slot that restartLoader replaces, so filtering reuses it; rows
		// arrive later through onLoadFinished.
		getLoaderManager().initLoader(0, null, this);

		// The cursor starts as null and is supplied by onLoadFinished.
		adapter = new SimpleCursorAdapter(getActivity().getApplicationContext(), R.layout.part_addresslistrow, null, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		// Custom binding applies only to the two house-number views; returning false for the rest
		// lets the adapter set their text as usual. A from number 12 shows as "12 - " and a to
		// number 30 as " 30", while an empty value clears the text and hides the view.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				boolean handled = false;
				if (view.getId() == R.id.txtFromNr) {
					String fromnr = cursor.getString(columnIndex);
					if (!TextUtils.isEmpty(fromnr)) {
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(fromnr + " - ");
					} else {
						((TextView) view).setText("");
						view.setVisibility(View.GONE);
					}
					handled = true;
				} else if (view.getId() == R.id.txtToNr) {
					String toNr = cursor.getString(columnIndex);
					if (!TextUtils.isEmpty(toNr)) {
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(" " +  toNr);
					} else {
						((TextView) view).setText("");
						view.setVisibility(View.GONE);
					}
					handled = true;
				}
				return handled;
			}
		});

		setListAdapter(adapter);
	}

	/**
	 * Stores the filter and rebuilds loader 0, which calls onCreateLoader again with the new text.
	 */
	public void restartLoader(String exact) {
		mCurrentFilter = exact;
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String where = "";
		String[] whereArgs = null;
		// With filter "berg" the clause becomes " WHERE STREETNAME LIKE ?" and the argument
		// "%BERG%", so the text can match anywhere in the name; a null or empty filter lists every
		// street.
		if (!TextUtils.isEmpty(mCurrentFilter)) {
			where = " WHERE streetname like ?";
			where = where.toUpperCase(Locale.getDefault());
			whereArgs = new String[] { ("%" + mCurrentFilter + "%").toUpperCase(Locale.getDefault()) };
		}

		if (mDbHelper == null) {
			mDbHelper = new StreetsDbHelper(getActivity());
		}

		SQLiteCursorLoader cursorLoader = new SQLiteCursorLoader(getActivity(), mDbHelper, "SELECT _id, streetname, areaname, fromnumber, municipality, tonumber, zone FROM streets" + where + " ORDER BY streetname ASC", whereArgs);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		adapter.swapCursor(null);
		if (mDbHelper != null) {
			// The helper is closed only after the adapter has let go of its cursor.
			mDbHelper.close();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// An order already in process keeps its other fields; otherwise the shared order is
		// cleared before the destination is set.
		if (!Act_MainMenu.currentOrder.inProcess) {
			Act_MainMenu.currentOrder.clearOrder();
		}

		TextView gate = (TextView) v.findViewById(R.id.txtGate);
		TextView bydel = (TextView) v.findViewById(R.id.txtBydel);
		TextView fromnr = (TextView) v.findViewById(R.id.txtFromNr);
		TextView tonr = (TextView) v.findViewById(R.id.txtToNr);
		TextView kommune = (TextView) v.findViewById(R.id.txtMuni);
		TextView sone = (TextView) v.findViewById(R.id.txtZone);

		StreetAdr s = new StreetAdr();
		s.bydel = bydel.getText().toString();
		s.gateadr = gate.getText().toString();
		s.kommune = kommune.getText().toString();
		s.soneNr = sone.getText().toString();

		// The numbers are read back from the row's text, so the " - " and the leading space added
		// by the binder must be stripped; a hidden number has empty text.
		String fnr = fromnr.getText().toString();
		String tnr = tonr.getText().toString();
		
		// Only a row with both numbers counts as a range, e.g. "12 - " and " 30" give 12 to 30
		// with isKonkret false; a row missing either number becomes a concrete address with empty
		// numbers.
		if (!TextUtils.isEmpty(fnr) && !TextUtils.isEmpty(tnr)) {
			s.isKonkret = false;
			s.fraHusNr = fnr.replace(" - ", "");
			s.tilHusNr = tnr.trim();
		} else {
			s.isKonkret = true;
			s.fraHusNr = "";
			s.tilHusNr = "";
		}

		Act_MainMenu.currentOrder.tilgate = s;
		Act_MainMenu.currentOrder.sone = Act_MainMenu.currentOrder.tilgate.soneNr;

		// A range needs more input, so the host activity shows dialog 1 instead of leaving this
		// screen.
		if (!Act_MainMenu.currentOrder.tilgate.isKonkret) {

			getActivity().showDialog(1);

		} else {// If the "to" is a concrete address, we go to finalize screen
			Intent newActivity = new Intent(getActivity().getApplicationContext(), Act_FinalizeOrder.class);
			startActivity(newActivity);
			getActivity().finish();
		}
	}
}
