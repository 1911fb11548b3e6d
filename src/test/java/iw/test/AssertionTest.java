/*
 * Checks iw.test.assertion.pub:compare, which compares "$value1" as the actual value with
 * "$value2" as the expected one and answers "true" or "false" in "$result". Expected strings
 * written as /.../ are matched as regular expressions, "$lax" decides whether extra keys in the
 * actual value are allowed, and "$comparison" selects an operator for scalar values.
 */
package iw.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import org.junit.jupiter.api.Test;

class AssertionTest extends ServerTest {

	/**
	 * Each value is wrapped under the key "object", so documents and byte arrays go through the
	 * same call; lax may be null, which passes "$lax" with no value.
	 */
	private static String compare(Object actual, Object expected, Object lax) {
		IData p = invoke("iw.test.assertion.pub:compare", new Object[][] {
				{ "$value1", IDataFactory.create(new Object[][] { { "object", actual } }) },
				{ "$value2", IDataFactory.create(new Object[][] { { "object", expected } }) },
				{ "$lax", lax } });
		return new IDataMap(p).getAsString("$result");
	}

	private static IData doc(Object[][] pairs) {
		return IDataFactory.create(pairs);
	}

	@Test
	void compareEqualUnequalLaxStrictAndRegex() {
		// Sets a current test suite and case, so the assertions below are recorded under known
		// names.
		invoke("iw.test.context.pub:setTestSuite", new Object[][] { { "$name", "assertions" } });
		invoke("iw.test.context.pub:setTestCase", new Object[][] { { "$name", "compare" } });
		// The slashes make "c" a regular expression: "xxx" matches ^x+$, while "xyz" does not and
		// fails the comparison.
		IData expected = doc(new Object[][] { { "a", "1" }, { "b", doc(new Object[][] { { "c", "/^x+$/" } }) } });

		assertEquals("true", compare(doc(new Object[][] { { "a", "1" }, { "b", doc(new Object[][] { { "c", "xxx" } }) } }), expected, "false"));
		assertEquals("false", compare(doc(new Object[][] { { "a", "2" }, { "b", doc(new Object[][] { { "c", "xxx" } }) } }), expected, "false"));
		assertEquals("false", compare(doc(new Object[][] { { "a", "1" }, { "b", doc(new Object[][] { { "c", "xyz" } }) } }), expected, "false"));
		// "x" still matches ^x+$, so only the extra key "z" decides: accepted when lax, rejected
		// when strict.
		IData extra = doc(new Object[][] { { "a", "1" }, { "b", doc(new Object[][] { { "c", "x" } }) }, { "z", "extra" } });
		assertEquals("true", compare(extra, expected, "true"));
		assertEquals("false", compare(extra, expected, "false"));
	}

	@Test
	void scalarComparisons() {
		// "contains" checks whether the actual value contains the expected one: "abc" contains
		// "b".
		IData p = invoke("iw.test.assertion.pub:compare", new Object[][] {
				{ "$value1", doc(new Object[][] { { "string", "abc" } }) },
				{ "$value2", doc(new Object[][] { { "string", "b" } }) },
				{ "$comparison", "contains" }, { "$lax", "false" } });
		assertEquals("true", new IDataMap(p).getAsString("$result"));
		// True only when compared as numbers, since as strings "10" sorts before "9".
		p = invoke("iw.test.assertion.pub:compare", new Object[][] {
				{ "$value1", doc(new Object[][] { { "string", "10" } }) },
				{ "$value2", doc(new Object[][] { { "string", "9" } }) },
				{ "$comparison", "is greater than" }, { "$lax", "false" } });
		assertEquals("true", new IDataMap(p).getAsString("$result"));
	}

	@Test
	void equalsWithoutLaxAndOnByteArrays() {
		IData same = doc(new Object[][] { { "a", "1" } });
		// A null "$lax" still lets two equal documents compare as true.
		assertEquals("true", compare(same, same, null));
		// Byte arrays are compared by content: same bytes give true, a different last byte gives
		// false.
		assertEquals("true", compare(new byte[] { 1, 2 }, new byte[] { 1, 2 }, "false"));
		assertEquals("false", compare(new byte[] { 1, 2 }, new byte[] { 1, 3 }, "false"));
	}
}
