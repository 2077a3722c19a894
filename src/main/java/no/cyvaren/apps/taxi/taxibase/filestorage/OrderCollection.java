package no.cyvaren.apps.taxi.taxibase.filestorage;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import no.cyvaren.apps.taxi.taxibase.objs.Order;
import no.cyvaren.apps.taxi.taxibase.objs.OrderState;

/**
 * Process-wide order log persisted to app-private storage. mOrderLog is static, so it is read from
 * disk at most once per process.
 */
public class OrderCollection {
	//Make it singelton
	private static OrderCollection instance;
	/**
	 * Changing this name leaves the existing stored log unread and starts an empty one.
	 */
	private String FILENAME="order_log_v6";
	private Context mContext;
	
	private static ArrayList<Order> mOrderLog;

	//Log defines how long we keep track of sent orders
	private static final int maxLogLenght=150;

	public OrderCollection(Context cc){
		mContext=cc;
		getOrCreateLog();
		instance=this;
	}
	
	public static OrderCollection getCollection(Context c){
		if(instance==null){
			instance = new OrderCollection(c);
		}
		
		return instance;
	}
	
	/**
	 * Returns the live list. Changes made through it are not written to disk until a later add or
	 * remove saves it.
	 */
	public static ArrayList<Order> getRawListReference(Context c){
		if(instance==null){
			instance = new OrderCollection(c);
		}

		return mOrderLog;
	}
	
	
	/**
	 * Duplicates are detected with Order's equals. Each accepted add rewrites the whole file.
	 */
	public void add(Order c){
		//Check if in list before insert?
		if(!mOrderLog.contains(c)){
			mOrderLog.add(c);
		
			//If too long remove the oldest elem, the first
			if(mOrderLog.size() > maxLogLenght){
				mOrderLog.remove(0);
			}
			//Save
			writeLog();
		}else{
			
			//If it contains => error??
			Log.e("TAXI LOG ALREADY HAD ORDER???", c.toString()+"  "+c.orderSentTimeMs);
		}
		

	}
	
	/**
	 * Checks log if the driver "is available" compared to the sent orders
	 * @param minutesBetweenOrders
	 * @param timeOfOrder
	 * @return
	 */
	public boolean timeEnoughToOrder(int minutesBetweenOrders,long timeOfOrder){
		boolean passed=true;
		
		if(minutesBetweenOrders >0){
			// The product is computed in int before widening, so minutesBetweenOrders must stay
			// under 35792.
			long timeInMs=minutesBetweenOrders*60*1000;


			//Loop and check times
			long time;
			
			Iterator<Order> iter = mOrderLog.iterator();
			Order o;
			
			//Let it break if passed false
			while (iter.hasNext() && passed) {
				o=iter.next();
				if(o.orderState == OrderState.ORDERED && o.tidspunktInMS != null){
					
					if(timeOfOrder > o.tidspunktInMS){
						time=timeOfOrder - o.tidspunktInMS;
						//If was to short => fail all :p
						if(time <= timeInMs){
							passed=false;
						}
					}else{
						time=o.tidspunktInMS-timeOfOrder;
						if(time <= timeInMs){
							passed=false;
						}
					}

				}
			}
		}
		
		return passed;
	}
	
	public void remove(Order o){
		mOrderLog.remove(o);
		writeLog();
	}
	
	/**
	 * Tries to find the order based on reference number.
	 * @param orderRef
	 */
	public void removeByOrderRef(String orderRef) {
		int index=-1;
		for (Order ordre : mOrderLog) {
			if(ordre!=null && ordre.refNumber !=null && ordre.refNumber.equalsIgnoreCase(orderRef)){
				index=mOrderLog.indexOf(ordre);
			}
		}
		if(index !=-1){
			//Means a find was made. Remove and write log to disk
			mOrderLog.remove(index);
			writeLog();
		}
	}

	/**
	 * Any read failure leaves mOrderLog null, so the log falls back to an empty list.
	 */
	private void getOrCreateLog(){	
		if(mOrderLog==null){
			readLog();
		}

		if(mOrderLog==null){
			mOrderLog=new ArrayList<Order>();
		}
	}
	
	private void writeLog(){
		try{
			
				// MODE_PRIVATE overwrites the file, so every save writes the full list.
				FileOutputStream fos = mContext.openFileOutput(FILENAME, Context.MODE_PRIVATE);
				
				ObjectOutputStream os= new ObjectOutputStream(fos);
				
				os.writeObject(mOrderLog);
				os.flush();
				os.close();
				
				fos.close();
			
		}catch (IOException e) {
			Log.e("LOG ERROR", e.toString() );
			
		}catch (Exception g) {
			Log.e("LOG ERROR", g.toString() );
			
		}
	}
	
	private void readLog(){
		try{
		
			FileInputStream fis = mContext.openFileInput(FILENAME);
			
			ObjectInputStream ois= new ObjectInputStream(fis);
			// The stored data must still deserialize as ArrayList<Order>. Otherwise the exception
			// is logged and an empty log is used.
			mOrderLog=(ArrayList<Order>) ois.readObject();
			
			ois.close();
			fis.close();
		}catch (IOException e) {
			Log.w("LOG WARNING", e.toString() );
			
		}catch (Exception g) {
			Log.w("LOG WARNING", g.toString() );
			
		}		
	}
	
	
	
}
