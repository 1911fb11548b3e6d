/*
 * Provides three pipeline string services, each reading its inputs from the pipeline and writing
 * its result back into the same pipeline: removing duplicates from a list, concatenating numbered
 * inputs, and mapping a string to a boolean.
 */
package iw.test.util;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;

public final class string {

	static {
		new string();
	}

	// ---( server methods )---




	public static final void makeUniqueList (IData pipeline)
	{
        // --- <<IS-START(makeUniqueList)>> ---
		IDataMap dm = new IDataMap(pipeline);
		
		String[] stringList = dm.getAsStringArray("stringList");
		// A missing stringList still yields an empty array rather than no output.
		String[] uniqueStringList = new String[0];
		
		ArrayList<String> list = new ArrayList<String>();
		if (stringList != null) {
			for (String s : stringList) {
				// Keeps the first occurrence and the input order; for example {"a","b","a"} gives
				// {"a","b"}.
				if (!list.contains(s)) {
					list.add(s);
				}
			}
			uniqueStringList = list.toArray(new String[0]);
		}
		
		dm.put("uniqueStringList", uniqueStringList);
        // --- <<IS-END>> ---

	}



	public static final void multiConcat (IData pipeline)
	{
        // --- <<IS-START(multiConcat)>> ---
		// concatenates the inputs s1 to s19, skipping missing ones
		IDataCursor c = pipeline.getCursor();
		StringBuffer result = new StringBuffer();
		String s = "s";
		// Reads the keys s1 to s19; for example s1="x" and s3="y" give "xy".
		for (int i=1; i<20; i++) {
			String e = IDataUtil.getString(c, s+i);
			if (e != null) {
				result.append(e);
			}
		}
		IDataUtil.put(c, "string", result.toString());
		c.destroy();
        // --- <<IS-END>> ---

	}



	public static final void stringToBoolean (IData pipeline)
	{
        // --- <<IS-START(stringToBoolean)>> ---
		IDataMap p = new IDataMap(pipeline);
		Boolean  b = false;
		String   s;
		// input
		s  = p.getAsNonEmptyString("string");
		
		// ignore if s is null or empty
		if (s != null) {
			// Matching is exact and case-sensitive, so "TRUE" or "yes" gives false.
			String[] allowedValues = {"true", "Y", "1"};
			for (String av : allowedValues) {
				if (av.equals(s)) {
					b = true;
					break;
				}
			}
			// Only set when a non-empty string was given; otherwise no boolean output is written.
			p.put("boolean", b);
		}
        // --- <<IS-END>> ---

	}
}
