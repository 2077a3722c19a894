/*
 * Shows the stored orders marked as favourites and lets the user order one again or delete it.
 * Each onResume builds a new OrderHistoryAdapter, which refills mLogs from OrderCollection with
 * only FAVOURITE orders and sorts them. A tap builds a new Order from the chosen entry with
 * FAVOURITE state, puts it in Act_MainMenu.currentOrder and opens Act_FinalizeOrder. A long press
 * remembers the row and opens an action mode whose item removes that order from both the stored
 * collection and the visible list.
 */
package no.cyvaren.apps.taxi.taxibase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Collections;
import java.util.LinkedList;

import no.cyvaren.apps.taxi.taxibase.filestorage.OrderCollection;
import no.cyvaren.apps.taxi.taxibase.interfaces.IHaveATitleBar;
import no.cyvaren.apps.taxi.taxibase.objs.Order;
import no.cyvaren.apps.taxi.taxibase.objs.OrderState;

public class Act_DoOrderByFavourite extends SherlockListActivity implements	AdapterView.OnItemLongClickListener, IHaveATitleBar {

	private LayoutInflater mInflater;
	/**
	 * Backs the adapter; positions from taps and long presses index straight into it, so it must
	 * stay in step with what the ListView shows.
	 */
	final LinkedList<Order> mLogs = new LinkedList<Order>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		
		ListView l = getListView();
		l.setOnItemLongClickListener(this);		
		l.setSelector(R.drawable.selector_list);
		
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
	 * As on the other order screens, these titles are also how onOptionsItemSelected tells the
	 * items apart.
	 */
	private final String KART = "Velg i kart";
	private final String SOK = "Søk i addresser";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(KART).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		menu.add(SOK).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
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
		} else if (item.getTitle().equals(SOK)){
			Intent intent = new Intent(this,no.cyvaren.apps.taxi.taxibase.Act_DoOrderByAdrList.class);
			startActivity(intent);
			finish();
		}else{
			// Home brings back Act_MainMenu with CLEAR_TOP and, unlike the two screen switches
			// above, does not call finish here.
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

	/**
	 * Position of the last long-pressed row; -1 means none yet, and the action mode checks for it
	 * before deleting.
	 */
	private int longClickedListItem = -1;
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		longClickedListItem = position;
		startActionMode(new AnActionModeOfEpicProportions());
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The new Order takes its data from the stored favourite but carries FAVOURITE state, and
		// it becomes the shared current order before finalization starts.
		Order o = new Order(mLogs.get(position), OrderState.FAVOURITE);
		Act_MainMenu.currentOrder = o;
		startActivity(new Intent(getApplicationContext(), Act_FinalizeOrder.class));
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add("Fjern favoritt");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding the adapter on every resume reloads favourites from storage, so changes made
		// on other screens show when returning here.
		setListAdapter(new OrderHistoryAdapter(this));
	}

	private void removeOrder(int id){
		ListAdapter l = getListAdapter();
		
		// OrderCollection ved hjelp av OOP håndtere dette internt:
		Order o = (Order) l.getItem(id);
		Act_MainMenu.mOrderCollection.remove(o);
		// Fjerner fra oversikt
		((OrderHistoryAdapter) l).removeItem(id);
	}

	class OrderHistoryAdapter extends BaseAdapter {
		OrderHistoryAdapter(Context aContext) {
			// Clearing first stops entries from an earlier resume from being listed twice.
			if (mLogs.size() > 0) {
				mLogs.clear();
			}
			for (Order o : OrderCollection.getRawListReference(getApplicationContext())) {
				if (o.orderState == OrderState.FAVOURITE) {
					mLogs.add(o);
				}
			}
			// Uses Order's natural ordering.
			Collections.sort(mLogs);
		}

		public void removeItem(int position) {
			mLogs.remove(position);
			notifyDataSetChanged();
		}

		public int getCount() {
			return mLogs.size();
		}

		public Object getItem(int position) {
			return mLogs.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View lView = null;
			ViewHolder holder = null;
			if (convertView != null) {
				lView = convertView;
				holder = (ViewHolder) convertView.getTag();
			} else {
				// The root of simple_list_item_1 is a TextView, which ViewHolder relies on when it
				// casts the view.
				lView = mInflater.inflate(android.R.layout.simple_list_item_1,
						parent, false);
			}
			// A recycled view that has no holder tag gets one here, so each row view ends up
			// carrying one holder.
			if (holder == null) {
				holder = new ViewHolder(lView);
				lView.setTag(holder);
			}
			Order o = mLogs.get(position);
			
			// A non-empty favourite name is shown in preference to the full street string.
			if(o.favName != null && !o.favName.equals(""))
				holder.label.setText(o.favName);
			else
				holder.label.setText(o.komplettGateString());
			
			return lView;
		}

		class ViewHolder {
			TextView label;

			ViewHolder(View base) {
				label = ((TextView) base);
			}
		}
	}

	private final class AnActionModeOfEpicProportions implements
			ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.add("Fjern favoritt").setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Any action item triggers removal, since this menu holds only the remove item; the
			// mode is finished either way.
			if (longClickedListItem != -1) {
				removeOrder(longClickedListItem);
			}
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}
	}
}
