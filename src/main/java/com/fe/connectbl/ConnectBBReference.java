/*
 * Fetches current reference values for a list of securities from a Bloomberg API process on
 * localhost port 8194 and returns them as a sorted map from security code (market sector stripped)
 * to a sorted map of field name to string value. The constructor only stores its arguments, and
 * the vectors are read when getData runs. Each getData call opens its own session, sends one
 * ReferenceDataRequest naming every contract with the sector appended and every field upper-cased,
 * then drains events until the final RESPONSE. The session is stopped in a finally block once it
 * has started, even if the request or parsing throws.
 */
package com.fe.connectbl;

import com.bloomberglp.blpapi.Element;
import com.bloomberglp.blpapi.Event;
import com.bloomberglp.blpapi.Message;
import com.bloomberglp.blpapi.MessageIterator;
import com.bloomberglp.blpapi.Name;
import com.bloomberglp.blpapi.Request;
import com.bloomberglp.blpapi.Service;
import com.bloomberglp.blpapi.Session;
import com.bloomberglp.blpapi.SessionOptions;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class ConnectBBReference {
	
	/**
	 * Security codes without the market sector; each element is cast to String in getData, so any
	 * other element type fails there with a ClassCastException.
	 */
	private Vector contracts;
	private Vector fields;
	/**
	 * Appended after a space to each code, e.g. "ABC" and "Index" give "ABC Index"; the trim makes
	 * an empty sector leave just "ABC".
	 */
	private String marketsector;
	
	public ConnectBBReference(Vector contracts, Vector fields, String marketsector) {
		
		this.contracts = contracts;
		this.fields = fields;
		this.marketsector = marketsector;
		
	}
	
	/**
	 * Two returned securities that reduce to the same stripped name share one key, and the later
	 * one replaces the earlier.
	 */
	public Map getData() throws Exception {
		TreeMap map = new TreeMap();
		String serverHost = "localhost";
		int serverPort = 8194;
		SessionOptions sessionOptions = new SessionOptions();
		sessionOptions.setServerHost(serverHost);
		sessionOptions.setServerPort(serverPort);
		Session session = new Session(sessionOptions);
		// A start failure throws before the try block, so there is no session.stop call for it.
		if (!session.start()) {
			throw new Exception("Failed to start Bloomberg Session");
		}
		try {
			if (!session.openService("//blp/refdata")) {
				throw new Exception("Failed to open //blp/refdata");
			}
			Service service = session.getService("//blp/refdata");
			Request request = service.createRequest("ReferenceDataRequest");
		
			//Add securities to request
			Element securities = request.getElement("securities");
			for (Iterator iter = contracts.iterator(); iter.hasNext();) {
				String code = (String) iter.next();
				securities.appendValue((code + " " + marketsector).trim());		
			}
		
			//Add fields to request
			Element fields_E = request.getElement("fields");
			for (Iterator iter = this.fields.iterator(); iter.hasNext(); ) {
				String f = (String) iter.next();
				fields_E.appendValue(f.toUpperCase());
			}
		
			session.sendRequest(request, null);
		
			Event event = null;
			// PARTIAL_RESPONSE events carry part of the securities and the loop ends only on
			// RESPONSE; other event types are read and ignored, and with no TIMEOUT branch the
			// loop keeps waiting until RESPONSE arrives.
			do {
				event = session.nextEvent();
				MessageIterator iter = event.messageIterator();
                while (iter.hasNext()) {
                    Message message = iter.next();
                    if (event.eventType() == Event.EventType.RESPONSE
                            || event.eventType() == Event.EventType.PARTIAL_RESPONSE) {
                        Element securityDataArray = message.getElement(new Name("securityData"));
                        int noData = securityDataArray.numValues();
                        for (int j = 0; j < noData ; j++){
                            Element securityData = securityDataArray.getValueAsElement(j);
                            String name = securityData.getElementAsString(new Name("security"));
                            // replaceAll treats marketsector as a regular expression; trim drops the
                            // space before it. For example, "ABC Index" becomes "ABC".
                            name = name.replaceAll(marketsector, "").trim();
                            Element fieldData = securityData.getElement(new Name("fieldData"));
                            // Counts only the fields present for this security, so the inner map
                            // can hold fewer keys than were requested.
                            int noFields = fieldData.numElements();
                            TreeMap values = new TreeMap();
                            for (int l = 0; l < noFields; ++l) {
			                     // A field that cannot be read as a string is logged and skipped,
			                     // and the remaining fields of the security are still stored.
			                     try {
			                         Element e = fieldData.getElement(l);
				                     values.put(e.name().toString(), e.getValueAsString());
			                     }
			                     catch (Exception e) { 
				                     e.printStackTrace();
			                     }
		                    }
                            map.put(name, values);
                       }
                    }
                }
                if (event.eventType() == Event.EventType.RESPONSE)
                    break;
            } while(true);
		} finally {
			session.stop();
		}
		return map;
	}
	
}
