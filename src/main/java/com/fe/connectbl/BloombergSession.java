package com.fe.connectbl;

import com.bloomberglp.blpapi.Element;
import com.bloomberglp.blpapi.Event;
import com.bloomberglp.blpapi.Message;
import com.bloomberglp.blpapi.MessageIterator;
import com.bloomberglp.blpapi.Request;
import com.bloomberglp.blpapi.Service;
import com.bloomberglp.blpapi.Session;
import com.bloomberglp.blpapi.SessionOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Interface with Bloomberg using API
 */
public class BloombergSession {
	/**
	 * session, service and request stay null until open() runs, so every other method needs open()
	 * to have been called first.
	 */
	private Session session;
	private Service service;
	private Request request;
	private String currentMode = REQUEST_TYPE_HISTORICAL;
	private ArrayList fieldnames = new ArrayList(); 
	
	public static String REQUEST_TYPE_HISTORICAL = "HistoricalDataRequest";
	public static String REQUEST_TYPE_REFERENCE = "ReferenceDataRequest";
	
	/**
	 * One entry per date, security and field, as "date|security|field|value". It is cleared at the
	 * start of each fetchData, so it only ever holds the last fetch.
	 */
	private ArrayList<String> data = new ArrayList<String>();
	
	/**
	 * Open connection with Bloomberg
	 * @param mode choose request from BloombergSession.REQUEST_TYPE_HISTORICAL or BloombergSession.REQUEST_TYPE_REFERENCE
	 * @return session instance that is already opened
	 * @throws Exception throw any exception that is caused problem
	 */
	public Session open(String mode) throws Exception {
		// The mode string is passed as-is to createRequest as the request operation name.
		currentMode = mode;
		String serverHost = "localhost";
		int serverPort = 8194;
		SessionOptions sessionOptions = new SessionOptions();
		sessionOptions.setServerHost(serverHost);
		sessionOptions.setServerPort(serverPort);
		session = new Session(sessionOptions);
		if (!session.start()) {
			throw new Exception("Failed to start Bloomberg Session");
		}
		// The request can only be built after start() succeeds, because getRequest opens the
		// service on this session.
		request = getRequest(currentMode);
		// These three settings are applied whichever mode was chosen.
		request.set("periodicityAdjustment", "ACTUAL");
		request.set("periodicitySelection", "DAILY");
		request.set("returnEids", true);

		return session; 
	}
	
	/**
	 * Disconnect the session
	 * @throws Exception throw any exception that is caused problem
	 */
	public void close() throws Exception {
		session.stop();
	}
	
	/**
	 * Get request instance. For more information about request consult with Bloomberg API documentation
	 * @see com.bloomberglp.blpapi.Request
	 * @return request
	 */
	public Request getRequest() {
		return request;
	}
	
	/**
	 * Add securities separated by comma
	 * @param securities securities that are separated by comma
	 */
	public void addSecurities(String securities) {
		Element securities_E = request.getElement("securities");
		// StringTokenizer drops empty tokens, so "A,,B" adds two securities. Spaces around commas
		// stay part of the name.
		StringTokenizer tokens = new StringTokenizer(securities, ",");
		while (tokens.hasMoreTokens()) {
			securities_E.appendValue(tokens.nextToken());
		}
	}
	
	/**
	 * Add fields separated by coma
	 * @param fields fields separated by comma
	 */
	public void addFields(String fields) {
		Element fields_E = request.getElement("fields");
		StringTokenizer tokens = new StringTokenizer(fields, ",");
		while (tokens.hasMoreTokens()) {
			String nextToken = tokens.nextToken();
			fields_E.appendValue(nextToken);
			// Names are kept as given, and fetchData looks each one up in upper case. Calling
			// addFields again appends to both lists.
			fieldnames.add(nextToken);
		}
	}
	
	/**
	 * Set an attribute of the request
	 * @param name name of data
	 * @param value its value
	 */
	public void setRequestAttr(String name, String value) {
		request.set(name, value);
	}
	
	/**
	 * Fetch data from Bloomberg; stops silently when the API times out
	 * @param startdate start date of data fetch
	 * @param enddate end date of data fetch
	 * @throws Exception any exception that is caused by a problem occurring when fetching data from Bloomberg should be thrown as an Exception
	 */
	public void fetchData(String startdate, String enddate) throws Exception {
		// The request is reused, so securities and fields added earlier stay in it. Only the dates
		// are replaced on each call.
		request.set("startDate", startdate);
		request.set("endDate", enddate);
		
		// Submit the request
		session.sendRequest(request, null);
		
		Event event = null;
		data.clear();
		SimpleDateFormat sdate_f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Events are read until the final RESPONSE or a TIMEOUT. PARTIAL_RESPONSE events carry
		// data with more to follow. Other event types are drained without effect.
		do {
			event = session.nextEvent();
			MessageIterator iter = event.messageIterator();
			while (iter.hasNext()) {
				Message message = iter.next();
                if (event.eventType() == Event.EventType.RESPONSE
                        || event.eventType() == Event.EventType.PARTIAL_RESPONSE) {
                    Element securityData = message.getElement("securityData");
                    String sec = securityData.getElementAsString("security");
                    Element fieldData = securityData.getElement("fieldData");
                    int noData = fieldData.numValues();
                    for (int j = 0; j < noData ; j++){
                        Element fieldData2 = fieldData.getValueAsElement(j);
                        Iterator i = fieldnames.iterator();
                        while (i.hasNext()) {
	                        String fdname = (String) i.next();
	                        // One line per date per field. For example, 3 dates and 2 fields give
	                        // 6 lines for that security.
	                        String line = sdate_f.format(fieldData2.getElementAsDate("date").calendar().getTime())
	                        						+ "|" + sec + "|" + fdname + "|"
			    		                            + fieldData2.getElementAsString(fdname.toUpperCase());
	                        data.add(line);
                        }
                   }
                }
            }
            // A TIMEOUT ends the loop without an exception, so data may hold only part of the
            // response.
            if (event.eventType() == Event.EventType.RESPONSE)
                break;
            else if (event.eventType() == Event.EventType.TIMEOUT)
            	break;
        } while(true);
	}
	
	/**
	 * This returns the live list, and the next fetchData clears it.
	 */
	public ArrayList getDataAsArrayList() {
		return data;
	}
	
	public String[] getDataAsStrings() {
		String[] ret = new String[data.size()];
		for (int i=0; i<data.size(); i++) {
			ret[i] = data.get(i);
		}
		return ret;
	}
	
	public String getDataAsPlainString() {
		String ret = "";
		for (int i=0; i<data.size(); i++) {
			// Every line, including the last, ends with "\n". Empty data gives "".
			ret += data.get(i) + "\n";
		}
		return ret;
	}
	
	/**
	 * Create request from Bloomberg's service
	 * @param requestType historical or reference request
	 * @return request instance that is ready to accept more data, such as security, fields, etc.
	 * @throws Exception any exception when service is not ready
	 */
	private Request getRequest(String requestType) throws Exception {
		if (!session.openService("//blp/refdata")) {
			throw new Exception("Failed to open //blp/refdata");
		}
		service = session.getService("//blp/refdata");
		return service.createRequest(requestType);	
	}
}
