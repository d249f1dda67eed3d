/*
 * Builds an indexed in-memory collection of queue slots from the queues QueueFactory returns, one
 * slot per concurrent thread of each distinct queue. It then repeatedly queries for slots that are
 * not running and support one task uid, ordered by uid, and flags matches as running between
 * queries. The static collection is shared by main and refreshQS.
 */
package com.fe.scheduler.queue;

import com.fe.scheduler.peer.QueueAbstract;
import com.fe.scheduler.peer.QueueFactory;
import com.googlecode.cqengine.CQEngine;
import com.googlecode.cqengine.IndexedCollection;
import com.googlecode.cqengine.index.navigable.NavigableIndex;
import com.googlecode.cqengine.query.QueryFactory;
import com.googlecode.cqengine.query.logical.And;

import static com.googlecode.cqengine.query.QueryFactory.ascending;
import static com.googlecode.cqengine.query.QueryFactory.equal;
import static com.googlecode.cqengine.query.QueryFactory.in;
import static com.googlecode.cqengine.query.QueryFactory.orderBy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class TestQueueStack {

	private static IndexedCollection<QueueStack> qstack = CQEngine.newInstance();
	static {
		// Indexes the running flag so queries that filter on idle slots can use it.
		qstack.addIndex(NavigableIndex.onAttribute(QueueStack.RUNNING));
	}
	
	public static void main(String[] a){
		QueueFactory qf = new QueueFactory();
		Map m = qf.getQueue();
		ArrayList<QueueAbstract> arrayList = new ArrayList<QueueAbstract>();
		for (Iterator iterator = m.values().iterator(); iterator.hasNext();) {
			
			QueueAbstract qa =(QueueAbstract) iterator.next();
			// Skips a queue already seen (by equals), so a queue reached through several map
			// values gets its slots only once.
			if(!arrayList.contains(qa)){
				arrayList.add(qa);
				
				// one stack entry per concurrent thread of the queue
				for (int i = 0; i < qa.getConcurrentThreads(); i++) {
					QueueStack qe = new QueueStack();
					qe.setName(qa.getName());
					qe.setPeername("testpeer.example");
					qe.setSupportedtaskuids(qa.getTaskUids());
					// The uid is the queue name plus the slot index: a queue "q" with 3 threads
					// yields q0, q1 and q2.
					qe.setUid(qa.getName()+i);
				 
					qstack.add(qe);
				
				}
			}
			}
		
		
		And and1 = QueryFactory.and(equal(QueueStack.SUPPORTEDTASKUIDS, "rscript4rserveunix"),equal(QueueStack.RUNNING, false));
		// Results come sorted by ascending uid, so the first hit is the lowest-uid idle slot, and
		// only that one is taken.
		Iterator<QueueStack> it1 = qstack.retrieve(and1, QueryFactory.queryOptions(orderBy(ascending(QueueStack.UID)))).iterator();
		
		if(it1.hasNext()){
			QueueStack qs = it1.next();
			System.out.println("::"+qs.getName()+" uid:"+qs.getUid()+" ");
			
			// Flags the chosen slot in place; the following identical query shows what the
			// collection returns after that change.
			qs.setRunning(true);
		}
		System.out.println("~~~~");
		And and11 = QueryFactory.and(equal(QueueStack.SUPPORTEDTASKUIDS, "rscript4rserveunix"),equal(QueueStack.RUNNING, false));
		Iterator<QueueStack> it11 = qstack.retrieve(and11, QueryFactory.queryOptions(orderBy(ascending(QueueStack.UID)))).iterator();
		
		if(it11.hasNext()){
			QueueStack qs = it11.next();
			System.out.println("::"+qs.getName()+" uid:"+qs.getUid()+" ");
		}
		System.out.println("~~~~");
		And and2 = QueryFactory.and(equal(QueueStack.SUPPORTEDTASKUIDS, "rscript4rserveunix"),equal(QueueStack.RUNNING, false));
		Iterator<QueueStack> it = qstack.retrieve(and2, QueryFactory.queryOptions(orderBy(ascending(QueueStack.UID)))).iterator();
		
		while(it.hasNext()){
			QueueStack qs = it.next();
			System.out.println("::"+qs.getName()+" uid:"+qs.getUid()+" " +" supportedtaskuids:"+qs.getSupportedtaskuids()+" peer:"+qs.getPeername());
			
		}

		System.out.println("~~~~");
		
		ArrayList<String> peers = new ArrayList<String>();
		peers.add("testpeer.example");
		
		String taskuid = "rscript4rserveunix";
		And and3=null;
		// With several peers an in-query matches any of them; otherwise it is an equality on the
		// first peer, which needs the list to be non-empty.
		if(peers.size()>1){
			and3 = QueryFactory.and(in(QueueStack.PEERNAME, peers),equal(QueueStack.SUPPORTEDTASKUIDS, taskuid) , equal(QueueStack.RUNNING, false ));} else {
			and3 = QueryFactory.and(equal(QueueStack.PEERNAME, peers.get(0)),equal(QueueStack.SUPPORTEDTASKUIDS, taskuid) , equal(QueueStack.RUNNING, false));} 
		
		Iterator<QueueStack> it23 = qstack.retrieve(and3, QueryFactory.queryOptions(orderBy(ascending(QueueStack.UID)))).iterator();
	while(it23.hasNext()){
		QueueStack qs = it23.next();
		System.out.println("----->"+qs.getName()+" uid:"+qs.getUid()+" " +" supportedtaskuids:"+qs.getSupportedtaskuids()+" peer:"+qs.getPeername() + " running:" + qs.isRunning());
		
		// Each slot returned is flagged running as the results are walked.
		qs.setRunning(true);
		
	}
		
	}
	/**
	 * Removes and re-adds the slot so the collection indexes it again from its current attribute
	 * values. The lock on the slot keeps other code that synchronizes on it out during the swap.
	 */
	private static void refreshQS(QueueStack qs) {
		
			synchronized (qs) {
				qstack.remove(qs);
				qstack.add(qs);
			}
	}

}
