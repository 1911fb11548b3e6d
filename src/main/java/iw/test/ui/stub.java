/*
 * Forwards each stub control request unchanged to the iw.test.agent.stub service of the same name
 * through pub.invokeService. No input is read or checked here, so the pipeline carries whatever
 * that agent service expects and returns.
 */
package iw.test.ui;

import com.wm.data.IData;

import iw.test.util.pub;

public final class stub
{
    // ---( internal utility methods )---

    final static stub _instance = new stub();

    // ---( server methods )---




	public static final void disable (IData pipeline)
    {
		// --- <<IS-START(disable)>> ---
		pub.invokeService("iw.test.agent.stub:disable", pipeline);
		// --- <<IS-END>> ---

                
    }



	public static final void enable (IData pipeline)
    {
		// --- <<IS-START(enable)>> ---
		pub.invokeService("iw.test.agent.stub:enable", pipeline);
		// --- <<IS-END>> ---

                
    }



	public static final void list (IData pipeline)
    {
		// --- <<IS-START(list)>> ---
		pub.invokeService("iw.test.agent.stub:list", pipeline);
		// --- <<IS-END>> ---

                
    }



	public static final void off (IData pipeline)
    {
		// --- <<IS-START(off)>> ---
		pub.invokeService("iw.test.agent.stub:off", pipeline);
		// --- <<IS-END>> ---

                
    }



	public static final void on (IData pipeline)
    {
		// --- <<IS-START(on)>> ---
		pub.invokeService("iw.test.agent.stub:on", pipeline);
		// --- <<IS-END>> ---

                
    }



	/**
	 * Unlike the removeall services of the record and watch classes, this method's name matches
	 * the casing of the agent service it calls.
	 */
	public static final void removeAll (IData pipeline)
    {
		// --- <<IS-START(removeAll)>> ---
		pub.invokeService("iw.test.agent.stub:removeAll", pipeline);
		// --- <<IS-END>> ---

                
    }



	public static final void shutdown (IData pipeline)
    {
		// --- <<IS-START(shutdown)>> ---
		pub.invokeService("iw.test.agent.stub:shutdown", pipeline);
		// --- <<IS-END>> ---

                
    }



	public static final void startup (IData pipeline)
    {
		// --- <<IS-START(startup)>> ---
		pub.invokeService("iw.test.agent.stub:startup", pipeline);
		// --- <<IS-END>> ---

                
    }



	public static final void status (IData pipeline)
    {
		// --- <<IS-START(status)>> ---
		pub.invokeService("iw.test.agent.stub:status", pipeline);
		// --- <<IS-END>> ---

                
    }
}
