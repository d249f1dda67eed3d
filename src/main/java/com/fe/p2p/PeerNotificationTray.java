/*
 * Shows a status message as the tooltip of a single tray icon, which is created on the first
 * non-null message and kept in a static field. A call with text sets the tooltip and adds the icon
 * to the tray if it is not already there. A call with null takes the icon out but keeps the
 * object, so the next message re-adds the same icon. Activating the icon pops up an info balloon,
 * and its popup menu holds one item. Without tray support, a call only prints a console line.
 */
package com.fe.p2p;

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
import java.net.URL;

public class PeerNotificationTray
{
    /**
     * Every member is static, so no instances are made.
     */
    private PeerNotificationTray()
    {
    }

    static TrayIcon trayIcon = null;
    /**
     * Null when the platform has no tray; systemTray checks isSupported before any use of it.
     */
    static SystemTray tray   = SystemTray.isSupported() ? SystemTray.getSystemTray() : null;

    public static void systemTray(String msg) throws Exception
    {
        if (SystemTray.isSupported())
        {
            // Built once. A null message with no icon yet skips creation, and then neither the add
            // nor the remove branch below runs.
            if (trayIcon == null && msg != null)
            {
                // load an image
                URL url = PeerNotificationTray.class.getResource("peerbusy.gif");
                System.out.println(url);
                Image image = Toolkit.getDefaultToolkit().getImage(PeerNotificationTray.class.getResource("peerbusy.gif"));

                MouseListener mouseListener = new MouseListener()
                {
                    public void mouseClicked(MouseEvent e)
                    {
                    }

                    public void mouseEntered(MouseEvent e)
                    {
                    }

                    public void mouseExited(MouseEvent e)
                    {
                    }

                    public void mousePressed(MouseEvent e)
                    {
                    }

                    public void mouseReleased(MouseEvent e)
                    {

                    }
                };

                ActionListener itemActionListener = new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {

                    }
                };

                PopupMenu popup = new PopupMenu();
                MenuItem kill = new MenuItem("Kill Task");
                kill.addActionListener(itemActionListener);
                popup.add(kill);

                trayIcon = new TrayIcon(image, msg, popup);



                ActionListener listener = new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // Reads the static field when the event fires, so it targets whichever
                        // icon is current.
                        trayIcon.displayMessage("Action Event", "An Action Event Has Been Performed!", TrayIcon.MessageType.INFO);
                    }
                };


                // Scales the image to the size the tray gives each icon.
                trayIcon.setImageAutoSize(true);
                trayIcon.addActionListener(listener);

                trayIcon.addMouseListener(mouseListener);

            }
            else if (trayIcon != null)
            {

                // For a null message this clears the tooltip just before the removal below.
                trayIcon.setToolTip(msg);

            }

            // Failure to add is logged and not rethrown to the caller. An icon already in the tray
            // only had its tooltip updated.
            if (msg != null && !java.util.Arrays.asList(tray.getTrayIcons()).contains(trayIcon))
            {
                try
                {
                    System.out.println("System tray added...");
                    tray.add(trayIcon);
                }
                catch (AWTException e)
                {
                    e.printStackTrace();

                    System.out.println("TrayIcon could not be added.");
                }
            }

            else if (msg == null && trayIcon != null)
            {

                // trayIcon stays set, so a later message skips creation, and the add branch puts
                // the same icon back with the new tooltip.
                tray.remove(trayIcon);
                System.out.println("System tray renmoved...");
            }

        }
        else
        {
            System.out.println("System tray doesn't support");

        }

    }
}
