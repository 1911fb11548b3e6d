/*
 * Exercises remote aliases, environments, distributed configuration and the record, stub, watch
 * and notifier services against the running server, where aliases agent1 and agent2 both point
 * back at this same server's port. Because both aliases reach this server, a call made through an
 * alias changes the same state that a local call reads, so each test can act through one route and
 * check through the other. Tests add the aliases they need and remove them again, since the server
 * and its config folder are shared with every other class started through ServerTest. Outcomes are
 * read from the returned pipeline's "$success" and "$message" keys.
 */
package iw.test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Remote aliases, configuration and the agent services, locally and through aliases agent1 and agent2 (this server). */
class AgentTest extends ServerTest {
	/**
	 * The service that recording, stubbing, watching and notifiers are switched on for; it takes a
	 * "string" input.
	 */
	private static final String SERVICE = "iw.test.util.string:stringToBoolean";

	/**
	 * JUnit runs the superclass's startServer first, so port is already set when the aliases are
	 * written.
	 */
	@BeforeAll
	static void writeAliases() throws Exception {
		// Overwrites the whole file, so both aliases map to localhost and the server's port;
		// configurationUpdatesEachAgent calls this again to put the file back after replacing it.
		FileUtils.writeStringToFile(new File("config/remote.cnf"), "agent1.host=localhost\nagent1.port=" + port
				+ "\nagent2.host=localhost\nagent2.port=" + port + "\n", "utf-8");
	}

	/**
	 * Builds the input from alternating keys and values, e.g. call(s, "alias", "agent1") gives one
	 * entry alias=agent1; an odd count fails on the missing last value.
	 */
	private static IDataMap call(String service, Object... keysAndValues) {
		IDataMap p = new IDataMap();
		for (int i = 0; i < keysAndValues.length; i += 2)
			p.put((String) keysAndValues[i], keysAndValues[i + 1]);
		// Wrapped so callers can use typed lookups such as getAsStringArray.
		return new IDataMap(invoke(service, p.getIData()));
	}

	@Test
	void addListRemoveAliases() {
		// The part after the colon is read back below by getRemoteThisAlias as "hub", while list
		// keeps the full "agent1:hub".
		assertEquals("true", call("iw.test.alias:add", "alias", "agent1:hub").get("$success"));
		assertEquals("true", call("iw.test.alias:add", "alias", "agent2").get("$success"));
		// An alias absent from remote.cnf is refused, and the message names it.
		IDataMap refused = call("iw.test.alias:add", "alias", "nowhere");
		assertEquals("false", refused.get("$success"));
		assertTrue(refused.getAsString("$message").contains("nowhere"));
		// Compared as sets, so the order of the listed aliases is not checked.
		assertEquals(Set.of("agent1:hub", "agent2"), Set.of(call("iw.test.alias:list").getAsStringArray("aliases")));
		assertEquals("hub", call("iw.test.alias:getRemoteThisAlias", "alias", "agent1").get("remote-this-alias"));
		call("iw.test.environment:add", "environment", "aliased");
		// Both aliases join the environment so that removing agent1 can be seen to drop it from
		// the environment as well.
		call("iw.test.environment:addAlias", "environment", "aliased", "alias", "agent1");
		call("iw.test.environment:addAlias", "environment", "aliased", "alias", "agent2");
		assertEquals("true", call("iw.test.alias:remove", "alias", "agent1").get("$success"));
		assertArrayEquals(new String[] { "agent2" }, call("iw.test.environment:get", "environment", "aliased").getAsStringArray("aliases"));
		assertArrayEquals(new String[] { "agent2" }, call("iw.test.alias:list").getAsStringArray("aliases"));
		// Cleanup, so later tests start without these aliases or the environment.
		call("iw.test.alias:remove", "alias", "agent2");
		call("iw.test.environment:remove", "environment", "aliased");
	}

	@Test
	void configurationUpdatesEachAgent() throws Exception {
		// config:set pushes settings to the agent of each known alias, so agent1 must be added
		// first.
		call("iw.test.alias:add", "alias", "agent1");
		// Starts from the current settings, so only the two changed keys differ from what is
		// stored.
		IDataMap settings = call("iw.test.config:get");
		settings.put("ui.distributed.enabled", "true");
		settings.put("record.sample.interval.ms", "1234");
		assertEquals("true", new IDataMap(invoke("iw.test.config:set", settings.getIData())).get("$success"));
		// Read from the agent's own configuration, which shows the new interval reached it.
		assertEquals("1234", call("iw.test.agent.config:get").get("record.sample.interval.ms"));
		// A negative interval is rejected, and the message names the offending key.
		settings.put("record.sample.interval.ms", "-1");
		IDataMap invalid = new IDataMap(invoke("iw.test.config:set", settings.getIData()));
		assertEquals("false", invalid.get("$success"));
		assertTrue(invalid.getAsString("$message").contains("record.sample.interval.ms"));
		// the agent of each alias is updated: it fails for an alias this server no longer knows
		FileUtils.writeStringToFile(new File("config/remote.cnf"), "agent2.host=localhost\n", "utf-8");
		// remote.cnf now lacks agent1, so pushing to its agent fails and the message names agent1.
		settings.put("record.sample.interval.ms", "2000");
		IDataMap unreachable = new IDataMap(invoke("iw.test.config:set", settings.getIData()));
		// The file is restored before the assertions, so a failing assertion cannot leave a broken
		// remote.cnf for later tests.
		writeAliases();
		assertEquals("false", unreachable.get("$success"));
		assertTrue(unreachable.getAsString("$message").contains("agent1"));
		// Distributed mode is switched back off and agent1 removed, returning the shared server to
		// its earlier settings.
		settings.put("ui.distributed.enabled", "false");
		invoke("iw.test.config:set", settings.getIData());
		call("iw.test.alias:remove", "alias", "agent1");
	}

	@Test
	void recordTwoRunsDownloadThemAndMakeASuite() {
		// Startup, enable for the service, then on: the two calls below each become a recorded
		// run.
		assertEquals("true", call("iw.test.ui.record_:startup").get("$success"));
		assertEquals("true", call("iw.test.ui.record_:enable", "service-name", SERVICE).get("$success"));
		assertEquals("true", call("iw.test.ui.record_:on").get("$success"));
		call(SERVICE, "string", "yes");
		call(SERVICE, "string", "no");
		call("iw.test.ui.record_:shutdown");
		IData[] services = call("iw.test.ui.testrun:list", "service-name", SERVICE).getAsIDataArray("services");
		// The first listed service is the one filtered for, and it must hold exactly the two runs.
		assertEquals(2, new IDataMap(services[0]).getAsIDataArray("runs").length);

		// Shared by both downloads below; with identical arguments the second one reports both
		// runs as skipped.
		Object[] download = { "service-name", SERVICE, "target-package", "Recorded_Test", "test-suite-service-name",
				"recorded.tests:stringToBoolean_ts", "do-not-delete", "true" };
		// Writes each run to a numbered folder such as 00001 under the returned test-suite-path,
		// holding meta.xml, test-input.xml and test-output.xml.
		IDataMap first = call("iw.test.generate.service:download", download);
		assertEquals("2", first.get("downloaded"));
		String path = first.getAsString("test-suite-path");
		for (String file : new String[] { "00001/meta.xml", "00001/test-input.xml", "00002/test-output.xml" })
			assertTrue(new File(path, file).isFile(), file);
		assertEquals("2", call("iw.test.generate.service:download", download).get("skipped"));
		// An unknown "$alias" fails, and the message names it.
		IDataMap unknown = call("iw.test.generate.service:download", "service-name", SERVICE, "$alias", "nowhere",
				"target-package", "Recorded_Test", "test-suite-service-name", "recorded.tests:stringToBoolean_ts");
		assertEquals("false", unknown.get("$success"));
		assertTrue(unknown.getAsString("$message").contains("nowhere"));

		// Builds the suite definition from the downloaded runs, one test case per run, then
		// generates the suite service in Recorded_Test, which testsuite:list must then show.
		IDataMap data = call("iw.test.generate.service:createTestSuiteData", "service-name", SERVICE, "test-suite-path", path,
				"runs", first.getAsIDataArray("runs"));
		assertEquals(2, new IDataMap(data.getAsIData("test-suite")).getAsIDataArray("test-cases").length);
		assertEquals("true", call("iw.test.generate.service:createTestSuiteService", "target-package", "Recorded_Test",
				"test-suite-service-name", "recorded.tests:stringToBoolean_ts", "test-suite-path", path,
				"test-suite", data.getAsIData("test-suite")).get("$success"));
		assertTrue(Arrays.stream(call("iw.test.ui.testsuite:list").getAsIDataArray("test-packages"))
				.anyMatch(p -> "Recorded_Test".equals(new IDataMap(p).get("package"))));
	}

	@Test
	void stubLocallyAndThroughAnAlias() {
		// Enabled and switched on through agent1, but status and list are read locally; both reach
		// this server, so they see the same stub state.
		call("iw.test.ui.stub:startup");
		assertEquals("true", call("iw.test.ui.stub:enable", "service-name", SERVICE, "$alias", "agent1").get("$success"));
		call("iw.test.ui.stub:on", "$alias", "agent1");
		assertEquals("on", call("iw.test.ui.stub:status").get("status"));
		assertArrayEquals(new String[] { SERVICE }, call("iw.test.ui.stub:list").getAsStringArray("services"));
		assertEquals("true", call("iw.test.ui.stub:disable", "service-name", SERVICE).get("$success"));
		// After shutdown, on fails until startup is called again.
		call("iw.test.ui.stub:shutdown");
		// it is off until started again
		assertEquals("false", call("iw.test.ui.stub:on").get("$success"));
	}

	@Test
	void watchLocallyAndThroughAnAlias() {
		// Startup and status go through agent2, enable and on go locally; all act on the same
		// watch state.
		call("iw.test.ui.watch:startup", "$alias", "agent2");
		call("iw.test.ui.watch:enable", "service-name", SERVICE);
		call("iw.test.ui.watch:on");
		assertEquals("on", call("iw.test.ui.watch:status", "$alias", "agent2").get("status"));
		// removeall through agent2 leaves the local list empty.
		call("iw.test.ui.watch:removeall", "$alias", "agent2");
		assertEquals(0, call("iw.test.ui.watch:list").getAsStringArray("services").length);
		call("iw.test.ui.watch:shutdown");
		// After shutdown the status reads "shutdown" rather than "off".
		assertEquals("shutdown", call("iw.test.ui.watch:status").get("status"));
	}

	@Test
	void notifiersLocallyAndThroughAnAlias() {
		// Clears any notifiers first, so the count of 2 below covers only the two created here.
		call("iw.test.ui.notifier:removeAll");
		assertEquals("true", call("iw.test.ui.notifier:create", "service-name", SERVICE).get("$success"));
		assertEquals("true", call("iw.test.ui.notifier:create", "service-name", SERVICE, "$alias", "agent1").get("$success"));
		// The local notifier and the one created through agent1 live on the same server, so one
		// removeAll through agent1 removes both.
		assertEquals("2", call("iw.test.ui.notifier:removeAll", "$alias", "agent1").get("removed"));
		IDataMap unknown = call("iw.test.ui.notifier:removeAll", "$alias", "nowhere");
		assertEquals("false", unknown.get("$success"));
		assertTrue(unknown.getAsString("$message").contains("nowhere"));
	}

	@Test
	void agentStatusOfEachAlias() {
		// Agents come back in the order asked: "(local)" and agent1 report version-ok, while
		// "gone" is not configured and gets communication-error with its name in the message.
		IData[] agents = call("iw.test.ui.config:get", "aliases", new String[] { "(local)", "agent1", "gone" }).getAsIDataArray("agents");
		assertEquals("version-ok", new IDataMap(agents[0]).get("$status"));
		assertEquals("version-ok", new IDataMap(agents[1]).get("$status"));
		IDataMap gone = new IDataMap(agents[2]);
		assertEquals("communication-error", gone.get("$status"));
		assertTrue(gone.getAsString("$message").contains("gone"));
	}
}
