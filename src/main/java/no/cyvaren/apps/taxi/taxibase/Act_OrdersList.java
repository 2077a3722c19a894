/*
 * Lists stored orders in ORDERED state with address, reference number and time, and links each one
 * to a map of its taxi. onResume builds an OrderHistoryAdapter that refills the static mLogs from
 * OrderCollection and sorts it; every getView starts a GetOrderStatus task for the row. Tapping a
 * row puts a new Order built from it with ORDERED state in Act_MainMenu.currentOrder and opens
 * Act_FinalizeOrder. A long press opens an action mode that removes the order from storage and the
 * list; its own label says this does not cancel the order.
 */
package no.cyvaren.apps.taxi.taxibase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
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

import no.cyvaren.apps.taxi.taxibase.asyncworkers.GetOrderStatus;
import no.cyvaren.apps.taxi.taxibase.filestorage.OrderCollection;
import no.cyvaren.apps.taxi.taxibase.interfaces.IHaveATitleBar;
import no.cyvaren.apps.taxi.taxibase.map.Act_ShowTaxiInMap;
import no.cyvaren.apps.taxi.taxibase.objs.Order;
import no.cyvaren.apps.taxi.taxibase.objs.OrderState;

public class Act_OrdersList extends SherlockListActivity implements
		AdapterView.OnItemLongClickListener, IHaveATitleBar {


	/**
	 * Extra key and intent actions this screen sends to Act_ShowTaxiInMap: DISPLAY_ONE_TAXI is
	 * paired with a reference number under TAXI_REF_NUMBER, while DISPLAY_ALL_TAXIS carries none.
	 */
	public static final String TAXI_REF_NUMBER = "TAXIREFNR";
	
	public static final String DISPLAY_ONE_TAXI = "DISPLAYONETAXI";
	public static final String DISPLAY_ALL_TAXIS = "DISPLAYALLTAXIS";

	
	
	LayoutInflater mInflater;
	/**
	 * 30*60*1000 is 1,800,000 milliseconds, that is 30 minutes; both windows have the same length.
	 */
	public static final long ALLOWED_TIME_TO_TRACK_AFTER = 30*60*1000;
	public static final long ALLOWED_TIME_TO_TRACK_BEFORE = 30*60*1000;
	/**
	 * Public and static, so one list is shared by every instance and any code holding it; each new
	 * adapter clears and refills it in place.
	 */
	public static final LinkedList<Order> mLogs = new LinkedList<Order>();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mInflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));

		getListView().setOnItemLongClickListener(this);
		getListView().setSelector(R.drawable.selector_list);
		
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
	
	@Override
	protected void onResume() {
		super.onResume();
		setListAdapter(new OrderHistoryAdapter(this));
	}

	@Override
	public void setupTitleBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private final String SHOWALL = "Vis aktive ordre på kart";
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(SHOWALL).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		// Starts the map over this screen without finishing it, so back returns to the list.
		if(item.getTitle().equals(SHOWALL)){
			Intent intent = new Intent(this, no.cyvaren.apps.taxi.taxibase.map.Act_ShowTaxiInMap.class);
			intent.setAction(DISPLAY_ALL_TAXIS);
			startActivity(intent);			
		} else{
			switch (item.getItemId()) {
			// Unlike the map item, going home also finishes this activity.
			case android.R.id.home:
				Intent intent = new Intent(this,
						no.cyvaren.apps.taxi.taxibase.Act_MainMenu.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				break;
			default:
				retVal = super.onOptionsItemSelected(item);
			}
		}
		return retVal;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Order o = new Order(mLogs.get(position),OrderState.ORDERED);
		Act_MainMenu.currentOrder = o;
		startActivity(new Intent(getApplicationContext(), Act_FinalizeOrder.class));
	}

	/**
	 * Position of the last long-pressed row; -1 means none, and the action mode skips removal in
	 * that case.
	 */
	private int longClickedListItem = -1;

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		longClickedListItem = position;
		startActionMode(new AnActionModeOfEpicProportions());
		return true;
	}

	private void removeOrder(int id) {
		ListAdapter l = getListAdapter();

		// OrderCollection ved hjelp av OOP håndtere dette internt:
		Order o = (Order) l.getItem(id);
		Act_MainMenu.mOrderCollection.remove(o);
		// Fjerner fra oversikt
		((OrderHistoryAdapter) l).removeItem(id);
	}

	private final class AnActionModeOfEpicProportions implements
			ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			menu.add("Fjern referanse (NB!Avbestiller ikke).")
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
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

	public class ViewHolder {
		TextView line1;
		TextView line2;
		public ImageButton btnOpenMap;
		public int position;

		public ViewHolder(View base) {
			line1 = ((TextView) base
					.findViewById(R.id.txtLine1));
			line2 = ((TextView) base
					.findViewById(R.id.txtLine2));
			btnOpenMap = (ImageButton) base.findViewById(R.id.btnOpenMapWithMarker);
		}
	}

	private class OrderHistoryAdapter extends BaseAdapter {
		private final Intent mStartMapIntent;
		
		public OrderHistoryAdapter(Context aContext) {
			
			// Clearing first stops each resume from appending a second set of orders.
			if (mLogs.size() > 0) {
				mLogs.clear();
			}
			for (Order o : OrderCollection.getRawListReference(getApplicationContext())) {
				
				// Only orders still in ORDERED state are listed; other states stored in the same
				// collection are skipped.
				if(o.orderState == OrderState.ORDERED){
					mLogs.add(o);
				}
			}
			Collections.sort(mLogs);
			
			// One intent is built per adapter and reused by every row's map button; each click
			// overwrites the reference-number extra before starting it, so the clicked row decides
			// which taxi is shown.
			mStartMapIntent = new Intent(Act_OrdersList.this, Act_ShowTaxiInMap.class);
			mStartMapIntent.setAction(DISPLAY_ONE_TAXI);   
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
				lView = mInflater.inflate(R.layout.part_orderlistrow,
						parent, false);
			}
			if (holder == null) {
				holder = new ViewHolder(lView);
				lView.setTag(holder);
			}
			Order o = mLogs.get(position);
			// Kept on the holder next to its views; the same holder is handed to the status task
			// started below.
			holder.position = position;
			holder.line1.setText(o.komplettGateString()
					+ "\t\t Ref: " + o.refNumber);
			
			holder.line2.setText(o.getHumanReadableDateTime());
			(new GetOrderStatus(o.refNumber, holder)).execute();
			
			// The listener is replaced on each bind, so a recycled button opens the map for the
			// row's current order and not for the one it showed before.
			holder.btnOpenMap.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View arg0) {
					
					mStartMapIntent.putExtra(TAXI_REF_NUMBER,o.refNumber);
					startActivity(mStartMapIntent);				
				}
			});
			return lView;
		}
	}
}
