/*
 * Exchanges market-data requests through SMB shared folders and stores the results. start() writes
 * a query XML named by the current timestamp, then polls the response folder until a matching
 * response file appears. A data response is parsed into ticker, field and contract objects, and
 * each field's series is saved to its own table. A StatusCheck timer task compares the status file
 * at each check; if that file is missing or unchanged, the task writes a timeout response, which
 * start() reads as a failure and throws. startdate and enddate must be set before start() is
 * called.
 */
package com.fe.rhino;

import com.fe.Config;
import com.fe.ValueObject;
import com.fe.client.ClientErrorMgmt;
import com.fe.data.Contract;
import com.fe.db.ContractDB;
import com.fe.db.SuperDB;
import com.fe.migrate.historical.HistoricalMarketData;
import com.fe.scheduler.StackFrame;
import com.fe.xml.XMLRtrsContracts;
import com.fe.xml.XMLRtrsFields;
import com.fe.xml.XMLRtrsTickers;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.jfree.util.Log;

public class RtrsDownload extends DatabaseSelector
{
   private StackFrame stackframe = null;
   private String xmlfilename = null;
   private Calendar startdate, enddate;
   private Vector fields = new Vector(), tickers = new Vector();
   /**
    * Status file text from the previous StatusCheck run. It stays null until the first successful
    * read, so the first read can never count as unchanged.
    */
   private String statuscontent = null;

   public RtrsDownload(StackFrame stackframe)
   {
      this.stackframe = stackframe;
   }

	public Calendar getStartdate() { return startdate; }
	public void setStartdate(Calendar startdate) { this.startdate = startdate; }
	public Calendar getEnddate() { return enddate; }
	public void setEnddate(Calendar enddate) { this.enddate = enddate; }
   public Vector getFields() { return fields; }
   public Vector getTickers() { return tickers; }
	public void addTicker(String ticker) { tickers.add(ticker); }
	public void addField(String field) { fields.add(field); }
   
   /**
    * Blocks the caller until a response file exists. The request and response files share the
    * timestamp name, so two calls in the same second would use the same files.
    */
   public void start() throws Exception
   {
    	String reqfolder = Config.getString("rtrs_download_xml_reqfolder");
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
      xmlfilename = sdf.format(new Date());
      SmbFile reqfn = new SmbFile(reqfolder + xmlfilename + "_query.xml");
      SmbFileOutputStream fos = new SmbFileOutputStream(reqfn);
   	fos.write(generateRequestXML().getBytes());
   	fos.close();
      
      boolean finished = false;
      Timer timer = new Timer();
      // The first check runs after one minute and then once a minute, so a query has at least a
      // minute before a missing status file makes it time out.
      timer.scheduleAtFixedRate(new StatusCheck(this), 60000, 60000);

      // wait until the response file (or a timeout response) appears
      while (!finished)
   	{
      	String resfolder = Config.getString("rtrs_download_xml_resfolder");
         SmbFile finalfn = new SmbFile(resfolder + xmlfilename + "_response.xml");
         if (finalfn.isFile() && finalfn.canWrite())
         {
			   Vector result = parseXML(new SmbFileInputStream(finalfn));
			   // A response with a "response" root but no ticker elements gives an empty Vector,
			   // as the timeout file does, so the same file is read again for a status element. If
			   // there is no status either, the loop still ends and nothing is saved or thrown.
			   if (result == null || (result != null && result.size() == 0))
			   {
				   Vector status = parseErrorXML(new SmbFileInputStream(finalfn));
				   if (status.size() > 0)
				   {
					   ValueObject vo = (ValueObject) status.get(0);
					   stackframe.setTasklog("Status:" + vo.getKey() + " Msg:" + vo.getValue());
					   if (vo.getKey().equalsIgnoreCase("failed")) {}
					   // The timer is cancelled here because the throw skips the cancel after the
					   // loop.
					   timer.cancel();
					   throw new Exception(vo.getValue());
				   }
			   }
   			else
   			{
   				move2Database(result);
   			}
   			finished = true;
   		}
   		
   		// The sleep runs even on the pass that sets finished, and an interrupt is ignored rather
   		// than ending the wait.
   		try { Thread.sleep(500); } catch (InterruptedException e) { }
   	}
   	
      timer.cancel();
   }
   
   /**
    * Saves one table per ticker and field pair. A contract that fails to parse is logged and
    * skipped, and a field that fails to save is logged and left out of the task log, so one bad
    * entry never stops the rest.
    */
   private void move2Database(Vector result)
   {
      String tasklog = "";
		Iterator it = result.iterator();

		while (it.hasNext()) 
		{
			XMLRtrsTickers xmlrsticker = (XMLRtrsTickers) it.next();
			
			Iterator it2 = xmlrsticker.getFields().iterator();
			while (it2.hasNext())
			{
				XMLRtrsFields xmlrsfields = (XMLRtrsFields) it2.next();
				Vector contracts = new Vector();
 
    			Iterator it3 = xmlrsfields.getContracts().iterator();
    			while (it3.hasNext())
    			{
    				XMLRtrsContracts xmlrscontracts = (XMLRtrsContracts) it3.next();
					try {
						Contract c = new Contract();
						c.setValue(Double.parseDouble(xmlrscontracts.getVal()));
						// Dates arrive as month/day/year with no zero padding; values go through
						// Double.parseDouble, so a value such as "12.5" is accepted.
						c.setCdate(new SimpleDateFormat("M/d/yyyy").parse(xmlrscontracts.getCdate()));
						c.setName(xmlrsticker.getName()); 
						contracts.add(c);
					} catch (Exception e) 
					{ 
						Log.error("Error while parsing data:" + xmlrscontracts + " error:" + e.getMessage()); 
					}
    			}
				
				String fieldname = xmlrsfields.getName();
				// The table name is the resolved ticker name and the resolved field name joined by
				// an underscore.
				String tablename = HistoricalMarketData.resolvedColName(xmlrsticker.getName()) + "_"
					+ HistoricalMarketData.resolvedColName(fieldname);
				
				try {
					// Each field opens and closes its own connection on the inherited db.
					ContractDB cdb = new SuperDB().getContractDB(tablename, db);
					cdb.connectDB(db);
					cdb.updateMasterTable(cdb.connection(), xmlrsticker.getName(), fieldname);
					cdb.createTable(cdb.connection(), 8);
					cdb.updateRecords(cdb.connection(), contracts); 
					cdb.closeDB();

	      		tasklog += "Ticker:" + xmlrsticker.getName() + " # of Records:" + contracts.size() + " Field:" + fieldname + "\n";
				} catch (Exception e) { Log.error("Error while saving data error:" + e.getMessage()); }
			}
		} 
   
      // The task log is only replaced when at least one field was saved.
      if (stackframe != null && tasklog != null && !tasklog.equals("")) stackframe.setTasklog(tasklog);
   }
   	
   /**
    * Dates are written as year/month/day without padding. Empty field or ticker lists still
    * produce empty fields and tickers elements.
    */
   private String generateRequestXML()
   {
      String xml = "";
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d");
      
      xml += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
      xml += "<request>";
      xml += "<startdate>" + sdf.format(startdate.getTime()) + "</startdate>" +
      	"<enddate>" + sdf.format(enddate.getTime()) + "</enddate>";
      xml += "<fields>";
      Iterator it = fields.iterator();
      while (it.hasNext()) xml += "<field>" + escapeXml(it.next()) + "</field>";
      xml += "</fields>";
      xml += "<tickers>";
      it = tickers.iterator();
      while (it.hasNext()) xml += "<ticker>" + escapeXml(it.next()) + "</ticker>";
      xml += "</tickers>";
      xml += "</request>";
      return xml;
   }

   private static String escapeXml(Object value)
   {
      String s = String.valueOf(value);
      // The ampersand is replaced first, so entities added by the later replacements are not
      // escaped again. For example, "A&B<" becomes "A&amp;B&lt;".
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
      	.replace("\"", "&quot;").replace("'", "&apos;");
   }

   // keeps response files from pulling in external entities
   private static void disableExternalEntities(Digester d) throws Exception
   {
      d.setFeature("http://xml.org/sax/features/external-general-entities", false);
      d.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
   }
   
   /**
    * The root "response" element becomes the Vector that is returned, and each ticker is added to
    * it. Fields go into their ticker through addField, and each set element becomes a contract
    * filled from its cdate and val child text through addContract.
    */
   private Vector parseXML(java.io.InputStream is) throws Exception
   {
      Digester d = new Digester();
      d.setValidating(false);
      disableExternalEntities(d);

      d.addObjectCreate("response", Vector.class);
      d.addSetProperties("response");

	   d.addObjectCreate("response/ticker", XMLRtrsTickers.class);
	   d.addSetProperties("response/ticker");
	   d.addSetNext("response/ticker", "add", "com.fe.xml.XMLRtrsTickers");

		d.addObjectCreate("response/ticker/field", XMLRtrsFields.class);
		d.addSetProperties("response/ticker/field");
		d.addSetNext("response/ticker/field", "addField", "com.fe.xml.XMLRtrsFields");

		d.addObjectCreate("response/ticker/field/set", XMLRtrsContracts.class);
		d.addBeanPropertySetter("response/ticker/field/set/cdate");
   	d.addBeanPropertySetter("response/ticker/field/set/val");
		d.addSetNext("response/ticker/field/set", "addContract");
		
      return (Vector) d.parse(is);
   }

   /**
    * Reads the same response file as status entries: each status element becomes a ValueObject
    * whose key is the code attribute and whose value is the message attribute.
    */
   private Vector parseErrorXML(java.io.InputStream is) throws Exception
   {
      Digester d = new Digester();
      d.setValidating(false);
      disableExternalEntities(d);
      d.addObjectCreate("response", Vector.class);
      d.addSetProperties("response");
		d.addObjectCreate("response/status", ValueObject.class);
		d.addSetProperties("response/status", "code", "key");
		d.addSetProperties("response/status", "message", "value");
		d.addSetNext("response/status", "add", "com.fe.ValueObject");
      
      return (Vector) d.parse(is);
   }
   
   
   /**
    * Runs on the Timer's own thread and works on the enclosing download's file name and last
    * status text.
    */
   class StatusCheck extends TimerTask
   {
   	private RtrsDownload rd;
   	private String taskid;
      Logger log = Logger.getLogger(StatusCheck.class);
      public StatusCheck(RtrsDownload rd)
      {
         this.rd = rd;
      }

	   private String generateStatusTimeoutXML()
	   {
	      String xml = "";
	      
	      xml += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	      xml += "<response>";
	      // The "failed" code and this message are what start() logs and throws once it reads this
	      // file.
	      xml += "<status code=\"failed\" message=\"No Response from XL Add-in, Timeout\"></status>";
	      xml += "</response>";
	      return xml;
	   }

		public void run() 
		{
			try
			{
	   		StringBuffer sb = null;
	   		boolean notfound = false;
		   	try 
		   	{
		  		// Any SmbException while opening or reading the status file counts as "not found".
		  		String statusfolder = Config.getString("rtrs_download_xml_statusfolder");
		      SmbFile statusfn = new SmbFile(statusfolder + rd.xmlfilename + "_status.xml");
				SmbFileInputStream is = new SmbFileInputStream(statusfn);
	         BufferedReader in = new BufferedReader(new InputStreamReader(is));
				String line;
			   sb = new StringBuffer();
				while ((line = in.readLine()) != null) sb.append(line);
		   	} catch (SmbException e) { notfound = true; }

		   	// no status file or unchanged status: write a timeout response and drop the query
		   	if (notfound || 
		   		 (
		   		 	 sb != null &&
		   		 	 rd.statuscontent != null && 
		   		 	 rd.statuscontent.equals(sb.toString())
		   		 )
		   	   )
		   	{
				   String resfolder = Config.getString("rtrs_download_xml_resfolder");
			      SmbFile finalfn = new SmbFile(resfolder + rd.xmlfilename + "_response.xml");
			   	// Writing the response file is what ends the wait in start(), which then treats
			   	// the file as an error.
			   	SmbFileOutputStream fos = new SmbFileOutputStream(finalfn);
			   	fos.write(generateStatusTimeoutXML().getBytes());
			   	fos.close();
					String reqfolder = Config.getString("rtrs_download_xml_reqfolder");
					SmbFile reqfn = new SmbFile(reqfolder + rd.xmlfilename + "_query.xml");
					// The query file is deleted so that it is not processed after the timeout.
					reqfn.delete();
		   	}
		   	// kept to tell at the next check whether the status moved on
		   	else rd.statuscontent = sb.toString();
			} catch (Exception e) 
			{
         	// Errors are logged and reported, and the timer keeps running, so the next check tries
         	// again.
         	log.error("Error:" + e.getMessage());            
               ClientErrorMgmt.reportError(e, null);
			}
		}
		
	}
}
