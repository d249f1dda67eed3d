package com.fe.lucene;

import com.fe.Config;
import com.fe.db.FlexiFieldDB;
import com.fe.db.ReferenceDB;
import com.fe.db.SchedulerDB;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Gives the token collector of an index kind: the code that reads one record of that kind from the
 * database (named by db_bbsync_name) and adds its texts to a TickerIndexRecord.
 */
public class TokenCollectorFactory {

	private static Logger log = Logger.getLogger(TokenCollectorFactory.class);

	/**
	 * Reads the texts of one record.
	 */
	public interface TokenCollector {
		/**
		 * Adds the texts of the record named by record.getKey() to the record.
		 *
		 * @return false when the record no longer exists in the database
		 */
		boolean collect(TickerIndexRecord record) throws Exception;
	}

	/**
	 * @param record its tablename is one of the LuceneCrawler.INDEX_* constants
	 * @return the collector for the record's kind; null for an unknown kind, or when searching is
	 *         off because lucene_index_folder is not set
	 */
	public static TokenCollector getTokenCollector(TickerIndexRecord record) {
		String root = Config.getString("lucene_index_folder");
		if (record == null || record.getTablename() == null || root == null || root.equals("")) {
			return null;
		}
		String kind = record.getTablename();
		if (kind.equals(LuceneCrawler.INDEX_TABLE_SECURITY)) {
			return new SecurityCollector();
		}
		if (kind.equals(LuceneCrawler.INDEX_TABLE_CONTRACT)) {
			return new ContractCollector();
		}
		if (kind.equals(LuceneCrawler.INDEX_TABLE_COMMODITY)) {
			return new CommodityCollector();
		}
		if (kind.equals(LuceneCrawler.INDEX_TABLE_FUNDAMENTAL_TICKR)) {
			return new FundamentalTickerCollector();
		}
		if (kind.equals(LuceneCrawler.INDEX_SCHEDULER)) {
			return new SchedulerCollector();
		}
		return null;
	}

	private static String getDBName() {
		return Config.getString("db_bbsync_name");
	}

	/**
	 * Adds every text value of the row.
	 */
	private static void addRow(TickerIndexRecord record, Map row) {
		if (row == null) {
			return;
		}
		for (Iterator it = row.values().iterator(); it.hasNext();) {
			Object value = it.next();
			if (value instanceof String) {
				record.addToken((String) value);
			}
		}
	}

	/**
	 * Adds label and value of the Bloomberg reference fields (friendly_name, value).
	 */
	private static void addBBFields(TickerIndexRecord record, Vector fields) {
		for (int i = 0; fields != null && i < fields.size(); i++) {
			Map field = (Map) fields.get(i);
			record.addToken(toText(field.get("friendly_name")));
			record.addToken(toText(field.get("value")));
		}
	}

	private static String toText(Object value) {
		return value == null ? null : value.toString();
	}

	/**
	 * Adds label and value of the user defined fields of the key in a flexi data table.
	 *
	 * @return true when the key has user defined fields
	 */
	private static boolean addFlexiFields(TickerIndexRecord record, String flexiTable) throws Exception {
		FlexiFieldDB fdb = FlexiFieldDB.getFlexiFieldDB();
		try {
			fdb.connectDB(getDBName());
			String keyColumn = getFlexiKeyColumn(fdb.connection(), flexiTable);
			if (keyColumn == null) {
				log.debug("addFlexiFields() no key column found in " + flexiTable);
				return false;
			}
			Vector<Map> rows = fdb.getFlexiFieldData4LuceneToken(flexiTable, keyColumn, record.getKey());
			for (Map row : rows) {
				record.addToken(toText(row.get("fieldlabel")));
				record.addToken(toText(row.get("val")));
			}
			return rows.size() > 0;
		} finally {
			fdb.closeDB();
		}
	}

	/**
	 * The key column of a flexi data table is named by the page that saves the data; it is the
	 * column other than flexi_field_id and val.
	 */
	private static String getFlexiKeyColumn(Connection con, String flexiTable) throws Exception {
		DatabaseMetaData meta = con.getMetaData();
		ResultSet rs = meta.getColumns(con.getCatalog(), null, flexiTable, null);
		String keyColumn = null;
		try {
			while (rs.next() && keyColumn == null) {
				String column = rs.getString("COLUMN_NAME");
				if (!column.equalsIgnoreCase("flexi_field_id") && !column.equalsIgnoreCase("val")
						&& !column.equalsIgnoreCase("id")) {
					keyColumn = column;
				}
			}
		} finally {
			rs.close();
		}
		return keyColumn;
	}

	/**
	 * security_info row, its Bloomberg fields and security_flexi_data.
	 */
	private static class SecurityCollector implements TokenCollector {
		public boolean collect(TickerIndexRecord record) throws Exception {
			ReferenceDB rdb = ReferenceDB.getReferenceDB();
			boolean found = false;
			try {
				rdb.connectDB(getDBName());
				Map info = rdb.getSecurityInfo(record.getKey());
				Vector fields = rdb.getSecurityBBInfo(record.getKey());
				addRow(record, info);
				addBBFields(record, fields);
				found = info != null || fields.size() > 0;
			} finally {
				rdb.closeDB();
			}
			return addFlexiFields(record, "security_flexi_data") || found;
		}
	}

	/**
	 * contract_info row and its Bloomberg fields.
	 */
	private static class ContractCollector implements TokenCollector {
		public boolean collect(TickerIndexRecord record) throws Exception {
			ReferenceDB rdb = ReferenceDB.getReferenceDB();
			try {
				rdb.connectDB(getDBName());
				Map info = rdb.getContractInfo(record.getKey());
				Vector fields = rdb.getContractBBInfo(record.getKey());
				addRow(record, info);
				addBBFields(record, fields);
				return info != null || fields.size() > 0;
			} finally {
				rdb.closeDB();
			}
		}
	}

	/**
	 * commodity_info row and commodity_flexi_data.
	 */
	private static class CommodityCollector implements TokenCollector {
		public boolean collect(TickerIndexRecord record) throws Exception {
			ReferenceDB rdb = ReferenceDB.getReferenceDB();
			boolean found = false;
			try {
				rdb.connectDB(getDBName());
				Map info = rdb.getCommodityInfo(record.getKey());
				addRow(record, info);
				found = info != null;
			} finally {
				rdb.closeDB();
			}
			return addFlexiFields(record, "commodity_flexi_data") || found;
		}
	}

	/**
	 * The ticker itself and fundamental_flexi_data; a ticker has no table of its own, so it is
	 * always kept.
	 */
	private static class FundamentalTickerCollector implements TokenCollector {
		public boolean collect(TickerIndexRecord record) throws Exception {
			addFlexiFields(record, "fundamental_flexi_data");
			return true;
		}
	}

	/**
	 * Scheduler task: name, folder, tags, task type and task data (script and form fields).
	 */
	private static class SchedulerCollector implements TokenCollector {
		public boolean collect(TickerIndexRecord record) throws Exception {
			int id = Integer.parseInt(record.getKey());
			SchedulerDB sdb = SchedulerDB.getSchedulerDB();
			try {
				sdb.connectDB(getDBName());
				Map task = sdb.getScheduler(id);
				addRow(record, task);
				return task != null;
			} finally {
				sdb.closeDB();
			}
		}
	}
}
