/*
 * Holds two experiments. printV1 passes fixed lists to printV2, which reorders each list against
 * the instance's history of first elements and prints it. main1 starts an embedded R engine
 * through JRI and evaluates a script file line by line.
 */
package com.fe.test;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Vector;

import org.rosuda.JRI.REXP;
import org.rosuda.JRI.Rengine;

public class MyTest implements Runnable {

	private static Thread thread = new Thread(new MyTest());
	/**
	 * Records the first element printed by each printV2 call, oldest first, with no duplicates.
	 */
	private Vector v1 = new Vector();
	public MyTest(){

	}

	public static void main(String[] args) {
		
		
	}

	/**
	 * Sleeps 8 seconds and returns; an interrupt ends the sleep early and is ignored.
	 */
	public void run(){
		try{
			Thread.sleep(8000);
		}catch(Exception e){
			
		}
	}
	  /**
	   * Traced from an empty v1, the calls print orders starting with one, then two, four, five
	   * and three. v4 is passed twice and v2 again at the end, and printV2 reorders the vector it
	   * is given. So v4's second pass prints five six one two four, and v2's last pass prints
	   * three six one two four five.
	   */
	  private void printV1() {
    	Vector v2 = new Vector();
    	v2.add("one");
    	v2.add("two");
    	v2.add("three");
    	v2.add("four");
    	v2.add("five");
    	v2.add("six");
    	
    	Vector v3 = new Vector();
    	v3.add("one");
      	v3.add("two");
       	v3.add("three");
       	v3.add("five");
       	v3.add("six");

       	Vector v4 = new Vector();
       	v4.add("one");
        v4.add("two");
        v4.add("four");
        v4.add("five");
        v4.add("six");


       System.out.println("=====123456====");
       this.printV2(v2);
       System.out.println("=====12356====");
       this.printV2(v3);
       System.out.println("=====12456====");
       this.printV2(v4);
       System.out.println("====12456=====");
       this.printV2(v4);
       System.out.println("=====123456====");
       this.printV2(v2);

    }
    /**
     * Moves every element already in v1 to the end of v2, in v1's order, then prints v2. Only the
     * first printed element is moved to the end of v1. The caller's vector is changed in place.
     */
    private void printV2(Vector v2) {
    	boolean first = true;
    	Vector clone = (Vector)v1.clone();
    	v2.removeAll(clone);
    	v2.addAll(clone);
    	for(java.util.Iterator it = v2.iterator();it.hasNext();){
    		
    		Object s = it.next();
    		if (first){
    			if (v1.contains(s))
    				v1.remove(s);
    			v1.add(s);
    		}
    		first = false;
    		System.out.println(s);
    	}
    	
    	
    	
    }

	/**
	 * Each non-empty line goes to eval on its own, so one R expression must fit on one line. A
	 * library version mismatch exits the JVM with status 1.
	 */
	public static void main1(String[] args) {
		try {
			if (!Rengine.versionCheck()) {
	            System.err.println("** Version mismatch - Java files don't match library version.");
	            System.exit(1);
			}
			else{
				Rengine re = new Rengine(args, false, new TextConsole());
				
	            BufferedReader br = new BufferedReader(new FileReader("c:\\rJava\\testR.txt"));
	            String sCode;
				REXP x;
				
	             StringBuffer sb = new StringBuffer();
	             while((sCode = br.readLine()) != null){
	         		if (sCode != null && !sCode.equals("")){
	         			System.out.println("--------->line:"+sCode);
	         			x = re.eval(sCode);
		            	System.out.println("Content"+x);
	         		}
	         	}
	             
	          br.close();
	          re.end();
			}
		}catch(Exception ex){
			ex.printStackTrace();	
		}
		
	}

}
