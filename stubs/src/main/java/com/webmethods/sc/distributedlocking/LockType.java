// Stand-in for the webMethods Integration Server API (com.webmethods.sc.distributedlocking.LockType).
package com.webmethods.sc.distributedlocking;

public enum LockType {
	SHARED, EXCLUSIVE
}
