/*
 * Timer task; each run calls admin.fetchLatestVersionInfo once.
 */
package iw.test;

import java.util.TimerTask;

final class UpdateCheckTask extends TimerTask {
	UpdateCheckTask() {
	}
	
	public final void run() {	
		admin.fetchLatestVersionInfo();
	}
}
