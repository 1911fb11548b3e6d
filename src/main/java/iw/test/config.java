/*
 * Keeps the agent's settings in one static Properties object, filled from config/iw-test.cnf when
 * the class initializes and topped up with defaults whenever getProperties is called. The pipeline
 * service get copies every setting into the pipeline. The pipeline service set validates and
 * stores the edited keys, rewrites the file, and then forwards the same pipeline to
 * iw.test.agent.config:set for the local server and, when distributed mode is on, for each
 * configured alias. The package-level helpers for update checks, environments and aliases each
 * change one or a few keys and then rewrite the whole file through save. load merges file contents
 * into the existing object instead of replacing it.
 */
package iw.test;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.data.IData;

import iw.test.util.pub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

public final class config {
	// this holds all of the configuration settings
	private static Properties settings;
	
	static {
		new config();
		// settings must exist before load runs, because load and applyDefaults both write into it.
		settings = new Properties();
		load();
	}
	
	/**
	 * Keys are copied under their own names, so the output includes defaults that getProperties
	 * added even if the file never held them.
	 */
	public final static void get(IData specPipe) {
		// create a IDataMap view that provides a more friendly interface to the pipeline data
		IDataMap pipeMap = new IDataMap(specPipe);
		
		// get the configuration settings
		Properties p = getProperties();
		
		// add all of the settings to the output pipeline
		Enumeration propNames = p.keys();
		while ( propNames.hasMoreElements() ) {
			String key = (String) propNames.nextElement();
			pipeMap.put(key, p.getProperty(key));
		}
		return;
	}

	// set specific properties in iw-test.cnf
	public final static void set(IData specPipe) {
		// make sure that the configuration has been loaded
		if ( settings.size() == 0 ) {
			// This runs only when nothing has been loaded, for example when the file exists but is
			// empty; otherwise the edits apply on top of the values already in memory.
			load();
		}
		
		// get the values of the service's input pipeline
		IDataMap pipeMap = new IDataMap(specPipe);
        // The three keys read with a "" fallback can be saved as empty strings; the other inputs
        // come back null when absent or empty, and null is treated as invalid below.
        String testPkgSuff = pipeMap.getAsNonEmptyString( "generate.test.package.suffix", "" );
        String testPkgFolder = pipeMap.getAsNonEmptyString("generate.test.package.folder");
        String testServiceSuffix = pipeMap.getAsNonEmptyString( "generate.test.suite.service.suffix", "" );
        String testServiceInfix = pipeMap.getAsNonEmptyString( "generate.test.suite.service.infix", "" );
		String storage = pipeMap.getAsNonEmptyString("record.storage.location");
		String serviceSignature = pipeMap.getAsNonEmptyString("record.services.use.service.signature");
		String stubSignature = pipeMap.getAsNonEmptyString("record.stubs.use.service.signature");
		String sampleInterval = pipeMap.getAsNonEmptyString("record.sample.interval.ms");
        String expandAssertions = pipeMap.getAsNonEmptyString("execute.expand.file.assertions");
        String ignoreDatatype = pipeMap.getAsNonEmptyString("assertion.datatype.ignore");
        String distributedEnabled = pipeMap.getAsNonEmptyString("ui.distributed.enabled");
        String checkUpdatesEnabled = pipeMap.getAsNonEmptyString("ui.update.check.enabled");
		String logLevel = pipeMap.getAsNonEmptyString("logger.level");
		String expiresDays = pipeMap.getAsNonEmptyString("logger.retention.days");

		// Failures are accumulated rather than returned early, so the caller sees every problem at
		// once, and keys that did validate are still stored and saved.
		boolean valid = true;
    	StringBuffer message = new StringBuffer();
		// validate and propagate the changes
    	if ( testServiceInfix.equals("") && testServiceSuffix.equals("") ) {
    		// At least one of infix and suffix must be non-empty; when both are empty, neither
    		// stored value is changed.
    		valid = false;
    		// A newline is added only between messages, so the text never starts with a separator.
    		if ( message.length() > 0 ) message.append("\n");
    		message.append(String.format(logging.getMessage("co5"), "generate.test.suite.service.infix", "generate.test.suite.service.suffix"));
    	} else {
        	config.settings.put("generate.test.suite.service.infix", testServiceInfix);
        	config.settings.put("generate.test.suite.service.suffix", testServiceSuffix);
    	}

        // The package suffix is stored without validation, so an empty suffix is accepted.
        config.settings.put("generate.test.package.suffix", testPkgSuff);

        if ( testPkgFolder != null ) {
        	config.settings.put("generate.test.package.folder", testPkgFolder);
        } else {
    		valid = false;
    		if ( message.length() > 0 ) message.append("\n");
    		message.append(String.format(logging.getMessage("co6"), "generate.test.package.folder"));
        }
		
		if ( storage != null ) {
			config.settings.put("record.storage.location", storage);
		} else {
    		valid = false;
    		if ( message.length() > 0 ) message.append("\n");
    		message.append(String.format(logging.getMessage("co6"), "record.storage.location"));
		}
		
		// Flags accept only the exact lowercase strings "true" or "false"; "TRUE" or "yes" is
		// rejected and the previous value is kept.
		if ( ( serviceSignature != null ) && ( "true".equals(serviceSignature) || "false".equals(serviceSignature) ) ) {
			config.settings.put("record.services.use.service.signature", serviceSignature);
		} else {
    		valid = false;
    		if ( message.length() > 0 ) message.append("\n");
    		message.append(String.format(logging.getMessage("co7"), "record.services.use.service.signature"));
		}

		if ( ( stubSignature != null ) && ( "true".equals(stubSignature) || "false".equals(stubSignature) ) ) {
			config.settings.put("record.stubs.use.service.signature", stubSignature);
		} else {
    		valid = false;
    		if ( message.length() > 0 ) message.append("\n");
    		message.append(String.format(logging.getMessage("co7"), "record.stubs.use.service.signature"));
		}

		if ( ( expandAssertions != null ) && ( "true".equals(expandAssertions) || "false".equals(expandAssertions) ) ) {
			config.settings.put("execute.expand.file.assertions", expandAssertions);
		} else {
    		valid = false;
    		if ( message.length() > 0 ) message.append("\n");
    		message.append(String.format(logging.getMessage("co7"), "execute.expand.file.assertions"));
		}

		if ( ( ignoreDatatype != null ) && ( "true".equals(ignoreDatatype) || "false".equals(ignoreDatatype) ) ) {
			config.settings.put("assertion.datatype.ignore", ignoreDatatype);
		} else {
    		valid = false;
    		if ( message.length() > 0 ) message.append("\n");
    		message.append(String.format(logging.getMessage("co7"), "assertion.datatype.ignore"));
		}

		if ( ( distributedEnabled != null ) && ( "true".equals(distributedEnabled) || "false".equals(distributedEnabled) ) ) {
			config.settings.put("ui.distributed.enabled", distributedEnabled);
		} else {
    		valid = false;
    		if ( message.length() > 0 ) message.append("\n");
    		message.append(String.format(logging.getMessage("co7"), "ui.distributed.enabled"));
		}

		if ( ( checkUpdatesEnabled != null ) && ( "true".equals(checkUpdatesEnabled) || "false".equals(checkUpdatesEnabled) ) ) {
			// only reschedule the update check if the setting has changed
			if ( !checkUpdatesEnabled.equals(config.settings.getProperty("ui.update.check.enabled")) ) {
				// Rescheduling happens only on a change: submitting "false" while "false" is
				// stored neither stores anything nor calls admin.scheduleUpdateCheck.
				config.settings.put("ui.update.check.enabled", checkUpdatesEnabled);
				admin.scheduleUpdateCheck();
			}
		} else {
    		valid = false;
    		if ( message.length() > 0 ) message.append("\n");
    		message.append(String.format(logging.getMessage("co7"), "ui.update.check.enabled"));
		}

		if ( ( sampleInterval != null ) ) {
			try {
				// Non-numeric input or a value outside int range throws NumberFormatException and
				// is reported with co9, a negative value is reported with co8, and zero is
				// accepted. The raw input string is stored, so "0500" is saved as "0500".
				Integer sampleInt = Integer.parseInt(sampleInterval);
				if ( sampleInt.intValue() >= 0 ) {
					config.settings.put("record.sample.interval.ms", sampleInterval);
				} else {
		    		valid = false;
		    		if ( message.length() > 0 ) message.append("\n");
		    		message.append(String.format(logging.getMessage("co8"), "record.sample.interval.ms"));
				}
			} catch (NumberFormatException e) {
	    		valid = false;
	    		if ( message.length() > 0 ) message.append("\n");
	    		message.append(String.format(logging.getMessage("co9"), "record.sample.interval.ms"));
			}
		} else {
    		// A missing interval gets the same message as an unparsable one.
    		valid = false;
    		if ( message.length() > 0 ) message.append("\n");
    		message.append(String.format(logging.getMessage("co9"), "record.sample.interval.ms"));
		}
		
		// The log level never fails validation: Level.toLevel falls back to INFO for null or
		// unknown names, so "verbose" becomes "info". The normalized lowercase name is put back
		// into the pipeline so the agent calls below receive it.
		Level level = Level.toLevel(logLevel, Level.toLevel("info"));
		logLevel = level.toString().toLowerCase();
		pipeMap.put("logger.level", logLevel);
    	config.settings.put("logger.level", logLevel);
    	// The confirmation is logged only when logging.applyLevel returns true.
    	if (logging.applyLevel(logLevel)) {
			logging.writeLog("iw.test.config", Level.INFO, String.format(logging.getMessage("m12"), logLevel));
    	}
		
		// Retention days follow the same rules as the sample interval: digits only, not negative,
		// and zero allowed.
		if ( expiresDays != null ) {
			try {
				Integer expirationDays = Integer.parseInt(expiresDays);
				if ( expirationDays.intValue() >= 0 ) {
					config.settings.put("logger.retention.days", expiresDays);
				} else {
		    		valid = false;
		    		if ( message.length() > 0 ) message.append("\n");
		    		message.append(String.format(logging.getMessage("co8"), "logger.retention.days"));
				}
			} catch (NumberFormatException e) {
	    		valid = false;
	    		if ( message.length() > 0 ) message.append("\n");
	    		message.append(String.format(logging.getMessage("co9"), "logger.retention.days"));
			}
		} else {
    		valid = false;
    		if ( message.length() > 0 ) message.append("\n");
    		message.append(String.format(logging.getMessage("co9"), "logger.retention.days"));
		}
		
		// The file is written even when some fields were invalid, which persists the valid ones; a
		// failed write adds co15.
		if (!save()) {
			valid = false;
			if ( message.length() > 0 ) message.append("\n");
			message.append(logging.getMessage("co15"));
		}
		
		// co10 is used only when no error was collected, so a successful local update always
		// reports some text.
		if (message.length() == 0) {
			message.append(logging.getMessage("co10"));
		}
		// update each server's iw-test.cnf file
		
		// count the local server always
		String servers = "(local)";
		
		// if distributed mode is enabled, also count the aliases
		if (config.getProperties().getProperty("ui.distributed.enabled").equals("true")) {
			// With aliases "dev:qa;prod:live", servers becomes "(local);dev:qa;prod:live". If the
			// alias list is empty, "(local);" splits to just "(local)" because String.split drops
			// trailing empty strings. The regex also splits on commas and whitespace.
			servers += ";" + config.settings.getProperty("ui.resource.aliases");
		}
		
		String[] aliases = servers.split(";|,|\\s+");
		
		for (String alias : aliases) {
			// Only the part before the colon is used as the target, so "dev:qa" targets "dev".
			String server = alias.split(":")[0];
			
			// point at the requested server in the IDataMap
			pipeMap.put("$alias", server );
			// attempt to update the server
			pub.invokeService("iw.test.agent.config:set", specPipe);
			
			// if the invocation was not successful then record the failure
			if ( !"true".equals( pipeMap.getAsNonEmptyString("$success") ) ) {
				// The agent service reports back through $success and $message in the shared
				// pipeline. A failure marks the whole call invalid but does not stop the loop, so
				// later servers are still updated.
				valid = false;
				message.append('\n');
				message.append(String.format(logging.getMessage("co11"), server, pipeMap.getAsNonEmptyString("$message")));
				logging.writeLog("iw.test.config", Level.ERROR, String.format(logging.getMessage("co11"), server, pipeMap.getAsNonEmptyString("$message")));
			} else {
				// write a log message if the server was successfully updated
				if ( ( server == null ) || server.equals("") || server.equals("(local)") ) {
					// The local server is logged with co12; remote servers are logged with co13
					// and their name.
					logging.writeLog("iw.test.config", Level.INFO, logging.getMessage("co12"));
				} else {
					logging.writeLog("iw.test.config", Level.INFO, String.format(logging.getMessage("co13"), server));
				}
			}
			// $alias is removed after each call so the pipeline returned to the caller does not
			// carry the last target.
			pipeMap.remove("$alias");
		}

		// These are set last and overwrite whatever $success and $message the final agent
		// invocation left in the pipeline.
		pipeMap.put("$success", valid ? "true" : "false" );
		pipeMap.put("$message", message.toString() );
		return;
	}
	// save the result of the latest update check
	static void saveLatestCheck(String version, String url, String date) {
		// The result of save is ignored here, so a failed write is only logged.
		settings.put( "latest.version", version );
		settings.put( "latest.url", url );
		settings.put( "latest.check-date", date );
		save();
	}
	// store the setting for an environment
	static void setEnvironment(String env, String host) {
		// Environment keys are prefixed, so env "qa" is stored as "environment.qa"; getEnvironment
		// returns null when the key is absent.
		settings.put("environment." + env, host);
		save();
	}
	// remove the setting for an environment
	static void removeEnvironment(String env) {
		settings.remove("environment." + env);
		save();
	}
	// look up the setting for an environment
	static String getEnvironment(String env) {
		return settings.getProperty("environment." + env);
	}
	
	static void setAliases(String aliases) {
		// The whole alias list is replaced by the ';'-joined string the caller builds.
		settings.put( "ui.resource.aliases", aliases );
		save();
	}

	// write the configuration file
	private static boolean save() {
		OutputStream os = null;
		try{
			// The relative path resolves against the process working directory, and
			// FileOutputStream truncates the existing file. The second argument to store is only a
			// header comment; store(OutputStream) writes ISO 8859-1 with Unicode escapes.
			os = new FileOutputStream("config/iw-test.cnf");
			settings.store(os, "utf-8");
			os.close();
			// After a successful write, every stored key and value is logged at DEBUG.
			Iterator propNames = settings.stringPropertyNames().iterator();
			while ( propNames.hasNext() ) {
				String propName = (String) propNames.next();
				logging.writeLog("iw.test.config", Level.DEBUG, String.format(logging.getMessage("co2"), propName, settings.getProperty(propName)));
			}
			logging.writeLog("iw.test.config", Level.INFO, logging.getMessage("co3"));
			return true;
		} catch ( Exception e ) {
			// The exception is logged with at most five stack frames: the loop logs index 4 and
			// then breaks.
			logging.writeLog("iw.test.config", Level.ERROR, "Could not save config: " + e.getClass().getName() + ": " + e.getMessage());
			StackTraceElement[] stackTrace = e.getStackTrace();
			for (int j = 0; j < stackTrace.length; j++) {
				logging.writeLog("iw.test.config", Level.ERROR, stackTrace[j].toString());
				if ( j > 3 ) break;
			}
		} finally {
			try {
				// The close in finally covers the exception path; after a normal close, calling
				// close again has no effect.
				if ( os != null ) os.close();
			} catch (IOException e) {
				// Intentionally do nothing!
			}
		}
		// This is reached only after the catch block has logged a failure.
		return false;
	}

	public static Properties getProperties() {
		// Defaults are applied on every call, so callers always see all fifteen default keys. The
		// live shared object is returned, so a caller's changes alter the settings in memory.
		if ( settings.size() == 0 ) {
			load();
		}
		applyDefaults();
		return settings;
	}
	
	private static void load() {
		File configFile = new File("config/iw-test.cnf");
		// When the file is missing, only defaults are used, and nothing is written until a later
		// save.
		if ( configFile.exists() ) {
	    	Properties p = new Properties();
	    	InputStream is = null;
	    	try {
	    		is = new FileInputStream(configFile);
	    		// Loading into a temporary object means a read or parse failure leaves settings
	    		// untouched. Copying key by key keeps any in-memory keys that the file lacks.
	    		p.load(is);
	    		is.close();
	    		Iterator propNames = p.stringPropertyNames().iterator();
	    		while ( propNames.hasNext() ) {
	    			String propName = (String) propNames.next();
	    			config.settings.put(propName, p.getProperty(propName));
	    		}
	    		logging.writeLog("iw.test.config", Level.DEBUG, logging.getMessage("co4"));
	    	} catch (Exception e) {
	    		logging.writeLog("iw.test.config", Level.ERROR, String.format(logging.getMessage("co14"), e.getMessage()));
	    		// After a failed read, defaults fill only the keys that are missing.
	    		applyDefaults();
				logging.writeLog("iw.test.config", Level.INFO, logging.getMessage("co1"));
			} finally {
	    		try {
					if ( is != null ) is.close();
				} catch (IOException e) {
		    		// close quietly
				}
	    	}
		} else {
			applyDefaults();
			logging.writeLog("iw.test.config", Level.INFO, String.format(logging.getMessage("co1")));
		}
	}
	
	// called if the configuration cannot be loaded or if a value is missing
	private static void applyDefaults() {
		// A default is added only for an absent key and never overrides a stored value, so an
		// explicit empty value such as an empty alias list survives. Defaults reach the file only
		// on the next save.
		if ( !settings.containsKey("generate.test.package.suffix") ) settings.put("generate.test.package.suffix", "_Test" );
		if ( !settings.containsKey("generate.test.package.folder") ) settings.put("generate.test.package.folder", "testfiles" );
		if ( !settings.containsKey("generate.test.suite.service.suffix") ) settings.put("generate.test.suite.service.suffix", "_ts" );
		if ( !settings.containsKey("generate.test.suite.service.infix") ) settings.put("generate.test.suite.service.infix", "_test" );
		if ( !settings.containsKey("record.storage.location") ) settings.put("record.storage.location", "pipeline");
		if ( !settings.containsKey("record.services.use.service.signature") ) settings.put("record.services.use.service.signature", "true");
		if ( !settings.containsKey("record.stubs.use.service.signature") ) settings.put("record.stubs.use.service.signature", "true");
		if ( !settings.containsKey("record.sample.interval.ms") ) settings.put("record.sample.interval.ms", "2000");
        if ( !settings.containsKey("execute.expand.file.assertions") ) settings.put("execute.expand.file.assertions", "true");
        if ( !settings.containsKey("assertion.datatype.ignore") ) settings.put("assertion.datatype.ignore", "false");
        if ( !settings.containsKey("ui.resource.aliases") ) settings.put("ui.resource.aliases", "");
        if ( !settings.containsKey("ui.distributed.enabled") ) settings.put("ui.distributed.enabled", "false");
        if ( !settings.containsKey("ui.update.check.enabled") ) settings.put("ui.update.check.enabled", "false");
        if ( !settings.containsKey("logger.level") ) settings.put("logger.level", "info");
        if ( !settings.containsKey("logger.retention.days") ) settings.put("logger.retention.days", "30");
	}
}
