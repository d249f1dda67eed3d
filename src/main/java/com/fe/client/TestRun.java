/*
 * Holds ad-hoc test entry points: it sets and reads the shared Debugger message buffer, parses a
 * wiki HTML table with Jsoup, checks a string against a pattern, sends echo and RServe session
 * messages to a configured peer, and runs an external casperjs script. The methods are independent
 * of one another. Only count() changes instance state, and the Debugger methods act on Debugger's
 * static fields. Peer names, folders and URLs come from Config.
 */
package com.fe.client;

import com.fe.Config;
import com.fe.auth.AuthUser;
import com.fe.io.msg.ServerEchoTest;
import com.fe.p2p.msg.PostMessage;
import com.fe.p2p.msg.scheduler.rserve.RServeSessionQuery;
import com.fe.p2p.msg.scheduler.rserve.RServeSessionStat;
import com.fe.util.RandomString;
import com.fe.util.WikiRFunctionManual;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.jcs.JCS;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Some junk methods just for testing
 */
public class TestRun {
    private Vector data          = new Vector();
    private Logger log           = Logger.getLogger(TestRun.class);
    private static JCS cache     = null;
    private int count            = 0;

    /**
     * Replaces the message limit and empties the shared message vector, so later reads through
     * test_getoadBalancerDebugMsg start from an empty list.
     */
    public void test_setoadBalancerDebug(int n) throws Exception{
        Debugger.maxDebugMsg= n;
        Debugger.getDebugMsg().removeAllElements();

    }

    public int test_getoadBalancerDebug() throws Exception{
        return Debugger.maxDebugMsg;
    }

    
    /**
     * The loop runs n times but adds only indexes below the vector's size, so n=5 with 3 buffered
     * messages returns those 3, and n<=0 returns an empty list.
     */
    public List test_getoadBalancerDebugMsg(int n) throws Exception{
        Vector v= Debugger.getDebugMsg();
        ArrayList ret = new ArrayList();
        for(int i=0; i < n;i++ ){
            if(i <= n && i < v.size())ret.add(v.get(i));
        }
        return ret;
    }

    /**
     * Post-increment returns the value before adding one, so the first call returns 0, the next 1,
     * and so on.
     */
    public int count() {
        return count++;

    }

    /**
     * Only the first table with class wikitable is used. Its header cell texts become AuthUser
     * entries in order, so users.get(column) picks the header at the same index as a data cell.
     * The raw HTML is returned whether or not a table was found.
     */
    private String getWikiPage(String weekname) throws Exception
    {
        String content= null;
        content= new WikiRFunctionManual().getWikiHTML(weekname);
        String selector= "table.wikitable";
        Document wikidoc= Jsoup.parse(content);
        Elements elements= wikidoc.select(selector);

        ArrayList <AuthUser> users = new ArrayList();
        if(elements.size() > 0) {
            System.out.println("found table");
            Element e= elements.first();

            /**
             * header cells hold the user names
             */
            Elements headerCells= e.select("tr th");
            for(Element headerCell: headerCells){
                users.add(new AuthUser(headerCell.text()));
            }
            System.out.println("users:"+users);

            Elements alltrs= e.select("tr");
            for(Element tr: alltrs) {
                int column= 0;
                Elements tds= tr.select("td");
                String authUsername= "";
                for(Element td: tds) {
                    String text= td.text();
                    if(column== 0){

                    }else if(column ==1) {
                        // The text of the second cell in each row is kept as the row's user name.
                        authUsername=text;
                    }else{

                        AuthUser au= users.get(column);
                    }
                    column++;
                }

            }
            for(AuthUser u: users) {

            }

            // indexOf depends on AuthUser equality. If no "Alex" header exists, indexOf gives -1
            // and get(-1) throws IndexOutOfBoundsException.
            AuthUser user= users.get(users.indexOf(new AuthUser("Alex")));

            System.out.println("--------"+user+"-------------");
        }
        return content;
    }
    
    public boolean passwordPolicy(String pass) throws Exception{
        // Letters or whitespace, then digits, then a literal S at the end. With ^ and $ and no
        // MULTILINE flag, find must match the whole string: "Ab 12S" gives g1 "Ab " and g2 "12",
        // while "Ab12" returns false.
        String userIDformat = "^([A-Za-z\\s]+)([0-9]+)S$";

        Pattern p = Pattern.compile(userIDformat, Pattern.DOTALL);
        Matcher m = p.matcher(pass);

        if (m.find())
        {
            String g1 = m.group(1);
            String g2 = m.group(2);
            
            System.out.println("g1:'"+g1+"' g2:"+g2+" groups:"+m.groupCount());
            
        }
        else
        {
            return false;
        }
        
        return true;
    }
    
    public void temp_NIOEchoTest() throws Exception
    {
        // Sends 1000 echo messages, each tagged with its loop index and the current time in
        // milliseconds, to the configured test peer.
        for(int i=0; i < 1000;i++)
        {
            ServerEchoTest echoTest= new ServerEchoTest();
            echoTest.setCounter(i);
            echoTest.setStarttime(new Date().getTime());
            echoTest.send(Config.getString("test_peer_name"));
            
        }
    }
    
    public String temp_screencapture() throws Exception
    {
        try
        {
            Process p= null;
            String cmd= null;
            String group= "rscript4rserveunix,rscript4rserve,rscript";
            String filename= null;
            // The random 10-character name becomes the output file under folder + "files/" and is
            // what the method returns.
            filename= new RandomString(10).nextString();
            
            String folder= Config.getString("casperjs_scripts_folder");
            cmd= "casperjs.bat "+folder+"online_peers.js --filename="+folder+"files/"+filename+" --group="+group+" --url="+Config.getString("scheduler_page_url");
            
            // exec(String) splits the command on whitespace, so a folder or URL containing spaces
            // is broken into separate arguments.
            p= Runtime.getRuntime().exec(cmd);
            BufferedReader input =  new BufferedReader(
                        new InputStreamReader(p.getInputStream()));
            
            
            String line = "";
            String output = ""; // Stores the execution output
            // Reads standard output until the process closes it, so this blocks until the script
            // ends its output.
            while((line = input.readLine()) != null) {
                output += "\n"+line;
            }

            System.out.println("content:"+output);
            System.out.println("filename:"+filename);
            
            p.destroy();
            return filename;

        }
        catch (Exception x)
        {
            x.printStackTrace();
            throw x;
        }
    }
    
    public void checkRServeSession(String servername, String closeall) throws Exception 
    {
        // An empty name is replaced by the configured test peer; null is passed on unchanged.
        if(servername!= null && servername.equals("")) servername= Config.getString("test_peer_name");
        RServeSessionQuery sessionQuery= new RServeSessionQuery();
        sessionQuery.setCloseAll(closeall);
        new PostMessage(sessionQuery, servername).send();
        
    }

    public void getStat() throws Exception 
    {
        String servername= Config.getString("test_peer_name");
        RServeSessionStat sessionStat= new RServeSessionStat();
        new PostMessage(sessionStat, servername).send();
        
    }

}
