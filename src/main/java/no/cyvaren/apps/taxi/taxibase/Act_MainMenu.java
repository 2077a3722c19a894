/*
 * Runs the app's main menu: it validates required string resources, downloads remote
 * configuration, can lock the app to a phone number verified by an SMS one-time code, and starts
 * the street-address download behind a splash dialog. On a connected start, onCreate calls
 * getConfig. Its reply comes back through handleRestServiceResult to handleConfigDownload, which
 * applies the settings and then calls startup. startup either fetches streets over REST (parsed by
 * ParseProxyStreetAddresses), runs GetStreetAddresses, or just dismisses the splash after a short
 * delay. The public static fields carry the configuration, the current order and the order
 * collection for use outside an instance, and shared preferences keep the first-launch flags, the
 * verified phone number and the last forced street-update value.
 */
package no.cyvaren.apps.taxi.taxibase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import no.cyvaren.apps.taxi.taxibase.analytics.GAUtilities;
import no.cyvaren.apps.taxi.taxibase.asyncworkers.GetStreetAddresses;
import no.cyvaren.apps.taxi.taxibase.asyncworkers.ParseProxyStreetAddresses;
import no.cyvaren.apps.taxi.taxibase.configuration.ConfigHelper;
import no.cyvaren.apps.taxi.taxibase.configuration.ConfigOptions;
import no.cyvaren.apps.taxi.taxibase.configuration.ConfigResponse;
import no.cyvaren.apps.taxi.taxibase.filestorage.OrderCollection;
import no.cyvaren.apps.taxi.taxibase.interfaces.ICanGetStreets;
import no.cyvaren.apps.taxi.taxibase.interfaces.IHaveATitleBar;
import no.cyvaren.apps.taxi.taxibase.map.Act_DoOrderByMap;
import no.cyvaren.apps.taxi.taxibase.objs.Order;
import no.cyvaren.tools.HTTP.SimpleAsyncRestServiceCall;
import no.cyvaren.tools.HTTP.interfaces.IHandleRestServiceCall;
import no.cyvaren.tools.HTTP.objs.ConnectionResult;
import no.cyvaren.tools.configapi.ApiResult;
import no.cyvaren.tools.network.NetworkUtilities;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Acts as the street-download callback (ICanGetStreets), the title-bar setup target and the
 * receiver of every REST reply it starts, so the splash, progress and config logic all meet in
 * this one activity.
 */
public class Act_MainMenu extends SherlockActivity implements OnClickListener, ICanGetStreets, IHaveATitleBar,
		IHandleRestServiceCall {
	/**
	 * Ids for the managed dialogs; each is passed to showDialog and built in onCreateDialog, so a
	 * new dialog needs both a constant here and a branch there.
	 */
	private static final int DIALOG_SPLASH = 0;
	private static final int DIALOG_LOCKNUMBER = 10;
	private static final int DIALOG_WHYLOCKINFO = 11;
	private static final int DIALOG_FIRSTSTARTINFO = 20;
	private static final int DIALOG_DOUPDATE = 30;
	/**
	 * Both first-launch keys default to true when absent and are set to false only when
	 * DismissSplash is called with true.
	 */
	private static final String FIRSTLAUNCH = "FIRSTLAUNCH";
	/**
	 * Holds the highest force-street-update number seen from the config server, so each new,
	 * larger value triggers exactly one forced download.
	 */
	private static final String LAST_FORCED_STREETUPDATE = "LASTFORCEDSTREETUPDATE";
	private static final String FIRSTLAUNCH_WITH_ONETIME = "FIRSTLAUNCH_WITH_ONETIME";
	/**
	 * Public key under which the phone number is stored once its one-time code has been verified.
	 */
	public static final String PHONENR_PREF = "PHONENR";
	/**
	 * Milliseconds, because it is passed straight to Object.wait in startDelayedCancelOfSplash.
	 */
	public static final long SPLASHTIME = 1200;

	private ProgressDialog mSpinner;
	private Tracker trac;

	/**
	 * These three are filled from resources in onCreate and stay null until a connected or offline
	 * start has run that code.
	 */
	public static String[] VALIDMUNICIPALITIES;
	public static String SENTRALKODE;
	public static String SERVICEURL;

	private SharedPreferences pref;
	/**
	 * Set while the lock-number dialog is open; handleConfigDownload then skips startup, because a
	 * successful code entry calls startup(true) itself. The shown code never resets it to false.
	 */
	private boolean isLockingNumberNow = false;
	private boolean mFirstlaunch;
	private TextView txtLoadingInfo;
	private Button btnCall, btnPrevOrders, btnOrder;
	/**
	 * Compared case-insensitively with the code the user types; replaced by the server reply's
	 * Message field, and overwritten whenever the dialog resets, so an earlier code stops
	 * matching.
	 */
	private String mOneTimeCode = "000";
	private TextView txtMsgToUser, txtMsgToUserHeader;
	/**
	 * Counts down on each wrong code; see the worked example in the lock dialog.
	 */
	private int passwordTries = 2;
	/**
	 * Despite the name, this holds the start timestamp from System.currentTimeMillis;
	 * DismissSplash subtracts it to get the elapsed time it reports.
	 */
	private long timeSpentOnAddressDownload;
	/**
	 * Shared order being built; recreated or cleared in onResume so every return to the menu
	 * starts empty.
	 */
	public static Order currentOrder;
	public static OrderCollection mOrderCollection;
	private ProgressBar progSplash;
	/**
	 * -1 until the config server supplies a parsable order delay.
	 */
	public static int CONFIG_ORDER_DELAY = -1;
	public static String CONFIG_ORDER_MSGTODRIVER = "";
	public static String CONFIG_MENU_MSGTOUSER = "";

	/**
	 * Ids handed to SimpleAsyncRestServiceCall and matched against connectionId in
	 * handleRestServiceResult; the password id is handled by the default branch there.
	 */
	private final int SERVICE_CALL_PASSWORD = 0;
	private final int SERVICE_CALL_CONFIG = 10;
	private final int SERVICE_CALL_STREETS = 20;
	private LinearLayout toAdr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);
		// get to right layout
		toAdr = (LinearLayout) findViewById(R.id.toAdr);
		
		// Any missing required resource ends the activity here, before analytics or views are set
		// up; the early return keeps the rest of onCreate from running on a finishing activity.
		try {
			checkCustomSettingsPresent();
		} catch (Exception e) {
			String msg = "TAXI SETTING MISSING ";
			
			msg = msg + " "+ e.getMessage();
			
			Log.e("TAXI SETTING MISSING", e.getMessage());
			Toast.makeText(this, msg ,Toast.LENGTH_LONG).show();
			this.finish();
			return;
		}
		
		// The tracker is assigned before the clean-start check, so DismissSplash can always send
		// its timing.
		EasyTracker.getInstance().setContext(this);
		trac = EasyTracker.getTracker();
		// next line checks that we are doing a clean start, not coming back
		// from the background
		if (getIntent().getFlags() != Intent.FLAG_ACTIVITY_CLEAR_TOP) {
			// Everything in this block runs only when the intent flags are not exactly
			// FLAG_ACTIVITY_CLEAR_TOP; the comparison is an equality, so any other flag
			// combination, including CLEAR_TOP with extra flags, still runs the full setup.
			mSpinner = new ProgressDialog(this);
			// set up shared preferences
			pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// get layout elements
			btnOrder = (Button) findViewById(R.id.btnOrder);
			btnPrevOrders = (Button) findViewById(R.id.btnPrevOrders);

			txtMsgToUser = (TextView) findViewById(R.id.txtMsgToUser);
			txtMsgToUserHeader = (TextView) findViewById(R.id.txtMsgToUserHeader);

			SENTRALKODE = getString(R.string.sentral_kode, "");
			SERVICEURL = getString(R.string.service_url, "");
			VALIDMUNICIPALITIES = getResources().getStringArray(R.array.ValidMunicipalities);

			setupBackground();

			// Both flags default to true, so a fresh install counts as a first launch both for the
			// address download and for the number lock.
			mFirstlaunch = pref.getBoolean(FIRSTLAUNCH, true);
			boolean firstlaunch_withlock = pref.getBoolean(FIRSTLAUNCH_WITH_ONETIME, true);

			// Only a connected start requests config, wires the order buttons and creates
			// currentOrder and mOrderCollection; offline, those buttons are hidden instead.
			boolean isConnected = NetworkUtilities.doConnectivityCheck(this, false);
			String uioption_locknr = getString(R.string.uses_lockednumber, "");
			
			if (isConnected) {
				// The config request starts before isLockingNumberNow is set, but its reply is
				// handled later in handleRestServiceResult, by which time the flag already
				// reflects whether the lock dialog was opened.
				getConfig();
				// The lock dialog appears only when the uses_lockednumber resource reads "true"
				// (any case) and either first-launch flag is still set.
				if ((mFirstlaunch || firstlaunch_withlock) && uioption_locknr.equalsIgnoreCase("true")) {
					isLockingNumberNow = true;
					showDialog(DIALOG_LOCKNUMBER);
				}
	
				btnOrder.setOnClickListener(this);
				btnPrevOrders.setOnClickListener(this);
				currentOrder = new Order(getString(R.string.default_streetnumber, "0"));
				mOrderCollection = new OrderCollection(this);
			} else {
				// make sure splash is not shown
				try { 
					// progSplash is assigned only when the splash dialog is first created, so on
					// this path DismissSplash can throw; the exception is swallowed so the offline
					// start continues.
					DismissSplash(false);
				} catch(Exception e) {
					
				}
				Toast.makeText(getApplicationContext(),
						"Du er ikke tilkoblet internett, bare begrenset funksjonalitet er tilgjengelig.",
						Toast.LENGTH_LONG).show();
				limitToNoInternet();
			}
			// The call button is wired on both the connected and offline paths, so phoning the
			// taxi number always works.
			btnCall = (Button) findViewById(R.id.btnCall);
			btnCall.setOnClickListener(this);

		}
	}

	@Override
	protected void onResume() {
		// Runs after onCreate and on every return to the menu, discarding any order left over from
		// a previous visit.
		super.onResume();
		// remove any previous order
		if (currentOrder == null) {
			currentOrder = new Order(getString(R.string.default_streetnumber, "0"));
		} else {
			currentOrder.clearOrder();
		}
	}

	// calls the async updater of street names and addresses and numbers
	private void startup(boolean doAddressUpdate) {
		// With true, the splash is shown with its progress bar and the download timer starts;
		// CONFIG_USE_PROXY, set by handleConfigDownload just before this call, picks the REST
		// street endpoint over GetStreetAddresses.
		if (doAddressUpdate) {
			ShowSplash(true);
			timeSpentOnAddressDownload = System.currentTimeMillis();
			// start to update street address lists, using SOAP or REST
			if (CONFIG_USE_PROXY) {
				getStreets();
			} else {

				new GetStreetAddresses(this).execute();
			}
		} else {
			// start normal mode, display main menu for a little while
			startDelayedCancelOfSplash();
		}
	}

	@Override
	public void onClick(View v) {
		// Views are matched by reference. btnOrder and btnPrevOrders get this listener only on a
		// connected start.
		if (v == btnCall) {
			callTaxi();
		} else if (v == btnOrder) {
			startActivity(new Intent(this, Act_DoOrderByMap.class));
		} else if (v == btnPrevOrders) {
			startActivity(new Intent(this, Act_OrdersList.class));
		}
	}

	@Override
	public void DismissSplash(boolean wasFirstLaunch) {
		// Called with true, it clears both first-launch flags; in the shown code every call passes
		// false.
		if (wasFirstLaunch) {
			if (pref != null) {
				pref.edit().putBoolean(FIRSTLAUNCH, false).commit();
				pref.edit().putBoolean(FIRSTLAUNCH_WITH_ONETIME, false).commit();
			}
		}
		// Reports the time since startup recorded its timestamp, tagged with the current network
		// type.
		trac.sendTiming(GAUtilities.CAT_DOWNLOAD, System.currentTimeMillis() - timeSpentOnAddressDownload,
				GAUtilities.TIMING_ADDRESSDOWNLOAD_TOTAL, "Network type "
						+ NetworkUtilities.getNetworkConnectionType(this, true));
		progSplash.setVisibility(View.INVISIBLE);
		txtLoadingInfo.setVisibility(View.INVISIBLE);
		// dismissDialog applies to a managed dialog, so this requires DIALOG_SPLASH to have been
		// shown through showDialog before.
		dismissDialog(DIALOG_SPLASH);
	} 

	@Override
	public void ShowSplash(boolean withBar) {
		// showDialog runs first so that onCreateDialog has created the splash and assigned
		// progSplash and txtLoadingInfo before their visibility is touched.
		showDialog(DIALOG_SPLASH);
		if (withBar) {
			progSplash.setVisibility(View.VISIBLE);
			txtLoadingInfo.setVisibility(View.VISIBLE);
		} else {
			progSplash.setVisibility(View.INVISIBLE);
			txtLoadingInfo.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void UpdateProgressBar(int progress) {
		// Forces the bar visible even if the splash was shown without it; the value is out of the
		// max of 100 set in onCreateDialog.
		progSplash.setVisibility(View.VISIBLE);
		txtLoadingInfo.setVisibility(View.VISIBLE);
		progSplash.setProgress(progress);
	};

	@Override
	protected Dialog onCreateDialog(int dialogId) {

		// Every id starts from a cancelable fullscreen dialog; the branches below replace it
		// except for DIALOG_SPLASH, which keeps it.
		Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setCancelable(true);
		if (dialogId == DIALOG_SPLASH) {

			dialog.setContentView(R.layout.dialog_splash);
			// These two views are assigned only here, so ShowSplash, UpdateProgressBar and
			// DismissSplash depend on this branch having run once.
			progSplash = (ProgressBar) dialog.findViewById(R.id.progStartup);
			txtLoadingInfo = (TextView) dialog.findViewById(R.id.txtLoadinAdrInfo);

			// LoadingProgress contains 100 segments which we need to split up
			// amongst the different parts.
			progSplash.setMax(100);
		} else if (dialogId == DIALOG_DOUPDATE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Confirming runs a full address download through startup(true); cancelling only
			// closes the prompt.
			builder.setMessage("Vil du oppdatere adresse databasen (dette kan ta litt tid) ?").setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							startup(true);
							dismissDialog(DIALOG_DOUPDATE);
						}
					}).setNegativeButton(R.string.avbryt, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dismissDialog(DIALOG_DOUPDATE);
				}
			});
			dialog = builder.create();
		} else if (dialogId == DIALOG_LOCKNUMBER) {

			// The replaced default dialog is kept only so its window's soft-input mode can be set
			// after a successful verification.
			final Dialog defaultDialog = dialog;
			final Dialog dia = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
			// Not cancelable, so the user cannot leave the number lock without entering a valid
			// code.
			dia.setCancelable(false);
			dia.setContentView(R.layout.dialog_locknumber);

			final EditText edtPhonenr = (EditText) dia.findViewById(R.id.edtPhoneNr);
			final EditText edtOneTimeCode = (EditText) dia.findViewById(R.id.edtOneTimeCode);
			final TextView txtTries = (TextView) dia.findViewById(R.id.txtTries);

			final Button ok = (Button) dia.findViewById(R.id.btnDialogOk);

			// The phone field does not take focus when the dialog opens, yet can still be focused
			// by touch.
			edtPhonenr.setFocusable(false);
			edtPhonenr.setFocusableInTouchMode(true);
			edtOneTimeCode.setFocusableInTouchMode(true);

			// Any edit to the phone number after a code was requested sends the dialog back to its
			// first step. The button text is changed before edtPhonenr.setText(""), so the watcher
			// call that this setText triggers no longer matches "Fullfør" and does not reset
			// again.
			edtPhonenr.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					if (ok.getText().toString().equalsIgnoreCase("Fullfør")) {
						ok.setText(getString(R.string.lagre, "Få kode på sms"));
						edtPhonenr.setText("");
						mOneTimeCode = "asdffff";
						edtOneTimeCode.setText("");
						txtTries.setVisibility(View.INVISIBLE);
						passwordTries = 2;
					}
				}

				public void afterTextChanged(Editable s) {
				}
			});

			ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String s = edtPhonenr.getText().toString();
					String okText = ok.getText().toString();
					// Only warns; in the "Fullfør" step the code is still checked whatever the
					// number's length.
					if (s.length() != 8) {
						Toast.makeText(Act_MainMenu.this, "Telefonnummeret må være 8 siffer", Toast.LENGTH_SHORT)
								.show();
					}
					// First step: request an SMS code for an 8-digit number, then switch the
					// button to "Fullfør" so the next press verifies the code.
					if (okText.equalsIgnoreCase(getString(R.string.lagre, "Få kode på sms")) && s.length() == 8) {
						mSpinner.setMessage("Ber om kode..");
						mSpinner.show();
						getForOneTimePassword(s);
						edtOneTimeCode.setText("");
						edtOneTimeCode.requestFocus();
						ok.setText("Fullfør");
					} else if (okText.equalsIgnoreCase("Fullfør")) {
						// verify code

						if (mOneTimeCode.equalsIgnoreCase(edtOneTimeCode.getText().toString())) {
							// succesful login, remove keyboard, and dismiss
							// dialog, and call startup
							InputMethodManager imm = (InputMethodManager) Act_MainMenu.this
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							// Hides the keyboard before the dialog closes and startup shows the
							// splash.
							imm.hideSoftInputFromWindow(edtOneTimeCode.getWindowToken(), 0);
							defaultDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
							// Starts the full address download directly, because
							// handleConfigDownload skipped startup while the lock was in progress.
							startup(true);
							dismissDialog(DIALOG_LOCKNUMBER);
							// The verified number is saved only after the code matched.
							pref.edit().putString(PHONENR_PREF, s).commit();
							// show the first time user info dialog, for what
							// this app is
							if (getString(R.string.uses_firststartupdialog, "false").equalsIgnoreCase("true")) {
								showDialog(DIALOG_FIRSTSTARTINFO);
							}
						} else {
							// failed attempt, should let them try another
							// number
							// after a couple of tries
							if (passwordTries > 0) {
								if (txtTries.getVisibility() == View.INVISIBLE) {
									txtTries.setVisibility(View.VISIBLE);
								}
								// Example: with passwordTries at 2, the first wrong code shows "2
								// forsøk igjen" and leaves 1, the second shows 1 and leaves 0, and
								// the third resets the dialog; three wrong codes are accepted
								// before the number must be entered again.
								txtTries.setText("Du har " + passwordTries + " forsøk igjen.");
								edtOneTimeCode.setText("");

								passwordTries--;
							} else {
								// reset them back to start
								txtTries.setVisibility(View.INVISIBLE);
								// Reset restores the counter, clears both fields, discards the
								// stored code and returns the button to the request step.
								passwordTries = 2;
								edtPhonenr.setText("");
								edtPhonenr.requestFocus();
								edtOneTimeCode.setText("");
								mOneTimeCode = "ksajdkjd";
								ok.setText(getString(R.string.lagre, "Få kode på sms"));
							}
						}
					}
				}
			});

			ImageButton info = (ImageButton) dia.findViewById(R.id.imgBtnLockNrInfo);
			info.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(DIALOG_WHYLOCKINFO);
				}
			});
			// The returned dialog is the non-cancelable lock dialog, not the default one created
			// above.
			dialog = dia;
		} else if (dialogId == DIALOG_WHYLOCKINFO) {

			dialog = new Dialog(this);
			dialog.setCancelable(true);
			dialog.setTitle("Informasjon");

			dialog.setContentView(R.layout.dialog_whylockinfo);

			Button ok = (Button) dialog.findViewById(R.id.btnDialogOk);

			ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(DIALOG_WHYLOCKINFO);
				}
			});
		} else if (dialogId == DIALOG_FIRSTSTARTINFO) {

			dialog = new Dialog(this);
			dialog.setCancelable(true);
			dialog.setTitle("Vi gjør oppmerksom på følgende:");

			dialog.setContentView(R.layout.dialog_firststartupinfo);

			Button ok = (Button) dialog.findViewById(R.id.btnDialogOk);

			ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(DIALOG_FIRSTSTARTINFO);
				}
			});
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items are added without ids, so onOptionsItemSelected tells them apart by title.
		menu.add("Oppdater").setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add("Om").setIcon(R.drawable.ic_info).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public void setupTitleBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the exact title "Oppdater" triggers the update prompt; any other item opens
		// Act_About, so renaming a title means changing this check too.
		if (item.getTitle().equals("Oppdater")) {
			// trigger update of streets
			showDialog(DIALOG_DOUPDATE);
		} else {
			// show about screen
			startActivity(new Intent(this, Act_About.class));
		}
		return true;
	}

	private void limitToNoInternet() {
		// Hides ordering and order history; only the call button stays usable offline.
		btnOrder.setVisibility(View.INVISIBLE);
		btnPrevOrders.setVisibility(View.INVISIBLE);
	}

	private void callTaxi() {
		// invokes the build in dialer with taxi number as well
		Intent call = new Intent(Intent.ACTION_CALL);
		// ACTION_CALL dials immediately rather than opening the dialer; numbers shorter than 5
		// characters are silently ignored.
		String nr = getString(R.string.TaxiNumber, "");
		if (nr.length() >= 5) {
			Uri uri2 = Uri.parse("tel:" + nr);
			call.setData(uri2);
			startActivity(call);
		}
	}

	public void setupBackground() {
		// The string resource must read "true" (any case) to use the background image; any other
		// value uses the background colour.
		if (getString(R.string.uses_background).equalsIgnoreCase("true")) {
			findViewById(R.id.rootMainWithBackground).setBackgroundResource(R.drawable.background);
		} else {
			findViewById(R.id.rootMainWithBackground).setBackgroundColor(getResources().getColor(
					R.color.background_color));
		}
	}

	private void startDelayedCancelOfSplash() {

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// Object.wait requires owning the monitor, hence the synchronized block on the
				// task itself; the wait runs on the background thread, so the menu stays
				// responsive during SPLASHTIME.
				synchronized (this) {
					try {
						wait(SPLASHTIME);
					} catch (InterruptedException e) {
						DismissSplash(false);
					}
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean rslt) {
				// Wrapped because the splash may already be gone or never created, in which case
				// DismissSplash throws.
				try {  
					DismissSplash(false);
				} catch(Exception e) {
					//the splash was already dismissed!
				}
			}
		}.execute();
	}

	private void checkCustomSettingsPresent() throws Exception {
		// getString throws when a resource id is absent and returns "" for an empty value; either
		// way the first missing setting ends onCreate with its message.
		if (TextUtils.isEmpty(getString(R.string.sentral_kode))) {
			throw new Exception("Missing SENTRALKODE from settings");
		}
		if (TextUtils.isEmpty(getString(R.string.mapkey))) {
			throw new Exception("Missing MAPKEY from settings");
		}
		if (TextUtils.isEmpty(getString(R.string.service_url))) {
			throw new Exception("Missing SERVICE URL from settings");
		}
		if (TextUtils.isEmpty(getString(R.string.service_url))) {
			throw new Exception("Missing SERVICE URL from settings");
		}
		if (TextUtils.isEmpty(getString(R.string.configserver_onetime_apikey))) {
			throw new Exception("Missing CONFIG ONETIME API KEY from settings");
		}
		if (TextUtils.isEmpty(getString(R.string.configserver_onetime_endpoint))) {
			throw new Exception("Missing CONFIG ONETIMEPASSWORD ENDPOINT URL from settings");
		}
		if (TextUtils.isEmpty(getString(R.string.configserver_onetime_configendpoint))) {
			throw new Exception("Missing CONFIG CONFIGURATION ENDPOINT URL from settings");
		}
		if (TextUtils.isEmpty(getString(R.string.configserver_onetime_streetendpoint))) {
			throw new Exception("Missing CONFIG STREET ENDPOINT URL from settings");
		}
		if (TextUtils.isEmpty(getString(R.string.app_name))) {
			throw new Exception("Missing APP NAME from config");
		}
		if (TextUtils.isEmpty(getString(R.string.default_streetnumber))) {
			throw new Exception("Missing DEFAULT STREETNUMBER from settings");
		}
		if (TextUtils.isEmpty(getString(R.string.TaxiNumber))) {
			throw new Exception("Missing TAXI NUMBER from config");
		}
		if (TextUtils.isEmpty(getString(R.string.TaxiNumberCallButton))) {
			throw new Exception("Missing CALL BUTTON TXT from config");
		}
		if (TextUtils.isEmpty(getString(R.string.about))) {
			throw new Exception("Missing ABOUT TXT from config");
		}
		if (TextUtils.isEmpty(getString(R.string.confirmation_msg))) {
			throw new Exception("Missing CONFIRMATION TXT from config");
		}
		if (TextUtils.isEmpty(getString(R.string.firststartinfo))) {
			throw new Exception("Missing FIRST START TXT from config");
		}
		if (TextUtils.isEmpty(getString(R.string.whylockinfo))) {
			throw new Exception("Missing FIRST WHY LOCK TXT from config");
		}
		// getStringArray throws when the array is absent; the failure is rethrown with a readable
		// message.
		try {
			getResources().getStringArray(R.array.ValidMunicipalities);
		} catch (Exception e) {
			throw new Exception("Missing VALID MUNICIPALITIES ARRAY from settings");
		}
		if (TextUtils.isEmpty(getString(R.string.ga_trackingId))) {
			throw new Exception("Missing ANALYTICS TRACKING ID from analytics file");
		}
		// The zero check throws inside its own try, so the catch replaces that message, and a zero
		// margin is reported as "Missing FRONT PAGE MARGIN TOP".
		try {
			if (getResources().getDimension(R.dimen.frontpagebuttons_margintop) == 0) {
				throw new Exception("Front page button MARGIN TOP cannot be 0");
			}
		} catch (Exception e) {
			throw new Exception("Missing FRONT PAGE MARGIN TOP from UI settings");
		}
		if (TextUtils.isEmpty(getString(R.string.visibility_extra_info))) {
			throw new Exception("Missing VISIBILITY EXTRA INFO from UI settings");
		}
		if (TextUtils.isEmpty(getString(R.string.visibility_taxi_type))) {
			throw new Exception("Missing VISIBILITY TAXI TYPE from UI settings");
		}
		if (TextUtils.isEmpty(getString(R.string.uses_background))) {
			throw new Exception("Missing VISIBILITY USES BACKGROUND from UI settings");
		}
		if (TextUtils.isEmpty(getString(R.string.uses_background_finalizeorder))) {
			throw new Exception("Missing VISIBILITY USES BACKGROUND FINAL from UI settings");
		}
		if (TextUtils.isEmpty(getString(R.string.uses_lockednumber))) {
			throw new Exception("Missing VISIBILITY USES LOCKED NUMBER from UI settings");
		}
		if (TextUtils.isEmpty(getString(R.string.uses_firststartupdialog))) {
			throw new Exception("Missing VISIBILITY USES FIRST STARTUP DIALOG from UI settings");
		}
	}

	private void killApp(boolean isClosed) {
		// true means the service is closed, false means an app update is required; either way the
		// activity finishes after the toast.
		if (isClosed) {
			Toast.makeText(
					this,
					"Applikasjonen er ute av drift for øyeblikket, vennligst prøv igjen senere eller ring sentralen for bestilling.",
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "Applikasjonen må oppdateres i Google Play før du kan fortsette å bruke den.",
					Toast.LENGTH_LONG).show();
		}
		finish();
	}

	private void killAppWithMessage(boolean isClosed, String msg) {
		// "Lukk" just finishes; "Ring" places the call and then finishes. The isClosed argument
		// does not change the dialog.
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.app_name);
		ad.setMessage(msg);
		ad.setNegativeButton("Lukk", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		ad.setPositiveButton("Ring", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callTaxi();
				finish();
			}
		});
		ad.show();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the latest launch rather than
		// the first.
		setIntent(intent);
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
	public Context GetContext() {
		return this;
	}

	@Override
	public String[] GetValidMunicipalities() {
		return VALIDMUNICIPALITIES;
	}

	private void getForOneTimePassword(String phoneNr) {
		String endP = getString(R.string.configserver_onetime_endpoint, "");
		// map of param name, value
		List<NameValuePair> l = new ArrayList<NameValuePair>();
		l.add(new BasicNameValuePair("apikey", getString(R.string.configserver_onetime_apikey)));
		l.add(new BasicNameValuePair("phonenr", phoneNr));
		l.add(new BasicNameValuePair("platform", "Android"));
		// The code arrives as data.Message in the default branch of handleRestServiceResult, which
		// also dismisses the spinner shown by the lock dialog.
		new SimpleAsyncRestServiceCall(this, endP, l, 10000, SERVICE_CALL_PASSWORD).execute((Void) null);
	}

	private boolean CONFIG_USE_PROXY = false;
	private int CONFIG_FORCE_STREET_UPDATE = 1;

	private void getStreets() {
		String endP = getString(R.string.configserver_onetime_streetendpoint, "");
		// map of param name, value
		List<NameValuePair> l = new ArrayList<NameValuePair>();
		l.add(new BasicNameValuePair("apikey", getString(R.string.configserver_onetime_apikey)));
		l.add(new BasicNameValuePair("platform", "Android"));

		// Uses a far larger fourth argument (120000) than the config (20000) and code (10000)
		// calls; the reply is parsed by ParseProxyStreetAddresses.
		new SimpleAsyncRestServiceCall(this, endP, l, 120000, SERVICE_CALL_STREETS).execute((Void) null);
	}

	private void getConfig() {
		String endP = getString(R.string.configserver_onetime_configendpoint, "");
		// map of param name, value
		List<NameValuePair> l = new ArrayList<NameValuePair>();
		l.add(new BasicNameValuePair("apikey", getString(R.string.configserver_onetime_apikey)));
		l.add(new BasicNameValuePair("platform", "Android"));

		// Issued once per connected start; everything from the remote configuration onward depends
		// on this reply.
		new SimpleAsyncRestServiceCall(this, endP, l, 20000, SERVICE_CALL_CONFIG).execute((Void) null);
	}

	@Override
	public void handleRestServiceResult(int connectionId, ConnectionResult result) {
		// Any id other than the config and streets ids, in practice SERVICE_CALL_PASSWORD, is
		// treated as the one-time-code reply.
		switch (connectionId) {
		default:
			// handle one time password response
			if (result.ResponseCode == 200) {
				// A 200 reply is assumed to be an ApiResult whose Message holds the code the user
				// must type.
				Gson g = new Gson();
				ApiResult data = g.fromJson(result.ResponseBody, ApiResult.class);
				mOneTimeCode = data.Message;
				mSpinner.dismiss();
				Toast.makeText(this, "Du vil straks motta en kode på SMS for å komme videre.", Toast.LENGTH_SHORT)
						.show();
			} else {
				// could not allocate code, check internet connection, etc
				mSpinner.dismiss();
				Toast.makeText(this, "Serveren er ikke tilgjengelig for øyeblikket, prøv igjen senere",
						Toast.LENGTH_LONG).show();
			}
			break;
		case SERVICE_CALL_CONFIG:
			if (result.ResponseCode == 200) {
				// parse the response
				handleConfigDownload(result);
			} else {
				Toast.makeText(this, "Konfigurasjonsserveren er ikke tilgjengelig for øyeblikket [" + result.ResponseCode + "]",
						Toast.LENGTH_LONG).show();

			}
			break;
		case SERVICE_CALL_STREETS:
			// parse address list, and then hand off
			if (result.ResponseCode == 200) {
				// Marks 40 of 100 on the splash bar once the download is done, before parsing
				// begins.
				UpdateProgressBar(40);
				new ParseProxyStreetAddresses(this, result).execute((Void) null);
			} else {
				Toast.makeText(this, "Konfigurasjonsserveren er ikke tilgjengelig for øyeblikket [" + result.ResponseCode + "]",
						Toast.LENGTH_LONG).show();
				// On failure the splash is closed here, since no parser will run to close it.
				DismissSplash(false); }
			break;
		}
	}

	private void handleConfigDownload(ConnectionResult result) {
		// convert json to object
		
		Gson g = new Gson();
		// The reply is a list of key/value pairs; matching is case-insensitive, and a repeated key
		// lets the later value overwrite the earlier one.
		ConfigResponse cr = g.fromJson(result.ResponseBody, ConfigResponse.class);
		ConfigOptions co = new ConfigOptions();
		int count = cr.result.size();
		boolean forceUpdate = false;

		// Collects the recognised keys into ConfigOptions first; the actions come afterwards in a
		// fixed order: app update, street update, proxy, kill, delay, messages, kill switch,
		// startup.
		for (int i = 0; i < count; i++) {
			if (cr.result.get(i).key.equalsIgnoreCase(ConfigHelper.CONFIGKEY_FORCE_APP_UPDATE)) {
				co.setForce_app_update(cr.result.get(i).value);
			}
			if (cr.result.get(i).key.equalsIgnoreCase(ConfigHelper.CONFIGKEY_FORCE_STREET_UPDATE)) {
				co.setForce_street_update(cr.result.get(i).value);
			}
			if (cr.result.get(i).key.equalsIgnoreCase(ConfigHelper.CONFIGKEY_USE_PROXY)) {
				co.setUse_proxy(cr.result.get(i).value);
			}
			if (cr.result.get(i).key.equalsIgnoreCase(ConfigHelper.CONFIGKEY_KILL_APP)) {
				co.setKill_app(cr.result.get(i).value);
			}
			if (cr.result.get(i).key.equalsIgnoreCase(ConfigHelper.CONFIGKEY_ORDER_DELAY)) {
				co.setOrder_delay(cr.result.get(i).value);
			}
			if (cr.result.get(i).key.equalsIgnoreCase(ConfigHelper.CONFIGKEY_ORDER_MSGTODRIVER)) {
				co.setMsg_to_driver(cr.result.get(i).value);
			}
			if (cr.result.get(i).key.equalsIgnoreCase(ConfigHelper.CONFIGKEY_MENU_MSGTOUSER)) {
				co.setMsg_to_user(cr.result.get(i).value);
			}
			if (cr.result.get(i).key.equalsIgnoreCase(ConfigHelper.CONFIGKEY_KILL_SWITCH)) {
				co.setKill_switch(cr.result.get(i).value);
			} 
			if (cr.result.get(i).key.equalsIgnoreCase(ConfigHelper.CONFIGKEY_KILL_MESSAGE)) {
				co.setKill_switch_msg(cr.result.get(i).value);
			} 
			if (cr.result.get(i).key.equalsIgnoreCase(ConfigHelper.CONFIGKEY_USE_TO_STREET)) {
				co.setUse_to_street(cr.result.get(i).value);
				// use_to_street is written here for every start, and again after startup unless
				// the lock dialog is open.
				if (co.getUse_to_street()) {
					pref.edit().putBoolean("use_to_street", true).commit();
				} else {
					pref.edit().putBoolean("use_to_street", false).commit();
				}
			} 
		}

		// Example: a value of "12" with an installed versionCode of 10 calls killApp(false) and
		// returns, so no later setting and no startup runs; a non-numeric value is ignored.
		if (co.getForce_app_update() != null) {
			try {
				int version = Integer.parseInt(co.getForce_app_update());
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				if (version > pInfo.versionCode) {
					killApp(false);
					return;
				}
			} catch (Exception e) {

			}
		}
		if (co.getForce_street_update() != null) {
			try {
				// Example: with no stored value, a server value of 3 is stored without forcing a
				// download; later, a value of 4 exceeds the stored 3, is stored and forces one
				// download; -1 is ignored.
				CONFIG_FORCE_STREET_UPDATE = Integer.parseInt(co.getForce_street_update());
				if (CONFIG_FORCE_STREET_UPDATE != -1) {
					int lastForcedUpdate = pref.getInt(LAST_FORCED_STREETUPDATE, -1);
					if (lastForcedUpdate != -1) {
						if (lastForcedUpdate < CONFIG_FORCE_STREET_UPDATE) {
							// ok, we had forced a street update before, and this
							// is a new update
							pref.edit().putInt(LAST_FORCED_STREETUPDATE, CONFIG_FORCE_STREET_UPDATE).commit();
							forceUpdate = true;
						}
					} else {
						// the first value seen is kept, to tell a later, higher one
						pref.edit().putInt(LAST_FORCED_STREETUPDATE, CONFIG_FORCE_STREET_UPDATE).commit();
					}
				}
			} catch (Exception e) {

			}
		}
		// The flag is only ever turned on here, never back off, for the life of this activity.
		if (co.getUse_proxy()) {
			CONFIG_USE_PROXY = true;
		}
		// finish does not end this method, so the remaining settings are still applied after the
		// kill toast.
		if (co.getKill_app()) {
			killApp(true);
		}
		if (co.getOrder_delay() != null) {
			try {
				// A value that does not parse leaves CONFIG_ORDER_DELAY unchanged.
				CONFIG_ORDER_DELAY = Integer.parseInt(co.getOrder_delay());
			} catch (Exception e) {

			}
		}
		if (co.getMsg_to_user() != null) {
			try {
				if (co.getMsg_to_user().length() > 0) {
					CONFIG_MENU_MSGTOUSER = co.getMsg_to_user();
					// separate header and message
					String[] separatedTmpValue = CONFIG_MENU_MSGTOUSER.split(";");
					// Expects "header;message". For example "Info;Stengt i dag" gives header
					// "Info" and message "Stengt i dag"; without a ";" the header is shown and the
					// out-of-range index is swallowed, leaving the message view unchanged.
					txtMsgToUserHeader.setText(separatedTmpValue[0]);
					txtMsgToUserHeader.setVisibility(View.VISIBLE);
					txtMsgToUser.setText(separatedTmpValue[1]);
					txtMsgToUser.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {

			}
		}

		if (co.getMsg_to_driver() != null) {
			try {
				if (co.getMsg_to_driver().length() > 0) {
					CONFIG_ORDER_MSGTODRIVER = co.getMsg_to_driver();
				}
			} catch (Exception e) {

			}
		}
		// Shows the server's message with close and call choices; like killApp, it does not stop
		// the rest of this method.
		if (co.getKill_switch()) {
			killAppWithMessage(true, co.getKill_switch_msg());
		}

		// we only do start up when not in the locking procedure
		if (!isLockingNumberNow) {
			// A full address download happens on a first launch or a newly forced street update;
			// otherwise the splash is only dismissed after SPLASHTIME.
			if (mFirstlaunch || forceUpdate) {
				startup(true);
			} else {
				startup(false);
			}
			// Written again after startup so the preference matches the final parsed value even
			// when the key came late in the list.
			if (co.getUse_to_street()) {
				pref.edit().putBoolean("use_to_street", true).commit();
			} else {
				pref.edit().putBoolean("use_to_street", false).commit();
			}

		}
	}
}
