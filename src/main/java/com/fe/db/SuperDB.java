/*
 * Opens JDBC connections to SQL Server or MariaDB for a named database, either directly through
 * DriverManager or from a BoneCP pool kept per database name. Each newly opened instance joins a
 * shared static list together with its open time and a filtered call stack, so killConnections can
 * close old ones and the status methods can report them. Static counters add up the time spent in
 * connectDB. The factory methods pick the SQL Server or the MySQL/MariaDB subclass of each
 * accessor from per-database driver settings or the global db_type. connectDB must run before
 * connection(), setReadOnly or isReadOnly.
 */
package com.fe.db;

import com.fe.Config;
import com.fe.db.mariadb.BBSyncDBMariaDB;
import com.fe.db.mariadb.ConstructQueryDBMariaDB;
import com.fe.db.mariadb.DBManagerDBMariaDB;
import com.fe.db.mariadb.FlexiFieldDBMariaDB;
import com.fe.db.mariadb.IExecDBMariaDB;
import com.fe.db.mariadb.InfrastructureDBMariaDB;
import com.fe.db.mariadb.RFunctionDBMariaDB;
import com.fe.db.mariadb.ReferenceDBMariaDB;
import com.fe.db.mariadb.SchedulerDBMariaDB;
import com.fe.db.mariadb.TradeDBMariaDB;
import com.fe.db.mysql.ContractDBMySql;
import com.fe.db.mysql.UtilDBMySql;
import com.fe.db.mysql.WeatherNewDBMySql;
import com.fe.db.mysql.WikiDBMySql;
import com.fe.db.sqlserver.BBSyncDBSQL;
import com.fe.db.sqlserver.ConstructQueryDBSQL;
import com.fe.db.sqlserver.ContractDBSQL;
import com.fe.db.sqlserver.DBManagerDBSQL;
import com.fe.db.sqlserver.FlexiFieldDBSQL;
import com.fe.db.sqlserver.IExecDBSQL;
import com.fe.db.sqlserver.InfrastructureDBSQL;
import com.fe.db.sqlserver.RFunctionDBSQL;
import com.fe.db.sqlserver.ReferenceDBSQL;
import com.fe.db.sqlserver.SchedulerDBSQL;
import com.fe.db.sqlserver.TradeDBSQL;
import com.fe.db.sqlserver.UtilDBSQL;
import com.jolbox.bonecp.BoneCP;
import com.jolbox.bonecp.BoneCPConfig;
import com.jolbox.bonecp.Statistics;

import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.jcs.JCS;
import org.apache.jcs.engine.behavior.IElementAttributes;
import org.apache.log4j.Logger;

public class SuperDB {
	/**
	 * When true, connectDB leases connections from the per-database BoneCP pools; when false, it
	 * opens them with DriverManager.
	 */
	public static boolean CONNECTION_POOL_ACTIVE = false;
	/**
	 * When true, every connectDB call adds its elapsed milliseconds to delays and increments
	 * count, including calls that reuse an already open connection.
	 */
	public static boolean CONNECTION_POOL_CONN_COUNT = true;
	/**
	 * Null until connectDB opens a connection and again after closeDB.
	 */
	private Connection con = null;
	/**
	 * Database name, used as the pool key and as the prefix of the per-database config keys;
	 * getContractDB, getUtilDB and getWeatherNewDB overwrite it.
	 */
	private String db = null;
	private String driver = null;
	// Connection pool
	private static ConcurrentHashMap<String, BoneCP> connPools = new ConcurrentHashMap<String, BoneCP>();
	// Monitor the connections
	private static Vector<SuperDB> connections = new Vector<SuperDB>();
	/**
	 * Set when a new connection is opened; killConnections compares it with its cutoff time.
	 */
	private Date connectedDate = null;
	private String callStack = null;
	/**
	 * The driver class that isMySQLDriver and the instance factories compare with a database's
	 * db_driver setting.
	 */
	public static String MY_SQL_DRIVER = "com.mysql.jdbc.Driver";
	private String tablename = null;
	private Logger log = Logger.getLogger(SuperDB.class);
	private static long count = 0;
	private static long delays = 0;
	/**
	 * Created lazily by getCache and used only to throttle the reuse message in printOrphanConns.
	 */
	private static JCS cache = null;
	// SQL Server 连接
	public static final String DB_TYPE_MSSQL = "mssql";

	// MariaDB 连接
	public static final String DB_TYPE_MARIADB = "mariadb";

	// 数据库默认连接类型
	public static String dbType = DB_TYPE_MSSQL;

	public Date getConnectedDate() {
		return connectedDate;
	}

	public void setConnectedDate(Date connectedDate) {
		this.connectedDate = connectedDate;
	}

	public String getCallStack() {
		return callStack;
	}

	public void setCallStack(String callStack) {
		this.callStack = callStack;
	}

	/**
	 * Builds the URL from global settings, lets the two per-database keys replace both the URL and
	 * the driver, then opens a connection only if this instance has none open.
	 */
	public void connectDB(String db) throws Exception {
		// Overwrites the shared static dbType on every call; a missing db_type gives null, which
		// fails the MariaDB test and selects SQL Server.
		dbType = Config.getValue("db_type");
		this.db = db;
		String marketConnectionURL = null;
		Date startDate = new Date();

		// MariaDB 连接
		if (DB_TYPE_MARIADB.equalsIgnoreCase(dbType)) {
			marketConnectionURL = "jdbc:mysql://" + Config.getString("mariadb_server") + ":"
					+ Config.getString("mariadb_port") + "/" + db + "?user=" + Config.getString("mariadb_user")
					+ "&password=" + Config.getString("mariadb_password");

			marketConnectionURL = marketConnectionURL + "&useUnicode=true";
			marketConnectionURL = marketConnectionURL + "&useFastDateParsing=false";
			marketConnectionURL = marketConnectionURL + "&characterEncoding=UTF-8";

			this.driver = "com.mysql.jdbc.Driver";
		} else {
			// SQL Server 连接
			marketConnectionURL = "jdbc:sqlserver://" + Config.getString("db_server") + ":1433;" + "databaseName="
					+ db + ";integratedSecurity=false;" + "user=" + Config.getString("db_user") + ";password="
					+ Config.getString("db_password");
			this.driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
		}

		// Both db + ".db_url" and db + ".db_driver" must be set; with only one of them the built
		// URL and default driver stay in use.
		if (Config.getValue(db + ".db_url") != null && Config.getValue(db + ".db_driver") != null) {
			marketConnectionURL = Config.getValue(db + ".db_url");
			this.driver = Config.getValue(db + ".db_driver");
		}

		if (CONNECTION_POOL_ACTIVE) {
			// A pool is built the first time a database name is seen and is reused for every later
			// instance that uses that name.
			if (connPools.get(db) == null)
				setupConnectionPool(marketConnectionURL);

			if (con == null || con.isClosed()) {
				// get() blocks until the pool hands out a connection.
				con = connPools.get(db).getAsyncConnection().get();
				setCallStack(collectErrorStack(new Exception().getStackTrace()));
				this.setConnectedDate(new Date());
				connections.add(this);
			} else
				printOrphanConns();
		} else {
			Class.forName(this.driver);
			// the password is masked before the URL is logged
			log.debug("marketConnectionURL:" + marketConnectionURL.replaceAll("(?i)password=[^;&]*", "password=****"));
			if (con == null || con.isClosed()) {
				con = DriverManager.getConnection(marketConnectionURL);
				connections.add(this);
				setCallStack(collectErrorStack(new Exception().getStackTrace()));
				this.setConnectedDate(new Date());
			} else {
				printOrphanConns();
			}
		}
		if (CONNECTION_POOL_CONN_COUNT) {
			Date endDate = new Date();
			// The elapsed time also covers pool setup and driver loading on first use.
			long millis = endDate.getTime() - startDate.getTime();
			delays = delays + millis;
			count++;
		}
	}

	/**
	 * Later calls return the same JCS region named "SuperDB-cache".
	 */
	private static JCS getCache() throws Exception {
		if (cache == null) {
			cache = JCS.getInstance("SuperDB-cache");
		}
		return cache;
	}

	/**
	 * The "delayPrint" entry lives 600 seconds, so the long message with a stack is printed at
	 * most once in each such window and the short line in between.
	 */
	private void printOrphanConns() throws Exception {
		if (getCache().get("delayPrint") != null) {
			System.out.println("~~~SuperDB.connectDB(): Reuse connection, Already connection is active");
		} else {
			IElementAttributes attributes = getCache().getDefaultElementAttributes();
			attributes.setMaxLifeSeconds(10 * 60);
			getCache().put("delayPrint", "delay", attributes);
			try {
				System.out
						.println("=====SuperDB.connectDB(): Reuse connection, Already connection is active====\n"
								+ collectErrorStack(new Exception().getStackTrace()));
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Each pool has 2 partitions of 1 to 25 connections, so it holds from 2 to 50, and each
	 * connection is retired once it is 10 seconds old.
	 */
	private synchronized void setupConnectionPool(String marketConnectionURL) throws Exception {
		Class.forName(this.driver);

		BoneCPConfig config = new BoneCPConfig();
		config.setJdbcUrl(marketConnectionURL);
		config.setMinConnectionsPerPartition(1);
		config.setMaxConnectionsPerPartition(25);
		config.setPartitionCount(2);
		config.setMaxConnectionAgeInSeconds(10);
		config.setLogStatementsEnabled(true);

		BoneCP connectionPool = new BoneCP(config);
		// Stored under the instance's db, which must match the name the URL was built for.
		connPools.put(db, connectionPool);
	}

	/**
	 * Shuts down and drops every pool, so the next pooled connectDB builds a new one; the tracked
	 * instance list is left unchanged.
	 */
	public static void closeAllConnections() {
		for (String db : connPools.keySet()) {
			connPools.get(db).shutdown();
			connPools.remove(db);
		}
	}

	public static String getConnectionCount() {
		// Integer division: count 4 and delays 50 give "Total Conn:4 total delay:50 average:12
		// ms"; a count of 0 reports an average of 0 instead of dividing.
		return "Total Conn:" + count + " total delay:" + delays + " average:" + (count == 0 ? 0 : delays / count)
				+ " ms";
	}

	public static List<SuperDB> getConnectionObjs() {
		// Returns the shared Vector itself, so what callers change also changes the registry.
		return connections;
	}

	public static void connectionCountReset() {
		count = 0;
		delays = 0;
	}

	/**
	 * One line per pool, with BoneCP's statistics for that pool.
	 */
	public static String getConnStatus() {
		String str = "\n";
		for (String db : connPools.keySet()) {
			Statistics stat = connPools.get(db).getStatistics();
			str += "Db:" + db + " --->";
			str += " Total Conn:" + stat.getTotalCreatedConnections() + "  Free:" + stat.getTotalFree()
					+ " Cached hits:" + stat.getCacheHits() + " Cached miss:" + stat.getCacheMiss() + " Req Conn:"
					+ stat.getConnectionsRequested() + "  Leased:" + stat.getTotalLeased();
			str += "\n";
		}
		return str;
	}

	public static String getOpenedConnections() {
		return "Size:" + connections.size();
	}

	public static String collectStack() throws Exception {
		return collectErrorStack(new Exception().getStackTrace());
	}

	/**
	 * Example: with a timeout of 30 at 10:00 the cutoff is 09:30, so a connection opened at 09:20
	 * is closed and one opened at 09:45 is kept; one opened exactly at the cutoff is kept because
	 * after() is strict.
	 */
	public static void killConnections(int timeoutInMinutes) throws Exception {
		Logger log = Logger.getLogger(SuperDB.class);
		Vector<SuperDB> conns = new Vector<SuperDB>();
		synchronized (connections) {
			for (SuperDB db : connections) {
				Calendar connTime = Calendar.getInstance();
				connTime.setTime(db.getConnectedDate());
				Calendar timeout = Calendar.getInstance();
				timeout.setTime(new Date());
				timeout.add(Calendar.MINUTE, -timeoutInMinutes);
				if (timeout.after(connTime))
					conns.add(db);
			}
		}
		if (conns.size() > 0)
			log.error("~~~~~~Closing " + conns.size() + " connections after " + timeoutInMinutes + " minutes");
		// Closing happens outside the lock on connections, because closeDB removes each instance
		// from that same Vector.
		for (SuperDB db : conns) {
			db.closeDB();
		}
	}

	/**
	 * Keeps only frames whose class name contains "com.fe.", one "class.method" per line, under a
	 * header with a timestamp and the current thread's id and name.
	 */
	private static String collectErrorStack(StackTraceElement errorStack[]) throws Exception {
		String stackStr = "";
		SimpleDateFormat df = new SimpleDateFormat("dd-MMM HH:mm:ss.SSS ");
		stackStr += "\n-- " + df.format(new Date()) + " Thread:" + Thread.currentThread().getId() + " - "
				+ Thread.currentThread().getName() + " --\n";
		for (int i = 0; i < errorStack.length; i++) {
			if (errorStack[i].getClassName().contains("com.fe.")) {
				stackStr += "           " + errorStack[i].getClassName() + "." + errorStack[i].getMethodName() + "\n";
			}
		}
		return stackStr;
	}

	public static String collectStack4All() throws Exception {
		String stackStr = "";
		for (SuperDB db : connections)
			stackStr += db.getCallStack() + "\n";
		return stackStr;
	}

	public void setDb(String db) {
		this.db = db;
	}

	public String getDb() {
		return db;
	}

	/**
	 * Reads only the per-database setting and ignores this.driver, so it is null when db +
	 * ".db_driver" is not configured.
	 */
	public String getDriver(String db) {
		return Config.getValue(db + ".db_driver");
	}

	public Connection connection() {
		return con;
	}

	public void setReadOnly(boolean isReadOnly) throws Exception {
		con.setReadOnly(isReadOnly);
	}

	public boolean isReadOnly() throws Exception {
		return con.isReadOnly();
	}

	/**
	 * Does nothing if no connection is open, so calling it twice is harmless; otherwise it
	 * unregisters the instance before closing.
	 */
	public void closeDB() throws Exception {
		if (con != null) {
			connections.remove(this);
			con.close();
			con = null;
		}
	}

	/**
	 * True only for a per-database driver equal to MY_SQL_DRIVER; the global db_type is not taken
	 * into account here.
	 */
	public boolean isMySQLDriver() {
		if (db != null && getDriver(db) != null && getDriver(db).equals(MY_SQL_DRIVER))
			return true;
		else
			return false;
	}

	/**
	 * Records the table and database on this instance, then returns a new accessor whose own db is
	 * set to the same name.
	 */
	public final ContractDB getContractDB(String tablename, String db) {
		this.tablename = tablename;
		this.db = db;
		if (this.db != null && getDriver(this.db) != null && getDriver(this.db).equals(MY_SQL_DRIVER)) {
			ContractDB mSQL = new ContractDBMySql(this.tablename);
			mSQL.setDb(db);
			return mSQL;
		} else {
			ContractDB cDB = new ContractDBSQL(this.tablename);
			cDB.setDb(db);
			return cDB;
		}
	}

	public final UtilDB getUtilDB(String db) {
		this.db = db;
		if (this.db != null && getDriver(this.db) != null && getDriver(this.db).equals(MY_SQL_DRIVER)) {
			UtilDB mSQL = new UtilDBMySql();
			mSQL.setDb(db);
			return mSQL;
		} else {
			UtilDB uDB = new UtilDBSQL();
			uDB.setDb(db);
			return uDB;
		}
	}

	public final WeatherNewDB getWeatherNewDB(String db) {
		this.db = db;
		if (this.db != null && getDriver(this.db) != null && getDriver(this.db).equals(MY_SQL_DRIVER)) {
			WeatherNewDB wndb = new WeatherNewDBMySql();
			wndb.setDb(db);
			return wndb;
		} else {
			// Callers get null unless the database's configured driver is the MySQL driver.
			return null;
		}
	}

	/**
	 * <pre>
	 * Config 数据库类型，返回对应数据库连接
	 * @return
	 */
	public static BBSyncDB getBBSyncDB() {
		// As in connectDB, SQL Server is selected unless db_type is "mariadb" in any case, or a
		// per-database driver says otherwise.
		if (DB_TYPE_MSSQL.equals(getDbTypeByDbName(Config.getString("db_bbsync_name")))) {
			return new BBSyncDBSQL();
		} else {
			return new BBSyncDBMariaDB();
		}
	}

	/**
	 * Config数据库类型，如果是mssql, 返回 sqlserver 对应的连接
	 * 
	 * @return
	 */
	public static FlexiFieldDB getFlexiFieldDB() {
		// Like getBBSyncDB, this follows the database type of the db_bbsync_name database, as do
		// getReferenceDB, getSchedulerDB, getDBManagerDB and getConstructQueryDB.
		if (DB_TYPE_MSSQL.equals(getDbTypeByDbName(Config.getString("db_bbsync_name")))) {
			return new FlexiFieldDBSQL();
		} else {
			return new FlexiFieldDBMariaDB();
		}
	}

	public static ReferenceDB getReferenceDB() {
		if (DB_TYPE_MSSQL.equals(getDbTypeByDbName(Config.getString("db_bbsync_name")))) {
			return new ReferenceDBSQL();
		} else {
			return new ReferenceDBMariaDB();
		}
	}

	public static SchedulerDB getSchedulerDB() {
		if (DB_TYPE_MSSQL.equals(getDbTypeByDbName(Config.getString("db_bbsync_name")))) {
			return new SchedulerDBSQL();
		} else {
			return new SchedulerDBMariaDB();
		}
	}

	public static RFunctionDB getRFunctionDB() {
		// Decided by the database named in db_rfunction rather than db_bbsync_name.
		if (DB_TYPE_MSSQL.equals(getDbTypeByDbName(Config.getString("db_rfunction")))) {
			return new RFunctionDBSQL();
		} else {
			return new RFunctionDBMariaDB();
		}

	}

	/**
	 * <pre>
	 * 对应 Config里面db_trading_name 属性
	 * 判断该属性的数据库类型，返回对应的数据库链接
	 * @return
	 */
	public static TradeDB getTradeDB() {
		if (DB_TYPE_MSSQL.equals(getDbTypeByDbName(Config.getString("db_trading_name")))) {
			return new TradeDBSQL();
		} else {
			return new TradeDBMariaDB();
		}
	}

	/**
	 * <pre>
	 * 对应 Config 里面的db_iexec 属性
	 * 判断该属性的数据库类型，返回对应的数据库连接
	 * @return
	 */
	public static IExecDB getIExcecDB() {
		if (DB_TYPE_MSSQL.equals(getDbTypeByDbName(Config.getString("db_iexec")))) {
			return new IExecDBSQL();
		} else {
			return new IExecDBMariaDB();
		}
	}

	/**
	 * <pre>
	 * 返回针对DBManager的数据库连接
	 * Config db_bbsync_name
	 * @return
	 */
	public static DBManagerDB getDBManagerDB() {
		if (DB_TYPE_MSSQL.equals(getDbTypeByDbName(Config.getString("db_bbsync_name")))) {
			return new DBManagerDBSQL();
		} else {
			return new DBManagerDBMariaDB();
		}

	}

	/**
	 * <pre>
	 * 返回针对Wiki的数据库连接，固定返回mysql的连接
	 * @return
	 */
	public static WikiDB getWikiDB() {
		return new WikiDBMySql();
	}

	/**
	 * <pre>
	 * 判断Config db_type的数据库类型，返回对应的数据库连接，和getUtilDB 区别在于
	 * 该方法通过Config db_type属性判断 数据库类型
	 * @return
	 */
	public static UtilDB getUtilDB4SQLServer() {
		// Reads the static dbType, which only connectDB refreshes; before any connectDB, or after
		// one with no db_type set, it picks the SQL Server version.
		if (DB_TYPE_MARIADB.equalsIgnoreCase(dbType)) {
			return new UtilDBMySql();
		} else {
			return new UtilDBSQL();
		}
	}

	public static ConstructQueryDB getConstructQueryDB() {
		if (DB_TYPE_MSSQL.equals(getDbTypeByDbName(Config.getString("db_bbsync_name")))) {
			return new ConstructQueryDBSQL();
		} else {
			return new ConstructQueryDBMariaDB();
		}
	}

	/**
	 * <pre>
	 *   Config 属性 db_infrastructure_name 判断数据库，并返回对应的数据库连接
	 * @return
	 */
	public static InfrastructureDB getInfrastructureDB() {
		if (DB_TYPE_MSSQL.equals(getDbTypeByDbName(Config.getString("db_infrastructure_name")))) {
			return new InfrastructureDBSQL();
		} else {
			return new InfrastructureDBMariaDB();
		}
	}

	/**
	 * <pre>
	 *  根据Config设置的值获取返回数据库类型
	 * @param dbName
	 * @return
	 */
	private static String getDbTypeByDbName(String dbName) {
		// Only the SQL Server driver class maps to mssql; any other per-database driver counts as
		// MariaDB. Without both keys, the global db_type decides as in connectDB: "mariadb" in
		// any case gives MariaDB, any other value or none gives SQL Server.
		if (Config.getValue(dbName + ".db_url") != null && Config.getValue(dbName + ".db_driver") != null) {
			if ("com.microsoft.sqlserver.jdbc.SQLServerDriver".equals(Config.getValue(dbName + ".db_driver"))) {
				return DB_TYPE_MSSQL;
			} else {
				return DB_TYPE_MARIADB;
			}
		} else {
			// Config配置属性，返回的是针对所有的sql的数据类型
			return DB_TYPE_MARIADB.equalsIgnoreCase(Config.getValue("db_type")) ? DB_TYPE_MARIADB : DB_TYPE_MSSQL;
		}
	}
}
