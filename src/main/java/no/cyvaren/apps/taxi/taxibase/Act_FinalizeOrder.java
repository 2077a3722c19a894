package no.cyvaren.apps.taxi.taxibase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.cyvaren.apps.taxi.taxibase.analytics.GAUtilities;
import no.cyvaren.apps.taxi.taxibase.asyncworkers.ConnectionReceiver;
import no.cyvaren.apps.taxi.taxibase.asyncworkers.ConnectionReceiver.Receiver;
import no.cyvaren.apps.taxi.taxibase.asyncworkers.ConnectionUtilities;
import no.cyvaren.apps.taxi.taxibase.interfaces.IHaveATitleBar;
import no.cyvaren.apps.taxi.taxibase.objs.Order;
import no.cyvaren.apps.taxi.taxibase.objs.OrderState;
import no.cyvaren.apps.taxi.taxibase.objs.ToAdress;
import no.cyvaren.apps.taxi.taxibase.tds.TDS_SoapHelpers;
import no.cyvaren.apps.taxi.taxibase.tds.TDS_XmlParsers;
import no.cyvaren.tools.network.NetworkUtilities;

/**
 * Shows the order shared with Act_MainMenu and, by orderState, lets the user edit and send it,
 * store it as favourite, or cancel it. As Receiver it gets the to-address list loaded by
 * ConnectionUtilities.
 */
public class Act_FinalizeOrder extends SherlockActivity implements OnClickListener, IHaveATitleBar, Receiver {

	private final boolean DEBUG = false;
	private Button btnPopAdr, btnPopToAdr, btnPopExtra, btnPopTaxiType, btnPopTime, btnOrder, btnCancelOrder, btnDismissOrder, btnFavOrder;
	private EditText edtPhoneNr;
	private TextView txtFromAdr, txtToAdr, txtTime, txtTaxiType, txtExtraInfo;
	private LinearLayout commandRow, orderedCommandRow, toAdr;
	private Order crOrder;
	private SharedPreferences pref;
	public ProgressDialog mProgress;
	private ArrayList<ToAdress> mToAdress;

	/**
	 * Ids for showDialog. onCreateDialog builds each dialog once per activity instance and Android
	 * reuses it afterwards. Only D_DISMISS has its text refreshed, in onPrepareDialog.
	 */
	private static final int D_TIME = 1,
	D_TAXITYPE = 2,
	D_EXTRA = 3,
	D_DISMISS = 4,
	D_CONFIRM = 5,
	D_ADDFAV = 6,
	SPINNER = 7,
	SPINNER_CANCEL = 8,
	D_DISMISS_DONE = 9,
	D_TOADR = 10;

	private Intent restartIntent;
	private ConnectionReceiver mReceiver;

	// GA variables
	private Tracker trac;
	private long timeSpentInAct;

	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.act_finalorder);

		// CLEAR_TOP with SINGLE_TOP returns to the existing main menu and removes every activity
		// above it, this one included.
		restartIntent = new Intent(this, Act_MainMenu.class);
		restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Google analytics
		EasyTracker.getInstance().setContext(this);
		trac = EasyTracker.getTracker();
		timeSpentInAct = System.currentTimeMillis();
		// End googe analytics

		// setup preferences and title bar 
		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		setupTitleBar();
		// Both setup calls look up views, so they must follow setContentView.
		setupBackground();

		mReceiver = new ConnectionReceiver(new Handler());
		mReceiver.setReceiver(this);

		// show or hide to address panel
		boolean use_to_street = pref.getBoolean("use_to_street", false);
		toAdr = (LinearLayout) findViewById(R.id.toAdr);
		if (use_to_street){
			toAdr.setVisibility(View.VISIBLE);
		}
		else{
			toAdr.setVisibility(View.GONE);

		}

		// Used only for the to-address loading in onReceiveResult, separate from the SPINNER
		// dialogs.
		mProgress = new ProgressDialog(this);

		// Any value other than "true", in any case, hides the panel.
		if(getString(R.string.visibility_extra_info).equalsIgnoreCase("true")){
			findViewById(R.id.extrainfo).setVisibility(View.VISIBLE);
		}
		else{
			findViewById(R.id.extrainfo).setVisibility(View.GONE);
		}

		if(getString(R.string.visibility_taxi_type).equalsIgnoreCase("true")){
			findViewById(R.id.taxiType).setVisibility(View.VISIBLE);
		}
		else{
			findViewById(R.id.taxiType).setVisibility(View.GONE);
		}

		// retrieve the order object from main menu where we put it
		crOrder = Act_MainMenu.currentOrder;

		// now load the witgets with the current Order object info
		loadInfo();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		// Timing counts from onCreate, so after a restart it includes earlier visible periods and
		// time in background.
		super.onStop();
		// Google analytics timing
		trac.sendTiming(GAUtilities.CAT_ORDER, System.currentTimeMillis() - timeSpentInAct, GAUtilities.TIMING_ORDER_TOTAL, "Network type " + NetworkUtilities.getNetworkConnectionType(this, true));
		EasyTracker.getInstance().activityStop(this); 
	}
	/**
	 * Needs crOrder set beforehand. It dereferences crOrder, and crOrder.tilleggsinfo in the
	 * FAVOURITE and ORDERED states.
	 */
	private void loadInfo() {
		edtPhoneNr = (EditText) findViewById(R.id.edtPhoneNr);

		// first check if the config file has lock nr enabled
		String phoneLocked = getString(R.string.uses_lockednumber, "");
		// then load preference for phone nr
		String pnr = pref.getString(Act_MainMenu.PHONENR_PREF, "");

		// lock the participants phone number
		if(phoneLocked.equalsIgnoreCase("true")){			
			// Not focusable, so no keyboard opens. Still clickable, so a tap shows the
			// locked-number toast.
			edtPhoneNr.setFocusable(false);
			edtPhoneNr.setClickable(true);
			edtPhoneNr.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Toast.makeText(Act_FinalizeOrder.this, 
							"Telefonnummeret er låst, du må installere appen på nytt for å endre telefonnummer.", 
							Toast.LENGTH_SHORT).show();
				}
			});
		}

		txtFromAdr = (TextView) findViewById(R.id.txtFromAdr);
		txtToAdr = (TextView) findViewById(R.id.txtToAdr);
		txtTime = (TextView) findViewById(R.id.txtTime);
		txtTaxiType = (TextView) findViewById(R.id.txtTaxiType);
		txtExtraInfo = (TextView) findViewById(R.id.txtExtraInfo);		

		// First let's get hold of the buttons.
		btnPopAdr = (Button) findViewById(R.id.btnPopAdr);
		btnPopToAdr = (Button) findViewById(R.id.btnPopToAdr);
		btnPopExtra = (Button) findViewById(R.id.btnPopExtra);
		btnPopTaxiType = (Button) findViewById(R.id.btnPopTaxiType);
		btnPopTime = (Button) findViewById(R.id.btnPopTime);

		btnPopAdr.setOnClickListener(this);
		btnPopToAdr.setOnClickListener(this);
		btnPopExtra.setOnClickListener(this);
		btnPopTaxiType.setOnClickListener(this);
		btnPopTime.setOnClickListener(this);

		// then the buttons on the command bar
		commandRow = (LinearLayout) findViewById(R.id.commandrow);
		orderedCommandRow = (LinearLayout) findViewById(R.id.orderedCommandRow);

		btnOrder = (Button) findViewById(R.id.btnOrder);
		btnFavOrder = (Button) findViewById(R.id.btnFavButton);
		btnCancelOrder = (Button) findViewById(R.id.btnCancelOrder);
		btnDismissOrder = (Button) findViewById(R.id.btnDismissOrder);

		btnOrder.setOnClickListener(this);
		btnFavOrder.setOnClickListener(this);
		btnCancelOrder.setOnClickListener(this);
		btnDismissOrder.setOnClickListener(this);

		/*
		 *  If a phone nr is stored: automatically enter phone nr
		 */
		if(!pnr.equals("")&&this.edtPhoneNr.length()<8){
			// Only fills when a number is stored and the field holds fewer than 8 characters, the
			// same minimum the order button demands.
			edtPhoneNr.setText(pnr);
		}

		// now load texts into the text views
		if(crOrder.tilgate != null){
			// With tilgate null no text is filled and neither command row is toggled, so the
			// layout defaults stay.
			txtFromAdr.setText(crOrder.komplettGateString());

			// now, let's see what is to be shown
			switch (crOrder.orderState) {
			case FAVOURITE:
				// remove fav button (can't fav a fav)
				btnFavOrder.setVisibility(View.INVISIBLE);

				txtExtraInfo.setText(crOrder.tilleggsinfo.toString());
				txtFromAdr.setText(crOrder.komplettGateString());
				txtTaxiType.setText(crOrder.taxitype);

				trac.sendEvent(GAUtilities.CAT_ORDER, GAUtilities.EVENT_USE_FAV, GAUtilities.LABEL_NA, null);

				break;
			case NOTORDERED:
				commandRow.setVisibility(View.VISIBLE);
				orderedCommandRow.setVisibility(View.GONE);

				// The zone lookup runs in the background and is not awaited. If the order is sent
				// before it finishes, lat, lng and sone are whatever they hold at that moment.
				if(crOrder.sone.equals("")){					
					// get the zone code to be able to send the order
					new GetGeoInfo().execute();
				}

				trac.sendEvent(GAUtilities.CAT_ORDER, GAUtilities.EVENT_NEW_ORDER, GAUtilities.LABEL_NA, null);

				break;
			case ORDERED:
				commandRow.setVisibility(View.GONE);
				orderedCommandRow.setVisibility(View.VISIBLE);

				// remove popups
				btnPopAdr.setVisibility(View.GONE);
				btnPopToAdr.setVisibility(View.GONE);
				btnPopExtra.setVisibility(View.GONE);
				btnPopTaxiType.setVisibility(View.GONE);
				btnPopTime.setVisibility(View.GONE);

				// de-activate phone number
				edtPhoneNr.setFocusable(false);
				edtPhoneNr.setEnabled(false);

				txtExtraInfo.setText(crOrder.tilleggsinfo.toString());
				txtFromAdr.setText(crOrder.komplettGateString());
				txtToAdr.setText(crOrder.toStreet);
				txtTaxiType.setText(crOrder.taxitype);
				txtTime.setText(crOrder.getHumanReadableDateTime());

				trac.sendEvent(GAUtilities.CAT_ORDER, GAUtilities.EVENT_VIEW_ORDERREF, GAUtilities.LABEL_NA, null);

				break;
			default:
				break;
			}
		}
	}

	/*
	 * This method will be called when a button on the screen is pressed
	 */
	@Override
	public void onClick(View v) {
		// first let's check if the time was too early?
		if(crOrder.tidspunktInMS == null || crOrder.tidspunktInMS<System.currentTimeMillis()){
			// give the customer 30 seconds to do the order
			crOrder.tidspunktInMS = System.currentTimeMillis()+30000;
		}

		// call button pressed
		if(v == btnOrder){
			//do pre validation, then send order
			String tes = edtPhoneNr.getText().toString();
			// At least 8 characters of any kind are required; digits are not checked.
			if(tes.length()<8){
				Toast.makeText(this, 
						"Du må fylle ut telefonnummer før du kan bestille", Toast.LENGTH_LONG).show();
			}
			// check against order collection if minimum time between orders is enough
			else if(!Act_MainMenu.mOrderCollection.timeEnoughToOrder(Act_MainMenu.CONFIG_ORDER_DELAY, crOrder.tidspunktInMS)){
				Toast.makeText(this, "Det er for kort tid mellom ordrene du har lagt inn.", Toast.LENGTH_LONG).show();
			}
			else{
				// By here tidspunktInMS is never null or in the past, because the start of onClick
				// moves it to 30 s ahead. For example, with no time set, a click at 12:00:00 books
				// for 12:00:30. The order-delay check uses that value.
				btnOrder.setEnabled(false);
				// commit() writes synchronously, so the number is saved before the request starts.
				pref.edit().putString(Act_MainMenu.PHONENR_PREF, tes).commit();

				// tidspunkt takes the shown text, "Snarest" when no time is picked or a pick was
				// rejected; tidspunktInMS is then the 30 s ahead set above.
				crOrder.tidspunkt = txtTime.getText().toString();
				// The taxi type dialog only writes txtTaxiType. This line is where the choice
				// reaches crOrder.
				crOrder.taxitype = txtTaxiType.getText().toString();
				crOrder.orderSentTimeMs = System.currentTimeMillis();
				// dialog number 7 is spinner
				showDialog(SPINNER);

				final long timeSpentOnOrderCall = System.currentTimeMillis();
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						return doPreValidatedOrder();
					}		
					protected void	onPostExecute(String result) {
						boolean orderOk = true;
						try {
							// Only "UKJENT" counts as failure. Any other string is stored as the
							// reference number.
							if(result.equalsIgnoreCase("UKJENT")){
								orderOk = false;
							}
							// Google Analytics time doing function, Time spent for call, api stats
							trac.sendTiming(GAUtilities.CAT_ORDER, System.currentTimeMillis() - timeSpentOnOrderCall, 
									GAUtilities.TIMING_ORDER_CALL, "Order OK = " + orderOk + " Network type "+NetworkUtilities.getNetworkConnectionType(Act_FinalizeOrder.this, true));
							btnOrder.setEnabled(true);
							// dismissDialog throws if no dialog with this id was shown in this
							// activity instance. The catch below only logs it.
							dismissDialog(SPINNER);

							if(orderOk){
								crOrder.refNumber = result;
								removeDialog(D_CONFIRM);
								showDialog(D_CONFIRM);
							}
							else{
								Toast.makeText(Act_FinalizeOrder.this, "Beklager! Det har oppstått en feil, vennligst prøv igjen senere.", Toast.LENGTH_LONG).show();
							}

						} catch (Exception e) {
							Log.e("Failed to dismiss dialog from order", e.toString());
						}
					}
				}.execute();
			}
		}
		// favourite button pressed
		else if(v == btnFavOrder){
			showDialog(D_ADDFAV);
		}
		// Cancel button pressed
		else if(v == btnCancelOrder){
			crOrder.inProcess = false;
			// starting a brand new page
			startActivity(restartIntent);
		}
		// order == cancelled pressed
		else if(v == btnDismissOrder){
			showDialog(SPINNER_CANCEL);

			// Blocks a second cancel request while the first is running.
			btnDismissOrder.setClickable(false);

			final long timeSpentOnCancelCall = System.currentTimeMillis();
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					return cancelOrder();
				}		
				protected void	onPostExecute(Boolean result) {
					try {
						// cancelOrder returns a primitive boolean, so this never unboxes null.
						boolean orderOk = result;
						// Google Analytics time doing function, Time spent for call, api stats
						trac.sendTiming(GAUtilities.CAT_ORDER, System.currentTimeMillis() - timeSpentOnCancelCall, 
								GAUtilities.TIMING_CANCEL_CALL, "Cancel OK = " + orderOk + " Network type "+NetworkUtilities.getNetworkConnectionType(Act_FinalizeOrder.this, true));
						
						dismissDialog(SPINNER_CANCEL);
						if(!orderOk){
							// need user to call
							showDialog(D_DISMISS);
						} else{
							// remove order from collection
							Act_MainMenu.mOrderCollection.removeByOrderRef(crOrder.refNumber);
							// The order stays in crOrder until OK in D_DISMISS_DONE calls
							// clearOrder.
							showDialog(D_DISMISS_DONE);
						}
					} catch (Exception e) {
						Log.e("Failed to dismiss dialog from order", e.toString());
					}
				}
			}.execute();
		}
		else if(v == btnPopAdr){
			// Going back keeps the order object, and inProcess marks it as still being edited.
			crOrder.inProcess = true;
			finish(); // close this screen
		}
		else if(v == btnPopToAdr){
			// The list arrives in onReceiveResult, which opens D_TOADR on STATUS_TO_ADR_SUCCESS.
			Intent getToAdr = new Intent(this, ConnectionUtilities.class);
			getToAdr.putExtra("receiver", mReceiver);
			getToAdr.putExtra("getToAddress", true);
			startService(getToAdr);
		}
		else if(v == btnPopExtra){
			showDialog(D_EXTRA);
		}
		else if(v == btnPopTaxiType){
			showDialog(D_TAXITYPE);
		}
		else if(v == btnPopTime){
			showDialog(D_TIME);
		}
	}

	/**
	 * Runs on every showDialog, so the dismiss text always uses the current refNumber.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id){
		case D_DISMISS:{
			final String nr = getString(R.string.TaxiNumber , "");
			String text = String.format(getString(R.string.dismiss_info), nr);
			// An empty dismiss_info resource formats to empty text, so the built-in message with
			// number and reference is used instead.
			if(TextUtils.isEmpty(text)){
				text = "For å avbestille må du ringe "+nr+" og oppgi\nreferansenummer "+crOrder.refNumber;
			}
			TextView message = (TextView) dialog.findViewById(R.id.txtDismissOrderMsg);
			message.setText(text);
			break;
		}
		default:{
			break;
		}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Cases that return their own dialog (D_DISMISS_DONE, SPINNER, SPINNER_CANCEL) leave this
		// one unused.
		Dialog dialog = new Dialog(this);

		dialog.setCancelable(true);
		Button ok = null;
		OnClickListener click = null;

		switch (id) {
		case D_TOADR:{
			// set the content and title
			dialog.setContentView(R.layout.dialog_toadr);
			dialog.setTitle("Velg til-adresse:");

			final EditText searchAdr = (EditText) dialog.findViewById(R.id.dialog_et_adrs);
			final ListView lv = (ListView) dialog.findViewById(R.id.dialog_lv_adrs);

			// mToAdress must be set before showDialog(D_TOADR). Only onReceiveResult opens it, on
			// STATUS_TO_ADR_SUCCESS, right after assigning it.
			final ArrayAdapter<ToAdress> adapter = new ArrayAdapter<ToAdress>(this,
	                android.R.layout.simple_list_item_1, mToAdress);

			lv.setAdapter(adapter);
			searchAdr.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
					// ArrayAdapter filters on each item's toString().
					adapter.getFilter().filter(charSequence);

				}

				@Override
				public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

				@Override
				public void afterTextChanged(Editable editable) {
				}
			});

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					ToAdress selected = (ToAdress) adapterView.getItemAtPosition(position);

					crOrder.toStreet = selected.Area;
					crOrder.toZone = selected.Zone;

					// txtToAdr lives in the activity layout, so this looks it up on the activity,
					// not the dialog.
					TextView tv = (TextView) findViewById(R.id.txtToAdr);
					tv.setText(selected.Area);
					dialog.dismiss();
				}
			});

			break;
		}
		case D_TIME:
		{
			// set the content and title
			dialog.setContentView(R.layout.dialog_timerpicker);
			dialog.setTitle("Velg tidspunkt:");

			final TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.timePicker1);
			// ensure 24 hour format
			timePicker.setIs24HourView(true);

			// Only the hour is preset; the minute keeps the picker's own value.
			Date curTime = new Date(System.currentTimeMillis());

			// extract the hour
			timePicker.setCurrentHour(curTime.getHours());
			final DatePicker datePicker= (DatePicker) dialog.findViewById(R.id.datePicker1);

			//registering onclick listener to timpicker button ok
			click = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// getting hour from timepicker
					int hour = timePicker.getCurrentHour();
					// getting minutes from timepicker
					int minute = timePicker.getCurrentMinute();

					int day = datePicker.getDayOfMonth();
					int month = datePicker.getMonth();
					// java.util.Date takes year minus 1900 and a 0-based month, e.g. picker year Y
					// gives Y-1900. DatePicker.getMonth is also 0-based, so it passes unchanged.
					// The result is in local time.
					int yearMinus = datePicker.getYear()-1900;

					// create a date object
					Date timeToBeValidated = new Date(yearMinus,month,day,hour,minute);

					// The time must be strictly later than now; a time equal to now is rejected
					// too.
					if(timeToBeValidated.getTime()>System.currentTimeMillis()){
						// now time it's valid
						crOrder.tidspunktInMS = timeToBeValidated.getTime();

						// converting to the string
						txtTime.setText(crOrder.getHumanReadableDateTime());
					}
					else{
						Toast.makeText(Act_FinalizeOrder.this, "Ugyldig dato/tid er valgt, kan ikke settes tilbake i tid.", Toast.LENGTH_SHORT).show();
						// A rejected time also drops an earlier pick, so the order goes as soon as
						// possible, as the text "Snarest" says.
						crOrder.tidspunktInMS = null;
						txtTime.setText("Snarest");
					}

					// clear the dialog pop up
					dismissDialog(D_TIME);
				}
			};
			break;
		}
		case D_EXTRA:
		{
			// set the content and title
			dialog.setContentView(R.layout.dialog_extrainfo);
			dialog.setTitle("Tilleggsinformasjon");
			// Not cancelable, so OK is the only way out, and it always writes the boxes back to
			// crOrder.
			dialog.setCancelable(false);
			dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

			final EditText extraInfo = (EditText) dialog.findViewById(R.id.edtExtraInfoTxt);
			final CheckBox barnepute, babysete, barnesete, rullestol;

			// get the check boxes
			barnepute = (CheckBox) dialog.findViewById(R.id.chkBarnepute);
			babysete = (CheckBox) dialog.findViewById(R.id.chkBabysete);
			barnesete = (CheckBox) dialog.findViewById(R.id.chkBarnesete);
			rullestol = (CheckBox) dialog.findViewById(R.id.chkRullestol);

			// set he checkboxes
			babysete.setChecked(crOrder.tilleggsinfo.Babaysete);
			barnepute.setChecked(crOrder.tilleggsinfo.Barnepute);
			barnesete.setChecked(crOrder.tilleggsinfo.Barnesete);
			rullestol.setChecked(crOrder.tilleggsinfo.Rullestol);
			extraInfo.setText(crOrder.tilleggsinfo.Fritekst);

			//registering onclick listener to button ok
			click = new OnClickListener() {
				@Override
				public void onClick(View v) {
					crOrder.tilleggsinfo.Babaysete = babysete.isChecked();
					crOrder.tilleggsinfo.Barnepute = barnepute.isChecked();
					crOrder.tilleggsinfo.Barnesete = barnesete.isChecked();
					crOrder.tilleggsinfo.Rullestol = rullestol.isChecked();
					crOrder.tilleggsinfo.Fritekst = extraInfo.getText().toString();

					txtExtraInfo.setText(crOrder.tilleggsinfo.toString());

					// clear the dialog pop up
					dismissDialog(D_EXTRA);
				}
			};
			break;
		}
		case D_TAXITYPE:
		{
			// set the content and title
			dialog.setContentView(R.layout.dialog_taxitypepicker);
			dialog.setTitle("Velg taxitype");

			String[] values = new String[] {
					"Første ledige bil",
					"Grønntaxi",
					"Rullestolbil",
					"Maxi 5",
					"Maxi 6",
					"Maxi 7",
					"Maxi 8",
					"Maxi 9",
					"Maxi 10",
					"Maxi 11"
			};

			ArrayAdapter<String> taxies = new ArrayAdapter<String>(this,  
					android.R.layout.simple_list_item_1, values);  

			final ListView taxiList = (ListView) dialog.findViewById(R.id.listView1); 
			taxiList.setAdapter(taxies);

			taxiList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					final Object o = taxiList.getItemAtPosition(position);
					txtTaxiType.setText(o.toString());
					dismissDialog(D_TAXITYPE);
				}
			});
			
			break;
		}
		case D_DISMISS:
		{
			final String nr = getString(R.string.TaxiNumber, "");
			dialog.setContentView(R.layout.dialog_dismissorder);
			dialog.setTitle("Kanseller bestilling");
			dialog.setCancelable(true);

			click = new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(D_DISMISS);
					startActivity(restartIntent);
				}
			};

			Button cancel = (Button) dialog.findViewById(R.id.btnDialogCall);
			cancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// call nr
					Intent call = new Intent(Intent.ACTION_CALL);

					// only do the action if nr is long enough
					if(nr.length()>=5){
						Uri number = Uri.parse("tel:"+nr);
						call.setData(number);
						startActivity(call);
						finish();
					}
				}
			});			

			break;
		}
		case D_DISMISS_DONE:
		{
			// remove the order, no longer on the system
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Tur med referansenr: "+crOrder.refNumber+" er kansellert.");
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// crOrder is the object taken from Act_MainMenu.currentOrder, so this clears
					// that order too.
					crOrder.clearOrder();

					dismissDialog(D_DISMISS_DONE);
					finish();
				}
			});

			return builder.create();
		}
		case D_ADDFAV:
		{
			// set the content and title
			dialog.setContentView(R.layout.dialog_addasfav);
			dialog.setTitle("Favoritt");
			dialog.setCancelable(false);

			final EditText fav = (EditText) dialog.findViewById(R.id.edtFavName);
			fav.setText(crOrder.komplettGateString());

			click = new OnClickListener() {
				@Override
				public void onClick(View v) {
					crOrder.favName = fav.getText().toString();

					// Stored as a new FAVOURITE entry; crOrder keeps its own state.
					Order o = new Order(crOrder, OrderState.FAVOURITE);
					Act_MainMenu.mOrderCollection.add(o);

					// clear the dialog pop up
					btnFavOrder.setVisibility(View.INVISIBLE);
					dismissDialog(D_ADDFAV);
				}
			};

			break;
		}
		case D_CONFIRM:
		{
			dialog.setContentView(R.layout.dialog_confirmorder);
			dialog.setTitle("Bekreftelse");
			// Closes only through the OK or store-favourite buttons.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			// hide the fav button if this order came from a fav
			if(crOrder.orderState == OrderState.FAVOURITE){
				dialog.findViewById(R.id.btnStoreFav).setVisibility(View.GONE);
			}

			String conf = String.format(getString(R.string.confirmation_msg), crOrder.refNumber);
			TextView message = (TextView) dialog.findViewById(R.id.txtConfirmationMsg);
			message.setText(conf);

			// add the order to the collection
			Order o = new Order(crOrder, OrderState.ORDERED);
			// This runs inside onCreateDialog. The order task removes the dialog before each
			// showDialog(D_CONFIRM), so every confirmed order is built, shown and added here once.
			Act_MainMenu.mOrderCollection.add(o);

			click = new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(D_CONFIRM);
					startActivity(restartIntent);
				}
			};

			Button storeFav = (Button) dialog.findViewById(R.id.btnStoreFav);
			storeFav.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(D_CONFIRM);
					// The order is already in the collection as ORDERED; this adds a favourite on
					// top.
					showDialog(D_ADDFAV);
				}
			});

			break;
		}
		case SPINNER:
		{
			// Not cancelable; only onPostExecute of the order task closes it.
			ProgressDialog progress = new ProgressDialog(this);
			progress.setCancelable(false);
			progress.setMessage("Sender bestilling...");
			return progress;
		}
		case SPINNER_CANCEL:
		{
			ProgressDialog p = new ProgressDialog(this);
			p.setCancelable(false);
			p.setMessage("Kansellerer bestillingen...");
			return p;
		}
		default:{
			// should never happen
			break;
		}
		}

		// Only layouts of cases that set click need btnDialogOk. List dialogs close on item tap.
		if(click != null){
			// register the listener to the ok button
			ok = (Button) dialog.findViewById(R.id.btnDialogOk);
			ok.setOnClickListener(click);
		}

		return dialog;
	}

	private ArrayList<ToAdress> generateZones(){
		// start with an empty list of to addresses
		mToAdress = new ArrayList<ToAdress>();
		return mToAdress;
	}

	/*
	 * Cancels the current order at TDS.
	 */
	private boolean cancelOrder(){
		// Cancels by the reference number received when the order was sent.
		return TDS_XmlParsers.parseBookDeleteStatus(TDS_SoapHelpers.bookDelete(crOrder.refNumber));
	}

	/*
	 * Method will hold the pre validate method.
	 */
	private String doPreValidatedOrder(){
		String tlf = edtPhoneNr.getText().toString();
		// For central code "AT" the car only gets phone and from address. Otherwise taxi type,
		// bydel and extra info are added.
		StringBuilder msgToCar = new StringBuilder();

		// check against central code
		if(Act_MainMenu.SENTRALKODE.equalsIgnoreCase("AT")){
			// Sentral specific msg to car 
			msgToCar.append(tlf);
			msgToCar.append(" ønsker taxi kjørt fra adresse:");
			msgToCar.append(crOrder.komplettGateString());
		}
		else{
			// prepate the msg for the car
			msgToCar.append(tlf);
			msgToCar.append(" ønsker taxi av type ");
			msgToCar.append(crOrder.taxitype);
			msgToCar.append(" kjørt fra adresse: ");
			msgToCar.append(crOrder.komplettGateString());
			msgToCar.append(", ");
			msgToCar.append(crOrder.tilgate.bydel);

			// add missing additional info, if any
			String otherInfo = crOrder.tilleggsinfo.getOrderString();
			if(!TextUtils.isEmpty(otherInfo)){
				msgToCar.append("\n\nAnnen Info: ");
				msgToCar.append(otherInfo);
			}
		}

		// if preferences is not set, do not send to address
		if(!pref.getBoolean("use_to_street", false)){
			// With the setting off, any to address chosen earlier is dropped and zone "0" is sent.
			crOrder.toStreet = "";
			crOrder.toZone = "0";
		}

		// append configured message to driver, if any
		if(Act_MainMenu.CONFIG_ORDER_MSGTODRIVER != null && Act_MainMenu.CONFIG_ORDER_MSGTODRIVER.length()>0){
			msgToCar.append("\n"+Act_MainMenu.CONFIG_ORDER_MSGTODRIVER);
		}

		String gate = "", konkret = "";
		if(crOrder.tilgate.isKonkret){
			konkret = crOrder.tilgate.gateadr;
		}
		else{
			gate = crOrder.tilgate.gateadr;		
		}

		// Exactly one of gate and konkret is filled, the other left as an empty string.
		// Coordinates go as strings with lng before lat, e.g. ""+10.75 gives "10.75".
		return TDS_XmlParsers.parsePreValidatedBooking(TDS_SoapHelpers.doPreValidatedBooking(
				gate, 							// gate
				konkret, 						// gatenr
				crOrder.husnr, 					// husnr
				crOrder.bokstav,				// bokstav
				crOrder.tilgate.bydel,			// bydel
				crOrder.tilgate.kommune, 		// komkode
				""+crOrder.lng, 				// koordinater
				""+crOrder.lat, 				// koordinater
				crOrder.sone, 					// fzone
				crOrder.toStreet, 				// til gate
				crOrder.toZone,					// til adr sone
				tlf, 							// tlf
				msgToCar.toString(), 			// melding til taxi
				msgToCar.toString(), 			// implemeneted again
				crOrder.getDateInWSFormat(), 	// convert date
				tlf)); 							// customer phone nr
	}

	/**
	 * Use the geocoder to populate the coordinates and the zone nr.
	 * @return Boolean, always true
	 */
	private class GetGeoInfo extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... vals) {
			Geocoder geocoder = new Geocoder(Act_FinalizeOrder.this);
			// some temperary variables.
			double lat, lng;
			// These defaults are set before the lookup, so a failed or empty geocode leaves
			// 0.0/0.0 and zone "0" rather than earlier values. Because sone becomes "0" and not
			// "", loadInfo's empty check no longer matches afterwards.
			crOrder.lat = 0.0;
			crOrder.lng = 0.0;
			crOrder.sone = "0";

			try {
				// try to find based on address and postal code
				List<Address> addresses = geocoder.getFromLocationName(crOrder.gateSokString(), 1);

				if(addresses.size() > 0) {
					// get the founded location
					Address gpsCord = addresses.get(0);

					crOrder.addressLine1 = gpsCord.getAddressLine(0);
					crOrder.adminArea = gpsCord.getAdminArea();

					// and now lat and lng
					lat = gpsCord.getLatitude();
					lng = gpsCord.getLongitude();

					crOrder.lat = lat;
					crOrder.lng = lng;

					// then call TDS to get the tdssone value
					crOrder.sone = TDS_XmlParsers.parseZone(TDS_SoapHelpers.getZoneByLatLong(String.valueOf(lat), String.valueOf(lng)));

					return true;
				}
				else{
					// try alternative address
					addresses = geocoder.getFromLocationName(crOrder.alternativeSokString(), 1);

					if(addresses.size() > 0) {
						// get the founded location
						Address gpsCord = addresses.get(0);

						crOrder.addressLine1 = gpsCord.getAddressLine(0);
						crOrder.adminArea = gpsCord.getAdminArea();

						// and now lat and lng
						lat = gpsCord.getLatitude();
						lng = gpsCord.getLongitude();

						crOrder.lat = lat;
						crOrder.lng = lng;

						// then call TDS to get the tdssone value
						crOrder.sone = TDS_XmlParsers.parseZone(TDS_SoapHelpers.getZoneByLatLong(String.valueOf(lat), String.valueOf(lng)));

						return true;
					}
				}
			}
			catch (Exception e){
				Log.e("Failed to get ADR", e.toString());
				Log.e("Failed to get ADR in FinalizeOrder", " "+e.getMessage());
			}
			// didn't get any results, still return true
			return true;
		}    
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		switch (resultCode) {
		// in progress
		case ConnectionUtilities.STATUS_TO_ADR_STARTED:{
			mProgress.setMessage("Laster addresser ...");
			mProgress.setCancelable(false);
			mProgress.show();
			break;
		}
		// failed
		case ConnectionUtilities.STATUS_TO_ADR_ERROR:{
			mProgress.dismiss();
			Toast.makeText(this, "Kunne ikke hente addresser", Toast.LENGTH_SHORT).show();
			break;
		}
		// complete
		case ConnectionUtilities.STATUS_TO_ADR_SUCCESS:{
			mToAdress = resultData.getParcelableArrayList("toAddressList");
			mProgress.dismiss();
			removeDialog(D_TOADR);
			showDialog(D_TOADR);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void setupTitleBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// An empty configured header keeps the default title.
		String headerText = getString(R.string.finalize_order_header, "");
		if(!headerText.equalsIgnoreCase(""))
		{
			getSupportActionBar().setTitle(headerText);
		}
	}
	public void setupBackground(){
		if(getString(R.string.uses_background_finalizeorder).equalsIgnoreCase("true")){	
			findViewById(R.id.rootFinalWithBackground).setBackgroundResource(R.drawable.background);
		}
		else{
			findViewById(R.id.rootFinalWithBackground).setBackgroundColor(getResources().getColor(R.color.background_color));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item returns to the main menu. Unlike restartIntent, this intent lacks
		// FLAG_ACTIVITY_SINGLE_TOP.
		Intent intent = new Intent(this, Act_MainMenu.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		return true;
	}
}
