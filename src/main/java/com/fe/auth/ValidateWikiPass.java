/*
 * Checks a user's password against the salted hash the wiki database returns for that name, using
 * the same ':B:salt:hash' form and double MD5 as the superuser check.
 */
package com.fe.auth;

import com.fe.db.WikiDB;

import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;

public class ValidateWikiPass
{
	public static final String SESSION_LOGGED_USER = "session^logged^user";
	public static final String SESSION_LOGGED_HEADER = "session^logged^header";
	public static final String SESSION_LOGGED_HEADER_IP = "sess_ip_address";
	public static final String SESSION_LOGGED_HEADER_COOKIELOGIN = "sess_cookielogin";
	
	public boolean validateUser(String username, String inputPwd,WikiDB db) throws Exception
	{
		return isValid(inputPwd, db.getEncryptedPwd(username));
	}
	
	private boolean isValid(String inputPwd, String encrypted) throws Exception
	{
		// Index 2 of the split is the salt because the stored value starts with ':', which leaves
		// element 0 empty.
		String salt = encrypted.split(":")[2];
		if (encrypted.equals(":B:" + salt + ":" + getMD5(salt + "-" + getMD5(inputPwd))))
			return true;
		else
			return false;
	}
	
    private static String getMD5(String pwd) throws Exception 
    {
		byte[] buf = pwd.getBytes();
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(buf);
		byte[] digest = md.digest();
		return new String(Hex.encodeHex(digest));
    }
}
