/*
 * Holds the settings for building a workbook and serves workbooks over HTTP. The two constructors
 * store table and sheet names, one taking arrays and a raw db value and the other splitting
 * comma-separated strings and resolving db through Config. downloadLive streams a workbook that
 * was stored in the session under the xlid parameter and then removes it, so each stored workbook
 * can be downloaded once. downloadTemplate streams a template file from the configured folder.
 */
package com.fe.xls;

import com.fe.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class XLStaticWriter {

	private String[] tablename;
	private String[] sheetname;
	private String datequery;
	private String contractqs;
	private boolean isallcommodities = false;
	private Vector commodities = new Vector();
	private String commString;
	private String db;

	/**
	 * The unused int only tells this overload apart; the arrays and db are stored as given.
	 */
	public XLStaticWriter(String db, String[] tablename, String[] sheetname,
			int dummy) {
		this.db = db;
		this.tablename = tablename;
		this.sheetname = sheetname;

	}

	public XLStaticWriter(String db, String tablename, String sheetname,
			String datequery, String contractqs, String isallcommodities,
			String commodities, String commString) {
		if (isallcommodities != null && isallcommodities.equalsIgnoreCase("true"))
			this.isallcommodities = true;
		if (commodities != null && !commodities.equals("")) {
			StringTokenizer st = new StringTokenizer(commodities, ",");
			while (st.hasMoreTokens()) {
				this.commodities.add(st.nextToken());
			}
		}

		this.commString = commString;

		// db is a config key naming the database
		this.db = Config.getString(db);
		// Empty tokens are dropped, so "a,,b" yields a two-entry array; tablename and sheetname
		// must not be null.
		StringTokenizer st = new StringTokenizer(tablename, ",");
		this.tablename = new String[st.countTokens()];
		int tabi = 0;
		while (st.hasMoreTokens()) {
			this.tablename[tabi] = st.nextToken();
			tabi++;
		}

		st = new StringTokenizer(sheetname, ",");
		this.sheetname = new String[st.countTokens()];
		int sheeti = 0;
		while (st.hasMoreTokens()) {
			this.sheetname[sheeti] = st.nextToken();
			sheeti++;
		}

		this.datequery = datequery;
		this.contractqs = contractqs;

	}
	

	
	public static void downloadLive(HttpServletRequest req,
			HttpServletResponse resp) throws Exception {
		resp.setContentType("application/xls");
		resp.setHeader("Content-Disposition",
			"attachment; filename=\"data.xls\"");

		String xlid = req.getParameter("xlid");

		// A missing attribute leaves workbook null, and write then throws.
		HSSFWorkbook workbook = (HSSFWorkbook) req.getSession().getAttribute(xlid);
		OutputStream out = resp.getOutputStream();
		workbook.write(out);
		out.flush();

		req.getSession().removeAttribute(xlid);
	}
	
	public static void downloadTemplate(HttpServletRequest req,HttpServletResponse resp) throws Exception{
		try{
			String folder = Config.getString("xls_template_format_folder");
			String templatekey = req.getParameter("templatekey");
			FileInputStream in = null;
			// the key must not leave the template folder
			boolean safekey = templatekey == null || (templatekey.indexOf('/') < 0
					&& templatekey.indexOf('\\') < 0 && templatekey.indexOf("..") < 0);
			// The folder and key are joined without a separator, so the configured folder must end
			// with one; when the file is absent nothing is written.
			if(folder!=null && safekey && new File(folder + templatekey + ".xls").exists()){
				in = new FileInputStream(new File(folder + templatekey + ".xls"));
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// read the template into memory
				byte[] buff = new byte[1024];
				int numread;
				// read returns -1 at end of stream, which ends the loop.
				while((numread = in.read(buff)) > 0){
					bos.write(buff,0,numread);
				}
				byte[] outcontent = bos.toByteArray();
				resp.setContentType("application/xls");
				resp.setHeader("Content-Disposition", "attachment; filename=\"" + templatekey + ".xls" + "\"");
				OutputStream out = resp.getOutputStream();
				out.write(outcontent);
				out.flush();
				in.close();
			}
		}catch (Exception e) {
			e.printStackTrace();
			resp.setContentType("html/text");
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		
		
	}
	
	
}
