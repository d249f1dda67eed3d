package com.fe.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import net.jxta.peergroup.PeerGroupID;

import org.junit.Test;

/**
 * The demo server and client each derive the pipe id from the peer name.
 */
public class MD4IDTest {

	@Test
	public void sameNamesGiveSamePipeId() throws Exception {
		PeerGroupID group = PeerGroupID.defaultNetPeerGroupID;
		assertEquals(MD4ID.createPipeID(group, "host1", "taskpip"), MD4ID.createPipeID(group, "host1", "taskpip"));
		assertFalse(MD4ID.createPipeID(group, "host1", "taskpip").equals(MD4ID.createPipeID(group, "host2", "taskpip")));
	}
}
