package com.fe.db.mysql;

import java.util.StringTokenizer;

public class MySQLDateQueryGen
{

	public MySQLDateQueryGen()
	{
		super();
	}

	public static String convertFromSQL(String sql)
	{
		String convertedSQL = sql;
		if((sql.toUpperCase().contains("BETWEEN")) //BETWEEN GETDATE()-145 AND GETDATE()
				&& (sql.toUpperCase().contains("GETDATE()")))
		{
			// GETDATE()-n counts days; SYSDATE()-n would subtract from the number YYYYMMDDhhmmss
			convertedSQL = sql.replaceAll("(?i)GETDATE\\(\\)\\s*-\\s*(\\d+)", "DATE_SUB(SYSDATE(), INTERVAL $1 DAY)").replace("GETDATE()", "SYSDATE()");
		}
		else if(sql.toUpperCase().contains("DATEADD")) //SELECT DATEADD(month, 1, cdate) WHERE contract = 'LCOQ15' ORDER BY cdate ASC
		{
			//SELECT DATEADD(month, 1, cdate) WHERE contract = 'LCOQ15' ORDER BY cdate ASC
			StringTokenizer st = new StringTokenizer(sql, ",");
			if(st.countTokens() >= 3)
			{
				String timeUnit = st.nextToken();//DATEADD(month
				String addCounter = st.nextToken();//1
				String getDateParam = sql.substring(timeUnit.length() + addCounter.length() + 2);//cdate) WHERE contract = 'LCOQ15' ORDER BY cdate ASC
				String tail = getDateParam.replaceFirst("^[^)]*\\)?", "");// WHERE contract = 'LCOQ15' ORDER BY cdate ASC
				getDateParam = getDateParam.replaceFirst("(?s)\\).*", "");//cdate
				if(getDateParam.trim().equalsIgnoreCase("current_timestamp"))
				{
					getDateParam = "SYSDATE()";
				}
				//reformat time unit
				
				StringTokenizer st2 = new StringTokenizer(timeUnit, "(");
				if(st2.countTokens() >= 2)
				{
					String functionCustom = st2.nextToken();//DATEADD
					String intervalField = st2.nextToken();//month
				
					functionCustom = functionCustom.replace("DATEADD", "DATE_ADD");//change function name
					convertedSQL = functionCustom + "(" + getDateParam + ", " + "INTERVAL " + addCounter +
							" " + intervalField +")" + tail;
				}
			}
		}
		return convertedSQL;
	}
}
