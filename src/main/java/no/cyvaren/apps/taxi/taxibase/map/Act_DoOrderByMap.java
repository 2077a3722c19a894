/*
 * Lets the user place an order pin on a map. The screen opens at street zoom and drops the pin at
 * the last known position if that is under an hour old. It then moves the pin again to the first
 * live fix. The drag-and-drop pin overlay is the only overlay added to the map. Action bar items
 * switch to address search, favourites or the main menu, and each of them closes this screen.
 * Location listening runs only between onResume and onPause.
 */
package no.cyvaren.apps.taxi.taxibase.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

import no.cyvaren.apps.taxi.taxibase.Act_DoOrderByAdrList;
import no.cyvaren.apps.taxi.taxibase.Act_DoOrderByFavourite;
import no.cyvaren.apps.taxi.taxibase.Act_MainMenu;
import no.cyvaren.apps.taxi.taxibase.R;
import no.cyvaren.apps.taxi.taxibase.interfaces.IHaveATitleBar;
import no.cyvaren.apps.taxi.taxibase.interfaces.IKnowMyContext;

public class Act_DoOrderByMap extends SherlockMapActivity implements IHaveATitleBar, IKnowMyContext
{
    private MapView mapView; 
    private MapController mc;
    /**
     * Zoom level applied once in onCreate, before any pin is placed.
     */
    private final int zoom = 18;
    private DragDropOverlay<OverlayItem> itemizedOverlay;
    private List<Overlay> allOverlays;
    private Drawable pinDrawable;
    private MyLocationOverlay locOverlay;
    private String provider;
    /**
     * These titles are both the menu labels and the keys onOptionsItemSelected compares against,
     * so changing the text changes both.
     */
    private final String SOK = "Søk i adresser";
    private final String FAVORITTER = "Favoritter";

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_getposbymap);      
        setupTitleBar();
        
        mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);
        mc = mapView.getController();
        mc.setZoom(zoom);
        allOverlays = mapView.getOverlays();
        // Starts from an empty overlay list so that only the pin overlay, added at the end of
        // onCreate, is drawn.
        allOverlays.clear();
        pinDrawable = this.getResources().getDrawable(R.drawable.pindown);
        
        ImageView v = (ImageView)findViewById(R.id.drag);
        itemizedOverlay = new DragDropOverlay<OverlayItem>(pinDrawable, v, mapView, this);
        itemizedOverlay.setShowClose(false);
        itemizedOverlay.setShowDisclosure(true);
        
        locOverlay = new MyLocationOverlay(this, mapView);
        locOverlay.disableCompass();
        
        LocationManager locMan = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        
        // Passing false lets a disabled provider be chosen, so the last known location below may
        // be null, which the next check handles.
        provider = locMan.getBestProvider(criteria, false);
        Location location = locMan.getLastKnownLocation(provider);
        // Only a fix younger than 60*60*1000 = 3,600,000 ms (one hour) is used; an older or
        // missing fix leaves the map where it starts until the first live fix.
        if (location != null &&
        	location.getTime()+60*60*1000 > System.currentTimeMillis()) 
        {
        	// GeoPoint takes microdegrees: a latitude of 59.5 becomes 59,500,000. The int cast
        	// truncates any fraction beyond the sixth decimal.
        	int lat = (int) (location.getLatitude() * 1000000);
        	int lng = (int) (location.getLongitude() * 1000000);
        	GeoPoint l = new GeoPoint(lat, lng);
        	
        	mc.animateTo(l);
        	itemizedOverlay.handlePinMovedResult(l);
        }
        
        Toast.makeText(this, "Søker etter din posisjon...", Toast.LENGTH_LONG).show();
        // Runs once the location overlay gets its first fix, which needs enableMyLocation from
        // onResume. It moves the pin there, overriding any pin placed from the stale-checked last
        // known location above.
        locOverlay.runOnFirstFix(new Runnable() {
            public void run() {
            	GeoPoint l = locOverlay.getMyLocation();
            	
            	mc.animateTo(l);
            	itemizedOverlay.handlePinMovedResult(l);
            	// Stops listening as soon as the pin has a live position, so the pin is not moved
            	// again while the screen stays open.
            	locOverlay.disableMyLocation();
            }
          });
        
        // Added after the pin may already have been positioned; postInvalidate then asks the map
        // to redraw from any thread.
        allOverlays.add(itemizedOverlay);
        mapView.postInvalidate();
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
		EasyTracker.getInstance().activityStop(this);
	}	
	
	@Override
	protected boolean isRouteDisplayed() 
	{
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(SOK).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// Favourites asks to show its text beside any icon; search is shown only if there is room.
		menu.add(FAVORITTER).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;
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

		// Items are matched by title because they were added without ids. Both branches finish
		// this screen, so Back does not return to the map.
		if(item.getTitle().equals(SOK))
		{
			Intent intent = new Intent(this, Act_DoOrderByAdrList.class);
			startActivity(intent);
			finish();
		}
		else if(item.getTitle().equals(FAVORITTER))
		{
			Intent intent = new Intent(this, Act_DoOrderByFavourite.class);
			startActivity(intent);
			finish();
		}
		else
		{
			switch (item.getItemId()) 
			{
			case android.R.id.home:
				// app icon in action bar clicked; go home
				Intent intent = new Intent(this, Act_MainMenu.class);
				// CLEAR_TOP reuses an existing main menu in the task and removes the activities
				// above it, instead of stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				break;
			default:
				// Any other item, such as one added by the superclass, keeps the default handling
				// and result.
				result = super.onOptionsItemSelected(item);
				break;
			}
		}

		return result;
	}
	
    @Override
    protected void onResume() 
    {
      super.onResume();
      // Paired with onPause: location updates run only while the screen is in the foreground,
      // which is also when the first-fix callback can fire.
      locOverlay.enableMyLocation();
    }
    
	@Override
	public Context getContext() 
	{
		return this;
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		locOverlay.disableMyLocation();
	}
}
