/*
 * Reads weather grid tables named from a base name plus a node suffix, and keeps the last map
 * position in a one-row gMap table. getNodes and getColumnNames read information_schema to find
 * node suffixes and data columns. getData and getStData return rows as maps, and getGMapData turns
 * grid cells into GMapMarkerBean objects whose coordinates come from column and row indexes.
 */
package com.fe.db.mysql;

import com.fe.data.GMapMarkerBean;
import com.fe.db.WeatherNewDB;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.log4j.Logger;

public class WeatherNewDBMySql extends WeatherNewDB
{
	private Logger log = Logger.getLogger(WeatherNewDBMySql.class);


 /**
  * Lists tables in the current schema that start with name and end with "_" plus id, returning
  * each name with "_"+id removed. Example: name "temp" and id "7" turn table temp_north_7 into
  * temp_north.
  */
 public Vector getNodes(java.sql.Connection connection,String name,String id)throws Exception
 {
	 String query="SELECT replace(table_name,?,'') FROM information_schema.tables WHERE table_schema = database() ";
		query+=" and table_name REGEXP ? ";
		query+="	and table_name LIKE ?";
		log.debug("query:"+query);
		return singleColumnValues(connection,query,"_"+id,"_"+id+"$",name+"%");
 }

 /**
  * Returns the data columns of table name_id, dropping id, report_date and forecast_date; order is
  * whatever information_schema returns.
  */
 public Vector getColumnNames(java.sql.Connection connection,String name,String id)throws Exception
 {
	 String query="select column_name from information_schema.columns WHERE TABLE_NAME=?";
		query+=" and table_schema = database() ";
		log.debug("query:"+query);

 		Vector notall=new Vector();
	 	notall.add("id");
	 	notall.add("report_date");
	 	notall.add("forecast_date");

	 	Vector all=singleColumnValues(connection,query,name+"_"+id);
	 	all.removeAll(notall);

	 	return all;
 }

 /**
  * Binds each param as a string at positions 1..n and collects the first column of every row.
  */
 private Vector singleColumnValues(java.sql.Connection connection,String query,String... params)throws Exception
 {
	PreparedStatement st=connection.prepareStatement(query);
	for(int i=0;i<params.length;i++)
		st.setString(i+1,params[i]);
	ResultSet rs=st.executeQuery();

	Vector all=new Vector();
	while(rs.next())
		all.add(rs.getString(1));

	rs.close();
	st.close();

	return all;
 }

 /**
  * Both dates must be dd/MM/yyyy, and BETWEEN includes both ends. report_date is converted back to
  * dd/MM/yyyy text in each returned row map.
  */
 public Vector getData(java.sql.Connection connection,String name,String startDate,String endDate,String node) throws Exception
	{
	    String query="Select * from "+quoteIdentifier(name+"_"+node)+" WHERE report_date BETWEEN ? AND ? order by report_date DESC";
		log.debug("query:"+query);

		SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
		java.util.Date sd=sdf.parse(startDate);
		java.util.Date ed=sdf.parse(endDate);

		PreparedStatement st=connection.prepareStatement(query);
		st.setDate(1,new java.sql.Date(sd.getTime()));
		st.setDate(2,new java.sql.Date(ed.getTime()));
		ResultSet rs=st.executeQuery();

		Vector datas = new Vector();
		while(rs.next()) {
			Map mm=new BasicRowProcessor().toMap(rs);
			// The cast assumes the driver maps report_date to a java.util.Date subtype such as
			// java.sql.Date or Timestamp.
			java.util.Date datex=(java.util.Date)mm.get("report_date");
			if(datex!=null)mm.put("report_date",sdf.format(datex));
			datas.add(mm);
		}
		return datas;
	}

 public Vector getStData(java.sql.Connection connection,int latcol,int lngrow,String name,java.util.Date reportDate) throws Exception
	{
	    // latcol selects a column by number: for example latcol 200 reads c200, returned under the
	    // alias da. lngrow is matched against longitude.
	    String query="SELECT timestep,c"+latcol+" as da from "+quoteIdentifier(name)+" WHERE longitude="+lngrow+" AND report_date=?";


		PreparedStatement st=connection.prepareStatement(query);
		st.setDate(1,new java.sql.Date(reportDate.getTime()));
		ResultSet rs=st.executeQuery();

		Vector datas = new Vector();
		while(rs.next()) {
			Map mm=new BasicRowProcessor().toMap(rs);

			datas.add(mm);
		}
		return datas;
	}

 /**
  * fields is used verbatim as the select list and must include longitude and a c<n> column for
  * every latcol, or getInt fails. Each row yields one marker per latcol.
  */
 public Vector getGMapData(java.sql.Connection connection,String fields,String name,double startLongitude,double endLongitude,java.util.Date reportDate,String timeStep,Vector latcols) throws Exception
	{
	    String query="SELECT "+fields+" from "+quoteIdentifier(name)+" WHERE longitude between "+startLongitude+" AND "+endLongitude+" AND report_date=? AND timestep=?";


		PreparedStatement st=connection.prepareStatement(query);
		st.setDate(1,new java.sql.Date(reportDate.getTime()));
		st.setString(2, timeStep);

		ResultSet rs=st.executeQuery();

		Vector datas = new Vector();
		int lngrow,latcol;
		int data;
		while(rs.next()) {

			lngrow=rs.getInt("longitude");

			Iterator iter=latcols.iterator();
			int count=0;
			// The 20000 cap applies per row, since count is reset for each row.
			while(iter.hasNext() && count<20000)
			{
				latcol=(Integer)iter.next();
				data=rs.getInt("c"+latcol);
				GMapMarkerBean gMapMarkerBean=new GMapMarkerBean();
				gMapMarkerBean.setData(data);
				gMapMarkerBean.setLat(getLatitude(latcol));
				gMapMarkerBean.setLng(getLongitude(lngrow));
				gMapMarkerBean.setLatcol(latcol);
				gMapMarkerBean.setLngrow(lngrow);

				// A marker equal to one already collected is skipped; contains scans the whole
				// list, so cost grows with the result size.
				if(!datas.contains(gMapMarkerBean))
				datas.add(gMapMarkerBean);
				count++;
			}
		}
		return datas;
	}

private static String quoteIdentifier(String identifier)
{
     return "`"+identifier.replace("`","``")+"`";
}

private double getLatitude(int latcol)
{
     // Half-degree steps centred on column 181: 181 gives 0, 1 gives -90, 361 gives 90.
     return (double)(latcol-181)/2d;
}

private double getLongitude(int lngrow)
{
     // Rows 1..361 map to 0..180 degrees east, and higher rows wrap to negative: 362 gives -179.5,
     // 721 gives 0.
     if(lngrow<=361)
      return (double)(lngrow-1)/2d;
     else
       	     return (double)(lngrow-721)/2d;

}


	/**
	 * Deletes all rows before inserting, so gMap holds only the latest position.
	 */
	public void saveLastGMap(java.sql.Connection connection, int zoomLevel,double lastLat,double lastLongitude) throws Exception {
		Statement statement=connection.createStatement();
		statement.executeUpdate("delete from  gMap");


		PreparedStatement ps = connection.prepareStatement(
		"INSERT INTO gMap(last_latitude,last_longitude,last_zoomlevel) values(?,?,?)");
		ps.setDouble(1,lastLat);
		ps.setDouble(2,lastLongitude);
		ps.setInt(3, zoomLevel);
		ps.executeUpdate();

	}

	/**
	 * Returns the first gMap row as a column-name map, or null when the table is empty.
	 */
	public Map getLastGMap(java.sql.Connection connection) throws Exception {
		PreparedStatement p=connection.prepareStatement("select * from gMap");
		ResultSet rs=p.executeQuery();

		Map point=null;
		if(rs.next())
		point=new BasicRowProcessor().toMap(rs);


		return point;
	}
}
