/*
 * Holds one block's status as a java.util.Properties map and moves it between memory, a
 * .properties file named after the block id, and one HTML table row. setRunLevel fills in relative
 * links to the progress, log, input JSON and stdout files for the pre, block or post stage. For
 * block records, the block id, the optional plugin result id and the plugin name must be set
 * before that call. The two add*SampleToTheList methods keep space-separated sample lists plus one
 * detail key per sample, and equality depends only on the properties.
 */
package com.pelrotra.ionreporter.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 *  This represents a set of properties file key-value pairs.
 *  These specific properties are produced by and consumed by the plugin
 *  to represent the status of block-level progress during the running
 *  of the analysis.
 *
 */
public class StatusRecord {

    private static Logger logger = Logger.getLogger(StatusRecord.class);
    /**
     * These key strings are the names stored in the .properties files, so renaming one makes
     * existing files and other readers of that key disagree.
     */
    public static final String BLOCK_ID = "block.id";
    public static final String RUN_LEVEL = "run.level";
    public static final String JSON_FILE = "input";
    public static final String LOG_FILE = "log";
    public static final String STDOUT_FILE = "stdout";
    public static final String STATUS = "status";
    public static final String PROGRESS_FILE = "progress";

    public static final String RUN_LEVEL_ERROR_FLAG = "run.level.errror.flag";
    public static final String RUN_LEVEL_ERROR_REASONS = "run.level.errror.reasons";

    public static final String SAMPLES_LIST = "samples.list";

    public static final String SAMPLES_LIST_VALID = "samples.list.valid";
    public static final String SAMPLES_LIST_VALID_PATH_PREFIX = "samples.valid.path";
    public static final String SAMPLES_LIST_INVALID = "samples.list.invalid";
    public static final String SAMPLES_LIST_INVALID_REASON_PREFIX = "samples.invalid.reason";

    public static final String TS_PLUGIN_RESULT_ID = "TS.plugin.result.id";

    /**
     * Keys printed by toString, which leaves out PROGRESS_FILE and all sample keys.
     */
    private static final String[] ALL_KEYS = {BLOCK_ID, RUN_LEVEL, JSON_FILE, LOG_FILE, STDOUT_FILE, STATUS};
    /**
     * toHtml emits the simple cells first and then the link cells, so these two arrays fix the
     * column order: block id, status, stdout, log, input, progress.
     */
    private static final String[] HTML_SIMPLE_CELL_KEYS = {BLOCK_ID, STATUS};
    private static final String[] HTML_LINK_CELL_KEYS = {STDOUT_FILE, LOG_FILE, JSON_FILE, PROGRESS_FILE};
    public static final String PROGRESS_FILE_NAME = "progress.html";
    public static final String STDOUT_FILE_NAME = "drmaa_stdout.txt";
    public static final String LOG_FILE_NAME = "log.txt";
    public static final String JSON_FILE_NAME = "startplugin.json";
    public static final String STATUS_PROPS_FOLDER_NAME = "consolidatedStatus";

    /**
     * The row format takes the CSS class, then the joined cells, and the link format takes class,
     * href and link text in that order.
     */
    static final String HTML_ROW_FORMAT = "<tr class=\"%s\">%s</tr>";
    static final String HTML_EMPTY_CELL_FORMAT = "<td>&nbsp</td>";
    static final String HTML_SIMPLE_CELL_FORMAT = "<td>%s</td>";
    static final String HTML_LINK_CELL_FORMAT = "<td><a class=\"%s\" href=\"%s\" target=\"_blank\">%s</a></td>";

    private Properties properties = new Properties();
    private String pluginName;

    static final String BLOCK = "block";
    static final String POST = "post";
    static final String PRE = "pre";

    /**
     * Starts with an empty property set; the plugin name is used only when building block-level
     * paths.
     */
    public StatusRecord(String pluginName) {
        this.pluginName = pluginName;
    }
    
    /**
     * Keeps the given Properties object itself, so changes through either reference are seen by
     * both. pluginName stays null, so a later block-level setRunLevel writes "null" into the
     * paths.
     */
    public StatusRecord(Properties props) {
        this.properties = props;
    }

    /**
     * Loads every pair from the file into a fresh Properties. An open or read failure propagates
     * as IOException, while a failure on close is only logged.
     */
    public static StatusRecord fromFile(File file) throws IOException {
        Properties props = new Properties();
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            props.load(stream);
            return new StatusRecord(props);
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(),e);
                }
            }
        }
    }

    /**
     * Returns the live internal object, so edits made through it change this record.
     */
    public Properties toProperties() {
        return properties;
    }

    /**
     * Writes <sharedDir>/<blockId>.properties, creating missing parent folders first and
     * overwriting any existing file. A null block id gives the name "null.properties", and close
     * errors are logged, not thrown.
     */
    public File toFile(String sharedDir) throws IOException  {
        File file = new File(sharedDir, getBlockId() + ".properties");
        File parentFile = file.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }
        Properties props = toProperties();
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(file);
            // The empty comment still makes store write a comment line and a date line before the
            // pairs.
            props.store(out, "");
            return file;
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(),e);
                }
            }
        }
    }

    /**
     * The row class, also used for each link, is "redstyle" unless the run-level error flag is
     * missing, empty or "false" in any case, which gives "bluestyle". Example: block id "7",
     * status "DONE", no flag and only the log set gives cells 7, DONE, blank, a log link, blank,
     * blank, all blue.
     */
    public String toHtml() {
        StringBuilder cells = new StringBuilder();
        Properties props = this.toProperties();
        
        String errString = getRunLevelError();
        String colorStyle = "redstyle";
        if(errString == null || "".equals(errString) || errString.equalsIgnoreCase("false")) {
            colorStyle = "bluestyle";
        }

        for(String key : HTML_SIMPLE_CELL_KEYS) {
            String value = props.getProperty(key);
            if(value == null || value.isEmpty()) {
                cells.append(HTML_EMPTY_CELL_FORMAT);
            } else {
                cells.append(String.format(HTML_SIMPLE_CELL_FORMAT, value));
            }
        }

        for(String key : HTML_LINK_CELL_KEYS) {
            String value = props.getProperty(key);
            if(value == null || value.isEmpty()) {
                cells.append(HTML_EMPTY_CELL_FORMAT);
            } else {
                // The link text is the key name itself, such as "log", and the href is the stored
                // relative path.
                cells.append(String.format(HTML_LINK_CELL_FORMAT, colorStyle,value,key));
            }
        }

        return String.format(HTML_ROW_FORMAT, colorStyle,cells.toString());
    }

    public String get(String key) {
        return this.properties.getProperty(key);
    }

    public String getRunLevel() {
        return this.properties.getProperty(RUN_LEVEL);
    }

    /**
     * Stores the level and, for the three known levels, overwrites all four file-path keys, while
     * any other value only sets RUN_LEVEL. "pre" and "block" match case-sensitively, but "post"
     * matches ignoring case.
     */
    public void setRunLevel(String runLevel) {
        // A non-empty plugin result id becomes a ".<id>" suffix on the block's output folder, so
        // it must be set before this call to appear in the paths.
        String pluginResultSubFolder =  getTSPluginResultID();
        if(pluginResultSubFolder==null) {
            pluginResultSubFolder = "";
        }
        if(!pluginResultSubFolder.isEmpty()) {
            pluginResultSubFolder = "." + pluginResultSubFolder;
        }
        this.properties.put(RUN_LEVEL, runLevel);
        if(PRE.equals(runLevel)) {
            this.properties.put(PROGRESS_FILE, PROGRESS_FILE_NAME);
            this.properties.put(LOG_FILE, LOG_FILE_NAME);
            this.properties.put(JSON_FILE, JSON_FILE_NAME);
            this.properties.put(STDOUT_FILE, STDOUT_FILE_NAME);
        } else if(BLOCK.equals(runLevel)) {
            // Example: block id "3", plugin name "myPlugin" and result id "42" give
            // "../../block_3/plugin_out/myPlugin_out.42/log.txt" for the log key. getPath() uses
            // the platform's separator.
            String BLOCK_FILE_FORMAT = "../../block_%s/plugin_out/%s_out" +  pluginResultSubFolder + "/%s";
            this.properties.put(PROGRESS_FILE, new File(String.format(BLOCK_FILE_FORMAT, getBlockId(), pluginName,PROGRESS_FILE_NAME)).getPath());
            this.properties.put(LOG_FILE, new File(String.format(BLOCK_FILE_FORMAT, getBlockId(), pluginName,LOG_FILE_NAME)).getPath());
            this.properties.put(JSON_FILE, new File(String.format(BLOCK_FILE_FORMAT, getBlockId(), pluginName, JSON_FILE_NAME)).getPath());
            this.properties.put(STDOUT_FILE, new File(String.format(BLOCK_FILE_FORMAT, getBlockId(), pluginName, STDOUT_FILE_NAME)).getPath());
        } else if(POST.equalsIgnoreCase(runLevel)) {
            // Post-level paths sit under a "post" folder, for example "post/progress.html".
            this.properties.put(PROGRESS_FILE, new File(POST, PROGRESS_FILE_NAME).getPath());
            this.properties.put(LOG_FILE, new File(POST, LOG_FILE_NAME).getPath());
            this.properties.put(JSON_FILE, new File(POST, JSON_FILE_NAME).getPath());
            this.properties.put(STDOUT_FILE, new File(POST, STDOUT_FILE_NAME).getPath());
        }
    }

    public String getBlockId() {
        return this.properties.getProperty(BLOCK_ID);
    }

    /**
     * Properties rejects null values, so passing null to this or any other setter here throws
     * NullPointerException.
     */
    public void setBlockId(String blockId) {
        this.properties.put(BLOCK_ID, blockId);
    }

    public String getTSPluginResultID() {
        return this.properties.getProperty(TS_PLUGIN_RESULT_ID);
    }

    public void setTSPluginResultID(String resultId) {
        this.properties.put(TS_PLUGIN_RESULT_ID, resultId);
    }

    public String getJsonFile() {
        return this.properties.getProperty(JSON_FILE);
    }

    public String getLogFile() {
        return this.properties.getProperty(LOG_FILE);
    }

    public String getStdoutFile() {
        return this.properties.getProperty(STDOUT_FILE);
    }

    public String getStatus() {
        return this.properties.getProperty(STATUS);
    }

    public void setStatus(String status) {
        this.properties.put(STATUS, status);
    }

    public String getProgress() {
        return this.properties.getProperty(PROGRESS_FILE);
    }

    public void setProgress(String progress) {
        this.properties.put(PROGRESS_FILE, progress);
    }

    public String getRunLevelError() {
        return this.properties.getProperty(RUN_LEVEL_ERROR_FLAG);
    }

    public void setRunLevelError(String error) {
        this.properties.put(RUN_LEVEL_ERROR_FLAG, error);
    }

    public String getInvalidSamplesList() {
        return this.properties.getProperty(SAMPLES_LIST_INVALID);
    }

    /**
     * Replaces the whole list but leaves any existing per-sample reason keys in place.
     */
    public void setInvalidSamplesList(String spaceSeparatedaList) {
        this.properties.put(SAMPLES_LIST_INVALID, spaceSeparatedaList);
    }

    /**
     * Appends the name to the invalid list only if it is not already an exact token there. The
     * reason is stored under "samples.invalid.reason.<name>", with repeated reasons joined by " &&
     * ". Example: ("s1","low reads") then ("s1","bad barcode") leaves the list "s1" and the reason
     * "low reads && bad barcode". Names must not contain spaces, because the list is split on
     * single spaces.
     */
    public void addInvalidSampleToTheList(String invalidSampleName,String invalidationReason) {
        boolean atleastOneEntryFoundForSample = false;
        String[] invalidSamplesList = new String[0];
        String spaceSeparatedInvalidSamplesList = "";
        // The duplicate test only applies once the key exists, and the first call stores the name
        // alone with no leading space.
        if(this.properties.containsKey(SAMPLES_LIST_INVALID)) {
            spaceSeparatedInvalidSamplesList = this.properties.getProperty(SAMPLES_LIST_INVALID);
            invalidSamplesList = spaceSeparatedInvalidSamplesList.split(" ");
            atleastOneEntryFoundForSample = true;
        }

        boolean foundSampleInList = false;
        for(int i=0;i<invalidSamplesList.length;i++) {
            if(invalidSampleName.equals(invalidSamplesList[i])) {
                foundSampleInList = true;
            }
        }

        if(!atleastOneEntryFoundForSample) {
            this.properties.put(SAMPLES_LIST_INVALID, invalidSampleName);
        } else {
            if(!foundSampleInList) {
                this.properties.put(SAMPLES_LIST_INVALID, spaceSeparatedInvalidSamplesList + " " + invalidSampleName);
            }
        }

        // PART 2 : Now add the reason
        String reasonKeyForThisSample  = SAMPLES_LIST_INVALID_REASON_PREFIX + "." + invalidSampleName;
        if(this.properties.containsKey(reasonKeyForThisSample)) {
             this.properties.put(reasonKeyForThisSample, this.properties.get(reasonKeyForThisSample).toString() + " && " + invalidationReason);
        }else {
            this.properties.put(reasonKeyForThisSample,  invalidationReason);
        }

    }


    public String getValidSamplesList() {
        return this.properties.getProperty(SAMPLES_LIST_VALID);
    }

    public void setValidSamplesList(String spaceSeparatedaList) {
        this.properties.put(SAMPLES_LIST_VALID, spaceSeparatedaList);
    }

    /**
     * Uses the same scheme as the invalid list, with keys SAMPLES_LIST_VALID and
     * "samples.valid.path.<name>". A second path for a sample already listed is appended with " &&
     * " rather than replacing the first.
     */
    public void addValidSampleToTheList(String validSampleName,String validSamplePath) {
        boolean atleastOneEntryFoundForSample = false;
        String[] validSamplesList = new String[0];
        String spaceSeparatedValidSamplesList = "";
        if(this.properties.containsKey(SAMPLES_LIST_VALID)) {
            spaceSeparatedValidSamplesList = this.properties.getProperty(SAMPLES_LIST_VALID);
            validSamplesList = spaceSeparatedValidSamplesList.split(" ");
            atleastOneEntryFoundForSample = true;
        }

        boolean foundSampleInList = false;
        for(int i=0;i<validSamplesList.length;i++) {
            if(validSampleName.equals(validSamplesList[i])) {
                foundSampleInList = true;
            }
        }

        if(!atleastOneEntryFoundForSample) {
            this.properties.put(SAMPLES_LIST_VALID, validSampleName);
        } else {
            if(!foundSampleInList) {
                this.properties.put(SAMPLES_LIST_VALID, spaceSeparatedValidSamplesList + " " + validSampleName);
            }
        }

        // PART 2 : Now add the path
        String pathKeyForThisSample  = SAMPLES_LIST_VALID_PATH_PREFIX + "." + validSampleName;
        if(this.properties.containsKey(pathKeyForThisSample)) {
             this.properties.put(pathKeyForThisSample, this.properties.get(pathKeyForThisSample).toString() + " && " + validSamplePath);
        }else {
            this.properties.put(pathKeyForThisSample, validSamplePath);
        }

    }



    /**
     * Compares only the property maps, so records with equal pairs are equal whatever their plugin
     * name.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        StatusRecord other = (StatusRecord) obj;
        if (properties == null) {
            if (other.properties != null) {
                return false;
            }
        } else if (!properties.equals(other.properties)) {
            return false;
        }
        return true;
    }

    /**
     * Lists ALL_KEYS one per line as "key = value", printing "null" for a missing key.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for(String key: ALL_KEYS) {
            String value = properties.getProperty(key);
            sb.append(key).append(" = ").append(value).append('\n');
        }
        return sb.toString();
    }
}
