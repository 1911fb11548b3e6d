/*
 * Forwards notifier requests to the agent. create and removeAll each pass the whole pipeline
 * unchanged to the iw.test.agent.notifier service of the same name, so inputs and outputs are
 * whatever that service defines.
 */
package iw.test.ui;

import com.wm.data.IData;

import iw.test.util.pub;

public final class notifier
{
    // ---( internal utility methods )---

    final static notifier _instance = new notifier();

    // ---( server methods )---




	public static final void create (IData pipeline)
    {
		// --- <<IS-START(create)>> ---
		pub.invokeService("iw.test.agent.notifier:create", pipeline);
		// --- <<IS-END>> ---

                
    }



	public static final void removeAll (IData pipeline)
    {
		// --- <<IS-START(removeAll)>> ---
		pub.invokeService("iw.test.agent.notifier:removeAll", pipeline);
		// --- <<IS-END>> ---

                
    }
}
