package no.cyvaren.apps.taxi.taxibase.objs;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Order implements Comparable<Order>, Serializable {
	private static final long serialVersionUID = -7028967710135013011L;

	private String mDefaultStreetNr = "0";

	public OrderState 	orderState;				// state of this order instance, favourite/ordered/not ordered

	public ExtraInfo 	tilleggsinfo;				// holds extra info for the order
	public String		sone;						// string representing the zone where pickup is
	public String		bokstav;					// street letter on the from house nr
	public String 		husnr;						// street number of the from adress
	public StreetAdr	tilgate;					// from street adress
	public Double 		lat;						// from latitude
	public Double 		lng;						// from longitude

	public Long			orderSentTimeMs;			// time_t order is sent (in milliseconds)
	public String 		tidspunkt;					// time of booking
	public Long			tidspunktInMS;				// time of booking in Long format (time_t)

	public String	addressLine1;
	public String 	adminArea;

	public String		refNumber;					// order reference nr
	public String		taxitype;					// string representing type of taxi ordered
	
	public String 		favName;					// favourite name of order entity, null if not favourite
	
	public String 		toStreet;					// to street name
	public String		toZone;						// string representing the zone where destination is
	
	public Boolean		inProcess;					// whether or not an order is currently being placed

	/**
	 * defaultStreetNr marks "no house number": the address strings leave husnr out when it equals
	 * this value. Zones "0" and coordinates 0.0 mean unset.
	 */
	public Order(String defaultStreetNr) {
		mDefaultStreetNr = defaultStreetNr;
		orderState 		= OrderState.NOTORDERED;
		tilleggsinfo 	= new ExtraInfo();
		tilgate 		= new StreetAdr();
		husnr 			= mDefaultStreetNr;
		bokstav 		= "";
		sone 			= "0";
		lat 			= 0.0;
		lng 			= 0.0;
		toStreet		= "";
		toZone 			= "0";
		inProcess		= false;
	}

	/**
	 * The copy shares tilleggsinfo and tilgate with o, so changes to either show in both.
	 * orderSentTimeMs is reset to now, and that is the field equals compares.
	 */
	public Order(Order o, OrderState os) 
	{
		orderState 		= os;
		tilleggsinfo 	= o.tilleggsinfo;
		husnr 			= o.husnr;
		bokstav 		= o.bokstav;
		lat 			= o.lat;
		lng 			= o.lng;
		orderSentTimeMs	= System.currentTimeMillis();
		sone 			= o.sone;
		toZone 			= o.toZone;
		toStreet		= o.toStreet;
		taxitype 		= o.taxitype;
		tidspunkt 		= o.tidspunkt;
		tidspunktInMS 	= o.tidspunktInMS;
		tilgate 		= o.tilgate;
		refNumber 		= o.refNumber;
		inProcess 		= false;
		favName 		= o.favName;

		addressLine1 	= o.addressLine1;
		adminArea 		= o.adminArea;
		
		mDefaultStreetNr = o.mDefaultStreetNr;
	}
	
	/**
	 * tilgate is set to a new StreetAdr and then to null, so after clearing it is null. Callers
	 * must assign it before toString, komplettGateString or the search strings.
	 */
	public void clearOrder()
	{
		orderState 		= OrderState.NOTORDERED;
		tilgate 		= new StreetAdr();
		tilleggsinfo 	= new ExtraInfo();
		husnr 			= mDefaultStreetNr;
		favName 		= null;
		bokstav 		= "";
		sone 			= "0";
		lat 			= 0.0;
		lng 			= 0.0;
		toStreet		= "";
		toZone 			= "0";
		orderSentTimeMs = null;
		taxitype 		= null;
		tidspunkt 		= null;
		tidspunktInMS 	= null;
		tilgate 		= null;
		refNumber 		= null;
		inProcess 		= false;

		addressLine1	= null;
		adminArea 		= null;
	}

	// return true if the order is placed and its time lies within the given span before and after now
	public boolean isTrackable(long timeBeforeOrderInMs, long timeAfterOrderInMs) {
		if(orderState == OrderState.ORDERED && tidspunktInMS != null) {
			long timeNow = System.currentTimeMillis();
			// Both ends are inclusive. For a booking at 12:00 with 30 min before and 60 min after,
			// it is trackable from 11:30 to 13:00.
			if( (timeNow >= tidspunktInMS - timeBeforeOrderInMs) && (timeNow <= tidspunktInMS + timeAfterOrderInMs) ) {
				return true;
			}
		}

		return false;
	}

	// return adress in form <street name> <wnumber> <wletter>
	public String komplettGateString() {
		// tilgate, husnr and bokstav must be non-null here.
		StringBuilder s = new StringBuilder(tilgate.gateadr);
		if(!husnr.equals(mDefaultStreetNr) && (husnr.length() > 0)) {
			s.append(" "); s.append(husnr);
		}
		if(bokstav.length() > 0) {
			s.append(" "); s.append(bokstav);
		}
		return s.toString();
	}

	// return adress search string <wStreet> [wNumber] [wCity]
	public String gateSokString() {
		StringBuilder s = new StringBuilder(tilgate.gateadr);
		if( !(husnr.equals(mDefaultStreetNr)) && (husnr.length() > 0)) {
			s.append(" "); s.append(husnr);
		}
		if(tilgate.bydel.length() > 0) {
			s.append(" "); s.append(tilgate.bydel);
		}
		return s.toString();
	}

	// return adress search string <city> <Kommune>
	public String alternativeSokString() {
		StringBuilder s = new StringBuilder(tilgate.bydel);
		s.append(" ");
		s.append(tilgate.kommune);
		return s.toString();
	}

	// return the date and time of this order in the WebService DateTime format
	public String getDateInWSFormat() {
		Date d;
		// Falls back to the send time. If both are null, unboxing throws NullPointerException.
		if(tidspunktInMS != null) { d = new Date(tidspunktInMS); }
		else { d = new Date(orderSentTimeMs); }
		// No zone suffix is written, and the time is formatted in the device's default time zone.
		SimpleDateFormat simp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		return simp.format(d).toString();
	}

	// return the date and time of this order in a human readable format
	public String getHumanReadableDateTime() {
		Date d;
		if(tidspunktInMS != null) { d = new Date(tidspunktInMS); }
		else { d = new Date(orderSentTimeMs); }
		// Two spaces separate time and date, e.g. "14:05  03.02.2015".
		SimpleDateFormat simp = new SimpleDateFormat("HH:mm'  'dd.MM.yyyy", Locale.US);
		return simp.format(d).toString();
	}
	
	@Override
	public String toString() {
		return tilgate.toString()+" "+refNumber;
	}

	@Override
	public int hashCode() {
		// Built from orderSentTimeMs, the field equals compares.
		return orderSentTimeMs == null ? 0 : orderSentTimeMs.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Orders are equal when their orderSentTimeMs match, and two nulls count as a match. obj
		// must be non-null, and subclasses are never equal.
		return ((obj.getClass() == Order.class) && (this.orderSentTimeMs == null ? ((Order)obj).orderSentTimeMs == null : this.orderSentTimeMs.equals(((Order)obj).orderSentTimeMs)));
	}

	@Override
	public int compareTo(Order another) {
		if (another == null)
			throw new NullPointerException(); 

		int i;
		if(this.orderState == OrderState.FAVOURITE) {
			i = this.favName.compareTo(another.favName);
		}
		else if((this.tidspunktInMS!=null) && (another.tidspunktInMS!=null))
		{
			// If another is later, the result is positive, so this sorts after it, giving
			// descending order.
			i = (another.tidspunktInMS>this.tidspunktInMS ? 1 : (another.tidspunktInMS.longValue()==this.tidspunktInMS.longValue() ? 0 : -1));
		}
		else if((this.orderSentTimeMs!=null) && (another.orderSentTimeMs!=null))
		{
			i = (another.orderSentTimeMs>this.orderSentTimeMs ? 1 : (another.orderSentTimeMs.longValue()==this.orderSentTimeMs.longValue() ? 0 : -1));
		} else {
			i = 0;	
		}

		return i; 
	}
}
