// Stand-in for the webMethods Integration Server API (com.wm.util.Values): the in-memory IData.
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;
import java.util.List;

public class Values implements IData {
	private final List<String> keys = new ArrayList<>();
	private final List<Object> values = new ArrayList<>();

	public void put(String key, Object value) {
		int i = keys.indexOf(key);
		if (i < 0) {
			keys.add(key);
			values.add(value);
		} else {
			values.set(i, value);
		}
	}

	public Object get(String key) {
		int i = keys.indexOf(key);
		return i < 0 ? null : values.get(i);
	}

	public IDataCursor getCursor() {
		return new Cursor();
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < keys.size(); i++)
			b.append(i == 0 ? "" : ", ").append(keys.get(i)).append('=').append(values.get(i));
		return b.append('}').toString();
	}

	/** A position in the list; after delete() it rests on the following entry until next() is called. */
	private final class Cursor implements IDataCursor {
		private int pos = -1;
		private boolean deleted;

		public boolean first() {
			deleted = false;
			pos = 0;
			return !keys.isEmpty();
		}

		public boolean first(String key) {
			deleted = false;
			pos = keys.indexOf(key);
			return pos >= 0;
		}

		public boolean next() {
			if (deleted)
				deleted = false;
			else
				pos++;
			return pos >= 0 && pos < keys.size();
		}

		public String getKey() {
			return valid() ? keys.get(pos) : null;
		}

		public Object getValue() {
			return valid() ? values.get(pos) : null;
		}

		public void setValue(Object value) {
			if (valid())
				values.set(pos, value);
		}

		public void insertAfter(String key, Object value) {
			pos = valid() ? pos + 1 : keys.size();
			insert(key, value);
		}

		public void insertBefore(String key, Object value) {
			pos = valid() ? pos : 0;
			insert(key, value);
		}

		private void insert(String key, Object value) {
			deleted = false;
			keys.add(pos, key);
			values.add(pos, value);
		}

		public boolean delete() {
			if (!valid())
				return false;
			keys.remove(pos);
			values.remove(pos);
			deleted = true;
			return true;
		}

		public boolean hasMoreData() {
			return pos + (deleted ? 0 : 1) < keys.size();
		}

		public void destroy() {
		}

		private boolean valid() {
			return pos >= 0 && pos < keys.size();
		}
	}
}
