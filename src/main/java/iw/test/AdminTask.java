package iw.test;

import java.util.TimerTask;

final class AdminTask extends TimerTask {
	private AdminTask() {
	}
	
	public final void run() {	
		admin.fetchLatestVersionInfo();
	}
}
