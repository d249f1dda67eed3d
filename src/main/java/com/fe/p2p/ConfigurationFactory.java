package com.fe.p2p;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.logging.Level;

import net.jxta.document.MimeMediaType;
import net.jxta.peer.PeerID;
import net.jxta.peergroup.PeerGroupFactory;
import net.jxta.platform.NetworkConfigurator;
import net.jxta.protocol.ConfigParams;

import org.apache.log4j.Logger;

import com.fe.Config;

/**
 * Writes the JXTA platform configuration (PlatformConfig) of this peer into its home folder, where
 * JXTA reads it on start: PeerGroupFactory.newNetPeerGroup() and NetworkManager both load it.
 * The TCP transport, its ports and multicast come from the settings (jxta_tcp_*, jxta_multicast).
 */
public class ConfigurationFactory {

	private static Logger log = Logger.getLogger(ConfigurationFactory.class);

	/** TCP in and out, no relay; multicast per the settings */
	private static final int TRANSPORTS = NetworkConfigurator.TCP_CLIENT | NetworkConfigurator.TCP_SERVER
			| NetworkConfigurator.RELAY_OFF;

	static {
		// JXTA 2.5 loads a module only when its format (JDK1.4.1) is compatible with the
		// specification version of package java.lang, which Java 9 and later leave empty, so no
		// module would load: java.lang gets this JVM's specification version (needs
		// --add-opens java.base/java.lang=ALL-UNNAMED, see .mvn/jvm.config).
		try {
			Package lang = Object.class.getPackage();
			if (lang.getSpecificationVersion() == null) {
				Method versionInfo = Class.forName("java.lang.Package$VersionInfo").getDeclaredMethod(
						"getInstance", String.class, String.class, String.class, String.class,
						String.class, String.class, URL.class);
				versionInfo.setAccessible(true);
				Field field = Package.class.getDeclaredField("versionInfo");
				field.setAccessible(true);
				field.set(lang, versionInfo.invoke(null, "Java Platform API Specification",
						System.getProperty("java.specification.version"), null, null, null, null, null));
			}
		} catch (Exception e) {
			log.error("Error while setting the specification version of java.lang", e);
		}
	}

	private static NetworkConfigurator configurator = new NetworkConfigurator(
			NetworkConfigurator.RDV_SERVER | TRANSPORTS, new File(Config.getString("jxta_home"))
					.getAbsoluteFile().toURI());

	/**
	 * Starts a new configuration: set the home first, then the other values.
	 * 
	 * @param home folder of the peer's configuration and cache; JXTA starts from it
	 */
	public static void setHome(File home) {
		home = home.getAbsoluteFile();
		home.mkdirs();
		configurator = new NetworkConfigurator(NetworkConfigurator.RDV_SERVER | TRANSPORTS, home.toURI());
		configurator.setHome(home);
		PeerGroupFactory.setStoreHome(home.toURI());
	}

	public static void setPeerID(PeerID peerID) {
		configurator.setPeerID(peerID);
	}

	public static void setName(String name) {
		configurator.setName(name);
	}

	public static void setPrincipal(String principal) {
		configurator.setPrincipal(principal);
	}

	public static void setPassword(String password) {
		configurator.setPassword(password);
	}

	public static void setDescription(String description) {
		configurator.setDescription(description);
	}

	/**
	 * @param uri a rendezvous peer (tcp://host:port) or a page listing them (http:, file:); empty: none
	 */
	public static void setRdvSeedingURI(URI uri) {
		if (uri.toString().length() == 0) {
			return;
		}
		if ("tcp".equals(uri.getScheme())) {
			configurator.addSeedRendezvous(uri);
		} else {
			configurator.addRdvSeedingURI(uri);
		}
	}

	/**
	 * @param uri a relay peer (tcp://host:port) or a page listing them (http:, file:); empty: none
	 */
	public static void setRelaySeedingURI(URI uri) {
		if (uri.toString().length() == 0) {
			return;
		}
		if ("tcp".equals(uri.getScheme())) {
			configurator.addSeedRelay(uri);
		} else {
			configurator.addRelaySeedingURI(uri);
		}
	}

	/**
	 * @param level java.util.logging level of the JXTA classes, e.g. "info"
	 */
	public static void setDebugLevel(String level) {
		java.util.logging.Logger.getLogger("net.jxta").setLevel(Level.parse(level.toUpperCase()));
	}

	/**
	 * @return the platform configuration from the values set and the settings
	 */
	public static ConfigParams newPlatformConfig() {
		configurator.setTcpInterfaceAddress(Config.getString("jxta_tcp_interface"));
		configurator.setTcpPort(Integer.parseInt(Config.getString("jxta_tcp_port")));
		configurator.setTcpStartPort(Integer.parseInt(Config.getString("jxta_tcp_port")));
		configurator.setTcpEndPort(Integer.parseInt(Config.getString("jxta_tcp_end_port")));
		configurator.setUseMulticast(Boolean.parseBoolean(Config.getString("jxta_multicast")));
		configurator.setHttpEnabled(false);
		return configurator.getPlatformConfig();
	}

	/**
	 * Writes the configuration as the PlatformConfig file of the home folder.
	 * 
	 * @param reconfigure true asks JXTA to reconfigure (its configuration dialog) on the next start
	 */
	public static void save(ConfigParams config, boolean reconfigure) throws IOException {
		File home = configurator.getHome();
		OutputStream out = new FileOutputStream(new File(home, "PlatformConfig"));
		try {
			config.getDocument(MimeMediaType.XMLUTF8).sendToStream(out);
		} finally {
			out.close();
		}
		File reconf = new File(home, "reconf");
		if (reconfigure) {
			reconf.createNewFile();
		} else {
			reconf.delete();
		}
		log.info("JXTA configuration saved in " + home);
	}

	/**
	 * Saves the configuration of a demo peer (TestDiscoveryServer, TestDiscoveryClient) in its home
	 * under jxta_demo_home; NetworkManager loads the PlatformConfig it finds there.
	 * 
	 * @param rendezvous true: a rendezvous peer, false: an edge peer of the seeding rendezvous
	 * @return the home folder
	 */
	public static URI demoHome(String name, boolean rendezvous) throws Exception {
		setHome(new File(Config.getString("jxta_demo_home"), name));
		configurator.setMode((rendezvous ? NetworkConfigurator.RDV_SERVER : NetworkConfigurator.RDV_CLIENT)
				| TRANSPORTS);
		setName(name);
		setRdvSeedingURI(new URI(Config.getString("jxta_rdv_seeding_uri")));
		save(newPlatformConfig(), false);
		return configurator.getHome().toURI();
	}
}
