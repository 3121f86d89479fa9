/*
 * Holds metadata for one asset: a sort key and a sort index, both -1 until set, a label, and a map
 * of named properties of any type. The accessors read and write these fields directly, and only
 * code in the same package can construct one.
 */
package app;

import java.util.HashMap;
import java.util.Set;

public final class AssetMeta {
	private int sortKey = -1, sortIndex = -1;
	private String label;
	private final HashMap<String, Object> properties = new HashMap<>();

	AssetMeta() {}

	public int getSortKey() {
		return sortKey;
	}

	public int getSortIndex() {
		return sortIndex;
	}

	public String getLabel() {
		return label;
	}

	public void setSortKey(int key) {
		this.sortKey = key;
	}

	public void setSortIndex(int idx) {
		this.sortIndex = idx;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String[] getPropertyNames() {
		Set<String> keys = properties.keySet();
		String[] res = new String[keys.size()];
		keys.toArray(res);
		return res;
	}

	public Object getProperty(String prop) {
		return properties.get(prop);
	}

	public void setProperty(String prop, Object value) {
		properties.put(prop, value);
	}
}
