package com.fe;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Settings of the application, read once from config.properties on the class path.
 */
public class Config {

	private static Logger log = Logger.getLogger(Config.class);

	private static final String CONFIG_FILE = "config.properties";

	private static Properties properties = null;

	private static synchronized Properties getProperties() {
		if (properties == null) {
			properties = new Properties();
			try (InputStream in = Config.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
				if (in != null) {
					properties.load(in);
				} else {
					log.error(CONFIG_FILE + " not found on the class path");
				}
			} catch (Exception e) {
				log.error("Error while reading " + CONFIG_FILE, e);
			}
		}
		return properties;
	}

	/**
	 * @return the setting, or null when it is not set
	 */
	public static String getString(String key) {
		String value = getProperties().getProperty(key);
		return value == null ? null : value.trim();
	}

	/**
	 * @return the setting, or null when it is not set
	 */
	public static String getValue(String key) {
		return getString(key);
	}
}
