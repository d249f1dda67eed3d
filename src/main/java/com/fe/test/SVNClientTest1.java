/*
 * main passes the configured credentials to SVNSync and prints the vector its log call returns.
 * main1 makes a local working copy of the configured repository if needed, puts one file under
 * version control, and commits it.
 */
package com.fe.test;

import com.fe.Config;
import com.fe.svn.SVNSync;

import java.io.File;
import java.util.Vector;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCommitClient;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;
import org.tmatesoft.svn.core.wc.SVNWCClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SVNClientTest1 {

	

	public static void main(String[] args) {
		String s = "abccccdf\nsdfaf\nsfsadfasdf\ndsfsdfs";
		SVNSync sync = new SVNSync(Config.getString("svn_user"),Config.getString("svn_pwd"));
		
		try{
			Vector v = sync.logTest();
			System.out.println("v:"+v);

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Order matters. Protocol factories are registered before any client is used, a checkout
	 * happens before the file is inspected, and the file is added before the commit.
	 */
	public static void main1(String[] args) {		
		try{
			File repository = new File("C:\\temp_repotest1\\sc3");
			String shortFName = "test12.txt";
			
			SVNURL repoUrl = SVNURL.parseURIEncoded(Config.getString("svn_scheduler_url"));
			setupLibrary();
			DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(true);
			SVNClientManager ourClientManager = SVNClientManager.newInstance(options, Config.getString("svn_user"), Config.getString("svn_pwd"));
			SVNUpdateClient updateClient = ourClientManager.getUpdateClient();
			
			// Checks out and then updates to HEAD only when the directory is not yet a working
			// copy; an existing working copy is left as it is.
			if (!SVNWCUtil.isVersionedDirectory(repository)) {
			    long s = updateClient.doCheckout(repoUrl, repository, SVNRevision.UNDEFINED, SVNRevision.HEAD, true);
			    long s1 = updateClient.doUpdate(repository, SVNRevision.HEAD,true);

			} else {
			    // the directory is already under version control
				System.out.println("~~~~~~"+repository.getPath()+" it is already working copy....");
			}
			
			SVNWCClient wcClient = ourClientManager.getWCClient();
			// doInfo throws an SVNException for an unversioned file, and the message text decides
			// whether the file is added.
			try{
				wcClient.doInfo(new File(repository,shortFName), SVNRevision.HEAD);				
			}catch(SVNException ex){
				if (ex.getMessage().contains("is not under version control")){
					// The flags are force, mkdir and climbUnversionedParents, all false, and
					// recursive true.
					wcClient.doAdd(new File(repository,shortFName), false, false, false, true);
					System.out.println("~~~~~ file:"+shortFName+" is not under version control");
				}else
					System.out.println("~~~~~ file:"+shortFName+" is under version control");
			}

			SVNCommitClient comClient = ourClientManager.getCommitClient();
			// The flags are keepLocks false, force false and recursive true; only the one file is
			// committed, with a fixed message.
			comClient.doCommit(new File[]{new File(repository,shortFName)}, false, "message1", false, true);
				
		}catch(Exception ex){
			ex.printStackTrace();			
		}
		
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
