/*
 * Finds the results folder of a plugin this one depends on, tells whether the run is
 * Valkyrie-based from an environment variable, and converts a CRAM file to BAM by running samtools
 * in a docker container. convertCRAMtoBam builds one quoted shell string and hands it to
 * executeShellCommand, which runs it through /bin/bash -c and returns stdout lines joined by "|".
 * Standard error is collected on its own and is either logged or thrown, as the caller chooses.
 * getImageName returns the first line of a given file.
 */
package com.pelrotra.ionreporter.clients.irutorrentplugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginUtils {

    private static Logger logger = LoggerFactory.getLogger(PluginUtils.class);
    public static final String PLUGIN_OUTPUT_FOLDER_TS = "plugin_out";
    public static final String PLUGIN_OUTPUT_FOLDER_VALKYRIE = "plugins";


    // This methods intention is to get the most recent plugin results
    public static String getIncrementalPluginResultsDir(Map<String, Object> dependsJsonMap, String pluginOutPath, String dependantPluginName) {
        // Default result when neither the depends map nor the folder scan gives a path, e.g.
        // pluginOutPath "/r/plugin_out" and name "abc" give "/r/plugin_out/abc_out".
        String returnString = pluginOutPath + File.separator + dependantPluginName + "_out";

        // If depends json is already in the startPlugin, then use it
        if( dependsJsonMap.containsKey( dependantPluginName ) ) {
            // The entry for the plugin must be a map; any other type makes this cast throw a
            // ClassCastException.
            Map<String, Object> pluginResultDetails = (Map<String, Object>)dependsJsonMap.get( dependantPluginName );
            if ( pluginResultDetails.containsKey("pluginresult_path")) {
                String pluginResultPath = pluginResultDetails.get("pluginresult_path").toString();
                // An empty path is not returned; the method goes on to scan the folder instead.
                if( pluginResultPath != null && ! pluginResultPath.isEmpty()) {
                    logger.info(dependantPluginName + " directory is from [startplugin.json][depends][" + dependantPluginName + "]");
                    return pluginResultPath;
                }
            }

        }

        // if not use package directory to get the most recent
        File pluginOutDir = new File(pluginOutPath);
        String[] pluginResultsNames = pluginOutDir.list();
        // list() gives null when the path is not a readable directory, so an empty array lets the
        // scan find nothing and fall through to the default.
        if (pluginResultsNames == null) {
            pluginResultsNames = new String[0];
        }
        boolean foundAtleastOneDottedPluginResult = false;
        boolean foundAtleastOneNonDottedPluginResult = false;
        int highestDottedCount = 0;
        String highestDottedString = "";

        for(String pluginResultName : pluginResultsNames) {
            // The dotted test must come before the plain prefix test, since "abc_out.3" also
            // starts with "abc_out".
            if(pluginResultName.startsWith(dependantPluginName + "_out.") ) {
                // split takes a regular expression; for "abc_out.12" it yields ["", "12"], and a
                // suffix that is not an integer makes parseInt throw out of this method.
                String[] parts= pluginResultName.split(dependantPluginName + "_out.");
                String dottedNumberPart = "";
                if (parts.length > 1) {
                    dottedNumberPart = parts[1];
                    int dottedNumber = Integer.parseInt(dottedNumberPart);
                    // Numbers are compared as integers, not text, so among .3, .12 and .7 the
                    // folder ending .12 is chosen.
                    if (dottedNumber > highestDottedCount) {
                        highestDottedCount = dottedNumber;
                        highestDottedString = dottedNumberPart;
                    }
                    foundAtleastOneDottedPluginResult = true;
                }
            } else if( pluginResultName.startsWith(dependantPluginName + "_out") ) {
                foundAtleastOneNonDottedPluginResult = true;
            }

        }

        // Dotted results win over the plain one; the plain and default branches return the same
        // path and differ only in their log line.
        if( foundAtleastOneDottedPluginResult ) {
            logger.info(dependantPluginName + " directory is the highest plugin result of the available plugin results. plugin_out/" + dependantPluginName + "_out." + highestDottedString );
            return pluginOutPath + File.separator + dependantPluginName + "_out." + highestDottedString ;
        } else if( foundAtleastOneNonDottedPluginResult ) {
            logger.info(dependantPluginName + " directory is the only existing plugin_out/" + dependantPluginName + "_out");
            return pluginOutPath + File.separator + dependantPluginName + "_out";
        } else {
            logger.info(dependantPluginName + " directory is from plugin_out default");
            return returnString;
        }

    }

    /**
     * checks whether the current run is on valkyrie or not
     * @return
     */
    public static boolean isValkyrieBasedTS() {
        boolean isValkyrieBasedTS = false;
        String chipLevelAnalysisPath = System.getenv("CHIP_LEVEL_ANALYSIS_PATH");
        // Any non-empty value of the variable counts as Valkyrie.
        if (chipLevelAnalysisPath != null && !chipLevelAnalysisPath.isEmpty()) {
            isValkyrieBasedTS = true;
        }
        return isValkyrieBasedTS;
    }

    /**
     * Converts a cram file to a bam file
     */
    public static String convertCRAMtoBam(String cramFilePath, String imageName) {
        logger.info("Inside convertCRAMtoBam");
        
        // The path must have a parent folder; the BAM goes beside the CRAM with the same base
        // name, e.g. /d/s.cram gives /d/s.bam.
        String dirPath = Paths.get(cramFilePath).getParent().toString();
        String bamFilePath = Paths.get(Paths.get(cramFilePath).getParent().toString(),
                FilenameUtils.getBaseName(cramFilePath) + ".bam").toString();
        logger.info(bamFilePath);
        int counter = 0;
        // Up to three attempts are made; null is returned once all of them fail.
        while (counter < 3) {
            try {
                String samtoolsInnerCmd = "samtools view -bh --output-fmt-option version=3.0 -o "
                        + shellQuote(bamFilePath) + " -@8 " + shellQuote(cramFilePath);
                // The folder is mounted at the same path inside the container so the host paths in
                // the inner command resolve there, and the inner command reaches the container's
                // bash as a here-string.
                String[] samtoolsCmd = { "sudo docker run "
                        + "--security-opt seccomp=unconfined -u iruser -v " + shellQuote(dirPath + ":" + dirPath) + " --rm -i "
                        + shellQuote(imageName) + " bash <<< " + shellQuote(samtoolsInnerCmd) };
                logger.info("Convert cram to bam file with samtools command : {}", samtoolsCmd);
                // Errors on stderr are ignored here, so success is judged only by the BAM check
                // below.
                String samToolsOutput = PluginUtils.executeShellCommand(samtoolsCmd, 0L, true).replaceAll("\\|", "");
                logger.info("samtools command output : {}", samToolsOutput);
                if (!new File(bamFilePath).exists()) {
                    throw new Exception("BAM file was not created: " + bamFilePath);
                }
                logger.info("Successfully converted cram file to bam {}", bamFilePath);
                return bamFilePath;
            } catch (Exception e) {
                logger.error("CRAM to BAM Conversion failed. Attempt number : {},", counter, e);
                counter++;
            }
        }
        return null;
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into close, escaped quote,
     * reopen: a'b becomes 'a'\''b'; null becomes 'null'.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    public static String executeShellCommand(String[] argrument, long maxWaitInMillis, boolean ignoreErrors) throws Exception {
        StringBuilder output = new StringBuilder();
        StringBuilder stdErr = new StringBuilder();
        String whiteSpace = " ";

        StringBuilder cmdBuilder = new StringBuilder();
        // Elements are joined with spaces and run as one bash script, so each element is shell
        // text, not a separate argument.
        for (String cmd : argrument) {
            cmdBuilder.append(cmd).append(whiteSpace);
        }
        logger.debug("Executing Shell Command : " + cmdBuilder.toString());
        String[] bashCommand = { "/bin/bash", "-c", cmdBuilder.toString() };
        Process p = Runtime.getRuntime().exec(bashCommand);

        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

        BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
        // stderr is drained on its own thread so neither pipe can fill while the other is read.
        Thread stdErrThread = new Thread(() -> {
            String errLine;
            try {
                while ((errLine = stdError.readLine()) != null) {
                    stdErr.append(errLine).append("|");
                }
            } catch (IOException e) {
                logger.error("Failed to read stderr", e);
            }
        });
        stdErrThread.start();
        String line = "";
        while ((line = reader.readLine()) != null) {
            // Each stdout line is followed by "|", so lines "a" and "b" give "a|b|".
            output.append(line + "|");
        }
        // Joining makes sure all of stderr is gathered before it is checked.
        stdErrThread.join();

        // Output is read to the end before waiting; a timed wait does not kill the process.
        if (maxWaitInMillis > 0l) {

            p.waitFor(maxWaitInMillis, TimeUnit.MILLISECONDS);
        } else {
            p.waitFor();
        }
        // Only stderr text decides failure; the exit status is never read, and stderr holding only
        // whitespace counts as empty.
        if (!ValidationUtils.isNullOrEmptyString(stdErr.toString())) {
            logger.error(stdErr.toString());

            if (ignoreErrors) {
                //do nothing
            } else {
                // The thrown message is the "|"-joined stderr text.
                throw new Exception(stdErr.toString());
            }
        }

        return output.toString();

    }

    /**
     * returns the first line in the supplied file
     * @param filePath
     * @return
     */
    public static String getImageName(String filePath) {
        File file = new File(filePath);
        BufferedReader reader = null;
        // Stays null when the file is empty, missing or cannot be read.
        String imageName = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            imageName = reader.readLine();
            reader.close();
        } catch (FileNotFoundException e) {
            logger.error("FOF Exception! Filepath :" + filePath);
        } catch (IOException ioException) {
            logger.error("IO Exception occured!");
        }
        return imageName;
    }
}
