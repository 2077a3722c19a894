/*
 * Reads XML replies from a taxi booking web service and turns them into a booking reference, a
 * zone, a trip status, a delete result or rows in the local streets table. The four single-value
 * methods run an XmlPullParser over the reader. Each walks events until the document ends or the
 * reply's wrapper end tag is met, and keeps the text of a few named child elements, matched
 * ignoring case. The two street methods take a SAX reader from initializeReader and one of two
 * handlers, which share the InsertHelper the method opened. SAX calls each handler in the order
 * startElement, characters, endElement: a record's start tag prepares an insert, its child end
 * tags fill temps, and its end tag binds and executes the row inside one transaction.
 */
package no.cyvaren.apps.taxi.taxibase.tds;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import no.cyvaren.apps.taxi.taxibase.database.MunicipalityHelper;
import no.cyvaren.apps.taxi.taxibase.database.StreetsDbHelper;
import no.cyvaren.apps.taxi.taxibase.database.StreetsTable;
import no.cyvaren.apps.taxi.taxibase.objs.TaxiLocation;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;

/**
 * Holds only static methods and constants, so no state is kept between calls.
 */
public class TDS_XmlParsers 
{

    public final static boolean DEBUG = false;
    /**
     * Prefix for the log tags used by the street parsing methods and their handlers.
     */
    public final static String TAG = "TAXI_XML_PARSER";
    
	/**
	 * Returns the booking reference read from a bookref element, or "UKJENT" if parsing throws, no
	 * non-empty bookref was read, or the reply element's text equals "false" ignoring case.
	 */
	public static String parsePreValidatedBooking(BufferedReader xml) {
    	
    	//Temp variables
    	String ITEM = "GBookInsertWithImportedData";
    	String ITEM_INSERT2 = "GBookInsert2";
        // The temps start as empty strings rather than null, so the length and equalsIgnoreCase
        // checks after the loop cannot throw when a tag never appears.
        String temp_successref = "";
        String temp_errormsg = "";
        String temp_valid = "";
        
    	// Initialize
        String returnVal = "";
        
        //XML-handler
        XmlPullParser xpp = Xml.newPullParser();
        
        try
        {
        
        	//Inititalize parser
        	xpp.setInput(xml);  
        	
        	// Get start event
        	int eventType = xpp.getEventType();  
 
        	// Loop through tags
        	boolean done = false;
        	while (eventType != XmlPullParser.END_DOCUMENT && !done){ 
        		
        		String name;
        		switch (eventType){
        			case XmlPullParser.START_DOCUMENT:
        				break;
        			case XmlPullParser.START_TAG:
        				name = xpp.getName();
        				// The text of the reply element itself is kept here and later compared
        				// with "false", so that text alone can reject a booking that did carry a
        				// bookref.
        				if (name.equalsIgnoreCase(ITEM) || name.equalsIgnoreCase(ITEM_INSERT2) ){
        					temp_valid = xpp.nextText();
        				}
        				else if (name.equalsIgnoreCase("bookref")){
        					temp_successref = xpp.nextText();
        				}  
        				else if (name.equalsIgnoreCase("errormsg")){
        					temp_errormsg = xpp.nextText();
        				}  
        				break;
        			case XmlPullParser.END_TAG:
        				name = xpp.getName();
        				// Either branch stops the loop at the end of the reply element, so
        				// anything after it in the stream is never read.
        				if (name.equalsIgnoreCase(ITEM) && temp_successref != null || name.equalsIgnoreCase(ITEM_INSERT2) && temp_successref != null){
        					done = true;
        				}
        				else if (name.equalsIgnoreCase(ITEM) || name.equalsIgnoreCase(ITEM_INSERT2)){
        					done = true;
        				}
        				break;
        			case XmlPullParser.TEXT:
        				break;
        		}
        		
        		// nextText leaves the parser on the end tag of the element it read, so the switch
        		// never sees those end tags; this call moves past them.
        		eventType = xpp.next();
        	}
        	
        } catch (Exception e) {
        	// The message includes any errormsg text read before the exception, or nothing if none
        	// was reached.
        	Log.e(" FAILED ORDER RESP", e.toString() + " " + temp_errormsg);
        	returnVal = "UKJENT";
            return returnVal;
        } 
        
        // Check if OK order nr. found
        if (temp_successref.length() < 1 || temp_valid.equalsIgnoreCase("false")){
        	Log.e("FAILED ORDER RESP", temp_errormsg);
        	returnVal = "UKJENT";
        } else {
        	returnVal = temp_successref;
        	Log.i("ORDER COMPLETED", temp_successref);
        }

        return returnVal;
    }

    /**
     * Returns the text of the first GetZoneFromXYResult element, null when none appears before the
     * reply's end tag or the document's end, and "UKJENT" when parsing throws, so callers must
     * tell null and "UKJENT" apart.
     */
    public static String parseZone(BufferedReader xml) {
    	
    	//Temp variables
    	String ITEM = "GetZoneFromXYResponse";
        String temp_zone = null;
        
        String returnVal = null;
        
        //XML-handler
        XmlPullParser xpp = Xml.newPullParser();
        
        try
        {
        	//Inititalize parser
        	xpp.setInput(xml);  
        	
        	// Get start event
        	int eventType = xpp.getEventType();
        	      
        	// Loop through tags
        	boolean done = false;
        	while (eventType != XmlPullParser.END_DOCUMENT && !done){ 
        		
        		String name;
        		switch (eventType){
        			case XmlPullParser.START_DOCUMENT:
        				break;
        			case XmlPullParser.START_TAG:
        				name = xpp.getName();
        				if (name.equalsIgnoreCase("GetZoneFromXYResult")){
        					temp_zone = xpp.nextText();
        					// Stops right after the first result, so the rest of the document is
        					// not parsed.
        					done = true;
        				}
        				break;
        			case XmlPullParser.END_TAG:
        				name = xpp.getName();
        				if (name.equalsIgnoreCase(ITEM) && temp_zone != null){
        					done = true;
        				}
        				else if (name.equalsIgnoreCase(ITEM)){
        					done = true;
        				}
        				break;
        			case XmlPullParser.TEXT:
        				break;
        		}
        		
        		eventType = xpp.next();
        	}
        	
        } catch (Exception e) { 
        	// The exception is not logged here, unlike the other parsers.
        	returnVal = "UKJENT";
            return returnVal;
        } 
        
        // Null when no zone was found
        returnVal = temp_zone;
        
        return returnVal;
    }

	/**
	 * Fills a fresh TaxiLocation from the turstatus, vognkommnr, bookingnr, latitude and longitude
	 * elements and returns it even if none of them appeared. It returns null only when parsing
	 * throws.
	 */
	public static TaxiLocation parseOrderStatus(BufferedReader xml) {
    	
    	//Temp variables
    	String ITEM = "GetTurStatusResponse";
    	// Fields whose element never appears keep whatever value the TaxiLocation constructor
    	// gives them.
    	TaxiLocation temp_statuses= new TaxiLocation();
        
        TaxiLocation returnValue = null;
        
        //XML-handler
        XmlPullParser xpp = Xml.newPullParser();
        
        try
        {
        	//Inititalize parser
        	xpp.setInput(xml);  
        	
        	// Get start event
        	int eventType = xpp.getEventType();
        	      
        	// Loop through tags
        	boolean done = false;
        	while (eventType != XmlPullParser.END_DOCUMENT && !done){ 
        		
        		String name;
        		switch (eventType){
        			case XmlPullParser.START_DOCUMENT:
        				break;
        			case XmlPullParser.START_TAG:
        				name = xpp.getName();
        				// Each field takes the raw element text as a string; if an element repeats
        				// before the end tag, the later value overwrites the earlier one.
        				if (name.equalsIgnoreCase("turstatus")){
        					temp_statuses.TurStatus = xpp.nextText();
        				}
        				else if (name.equalsIgnoreCase("vognkommnr")){
        					temp_statuses.VognKommnr = xpp.nextText();
        				}
        				else if (name.equalsIgnoreCase("bookingnr")){
        					temp_statuses.BookRef = xpp.nextText();
        				}
        				else if (name.equalsIgnoreCase("latitude")){
        					temp_statuses.Lat = xpp.nextText();
        				}
        				else if (name.equalsIgnoreCase("longitude")){
        					temp_statuses.Lng = xpp.nextText();
        				}
        				break;
        			case XmlPullParser.END_TAG:
        				name = xpp.getName();
        				// Ends at the GetTurStatusResponse end tag or the end of the document,
        				// whichever comes first.
        				if (name.equalsIgnoreCase(ITEM)){
        					done = true;
        				}
        				break;
        			case XmlPullParser.TEXT:
        				break;
        		}
        		
        		eventType = xpp.next();
        	}
        	
        } catch (Exception e) { 
        	Log.e("TDS XML Parse failed", e.toString());
        	returnValue = null;
            return returnValue;
        }
        
        returnValue = temp_statuses;        
        return returnValue;
    }
    
    /**
     * Returns true only when some bookdeleteresult element's text equals "true" ignoring case;
     * other text, a missing element or a parse exception gives false.
     */
    public static boolean parseBookDeleteStatus(BufferedReader xml) {
    	
    	//Temp variables
    	String ITEM = "BookDeleteResponse";
    	boolean temp_status = false;
        
        boolean returnValue = false;
        
        //XML-handler
        XmlPullParser xpp = Xml.newPullParser();
        
        try
        {
        	//Inititalize parser
        	xpp.setInput(xml);  
        	
        	// Get start event
        	int eventType = xpp.getEventType();
        	      
        	// Loop through tags
        	boolean done = false;
        	while (eventType != XmlPullParser.END_DOCUMENT && !done){ 
        		
        		String name;
        		switch (eventType){
        			case XmlPullParser.START_DOCUMENT:
        				break;
        			case XmlPullParser.START_TAG:
        				name = xpp.getName();
        				if (name.equalsIgnoreCase("bookdeleteresult")){
        					// Once set, true is never reset, so a later bookdeleteresult with
        					// other text does not undo an earlier "true".
        					if ( xpp.nextText().equalsIgnoreCase("true")){
        						temp_status = true;
        					}
        				}
        				break;
        			case XmlPullParser.END_TAG:
        				name = xpp.getName();
        				if (name.equalsIgnoreCase(ITEM)){
        					done = true;
        				}
        				break;
        			case XmlPullParser.TEXT:
        				break;
        		}
        		
        		eventType = xpp.next();
        	}
        	
        } catch (Exception e) { 
        	Log.e("TDS XML Parse failed", e.toString());
        	returnValue = false;
            return returnValue;
        } 
        
        returnValue = temp_status;        
        return returnValue;
    }


    /**
     * Replaces the streets table with the records of this reply whose municipality passes the
     * check against validMunis, and returns false if anything throws. The method opens and closes
     * its own database and also closes the caller's reader, so that reader cannot be reused
     * afterwards.
     */
    public static boolean parseStreetResponse(BufferedReader xml, Context context, String[] validMunis)
    {
    	
    	boolean returnVal = true;
    	
    	SQLiteDatabase db = null;
    	StreetsDbHelper dbHelper = new StreetsDbHelper(context);
    	db = dbHelper.getWritableDatabase();
		// This one InsertHelper is handed to StreetHandler, which prepares, binds and executes
		// each row through it; the column indexes come from the same helper.
		DatabaseUtils.InsertHelper ins = new DatabaseUtils.InsertHelper(db, StreetsTable.TABLE_STREETS);
		
        try
        {
        	// A new reader is built for each call; if building it throws, the catch below sets
        	// false before any row is touched.
        	XMLReader xmlreader = initializeReader();
        	
        	// Bulk-insert setup
        	db.setLockingEnabled( false );
        	db.beginTransaction();
        	          	
			// Every row is removed inside the transaction, so the table ends up holding only this
			// response's streets, or the old ones when it cannot be read. The specific-street
			// variant below does not delete and adds to what is already there.
			db.delete(StreetsTable.TABLE_STREETS, "1 = 1", null);

	    	StreetHandler streetHandler = new StreetHandler(ins, validMunis);
			xmlreader.setContentHandler(streetHandler);
			
			// parse drives the handler callbacks on this thread, so every accepted record has been
			// executed inside the open transaction by the time it returns.
			xmlreader.parse(new InputSource(xml));
			
			// Bulk-insert insert of data
			db.setTransactionSuccessful();
			
        } catch (NullPointerException e) {
        	Log.e(TAG + " Parse street response", e.toString());
        	returnVal = false;
        } catch (SAXException e){
        	Log.e(TAG + " Parse street response", e.toString());
        	returnVal = false;
        } catch (Exception e){
        	Log.e(TAG + " Parse street response", e.toString());
        	returnVal = false;
        } finally {
        	// The transaction ends on every path, committing only a full parse. The closes then run
        	// in this order: reader, insert helper, database, helper.
        	db.endTransaction();
        	db.setLockingEnabled( true );
        	// One try covers all four closes, so if one close throws, the closes after it are
        	// skipped.
        	try{
    			xml.close();
    			ins.close();
    			db.close();
    			dbHelper.close();
        	} catch (Exception ioe) {
        		//Already closed
        	} 
        }
        
        return returnVal;
    }
    
    /**
     * Same flow as parseStreetResponse but with SpecificStreetHandler, which reads KONKRETADRESSER
     * records. Nothing is deleted first, so accepted rows are added to the table's current
     * content. On any exception the whole batch from this reply rolls back and false is returned.
     */
    public static boolean parseSpecificStreetResponse(BufferedReader xml, Context context, String[] validMunis)
    {
    	
    	boolean returnVal = true;
    	
    	SQLiteDatabase db = null;
    	StreetsDbHelper dbHelper = new StreetsDbHelper(context);
    	db = dbHelper.getWritableDatabase();
		DatabaseUtils.InsertHelper ins = new DatabaseUtils.InsertHelper(db, StreetsTable.TABLE_STREETS);
		
        try
        {
        	XMLReader xmlreader = initializeReader();
        	
        	// Bulk-insert setup
        	db.setLockingEnabled( false );
        	db.beginTransaction();
        	          	
	    	SpecificStreetHandler streetHandler = new SpecificStreetHandler(ins, validMunis);
			xmlreader.setContentHandler(streetHandler);
			
			xmlreader.parse(new InputSource(xml));
			
			// Bulk-insert insert of data
			db.setTransactionSuccessful();
			
        } catch (Exception e) {
        	Log.e(TAG + " Parse specific street response", e.toString());
        	returnVal = false;
        } finally {
        	db.endTransaction();
        	db.setLockingEnabled( true );
        	try{
    			xml.close();
    			ins.close();
    			db.close();
    			dbHelper.close();
        	} catch (Exception ioe) {
        		//Already closed
        	} 
        }
        
        return returnVal;
    }
    
    /**
     * Builds a namespace-aware SAX reader with external entities turned off; each street parse
     * gets a fresh one.
     */
    private static XMLReader initializeReader() throws ParserConfigurationException, SAXException{
    	SAXParserFactory spf = SAXParserFactory.newInstance();
    	// The handlers match on localName, which only a namespace-aware parser fills.
    	spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		// Do not resolve external entities from the response
		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return xr;
    }
 
    
    /** Inner class used for handling street segments **/
    private static class StreetHandler extends DefaultHandler {
		
    	/**
    	 * Text of the current element; it is reset at every start tag, so at an end tag it holds
    	 * only the characters that came after the most recent start tag.
    	 */
    	private final StringBuilder buffer = new StringBuilder();
    	/**
    	 * True from prepareForInsert until a successful execute, marking that a row is being
    	 * filled.
    	 */
    	private boolean prepped = false;		
    	
    	// Take column numbers
    	private final int streetname;
        private final int area;
        private final int zone;
        private final int muni;
    	private final int fromnr;
    	private final int tonr;
    	
    	// Temps
    	private String temp_area;
    	/**
    	 * Text of the current record's child elements; null means the element has not been seen
    	 * since the last clearTemps.
    	 */
    	private String temp_muni;
    	private String temp_fromnr;
    	private String temp_tonr;
    	private String temp_streetname;
    	private String temp_zone;
    	
        // Municipalities accepted for insertion
        private final String[] validMunis;
        
        // Variables we need to pass on for insertion into db
        private final DatabaseUtils.InsertHelper ins;
        
        // Constructor class
        public StreetHandler(DatabaseUtils.InsertHelper in, String[] valid) {
        	// The caller keeps ownership of the InsertHelper; the handler only prepares, binds and
        	// executes rows on it.
        	ins = in;
        	validMunis = valid;
        	
        	// Get the column numbers
            area = in.getColumnIndex(StreetsTable.COLUMN_AREANAME);
            fromnr = in.getColumnIndex(StreetsTable.COLUMN_FROMNR);
            tonr = in.getColumnIndex(StreetsTable.COLUMN_TONR);
            muni =  in.getColumnIndex(StreetsTable.COLUMN_MUNICIPALITY);
            streetname = in.getColumnIndex(StreetsTable.COLUMN_STREETNAME);
            zone = in.getColumnIndex(StreetsTable.COLUMN_ZONE);
          }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        	
        	// Always make sure the StringBuffer is empty
    		buffer.setLength(0);
    		
        	// Start of a new item
            if (localName.equalsIgnoreCase("STREKNINGER") && !prepped){
            	// Setup the binding
    			ins.prepareForInsert();
            	
            	// in relevant item, clear all temps
            	clearTemps();
            	prepped = true;
            }
    
        }
         
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException { 
        	// A record is kept only when its kommune value passes validMunicipality against
        	// validMunis. prepped goes back to false only after a successful insert. After a
        	// rejected record it stays true, so the next STREKNINGER start skips prepareForInsert
        	// and the temps cleared in clearTemps are refilled.
        	if (localName.equalsIgnoreCase("STREKNINGER") && prepped) {
    			// Check if valid stuff and insert into database
        		if (temp_muni != null && MunicipalityHelper.validMunicipality(validMunis, temp_muni)) {
                	// Bind all this shit
                	doBinding();
                	// Add into database
        			ins.execute();
        			prepped = false;
        		} else {
        			clearTemps();
        		}
        		
            } else if (buffer.length() > 0) {
            	// Hvis ikke-tom buffer -> sett values inn i temp values
				if (localName.equalsIgnoreCase("gatenavn")){ 
            		temp_streetname = buffer.toString();
        		}   
        		else if (localName.equalsIgnoreCase("bydel")){ 
        			temp_area= buffer.toString();
        		}
        		else if (localName.equalsIgnoreCase("kommune")) {
        			temp_muni = buffer.toString();
        		}
        		else if (localName.equalsIgnoreCase("frahusnr")) {
        			temp_fromnr = buffer.toString();
        		}
        		else if (localName.equalsIgnoreCase("tilhusnr")) {
        			temp_tonr = buffer.toString();
        		}
        		else if (localName.equalsIgnoreCase("sonenr")) {
        			temp_zone = buffer.toString();
        		}  
            }
          }
        
        /**
         * Resets all six temps to null, both when a record starts and after a record is rejected.
         */
        private void clearTemps(){
        	temp_area = null;
        	temp_muni = null;
        	temp_fromnr= null;
        	temp_tonr = null;
        	temp_streetname = null;
        	temp_zone = null;
        }
        
        /**
         * Binds only non-empty temps, each as a string to the column index taken in the
         * constructor, including the two house number columns.
         */
        private void doBinding(){
        	if (!TextUtils.isEmpty(temp_streetname)){
    			ins.bind(streetname, temp_streetname);
    		}
    		if (!TextUtils.isEmpty(temp_area)){
    			ins.bind(area, temp_area);
    		}
			if (!TextUtils.isEmpty(temp_muni)){
				ins.bind(muni, temp_muni);
			}
			if (!TextUtils.isEmpty(temp_fromnr)){
    			ins.bind(fromnr, temp_fromnr);
    		}
			if (!TextUtils.isEmpty(temp_tonr)){
    			ins.bind(tonr, temp_tonr);
    		}
			if (!TextUtils.isEmpty(temp_zone)){
    			ins.bind(zone, temp_zone);
    		}
        }
        
        @Override
        public void characters(char[] ch, int start, int length) {
            // SAX may deliver one element's text in several chunks; appending joins them before
            // endElement reads the buffer.
            buffer.append(ch, start, length);   
        }        
    };
    
    /**
     * Works like StreetHandler, but its records are KONKRETADRESSER elements, the street name
     * comes from konkretadr, no house number columns are filled, and errormsg elements and
     * text-less end tags are logged.
     */
    private static class SpecificStreetHandler extends DefaultHandler {
		
    	private final StringBuilder buffer = new StringBuilder();
    	private boolean prepped = false;		
    	
    	// Take column numbers
    	private final int streetname;
        private final int area;
        private final int zone;
        private final int muni;
    	
    	// Temps
    	private String temp_area;
    	private String temp_muni;
    	private String temp_streetname;
    	private String temp_zone;
    	
        // Municipalities accepted for insertion
        private final String[] validMunis;
        
        // Variables we need to pass on for insertion into db
        private final DatabaseUtils.InsertHelper ins;
        
        // Constructor class
        public SpecificStreetHandler(DatabaseUtils.InsertHelper in, String[] valid) {
        	ins = in;
        	validMunis = valid;
        	
        	// Get the column numbers
            area = in.getColumnIndex(StreetsTable.COLUMN_AREANAME);
            muni =  in.getColumnIndex(StreetsTable.COLUMN_MUNICIPALITY);
            streetname = in.getColumnIndex(StreetsTable.COLUMN_STREETNAME);
            zone = in.getColumnIndex(StreetsTable.COLUMN_ZONE);
          }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        	
        	// Always make sure the StringBuffer is empty
    		buffer.setLength(0);
    		
        	// Start of a new item
            if (localName.equalsIgnoreCase("KONKRETADRESSER") && !prepped){
            	
            	// Setup the binding
    			ins.prepareForInsert();
            	
            	// in relevant item, clear all temps
    			clearTemps();
    			prepped = true;
            	
            }
    
        }
         
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException { 
        	// A record is inserted only if its kommune value passes the municipality check;
        	// otherwise its temps are cleared and prepped stays true until a later record is
        	// inserted.
        	if (localName.equalsIgnoreCase("KONKRETADRESSER") && prepped) {
    			// Check if valid stuff and insert into database
        		if (temp_muni != null && MunicipalityHelper.validMunicipality(validMunis, temp_muni)) {
                	// Bind all this shit
                	doBinding();
                	// Add into database                	
        			ins.execute();
        			prepped = false;
        		} else {
        			// Logged for each rejected record, including one with no kommune element.
        			Log.i(TAG, "Wrong muni");
        			clearTemps();
        		}
        		
            } else if (buffer.length() > 0) {
            	// Hvis ikke-tom buffer -> sett values inn i temp values
				if (localName.equalsIgnoreCase("konkretadr")){ 
            		temp_streetname = buffer.toString();
        		}   
        		else if (localName.equalsIgnoreCase("bydel")){ 
        			temp_area= buffer.toString();
        		}
        		else if (localName.equalsIgnoreCase("kommune")) {
        			temp_muni = buffer.toString();
        		}
        		else if (localName.equalsIgnoreCase("sonenr")) {
        			temp_zone = buffer.toString();
        		}
        		else if (localName.equalsIgnoreCase("errormsg")){
        			// The errormsg text is only logged; it does not stop the parse or change the
        			// return value.
        			Log.i(TAG, "errormsg was " + buffer.toString());
        		}
            } else {
            	// Logged for each end tag that arrives with no text since the last start tag and
            	// is not a record end handled above.
            	Log.i(TAG, "Empty buffer for " + localName);
            }
          }
        
        /**
         * Resets the four temps this handler uses, on record start and after a rejection.
         */
        private void clearTemps(){
        	temp_area = null;
        	temp_muni = null;
        	temp_streetname = null;
        	temp_zone = null;
        }
        
        /**
         * Binds only non-empty values, so missing elements insert as NULL in their columns.
         */
        private void doBinding(){
        	if (!TextUtils.isEmpty(temp_streetname)){
    			ins.bind(streetname, temp_streetname);
    		}
    		if (!TextUtils.isEmpty(temp_area)){
    			ins.bind(area, temp_area);
    		}
			if (!TextUtils.isEmpty(temp_muni)){
				ins.bind(muni, temp_muni);
			}
			if (!TextUtils.isEmpty(temp_zone)){
    			ins.bind(zone, temp_zone);
    		}
        }
        
        @Override
        public void characters(char[] ch, int start, int length) {
            // Joins text chunks split across several callbacks, as in StreetHandler.
            buffer.append(ch, start, length);   
        }        
    };

}
