/*
 * Controls the recorder from the UI. Every service except startup forwards its pipeline unchanged
 * to the matching iw.test.agent.record service, with removeall going to removeAll. startup first
 * checks the license from admin.getLicense(): its signature, then its version compatibility, then
 * its expiry. It forwards to the agent only when all three checks pass. On a failed check it logs
 * the message at error level and sets $success to "false" and $message in the pipeline, without
 * calling the agent.
 */
package iw.test.ui;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import iw.test.License;
import iw.test.admin;
import iw.test.logging;
import iw.test.util.pub;

public final class record_
{
    // ---( internal utility methods )---

    final static record_ _instance = new record_();

    // ---( server methods )---




	public static final void disable (IData pipeline)
    {
		// --- <<IS-START(disable)>> ---
		pub.invokeService("iw.test.agent.record:disable", pipeline);
		// --- <<IS-END>> ---

                
    }



	public static final void enable (IData pipeline)
    {
		// --- <<IS-START(enable)>> ---
		pub.invokeService("iw.test.agent.record:enable", pipeline);
		// --- <<IS-END>> ---

                
    }



	public static final void list (IData pipeline)
    {
		// --- <<IS-START(list)>> ---
		pub.invokeService("iw.test.agent.record:list", pipeline);
		// --- <<IS-END>> ---

                
    }



	public static final void off (IData pipeline)
    {
		// --- <<IS-START(off)>> ---
		pub.invokeService("iw.test.agent.record:off", pipeline);
		// --- <<IS-END>> ---

                
    }



	public static final void on (IData pipeline)
    {
		// --- <<IS-START(on)>> ---
		pub.invokeService("iw.test.agent.record:on", pipeline);
		// --- <<IS-END>> ---

                
    }



	public static final void removeall (IData pipeline)
    {
		// --- <<IS-START(removeall)>> ---
		pub.invokeService("iw.test.agent.record:removeAll", pipeline);
		// --- <<IS-END>> ---

                
    }



	public static final void shutdown (IData pipeline)
    {
		// --- <<IS-START(shutdown)>> ---
		pub.invokeService("iw.test.agent.record:shutdown", pipeline);
		// --- <<IS-END>> ---

                
    }



	public static final void startup (IData pipeline)
    {
		// --- <<IS-START(startup)>> ---
		doStart(pipeline);
		// --- <<IS-END>> ---

                
    }



	public static final void status (IData pipeline)
    {
		// --- <<IS-START(status)>> ---
		pub.invokeService("iw.test.agent.record:status", pipeline);
		// --- <<IS-END>> ---

                
    }

	// --- <<IS-START-SHARED>> ---
	
	private static boolean doStart(IData pipeline) {
		boolean cleanStart = true;
		String message = null;
		IDataMap pipelineMap = new IDataMap(pipeline);
		
		License license = admin.getLicense();
		// The checks stop at the first failure, so a license that has both a bad signature and an
		// expired date reports only the signature message.
		if (!license.verifySignature()) {
			message = logging.getMessage("rc1");
			cleanStart = false;
			
		} else if (!license.isVersionCompatible()) {
			// The version message is filled with the version of a default license, not the version
			// of the installed one.
			message = String.format(logging.getMessage("rc2"), 
				License.createDefault().getVersion());
			cleanStart = false;
			
		} else if (license.isExpired()) {
			message = logging.getMessage("rc3");
			cleanStart = false;
		} else {
			// start recorder
			pub.invokeService("iw.test.agent.record:startup", pipeline);
		}
		
		// Every failed check lands here with its message already chosen by the branch above.
		if (!cleanStart) {
			logging.writeLog("iw.test.record", Level.ERROR, message);
			pipelineMap.put("$success", "false");
			pipelineMap.put("$message", message);
		}
		
		return cleanStart;
	}
	

	// --- <<IS-END-SHARED>> ---
}
