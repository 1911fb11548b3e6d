/*
 * Forwards test run management to the agent. get, list and remove each pass the whole pipeline
 * unchanged to the same-named iw.test.agent.manage.testrun service, with no local handling of
 * inputs or results.
 */
package iw.test.ui;

import com.wm.data.IData;

import iw.test.util.pub;

public final class testrun
{
    // ---( internal utility methods )---

    final static testrun _instance = new testrun();

    // ---( server methods )---




	public static final void get (IData pipeline)
    {
		// --- <<IS-START(get)>> ---
		pub.invokeService("iw.test.agent.manage.testrun:get", pipeline);
		// --- <<IS-END>> ---

                
    }



	public static final void list (IData pipeline)
    {
		// --- <<IS-START(list)>> ---
		pub.invokeService("iw.test.agent.manage.testrun:list", pipeline);
		// --- <<IS-END>> ---

                
    }



	public static final void remove (IData pipeline)
    {
		// --- <<IS-START(remove)>> ---
		pub.invokeService("iw.test.agent.manage.testrun:remove", pipeline);
		// --- <<IS-END>> ---

                
    }
}
