/*
 * Calls utility services of the IwTest package through invoke and checks their output pipelines:
 * string helpers, conversion between IData and JSON, and saving a pipeline to a file and reading
 * it back. The save test writes packages/IwTest/resources/pipes/p.xml, reads it three ways, and
 * then checks that overwrite false refuses to replace it.
 */
package iw.test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import org.junit.jupiter.api.Test;

class UtilTest extends ServerTest {

	@Test
	void stringHelpers() {
		// Duplicates are dropped and first-seen order is kept: a, b, a gives a, b.
		IDataMap p = new IDataMap(invoke("iw.test.util.string:makeUniqueList",
				new Object[][] { { "stringList", new String[] { "a", "b", "a" } } }));
		assertArrayEquals(new String[] { "a", "b" }, p.getAsStringArray("uniqueStringList"));
		// s2 is missing and adds nothing, so s1 and s3 give ac.
		p = new IDataMap(invoke("iw.test.util.string:multiConcat", new Object[][] { { "s1", "a" }, { "s3", "c" } }));
		assertEquals("ac", p.getAsString("string"));
		p = new IDataMap(invoke("iw.test.util.string:stringToBoolean", new Object[][] { { "string", "Y" } }));
		// The output is a Boolean object, not the text true.
		assertEquals(Boolean.TRUE, p.get("boolean"));
	}

	@Test
	void jsonRoundTrip() {
		IData doc = IDataFactory.create(new Object[][] { { "name", "x" }, { "n", 5L },
				{ "list", new IData[] { IDataFactory.create(new Object[][] { { "k", "v" } }) } } });
		String json = new IDataMap(invoke("iw.test.util.json:IData2json", new Object[][] { { "document", doc } })).getAsString("jsonString");
		IDataMap back = new IDataMap(new IDataMap(invoke("iw.test.util.json:json2IData", new Object[][] { { "jsonString", json } })).getAsIData("document"));
		assertEquals("x", back.get("name"));
		// The Long 5 must come back as a Long; an Integer 5 would not equal 5L here.
		assertEquals(5L, back.get("n"));
		assertEquals("v", new IDataMap(back.getAsIDataArray("list")[0]).get("k"));
		// A JSON array at the top level has no key, so it is put under unnamed_array.
		IDataMap top = new IDataMap(new IDataMap(invoke("iw.test.util.json:json2IData", new Object[][] { { "jsonString", "[\"a\",\"b\"]" } })).getAsIData("document"));
		assertArrayEquals(new String[] { "a", "b" }, (Object[]) top.get("unnamed_array"));
		IDataMap nulls = new IDataMap(new IDataMap(invoke("iw.test.util.json:json2IData",
				new Object[][] { { "jsonString", "{\"a\":[\"x\",null],\"b\":[\"x\",1,null]}" } })).getAsIData("document"));
		// Nulls keep their places in an array, and the number 1 in a mixed array comes back as a
		// Long.
		assertArrayEquals(new Object[] { "x", null }, (Object[]) nulls.get("a"));
		assertArrayEquals(new Object[] { "x", 1L, null }, (Object[]) nulls.get("b"));
		// Malformed JSON yields no document and a message in the output.
		IDataMap bad = new IDataMap(invoke("iw.test.util.json:json2IData", new Object[][] { { "jsonString", "{bad" } }));
		assertNull(bad.get("document"));
		assertNotNull(bad.get("message"));
	}

	@Test
	void pipelineFilesSaveThenRestore() {
		IData doc = IDataFactory.create(new Object[][] { { "s", "v" }, { "i", 3 }, { "table", new String[][] { { "a" } } } });
		// $path is resolved under $baseDir, so the file is packages/IwTest/resources/pipes/p.xml.
		IDataMap saved = new IDataMap(invoke("iw.test.util.pub:savePipelineToFile",
				new Object[][] { { "$document", doc }, { "$path", "pipes/p.xml" }, { "$baseDir", "packages/IwTest/resources" } }));
		assertEquals("true", saved.get("$success"));
		IDataMap restored = new IDataMap(invoke("iw.test.util.pub:restorePipelineFromFile",
				new Object[][] { { "$path", "pipes/p.xml" }, { "$baseDir", "packages/IwTest/resources" } }));
		IDataMap d = new IDataMap(restored.getAsIData("$document"));
		assertEquals("v", d.get("s"));
		// The int 3 must come back as an Integer, since assertEquals compares boxed values and a
		// Long 3 is not equal to it.
		assertEquals(3, d.get("i"));
		assertEquals("a", ((String[][]) d.get("table"))[0][0]);
		// Without $baseDir, the path resources/pipes/p.xml reaches the same file, so it is taken
		// relative to packages/IwTest. The called service's output comes back nested under
		// pipeline.
		IDataMap viaInvoke = new IDataMap(invoke("iw.test.execution.util:invoke", new Object[][] { { "service", "iw.test.util.pub:restorePipelineFromFile" },
				{ "pipeline", IDataFactory.create(new Object[][] { { "$path", "resources/pipes/p.xml" } }) } }));
		assertEquals("v", new IDataMap(new IDataMap(viaInvoke.getAsIData("pipeline")).getAsIData("$document")).get("s"));
		// With $asDocument false, the restored fields replace the whole pipeline, so dropped and
		// the $ inputs are gone and exactly s, i and table remain.
		IDataMap replaced = new IDataMap(invoke("iw.test.util.pub:restorePipelineFromFile", new Object[][] { { "dropped", "yes" },
				{ "$path", "pipes/p.xml" }, { "$baseDir", "packages/IwTest/resources" }, { "$asDocument", "false" } }));
		assertEquals(java.util.Set.of("s", "i", "table"), replaced.keySet());
		// p.xml already exists from the save above, so overwrite false makes this save fail.
		IDataMap refused = new IDataMap(invoke("iw.test.util.pub:savePipelineToFile",
				new Object[][] { { "$document", doc }, { "$path", "pipes/p.xml" }, { "$baseDir", "packages/IwTest/resources" }, { "overwrite", "false" } }));
		assertEquals("false", refused.get("$success"));
		// The whole input pipeline is wrapped in $document, which is left as the only key.
		IDataMap wrapped = new IDataMap(invoke("iw.test.util.pub:pipelineToDocument", new Object[][] { { "a", "1" }, { "b", "2" } }));
		assertEquals(1, wrapped.size());
		assertEquals("2", new IDataMap(wrapped.getAsIData("$document")).get("b"));
	}
}
