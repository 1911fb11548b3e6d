package iw.test;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class 
	environment
{
	static
	{
		new environment();
	}

	
	/**
	Add an environment
	@param environment
	@sig-in-opt String environment
	@sig-out String $success
	@sig-out String $message
	*/ 
	public static final void add(IData environment) {
		IDataMap in = new IDataMap(environment);
		String env;
		if ((env = in.getAsNonEmptyString("environment")) != null) {
			// A new environment is stored with an empty alias list.
			config.setEnvironment(env, "");
			// return
			in.put("$success", "true");
			in.put("$message", String.format(logging.getMessage("en1"), env));
			// log
			logging.writeLog("iw.test.admin", Level.INFO, String.format(logging.getMessage("en1"), env));
		} else {
			// return
			in.put("$success", "false");
			in.put("$message", logging.getMessage("en2"));
		}
	}

	
	/**
	Add an alias to an environment
	@param environment
	@sig-in-opt String environment
	@sig-in-opt String alias
	@sig-out String $success
	@sig-out String $message
	*/ 
	public static final void addAlias(IData environment) {
		IDataMap in = new IDataMap(environment);

		String env = in.getAsNonEmptyString("environment");
		String alias = in.getAsNonEmptyString("alias");
		if (env == null || alias == null) {
			// return
			in.put("$success", "false");
			in.put("$message", logging.getMessage("en5"));
			return;
		}
		// Only the part before the first ':' is used as the alias, so "a:x" becomes "a".
		alias = alias.split(":")[0];

		// check that alias exists in ui.resource.aliases
		String aliases = config.getProperties().getProperty("ui.resource.aliases");
		// Entries in ui.resource.aliases are "name:value" pairs separated by ';'. The regex strips
		// each ":value", so "a:x;b:y" becomes "a;b" before the name lookup.
		if (! containsName(aliases.replaceAll(":[^;]*", ""), alias)) {
			// return
			in.put("$success", "false");
			in.put("$message", String.format(logging.getMessage("en8"), alias, env));
			return;
		}

		aliases = config.getEnvironment(env);
		logging.writeLog("iw.test.admin", Level.DEBUG, "[addAlias] env: " + env + "; alias: " + alias + "; envAliases: [" + aliases + "]");
		// An empty list takes the alias alone, so the stored list never starts with ';'.
		if (aliases == null || "".equals(aliases)) {
			config.setEnvironment(env, alias);
			// log
			logging.writeLog("iw.test.admin", Level.INFO, String.format(logging.getMessage("en4"), alias, env));
		} else if (! containsName(aliases, alias)) {
			// A duplicate is never appended, so "a;b" plus "b" stays "a;b". The call still reports
			// success below.
			config.setEnvironment(env, aliases + ";" + alias);
			// log
			logging.writeLog("iw.test.admin", Level.INFO, String.format(logging.getMessage("en4"), alias, env));
		}

		// return
		in.put("$success", "true");
		in.put("$message", String.format(logging.getMessage("en4"), alias, env));
	}

	
	/**
	Get an environment
	@param environment
	@sig-in-opt String environment
	@sig-out String[] aliases
	*/ 
	public static final void get(IData environment) throws ServiceException {
		IDataMap in = new IDataMap(environment);

		String env = in.getAsNonEmptyString("environment");
		String aliases;
		if (env != null) {
			// get alias names
			aliases = config.getProperties().getProperty("environment." + env);
			// A missing environment is an error, while a missing input only yields an empty array.
			if (aliases == null)
				throw new ServiceException("Environment '" + env + "' does not exist");
			// An environment added with no aliases holds "", which splits to one empty entry.
			in.put("aliases", aliases.split(";"));
		} else {
			in.put("aliases", new String[] {});
		}
	}

	
	/**
	List environments
	@param environment
	@sig-out IData[] environments
	@sig-out String environments.name
	@sig-out String[] environments.aliases
	*/ 
	public static final void list(IData environment) {
		IDataMap in = new IDataMap(environment);

		in.put("environments", listEnvironments());
	}

	
	/**
	Remove an environment
	@param environment
	@sig-in-opt String environment
	@sig-out String $success
	@sig-out String $message
	*/ 
	public static final void remove(IData environment) {
		IDataMap in = new IDataMap(environment);
		String env;
		if ((env = in.getAsNonEmptyString("environment")) != null) {
			config.removeEnvironment(env);
			// return
			in.put("$success", "true");
			in.put("$message", String.format(logging.getMessage("en3"), env));
			// log
			logging.writeLog("iw.test.admin", Level.INFO, String.format(logging.getMessage("en3"), env));
		} else {
			// return
			in.put("$success", "false");
			in.put("$message", logging.getMessage("en2"));
		}
	}

	
	/**
	Remove an alias from an environment
	@param environment
	@sig-in-opt String environment
	@sig-in-opt String alias
	@sig-out String $success
	@sig-out String $message
	*/ 
	public static final void removeAlias(IData environment) {
		IDataMap in = new IDataMap(environment);

		String env = in.getAsNonEmptyString("environment");
		String alias = in.getAsNonEmptyString("alias");
		if (env == null || alias == null) {
			// return
			in.put("$success", "false");
			in.put("$message", logging.getMessage("en7"));
			return;
		}
		alias = alias.split(":")[0];

		removeAliasFromEnvironment(env, alias);

		// return
		in.put("$success", "true");
		in.put("$message", String.format(logging.getMessage("en6"), alias, env));
	}

	
	private static IData[] listEnvironments() {
		List<IData> envlist = new ArrayList<IData>();

		String key;
		for (Iterator<String> iter = config.getProperties().stringPropertyNames().iterator(); iter.hasNext();) {
			key = iter.next();
			if (key.startsWith("environment.")) {
				IDataMap out = new IDataMap();
				// 12 is the length of "environment.", so "environment.dev" gives the name "dev".
				out.put("name", key.substring(12));
				out.put("aliases", config.getProperties().getProperty(key).split(";"));
				envlist.add(out.getIData());
			}
		}

		return envlist.toArray(new IData[envlist.size()]);
	}

	
	/**
	Removes an alias from every existing environment
	@param alias
	*/
	static void removeAliasFromAllEnvironments(String alias) {
		String key;
		// stringPropertyNames is not backed by the properties, so setEnvironment calls inside the
		// loop do not disturb the iteration.
		for (Iterator<String> iter = config.getProperties().stringPropertyNames().iterator(); iter.hasNext();) {
			key = iter.next();
			if (key.startsWith("environment.")) {
				removeAliasFromEnvironment(key.substring(12), alias);
			}
		}
	}

	
	// true if the ';'-separated list holds the name as a whole entry
	private static boolean containsName(String list, String name) {
		// Both sides are wrapped in ';' so an entry at either end still matches, while a part of a
		// longer name does not. For example, ";ab;c;" does not contain ";a;".
		return (";" + list + ";").contains(";" + name + ";");
	}

	
	private static void removeAliasFromEnvironment(String env, String alias) {
		String aliases = config.getEnvironment(env);
		if (aliases != null && containsName(aliases, alias)) {
			if (aliases.equals(alias)) {
				config.setEnvironment(env, "");
			} else if (aliases.startsWith(alias + ";")) {
				// This drops the alias and its trailing ';'. For example, "b;c" without "b"
				// becomes "c".
				config.setEnvironment(env, aliases.substring(alias.length() + 1));
			} else if (aliases.endsWith(";" + alias)) {
				// This drops the alias and its leading ';'. For example, "a;b" without "b" is cut
				// to length 3-2=1, leaving "a".
				config.setEnvironment(env, aliases.substring(0, aliases.length() - (alias.length() + 1)));
			} else {
				// This is the middle case. For "a;b;c" without "b", indexOf(";b;") is 1. The first
				// part is "a;" (it keeps its ';') and the second part starts at 1+1+2=4, giving
				// "c", so the result is "a;c".
				String firstPart = aliases.substring(0, aliases.indexOf(";" + alias + ";") + 1);
				String secondPart = aliases.substring(aliases.indexOf(";" + alias + ";") + alias.length() + 2);
				config.setEnvironment(env, firstPart + secondPart);
			}
			// log
			logging.writeLog("iw.test.admin", Level.INFO, String.format(logging.getMessage("en6"), alias, env));
		}
	}
}
