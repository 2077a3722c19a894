/*
 * Destination area holding a name and a zone. Gson fills it from the JSON keys "Zone" and "Name",
 * and Android passes it between components as a Parcelable. writeToParcel and the Parcel
 * constructor must agree on one two-element string array, zone first and then area.
 */
package no.cyvaren.apps.taxi.taxibase.objs;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ToAdress implements Parcelable {
	@SerializedName("Zone")
	public String Zone;

	/**
	 * The JSON key "Name" fills Area, and toString shows it.
	 */
	@SerializedName("Name")
	public String Area;

	public void setArea(String area) {
		this.Area = area;
	}

	public String getArea() {
		return Area;
	}

	public void setZone(String zone) {
		this.Zone = zone;
	}

	public String getZone() {
		return Zone;
	}

	public ToAdress(String area, String zone) {
		Area = area;
		Zone = zone;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(new String[] {this.Zone,
				this.Area});

	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public ToAdress createFromParcel(Parcel in) {
			return new ToAdress(in);
		}

		public ToAdress[] newArray(int size) {
			return new ToAdress[size];
		}
	};

	@Override
	public String toString() {
		return Area; 
	}

	public ToAdress(Parcel in) {
		// Sized to the two elements that writeToParcel writes; index 0 is the zone and index 1 is
		// the area.
		String[] data = new String[2];

		in.readStringArray(data);
		this.Zone = data[0];
		this.Area = data[1];
	}

}
