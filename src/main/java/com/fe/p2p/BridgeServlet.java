package com.fe.p2p;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.jxta.credential.AuthenticationCredential;
import net.jxta.discovery.DiscoveryEvent;
import net.jxta.discovery.DiscoveryListener;
import net.jxta.discovery.DiscoveryService;
import net.jxta.document.Advertisement;
import net.jxta.document.AdvertisementFactory;
import net.jxta.document.MimeMediaType;
import net.jxta.document.StructuredDocument;
import net.jxta.document.StructuredDocumentFactory;
import net.jxta.document.XMLDocument;
import net.jxta.document.XMLElement;
import net.jxta.exception.PeerGroupException;
import net.jxta.id.IDFactory;
import net.jxta.membership.Authenticator;
import net.jxta.membership.MembershipService;
import net.jxta.peergroup.PeerGroup;
import net.jxta.peergroup.PeerGroupFactory;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.protocol.ModuleImplAdvertisement;
import net.jxta.protocol.PeerAdvertisement;
import net.jxta.protocol.PeerGroupAdvertisement;
import net.jxta.rendezvous.RendezvousEvent;
import net.jxta.rendezvous.RendezvousListener;

import org.apache.log4j.Logger;

import com.fe.Config;

/** Provides a lightweight Web presence to a JXTA Bridge Application
  *
  */
public class BridgeServlet extends HttpServlet implements RendezvousListener,DiscoveryListener 
{
    // instance of Discovery for our peergroup
    private DiscoveryService        discovery;

    // our custom peergroup advertisement as read from pgadv.xml
    // the link must be set carefully with updated values
    private PeerGroupAdvertisement pgAdv = null;

    // Our custom peergroup
    private PeerGroup              pg;

    // Node's NetPeerGroup
    private PeerGroup              netpg;

    private MembershipService      membership;

    private org.apache.log4j.Logger LOG          = org.apache.log4j.Logger.getLogger ( BridgeServlet.class );

    private String                 logLevel      = "info";

    /**
     * Written by destroy() on the servlet thread and read by the poll thread, so volatile lets the
     * poll loop see the cleared flag.
     */
    private volatile boolean       discospin;


   /** Print a status page
     */
    public void doGet ( HttpServletRequest request, HttpServletResponse response )
            throws ServletException, IOException
    {
        response.setContentType ( "text/html" );
        PrintWriter out = response.getWriter();

        // write out this page
        out.println ( "<html><body>" );
        out.println ( "<div style=\"margin-top: +10%;\"/>" );
        out.println ( "<table border=\"1\">" );
        out.println ( "<tr><td><strong>Peer name</strong></td><td><strong>PeerID</strong></td></tr>" );

        LOG.info ( "Bridget Servlet request" );

        // This reads only the local cache, which the poll thread fills with remote peer
        // advertisements, so a request never waits on the network. Null attribute and value return
        // every cached peer advertisement.
        Enumeration peers = discovery.getLocalAdvertisements ( net.jxta.discovery.DiscoveryService.PEER, null, null );

        while ( peers.hasMoreElements () )
        {
            out.println ( "<tr>" );

            PeerAdvertisement padv = (PeerAdvertisement) peers.nextElement ();

            out.println ( "<td>" );
            // Peer names and IDs come from advertisements other peers publish, so they are escaped
            // before being written into the page.
            out.println ( escapeHtml ( padv.getName () ) );
            out.println ( "</td>" );

            out.println ( "<td>" );
            out.println ( escapeHtml ( String.valueOf ( padv.getID () ) ) );
            out.println ( "</td>" );

            out.println ( "</tr>" );
        }

        out.println ( "</table>" );
        out.println ( "</body></html>" );
    }

    /**
     * POST renders the same status page as GET.
     */
    public void doPost ( HttpServletRequest request, HttpServletResponse response )
            throws ServletException, IOException
    { doGet ( request, response ); }

    /** Encode text for inclusion in HTML content
      */
    private static String escapeHtml ( String text )
    {
        // A null name becomes an empty table cell.
        if ( text == null )
            return "";

        // Escaping only grows the text, so the input length is the smallest possible size. For
        // example, "a<b" (3 chars) becomes "a&lt;b" (6 chars).
        StringBuffer sb = new StringBuffer ( text.length () );

        for ( int i = 0; i < text.length (); i++ )
        {
            char c = text.charAt ( i );

            switch ( c )
            {
                case '<':  sb.append ( "&lt;" ); break;
                case '>':  sb.append ( "&gt;" ); break;
                case '&':  sb.append ( "&amp;" ); break;
                case '"':  sb.append ( "&quot;" ); break;
                case '\'': sb.append ( "&#39;" ); break;
                default:   sb.append ( c );
            }
        }

        return sb.toString ();
    }

    /** Start the JXTA peergroup.
      * 
      * @param config Servlet config
      * @throws javax.servlet.ServletException When something breaks
      */
    public void init ( ServletConfig config ) throws ServletException
    {
        super.init ( config );

        ServletContext ctx = config.getServletContext ();

        // Testing with a single peergroup
        // Recover the proper advertisement
        pgAdv = (PeerGroupAdvertisement) ctx.getAttribute ( "pgadv" );

        // The "pgadv" context attribute is set only after startup finishes. Any later init in the
        // same context finds it and skips starting JXTA again.
        if ( pgAdv == null )
        {
            LOG.info ( "Startup" );
            
            try
            {
                // Read application's peergroup advertisement from file pgadv.xml
                InputStream pgadv = this.getClass ().getClassLoader ().getResourceAsStream ( "com/fe/p2p/pgadv.xml" );

                // construct a peergroup advertisement instance from file
                pgAdv =
                        (PeerGroupAdvertisement) AdvertisementFactory.newAdvertisement ( (XMLElement) StructuredDocumentFactory.newStructuredDocument ( new MimeMediaType ( "text/xml" ), pgadv ) );

                // The group advertisement takes this host's name, so the group created and
                // published below carries it.
                pgAdv.setName( getComputerName());
                
                LOG.info ( "Application PeerGroupAdvertisement read and parsed" );

                // Set up our JXTA environment...
                configureJXTA ();
                // configureJXTA runs first so that the platform configuration is saved before the
                // net peer group is created.
                startJXTA ();

                // pgAdv is available: put it in servlet context
                ctx.setAttribute ( "pgadv", pgAdv );
            }
            catch ( IOException ie )
            {
                ie.printStackTrace ();
                throw new ServletException ( ie );
            }
        }
    }

    public void destroy ()
    {
        // The poll thread leaves its loop only after its current sleep, up to 30 seconds later.
        discospin = false;

        try
        {
            // A failed resign is only logged, and the groups are still stopped.
            membership.resign ();
        }
        catch ( PeerGroupException pge )
        {
            LOG.info ( "Error resigning from application peergroup", pge );
        }

        // The application group was created from netpg, so it is stopped before its parent.
        pg.stopApp ();
        LOG.info ( "Stopped application peergroup" );

        netpg.stopApp ();
        LOG.info ( "Stopped parent peergroup" );
    }

    /** Set up the JXTA environment
      */
    private void configureJXTA ()
    {
        LOG.info ( "Configuring Platform..." );

        try
        {
            // TAKE CARE of this folder... repackage on new deploy!
            ConfigurationFactory.setHome ( new File ( Config.getString ( "jxta_home" ) ) );

            // default values
            ConfigurationFactory.setPeerID ( IDFactory.newPeerID ( PeerGroupID.defaultNetPeerGroupID ) );

            // The same host-name lookup also names the group, so both fall back to "[unknown]"
            // together.
            ConfigurationFactory.setName ( getComputerName() );
            ConfigurationFactory.setPrincipal ( "of no" );
            ConfigurationFactory.setPassword ( "consequence" );
            ConfigurationFactory.setDescription ( "p2p task shared execution node" );

            String relayURI = Config.getString ( "jxta_relay_seeding_uri" );
            ConfigurationFactory.setRdvSeedingURI ( new URI ( Config.getString ( "jxta_rdv_seeding_uri" ) ) );
            ConfigurationFactory.setRelaySeedingURI ( new URI ( relayURI ) );
            ConfigurationFactory.setDebugLevel ( this.logLevel );

            ConfigurationFactory.save ( ConfigurationFactory.newPlatformConfig (), false );

            LOG.info ( "Platform configured and saved" );
        }
        catch ( URISyntaxException ex )
        {
            // Configuration errors are only logged, and startJXTA still runs afterwards.
            LOG.info ( "Exception", ex );
        }
        catch ( IOException ex )
        {
            LOG.info ( "Exception", ex );
        }
    }

    /** ...self explanatory
      */
    private void startJXTA () throws ServletException
    {
        try
        {
            LOG.info ( "Starting JXTA Platform..." );

            // Start the parent NetPeerGroup
            netpg = PeerGroupFactory.newNetPeerGroup ();

            LOG.info ( "JXTA Platform started" );

            LOG.info ( "Creating Application Peergroup " + pgAdv.getName () + "..." );

            // HERE I CREATE THE MODIFIED IMPL ADV
            ModuleImplAdvertisement implAdv = netpg.getAllPurposePeerGroupImplAdvertisement ();

            // the only change to be done is the MSID
            implAdv.setModuleSpecID ( pgAdv.getModuleSpecID() );

            // Otherway to publish the peergroup impl
            DiscoveryService disco = netpg.getDiscoveryService ();

            // Publishing locally and remotely lets this peer and other peers find an
            // implementation whose spec ID matches the group advertisement.
            disco.publish ( implAdv );
            disco.remotePublish ( null, implAdv );

            // This log line runs once the impl advertisement, now carrying the group's spec ID,
            // has been published.
            LOG.info ( "Bridge PeerGroup Impl Advertisement" + implAdv );

            // Create the application peergroup with the modified impl adv
            pg = netpg.newGroup ( pgAdv.getPeerGroupID (), implAdv, pgAdv.getName (), pgAdv.getDescription () );

            // let other peers see me!
            disco.remotePublish ( null, pgAdv );

            LOG.info ( "New Bridge Application PeerGroup created" );

            // we start the Stack of peergroup services
            // Since we are in a pure JXTA applications,
            // no need to initialize, just join without credentials
            AuthenticationCredential authCred =
                    new AuthenticationCredential ( pg, null, null );

            membership = pg.getMembershipService ();

            Authenticator auth = membership.apply ( authCred );

            // If joining is not possible, this is only logged and startup goes on without
            // membership.
            if ( auth.isReadyForJoin () )
            {
                membership.join ( auth );

                LOG.info ( "Joined group " + pg.getPeerGroupName () );
            }
            else
            {
                LOG.warn ("Failure: unable to join group");
            }

            // We normally want to be connected to a Rendezvous peer to be
            // able to do discovery or communicate with other peers across
            // the internet, beyond the local network (NAT', firewalls).

            // Start service
            pg.getRendezVousService ().startRendezVous ();

            // I want a carbon copy of events.
            pg.getRendezVousService ().addListener ( this );

            // Make things nicer by accessing the Discovery service locally
            // also to make sure the following methods will always succeet
            discovery = pg.getDiscoveryService ();

            // Good notion to catch discovery events
            discovery.addDiscoveryListener ( this );

            // This poll thread keeps refreshing the cache that doGet reads. Its responses also
            // arrive in discoveryEvent.
            new Thread ( "Adv poll" )
            {
                public void run ()
                {
                    // 30 × 1000 = 30000 ms between queries.
                    int interval = 30 * 1000; // 30 secs

                    // Poll for remote advertisements until destroy() clears the flag
                    discospin = true;

                    while ( discospin )
                    {
                        // The null peer ID sends the query through the group rather than to one
                        // peer. At most 10 advertisements are asked for from each responder.
                        discovery.getRemoteAdvertisements ( null, DiscoveryService.PEER,
                                null /* Attr */, null /* Value */, 10 /* qlen */ );

                        // An interrupt only cuts the sleep short. The loop ends only when
                        // discospin is cleared.
                        try
                        {
                            // Sleep!
                            sleep ( interval );
                        }
                        catch ( InterruptedException ie )
                        {
                        }
                    }
                }
            }.start ();
        }
        catch ( Exception e )
        {
            e.printStackTrace ();
            throw new ServletException ( e );
        }
    }

    /** Respond to new Discovery events
      * 
      * @param ev The discovery event
      */
    public void discoveryEvent ( DiscoveryEvent ev )
    {
        Enumeration responses = ev.getResponse ().getResponses ();

        while ( responses.hasMoreElements () )
        {
            // Each response is the advertisement as XML text, and null entries are skipped.
            String advbuff = ( String ) responses.nextElement ();

            if ( null == advbuff )
            {
                LOG.warn ( "Response advertisement is null!" );

                continue;
            }
            else
            {
                try
                {
                    ByteArrayInputStream in = new ByteArrayInputStream ( advbuff.getBytes () );
                    StructuredDocument doc = StructuredDocumentFactory.newStructuredDocument ( MimeMediaType.XMLUTF8, in );

                    // The result is only logged by its type. Parsing checks that the response is a
                    // valid advertisement, and a parse failure is logged before moving on to the next
                    // response.
                    Advertisement adv = AdvertisementFactory.newAdvertisement ( (XMLDocument) doc );

                    System.out.println ( "---------------------->Advertisement received:  " + adv.getAdvType () );
                }
                catch ( IOException io )
                {
                    LOG.warn ( "Error in discoveryEvent: " + io );
                }
            }
        }
    }

    /** Rendevous events...
      * 
      * @param event ...
      */
    public void rendezvousEvent ( RendezvousEvent event ) { }

    /** Get the local hostname
      * 
      * @return Returns hostname or "[unknown]"
      */
    public String getComputerName ()
    {
        // This is returned when the local host name cannot be resolved.
        String hname = "[unknown]";

        try
        {
            hname = InetAddress.getLocalHost().getHostName();
        }
        catch ( Exception e )
        {
            e.printStackTrace ();
        }

        return hname;
    }
}
