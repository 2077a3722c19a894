/*
 * Keeps a single pickup pin on the map and lets the user drag it. onTouchEvent lifts the pin into
 * a floating ImageView once a press on it moves past the touch slop. On release it turns the
 * finger position back into a GeoPoint and calls handlePinMovedResult, which puts down a
 * placeholder item and starts GetReverseGeoInfo. handlePopupResult then stores the returned fields
 * and relabels the pin, and onBalloonTap copies those fields into the shared current order.
 */
package no.cyvaren.apps.taxi.taxibase.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;

import no.cyvaren.apps.taxi.taxibase.Act_FinalizeOrder;
import no.cyvaren.apps.taxi.taxibase.Act_MainMenu;
import no.cyvaren.apps.taxi.taxibase.asyncworkers.GetReverseGeoInfo;
import no.cyvaren.apps.taxi.taxibase.interfaces.ICanHandleGeoResult;
import no.cyvaren.apps.taxi.taxibase.interfaces.IKnowMyContext;
import no.cyvaren.apps.taxi.taxibase.objs.Order;
import no.cyvaren.apps.taxi.taxibase.objs.StreetAdr;

/**
 * The pickup pin. Wherever it is put or dropped after a drag, the point is looked up; a found
 * address shows in the balloon, and tapping the balloon takes it to the finalize screen.
 */
public class DragDropOverlay<Item extends OverlayItem> extends BalloonItemizedOverlay<Item> implements ICanHandleGeoResult {
	/**
	 * Holds at most one item, the pin, and is empty during a drag. Every change is followed by
	 * populate() so that the base overlay rebuilds itself from createItem and size.
	 */
	private final ArrayList<Item> items = new ArrayList<Item>();
	private final ImageView dragImage;
	private final IKnowMyContext owner;
	private final int xDragImageOffset, yDragImageOffset;
	private boolean pressedOnPin, dragging;
	private int xDragTouchOffset, yDragTouchOffset, xDown, yDown;

	// the last address found
	private String street, husnr, bokstav, sone, bydel;
	private Double lat, lng;

	public DragDropOverlay(Drawable marker, ImageView dragImage, MapView mapView, IKnowMyContext owner) {
		super(boundCenterBottom(marker), mapView);
		this.dragImage = dragImage;
		this.owner = owner;
		// the floating pin's tip is its bottom centre
		xDragImageOffset = dragImage.getDrawable().getIntrinsicWidth() / 2;
		yDragImageOffset = dragImage.getDrawable().getIntrinsicHeight();
		// The list is still empty here, so the map shows no pin until handlePinMovedResult adds
		// one.
		populate();
	}

	@Override
	protected Item createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public Context getContext() {
		return owner.getContext();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void handlePinMovedResult(GeoPoint point) {
		hideBalloon();
		items.clear();
		items.add((Item) new OverlayItem(point, "Søker etter adresse...", ""));
		populate();
		getMapView().invalidate();
		// Converts microdegrees to degrees, for example 58146700 / 1E6 = 58.1467. The lookup
		// answers through handlePopupResult on this object.
		new GetReverseGeoInfo(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6, this).execute();
	}

	/**
	 * Gets the fields in the order GetReverseGeoInfo passes them; "feil" as street means no address.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void handlePopupResult(String street, String husnr, String bokstav, String sone, Double lat, Double lng, String bydel) {
		// items is empty if a new drag lifted the pin while this lookup was running, so there is
		// no item 0 to relabel and the answer is dropped.
		if (street.equals("feil") || items.isEmpty()) {
			this.street = null;
			hideBalloon();
			Toast.makeText(getContext(), "Fant ikke adressen, flytt nålen til en gyldig adresse.", Toast.LENGTH_LONG).show();
			return;
		}
		this.street = street;
		this.husnr = husnr;
		// A null letter becomes empty so that neither the label nor the order gets the text
		// "null".
		this.bokstav = bokstav == null ? "" : bokstav;
		this.sone = sone;
		this.lat = lat;
		this.lng = lng;
		this.bydel = bydel;

		// With an empty letter the trailing space is trimmed, so number 12 gives a label ending in
		// "12".
		String address = (street + " " + husnr + " " + this.bokstav).trim();
		items.set(0, (Item) new OverlayItem(items.get(0).getPoint(), address, bydel));
		populate();
		onTap(0);
	}

	@Override
	protected boolean onBalloonTap(int index, Item item) {
		// street is null before any address is found and after a failed lookup, so tapping the
		// placeholder label does nothing.
		if (street == null) {
			return false;
		}
		Order o = Act_MainMenu.currentOrder;
		// An order that is not in process is wiped first so that fields from an earlier order do
		// not carry over into this one.
		if (!o.inProcess) {
			o.clearOrder();
		}
		StreetAdr s = new StreetAdr();
		s.gateadr = street;
		s.bydel = bydel;
		// The lookup gives no municipality, so the district fills both bydel and kommune.
		s.kommune = bydel;
		s.soneNr = sone;
		o.tilgate = s;
		o.husnr = husnr;
		o.bokstav = bokstav;
		o.sone = sone;
		o.lat = lat;
		o.lng = lng;

		getContext().startActivity(new Intent(getContext(), Act_FinalizeOrder.class));
		return true;
	}

	/**
	 * A press on the pin that moves past the touch slop lifts it into the drag image; lifting the
	 * finger drops it there.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		int x = (int) event.getX(), y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each press starts unarmed. Only a hit on the marker, tested relative to the pin's
			// screen point, arms a drag. Returning false lets the map still pan.
			pressedOnPin = false;
			if (!items.isEmpty()) {
				Point p = mapView.getProjection().toPixels(items.get(0).getPoint(), null);
				if (hitTest(items.get(0), getDefaultMarker(), x - p.x, y - p.y)) {
					pressedOnPin = true;
					xDown = x;
					yDown = y;
					// The finger's offset from the pin anchor is kept so that the drop lands where
					// the pin's tip is, not where the finger is.
					xDragTouchOffset = x - p.x;
					yDragTouchOffset = y - p.y;
				}
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (pressedOnPin && !dragging) {
				// Below the slop the press may still be a tap. Past it the pin leaves the map and
				// the ImageView follows the finger.
				int slop = ViewConfiguration.get(mapView.getContext()).getScaledTouchSlop();
				if (Math.abs(x - xDown) > slop || Math.abs(y - yDown) > slop) {
					dragging = true;
					hideBalloon();
					items.clear();
					populate();
					dragImage.setVisibility(View.VISIBLE);
				}
			}
			if (dragging) {
				setDragImagePosition(x, y);
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
			pressedOnPin = false;
			if (dragging) {
				dragging = false;
				dragImage.setVisibility(View.GONE);
				// For example, a finger at (300,400) that pressed 10 px right of and 5 px below
				// the anchor drops the pin at pixel (290,395).
				handlePinMovedResult(mapView.getProjection().fromPixels(x - xDragTouchOffset, y - yDragTouchOffset));
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	private void setDragImagePosition(int x, int y) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dragImage.getLayoutParams();
		// The margins place the image's bottom centre on the anchor: finger minus touch offset
		// gives the anchor, and subtracting half the width and the full height gives the top-left
		// corner.
		lp.setMargins(x - xDragImageOffset - xDragTouchOffset, y - yDragImageOffset - yDragTouchOffset, 0, 0);
		dragImage.setLayoutParams(lp);
	}
}
