package iw.test;

import ch.qos.logback.classic.Level;

import com.softwareag.util.IDataMap;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class alias {
	static {
		new alias();
	}

	public static final void add(IData pipeline) {
        IDataMap pipeMap = new IDataMap(pipeline);
        
        String alias = null;
        // A missing alias stops here: $success is "false" and nothing is saved.
        if ( null == ( alias = pipeMap.getAsNonEmptyString("alias") ) ) {
    		pipeMap.put("$success", "false");
    		pipeMap.put("$message", String.format(logging.getMessage("al4")));
    		logging.writeLog("iw.test.admin", Level.ERROR, String.format(logging.getMessage("al4")));
        	return;
        }
        
        // don't save if it's not actually an alias
        String[] split = null;
		try {
			// For "srv:x", aliasServer is "srv" and aliasName is "x"; for "srv", aliasName is
			// null.
			split = alias.split(":");
			String aliasServer = split[0];
			String aliasName = split.length > 1 ? split[1] : null;  // in case the alias doesn't follow the server:alias convention
			// Only servers listed by wm.server.remote:getServerAliases are accepted; any other
			// server reports al2 and saves nothing.
			if ( isServerAlias(aliasServer) ) {
	    		// fetch the latest list of aliases not including the one we're adding
	    		String aliasesString = config.getProperties().getProperty("ui.resource.aliases");
	    		// getProperties fills in "" when the key is absent, so this is never null;
	    		// splitting "" gives one empty entry, which the length check below skips.
	    		String[] aliases = aliasesString.split(";");
	    		
	    		// convert it to a set so we don't accidentally save the same alias twice
	    		Set aliasSet = new HashSet();
	    		// The full "srv:x" is stored when a name is given, otherwise just "srv".
	    		if ( aliasName != null ) {                            // in case we're only given the server name as an alias
	    			aliasSet.add(alias);
	    		} else {
	    	    	aliasSet.add(aliasServer);
	    		}
	    		// This keeps at most one entry per server, so adding a server again replaces its
	    		// entry rather than duplicating it.
	    		for (String existingAlias : aliases ) {
	    			if ( existingAlias.length() > 0 )
	    				if ( !existingAlias.split(":")[0].equals( aliasServer ) ) { // skip any previous alias with the same server
		    				aliasSet.add(existingAlias);
	    				}
	    		}
				// HashSet order is not kept, so the saved entries may come back in a different
				// order.
				saveAliases(aliasSet);
				pipeMap.put("$success", "true");
				pipeMap.put("$message", String.format(logging.getMessage("al1"), aliasServer));
				logging.writeLog("iw.test.admin", Level.INFO, String.format(logging.getMessage("al1"), aliasServer));
	    		return;
			} else {
	    		pipeMap.put("$success", "false");
	    		pipeMap.put("$message", String.format(logging.getMessage("al2"), aliasServer));
				logging.writeLog("iw.test.admin", Level.ERROR, String.format(logging.getMessage("al2"), aliasServer));
				return;
			}
		} catch (Exception e) {
    		pipeMap.put("$success", "false");
    		pipeMap.put("$message", String.format(logging.getMessage("al3"), e.getMessage()));
			logging.writeLog("iw.test.admin", Level.ERROR, String.format(logging.getMessage("al3"), e.getMessage()));
			return;
		}
	}
	
	// For a given legacy alias, return the server's matching remote-this-alias. If the alias does not
	// match or not specified or not found in the list of aliases then we just return the empty string.
	public static final void getRemoteThisAlias(IData pipeline) {
    	IDataMap pipeMap = new IDataMap(pipeline);
    	
    	String result = "";
    	// get the legacy alias from the pipeline
    	String alias = pipeMap.getAsNonEmptyString("alias");
    	if ( null != alias ) {
	    	// look through the list of aliases
    		for ( String candidate : getAliases() ) {
    			// when we find a result that matches this server's alias
    			String[] split = candidate.split(":");
    			// Entries without a name part ("srv") or with extra colons ("a:b:c") never match.
    			if ( (split.length == 2) && (split[0].equals(alias)) ) {
    				// save the matching remote-this-alias
    				result = split[1];
    				break;
    			}
    		}
    	}
		
		// Always set, to the empty string when there is no alias or no match.
		pipeMap.put( "remote-this-alias", result );
		return;
	}

	// list aliases defined in the configuration file
	public static final void list(IData pipeline) {
    	IDataMap pipeMap = new IDataMap(pipeline);
    	pipeMap.put("aliases", alias.getAliases() );
	}

	public static final void remove(IData pipeline) {
        IDataMap pipeMap = new IDataMap(pipeline);
        
        String alias = pipeMap.getAsNonEmptyString("alias");
        
        if ( null != alias ) {
            String[] split = alias.split(":");
            String aliasServer = split[0];
            
            // fetch the latest list of aliases not including the one we're removing
            String aliasesString = config.getProperties().getProperty("ui.resource.aliases");
            String[] aliases = aliasesString.split(";");
            
            // convert it to a set so we don't accidentally save the same alias twice
            Set aliasSet = new HashSet();
            for (String existingAlias : aliases ) {
            	// Drops every entry for this server, with or without a name part.
            	if ( !existingAlias.split(":")[0].equals( aliasServer ) ) { // skip any previous alias with the same server
            		aliasSet.add(existingAlias);
            	}
            }
            
            try {
            	// Environments are cleaned first; if that throws, the alias list is left as it was
            	// and nothing is logged.
            	environment.removeAliasFromAllEnvironments(aliasServer);
				saveAliases(aliasSet);
	    		pipeMap.put("$success", "true");
	    		String message = String.format(logging.getMessage("al5"), aliasServer);
	    		pipeMap.put("$message", message);
				logging.writeLog("iw.test.admin", Level.INFO, message);
            } catch ( ServiceException e ) {
	    		pipeMap.put("$success", "false");
	    		pipeMap.put("$message", String.format(logging.getMessage("al6"), aliasServer, e.getMessage()));
	    		return;
            }
        } else {
    		pipeMap.put("$success", "false");
    		pipeMap.put("$message", String.format(logging.getMessage("al7")));
        }
	}
	
	private static boolean isServerAlias(String aliasServer) throws Exception {
		IData input = IDataFactory.create();
		IData output = Service.doInvoke(NSName.create("wm.server.remote:getServerAliases"), input);
		IDataMap outMap = new IDataMap(output);
		
		boolean result = false;
		// Scans the whole list; true if any entry equals aliasServer exactly.
		for ( String alias : outMap.getAsStringArray("servers") ) {
			if ( alias.equals(aliasServer) ) result = true;
		}
		return result;
	}
	
	// static accessor for the current list of aliases
	public static String[] getAliases() {
		ArrayList aliasList = new ArrayList();
		PackageManager.getPackage("IwTestAgent");
		// An absent or empty property yields an empty array rather than one empty entry.
		if ( null != config.getProperties().getProperty("ui.resource.aliases") && config.getProperties().getProperty("ui.resource.aliases").length() > 0 ) {
			for ( String alias : config.getProperties().getProperty("ui.resource.aliases").split(";") ) {
				aliasList.add(alias);
			}
		}
		String[] aliases = new String[aliasList.size()];
		return (String[]) aliasList.toArray(aliases);
	}
	
	private static void saveAliases(Set aliasSet) {
    	StringBuffer aliasBuffer = new StringBuffer();
    	for ( Object alias : aliasSet ) {
    		aliasBuffer.append(alias);
    		aliasBuffer.append(";");
    	}
    	// take off the last delimiter
    	if ( aliasSet.size() > 0 ) {
    		// Drops the trailing ";", so {"a:x","b"} saves as "a:x;b" in set order; an empty set
    		// saves "".
    		aliasBuffer.deleteCharAt(aliasBuffer.length() - 1);
    	}
    	
    	config.setAliases(aliasBuffer.toString());
	}
}
