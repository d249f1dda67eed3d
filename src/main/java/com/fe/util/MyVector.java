package com.fe.util;

import java.util.Vector;

/**
 * A Vector that keeps at most a given number of elements: adding past it drops the oldest.
 */
public class MyVector<E> extends Vector<E> {

	private static final long serialVersionUID = 1L;

	/**
	 * 0 keeps every element.
	 */
	private int maxSize = 0;

	/**
	 * Keeps at most n elements, dropping the oldest ones now and on later adds.
	 */
	public synchronized void setMaxSize(int n) {
		maxSize = n;
		trim();
	}

	@Override
	public synchronized boolean add(E e) {
		super.add(e);
		trim();
		return true;
	}

	@Override
	public synchronized void addElement(E e) {
		super.addElement(e);
		trim();
	}

	private void trim() {
		if (maxSize > 0 && size() > maxSize)
			removeRange(0, size() - maxSize);
	}
}
