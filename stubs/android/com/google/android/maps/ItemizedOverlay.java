/*
 * Stand-in for the Google Maps add-on library (not served by any registry): a list of markers drawn at their
 * points; a tap on a marker calls onTap(index).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private final ArrayList<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/** Puts the marker's bottom centre on its point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items again through createItem. */
	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++) {
			mItems.add(createItem(i));
		}
	}

	public Item getItem(int position) {
		return mItems.get(position);
	}

	protected Drawable getDefaultMarker() {
		return mDefaultMarker;
	}

	protected boolean onTap(int index) {
		return false;
	}

	protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
		return marker.getBounds().contains(hitX, hitY);
	}

	/** The topmost marker under the point, or -1. */
	private int indexAt(int x, int y, MapView mapView) {
		Point p = new Point();
		for (int i = mItems.size() - 1; i >= 0; i--) {
			mapView.getProjection().toPixels(mItems.get(i).getPoint(), p);
			if (hitTest(mItems.get(i), mDefaultMarker, x - p.x, y - p.y)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(p, null);
		int index = indexAt(tap.x, tap.y, mapView);
		return index != -1 && onTap(index);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Draws no marker shadow on the shadow pass, unlike the library.
		if (shadow) {
			return;
		}
		Point p = new Point();
		// Every item is drawn and hit-tested with the default marker; the library uses an item's
		// own marker when it has one.
		Rect bounds = mDefaultMarker.copyBounds();
		for (Item item : mItems) {
			mapView.getProjection().toPixels(item.getPoint(), p);
			mDefaultMarker.setBounds(bounds.left + p.x, bounds.top + p.y, bounds.right + p.x, bounds.bottom + p.y);
			mDefaultMarker.draw(canvas);
		}
		mDefaultMarker.setBounds(bounds);
	}
}
