// Stand-in for the webMethods Integration Server API (com.wm.data.IDataCursor).
package com.wm.data;

public interface IDataCursor {
	boolean first();
	boolean first(String key);
	boolean next();
	String getKey();
	Object getValue();
	void setValue(Object value);
	void insertAfter(String key, Object value);
	void insertBefore(String key, Object value);
	boolean delete();
	boolean hasMoreData();
	void destroy();
}
