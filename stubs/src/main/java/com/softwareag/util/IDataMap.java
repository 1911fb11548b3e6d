// Stand-in for the webMethods Integration Server API (com.softwareag.util.IDataMap):
// a Map view of an IData; changes go to the IData it wraps.
package com.softwareag.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class IDataMap extends AbstractMap<String, Object> implements IData {
	private final IData data;

	public IDataMap() {
		this(IDataFactory.create());
	}

	public IDataMap(IData data) {
		this.data = data == null ? IDataFactory.create() : data;
	}

	public IData getIData() {
		return data;
	}

	public IDataCursor getCursor() {
		return data.getCursor();
	}

	@Override
	public Object get(Object key) {
		return IDataUtil.get(data.getCursor(), (String) key);
	}

	@Override
	public Object put(String key, Object value) {
		IDataCursor c = data.getCursor();
		Object old = IDataUtil.get(c, key);
		IDataUtil.put(c, key, value);
		return old;
	}

	@Override
	public Object remove(Object key) {
		IDataCursor c = data.getCursor();
		Object old = IDataUtil.get(c, (String) key);
		IDataUtil.remove(c, (String) key);
		return old;
	}

	@Override
	public boolean containsKey(Object key) {
		return data.getCursor().first((String) key);
	}

	/** Removes every key of the wrapped IData. */
	@Override
	public void clear() {
		IDataCursor c = data.getCursor();
		c.first();
		while (c.delete())
			;
	}

	/** A snapshot of the entries: the map may be changed while it is iterated. */
	@Override
	public Set<Map.Entry<String, Object>> entrySet() {
		Map<String, Object> copy = new LinkedHashMap<>();
		IDataCursor c = data.getCursor();
		while (c.next())
			copy.put(c.getKey(), c.getValue());
		return new LinkedHashSet<>(copy.entrySet());
	}

	public String getAsString(String key) {
		Object o = get(key);
		return o == null ? null : o.toString();
	}

	public String getAsNonEmptyString(String key) {
		String s = getAsString(key);
		return s == null || s.isEmpty() ? null : s;
	}

	public String getAsNonEmptyString(String key, String defaultValue) {
		String s = getAsNonEmptyString(key);
		return s == null ? defaultValue : s;
	}

	public IData getAsIData(String key) {
		Object o = get(key);
		return o instanceof IData ? (IData) o : null;
	}

	public IData[] getAsIDataArray(String key) {
		Object o = get(key);
		if (o instanceof IData[])
			return (IData[]) o;
		if (o instanceof Object[]) {
			Object[] a = (Object[]) o;
			IData[] result = new IData[a.length];
			for (int i = 0; i < a.length; i++)
				result[i] = (IData) a[i];
			return result;
		}
		return o instanceof IData ? new IData[] { (IData) o } : null;
	}

	public String[] getAsStringArray(String key) {
		Object o = get(key);
		if (o instanceof String[])
			return (String[]) o;
		if (o instanceof Object[]) {
			Object[] a = (Object[]) o;
			String[] result = new String[a.length];
			for (int i = 0; i < a.length; i++)
				result[i] = a[i] == null ? null : a[i].toString();
			return result;
		}
		return o == null ? null : new String[] { o.toString() };
	}

	public String[] getAsStringArray(String key, String[] defaultValue) {
		String[] a = getAsStringArray(key);
		return a == null ? defaultValue : a;
	}

	public Boolean getAsBoolean(String key) {
		Object o = get(key);
		if (o instanceof Boolean)
			return (Boolean) o;
		if (o instanceof String && ("true".equalsIgnoreCase((String) o) || "false".equalsIgnoreCase((String) o)))
			return Boolean.valueOf((String) o);
		return null;
	}

	public Boolean getAsBoolean(String key, Boolean defaultValue) {
		Boolean b = getAsBoolean(key);
		return b == null ? defaultValue : b;
	}

	public Long getAsLong(String key) {
		Object o = get(key);
		if (o instanceof Number)
			return ((Number) o).longValue();
		return o == null ? null : Long.valueOf(o.toString());
	}
}
