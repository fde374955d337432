package com.pelrotra.ionreporter.clients.irutorrentplugin;

import com.pelrotra.ionreporter.clients.irucore.WSStubConnections;

import org.apache.log4j.Logger;

public class PluginUtils {

    private static Logger logger = Logger.getLogger(PluginUtils.class);



    /**
     * Method is used to see if a sample name has already been used with this suffix
     * @param sampleName for which we want to generate a "next number" for a versioned sample
     */
    public static String getNextNonExistingSampleNameSuffix(String sampleName) throws Exception {
        String returnString = "";

        int maxSampleTryCount = 10000;

        String result;

        WSStubConnections wsconn = WSStubConnections.getInstance();

        boolean foundAGoodNumber = false;

        // Probes "_v1" through "_v10000" in order with one service call each, so a heavily used
        // name costs up to 10000 round trips.
        for (int i = 1; i <= maxSampleTryCount; i++) {
            String checkThisSampleName = sampleName + "_v" + Integer.toString(i);
            result = wsconn.sampleExists(checkThisSampleName);
            // Any reply other than "true", in any letter case, counts as a free name, so the first
            // such i wins; e.g. if "X_v1" and "X_v2" exist, the result is "3".
            if (!result.equalsIgnoreCase("true")) {
                foundAGoodNumber = true;
                returnString = Integer.toString(i);
                break;
            }
        }

        if (!foundAGoodNumber) { //if false.. it means we searched till the end and did not find a good number.
            String message = "   Too many(" + maxSampleTryCount +
                    ") samples by that name on the db \"" + sampleName + "\"  Search for the next definable sample name is getting slower.. Please change sample name. ";
            logger.info(message);
            throw new Exception(message);
        }
        // Returns only the number, not the full name.
        return returnString;
    }
}
