/*
 * Stand-in for the map balloons library (not served by any registry): a tapped item shows a balloon with its
 * title and snippet over the map; tapping the balloon calls onBalloonTap.
 */
package com.readystatesoftware.mapviewballoons;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
	private final MapView mapView;
	private LinearLayout balloonView;
	private TextView title, snippet, close, disclosure;
	private boolean showClose = true;
	private boolean showDisclosure = false;
	private int currentIndex = -1;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
	}

	public MapView getMapView() {
		return mapView;
	}

	public void setShowClose(boolean showClose) {
		this.showClose = showClose;
	}

	public void setShowDisclosure(boolean showDisclosure) {
		this.showDisclosure = showDisclosure;
	}

	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	@Override
	protected boolean onTap(int index) {
		currentIndex = index;
		Item item = getItem(index);
		if (balloonView == null) {
			createBalloonView();
		}
		title.setText(item.getTitle());
		snippet.setText(item.getSnippet());
		close.setVisibility(showClose ? View.VISIBLE : View.GONE);
		disclosure.setVisibility(showDisclosure ? View.VISIBLE : View.GONE);
		MapView.LayoutParams lp = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
				item.getPoint(), 0, -getDefaultMarker().getIntrinsicHeight(), MapView.LayoutParams.BOTTOM_CENTER);
		if (balloonView.getParent() == null) {
			mapView.addView(balloonView, lp);
		} else {
			balloonView.setLayoutParams(lp);
		}
		balloonView.setVisibility(View.VISIBLE);
		return true;
	}

	protected void hideBalloon() {
		if (balloonView != null) {
			balloonView.setVisibility(View.GONE);
		}
		currentIndex = -1;
	}

	private void createBalloonView() {
		balloonView = new LinearLayout(mapView.getContext());
		balloonView.setOrientation(LinearLayout.HORIZONTAL);
		balloonView.setBackgroundColor(Color.WHITE);
		balloonView.setPadding(16, 12, 16, 12);
		LinearLayout texts = new LinearLayout(mapView.getContext());
		texts.setOrientation(LinearLayout.VERTICAL);
		title = newText(Typeface.BOLD, "");
		snippet = newText(Typeface.NORMAL, "");
		texts.addView(title);
		texts.addView(snippet);
		balloonView.addView(texts);
		disclosure = newText(Typeface.BOLD, "  >");
		close = newText(Typeface.BOLD, "  X");
		balloonView.addView(disclosure);
		balloonView.addView(close);
		balloonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentIndex != -1) {
					onBalloonTap(currentIndex, getItem(currentIndex));
				}
			}
		});
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideBalloon();
			}
		});
	}

	private TextView newText(int style, String text) {
		TextView t = new TextView(mapView.getContext());
		t.setTextColor(Color.BLACK);
		t.setTypeface(null, style);
		t.setText(text);
		return t;
	}
}
