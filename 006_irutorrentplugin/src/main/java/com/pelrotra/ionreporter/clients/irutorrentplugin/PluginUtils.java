/*
 * Two static helpers for a plugin that do not depend on each other. One asks the shared
 * web-service connection which versioned sample name is still free. The other picks a dependent
 * plugin's results directory: first a path from the parsed depends map, then the highest-numbered
 * directory found on disk, then a default.
 */
package com.pelrotra.ionreporter.clients.irutorrentplugin;

import com.pelrotra.ionreporter.clients.irucore.WSStubConnections;

import java.io.File;
import java.util.Map;

import org.apache.log4j.Logger;

public class PluginUtils {
	private static Logger logger = Logger.getLogger(PluginUtils.class);

	/**
	 * Tries sampleName_v1, _v2, and so on up to 10000, and returns only the number of the first
	 * free name; e.g. if _v1 and _v2 exist it returns "3". Each taken name adds a half-second
	 * pause before the next lookup, and using up all tries throws.
	 */
	public static String getNextNonExistingSampleNameSuffix(String sampleName) throws Exception {
		String returnString = "";
		int maxSampleTryCount = 10000;
		WSStubConnections wsconn = WSStubConnections.getInstance();
		boolean foundAGoodNumber = false;
		for (int i = 1; i <= maxSampleTryCount; i++) {
			String checkThisSampleName = sampleName + "_v" + Integer.toString(i);
			String result = wsconn.sampleExists(checkThisSampleName);
			// Any answer other than "true" (in any case) counts as free, including "false" or
			// other text.
			if (!result.equalsIgnoreCase("true")) {//no sample by that name exists
				foundAGoodNumber = true;
				returnString = Integer.toString(i);
				break;
			}
			Thread.sleep(500);//pause between lookups
		}
		if (!foundAGoodNumber) {
			String message = "   Too many(" + maxSampleTryCount + ") samples by that name on the db \"" + sampleName + "\"  Search for the next definable sample name is getting slower.. Please change sample name. ";
			logger.info(message);
			throw new Exception(message);
		}
		return returnString;
	}

	public static String getIncrementalPluginResultsDir(Map<String, Object> dependsJsonMap, String pluginOutPath, String dependantPluginName) {
		//this returns a pluginresult dir name for the dependant plugin provided
		String returnString = pluginOutPath + File.separator + dependantPluginName + "_out";
		if (dependsJsonMap.containsKey(dependantPluginName)) {
			// The depends entry is cast unchecked, so a value that is not a map throws
			// ClassCastException.
			Map<String, Object> pluginResultDetails = (Map<String, Object>) dependsJsonMap.get(dependantPluginName);
			if (pluginResultDetails.containsKey("pluginresult_path")) {
				Object pluginResultPathValue = pluginResultDetails.get("pluginresult_path");
				String pluginResultPath= pluginResultPathValue == null ? null : pluginResultPathValue.toString();
				// A null or empty path falls through to the directory scan.
				if (pluginResultPath != null && !pluginResultPath.isEmpty()) {
					logger.info(dependantPluginName + " directory is from [startplugin.json][depends][" + dependantPluginName + "]");
					return pluginResultPath;
				}
			}
		}
		File pluginOutDir = new File(pluginOutPath);
		String[] pluginResultsNames = pluginOutDir.list();
		// list() gives null when the path is missing or is not a directory; treating that as empty
		// leads to the default path.
		if (pluginResultsNames == null) {
			pluginResultsNames = new String[0];
		}
		boolean foundAtleastOneDottedPluginResult = false;
		boolean foundAtleastOneNonDottedPluginResult = false;

		int highestDottedCount = 0;
		String highestDottedString = "";
		
		for (String pluginResultName : pluginResultsNames) {
			if (pluginResultName.startsWith(dependantPluginName + "_out.")) {
				String[] parts = pluginResultName.split(dependantPluginName + "_out.");
				String dottedNumberPart = "";
				if(parts.length > 1){
					dottedNumberPart = parts[1];
					// The text after "name_out." must parse as an int; e.g. "vc_out.12" gives 12,
					// while "vc_out.x" throws NumberFormatException.
					int dottedNumber = Integer.parseInt(dottedNumberPart);
					if(dottedNumber > highestDottedCount){
						highestDottedCount = dottedNumber;
						// The original text is kept, so "vc_out.007" is returned with its zeros.
						highestDottedString = dottedNumberPart;
					}
					foundAtleastOneDottedPluginResult = true;
				}
				
			} else if (pluginResultName.startsWith(dependantPluginName + "_out")) {
				foundAtleastOneNonDottedPluginResult = true;
			}

		}
		// Numbered directories take precedence over the plain one.
		if(foundAtleastOneDottedPluginResult){
			logger.info(dependantPluginName + " directory is the highest plugin result of the available plugin results. plugin_out/" 
				+ dependantPluginName + "_out." + highestDottedString);
			return pluginOutPath + File.separator + dependantPluginName + "_out." + highestDottedString;
		}
		if(foundAtleastOneNonDottedPluginResult){
			logger.info(dependantPluginName + " directory is the only existing plugin_out/" 
					+ dependantPluginName + "_out");
			return pluginOutPath + File.separator + dependantPluginName + "_out";
		}
		logger.info(dependantPluginName + " directory is from plugin_out " + "default");
		// No match on disk, so the unverified pluginOutPath/name_out is returned.
		return returnString;
	}
}
