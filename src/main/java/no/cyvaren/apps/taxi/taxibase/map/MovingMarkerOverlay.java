/*
 * Map overlay that holds at most one marker per title, compared case-insensitively, so adding a
 * marker with a known title replaces the old one. Tapping a marker writes its snippet and title
 * into a status TextView.
 */
package no.cyvaren.apps.taxi.taxibase.map;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class MovingMarkerOverlay extends ItemizedOverlay<OverlayItem>
{
	private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	private final TextView statusField;
	
	public MovingMarkerOverlay(Drawable defaultMarkerIcon, TextView taxiStatus) 
	{
		// boundCenterBottom anchors the icon's bottom centre on the point, so a marker's tip marks
		// the position.
		super(ItemizedOverlay.boundCenterBottom(defaultMarkerIcon));
		statusField = taxiStatus;
		
		// Runs populate while the list is still empty, so the overlay has a valid size of zero
		// before anything is added.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) 
	{
		return items.get(i);
	}
	
	public void addOverlayItem(OverlayItem o)
	{
		// Drops any existing marker with the same title, ignoring case, before adding, which keeps
		// one marker per booking.
		checkAndRemoveSameMarker(o.getTitle());
		items.add(o);
		// Each change to items needs populate so the overlay reads size() and createItem again.
		populate();
	}
	
	public int size() 
	{
		return items.size();
	}
	
	@Override
	protected boolean onTap(int index) 
	{
		OverlayItem item = items.get(index);					
		statusField.setText(item.getSnippet() + "(Ref: " + item.getTitle() + ")");
		
		return true;
	}
	
	/**
	 * Removes only the first match; the add path never lets a second item with the same title in,
	 * so one removal is enough.
	 */
	private void checkAndRemoveSameMarker(String title)
	{
		int indexToRemove = -1;
		
		for (OverlayItem o : items)
		{
			if (o.getTitle().equalsIgnoreCase(title))
			{
				indexToRemove = items.indexOf(o);
				break;
			}
		}
		
		if (indexToRemove != -1)
		{
			items.remove(indexToRemove);
		}
	}
}
