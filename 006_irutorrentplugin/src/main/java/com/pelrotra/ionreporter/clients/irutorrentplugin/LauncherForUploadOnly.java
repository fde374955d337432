/*
 * Uploads sequencing results from one plugin run to an IR server and defines samples there. The
 * results are BAM and VCF files plus properties-format metadata, and the run is driven by a start
 * JSON file named with -j. main parses options, loads that JSON into static maps, builds or reuses
 * the per-sample user input list, resolves the connection settings, checks the report and server
 * versions and opens the connection. It then gives each sample a versioned name and hands control
 * to onPreEvent, onBlockEvent, onPostEvent or onDefaultEvent according to the suffix of -o. All
 * state lives in static fields shared by every method, so each step relies on earlier steps having
 * filled them. Per-sample failures do not stop the run: they are recorded in inValidatedSamplesMap
 * or inValidatedVCFSamplesMap with reasons joined by " && ", and the finally block of main reports
 * them through summarize before it uploads client logs and stops the ChannelManager.
 */
package com.pelrotra.ionreporter.clients.irutorrentplugin;

import com.pelrotra.ionreporter.clients.irucore.ChannelManager;
import com.pelrotra.ionreporter.clients.irucore.ClientUtils;
import com.pelrotra.ionreporter.clients.irucore.FileUploader;
import com.pelrotra.ionreporter.clients.irucore.UploadUtilities;
import com.pelrotra.ionreporter.clients.irucore.WSStubConnections;
import com.pelrotra.ionreporter.util.StatusReporter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 *  Ion Reporter Client
 */

public class LauncherForUploadOnly {
    /**
     * Assigned in main only after the workflow and version branch has finished; every method below
     * that logs writes through this field.
     */
    private static org.apache.log4j.Logger logger = null;

    /**
     * Writer for summary.html in commonScratchWriteDir. main opens it only for a wholeChip run or
     * a composite run at runlevel pre, and it stays null otherwise. windUpStatusBlockForPre writes
     * the collected text, closes the writer and sets it back to null, so the close in the finally
     * block of main only acts when the wind-up never reached it.
     */
    private static BufferedWriter  blockStatusBW = null;
    /**
     * Plain-text messages collected while main sets up; windUpStatusBlockForPre turns them into
     * HTML with writeStatusBlockHtmlEntry and writes them out in one go.
     */
    private static StringBuffer forBlockStatus = new StringBuffer();

    /**
     * jsonFactory and objectMapper are used by toJSON to write JSON; reading JSON goes through
     * jsonMapper instead.
     */
    static JsonFactory jsonFactory = new JsonFactory();
    static ObjectMapper objectMapper = new ObjectMapper();
    static String tmpString = null;

    /**
     * Connection settings. basicOptionChecks fills them first from the command line, main later
     * fills them from -t/-p/-a/-x or from pluginconfig, and basicConnectionOpen joins them into
     * the server URL.
     */
    static String protocol = "";
    static String authToken = "";
    static String serverAddress = "";
    static String port = "";
    static String runOption = "";

    /**
     * First line of timestamp.txt, trimmed. It names the data root subfolder, it is the middle
     * part of sampleUploadPath, and it is appended to every setid so that setids are unique per
     * plugin run.
     */
    static String pluginExecTimeStamp = "";
    /**
     * "v" followed by the first line of submissionCount.txt, for example "3" gives "v3"; it is the
     * last folder of sampleUploadPath.
     */
    static String pluginSubmissionCount = "";
    /**
     * Random UUID for the upload session. Composite runs write it at runlevel pre and read it back
     * in the later runlevels; an empty value turns off session tracking in main and in summarize.
     */
    static String uploadSessionTrackID = "";

    /**
     * ShutdownThread only logs when this is true.
     */
    static boolean bStopAnalysisOnShutdown = false;
    static String torrentPluginConfigJSONFileName = "";

    /**
     * Running FileUploader threads keyed by furtherDir + separator + destination name. A second
     * upload with the same key replaces the first entry, so the wait methods no longer see the
     * replaced thread.
     */
    static HashMap<String, Object> fileUploaderThreads = new HashMap<String, Object>();

    /**
     * Reads every JSON input: the start JSON, barcodedSamples given as a string,
     * datasets_basecaller.json and the workflow list.
     */
    static ObjectMapper jsonMapper = new ObjectMapper();
    /**
     * Loaded from TsToIrChipType.properties in the plugin folder; getIrChipType looks up the IR
     * chip type by the keys that occur inside the TS chip type.
     */
    static Properties tsToIrChipTypeProperties = new Properties();
    /**
     * Loaded from IonReporterUploader.properties in RUNINFO__PLUGIN_DIR. It supplies the parallel
     * stream count, the file segment size and the optional retry counts.
     */
    static Properties iruProperties = new Properties();

    /**
     * Barcode id to versioned bam sample name. populateBarcodeSampleRefinedMap rebuilds it from
     * the user input list; for a run without barcodes the key is the entry's barcodeId, which is
     * "" for generated entries.
     */
    static Map<String, String> barcodeSampleRefinedMap  = new HashMap<String, String>();
    /**
     * Barcode id to versioned VCF sample name, or null when no vcfSample was set for that entry.
     */
    static Map<String, String> barcodeVcfSampleRefinedMap   = new HashMap<String, String>();
    /**
     * Barcode id to the full user input map; doUploadBamFiles passes it to
     * writeReadSetMetadataProp in the barcoded branch.
     */
    static Map<String, Map<String, Object>> barcodeUserInputMap = new HashMap<String, Map<String, Object>>();
    /**
     * Invalid bam and VCF samples, keyed by sample name, with reasons. Each new reason is appended
     * as old + " && " + new, and any name present here is skipped by the later upload and define
     * steps.
     */
    static Map<String, String> inValidatedSamplesMap = new HashMap<String, String>();
    static Map<String, String> inValidatedVCFSamplesMap = new HashMap<String, String>();

    /**
     * Sample name to workflow name for the notification email; populateSampleNameWorkflowNameMap
     * sets every valid bam sample to "None".
     */
    static HashMap<String, String> sampleNameWorkflowNameMapForEmail = new HashMap<String, String>();

    /**
     * Bam samples counted as valid; summarize fills it from barcodeSampleRefinedMap, leaving out
     * the names that are in inValidatedSamplesMap.
     */
    static List<String> validatedSamplesList = new ArrayList<String>();
    /**
     * VCF samples that passed every step of doUploadSingleSampleVcfFiles, added at its end.
     */
    static List<String> validatedVCFSamplesList = new ArrayList<String>();

    /**
     * Barcode id to the number of non-empty bam files found for it across the searched basecaller
     * folders; a count of 0 drops the barcode when user inputs are generated.
     */
    static Map<String, Integer> barcodeBamCountsMap = new HashMap<String, Integer>();


    /**
     * Sections of the start JSON. main replaces these defaults with the parsed sub-maps, so a
     * section that is missing becomes null, not an empty map.
     */
    static Map<String, Object> startPluginJsonMap = null;
    static Map<String, Object> runinfoJsonMap = new HashMap<String, Object>();
    static Map<String, Object> runinfoPluginJsonMap = new HashMap<String, Object>();
    static Map<String, Object> runinfoPluginuserInpJsonMap = new HashMap<String, Object>();

    /**
     * The per-sample user input list that every run-level handler iterates. main adds or rewrites
     * "sample", "vcfSample", "setid" and "vcfSetid" in each entry before any upload starts.
     */
    static ArrayList<Map<String, Object>> runinfoPluginuserInputInfoJsonMaps = new ArrayList<Map<String, Object>>();


    /**
     * The runplugin section; it supplies run_type, runlevel, blockId, numBlocks, block_dirs and
     * runMode.
     */
    static Map<String, Object> runpluginJsonMap = new HashMap<String, Object>();

    static Map<String, Object> planJsonMap = new HashMap<String, Object>();
    static Map<String, Object> planBarcodedSamplesJsonMap = new HashMap<String, Object>();

    static Map<String, Object> pluginconfigJsonMap = new HashMap<String, Object>();
    static Map<String, Object> expMetaJsonMap = new HashMap<String, Object>();
    static Map<String, Object> dependsJsonMap = new HashMap<String, Object>();

    /**
     * Filled from getCurrentWorkflows just before the run-level handler is called.
     */
    static Map<String, Object> currentWorkflowList = null;
    /**
     * Workflow name to reason text; invalidateWorkflow joins distinct reasons with ". ".
     */
    static Map<String, String> invalidatedWorkflows = new HashMap<String, String>();


    /**
     * Defaults; main overwrites the name and version from runinfo.plugin.
     */
    static String pluginName = "IonReporterUploader";
    static String pluginVersion = "3.2.0 r48203";

    static String TSVersion = "3.2.1-1";
    static String TSReportVersion = "3.2.1-1";
    static Properties TSReportVersionsProperties = null;

    static String TSPluginResultID = ""   ;
    /**
     * IRVersion, IRVersionFormattedForApi, IRVersionFormattedForDisplay and
     * IRVersionFormattedDouble start as the matching set "12", "IR 1.2" and 1.2, and main
     * recomputes them together.
     */
    static String IRVersion = "12";
    static String IRVersionFormattedForDisplay = "IR 1.2";
    static String IRVersionFormattedForApi = "12";
    /**
     * The double gates features: 1.6 or more adds session tracking, 2.0 or more allows mapped bam,
     * and 4.0 or more allows S3, relation translation and deferred sample import.
     */
    static double IRVersionFormattedDouble = 1.2;

    static boolean isCloudIRServerDeployment = true;



    static String statusBlockSummaryHtmlFileName = "summary.html";
    /**
     * Put into the server URL path, which gives "/grws_1_2/".
     */
    static String GRWSVersion = "_1_2";

    static String instrumentName = "";
    static String runName = "";
    static String TSReferenceName = "";

    /**
     * Upload root returned by the server; it stays "" if getUploadPath fails in main.
     */
    static String orgUploadPath = "";
    /**
     * orgUploadPath + separator + pluginExecTimeStamp + separator + pluginSubmissionCount.
     * doUploadBamFiles and doUploadSingleSampleVcfFiles rebuild it from a fresh getUploadPath
     * call.
     */
    static String sampleUploadPath  = "";
    /**
     * runType and runLevel come from runplugin in resolvePgmOrProtonRun; runLevel picks which
     * steps run in main and in summarize.
     */
    static String runType = "";
    static String runLevel = "";
    /**
     * isAPGMRun is set for run_type wholeChip and isAProtonRun for composite; any other run_type
     * leaves both false.
     */
    static boolean isAPGMRun = false;
    static boolean isAProtonRun = false;
    /**
     * Default 128 MiB, that is 134217728 bytes; main replaces it with the converted segment size
     * from the properties file.
     */
    static int fileSegmentSize = (128*1024*1024);
    /**
     * Parallel stream count, open-file cap and retry counts. The properties file may override the
     * stream and retry counts, which are then given to ChannelManager, FileUploader and
     * WSStubConnections.
     */
    static int numParallelStreams = 5;
    static int filesOpenCountMax = 5;
    static int segmentUploadRetryCount = 3;
    static int fileUploadRetryCount = 3;
    /**
     * Retry count handed to WSStubConnections as setCtrlSignalsRetryCount; read from
     * txfr.ctrl.api.retry.count when that property is present.
     */
    private static int ctrlSignalsRetryCount = 3;
    /**
     * First line of serial.txt; written as Device.ID in readset metadata.
     */
    static String instrument_serial_number = "";
    private static String tsChipId = "";
    /**
     * Set only by checkIRCredit, which reads runinfo chipType and maps it with getIrChipType;
     * irChipType goes into readset metadata as Chip.Type.
     */
    static String tsChipType = "";
    static String irChipType = "";
    /**
     * Block id from runplugin; when it is not empty it prefixes the bam destination names and
     * picks the block_<id> folder for mapped bam.
     */
    static String blockId = "";
    /**
     * numBlocks as text; written as Data.Total.Block unless the run is wholechip or the sample is
     * VCF.
     */
    static String numBlocksString = "";
    /**
     * Turned off in main for server versions below 4.0; otherwise the server decides it. When
     * true, IR's local copies are deleted after a sample is defined.
     */
    static boolean s3UploadRequired = true;
    static boolean s3UploadIsDirect = true;
    /**
     * Passed on to FileUploader and to WSStubConnections.
     */
    static boolean e1_workflowCostCheck = true;
    static boolean e1_availableStorageSpaceCheck = true;
    
    /**
     * The "upload" value of pluginconfig: "both", "bam_only" or "vcf_only", matched ignoring case.
     */
    static String uploadFileTypeOption = "both";
    /**
     * uploadBam and uploadVcf are cleared in main when uploadFileTypeOption does not ask for that
     * type; any other text clears both.
     */
    static boolean uploadBam = true;
    static boolean uploadVcf = true;    
    /**
     * Cleared for server versions below 2.0 or when the reference is empty or "none"; when true,
     * rawlib.bam is uploaded instead of the basecaller bam.
     */
    static boolean uploadMappedBam = true;


    /**
     * analysis_dir and results_dir from runinfo; version.txt is read from analysisDir, and the
     * client logs are taken from resultsDir.
     */
    static String  analysisDir = "";
    /**
     * runinfo.plugin.results_dir. Every scratch file lives here (timestamp, submission count,
     * serial, sample version counts, session track id and summary.html), which is how separate
     * runlevel processes share them.
     */
    static String  commonScratchWriteDir = "";
    static String  resultsDir = "";
    static String dir = "/";

    /**
     * Built in main once the run level is known; summarize checks it for null before it writes the
     * final run-level status.
     */
    private static StatusReporter statusReporter  = null;

    /**
     * Set only after the sanity upload succeeds. summarize sends no email and uploadClientLogs
     * returns at once while it is false.
     */
    private static boolean flag_uploaderReady = false;
    /**
     * Set when datasets_basecaller.json cannot be read while user inputs are generated. summarize
     * then appends allSamplesInvalidReason to every known sample and raises the run-level error
     * flag.
     */
    private static boolean flag_allSamplesAreInvalid = false;
    private static String allSamplesInvalidReason = "";

    /**
     * Fixed content used as the body of the .uploaded, .upload.done and .upload.error marker
     * files.
     */
    final static byte smallFileContent[] = {(byte)(0x31), (byte)(0x32), (byte)(0x33)};

    /**
     * Destination of the uploaded bed file. It is set only in a process that ran uploadBedFile and
     * found the file, and only then does the readset metadata get a bedfile key.
     */
    static String dstBedFilePath = null;


    /**
     * Registered as a JVM shutdown hook in main, so it also runs on the System.exit at the end of
     * main; its only action is to log.
     */
    static class ShutdownThread extends Thread {

        public void run()  {
            try {
                if (bStopAnalysisOnShutdown) {
                    logger.info("Received SIGINT. Shutting down .... ");
                }
            } catch(Exception e) {
                logger.info("LauncherForUploadOnly.shutdownThread couldnt shut down properly due to interruption " + e.getMessage());
            }
        }
    }// ShutDown class


    /**
     * Starts one background FileUploader for a local file and returns the key it is tracked under.
     * It does not wait, so the caller must later call waitForAFileUploadToComplete or
     * waitForAllFileUploadsToComplete to learn the outcome. Segment size, open-file cap, retry
     * count and API version come from the static fields that main filled from properties and
     * server checks.
     */
    public static String uploadAFile(String furtherDir, String dstFileName, String sourceFileToUpload, boolean dontUploadToS3) throws IOException {
        FileUploader fup = new FileUploader();
        fup.setSampleUploadPath(sampleUploadPath);
        fup.setFurtherDir(furtherDir);
        fup.setSegmentSize(fileSegmentSize);
        fup.setDestinationFileName(dstFileName);
        fup.setSourceFile(sourceFileToUpload);
        // results_dir is read from runinfoJsonMap, so this needs main to have loaded the runinfo
        // section first.
        fup.setResultsDir((String) runinfoJsonMap.get("results_dir"));
        fup.setFilesOpenCountMax(filesOpenCountMax);
        fup.setIRVersionFormattedForApi(IRVersionFormattedForApi);
        fup.setFileRetryCount(fileUploadRetryCount);
        fup.setAvailableStorageSpaceCheck(e1_availableStorageSpaceCheck);

        // With the last argument false, S3 is turned off for this file whatever the global
        // setting; with true the file follows s3UploadRequired. Bam and VCF data files pass true,
        // while logs, report.pdf, the bed file, local_parameters.json and TS.startplugin.json pass
        // false.
        if ( ! dontUploadToS3 ) {
            fup.setS3UploadsRequired(false);
        } else {
            fup.setS3UploadsRequired(s3UploadRequired);
        }
        fup.setS3UploadIsDirect(s3UploadIsDirect);

        // Proxy settings are copied from the shared WSStubConnections instance, so main's call to
        // getProxySettingsFromEnvironmentVariableIfAvailable has to come before any upload for the
        // proxy values to be set.
        WSStubConnections wsconn = WSStubConnections.getInstance();
        fup.setHttpProxyUser(wsconn.getHttpProxyUser());
        fup.setHttpProxyPassword(wsconn.getHttpProxyPassword());
        fup.setHttpProxyServer(wsconn.getHttpProxyServer());
        fup.setHttpProxyPort(wsconn.getHttpProxyPort());
        // The thread runs on its own from here; the caller continues straight away.
        fup.start();

        // Example: furtherDir "S1_v1" and "TSVC_variants.vcf" give "S1_v1/TSVC_variants.vcf" on a
        // Unix separator; an empty furtherDir gives a key that starts with the separator, such as
        // "/report.pdf".
        String key = furtherDir + File.separator + dstFileName;
        fileUploaderThreads.put(key, fup);
        return key;
    }

    /**
     * Waits for each tracked upload in HashMap iteration order and returns the status map of each,
     * keyed as in uploadAFile. Most callers ignore the result and use the call as a barrier before
     * defining a sample or moving on.
     */
    public static HashMap<String, HashMap<String,Object>> waitForAllFileUploadsToComplete() {
        HashMap<String,HashMap<String,Object>> returnHash = new HashMap<String,HashMap<String,Object>>();
        for(String k : fileUploaderThreads.keySet()) {
            FileUploader fupThread = (FileUploader) fileUploaderThreads.get(k);
            // Blocks until this uploader thread ends; a failed upload still ends, and it reports
            // the failure through getFileStatus.
            fupThread.waitForThisToDie();
            returnHash.put(k, fupThread.getFileStatus());
            try {
                // The pause adds one second per tracked upload; an interrupt stops the loop early.
                Thread.sleep(1000);
            } catch(InterruptedException ie) {
                logger.info("LauncherForUploadOnly.main() interrupted while waiting for all file uploads to finish. Currently waiting on  " +fupThread.getSourceFile());
                break;
            }
        }
        // Cleared even after an early break, so any uploads that were not waited on are no longer
        // tracked.
        fileUploaderThreads.clear();
        return returnHash;
    }

    /**
     * Waits only for the given key and leaves the entry in fileUploaderThreads, so a later
     * waitForAllFileUploadsToComplete sees the finished thread again. Callers read "error" (an
     * Integer, 1 on failure) and "status" from the status map under that key.
     */
    public static HashMap<String, HashMap<String, Object>> waitForAFileUploadToComplete(String key) {
        HashMap<String, HashMap<String, Object>> returnHash = new HashMap<String, HashMap<String, Object>>();
        // An unknown key returns an empty map.
        if(fileUploaderThreads.containsKey(key)) {
            FileUploader fupThread = (FileUploader) fileUploaderThreads.get(key);
            fupThread.waitForThisToDie();
            returnHash.put(key, fupThread.getFileStatus());
        }
        return returnHash;
    }


    /**
     * Appends "key=value\n" only when the map holds a non-null value whose text is not empty. For
     * example Gender mapped to "Unknown" adds "Gender=Unknown\n", while a missing or "" value adds
     * nothing.
     */
    private static  void writeMetaDataKey(StringBuffer bf, String key, String keyInMap, Map<String, Object> map ) throws IOException {
        if(map.get(keyInMap) != null && ! map.get(keyInMap).toString().isEmpty()) bf.append(key + "=" +map.get(keyInMap) +"\n");
    }

    /**
     * Same rule for a direct value: null or "" writes no line at all.
     */
    private static  void writeMetaDataKey(StringBuffer bf, String key, String value ) throws IOException {
        if(value != null && ! value.isEmpty()) bf.append(key + "=" +value +"\n");
    }

    /**
     * Builds the readset ("r.") metadata as properties text from the static run state and the
     * arguments. The parameters TSVersion and IRVersion hide the static fields of the same names,
     * so the version lines use the caller's values; callers pass TSReportVersion and the display
     * version without "IR ".
     */
    private static StringBuffer writeReadSetMetadataProp(String sampleType, String dstFilePath, String serialNo, String report, String barcodeId, String sampleName, String TSVersion, String IRVersion, Map<String, Object> userInputJsonMap ) throws IOException {
        StringBuffer sb = new StringBuffer();

        writeMetaDataKey(sb, "Sample.Name", sampleName);
        writeMetaDataKey(sb, "File.Path", dstFilePath);
        writeMetaDataKey(sb, "Chip.ID", tsChipId);
        writeMetaDataKey(sb, "Chip.Type", irChipType);
        writeMetaDataKey(sb, "Device.ID", serialNo);
        // Two lines read the same key "username", one from runinfo and one from the plan.
        writeMetaDataKey(sb, "TS.username", "username", runinfoJsonMap);
        writeMetaDataKey(sb, "TS.plan.username", "username", planJsonMap);
        writeMetaDataKey(sb, "IR.userid", "userid", pluginconfigJsonMap); //user id of the plugin's IR connection

        writeMetaDataKey(sb, "TS.chipDescription", "chipDescription", runinfoJsonMap);
        writeMetaDataKey(sb, "instrument", "instrument", expMetaJsonMap);
        writeMetaDataKey(sb, "TS.server", "net_location", runinfoJsonMap);
        writeMetaDataKey(sb, "TS.exp.run.name", "run_name", expMetaJsonMap);
        writeMetaDataKey(sb, "TS.exp.run.date", "run_dat", expMetaJsonMap);
        writeMetaDataKey(sb, "TS.exp.notes", "notes", expMetaJsonMap);

        // A missing runMode or "single" gives FRAGMENT; any other runMode gives PE.
        String runMode = (String)runpluginJsonMap.get("runMode");
        if( runMode == null || runMode.equalsIgnoreCase("single")) {
            writeMetaDataKey(sb,"Sequencing.Run.Type", "FRAGMENT" );
        } else {
            writeMetaDataKey(sb,"Sequencing.Run.Type", "PE" );
        }

        writeMetaDataKey(sb, "Library.Preparation.Method","librarykitname", planJsonMap);
        // Callers pass sampleUploadPath/report.pdf, the destination that uploadPdfFile uses.
        writeMetaDataKey(sb, "Instrument.QC.File.Path", report );

        // dstBedFilePath is only set after uploadBedFile ran in this process, so a run level that
        // skips that upload writes no bedfile line.
        if(dstBedFilePath != null) writeMetaDataKey(sb, "bedfile", dstBedFilePath);
        writeMetaDataKey(sb, "Barcode", barcodeId);
        writeMetaDataKey(sb, "Promo", "promo", planJsonMap);

        // Format comes from the end of the destination path; callers pass a .sff path for IR
        // version "12", which gives Format=sff.
        if( dstFilePath.endsWith("sff")) {
            writeMetaDataKey(sb,"Format", "sff");
        } else if( dstFilePath.endsWith("bam")) {
            writeMetaDataKey(sb,"Format", "bam");
        } else if( dstFilePath.endsWith("vcf")) {
            writeMetaDataKey(sb,"Format", "vcf");
        }

        writeMetaDataKey(sb,"Project.Name", "project", expMetaJsonMap);
        writeMetaDataKey(sb,"Library.Name", "library", runinfoJsonMap);
        writeMetaDataKey(sb,"Run.Date", "date", planJsonMap );
        // run_type is read without a null check; resolvePgmOrProtonRun has already made sure
        // runplugin holds it.
        String run_type = (String)runpluginJsonMap.get("run_type");
        String instrumentModel = "PROTON";
        String bulkUpload = "true";
        String numBlocks = numBlocksString; 
        // Defaults are PROTON, bulkUpload true and the block count from numBlocksString. For
        // example a composite run with numBlocks "4" writes PROTON, true and 4, while a wholechip
        // run writes PGM, false and 1.
        if(run_type.equalsIgnoreCase("wholechip")) {
          instrumentModel = "PGM";
          bulkUpload = "false";
          numBlocks = "1";
        }
        // A VCF sample also writes PGM, false and 1, whatever the run type, because it is a single
        // file and not spread over blocks.
        if ( sampleType.equalsIgnoreCase("vcf" )) {
          instrumentModel = "PGM";
          bulkUpload = "false";
          numBlocks = "1";
        }
      
        writeMetaDataKey(sb, "Instrument.Model", instrumentModel);
        writeMetaDataKey(sb, "bulkUpload", bulkUpload);
        // Data.Current.Block is the block id; an empty blockId writes no line.
        writeMetaDataKey(sb, "Data.Total.Block", numBlocks);
        writeMetaDataKey(sb, "Data.Current.Block", blockId);
        writeMetaDataKey(sb, "IR.Uploader.Version", "version", runinfoPluginJsonMap);
        // These are the parameter values, not the static fields.
        writeMetaDataKey(sb, "Torrent.Suite.Version", TSVersion);

        writeMetaDataKey(sb, "Ion.Reporter.Version", IRVersion);
        // uploadSessionTrackID is written only for server versions 1.6 and above, and only when it
        // is not empty.
        if(IRVersionFormattedDouble >= 1.6) writeMetaDataKey(sb, "SessionTrackingNo", uploadSessionTrackID);



        // The last three keys come from the sample's own user input; the merge in main copies
        // nucleotideType from barcodedSamples into NucleotideType.
        writeMetaDataKey(sb,"nucleotideType", "NucleotideType", userInputJsonMap);
        writeMetaDataKey(sb,"cellularityPct", "cellularityPct", userInputJsonMap);
        writeMetaDataKey(sb,"cancerType", "cancerType", userInputJsonMap);

        return sb;
    }


    /**
     * Runs one plugin invocation from start to end and exits the JVM with code 0 or 1. Setup
     * errors are thrown as exceptions and end in the catch blocks with exit code 1; the finally
     * block still flushes the status block, summarizes, uploads client logs and stops the
     * ChannelManager.
     */
    public static void main(String[] args) {

        // Either catch block sets exitCode to 1, and it is passed to System.exit at the end.
        int exitCode = 0;
        authToken = "null";

        Date parseStart = new Date();
        // Stays null until setup has succeeded; the finally block only stops the manager when it
        // was started.
        ChannelManager cm = null;
        try {
            // set up conmmand line options
            Options opt = new Options();
            // Every option except -h takes a value.
            opt.addOption("h", false, "Print help");
            opt.addOption("j", true, "Torrent Plugin runtime configuration (json) file");
            opt.addOption("l", true, "log file");
            opt.addOption("t", true, "authToken");
            opt.addOption("p", true, "protocol");
            opt.addOption("a", true, "serverNameOrIP");
            opt.addOption("x", true, "port");
            opt.addOption("v", true, "version");
            opt.addOption("o", true, "Run Option");

            // parse the command-line
            BasicParser parser = new BasicParser();
            // An unknown option makes parse throw, which lands in the outer catch.
            CommandLine cl = parser.parse(opt, args);

            // System.exit ends the JVM at once, so the finally block of main does not run on this
            // path or on the other exits inside the try.
            if (cl.hasOption("h")) {
                System.out.println("[-j plugin starter config file] [-p protocol] [-a serverURL] [-x port] [-t auth token] [-l log file] [-v version] [-o run option] ");
                System.exit(1);
            }

            // Only copies command-line values into static fields; pluginconfig is not read until
            // later, after this branch.
            basicOptionChecks(cl);

            // The workflow and version options connect, print and exit before the logger is
            // assigned below, so nothing on this path may call logger. This path sends the
            // IRVersionFormattedForApi that basicOptionChecks takes from "-v".
            if(runOption.equals("workflow") || runOption.equals("version") ) {
                try {
                    WSStubConnections wsconn = WSStubConnections.getInstance();

                    // A nonzero return from basicConnectionOpen means the connection could not be
                    // opened.
                    if(basicConnectionOpen() != 0) {
                        System.out.println("ERROR  : IonReporterUploader unable to open connection to IR.");
                        throw new Exception("ERROR  : IonReporterUploader unable to open connection to IR.");
                    } else if( ! (wsconn.authCheck()).startsWith("SUCCESS") ) {
                        System.err.println("ERROR  : IonReporterUploader IR authentication failed.");
                        throw new Exception("ERROR  : IonReporterUploader IR authentication failed.");
                    }  else {
                        // Both handlers print the server's reply to standard output for the caller
                        // to read.
                        if(runOption.equals("workflow")) onWorkflowEvent();
                        if(runOption.equals("version")) onVersionEvent();
                    }
                } catch(Exception e) {
                    System.err.println("ERROR in IR connection / authentication "+e.getMessage());
                    // The cause is kept so the outer catch gets the original error.
                    throw new Exception("ERROR in IR connection / authentication ", e);
                }
                // Exit code 0 after a successful workflow or version query; the upload steps below
                // never run on this path.
                System.exit(0);
            } // end of workflow stuff



            // config logging
            logger = Logger.getLogger(LauncherForUploadOnly.class);
            logger.info("Ion Reporter Analysis Launcher Client Started...");

            // load the uploader properties, then set log file path and create the file if necessary
            File iruPropertiesFile = new File(System.getenv("RUNINFO__PLUGIN_DIR"), "IonReporterUploader.properties");
            // A missing properties file exits with 1 straight away, before the start JSON is read.
            if(!iruPropertiesFile.exists()){
                System.err.println("ERROR unable to find the IonReporterUploader Properties file " + iruPropertiesFile.getAbsolutePath());
                System.exit(1);
            }
            iruProperties.load(new FileInputStream(iruPropertiesFile));
            File logFile;
            // -l names the file, otherwise ./IonReporterPlugin.log is used; the parent folders and
            // the file are created when missing, and nothing else in this class reads logFile.
            if (cl.hasOption("l")) logFile = new File(cl.getOptionValue("l")); else logFile = new File(".", "IonReporterPlugin.log");
            if (!logFile.exists()) {
                if (logFile.getParentFile() != null) logFile.getParentFile().mkdirs();
                logFile.createNewFile();
            }
            // If log.home is unset, the File constructor with a null parent treats "log.txt" as a
            // relative path.
            String logHome = System.getProperty("log.home");

            logger.info("log file is " + new File(logHome, "log.txt").getAbsolutePath());
            logger.info("run option is " + runOption);

            // Thrown as a RuntimeException so that exitCode becomes 1 and the finally block still
            // runs.
            if ( ! cl.hasOption("j")) {
                throw new RuntimeException("PLUGIN INTERNAL ERROR  :  RunTime Configuration JSON File must be specified with -j option, at plugin invocation.");
            }

            // The link in this message stays a link because writeStatusBlockHtmlEntry turns
            // "<a&nbsp;" back into "<a ".
            forBlockStatus.append("Upload to Ion Reporter is in progress. Please click <a href=status.html>here</a> for the upload status.\n");

            torrentPluginConfigJSONFileName = cl.getOptionValue("j");
            File pluginConfigFile = new File(torrentPluginConfigJSONFileName);
            try {
                // A missing or unreadable -j file stops main; nothing below can run without it.
                startPluginJsonMap = jsonMapper.readValue(pluginConfigFile, Map.class);
            } catch(Exception e) {
                throw new RuntimeException("ERROR  :  could not read json data from startplugin.json " + torrentPluginConfigJSONFileName, e);
            }


            try {
                // The cast does not fail on a missing key, so pluginconfigJsonMap can be null; the
                // token, port, protocol, server and version checks below test for null.
                pluginconfigJsonMap = (Map<String, Object>) startPluginJsonMap.get("pluginconfig");
            } catch(Exception e) {
                throw new RuntimeException("ERROR  :  could not read json data [startplugin.json] [pluginconfig]   " + torrentPluginConfigJSONFileName, e);
            }

            try {
                // A missing "upload" key or a null pluginconfig throws here and keeps the default
                // "both".
                uploadFileTypeOption = pluginconfigJsonMap.get("upload").toString().trim();
            } catch(Exception e) {
                //no "upload" option given, keep the default of "both"
            }
            logger.info("Upload Files of type(s) : " + uploadFileTypeOption);
            
            // Examples: "vcf_only" clears uploadBam only, "bam_only" clears uploadVcf only, and an
            // unknown value such as "none" clears both.
            if(  ! uploadFileTypeOption.equalsIgnoreCase("bam_only") 
              && ! uploadFileTypeOption.equalsIgnoreCase("both")) {
                uploadBam = false;
            }
            if(  ! uploadFileTypeOption.equalsIgnoreCase("vcf_only") 
              && ! uploadFileTypeOption.equalsIgnoreCase("both")) {
                uploadVcf = false;
            }

            try {
                // A plan that is missing leaves planJsonMap null, and the next lookup then throws
                // inside its own try.
                planJsonMap = (Map<String, Object>) startPluginJsonMap.get("plan");
            } catch(Exception e) {
                throw new RuntimeException("ERROR  :  could not read json data [startplugin.json] [plan]   " + torrentPluginConfigJSONFileName, e);
            }

            try {
                // A map casts directly. A string throws ClassCastException and is parsed as JSON
                // in the fallback, and anything else ends with an empty map.
                planBarcodedSamplesJsonMap = (Map<String, Object>) planJsonMap.get("barcodedSamples");
            } catch(Exception e) {
                //barcodedSamples may be given as a json string instead of a map
                try {
                    String tryString = (String) planJsonMap.get("barcodedSamples");
                    planBarcodedSamplesJsonMap = (Map<String, Object>) jsonMapper.readValue(tryString, Map.class);
                } catch(Exception x) {
                    logger.info("[startplugin.json] [plan] [barcodedSamples] section not found, OK");
                    planBarcodedSamplesJsonMap = new HashMap<String, Object>();
                }
            }
            // A plan without barcodedSamples returns null from get, which the cast accepts, so it
            // is replaced here.
            if(planBarcodedSamplesJsonMap == null) planBarcodedSamplesJsonMap = new HashMap<String, Object>();

            try {
                // depends is optional; when it is absent the empty default map stays, and
                // getIncrementalPluginResultsDir receives it.
                if( startPluginJsonMap.containsKey("depends") ) {
                    dependsJsonMap = (Map<String, Object>) startPluginJsonMap.get("depends");
                }
            } catch(Exception e) {
                //there is no dependency
            }

            try {
                // expmeta is required; later lines read chipBarcode, instrument and run_name from
                // it.
                expMetaJsonMap = (Map<String, Object>) startPluginJsonMap.get("expmeta");
            } catch(Exception e) {
                throw new RuntimeException("ERROR  :  could not read json data [startplugin.json] [expmeta]   " + torrentPluginConfigJSONFileName, e);
            }

            // chip barcode
            try {
                // A chipBarcode that is not a string is logged as a warning and tsChipId stays at
                // its previous value.
                tsChipId = (String)expMetaJsonMap.get("chipBarcode");
            } catch(Exception x) {
                logger.info("WARNING  :  could not read json data [startplugin.json] [expmeta] [chipBarcode]   " + torrentPluginConfigJSONFileName);
            }

            // A missing or empty barcode becomes "Unknown_" plus a random UUID, which keeps
            // Chip.ID unique for each run.
            if ( tsChipId == null || tsChipId.isEmpty() ) {
                tsChipId = "Unknown_"+ UUID.randomUUID().toString(); //give a unique ID
                logger.info("WARNING  :  unable to extract the chip barcode id from the plan. ");
                logger.info("            Assuming a random generated id of " + tsChipId);
            }

            try {
                // An empty instrument falls back to pgm; a missing instrument throws inside this
                // try, so only a warning is logged.
                instrumentName = (String)expMetaJsonMap.get("instrument");
                if(instrumentName.isEmpty()) instrumentName = (String)expMetaJsonMap.get("pgm");
            } catch(Exception x) {
                logger.info("WARNING  :  could not read json data [startplugin.json] [expmeta] [instrument]  or [startplugin.json] [expmeta] [pgm]  " + torrentPluginConfigJSONFileName);
            }

            try {
                runName = (String)expMetaJsonMap.get("run_name");
            } catch(Exception x) {
                logger.info("WARNING  :  could not read json data [startplugin.json] [expmeta] [run_name]   " + torrentPluginConfigJSONFileName);
            }


            try {
                // runinfo supplies the folders, library, barcodeId, plugin section and results
                // path used for the rest of the run.
                runinfoJsonMap = (Map<String, Object>) startPluginJsonMap.get("runinfo");
            } catch(Exception e) {
                throw new RuntimeException("ERROR  :  could not read json data [startplugin.json] [runinfo]   " + torrentPluginConfigJSONFileName, e);
            }

            //don't check if analysis_dir is available, because if its not available, what would we do ?
            analysisDir  = runinfoJsonMap.get("analysis_dir").toString();
            // analysis_dir and results_dir are required; a missing key makes toString throw and
            // ends the run.
            logger.info("plugin directory is " + runinfoJsonMap.get("plugin_dir"));
            resultsDir = runinfoJsonMap.get("results_dir").toString();
            // isBarcodeRun reads runinfo barcodeId, so it can only be called once runinfoJsonMap
            // is loaded.
            logger.info("Is a barcoded run : "+isBarcodeRun());

            // name of the reference
            TSReferenceName = runinfoJsonMap.get("library").toString();

            // pluginresult is optional and defaults to "".
            if ( runinfoJsonMap.containsKey("pluginresult")) {
              TSPluginResultID = runinfoJsonMap.get("pluginresult").toString();
            }
            if ( TSPluginResultID == null || TSPluginResultID.isEmpty() ) TSPluginResultID = "";
          

            try {
                // plugin holds the name, version, results_dir and userInput of this run.
                runinfoPluginJsonMap = (Map<String, Object>) runinfoJsonMap.get("plugin");
            } catch(Exception e) {
                throw new RuntimeException("ERROR  :  could not read json data [startplugin.json] [runinfo][plugin]   " + torrentPluginConfigJSONFileName, e);
            }

            // get the plugin name and version
            pluginName = runinfoPluginJsonMap.get("name").toString();
        // Scratch folder shared by all runlevel processes of the run; the timestamp, submission
        // count, serial, version counts and session id files are read or written here.
        commonScratchWriteDir = (String) runinfoPluginJsonMap.get("results_dir");


            // get the plugin version
            pluginVersion = runinfoPluginJsonMap.get("version").toString();
            if(pluginVersion == null) pluginVersion = "";
            logger.info("IonReporterUploader Version is " + pluginVersion);


            try {
                // runplugin must be loaded before resolvePgmOrProtonRun, which reads run_type and
                // runlevel from it.
                runpluginJsonMap = (Map<String, Object> )startPluginJsonMap.get("runplugin");
            } catch(Exception e) {
                throw new RuntimeException("ERROR  :  could not read json data [startplugin.json] [runplugin]   " + torrentPluginConfigJSONFileName, e);
            }
            // Sets runType, runLevel and the two run flags, which every later branch on the run
            // kind depends on.
            resolvePgmOrProtonRun();
            // blockId comes from runplugin through a cast, while numBlocks is required and
            // converted with toString.
            blockId = (String)runpluginJsonMap.get("blockId");
            numBlocksString = runpluginJsonMap.get("numBlocks").toString();


            // Opening with FileWriter truncates summary.html. This happens only in the first
            // process of a run, and summarize appends to the file later at post or for a wholeChip
            // run.
            if ( (isAProtonRun && runLevel.equalsIgnoreCase("pre")) || isAPGMRun) {
                blockStatusBW = new BufferedWriter(new FileWriter(new File(commonScratchWriteDir, statusBlockSummaryHtmlFileName)));
            }

            // The reporter is created for every run level, but cleanUp runs only in the first
            // process of a run (wholeChip, or composite pre).
            statusReporter = new StatusReporter(pluginName, TSPluginResultID, commonScratchWriteDir, runLevel, blockId);
            if((isAProtonRun && runLevel.equalsIgnoreCase("pre")) || false ||  isAPGMRun) {
                statusReporter.cleanUp();
            }
            // A composite run at pre or post sets an empty progress value.
            if((isAProtonRun) && (runLevel.equalsIgnoreCase("pre") || runLevel.equalsIgnoreCase("post"))) {
                statusReporter.setProgress("");
            }
            // Marks this run level as Running with error flag "false"; summarize later replaces it
            // with Completed and the real flag.
            statusReporter.putRunLevelStatus("Running", "false", "", null);
            statusReporter.newWriteHtml();



            // get the user input parameters for the samples

            boolean needToCreateUserInputs = false;
            try {
                // First shape: userInput is a map that holds a userInputInfo list. A list given
                // directly fails this cast to HashMap and goes to the fallback below.
                runinfoPluginuserInpJsonMap = (HashMap <String, Object>) runinfoPluginJsonMap.get("userInput");
                runinfoPluginuserInputInfoJsonMaps = (ArrayList<Map<String, Object>>) runinfoPluginuserInpJsonMap.get("userInputInfo");
            } catch(Exception x) {
                try {
                    //fallback: userInput given directly as a list
                    runinfoPluginuserInputInfoJsonMaps = (ArrayList<Map<String, Object>>) runinfoPluginJsonMap.get("userInput");
                } catch(Exception y) {
                    // Any other shape sets the flag, and the list is then generated from the
                    // basecaller datasets.
                    needToCreateUserInputs = true;
                }
            }
            // A null or empty list is treated the same as a missing one.
            if(runinfoPluginuserInputInfoJsonMaps == null || runinfoPluginuserInputInfoJsonMaps.isEmpty()) needToCreateUserInputs = true;
            if ( needToCreateUserInputs ) {
                logger.info("WARNING  :  Could not read json data [startplugin.json] [runinfo][plugin][userInput][userInputInfo]... " + torrentPluginConfigJSONFileName);

                // These lines reach the status block through windUpStatusBlockForPre.
                forBlockStatus.append("\nTS Analysis is not associated to a plan where IonReporterUploader is enabled and configured.\n");
                forBlockStatus.append("IonReporterUploader will scan through the basecaller outputs and upload all available samples.\n\n");

                // Bam counts are only needed for barcoded runs, where a barcode with no non-empty
                // bam is dropped.
                if ( isBarcodeRun()) {
                    populateBarcodeBamCounts();
                }


                //build the user input entries from the basecaller datasets

                File basecallerJsonFile = new File((String)runinfoJsonMap.get("basecaller_dir"), "datasets_basecaller.json");
                // getBaseCallerMap fills this list with every dataset, marking those removed by
                // barcode filtering with _iru_isFiltered.
                ArrayList<Map<String, Object>> datasetsList = new ArrayList<Map<String, Object>>();

                try {
                    // A failure here stops the run and sets the flag, so summarize reports the run
                    // level as failed.
                    getBaseCallerMap((String)runinfoJsonMap.get("basecaller_dir"), datasetsList);
                } catch(Exception x) {
                    flag_allSamplesAreInvalid = true;
                    allSamplesInvalidReason = "BaseCaller Error";
                    throw new RuntimeException("ERROR  :  BaseCaller Error on Torrent Suite Analysis", x);
                }

                // The generated list replaces whatever partial value the parsing above left.
                runinfoPluginuserInputInfoJsonMaps = new ArrayList<Map<String, Object>>();
                // Only the last folder name of analysis_dir is kept as the base sample name.
                String analysisDirName =  (String)runinfoJsonMap.get("analysis_dir");
                analysisDirName = new File(analysisDirName).getName();
                // Every generated entry shares one random setid, which later gets the timestamp
                // appended.
                String uniqueString = UUID.randomUUID().toString();
                // Counter used only for naming samples in runs without barcodes.
                int i = 1;
                for(Map<String,Object> dataset : datasetsList ) {

                    // Filtered datasets get no user input entry at all.
                    if(dataset.containsKey("_iru_isFiltered")) continue; //skip the bams removed by barcode filtering

                    HashMap <String, Object> runinfoPluginuserInputJsonMap = new HashMap <String, Object>();

                    String sampleNameRefined = analysisDirName;
                    String individualBarcodeId = "";
                    if( isBarcodeRun())  {
                        try {
                            // The barcode is the second "/"-separated field of dataset_name; for
                            // example "run/BC01" gives "BC01", while a name without "/" throws and
                            // stops the run.
                            String[] datasetNameFields = ((String) dataset.get("dataset_name")).split("/");
                            individualBarcodeId = datasetNameFields[1].trim();
                            // filter out the ones that dont have a match
                            if(individualBarcodeId.equalsIgnoreCase("No_barcode_match")) {
                                    continue;
                            }
                            // A barcode missing from barcodeBamCountsMap gives null, which throws
                            // on intValue and reaches the catch below.
                            Integer countOfBam = barcodeBamCountsMap.get(individualBarcodeId);

                            // A barcode whose bam files are all empty or missing gets no entry.
                            if(countOfBam.intValue() == 0) {
                                continue;
                            }

                            // Example: analysis folder "Auto_R1" and barcode "BC01" give the
                            // sample name "Auto_R1_BC01".
                            sampleNameRefined+="_"+individualBarcodeId;
                        } catch (Exception e) {
                            logger.info("Error extracting barcode information from the datasets_basecaller.json  " + basecallerJsonFile.getAbsolutePath(), e);
                            throw new Exception("Error extracting barcode information from the datasets_basecaller.json  " + basecallerJsonFile.getAbsolutePath());
                        }
                    } else {
                        // Without barcodes the first dataset keeps the bare folder name and later
                        // ones get "_2", "_3" and so on, for example "Auto_R1", "Auto_R1_2".
                        if(i >1) sampleNameRefined+="_" +Integer.toString(i);
                        i++;
                    }

                    // Spaces become underscores, the same change that every later reader of
                    // "sample" makes.
                    sampleNameRefined = sampleNameRefined.replace(' ', '_');
                    // Defaults for a sample without a plan: no workflow, no relation, role self
                    // and gender Unknown.
                    runinfoPluginuserInputJsonMap.put("Workflow", "");
                    runinfoPluginuserInputJsonMap.put("sample", sampleNameRefined );
                    runinfoPluginuserInputJsonMap.put("barcodeId", individualBarcodeId);
                    runinfoPluginuserInputJsonMap.put("Relation", "");
                    runinfoPluginuserInputJsonMap.put("RelationRole", "self" );
                    runinfoPluginuserInputJsonMap.put("Gender", "Unknown");
                    // The shared setid ties all generated samples together as one set.
                    runinfoPluginuserInputJsonMap.put("setid", uniqueString);
                    runinfoPluginuserInputInfoJsonMaps.add(runinfoPluginuserInputJsonMap);
                }
                // The generated list is written back into the plugin section under userInput.
                runinfoPluginJsonMap.put("userInput", runinfoPluginuserInputInfoJsonMaps);
                logger.info("            Created a temporary section for [runinfo][plugin][userInput] in startplugin.json ...");
            }


            //Merge the barcode details of [plan][barcodedSamples] into the user input entries with the same barcode

            Set<String> planBarcodedSamplesJsonMapKeys = planBarcodedSamplesJsonMap.keySet();
            // The loop below reads keySet() again and does not use this variable.
            if ( planBarcodedSamplesJsonMapKeys == null ) planBarcodedSamplesJsonMapKeys = new HashSet<String>();
            // Copies the per-barcode details of each planned sample into the user input entry with
            // the same barcodeId. For example {"S1": {"barcodes":["BC01"], "BC01":
            // {"nucleotideType":"DNA"}}} gives the BC01 entry sample "S1", NucleotideType "DNA"
            // and the merged marker.
            for( String sName : planBarcodedSamplesJsonMap.keySet()) {

                Map <String, Object> sampleInfo = (Map <String, Object>)planBarcodedSamplesJsonMap.get(sName);
                if( sampleInfo == null || sampleInfo.isEmpty() ) continue;
                // Samples without a barcodes list are skipped, so in a run without barcodes
                // nothing is merged.
                List<String> bcodes = (List<String>)sampleInfo.get("barcodes");
                if( bcodes == null || bcodes.isEmpty()) continue;

                for( String bcode: bcodes ) {
                    // The details of each barcode are stored in sampleInfo under the barcode
                    // itself as key.
                    Map <String,Object> sampleBarcodeHash = (Map <String,Object> )sampleInfo.get(bcode);
                    if ( sampleBarcodeHash == null || sampleBarcodeHash.isEmpty() ) {
                        logger.info("WARN   :   Unable to merge barcode details " + bcode + " from barcodedSamples section. No futher details of the sample are available for this barcode.");
                        continue;
                    }

                    boolean foundBarcode = false;
                    // Only entries whose barcodeId matches are considered; entries without a
                    // barcode never take plan details.
                    for( Map<String,Object> runinfoPluginuserInputJsonMap : runinfoPluginuserInputInfoJsonMaps ) {
                        String b = (String)runinfoPluginuserInputJsonMap.get("barcodeId");
                        if ( b == null || b.isEmpty() ) continue;
                        if ( ! b.equals(bcode)) continue;

                        // The marker makes the first planned sample win when two planned samples
                        // claim the same barcode.
                        if(runinfoPluginuserInputJsonMap.containsKey("detailsAreFromBarcodeSamples")) {
                            logger.info("WARN   :   Unable to merge barcode details" + bcode + " from barcodedSamples section. Such a barcode info was already merged from some other sample on the barcodeSamples set. Ignoring the barcode details from the barcodedSamples section.");
                        } else {
                            for ( String k : sampleBarcodeHash.keySet()) {
                                runinfoPluginuserInputJsonMap.put(k, sampleBarcodeHash.get(k));
                            }
                            // The planned sample name replaces the generated one.
                            runinfoPluginuserInputJsonMap.put("sample", sName);  //actual sample name is this one. The other key name is a dummy value. Set this one correctly.
                            // The value is copied into the NucleotideType key because the RNA
                            // suffix and the metadata writers read that key.
                            runinfoPluginuserInputJsonMap.put("NucleotideType", sampleBarcodeHash.get("nucleotideType"));
                            runinfoPluginuserInputJsonMap.put("detailsAreFromBarcodeSamples", "1");
                            foundBarcode = true;
                        }
                        // The break stops at the first entry with a matching barcode, whether or
                        // not it was merged, so later entries with the same barcode are never
                        // looked at.
                        break;
                    }
                    // A planned barcode that no user input entry carries is only logged.
                    if (! foundBarcode ) {
                        logger.info("WARN   :   Unable to merge barcode details" + bcode + " from barcodedSamples section. No such barcode on the basecaller outputs.  Ignoring the barcode details from the barcodedSamples section.");
                    }
                }
            }

            // initialize the progress hash object
            ClientUtils.setProgressHashDir((String)runinfoJsonMap.get("results_dir"));
            // The progress hash uses results_dir, and filesOpenCountMax is passed as its size
            // argument.
            ClientUtils.initProgressHash(filesOpenCountMax);



            // "none" and a missing value both become "", so a run without barcodes compares ""
            // with "".
            String plannedBarcodeKit = (String)planJsonMap.get("barcodeId");
            if(plannedBarcodeKit == null) plannedBarcodeKit = "";
            if(plannedBarcodeKit.equals("none")) plannedBarcodeKit = "";

            String experimentBarcodeKit = (String)runinfoJsonMap.get("barcodeId");
            if(experimentBarcodeKit == null) experimentBarcodeKit = "";
            if(experimentBarcodeKit.equals("none")) experimentBarcodeKit = "";

            // A mismatch ignoring case is only logged; the run continues using runinfo's barcodeId
            // through isBarcodeRun.
            if( ! plannedBarcodeKit.equalsIgnoreCase(experimentBarcodeKit)) {
                logger.info("WARNING  :  Inconsistency in the planned barcode kit and the experiment barcode kit.  Planned barcode kit = \"" + plannedBarcodeKit +"\"   Expermient barcode kit = \"" + experimentBarcodeKit + "\"");
            }

            // the authtoken could be repeated as an option or configured by the user
            if (cl.hasOption("t")) {
                // The command line wins over pluginconfig. When neither gives a non-empty value
                // the run stops, and the same rule holds for port, protocol, server and version
                // below.
                authToken = cl.getOptionValue("t");
                logger.info("auth token is from -t option ");
            } else if (pluginconfigJsonMap == null || pluginconfigJsonMap.get("token") == null ||  pluginconfigJsonMap.get("token").toString().equals("")) {
                throw new RuntimeException("ERROR  :  Unable to determine the Ion Reporter authentication token");
            } else {
                authToken = pluginconfigJsonMap.get("token").toString();
                logger.info("auth token is from the plugin configuration ");
            }
            // Only the ends of the token are trimmed; spaces inside it are kept, unlike port,
            // protocol and server.
            authToken = authToken.trim();

            // the port number could be repeated as an option or configured by the user
            if (cl.hasOption("x")) {
                port = cl.getOptionValue("x");
                logger.info("grws port is from -x option ");
            } else if (pluginconfigJsonMap == null || pluginconfigJsonMap.get("port") == null || pluginconfigJsonMap.get("port").toString().equals("")) {
                throw new RuntimeException("ERROR  :  Unable to determine the grws port");
            } else {
                port = pluginconfigJsonMap.get("port").toString();
                logger.info("grws port is from the plugin configuration");
            }

            // All spaces are removed, so " 4 43 " becomes "443".
            port = port.trim();
            port = port.replace(" ", "");
            logger.info("grws port is " + port);

            // the protocol could be repeated as an option or configured by the user
            if (cl.hasOption("p")) {
                protocol = cl.getOptionValue("p");
                logger.info("grws protocol is from -p option ");
            } else if (pluginconfigJsonMap == null || pluginconfigJsonMap.get("protocol") == null || pluginconfigJsonMap.get("protocol").toString().equals("")) {
                throw new RuntimeException("ERROR  :  Unable to determine the grws protocol");
            } else {
                protocol = pluginconfigJsonMap.get("protocol").toString();
                logger.info("grws protocol is from the plugin configuration");
            }
            protocol = protocol.trim();
            protocol = protocol.replace(" ", "");
            logger.info("grws protocol is " + protocol);


            // the address could be repeated as an option or configured by the user
            if (cl.hasOption("a")) {
                serverAddress = cl.getOptionValue("a");
                logger.info("grws server address is from -a option ");
            } else if (pluginconfigJsonMap == null || pluginconfigJsonMap.get("server") == null || pluginconfigJsonMap.get("server").toString().equals("")) {
                throw new RuntimeException("ERROR  :  Unable to determine the grws server address");
            } else {
                serverAddress = pluginconfigJsonMap.get("server").toString();
                logger.info("grws server address is from the plugin configuration");
            }

            serverAddress = serverAddress.trim();
            serverAddress = serverAddress.replace(" ", "");
            logger.info("grws server address is " + serverAddress);


            // the IR version could be repeated as an option or configured by the user
            if (cl.hasOption("v")) {
                // Here IRVersion holds the raw -v text, while basicOptionChecks stored the
                // converted API form.
                IRVersion = cl.getOptionValue("v");
                logger.info("IR Version that grws needs to talk to, is from -v option ");
            } else if (pluginconfigJsonMap == null || pluginconfigJsonMap.get("version") == null || pluginconfigJsonMap.get("version").toString().equals("")) {
                throw new RuntimeException("ERROR  :  Unable to determine the IR Version that grws needs to talk to.");
            } else {
                IRVersion = pluginconfigJsonMap.get("version").toString();
                logger.info("IR Version that grws needs to talk to, is from the plugin configuration ");
            }

            // The text may still be a display form; the next call turns it into the API form.
            IRVersion = IRVersion.trim();

            // ClientUtils returns "" for text it does not recognize, and the run then falls back
            // to version 12.
            IRVersionFormattedForApi = ClientUtils.getIRVersionFormattedForApi(IRVersion);
            if(IRVersionFormattedForApi.equals("")) {
                logger.info("WARNING   : IR Version \"" +IRVersion+"\"is not recognized. Assuming IRVersion of IR12");
                IRVersion = "IR 1.2";
                IRVersionFormattedForApi = "12";
            }
            // Display and double forms are derived from the API form; the defaults pair "12" with
            // "IR 1.2" and 1.2.
            IRVersionFormattedForDisplay = ClientUtils.getIRVersionFormattedForDisplay(IRVersionFormattedForApi);
            IRVersionFormattedDouble = ClientUtils.getIRVersionFormattedDouble(IRVersionFormattedForDisplay);
            // Mapped bam needs a server of version 2.0 or more and a real reference; otherwise the
            // basecaller bam is sent.
            if(IRVersionFormattedDouble < 2.0) {
                uploadMappedBam = false;
            } else if( TSReferenceName.isEmpty() || "none".equalsIgnoreCase(TSReferenceName)) {
                uploadMappedBam = false;
            }


            // version.txt in the analysis folder is a properties file; its Torrent_Suite key is
            // the report version.
            File TSReportVersionsFile = new File(analysisDir, "version.txt");
            try {
                TSReportVersionsProperties = new Properties();
                TSReportVersionsProperties.load(new FileInputStream(TSReportVersionsFile));
                // An unreadable file or a missing key stops the run; a missing key gives null, and
                // the substring below then throws.
                TSReportVersion = TSReportVersionsProperties.getProperty("Torrent_Suite");
            } catch(Exception e) {
                throw new RuntimeException("ERROR  :  could not read the TS analysis report version file " + TSReportVersionsFile.getAbsolutePath() + "  ...exit(1)...");
            }
            logger.info("TS Analysis Report Version is " + TSReportVersion);
            // Only the first three characters are parsed, so "3.2.1-1" gives 3.2; a value shorter
            // than three characters throws and ends the run.
            double TSReportVersionNumber = Double.parseDouble(TSReportVersion.substring(0,3));
            // Below 3.0 the run stops; the message is queued for the status block first so that
            // the wind-up in the finally block shows it.
            if ( TSReportVersionNumber < 3.0 ) {
                forBlockStatus.append("\nTS Analysis Report was found to be done using a TS version of \"" + TSReportVersion+"\""+"\n");
                forBlockStatus.append("FATAL   There is no compatible Ion Reporter or IonReporterUploader for this version of the TS Analysis report\n\n");
                logger.info("WARNING  :  TS Analysis Report was found to be done using a TS version of \"" + TSReportVersion+"\"");
                throw new RuntimeException("ERROR  :  There is no compatible Ion Reporter or IonReporterUploader for this version of the TS Analysis report");
            } else if ( TSReportVersionNumber < 3.4 &&  ! IRVersionFormattedForApi.equals("12") ) {  //older reports fall back to IR 1.2 due to bam format differences
                logger.info("WARNING  :  TS Analysis Report was found to be done using a TS version of \"" + TSReportVersion+"\"");
                logger.info("            User's choice of IR version \"" + IRVersionFormattedForDisplay+"\" could not be used for upload / analysis, for this version of the TS report");
                logger.info("            due to bam file format compatibility differences.");
                logger.info("            Switching to IR Version   IR 1.2 ");
                forBlockStatus.append("\nTS Analysis Report was found to be done using a TS version of \"" + TSReportVersion+"\""+"\n");
                forBlockStatus.append("Your choice of IR version \"" + IRVersionFormattedForDisplay+"\" could not be used for upload / analysis, for this version of the TS report,"+"\n");
                forBlockStatus.append("due to bam file format compatibility differences."+"\n");
                forBlockStatus.append("Switching to IR Version   IR 1.2 " +"\n\n");
                IRVersion = "IR 1.2";
                IRVersionFormattedForApi = "12";
                IRVersionFormattedForDisplay = ClientUtils.getIRVersionFormattedForDisplay(IRVersionFormattedForApi);
                IRVersionFormattedDouble = ClientUtils.getIRVersionFormattedDouble(IRVersionFormattedForDisplay);
            }


            logger.info("IR Version to talk to, is " + IRVersionFormattedForDisplay + "  (" + IRVersionFormattedForApi + ")");

            // Only the first line of each scratch file is read.
            File timestamp = new File(commonScratchWriteDir, "timestamp.txt");
            try {
                BufferedReader timeStampBR = new BufferedReader(new FileReader(timestamp));
                String time = timeStampBR.readLine();
                pluginExecTimeStamp = time.trim();
            } catch(IOException ioc){
                throw new RuntimeException("ERROR  :  Unable to extract timestamp information from "+ timestamp.getAbsolutePath(), ioc);
            }
            logger.info("timestamp = "+pluginExecTimeStamp);


            File submissionCountFile = new File(commonScratchWriteDir, "submissionCount.txt");
            try {
                BufferedReader submissionCountBR = new BufferedReader(new FileReader(submissionCountFile));
                String count = submissionCountBR.readLine();
                // The "v" prefix makes the submission folder name, for example "v3".
                pluginSubmissionCount = "v"+count.trim();
            } catch(IOException ioc){
                throw new RuntimeException("ERROR  :  Unable to extract Uploader submission count information from "+ submissionCountFile.getAbsolutePath(), ioc);
            }
            logger.info("Uploader submission is = "+pluginSubmissionCount);


            File serialNoFile = new File(commonScratchWriteDir, "serial.txt");
            try {
                BufferedReader serialNoBR = new BufferedReader(new FileReader(serialNoFile));
                // serial.txt is closed after reading.
                instrument_serial_number = serialNoBR.readLine().trim();
                serialNoBR.close();
            } catch(IOException e){
                throw new RuntimeException("ERROR  :  Unable to extract instrument serial number information from "+ serialNoFile.getAbsolutePath(), e);
            }

            // The chip type table sits in the plugin folder next to the uploader properties.
            File TsToIrChipTypeFile = new File(System.getenv("RUNINFO__PLUGIN_DIR"), "TsToIrChipType.properties");
            try {
                tsToIrChipTypeProperties = new Properties();
                tsToIrChipTypeProperties.load(new FileInputStream(TsToIrChipTypeFile));
            } catch(IOException e){
                throw new RuntimeException("ERROR  :  Unable to load a plugin properties file "+TsToIrChipTypeFile.getAbsolutePath(), e);
            }

            // The status block is written and closed here, so the call in the finally block does
            // nothing if the run gets this far.
            windUpStatusBlockForPre();

            WSStubConnections wsconn = WSStubConnections.getInstance();
            // Proxy values end up on the shared connection, where uploadAFile copies them for each
            // file.
            wsconn.getProxySettingsFromEnvironmentVariableIfAvailable(false);

            logger.info("opening connection ...");
            // Progress steps report the connection open and the authentication below.
            ClientUtils.progressReport(0, 3, "Opening Connection", "Opening connection");
            if(basicConnectionOpen() != 0) {
                ClientUtils.progressReport(0, 0, "Connection Failed!", "");
                throw new RuntimeException("ERROR  :  Connection Failed !!!");
            } else {
                logger.info("                       ...connected.");
            }

            logger.info("authentication check ...");
            // Second authentication check; this one uses the token and server settled above.
            String authCheckMessage = wsconn.authCheck();
            if(! authCheckMessage.startsWith("SUCCESS") ) {
                ClientUtils.progressReport(0, 0, "ERROR : Authentication Failed", "");
                throw new RuntimeException("ERROR  :  Authentication Failed !!!");
            } else {
                logger.info("                        ... auth check is fine.");
            }

            // The timestamp folder, submission count, retry count and version double are set on
            // the shared connection before any upload.
            String dataRootSubFolder = pluginExecTimeStamp;
            wsconn.setDataRootSubFolder(dataRootSubFolder);
            wsconn.setPluginSubmissionCount(pluginSubmissionCount);
            wsconn.setCtrlSignalsRetryCount(ctrlSignalsRetryCount);
            // The connection keeps its own copy of the version double.
            wsconn.setIRVersionFormattedDouble(IRVersionFormattedDouble) ;
            // The token is checked through UploadUtilities.eulaCheck; a false result stops the
            // run.
            if ( ! UploadUtilities.eulaCheck(authToken)) {
                ClientUtils.progressReport(0, 0, "ERROR : User credential error", "");
                throw new RuntimeException("ERROR  :  User credential error");
            }


            try {
                // A failure here is only logged; sampleUploadPath is then built on "".
                orgUploadPath = wsconn.getUploadPath();
            } catch(Exception x) {
                logger.info("");
                logger.info("ERROR  :  Unable to extract upload destination path for VCF file uploads. No VCF files could be uploaded. ");
                logger.info("");
            }
            // Example: root "/data/org", timestamp "T1" and count "v2" give "/data/org/T1/v2".
            sampleUploadPath = orgUploadPath + File.separator + pluginExecTimeStamp + File.separator + pluginSubmissionCount;
            // Printed in the first process of a run only, so a composite run shows it once.
            if( (isAPGMRun) || (isAProtonRun && runLevel.equals("pre")))
                System.out.println("Upload Destination Path is " + sampleUploadPath);
            wsconn.setSampleUploadPath(sampleUploadPath);

            // S3 is never used below version 4.0; otherwise the server decides whether it is used
            // and whether it is direct.
            if ( IRVersionFormattedDouble < 4.0 ) {
                s3UploadRequired = false;
            }

            if ( s3UploadRequired ) {
                // The server may still turn S3 off here.
                s3UploadRequired = UploadUtilities.getS3UploadRequirement();
                s3UploadIsDirect = UploadUtilities.isS3Direct();
            }
            wsconn.setS3UploadRequired(s3UploadRequired);
            wsconn.setS3UploadIsDirect(s3UploadIsDirect);

            wsconn.setAvailableStorageSpaceCheck(e1_availableStorageSpaceCheck);
            
            // The server reports whether it is a cloud deployment, and that choice picks the
            // properties keys below.
            isCloudIRServerDeployment = wsconn.isCloudIRServerDeployment();

            String s = null;
            // A local server reads local.ir.*, while a cloud server reads pgm.* or proton.*
            // according to the run flags; a missing stream count stops the run.
            if(! isCloudIRServerDeployment) {
                s = iruProperties.getProperty("local.ir.numParallelStreams");
                if(s == null || s.isEmpty()) {
                    throw new RuntimeException("ERROR  :  Unable to determine \"local.ir.numParallelStreams\" from the properties file  " + iruPropertiesFile.getAbsolutePath());
                } else {
                    numParallelStreams = Integer.parseInt(s);
                }

                // The segment size text is upper-cased before conversion, so "128m" and "128M" are
                // read the same way.
                s = iruProperties.getProperty("local.ir.fileSegmentSize").toUpperCase();
                if(s == null || s.isEmpty()) {
                    throw new RuntimeException("ERROR  :  Unable to determine \"local.ir.fileSementSize\" from the properties file  " + iruPropertiesFile.getAbsolutePath());
                }
            } else {
                // On a cloud server the run flags pick the keys, so a cloud run must be wholeChip
                // or composite to read them.
                if(isAPGMRun) {
                    s = iruProperties.getProperty("pgm.numParallelStreams");
                    if(s == null || s.isEmpty()) {
                        throw new RuntimeException("ERROR  :  Unable to determine \"pgm.numParallelStreams\" from the properties file  " + iruPropertiesFile.getAbsolutePath());
                    } else {
                        numParallelStreams = Integer.parseInt(s);
                    }

                    s = iruProperties.getProperty("pgm.fileSegmentSize").toUpperCase();
                    if(s == null || s.isEmpty()) {
                        throw new RuntimeException("ERROR  :  Unable to determine \"pgm.fileSementSize\" from the properties file  " + iruPropertiesFile.getAbsolutePath());
                    }
                } else if(isAProtonRun) {
                    s = iruProperties.getProperty("proton.numParallelStreams");
                    if(s == null || s.isEmpty()) {
                        throw new RuntimeException("ERROR  :  Unable to determine \"proton.numParallelStreams\" from the properties file  " + iruPropertiesFile.getAbsolutePath());
                    } else {
                        numParallelStreams = Integer.parseInt(s);
                    }

                    s = iruProperties.getProperty("proton.fileSegmentSize").toUpperCase();
                    if(s == null || s.isEmpty()) {
                        throw new RuntimeException("ERROR  :  Unable to determine \"proton.fileSementSize\" from the properties file  " + iruPropertiesFile.getAbsolutePath());
                    }
                }
            }
            // The text from whichever branch ran is converted to bytes and replaces the 128 MiB
            // default.
            fileSegmentSize = ClientUtils.convertHumanReadableMemorySizesToNum(s);

            logger.info("file segment size is : " + fileSegmentSize);
            logger.info("number of parallel streams  : " + numParallelStreams);

            // The three retry counts change only when the property is present and not empty;
            // otherwise the default of 3 stays.
            if(iruProperties.containsKey("file.upload.retry.count") && ! iruProperties.getProperty("file.upload.retry.count").isEmpty())  fileUploadRetryCount = Integer.parseInt(iruProperties.getProperty("file.upload.retry.count"));
            if(iruProperties.containsKey("segment.upload.retry.count") && ! iruProperties.getProperty("segment.upload.retry.count").isEmpty())  segmentUploadRetryCount = Integer.parseInt(iruProperties.getProperty("segment.upload.retry.count"));
            if(iruProperties.containsKey("txfr.ctrl.api.retry.count") && ! iruProperties.getProperty("txfr.ctrl.api.retry.count").isEmpty())  ctrlSignalsRetryCount = Integer.parseInt(iruProperties.getProperty("txfr.ctrl.api.retry.count"));
            logger.info("file upload retry count is : " + fileUploadRetryCount);
            logger.info("segment upload retry count is : " + segmentUploadRetryCount);
            logger.info("data transfer control messages retry count is : " + ctrlSignalsRetryCount);



            // Holds the version suffix for each base sample name. Composite runs at block or post
            // load the file written at pre, so every runlevel uses the same versioned names.
            Properties sampleVersionSuffixes = new Properties();
            // A missing file at block or post throws and stops the run.
            if(isAProtonRun && (runLevel.equalsIgnoreCase("block") || runLevel.equalsIgnoreCase("post"))) {
                File vsuffFile = new File(commonScratchWriteDir, "sampleVersionCounts.properties");
                sampleVersionSuffixes.load(new FileInputStream(vsuffFile));
            }

            // Gives each entry a versioned bam name in "sample" and a versioned VCF name in
            // "vcfSample", and makes its setids unique, before any upload reads them.
            for(Map<String,Object> runinfoPluginuserInputJsonMap : runinfoPluginuserInputInfoJsonMaps ) {

                String reason = "";
                String givenSampleName = (String)runinfoPluginuserInputJsonMap.get("sample");
                // The base name is normalized here, before any lookup or suffix.
                givenSampleName = givenSampleName.replace(' ', '_');
                // An RNA sample gets its own name, for example "S1" becomes "S1_RNA", so it does
                // not clash with a DNA sample of the same name.
                if(runinfoPluginuserInputJsonMap.containsKey("NucleotideType")) {
                    String nType = (String)runinfoPluginuserInputJsonMap.get("NucleotideType");
                    if ( "RNA".equals(nType) ) {
                        givenSampleName = givenSampleName+"_RNA";
                    }
                }
                
                // The bam sample keeps the base name; the VCF sample below adds "_VCF".
                String givenBamSampleName = givenSampleName;
                String versionSuffixBam = "";
                boolean isAnInvalidBamSample = false;
                // A suffix is reused when the file loaded at block or post holds it, or when an
                // earlier entry of this loop added it, so duplicate names get the same version.
                if(sampleVersionSuffixes.containsKey(givenBamSampleName)) {
                    versionSuffixBam = sampleVersionSuffixes.getProperty(givenBamSampleName);
                    // "--" or "" marks a suffix lookup that failed earlier; "sample" is left
                    // without a version and the sample is marked invalid.
                    if( versionSuffixBam.isEmpty() || versionSuffixBam.equals("--")) {
                        isAnInvalidBamSample = true;
                    } else {
                        runinfoPluginuserInputJsonMap.put("sample", givenBamSampleName+"_v"+versionSuffixBam);
                    }
                } else {
                    try {
                        // The PluginUtils suffix is stored and used: suffix "2" makes "S1" into
                        // "S1_v2".
                        versionSuffixBam = PluginUtils.getNextNonExistingSampleNameSuffix(givenBamSampleName);
                        sampleVersionSuffixes.put(givenBamSampleName, versionSuffixBam);
                        runinfoPluginuserInputJsonMap.put("sample", givenBamSampleName+"_v"+versionSuffixBam);
                    } catch(Exception e) {
                        // "--" is stored so that later entries and later runlevels treat this name
                        // as failed without asking again.
                        sampleVersionSuffixes.put(givenBamSampleName, "--");
                        reason = "Unable to check if bam sample exists on db";
                        logger.info("ERROR  :  "+reason, e);
                        isAnInvalidBamSample = true;
                    }
                }
                // Failures are recorded under the base name without version, which is also the
                // name still in "sample".
                if(isAnInvalidBamSample) {
                    reason = "Unable to check if bam sample exists on db";
                    logger.info("ERROR  :  "+reason);
                    // Reasons pile up: an earlier "a" and a new "b" give "a && b".
                    if(inValidatedSamplesMap.containsKey(givenBamSampleName)){
                        reason = inValidatedSamplesMap.get(givenBamSampleName) + " && " + reason;
                    }
                    inValidatedSamplesMap.put(givenBamSampleName, reason);
                    logger.info("WARNING  :  Skipping all further activity on bam sample "+givenBamSampleName);
                }


                reason = "";
                // Example: "S1_RNA" gives the VCF base "S1_RNA_VCF" and, with suffix "1",
                // "S1_RNA_VCF_v1".
                String givenVcfSampleName = givenSampleName+"_VCF";
                String versionSuffixVcf = "";
                boolean isAnInvalidVcfSample = false;
                // Same reuse rule as for bam; a failed VCF lookup leaves "vcfSample" unset, and
                // doUploadSingleSampleVcfFiles then skips the entry.
                if(sampleVersionSuffixes.containsKey(givenVcfSampleName)) {
                    versionSuffixVcf = sampleVersionSuffixes.getProperty(givenVcfSampleName);
                    if( versionSuffixVcf.isEmpty() || versionSuffixVcf.equals("--")) {
                        isAnInvalidVcfSample = true;
                    } else {
                        // The VCF name is stored in its own key, so "sample" keeps the bam name.
                        runinfoPluginuserInputJsonMap.put("vcfSample", givenVcfSampleName+"_v"+versionSuffixVcf);
                    }
                } else {
                    try {
                        versionSuffixVcf = PluginUtils.getNextNonExistingSampleNameSuffix(givenVcfSampleName);
                        sampleVersionSuffixes.put(givenVcfSampleName, versionSuffixVcf);
                        runinfoPluginuserInputJsonMap.put("vcfSample", givenVcfSampleName+"_v"+versionSuffixVcf);
                    } catch(Exception e) {
                        sampleVersionSuffixes.put(givenVcfSampleName, "--");
                        reason = "Unable to check if vcf sample exists on db";
                        logger.info("ERROR  :  "+reason, e);
                        isAnInvalidVcfSample = true;
                    }
                }

                // An invalid VCF sample is recorded under its base name in the VCF map only, so
                // the bam sample is not affected.
                if(isAnInvalidVcfSample) {
                    reason = "Unable to check if vcf sample exists on db";
                    logger.info("ERROR  :  "+reason);
                    if( inValidatedVCFSamplesMap.containsKey(givenVcfSampleName)){
                        reason = inValidatedVCFSamplesMap.get(givenVcfSampleName) + " && " + reason;
                    }
                    inValidatedVCFSamplesMap.put(givenVcfSampleName, reason);
                    logger.info("WARNING  :  Skipping all further activity on vcf sample "+givenVcfSampleName);
                }

                // Example: setid "abc" and timestamp "T1" give setid "abc_T1" and vcfSetid
                // "VCF_abc_T1".
                String setid = (String)runinfoPluginuserInputJsonMap.get("setid");
                // The map is changed in place, so the user input list that every later step reads
                // holds the new values.
                runinfoPluginuserInputJsonMap.put("setid", setid+"_"+pluginExecTimeStamp);  //make the setid unique per plugin run
                runinfoPluginuserInputJsonMap.put("vcfSetid", "VCF_"+setid+"_"+pluginExecTimeStamp);

                // From version 4.0 on, UploadUtilities rewrites the relation fields of the entry
                // in place.
                if( IRVersionFormattedDouble >= 4.0) {
                    UploadUtilities.translateRelationsAndRoles(runinfoPluginuserInputJsonMap);
                }

            }

            // Only the composite pre process writes the suffix file; block and post then load it
            // instead of asking again.
            if(isAProtonRun && runLevel.equalsIgnoreCase("pre")) {
                File vsuffFileOut = new File(commonScratchWriteDir, "sampleVersionCounts.properties");
                sampleVersionSuffixes.store(new FileOutputStream(vsuffFileOut), "");
            }


            // shutdown hook

            Runtime.getRuntime().addShutdownHook(new ShutdownThread());

            //generate a uuid for tracking the status of upload
            // for proton runs the id written at runlevel pre is reused by the later runlevels
            try {
                // A fresh id is used by wholeChip runs and by composite pre, while later composite
                // runlevels replace it with the value saved at pre.
                uploadSessionTrackID = UUID.randomUUID().toString();

                // The save and load use uploadSessionTrack.txt in the shared scratch folder.
                if(isAProtonRun) {
                    if(runLevel.equals("pre") ) {
                        BufferedWriter bw = new BufferedWriter(new FileWriter(new File(commonScratchWriteDir, "uploadSessionTrack.txt")));
                        bw.write(uploadSessionTrackID+"\n");
                        bw.close();
                    } else {
                        // A missing file at block or post throws IOException, handled below.
                        BufferedReader br = new BufferedReader( new FileReader(new File(commonScratchWriteDir, "uploadSessionTrack.txt")));
                        uploadSessionTrackID = br.readLine();
                        br.close();
                    }
                }
            } catch(IOException x) {
                // An empty id turns off session tracking in this method, in
                // writeReadSetMetadataProp and in summarize.
                logger.info("WARNING  :  Unable to persist / retrieve upload session track id ");
                uploadSessionTrackID = "";
            }

            logger.info("Uploader session tracking id is "+uploadSessionTrackID);

            // The session is started once per run: wholeChip, or composite pre.
            if( !uploadSessionTrackID.isEmpty() && IRVersionFormattedDouble >= 1.6 && ( isAPGMRun || (isAProtonRun && runLevel.equals("pre")))) {
                if ( ! wsconn.uploadSessionStart(uploadSessionTrackID ) ) logger.info("WARNING  :  Unable to track upload session status : start");
            }

            // The singleton is given the segment size, stream count and retry count before start;
            // the finally block tells it there is no more work and waits for it to end.
            cm = ChannelManager.getInstance();
            cm.setFileSegmentSize(fileSegmentSize);
            cm.setNumberOfParallelStreams(numParallelStreams);
            cm.setSegmentRetryCount(segmentUploadRetryCount);
            // Started before the sanity upload below, which runs while the manager is active.
            cm.start();


            // Sanity upload of three fixed bytes to sanityTest.txt in the root upload folder; if
            // it throws, the run stops before flag_uploaderReady is set.
            byte[] btest = {(byte)(0x31), (byte)(0x32), (byte)(0x33)};
            wsconn.uploadAFileFromBytes("", "sanityTest.txt", btest);


            // From here on summarize may send emails and uploadClientLogs will run.
            flag_uploaderReady = true;
            // The barcode maps must be filled before crossCheckBarcodes, which reads them, and
            // before any upload handler.
            populateBarcodeSampleRefinedMap();
            // Marks samples whose barcode is missing from the basecaller datasets as invalid,
            // except at composite pre.
            crossCheckBarcodes();


                //current list of workflows available to the user
                currentWorkflowList = getCurrentWorkflows();

            // run the plugin in the run level mentioned
            if(runOption.endsWith("pre")) {
                // Matching is by suffix, in the order pre, block, post, default; a value such as
                // "runlevel_pre" (for example) would run onPreEvent.
                logger.info("processing runlevel option  pre");
                onPreEvent();
            } else if(runOption.endsWith("block")) {
                logger.info("processing runlevel option  block");
                onBlockEvent();
            } else if(runOption.endsWith("post")) {
                logger.info("processing runlevel option  post");
                onPostEvent();
            } else if(runOption.endsWith("default")) {
                logger.info("processing runlevel option  default");
                onDefaultEvent();
            } else {
                // An unknown option ends the run with exit code 1, but summarize and the log
                // upload still run in finally.
                throw new RuntimeException("ERROR  :  Unknown run option specified -o " + runOption + " .. exiting (1)...");
            }


        } catch (RuntimeException r) {
            // Both catch blocks log, report the error as progress and set exit code 1.
            logger.info("Runtime Exception ... " , r);
            ClientUtils.progressReport(0, 0, "ERROR", "Run time Exception found");
            exitCode = 1;
        } catch (Exception e) {
            logger.info("EXCEPTION...", e);
            ClientUtils.progressReport(0, 0, "ERROR", "Exceptions found");
            exitCode = 1;
        } finally {
            // Flushes the status block if setup failed before the normal wind-up; after a normal
            // run it finds the writer null and does nothing.
            windUpStatusBlockForPre();
            // summarize reports per-sample results; it runs even after a failure, using whatever
            // state was built.
            summarize();
            // Client logs are uploaded and waited for before the ChannelManager is stopped.
            uploadClientLogs();

            // The manager is told there is no more work and then waited on.
            if ( cm != null) {
                cm.setNoMoreWork(true);
                cm.waitForThisToDie();
            }

            // Only non-null when the wind-up did not close it.
            if(blockStatusBW != null) {
                try {
                    blockStatusBW.close();
                } catch(IOException x) {
                    logger.info("ERROR  :  unable to finish block status ", x);
                }
            }
        }
        logger.info("=================================================================================================================================================================");


        // Exit code 0 or 1; the JVM runs the shutdown hook before it ends.
        System.exit(exitCode);

    }

    // Reports the valid and invalid samples to the log, the status block, the status reporter and by email
    private static void summarize() {
        // Set to "true" by any invalid sample, by an empty valid list, or by
        // flag_allSamplesAreInvalid; it is then passed to putRunLevelStatus.
        String runLevelErrorFlag = "false";
        BufferedWriter blockStatusBWForPostOperation = null;
        // The final processes (wholeChip, or composite post) append to summary.html; if opening
        // fails the writer stays null and each entry is silently skipped.
        if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
            try {
                blockStatusBWForPostOperation = new BufferedWriter(new FileWriter(new File(commonScratchWriteDir, statusBlockSummaryHtmlFileName),true));
            } catch(IOException x) {
                logger.info("WARNING  :  Unable to update the uploader status on the Torrent Suite analysis report page" + x.getMessage());
            }
        }

        // When the basecaller read failed, every mapped bam sample and every valid VCF sample gets
        // allSamplesInvalidReason added.
        if(flag_allSamplesAreInvalid) {
            String reason = allSamplesInvalidReason;
            for(String k: barcodeSampleRefinedMap.keySet()) {
                String reason2 = reason;
                if(inValidatedSamplesMap.containsKey(barcodeSampleRefinedMap.get(k))){
                    // Here the older reason comes first, the same order as elsewhere.
                    reason2 = inValidatedSamplesMap.get(barcodeSampleRefinedMap.get(k)) + " && " + reason2;
                }
                inValidatedSamplesMap.put(barcodeSampleRefinedMap.get(k), reason2);
            }
            // VCF samples already listed as valid are added to the invalid map as well.
            for(String p: validatedVCFSamplesList) {
                String reason2 = reason;
                if(inValidatedVCFSamplesMap.containsKey(p)){
                    reason2 = inValidatedVCFSamplesMap.get(p) + " && " + reason2;
                }
                inValidatedVCFSamplesMap.put(p, reason2);
            }
            runLevelErrorFlag = "true";
        }
                
        logger.info("");
        logger.info("");

        // Status block lines are written only by the final process; log lines are written by every
        // process.
        if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
            writeStatusBlockHtmlEntry(blockStatusBWForPostOperation, "  \n   ");
        }

        // With uploadBam off, bam samples are neither listed nor passed to the reporter.
        if (uploadBam) { //No point putting this out when user does vcf-only upload
          if(!inValidatedSamplesMap.isEmpty()) {
              for(String k: inValidatedSamplesMap.keySet()) {
                  logger.info("     Invalid Samples      "+k+"    "+inValidatedSamplesMap.get(k));
                  if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
                      writeStatusBlockHtmlEntry(blockStatusBWForPostOperation, "     Invalid Samples      "+k+"    "+inValidatedSamplesMap.get(k));
                  }
                  statusReporter.addInvalidSampleToTheList(k, inValidatedSamplesMap.get(k));
                  runLevelErrorFlag = "true";
              }
          }
        }
        
        // VCF results are listed only by the final process, because VCF uploads run in onPostEvent
        // or onDefaultEvent.
        if(  (isAPGMRun || (isAProtonRun && runLevel.equals("post"))) ) {
            if (uploadVcf) { //No point putting this out when user does bam-only upload 
              if(!inValidatedVCFSamplesMap.isEmpty() ) {
                  for(String k: inValidatedVCFSamplesMap.keySet()) {
                      logger.info(" Invalid VCF Samples      "+k+"    "+inValidatedVCFSamplesMap.get(k));
                      writeStatusBlockHtmlEntry(blockStatusBWForPostOperation, " Invalid VCF Samples      "+k);
                      runLevelErrorFlag = "true";
                  }
              }
            }
        }

        // A blank gap is added only when some sample failed.
        if(!inValidatedSamplesMap.isEmpty() || !inValidatedVCFSamplesMap.isEmpty() ) {
            logger.info("");
            logger.info("");
            if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
                writeStatusBlockHtmlEntry(blockStatusBWForPostOperation, "\n\n");
            }
        }

        // Valid bam samples are every mapped sample not in inValidatedSamplesMap; if main failed
        // before the maps were filled, this list stays empty.
        for(String k: barcodeSampleRefinedMap.keySet()) {
            if(!inValidatedSamplesMap.containsKey(barcodeSampleRefinedMap.get(k) ) )
                validatedSamplesList.add(barcodeSampleRefinedMap.get(k) );
        }

        // Valid bam lines follow the invalid ones in the log and the status block.
        if (uploadBam) { //No point putting this out when user does vcf-only upload
          if(!validatedSamplesList.isEmpty()) {
              for(String k: validatedSamplesList) {
                  logger.info("     Valid Samples        "+k);
                  if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
                      writeStatusBlockHtmlEntry(blockStatusBWForPostOperation, "     Valid Samples        "+k);
                  }
              }
          }
        }

        if(  (isAPGMRun || (isAProtonRun && runLevel.equals("post"))) ) {
            if (uploadVcf) { //No point putting this out when user does bam-only upload 
              if(!validatedVCFSamplesList.isEmpty() ) {
                  for(String k: validatedVCFSamplesList) {
                      logger.info(" Valid VCF Samples        "+k);
                      writeStatusBlockHtmlEntry(blockStatusBWForPostOperation, " Valid VCF Samples        "+k);
                  }
              }
            }    
        }

        // No valid bam sample counts as a run-level error when bam upload was requested, in every
        // process.
        if( uploadBam ) { //in a vcf-only, it is totally irrelevant that there are no Valid Samples
          if(validatedSamplesList.isEmpty()) {
              logger.info("");
              if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
                  writeStatusBlockHtmlEntry(blockStatusBWForPostOperation, "\n");
              }
              writeStatusBlockHtmlEntry(blockStatusBWForPostOperation, "     No Valid BAM Samples defined !!!");
              logger.info("     No Valid BAM Samples defined !!!");
              runLevelErrorFlag = "true";
          }
        }
        
        // An empty VCF list is an error only in the final process.
        if(  (isAPGMRun || (isAProtonRun && runLevel.equals("post"))) ) {
            if (uploadVcf) { //No point putting this out when user does bam-only upload 
              if(validatedVCFSamplesList.isEmpty()) {
                  logger.info("");
                  writeStatusBlockHtmlEntry(blockStatusBWForPostOperation, "\n");
                  writeStatusBlockHtmlEntry(blockStatusBWForPostOperation, "     No Valid VCF Samples defined !!!");
                  logger.info(" No Valid VCF Samples defined !!!");
                  runLevelErrorFlag = "true";
              }
            }    
        }


        logger.info("");
        logger.info("");
        if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
            writeStatusBlockHtmlEntry(blockStatusBWForPostOperation, "\n\n");
        }


        // The reporter is null when main failed before creating it, and then no final status is
        // written.
        try {
            if(statusReporter != null) {
                statusReporter.putRunLevelStatus("Completed", runLevelErrorFlag, "", null);
                statusReporter.newWriteHtml();
            }
        } catch(IOException e) {
            logger.info("WARNING  :  Unable to update the consolidated status page", e);
        }


        // The email, the closing of the status block and the session update happen only in the
        // final process.
        if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
            writeStatusBlockHtmlEntry(blockStatusBWForPostOperation, "IonReporterUploader finished.");

            if(blockStatusBWForPostOperation != null) {
                try {
                    blockStatusBWForPostOperation.close();
                } catch(IOException x) {
                    logger.info("ERROR  :  unable to finish block status ", x);
                }
            }

            // Must run before the email maps are picked below.
            populateSampleNameWorkflowNameMap();


            // Combined lists for the email; a type the user did not upload adds nothing.
            ArrayList<String> bamAndVcfSamplesValid = new ArrayList<String>();
            ArrayList<String> bamAndVcfSamplesInValid = new ArrayList<String>();
            HashMap<String, String> tempSampleVsWorkflowMaps = new HashMap<String, String>();

            if (uploadBam) {
              for(String p: validatedSamplesList) bamAndVcfSamplesValid.add(p);
              for(String q: inValidatedSamplesMap.keySet()) bamAndVcfSamplesInValid.add(q);
              // The workflow map is passed only when bam was uploaded, otherwise the empty map
              // goes out.
              tempSampleVsWorkflowMaps = sampleNameWorkflowNameMapForEmail;
            }
            
            if (uploadVcf) {
              for(String r: validatedVCFSamplesList) bamAndVcfSamplesValid.add(r);
              for(String s: inValidatedVCFSamplesMap.keySet()) bamAndVcfSamplesInValid.add(s);
            }

            // The bam results decide the subject first. For example 3 valid and 1 invalid give
            // Partially Successful, and 0 valid gives Failed.
            String subjectString = "Upload Failed : Ion Reporter Uploader Notification";
            //bam samples decide the subject first
            if (uploadBam) {
              if( validatedSamplesList.size() == 0 ) {  // no valid bam samples
                subjectString = "Upload Failed : Ion Reporter Uploader Notification";
              } else if ( validatedSamplesList.size() >= 1 && inValidatedSamplesMap.size() > 0 ) {         // some valid, some bam sample invalids
                subjectString = "Upload Partially Successful : Ion Reporter Uploader Notification";
              } else if ( validatedSamplesList.size() >= 1 && inValidatedSamplesMap.size() == 0 ) {   // rest are all valid bam samples
                subjectString = "Upload Successful : Ion Reporter Uploader Notification";
              }
            } else if ( uploadVcf ) {
              // VCF-only: with no invalid bam entry, any invalid VCF gives Completed With Warnings
              // and none gives Successful; an invalid bam entry keeps Failed.
              if ( inValidatedSamplesMap.size() == 0 ){
                if (inValidatedVCFSamplesMap.size() > 0 ) {
                  subjectString = "Upload Completed With Warnings : Ion Reporter Uploader Notification";   // some invalid vcfs remaining, but fine
                } else {
                  subjectString = "Upload Successful : Ion Reporter Uploader Notification"; // no invalids for vcf case
                }  
              }    
            }
                    
            // No email is sent unless the sanity upload succeeded.
            if(flag_uploaderReady ) {
              // The success email needs no invalid sample of either type and at least one valid
              // sample; all other cases send the failure email with all four lists.
              if(bamAndVcfSamplesInValid.isEmpty() && ! bamAndVcfSamplesValid.isEmpty() ) {
                  ClientUtils.emailOnSuccessfulCompletion(subjectString, instrumentName, runName, sampleUploadPath, bamAndVcfSamplesValid, tempSampleVsWorkflowMaps);
              } else {
                  ClientUtils.emailOnFailedCompletion(subjectString, instrumentName, runName, sampleUploadPath, validatedSamplesList,  inValidatedSamplesMap.keySet(), validatedVCFSamplesList, inValidatedVCFSamplesMap.keySet(), tempSampleVsWorkflowMaps );
              }
            }
            // The session result depends only on the bam invalid map: empty gives Completed,
            // otherwise Failed.
            if(  !uploadSessionTrackID.isEmpty() && IRVersionFormattedDouble >= 1.6) {
                WSStubConnections wsconn = WSStubConnections.getInstance();
                if(inValidatedSamplesMap.isEmpty()) {
                    if ( ! wsconn.uploadSessionUpdate(uploadSessionTrackID, "Completed" ) ) logger.info("WARNING  :  unable to track upload session status : Completed");
                } else {
                    if ( ! wsconn.uploadSessionUpdate(uploadSessionTrackID, "Failed" ) ) logger.info("WARNING  :  unable to track upload session status : Failed");
                }
            }
        }
    }


    /**
     * Wraps the server's workflow list into an object with one key. A reply such as
     * [{"Workflow":"W1"}] becomes {"userWorkflows":[{"Workflow":"W1"}]}.
     */
    private static HashMap<String, Object> getCurrentWorkflows() {
        // The text is put together by hand, so the server reply must already be a JSON array.
        String wflowJsonString = "{\"userWorkflows\":";
        WSStubConnections wsconn = WSStubConnections.getInstance();
        try {
            // A failed call puts in an empty array, giving {"userWorkflows":[]}.
            wflowJsonString+=wsconn.getWorkflowListAndApplicationType();
        } catch(Exception x) {
            wflowJsonString+="[]";
        }
        wflowJsonString+="}";
        HashMap<String, Object> r;
        try {
          // A reply that will not parse gives an empty map, which has no userWorkflows key.
          r = (HashMap<String, Object>) jsonMapper.readValue(wflowJsonString, HashMap.class);
        } catch(Exception e) {
          r = new HashMap<String, Object>();
        }

        return r;
    }

    /**
     * Returns true when an entry of the server list has a Workflow equal to givenWorkflow,
     * matching case exactly.
     */
    private static boolean userEligibleToLaunchWorkflow(String givenWorkflow) throws Exception {
        boolean b = false;
        HashMap<String, Object> wsHash = getCurrentWorkflows();
        ArrayList<HashMap<String, Object>> arr;
        try {
            arr = (ArrayList<HashMap<String, Object>>)wsHash.get("userWorkflows");
        } catch(Exception e) {
            throw new RuntimeException("Unable to extract current list of workflows available to the user.");
        }
        // The loop stops at the first match.
        for(HashMap<String, Object> h : arr) {
            if (h.get("Workflow").equals(givenWorkflow)) {
                b = true;
                break;
            }
        }
        return b;
    }


    /**
     * Keeps one reason string per workflow and adds a new reason only when it is not already
     * contained. For example "A" then "B" gives "A. B", and "A" again leaves it unchanged.
     */
    private static void invalidateWorkflow(String workflow, String reason) {
            String newReason = reason;
            if ( invalidatedWorkflows.containsKey(workflow) ) {
                String prevReason = invalidatedWorkflows.get(workflow);
                // The check is a substring test, so a new reason already contained inside the old
                // text is not added.
                if ( ! prevReason.contains(reason)){
                    newReason = prevReason+". "+reason;
                    invalidatedWorkflows.put(workflow, newReason);
                }
            } else {
                invalidatedWorkflows.put(workflow, reason);
            }
    }

    /**
     * Marks a bam and a VCF sample invalid when its user-given barcode does not appear as the
     * second field of any dataset_name in datasets_basecaller.json.
     */
    private static void crossCheckBarcodes() {

        // Composite pre does no cross-check.
        if (  isAProtonRun && runLevel.equals("pre")) return;
        ArrayList<Map<String, Object>> datasetsList = new ArrayList<Map<String, Object>>();
        try {
            getBaseCallerMap((String)runinfoJsonMap.get("basecaller_dir"), datasetsList);
        } catch(Exception x) {
            throw new RuntimeException(x);
        }


        // Entries with a null or empty barcode are not checked.
        for( Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps ) {
            String userGivenBarcode = (String)userInputJsonMap.get("barcodeId");
            if( userGivenBarcode == null ) continue;
            if( userGivenBarcode.isEmpty() ) continue;

            boolean foundUserBarcodeInBaseCallerDataSetsBarcodes = false;
            for(Map<String, Object> dataset : datasetsList)  {
                String[] datasetNameFields = ((String)dataset.get("dataset_name")).split("/");
                // Dataset names without a "/" are skipped here instead of throwing; filtered
                // datasets still count as found.
                if(datasetNameFields.length <=1) continue;
                String datasetBarcode = datasetNameFields[1];
                if(datasetBarcode == null) continue;
                if(datasetBarcode.isEmpty()) continue;
                datasetBarcode = datasetBarcode.trim();

                if ( userGivenBarcode.equals( datasetBarcode)) {
                    foundUserBarcodeInBaseCallerDataSetsBarcodes = true;
                    break;
                }
            }
            // The bam and VCF names are each looked up by barcode in their own map and marked only
            // when that upload type is on.
            if ( ! foundUserBarcodeInBaseCallerDataSetsBarcodes) {
                if (uploadBam) {
                String sampleNameRefined = barcodeSampleRefinedMap.get(userGivenBarcode);
                logger.info("WARNING  :  No such barcode found in basecaller datasets : "+userGivenBarcode+" for sample "+ sampleNameRefined);
                String reason = userGivenBarcode+" not in basecaller dataset";

                if(inValidatedSamplesMap.containsKey(sampleNameRefined))
                    reason = inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;

                inValidatedSamplesMap.put(sampleNameRefined, reason);
                logger.info("WARNING  :  Skipping all further activity on sample "+sampleNameRefined);
                } 
                
                // The VCF name may be null when its version lookup failed.
                if (uploadVcf) {
                String sampleNameRefined = barcodeVcfSampleRefinedMap.get(userGivenBarcode);
                logger.info("WARNING  :  No such barcode found in basecaller datasets : "+userGivenBarcode+" for sample "+ sampleNameRefined);
                String reason = userGivenBarcode+" not in basecaller dataset";
                if(inValidatedVCFSamplesMap.containsKey(sampleNameRefined))
                    reason = inValidatedVCFSamplesMap.get(sampleNameRefined) + " && " + reason;

                inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
                logger.info("WARNING  :  Skipping all further activity on sample "+sampleNameRefined);    
                }
            }
        }
    }


    /**
     * Uploads startplugin.json, drmaa_stdout.txt and log.txt from results_dir into a per-process
     * folder, with S3 off, and waits for all three.
     */
    private static void uploadClientLogs() {

        // Nothing is uploaded unless the sanity upload in main succeeded.
        if(! flag_uploaderReady) return;

        // Folder names: "clientLogs_pgm" for wholeChip runs, and for composite runs for example
        // "clientLogs_proton_block_X1" at block X1; other runs use "clientLogs".
        String dstLogsUploadFolder = "clientLogs";
        if(isAPGMRun) {
            dstLogsUploadFolder+="_pgm";
        } else if(isAProtonRun) {
            dstLogsUploadFolder+="_proton_"+runLevel;
            if(! blockId.isEmpty()) {
                dstLogsUploadFolder+="_"+blockId;
            }
        }

        // The files are taken from resultsDir.
        File startPluignJsonFile = new File(resultsDir, "startplugin.json");
        File drmaaStdOutFile = new File(resultsDir, "drmaa_stdout.txt");
        File srcLogFile = new File(resultsDir, "log.txt");

        // Only IOException is handled here, and it ends the method without waiting.
        try {
            uploadAFile(dstLogsUploadFolder, startPluignJsonFile.getName(), startPluignJsonFile.getAbsolutePath(), false);
            uploadAFile(dstLogsUploadFolder, drmaaStdOutFile.getName(), drmaaStdOutFile.getAbsolutePath(), false);
            uploadAFile(dstLogsUploadFolder, srcLogFile.getName(), srcLogFile.getAbsolutePath(), false);
            waitForAllFileUploadsToComplete();
        } catch(IOException o) {
            logger.info("WARNING  :  unable to upload the client log files");
        }
    }

    /**
     * Every valid bam sample is mapped to the workflow name "None" for the email.
     */
    private static void populateSampleNameWorkflowNameMap() {
        for( String s : validatedSamplesList) {
            sampleNameWorkflowNameMapForEmail.put(s, "None"); // default to None
        }
    }

    /**
     * Turns plain text into status html. A missing final newline is added, spaces become &nbsp;,
     * "<a&nbsp;" goes back to "<a " so links stay tags, and each newline becomes "<br>\n". For
     * example, "a b" gives "a&nbsp;b<br>\n". A null writer is ignored.
     */
    private static void writeStatusBlockHtmlEntry(BufferedWriter bw, final String word) {
        String info = word;
        if(!info.endsWith("\n"))  info+="\n";
        info =  info.replaceAll(" " , "&nbsp;");
        info =  info.replaceAll("<a&nbsp;" , "<a ");
        info =  info.replaceAll("\n" , "<br>\n");

        try {
          if(bw != null ) {
            bw.write(info);
          }
        } catch(IOException e) {
            logger.info("WARNING  :  Unable to update plugin status block "+e.getMessage());
        }
    }

    /**
     * Writes the collected text only in the first process of a run, with the same condition as the
     * open in main. Setting the writer to null afterwards turns the second call, from the finally
     * block, into a no-op.
     */
    private static void windUpStatusBlockForPre() {
        if((isAPGMRun || (isAProtonRun && runLevel.equals("pre"))) && blockStatusBW != null) {
            writeStatusBlockHtmlEntry(blockStatusBW, forBlockStatus.toString());

            try {
                blockStatusBW.close();
                // Nulled only after a clean close; a failed close leaves the writer set, and the
                // finally block of main tries to close it again.
                blockStatusBW = null;
            } catch(IOException x) {
                logger.info("ERROR  :  Unable to finish writing block status ", x);
            }
        }
    }


    /**
     * Reads run_type and runlevel from runplugin and sets exactly one run flag for composite or
     * wholeChip; a missing key is wrapped in a RuntimeException.
     */
    private static void resolvePgmOrProtonRun() {
        try {
            runType = runpluginJsonMap.get("run_type").toString();
        } catch(Exception e) {
            throw new RuntimeException("ERROR  :  Unable to determine the run_type from start plugin.json  [runplugin][run_type] ... exit(1)...",e);
        }


        try {
            runLevel = runpluginJsonMap.get("runlevel").toString();
        } catch(Exception e) {
            throw new RuntimeException("ERROR  :  Unable to determine the runlevel from start plugin.json  [runplugin][runlevel] ... exit(1)...",e);
        }

        // Empty values are rejected as well as missing ones.
        if(runType.isEmpty()) throw new RuntimeException("ERROR  :  Unable to determine the run_type from start plugin.json  [runplugin][run_type] ... exit(1)...");
        if(runLevel.isEmpty()) throw new RuntimeException("ERROR  :  Unable to determine the runlevel from start plugin.json  [runplugin][runlevel] ... exit(1)...");

        // Both comparisons ignore case, so "WholeChip" also sets isAPGMRun.
        if(runType.equalsIgnoreCase("composite")) {
            isAProtonRun = true;
        }
        if(runType.equalsIgnoreCase("wholeChip")) {
            isAPGMRun = true;
        }
    }


    /**
     * Builds the server URL, sets it with the token and API version on the shared connection, and
     * returns openConnection's result, where 0 means success.
     */
    private static int basicConnectionOpen() {
        String serverUrl = protocol + "://" + serverAddress + ":" + port + "/grws"+GRWSVersion+"/";
        WSStubConnections wsconn = WSStubConnections.getInstance();
        wsconn.setProtocol(protocol);
        wsconn.setServerURL(serverUrl);
        wsconn.setAuthToken(authToken);
        wsconn.setVersionVar(IRVersionFormattedForApi);
        return wsconn.openConnection();
    }

    /**
     * Copies command-line values into static fields so that the workflow and version branch can
     * connect before pluginconfig is read; main later reapplies the same options with pluginconfig
     * as fallback.
     */
    private static void basicOptionChecks(CommandLine cl) {
        // connection settings given on the command line
        if (cl.hasOption("t"))  authToken = cl.getOptionValue("t");
        if (cl.hasOption("p"))  protocol = cl.getOptionValue("p");
        if (cl.hasOption("a"))  serverAddress = cl.getOptionValue("a");
        if (cl.hasOption("x"))  port = cl.getOptionValue("x");
        // -v is converted to the API form and stored in both IRVersion and
        // IRVersionFormattedForApi.
        if (cl.hasOption("v"))  IRVersion = IRVersionFormattedForApi = ClientUtils.getIRVersionFormattedForApi(cl.getOptionValue("v"));
        // runOption stays "" without -o, and main then stops with the unknown-option error.
        if (cl.hasOption("o"))  runOption = cl.getOptionValue("o");
    }

    /**
     * Maps the exact codes IR10, IR12, IR14, IR16 and IR40 to their digits, case-sensitive; any
     * other text, including "IR 1.2", returns "12".
     */
    private static String correctTheIRVersion (String ver) {

        if ( ver.equals("IR10")) {
            return "10" ;
        } else         if ( ver.equals("IR12")) {
            return "12" ;
        } else  if ( ver.equals("IR14")) {
            return "14" ;
        } else  if ( ver.equals("IR16")) {
            return "16" ;
        } else         if ( ver.equals("IR40")) {
            return "40" ;
        }
        // The fallback for unknown text.
        return "12" ;
    }



    /**
     * Maps the TS chip type to an IR chip type and asks the server for the credit, stopping the
     * run when the type is unknown or the allowed value is NO.
     */
    private static void checkIRCredit() {
        WSStubConnections wsconn = WSStubConnections.getInstance();
        // The chip type comes from runinfo, not from expmeta.
        tsChipType = (String)runinfoJsonMap.get("chipType");
        irChipType = getIrChipType(tsChipType);

        // A null or empty type, or no matching table key, stops here.
        if(irChipType == null || irChipType.isEmpty()) {
            throw new RuntimeException("ERROR  :  Cannot identify chip type ... \"" +tsChipType+"\"  ...exiting (1)...");
        }

        logger.info("IR chip type is : "+irChipType);

        String availableCreditString = "";
        try {
            availableCreditString = wsconn.checkAvailableCredit(irChipType);
        } catch(Exception e) {
            throw new RuntimeException("ERROR  :  Unable to retrieve user's credit points remaining for chip type : "+irChipType, e);
        }
        // Expects two comma-separated parts, each "name:value". For example
        // {"credit":"5","allowed":"YES"} splits into "{"credit":"5"" and ""allowed":"YES"}".
        StringTokenizer st = new StringTokenizer(availableCreditString, ",");
        StringTokenizer stCredit = new StringTokenizer(st.nextToken(), ":");
        stCredit.nextToken();
        logger.info("IR credit remaining is : "+stCredit.nextToken());
        StringTokenizer stAllowed = new StringTokenizer(st.nextToken(), ":");
        stAllowed.nextToken();
        String allowed = stAllowed.nextToken();
        // The braces and quotes are stripped from the second value only, so the example gives YES;
        // the credit value is logged with its quotes.
        allowed = allowed.replace("}", "").replace("\"", "");
        logger.info("Ability to continue with this credit : "+allowed);
        // NO in any case stops the run.
        if(allowed.equalsIgnoreCase("NO")) {
            throw new RuntimeException("ERROR  :  Not enough IR credits for chip type \""+irChipType+"\" ... exiting (1)...");
        }
    }

    /**
     * Returns the table value of the first key found inside tsChipType, or "" when none matches or
     * the input is null or empty.
     */
    private  static String getIrChipType(String tsChipType) {
        String irChipType = "";

        if(tsChipType == null || tsChipType.isEmpty()) return irChipType;

        // Properties gives no fixed key order, so when keys "A" and "AB" both occur in the chip
        // type, which one wins is not defined.
        Iterator keyIterator = tsToIrChipTypeProperties.keySet().iterator();
        String key;
        while(keyIterator.hasNext()) {
            key = (String) keyIterator.next();
            // contains, not equals: the key only has to appear somewhere inside the TS chip type.
            if(tsChipType.contains(key)) {
                irChipType = tsToIrChipTypeProperties.getProperty(key);
                break;
            }
        }
        return irChipType;
    }

    /**
     * Runs in the final composite process: uploads VCF files first, then finishes each distinct
     * bam sample.
     */
    private static void onPostEvent() throws FileNotFoundException, Exception {

        // VCF work runs first; doUploadVcfFiles returns at once when VCF upload is off.
        doUploadVcfFiles();

        // The map of valid samples and readset paths is taken once from the reporter, before the
        // loop.
        if (uploadBam){
          HashMap <String,String> validSamplesMapFromReporter = statusReporter.getAllValidSamplesAndPaths();
          Set<String> sampleNameSet = new HashSet<String>();
          Set<String> setIdSet = new HashSet<String>();

          for( Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps ) {
              String sampleName = (String) userInputJsonMap.get("sample");
              // Entries sharing a sample name are finished only once.
              if(sampleNameSet.contains(sampleName)) continue;
              sampleNameSet.add(sampleName);

              processPostEventSingleSample("bam", userInputJsonMap, setIdSet, validSamplesMapFromReporter);
          }
        }
        ClientUtils.progressReport(0, 100, "Completed", "");
    }

    /**
     * Uploads the done marker, waits for uploads, then either reports BULK_UPLOAD_COMPLETE below
     * version 4.0 or defines the sample from the reporter's readset paths from 4.0 on.
     */
    private static void processPostEventSingleSample(String sampleType, Map<String, Object> userInputJsonMap, Set<String> setIdSet, HashMap <String,String> validSamplesMapFromReporter) throws Exception {

        // The done marker, with an error marker first if the sample is invalid, goes up before the
        // sample is defined.
        doUploadSampleUploadDoneFile(sampleType, userInputJsonMap);
        waitForAllFileUploadsToComplete();
        WSStubConnections wsconn = WSStubConnections.getInstance();
        // Below version 4.0 the sample was already defined at pre, and only its status changes
        // here.
        if ( IRVersionFormattedDouble < 4.0) {
            wsconn.updateSampleStatus("BULK_UPLOAD_COMPLETE", (String)userInputJsonMap.get("sample"));
        } else {
            // Only the reporter entry with this entry's sample name is used, and invalid or
            // path-less samples are skipped.
            for(String sampleName : validSamplesMapFromReporter.keySet() ) {
                if(! sampleName.equals(userInputJsonMap.get("sample"))) continue;
                if(inValidatedSamplesMap.containsKey(sampleName)) continue;
                String rPaths = validSamplesMapFromReporter.get(sampleName);
                if(rPaths == null || rPaths.isEmpty()) continue;
                // Example: upload path "/u/T1/v2" and sample "S1_v1" give
                // "/u/T1/v2/S1_v1/s.S1_v1.metadata.properties".
                String sMetaDataFilePath = sampleUploadPath + File.separator + sampleName +File.separator + "s."+sampleName+".metadata.properties";
                boolean importSuccess = false;
                try {
                    logger.info(" defining sample "+ sampleName);
                    importSuccess =wsconn.importSample(sampleName, sMetaDataFilePath, rPaths);
                } catch(Exception e) {
                    importSuccess = false;
                    logger.info("   unable to define sample " +  sampleName + "  ", e);
                }
                if( ! importSuccess ) {
                    String reason ="unable to define sample " + sampleName;
                    if(inValidatedSamplesMap.containsKey(sampleName)) reason = inValidatedSamplesMap.get(sampleName) + " && " + reason;
                    inValidatedSamplesMap.put(sampleName,reason);
                    logger.info("WARNING  :  Skipping all further activity on sample "+sampleName);
                }
                // After the sample is defined, IR's local bam copies are deleted, except for names
                // that start with "VCF_".
                if ( s3UploadRequired ) {
                    String sampleFolder = sampleUploadPath + File.separator + sampleName;
                    String type = "bam";
                    // A failed delete is only logged.
                    if( !sampleName.startsWith("VCF_") && ! wsconn.deleteFilesFromFolder(sampleFolder, type)) {
                        logger.info("ERROR  :  unable to delete IR's local copy after further uploads to S3  for sample \""+sampleName+"\"      "+sampleFolder);
                    }
                }
            }
        }
    }


    //this is aimed at revisiting the generic sample upload function to do vcf upload of a sample
    private static int doUploadSingleSampleVcfFiles(Map<String, Object> userInputJsonMap) throws FileNotFoundException, IOException, RuntimeException {

    // Uploads one VCF sample and defines it. Returns 2 when VCF upload is off, 1 when the sample
    // is skipped or fails (and it is recorded in inValidatedVCFSamplesMap), and 0 when it is added
    // to validatedVCFSamplesList.
    if (uploadVcf != true) return 2; //this is not an error situation

    boolean uploadVcfOnly = false;
    // In a VCF-only run a missing upload path stops the whole run; otherwise this sample is just
    // skipped.
    if (uploadVcf && ! uploadBam) uploadVcfOnly = true;

    WSStubConnections wsconn = WSStubConnections.getInstance();
    String organizationLevelUploadPath = null;
    try {
        // The upload root is fetched again for each sample.
        organizationLevelUploadPath = wsconn.getUploadPath();
    } catch(Exception x) {
        logger.info("");
        logger.info("ERROR  :  Unable to extract upload destination path for VCF file uploads. No VCF files could be uploaded. ");
        logger.info("");
        if(uploadVcfOnly) {
        throw new RuntimeException(x);
        } else {
              // This return does not mark the sample invalid.
              return 1; //Not really an error situation
        }
    }

    String dataRootSubFolder = pluginExecTimeStamp;
    // Resets the shared sampleUploadPath, which later uploads and metadata use.
    sampleUploadPath = organizationLevelUploadPath + File.separator + dataRootSubFolder + File.separator + pluginSubmissionCount;
    logger.info("sample upload destination path is "+ sampleUploadPath);

    // The report path is sampleUploadPath/report.pdf, where uploadPdfFile puts the file.
    String dstPdfReportFilepath = sampleUploadPath +  File.separator +"report.pdf";


    String sampleNameRefined = (String) userInputJsonMap.get("vcfSample");
    // Null when the version lookup in main failed; that sample is already in the VCF invalid map.
    if(sampleNameRefined == null) return 1; //version lookup failed earlier, already marked invalid
    sampleNameRefined = sampleNameRefined.replace(' ', '_');
    String individualBarcodeId  = (String) userInputJsonMap.get("barcodeId");

    String analysisPluginOutDir = runinfoJsonMap.get("analysis_dir")+File.separator+"plugin_out";
    // The variantCaller results folder under plugin_out is picked by PluginUtils from
    // dependsJsonMap; a barcoded sample adds its barcode folder, for example
    // ".../BC01/TSVC_variants.vcf".
    String localVcfFilePath = PluginUtils.getIncrementalPluginResultsDir(dependsJsonMap, analysisPluginOutDir, "variantCaller");
    if(individualBarcodeId != null && ! individualBarcodeId.isEmpty()) localVcfFilePath+=File.separator+individualBarcodeId;

    // Only TSVC_variants.vcf is uploaded for each sample.
    File localVcfFile = new File(localVcfFilePath, "TSVC_variants.vcf");
    if(! localVcfFile.exists()){
        String reason = "VCF file not found";
        logger.info("ERROR  :  "+reason+" for sample "+sampleNameRefined+"  "+localVcfFile.getAbsolutePath());
        logger.info("WARNING  :  Skipping all further activity on VCF sample " + sampleNameRefined);
        // A missing file replaces any earlier reason instead of appending to it.
        inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
        return 1;
    }

    String dstVcfFileName = localVcfFile.getName();
    String dstVcfFilePath = sampleUploadPath + File.separator + sampleNameRefined + File.separator + dstVcfFileName;
    // The VCF follows the global S3 setting; this waits for this file only.
    String vcfUploadKey = uploadAFile(sampleNameRefined, dstVcfFileName, localVcfFile.getAbsolutePath(), true);

    HashMap<String, HashMap<String, Object>> uploadResult = waitForAFileUploadToComplete(vcfUploadKey);
    // "error" equal to 1 means the upload failed; "status" gives the text for the reason.
    if(((Integer) uploadResult.get(vcfUploadKey).get("error")).intValue() == 1) {
        String reason = "Unable to upload vcf file  "+ vcfUploadKey+"   "+(String) uploadResult.get(vcfUploadKey).get("status");
        logger.info("ERROR  :  "+reason);
        logger.info("WARNING  :  Skipping all further activity on VCF sample " + sampleNameRefined);
        if(inValidatedVCFSamplesMap.containsKey(sampleNameRefined)){
            reason = inValidatedVCFSamplesMap.get(sampleNameRefined) + " && " + reason;
        }
        inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
        return 1;
    }

    String localVcfLocalParametersFileName = "local_parameters.json";
    File localcfLocalParametersFile = new File(localVcfFilePath, localVcfLocalParametersFileName); 
    // The parameters file goes up only when it is non-empty; it is not waited on until the flush
    // below.
    if (localcfLocalParametersFile.exists() && localcfLocalParametersFile.length() > 0) {
        uploadAFile(sampleNameRefined, localVcfLocalParametersFileName, localcfLocalParametersFile.getAbsolutePath(), false);    
    } else {
        logger.info("WARNING  :  Unable to find valid (nonzero size) variantCaller parameter file " + localcfLocalParametersFile.getAbsolutePath());
    }
    

    try {
        // uploadSampleMetaDataFile records its own upload failure in the VCF invalid map without
        // throwing; the check at the end of this method catches that case.
        uploadSampleMetaDataFile("vcf", userInputJsonMap);
    } catch(Exception x) {
        String reason = "Unable to upload the vcf sample metadata file";
        logger.info("ERROR  :  "+reason);
        logger.info("WARNING  :  Skipping all further activity on VCF sample " + sampleNameRefined);
        if(inValidatedVCFSamplesMap.containsKey(sampleNameRefined)){
            reason = inValidatedVCFSamplesMap.get(sampleNameRefined) + " && " + reason;
        }
        inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
        return 1;
    }

    // Example: "TSVC_variants.vcf" gives "r.TSVC_variants" and
    // "r.TSVC_variants.metadata.properties".
    String rName = "r."+dstVcfFileName.replace(".vcf", "");
    String localRMetadataFileName = rName + ".metadata.properties";
    String destinationRMetadataFilePath = sampleUploadPath + File.separator + sampleNameRefined + File.separator + localRMetadataFileName;
    // The empty barcode leaves out the Barcode line for VCF readsets.
    String sampleBarcode = "";

    // "IR 4.0" becomes "4.0" for the metadata.
    String IRVersionForMetaData = IRVersionFormattedForDisplay.replace("IR ","");

    // Passing "vcf" forces PGM, bulkUpload false and one block in the readset metadata.
    StringBuffer sb = writeReadSetMetadataProp("vcf", dstVcfFilePath, instrument_serial_number, dstPdfReportFilepath, sampleBarcode, sampleNameRefined, TSReportVersion, IRVersionForMetaData, userInputJsonMap);

    String listOfReadSetMetadataPaths = null;
    try {
        wsconn.uploadAFileFromBytes(sampleNameRefined, localRMetadataFileName, sb.toString().getBytes());
        listOfReadSetMetadataPaths = destinationRMetadataFilePath;
    } catch(Exception e) {
        String reason = "Unable to upload readset metadata file  " + localRMetadataFileName;
        logger.info("ERROR  :  "+reason+"  ", e);
        logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
        if(inValidatedVCFSamplesMap.containsKey(sampleNameRefined)){
            reason = inValidatedVCFSamplesMap.get(sampleNameRefined) + " && " + reason;
        }
        inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
        return 1;
    }

    try {
        // The .uploaded marker follows the data and metadata files.
        wsconn.uploadAFileFromBytes(sampleNameRefined, rName+".uploaded", smallFileContent);
    } catch(Exception e) {
        String reason = "Unable to upload flag completion of readset file upload  " + rName+".uploaded";
        logger.info("ERROR  :  "+reason+"  ", e);
        logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
        if(inValidatedVCFSamplesMap.containsKey(sampleNameRefined)){
            reason = inValidatedVCFSamplesMap.get(sampleNameRefined) + " && " + reason;
        }
        inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
        return 1;
    }

    // Every pending upload, including the parameters and startplugin.json files, finishes before
    // the sample is defined.
    waitForAllFileUploadsToComplete(); //Flush the uploads before defining the sample
    String SMetadataFileName = "s." + sampleNameRefined + ".metadata.properties";
    String sMetadataDestinationPath = sampleUploadPath + File.separator + sampleNameRefined;
    boolean importSuccess = false;
    try {
        // The sample metadata path and the single readset metadata path define the VCF sample.
        importSuccess =wsconn.importSample(sampleNameRefined, sMetadataDestinationPath+File.separator+SMetadataFileName, listOfReadSetMetadataPaths);
    } catch(Exception e ) {
        importSuccess = false;
        logger.info("ERROR  :  Unable to define vcf sample   ", e);
    }
    if(! importSuccess) {
        String reason = "Unable to define vcf sample " + sampleNameRefined;
        logger.info("WARNING  :  Skipping all further activity on sample "+sampleNameRefined);
        if(inValidatedVCFSamplesMap.containsKey(sampleNameRefined)){
            reason = inValidatedVCFSamplesMap.get(sampleNameRefined) + " && " + reason;
        }
        inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
        return 1;
    }

        // With S3 on, IR's local VCF copies are deleted once the sample is defined; a failed
        // delete is only logged.
        if ( s3UploadRequired ) {
            String sampleFolder = sampleUploadPath + File.separator + sampleNameRefined;
            if ( ! wsconn.deleteFilesFromFolder(sampleFolder, "vcf")) {
                logger.info("ERROR  :  unable to delete IR's local copy of data file further uploads to S3  for sample \""+sampleNameRefined+"\"      "+sampleFolder);
            }
        }

    // Nonzero means the marker upload failed; doUploadSampleUploadDoneFile has already recorded
    // that, and this adds a second reason.
    if(doUploadSampleUploadDoneFile("vcf", userInputJsonMap) != 0) {
        String reason = "unable to flag the completion of vcf sample definition " + sampleNameRefined+".done";
        logger.info("ERROR  :  "+reason);
        logger.info("WARNING  :  Skipping all further activity on sample "+sampleNameRefined);
        if(inValidatedVCFSamplesMap.containsKey(sampleNameRefined)){
            reason = inValidatedVCFSamplesMap.get(sampleNameRefined) + " && " + reason;
        }
        inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
        return 1;
    }

    // Any failure recorded for this name, here or by a helper, keeps the sample out of the valid
    // list.
    if( ! inValidatedVCFSamplesMap.containsKey(sampleNameRefined)) {
        validatedVCFSamplesList.add(sampleNameRefined);
    } else {
        return 1;
    }

    return 0;
  }



    /**
     * Uploads VCF samples: only the first user input entry for a run without barcodes, every entry
     * for a barcoded run. It waits for all uploads and warns when none succeeded.
     */
    private static void doUploadVcfFiles() throws FileNotFoundException, IOException, RuntimeException {

        if (uploadVcf != true) return;

        logger.info("");
        logger.info("Uploading VCF Files");
        logger.info("");
        boolean atleastOneVcfFound = false;
        
        boolean uploadVcfOnly = false;
        // Progress is reported only in VCF-only runs, where nothing else reports it.
        if (uploadVcf && ! uploadBam) uploadVcfOnly = true;
        if (uploadVcfOnly) ClientUtils.progressReport(0, 8, "Starting upload of VCF only", "");
                    
        // A run without barcodes has one entry; the list must not be empty here.
        if( ! isBarcodeRun()) {

            // Only the first entry is used.
            Map<String, Object> userInputJsonMap = runinfoPluginuserInputInfoJsonMaps.get(0);
            if(doUploadSingleSampleVcfFiles(userInputJsonMap) == 0) atleastOneVcfFound = true;
        } else {
            int i = 1;
            for ( Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps ) {

                if(doUploadSingleSampleVcfFiles(userInputJsonMap) == 0) atleastOneVcfFound = true;
                // Progress runs from 8 to 100: with 4 entries the steps are 31, 54, 77 and 100.
                int progress = i * 92 / runinfoPluginuserInputInfoJsonMaps.size();
                if (uploadVcfOnly) ClientUtils.progressReport(0, 8 + progress, "uploading Vcf files only ...", "");    
                i++;
            }
        }
        // A final barrier for uploads that the per-sample steps did not wait on.
        waitForAllFileUploadsToComplete();

        // A return value of 2 (VCF upload off) never counts as found.
        if ( ! atleastOneVcfFound) {
            logger.info("");
            logger.info("");
            logger.info("WARNING  :  No uploadable VCF files were found !!!");
            logger.info("");
            logger.info("");
        }
        if (uploadVcfOnly) ClientUtils.progressReport(0, 100, "Finished upload of VCF files only", "");
    }





    /**
     * Uploads the readset metadata, the bam file and the .uploaded marker for each sample, then
     * defines samples below version 4.0 or records them with the reporter from 4.0 on. Returns 1
     * for a failed run without barcodes; barcoded failures are recorded for each sample, and
     * unexpected errors come back as a RuntimeException.
     */
    private static int doUploadBamFiles() throws IOException, JsonParseException, JsonMappingException, FileNotFoundException, Exception, RuntimeException{
        // With uploadBam off the method returns 0 and does nothing.
        if(uploadBam != true) return 0;
            logger.info("");
            if(uploadMappedBam) {
            logger.info("Uploading MAPPED BAM Files");
            }  else {
            logger.info("Uploading UNMAPPED BAM Files");
            }
            logger.info("");

        WSStubConnections wsconn = WSStubConnections.getInstance();
        String dataRootSubFolder = pluginExecTimeStamp;

        // The plugin folder and compression timeout are set on ClientUtils before any upload.
        ClientUtils.setPluginDir((String)runinfoJsonMap.get("plugin_dir"));
        ClientUtils.setCompressionTimeOut(10);

        // Unlike the VCF path, a failure here is not caught and ends the run.
        String organizationLevelUploadPath = wsconn.getUploadPath();

        // Resets the shared sampleUploadPath from the fresh upload root.
        sampleUploadPath = organizationLevelUploadPath + File.separator + dataRootSubFolder + File.separator + pluginSubmissionCount;

        logger.info("sample upload destination path is "+ sampleUploadPath);

        // Bam progress runs from 10 to 80 percent.
        int progressUploadsLow = 10;
        int progressUploadsHigh = 80;

        // the user could choose to upload the bam / vcf / both files
        String upload = "both";
        // The "upload" option is read again, with the same default, to set the local bam flag.
        try {
          upload = pluginconfigJsonMap.get("upload").toString().trim();
        } catch(Exception e) {
          //no "upload" option given, keep the default of "both"
        }
          // Derives the bam choice from the same option as uploadBam, with the same matching
          // that ignores case.
          boolean bam = upload.equalsIgnoreCase("both") || upload.equalsIgnoreCase("bam_only");



            try {

                File basecallerJsonFile = new File((String)runinfoJsonMap.get("basecaller_dir"), "datasets_basecaller.json");
                ArrayList<Map<String, Object>> datasetsList = new ArrayList<Map<String, Object>>();

                try {
                    // Reads the datasets again, with the filter marks.
                    getBaseCallerMap((String)runinfoJsonMap.get("basecaller_dir"), datasetsList);
                } catch(Exception x) {
                    throw new RuntimeException(x);
                }




                // A run without barcodes uses the first user input entry and the first dataset.
                if( ! isBarcodeRun() ) {
                    logger.info("Is not a barcoded analysis");
                    if (bam) { 
                    ClientUtils.progressReport(0, progressUploadsLow, "Uploading data...", "");

                    String sampleNameRefined = null;
                    Map<String, Object> userInputJsonMap = null;
                    try {
                        // An empty list throws and returns 1.
                        userInputJsonMap = runinfoPluginuserInputInfoJsonMaps.get(0);
                        sampleNameRefined = (String) userInputJsonMap.get("sample");
                        if(sampleNameRefined == null || sampleNameRefined.isEmpty()) {
                            logger.info("ERROR    Could not retrieve sample name");
                            return 1;
                        }
                    } catch(Exception x) {
                        logger.info("ERROR    Unable to retrieve sample name");
                        return 1;
                    }
                    sampleNameRefined = sampleNameRefined.replace(' ', '_');

                    // A sample marked invalid earlier, for example by a failed version lookup, is
                    // not uploaded.
                    if(inValidatedSamplesMap.containsKey(sampleNameRefined))
                        return 1;

                    //Assuming there is one dataset
                    Map<String, Object> dataSet0 = null;
                    try {
                        // Only the first dataset is used.
                        dataSet0 = datasetsList.get(0);
                        if(dataSet0 == null || dataSet0.isEmpty()) {
                            logger.info("ERROR    Could not retrieve basecaller bam file information for  " +sampleNameRefined);
                            return 1;
                        }
                    } catch(Exception x) {
                        logger.info("ERROR    Unable to retrieve basecaller bam file information for  " + sampleNameRefined);
                        return 1;
                    }

                    // A filtered bam returns 0, so the run does not count as failed.
                    if (dataSet0.containsKey("_iru_isFiltered")) {
                        logger.info("");
                        logger.info("WARNING    BAM FILTERED   "+dataSet0.get("_iru_isFiltered"));
                        logger.info("");
                        return 0;
                    }

                    String localBamFileName = "";
                    File localBamFile = null;
                    // Mapped bam is rawlib.bam in the analysis folder for wholeChip runs, or in
                    // block_<blockId> otherwise; the basecaller bam comes from the dataset's
                    // basecaller_bam.
                    if(uploadMappedBam) {
                        localBamFileName = "rawlib.bam";
                        // The block folder is named "block_" plus blockId.
                        if ( isAPGMRun ) {
                            localBamFile = new File( (String)runinfoJsonMap.get("analysis_dir"), localBamFileName);
                        } else {
                            localBamFile = new File( (String)runinfoJsonMap.get("analysis_dir")+File.separator+"block_"+blockId, localBamFileName);
                        }
                    } else {
                        // The name from the dataset is resolved against basecaller_dir.
                        localBamFileName = (String)dataSet0.get("basecaller_bam");
                        localBamFile= new File( (String)runinfoJsonMap.get("basecaller_dir"), localBamFileName);
                    }

                    String dstBamFileName = localBamFile.getName();
                    // A non-empty block id prefixes the name: block "X1" and "rawlib.bam" give
                    // "X1_rawlib.bam".
                    if( ! blockId.equals("") && ! blockId.isEmpty()) dstBamFileName = blockId + "_" + dstBamFileName;

                    String dstBamFilePath = sampleUploadPath + File.separator + sampleNameRefined + File.separator + dstBamFileName;
                    // The .sff path is only used in metadata, for IR version "12".
                    String dstSffFilePath = sampleUploadPath + File.separator + sampleNameRefined + File.separator +  dstBamFileName.replace(".bam", ".sff");
                    // report.pdf lives at the top of sampleUploadPath.
                    String dstPdfReportFilepath = sampleUploadPath + File.separator + "report.pdf";


                   // Upload r.meta and r.uploaded here

                   String rName = "r."+dstBamFileName.replace(".bam", "");
                   String localRMetadataFileName = rName + ".metadata.properties";
                   String destinationRMetadataFilePath = sampleUploadPath + File.separator + sampleNameRefined + File.separator + localRMetadataFileName;
                   String sampleBarcode = "";

                   String IRVersionForMetaData = IRVersionFormattedForDisplay.replace("IR ","");

                   StringBuffer sb;
                    // IR version "12" gets the .sff path, so its readset Format is sff; other
                    // versions get bam.
                    if(IRVersionFormattedForApi.equals("12")) {
                        sb = writeReadSetMetadataProp("bam", dstSffFilePath, instrument_serial_number, dstPdfReportFilepath, sampleBarcode, sampleNameRefined, TSReportVersion, IRVersionForMetaData, userInputJsonMap);
                    } else {
                        sb = writeReadSetMetadataProp("bam", dstBamFilePath, instrument_serial_number, dstPdfReportFilepath, sampleBarcode, sampleNameRefined, TSReportVersion, IRVersionForMetaData, userInputJsonMap);
                    }

                    try {
                        // The readset metadata goes up before the bam file.
                        wsconn.uploadAFileFromBytes(sampleNameRefined, localRMetadataFileName, sb.toString().getBytes());
                    } catch(Exception e) {
                        String reason = "unable to upload readset metadata file";
                        if(inValidatedSamplesMap.containsKey(sampleNameRefined)) reason = inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                        inValidatedSamplesMap.put(sampleNameRefined,reason);
                        logger.info("   Unable to upload readset metadata file  " + localRMetadataFileName + "  ", e);
                        logger.info("WARNING  :  Skipping all further activity on sample "+sampleNameRefined);
                        return 1;
                    }

            // true makes the bam follow the global S3 setting.
            boolean useS3 = true;
                    String bamUploadKey = uploadAFile(sampleNameRefined, dstBamFileName, localBamFile.getAbsolutePath(), useS3);

                    // Waits for this bam only.
                    HashMap<String, HashMap<String, Object>> uploadResult = waitForAFileUploadToComplete(bamUploadKey);
                    if(((Integer) uploadResult.get(bamUploadKey).get("error")).intValue() == 1) {
                        String reason = (String) uploadResult.get(bamUploadKey).get("status");
                        if(inValidatedSamplesMap.containsKey(sampleNameRefined)) reason = inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                        inValidatedSamplesMap.put(sampleNameRefined,reason);
                        logger.info("   Unable to upload bam file  "+bamUploadKey);
                        logger.info("WARNING  :  Skipping all further activity on sample "+sampleNameRefined);
                        return 1;
                    }

                    try {
                        // The .uploaded marker is sent only after the bam upload has finished
                        // without error.
                        wsconn.uploadAFileFromBytes(sampleNameRefined, rName+".uploaded", smallFileContent);
                    } catch(Exception e) {
                        String reason = "unable to upload file " + rName+".uploaded";
                        if(inValidatedSamplesMap.containsKey(sampleNameRefined)) reason = inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                        inValidatedSamplesMap.put(sampleNameRefined,reason);
                        logger.info("   Unable to upload "+rName+".uploaded"+"  ", e);
                        logger.info("WARNING  :  Skipping all further activity on sample "+sampleNameRefined);
                        return 1;
                    }


                    logger.info("Uploaded .bam and .metadata.properties");
                    // A run without barcodes has a single readset path.
                    String listOfReadSetMetadataPaths = destinationRMetadataFilePath;
                    String SMetadataFileName = "s." + sampleNameRefined + ".metadata.properties";
                    String sMetadataDestinationPath = sampleUploadPath + File.separator + sampleNameRefined;

                    // Below 4.0 the sample is defined here; from 4.0 on it is recorded with the
                    // reporter and defined later by onPostEvent or onDefaultEvent.
                    if(IRVersionFormattedDouble < 4.0) {
                        ClientUtils.progressReport(0, progressUploadsHigh, "Data Uploads Finished, importing data...", "");
                        logger.info("Calling IR WS Notifications For Bam sample definition");
                        boolean importSuccess = false;
                        try {
                            importSuccess =wsconn.importSample(sampleNameRefined, sMetadataDestinationPath+File.separator+SMetadataFileName, listOfReadSetMetadataPaths);
                        } catch(Exception e) {
                            importSuccess = false;
                            logger.info("   unable to define sample " +  sampleNameRefined + "  ", e);
                        }
                        if( ! importSuccess ) {
                            String reason ="unable to define sample " + sampleNameRefined;
                            if(inValidatedSamplesMap.containsKey(sampleNameRefined)) reason = inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                            inValidatedSamplesMap.put(sampleNameRefined,reason);
                            logger.info("WARNING  :  Skipping all further activity on sample "+sampleNameRefined);
                            return 1;
                        }
                    } else {
                        // Records the sample and its readset path for the deferred import.
                        statusReporter.addValidSampleToTheList(sampleNameRefined, destinationRMetadataFilePath);
                    }
                }

                } else {
                  
                    // Each dataset is handled on its own, and a failed dataset marks only its
                    // sample.
                    logger.info("Is a barcoded analysis");
                    ClientUtils.progressReport(0, progressUploadsLow, "Uploading data...", "");
                    // Sample name to comma-joined readset paths, used in the define pass below.
                    Map<String, String> listOfReadSetMetadataPathsMap = new HashMap<String, String>();
                    int progCount = 1;
                    // The loop goes over datasets, not user inputs, so a barcode without a mapped
                    // sample is skipped.
                    for(Map<String,Object> dataset : datasetsList) {

                        String individualBarcodeId = "";
                        try {
                            String[] datasetNameFields = ((String) dataset.get("dataset_name")).split("/");
                            // A dataset_name without "/" throws, and the catch below handles it.
                            individualBarcodeId = datasetNameFields[1].trim();
                            // Filtered and unmapped datasets skip the progress step as well, since
                            // continue leaves the loop body early.
                            if (dataset.containsKey("_iru_isFiltered")) {
                                logger.info("doUploadBamFiles : filtered out barcodeId : " + individualBarcodeId +"   "+dataset.get("_iru_isFiltered"));
                                continue;
                            }

                            // The name comes from the barcode map built in main.
                            String sampleNameRefined = barcodeSampleRefinedMap.get(individualBarcodeId);
                            if(sampleNameRefined == null || sampleNameRefined.isEmpty()) {
                                logger.info("doUploadBamFiles : skip barcodeId : " + individualBarcodeId);
                                continue;
                            }

                           // Samples already invalid are not uploaded again.
                           if(inValidatedSamplesMap.containsKey(sampleNameRefined)) continue;

                            String localBamFileName = "";
                            File localBamFile = null;
                            // Same file choice as above, with the barcode added in front of
                            // rawlib.bam.
                            if(uploadMappedBam) {
                                localBamFileName = individualBarcodeId + "_" + "rawlib.bam";
                                if ( isAPGMRun ) {
                                    localBamFile = new File( (String)runinfoJsonMap.get("analysis_dir"), localBamFileName);
                                } else {
                                    localBamFile = new File( (String)runinfoJsonMap.get("analysis_dir")+File.separator+"block_"+blockId, localBamFileName);
                                }
                            } else {
                                localBamFileName = (String)dataset.get("basecaller_bam");
                                localBamFile= new File( (String)runinfoJsonMap.get("basecaller_dir"), localBamFileName);
                            }
                            logger.info("barcode = "+individualBarcodeId+" SampleNameRefined = "+sampleNameRefined);
                            // A missing bam marks the sample invalid and moves on to the next
                            // dataset.
                            if(! localBamFile.exists()) {
                                logger.info("WARNING  :  File not found :"+localBamFile.getAbsolutePath());
                                String reason = "bam file not found ";
                                if(inValidatedSamplesMap.containsKey(sampleNameRefined)) reason = inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                                inValidatedSamplesMap.put(sampleNameRefined,reason);
                                logger.info("WARNING  :  Skipping all further activity on sample "+sampleNameRefined);
                                continue;
                            }

                            // With the local flag off, nothing is uploaded and the sample is not
                            // marked invalid.
                            if(bam) {
                            String dstBamFileName = localBamFile.getName();
                          if( ! blockId.equals("") && ! blockId.isEmpty()) dstBamFileName = blockId + "_" + dstBamFileName;

                            String dstBamFilePath = sampleUploadPath + File.separator + sampleNameRefined + File.separator + dstBamFileName;
                            String dstSffFilePath = sampleUploadPath + File.separator + sampleNameRefined + File.separator +  dstBamFileName.replace(".bam", ".sff");
                            String dstPdfReportFilepath = sampleUploadPath + File.separator + "report.pdf";
                            // Upload r.meta and r.uploaded here
                            String rName = "r."+dstBamFileName.replace(".bam", "");
                            String localRMetadataFileName = rName + ".metadata.properties";
                            String destinationRMetadataFilePath = sampleUploadPath + File.separator + sampleNameRefined + File.separator + localRMetadataFileName;

                            String IRVersionForMetaData = IRVersionFormattedForDisplay.replace("IR ","");

                            StringBuffer sb;
                            if(IRVersionFormattedForApi.equals("12")) {
                                // The per-barcode user input fills the nucleotide, cellularity and
                                // cancer keys.
                                sb = writeReadSetMetadataProp("bam", dstSffFilePath, instrument_serial_number, dstPdfReportFilepath, individualBarcodeId, barcodeSampleRefinedMap.get(individualBarcodeId), TSReportVersion, IRVersionForMetaData, barcodeUserInputMap.get(individualBarcodeId));
                            } else {
                                sb = writeReadSetMetadataProp("bam", dstBamFilePath, instrument_serial_number, dstPdfReportFilepath, individualBarcodeId, barcodeSampleRefinedMap.get(individualBarcodeId), TSReportVersion, IRVersionForMetaData, barcodeUserInputMap.get(individualBarcodeId));
                            }

                            try {
                                // A failed metadata upload skips only this dataset.
                                wsconn.uploadAFileFromBytes(sampleNameRefined, localRMetadataFileName, sb.toString().getBytes());
                            } catch(Exception e) {
                                String reason = "unable to upload readset metadata file";
                                if(inValidatedSamplesMap.containsKey(sampleNameRefined)) reason = inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                                inValidatedSamplesMap.put(sampleNameRefined,reason);
                                logger.info("   Unable to upload readset metadata file  " + localRMetadataFileName + "  ", e);
                                logger.info("WARNING  :  Skipping all further activity on sample "+sampleNameRefined);
                                continue;
                            }

                    boolean useS3 = true;
                            // Each bam is waited for before the next dataset starts.
                            String bamUploadKey = uploadAFile(sampleNameRefined, dstBamFileName, localBamFile.getAbsolutePath(), useS3);
                            HashMap<String, HashMap<String, Object>> uploadResult = waitForAFileUploadToComplete(bamUploadKey);
                            if(((Integer)uploadResult.get(bamUploadKey).get("error")).intValue() == 1) {
                                String reason = (String) uploadResult.get(bamUploadKey).get("status");
                                if(inValidatedSamplesMap.containsKey(sampleNameRefined)) reason = inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                                inValidatedSamplesMap.put(sampleNameRefined,reason);
                                logger.info("   Unable to upload bam file  "+bamUploadKey);
                                logger.info("WARNING  :  Skipping all further activity on sample "+sampleNameRefined);
                                continue;
                            }

                            try {
                                wsconn.uploadAFileFromBytes(sampleNameRefined, rName+".uploaded", smallFileContent);
                            } catch(Exception e) {
                                String reason = "unable to upload file " + rName+".uploaded";
                                if(inValidatedSamplesMap.containsKey(sampleNameRefined)) reason = inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                                inValidatedSamplesMap.put(sampleNameRefined,reason);
                                logger.info("   Unable to upload file "+rName+".uploaded"+"  ", e);
                                logger.info("WARNING  :  Skipping all further activity on sample "+sampleNameRefined);
                                continue;
                            }

                            // Paths are joined per sample, so two barcodes mapped to "S1" give
                            // "p1,p2".
                            String listOfReadSetMetadataPaths = listOfReadSetMetadataPathsMap.get(sampleNameRefined);
                            if(listOfReadSetMetadataPaths == null) listOfReadSetMetadataPaths = "";
                            if(! listOfReadSetMetadataPaths.equals("")) listOfReadSetMetadataPaths+=",";
                            listOfReadSetMetadataPaths+= destinationRMetadataFilePath;
                            listOfReadSetMetadataPathsMap.put(sampleNameRefined, listOfReadSetMetadataPaths);

                            // From 4.0 on, each readset is also recorded with the reporter.
                            if(IRVersionFormattedDouble >= 4.0) {
                                statusReporter.addValidSampleToTheList(sampleNameRefined, destinationRMetadataFilePath);
                            }
                            }
                        } catch(Exception re ) {
                            logger.info("ERROR while reading barcodeId "+individualBarcodeId+" from the datasets_basecaller File "+basecallerJsonFile.getAbsolutePath()+" ", re );
                            // A dataset that fails here marks its sample invalid, and the loop
                            // moves on to the next dataset.
                            String failedSampleName = barcodeSampleRefinedMap.get(individualBarcodeId);
                            // Marks the sample invalid when the barcode maps to a known name;
                            // otherwise the error is only logged.
                            if(failedSampleName != null && ! failedSampleName.isEmpty()) {
                                String reason = "unable to upload bam for barcode " + individualBarcodeId;
                                if(inValidatedSamplesMap.containsKey(failedSampleName)) reason = inValidatedSamplesMap.get(failedSampleName) + " && " + reason;
                                inValidatedSamplesMap.put(failedSampleName, reason);
                            }
                            continue;
                        }
                        // Example: 7 datasets, third successful step: 10 + 70*3/7 = 40.
                        int prog = progressUploadsLow + ((progressUploadsHigh - progressUploadsLow)*progCount)/datasetsList.size();
                        ClientUtils.progressReport(0, prog, "Uploaded data, Upload in progress " + Integer.toString(progCount), "");
                        progCount++;
                    }
                    // All uploads finish before any sample is defined.
                    waitForAllFileUploadsToComplete();
                    ClientUtils.progressReport(0, progressUploadsHigh, "Uploaded data, defining samples...", "");

                    // Second pass: defines every mapped, valid sample that has readset paths,
                    // below version 4.0.
                    for(Map<String,Object> dataset : datasetsList) {
                        String[] datasetNameFields = ((String) dataset.get("dataset_name")).split("/");
                        String individualBarcodeId = datasetNameFields[1].trim();
                        if(dataset.containsKey("_iru_isFiltered")) continue;
                        String sampleNameRefined = barcodeSampleRefinedMap.get(individualBarcodeId);
                        if(sampleNameRefined == null || sampleNameRefined.isEmpty()) continue;
                        if(inValidatedSamplesMap.containsKey(sampleNameRefined)) continue;
                        String SMetadataFileName = "s." + sampleNameRefined + ".metadata.properties";
                        String sMetadataDestinationPath = sampleUploadPath + File.separator + sampleNameRefined;

                        String listOfReadSetMetadataPaths = listOfReadSetMetadataPathsMap.get(sampleNameRefined);
                        // Samples with no successful readset upload are not defined.
                        if(listOfReadSetMetadataPaths == null || listOfReadSetMetadataPaths.isEmpty()) continue;

                        // From 4.0 on, defining is left to the post or default handler.
                        if(IRVersionFormattedDouble < 4.0) {
                            try {
                                logger.info("defining bam sample "+sampleNameRefined);
                                // A false result is turned into an exception so that one catch
                                // handles both cases.
                                if(! wsconn.importSample(sampleNameRefined, sMetadataDestinationPath+File.separator+SMetadataFileName, listOfReadSetMetadataPaths)) throw new Exception("sample definition not accepted for " + sampleNameRefined);
                            } catch(Exception e) {
                                String reason = "unable to define sample " + sampleNameRefined;
                                
                                if(inValidatedSamplesMap.containsKey(sampleNameRefined)) 
                                    reason = inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                                
                                inValidatedSamplesMap.put(sampleNameRefined,reason);
                                logger.info("   Unable to define sample "+sampleNameRefined+"  ", e);
                                logger.info("WARNING  :  Skipping all further activity on sample "+sampleNameRefined);
                                continue;
                            }
                        }
                    }

                    // Progress 85 marks the end of the definitions.
                    ClientUtils.progressReport(0, progressUploadsHigh+5, "Data Definitions Complete...", "");
                }
            } catch (Exception e) {
                ClientUtils.progressReport(0, 0, "ERROR", "");
                // Any error not handled above stops the run with this message.
                throw new RuntimeException("ERRORS found while Uploading BAM Files / defining samples", e);
            }



        // The log line matches the branch that defined samples here.
        if(IRVersionFormattedDouble < 4.0) {
            logger.info("completed defining bam samples");
        }
        return 0;
    }




    /**
     * True unless runinfo barcodeId is null, "" or "none"; for example "none" gives false.
     */
    private static boolean isBarcodeRun() {
        String barcodePrefix = (String)runinfoJsonMap.get("barcodeId");
        if(barcodePrefix == null) barcodePrefix = "";
        if(barcodePrefix.equals("none")) barcodePrefix = "";
        if(barcodePrefix.equals("")) return false;
        return true;
    }



    /**
     * Uploads report.pdf from the analysis folder to the top upload folder with S3 off, or logs a
     * warning when it is missing.
     */
    private static void uploadPdfFile() throws IOException {
        File pdfReportFile = null;
            pdfReportFile = new File( (String)runinfoJsonMap.get("analysis_dir"), "report.pdf");


        if(pdfReportFile.exists()) {
            // An empty furtherDir puts the file at the top of sampleUploadPath.
            uploadAFile("", pdfReportFile.getName(), pdfReportFile.getAbsolutePath(), false);
        } else {
            logger.info("WARNING  Unable to find a " + pdfReportFile.getAbsolutePath() + " !!!    File report.pdf is not uploaded");
        }
    }

    /**
     * Uploads the plan's bed file to the top upload folder, and only when the file exists does it
     * set dstBedFilePath for readset metadata.
     */
    private static void uploadBedFile() throws IOException {
        File srcBedFile = null;
        String srcBedFileName = (String)planJsonMap.get("bedfile");
        if(srcBedFileName == null || srcBedFileName.isEmpty()) return;
        srcBedFile=new File(srcBedFileName);
        if(srcBedFile.exists()) {
            uploadAFile("", srcBedFile.getName(), srcBedFile.getAbsolutePath(), false);
            // The path is set as soon as the upload starts, not after it finishes.
            dstBedFilePath = sampleUploadPath+File.separator+srcBedFile.getName();
            logger.info("Uploaded bed file " + srcBedFile.getAbsolutePath());
        } else {
            logger.info("WARNING  Unable to find a " + srcBedFile.getAbsolutePath() + " !!!    bed file is not uploaded");
        }
    }


    /**
     * Runs in the first composite process: starts the email, uploads report.pdf and the bed file,
     * then uploads metadata for each distinct bam sample and waits.
     */
    private static void onPreEvent() throws Exception {
        ClientUtils.progressReport(0, 8, "Starting Uploads ...", "");
        // The start email uses the upload path built in main.
        ClientUtils.emailOnUploadStart(sampleUploadPath, instrumentName, runName);
        uploadPdfFile();
        uploadBedFile();

        // With bam off, only report.pdf and the bed file are uploaded.
        if (uploadBam){
          logger.info("Uploading Sample metadata Files");
          String sampleName;
          Set<String> sampleNameSet = new HashSet<String>();
          Set<String> setIdSet = new HashSet<String>();
  
          for( Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps )  {
              sampleName = (String)userInputJsonMap.get("sample");
              // Entries sharing a sample name are handled once.
              if(sampleNameSet.contains(sampleName)) continue;
              sampleNameSet.add(sampleName);
              processPreEventSingleSample(userInputJsonMap, setIdSet);
          }
        }
        // Waits for report.pdf, the bed file and any other uploads still pending.
        waitForAllFileUploadsToComplete();
        ClientUtils.progressReport(0, 100, "Completed", "");
    }

    /**
     * Uploads the sample metadata and startplugin.json, waits, then below version 4.0 sets
     * BULK_UPLOADING and defines the sample with no readset paths yet.
     */
    private static void processPreEventSingleSample(Map<String, Object> userInputJsonMap, Set<String> setIdSet) throws Exception {
        // The returned path is the full path of the sample metadata file on the server.
        String sampleMetaDataFile = uploadSampleMetaDataFile("bam", userInputJsonMap);
        WSStubConnections wsconn = WSStubConnections.getInstance();
        // The metadata uploads must finish before the sample is defined.
        waitForAllFileUploadsToComplete();
        if(IRVersionFormattedDouble < 4.0) {
          String sampleName = (String)userInputJsonMap.get("sample");
          // The name still has its version suffix from main.
          wsconn.updateSampleStatus("BULK_UPLOADING", sampleName);
          boolean importSuccess = false;
          try{
              // Readsets are added later, by the block and post steps.
              importSuccess = wsconn.importSample((String)userInputJsonMap.get("sample"), sampleMetaDataFile, "");
          } catch(Exception e) {
              importSuccess = false;
              logger.info("ERROR  :  Unable to define sample  " +  sampleName, e);
          }
          if( ! importSuccess ) {
              String reason ="unable to define sample " + sampleName;
              if(inValidatedSamplesMap.containsKey(sampleName)) reason = inValidatedSamplesMap.get(sampleName) + " && " + reason;
              inValidatedSamplesMap.put(sampleName,reason);
              logger.info("WARNING  :  Skipping all further activity on sample "+sampleName);
          }
        }
    }


    /**
     * Runs in each composite block process and only uploads bam files.
     */
    private static void onBlockEvent() throws Exception{
        int error = 0;
        if(doUploadBamFiles() != 0) error = 1;
        // Completion is reported only when doUploadBamFiles returned 0.
        if(error == 0) ClientUtils.progressReport(0, 100, "Completed", "");
    }

    /**
     * Does the whole job in one process: email, report, bed, VCF, sample metadata, bam, sample
     * definition from 4.0 on, local copy deletion and done markers.
     */
    private static void onDefaultEvent() throws Exception {
        WSStubConnections wsconn = WSStubConnections.getInstance();
        ClientUtils.emailOnUploadStart(sampleUploadPath, instrumentName, runName);
        uploadPdfFile();
        uploadBedFile();

        // VCF work comes before bam work.
        if(uploadVcf) doUploadVcfFiles();
        
        if(uploadBam) {
            int error = 0;
            logger.info("Uploading Sample metadata Files");
            Set<String> sampleNameSet = new HashSet<String>();
            // Sample metadata for each distinct sample is uploaded before any bam.
            for( Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps ) {
              String sampleName = (String) userInputJsonMap.get("sample");
              if(sampleNameSet.contains(sampleName)) continue;
              sampleNameSet.add(sampleName);
          
              uploadSampleMetaDataFile("bam", userInputJsonMap);
            }

            // doUploadBamFiles returns 1 only for a failed run without barcodes.
            if(doUploadBamFiles() != 0) error = 1;
            

            // From 4.0 on, samples recorded during the bam upload are defined here.
            if(IRVersionFormattedDouble >= 4.0) {
                // Samples without readset paths or already invalid are skipped.
                HashMap <String,String> validSamplesMapFromReporter = statusReporter.getValidSamplesAndRPaths();
                for(String sampleName : validSamplesMapFromReporter.keySet() ) {  //sampleName must be unique
                    if(inValidatedSamplesMap.containsKey(sampleName)) continue;
                    String rPaths = validSamplesMapFromReporter.get(sampleName);
                    if(rPaths == null || rPaths.isEmpty()) continue;
                    String sMetaDataFilePath = sampleUploadPath + File.separator + sampleName +File.separator + "s."+sampleName+".metadata.properties";
                    boolean importSuccess = false;
                    try {
                        logger.info(" defining sample "+ sampleName);
                        importSuccess =wsconn.importSample(sampleName, sMetaDataFilePath, rPaths);
                    } catch(Exception e) {
                        importSuccess = false;
                        logger.info("   unable to define sample " +  sampleName + "  ", e);
                    }
                    if( ! importSuccess ) {
                        String reason ="unable to define sample " + sampleName;
                        if(inValidatedSamplesMap.containsKey(sampleName)) reason = inValidatedSamplesMap.get(sampleName) + " && " + reason;
                        inValidatedSamplesMap.put(sampleName, reason);
                        logger.info("WARNING  :  Skipping all further activity on sample "+sampleName);
                    }
                }
            }

            // The seen-name set is reset, so each distinct sample is handled once in this second
            // loop.
            sampleNameSet = new HashSet<String>();
            for( Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps ) {
              String sampleName = (String) userInputJsonMap.get("sample");
              if(sampleNameSet.contains(sampleName)) continue;
              sampleNameSet.add(sampleName);

              // With S3 on, local bam copies are deleted for every distinct sample, including
              // failed ones; a failed delete is only logged.
              if ( s3UploadRequired ) {
                  String sampleFolder = sampleUploadPath + File.separator + sampleName;
                  String type = "bam";
                  if( ! wsconn.deleteFilesFromFolder(sampleFolder, type)) { 
                      logger.info("ERROR  :  unable to delete IR's local copy of data file further uploads to S3  for sample \""+sampleName+"\"      "+sampleFolder);
                  }
              }

              // Done marker for each sample, with an error marker before it when the sample is
              // invalid.
              doUploadSampleUploadDoneFile("bam", userInputJsonMap);
            }
            waitForAllFileUploadsToComplete();

            if(error == 0) ClientUtils.progressReport(0, 100, "Completed", "");
        }
    }

    /**
     * Uploads "<name>.upload.done" for a bam or VCF sample, and first "<name>.upload.error" when
     * that name is invalid. Returns 0 on success and 1 after recording a failure.
     */
    private static int doUploadSampleUploadDoneFile(String sampleType, Map<String, Object> userInputJsonMap)  {
        String sampleNameRefined = (String) userInputJsonMap.get("sample");

        // vcf switches both the name key and the invalid map to the VCF ones.
        Map<String,String> invalidMap = inValidatedSamplesMap;
        if (sampleType.equalsIgnoreCase("vcf")) {
            sampleNameRefined = (String) userInputJsonMap.get("vcfSample");
            invalidMap = inValidatedVCFSamplesMap;
        }

        sampleNameRefined = sampleNameRefined.replace(' ', '_');
        WSStubConnections wsconn = WSStubConnections.getInstance();

        try {
            // The error marker goes first, so a reader sees it no later than the done marker.
            if(invalidMap.containsKey(sampleNameRefined)) {
                wsconn.uploadAFileFromBytes(sampleNameRefined, sampleNameRefined+".upload.error", smallFileContent);
            }
            

            // Example: "S1_v1" gives "S1_v1.upload.done" in the S1_v1 folder.
            wsconn.uploadAFileFromBytes(sampleNameRefined, sampleNameRefined+".upload.done", smallFileContent);
            return 0;
        } catch(Exception e) {
            // A failure of either marker is recorded with this done-marker reason.
            String reason = "Unable to upload file "+ sampleNameRefined+".upload.done";
            logger.info("ERROR  :  "+reason+"  ", e);
            logger.info("WARNING  :  Skipping all further activity on "+sampleType+" sample "+sampleNameRefined);
            if(invalidMap.containsKey(sampleNameRefined)) reason = invalidMap.get(sampleNameRefined) + " && " + reason;
            invalidMap.put(sampleNameRefined, reason);
            return 1;
        }
    }

    /**
     * Uploads "s.<name>.metadata.properties" for a bam or VCF sample, then starts the
     * TS.startplugin.json upload without waiting. Returns the full server path of the metadata
     * file.
     */
    private static String uploadSampleMetaDataFile(String sampleType, Map<String, Object> userInputJsonMap) throws Exception {
        WSStubConnections wsconn = WSStubConnections.getInstance();
        String sampleNameRefined = (String) userInputJsonMap.get("sample");
        String setid = (String) userInputJsonMap.get("setid");

        // VCF uses vcfSample and vcfSetid, the values main set apart from the bam ones.
        if(sampleType.equalsIgnoreCase("vcf")) {
            sampleNameRefined = (String) userInputJsonMap.get("vcfSample");
            setid = (String) userInputJsonMap.get("vcfSetid");
        }

        sampleNameRefined = sampleNameRefined.replace(' ', '_'); // so that there is no dependence on Account settings to allow for spaces in sample name
        String fileName = "s." + sampleNameRefined + ".metadata.properties";
        // Same layout as sampleUploadPath: upload root, timestamp, submission count, then the
        // sample folder.
        String uploadDirectory = wsconn.getUploadPath() + File.separator + pluginExecTimeStamp + File.separator + pluginSubmissionCount + File.separator + sampleNameRefined;
        logger.info("   uploading sample metadata file to "+uploadDirectory+File.separator+fileName);
        StringBuffer sb = new StringBuffer();
        writeMetaDataKey(sb,"Sample.Name", sampleNameRefined);
        writeMetaDataKey(sb,"setId", setid);
        writeMetaDataKey(sb, "workflowName","Workflow", userInputJsonMap );
        writeMetaDataKey(sb, "relation","Relation", userInputJsonMap );
        writeMetaDataKey(sb, "relationRole", "RelationRole", userInputJsonMap );
        writeMetaDataKey(sb, "Gender", "Gender", userInputJsonMap);
        // The sample folder is recorded in the metadata.
        writeMetaDataKey(sb, "sample.upload.directory", uploadDirectory);


        // wholechip or VCF gives bulkUpload false; composite bam gives true.
        String run_type = (String)runpluginJsonMap.get("run_type");
        if(run_type.equalsIgnoreCase("wholechip")) {
            writeMetaDataKey(sb, "bulkUpload", "false");
        } else if ( sampleType.equalsIgnoreCase("vcf" ) ) {
            writeMetaDataKey(sb, "bulkUpload", "false");
        } else {
            writeMetaDataKey(sb, "bulkUpload", "true");
        }

        writeMetaDataKey(sb, "TS.sample.external.id", "sampleExternalId", userInputJsonMap);
        writeMetaDataKey(sb, "TS.sample.description", "sampleDescription", userInputJsonMap);
        writeMetaDataKey(sb,"nucleotideType", "NucleotideType", userInputJsonMap);
        writeMetaDataKey(sb,"cellularityPct", "cellularityPct", userInputJsonMap);
        writeMetaDataKey(sb,"cancerType", "cancerType", userInputJsonMap);

        // A failed upload is recorded in the matching invalid map, not thrown, so callers must
        // check the map.
        try {
            wsconn.uploadAFileFromBytes(sampleNameRefined, fileName, sb.toString().getBytes());
        } catch(Exception e) {
            String reason = "unable to upload " + sampleType + " sample metadata file";
            if(sampleType.equalsIgnoreCase("bam")) {
                if(inValidatedSamplesMap.containsKey(sampleNameRefined)) reason = inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                inValidatedSamplesMap.put(sampleNameRefined, reason);
            } else if(sampleType.equalsIgnoreCase("vcf")) {
                if(inValidatedVCFSamplesMap.containsKey(sampleNameRefined)) reason = inValidatedVCFSamplesMap.get(sampleNameRefined) + " && " + reason;
                inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
            }
            logger.info("   Unable to upload "+sampleType+" sample metadata file  " + fileName + "  ", e);
            logger.info("WARNING  :  Skipping all further activity on "+sampleType+" sample "+sampleNameRefined);
        }

        // Every sample folder gets a copy of the start JSON, with S3 off.
        uploadAFile(sampleNameRefined, "TS.startplugin.json", torrentPluginConfigJSONFileName, false);
        // The path is returned even when the upload failed.
        return uploadDirectory + File.separator + fileName;
    }


    /**
     * Rebuilds the three barcode maps from the user input list, so it must run after main has set
     * the versioned names.
     */
    private static void populateBarcodeSampleRefinedMap() {
        // New maps are created, so earlier contents are dropped.
        barcodeSampleRefinedMap = new HashMap<String,String>();
        barcodeVcfSampleRefinedMap  = new HashMap<String,String>();
        barcodeUserInputMap = new HashMap<String, Map<String, Object>>();

        logger.info("");
        logger.info("");
        for( Map <String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps ) {

            String sampleNameRefined = (String)userInputJsonMap.get("sample");
            sampleNameRefined = sampleNameRefined.replace(' ', '_');

            // for vcf
            String vcfSampleNameRefined = (String)userInputJsonMap.get("vcfSample");
            if(vcfSampleNameRefined != null) vcfSampleNameRefined = vcfSampleNameRefined.replace(' ', '_');

            String barcodeId = (String)userInputJsonMap.get("barcodeId");
            // Keyed by barcodeId, so a later entry with the same barcode replaces an earlier one;
            // a run without barcodes keys its single sample by "" or null.
            barcodeSampleRefinedMap.put(barcodeId, sampleNameRefined);
            barcodeVcfSampleRefinedMap.put(barcodeId, vcfSampleNameRefined);
            barcodeUserInputMap.put(barcodeId, userInputJsonMap);
            if(uploadBam) logger.info("        Sample(s) for Upload      " + sampleNameRefined);
            // VCF names are logged only in the final process, which does the VCF uploads.
            if( (isAPGMRun) || (isAProtonRun && runLevel.equals("post"))) {
                if(uploadVcf) logger.info("    Vcf Sample(s) for Upload      " + vcfSampleNameRefined);
            }
        }
        logger.info("");
        logger.info("");
    }



    /**
     * Counts the non-empty bam files for each barcode. It seeds every barcode of the main
     * basecaller datasets with 0, then adds 1 for each non-empty bam found in the search folders.
     */
    private static void populateBarcodeBamCounts() throws RuntimeException {


        // The search root is analysis_dir/basecaller_results, not runinfo basecaller_dir.
        String baseCallerDir = (String)runinfoJsonMap.get("analysis_dir") + File.separator + "basecaller_results";

        ArrayList<String> pathsToSearch = new ArrayList<String>();

        // wholeChip runs search the root only; composite runs search one subfolder per block,
        // named after the last part of each block_dirs entry.
        if( isAPGMRun ) {
            pathsToSearch.add(baseCallerDir);
        } else if (isAProtonRun) {
            ArrayList<String> blockDirs = null;
            try {
                // A missing block_dirs gives null, which throws below; a value of the wrong type
                // throws here.
                blockDirs = (ArrayList<String>) runpluginJsonMap.get("block_dirs");
            } catch(Exception e) {
                throw new RuntimeException("ERROR unable to determine the block directories from startplugin.json  [runplugin][block_dirs] ... exit(1)...");
            }
            // An empty block list stops the run.
            if(blockDirs.isEmpty()) {
                throw new RuntimeException("ERROR Empty list of block directories from startplugin.json  [runplugin][block_dirs] ... exit(1)...");
            }

            // Example: block dir ".../block_X1" adds ".../basecaller_results/block_X1".
            for( String blockDir : blockDirs) {
                String blockId = new File(blockDir).getName();
                pathsToSearch.add(baseCallerDir + File.separator + blockId);
            }
        } else {
            throw new RuntimeException("populateBarcodeBamCounts()  Error Unable to determine run type");
        }

        // Used only in error messages; the seed read below uses runinfo basecaller_dir.
        File basecallerJsonFile = new File(baseCallerDir, "datasets_basecaller.json");
        ArrayList<Map<String, Object>> datasetsList = new ArrayList<Map<String, Object>>();

        try {
            getBaseCallerMap((String)runinfoJsonMap.get("basecaller_dir"), datasetsList);
        } catch(Exception x) {
            throw new RuntimeException(x);
        }

        // Every barcode except No_barcode_match starts at 0.
        for(Map<String,Object> dataset : datasetsList) {
            String individualBarcodeId = "";
            try {
                String[] datasetNameFields = ((String) dataset.get("dataset_name")).split("/");
                individualBarcodeId = datasetNameFields[1].trim();
                if(individualBarcodeId.equalsIgnoreCase("No_barcode_match")) {
                    continue;
                }
                // A barcode found only in the block folders is still counted from null as 1 below.
                barcodeBamCountsMap.put( individualBarcodeId, new Integer(0));

            } catch(Exception e) {
                throw new RuntimeException("Error extracting barcode information from the datasets_basecaller.json  " + basecallerJsonFile.getAbsolutePath());
            }
        }

        // Each search folder must hold its own datasets_basecaller.json, or the run stops.
        for(String pathToSearch : pathsToSearch) {
            basecallerJsonFile = new File(pathToSearch, "datasets_basecaller.json");
            datasetsList = new ArrayList<Map<String, Object>>();

            try {
                getBaseCallerMap(pathToSearch, datasetsList);
            } catch(Exception x) {
                throw new RuntimeException(x);
            }

            for(Map<String,Object> dataset : datasetsList) {
                String individualBarcodeId = "";
                try {
                    String[] datasetNameFields = ((String) dataset.get("dataset_name")).split("/");
                    individualBarcodeId = datasetNameFields[1].trim();
                    if(individualBarcodeId.equalsIgnoreCase("No_barcode_match")) {
                        continue;
                    }
                    String bamFileName = (String)dataset.get("basecaller_bam");

                    // The bam name comes from each block's own dataset list.
                    File linkBamFile= new File( pathToSearch, bamFileName);
                    // getCanonicalFile resolves links, so the size is that of the real file; a
                    // missing file has length 0.
                    File actualBamFile = linkBamFile.getCanonicalFile();
                    if(actualBamFile.length() == 0 ) {
                        continue;
                    }
                    // Example: a barcode with non-empty bams in 3 of 4 blocks ends with 3.
                    Integer currentValue = barcodeBamCountsMap.get(individualBarcodeId);
                    barcodeBamCountsMap.put( individualBarcodeId, currentValue == null ? 1 : currentValue.intValue()+1 );
                } catch(Exception e) {
                    throw new RuntimeException("Error extracting barcode information from the datasets_basecaller.json  " + basecallerJsonFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Reads datasets_basecaller.json from baseCallerDir, adds each dataset to dList with an
     * _iru_isFiltered mark when its read group is filtered, and returns the whole parsed map. A
     * file that is missing, null or empty, or that has no datasets list, stops the run.
     */
    private static Map<String, Object> getBaseCallerMap(String baseCallerDir, ArrayList<Map<String, Object>> dList) throws RuntimeException{
        File basecallerJsonFile = new File(baseCallerDir, "datasets_basecaller.json");
        Map<String, Object> datasets_BaseCallerJsonMap = null;
        try {
            // Any parse or I/O error is wrapped, with the file path, in a RuntimeException.
            datasets_BaseCallerJsonMap = jsonMapper.readValue(basecallerJsonFile, Map.class);
        } catch(Exception e)  {
            throw new RuntimeException("ERROR  :  Unable to read the basecaller datasets "+basecallerJsonFile.getAbsolutePath(),e);
        }
        if ( datasets_BaseCallerJsonMap == null )  {
            throw new RuntimeException("ERROR  :  Unable to read the datasets_basecaller.json from " + basecallerJsonFile.getAbsolutePath());
        }
        // An empty JSON object counts as an error.
        if(datasets_BaseCallerJsonMap.isEmpty()) {
            throw new RuntimeException("ERROR  :  Error in getting contents of datasets_basecaller.json from " + basecallerJsonFile.getAbsolutePath());
        }

        ArrayList<Map<String, Object>> datasetsList = null;
        try {
            // A missing datasets key gives null, which throws on isEmpty and is wrapped; an empty
            // list is only a warning.
            datasetsList = (ArrayList<Map<String, Object>>)datasets_BaseCallerJsonMap.get("datasets");
            if(datasetsList.isEmpty()) {
                logger.info("");
                logger.info("WARNING  :  Empty datasets in " + basecallerJsonFile.getAbsolutePath());
                logger.info("");
            }
        }  catch(Exception e) {
            throw new RuntimeException("ERROR  :  Unable to extract the datasets list from " + basecallerJsonFile.getAbsolutePath(), e);
        }

        HashMap<String, Object> readGroupsHash = null;
        try {
            // read_groups is optional: if missing or of the wrong type it is only logged, and no
            // dataset is marked.
            readGroupsHash = (HashMap<String, Object>)datasets_BaseCallerJsonMap.get("read_groups");
            if(readGroupsHash.isEmpty()) {
                logger.info("");
                logger.info("WARNING  :  Empty read_groups in " + basecallerJsonFile.getAbsolutePath());
                logger.info("");
            }
        }  catch(Exception e) {
            logger.info("WARNING  :  Unable to extract the read_groups from " + basecallerJsonFile.getAbsolutePath(), e);
        }

        // The list items are the same map objects as in the parsed JSON, so the marks also show up
        // in the returned map.
        for(Map<String,Object> dlistEntry : datasetsList) {
            // mark the datasets whose read group was filtered out

            try {
                // Only the first read group of a dataset decides whether it is filtered.
                if( readGroupsHash != null && dlistEntry.containsKey("read_groups") ) {
                    ArrayList<String> datasetsReadsGroups = (ArrayList<String>)dlistEntry.get("read_groups");
                    if(datasetsReadsGroups == null) continue;
                    if(datasetsReadsGroups.isEmpty()) continue;
                    String readGroupElement = datasetsReadsGroups.get(0);
                    if(readGroupElement == null) continue;
                    if(readGroupElement.isEmpty()) continue;
                    if( readGroupsHash.containsKey(readGroupElement )) {
                        HashMap<String, Object> readGroupsHashEntry = (HashMap<String, Object>)readGroupsHash.get(readGroupElement);
                        if( readGroupsHashEntry != null &&  readGroupsHashEntry.containsKey("filtered") ) {
                            // Filtering applies only to barcoded runs and is skipped at composite
                            // pre.
                            if( isBarcodeRun() && (! isAProtonRun || ! runLevel.equalsIgnoreCase("pre")) ) { //not applied at the proton pre runlevel
                                boolean filteredOut = ((Boolean) readGroupsHashEntry.get("filtered")).booleanValue();
                                if(filteredOut) {
                                    dlistEntry.put("_iru_isFiltered", "bam file deleted by barcode filtering");
                                }
                            }
                        }
                    }
                }
            } catch(Exception e ) {  }
            // Callers check _iru_isFiltered, since marked datasets stay in the list.
            dList.add(dlistEntry);  //put the item in whether its filtered or not, callers check the flag
        }
        return datasets_BaseCallerJsonMap;


    }


    /**
     * This is the email that goes out let know users that bam file upload started
     * @throws Exception
     */
    private static void sendEmail1() throws Exception {
        WSStubConnections wsconn = WSStubConnections.getInstance();
        // The body is the timestamp, "<br>" and a fixed text.
        String emailBodyOnStartOfUpload = pluginExecTimeStamp+"<br>"+" Upload of files started  ";

        String emailMessage = wsconn.sendAnEmail("","", "IR-Uploader Notification", emailBodyOnStartOfUpload);
        logger.info("\nemail 1 : "+emailMessage);
    }

    /**
     * This is the email that goes out when the bam file has been uploaded.
     * @throws Exception
     */
    private static void sendEmail2() throws Exception {
        WSStubConnections wsconn = WSStubConnections.getInstance();
        // Same form as the start email, with the completion text.
        String emailBodyOnEndOfUpload = pluginExecTimeStamp+"<br>"+" Upload of files completed";
        String emailMessage2 = wsconn.sendAnEmail("","", "IR-Uploader Notification", emailBodyOnEndOfUpload);
        logger.info("\nemail 2 : "+emailMessage2);
    }


    /**
     * Prints the server version to standard output; it is called only from the version branch of
     * main, before the logger exists.
     */
    private static void onVersionEvent() throws Exception {
        WSStubConnections wsconn = WSStubConnections.getInstance();
        System.out.println(wsconn.getVersion());
    }

    /**
     * Prints the raw workflow list reply to standard output; it is called only from the workflow
     * branch of main.
     */
    private static void onWorkflowEvent() throws Exception {
        WSStubConnections wsconn = WSStubConnections.getInstance();
        System.out.println(wsconn.getWorkflowListAndApplicationType());
    }




    /**
     * Returns obj as pretty-printed JSON followed by a newline, using jsonFactory and
     * objectMapper.
     */
    public static String toJSON(Object obj) throws IOException {
        StringWriter sw = new StringWriter();
        JsonGenerator jg = jsonFactory.createJsonGenerator(sw);
        jg.useDefaultPrettyPrinter();
        objectMapper.writeValue(jg, obj);
        // The trailing newline is added after the JSON text.
        return sw.toString() + "\n";
    }
}
