package com.sap.xscript.data;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list, the base of the typed lists of this package.
 */
public class ListBase<T> {
	private final List<T> items = new ArrayList<T>();

	public int length() {
		return items.size();
	}

	public T get(int index) {
		return items.get(index);
	}

	public void add(T item) {
		items.add(item);
	}
}
