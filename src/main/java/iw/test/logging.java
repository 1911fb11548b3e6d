/*
 * Configures a logback LoggerContext from the package's logback.xml, writes messages through it,
 * changes logger levels, and lists or serves files from the logs folder. setup must run before
 * writeLog or setLoggerLevel, because both use the static loggerContext, which shutdown stops and
 * sets to null. getMessage fills the shared messages table from a properties file the first time a
 * key is missing while the table is still empty. Loading the class assigns ACL groups to the
 * iw.test and iw.test.samples names.
 */
package iw.test;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Properties;

public final class 
	logging
{
	private static logging instance = new logging();

	private static Properties messages = new Properties();
	private static LoggerContext loggerContext;


	static
	{
		// Runs once when the class loads: iw.test is limited to WmPrivate for reading and writing,
		// while iw.test.samples is open to Default.
		ACLManager.setReadAclGroup("iw.test", "WmPrivate");
		ACLManager.setWriteAclGroup("iw.test", "WmPrivate");
		ACLManager.setReadAclGroup("iw.test.samples", "Default");
		ACLManager.setWriteAclGroup("iw.test.samples", "Default");
	}
	
	/**
	Get log file contents
	@param log-file
	@sig-in-opt String log-file
	@sig-out String $success
	@sig-out String $message
	*/ 
	public static final void getLogContent(IData logFile) {
		IDataMap in = new IDataMap(logFile);

		String file = in.getAsNonEmptyString("log-file");
		try {
			// The name is removed before any check, so log-file is gone from the pipeline whether
			// or not the read succeeds.
			in.remove("log-file");
			if (file == null) {
				throw new ServiceException("log-file is null");
			}
			// only plain file names inside the logs folder are allowed
			if (!new File(file).getName().equals(file) || file.equals("..")) {
				throw new ServiceException("Invalid log file name: " + file);
			}
			// Example: "iwtest.log" resolves to logs/iwtest.log, while "../x" has already failed
			// the name check because getName returns "x".
			File f = new File("logs", file);
			if (!f.exists()) {
				throw new ServiceException("Cannot read log file contents: " + f + " not found");
			}
			try {
				long length = f.length();
				// A byte array is indexed by int, so a file longer than Integer.MAX_VALUE bytes
				// cannot be held in one array.
				if (length > Integer.MAX_VALUE) {
					throw new ServiceException("Log file " + f + " too large: " + length + " bytes");
				}
				byte[] b = new byte[(int) length];
				FileInputStream fis = new FileInputStream(f);
				try {
					fis.read(b);
				} finally {
					fis.close();
				}
				// On success the raw bytes become the response body, sent as text/plain; $success
				// and $message are only set on failure.
				Service.setResponse(b);
				((ProtocolState) InvokeState.getCurrentState().getProtocolInfoIf()).setResponseFieldValue("Content-Type", "text/plain");
			} catch (Exception e) {
				// Wraps every I/O or cast failure so the outer catch reports it in $message
				// instead of throwing.
				throw new ServiceException(e);
			}
		} catch (ServiceException e) {
			// return
			in.put("$success", "false");
			in.put("$message", e.getMessage());
		}
	}


	/**
	Get log file list
	@param log-files
	@sig-out String[] log-files
	*/ 
	public static final void getLogFiles(IData logFiles) {
		IDataMap in = new IDataMap(logFiles);
		in.put("log-files", listLogFiles());
	}


	/**
	Put a message in the log
	@param logger
	@param level
	@param message
	@sig-in-opt String logger
	@sig-in-opt String level
	@sig-in-opt String message
	*/ 
	public static final void log(IData pipeline) {
		IDataMap in = new IDataMap(pipeline);

		String logger = in.getAsNonEmptyString("logger");
		String levelStr = in.getAsNonEmptyString("level");
		String message = in.getAsNonEmptyString("message");
		if (levelStr == null)
			levelStr = "info";
		// A missing level becomes "info"; logback's toLevel maps an unrecognized string to DEBUG.
		// writeLog drops a null message and turns a null logger into iw.test.
		Level level = Level.toLevel(levelStr);
		writeLog(logger, level, message);
	}


	/**
	Set the logging level of a logger
	@param level
	@sig-in-opt String logger
	@sig-in-opt String level
	*/ 
	public static final void setLevel(IData level) {
		IDataMap in = new IDataMap(level);

		String newLevel = in.getAsNonEmptyString("level");
	
		// A null level leaves the logger unchanged and logs nothing, because setLoggerLevel then
		// returns false.
		String logger = in.getAsNonEmptyString("logger", "iw.test");
		if (setLoggerLevel(logger, newLevel)) {
			// log
			writeLog(logger, Level.INFO, String.format(getMessage("m12"), newLevel));
		}
	}


	/**
	Set up the logback static 'loggerContext', used by writeLog()
	@param unused
	*/ 
	public static final void setup(IData unused) {
		try {
			// A repeated call resets and reuses the existing context instead of creating another
			// one.
			if (loggerContext != null) {
				loggerContext.reset();
			} else {
				loggerContext = new LoggerContext();
			}
			JoranConfigurator joranConfigurator = new JoranConfigurator();
			joranConfigurator.setContext(loggerContext);
			joranConfigurator.doConfigure("packages/IwTest/config/logback.xml");
			Properties properties = config.getProperties();
			loggerContext.getLogger("iw.test.logger");
			String level = properties.getProperty("logger.level");
			// Applies the logger.level property to iw.test; the DEBUG note is written only if the
			// level actually changed.
			if (setLoggerLevel(null, level)) {
				// log
				writeLog("iw.test", Level.DEBUG, String.format(getMessage("m12"), level));
			}
		} catch (Exception e) {
			// Failures go to the server journal and are not rethrown, so the service returns
			// normally either way.
			JournalLogger.log(3, 90, 1, "[iw.test] Could not set up logging: " + e.getClass().getName() + ": " + e.getMessage());
		}
	}


	/**
	Stop the 'loggerContext'
	@param unused
	*/ 
	public static final void shutdown(IData unused) {
		// Calling this twice does nothing more; setup must run again before anything logs.
		if (loggerContext != null) {
			loggerContext.stop();
			loggerContext = null;
		}
	}


	/**
	Set the logging level for the IwTest Java package
	@param level
	@return true if 'level' was set (was not previously set)
	*/ 
	public static boolean applyLevel(String level) {
		return setLoggerLevel(null, level);
	}


	private static boolean setLoggerLevel(String name, String level) {
		boolean b = false;
		if (level != null) {
			if (name == null)
				name = "iw.test";
			Level lvl = Level.toLevel(level);
			// getLevel is null for a logger that only inherits its level, so any explicit level
			// counts as a change there. Example: iw.test at INFO plus "info" gives false.
			if (! lvl.equals(loggerContext.getLogger(name).getLevel())) {
				loggerContext.getLogger(name).setLevel(Level.toLevel(level));
				b = true;
			}
		}
		return b;
	}


	static boolean isSetUp() {
		return loggerContext != null;
	}


	public static String getMessage(String key) {
		String msg = messages.getProperty(key);
		// Loading happens only while the table is empty, so after a successful load a missing key
		// is not retried; after a failed load the next lookup tries again.
		if (msg == null && messages.size() == 0) {
			// load messages now. Otherwise, try again later
			try {
				Reader r = new InputStreamReader(new FileInputStream("packages/IwTest/resources/messages.properties"), "UTF-8");
				messages.load(r);
				r.close();
			} catch (Exception e) {
				JournalLogger.log(3, 90, 1, "[iw.test] Could not load messages from packages/IwTest/resources/messages.properties: " + e.getClass().getName() + ": " + e.getMessage());
			}
			msg = messages.getProperty(key);
		}
		// Example: an absent key "zz" yields "Unknown message bundle key: zz".
		return msg == null ? "Unknown message bundle key: " + key : msg;
	}


	public static void writeLog(String name, Level level, String message) {

		if (name == null)
			name = "iw.test";
		if (level == null)
			level = Level.INFO;
		if (message == null)
			return;

		// Only TRACE, DEBUG, INFO, WARN and ERROR are written; any other level, such as OFF, logs
		// nothing. Identity comparison works because toLevel returns the shared Level constants.
		if (level == Level.TRACE)
			loggerContext.getLogger(name).trace(message);
		if (level == Level.DEBUG)
			loggerContext.getLogger(name).debug(message);
		if (level == Level.INFO)
			loggerContext.getLogger(name).info(message);
		if (level == Level.WARN)
			loggerContext.getLogger(name).warn(message);
		if (level == Level.ERROR)
			loggerContext.getLogger(name).error(message);
	}
	
	private static String[] listLogFiles() {
		File f = new File("logs");
		String[] files = f.list(new LogFileFilter());
		// kludge to order the file names
		for (int i = 0; i < files.length; i++) {
			// The current file is sorted as though it were named iwtest.log.9999, then renamed
			// back, so it takes the place of the highest rotation suffix in the reversed order.
			if (files[i].equals("iwtest.log")) {
				files[i] = "iwtest.log.9999";
				break;
			}
		}
		Arrays.sort(files, new ReverseStringComparator());
		for (int i = 0; i < files.length; i++) {
			if (files[i].equals("iwtest.log.9999")) {
				files[i] = "iwtest.log";
				break;
			}
		}
		return files;
	}
}
