/*
 * Resolves the folder that holds a dependency plugin's results, and tells whether the process runs
 * on a Valkyrie-based TS by checking an environment variable. getIncrementalPluginResultsDir tries
 * three sources in order: an explicit non-empty "pluginresult_path" in the depends map, then the
 * highest-numbered "<name>_out.N" folder under the output path, then a plain "<name>_out" folder.
 * If none of these applies, it falls back to the plain path anyway.
 */
package com.pelrotra.ionreporter.clients.irutorrentplugin;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginUtils 
{

	private static Logger logger = LoggerFactory.getLogger(PluginUtils.class);


    public static final String PLUGIN_OUTPUT_FOLDER_TS = "plugin_out";
    public static final String PLUGIN_OUTPUT_FOLDER_VALKYRIE = "plugins";


    /*
    * This method determines the directory name to pick for reading plugin results of a dependant plugin.
    * If TS has overridden the directory in the start plugin json, that one is used; otherwise
    * if previous plugin results exist, the one with the highest revision number is picked, else a default
    * plugin result folder is picked.
    */
    public static String getIncrementalPluginResultsDir(Map<String, Object> dependsJsonMap, String pluginOutPath, String dependantPluginName)
    {
		// Default result; nothing checks that this folder exists before it is returned.
		String returnString = pluginOutPath + File.separator + dependantPluginName + "_out";

		//depends directory is present in the startPlugin.json
		if (dependsJsonMap.containsKey(dependantPluginName)) 
		{
			// The depends entry must itself be a map, because this cast is unchecked.
			Map<String, Object> pluginResultDetails = (Map<String, Object>) dependsJsonMap.get(dependantPluginName);
			//specifically check for presence of plugin result
			if (pluginResultDetails.containsKey("pluginresult_path")) 
			{
				Object pluginResultValue = pluginResultDetails.get("pluginresult_path");
				String pluginResultPath = pluginResultValue != null ? pluginResultValue.toString() : null;
				if (pluginResultPath != null && !pluginResultPath.isEmpty()) 
				{
					logger.info(dependantPluginName + " directory is from [startplugin.json][depends][" + dependantPluginName + "]");
					return pluginResultPath;
				}
			}
		}
		
		File pluginOutDir = new File(pluginOutPath);
		// list() returns null when the path is not a readable directory; that case is treated as
		// an empty listing, so the method ends at the default path.
		String[] pluginResultsNames = pluginOutDir.list();
		if (pluginResultsNames == null)
		{
			pluginResultsNames = new String[0];
		}
		
		boolean foundAtleastOneDottedPluginResult = false;
		boolean foundAtleastOneNonDottedPluginResult = false;
		int highestDottedCount = 0;
		String highestDottedString = "";
		
		
		for (String pluginResultName : pluginResultsNames) 
		{
			if (pluginResultName.startsWith(dependantPluginName + "_out.")) 
			{							
				// The startsWith test matches the prefix literally, so for name "cov", "cov_out.3"
				// splits into ["", "3"] and index 1 holds the revision.
				String[] patterns = pluginResultName.split(dependantPluginName + "_out.");
				
				String dottedNumberPart = "";
				if (patterns.length > 1) 
				{
					dottedNumberPart = patterns[1];
								
					// A suffix that is not an integer, such as "cov_out.bak", throws
					// NumberFormatException and ends the whole call.
					int dottedNumber = Integer.parseInt(dottedNumberPart);
					
					// Revisions compare numerically, so with "cov_out.2" and "cov_out.10" present,
					// 10 wins.
					if (dottedNumber > highestDottedCount)
					{
						highestDottedCount = dottedNumber;
						highestDottedString = dottedNumberPart;
					}
					foundAtleastOneDottedPluginResult = true;
				}
			}
			else if (pluginResultName.startsWith(dependantPluginName + "_out")) 
			{
				foundAtleastOneNonDottedPluginResult = true;
			}
		}

		// Numbered folders take precedence over a plain one.
		if (foundAtleastOneDottedPluginResult) 
		{
			logger.info(dependantPluginName + " directory is the highest plugin result of the available plugin results. " + "plugin_out/" +  dependantPluginName + "_out." + highestDottedString);
			return pluginOutPath + File.separator + dependantPluginName + "_out." + highestDottedString;
		}
		else
		{
			if (foundAtleastOneNonDottedPluginResult) 
			{
				logger.info(dependantPluginName + " directory is the only existing plugin_out/" + dependantPluginName + "_out");
				return pluginOutPath + File.separator + dependantPluginName + "_out";
			}
			else
			{
				logger.info(dependantPluginName + " directory is from plugin_out default");
				return returnString;
			}
		}
    	
    }




    /**
     * Returns true only when CHIP_LEVEL_ANALYSIS_PATH is set and non-empty; the variable's value
     * is not used otherwise.
     */
    public static boolean isValkyrieBasedTS(){
    	
    	boolean isValkyrieBasedTS = false;
    	
    	String s = System.getenv("CHIP_LEVEL_ANALYSIS_PATH");
    	if(s!=null && (!s.isEmpty())){
    		isValkyrieBasedTS = true;
    	}
    	
    	return isValkyrieBasedTS;
    }

}
