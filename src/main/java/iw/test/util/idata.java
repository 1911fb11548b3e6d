package iw.test.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * Reads and writes values of an IData at paths such as 'input/file-name',
 * '/a/b', '/list[2]', '/docs[1]/x' or '/table[1][0]'.
 */
public final class idata {

	/**
	 * Returns the value at the path, or null if there is none.
	 */
	public static Object getValue(IData document, String path) {
		Object value = document;
		for (String segment : segments(path)) {
			if (!(value instanceof IData)) {
				return null;
			}
			value = IDataUtil.get(((IData) value).getCursor(), name(segment));
			for (int index : indices(segment)) {
				if (!(value instanceof Object[]) || index >= ((Object[]) value).length) {
					return null;
				}
				value = ((Object[]) value)[index];
			}
		}
		return value;
	}

	/**
	 * Sets the value at the path, creating missing documents on the way.
	 * A path into an array element that does not exist is left alone.
	 */
	public static void setValueAtPath(IData document, String path, Object value) {
		String[] segments = segments(path);
		IData parent = document;
		for (int i = 0; i < segments.length - 1; i++) {
			IDataCursor c = parent.getCursor();
			Object child = IDataUtil.get(c, name(segments[i]));
			if (child == null && indices(segments[i]).length == 0) {
				IDataUtil.put(c, name(segments[i]), child = IDataFactory.create());
			}
			for (int index : indices(segments[i])) {
				child = child instanceof Object[] && index < ((Object[]) child).length ? ((Object[]) child)[index] : null;
			}
			if (!(child instanceof IData)) {
				return;
			}
			parent = (IData) child;
		}
		String last = segments[segments.length - 1];
		int[] indices = indices(last);
		IDataCursor c = parent.getCursor();
		if (indices.length == 0) {
			IDataUtil.put(c, name(last), value);
			return;
		}
		Object array = IDataUtil.get(c, name(last));
		for (int i = 0; i < indices.length - 1; i++) {
			array = array instanceof Object[] && indices[i] < ((Object[]) array).length ? ((Object[]) array)[indices[i]] : null;
		}
		int index = indices[indices.length - 1];
		if (array instanceof Object[] && index < ((Object[]) array).length) {
			((Object[]) array)[index] = value;
		}
	}

	private static String[] segments(String path) {
		return path.replaceAll("^/+", "").split("/");
	}

	private static String name(String segment) {
		int bracket = segment.indexOf('[');
		return bracket < 0 ? segment : segment.substring(0, bracket);
	}

	private static int[] indices(String segment) {
		int bracket = segment.indexOf('[');
		if (bracket < 0) {
			return new int[0];
		}
		String[] parts = segment.substring(bracket + 1, segment.length() - 1).split("\\]\\[");
		int[] indices = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			indices[i] = Integer.parseInt(parts[i]);
		}
		return indices;
	}
}
