package com.fe.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import org.junit.Test;

/**
 * The shipped settings reach the MariaDB server of scripts/services.sh and choose the MariaDB/MySQL
 * classes.
 */
public class SuperDBTest {

	@Test
	public void connectDBReachesTheServerOfTheSettings() throws Exception {
		SuperDB db = new SuperDB();
		db.connectDB(Config.getString("db_bbsync_name"));
		try {
			assertTrue(db.connection().isValid(5));
			assertEquals("bbsync", db.connection().getCatalog());
		} finally {
			db.closeDB();
		}
	}

	@Test
	public void factoriesChooseTheMariaDBClasses() {
		assertTrue(SuperDB.getBBSyncDB() instanceof BBSyncDBMariaDB);
		assertTrue(SuperDB.getFlexiFieldDB() instanceof FlexiFieldDBMariaDB);
		assertTrue(SuperDB.getReferenceDB() instanceof ReferenceDBMariaDB);
		assertTrue(SuperDB.getSchedulerDB() instanceof SchedulerDBMariaDB);
		assertTrue(SuperDB.getRFunctionDB() instanceof RFunctionDBMariaDB);
		assertTrue(SuperDB.getTradeDB() instanceof TradeDBMariaDB);
		assertTrue(SuperDB.getIExcecDB() instanceof IExecDBMariaDB);
		assertTrue(SuperDB.getDBManagerDB() instanceof DBManagerDBMariaDB);
		assertTrue(SuperDB.getConstructQueryDB() instanceof ConstructQueryDBMariaDB);
		assertTrue(SuperDB.getInfrastructureDB() instanceof InfrastructureDBMariaDB);
		String market = Config.getString("db_mkt_name");
		assertTrue(new SuperDB().getContractDB("cl_close", market) instanceof ContractDBMySql);
		assertTrue(new SuperDB().getUtilDB(market) instanceof UtilDBMySql);
		assertTrue(new SuperDB().getWeatherNewDB(Config.getString("db_weather_new")) instanceof WeatherNewDBMySql);
	}
}
