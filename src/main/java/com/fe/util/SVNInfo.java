/*
 * Wraps an SVNKit connection to one Subversion repository so callers can read its latest revision,
 * that revision's date and its commit log entries. The URL and credentials come from Config unless
 * another URL is passed in. connect() must run first, because every query method uses the
 * repository it creates. Each query reports an SVNException through ClientErrorMgmt and then
 * rethrows it.
 */
package com.fe.util;

import com.fe.Config;
import com.fe.client.ClientErrorMgmt;

import java.text.SimpleDateFormat;
import java.util.Collection;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SVNInfo {
	/**
	 * Read from Config each time an instance is built; the one-argument constructor then replaces
	 * only the URL.
	 */
	private String url=Config.getString("svn_release_notes_url");
	private String name=Config.getString("svn_user");
	private String password=Config.getString("svn_pwd");
	
	private long startRevision = 0;
	/**
	 * Stays null until connect() succeeds, so the query methods need connect() first.
	 */
	private SVNRepository repository = null;

	public SVNInfo() {
	}
	
	public SVNInfo(String url) {
		this.url = url;
	}
	
	public SVNRepository getRepository() throws Exception {
		return repository;
	}
	
	/**
	 * Protocol factories are registered first so that create() can handle the URL's scheme.
	 * Credentials are then attached to the new repository.
	 */
	public boolean connect() throws Exception {
		setupLibrary();
		// create a repository.
		try {
			repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url));
		} catch (SVNException e) {
			ClientErrorMgmt.reportError(e, null);
			throw e;
		}
		ISVNAuthenticationManager authManager = SVNWCUtil.createDefaultAuthenticationManager(
				name, password);
		repository.setAuthenticationManager(authManager);
		return true;
	}

	public long getRevisionNo() throws Exception {
		try {
			// The empty path is the root at the configured URL, and -1 asks for the latest
			// revision; an absent entry yields 0.
			SVNDirEntry entry = repository.getDir("", -1, true, null);
			if (entry == null) return 0;
			return entry.getRevision();
		} catch (SVNException e) {
			ClientErrorMgmt.reportError(e, "error while fetching the latest repository revision: ");
			throw e;
		}
	}

	public String getLastRevisionDate() throws Exception {
		try {
			// Start and end are the same revision, so at most one entry comes back.
			// getRevisionNo() is called twice, and each call is a separate server request.
			Collection logEntries = repository.log(new String[] { "" }, null,
					getRevisionNo(), getRevisionNo(), true, true);
			if (logEntries.size() <= 0)
				return null;
			// take the most recent date
			SVNLogEntry logEntry = (SVNLogEntry) logEntries.iterator().next();
			// Two-digit day, the month's short name in the default locale, and a two-digit year.
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy");
			return sdf.format(logEntry.getDate());
		} catch (SVNException e) {
			ClientErrorMgmt.reportError(e, "error while fetching the log entries: ");
			throw e;
		}
	}
	
	public SVNLogEntry logMessage(long rev) throws Exception {
		try {
			// Asking for the range rev to rev returns only that revision's entry, or none.
			Collection logEntries = repository.log(new String[] { "" }, null,
					rev,
					rev, true, true);
			if (logEntries.size() <= 0)
				return null;
			return (SVNLogEntry) logEntries.iterator().next();
		} catch (SVNException e) {
			ClientErrorMgmt.reportError(e, "error while fetching the log entries: ");
			throw e;
		}
	}
	
	public Collection<SVNLogEntry> logMessages() throws Exception {
		try {
			long latestRev = getRevisionNo();
			// Range 0 to latest returns every entry in ascending revision order, with changed
			// paths and strict node history enabled.
			return repository.log(new String[] { "" }, null,
					0,
					latestRev, true, true);
		} catch (SVNException e) {
			ClientErrorMgmt.reportError(e, "error while fetching the log entries: ");
			throw e;
		}
	}
	
	private static void setupLibrary() {
		/*
		 * For using over http:// and https://
		 */
		DAVRepositoryFactory.setup();
		/*
		 * For using over svn://
		 */
		SVNRepositoryFactoryImpl.setup();
		/*
		 * For using over file://
		 */
		FSRepositoryFactory.setup();
	}
}
