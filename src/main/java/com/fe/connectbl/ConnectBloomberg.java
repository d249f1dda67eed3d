/*
 * Downloads daily historical data from a Bloomberg API process on localhost and turns each value
 * into Contract records. The constructor chosen sets a mode: 0 for many contracts with one field,
 * 1 for one security with many fields, 2 for many contracts with many fields. getData runs connect
 * and returns a flat vector of Contracts, while getMultipleData runs connectMultiple and returns a
 * map from field name to its Contracts. Both fetches record every date seen in uniqueDates, which
 * getUniqueDates exposes afterwards. Results build up in instance collections that are never
 * cleared, so a second fetch on the same object appends to the first, and connectMultiple also
 * uses an entry in a static cache as a wall-clock deadline.
 */
package com.fe.connectbl;

import com.bloomberglp.blpapi.Element;
import com.bloomberglp.blpapi.Event;
import com.bloomberglp.blpapi.Message;
import com.bloomberglp.blpapi.MessageIterator;
import com.bloomberglp.blpapi.NotFoundException;
import com.bloomberglp.blpapi.Request;
import com.bloomberglp.blpapi.Service;
import com.bloomberglp.blpapi.Session;
import com.bloomberglp.blpapi.SessionOptions;
import com.fe.Config;
import com.fe.client.MigrationMgmt;
import com.fe.data.Contract;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.jcs.JCS;
import org.apache.jcs.engine.behavior.IElementAttributes;
import org.apache.jcs.engine.control.CompositeCacheManager;

public class ConnectBloomberg {
	
	private List contracts;
	private String scontracts;
	private String startdate;
	private String enddate;
	private String fieldname; // single field for mode 0
	
	private List vfieldname; // fields for the other modes
	/**
	 * Flat result of connect; in mode 0 one Contract per security per date, otherwise one per
	 * field per date.
	 */
	private Vector<Contract> rtn = new Vector<Contract>();
	/**
	 * Stored with a leading space so that, e.g., "CL1" plus " Comdty" forms "CL1 Comdty"; the same
	 * string is later removed from returned security names.
	 */
	private String marketsector;
	/**
	 * Used as a sorted set of dates: keys are Date values and every value is an empty string.
	 */
	private TreeMap uniqueDates = new TreeMap();
	private int mode = 0;
	private MigrationMgmt clientGateway;
	/**
	 * Keyed by field name exactly as supplied, not upper-cased, so keys sort and match as the
	 * caller wrote them.
	 */
	private TreeMap datamulti = new TreeMap();
	/**
	 * Mode set by the third constructor; mode 1 is the literal set in the second constructor.
	 */
	private static int MULTIPLE_CONTRACT_N_FIELDS = 2;
	
	/**
	 * Created lazily by getCache and shared by every instance of this class.
	 */
	private static JCS cache = null;

	
	public ConnectBloomberg(List contracts, String startdate, String enddate, String fieldname, String marketsector, MigrationMgmt clientGateway) {
		this.contracts = contracts;
		this.fieldname = fieldname;
		this.startdate = startdate;
		this.enddate = enddate;
		this.marketsector = " " + marketsector;
		mode = 0;
		this.clientGateway = clientGateway;
	}
	
	/**
	 * Only contracts stays null here, so getMultipleData, which iterates contracts, needs one of
	 * the list-based constructors.
	 */
	public ConnectBloomberg(String scontracts, String startdate, String enddate, List vfieldname, String marketsector, MigrationMgmt clientGateway) {
		this.scontracts = scontracts;
		this.vfieldname = vfieldname;
		this.startdate = startdate;
		this.enddate = enddate;
		this.marketsector = " " + marketsector;
		mode = 1;
		this.clientGateway = clientGateway;
	}

	/**
	 * Sets mode 2, used by getMultipleData or by getData for a flat vector of per-field Contracts.
	 */
	public ConnectBloomberg(List contracts, String startdate, String enddate, List vfieldname, String marketsector, MigrationMgmt clientGateway, boolean multiple) {
		this.contracts = contracts;
		this.vfieldname = vfieldname;
		this.startdate = startdate;
		this.enddate = enddate;
		this.marketsector = " " + marketsector;
		mode = MULTIPLE_CONTRACT_N_FIELDS;
		this.clientGateway = clientGateway;
	}

	
	public Vector<Contract> getData() throws Exception {
		connect();
		return rtn;
	}
	
	public TreeMap getMultipleData() throws Exception {
		connectMultiple();
		return datamulti;
	}
	
	/**
	 * Dates ascend because of the TreeMap; the set is empty until a fetch has run.
	 */
	public Set getUniqueDates() {
		return uniqueDates.keySet();
	}
	
	/**
	 * Builds one HistoricalDataRequest whose securities and fields depend on mode, then reads
	 * events until RESPONSE or TIMEOUT, adding to rtn and uniqueDates.
	 */
	private void connect() throws Exception {
		String serverHost = "localhost";
		int serverPort = 8194;
		SessionOptions sessionOptions = new SessionOptions();
		sessionOptions.setServerHost(serverHost);
		sessionOptions.setServerPort(serverPort);
		Session session = new Session(sessionOptions);
		if (!session.start()) {
			throw new Exception("Failed to start Bloomberg Session");
		}
		if (!session.openService("//blp/refdata")) {
			throw new Exception("Failed to open //blp/refdata");
		}
		Service service = session.getService("//blp/refdata");
		Request request = service.createRequest("HistoricalDataRequest");
		Element securities;
		Element fields_E;
		if (mode==0) {
			//Add securities to request	
			securities = request.getElement("securities");
			for (Iterator iter = contracts.iterator(); iter.hasNext();) {
				String code = (String) iter.next();
				securities.appendValue(code + marketsector);		
			}
			// Mode 0 requests only the single field, upper-cased as Bloomberg field mnemonics are
			// matched here.
			request.getElement("fields").appendValue(fieldname.toUpperCase());
		} else if (mode == MULTIPLE_CONTRACT_N_FIELDS) {
			//Add securities to request	
			securities = request.getElement("securities");
			for (Iterator iter = contracts.iterator(); iter.hasNext();) {
				String code = (String) iter.next();
				securities.appendValue(code + marketsector);		
			}
			//Add fields to request
			fields_E = request.getElement("fields");
			for (Iterator iter = vfieldname.iterator(); iter.hasNext(); ) {
				fields_E.appendValue(((String) iter.next()).toUpperCase());
			}
		} else {
			securities = request.getElement("securities");
			securities.appendValue(scontracts + marketsector);
			fields_E = request.getElement("fields");
			for (Iterator iter = vfieldname.iterator(); iter.hasNext(); ) {
				fields_E.appendValue(((String) iter.next()).toUpperCase());
			}
		}
		
		// Daily points with actual (non-calendar-adjusted) periodicity over startdate to enddate,
		// in whatever date format the caller passed.
		request.set("periodicityAdjustment", "ACTUAL");
		request.set("periodicitySelection", "DAILY");
		request.set("startDate", startdate);
		request.set("endDate", enddate);
		request.set("returnEids", true);
		session.sendRequest(request, null);
		
		boolean isTimeOut = false;
		String msgTimedOut = "Bloomberg API throws timed out exception.....";
		
		while (true) {
			Event event = session.nextEvent();
			MessageIterator iter = event.messageIterator();
            while (iter.hasNext()) {
                Message message = iter.next();
                if (event.eventType() == Event.EventType.RESPONSE
                        || event.eventType() == Event.EventType.PARTIAL_RESPONSE) {
                    // Progress messages go to the client gateway once per response message, before
                    // its data is parsed.
                    clientGateway.setMessageClientServe("Connecting bloomberg");
                    Element securityData = message.getElement("securityData");
                    String code = securityData.getElementAsString("security");
                    clientGateway.setMessageClientServe("Processing field or security " + code);
                    Element fieldData = securityData.getElement("fieldData");
                    int noData = fieldData.numValues();
                    for(int j = 0; j < noData ; j++){
                        Element fieldData2 = fieldData.getValueAsElement(j);
                        // In mode 0 a missing field value is not caught, so getElementAsFloat64's
                        // exception leaves connect.
                        if (mode == 0) {
	                        Contract c = new Contract();
		                    c.setCdate(fieldData2.getElementAsDate("date").calendar().getTime());
		                    // E.g. "CL1 Comdty" with marketsector " Comdty" becomes "CL1";
		                    // replaceAll treats the sector as a regular expression.
		                    c.setName(code.replaceAll(marketsector, "").trim());
		                    c.setValue(fieldData2.getElementAsFloat64(fieldname.toUpperCase()));
		                    rtn.add(c);
		                    clientGateway.setMessageClientServe("Processing bloomberg data");
		                    uniqueDates.put(c.getCdate(), "");
                    	} else {
                    		Iterator i = vfieldname.iterator();
	                        while (i.hasNext()) {
	                        	Contract c = new Contract();
			                    c.setCdate(fieldData2.getElementAsDate("date").calendar().getTime());
	                            String curCon = code.replaceAll(marketsector, "");
			                    c.setName(((String) i.next())); // the field name is used as name
		                        try {
      		                      c.setValue(fieldData2.getElementAsFloat64(c.getName().toUpperCase()));
                      		      rtn.add(c);
		                        } catch (NotFoundException nfe) {}
		                    	uniqueDates.put(c.getCdate(), "");
	                        }
                    	}
                   }
                }
            }
            // TIMEOUT is remembered instead of thrown at once so the session can be stopped first.
            if (event.eventType() == Event.EventType.RESPONSE)
                break;
            else if (event.eventType() == Event.EventType.TIMEOUT) {
                isTimeOut = true;
                break;
            }
        }
        // The session is stopped before the timeout exception is thrown.
        session.stop();
        if (isTimeOut) {
			throw new Exception(msgTimedOut);
		}
	}
	
	/**
	 * Synchronized on this object only; the cache entry it checks lives in the static cache shared
	 * by all instances.
	 */
	private synchronized void connectMultiple() throws Exception {
		String serverHost = "localhost";
		int serverPort = 8194;
		SessionOptions sessionOptions = new SessionOptions();
		sessionOptions.setServerHost(serverHost);
		sessionOptions.setServerPort(serverPort);
		Session session = new Session(sessionOptions);
		if (!session.start()) {
			throw new Exception("Failed to start Bloomberg Session");
		}
		if (!session.openService("//blp/refdata")) {
			throw new Exception("Failed to open //blp/refdata");
		}
		Service service = session.getService("//blp/refdata");
		Request request = service.createRequest("HistoricalDataRequest");
		Element securities;
		Element fields_E;
		
		//Add securities to request	
		securities = request.getElement("securities");
		for (Iterator iter = contracts.iterator(); iter.hasNext();) {
			String code = (String) iter.next();
			securities.appendValue(code + marketsector);		
		}
		//Add fields to request
		fields_E = request.getElement("fields");
		for (Iterator iter = vfieldname.iterator(); iter.hasNext(); ) {
			fields_E.appendValue(((String) iter.next()).toUpperCase());
		}
	
		request.set("periodicityAdjustment", "ACTUAL");
		request.set("periodicitySelection", "DAILY");
		request.set("startDate", startdate);
		request.set("endDate", enddate);
		request.set("returnEids", true);
		session.sendRequest(request, null);
		
		String msgTimedOut = null;
		
		// default timeout for bloomberg reading data is 20 mins
		IElementAttributes attr = getCache().getDefaultElementAttributes();
		// Value is in seconds; 1200 s is the 20 minutes used when the config key is missing or not
		// an integer.
		long timeout = 1200;
		
		try {
			timeout = Integer.parseInt(Config.getString("bloomberg.timeout.seconds"));
		} catch (Exception e) {
			// keep the default timeout
		}
		// The lifetime is set on the attributes object passed to put below, so the entry expires
		// after timeout seconds.
		attr.setMaxLifeSeconds(timeout);
		
		// the cache entry expires after the timeout and marks the download as overdue
		if (getCache().get("connectMultiple") != null) {
			getCache().remove("connectMultiple");
		}
		// Any earlier entry is removed first so the deadline restarts from this request.
		getCache().put("connectMultiple", "locked", attr);
		
		while (true) {
			Event event = session.nextEvent();
			MessageIterator iter = event.messageIterator();
            while (iter.hasNext()) {
                Message message = iter.next();
                if (event.eventType() == Event.EventType.RESPONSE
                        || event.eventType() == Event.EventType.PARTIAL_RESPONSE) {
                    clientGateway.setMessageClientServe("Connecting bloomberg");
                    Element securityData = message.getElement("securityData");
                    String code = securityData.getElementAsString("security");
                    clientGateway.setMessageClientServe("Processing field or security " + code);
                    Element fieldData = securityData.getElement("fieldData");
                    int noData = fieldData.numValues();
                    for(int j = 0; j < noData ; j++){
                        Element fieldData2 = fieldData.getValueAsElement(j);
                        
                		Iterator i = vfieldname.iterator();
                        while (i.hasNext()) {
                        	Contract c = new Contract();
		                    c.setCdate(fieldData2.getElementAsDate("date").calendar().getTime());
		                    c.setName(code.replaceAll(marketsector, "").trim());
                        	String fieldname = (String) i.next();
                        	
	                        try {
   		                      c.setValue(fieldData2.getElementAsFloat64(fieldname.toUpperCase()));
        	        		 	
                      		  Vector field;
	                      	  // Contracts are grouped per field; each vector holds the values of
	                      	  // every security in arrival order.
	                      	  if (datamulti.get(fieldname) != null) {
	                      	  	field = (Vector) datamulti.get(fieldname);
    	                  	  } else {
        	              	  	field = new Vector();
            	          	  	datamulti.put(fieldname, field);
						  	  } 
							  field.add(c);
							  uniqueDates.put(c.getCdate(), "");
        	              } catch (NotFoundException nfe) {}
		                  // The date is recorded whether or not the field had a value for it.
		                  uniqueDates.put(c.getCdate(), "");
					   }
                   }
                }
            }
            if (event.eventType() == Event.EventType.RESPONSE)
                break;
            else if (event.eventType() == Event.EventType.TIMEOUT) {
                msgTimedOut = "Bloomberg API throws timed out exception.....";
                break;
            }
			// Checked only after nextEvent returns, so an expired deadline is noticed at the next
			// event, not at the exact moment.
			if (getCache().get("connectMultiple") == null) { // timeout
				msgTimedOut = "Downloading terminated, beacause bloomberg download takes longer than " + timeout + " minutes";
				break;
			}
        }
        // The session is stopped before either timeout message is thrown.
        session.stop();
        if (msgTimedOut != null) {
			throw new Exception(msgTimedOut);
		}
	}
	
	/**
	 * First call configures the cache manager with a default region and composite attributes, then
	 * every call returns the same bloombergTimeout region.
	 */
	private static JCS getCache() throws Exception{
	    if(cache==null){
	        CompositeCacheManager ccm = CompositeCacheManager.getUnconfiguredInstance();
		    Properties props = new Properties();
		    props.put("jcs.default", "DC");
		    props.put("jcs.default.cacheattributes" ,
					"org.apache.jcs.engine.CompositeCacheAttributes" );
		    ccm.configure(props);

		    cache = JCS.getInstance("bloombergTimeout" );
		}
	    return cache;
	}
}
