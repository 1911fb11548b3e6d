/*
 * Covers environments, named lists of aliases: adding, listing, getting and removing them,
 * refusing unknown aliases and removing one alias whose name is a prefix of another's.
 */
package iw.test;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class EnvironmentTest extends ServerTest {

	@Test
	void addListGetRemove() {
		// After a successful add, the listed environments include one named "qa".
		assertEquals("true", new IDataMap(invoke("iw.test.environment:add", new Object[][] { { "environment", "qa" } })).get("$success"));
		IData[] envs = new IDataMap(invoke("iw.test.environment:list", new Object[][] {})).getAsIDataArray("environments");
		assertTrue(Arrays.stream(envs).anyMatch(e -> "qa".equals(new IDataMap(e).get("name"))));
		// an alias that is not configured is refused
		assertEquals("false", new IDataMap(invoke("iw.test.environment:addAlias",
				new Object[][] { { "environment", "qa" }, { "alias", "nowhere" } })).get("$success"));
		// Without an environment name, add is refused.
		assertEquals("false", new IDataMap(invoke("iw.test.environment:add", new Object[][] {})).get("$success"));
		assertEquals("true", new IDataMap(invoke("iw.test.environment:remove", new Object[][] { { "environment", "qa" } })).get("$success"));
		// Getting a removed environment throws ServiceException instead of answering "$success"
		// false.
		assertThrows(ServiceException.class, () -> invoke("iw.test.environment:get", new Object[][] { { "environment", "qa" } }));
	}

	@Test
	void aliasesWhoseNamesContainOneAnother() throws Exception {
		// Appends (last argument true), keeping the alias lines other tests rely on; the leading
		// newline starts the new entries on a fresh line.
		FileUtils.write(new File("config/remote.cnf"), "\nenv1.host=localhost\nenv12.host=localhost\n", UTF_8, true);
		// "pair" is never created with environment:add, yet get returns it after these addAlias
		// calls; aliases come back in the order they were added.
		for (String alias : new String[] { "env12", "env1" }) {
			invoke("iw.test.alias:add", new Object[][] { { "alias", alias } });
			invoke("iw.test.environment:addAlias", new Object[][] { { "environment", "pair" }, { "alias", alias } });
		}
		assertArrayEquals(new String[] { "env12", "env1" }, new IDataMap(invoke("iw.test.environment:get", new Object[][] { { "environment", "pair" } })).getAsStringArray("aliases"));
		// env1 is a prefix of env12, so removal has to match whole names for env12 to survive.
		invoke("iw.test.environment:removeAlias", new Object[][] { { "environment", "pair" }, { "alias", "env1" } });
		assertArrayEquals(new String[] { "env12" }, new IDataMap(invoke("iw.test.environment:get", new Object[][] { { "environment", "pair" } })).getAsStringArray("aliases"));
		// Removes the environment and both aliases so other tests do not see them.
		invoke("iw.test.environment:remove", new Object[][] { { "environment", "pair" } });
		for (String alias : new String[] { "env12", "env1" })
			invoke("iw.test.alias:remove", new Object[][] { { "alias", alias } });
	}
}
