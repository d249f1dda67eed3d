/*
 * Builds SQL Server condition fragments as strings from a Map of filter settings.
 * constructDateInputQuery picks a date condition by the "filtertype" key and falls back to the
 * fixed periods of constructRecentQuery. constructQueueHistoryQuery starts from that date
 * condition and appends status, task, name, id, host and tag conditions joined with AND. Text
 * values go through quoteLiteral and numeric ones through Long.parseLong before being spliced in,
 * and null means no condition applies. The fragments carry no WHERE keyword and refer to aliases a
 * and b, which the surrounding query must supply.
 */
package com.fe.db.sqlserver;

import com.fe.db.ConstructQueryDB;

import java.util.Map;

public class ConstructQueryDBSQL extends ConstructQueryDB{
	
	public ConstructQueryDBSQL(){
		
	}
	
	/**
	 * Doubles every single quote, so it's becomes it''s and stays inside the surrounding '...'
	 * T-SQL literal; a null value throws NullPointerException.
	 */
	private static String quoteLiteral(String value){
		return value.replace("'", "''");
	}
	

	/**
	 * Maps a fixed period token to a ">= DATEADD" bound; for example "last2Day" with field cdate
	 * gives cdate>=DATEADD(day,-2,current_timestamp). Null or empty arguments, and any token not
	 * listed below, yield null. The field name is inserted as given.
	 */
	public String constructRecentQuery(String cdateField,String filterValue){
		if(cdateField==null || "".equals(cdateField)){
			return null;
		}
		if(filterValue==null || "".equals(filterValue)){
			return null;
		}
		String qry=null;
		if("last1Hour".equals(filterValue)){
			qry=cdateField+">=DATEADD(hour,-1,current_timestamp)";
		}else if("last2Hour".equals(filterValue)){
			qry=cdateField+">=DATEADD(hour,-2,current_timestamp)";
		}else if("last5Hour".equals(filterValue)){
			qry=cdateField+">=DATEADD(hour,-5,current_timestamp)";
		}else if("last10Hour".equals(filterValue)){
			qry=cdateField+">=DATEADD(hour,-10,current_timestamp)";
		}else if("last1Day".equals(filterValue)){
			qry=cdateField+">=DATEADD(day,-1,current_timestamp)";
		}else if("last2Day".equals(filterValue)){
			qry=cdateField+">=DATEADD(day,-2,current_timestamp)";
		}else if("last3Day".equals(filterValue)){
			qry=cdateField+">=DATEADD(day,-3,current_timestamp)";
		}else if("last1Week".equals(filterValue)){
			qry=cdateField+">=DATEADD(week,-1,current_timestamp)";
		}else if("last10Week".equals(filterValue)){
			qry=cdateField+">=DATEADD(week,-10,current_timestamp)";
		}else if("last1Month".equals(filterValue)){
			qry=cdateField+">=DATEADD(month,-1,current_timestamp)";
		}else if("last2Month".equals(filterValue)){
			qry=cdateField+">=DATEADD(month,-2,current_timestamp)";
		}else if("last3Month".equals(filterValue)){
			qry=cdateField+">=DATEADD(month,-3,current_timestamp)";
		}else if("last6Month".equals(filterValue)){
			qry=cdateField+">=DATEADD(month,-6,current_timestamp)";
		}else if("last12Month".equals(filterValue)){
			qry=cdateField+">=DATEADD(month,-12,current_timestamp)";
		}else if("last18Month".equals(filterValue)){
			qry=cdateField+">=DATEADD(month,-18,current_timestamp)";
		}else if("last24Month".equals(filterValue)){
			qry=cdateField+">=DATEADD(month,-24,current_timestamp)";
		}else if("last3Year".equals(filterValue)){
			qry=cdateField+">=DATEADD(year,-3,current_timestamp)";
		}else if("last4Year".equals(filterValue)){
			qry=cdateField+">=DATEADD(year,-4,current_timestamp)";
		}else if("last5Year".equals(filterValue)){
			qry=cdateField+">=DATEADD(year,-5,current_timestamp)";
		}else if("last10Year".equals(filterValue)){
			qry=cdateField+">=DATEADD(year,-10,current_timestamp)";
		}
		return qry;
	}
	
	
	/**
	 * Without a "queryCheck" entry the toString call below throws NullPointerException. When
	 * queryCheck is not "true", only the date condition is returned, and that may be null.
	 */
	public String constructQueueHistoryQuery(Map filterSettings){
		if(filterSettings==null){
			return null;
		}
		
		
		String qry=constructDateInputQuery(filterSettings);
		//schedule_runs filter
		String stat_filter=filterSettings.get("statfilter")==null?"":filterSettings.get("statfilter").toString();
		
		//scheduler filter
		String scd_typefilter=filterSettings.get("scd_typefilter")==null?"":filterSettings.get("scd_typefilter").toString();
		
		boolean useFilterFlg="true".equals(filterSettings.get("queryCheck").toString());
		if(useFilterFlg){
			//without a date part the filters below follow a condition true for every row
			if(qry==null){
				qry="1=1";
			}
			//status filter
			if(!"".equals(stat_filter)){
				// "{null}" selects rows with no status. "#success" selects every row not marked
				// success; the IS NULL term is needed because <> alone never matches NULL. Any
				// other value is matched exactly.
				if("{null}".equals(stat_filter)){
					qry+=" AND a.status IS NULL";
				}else if("#success".equals(stat_filter)){
					qry+=" AND (a.status<>'success' OR a.status IS NULL )";
				}else{
					qry+=" AND a.status='"+quoteLiteral(stat_filter)+"'";
				}
			}
			
			
			qry+=("".equals(scd_typefilter)?"":" AND b.taskuid='"+quoteLiteral(scd_typefilter)+"'");
			
			String fld1=filterSettings.get("fld1")==null?"":filterSettings.get("fld1").toString();
			String scd_filterfieldval=filterSettings.get("scd_filterfieldval")==null?"":filterSettings.get("scd_filterfieldval").toString();
			String retQry="";
			// fld1 chooses which field scd_filterfieldval applies to; "tag" is excluded because
			// tags use the dropdown value below. For "name", jo becomes b.name LIKE '%jo%'; for
			// "scheduler_id", " 42 " becomes a.scheduler_id=42, and non-numeric text throws
			// NumberFormatException.
			if(!"".equals(fld1) && !"tag".equals(fld1) &&!"".equals(scd_filterfieldval)){
				if("name".equals(fld1)){
					retQry+=" b.name LIKE '%"+quoteLiteral(scd_filterfieldval)+"%' ";
				}
				if("scheduler_id".equals(fld1)){
					retQry+=" a.scheduler_id="+Long.parseLong(scd_filterfieldval.trim())+"";
					
				}

				// retQry stays empty for fld1 values other than name and scheduler_id, so nothing
				// is appended.
				qry+=("".equals(retQry)?"":" AND "+retQry+" ");
			}
			
			String scd_filterddval=filterSettings.get("scd_filterddval")==null?"":filterSettings.get("scd_filterddval").toString();
			// Host and tag read scd_filterddval rather than scd_filterfieldval, and retQry is
			// overwritten here, not appended to.
			if("host".equals(fld1) && !"".equals(scd_filterddval)){
				retQry=" a.host='"+quoteLiteral(scd_filterddval)+"'";
				qry+=("".equals(retQry)?"":" AND "+retQry+" ");
			}
			
			if("tag".equals(fld1) && !"".equals(scd_filterddval)){
				String tagId=filterSettings.get("scd_filterddval")==null?"":filterSettings.get("scd_filterddval").toString();
				// Keeps rows whose scheduler has this tag id in scheduler_tags; the id is parsed
				// as a long before it is inserted.
				retQry=" a.scheduler_id IN(SELECT scheduler_id from scheduler_tags where tag_id="+Long.parseLong(tagId.trim())+") ";
				qry+=("".equals(retQry)?"":" AND "+retQry+" ");
				
			}
		}
		return qry;
	}
	
	/**
	 * Dispatches on filtertype: "daterange", "datefrom", "number", or anything else, including no
	 * entry, which uses the recent-period token. The keys each branch needs are read with
	 * toString, so a missing one throws NullPointerException. When the parse-success flags are not
	 * "true", the result is null.
	 */
	public String constructDateInputQuery(Map filterSettings){
		if(filterSettings==null){
			return null;
		}
		String qry=null;
		String type=filterSettings.get("filtertype")==null?"":filterSettings.get("filtertype").toString();
		if("daterange".equals(type)){
			//date type
			String success1=filterSettings.get("dobj1Success").toString();
			String success2=filterSettings.get("dobj2Success").toString();
			String cdateField=filterSettings.get("cdatefield").toString();
			String from_sqldate=filterSettings.get("dobj1Sqldate").toString();
			String to_sqldate=filterSettings.get("dobj2Sqldate").toString();
			if("true".equals(success1) && "true".equals(success2)){
				// BETWEEN includes both ends, so rows dated exactly on either bound match.
				qry=cdateField+" BETWEEN '"+quoteLiteral(from_sqldate)+"' AND '"+quoteLiteral(to_sqldate)+"'";
			}
		}else if("datefrom".equals(type)){
			//date type
			String success1=filterSettings.get("dobj1Success").toString();
			
			String cdateField=filterSettings.get("cdatefield").toString();
			String from_sqldate=filterSettings.get("dobj1Sqldate").toString();
			
			if("true".equals(success1)){
				
				// The upper bound is the server's current time, taken from GETDATE() when the
				// statement runs.
				qry=cdateField+" BETWEEN '"+quoteLiteral(from_sqldate)+"' AND GETDATE() ";
			}
		}else if("number".equals(type)){
			//number type
			String filterval=filterSettings.get("filtervalue").toString();
			// Parsing and reformatting lets only a number reach the SQL; " 7 " becomes 7, and with
			// ndays that gives DATEADD(day,-7,current_timestamp).
			String numberVal=String.valueOf(Long.parseLong(filterSettings.get("number").toString().trim()));
			String cdateField=filterSettings.get("cdatefield").toString();
			if("ndays".equals(filterval)){
				qry=cdateField+">=DATEADD(day,-"+numberVal+",current_timestamp) ";
			}else if("nweeks".equals(filterval)){
				qry=cdateField+">=DATEADD(week,-"+numberVal+",current_timestamp) ";
			}else if("nmonths".equals(filterval)){
				qry=cdateField+">=DATEADD(month,-"+numberVal+",current_timestamp) ";
			}else if("nyears".equals(filterval)){
				qry=cdateField+">=DATEADD(year,-"+numberVal+",current_timestamp) ";
			}
		}else{
			//recent period filter
			Object filterval=filterSettings.get("filtervalue");
			String cdateField=filterSettings.get("cdatefield").toString();
			// An empty period token or field name gives no condition.
			if(filterval==null || "".equals(filterval.toString()) || cdateField==null || "".equals(cdateField.toString())){
				qry=null;
			}else{
				qry=constructRecentQuery(cdateField, filterval.toString());
			}
		}
		
		return qry;
	}
	
}
