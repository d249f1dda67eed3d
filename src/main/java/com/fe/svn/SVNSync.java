package com.fe.svn;

import com.fe.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;

/**
 * Keeps the scripts of the scheduler in Subversion: one file per scheduler, named
 * "&lt;scheduler id&gt;.r", at the top of the repository location given by the config key
 * "svn_scheduler_url" (e.g. svn://127.0.0.1/repo). Commits go straight to the repository
 * (no working copy).
 */
public class SVNSync {

	private static Logger log = Logger.getLogger(SVNSync.class);

	public static final String URL_KEY = "svn_scheduler_url";
	public static final String FILE_EXTENSION = ".r";

	private String user;
	private String pwd;

	public SVNSync(String user, String pwd) {
		this.user = user;
		this.pwd = pwd;
	}

	/**
	 * Commits the script of a scheduler: the file is added on the first commit and modified
	 * afterwards.
	 * @param id scheduler id
	 * @param script the script text
	 * @param msg commit message
	 * @return the revision of the commit; when the script is unchanged nothing is committed and
	 *         the revision the file was last changed in is returned
	 */
	public long syncScript(Integer id, String script, String msg) throws Exception {
		if (id == null) {
			throw new IllegalArgumentException("scheduler id is null, script not committed");
		}
		String path = id + FILE_EXTENSION;
		byte[] newContent = (script == null ? "" : script).getBytes(StandardCharsets.UTF_8);
		String message = msg == null ? "" : msg;

		SVNRepository repository = connect();
		ISVNEditor editor = null;
		try {
			long head = repository.getLatestRevision();
			SVNNodeKind kind = repository.checkPath(path, head);
			if (kind != SVNNodeKind.NONE && kind != SVNNodeKind.FILE) {
				throw new Exception("SVN path " + path + " is not a file (" + kind + ")");
			}
			boolean exists = (kind == SVNNodeKind.FILE);

			byte[] oldContent = new byte[0];
			if (exists) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				repository.getFile(path, head, null, out);
				oldContent = out.toByteArray();
				if (Arrays.equals(oldContent, newContent)) {
					long rev = repository.info(path, head).getRevision();
					log.info("scheduler " + id + ": script unchanged in SVN (r" + rev + "), nothing committed");
					return rev;
				}
			}

			editor = repository.getCommitEditor(message, null);
			editor.openRoot(-1);
			if (exists) {
				editor.openFile(path, head);
			} else {
				editor.addFile(path, null, -1);
			}
			editor.applyTextDelta(path, null);
			SVNDeltaGenerator deltaGenerator = new SVNDeltaGenerator();
			String checksum = deltaGenerator.sendDelta(path, new ByteArrayInputStream(oldContent), 0,
					new ByteArrayInputStream(newContent), editor, true);
			editor.closeFile(path, checksum);
			editor.closeDir();
			SVNCommitInfo info = editor.closeEdit();
			editor = null;
			if (info.getErrorMessage() != null) {
				log.warn("scheduler " + id + ": SVN commit warning: " + info.getErrorMessage());
			}
			log.info("scheduler " + id + ": script committed to SVN as " + path + " r" + info.getNewRevision()
					+ " by " + info.getAuthor());
			return info.getNewRevision();
		} catch (SVNException e) {
			if (editor != null) {
				try {
					editor.abortEdit();
				} catch (SVNException e1) {
					log.error("Error while aborting the SVN commit: " + e1.getMessage());
				}
			}
			log.error("Error while committing the script of scheduler " + id + " to SVN: " + e.getMessage());
			throw e;
		} finally {
			repository.closeSession();
		}
	}

	/**
	 * @return the log of the repository, newest first, one line per revision:
	 *         "r&lt;rev&gt; | author | date | message | changed paths"
	 */
	public Vector logTest() throws Exception {
		Vector v = new Vector();
		SVNRepository repository = connect();
		try {
			long head = repository.getLatestRevision();
			Collection entries = repository.log(new String[] { "" }, null, 0, head, true, true);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (Iterator it = entries.iterator(); it.hasNext();) {
				SVNLogEntry entry = (SVNLogEntry) it.next();
				if (entry.getRevision() == 0) continue;
				String paths = entry.getChangedPaths() == null ? "" : entry.getChangedPaths().keySet().toString();
				v.add(0, "r" + entry.getRevision() + " | " + entry.getAuthor() + " | "
						+ (entry.getDate() == null ? "" : sdf.format(entry.getDate())) + " | "
						+ entry.getMessage() + " | " + paths);
			}
		} catch (SVNException e) {
			log.error("Error while fetching the SVN log: " + e.getMessage());
			throw e;
		} finally {
			repository.closeSession();
		}
		return v;
	}

	private SVNRepository connect() throws Exception {
		String url = Config.getString(URL_KEY);
		if (url == null || url.equals("")) {
			throw new Exception("config key " + URL_KEY + " is not set");
		}
		setupLibrary();
		SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url));
		repository.setAuthenticationManager(BasicAuthenticationManager.newInstance(user,
				pwd == null ? new char[0] : pwd.toCharArray()));
		return repository;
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
