/*
 * Discovers peers over JXTA and sends each one a timestamped text message through an output pipe.
 * main starts an edge network into TestDiscoveryServer.manager, which run() reads before it sends
 * one remote peer query. Each answering peer name is recorded and queued. processQueue then asks
 * the pipe service to resolve an output pipe, and outputPipeEvent sends the message once the pipe
 * resolves and takes the next name. The queue and the node map are static and shared by all
 * instances.
 */
package com.fe.p2p;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.jxta.discovery.DiscoveryEvent;
import net.jxta.discovery.DiscoveryListener;
import net.jxta.discovery.DiscoveryService;
import net.jxta.document.Advertisement;
import net.jxta.endpoint.Message;
import net.jxta.endpoint.StringMessageElement;
import net.jxta.peergroup.PeerGroup;
import net.jxta.pipe.OutputPipe;
import net.jxta.pipe.OutputPipeEvent;
import net.jxta.pipe.OutputPipeListener;
import net.jxta.pipe.PipeService;
import net.jxta.platform.NetworkManager;
import net.jxta.protocol.PeerAdvertisement;
import net.jxta.protocol.PipeAdvertisement;

public class TestDiscoveryClient extends Thread implements DiscoveryListener, OutputPipeListener
{

    private transient NetworkManager manager;

    private transient DiscoveryService discovery                = null;

    private PipeService               pipeService               = null;
    private PeerGroup                 netPeerGroup              = null;

    public final static String        MESSAGE_NAME_SPACE        = "PipeTaskMsg";

    private final Object              lock                      = new Object();

    /**
     * Maps a pipe ID to the name of the peer it came from; it is written on the discovery callback
     * thread.
     */
    public static HashMap             nodes                     = new HashMap();

    private static ConcurrentLinkedQueue<String> queue          = new ConcurrentLinkedQueue<String>();

    private String                    to;

    private static boolean            qstarted                  = false;

    /**
     * run() reassigns the group and pipe service from TestDiscoveryServer.manager, so these values
     * last only until run starts.
     */
    public TestDiscoveryClient(PeerGroup pg, PipeService ps, String to)
    {
        netPeerGroup = pg;
        pipeService = ps;
        this.to = to;
    }

    public TestDiscoveryClient()
    {
    }

    public void run()
    {

        // The loop has no exit. An interrupt during sleep is swallowed, and the loop goes on.
        long sleepTime = 60 * 1000;
        try
        {
            // If the manager was not set first, the call below throws, and run ends through the
            // outer catch.
            NetworkManager manager = TestDiscoveryServer.manager;
            netPeerGroup = manager.getNetPeerGroup();

            // Get the needed services from the NetPeerGroup

            discovery = netPeerGroup.getDiscoveryService();
            pipeService = manager.getNetPeerGroup().getPipeService();

            
            
            discovery.addDiscoveryListener(this);
            // Issues one remote PEER query, and results arrive in discoveryEvent. A peer may hold
            // several peer advertisements (the server's own and the one named after its host that
            // names its pipe), so each may answer with up to 10. The loop below only sleeps and logs.
            discovery.getRemoteAdvertisements(null, DiscoveryService.PEER, null, null, 10, null);
            while (true)
            {
                try
                {
                    System.out.println("Sleeping for :" + sleepTime);
                    Thread.sleep(sleepTime);
                }
                catch (Exception e)
                {
                }

                System.out.println("Sending a Discovery Message");

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }

    public void outputPipeEvent(OutputPipeEvent event)
    {
        OutputPipe pipe = event.getOutputPipe();
        try
        {
            Advertisement adv = pipe.getAdvertisement();

            System.out.println("Sending message to " + adv.getID() + " pipe::" + pipe.getPipeID());
            Message msg = new Message();
            Date date = new Date(System.currentTimeMillis());
            // The element is named by MESSAGE_NAME_SPACE with a null namespace. Its text is the
            // send time, then " message to:", then the pipe advertisement's ID.
            msg.addMessageElement(null, new StringMessageElement(MESSAGE_NAME_SPACE, date.toString() + " message to:" + adv.getID(), null));
            pipe.send(msg);
            System.out.println("message sent");

            // Chains the next resolution off this one, so queued names are resolved one after
            // another.
            processQueue();
        }
        catch (IOException e)
        {
            System.out.println("failed to send message");
            e.printStackTrace();
            // A failed send ends the whole process, not just this exchange.
            System.exit(-1);
        }
    }

    private synchronized void started(boolean started)
    {
        qstarted = started;
    }

    private synchronized void add(String node)
    {
        queue.add(node);
        System.out.println("added to queue:s:" + node);
        // A name added while the queue was empty is resolved at once rather than waiting for a
        // pipe event.
        processQueue();
    }

    /**
     * Handles at most one name per call, and it is synchronized with add.
     */
    private synchronized void processQueue()
    {

        if (!queue.isEmpty())
        {
            String node = queue.poll();
            System.out.println("processing node:" + node);
            PipeAdvertisement pipe = TestDiscoveryServer.getPipeAdvertisement(node, netPeerGroup);
            try
            {
                // Resolution is asynchronous, and this object learns the result through
                // outputPipeEvent. An exception is printed, and the name is lost because it was
                // already polled.
                pipeService.createOutputPipe(pipe, this);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void main(String[] a) throws Exception
    {
        // The client peer's own network, in the static field that run() reads: an edge peer of
        // the rendezvous (the server), connected before run() sends its discovery query
        TestDiscoveryServer.manager = new NetworkManager(NetworkManager.ConfigMode.EDGE, "DiscoveryClient",
                ConfigurationFactory.demoHome("DiscoveryClient", false));
        TestDiscoveryServer.manager.startNetwork();
        // Waits up to 60 seconds for the rendezvous. The result is not checked, so the client
        // starts either way.
        TestDiscoveryServer.manager.waitForRendezvousConnection(60 * 1000);
        new TestDiscoveryClient().start();
    }

    public void discoveryEvent(DiscoveryEvent ev)
    {
        ev.getResponse();
        Enumeration en = ev.getSearchResults();

        if (en != null)
        {
            while (en.hasMoreElements())
            {

                PeerAdvertisement peer = (PeerAdvertisement) en.nextElement();
                PipeAdvertisement pipe = TestDiscoveryServer.getPipeAdvertisement(peer.getName(), netPeerGroup);
                System.out.println("Module specific id :" + peer.getName() + " PIPE ID:" + pipe.getPipeID());
                try
                {
                    // The map keeps one entry per pipe ID, but add queues the name on every
                    // answer, so a peer reported twice is resolved twice.
                    nodes.put(pipe.getPipeID(), peer.getName());
                    add(peer.getName());

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        }

    }

}
