package com.fe.test;

import com.fe.Config;
import com.fe.client.ClientErrorMgmt;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * Repository access with fixed credentials. getRepository returns null until connect succeeds.
 */
public class SVNClientTest {

	
	private String url = Config.getString("svn_scheduler_url");
	private String name = Config.getString("svn_user");
	private String password = Config.getString("svn_pwd");
	private long startRevision = 0;
	private SVNRepository repository = null;
	public SVNRepository getRepository() throws Exception{
		
		return this.repository ;
	}
	
	
	public static void main(String[] args) {
		try{
			SVNClientTest s = new SVNClientTest();
			s.connect();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void addFile(){
		
	}
	public boolean connect() throws Exception{
		setupLibrary();		
		try {
            /*
             * Creates an instance of SVNRepository to work with the repository.
             * All user's requests to the repository are relative to the
             * repository location used to create this SVNRepository.
             * SVNURL is a wrapper for URL strings that refer to repository locations.
             */
            repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url));
		} catch (SVNException e) {
            /*
             * Perhaps a malformed URL is the cause of this exception.
             */
			ClientErrorMgmt.reportError(e,null);
			// Rethrown after reporting, so the caller sees the failure and repository stays null.
			throw e;
		}
		
        /*
        * User's authentication information (name/password) is provided via  an
        * ISVNAuthenticationManager  instance.  SVNWCUtil  creates  a   default
        * authentication manager given user's name and password.
        *
        * Default authentication manager first attempts to use provided user name
        * and  password  and  then  falls back to the credentials stored in the
        * default Subversion credentials storage that is located in Subversion
        * configuration area.
        */
        ISVNAuthenticationManager authManager = SVNWCUtil.createDefaultAuthenticationManager(name, password);
        
        // The authentication manager is attached after creation. Credentials apply only to
        // requests made through this repository object.
        repository.setAuthenticationManager(authManager);
		return true;
	}
	
    /*
     * Initializes the library to work with a repository via 
     * different protocols.
     */
    private static void setupLibrary() {
    	
        /*
         * For using over http:// and https://
         */
        DAVRepositoryFactory.setup();
        
        /*
         * For using over svn:// and svn+xxx://
         */        
        SVNRepositoryFactoryImpl.setup();
        
        /* 
         * For using over file:///
         */
        FSRepositoryFactory.setup();

    }
}
