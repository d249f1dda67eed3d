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

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;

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

	@Test
	public void themesOfAUserAndDailyCounter() throws Exception {
		InfrastructureDB db = SuperDB.getInfrastructureDB();
		db.connectDB(Config.getString("db_infrastructure_name"));
		try (Statement st = db.connection().createStatement()) {
			st.execute("ALTER TABLE tblTeamOrganization ADD COLUMN IF NOT EXISTS `i25@example.com` VARCHAR(50) NULL");
			st.execute("REPLACE INTO tblTeamOrganization(theme, `i25@example.com`) VALUES ('i25theme', 'X')");
			try {
				assertEquals(Collections.singletonList("thm-i25theme"), db.getThemeByUsernameAccess("i25@example.com"));
			} finally {
				st.execute("DELETE FROM tblTeamOrganization WHERE theme='i25theme'");
				st.execute("ALTER TABLE tblTeamOrganization DROP COLUMN `i25@example.com`");
			}

			st.execute("DELETE FROM tblInfrastructureInfo WHERE date='2026-01-25'");
			db.updateBloomberDailyCounter("2026-01-25", 2);
			db.updateBloomberDailyCounter("2026-01-25", 3);
			try (ResultSet rs = st.executeQuery("SELECT BBGDailyCounter FROM tblInfrastructureInfo WHERE date='2026-01-25'")) {
				rs.next();
				assertEquals(5, rs.getInt(1));
			}
			st.execute("DELETE FROM tblInfrastructureInfo WHERE date='2026-01-25'");
		} finally {
			db.closeDB();
		}
	}
}
