// Stand-in for the webMethods Integration Server API (com.wm.app.b2b.server.DataStore): entries kept in
// config/datastore.xml, so they outlive a restart.
package com.wm.app.b2b.server;

import com.webmethods.sc.distributedlocking.LockType;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;

public class DataStore {
	private static final File FILE = new File("config", "datastore.xml");

	public static synchronized boolean keyExists(String namespace, String key) {
		return select(namespace, key, LockType.SHARED, 0) != null;
	}

	public static synchronized void insert(String namespace, String key, IData value) {
		IData all = load();
		IDataUtil.put(all.getCursor(), namespace + "/" + key, value);
		try {
			new IDataXMLCoder().writeToFile(FILE, all);
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * Lock and timeout are ignored here, so nothing is locked, unlike the server's store, which
	 * locks the entry it selects.
	 */
	public static synchronized IData select(String namespace, String key, LockType lock, long timeout) {
		return IDataUtil.getIData(load().getCursor(), namespace + "/" + key);
	}

	private static IData load() {
		try {
			return FILE.exists() ? new IDataXMLCoder().readFromFile(FILE) : IDataFactory.create();
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}
}
