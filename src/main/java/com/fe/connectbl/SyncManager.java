/*
 * Pulls recent daily Bloomberg history for commodities described in XML mapping files and stores
 * it in database tables, one per commodity and field. start computes a window from lastndays ago
 * to today, and sync loads either every file listed in the scheduled-job mapping or the single
 * file given to setFilename. For each commodity field it makes sure the table exists, fetches that
 * one field for the commodity's tickers through ConnectBloomberg in single-field mode, and writes
 * the Contracts with updateRecords. After a successful sync, start records the last sync time
 * unless setUpdatesyncdate turned that off; both setters must be called before start.
 */
package com.fe.connectbl;

import com.fe.client.MigrationMgmt;
import com.fe.db.ContractDB;
import com.fe.db.SuperDB;
import com.fe.db.UtilDB;
import com.fe.migrate.historical.HistoricalMarketData;
import com.fe.xml.XMLCommodity;
import com.fe.xml.XMLFields;
import com.fe.xml.XMLScheduledJob;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.digester.Digester;

public class SyncManager {

	/**
	 * Number of calendar days before today where the sync window begins.
	 */
	private int lastndays;
	private MigrationMgmt clientGateway;
	/**
	 * Path of the scheduled-job mapping; its parent directory is also where per-commodity mapping
	 * files are looked up.
	 */
	private String mappingfile;
	private String db;
	/**
	 * Null means every file listed in the scheduled-job mapping is synced.
	 */
	private String filename = null;
	
	private boolean updatesyncdate = true;
	
	public SyncManager(int lastndays, MigrationMgmt clientGateway, String mappingfile, String db) {
		this.lastndays = lastndays;
		this.clientGateway = clientGateway;
		this.mappingfile = mappingfile;
		this.db = db;
	}
	
	/**
	 * Set this if you want to sync only one file
	 * If this is not set, all filename listed in schedule job will be synced
	 * @param filename filename for synchronization
	 */
	public void setFilename(String filename) {
		this.filename = filename; 
	}
	
	/**
	 * By default, we will set the last sync date
	 * @param updatesyncdate update table to keep last sync date to server
	 */
	public void setUpdatesyncdate(boolean updatesyncdate) {
		this.updatesyncdate = updatesyncdate;
	}
	
	/**
	 * With lastndays 7, start is seven calendar days before today and end is today, both formatted
	 * as yyyyMMdd; if sync throws, the last sync date is not updated.
	 */
	public void start() throws Exception {
		//First we need to consider when we sync
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -lastndays);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String start = sdf.format(cal.getTime());
		String end = sdf.format(new Date());
		sync(start, end);
		
		if (updatesyncdate) {
			// lastly we update the last sync date to server
			UtilDB udb = new SuperDB().getUtilDB(db);
			udb.connectDB(db);
			udb.LastSyncUpdate(udb.connection());
			udb.closeDB();
		}
	}
	
	/**
	 * Produces a Vector of XMLCommodity: XML attributes become bean properties, ticker text goes
	 * to setContracts, and each field element becomes an XMLFields added with addFields.
	 */
	private Vector getMapping(String filename) throws Exception {
		Digester digester = new Digester();
		digester.setValidating(false);
		
		//start define path that we want to parse
		digester.addObjectCreate("mapping", "java.util.Vector");
		digester.addSetProperties("mapping");
		
		digester.addObjectCreate("mapping/commodity", "com.fe.xml.XMLCommodity");
		digester.addSetProperties("mapping/commodity");
		digester.addCallMethod("mapping/commodity/ticker", "setContracts", 0);
		digester.addSetNext("mapping/commodity", "add", "com.fe.xml.XMLCommodity");
		
		digester.addObjectCreate("mapping/commodity/field", "com.fe.xml.XMLFields");
		digester.addSetProperties("mapping/commodity/field");
		digester.addSetNext("mapping/commodity/field", "addFields", "com.fe.xml.XMLFields");
		
		File fmapping = new File(mappingfile);
		// E.g. mappingfile "conf/jobs.xml" and filename "oil.xml" resolve to "conf/oil.xml".
		String fname = fmapping.getParent() + File.separator + filename;
		return (Vector) digester.parse(new File(fname));
	}
	
	/**
	 * Returns the ticker list of the last field processed, or null when the mappings hold no
	 * fields.
	 */
	private List sync(String start, String end) throws Exception {
		Vector map = new Vector();
		
		if (filename == null) {
			Vector jobs = XMLScheduledJob.getSchedulerMapping(mappingfile);
		
			for (Iterator iter = jobs.iterator(); iter.hasNext();){
				XMLScheduledJob job = (XMLScheduledJob) iter.next();
				map.addAll(getMapping(job.getFilename()));
			}
		} else {
			map.addAll(getMapping(filename));
		}

		List contracts = null; 
		for (Iterator iter = map.iterator(); iter.hasNext();) {
			XMLCommodity commodity = (XMLCommodity) iter.next();
			Vector fields = commodity.getFields();
			for (Iterator jter = fields.iterator(); jter.hasNext();) {
				XMLFields field = (XMLFields) jter.next();
				// Table name joins the resolved commodity name and the resolved SQL Server column
				// name with an underscore.
				String tablename = HistoricalMarketData.resolvedColName(commodity.getName()) + "_" + HistoricalMarketData.resolvedColName(field.getSqlserver());
				ContractDB cbd = new SuperDB().getContractDB(tablename, db);
				cbd.connectDB(db);
			
				// A successful read means the table exists; the titles read are not kept and
				// contracts starts empty.
				try {
				   cbd.getContractTitles(cbd.connection());
				   contracts = new Vector();
				} catch (Exception e) {
					clientGateway.setMessageClientServe("Importing first time! creating necessary tables");
					contracts = new Vector();
					try {
						cbd.updateMasterTable(cbd.connection(), commodity.getName(), 
								field.getSqlserver());
						cbd.createTable(cbd.connection(), java.sql.Types.DOUBLE);
					} catch (Exception e2) {
						throw e;
					}
				}

				// Tickers are added once each, keeping their first-seen order.
				List tickers = commodity.getContractsAsList();
				for (Iterator titer = tickers.iterator(); titer.hasNext();) {
					String s = (String) titer.next();
					if (!contracts.contains(s)) {
						contracts.add(s);
					}
				}
				
				// Single-field constructor: the commodity's market sector is appended to every
				// ticker.
				ConnectBloomberg bloomberg = new ConnectBloomberg(contracts, 
						start, 
						end, 
						field.getBloomberg(),
						commodity.getBloombergmarketsector(),clientGateway);

				Vector data = bloomberg.getData();

				clientGateway.setMessageClientServe("Data being sent to SQL Server");
				cbd.updateRecords(cbd.connection(), data);
								
				cbd.closeDB();
			}
		}
		return contracts;
	}

}
