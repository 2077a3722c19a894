package no.cyvaren.apps.taxi.taxibase.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import no.cyvaren.apps.taxi.taxibase.Act_MainMenu;
import no.cyvaren.apps.taxi.taxibase.configuration.ProxyStreetAdr;
import no.cyvaren.apps.taxi.taxibase.configuration.ProxyStreetResult;

/**
 * Class that handles the street updates from the proxy
 * 
 */
public class ProxyStreetHandler {
	private static final String TAG="ProxyStreetHandler";
	private StreetsDbHelper database;
	private SQLiteDatabase db;
	private DatabaseUtils.InsertHelper ins;
	
	//Bindings
    //Column names without ID
    private final int area,fromnr,tonr,muni,streetname,zone;
	
    /**
     * Opens the streets database and resolves the column indices
     * @param context
     */
    public ProxyStreetHandler (Context context){
    	// The database and InsertHelper opened here are closed at the end of parseProxyStreets, so
    	// each instance serves one parse only.
    	database = new StreetsDbHelper(context);
    	db = database.getWritableDatabase();      
        ins = new DatabaseUtils.InsertHelper(db, StreetsTable.TABLE_STREETS);
        // Column indices are resolved once by name, so they must match the names in StreetsTable.
        area = ins.getColumnIndex(StreetsTable.COLUMN_AREANAME);
        fromnr= ins.getColumnIndex(StreetsTable.COLUMN_FROMNR);
        tonr= ins.getColumnIndex(StreetsTable.COLUMN_TONR);
        muni= ins.getColumnIndex(StreetsTable.COLUMN_MUNICIPALITY);
        streetname = ins.getColumnIndex(StreetsTable.COLUMN_STREETNAME);
        zone= ins.getColumnIndex(StreetsTable.COLUMN_ZONE);
    }
    
	/**
	 * Replaces the whole streets table with the proxy data. Returns false on any exception, and the
	 * old streets stay; a null data.Data raises the NullPointerException caught below.
	 */
	public boolean parseProxyStreets(ProxyStreetResult data){
		try {
			db.setLockingEnabled(false); 
			db.beginTransaction(); // All inserts in one transaction
			//Clear and delete the DB, inside the transaction
			db.delete(StreetsTable.TABLE_STREETS,"1 = 1" , null);
			parseJson(data.Data,ins,db);
			//Success
			db.setTransactionSuccessful();
		} catch (NullPointerException e) {
			Log.e("ProxyStreetHandler Parse street response", e.toString());
			return false;
		}
		catch (Exception e) {
			Log.e("ProxyStreetHandler Parse street response", e.toString());
		 	return false;
		}
		//No catch => Success
		finally {
			// The transaction ends here, committing only a full import. Close failures are
			// swallowed so they cannot change the returned result.
			try {
			  db.endTransaction();
			  db.setLockingEnabled(true);
			  ins.close();
			  database.close();
			  db.close();
			} catch (Exception es) {
			}
		}
		
		return true;
	}	
	
	private boolean parseJson(ArrayList<ProxyStreetAdr> data,DatabaseUtils.InsertHelper ins, SQLiteDatabase db){
		
		for (ProxyStreetAdr ps : data) {
			
			
			// Rows whose municipality is not in VALIDMUNICIPALITIES are dropped. An empty list
			// keeps every row.
			if(MunicipalityHelper.validMunicipality(Act_MainMenu.VALIDMUNICIPALITIES, ps.Municipality)){
				ins.prepareForInsert();
				ins.bind(streetname, ps.StreetName);
				ins.bind(area, ps.District);
				ins.bind(muni, ps.Municipality);
				// A missing number is left unbound, which stores null
				if(ps.Zone != null) ins.bind(zone, ps.Zone);
				
				//Special addresses have no house number range
				if(!ps.IsSpecialAdr){
					if(ps.HouseNumberFrom != null) ins.bind(fromnr, ps.HouseNumberFrom);
					if(ps.HouseNumberTo != null) ins.bind(tonr, ps.HouseNumberTo);
				}
				ins.execute();
			}
		}
		return true;
	}
}
