/*
 * Serializes a date, a country and a set of database objects to XML with Simple XML, then uploads
 * the result to a fixed web address. Subclasses supply the collection by overriding
 * getShareableObjects; the base version returns null, so save2HTTP sends nothing. save2HTTP gets
 * the collection, fills it from the database, names the file after the local node's code, and
 * posts the bytes that toMemoryXML produces.
 */
package bme.service.share;

import android.content.Context;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlexchange.Node;
import bme.database.xmlbase.CalendarTransform;
import bme.utils.io.BZByteArrayOutputStream;
import bme.utils.io.BZHTTP;

import java.io.IOException;
import java.util.Calendar;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

public class BZShareablePackage {
    /**
     * The annotated elements are optional, so XML without them still deserializes. mContext
     * carries no annotation and is not written.
     */
    @Element(required=false)
    private Calendar mDate;
    
    @Element(required=false)
    private BZCountry mCountry;
    
    @Element(required=false)
    private BZObjects mObjects;
    
    private Context mContext;
    
    static String WEB_ADDRESS = "http://sync-host.example/incoming/smstunes";
    
    public BZShareablePackage(Context context){
    	mContext = context;
    	// The timestamp is taken when the package is created, not when it is sent.
    	mDate = Calendar.getInstance();
    	
    	mCountry = new BZCountry(context);
    }
    
    protected BZObjects getShareableObjects(){
    	return null;
    }
    
    public void save2HTTP(){
    	DatabaseHelper dbh = new DatabaseHelper(mContext);
    	
    	// Each call replaces mObjects with a fresh result from getShareableObjects.
    	mObjects = getShareableObjects();
    	
    	if(mObjects != null){
    		mObjects.getObjects(dbh);
    	
        	// For example, a local node with code N1 produces the file name N1.xml.
        	save2HTTP(getShareableName(dbh) + ".xml");
    	}
    	
    	dbh.close();
    }
    
    /**
     * This creates the collection lazily but does not load it; selectObjects fills it from the
     * database.
     */
    public BZObjects getObjects(){
    	if (mObjects == null){
    		mObjects = getShareableObjects();
    	}
    	
    	return mObjects;
    }
    
    public void selectObjects(){
    	DatabaseHelper dbh = new DatabaseHelper(mContext);

    	if(getObjects() != null){
    		mObjects.getObjects(dbh);
    	}
    	
    	dbh.close();
    }
    
    public BZByteArrayOutputStream toMemoryXML(){
    	
    	BZByteArrayOutputStream returnedStream = null;
    	
		// Any Calendar-typed value, including subclasses, is written through CalendarTransform,
		// and other types use the default conversion.
		Matcher matcher = new Matcher() {
				CalendarTransform calendarTransfrom = new CalendarTransform();
			
			   public Transform<?> match(@SuppressWarnings("rawtypes") Class clazz) throws Exception {
			       if (Calendar.class.isAssignableFrom(clazz)) {
			           return calendarTransfrom;
			       }
			       
			       return null;
			   }
			};
		
    	returnedStream = new BZByteArrayOutputStream();
    	
    	Serializer serializer = new Persister(matcher);
    	
    	try {
			serializer.write(this, returnedStream);
		} catch (Exception e) {
			e.printStackTrace();
			
			// A null result makes save2HTTP skip the upload.
			returnedStream = null;
		}
		
		return returnedStream;
	}

    private String getShareableName(DatabaseHelper dbh){
    	
		Node node = new Node();

		// Reads the node row flagged Nodes_IsLocal = 1, whose code becomes the upload file name.
		node.findByCondition(dbh, "Nodes_IsLocal = 1");
			
		return node.getCode();
	}

    private void save2HTTP(String aFileName){
		BZByteArrayOutputStream xmlstream = toMemoryXML();
		
		if(xmlstream != null){
			try {
				BZHTTP.saveAsFile(WEB_ADDRESS, 
						aFileName, 
						xmlstream.toByteArray());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	
    }

}
