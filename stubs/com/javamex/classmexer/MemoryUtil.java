/*
 * Stand-in for Classmexer's MemoryUtil (com.javamex.classmexer). No package registry serves the
 * real library, so this small replacement is written here.
 */
package com.javamex.classmexer;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import sun.misc.Unsafe;

/**
 * Measures the heap bytes of an object graph without an instrumentation agent. It walks every
 * object reachable through instance fields and array elements once (by identity) and adds up
 * their sizes, taken from the field offsets and array layout that this JVM reports
 * (sun.misc.Unsafe), rounded up to the 8-byte object alignment.
 */
public class MemoryUtil {

	private static final Unsafe UNSAFE = unsafe();
	private static final int ALIGN = 8;

	/**
	 * @return bytes used by the object and every object reachable from it (0 for null)
	 */
	public static long deepMemoryUsageOf(Object obj) {
		Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
		ArrayDeque<Object> todo = new ArrayDeque<Object>();
		if (obj != null)
			todo.push(obj);
		long total = 0;
		while (!todo.isEmpty()) {
			Object o = todo.pop();
			if (!seen.add(o))
				continue;
			Class<?> c = o.getClass();
			if (c.isArray()) {
				int length = Array.getLength(o);
				total += align(UNSAFE.arrayBaseOffset(c) + (long) UNSAFE.arrayIndexScale(c) * length);
				if (!c.getComponentType().isPrimitive())
					for (int i = 0; i < length; i++)
						push(todo, Array.get(o, i));
				continue;
			}
			long end = UNSAFE.addressSize() == 4 ? 8 : 12; // object header
			for (Class<?> k = c; k != null; k = k.getSuperclass()) {
				for (Field f : k.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()))
						continue;
					long offset;
					try {
						offset = UNSAFE.objectFieldOffset(f);
					} catch (UnsupportedOperationException e) {
						continue; // hidden classes and records: layout not reported
					}
					end = Math.max(end, offset + sizeOf(f.getType()));
					if (!f.getType().isPrimitive())
						push(todo, UNSAFE.getObject(o, offset));
				}
			}
			total += align(end);
		}
		return total;
	}

	private static void push(ArrayDeque<Object> todo, Object o) {
		if (o != null)
			todo.push(o);
	}

	private static long sizeOf(Class<?> type) {
		if (type == long.class || type == double.class)
			return 8;
		if (type == int.class || type == float.class)
			return 4;
		if (type == short.class || type == char.class)
			return 2;
		if (type == byte.class || type == boolean.class)
			return 1;
		return UNSAFE.arrayIndexScale(Object[].class); // reference
	}

	private static long align(long size) {
		return (size + ALIGN - 1) / ALIGN * ALIGN;
	}

	private static Unsafe unsafe() {
		try {
			Field f = Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			return (Unsafe) f.get(null);
		} catch (Exception e) {
			throw new IllegalStateException("sun.misc.Unsafe not available", e);
		}
	}
}
