/*
 * Shows taxis on a map, either one booking's taxi or the taxis of all trackable ordered bookings,
 * as chosen by the intent action. Each case starts a GetTaxiLocation worker that is given this
 * activity, and handleOrderUpdateChanged turns each TaxiLocation into a marker in
 * MovingMarkerOverlay keyed by booking reference. The map also shows the user's own position.
 * Pausing stops every worker started here and finishes the activity, and onStop sends the time
 * spent on this screen to analytics.
 */
package no.cyvaren.apps.taxi.taxibase.map;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

import no.cyvaren.apps.taxi.taxibase.Act_MainMenu;
import no.cyvaren.apps.taxi.taxibase.Act_OrdersList;
import no.cyvaren.apps.taxi.taxibase.R;
import no.cyvaren.apps.taxi.taxibase.analytics.GAUtilities;
import no.cyvaren.apps.taxi.taxibase.asyncworkers.GetTaxiLocation;
import no.cyvaren.apps.taxi.taxibase.interfaces.ICanHandleTaxiLocationChange;
import no.cyvaren.apps.taxi.taxibase.interfaces.IHaveATitleBar;
import no.cyvaren.apps.taxi.taxibase.objs.Order;
import no.cyvaren.apps.taxi.taxibase.objs.OrderState;
import no.cyvaren.apps.taxi.taxibase.objs.TaxiLocation;
import no.cyvaren.tools.network.NetworkUtilities;

/**
 * Implements ICanHandleTaxiLocationChange so a GetTaxiLocation worker can be given this activity.
 */
public class Act_ShowTaxiInMap extends SherlockMapActivity implements IHaveATitleBar, ICanHandleTaxiLocationChange
{
    private MapView mapView; 
    private MapController mc;
    private final int zoom = 13;
    private List<Overlay> allOverlays;
    private MovingMarkerOverlay taxiOverlay;
    private MyLocationOverlay locOverlay;
    private Tracker trac;
    /**
     * Holds the creation timestamp, not a duration; onStop subtracts it from the current time.
     */
    private long timeSpentInAct;
    /**
     * Every worker started in onCreate is kept here so that onPause can stop them all.
     */
    private ArrayList<GetTaxiLocation> runningUpdaters;
    /**
     * Passed unchanged as the third argument of each GetTaxiLocation started here.
     */
    private final long TAXI_UPDATE_FREQ = 10000L;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_showtaxiinmap);
        runningUpdaters = new ArrayList<GetTaxiLocation>();
        setupTitleBar();
        
        // The tracker context is set before getTracker so the tracker used in onStop is tied to
        // this activity.
        EasyTracker.getInstance().setContext(this);
        trac = EasyTracker.getTracker();  
        timeSpentInAct = System.currentTimeMillis();
        
        mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);
        mc = mapView.getController();
        allOverlays = mapView.getOverlays();
        allOverlays.clear();
        taxiOverlay = new MovingMarkerOverlay(this.getResources().getDrawable(R.drawable.general_moving_taxi), (TextView)findViewById(R.id.txtTaxiStatus));        
        locOverlay = new MyLocationOverlay(this, mapView);
        locOverlay.disableCompass();
        
        LocationManager locMan = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // Empty criteria place no accuracy or power limits, and false allows a disabled provider,
        // so the last known location may be null.
        String provider = locMan.getBestProvider(criteria, false);
        Location location = locMan.getLastKnownLocation(provider);
        // Any last known fix is used regardless of age, because it only centres the map and places
        // no marker.
        if (location != null) 
        {
        	// Degrees to microdegrees for GeoPoint: for example, 10.75 becomes 10,750,000.
        	int lat = (int) (location.getLatitude() * 1000000);
        	int lng = (int) (location.getLongitude() * 1000000);
        	GeoPoint point = new GeoPoint(lat, lng);
        	mc.animateTo(point);
        }
        
        // Only recentres on the first live fix; location updates stay on until onPause, so the
        // user's marker keeps moving.
        locOverlay.runOnFirstFix(new Runnable() {
            public void run() {
            	mc.animateTo(locOverlay.getMyLocation());
          }});
        
        // Overlays draw in list order, so taxi markers are drawn above the user's location marker.
        allOverlays.add(locOverlay);
        allOverlays.add(taxiOverlay);
        mc.setZoom(zoom);
        mapView.postInvalidate();
        Intent i = getIntent();
        String action = i.getAction();
        
        // One-taxi mode: the booking reference comes from the intent extra and is handed to a
        // single worker.
        if (action.equals(Act_OrdersList.DISPLAY_ONE_TAXI))
        {
        	String bookRef = i.getStringExtra(Act_OrdersList.TAXI_REF_NUMBER);
        	GetTaxiLocation g = new GetTaxiLocation(this, bookRef, TAXI_UPDATE_FREQ);
        	g.execute();
        	runningUpdaters.add(g);
        }
        else if (action.equals(Act_OrdersList.DISPLAY_ALL_TAXIS))
        {
        	// All-taxis mode gathers the qualifying orders into one list so a single worker serves
        	// every one of them.
        	List<Order> l = new ArrayList<Order>();
        	
        	// Keeps only ORDERED orders within the tracking window around their time.
        	for (Order o : Act_OrdersList.mLogs)
        	{
        		if (o.orderState == OrderState.ORDERED &&        				        				
        				o.isTrackable(Act_OrdersList.ALLOWED_TIME_TO_TRACK_BEFORE, Act_OrdersList.ALLOWED_TIME_TO_TRACK_AFTER))
        		{
        			l.add(o);
        		}
        	}
        	
        	// A worker is started only if at least one order qualifies; with none, the user gets a
        	// toast and an empty map.
        	if (l.size() > 0)
        	{
            	GetTaxiLocation g = new GetTaxiLocation(this, l, TAXI_UPDATE_FREQ);
            	g.execute();
            	runningUpdaters.add(g);
        	}
        	else
        	{
            	Toast.makeText(this, "Ingen aktive ordre å vise i kart", Toast.LENGTH_LONG).show();
        	}
        }
    }
    
	/**
	 * Null results are ignored. Lat and Lng arrive as strings, are parsed to float and are scaled
	 * to microdegrees: "59.5" becomes 59,500,000.
	 */
	public void handleOrderUpdateChanged(TaxiLocation t)
	{
		if (t != null)
		{
			float lat = Float.valueOf(t.Lat);
			float lng = Float.valueOf(t.Lng);
			int lateE6 = (int) (lat * 1E6);
			int lngE6 = (int) (lng * 1E6);
			GeoPoint g = new GeoPoint(lateE6, lngE6);	
			OverlayItem o;
			
			// The central code picks the car-number prefix, compared case-insensitively: with "AT"
			// and car 12 the snippet reads "Bil K-12 er på vei ", with "HA" it reads "Bil B-12
			// ...", and any other code gives no prefix.
			if (Act_MainMenu.SENTRALKODE.equalsIgnoreCase("AT"))
			{
				// The booking reference is the item title, which MovingMarkerOverlay uses to
				// replace that booking's previous marker instead of adding a second one.
				o = new OverlayItem(g, t.BookRef, "Bil K-" + t.VognKommnr + " er på vei "); 
			}
			else if (Act_MainMenu.SENTRALKODE.equalsIgnoreCase("HA"))
			{
				o = new OverlayItem(g, t.BookRef, "Bil B-" + t.VognKommnr + " er på vei ");
			}
			else
			{
				o = new OverlayItem(g, t.BookRef, "Bil " + t.VognKommnr + " er på vei "); 
			}
			
			taxiOverlay.addOverlayItem(o);
			// Asks for a redraw 300 ms later, from whatever thread delivered the update.
			mapView.postInvalidateDelayed(300);
		}
	}	
	
	@Override
	public void setupTitleBar() 
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result = true;

		switch (item.getItemId()) 
		{
			case android.R.id.home:
				// app icon in action bar clicked; go home
				Intent intent = new Intent(this, Act_MainMenu.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}	
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		
		// Sends the total time on this screen, tagged with the current network type: created at t
		// and stopped at t + 90,000 ms gives 90,000.
		trac.sendTiming(GAUtilities.CAT_TRACK, 
				System.currentTimeMillis()-timeSpentInAct, 
				GAUtilities.TIMING_TRACK_TOTAL, 
				"Network type " + NetworkUtilities.getNetworkConnectionType(this, true));		
		
		EasyTracker.getInstance().activityStop(this);
	}	
	
	@Override
	protected boolean isRouteDisplayed() 
	{
		return false;
	}
	
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	locOverlay.enableMyLocation();  
    }
    
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		locOverlay.disableMyLocation();
		
		// Stops every worker so no more location updates arrive after the screen leaves the
		// foreground.
		for (GetTaxiLocation g : runningUpdaters)
		{
			g.stopRunning();
		}
		
		// Finishing on every pause means the screen is never resumed; returning to it goes through
		// onCreate again, which starts new workers.
		finish();
	}

	@Override
	public Context getContext() 
	{
		return this;
	}
}
