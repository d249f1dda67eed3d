/*
 * Holds standalone routines run from main or called by hand. main shows a system-tray icon with a
 * popup menu, answers its action event with a balloon message, and removes the icon after ten
 * seconds using a Timer task. extractFiles walks a source folder and hands each file to copyFile,
 * which keeps only '|'-separated data lines and prefixes each with today's date. loadData then
 * creates a forecast table for that file and bulk-loads the copy with LOAD DATA INFILE. printUsage
 * prints operating-system bean getters scaled to megabytes plus a CPU figure, and validate tests a
 * string against case-insensitive regexes.
 */
package com.fe.client;

import com.fe.Config;
import com.fe.db.SuperDB;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.sql.Connection;
import java.sql.Statement;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestClient implements Runnable {

	static TrayIcon trayIcon;
	/**
	 * This is null when the platform has no system tray, and main touches it only after checking
	 * isSupported.
	 */
	static SystemTray tray = SystemTray.isSupported() ? SystemTray.getSystemTray() : null;

	public static void main(String[] args) {
		try {

			if (SystemTray.isSupported()) {

				// The icon image comes from the URL under the tray_icon_url config key.
				// Toolkit.createImage loads it lazily.
				URL myEventZoneIconUrl = new URL(Config.getString("tray_icon_url"));
				Toolkit tk = Toolkit.getDefaultToolkit();
				Toolkit t = Toolkit.getDefaultToolkit();
				Image imgJarIcon = t.createImage(myEventZoneIconUrl);

				MouseListener mouseListener = new MouseListener() {

					public void mouseClicked(MouseEvent e) {
					}

					public void mouseEntered(MouseEvent e) {
					}

					public void mouseExited(MouseEvent e) {
					}

					public void mousePressed(MouseEvent e) {
					}

					public void mouseReleased(MouseEvent e) {
					}

				};

				ActionListener exitListener = new ActionListener() {
					public void actionPerformed(ActionEvent e) {
					}
				};

				PopupMenu popup = new PopupMenu();
				MenuItem defaultItem = new MenuItem("Exit");
				defaultItem.addActionListener(exitListener);
				popup.add(defaultItem);

				trayIcon = new TrayIcon(imgJarIcon, "Tray Demo", popup);

				ActionListener actionListener = new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						trayIcon.displayMessage("Action Event", "An Action Event Has Been Performed!", TrayIcon.MessageType.INFO);
					}
				};

				// Auto-size scales the loaded image to whatever icon size the tray uses.
				trayIcon.setImageAutoSize(true);
				trayIcon.addActionListener(actionListener);
				trayIcon.addMouseListener(mouseListener);

				// If the add fails, only a message is printed; the removal timer below is still
				// scheduled.
				try {
					tray.add(trayIcon);
				} catch (AWTException e1) {
					System.err.println("TrayIcon could not be added.");
				}

				// Remove the tray icon again after ten seconds
				TimerTask trayTimer = new TimerTask() {
					public void run() {
						try {
							System.out.println("removing task");
							tray.remove(trayIcon);
						} catch (Exception ex) {
						}
					}
				};
				// new Timer() runs on a non-daemon thread, so it keeps the JVM alive after main
				// returns.
				Timer timer = new Timer();
				timer.schedule(trayTimer, 10000);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calls, through reflection, every public method whose name starts with "get" on the concrete
	 * bean class. Each result is parsed as a long and integer-divided by ONE_MB, so 2147483648
	 * prints as 2,048 and a processor count of 8 prints as 0.
	 */
	private static void printUsage() {
		int ONE_MB = 1024 * 1024;

		OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();

		for (Method method : bean.getClass().getDeclaredMethods()) {
			method.setAccessible(true);
			if (method.getName().startsWith("get") && Modifier.isPublic(method.getModifiers())) {
				Object value;
				try {
					value = method.invoke(bean);
				} catch (Exception e) {
					// A failed call stores the exception itself, so the parse below fails and a
					// stack trace is printed instead of a value. Non-integer results such as
					// doubles or booleans end the same way.
					value = e;
				}
				try {
					long s = Long.parseLong(value.toString());
					s = s / ONE_MB;
					NumberFormat myFormat = NumberFormat.getInstance();
					System.out.println(method.getName() + " = " + myFormat.format(s));
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		}

		ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
		// -1 remains when no time has passed between the readings, and -2 marks that thread CPU
		// time is not supported.
		double cpuUsuage = -1;

		long t = (new Date()).getTime() * 1000000;
		long cpuTimes = 0;
		if (tmx.isThreadCpuTimeSupported()) {
			if (((new Date()).getTime() * 1000000) - t > 1000000000L) {
				t = (new Date()).getTime() * 1000000;
				cpuTimes = tmx.getCurrentThreadCpuTime();
			}

			if (tmx.isThreadCpuTimeEnabled() != true)
				tmx.setThreadCpuTimeEnabled(true);
			// The figure is thread CPU nanoseconds since cpuTimes, over wall-clock nanoseconds
			// since t, times 100. cpuTimes stays 0 unless the branch above ran.
			if (((new Date()).getTime() * 1000000) - t != 0)
				cpuUsuage = ((double) (tmx.getCurrentThreadCpuTime() - cpuTimes)) / (((double) ((new Date()).getTime() * 1000000)) - t) * 100;
		}

		else {
			cpuUsuage = -2;
		}
		System.out.println("TMP.isThreadCPU.." + tmx.isThreadCpuTimeSupported());
		System.out.println("CPU Usuage:" + cpuUsuage);

	}

	/**
	 * Patterns are tried in order with find, so a match anywhere in s counts and the loop stops at
	 * the first hit. An empty vector returns false, and each pattern is recompiled on every call.
	 */
	private static boolean validate(Vector patterns, String s) {

		boolean rtn = false;

		Iterator keys = patterns.iterator();

		while (keys.hasNext() && !rtn) {
			String pt = (String) keys.next();
			Pattern p = Pattern.compile(pt, Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(s);
			rtn = m.find();
			System.out.println("pt:" + pt + " s:" + s + " rtn:" + rtn);
		}
		return rtn;
	}

	/**
	 * The exception is thrown and caught in the same block, so the output is always "thread
	 * executing 111", then "exception e:tttt", then "finally".
	 */
	public void run() {
		try {
			System.out.println("thread executing 111");
			throw new Exception("tttt");
		} catch (Exception ex) {
			System.out.println("exception e:" + ex.getMessage());
		} finally {
			System.out.println("finally");
		}
	}

	/**
	 * The table is the file name without .txt plus "_forecast", so station1.txt goes into
	 * station1_forecast, created only if absent.
	 */
	private void loadData(File f, Connection con) throws Exception {
		try {
			String tableName = f.getName().replaceAll(".txt", "");
			Statement stmt = con.createStatement();
			String sql = "CREATE TABLE IF NOT EXISTS " + tableName + "_forecast( ";
			sql += " id BIGINT NOT NULL AUTO_INCREMENT,";
			sql += " report_date DATE,";
			sql += " forecast_date varchar(10),";
			sql += " timestep VARCHAR(10),";
			sql += " avg_wind FLOAT(10,4),";
			sql += " max_wind FLOAT(10,4),";
			sql += " min_wind FLOAT(10,4),";
			sql += " avg_tmp FLOAT(10,4),";
			sql += " max_tmp FLOAT(10,4),";
			sql += " min_tmp FLOAT(10,4),";
			sql += " avg_u FLOAT(10,4),";
			sql += " max_u FLOAT(10,4),";
			sql += " min_u FLOAT(10,4),";
			sql += " acc_rain FLOAT(10,4),";
			sql += " solar_fix FLOAT(10,4),PRIMARY KEY (id) ";
			sql += ")";
			stmt.execute(sql);
			// Load file into database

			String loadFile = "C:/Documents and Settings/user/Desktop/weather_data_done/" + f.getName();
			// Reads from the folder that extractFiles writes into. Fields split on '|' and rows on
			// the tab that copyFile appends to each line. Numeric columns pass through user
			// variables so they can be trimmed and cast before assignment, while forecast_date and
			// timestep are stored as read.
			String loadSql = "LOAD DATA INFILE '" + loadFile + "' INTO TABLE " + tableName + "_forecast  FIELDS TERMINATED BY '|' LINES TERMINATED BY '\t' ";
			loadSql += "(@report_date1,forecast_date,timestep,@avg_wind1,@max_wind1,@min_wind1,@avg_tmp1,@max_tmp1,@min_tmp1,@avg_u1,@max_u1,@min_u1,@acc_rain1,@solar_fix1) ";
			loadSql += "SET report_date=CAST(TRIM(@report_date1) AS DATE), ";
			loadSql += "avg_wind=CAST(TRIM(@avg_wind1) AS DECIMAL(10,4)), ";
			loadSql += "max_wind=CAST(TRIM(@max_wind1) AS DECIMAL(10,4)), ";
			loadSql += "min_wind=CAST(TRIM(@min_wind1) AS DECIMAL(10,4)), ";
			loadSql += "avg_tmp=CAST(TRIM(@avg_tmp1) AS DECIMAL(10,4)), ";
			loadSql += "max_tmp=CAST(TRIM(@max_tmp1) AS DECIMAL(10,4)), ";
			loadSql += "min_tmp=CAST(TRIM(@min_tmp1) AS DECIMAL(10,4)), ";
			loadSql += "avg_u=CAST(TRIM(@avg_u1) AS DECIMAL(10,4)), ";
			loadSql += "max_u=CAST(TRIM(@max_u1) AS DECIMAL(10,4)), ";
			loadSql += "min_u=CAST(TRIM(@min_u1) AS DECIMAL(10,4)), ";
			loadSql += "acc_rain=CAST(TRIM(@acc_rain1) AS DECIMAL(10,4)), ";
			loadSql += "solar_fix=CAST(TRIM(@solar_fix1) AS DECIMAL(10,4)) ";

			// Rows of today's report date (the date copyFile puts on each line) are removed
			// before the load, so reloading on the same day does not add duplicates.
			String clearData="DELETE FROM " + tableName + "_forecast WHERE report_date=CURDATE()";
			stmt.execute(clearData);
			stmt.execute(loadSql);
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Opens one connection and shares it across all files. A failure on one file prints its trace
	 * and the loop moves to the next file.
	 */
	public void extractFiles() throws Exception {
		SuperDB dbFactory = new SuperDB();
		dbFactory.connectDB("db_weather_test");
		Connection con = dbFactory.connection();

		File source = new File("C:\\Documents and Settings\\user\\Desktop\\weather_data");
		File[] list = source.listFiles();
		for (int i = 0; i < list.length; i++) {
			File sourceF = list[i];
			String name = sourceF.getName();
			// The target keeps only the part after the last '-', so gfs-north-station1.txt becomes
			// station1.txt; a name without '-' is kept whole. Two sources with the same suffix
			// share a target, and the later copy overwrites the earlier one before its own load.
			String fName = name.substring(name.lastIndexOf("-") + 1);

			File target = new File("C:\\Documents and Settings\\user\\Desktop\\weather_data_done\\" + fName);

			try {
				System.out.println("importing file:" + target.getName());
				copyFile(sourceF, target);
				loadData(target, con);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		con.close();
	}

	/**
	 * Each kept line becomes today's yyyy-MM-dd date, a '|', the original line and a tab, so " 12
	 * | 3.4" is written as that date followed by "| 12 | 3.4" and a tab.
	 */
	private void copyFile(File source, File target) throws Exception {

		SimpleDateFormat dfm = new SimpleDateFormat("yyyy-MM-dd");
		BufferedReader in = null;
		BufferedWriter outWriter = null;
		try {

			in = new BufferedReader(new FileReader(source));
			outWriter = new BufferedWriter(new FileWriter(target));
			String data = null;
			while ((data = in.readLine()) != null) {
				// Skip header and separator lines; prefix data lines with today's date
				if (!data.trim().startsWith("Date") && !data.trim().startsWith("---") && data.contains("|")) {
					data = dfm.format(new java.util.Date()) + "|" + data + "\t";
					outWriter.write(data);
					outWriter.newLine();

				}

			}
			outWriter.flush();
		} catch (Exception ex) {
			throw ex;
		} finally {
			// Reader and writer are closed in separate try blocks, so a failure closing one still
			// lets the other close.
			try {
				if (in != null)
					in.close();
			} catch (IOException ex1) {
				ex1.printStackTrace();
			}
			try {
				if (outWriter != null) {
					outWriter.flush();
					outWriter.close();
				}
			} catch (IOException ex1) {
				ex1.printStackTrace();
			}

		}

	}
}
