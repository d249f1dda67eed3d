/*
 * Stand-in for Bloomberg's Java API (com.bloomberglp.blpapi). The real library is not served by
 * any package registry, so this small replacement, written only from the calls made in
 * com.fe.connectbl, lets the project's code compile and run here against a local data file.
 * See Session.java for the data file format.
 */
package com.bloomberglp.blpapi;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a request or response. It holds named sub-elements (getElement / numElements) and
 * values (numValues / getValueAs*): one value for a scalar such as a field or the security name,
 * or many for an array such as "securities", "fields" or the per-date "fieldData" rows.
 * Looking up a sub-element that is not there throws NotFoundException.
 */
public class Element {
	private final Name name;
	private final List<Element> children = new ArrayList<>();
	private final List<Object> values = new ArrayList<>();

	Element(String name) {
		this.name = new Name(name);
	}

	Element(String name, Object value) {
		this(name);
		values.add(value);
	}

	// ---- building (used by the stand-in itself) ----

	Element add(Element child) {
		children.add(child);
		return child;
	}

	void put(String childName, Object value) {
		children.removeIf(c -> c.name.toString().equals(childName));
		children.add(new Element(childName, value));
	}

	void appendElement(Element value) {
		values.add(value);
	}

	Element find(String childName) {
		for (Element c : children) {
			if (c.name.toString().equals(childName)) {
				return c;
			}
		}
		return null;
	}

	List<String> valuesAsStrings() {
		List<String> out = new ArrayList<>();
		for (Object v : values) {
			out.add(String.valueOf(v));
		}
		return out;
	}

	// ---- API used by the project ----

	public Name name() {
		return name;
	}

	public void appendValue(String value) {
		values.add(value);
	}

	public int numValues() {
		return values.size();
	}

	public int numElements() {
		return children.size();
	}

	public Element getElement(int index) {
		return children.get(index);
	}

	public Element getElement(String childName) {
		Element e = find(childName);
		if (e == null) {
			throw new NotFoundException("Element '" + name + "' has no sub-element '" + childName + "'");
		}
		return e;
	}

	public Element getElement(Name childName) {
		return getElement(childName.toString());
	}

	public Element getValueAsElement(int index) {
		Object v = values.get(index);
		if (!(v instanceof Element)) {
			throw new IllegalStateException("Value " + index + " of '" + name + "' is not an element");
		}
		return (Element) v;
	}

	public String getValueAsString() {
		if (values.size() != 1 || values.get(0) instanceof Element) {
			throw new IllegalStateException("Element '" + name + "' has no single text value");
		}
		return String.valueOf(values.get(0));
	}

	public String getElementAsString(String childName) {
		return getElement(childName).getValueAsString();
	}

	public String getElementAsString(Name childName) {
		return getElementAsString(childName.toString());
	}

	public double getElementAsFloat64(String childName) {
		return Double.parseDouble(getElementAsString(childName).trim());
	}

	public Datetime getElementAsDate(String childName) {
		Element e = getElement(childName);
		if (e.values.size() != 1 || !(e.values.get(0) instanceof Datetime)) {
			throw new IllegalStateException("Element '" + childName + "' is not a date");
		}
		return (Datetime) e.values.get(0);
	}
}
