/*
 * Keeps a single superuser password as a salted double MD5 hash in a file under the configured
 * log_error_folder. validateOrSet checks a password against that file, or stores it as the first
 * password when the file is missing or empty, and changePwd builds on it. The stored form is ':B:'
 * + salt + ':' + md5(salt + '-' + md5(password)); setPassword writes it and isValid re-derives it.
 */
package com.fe.auth;

import com.fe.Config;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Hex;

public class ValidateSuperUser
{
	public static final String SESSION_LOGGED_SUPERUSER = "session^logged^superuser";
	private String pwdfile = "superuser";
	
	public boolean validateOrSet(String password) throws Exception
	{
		boolean rVal = false;
		File file = getPwdFile();
		String encrypted = null;
		// A missing file leaves encrypted null, and the next test treats that like an empty file,
		// so any input becomes the password.
		if (file.exists())
			encrypted = readFile(file);
		if (encrypted == null || encrypted.equals(""))
		{
			setPassword(password); //no password as yet
			rVal = true;
		}
		else
		{
			rVal = isValid(password, encrypted);
		}
		return rVal;
	}
	
	public boolean changePwd(String currentPwd,String newPwd)throws Exception
	{
		// If no password is stored yet, this call itself stores currentPwd before newPwd replaces
		// it.
		boolean valid = validateOrSet(currentPwd);
		if (valid)
		{
			Thread.sleep(1000);
			setPassword(newPwd);
		}
		return valid;
	}
	
	private boolean isValid(String inputPwd, String encrypted) throws Exception
	{
		// Splitting ':B:1a2b3c4d:<32 hex>' on ':' gives an empty first element, so index 2 is the
		// salt.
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

    private void setPassword(String pwdstring) throws Exception
    {
		// Four random bytes hex-encode to an 8-character salt.
		byte[] saltBytes = new byte[4];
		new SecureRandom().nextBytes(saltBytes);
		String salt = new String(Hex.encodeHex(saltBytes));
		String pwd = ":B:" + salt + ":" + getMD5(salt + "-" + getMD5(pwdstring));	
		File file = getPwdFile();
		BufferedWriter output = new BufferedWriter(new FileWriter(file));
		output.write(pwd);
		output.close();
    }

    private File getPwdFile() throws Exception
    {
		String log_error_folder = Config.getString("log_error_folder");
		// The folder value is joined with no separator, so it must end with one for superuser.pwd
		// to land inside it.
		return new File(log_error_folder + pwdfile + ".pwd");
    }
    
    private String readFile(File file) throws IOException
	{
		FileInputStream fileInputStream = new FileInputStream(file); 
		try
		{
			FileChannel fileChannel = fileInputStream.getChannel();
			MappedByteBuffer mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
			return Charset.defaultCharset().decode(mappedByteBuffer).toString();
		}
		finally
		{
			fileInputStream.close();
		}
	}
}
