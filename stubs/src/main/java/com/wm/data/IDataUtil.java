// Stand-in for the webMethods Integration Server API (com.wm.data.IDataUtil).
package com.wm.data;

public class IDataUtil {
	public static Object get(IDataCursor c, String key) {
		return c.first(key) ? c.getValue() : null;
	}

	public static void put(IDataCursor c, String key, Object value) {
		if (c.first(key))
			c.setValue(value);
		else
			c.insertAfter(key, value);
	}

	public static String getString(IDataCursor c, String key) {
		Object o = get(c, key);
		return o instanceof String ? (String) o : null;
	}

	public static IData getIData(IDataCursor c, String key) {
		Object o = get(c, key);
		return o instanceof IData ? (IData) o : null;
	}

	public static Object[] getObjectArray(IDataCursor c, String key) {
		Object o = get(c, key);
		return o instanceof Object[] ? (Object[]) o : null;
	}

	public static void remove(IDataCursor c, String key) {
		if (c.first(key))
			c.delete();
	}

	/** Copies every entry of 'from' into 'to', replacing entries with the same key. */
	public static void merge(IData from, IData to) {
		if (from == null || to == null || from == to)
			return;
		IDataCursor src = from.getCursor();
		IDataCursor dst = to.getCursor();
		while (src.next())
			put(dst, src.getKey(), src.getValue());
	}

	/**
	 * Only nested IData and Object[] values are copied here, and any other value stays shared with
	 * the source; unlike Integration Server's deepClone, this one declares no IOException.
	 */
	public static IData deepClone(IData data) {
		if (data == null)
			return null;
		IData copy = IDataFactory.create();
		IDataCursor src = data.getCursor();
		IDataCursor dst = copy.getCursor();
		while (src.next())
			dst.insertAfter(src.getKey(), cloneValue(src.getValue()));
		return copy;
	}

	private static Object cloneValue(Object value) {
		if (value instanceof IData)
			return deepClone((IData) value);
		if (value instanceof Object[]) {
			Object[] array = ((Object[]) value).clone();
			for (int i = 0; i < array.length; i++)
				array[i] = cloneValue(array[i]);
			return array;
		}
		return value;
	}
}
