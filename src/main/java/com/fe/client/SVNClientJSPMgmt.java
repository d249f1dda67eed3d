/*
 * Builds an HTML table of recent Subversion log entries for a JSP page. The repository URL is the
 * configured release-notes root plus the request's "rep" parameter. Entries are walked from the
 * last in the collection to the first. Entries with blank messages are skipped, and the walk stops
 * after 15 rows. If the connection fails the result is an empty string.
 */
package com.fe.client;

import com.fe.Config;
import com.fe.util.SVNInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.tmatesoft.svn.core.SVNLogEntry;

public class SVNClientJSPMgmt {
	HttpServletResponse response;
	HttpServletRequest request;
	
    public SVNClientJSPMgmt(HttpServletResponse response, HttpServletRequest request) {
        this.request = request;
        this.response = response;
    }
	
    public String lastSystemReleaseNotes() throws Exception {
        SVNInfo svn = new SVNInfo(Config.getString("svn_release_notes_root") + request.getParameter("rep"));
        String trs = "";
        if (svn.connect()) {

            // Dates are shown on a 12-hour clock with an AM/PM marker.
            DateFormat dFormat = new SimpleDateFormat("dd MMM, yyyy hh:mm a");
            Collection logEntries = svn.logMessages();
            Vector v = new Vector(logEntries);
            int counter = 0;
            String rows = "<table class='rtable' border='1' style='border-collapse:collapse'><tr><th>Revision:</th><th>Date:</th><th>Message:</th></tr>";
            // The counter counts only the rows written, so blank messages do not use up the limit
            // of 15.
            for (int i = v.size() - 1; i >= 0; i--) {
                SVNLogEntry logEntry = (SVNLogEntry) v.get(i);
                if (logEntry.getMessage() != null && !logEntry.getMessage().trim().equals("")) {
                    rows += "<tr><td>" + logEntry.getRevision() + "</td><td>"
                            + dFormat.format(logEntry.getDate()) + "</td><td>"
                            + escapeHtml(logEntry.getMessage()).replaceAll("\n", "<br>") + "</td></tr>";
                    counter++;
                }
                if (counter >= 15) {
                    // Setting i to -1 makes the loop condition false, which ends the walk once 15
                    // rows are written.
                    i = -1;
                } 
            }
            rows += "</table>";
            trs += rows;
        }
        return trs;
    }

    /**
     * Replaces the five HTML-special characters and copies all others unchanged; for example a<b &
     * "c" becomes a&lt;b &amp; &quot;c&quot;. The caller checks for a null message before calling,
     * since s.length() would fail on null.
     */
    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
