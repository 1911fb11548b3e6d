// Stand-in for the webMethods Integration Server API (com.wm.data.IData): a document of ordered key/value pairs.
package com.wm.data;

public interface IData {
	IDataCursor getCursor();
}
