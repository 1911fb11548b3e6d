// Stand-in for the IS built-in service pub.scheduler:addOneTimeTask (package WmPublic): runs a service with its
// inputs once, at a date and time, as a user.
package pub;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class scheduler {
	/**
	 * Tasks are kept only in this in-memory daemon timer, so a pending task is lost when the JVM
	 * stops, whereas Integration Server's scheduler keeps its tasks across restarts.
	 */
	private static final Timer TIMER = new Timer("Scheduler", true);

	public static void addOneTimeTask(IData pipeline) {
		IDataMap p = new IDataMap(pipeline);
		String service = p.getAsNonEmptyString("service");
		IData inputs = p.getAsIData("inputs") == null ? IDataFactory.create() : p.getAsIData("inputs");
		User user = UserManager.getUser(p.getAsNonEmptyString("runAsUser"));
		Date at;
		try {
			at = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(p.getAsNonEmptyString("date") + " " + p.getAsNonEmptyString("time"));
		} catch (ParseException e) {
			throw new ServiceException(e);
		}
		TIMER.schedule(new TimerTask() {
			public void run() {
				InvokeState state = new InvokeState();
				state.setUser(user);
				InvokeState.setCurrentState(state);
				try {
					Service.doInvoke(NSName.create(service), inputs);
				} catch (Exception e) {
					JournalLogger.log(3, 90, 1, "Scheduled service " + service + " failed: " + e.getMessage());
				}
			}
		}, at);
	}
}
