/*
 * Orders IData records by their name entry, using String's natural case-sensitive order. Both
 * arguments must be IData, or the casts fail.
 */
package iw.test.generate;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import java.util.Comparator;

final class NameComparator implements Comparator {

	public final int compare(Object o1, Object o2) {

		IData data1 = (IData) o1;
		IData data2 = (IData) o2;

		IDataMap map1 = new IDataMap(data1);
		IDataMap map2 = new IDataMap(data2);

		String name1 = map1.getAsNonEmptyString("name");
		String name2 = map2.getAsNonEmptyString("name");

		if (name1 == null || name2 == null) {
			// Records without a non-empty name sort before named ones, and two unnamed records
			// compare equal.
			return name1 == null ? (name2 == null ? 0 : -1) : 1;
		}
		return name1.compareTo(name2);
	}
}
