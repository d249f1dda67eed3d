/*
 * Builds per-user permission lists from the first wikitable on the team organisation wiki page.
 * Header cells become users in column order, and each body row adds its function name to each
 * user's rwx, rx or r list according to that user's cell. getAuthUser re-parses the page on every
 * call and looks the user up by lower-cased name.
 */
package com.fe.auth;

import com.fe.util.WikiRFunctionManual;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WikiTeamOrgMatrix
{
	private Logger log = Logger.getLogger(WikiTeamOrgMatrix.class); 

	private final String WIKI_TEAMORG_MATRIX_PAGE = "Team_Organisation_Matrix";
	
	private ArrayList<AuthUser> users = new ArrayList();
	
	public AuthUser getAuthUser(String username) throws Exception
	{
		parseInfo();
		AuthUser rVal = null;
		log.debug("users:"+users);
		// The lookup works through AuthUser.equals, so a throwaway instance with the same name
		// finds the parsed one; no match returns null.
		if (users.indexOf(new AuthUser(username.toLowerCase())) >= 0)
			rVal = users.get(users.indexOf(new AuthUser(username.toLowerCase())));
		return rVal;
	}
	
	private void parseInfo() throws Exception
	{
		String html = new WikiRFunctionManual().getWikiHTML(WIKI_TEAMORG_MATRIX_PAGE);
		Document doc = Jsoup.parse(html);
		Elements tables = doc.select("table.wikitable");
		if (tables.size() > 0)
		{
			Element table = tables.first();
			for (Iterator row = table.select("tr th").iterator();row.hasNext();)
			{
				Element cell = (Element)row.next();
				users.add(new AuthUser(cell.text().toLowerCase()));
			}
			
			for (Iterator rows = table.select("tr").iterator();rows.hasNext();)
			{
				Element row = (Element)rows.next();
				int colNumber = 0;
				String function = "";
				
				for (Iterator cols = row.select("td").iterator();cols.hasNext();)
				{
					Element col = (Element)cols.next();
					String value = col.text();
					if (colNumber == 1)
						function = value;
					if (colNumber > 1)
					{
							// The data column index doubles as the user index, so header cell n
							// must describe data column n of each row; column 1 holds the function
							// name.
							AuthUser user = users.get(colNumber);
							if (value.equalsIgnoreCase("rwx"))
								user.getRwx().add(function);
							else if (value.equalsIgnoreCase("rx"))
								user.getRx().add(function);
							else if (value.equalsIgnoreCase("r"))
								user.getR().add(function);
					}
					colNumber = colNumber + 1;
				}
			}
		}
	}
	
}
