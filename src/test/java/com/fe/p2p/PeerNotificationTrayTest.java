package com.fe.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.SystemTray;
import java.awt.TrayIcon;

import org.junit.Test;

/**
 * Tray messages on the X display with a system tray of scripts/services.sh (DISPLAY of
 * the surefire configuration): a later message updates the tooltip of the one icon.
 */
public class PeerNotificationTrayTest {

	@Test
	public void secondMessageUpdatesTheTooltip() throws Exception {
		assertTrue("no system tray on DISPLAY " + System.getenv("DISPLAY"), SystemTray.isSupported());
		PeerNotificationTray.systemTray("a");
		try {
			PeerNotificationTray.systemTray("b");
			TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
			assertEquals(1, icons.length);
			assertEquals("b", icons[0].getToolTip());
		} finally {
			PeerNotificationTray.systemTray(null);
		}
		assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
	}
}
