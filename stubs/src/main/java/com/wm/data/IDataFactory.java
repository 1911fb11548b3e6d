// Stand-in for the webMethods Integration Server API (com.wm.data.IDataFactory).
package com.wm.data;

import com.wm.util.Values;

public class IDataFactory {
	public static IData create() {
		return new Values();
	}

	public static IData create(Object[][] pairs) {
		Values v = new Values();
		for (Object[] pair : pairs)
			v.put((String) pair[0], pair[1]);
		return v;
	}
}
