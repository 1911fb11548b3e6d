/*
 * Forwards each watch control request unchanged to the matching iw.test.agent.watch service
 * through pub.invokeService. Nothing in the pipeline is read or checked here, so inputs and
 * outputs are whatever that agent service defines.
 */
package iw.test.ui;

import com.wm.data.IData;

import iw.test.util.pub;

public final class watch
{
    // ---( internal utility methods )---

    final static watch _instance = new watch();

    // ---( server methods )---




	public static final void disable (IData pipeline)
    {
		// --- <<IS-START(disable)>> ---
		pub.invokeService("iw.test.agent.watch:disable", pipeline);
		// --- <<IS-END>> ---

                
    }



	public static final void enable (IData pipeline)
    {
		// --- <<IS-START(enable)>> ---
		pub.invokeService("iw.test.agent.watch:enable", pipeline);
		// --- <<IS-END>> ---

                
    }



	public static final void list (IData pipeline)
    {
		// --- <<IS-START(list)>> ---
		pub.invokeService("iw.test.agent.watch:list", pipeline);
		// --- <<IS-END>> ---

                
    }



	public static final void off (IData pipeline)
    {
		// --- <<IS-START(off)>> ---
		pub.invokeService("iw.test.agent.watch:off", pipeline);
		// --- <<IS-END>> ---

                
    }



	public static final void on (IData pipeline)
    {
		// --- <<IS-START(on)>> ---
		pub.invokeService("iw.test.agent.watch:on", pipeline);
		// --- <<IS-END>> ---

                
    }



	/**
	 * The lower-case service name removeall maps to the agent's removeAll service.
	 */
	public static final void removeall (IData pipeline)
    {
		// --- <<IS-START(removeall)>> ---
		pub.invokeService("iw.test.agent.watch:removeAll", pipeline);
		// --- <<IS-END>> ---

                
    }



	public static final void shutdown (IData pipeline)
    {
		// --- <<IS-START(shutdown)>> ---
		pub.invokeService("iw.test.agent.watch:shutdown", pipeline);
		// --- <<IS-END>> ---

                
    }



	public static final void startup (IData pipeline)
    {
		// --- <<IS-START(startup)>> ---
		pub.invokeService("iw.test.agent.watch:startup", pipeline);
		// --- <<IS-END>> ---

                
    }



	public static final void status (IData pipeline)
    {
		// --- <<IS-START(status)>> ---
		pub.invokeService("iw.test.agent.watch:status", pipeline);
		// --- <<IS-END>> ---

                
    }
}
