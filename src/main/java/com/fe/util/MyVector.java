package com.fe.util;

import java.util.Vector;

/**
 * Vector that keeps at most the last maxSize elements added (0 = no limit): the oldest are
 * dropped first.
 */
public class MyVector extends Vector {

	private int maxSize = 0;

	public synchronized void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
		trim();
	}

	public synchronized boolean add(Object o) {
		boolean rVal = super.add(o);
		trim();
		return rVal;
	}

	private void trim() {
		while (maxSize > 0 && size() > maxSize)
			remove(0);
	}
}
