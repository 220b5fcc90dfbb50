/*
 * Generic mutable pair of a key and a value; both stay null until set.
 */
package com.ss.app.smartshipapp.objects;

public class KeyValuePair<T, V> {

	private T	Key;
	private V	Value;

	public T getKey() {
		return Key;
	}

	public void setKey(T key) {
		Key = key;
	}

	public V getValue() {
		return Value;
	}

	public void setValue(V value) {
		Value = value;
	}
}
