/*
 * Collects standalone experiments around the scheduler and script server. main3 reads scheduler
 * and trigger rows from the database, turns each trigger row into a Quartz cron trigger and counts
 * its fire times over the next 48 hours. Instances run as threads or timer tasks. run() contends
 * for a one-permit semaphore shared by all instances. run2() either posts an R expression to the
 * scheduler API and queues the returned token, or drains that static queue and polls each token's
 * result, so the submitting path must run before the polling one has work. replaceNewValues fills
 * [[key]] placeholders in a template from a map.
 */
package com.fe.test;

import EDU.oswego.cs.dl.util.concurrent.Semaphore;

import com.fe.db.SchedulerDB;
import com.fe.db.SuperDB;
import com.fe.email.SendMail;
import com.fe.scheduler.ScheduledTaskJob;
import com.fe.scheduler.SchedulerEngine;
import com.fe.scheduler.SchedulerEngineUtils;
import com.fe.scheduler.rscript.RScript;
import com.fe.util.MyVector;
import com.fe.util.WikiRFunctionManual;
import com.javamex.classmexer.MemoryUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.jcs.JCS;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * Extends TimerTask so an instance can be scheduled on a java.util.Timer as well as handed to a
 * Thread; either way run() is the body executed.
 */
public class Foo extends TimerTask implements Runnable{

	private static ConcurrentLinkedQueue<RScript> scriptQueue = new ConcurrentLinkedQueue<RScript>();	
	protected static Vector<RScript> scriptQueueVec = new Vector<RScript>();	
	private boolean runMode = true; //if runMode is true inside run2() it will run script else it will get result
	/**
	 * Static, so one instance can submit scripts through runScript while another drains the same
	 * tokens in getResult.
	 */
	private static ConcurrentLinkedQueue<String> tokens = new ConcurrentLinkedQueue<String>();	
	/**
	 * One permit shared by every instance, so at most one thread at a time is between acquire and
	 * release in run().
	 */
	private static Semaphore sp = new Semaphore(1);
	/**
	 * Static and shared: every Foo(String) construction resets the size limit on this same object.
	 */
	private static MyVector vec = new MyVector();
	private String threadid = "";
	/**
	 * Base address that "bldb/schedulerAPI" is appended to, so it must end with a slash.
	 */
	private String host = "http://app-server.example:9090/";
	/**
	 * Created lazily by getCache on its first call.
	 */
	private static JCS cache = null;
	
	/**
	 * Fetches the wiki HTML for the function name getDatabase and prints it; any failure is
	 * printed, not rethrown.
	 */
	public static void main(String[] args) {
	   try{
			WikiRFunctionManual manual = new WikiRFunctionManual();			  
			String html = manual.getWikiHTML("getDatabase");
			System.out.println("rtn:"+html);
	   }catch(Exception ex){
		   ex.printStackTrace();		   
	   }
    }
	
	/**
	 * args[0] must parse as an integer; parseInt runs before the try, so a missing or non-numeric
	 * argument throws out of the method.
	 */
	public static void main3(String[] args) {
    	SchedulerDB schedulerDB = SchedulerDB.getSchedulerDB();
    	int workflow_id = Integer.parseInt(args[0]);
    	
    	ArrayList fireTimes = new ArrayList();
    	int totalExpected = 0;
    	long startTime = new Date().getTime();    
    	try{
    		// Set before connectDB so the connection is opened with the pool flag off.
    		SuperDB.CONNECTION_POOL_ACTIVE=false;
    		schedulerDB.connectDB("bbsync");

    		
    		List list = schedulerDB.listScheduler();
            for(java.util.Iterator it=list.iterator();it.hasNext();){
            	Map m = (Map)it.next();
            	int id = ((Number)m.get("id")).intValue();
            	Vector triggerData = schedulerDB.getTriggerData(id);      
                String name = (String)m.get("name");
                String taskuid = (String)m.get("taskuid");
            	int cnt = 0;            	
        		for(java.util.Iterator it1=triggerData.iterator(); it1.hasNext();){
        			Map row = (Map)it1.next();
        			String exp_second = (String)row.get("exp_second");
        			String exp_minute= (String)row.get("exp_minute");
        			String exp_hour = (String)row.get("exp_hour");
        			String exp_week = (String)row.get("exp_week");
        			String exp_day = (String)row.get("exp_day");
        			String exp_month = (String)row.get("exp_month");        			   
        			// Combines the six schedule fields of one trigger row into a single cron
        			// expression.
        			String cronExpression = new SchedulerEngineUtils().generateCronExpr(exp_second, exp_minute, exp_hour, exp_week, exp_day, exp_month);
        			 String jobName = new SchedulerEngine().generateUniqueJobName(name,taskuid,id,cnt) ;
        			SimpleDateFormat sf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
       				 // Carries the scheduler id, the trigger row id and the build time formatted
       				 // dd/MM/yyyy HH:mm:ss as job data.
       				 JobBuilder.newJob(
							                ScheduledTaskJob.class).
							                withIdentity(jobName, "MY_SCHEDULER_Group").usingJobData("scheduler_id", id).
							                usingJobData("trigger_row_id", ((Number)row.get("id")).longValue()).usingJobData("jobdata_updatedtime",sf.format(new Date())).
							                build();
       				 
        			String tz = (String)m.get("timezone");       
        			// No start time is given, so Quartz starts the trigger at the moment it is
        			// built, and the walk below begins there.
        			Trigger trigger =TriggerBuilder.newTrigger()	                         
	                			.withIdentity(jobName, "MY_SCHEDULER_Group").withSchedule(CronScheduleBuilder.cronSchedule(cronExpression))
	                			.build(); 
	               Calendar cal = Calendar.getInstance();
	               cal.add(Calendar.HOUR,48);	//make 48 hours from now
	               int fireCount = 0;
	               Date firstFireTime = null;
	               Date nextFireTime = null;
	               
	               nextFireTime = trigger.getStartTime();
	               // Each pass adds the fire time after the current point and then advances to it,
	               // so the last added time can fall past the window. Example: an hourly cron
	               // built at 10:30 runs 48 passes (10:30, then 11:00 through 10:00 two days
	               // later) and adds 11:00 as the final time. A cron with no later fire returns
	               // null, and the next before() throws into the outer catch.
	               while(nextFireTime.before(cal.getTime())){
	                  fireTimes.add(trigger.getFireTimeAfter(nextFireTime));;
	                  if (firstFireTime == null)
	                	  firstFireTime = nextFireTime;
	                  nextFireTime = trigger.getFireTimeAfter(nextFireTime);;	                  
	                  fireCount++;
	                  totalExpected++;
	               }
	               System.out.println("ID:"+id+" name:"+name+" total occurances:"+fireCount);	        			    
        		}
            }
            
            long endTime = new Date().getTime();      
            long timeToLoad = endTime -startTime;    
            System.out.println("Took "+timeToLoad+" milliseconds total:"+totalExpected+" occured in 24 hours  al count:"+fireTimes.size()+" size:"+MemoryUtil.deepMemoryUsageOf(fireTimes));
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    /**
     * Reads a fixed R file and prints every name=value; pair on each line. Group 1 lazily takes
     * text up to '=', and group 2 is either a double-quoted string or text starting with a letter
     * or digit, both ending at the first ';'. Example: a=5;b="x"; prints variable a, value 5, then
     * variable b, value "x" with its quotes. A line without ';' prints only the separator.
     */
    private void parseVariables(){
    	try{
    		File inFile = new File("c:\\rnd\\test.R");
    		List<String> lines = FileUtils.readLines(inFile);
    		for(String line:lines){
    			Pattern p = Pattern.compile("(.*?)=(\\\".*?\\\"|[0-9a-zA-Z].*?);",Pattern.DOTALL);
    			Matcher m = p.matcher(line);
    			while(m.find()){
    				System.out.println("variable:"+m.group(1));
    				System.out.println("value:"+m.group(2));
    			}
    			System.out.println("---------");
    		}
    		
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    public Foo(){
    
    }
    /**
     * Sets the size limit on the static vector, so the last constructed instance's call is the one
     * in force for all.
     */
    public Foo(String threadid){
    	this.threadid = threadid;
    	vec.setMaxSize(5);
    	
    }
    /**
     * Loops until this thread has held the permit 10 times. It polls every 100 ms while no permit
     * is free, then holds the permit for one second before printing and releasing. With one permit
     * and N threads the holds are serialized, so all threads finish after roughly 10·N seconds.
     */
    public void run(){
    	try{
    		SimpleDateFormat sf = new SimpleDateFormat("HH:mm:ss.SSS ");
    		int i=0;
    		while(i<10 ){
    			while(sp.permits()<=0){
    				Thread.sleep(100);
    				}
    			if (sp.permits() >0){
    				// Blocks if another thread took the permit between the check above and this
    				// call.
    				sp.acquire();    				
    				Thread.sleep(1000);	    			
	    			System.out.println(threadid+" acquired at "+sf.format(new Date())	);
	    			sp.release();
	    			i=i+1;
    			}    			
    		}
    		
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    /**
     * Posts a login form with fixed field values, prints the body, status and response headers,
     * then executes the same request again on the same client. The second request therefore
     * carries any cookies the first response set. Errors are printed and rethrown.
     */
    public void loginDrupal() throws Exception {
    	try{
    	   HttpClient client = new HttpClient();
         // RFC 2109 cookie handling is set on both the client and the method.
         client.getParams().setCookiePolicy("rfc2109");
         client.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
         PostMethod authPost = new PostMethod("http://websitedesigndrupal.com/drupal_web_design?destination=node%2F2");
         authPost.getParams().setCookiePolicy("rfc2109");
         authPost.addParameter("form_build_id","form-3435278673999ad55ec3027c35494548");
         authPost.addParameter("form_id", "user_login_block");
         authPost.addParameter("name", "demo");
         authPost.addParameter("pass", "PASSWORD_PLACEHOLDER");
         authPost.addParameter("op", "log in");
         int respCode = client.executeMethod(authPost);
         System.out.println("!!!!!!!!!!:"+authPost.getResponseBodyAsString());
         System.out.println("respCode:"+respCode);
         
         
         Header[] headers = authPost.getResponseHeaders();
         for(int i=0;i<headers.length;i++){
        	 System.out.println("name:"+headers[i].getName()+"  value:"+headers[i].getValue());
         }
         
         respCode = client.executeMethod(authPost);
         String resp = authPost.getResponseBodyAsString();
         System.out.println("resp:"+resp);
         
         
         authPost.releaseConnection();
    	}catch(Exception ex) {
    		ex.printStackTrace();
    		throw ex;
    	}
    	
          	
          	
    }
    /**
     * Posts an R expression that returns the current time to execAsyncScript and queues the
     * response body as the token. On any failure the error is printed and nothing is queued.
     */
    private void runScript(){
    	try{
	    	HttpClient c = new HttpClient();
	    	PostMethod post = new PostMethod(host+"bldb/schedulerAPI");
	    	post.addParameter("method", "execAsyncScript");
	        post.addParameter("script", "Sys.time()");
	        int resp = c.executeMethod(post);
	        String s = post.getResponseBodyAsString();
	        // Queued trimmed, so the body's closing newline stays out of the result URL.
	        tokens.add(s.trim());
	        post.releaseConnection();
	        System.out.println("--->gotToken:"+s.trim());    
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    /**
     * runMode picks the path: true submits one script, false polls every queued token.
     */
    public void run2(){
    	if (runMode){
    		runScript();
    	}else
    		getResult();
    }
    /**
     * Removes tokens one by one until the queue is empty. Each token is fetched once; while the
     * body still contains the not-ready marker, it is re-requested up to 101 more times (cnt runs
     * 0 to 100), 150 ms apart, about 15 seconds. Whatever body came last is printed, ready or not.
     */
    private  void getResult(){
    	try{
    		
    		while(tokens.size() >0){
    			String token = tokens.poll();
    			HttpClient c = new HttpClient();
	    		GetMethod get = new GetMethod(host+"bldb/schedulerAPI?method=getScriptResult&token="+token);
	    		int resp = c.executeMethod(get);
	    		String s = get.getResponseBodyAsString();
	    		int cnt=0;
	    		while(s.indexOf("<result>not ready</result>") >=0 && cnt <= 100){
	    			get = new GetMethod(host+"bldb/schedulerAPI?method=getScriptResult&token="+token);
	    			resp = c.executeMethod(get);
	    			s = get.getResponseBodyAsString();
	    			get.releaseConnection();
	    			cnt = cnt+1;
	    			try{Thread.sleep(150);}catch(Exception ex){}
	    		}  
	    		System.out.println("<-----token:"+token.trim()+"  Result:"+s);    			
    		}
    			
    	}catch(Exception ex) {
    		ex.printStackTrace();
    	}
    	
    }
    /**
     * Looks up the JCS region on the first call and returns that same instance afterwards.
     */
    private static JCS getCache() throws Exception{
    	if (cache == null)
    		cache = JCS.getInstance( "abbbbbb" );
    	return cache;
    }
	/**
	 * Sets one recipient on a SendMail and calls start(); the line after it prints as soon as
	 * start() returns.
	 */
	public static void main22(String[] args) {
		try{
			SendMail mail = new SendMail();
			mail.setTo("user@mail.example");
		   mail.start();
		   System.out.println("~~~~~~~~~this exited ");
		   

		}catch(Exception ex){
			ex.printStackTrace();
		}

	}
	/**
	 * Reads the entity line by line and appends the platform line separator after each line.
	 * Example: a body "a\r\nb" yields "a", separator, "b", separator. The finally block closes the
	 * reader again, which is a no-op on a reader that is already closed.
	 */
	private static String readContent(HttpResponse rp) throws Exception{
		BufferedReader rd = null;
		try {
			rd = new BufferedReader(new InputStreamReader(rp.getEntity().getContent()));
			StringBuffer result = new StringBuffer("");
			String line = "";
			String sep = System.getProperty("line.separator");
			while ((line = rd.readLine()) != null) {
				result.append(line+sep);
			}
			rd.close();			
			return result.toString();
		}finally {
			if (rd != null){
				try{rd.close();}catch(IOException ioe){ioe.printStackTrace(); }
			}
		}		
	}
	/**
	 * Fills the template twice and joins the results: with mnt=august and total=25.44 this prints
	 * august25.44august25.44.
	 */
	public static void main1a(String[] args) {
		String template = "[[mnt]][[total]]";
		Map map = new HashMap();
		map.put("mnt","august");
		map.put("total",new Double(25.44));
		String s  = new Foo().replaceNewValues(template,map);
		s = s+new Foo().replaceNewValues(template,map);
		System.out.println(s);
   }
	public static void main1(String[] args) {

		String template = "[[mnt]][[total]]";
		Map map = new HashMap();
		map.put("mnt","august");
		map.put("total",new Double(25.44));
		String s  = new Foo().replaceNewValues(template,map);
		s = s+new Foo().replaceNewValues(template,map);
		System.out.println(s);
		
   }
	/**
	 * Lazy (.*?) makes "[[a]][[b]]" yield two keys, a and b, rather than one spanning both. Text
	 * outside placeholders is copied unchanged by appendReplacement and appendTail.
	 */
	private String replaceNewValues(String template,Map param) {
		
		StringBuffer s = new StringBuffer();
		Pattern p = Pattern.compile("\\[\\[(.*?)\\]\\]",Pattern.DOTALL);
		Matcher m = p.matcher(template);
		while(m.find()) {
			String key = m.group(1);
			// A key that is absent or mapped to null becomes an empty string.
			String value = (param.get(key)==null?"":param.get(key).toString());
			// quoteReplacement keeps '$' and '\' in values literal; unquoted, they would be read
			// as group references or escapes.
			m.appendReplacement(s,Matcher.quoteReplacement(value));
		}
		m.appendTail(s);
		template = s.toString();
		return template;
	}
	

}
