/*
 * Backs the agent configuration screen. get takes the agent aliases from the pipeline, or from
 * alias.getAliases() when none are given, and fetches each agent's configuration. It sets a
 * $status for each agent: version-ok or version-mismatch against the local IwTest package version,
 * agent-missing, or communication-error. It also registers a central alias that an agent reports,
 * and fills in host details from the server's remote alias when the agent gives none. set forwards
 * the pipeline unchanged to the agent's set service.
 */
package iw.test.ui;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import iw.test.admin;
import iw.test.alias;
import iw.test.util.pub;

public final class config
{
    // ---( internal utility methods )---

    final static config _instance = new config();

    // ---( server methods )---




	public static final void get (IData pipeline)
    {
		// --- <<IS-START(get)>> ---
		IDataMap map = new IDataMap(pipeline);
		
		String[] aliases = map.getAsStringArray("aliases", alias.getAliases());
		IData[] agentConfigs = new IData[aliases.length];
		
		for (int i = 0; i < aliases.length; i++) {
			
			// An alias takes the form "local" or "local:central", and any further colon parts are
			// ignored. For example, "dev:hub" gives local "dev" and central "hub".
			String[] names = aliases[i].split(":");
			String local = names[0];
			String central = null;
			
			if (names.length > 1) {
				central = names[1];
			}
			
			IDataMap agentConfig = new IDataMap();
			agentConfig.put("central-alias", central);
			agentConfig.put("central-instance-key", admin.instanceKey);
			agentConfig.put("$alias", local);
			agentConfig.put("throwExceptionOnError", "true");
			
			try {
				IData in = agentConfig.getIData();
				// The agent's reply is read back from agentConfig itself, so the invoked service
				// must write its outputs into that IData.
				pub.invokeService("iw.test.agent.config:get", in);
				
				agentConfig.put("$success", "true");
				
				String cAlias = agentConfig.getAsNonEmptyString("central.alias");
				// A central alias reported by the agent is saved as a new "local:central" alias
				// only when none was configured, and is then used for this entry.
				if (cAlias != null && central == null) {
					IDataMap conf = new IDataMap();
					conf.put("alias", local + ":" + cAlias);
					alias.add(conf.getIData());
					central = cAlias;
				}
				agentConfig.put("central.alias", central);
				
				// check the agent version against this
				String agentVer = agentConfig.getAsNonEmptyString("agent.version");
				Package pkg = (Package) Namespace.current().getPackage("IwTest");
				String hubVer = pkg.getVersion();
				
				// Any difference, including a missing agent.version, counts as a version mismatch.
				if (!hubVer.equals(agentVer)) {
					agentConfig.put("$status", "version-mismatch");
				} else {
					agentConfig.put("$status", "version-ok");
				}
			} catch (ServiceException se) {
				// An unknown-service failure means the agent package is absent, which is reported
				// as success with status agent-missing rather than as an error.
				if (se.getMessage().contains("UnknownServiceException")) {
					agentConfig.put("$message", "IwTestAgent not installed");
					agentConfig.put("$success", "true");
					agentConfig.put("$status", "agent-missing");
				} else {
					agentConfig.put("$status", "communication-error");
					agentConfig.put("$message", se.getMessage());
					agentConfig.put("$success", "false");
				}
			}

			// Host details fall back to the server's remote alias settings whenever the agent
			// reply did not include a host.
			if (!agentConfig.containsKey("host")) {
				agentConfig.put("host", getAliasConnection(local));
			}
			
			agentConfigs[i] = agentConfig.getIData();
		}
		
		map.put("agents", agentConfigs);
		// --- <<IS-END>> ---

                
    }



	public static final void set (IData pipeline)
    {
		// --- <<IS-START(set)>> ---
		pub.invokeService("iw.test.agent.config:set", pipeline);
		// --- <<IS-END>> ---

                
    }

	// --- <<IS-START-SHARED>> ---
	
	private static IData getAliasConnection(String name) {
		IDataMap d = new IDataMap();
		IDataMap alias = new IDataMap();
		
		d.put("alias", name);
		try {
			Service.doInvoke(NSName.create("wm.server.remote:getAliasValues"), d.getIData());
			IData aliasValues = d.getAsIData("aliasValues");
			IDataMap map = new IDataMap(aliasValues);
			
			alias.put("server", map.get("host"));
			alias.put("port", String.valueOf(map.get("port")));
			// An ssl value of "no" gives http, and any other value gives https.
			alias.put("protocol", map.getAsString("ssl").equals("no") ? "http" : "https");
			
		} catch (Exception e) {
			
		}
		return alias.getIData();
	}
	
	// --- <<IS-END-SHARED>> ---
}
