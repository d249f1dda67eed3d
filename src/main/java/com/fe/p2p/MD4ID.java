package com.fe.p2p;

import java.security.MessageDigest;

import net.jxta.id.IDFactory;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.pipe.PipeID;

/** Generates a PipeID from the MD5 hash of one or two
  * concatenated strings
  *
  */
public class MD4ID
{
    public static final byte[] generateHash ( String str1, String str2 ) throws Exception
    {
        // With a null second string only str1 is hashed. Otherwise the two are joined with no
        // separator, so ("ab", "c") and ("a", "bc") give the same hash.
        if ( null == str2 )
            str2 = str1;
        else
            str2 = str1 + "" + str2;

        // The bytes use the platform default charset, so non-ASCII strings hash alike only where
        // that default matches.
        byte[]        bytes   = str2.getBytes ();
        MessageDigest md = null;

        // Obtain a new "MD5" message digest
        md = MessageDigest.getInstance ( "MD5" );

        md.reset ();
        md.update ( bytes );

        // The MD5 digest is always 16 bytes.
        return md.digest ();
    }

    public static final PipeID createPipeID ( PeerGroupID pgID, String etichetta, String proprieta ) throws Exception
    {
        byte[] secID = generateHash ( etichetta, proprieta );

        // The same group and strings always yield the same PipeID, so peers can derive it
        // independently.
        return IDFactory.newPipeID ( pgID, secID );
    }
}
