/*
 * Saves and reads preference attributes for the currently authenticated user through the shared
 * SchedulerDB, connecting to the database named by BBSyncMgmt.getDBName() for each call. Each
 * method prints any exception's stack trace, rethrows it, and closes the connection in a finally
 * block.
 */
package com.fe.client;

import com.fe.db.SchedulerDB;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class MenuMgmt extends Authenticated{
    
    public MenuMgmt() throws Exception {}
    
    public MenuMgmt(HttpServletRequest req) throws Exception {
        super(req);
    }
    
    /**
     * Returns true only when the save completes; any failure is rethrown rather than turned into
     * false.
     */
    public boolean updateUserPreference(String attribute, String value) throws Exception {
        SchedulerDB schedulerDB = SchedulerDB.getSchedulerDB();
        try {
            String user = getAuthenticatedUser();
            schedulerDB.connectDB(BBSyncMgmt.getDBName());
            schedulerDB.userPrefSaveOrUpdate(user, attribute, value);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Runs on success and failure alike, including when the user lookup throws before
            // connectDB is reached.
            schedulerDB.closeDB();
        }
    }
    
    /**
     * Returns the map from userPrefGetAll for the current user, untyped as received.
     */
    public Map getUserPref() throws Exception{
        SchedulerDB schedulerDB = SchedulerDB.getSchedulerDB();
        try {
            String user = getAuthenticatedUser();
            schedulerDB.connectDB(BBSyncMgmt.getDBName());
            return schedulerDB.userPrefGetAll(user);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            schedulerDB.closeDB();
        }
    }
}
