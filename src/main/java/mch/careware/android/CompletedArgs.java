/*
 * Key/value event arguments backed by a HashMap. A caller's map is kept as given rather than
 * copied, and a null map becomes an empty one. A missing key makes get return null.
 */
package mch.careware.android;

import java.util.HashMap;

public final class CompletedArgs extends EventArgs {
	public CompletedArgs() {
		items = new HashMap<String, Object>();
	}

	public CompletedArgs(String key, Object value) {
		items = new HashMap<String, Object>();

		items.put(key, value);
	}

	public CompletedArgs(HashMap<String, Object> items) {
		this.items = items != null ? items : new HashMap<String, Object>();
	}

	private final HashMap<String, Object> items;

	public boolean contains(String key) {
		return items.containsKey(key);
	}

	public Object get(String key) {
		return items.get(key);
	}

	public void put(String key, Object value) {
		items.put(key, value);
	}
}
