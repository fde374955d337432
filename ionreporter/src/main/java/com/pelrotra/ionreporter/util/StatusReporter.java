/*
 * Records a plugin run's progress as status records in a "consolidatedStatus" folder under a
 * shared writable directory, then reads every record in that folder back to build summaries: a set
 * of invalid samples, sample-to-path maps, a status.html table and a sampleStatus.json file. Each
 * instance owns one StatusRecord; initialize, updateStatus and finish stamp its block id and run
 * level ("pre", a block id, "post") and write it, so a run is expected to construct, optionally
 * cleanUp, then call these in that order before summarising. Separately, two static maps keyed by
 * destination file path and by sample name hold key/value status shared by every instance in the
 * JVM. The two CSV writers join those maps, following each sample's readsetPaths into the per-file
 * upload status.
 */
package com.pelrotra.ionreporter.util;

import com.google.gson.Gson;
import com.pelrotra.ionreporter.clients.irucore.ClientUtils;
import com.pelrotra.ionreporter.model.SampleStatus;
import com.pelrotra.ionreporter.model.SampleTransactions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusReporter {
    static Logger logger = LoggerFactory.getLogger(StatusReporter.class);
    /**
     * Status values stored in the record: initialize and finish write COMPLETED, while writeStatus
     * and updateStatus (through writeStatus) write RUNNING.
     */
    public static final String COMPLETED = "Completed";
    public static final String RUNNING = "Running";
    /**
     * Markers in STATUS_HTML_CONTENT_TEMPLATE; writeStatusHtml swaps the pre and post markers for
     * one row each, but re-emits the block marker after every block row so later rows land after
     * earlier ones. Any marker left unreplaced stays in the page as an HTML comment.
     */
    public static final String STATUS_HTML_PRE_PLACEHOLDER = "<!--PRE_PLACEHOLDER-->";
    public static final String STATUS_HTML_BLOCK_PLACEHOLDER = "<!--BLOCK_PLACEHOLDER-->";
    public static final String STATUS_HTML_POST_PLACEHOLDER = "<!--POST_PLACEHOLDER-->";
    /**
     * Written directly under sharedWritable, not inside the consolidatedStatus subfolder.
     */
    public static final String STATUS_HTML_FILE_NAME = "status.html";
    public static final String STATUS_HTML_CONTENT_TEMPLATE =
            "<html> \n" +
                    "<body> \n" +
                    "<table> \n" +
                    STATUS_HTML_PRE_PLACEHOLDER + " \n" +
                    STATUS_HTML_BLOCK_PLACEHOLDER + " \n" +
                    STATUS_HTML_POST_PLACEHOLDER + " \n" +
                    "</table> \n" +
                    "</body> \n" +
                    "</html> \n";


    /**
     * Subfolder of sharedWritable holding the record files; the constructors create it, cleanUp
     * empties it, and every summary method lists it.
     */
    final static String SUB_FOLDER_NAME = "consolidatedStatus";


    private static final String HTML_HEADER_FORMAT = "<html><head>" +
            "<style type=\"text/css\">.redstyle{color:red;link:red;vlink:red}" +
            ".bluestyle{color:blue;link:blue;vlink:blue}" +
            "</style><meta http-equiv=\"Content-Type\" content=\"text/html; charset=us-ascii\">" +
            "</head><body><strong>Plugin Name: %s</strong>" +
            "<br>%s<br>" +
            "<a name=\"Bottom\"></a><a href=\"#Top\">Bottom</a><br>" +
            "<table border=\"1\" cellpadding=\"2\" cellspacing=\"2\" style=\"text-align:left; width:533px\"><tbody>";

    private static final String HTML_END = "</tbody></table>" +
            "<a name=\"Top\"></a><a href=\"#Bottom\">Top</a><br>" +
            "<!--<br><div><img src=\"iontorrent.png\" alt=\"\" " +
            "style=\"width:256px; height:55px\"><br></div>-->" +
            "</body></html>";

    /**
     * Class names matching the .redstyle and .bluestyle rules declared in HTML_HEADER_FORMAT.
     */
    public static final String STATUS_HTML_STYLE_RED = "redstyle";
    public static final String STATUS_HTML_STYLE_BLUE = "bluestyle";


    /**
     * Reused, not recreated, across calls: every setter and write method changes this same object,
     * so values set earlier stay in it until overwritten.
     */
    private StatusRecord record;
    private String sharedWritable;
    private String pluginName = "";
    private File statusDirectory;

    /**
     * Static, so all instances in the JVM share these maps and no shown method removes entries.
     * Outer keys are destination file paths or sample names; inner maps hold keys such as
     * uploadStatus, reason, definitionStatus, readsetPaths and Gender.
     */
    private static HashMap<String, HashMap<String, String>> dstFileStatus = new HashMap<>();
    private static HashMap<String, HashMap<String, String>> dstSampleStatus = new HashMap<>();

    /**
     * Default CSV names, resolved against sharedWritable when the CSV writers run; the setters
     * below replace them.
     */
    private String samplesUploadedButNotDdefinedFileName = "samplesUploadedButNotDefined.csv";
    private String samplesUploadedAndDdefinedFileName = "samplesUploadedAndDefined.csv";
    /**
     * orgBasePath is derived only in setOrgUploadPath and stripped from the start of readset paths
     * in the CSVs; while empty, the "^" pattern removes nothing.
     */
    private String orgUploadPath = "";
    private String orgBasePath = "";

    /**
     * The result of mkdirs is ignored, so an already existing folder is accepted without
     * complaint.
     */
    public StatusReporter(String pluginName, String sharedWritable) {
        this.pluginName = pluginName;
        record = new StatusRecord(pluginName);
        this.sharedWritable = sharedWritable;
        statusDirectory = new File(sharedWritable, SUB_FOLDER_NAME);
        statusDirectory.mkdirs();
    }

    /**
     * Example: runLevel "block" with blockId null or "" gives block id "block"; with blockId "b7"
     * the block id is "b7" and the run level stays "block".
     */
    public StatusReporter(String pluginName, String TSPluginResultID, String sharedWritable, String runLevel, String blockId) {

        this.pluginName = pluginName;
        record = new StatusRecord(pluginName);
        record.setTSPluginResultID(TSPluginResultID);
        // Without a block ID the run level doubles as the block ID
        if (blockId == null || blockId.isEmpty()) {
            record.setBlockId(runLevel);
        } else {
            record.setBlockId(blockId);
        }
        record.setRunLevel(runLevel);

        this.sharedWritable = sharedWritable;
        statusDirectory = new File(sharedWritable, SUB_FOLDER_NAME);
        statusDirectory.mkdirs();
    }

    /**
     * Deletes every entry in the folder, not only .properties files; delete results are ignored,
     * and File.delete does not remove a subdirectory that still has contents. A null listing
     * (folder missing or unreadable) is treated as empty.
     */
    public void cleanUp() throws IOException {
        File[] listOfProps = statusDirectory.listFiles();
        if (listOfProps == null) {
            listOfProps = new File[0];
        }
        for (File propFile : listOfProps) {
            propFile.delete();
        }
    }

    /**
     * Overwrites any block id and run level given to the constructor with "pre", so the pre record
     * is written under that id.
     */
    public File initialize() throws IOException {
        record.setBlockId("pre");
        record.setRunLevel("pre");
        record.setStatus(COMPLETED);
        return record.toFile(statusDirectory.getPath());
    }

    /**
     * Maps a block id to its record file name, e.g. "pre" gives "pre.properties", the name
     * newWriteJson looks up for the pre and post records.
     */
    static String propertiesFile(String blockId) {
        return blockId + ".properties";
    }

    /**
     * Each call repoints the one shared record at a new block id and writes it again; fields set
     * for an earlier block, such as the valid or invalid sample lists, are still in the record
     * unless reset.
     */
    public File updateStatus(String blockId, String status) throws IOException {
        record.setBlockId(blockId);
        record.setRunLevel("block");
        record.setStatus(status);
        return record.toFile(statusDirectory.getPath());
    }


    public File finish() throws IOException {
        record.setBlockId("post");
        record.setRunLevel("post");
        record.setStatus(COMPLETED);
        return record.toFile(statusDirectory.getPath());
    }

    public String getPluginName() {
        return this.pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    /**
     * These setters only change the in-memory record; nothing reaches disk until toFile,
     * putRunLevelStatus or one of the stamping methods writes it.
     */
    public void setTSPluginResultID(String TSPluginResultID) {
        record.setTSPluginResultID(TSPluginResultID);
    }

    public void setBlockId(String blockId) {
        record.setBlockId(blockId);
    }

    public void setRunLevel(String runLevel) {
        record.setRunLevel(runLevel);
    }

    public void setProgress(String progress) {
        record.setProgress(progress);
    }

    public void setStatus(String status) {
        record.setStatus(status);
    }

    public void setErrorFlag(String errorFlag) {
        record.setRunLevelError(errorFlag);
    }

    public void setInvalidSamplesList(String  commaSeparatedList) {
        record.setInvalidSamplesList(commaSeparatedList);
    }

    public void addInvalidSampleToTheList(String invalidSampleName, String invalidationReason) {
        record.addInvalidSampleToTheList(invalidSampleName, invalidationReason);
    }

    public void setValidSamplesList(String commaSeparatedList) {
        record.setValidSamplesList(commaSeparatedList);
    }

    public void addValidSampleToTheList(String validSampleName, String validSamplePath) {
        record.addValidSampleToTheList(validSampleName, validSamplePath);
    }

    /**
     * Writes the record with whatever block id and run level it currently holds, unlike
     * initialize, updateStatus and finish, which stamp those first.
     */
    public void toFile() throws IOException {
        record.toFile(statusDirectory.getPath());
    }

    public void setSamplesUploadedButNotDdefinedFileName(String fileName) {
        this.samplesUploadedButNotDdefinedFileName = fileName;
    }

    public String getSamplesUploadedButNotDdefinedFileName() {
        return this.samplesUploadedButNotDdefinedFileName;
    }

    public void setSamplesUploadedAndDdefinedFileName(String fileName) {
        this.samplesUploadedAndDdefinedFileName = fileName;
    }

    public String getSamplesUploadedAndDdefinedFileName() {
        return this.samplesUploadedAndDdefinedFileName;
    }

    /**
     * Example: "/mnt/org/data/IRU_Uploads" gives base "/mnt/org". The pattern is anchored at the
     * end, so a trailing slash leaves the path unchanged, and a null argument throws.
     */
    public void setOrgUploadPath(String uploadPath) {
        this.orgUploadPath = uploadPath;
        // Base path is the upload path without its trailing uploads folder
        this.orgBasePath = this.orgUploadPath.replaceAll("/data/IRU_Uploads$", "");
    }

    public String getOrgUploadPath() {
        return this.orgUploadPath;
    }

    /**
     * A non-null invalidSamplesList is required; an empty one keeps whatever list the record
     * already held. Write failures surface as unchecked RuntimeException.
     */
    public void putRunLevelStatus(final String status,
                                  final String errorFlag,
                                  final String invalidSamplesList,
                                  final Object object){
        try {
            record.setStatus(status);
            record.setRunLevelError(errorFlag);
            if (!invalidSamplesList.isEmpty()) {
                record.setInvalidSamplesList(invalidSamplesList);
            }
            record.toFile(statusDirectory.getPath());

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The run level and RUNNING set first are overwritten: "pre" and "post" write COMPLETED
     * through initialize and finish, and "block" writes RUNNING under blockId. Any other run level
     * changes the record in memory and writes nothing.
     */
    public void writeStatus(String runLevel, String blockId, Object object) {
        record.setRunLevel(runLevel);
        record.setStatus(StatusReporter.RUNNING);
    
        try {
            if("pre".equals(runLevel)) {
                this.initialize();
            } else if("block".equals(runLevel)) {
                this.updateStatus(blockId, StatusReporter.RUNNING);
            } else if("post".equals(runLevel)) {
                this.finish();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads every .properties file in the folder, not just this instance's record, and unions
     * their comma-separated invalid lists. Names are not trimmed, so "a, b" yields "a" and " b".
     * One unreadable file aborts the whole call after logging.
     */
    public HashSet<String> getAllInvalidSamplesList() throws IOException {
        HashSet<String> invalidSamples = new HashSet<> ();
        File propsDir = new File(sharedWritable, SUB_FOLDER_NAME);
        try {
            File[] listOfProps = propsDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String name = pathname.getName();
                    return name.endsWith(".properties");
                }
            });
            if (listOfProps == null) {
                listOfProps = new File[0];
            }

            for (File propFile : listOfProps) {
                StatusRecord record = StatusRecord.fromFile(propFile);
                String invalidSamplesString = record.getInvalidSamplesList();
                if (invalidSamplesString != null && !invalidSamplesString.isEmpty()) {
                    String [] inv = invalidSamplesString.split(",");
                    for (String invalidSample: inv) {
                        invalidSamples.add(invalidSample);
                    }
                }
            }
        } catch (IOException x) {
            logger.info(" Unable to summarize the invalidated samples list", x);
            throw x;
        }
        return invalidSamples;
    }
    
    /**
     * Uses only this instance's in-memory record, not the files. Example: list "s1,s2" with
     * samples.valid.path.s1 = "p1 && p2" gives s1 -> "p1,p2"; a name listed twice gets its paths
     * appended again.
     */
    public HashMap<String, String> getValidSamplesAndRPaths() throws IOException {

        HashMap<String,String> h = new HashMap<> ();
        
        String validSamplesString = record.getValidSamplesList();
        logger.info(">>> validSamplesString: " + validSamplesString);
        if (validSamplesString != null && !validSamplesString.isEmpty() ) {
            // Valid sample names in this instance's record are split on commas or spaces.
            // getAllValidSamplesAndPaths splits the same field on spaces.
            String [] sampleNamesList = validSamplesString.split("[ ,]+");
            for (String sampleName: sampleNamesList) {
                logger.info(">>> sampleName: " + sampleName);
                String comaSeparatedSamplePathsList = "";
                if (h.containsKey(sampleName)) {
                    comaSeparatedSamplePathsList = h.get(sampleName);
                }

                String samplePathsListStr = record.get("samples.valid.path." + sampleName);
                // split is applied directly to the looked-up value, so each listed name needs a
                // samples.valid.path entry in the record.
                String[] pathShortList = samplePathsListStr.split(" && ");
                for (String path : pathShortList) {
                    if (comaSeparatedSamplePathsList != null && ! comaSeparatedSamplePathsList.isEmpty()) {
                        comaSeparatedSamplePathsList += "," + path;
                    } else {
                        comaSeparatedSamplePathsList = path;
                    }
                }
                h.put(sampleName, comaSeparatedSamplePathsList);
            }
        }

        return h;
    }

    /**
     * Merges valid samples across all record files: a sample named in several files collects every
     * file's paths, comma-joined in listFiles order, which the platform does not define.
     */
    public HashMap<String,String> getAllValidSamplesAndPaths() throws IOException {
        HashMap<String,String> h = new HashMap<>();


        File propsDir = new File(sharedWritable, SUB_FOLDER_NAME);
        try {
            File[] listOfProps = propsDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String name = pathname.getName();
                    return name.endsWith(".properties");
                }
            });
            if (listOfProps == null) {
                listOfProps = new File[0];
            }

            for (File propFile : listOfProps) {
                StatusRecord record = StatusRecord.fromFile(propFile);
                String validSamplesString = record.getValidSamplesList();
                if (validSamplesString != null && !validSamplesString.isEmpty() ) {

                    // Splits on a single space, so two consecutive spaces produce an empty sample
                    // name that is then looked up like any other.
                    String [] sampleNamesList = validSamplesString.split(" ");

                    for (String sampleName: sampleNamesList) {
                        String comaSeparatedSamplePathsList = "";
                        if (h.containsKey(sampleName)) {
                            comaSeparatedSamplePathsList = h.get(sampleName);
                        }

                        String samplePathsListStr = record.get("samples.valid.path." + sampleName);
                        String[] pathShortList = samplePathsListStr.split(" && ");
                        for (String path : pathShortList) {
                            if (comaSeparatedSamplePathsList != null && ! comaSeparatedSamplePathsList.isEmpty()) {
                                comaSeparatedSamplePathsList += "," + path;
                            } else {
                                comaSeparatedSamplePathsList = path;
                            }

                        }
                        h.put(sampleName, comaSeparatedSamplePathsList);
                    }
                }
            }
        } catch (IOException x) {
            logger.info(" Unable to summarize the invalidated samples list", x);
            throw x;
        }
        return h;
    }

    /**
     * Builds a SampleTransactions keyed by each record's operation and hands it to
     * writeSampleStatus. Block records go in after pre and before post, so on an equal operation
     * key the later put wins: post over blocks, blocks over pre.
     */
    public void newWriteJson() throws IOException {
        File propsDir = new File(sharedWritable, SUB_FOLDER_NAME);
        File preFile = new File(propsDir, "pre.properties");
        File postFile = new File(propsDir, "post.properties");
        try {
            List<StatusRecord> records = new ArrayList<StatusRecord>();
            // The prefix test drops any file whose name starts with "pre" or "post", so a block
            // file such as "preA.properties" is left out along with the pre and post records.
            File[] listOfProps = propsDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String name = pathname.getName();
                    boolean include = name.endsWith(".properties");
                    include = include && !name.startsWith("pre");
                    include = include && !name.startsWith("post");
                    return include;
                }
            });

            if (null != listOfProps) {
                for (File propFile : listOfProps) {
                    StatusRecord record = StatusRecord.fromFile(propFile);
                    records.add(record);
                }
            }

            StatusRecord pre = null;
            if (preFile.exists()) {
                pre = StatusRecord.fromFile(preFile);
            }
            StatusRecord post = null;
            if (postFile.exists()) {
                post = StatusRecord.fromFile(postFile);
            }

            SampleTransactions sampleTransactions = new SampleTransactions();
            Map<String, SampleStatus> sampleStatusMap = new HashMap<String, SampleStatus>();

            if (null != pre) {
                SampleStatus sampleStatus = new SampleStatus();
                pre.toJSON(sampleStatus);
                sampleStatusMap.put(sampleStatus.getOperation(), sampleStatus);
            }

            for (StatusRecord record : records) {
                SampleStatus sampleStatus = new SampleStatus();
                record.toJSON(sampleStatus);
                sampleStatusMap.put(sampleStatus.getOperation(), sampleStatus);
            }

            if (null != post) {
                SampleStatus sampleStatus = new SampleStatus();
                post.toJSON(sampleStatus);
                sampleStatusMap.put(sampleStatus.getOperation(), sampleStatus);
            }

            sampleTransactions.setSampleStatuses(sampleStatusMap);
            writeSampleStatus(sampleTransactions);
        } catch ( IOException e ) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fills the HTML template with one row per readable .properties record and writes status.html;
     * records that fail to load are skipped silently. Write errors are only logged, and the file
     * is returned either way.
     */
    public File writeStatusHtml() {
        String htmlContent = STATUS_HTML_CONTENT_TEMPLATE;
        File propsDir = new File(sharedWritable, SUB_FOLDER_NAME);
        File[] listOfProps = propsDir.listFiles();
        if (listOfProps == null) {
            listOfProps = new File[0];
        }
        for (File propFile : listOfProps) {
            StatusRecord record = null;
            if (propFile.getName().endsWith(".properties")) {
                try {
                    record = StatusRecord.fromFile(propFile);
                } catch (Exception x) {
                    continue ;
                }

                String runLevel = record.getRunLevel();
                String blockId = record.getBlockId();
                String status = record.getStatus();

                // Pre and post rows show an empty block column, since their block id only repeats
                // the run level.
                if (blockId.equalsIgnoreCase("pre") || blockId.equalsIgnoreCase("post")) {
                    blockId = "";
                }
                String row = "<tr><td>" + "   \n" + runLevel +
                        "\n</td><td>" + "  \n" + blockId +
                        "\n</td><td>" + "  \n" + status +
                        "\n</td><td>" + "  \n<a href=\"" + record.getStdoutFile() + "\">drmaa_stdout.txt</a>" + "   \n" +
                        "</td><td>" +  "  \n<a href=\"" + record.getLogFile() + "\">log.txt</a>" + "   \n" +
                        "</td><td>" +  "  \n<a href=\"" + record.getJsonFile() + "\">startplugin.json</a>" + "   \n" +
                        "</td></tr>" +  "  \n";

                // The pre and post markers are consumed by their first row, so if more than one
                // pre or post record exists only the first in listing order appears.
                if (runLevel.equals("pre")) {
                    htmlContent = htmlContent.replace(STATUS_HTML_PRE_PLACEHOLDER, row);
                }
                else if (runLevel.equals("block")) {
                    htmlContent = htmlContent.replace(STATUS_HTML_BLOCK_PLACEHOLDER, row + STATUS_HTML_BLOCK_PLACEHOLDER);
                }
                else  if (runLevel.equals("post")) {
                    htmlContent = htmlContent.replace(STATUS_HTML_POST_PLACEHOLDER, row);
                }

            }
        }
        File htmlOutputFile = new File(sharedWritable, this.STATUS_HTML_FILE_NAME);

        BufferedWriter bw = null;
        try {
            // FileWriter uses the platform default charset and truncates any existing status.html.
            bw = new BufferedWriter(new FileWriter(htmlOutputFile));
            bw.write(htmlContent);
        }
        catch (Exception e) {
            logger.info("ERROR  :  unable to update consolidated status " + e.getMessage(), e);
        }
        finally {
            if ( bw != null ) {
                try {
                    bw.close();
                } catch ( IOException x ) {
                    logger.info("ERROR  :  unable to finish updating consolidated status " + x.getMessage(), x);
                }
            }
        }
        return htmlOutputFile;

    }

    /**
     * Creates the inner map on first use for a path and always returns 0. Writes go to the static
     * map, so every instance sees them.
     */
    public int setDstFileStatus(String dstFilePath, String key, String value) {
        HashMap<String, String> h = null;
        if (dstFileStatus.containsKey(dstFilePath)) {
            h = dstFileStatus.get(dstFilePath);
        } else {
            h = new HashMap<> ();
        }
        h.put(key, value);
        dstFileStatus.put(dstFilePath, h);
        return 0;
    }

    /**
     * Stores the caller's map itself, so later changes the caller makes to it show through here.
     */
    public int setDstFileStatus(String dstFilePath, HashMap<String, String> h) {
        dstFileStatus.put(dstFilePath, h);
        return 0;
    }

    /**
     * Returns the live inner map, or null for an unknown path.
     */
    public HashMap<String, String> getDstFileStatus(String dstFilePath) {
        if (dstFileStatus.containsKey(dstFilePath)) {
            return dstFileStatus.get(dstFilePath);
        }
        return null;
    }

    /**
     * Returns "" for both an unknown path and an unknown key, so callers cannot tell a missing
     * value from an empty one.
     */
    public String getDstFileStatus(String dstFilePath, String key) {
        if (dstFileStatus.containsKey(dstFilePath)) {
            HashMap<String, String> h = dstFileStatus.get(dstFilePath);
            if (h.containsKey(key)) {
                return h.get(key);
            }
            return "";
        }
        return "";
    }

    /**
     * Returns the static map itself; changes made through it affect every instance.
     */
    public HashMap<String, HashMap<String, String>> getAllDstFileStatus() {
        return dstFileStatus;
    }

    /**
     * Same pattern as setDstFileStatus, keyed by sample name in the shared sample map.
     */
    public int setDstSampleStatus(String sampleName, String key, String value) {
        HashMap<String, String> h = null;
        if (dstSampleStatus.containsKey(sampleName)) {
            h = dstSampleStatus.get(sampleName);
        } else {
            h = new HashMap<> ();
        }
        h.put(key, value);
        dstSampleStatus.put(sampleName, h);
        return 0;
    }

    public int setDstSampleStatus(String sampleName, HashMap<String, String> h) {
        dstSampleStatus.put(sampleName, h);
        return 0;
    }

    public HashMap<String, String> getDstSampleStatus(String sampleName) {
        if (dstSampleStatus.containsKey(sampleName)) {
            return dstSampleStatus.get(sampleName);
        }
        return null;
    }

    /**
     * Returns "" when the sample or key is absent.
     */
    public String getDstSampleStatus(String sampleName, String key) {
        if (dstSampleStatus.containsKey(sampleName)) {
            HashMap<String, String> h = dstSampleStatus.get(sampleName);
            if (h.containsKey(key)) {
                return h.get(key);
            }
            return "";
        }
        return "";
    }

    public HashMap<String, HashMap<String, String>> getAllDstSampleStatus() {
        return dstSampleStatus;
    }
    
    /**
     * Writes one CSV row per sample whose definitionStatus is non-empty and not "NotDefined" and
     * which has at least one uploaded readset file. Returns 0 only if no exception occurred and at
     * least one row was written; otherwise 1, with the header-only or partial file left in place.
     */
    public int writeSampleStatusCSVForUploadedAndDefined() {
        boolean writeFailed = false;
        boolean wroteAtleastOneRecord = false;
        File sampleStatusCsvFile =  new File(sharedWritable, this.samplesUploadedAndDdefinedFileName);
        BufferedWriter bfw = null;

        try {
            //open file for writing
            bfw = new BufferedWriter(new FileWriter(sampleStatusCsvFile));
            bfw.write("Sample Name,File Path,Gender\n");

            // Rows follow HashMap key order, which is not sorted or stable across runs.
            for (String sampleName : dstSampleStatus.keySet()) {
                String definitionStatus = getDstSampleStatus(sampleName, "definitionStatus");
                // Print Uploaded and Defined Samples Here
                if (
                    definitionStatus != null &&
                        !definitionStatus.isEmpty() &&
                        !definitionStatus.equals("NotDefined")
                    ) {
                    String reasonNotDefined = getDstSampleStatus(sampleName, "reason");
                    if (reasonNotDefined == null || reasonNotDefined.isEmpty()) {
                        reasonNotDefined = "";
                    }
                    String readsetPaths = getDstSampleStatus(sampleName, "readsetPaths");
                    if (readsetPaths == null || readsetPaths.isEmpty()) {
                        //do nothing
                    }
                    else {
                        String gender = getDstSampleStatus(sampleName, "Gender");
                        if (gender == null || gender.isEmpty()) {
                            gender = "Unknown";
                        }
                        String filesListBuildUp = "";
                        // Example: readsetPaths "/o/data/a.bam,/o/data/b.bam", orgBasePath "/o",
                        // a.bam uploadStatus "Uploaded", b.bam "NotUploaded", Gender missing gives
                        // the row "S1,/data/a.bam,Unknown". Several kept files are joined with
                        // ";".
                        String [] individualReadsetFiles = readsetPaths.split(",");
                        for (String readsetFilePath: individualReadsetFiles) {
                            String uploadStatus = getDstFileStatus(readsetFilePath, "uploadStatus");
                            if (
                                    uploadStatus != null
                                            && !uploadStatus.isEmpty()
                                            && ! uploadStatus.equals("NotUploaded")
                                    ) {

                                String reasonNotUploaded = getDstFileStatus(readsetFilePath, "reason");
                                if (reasonNotUploaded == null || reasonNotUploaded.isEmpty()) {
                                    reasonNotUploaded = "";
                                }
                                // orgBasePath is used as a regular expression, so characters such
                                // as "." in it match any character.
                                String relativeReadsetFilePath = readsetFilePath.replaceAll("^" + this.orgBasePath, "");
                                if (! filesListBuildUp.isEmpty()) {
                                    filesListBuildUp += ";";
                                }

                                filesListBuildUp += relativeReadsetFilePath;
                            }
                        }
                        if (!filesListBuildUp.isEmpty()) {
                            wroteAtleastOneRecord = true;
                            bfw.write( sampleName + "," + filesListBuildUp + "," + gender + "\n" );
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception, not only I/O, ends the loop here and is logged without its stack
            // trace.
            logger.info("Unable to write sample status csv file : " + sampleStatusCsvFile.getAbsolutePath());
            writeFailed = true;
        }
        finally {
            if (bfw != null) {
                try {
                    bfw.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (writeFailed) {
            return 1;
        }
        if (!wroteAtleastOneRecord ) {
            return 1;
        }

        return 0;
    }

    /**
     * Same layout and return codes as the defined-samples CSV, but selects samples whose
     * definitionStatus is non-empty and not "Defined". A status that is neither "Defined" nor
     * "NotDefined" therefore puts the sample in both files.
     */
    public int writeSampleStatusCSVForUploadedButNotDefined() {
        boolean writeFailed = false;
        boolean wroteAtleastOneRecord = false;
        File sampleStatusCsvFile =  new File(sharedWritable, this.samplesUploadedButNotDdefinedFileName);
        BufferedWriter bfw = null;

        try {
            //open file for writing
            bfw = new BufferedWriter(new FileWriter(sampleStatusCsvFile));
            bfw.write("Sample Name,File Path,Gender\n");
            for (String sampleName : dstSampleStatus.keySet()) {
                String definitionStatus = getDstSampleStatus(sampleName, "definitionStatus");
                // Print Uploaded and Not Defined Samples Here
                if (definitionStatus != null && !definitionStatus.isEmpty() &&
                        !definitionStatus.equals("Defined")) {
                    String reasonNotDefined = getDstSampleStatus(sampleName, "reason");
                    if (reasonNotDefined == null || reasonNotDefined.isEmpty()) {
                        reasonNotDefined = "";
                    }
                    String readsetPaths = getDstSampleStatus(sampleName, "readsetPaths");
                    if (readsetPaths == null || readsetPaths.isEmpty()) {
                        //do nothing
                    }
                    else {
                        String gender = getDstSampleStatus(sampleName, "Gender");
                        if (gender == null || gender.isEmpty()) {
                            gender = "Unknown";
                        }
                        String filesListBuildUp = "";
                        String [] individualReadsetFiles = readsetPaths.split(",");
                        for (String readsetFilePath: individualReadsetFiles) {
                            String uploadStatus = getDstFileStatus(readsetFilePath, "uploadStatus");
                            if (uploadStatus != null && !uploadStatus.isEmpty() && !uploadStatus.equals("NotUploaded")) {
                                String reasonNotUploaded = getDstFileStatus(readsetFilePath, "reason");
                                if (reasonNotUploaded == null || reasonNotUploaded.isEmpty()) {
                                    reasonNotUploaded = "";
                                }
                                String relativeReadsetFilePath = readsetFilePath.replaceAll("^" + this.orgBasePath, "");
                                if (! filesListBuildUp.isEmpty()) {
                                    filesListBuildUp += ";";
                                }

                                filesListBuildUp += relativeReadsetFilePath;
                            }
                        }
                        if (!filesListBuildUp.isEmpty()) {
                            wroteAtleastOneRecord = true;
                            bfw.write( sampleName + "," + filesListBuildUp + "," + gender + "\n" );
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            logger.info("Unable to write sample status csv file : " + sampleStatusCsvFile.getAbsolutePath());
            writeFailed = true;
        }
        finally {
            if (bfw != null) {
                try {
                    bfw.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (writeFailed) {
            return 1;
        }
        if (!wroteAtleastOneRecord ) {
            return 1;
        }

        return 0;
    }

    /**
     * Serializes the transactions with Gson into sampleStatus.json in the directory from
     * ClientUtils.getProgressHashDir(), not under sharedWritable, overwriting any earlier file.
     * Every failure is logged rather than thrown, and the writer is closed quietly.
     */
    public static void writeSampleStatus(SampleTransactions sampleTransactions) {
        BufferedWriter bw = null;
        String filePath = ClientUtils.getProgressHashDir() + IOUtils.DIR_SEPARATOR + "sampleStatus.json";
        try {
            Gson gson = new Gson();
            logger.info("### The file path is : "+filePath);
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), StandardCharsets.UTF_8));
            // Gson serialises the whole object once for this log line and again for the write.
            logger.info("### File content is : "+gson.toJson(sampleTransactions));
            bw.write(gson.toJson(sampleTransactions));
        } catch (IOException ioException) {
            logger.error("### Unable to create the file : "+filePath);
            logger.error("Error in creating file due to::" + ioException.getMessage());
        } catch (Exception e) {
            logger.error("Exception occured due to::" + e.getMessage());
        } finally {
            IOUtils.closeQuietly(bw);
        }
    }
}
