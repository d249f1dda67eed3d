/*
 * Command-line probes against the wiki. main connects to the wiki database named in config, prints
 * each user's name and stored password field, and closes the connection in finally even after an
 * error. main22 logs in over HTTP with two POSTs, passing a token that getToken reads from a
 * response cookie into the second one, then requests the preferences page with the same shared
 * client.
 */
package com.fe.auth;

import com.fe.Config;
import com.fe.db.WikiDB;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class WikiAuthTest
{
	/**
	 * A single static client is shared, so cookie state from the login POSTs carries into later
	 * requests in main22.
	 */
	private static HttpClient httpclient  = new HttpClient();

	public static void main(String[] args)
	{

		WikiDB wikiDB = WikiDB.getWikiDB();
        try
        {
			wikiDB.connectDB(Config.getString("db_wiki"));
			Vector users = wikiDB.listUsers();
			for (Iterator userRecords = users.iterator();userRecords.hasNext();)
			{
				Map rec = (Map)userRecords.next();
				String username = (String)(rec.get("user_name"));
				String password = (String)(rec.get("user_password"));
				System.out.println("user_name:"+rec.get("user_name")+"  password:"+rec.get("user_password"));
				if (username.equalsIgnoreCase("jdoe"))
				{
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
        finally
        {
			// Runs whether or not listing failed; a close error is only printed.
			try{wikiDB.closeDB();}catch(Exception ee){ ee.printStackTrace();}
		}
	}
	
	public static void main22(String[] args)
	{
        try 
        {
			String user = "jdoe";
			String pass = "PASSWORD_PLACEHOLDER";
			
			PostMethod method = new PostMethod("http://wiki.company.example/wiki/api.php?action=login&lgname="+user+"&lgpassword="+pass);
			int returnCode = httpclient.executeMethod(method);
			Document doc = Jsoup.parse(method.getResponseBodyAsString()); 
			System.out.println("returned code1111:"+doc.text());

			if(returnCode== 200) {
				// The second login needs the token that the first response set as a cookie.
				String token = getToken(method,"4ecapwikidbToken");
				System.out.println("4ecapwikidbToken:"+token);
				
				PostMethod method1 = new PostMethod("http://wiki.company.example/wiki/api.php?action=login&lgname="+user+"&lgpassword="+pass+"&lgtoken="+token);
				int returnCode1 = httpclient.executeMethod(method1);           
				method1.releaseConnection();
				System.out.println("returned code22:"+method1.getResponseBodyAsString());
				if (returnCode1 == 200)
				{
					PostMethod method2 = new PostMethod("http://wiki.company.example/wiki/Special:Preferences");
					httpclient.executeMethod(method2);
					Document doc2 = Jsoup.parse(method2.getResponseBodyAsString()); 
					System.out.println("doc2:"+doc2.text());
				}
			}			                    	
			method.releaseConnection();    	                    

        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Scans every response header and returns the value of the last Set-Cookie whose name equals
	 * tokenCode, or an empty string if none does.
	 */
	private static String getToken(HttpMethod method, String tokenCode) 
	{
		Header headers[] = method.getResponseHeaders();
		String token = "";
		for (int i=0; i<headers.length; i++) 
		{
			String headerName =  headers[i].getName();
			String headerValue = headers[i].getValue();
			if ("Set-Cookie".equalsIgnoreCase(headerName))	//token value is in a cookie
			{
				// For 'tok=abc; path=/; secure' this gives ['tok=abc', 'path=/', 'secure'];
				// element 0 holds the cookie name and value.
				String[] cookieValueParams = headerValue.split(";\\s*");
				String[] nameAndValue = cookieValueParams[0].split("=");
				String cookievalue = null;
				String cookieexpiry= null;
				String cookiedomain = null;
				String cookiepath = null;
				boolean secure = false;
				// Attributes are parsed into locals, but only the name and value decide the
				// result.
				for (int j = 1; j < cookieValueParams.length; j++) {
					if ("secure".equalsIgnoreCase(cookieValueParams[j])) {
						secure = true;
					} else if (cookieValueParams[j].indexOf('=') > 0) {
						String[] attr_value = cookieValueParams[j].split("=");
						if ("expires".equalsIgnoreCase(attr_value[0])) {
							cookieexpiry = attr_value[1];
						} else if ("domain".equalsIgnoreCase(attr_value[0])) {
							cookiedomain = attr_value[1];
						} else if ("path".equalsIgnoreCase(attr_value[0])) {
							cookiepath = attr_value[1];
						}
					} 
				} 
				// A value that itself contains '=' splits into more than two parts and is skipped.
				if (nameAndValue.length == 2)
				{
					String cookieName = nameAndValue[0];
					if (cookieName.equals(tokenCode))
					{
						token = nameAndValue[1];
					}
				}
			}
		} 
		return token;
	}

}
