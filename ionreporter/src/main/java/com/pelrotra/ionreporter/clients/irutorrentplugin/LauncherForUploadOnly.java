/*
 * Uploads a run's data files and metadata property files to an IR server into per-sample folders
 * under a timestamped path, then has the server define the samples. main either answers a quick
 * query and exits, or does the rest: it loads the -j start JSON and a properties file into shared
 * static maps, versions the sample names, and dispatches on -o to the pre, block, post or default
 * handler. Handlers queue FileUploader threads through uploadAFile, wait on them and call
 * importSample, recording per-sample failures as chained reasons. summarize runs from main's
 * finally block and turns those records into the HTML status block, the StatusReporter status, the
 * emails and the session status.
 */
package com.pelrotra.ionreporter.clients.irutorrentplugin;
import com.pelrotra.ionreporter.clients.irucore.ChannelManager;
import com.pelrotra.ionreporter.clients.irucore.ClientUtils;
import com.pelrotra.ionreporter.clients.irucore.FileUploader;
import com.pelrotra.ionreporter.clients.irucore.UploadTimeTracker;
import com.pelrotra.ionreporter.clients.irucore.UploadUtilities;
import com.pelrotra.ionreporter.clients.irucore.WSStubConnections;
import com.pelrotra.ionreporter.common.ResponseStatus;
import com.pelrotra.ionreporter.common.UserDetailsJson;
import com.pelrotra.ionreporter.exceptions.ConfigException;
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;

/**
 * Holds every piece of launcher state in static fields, so one JVM runs one upload session. main
 * fills the maps in a fixed order, and the event handlers and helpers then read and change them.
 * main ends in System.exit, so nothing is ever reset between uses.
 */
public class LauncherForUploadOnly {

   /**
    * Set to 1 only on the workflow, version and userDetails query paths, where it is handed to
    * WSStubConnections.setQuickMode before any connection is opened.
    */
   private static int quickMode = 0;
   private static Logger logger = LoggerFactory.getLogger(LauncherForUploadOnly.class);
   /**
    * Writer on summary.html in commonScratchWriteDir. main opens it, truncating the file, only on
    * PGM runs or at Proton runlevel pre. windUpStatusBlockForPre writes forBlockStatusPre into it,
    * closes it and sets it back to null, so the second call from main's finally block does
    * nothing. summarize later reopens the same file in append mode with its own writer.
    */
   private static BufferedWriter 		blockStatusBW = null;
   /**
    * Text for the pre-stage status block. main puts the link to status.html here before reading
    * the plugin JSON, and windUpStatusBlockForPre writes it out.
    */
   private static StringBuffer forBlockStatusPre = new StringBuffer();
   /**
    * Collects status-block messages raised during setup, such as the missing Output Files notice
    * or the forced switch to IR 1.2. summarize writes it through writeStatusBlockHtmlEntry only on
    * PGM runs or Proton post runs and then empties it; at other levels only the log lines written
    * beside it remain.
    */
   private static StringBuffer forBlockStatus = new StringBuffer();
    
    /**
     * jf and m serve only toJSON; every other JSON read in this class goes through jsonMapper.
     */
    static JsonFactory jf = new JsonFactory();
    static ObjectMapper m = new ObjectMapper();
    static String protocol = "";
    static String userName = "";
    static String password = "";
    static String base64CodedPassword = "";
    /**
     * main sets this to the literal text "null" before parsing options. basicOptionChecks replaces
     * it from -t, and the full path later sets it again from -t or pluginconfig token and trims
     * it.
     */
    static String authToken="";
    static String serverAddress = "";
    static String port = "";
    static String runOption = "";
    /**
     * Trimmed first line of timestamp.txt in commonScratchWriteDir. It becomes the data root
     * subfolder under the organization upload path and the suffix of every setid and vcfSetid.
     */
    static String pluginExecTimeStamp = "";
    /**
     * "v" followed by the trimmed first line of submissionCount.txt, so a file holding 3 gives
     * "v3". It is the folder level directly below the timestamp folder in sampleUploadPath.
     */
    static String pluginSubmissionCount = "";
    /**
     * Random UUID drawn in main. A Proton run at runlevel pre writes it to uploadSessionTrack.txt
     * and later Proton levels read it back, so all levels report against one id. If that file
     * cannot be written or read, the id becomes empty and the session start and update calls are
     * skipped.
     */
    static String uploadSessionTrackID = "";

    /**
     * Read only by ShutdownThread, which logs its shutdown message when this is true.
     */
    static boolean bStopAnalysisOnShutdown = false;
    /**
     * Path given with -j. main parses it into startPluginJsonMap, and uploadSampleMetaDataFile
     * uploads the same file into each sample folder as TS.startplugin.json.
     */
    static String torrentPluginConfigJSONFileName = "";
    
    /**
     * Running FileUploader threads keyed by furtherDir, a separator and the destination name. A
     * second upload to the same folder and name replaces the earlier entry.
     * waitForAllFileUploadsToComplete clears the whole map after waiting.
     */
    static HashMap<String,Object> fileUploaderThreads = new HashMap<String,Object>();
    static ObjectMapper jsonMapper = new ObjectMapper();
    static Properties iruProperties = new Properties();
    /**
     * Barcode id to bam sample name, filled by populateBarcodeSampleRefinedMap after main has
     * added the version suffixes, so values look like "S1_v2". Entries without a barcode are keyed
     * by their barcodeId value, which is empty for generated inputs. The barcoded upload loop
     * skips any barcode missing from this map as unplanned.
     */
    static Map<String, String> barcodeSampleRefinedMap = new HashMap<String, String>();
	/**
	 * Same keys as barcodeSampleRefinedMap, but holding the vcfSample name. The value is null for
	 * an entry whose VCF version lookup failed, because main never set vcfSample for it.
	 */
	static Map<String, String> barcodeVcfSampleRefinedMap = new HashMap<String, String>();
	/**
	 * Barcode id to the user input map itself, the same object held in
	 * runinfoPluginuserInputInfoJsonMaps. Values put through it later, for example
	 * report.pdf.dst.path, are therefore visible through that list too.
	 */
	static Map<String, Map<String, Object>> barcodeUserInputMap = new HashMap<String, Map<String,Object>>();
	/**
	 * Bam sample name to failure reason. Failure paths join a new reason after an existing one
	 * with " && ", e.g. "bam file not found " followed by "unable to define sample S1". Upload
	 * loops skip names present here, and summarize reports them and hands them to StatusReporter.
	 * Version lookup failures are keyed by the unversioned name.
	 */
	static Map<String, String> inValidatedSamplesMap = new HashMap<String, String>();
	/**
	 * VCF counterpart of inValidatedSamplesMap, keyed by the vcfSample name. When the version
	 * lookup failed, the key is the unversioned name ending in "_VCF".
	 */
	static Map<String, String> inValidatedVCFSamplesMap = new HashMap<String, String>();
    /**
     * Built by summarize from the values of barcodeSampleRefinedMap that are neither invalid nor
     * in ignoredBamSamplesList. It drives the valid-sample lines, the emails and
     * populateSampleNameWorkflowNameMap.
     */
    static List<String> validatedSamplesList = new ArrayList<String>();
	/**
	 * Filled by doUploadSingleSampleVcfFiles when a VCF sample finishes every step and has no
	 * entry in inValidatedVCFSamplesMap.
	 */
	static List<String> validatedVCFSamplesList = new ArrayList<String>();
    /**
     * Bam sample names that summarize leaves out of validatedSamplesList. Having no valid bam
     * sample sets the run-level error flag only while this list is empty.
     */
    static List<String> ignoredBamSamplesList = new ArrayList<String>();
	/**
	 * Barcode id to the number of non-empty basecaller bam files found for it, filled by
	 * populateBarcodeBamCounts.
	 */
	static Map<String, Integer> barcodeBamCountsMap = new HashMap<String, Integer>();
	/**
	 * Valid bam sample to workflow name. populateSampleNameWorkflowNameMap sets each to "None",
	 * and the map is passed to the emails when bam upload is on.
	 */
	static HashMap<String, String> sampleNameWorkflowNameMapForEmail = new HashMap<String, String>();

    /**
     * Whole parsed -j file. It stays null until main reads it, and every section map below is
     * taken from it.
     */
    static Map<String,Object> startPluginJsonMap = null;
    /**
     * The runinfo section, which main requires to be present and non-empty. It supplies
     * analysis_dir, results_dir, basecaller_dir, library and barcodeId. isBarcodeRun reads it too,
     * so it must be set before anything asks whether the run is barcoded.
     */
    static Map<String,Object> runinfoJsonMap = new HashMap<String,Object>();
	static Map<String,Object> sampleinfoJsonMap = new HashMap<String,Object>();
    static Map<String,Object> runinfoPluginJsonMap = new HashMap<String,Object>();
    static Map<String,Object> runinfoPluginuserInpJsonMap = new HashMap<String,Object>();
    /**
     * Central list of per-sample user input maps. main takes it from runinfo.plugin.userInput, or
     * builds it from the basecaller datasets, then edits the maps in place: merged barcode
     * details, customParameters, reference, versioned sample and vcfSample names, and timestamped
     * setids. Every upload handler reads it afterwards.
     */
    static ArrayList<Map<String, Object>> runinfoPluginuserInputInfoJsonMaps = new ArrayList<Map<String, Object>>();
    static Map<String,Object> runpluginJsonMap = new HashMap<String,Object>();
    static Map<String,Object> planJsonMap = new HashMap<String,Object>();
    /**
     * plan.barcodedSamples: sample name to a map holding a barcodes list and a barcodeSampleInfo
     * map keyed by barcode. Left as an empty map when the section is missing.
     */
    static Map<String,Object> planBarcodedSamplesJsonMap = new HashMap<String,Object>();
    static Map<String,Object> pluginconfigJsonMap = new HashMap<String,Object>();
    static Map<String,Object> expMetaJsonMap = new HashMap<String,Object>();
    static Map<String,Object> dataManagementJsonMap = new HashMap<String,Object>();

    /**
     * The depends section, passed to PluginUtils.getIncrementalPluginResultsDir when locating the
     * sampleID, variantCaller and coverage plugin result folders. It stays an empty map when
     * absent.
     */
    static Map<String,Object> dependsJsonMap = new HashMap<String,Object>();
    /**
     * Set when the userInput section is missing or empty and main generates the inputs from
     * basecaller output. On barcoded runs the reference merge then gives such inputs the run
     * library as their reference.
     */
    static boolean userInputsSectionIsAbsent = false;
	static boolean sampleInfoSectionIsAbsent = false;
	static boolean planBarcodedSamplesSectionIsAbasent = false;
	static boolean barcodesJsonFileIsAbsent = false; 

    /**
     * These four mirror the datamanagement booleans and default to true when a key is absent or
     * null. Only presenceOfOutputFiles is checked, and false ends the run.
     */
    static boolean presenceOfSignalProcessingInputFiles = true;
    static boolean presenceOfBaseCallerInputFiles = true;
    // Control the BAM uploads from the intermediate and output folders
    static boolean presenceOfIntermediateFiles = true;
    static boolean presenceOfOutputFiles = true;

    /**
     * Set from getCurrentWorkflows once the uploader is ready. It holds a map with the key
     * userWorkflows, or an empty map when the server call or the parse failed.
     */
    static Map<String,Object> currentWorkflowList = null;
    /**
     * Workflow name to accumulated reasons, maintained by invalidateWorkflow.
     */
    static Map<String,String> invalidatedWorkflows = new HashMap<String,String>();
    
    /**
     * The defaults below are overwritten by main from the plugin JSON, version.txt and the IR
     * version string before upload work begins.
     */
    static String pluginName = "IonReporterUploader";
    static String pluginVersion = "3.6.2 r58489";
    static String TSVersion = "3.2.1-1";
    static String TSReportVersion = "3.2.1-1";
    static Properties TSReportVersionsProperties = null;
    static String TSPluginResultID = "";
    /**
     * IRVersion is the raw value from -v or pluginconfig version. main derives
     * IRVersionFormattedForApi from it ("42" style), then the display form ("IR 4.2") and the
     * double (4.2) from that. Version checks in this class compare the double, for example against
     * 4.0 for S3 use and for deferred sample definition.
     */
    static String IRVersion = "42";
    static String IRVersionFormattedForDisplay = "IR 4.2";
    static String IRVersionFormattedForApi = "42";
    static double IRVersionFormattedDouble = 4.2;
    static boolean isCloudIRServerDeployment = true;
    /**
     * Name of the HTML status block file written in commonScratchWriteDir.
     */
    static String statusBlockSummaryHtmlFileName = "summary.html";
    /**
     * basicConnectionOpen joins this as "/grws" + GRWSVersion + "/", which gives the same
     * "/grws_1_2/" path that getServerUrl writes out literally.
     */
    static String GRWSVersion = "_1_2";
    static String instrumentName = "";
    static String runName = "";
    static String TSReferenceName = "";
    static String instrumentType = "Unknown";
    /**
     * orgUploadPath comes from the server, and sampleUploadPath appends the timestamp and
     * submission folders: "/up", "T1" and "v3" give "/up/T1/v3". Each sample's files then go under
     * sampleUploadPath/sampleName. The VCF, bam and sample metadata methods recompute the path
     * from a fresh server call.
     */
    static String orgUploadPath = "";
    static String sampleUploadPath = "";
    /**
     * run_type from runplugin. resolvePgmOrProtonRun sets isAProtonRun for "composite" and
     * isAPGMRun for "wholeChip", ignoring case. runLevel is runplugin runlevel, and the code
     * branches on "pre", "block" and "post".
     */
    static String runType = "";
    static String runLevel = "";
    static boolean isAPGMRun = false;
    static boolean isAProtonRun = false;
    /**
     * 128 * 1024 * 1024 = 134217728 bytes until main reads the properties file and pluginconfig.
     * It is handed to FileUploader and to ChannelManager.
     */
    static int fileSegmentSize = 128*1024*1024;
    /**
     * Defaults for parallel streams, files open at once and retry counts. main replaces each from
     * IonReporterUploader.properties, or from pluginconfig for the stream count, when a value is
     * set there.
     */
    static int numParallelStreams = 5;
    static int filesOpenCountMax = 5;
    static int segmentUploadRetryCount = 3;
    static int fileUploadRetryCount = 3;
	static int ctrlSignalsRetryCount = 3;
    // Connection settings for S3 uploads
    static int maxHttpConnectionsForS3 = 50;
    /**
     * Both timeouts pass to FileUploader unchanged, read from the amazonaws.s3.connection.timeout
     * and amazonaws.s3.socket.timeout properties.
     */
    static int connectionTimeOutForS3 = 1800000;
    static int socketTimeOutForS3 = 1800000;
    static boolean tcpKeepAliveForS3 = true;
    static int maxErrorRetryForS3 = 15;
    static int uploadAssemblyTimeoutInMinutes = 90;
    /**
     * When true, uploadAFile keeps the configured filesOpenCountMax even for direct S3 uploads.
     * Set from slower.two.stage.S3.upload.
     */
    static boolean slowerTwoStageS3Upload = false;
    static int retryDirectS3BeforeSwitchingToTwoStageS3Upload = 3;
     
    /**
     * Trimmed first line of serial.txt, written as Device.ID in readset metadata.
     */
    static String instrument_serial_number = "";
    /**
     * chipBarcode from expmeta, or "Unknown_" plus a random UUID when that is missing or empty.
     * Written as Chip.ID.
     */
    private static String tsChipId = "";
    static String tsChipType = "";
    static String irChipType = "";
    /**
     * blockId is runplugin blockId; a non-empty value prefixes bam destination names and the
     * client log folder. numBlocksString is runplugin numBlocks and is written as
     * Data.Total.Block, except in wholechip and VCF metadata, where it is "1".
     */
    static String blockId = "";
    static String numBlocksString = "";

    /**
     * Forced false below IR 4.0; from 4.0 main asks UploadUtilities whether S3 is required and
     * whether it is direct. When true, the handlers call deleteFilesFromFolder on each sample
     * folder after the sample is defined.
     */
    static boolean s3UploadRequired = true;
    static boolean s3UploadIsDirect = true;
    static boolean e1_workflowCostCheck = true;
    static boolean e1_availableStorageSpaceCheck = true;
    /**
     * One of bam_only, vcf_only or both. The properties key upload.file.type sets it first and
     * pluginconfig upload overrides it. main then derives uploadBam and uploadVcf, so any other
     * value turns both off.
     */
    static String uploadFileTypeOption = "bam_only";
    /**
     * QC choice from the user input section or, taking precedence, from pluginconfig.
     * "manual_check" stops the run before any upload.
     */
    static String qcOption = "no_check";
    static boolean uploadBam = true;
    static boolean uploadVcf = true;
    /**
     * Cleared below IR 2.0 or when the run has no reference.
     */
    static boolean uploadMappedBam = true;
    static boolean uploadBamFilesForAnnotationWorkflows = false;
    /**
     * Set by uploadPdfFile once the report is queued. When false, readset metadata gets an empty
     * report path and therefore omits Instrument.QC.File.Path.
     */
    static boolean uploadedPdfReport = false;
    
    /**
     * analysisDir and resultsDir come from runinfo; version.txt is read from analysisDir and the
     * client logs from resultsDir. commonScratchWriteDir is runinfo.plugin.results_dir, which
     * holds the timestamp, submission count, serial number, status files and the files handed
     * between run levels.
     */
    static String analysisDir = "";
    static String commonScratchWriteDir = ""; 
    static String resultsDir = "";
    static String dir = "/";

    /**
     * Created in main once the run type, level and block are known. summarize tests it for null
     * before writing the final status, because setup can fail before it exists.
     */
    private static StatusReporter	statusReporter = null;
    /**
     * Becomes true only after the sanity upload succeeds. uploadClientLogs and the result emails
     * do nothing while it is false.
     */
    private static boolean flag_uploaderReady = false;

    /**
     * Whether all samples are invalid
     */
    private static boolean flag_allSamplesAreInvalid = false;
    /**
     * Reason that summarize attaches to every planned sample when flag_allSamplesAreInvalid is
     * set, e.g. "BaseCaller Error".
     */
    private static String allSamplesInvalidReason = "";
    /**
     * Fixed content of the marker files .uploaded, .upload.done and .upload.error. The same three
     * bytes are sent for each marker, so only the file names differ.
     */
    static final byte[] smallFileContent = {49, 50, 51};
    /**
     * Set by uploadBedFile to sampleUploadPath plus the bed file name. Readset metadata writes the
     * bedfile key only when this is non-null.
     */
    static String dstBedFilePath = null;
    /**
     * Reset at the start of doUploadVcfFiles and doUploadBamFiles. UploadTimeTracker estimates the
     * time left from it and the remaining count.
     */
    private static long startTime;
    private static long statusUpdate = 0L;
    private static long uploadRemainingTime = 0L;
    private static int progress = 0;
    /**
     * Counted in samples or datasets, not bytes: set to the number of user inputs or basecaller
     * datasets and reduced by one for each item handled.
     */
    public static long totalSize;
    public static long sizeReamining;
    static final long timeInterval = 5000L;
    /**
     * Folder under analysis_dir where plugin results are searched. Destinations on the server
     * still use the literal "plugin_out", as in uploadCoverageAnalysisPluginStats.
     */
    private static String pluginOutputFolder = PluginUtils.isValkyrieBasedTS() ? "plugins" : "plugin_out";

    
    /**
     * Registered by main after sample names are resolved. On JVM shutdown it only logs, and only
     * when bStopAnalysisOnShutdown is true.
     */
    static class ShutdownThread extends Thread {
       public void run(){
          try{
             if(bStopAnalysisOnShutdown == true){
                logger.info( "Received SIGINT. Shutting down .... " );
             }
          }catch(Exception e){
             logger.info( "Launcher.shutdownThread couldnt shut down properly due to interruption " + e.getMessage());
          }
       }
    }

    /**
     * Initialize a FileUploader class to upload a file and start it.
     * 
     * For direct S3 uploads (unless the slower two stage S3 upload is selected),
     *  filesOpenCountMax is set to 1; otherwise the configured value is used.
     * 
     * @param furtherDir The destination subdir for the file to be uploaded
     * @param dstFileName The name of the destination (on disk) file.
     * @param sourceFileToUpload The path to the source file to be uploaded.
     * @param useS3 If true, use the code path that uploads to s3.
     * @throws IOException 
     * @return String id for the file upload thread.
     */
    public static String uploadAFile( String furtherDir, String dstFileName, String sourceFileToUpload, boolean useS3 )throws IOException 
    {
          	   // Every setter below reads the shared static configuration. The thread is
          	   // configured correctly only after main has set the upload path, segment size, retry
          	   // counts and S3 flags.
          	   FileUploader fup = new FileUploader();
          	   fup.setSampleUploadPath(sampleUploadPath);
          	   fup.setFurtherDir(furtherDir);
          	   fup.setSegmentSize(fileSegmentSize);
          	   fup.setDestinationFileName(dstFileName);
          	   fup.setSourceFile(sourceFileToUpload);
          	   // Reads results_dir from runinfo directly; after main this is the same value as
          	   // resultsDir.
          	   fup.setResultsDir((String) runinfoJsonMap.get("results_dir"));
          	   fup.setIRVersionFormattedForApi(IRVersionFormattedForApi);
          	   fup.setFileRetryCount(fileUploadRetryCount);
          	   fup.setAvailableStorageSpaceCheck(e1_availableStorageSpaceCheck);
          	   // useS3 can only narrow the global flag: with s3UploadRequired false, passing true
          	   // has no effect. Callers pass false for client logs, QC files, stats files and
          	   // report.pdf.
          	   fup.setS3UploadsRequired(s3UploadRequired && useS3);
          	   fup.setS3UploadIsDirect(s3UploadIsDirect);
               if(s3UploadIsDirect && !slowerTwoStageS3Upload){
            	   fup.setFilesOpenCountMax(1);
               }else{
          	       fup.setFilesOpenCountMax(filesOpenCountMax);
               }
               fup.setRetryDirectS3BeforeSwitchingToTwoStageS3Upload(retryDirectS3BeforeSwitchingToTwoStageS3Upload);
            	   
               // Proxy settings come from the WSStubConnections singleton, which main loads from
               // the environment before connecting.
               WSStubConnections wsconn = WSStubConnections.getInstance();
               fup.setHttpProxyUser(wsconn.getHttpProxyUser());
               fup.setHttpProxyPassword(wsconn.getHttpProxyPassword());
               fup.setHttpProxyServer(wsconn.getHttpProxyServer());
               fup.setHttpProxyPort(wsconn.getHttpProxyPort());
               fup.setNoProxy(wsconn.getNoProxy());
               
               //Connections settings from command line
               fup.setMaxHttpConnectionsForS3(maxHttpConnectionsForS3);
               fup.setConnectionTimeOutForS3(connectionTimeOutForS3);
               fup.setSocketTimeOutForS3(socketTimeOutForS3);
               fup.setTcpKeepAliveForS3(tcpKeepAliveForS3);
               fup.setMaxErrorRetryForS3(maxErrorRetryForS3);
               fup.setSlowerTwoStageS3Upload(slowerTwoStageS3Upload);
               
               fup.setUploadAssemblyTimeoutInMinutes(uploadAssemblyTimeoutInMinutes);
               // The thread starts before it is registered, and callers wait on it through the
               // returned key.
               fup.start(); 
               
               // With a / separator, furtherDir "S1_v2" and "x.bam" give "S1_v2/x.bam", and an
               // empty furtherDir gives "/report.pdf". The result is both the map key and the key
               // of the returned status.
               String key = furtherDir +File.separator+dstFileName;
               fileUploaderThreads.put (key, fup);
         return key;
    }
    
    /**
     * 
     * Wait for all file uploads to complete and collect their statuses.
     * Stops waiting if interrupted.
     * @return An empty map if no files have been uploaded.
     */
    public static HashMap<String,HashMap<String,Object>>  waitForAllFileUploadsToComplete ()
    {
   	// Waits on each tracked uploader in turn, in the HashMap's iteration order, and collects each
   	// file status under its key.
   	HashMap<String,HashMap<String,Object>> returnHash = new HashMap<String, HashMap<String,Object>>();
   	FileUploader fupThread;
    for (String k: fileUploaderThreads.keySet())
    {
   	   fupThread = (FileUploader)fileUploaderThreads.get(k);
   	   fupThread.waitForThisToDie();
   	   
   	   // Callers read the error entry (1 on failure) and the status entry from these maps.
   	   returnHash.put(k, fupThread.getFileStatus());
 
   	   try 
   	   {
			// A one-second pause follows each finished upload, and an interrupt during the pause
			// stops the loop.
			Thread.sleep(1*1000);
	   } catch (InterruptedException e) 
	   {
			logger.info( "Launcher.main() interrupted while waiting for all file uploads to finish. Currently waiting on  "+fupThread.getSourceFile());
			break;
	   }
    }
    // The map is cleared even after an interrupt, so keys not yet waited on are dropped and
    // missing from the result.
    fileUploaderThreads.clear();
    
    return returnHash;
    }
  
    /**
     * 
     * Wait for a specific file upload to finish.
     * @param key The string representing the thread that handles this file upload.
     * @return Hash with the current status of the file upload, or an empty hash if the key is unknown.
     */
    public static HashMap<String,HashMap<String,Object>>  waitForAFileUploadToComplete (String key)
    {
       	// Unlike waitForAllFileUploadsToComplete, this leaves the entry in fileUploaderThreads; a
       	// later wait-for-all visits the finished thread again and then clears it.
       	HashMap<String,HashMap<String,Object>> returnHash = new HashMap<String, HashMap<String,Object>>();
       	FileUploader fupThread = null;
       	HashMap<String, Object> currentFileStatus = null;
       	 // Callers pass the key just returned by uploadAFile and then read error from the result.
       	 // With an unknown key the result is empty and that lookup gives null.
       	 if (fileUploaderThreads.containsKey(key) )
       	 {
       	    fupThread = (FileUploader)fileUploaderThreads.get(key);    
       	    fupThread.waitForThisToDie();
       	    
       	    //Now, report the current status back
       	    currentFileStatus = fupThread.getFileStatus();
       	    
       	    returnHash.put(key, currentFileStatus);
       	 }
		return returnHash;
    }

    
    
    /**
     * Append "key=value" for the map entry to the metadata buffer, unless the value is null or empty.
     */
    private static void writeMetaDataKey (StringBuffer bf, String key, String keyInMap,Map<String,Object> map) throws IOException
    {
    	//See if we should write this key
    	if(map.get(keyInMap) == null || map.get(keyInMap).toString().isEmpty())
    		return;
    	
    	// Values go through toString, so a Boolean true becomes "true". No escaping is applied, so
    	// each kept entry adds one plain key=value line.
    	bf.append(key + "="+map.get(keyInMap)+"\n");
    }
    /**
     * Same rule for a ready value: null or empty adds nothing, which is how optional fields drop
     * out of the metadata files.
     */
    private static void writeMetaDataKey (StringBuffer bf, String key, String value) throws IOException
    {
    	//See if we should write this key
    	if(value == null || value.isEmpty())
    		return;
    	
    	bf.append(key + "="+value+"\n");
    }
    /**
     * Builds the text of an r.<name>.metadata.properties readset file for one bam or vcf upload,
     * reading the run maps and the given user input directly. Its TSVersion and IRVersion
     * parameters hide the static fields of the same names; callers pass TSReportVersion and the
     * display version without the "IR " prefix.
     */
    private static StringBuffer writeReadSetMetadataProp( String sampleType, String dstFilePath, String serialNo, String report, String barcodeId, String sampleName, String TSVersion, String IRVersion, Map<String, Object> userInputJsonMap) throws IOException
    {
	    StringBuffer sb = new StringBuffer();
	    writeMetaDataKey(sb, "Sample.Name",  sampleName);
	    writeMetaDataKey(sb, "File.Path",  dstFilePath);
	    writeMetaDataKey(sb, "Chip.ID",  tsChipId);
	    
	    //Prefer the chip description when there is one
	    if(runinfoJsonMap.containsKey("chipDescription") && runinfoJsonMap.get("chipDescription") != null && !((String) runinfoJsonMap.get("chipDescription")).isEmpty())
	    	writeMetaDataKey(sb, "Chip.Type",  "chipDescription", runinfoJsonMap);
	    else
		    writeMetaDataKey(sb, "Chip.Type",  "chipType", runinfoJsonMap);
	    writeMetaDataKey(sb, "instrumentType",  instrumentType);
	    writeMetaDataKey(sb, "Device.ID",  serialNo);
	    writeMetaDataKey(sb, "TS.username",  "username", runinfoJsonMap);
	    writeMetaDataKey(sb, "TS.plan.username",  "username", planJsonMap);
	    writeMetaDataKey(sb, "IR.userid",  "userid", pluginconfigJsonMap);
	    writeMetaDataKey(sb, "TS.chipDescription",  "chipDescription", runinfoJsonMap);
	    writeMetaDataKey(sb, "instrument",  "instrument", expMetaJsonMap);
	    writeMetaDataKey(sb, "TS.server",  "net_location", runinfoJsonMap);
	    writeMetaDataKey(sb, "TS.exp.run.name",  "run_name", expMetaJsonMap);
	    writeMetaDataKey(sb, "TS.exp.run.date",  "run_date", expMetaJsonMap);
	    writeMetaDataKey(sb, "TS.exp.notes",  "notes", expMetaJsonMap);
	    //If runMode is neither null nor set to single, then set to "PE", otherwise, set it to "FRAGMENT"
	    String runMode = (String)runpluginJsonMap.get("runMode");
	    // A missing runMode counts as single: null or "Single" give FRAGMENT, and "pe" gives PE.
	    if(runMode == null || runMode.equalsIgnoreCase("single"))
		    writeMetaDataKey(sb, "Sequencing.Run.Type", "FRAGMENT");
	    else
		    writeMetaDataKey(sb, "Sequencing.Run.Type", "PE");
	    writeMetaDataKey(sb, "Library.Preparation.Method",  "librarykitname", planJsonMap); 
	    // report is empty when the pdf was not uploaded, so the key is left out in that case.
	    writeMetaDataKey(sb, "Instrument.QC.File.Path",  report);
	    if (dstBedFilePath != null)
	    	writeMetaDataKey(sb, "bedfile", dstBedFilePath);
	    writeMetaDataKey(sb, "Barcode",  barcodeId);
	    writeMetaDataKey(sb, "Promo",  "promo", planJsonMap);
	    // Format follows the destination suffix; IR 1.2 bam metadata is given an .sff path. Any
	    // other ending writes no Format line.
	    if (dstFilePath.endsWith("sff")) 
	    	writeMetaDataKey(sb, "Format",  "sff");
	    else if (dstFilePath.endsWith("bam")) 
	    	writeMetaDataKey(sb, "Format",  "bam");
	    else if (dstFilePath.endsWith("vcf")) 
	    	writeMetaDataKey(sb, "Format",  "vcf");
	    
	    writeMetaDataKey(sb, "Project.Name",  "project", expMetaJsonMap); 
	    writeMetaDataKey(sb, "Library.Name",  "library",  runinfoJsonMap); 
	    writeMetaDataKey(sb, "Run.Date",  "date",  planJsonMap); 
	    
        // run_type is present here because resolvePgmOrProtonRun already rejected a missing or
        // empty value.
        String              run_type = (String)runpluginJsonMap.get("run_type");
        String instrumentModel     = "PROTON";
        String         bulkUpload  = "true";
        String          numBlocks  = numBlocksString;
        
        // The defaults describe a composite run: PROTON, bulk upload, total blocks from runplugin.
        // A wholechip run, or any VCF upload, becomes PGM, non-bulk and one block.
        // Data.Current.Block uses blockId in every case.
        if (run_type.equalsIgnoreCase("wholechip")) 
        {
            instrumentModel     = "PGM";
            bulkUpload          = "false";
            numBlocks           = "1";
        }
        
        // VCF is single upload whether or not run_type == "wholechip"
        if (sampleType.equalsIgnoreCase("vcf"))
        {
            instrumentModel     = "PGM";
            bulkUpload          = "false";
            numBlocks           = "1";
        }
	    writeMetaDataKey(sb, "Instrument.Model",  instrumentModel);
	    writeMetaDataKey(sb, "bulkUpload",  bulkUpload); 
	    writeMetaDataKey(sb, "Data.Total.Block",  numBlocks); 
	    writeMetaDataKey(sb, "Data.Current.Block",  blockId);
	    writeMetaDataKey(sb, "IR.Uploader.Version",  "version", runinfoPluginJsonMap);
	    writeMetaDataKey(sb, "Torrent.Suite.Version",  TSVersion);
	    writeMetaDataKey(sb, "Ion.Reporter.Version",  IRVersion);
	    // SessionTrackingNo is written only for IR 1.6 or later, and not at all when the tracking
	    // id is empty.
	    if(IRVersionFormattedDouble >= 1.6)
	    	writeMetaDataKey(sb, "SessionTrackingNo",  uploadSessionTrackID);
	    writeMetaDataKey(sb, "nucleotideType",  "NucleotideType", userInputJsonMap);		
	    writeMetaDataKey(sb, "controlType",  "controlType", userInputJsonMap);
	    writeMetaDataKey(sb, "cellularityPct",  "cellularityPct", userInputJsonMap);		
	    writeMetaDataKey(sb, "cancerType",  "cancerType", userInputJsonMap);		
	    writeMetaDataKey(sb, "flowOrder",  "flowOrder", expMetaJsonMap);		
	    writeMetaDataKey(sb, "Bacterial.Marker.Type",  "BacterialMarkerType", userInputJsonMap);		
	    writeMetaDataKey(sb, "Analysis.Application.Type",  "AnalysisApplicationType", userInputJsonMap);		
	    
	    //Note that the writeMetaDataKey() method does not write the value of the key when it is empty, hence we don't put those keys
	    writeMetaDataKey(sb, "results_name",  "results_name",  expMetaJsonMap);
	    writeMetaDataKey(sb, "runid",  "runid",  expMetaJsonMap);
	    writeMetaDataKey(sb, "controlSequencekitname",  "controlSequencekitname",  planJsonMap);
	    writeMetaDataKey(sb, "sequencekitname",  "sequencekitname",  planJsonMap);
	    writeMetaDataKey(sb, "samplePrepKitName",  "samplePrepKitName",  planJsonMap);
	    writeMetaDataKey(sb, "planName",  "planName",  planJsonMap);
	    writeMetaDataKey(sb, "librarykitname",  "librarykitname",  planJsonMap);
	    writeMetaDataKey(sb, "templatingKitName",  "templatingKitName",  planJsonMap);

        // When ClientUtils.isVersionCompatible accepts the API version against 5.4, the analysis
        // date and the sampleID plugin's result are added.
        if(ClientUtils.isVersionCompatible("5.4", IRVersionFormattedForApi))
        {
        	writeMetaDataKey(sb, "analysis_date",  "analysis_date",  expMetaJsonMap);

        	String  analysisPluginOutDir = runinfoJsonMap.get("analysis_dir") + File.separator + pluginOutputFolder; 
            String sampleID = "sampleID";
            String localSampleIDFilePath = "";

            // The lookup starts from the value "sampleID", which names the plugin whose result
            // folder PluginUtils resolves; the same variable later holds the id that was found.
            localSampleIDFilePath = PluginUtils.getIncrementalPluginResultsDir( dependsJsonMap, analysisPluginOutDir, sampleID);
            logger.info(">>> localSampleIDFilePath: " + localSampleIDFilePath);

            if ((localSampleIDFilePath != null) && (!localSampleIDFilePath.isEmpty()) )
            {
            	//check if the results.json from the sampleID plugin is available
        	    Map<String,Object> sampleIDresultsJsonMap = null;
        	    File sampleIDResultsJson = new File(localSampleIDFilePath , "results.json");            	    
        	    // results.json either maps barcodes to per-barcode entries that each hold "Sample
        	    // ID", or carries a single top-level "Sample ID". The barcodeId argument chooses
        	    // the per-barcode entry.
        	    if(sampleIDResultsJson.isFile())
        	    {
        	    	sampleIDresultsJsonMap = jsonMapper.readValue(sampleIDResultsJson, Map.class);
        	    	Map<String,Object> sampleIDResultsJsonBarcodesMap = (Map<String,Object>)sampleIDresultsJsonMap.get("barcodes"); 
        	    	if (sampleIDResultsJsonBarcodesMap != null)
        	    	{
        	    		Map<String,Object> sampleIDResultsJsonIndividialBarcodesMap = (Map<String,Object>)sampleIDResultsJsonBarcodesMap.get(barcodeId); 
        	    		//get the sample id assigned to the current barcode id 
        	    		sampleID = sampleIDResultsJsonIndividialBarcodesMap.get("Sample ID").toString();
        	    	} else {
        	    		sampleID = sampleIDresultsJsonMap.get("Sample ID").toString();
        	    	}
        	    	writeMetaDataKey(sb, "sampleID",  sampleID);
        	    } else {
        	    	// A missing results.json only logs, and no sampleID line is written.
        	    	logger.warn("Warning: Not finding file " + sampleIDResultsJson.getAbsolutePath());
        	    }
            }
        }

        return sb;


    }




    /**
     * Runs one uploader invocation end to end. Quick query options answer and exit 0. Otherwise
     * the setup steps run in a fixed order, each depending on statics set by the earlier ones, and
     * any exception ends with exit code 1. The finally block covers every path that does not call
     * System.exit inside the try: it writes the summary, uploads client logs when ready and stops
     * ChannelManager.
     */
    public static void main(String[] args) {
        int exitCode = 0;
        // Literal text, which basicOptionChecks overrides from -t.
        authToken  = "null"; 
        Date initDate = new Date();
        ChannelManager cm = null;
        // Passed to openConnection in both the quick path and the full path.
        UserDetailsJson userDetailsJson = new UserDetailsJson();
        try{
            try {
                Options opt = new Options();
                opt.addOption( "h" , false , "Print help" );
                opt.addOption( "j" , true , "Torrent Plugin runtime configuration (json) file" );
                opt.addOption( "l" , true , "log file" );
                opt.addOption( "t" , true , "authToken" );
                opt.addOption( "u" , true , "userName" );
                opt.addOption( "w" , true , "coded password" );
                opt.addOption( "p" , true , "protocol" );
                opt.addOption( "a" , true , "serverNameOrIP" );
                opt.addOption( "x" , true , "port" );
                opt.addOption( "v" , true , "version" );
                opt.addOption( "o" , true , "Run Option" );
                BasicParser parser = new BasicParser();
                CommandLine cl = parser.parse( opt, args );
                // System.exit inside the try stops the JVM before the finally block runs. Help,
                // quick mode and a missing properties file therefore end without a summary or a
                // log upload.
                if(cl.hasOption("h")) {
                    System.out.println("[-j plugin starter config file] [-p protocol] [-a serverURL] [-x port] [-t auth token] [-l log file] [-v version] [-o run option] ");
                    System.exit(1);
                }
                // Fills protocol, server, port, token, user, decoded password, API version and run
                // option from the command line; quick mode relies on these alone.
                basicOptionChecks(cl);
                String msg = "";
                int connectionOpenError = 0;
                // Quick options report only through System.err.
                if(runOption.equals("workflow") || runOption.equals("version") || runOption.equals("userDetails")){
                    try{
            			quickMode = 1;
                		WSStubConnections wsconn = WSStubConnections.getInstance();
                		WSStubConnections.setQuickMode(quickMode);
                		wsconn.getProxySettingsFromEnvironmentVariableIfAvailable(false);
                		// Settings are copied to the singleton and the server URL is probed before
                		// the real connection is opened; a 404 answer arrives as ConfigException.
                		validateConfiguration();
                		connectionOpenError = basicConnectionOpen(userDetailsJson);
                		ResponseEntity response = wsconn.authCheck();
                        String output =  response.getBody().toString();
                        if(!output.startsWith("SUCCESS")) { 
                            msg += "ERROR  : IonReporterUploader IR authentication failed.";
                        }
                        if(runOption.equals("workflow")){
                            onWorkflowEvent();
            			}
            			if(runOption.equals("version")){
            			    onVersionEvent();
            			}
            			if(runOption.equals("userDetails")){
            			    onUserDetailsEvent(userName,password);
            			}
            			// openConnection returning 1 counts as failure, the same test the full
            			// path uses below.
            			if(connectionOpenError == 1){
            			    msg = "ERROR  : IonReporterUploader unable to open connection to IR." ;
            			    System.err.println(msg);
            			}
                	}catch(ConfigException e) {
                    	String emsg = e.getMessage();
                    	if (emsg == null ) {
                        	emsg = "";
                    	}
                    	msg += "  " +  emsg.trim();
                    	System.err.print("ERROR : "+ msg);
                	}catch(Exception e) {
                    	String emsg = e.getMessage();
                    	if(emsg == null) {
                        	emsg = "";
                    	}
                    	msg += "  " + emsg.trim();
	                   	System.err.print("ERROR in IR connection / authentication "+ msg);
                	}
                	System.exit(0);
                }
                logger.info("Ion Reporter Analysis Launcher Client Started...");
                // The properties file sits in the directory named by the RUNINFO__PLUGIN_DIR
                // environment variable. When that variable is unset, the File constructor treats
                // the name as relative to the working directory.
                File iruPropertiesFile = new File(System.getenv("RUNINFO__PLUGIN_DIR"), "IonReporterUploader.properties");
                if(!iruPropertiesFile.exists()) {
                    System.err.println("ERROR unable to find the IonReporterUploader Properties file " + iruPropertiesFile.getAbsolutePath());
                    System.exit(1);
                }
                FileInputStream iruPropertiesFileIS = new FileInputStream(iruPropertiesFile);
                iruProperties.load(iruPropertiesFileIS);
                iruPropertiesFileIS.close();
                // upload.file.type from the properties file is only a default. pluginconfig
                // upload, read after the JSON is loaded, takes precedence when present.
                if( iruProperties.containsKey("upload.file.type") && (!iruProperties.getProperty("upload.file.type").isEmpty()) ) {
                    uploadFileTypeOption = iruProperties.getProperty("upload.file.type").trim();
                }
                File logFile;
                if(cl.hasOption("l")){
                    logFile = new File(cl.getOptionValue("l"));
                }else{
                    logFile = new File(".", "IonReporterPlugin.log");
                }
                // A log file is created when absent; a bare -l file name has no parent folder to
                // make.
                if(!logFile.exists()){
                    if (logFile.getParentFile() != null) logFile.getParentFile().mkdirs();
                    logFile.createNewFile();
                }
                String logHome = System.getProperty("log.home");
                logger.info("log file is "+ new File(logHome,"log.txt").getAbsolutePath());
                logger.info("run option is " + runOption);
                // RuntimeExceptions thrown from here on land in the catch near the end of main,
                // giving exit code 1 after the finally block.
                if(!cl.hasOption("j"))
                    throw new RuntimeException("PLUGIN INTERNAL ERROR  :  RunTime Configuration JSON File must be specified with -j option, at plugin invocation."); 
                forBlockStatusPre.append("Upload to Ion Reporter is in progress. Please click <a href=status.html>here</a> for the upload status.\n");
                torrentPluginConfigJSONFileName = cl.getOptionValue("j");
                File pluginConfigFile = new File(torrentPluginConfigJSONFileName);
                try { 
                    // Jackson returns nested objects as maps and arrays as lists, which the casts
                    // below rely on.
                    startPluginJsonMap = jsonMapper.readValue(pluginConfigFile, Map.class); 
                } catch(Exception e) {  
                    throw new RuntimeException("ERROR  :  could not read json data from startplugin.json " + torrentPluginConfigJSONFileName, e);
                }
                try { 
                    // A missing section gives null rather than an exception. The catch only covers
                    // a value that is not a JSON object.
                    pluginconfigJsonMap = (Map<String, Object>) startPluginJsonMap.get("pluginconfig"); 
                } catch(Exception e) { 
                    throw new RuntimeException("ERROR  :  could not read json data [startplugin.json] [pluginconfig]   " + torrentPluginConfigJSONFileName, e);
                }
                try {
                    // A missing upload key throws NullPointerException, which is swallowed, so the
                    // properties value stays.
                    uploadFileTypeOption = pluginconfigJsonMap.get("upload").toString().trim();
                } catch(Exception x) { 
                    ; 
                }
                logger.info("Upload Files of type(s) : " + uploadFileTypeOption);
                // Both tests ignore case. "VCF_ONLY" clears uploadBam and keeps uploadVcf, "both"
                // keeps both, and an unknown value clears both.
                if(!uploadFileTypeOption.equalsIgnoreCase("bam_only") && !uploadFileTypeOption.equalsIgnoreCase("both")) { uploadBam = false; }
                if(!uploadFileTypeOption.equalsIgnoreCase("vcf_only") && !uploadFileTypeOption.equalsIgnoreCase("both")) { uploadVcf = false; }
                try { 
                    planJsonMap = (Map<String, Object>) startPluginJsonMap.get("plan"); 
                } catch(Exception e) {  
                    throw new RuntimeException("ERROR  :  could not read json data [startplugin.json] [plan]   " + torrentPluginConfigJSONFileName, e);
                }
                // barcodedSamples may arrive as an object or as a JSON string. A string fails the
                // cast and is parsed; if parsing fails too, the section counts as absent.
                try { 
                    planBarcodedSamplesJsonMap = (Map<String, Object>) planJsonMap.get("barcodedSamples"); 
                } catch(Exception e) { 
                    try {
                        String tryString = (String) planJsonMap.get("barcodedSamples");
                        planBarcodedSamplesJsonMap = (Map<String, Object>) jsonMapper.readValue(tryString, Map.class);
                    } catch(Exception x) {
                        planBarcodedSamplesSectionIsAbasent = true;
                        logger.info("[startplugin.json] [plan] [barcodedSamples] section not found, OK");
                    planBarcodedSamplesJsonMap = new HashMap<String, Object>();
                    }
                }
                // A missing key returns null without throwing, so this check covers the absent
                // case.
                if(planBarcodedSamplesJsonMap == null) { 
                    planBarcodedSamplesSectionIsAbasent = true; 
                    planBarcodedSamplesJsonMap = new HashMap<String, Object>();
                }
                try { 
                    if(startPluginJsonMap.containsKey("depends")) { dependsJsonMap = (Map<String, Object>) startPluginJsonMap.get("depends"); }
                } catch(Exception e) { 
                    ;
                }
                try { 
                    expMetaJsonMap = (Map<String, Object>) startPluginJsonMap.get("expmeta"); 
                } catch(Exception e) { 
                    throw new RuntimeException("ERROR  :  could not read json data [startplugin.json] [expmeta]   " + torrentPluginConfigJSONFileName, e); 
                }
                // A null or empty chip barcode is replaced by "Unknown_" and a random UUID, so
                // Chip.ID is never empty.
                try { 
                    tsChipId = (String) expMetaJsonMap.get("chipBarcode"); 
                } catch(Exception x) { 
                    logger.info("WARNING  :  could not read json data [startplugin.json] [expmeta] [chipBarcode]   " + torrentPluginConfigJSONFileName);
                }
                if((tsChipId == null) || tsChipId.isEmpty()) {
                	tsChipId = "Unknown_" + UUID.randomUUID().toString();
                	logger.info("WARNING  :  unable to extract the chip barcode id from the plan. " );
                	logger.info("            Assuming a random generated id of " + tsChipId);
                }
                try { 
                    // expmeta instrument is used unless it is empty, in which case expmeta pgm
                    // replaces it.
                    instrumentName = (String) expMetaJsonMap.get("instrument"); 
                    if(instrumentName.isEmpty()) { 
                    	instrumentName = (String) expMetaJsonMap.get("pgm"); 
                    }
                } catch(Exception x) { 
                    logger.info("WARNING  :  could not read json data [startplugin.json] [expmeta] [instrument]  or [startplugin.json] [expmeta] [pgm]  " + torrentPluginConfigJSONFileName);
                }
                try { 
                    runName = (String) expMetaJsonMap.get("run_name"); 
                } catch(Exception x) { 
                    logger.info("WARNING  :  could not read json data [startplugin.json] [expmeta] [run_name]   " + torrentPluginConfigJSONFileName);
                }
                try { 
                    dataManagementJsonMap = (Map<String, Object>) startPluginJsonMap.get("datamanagement"); 
                } catch(Exception e) { 
                    throw new RuntimeException("ERROR  :  could not read json data startplugin.json{}.datamanagement{}   " + torrentPluginConfigJSONFileName, e); 
                }
                // Each datamanagement entry overrides its default only when present and non-null,
                // and it must then be a JSON boolean for the cast to succeed.
                if(dataManagementJsonMap.containsKey("Signal Processing Input") && (dataManagementJsonMap.get("Signal Processing Input") != null)) {
                    presenceOfSignalProcessingInputFiles = (Boolean) dataManagementJsonMap.get("Signal Processing Input");
                }
                if(dataManagementJsonMap.containsKey("Basecalling Input") && (dataManagementJsonMap.get("Basecalling Input") != null)) {
                    presenceOfBaseCallerInputFiles = (Boolean) dataManagementJsonMap.get("Basecalling Input");
                }
                if(dataManagementJsonMap.containsKey("Intermediate Files") && (dataManagementJsonMap.get("Intermediate Files") != null)) {
                    presenceOfIntermediateFiles = (Boolean) dataManagementJsonMap.get("Intermediate Files");
                }
                if(dataManagementJsonMap.containsKey("Output Files") && (dataManagementJsonMap.get("Output Files") != null)) {
                    presenceOfOutputFiles = (Boolean) dataManagementJsonMap.get("Output Files");
                }
                // With no output files there is nothing to upload, so the run stops with a FATAL
                // line queued for the status block.
                if(!presenceOfOutputFiles) {
                    forBlockStatus.append("FATAL   There are no \"Output Files\" present on this TS Analysis report. Please check TS datamanagement archival/deletion status\n\n"); 
                    logger.info("ERROR  :  There are no \"Output Files\" present on this TS Analysis report. Please check TS datamanagement archival/deletion status");
                    throw new RuntimeException("ERROR  :  There are no \"Output Files\" present on this TS Analysis report.");
                }
                try { 
                    runinfoJsonMap = (Map<String, Object>) startPluginJsonMap.get("runinfo"); 
                } catch(Exception e) {  
                    throw new RuntimeException("ERROR  :  could not read json data [startplugin.json] [runinfo]   " + torrentPluginConfigJSONFileName, e);
                }
                if((runinfoJsonMap == null) || runinfoJsonMap.isEmpty()) {
                    throw new RuntimeException("ERROR  :  could not read json data [startplugin.json] [runinfo] : "
                                + torrentPluginConfigJSONFileName) ;
                }
                // analysis_dir and results_dir are mandatory here, because toString on a missing
                // value throws.
                analysisDir = runinfoJsonMap.get("analysis_dir").toString();
                logger.info("plugin directory is "+ runinfoJsonMap.get("plugin_dir"));
                resultsDir = runinfoJsonMap.get("results_dir").toString();
                logger.info("Is a barcoded run : " + isBarcodeRun());
                // The run library becomes the reference for unbarcoded samples and for generated
                // inputs. "none" in any case is stored as empty, which also turns off mapped bam
                // uploads further down.
                TSReferenceName = runinfoJsonMap.get("library").toString( );
                if(TSReferenceName == null) { 
                    TSReferenceName = ""; 
                }
                if(TSReferenceName.equalsIgnoreCase("none")) { 
                    TSReferenceName = ""; 
                }
                // The pluginresult id is optional and is passed to StatusReporter; it stays empty
                // when absent.
                if(runinfoJsonMap.containsKey("pluginresult") ) { 
                    TSPluginResultID = runinfoJsonMap.get("pluginresult").toString( ); 
                }
                if((TSPluginResultID == null) || TSPluginResultID.isEmpty()) {
                    TSPluginResultID = ""; 
                }
                // Instrument type falls back from systemType to platform to "Unknown".
                if(runinfoJsonMap.containsKey("systemType")) {
                    instrumentType = (String) runinfoJsonMap.get("systemType");
                }
                if((((instrumentType == null) || instrumentType.isEmpty())) && runinfoJsonMap.containsKey("platform")) {
                    instrumentType = (String) runinfoJsonMap.get("platform");
                }
                if((instrumentType == null) || instrumentType.isEmpty()) {
                    instrumentType = "Unknown";
                }
                try { 
                    runinfoPluginJsonMap = (Map<String, Object>) runinfoJsonMap.get("plugin"); 
                } catch(Exception e) {  
                    throw new RuntimeException("ERROR  :  could not read json data [startplugin.json] [runinfo][plugin]   " + torrentPluginConfigJSONFileName, e);
                }
                // Plugin name and version are required, because toString on null throws.
                // results_dir here is the plugin's own output folder, commonScratchWriteDir.
                pluginName = runinfoPluginJsonMap.get("name").toString( ); 
                commonScratchWriteDir = (String) runinfoPluginJsonMap.get("results_dir");
                pluginVersion = runinfoPluginJsonMap.get("version").toString( ); 
                if(pluginVersion == null ) {
                    pluginVersion = "" ;
                }
                logger.info("IonReporterUploader Version is " + pluginVersion);
                boolean needToCreateUserInputs = false;
                // userInput comes in two shapes: an object holding userInputInfo, or the list
                // itself. The list shape fails the HashMap cast and is retried as a list.
                try {
                    runinfoPluginuserInpJsonMap = (HashMap<String, Object>) runinfoPluginJsonMap.get("userInput");
                    runinfoPluginuserInputInfoJsonMaps = (ArrayList<Map<String, Object>>) runinfoPluginuserInpJsonMap.get("userInputInfo");
                } catch(Exception e) { 
                    try {
                        runinfoPluginuserInputInfoJsonMaps = (ArrayList<Map<String, Object>>) runinfoPluginJsonMap.get("userInput");
                    } catch(Exception x) {
                        userInputsSectionIsAbsent = true;
                        needToCreateUserInputs = true;
                    }
                }
                // No entries in either shape means no upload plan, so entries are generated from
                // the basecaller datasets.
                if((runinfoPluginuserInputInfoJsonMaps == null) || runinfoPluginuserInputInfoJsonMaps.isEmpty()) { 
                    userInputsSectionIsAbsent = true; 
                    needToCreateUserInputs = true;
                }
                if(needToCreateUserInputs) {
                    logger.info("WARNING  :  Could not read json data [startplugin.json] [runinfo][plugin][userInput][userInputInfo]... " + torrentPluginConfigJSONFileName);
                    forBlockStatus.append("\nTS Analysis is not associated to a plan where IonReporterUploader is enabled and configured.\n");  
                    forBlockStatus.append("IonReporterUploader will scan through the basecaller outputs and upload all available samples.\n\n");  
                    // basecallerJsonFile is built only for error messages; getBaseCallerMap reads
                    // the same file itself.
                    File basecallerJsonFile = new File((String)runinfoJsonMap.get("basecaller_dir"), "datasets_basecaller.json");
                    ArrayList<Map<String, Object>> datasetsList = new ArrayList<Map<String, Object>>();
                    try { 
                        getBaseCallerMap((String)runinfoJsonMap.get("basecaller_dir"), datasetsList); 
                    } catch(Exception x) { 
                        flag_allSamplesAreInvalid = true;
                        allSamplesInvalidReason = "BaseCaller Error";
                        throw new RuntimeException("ERROR  :  BaseCaller Files Reading Error on Torrent Suite Analysis", x); 
                    }
                    runinfoPluginuserInputInfoJsonMaps = new ArrayList<Map<String, Object>>();  
                    String analysisDirName = (String) runinfoJsonMap.get("analysis_dir");  
                    analysisDirName = (new File(analysisDirName)).getName();
                    // One random setid is shared by all generated entries, so they all carry the
                    // same setId in their sample metadata.
                    String uniqueString = UUID.randomUUID().toString();
                    int i1 = 1; 
                    for(Map<String, Object> dataset : datasetsList) {
                        if(dataset.containsKey("_iru_isFiltered")) {
                            continue;
                        }
                        HashMap<String, Object> runinfoPluginuserInputJsonMap = new HashMap<String, Object>();
                        String sampleNameRefined = "";
                        String individualBarcodeId = "";
                        // A barcoded name is the analysis folder name plus the barcode, which is
                        // the second "/" field of dataset_name: folder "run7" and dataset
                        // "run7/bc01" give "run7_bc01". Unmatched reads (No_barcode_match) and
                        // filtered datasets get no entry.
                        if(isBarcodeRun()) {
                            sampleNameRefined = analysisDirName;
                            try {
                                String datasetNameFields[] = ((String) dataset.get("dataset_name")).split("/");
                                individualBarcodeId = datasetNameFields[1].trim();
                                if(individualBarcodeId.equalsIgnoreCase("No_barcode_match")) { continue; }
                                sampleNameRefined = sampleNameRefined + "_" + individualBarcodeId;
                            } catch(Exception e) {
                                logger.info("Error extracting barcode information from the datasets_basecaller.json  " + basecallerJsonFile.getAbsolutePath(), e);
                                // This propagates to main's generic catch and ends the run with
                                // exit code 1.
                                throw new Exception( "Error extracting barcode information from the datasets_basecaller.json  " + basecallerJsonFile.getAbsolutePath());
                            } 
                        }else{
                            sampleNameRefined = analysisDirName;
                            if((sampleinfoJsonMap != null) && (!sampleinfoJsonMap.isEmpty())) {
                                for(String s : sampleinfoJsonMap.keySet()) {
                                    sampleNameRefined = s;
                                }
                            }
                        }
                        sampleNameRefined =   sampleNameRefined.replace(' ', '_');
                        // Generated entries get no workflow, the self relation role, Unknown
                        // gender and sampleNameSource iruGenerated.
                        runinfoPluginuserInputJsonMap.put("Workflow", "");
                        runinfoPluginuserInputJsonMap.put("sample", sampleNameRefined);
                        runinfoPluginuserInputJsonMap.put("barcodeId", individualBarcodeId);
                        runinfoPluginuserInputJsonMap.put("Relation", "");
                        runinfoPluginuserInputJsonMap.put("RelationRole", "self");;
                        runinfoPluginuserInputJsonMap.put("Gender", "Unknown");
                        runinfoPluginuserInputJsonMap.put("setid", uniqueString);
                        runinfoPluginuserInputJsonMap.put("sampleNameSource", "iruGenerated");
                        runinfoPluginuserInputInfoJsonMaps.add(runinfoPluginuserInputJsonMap);
                        i1++;
                    }
                    // The generated list is stored back as runinfo.plugin.userInput, so later
                    // readers of runinfoPluginJsonMap see it.
                    runinfoPluginJsonMap.put("userInput", runinfoPluginuserInputInfoJsonMaps);
                    logger.info("            Created a temporary section for [runinfo][plugin][userInput] in startplugin.json ...");
                }
                // QC option order: the user input section first, then pluginconfig overriding it.
                // Empty values are ignored.
                if((runinfoPluginuserInpJsonMap != null) && runinfoPluginuserInpJsonMap.containsKey("iru_qc_option")) {
                   String qcOptionTemp = (String) runinfoPluginuserInpJsonMap.get("iru_qc_option");
                   if((qcOptionTemp != null) && (!qcOptionTemp.isEmpty())) {
                     qcOption = qcOptionTemp;
                   }
                }
                if(pluginconfigJsonMap.containsKey("iru_qc_option")) {
                   String qcOptionTemp = (String) pluginconfigJsonMap.get("iru_qc_option");
                   if((qcOptionTemp != null) && (!qcOptionTemp.isEmpty())) {
                     qcOption = qcOptionTemp;
                   }
                }
                // A manual QC check ends the run here with a RuntimeException whose message is
                // qc_pause_normal_exit. main catches it and exits with code 1 after the finally
                // block summarizes.
                if(qcOption.equals("manual_check")) {
                    logger.info("");
                    logger.info("");
                    logger.info("");
                    logger.info("       In the Torrent Suite run plan, Ion Reporter Chevron, you have selected "
                              + "\"Data Quality Check Before Upload to Ion Reporter: " 
                              + "Manual\" to manually "
                              ); 
                    logger.info("       check the quality of the data before proceeding to upload to IonReporter. " 
                              + "IonReporterUploader will therefore exit at this stage."
                              );
                    logger.info("       After you review and verify the data quality, upload the data by launcing the " 
                              + "Ion Reporter Uploader plugin manually from the "
                              );
                    logger.info("       Torrent Suite run report."
                              );
                    logger.info("");
                    logger.info("");
                    logger.info("       Exit"
                              );
                    logger.info("");
                    logger.info("");
                    throw new RuntimeException("qc_pause_normal_exit");
                }
                // sampleinfo is optional; if it is not an object, the flag is set and the default
                // empty map stays.
                if(startPluginJsonMap.containsKey("sampleinfo")) { 
                    try { 
                        sampleinfoJsonMap = (Map<String, Object>) startPluginJsonMap.get("sampleinfo"); 
                    } catch(Exception e) { 
                        sampleInfoSectionIsAbsent = true;
                    }
                }
                try { 
                    runpluginJsonMap = (Map<String, Object>) startPluginJsonMap.get("runplugin"); 
                } catch(Exception e) { 
                    throw new RuntimeException("ERROR  :  could not read json data [startplugin.json] [runplugin]   " + torrentPluginConfigJSONFileName, e); 
                }
                // Must run before the blockId read and the status file checks below, which test
                // isAPGMRun, isAProtonRun and runLevel.
                resolvePgmOrProtonRun();
                blockId = (String) runpluginJsonMap.get("blockId");
                numBlocksString = runpluginJsonMap.get("numBlocks").toString( ); 
                // summary.html is created afresh only at the first level of a run, meaning a PGM
                // run or Proton pre; later levels append to it.
                if( (isAProtonRun && runLevel.equalsIgnoreCase("pre")) || isAPGMRun) {
                    blockStatusBW = new BufferedWriter(new FileWriter(new File(commonScratchWriteDir, statusBlockSummaryHtmlFileName)));
                }
                statusReporter = new StatusReporter(pluginName, TSPluginResultID, commonScratchWriteDir, runLevel, blockId);
                // The progress hash directory is set before newWriteJson and initProgressHash, which use it.
                ClientUtils.setProgressHashDir( (String) runinfoJsonMap.get("results_dir"));
                // The same first-level condition clears earlier StatusReporter output.
                if( (isAProtonRun && runLevel.equalsIgnoreCase("pre")) || isAPGMRun) {
                    statusReporter.cleanUp();
                }
                // Proton pre and post reset the progress text; block levels leave it as it is.
                if( (isAProtonRun && runLevel.equalsIgnoreCase("pre")) || (isAProtonRun && runLevel.equalsIgnoreCase("post")) ) {
                    statusReporter.setProgress("");
                }
                // Marks this level Running with no error and writes the JSON and HTML status right
                // away.
                statusReporter.putRunLevelStatus("Running", "false", "", null);
                statusReporter.newWriteJson();
                statusReporter.writeStatusHtml();
                HashSet<String> consolidatedInvalidSamplesSet = null;
                // At runlevel post, invalid samples recorded by earlier levels through
                // StatusReporter are carried in. The __ALL__SAMPLES__ entry marks every sample
                // invalid rather than naming one.
                if(runLevel.equals("post")) {
                    consolidatedInvalidSamplesSet = statusReporter.getAllInvalidSamplesList();
                    if(consolidatedInvalidSamplesSet.contains("__ALL__SAMPLES__")) {
                        flag_allSamplesAreInvalid = true;
                    }
                    for(String k : consolidatedInvalidSamplesSet) {
                        if(k.equals("__ALL__SAMPLES__")) { continue; }
                        inValidatedSamplesMap.put(k, "another runlevel reports failure");
                    }
                }
                Set<String> planBarcodedSamplesJsonMapKeys = planBarcodedSamplesJsonMap.keySet();
                if(planBarcodedSamplesJsonMapKeys == null) {
                    planBarcodedSamplesJsonMapKeys = new HashSet<String>();
                    logger.info("WARN   :   Unable to merge barcode details from barcodedSamples section. No futher details of the sample are available. startplugin.json{}.barcodedSamples{}");
                }
                // Merges plan barcodedSamples into the user inputs. For each planned barcode, the
                // first user input with that barcodeId takes every key of the plan's
                // barcodeSampleInfo entry, is renamed to the plan sample name, and gets
                // nucleotideType copied into NucleotideType. A plan sample "P" with barcodes
                // [bc01, bc02] renames both matching inputs to "P".
                for(String sName : planBarcodedSamplesJsonMapKeys) {
                    Map<String, Object> sampleInfo = (Map<String, Object>) planBarcodedSamplesJsonMap.get(sName);
                    if((sampleInfo == null) || sampleInfo.isEmpty()) {
                        logger.info("WARN   :   Unable to merge barcode details for sample \"" + sName + "\" from barcodedSamples section. No futher details of the sample are available. startplugin.json{}.barcodedSamples{}." +
                                            sName + "{}");
                        continue;
                    }
                    Map<String, Object> barcodeSampleInfo = (Map<String, Object>) sampleInfo.get("barcodeSampleInfo");
                    if((barcodeSampleInfo == null) || (barcodeSampleInfo.isEmpty()) ) {
                        logger.info("WARN   :   Unable to merge barcode details \"" + sName + "\" from barcodedSamples section. No futher details of the sample are available. startplugin.json{}.barcodedSamples{}." +
                                            sName + "{}.barcodeSampleInfo{}");
                        continue;
                    }
                    List<String> bcodes = (List<String>) sampleInfo.get("barcodes");
                    if((bcodes == null) || (bcodes.isEmpty())) {
                        logger.info("WARN   :   Unable to merge barcode details \"" + sName + "\" from barcodedSamples section. No futher details of the list of barcodes are available for this sample. startplugin.json{}.barcodedSamples{}." +
                                            sName + "{}.barcodes[]");
                        continue;
                    }
                    for(String bcode : bcodes) {
                        Map<String, Object> sampleBarcodeHash  = (Map<String, Object>) barcodeSampleInfo.get(bcode); 
                        if((sampleBarcodeHash == null) || sampleBarcodeHash.isEmpty()) {
                            logger.info("WARN   :   Unable to merge barcode details \"" + bcode + "\" from barcodedSamples section. No futher details of the sample are available for this barcode. startplugin.json{}.barcodedSamples{}." +
                                                sName + "{}.barcodeSampleInfo{}." + bcode + "{}");
                            continue;
                        }
                        boolean foundBarcode = false;
                        for(Map<String, Object> runinfoPluginuserInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {
                            if((runinfoPluginuserInputJsonMap == null) || runinfoPluginuserInputJsonMap.isEmpty()) {
                                continue;
                            }
                            String b = (String) runinfoPluginuserInputJsonMap.get("barcodeId");
                            if( (b == null) || b.isEmpty() ) {
                                continue;
                            }
                            if(!b.equals(bcode)) {
                                continue;
                            }
                            // detailsAreFromBarcodeSamples keeps the first merge. A barcode listed
                            // under two plan samples is merged from the first one iterated, and
                            // the second is logged and ignored.
                            if(runinfoPluginuserInputJsonMap.containsKey("detailsAreFromBarcodeSamples")) {
                                logger.info("WARN   :   Unable to merge barcode details \"" + bcode + "\" from barcodedSamples section. "
                                                    + "Such a barcode info was already merged from some other sample on the barcodeSamples set. " 
                                                    + "Ignoring the barcode details from the barcodedSamples section.");
                                break;
                            }
                            for(String k : sampleBarcodeHash.keySet()) {
                                runinfoPluginuserInputJsonMap.put(k, sampleBarcodeHash.get(k));
                            }
                            runinfoPluginuserInputJsonMap.put("sample", sName);
                            runinfoPluginuserInputJsonMap.put("NucleotideType", sampleBarcodeHash.get("nucleotideType"));
                            runinfoPluginuserInputJsonMap.put("detailsAreFromBarcodeSamples", "1");
                            runinfoPluginuserInputJsonMap.put("sampleNameSource", "fromBarcodedSamples");
                            foundBarcode = true;
                            break;
                        }
                        if(!foundBarcode) {
                            logger.info("WARN   :   Unable to merge barcode details \"" + bcode + "\" from barcodedSamples section. " 
                                                    + "No such barcode on the given userInputs or the basecaller outputs. " 
                                                    + "Ignoring this barcode's details from the barcodedSamples section. startplugin.json{}.barcodedSamples{}."
                                                    + sName + "{}.barcodeSampleInfo{}." + bcode + "{}");
                        }
                    }
                }
                // merge sample info attributes into the user inputs
                if((sampleinfoJsonMap != null) && (!sampleinfoJsonMap.isEmpty())) { 
                    // Flattens each sampleinfo attributes map into customParameters as "key:value"
                    // pairs joined by commas. {a: "1", b: "x"} gives "a:1,b:x" in map order, and
                    // null values are skipped.
                    for(String sName : sampleinfoJsonMap.keySet()) {
                        String attribString =  "";
                        HashMap<String, Object> sinfoJsonMap = (HashMap<String, Object>) sampleinfoJsonMap.get(sName);
                        if((sinfoJsonMap == null) || sinfoJsonMap.isEmpty()) {
                            continue;
                        }
                        if(sinfoJsonMap.containsKey("attributes")) {
                            HashMap<String, Object> sinfoAttributesJsonMap = (HashMap<String, Object>) sinfoJsonMap.get("attributes");
                            if((sinfoAttributesJsonMap != null) && !sinfoAttributesJsonMap.isEmpty()) {
                                attribString = "";
                                for(String attKey : sinfoAttributesJsonMap.keySet()) {
                                    String attValue = (String) sinfoAttributesJsonMap.get(attKey);
                                    if(attValue == null ) {
                                        continue;
                                    }
                                    if(!attribString.equals("")) {
                                        attribString += ",";
                                    }
                                    attribString += (attKey + ":" + attValue);
                                }
                            }
                        }
                        for(Map<String, Object> runinfoPluginuserInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {
                            if((runinfoPluginuserInputJsonMap == null) || runinfoPluginuserInputJsonMap.isEmpty()) {
                                continue;
                            }
                            String sampleNameSource = (String) runinfoPluginuserInputJsonMap.get("sampleNameSource");
                            String s = "";
                            // Unbarcoded runs rename every entry to each sampleinfo key in turn,
                            // so the entries end with the last key iterated. Barcoded runs only
                            // touch entries whose sample already equals the key.
                            if(!isBarcodeRun()) {
                                runinfoPluginuserInputJsonMap.put("sample", sName);
                                runinfoPluginuserInputJsonMap.put("sampleNameSource", "fromSampleInfo");
                                s = sName;
                            }else{
                                s = (String) runinfoPluginuserInputJsonMap.get("sample");
                                if((s == null) || s.isEmpty()) {
                                    continue;
                                }
                            }
                            if(s.equals(sName)){
                                if(!attribString.equals("")) {
                                    runinfoPluginuserInputJsonMap.put("customParameters", attribString);
                                }
                            }
                        }
                    }
                }
                // merge references
                if(!isBarcodeRun()) {
                    // Unbarcoded entries always take the run library as reference, replacing any
                    // given value. Barcoded entries keep theirs, and only generated entries
                    // without one get the run library.
                    for(Map<String, Object> runinfoPluginuserInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {
                        if((runinfoPluginuserInputJsonMap == null) || runinfoPluginuserInputJsonMap.isEmpty()) {
                              continue;
                        }
                        runinfoPluginuserInputJsonMap.put("reference", TSReferenceName);
                    }
                }else{
                    for(Map<String, Object> runinfoPluginuserInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {
                        if((runinfoPluginuserInputJsonMap == null) || runinfoPluginuserInputJsonMap.isEmpty()) {
                            continue;
                        } 
                        if(userInputsSectionIsAbsent && !runinfoPluginuserInputJsonMap.containsKey("reference")) {
                            runinfoPluginuserInputJsonMap.put("reference", TSReferenceName);
                        }
                    }
                }
                // Relies on setProgressHashDir above and is sized by filesOpenCountMax as set so
                // far.
                ClientUtils.initProgressHash(filesOpenCountMax);
                // more checks after all maps are created.
                String plannedBarcodeKit = (String) planJsonMap.get("barcodeId"); 
                // Planned and run barcode kits are compared with missing and "none" both treated
                // as empty; a mismatch only logs.
                if(plannedBarcodeKit == null) {
                    plannedBarcodeKit = ""; 
                }
                if(plannedBarcodeKit.equals("none")) {
                    plannedBarcodeKit = "";
                }
                String experimentBarcodeKit = (String) runinfoJsonMap.get("barcodeId"); 
                if(experimentBarcodeKit == null) {
                    experimentBarcodeKit = "";
                }
                if(experimentBarcodeKit.equals("none")) {
                    experimentBarcodeKit = "";
                }
                if(!plannedBarcodeKit.equalsIgnoreCase(experimentBarcodeKit)) {
                    logger.info("WARNING  :  Inconsistency in the planned barcode kit and the experiment barcode kit.  " 
                                + "Planned barcode kit = \"" + plannedBarcodeKit + "\"   " 
                                + "Expermient barcode kit = \"" + experimentBarcodeKit + "\"");
                }
                // For each connection value, the command line wins over pluginconfig, and a value
                // missing from both stops the run. Port, protocol and server also lose every
                // space, so " 4 43 " becomes "443".
                if(cl.hasOption("t")){
                    authToken = cl.getOptionValue("t");
                    logger.info("auth token is from -t option ");
                }else{
                    if((pluginconfigJsonMap == null) || (pluginconfigJsonMap.get("token") == null) || pluginconfigJsonMap.get("token").toString().equals("") ) {
                        throw new RuntimeException("ERROR  :  Unable to determine the Ion Reporter authentication token");
                    }
                    authToken = pluginconfigJsonMap.get("token").toString(); 
                    logger.info("auth token is from the plugin configuration ");
                }
                authToken = authToken.trim();
                if(cl.hasOption("x")){
                    port = cl.getOptionValue("x");
                    logger.info("grws port is from -x option ");
                }else{
                    if((pluginconfigJsonMap == null) || (pluginconfigJsonMap.get("port") == null) || pluginconfigJsonMap.get("port").toString().equals("") ) {
                        throw new RuntimeException("ERROR  :  Unable to determine the grws port");
                    }
                    port = pluginconfigJsonMap.get("port").toString(); 
                    logger.info("grws port is from the plugin configuration");
                }
                port = port.trim();
                port = port.replace(" ", "");
                logger.info("grws port is "+ port);
                if(cl.hasOption("p")){
                    protocol = cl.getOptionValue("p");
                    logger.info("grws protocol is from -p option ");
                }else{
                    if((pluginconfigJsonMap == null) || (pluginconfigJsonMap.get("protocol") == null) || pluginconfigJsonMap.get("protocol").toString().equals("") ) {
                        throw new RuntimeException("ERROR  :  Unable to determine the grws protocol");
                    }
                    protocol = pluginconfigJsonMap.get("protocol").toString(); 
                    logger.info("grws protocol is from the plugin configuration");
                }
                protocol = protocol.trim();
                protocol = protocol.replace(" ","");
                logger.info("grws protocol is "+ protocol);
                if(cl.hasOption("a")){
                    serverAddress = cl.getOptionValue("a");
                    logger.info("grws server address is from -a option ");
                }else{
                    if((pluginconfigJsonMap == null) || (pluginconfigJsonMap.get("server") == null) || pluginconfigJsonMap.get("server").toString().equals("") ) {
                        throw new RuntimeException("ERROR  :  Unable to determine the grws server address");
                    }
                    serverAddress = pluginconfigJsonMap.get("server").toString(); 
                    logger.info("grws server address is from the plugin configuration");
                }
                serverAddress = serverAddress.trim();
                serverAddress = serverAddress.replace(" ", "");
                logger.info("grws server address is "+ serverAddress);
                if(cl.hasOption("v")){
                    IRVersion = cl.getOptionValue("v");
                    logger.info("IR Version that grws needs to talk to, is from -v option ");
                }else{
                    if((pluginconfigJsonMap == null) || (pluginconfigJsonMap.get("version") == null) || pluginconfigJsonMap.get("version").toString().equals("") ) {
                        throw new RuntimeException("ERROR  :  Unable to determine the IR Version that grws needs to talk to.");
                    }
                    IRVersion = pluginconfigJsonMap.get("version").toString(); 
                    logger.info("IR Version that grws needs to talk to, is from the plugin configuration ");
                }
                IRVersion = IRVersion.trim( );
                // ClientUtils converts the raw version to the API form. An empty result means the
                // version is not recognized and stops the run.
                IRVersionFormattedForApi = ClientUtils.getIRVersionFormattedForApi(IRVersion);
                if(IRVersionFormattedForApi.equals("")) {
                    throw new RuntimeException("ERROR  :  IR Version \"" +  IRVersion + "\"is not recognized.");
                }
                IRVersionFormattedForDisplay = ClientUtils.getIRVersionFormattedForDisplay(IRVersionFormattedForApi);
                IRVersionFormattedDouble = ClientUtils.getIRVersionFormattedDouble(IRVersionFormattedForDisplay);
                // Only upload Mapped bams for IR2 or greater, etc. 
                if(IRVersionFormattedDouble < 2.0) { 
                    uploadMappedBam = false; 
                }else{
                    if(TSReferenceName.isEmpty() || "none".equalsIgnoreCase(TSReferenceName))  { 
                        uploadMappedBam = false; 
                    }
                }
                File TSReportVersionsFile = new File(analysisDir, "version.txt");
                try { 
                    TSReportVersionsProperties = new Properties(); 
                    // Torrent_Suite is read from analysis_dir/version.txt, and a missing file
                    // stops the run.
                    TSReportVersionsProperties.load(new FileInputStream(TSReportVersionsFile));
                    TSReportVersion = TSReportVersionsProperties.getProperty("Torrent_Suite");
                } catch(Exception e) { 
                    throw new RuntimeException("ERROR  :  could not read the TS analysis report version file " + TSReportVersionsFile.getAbsolutePath() + "  ...exit(1)...");
                }
                logger.info("TS Analysis Report Version is " + TSReportVersion);
                // Only the first three characters are parsed: "3.2.1-1" gives 3.2, and "10.1"
                // gives "10.", which parses as 10.0.
                double TSReportVersionNumber = Double.parseDouble(TSReportVersion.substring(0, 3));
                // Reports below 3.0 stop the run. Reports from 3.0 to below 3.4 keep running but
                // are forced to IR 1.2 (API "12"), and the display and double forms are
                // recomputed.
                if(TSReportVersionNumber < 3.0) {
                    forBlockStatus.append("\nTS Analysis Report was found to be done using a TS version of \"" + TSReportVersion + "\"\n"); 
                    forBlockStatus.append("FATAL   There is no compatible Ion Reporter or IonReporterUploader for this version of the TS Analysis report\n\n");
                    logger.info("WARNING  :  TS Analysis Report was found to be done using a TS version of \"" + TSReportVersion + "\"");
                    throw new RuntimeException("ERROR  :  There is no compatible Ion Reporter or IonReporterUploader for this version of the TS Analysis report");
                }
                // analysis reports older than 3.4 can only be uploaded to IR 1.2
                if((TSReportVersionNumber < 3.4) && (!IRVersionFormattedForApi.equals("12")))  {
                    logger.info("WARNING  :  TS Analysis Report was found to be done using a TS version of \"" + TSReportVersion + "\"");
                    logger.info("            User's choice of IR version \"" + IRVersionFormattedForDisplay 
                                + "\" could not be used for upload / analysis, for this version of the TS report"); 
                    logger.info("            due to bam file format compatibility differences");
                    logger.info("            Switching to IR Version   IR 1.2 ");
                    forBlockStatus.append("\nTS Analysis Report was found to be done using a TS version of \"" + TSReportVersion + "\"\n"); 
                    forBlockStatus.append("            Your choice of IR version \"" + IRVersionFormattedForDisplay 
                                + "\" could not be used for upload / analysis, for this version of the TS report,\n");
                    forBlockStatus.append("due to bam file format compatibility differences.\n");
                    forBlockStatus.append("Switching to IR Version   IR 1.2 \n\n"); 
                    IRVersion = "IR 1.2";
                    IRVersionFormattedForApi = "12";
                    IRVersionFormattedForDisplay = ClientUtils.getIRVersionFormattedForDisplay(IRVersionFormattedForApi);
                    IRVersionFormattedDouble = ClientUtils.getIRVersionFormattedDouble(IRVersionFormattedForDisplay);
                }
                logger.info("IR Version to talk to, is " + IRVersionFormattedForDisplay + "  (" + IRVersionFormattedForApi + ")");
                // The plugin's scratch folder must already hold timestamp.txt, submissionCount.txt
                // and serial.txt. A missing or unreadable file stops the run.
                File timestamp = new File(commonScratchWriteDir, "timestamp.txt");
                try{
                    BufferedReader timeStampBR = new BufferedReader(new FileReader(timestamp));
                    String time  = timeStampBR.readLine();
                    pluginExecTimeStamp = time.trim();
                }catch(IOException ioc){
                    throw new RuntimeException("ERROR  :  Unable to extract timestamp information from " + timestamp.getAbsolutePath(), ioc);
                }
                logger.info("timestamp = "+ pluginExecTimeStamp);
                File submissionCountFile = new File(commonScratchWriteDir, "submissionCount.txt");
                try {
                    BufferedReader submissionCountBR = new BufferedReader(new FileReader(submissionCountFile));
                    String count = submissionCountBR.readLine();
                    pluginSubmissionCount = "v" + count.trim();
                }catch(IOException ioc){
                    throw new RuntimeException("ERROR  :  Unable to extract Uploader submission count information from " + submissionCountFile.getAbsolutePath(), ioc);
                }
                logger.info("Uploader submission is = "+ pluginSubmissionCount);
                File serialNoFile = new File(commonScratchWriteDir, "serial.txt");
                try {
                    BufferedReader serialNoBR = new BufferedReader(new FileReader(serialNoFile));
                    instrument_serial_number = serialNoBR.readLine().trim();
                    serialNoBR.close();
                } catch(IOException e) {
                    throw new RuntimeException("ERROR  :  Unable to extract instrument serial number information from " + serialNoFile.getAbsolutePath(), e);
                }
                // Writes the pre-stage block text and closes summary.html before any network work.
                // The later call in finally then finds the writer null and does nothing.
                windUpStatusBlockForPre();
                WSStubConnections wsconn = WSStubConnections.getInstance();
                wsconn.getProxySettingsFromEnvironmentVariableIfAvailable(false);
                logger.info("opening connection ...");
                statusUpdate = uploadRemainingTime;
                // Progress starts at 0 of 3 while connecting. statusUpdate carries the
                // remaining-time estimate, which is still zero here.
                ClientUtils.progressReport(0, 3, "Opening Connection", "Opening connection" , statusUpdate);
                int connResult = basicConnectionOpen(userDetailsJson);
                // Only a result of 1 stops the run; other non-zero codes continue to the auth
                // check.
                if(connResult != 0 ) {
                    if(connResult == 1) {
                        ClientUtils.progressReport( 0, 0, "Connection Failed!", "", 0 );
                        throw new RuntimeException("ERROR  :  Connection Failed !!!");
                    }
                }
                logger.info("                       ...connected.");
                logger.info("authentication check ...");
                String authCheckMessage = "";
                try{
                    ResponseEntity response = wsconn.authCheck();
                    authCheckMessage =  response.getBody().toString();
                }catch(Exception e){
                    String emsg ="ERROR  :  Unable to Check Authentication";
                    if((e.getMessage() != null)) {
                       emsg += "  " + e.getMessage();
                    }
                    forBlockStatus.append("\n" +  emsg + "\n");
                    ClientUtils.progressReport( 0, 0, emsg, "", 0 );
                    throw new RuntimeException(emsg);
                }
                // The auth check body must begin with SUCCESS. Anything else is added to the
                // status block and stops the run.
                if(!authCheckMessage.startsWith("SUCCESS")) {
                    String emsg = "ERROR  :  Authentication Failed";
                    forBlockStatus.append("\n" +  emsg + "\n");
                    ClientUtils.progressReport( 0, 0, emsg, "", 0 );
                    throw new RuntimeException(emsg + " !!!");
                }
                logger.info("                        ... auth check is fine.");
                // The singleton receives the timestamp folder, submission count, control retry
                // count and version for its own path building and control calls.
                String dataRootSubFolder = pluginExecTimeStamp;
                wsconn.setDataRootSubFolder(dataRootSubFolder);
                wsconn.setPluginSubmissionCount(pluginSubmissionCount);
                wsconn.setCtrlSignalsRetryCount(ctrlSignalsRetryCount);
                wsconn.setIRVersionFormattedDouble(IRVersionFormattedDouble);
                // A failed eulaCheck stops the run as a credential error.
                if(!UploadUtilities.eulaCheck(authToken, new ResponseStatus())) {
                    ClientUtils.progressReport( 0, 0, "ERROR : User credential error", "", 0 );
                    throw new RuntimeException("ERROR  :  User credential error");
                }
                try {
                    // A failure here only logs. orgUploadPath then stays empty, so
                    // sampleUploadPath below begins with the separator, as in "/T1/v3".
                    orgUploadPath = wsconn.getUploadPath(new ResponseStatus());
                } catch(Exception x) {
                    logger.info("");
                    logger.info("ERROR  :  Unable to extract upload destination path for VCF file uploads. No VCF files could be uploaded. ");
                    logger.info("");
                }
                statusReporter.setOrgUploadPath(orgUploadPath);
                sampleUploadPath = orgUploadPath + File.separator + pluginExecTimeStamp + File.separator + pluginSubmissionCount;
                // Printed to stdout only at a run's first level.
                if((isAPGMRun || (isAProtonRun && runLevel.equals("pre")))) {
                    System.out.println("Upload Destination Path is "+ sampleUploadPath);
                }
                wsconn.setSampleUploadPath(sampleUploadPath);
                // S3 flags
                if(IRVersionFormattedDouble <  4.0 ) {
                    s3UploadRequired = false;
                }
                // From IR 4.0, the server decides through UploadUtilities whether S3 is required
                // and whether it is direct.
                if(s3UploadRequired) {
                    s3UploadRequired = UploadUtilities.getS3UploadRequirement();
                    s3UploadIsDirect = UploadUtilities.isS3Direct();
                }
                wsconn.setS3UploadRequired(s3UploadRequired);
                wsconn.setS3UploadIsDirect(s3UploadIsDirect);
                wsconn.setAvailableStorageSpaceCheck(e1_availableStorageSpaceCheck);
                // The stream count and segment size come from local.ir.* keys for a non-cloud
                // server, or else from pgm.* or proton.* keys by run type. pluginconfig
                // numParallelStreams and fileSegmentSize then override them when present and
                // parseable.
                isCloudIRServerDeployment = wsconn.isCloudIRServerDeployment();
                String s = null;
                if(!isCloudIRServerDeployment) {
                    s = iruProperties.getProperty("local.ir.numParallelStreams");
                    if((s == null) || s.isEmpty()) { 
                        throw new RuntimeException("ERROR  :  Unable to determine \"local.ir.numParallelStreams\" from the properties file  " + iruPropertiesFile.getAbsolutePath());
                    }
                    numParallelStreams = Integer.parseInt(s);
                    s = iruProperties.getProperty("local.ir.fileSegmentSize").toUpperCase();
                    if((s == null) || s.isEmpty()) { 
                        throw new RuntimeException("ERROR  :  Unable to determine \"local.ir.fileSementSize\" from the properties file  " + iruPropertiesFile.getAbsolutePath());
                    }
                }else{
                    if(isAPGMRun) {
                        s = iruProperties.getProperty("pgm.numParallelStreams");
                        if((s == null) || s.isEmpty()) { 
                            throw new RuntimeException("ERROR  :  Unable to determine \"pgm.numParallelStreams\" from the properties file  " + iruPropertiesFile.getAbsolutePath());
                        }
                        numParallelStreams = Integer.parseInt(s);
                        s = iruProperties.getProperty("pgm.fileSegmentSize").toUpperCase();
                        if((s == null) || s.isEmpty()) { 
                            throw new RuntimeException("ERROR  :  Unable to determine \"pgm.fileSementSize\" from the properties file  " + iruPropertiesFile.getAbsolutePath());
                        }
                    }else if(isAProtonRun) {
                        s = iruProperties.getProperty("proton.numParallelStreams");
                        if((s == null) || s.isEmpty()) { 
                            throw new RuntimeException("ERROR  :  Unable to determine \"proton.numParallelStreams\" from the properties file  " + iruPropertiesFile.getAbsolutePath());
                        }
                        numParallelStreams = Integer.parseInt(s);
                        s = iruProperties.getProperty("proton.fileSegmentSize").toUpperCase();
                        if((s == null) || s.isEmpty()) { 
                           throw new RuntimeException("ERROR  :  Unable to determine \"proton.fileSementSize\" from the properties file  " + iruPropertiesFile.getAbsolutePath());
                        }
                    }
                }
                // ClientUtils turns the uppercased size text into a byte count.
                fileSegmentSize = ClientUtils.convertHumanReadableMemorySizesToNum(s);
                try {
                    s = pluginconfigJsonMap.get("numParallelStreams").toString().trim();
                    if((s != null) && (!s.isEmpty())) { 
                        numParallelStreams = Integer.parseInt(s); 
                    }
                } catch(Exception x) {
                    ;
    	        }
                try {
                    s = pluginconfigJsonMap.get("fileSegmentSize").toString().trim();
                    if((s != null) && (!s.isEmpty())) { 
                       fileSegmentSize = ClientUtils.convertHumanReadableMemorySizesToNum(s); 
                    }
                } catch(Exception x) {
                    ;
                }
                logger.info("file segment size is : " + fileSegmentSize);
                logger.info("number of parallel streams  : " + numParallelStreams);
                // Each retry and S3 property overrides its default only when present and
                // non-empty. A non-numeric value throws NumberFormatException and stops the run.
                if(iruProperties.containsKey("file.upload.retry.count") && (!iruProperties.getProperty("file.upload.retry.count").isEmpty()) ) {
                    fileUploadRetryCount = Integer.parseInt(iruProperties.getProperty("file.upload.retry.count"));
                }
                if(iruProperties.containsKey("segment.upload.retry.count") && (!iruProperties.getProperty("segment.upload.retry.count").isEmpty()) ) {
                    segmentUploadRetryCount = Integer.parseInt(iruProperties.getProperty("segment.upload.retry.count"));
                }
                if(iruProperties.containsKey("txfr.ctrl.api.retry.count") && (!iruProperties.getProperty("txfr.ctrl.api.retry.count").isEmpty()) ) {
                    ctrlSignalsRetryCount = Integer.parseInt(iruProperties.getProperty("txfr.ctrl.api.retry.count"));
                }
                logger.info("file upload retry count is : " + fileUploadRetryCount);
                logger.info("segment upload retry count is : " + segmentUploadRetryCount);
                logger.info("data transfer control messages retry count is : " + ctrlSignalsRetryCount);
                if(iruProperties.containsKey("amazonaws.s3.max.http.connection") && (!iruProperties.getProperty("amazonaws.s3.max.http.connection").isEmpty()) ) {
                    maxHttpConnectionsForS3 = Integer.parseInt(iruProperties.getProperty("amazonaws.s3.max.http.connection"));
                }
                if(iruProperties.containsKey("amazonaws.s3.connection.timeout") && (!iruProperties.getProperty("amazonaws.s3.connection.timeout").isEmpty()) ) {
                    connectionTimeOutForS3 = Integer.parseInt(iruProperties.getProperty("amazonaws.s3.connection.timeout"));
                }
                if(iruProperties.containsKey("amazonaws.s3.socket.timeout") && (!iruProperties.getProperty("amazonaws.s3.socket.timeout").isEmpty()) ) {
                    socketTimeOutForS3 = Integer.parseInt(iruProperties.getProperty("amazonaws.s3.socket.timeout"));
                }
                if(iruProperties.containsKey("amazonaws.s3.tcp.keepalive") && (!iruProperties.getProperty("amazonaws.s3.tcp.keepalive").isEmpty()) ) {
                    tcpKeepAliveForS3 = Boolean.parseBoolean(iruProperties.getProperty("amazonaws.s3.tcp.keepalive"));
                }
                if(iruProperties.containsKey("amazonaws.s3.max.error.retry") && (!iruProperties.getProperty("amazonaws.s3.max.error.retry").isEmpty()) ) {
                    maxErrorRetryForS3 = Integer.parseInt(iruProperties.getProperty("amazonaws.s3.max.error.retry"));
                }
                if(iruProperties.containsKey("slower.two.stage.S3.upload") && (!iruProperties.getProperty("slower.two.stage.S3.upload").isEmpty()) ) {
                    slowerTwoStageS3Upload = Boolean.parseBoolean(iruProperties.getProperty("slower.two.stage.S3.upload"));
                }
                if(iruProperties.containsKey("retry.direct.s3.before.switching.to.two.stage.s3.upload") && 
                                            (!iruProperties.getProperty("retry.direct.s3.before.switching.to.two.stage.s3.upload").isEmpty()) ) {
                    retryDirectS3BeforeSwitchingToTwoStageS3Upload = 
                                        Integer.parseInt(iruProperties.getProperty("retry.direct.s3.before.switching.to.two.stage.s3.upload"));
                }
                if(iruProperties.containsKey("upload.bam.files.for.annotation.workflows") && (!iruProperties.getProperty("upload.bam.files.for.annotation.workflows").isEmpty())) {
                    uploadBamFilesForAnnotationWorkflows = Boolean.parseBoolean(iruProperties.getProperty("upload.bam.files.for.annotation.workflows"));
                }
                // A bad upload.assembly.timeout gets a specific error message in place of the bare
                // NumberFormatException.
                if(iruProperties.containsKey("upload.assembly.timeout") && (!iruProperties.getProperty("upload.assembly.timeout").isEmpty())) {
                    try {
                       uploadAssemblyTimeoutInMinutes = Integer.parseInt(iruProperties.getProperty("upload.assembly.timeout"));
                    } catch(Exception x) {
                        throw new RuntimeException("ERROR  :  Unable to detrmine the value of the key \"upload.assembly.timeout\" from IonReporterUploader.properties file " + iruPropertiesFile.getAbsolutePath()) ;
                    }
                }
                // Sample version suffixes keyed by the unversioned name. Proton block and post
                // levels load the file written at pre, so every level uses the same versioned
                // names; a missing file stops the run. In other cases the server is queried and
                // the answer is cached here.
                Properties sampleVersionSuffixes = new Properties();
                if(isAProtonRun  && (runLevel.equalsIgnoreCase("block") || runLevel.equalsIgnoreCase("post")) ) {
                    File vsuffFile = new File(commonScratchWriteDir, "sampleVersionCounts.properties");
                    sampleVersionSuffixes.load(new FileInputStream(vsuffFile));
                }
                for(Map<String, Object> runinfoPluginuserInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {
                    String reason = "";
                    String givenSampleName = (String) runinfoPluginuserInputJsonMap.get("sample");
                    // The base name has spaces turned to underscores, plus "_RNA" for RNA inputs:
                    // "Pat 1" with RNA gives "Pat_1_RNA". The VCF name adds "_VCF" to that.
                    givenSampleName = givenSampleName.replace(' ', '_');
                    if(runinfoPluginuserInputJsonMap.containsKey("NucleotideType")) {
                        String nType = (String) runinfoPluginuserInputJsonMap.get("NucleotideType");
                        if("RNA".equals(nType)) {
                            givenSampleName = givenSampleName + "_RNA";
                        }
                    }
                    String givenBamSampleName = givenSampleName;
                    String versionSuffixBam = "";
                    boolean isAnInvalidBamSample = false;
                    // A cached suffix of "--" or empty marks a lookup that failed earlier; the
                    // entry is then invalid and its sample name stays unversioned.
                    if(sampleVersionSuffixes.containsKey(givenBamSampleName)) {
                        versionSuffixBam = sampleVersionSuffixes.getProperty(givenBamSampleName);
                        if((versionSuffixBam.isEmpty() || versionSuffixBam.equals("--"))) {
                            isAnInvalidBamSample = true; 
                        }else{
                            runinfoPluginuserInputJsonMap.put("sample", givenBamSampleName + "_v" + versionSuffixBam);
                        }
                    }else{
                        try{
                            // Asks the server for the next unused version suffix and caches it, so
                            // later entries with the same base name get the same versioned name.
                            // Base "S1" with suffix "2" renames the entry to "S1_v2".
                            versionSuffixBam = wsconn.getNextNonExistingSampleNameSuffix(givenBamSampleName, 
                                                                                  authToken, "grws_1_2", runinfoPluginuserInputInfoJsonMaps, 
                                                                                  null, IRVersionFormattedForApi, "");
                            sampleVersionSuffixes.put(givenBamSampleName, versionSuffixBam); 
                            runinfoPluginuserInputJsonMap.put("sample", givenBamSampleName + "_v" + versionSuffixBam);
                        }catch(Exception e) {
                            // A failed lookup caches "--", so later entries with the same name
                            // fail without another server call.
                            sampleVersionSuffixes.put(givenBamSampleName, "--");
                            reason = "Unable to check if bam sample exists on db"; 
                            logger.info("ERROR  :  " + reason, e); 
                            isAnInvalidBamSample = true;
                        }
                    }
                    // Invalid bam samples are recorded under the unversioned base name, chained
                    // after any earlier reason.
                    if(isAnInvalidBamSample) {
                        reason = "Unable to check if bam sample exists on db"; 
                        logger.info("ERROR  :  " + reason);
                        if(inValidatedSamplesMap.containsKey(givenBamSampleName)) {
                            reason = inValidatedSamplesMap.get(givenBamSampleName) + " && " + reason;
                        }
                        inValidatedSamplesMap.put(givenBamSampleName, reason);
                        logger.info("WARNING  :  Skipping all further activity on bam sample " + givenBamSampleName); 
                    }
                    reason = "";
                    String givenVcfSampleName = givenSampleName + "_VCF";
                    String versionSuffixVcf = "";
                    boolean isAnInvalidVcfSample = false;
                    // VCF names go through the same cache and are stored as vcfSample, such as
                    // "S1_VCF_v1". A failed lookup leaves vcfSample unset, which
                    // doUploadSingleSampleVcfFiles treats as failure.
                    if(sampleVersionSuffixes.containsKey(givenVcfSampleName)) {
                        versionSuffixVcf = sampleVersionSuffixes.getProperty(givenVcfSampleName);
                        if((versionSuffixVcf.isEmpty() || versionSuffixVcf.equals("--"))) {
                            isAnInvalidVcfSample = true;
                        }else{
                            runinfoPluginuserInputJsonMap.put("vcfSample", givenVcfSampleName + "_v" + versionSuffixVcf);
                        } 
                    }else {
                        try{
                            versionSuffixVcf = wsconn.getNextNonExistingSampleNameSuffix(givenVcfSampleName, 
                                                                        authToken, "grws_1_2", runinfoPluginuserInputInfoJsonMaps, 
                                                                        null, IRVersionFormattedForApi,"");
                            sampleVersionSuffixes.put(givenVcfSampleName, versionSuffixVcf);
                            runinfoPluginuserInputJsonMap.put("vcfSample", givenVcfSampleName + "_v" + versionSuffixVcf);
                        }catch(Exception e) {
                            sampleVersionSuffixes.put(givenVcfSampleName, "--");
                            reason = "Unable to check if vcf sample exists on db";
                            logger.info("ERROR  :  " + reason, e);
                            isAnInvalidVcfSample = true;
                        }
                    }
                    if(isAnInvalidVcfSample) {
                        reason = "Unable to check if vcf sample exists on db";
                        logger.info("ERROR  :  " + reason);
                        if(inValidatedVCFSamplesMap.containsKey(givenVcfSampleName)) {
                            reason = inValidatedVCFSamplesMap.get(givenVcfSampleName) + " && " + reason;
                        }
                        inValidatedVCFSamplesMap.put(givenVcfSampleName, reason);
                        logger.info("WARNING  :  Skipping all further activity on vcf sample " + givenVcfSampleName); 
                    }
                    // setid gains the timestamp, so "abc" with timestamp "T1" gives "abc_T1", and
                    // vcfSetid becomes "VCF_abc_T1".
                    String setid = (String) runinfoPluginuserInputJsonMap.get("setid");
                    runinfoPluginuserInputJsonMap.put("setid", setid + "_" + pluginExecTimeStamp);
                    runinfoPluginuserInputJsonMap.put("vcfSetid", "VCF_" + setid + "_" + pluginExecTimeStamp);
                    // From IR 4.0, UploadUtilities rewrites the relation and role values in place.
                    if(IRVersionFormattedDouble >= 4.0) {
                        UploadUtilities.translateRelationsAndRoles(runinfoPluginuserInputJsonMap);
                    }
                }
                // Proton pre stores the suffixes, so the block and post levels read the same
                // names.
                if((isAProtonRun && runLevel.equalsIgnoreCase("pre"))) {
                    File vsuffFileOut = new File(commonScratchWriteDir, "sampleVersionCounts.properties");
                    sampleVersionSuffixes.store(new FileOutputStream(vsuffFileOut), "");
                }
                Runtime.getRuntime().addShutdownHook(new ShutdownThread());
                try {
                    uploadSessionTrackID = java.util.UUID.randomUUID().toString();
                    // Only Proton runs share the session id across levels; any other run keeps its
                    // fresh UUID.
                    if(isAProtonRun) {
                        if(runLevel.equals("pre")) {
                            BufferedWriter bw = new BufferedWriter(new FileWriter(new File(commonScratchWriteDir, "uploadSessionTrack.txt")));
                            bw.write(uploadSessionTrackID + "\n");
                            bw.close();
                        }else{
                            BufferedReader br = new BufferedReader(new FileReader(new File(commonScratchWriteDir, "uploadSessionTrack.txt")));
                            uploadSessionTrackID = br.readLine();
                            br.close();
                        }
                    }
                }catch(IOException x) {
                    logger.info("WARNING  :  Unable to persist / retrieve upload session track id ");
                    uploadSessionTrackID = "";
                }
                logger.info("Uploader session tracking id is " + uploadSessionTrackID);
                // The session is started once per run: on PGM runs and at Proton pre, for IR 1.6
                // or later, with a non-empty id. A failure only logs.
                if( (!uploadSessionTrackID.isEmpty()) && (IRVersionFormattedDouble >= 1.6) && 
                    (isAPGMRun || (isAProtonRun && runLevel.equals("pre"))) ) {
                    if(!wsconn.uploadSessionStart(uploadSessionTrackID)) {
                        logger.info("WARNING  :  Unable to track upload session status : start");
                    }
                }
                // ChannelManager is configured with the final segment size, stream count and
                // segment retry count before it starts. The finally block tells it there is no
                // more work and waits for it.
                cm = ChannelManager.getInstance();
                cm.setFileSegmentSize(fileSegmentSize);
                cm.setNumberOfParallelStreams(numParallelStreams);
                cm.setSegmentRetryCount(segmentUploadRetryCount);
                cm.start();
                //-- Sanity Check.
                byte [] btest = {49,50,51} ;
                // A small sanityTest.txt is uploaded with an empty folder argument to check the
                // upload path. If it throws, the run stops with flag_uploaderReady still false, so
                // no client logs or emails are sent.
                wsconn.uploadAFileFromBytes("", "sanityTest.txt", btest, new ResponseStatus());
                //-- we are ready.
                flag_uploaderReady = true;
                // The barcode maps are built only now, after the sample and vcfSample names carry
                // their version suffixes. crossCheckBarcodes needs those maps to name the samples
                // it invalidates.
                populateBarcodeSampleRefinedMap();
                //-- cross check
                crossCheckBarcodes();
                currentWorkflowList = getCurrentWorkflows();
                // Dispatch tests suffixes in order, so any option ending in pre, block or post
                // selects that handler. Only an option ending in default reaches onDefaultEvent,
                // and anything else stops the run.
                if(runOption.endsWith("pre")) {
                   logger.info("processing runlevel option  pre");
                   onPreEvent();
                }else if(runOption.endsWith("block")) {
                   logger.info("processing runlevel option  block");
                   onBlockEvent();
                }else if (runOption.endsWith("post")) {
                   logger.info("processing runlevel option  post");
                   onPostEvent();
                }else{
                   if(!runOption.endsWith("default")) {
                       throw new RuntimeException("ERROR  :  Unknown run option specified -o " + runOption + " .. exiting (1)...");
                   }
                   logger.info("processing runlevel option  default");
                   onDefaultEvent();
                }
                exitCode = 0;
            }catch(RuntimeException r) {
                logger.info("Runtime Exception ... ", r);
                ClientUtils.progressReport( 0, 0, "ERROR", "Run time Exception found", 0);
                exitCode = 1;
            }catch(Exception e) {
                logger.info("EXCEPTION...", e);
                ClientUtils.progressReport( 0, 0, "ERROR", "Exceptions found", 0);
                exitCode = 1;
            }
        }finally {
            // Closes the pre-stage block if setup failed before the earlier call; otherwise it
            // does nothing.
            windUpStatusBlockForPre();
            summarize();
            uploadClientLogs();
            // ChannelManager exists only if setup got that far. It is told there is no more work
            // and is waited for before exit.
            if(cm != null) {
                cm.setNoMoreWork(true);
                cm.waitForThisToDie();
            }
            if(blockStatusBW != null) {
                try { 
                    blockStatusBW.close();
                } catch(IOException x) {
                    logger.info("ERROR  :  unable to finish block status ",x);
                }
            }
        }
        logger.info("=================================================================================================================================================================");
        System.exit(exitCode);
    }

    /**
     * Reports this level's final sample outcome. On PGM runs and Proton post it writes the HTML
     * status block, sends the result email and closes the upload session. At every level it
     * records invalid samples and the Completed status in StatusReporter and builds
     * validatedSamplesList. It reads the maps filled during setup and upload and may run after a
     * failure at any point.
     */
    private static void summarize()
    {
        // Text flag handed to StatusReporter. Any reported invalid sample, or the lack of valid
        // samples, turns it to "true".
        String runLevelErrorFlag = "false";
        BufferedWriter blockStatusBWForPostOperation = null; 
                
        // Append mode keeps the pre-stage content already in summary.html. A failed open leaves
        // the writer null, and every write below then does nothing.
        if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
            //recreate a new block status instance for writing the summary
            try 
            {       
                // write the status block html
                blockStatusBWForPostOperation = new BufferedWriter(new FileWriter(new File(commonScratchWriteDir,statusBlockSummaryHtmlFileName), true));
            } catch(IOException x) { 
                logger.info("WARNING  :  Unable to update the uploader status on the Torrent Suite analysis report page" + x.getMessage());               
            } 
            
            if(!forBlockStatus.toString().isEmpty()) {
            	writeStatusBlockHtmlEntry(blockStatusBWForPostOperation, forBlockStatus.toString());
				forBlockStatus.delete(0, forBlockStatus.length());
            }
        }
        
        // When everything is invalid, every planned bam sample gets the shared reason chained
        // after any earlier one, and VCF samples that had already completed get it too.
        if(flag_allSamplesAreInvalid) {
            String reason = allSamplesInvalidReason;
            for(String k : barcodeSampleRefinedMap.keySet()) {
            		String reason2 = reason;
            		
            		if(inValidatedSamplesMap.containsKey(barcodeSampleRefinedMap.get(k)))
            			reason2 = inValidatedSamplesMap.get(barcodeSampleRefinedMap.get(k)) + " && " + reason2;
            		
                    inValidatedSamplesMap.put(barcodeSampleRefinedMap.get(k), reason2);
            }
            
            for(String p : validatedVCFSamplesList) {
            		String reason2 = reason;
            		            		
                    if(inValidatedVCFSamplesMap.containsKey(p)) 
                    		reason2 = inValidatedVCFSamplesMap.get(p) + " && " + reason2;
                    
                    inValidatedVCFSamplesMap.put(p, reason2);
            }
            
            runLevelErrorFlag = "true";
        }
        
        // loop over samples in which bam file should be uploaded determine the invalid bam file and valid bam file
        logger.info("");
        logger.info("");
        if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
            writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ,"  \n   ");
        }
        
        // Invalid bam samples are handed to StatusReporter at every level, not only on PGM runs or
        // at post, whenever bam upload is on.
        if(uploadBam && !inValidatedSamplesMap.isEmpty()) {
            for(String k : inValidatedSamplesMap.keySet()) {
                logger.info("     Invalid Samples      " + k + "    " + inValidatedSamplesMap.get(k));
                if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
                    writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ,"     Invalid Samples      " + k + "    " + inValidatedSamplesMap.get(k));
                }
                statusReporter.addInvalidSampleToTheList(k,inValidatedSamplesMap.get(k));
                
                runLevelErrorFlag = "true";
            }
        }
        
        // loop over samples in which vcf file should be uploaded determine the invalid vcf file and valid vcf file
        if(uploadVcf && !inValidatedVCFSamplesMap.isEmpty()) {
            // VCF outcomes are reported only on PGM runs and Proton post.
            if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
                for(String k : inValidatedVCFSamplesMap.keySet()) {
                    logger.info(" Invalid VCF Samples      " + k + "    " +  inValidatedVCFSamplesMap.get(k));
                    writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ," Invalid VCF Samples      " + k);
                    
                    runLevelErrorFlag = "true";
                }
            }
        }
        
        if(!inValidatedSamplesMap.isEmpty() || !inValidatedVCFSamplesMap.isEmpty()) {
            logger.info("");
            logger.info("");
            if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
                writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ,"\n\n");
            }
        }
        
        
        // A planned sample is valid when it has no invalid entry and is not ignored. Planned S1_v1
        // and S2_v1 with S2_v1 invalid leave [S1_v1].
        for(String k : barcodeSampleRefinedMap.keySet()) {
            if(!inValidatedSamplesMap.containsKey(barcodeSampleRefinedMap.get(k))) {
                if(!ignoredBamSamplesList.contains(barcodeSampleRefinedMap.get(k))) {
                    validatedSamplesList.add(barcodeSampleRefinedMap.get(k));
                }
            }
        }
        
        if(uploadBam && !validatedSamplesList.isEmpty()) {
            for(String k : validatedSamplesList) {
                logger.info("     Valid Samples        " + k);
                if (isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
                    writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ,"     Valid Samples        " + k);
                }
            }
        }
        
        if(uploadVcf && !validatedVCFSamplesList.isEmpty()) {
            if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
                for(String k : validatedVCFSamplesList) {
                    logger.info(" Valid VCF Samples        " + k);
                    writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ," Valid VCF Samples        " + k);
                }
            }
        }
        
        // With bam upload on and nothing valid, the message is written and logged. It counts as a
        // run-level error only when ignoredBamSamplesList is empty.
        if(uploadBam && validatedSamplesList.isEmpty()) {
            logger.info("");
            if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
                writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ,"\n");
            }
            writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ,"     No Valid BAM Samples defined !!!");
            logger.info("     No Valid BAM Samples defined !!!");
            if(ignoredBamSamplesList.isEmpty()) {
                runLevelErrorFlag = "true";
            }
            
        }
        
        if(uploadVcf && validatedVCFSamplesList.isEmpty()) {
            if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
                logger.info("");
                writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ,"\n");
                
                writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ,"     No Valid VCF Samples defined !!!");
                logger.info(" No Valid VCF Samples defined !!!");
                
                runLevelErrorFlag = "true";
            }
        }
        
        logger.info("");
        logger.info("");
        if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
            writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ,"\n\n");
        }
       
        //write the completed status onto consolidated status page
        try 
        {            
            // Completed replaces the Running status written by main and carries the error flag.
            if(statusReporter != null) {
                statusReporter.putRunLevelStatus("Completed", runLevelErrorFlag, "",null);
                
                // call method to convert to json and write to a file
                statusReporter.newWriteJson();
                statusReporter.writeStatusHtml();
            }
        } catch(IOException x) { 
            logger.info("WARNING  :  Unable to update the consolidated status page",x);
        } 
            
            
        //write details to the block status html
        if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
            // The CSV writers return 0 on success, and only then is a link added to the block.
            int sampleStatusCSVWriteStatus = statusReporter.writeSampleStatusCSVForUploadedAndDefined();
                
            if(sampleStatusCSVWriteStatus==0) {
                // write text after successfully writing the csv for valid and invalid samples
                writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ,"Please click <a href=" + statusReporter.getSamplesUploadedAndDdefinedFileName() + ">here</a> for csv list of samples that are uploaded and defined.<br>\n");
            }
                
            sampleStatusCSVWriteStatus = statusReporter.writeSampleStatusCSVForUploadedButNotDefined();
            if(sampleStatusCSVWriteStatus==0) {
                writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ,"Please click <a href=" + statusReporter.getSamplesUploadedButNotDdefinedFileName() + ">here</a> for csv list of samples that are uploaded but not defined.<br>\n");
            }
            
            //write the placeholder for a href zip download
            writeStatusBlockHtmlEntry(blockStatusBWForPostOperation,"\n<!--PLACEHOLDER__FORZIPDOWNLOAD-->\n<br><br>\n");
             
            writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ,"IonReporterUploader finished.");
            
            // close the block status html file
            if(blockStatusBWForPostOperation != null) {
                try{
                    blockStatusBWForPostOperation.close();
                }catch(IOException x) {
                    logger.info("ERROR  :  unable to finish block status ", x);
                }
            }
        }
            
        // Email the results and invalid samples
        if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
            // Populate the sampleNameWorkflowNameMap
            populateSampleNameWorkflowNameMap();
                
            ArrayList<String> bamAndVcfSamplesValid = new ArrayList<String>();
            ArrayList<String>bamAndVcfSamplesInValid = new ArrayList<String>();
            HashMap<String,String> tempSampleVsWorkflowMaps = new HashMap<String,String>();
                
            if(uploadBam) {
                for (String p : validatedSamplesList) {
                    bamAndVcfSamplesValid.add(p);
                }
                for( String q : inValidatedSamplesMap.keySet()) {
                    bamAndVcfSamplesInValid.add(q);
                }                   
                // The workflow map goes to the emails only when bam upload is on; otherwise an
                // empty map is sent.
                tempSampleVsWorkflowMaps = sampleNameWorkflowNameMapForEmail;
            }
            
            if(uploadVcf) {
                for(String r : validatedVCFSamplesList) {
                    bamAndVcfSamplesValid.add(r); 
                }
                for( String s : inValidatedVCFSamplesMap.keySet()) {
                    bamAndVcfSamplesInValid.add(s); 
                }
            }
            
            // Send Email 
        	
				//Determine the subject
				String subjectString = "Upload Failed : Ion Reporter Uploader Notification";
				// The subject comes from the combined bam and VCF lists. Valid samples with no
				// invalid ones give Successful, both lists non-empty gives Partially Successful,
				// and no valid samples gives Failed; 3 valid and 1 invalid is partial.
				if (!bamAndVcfSamplesValid.isEmpty() && bamAndVcfSamplesInValid.isEmpty()) {
					subjectString = "Upload Successful : Ion Reporter Uploader Notification";
				}
				else if (!bamAndVcfSamplesValid.isEmpty() && !bamAndVcfSamplesInValid.isEmpty()) {
					subjectString = "Upload Partially Successful : Ion Reporter Uploader Notification";
				}
				else { // all samples are invalid
					subjectString = "Upload Failed : Ion Reporter Uploader Notification";
				}
                
                // No email is sent when the uploader never became ready.
                if(flag_uploaderReady) {
	                // Send the email
                	ResponseStatus responseStatus = new ResponseStatus(); //To use in email method
	                // The success mail gets only the combined valid list. The failure mail
	                // receives the bam and VCF valid and invalid sets separately.
	                if(bamAndVcfSamplesInValid.isEmpty() && !bamAndVcfSamplesValid.isEmpty()) {
	                    ClientUtils.emailOnSuccessfulCompletion(
	                									 subjectString,
	                									 instrumentName, runName, 
	                									 sampleUploadPath,
	                									 bamAndVcfSamplesValid,
	                									 tempSampleVsWorkflowMaps,
	                									 responseStatus
	                									 );
	                } else {
	                	ClientUtils.emailOnFailedCompletion(
	                			                     subjectString,
	                			                     instrumentName, runName,
	                			                     sampleUploadPath, 
	                			                     validatedSamplesList, 
	                			                     inValidatedSamplesMap.keySet(), 
	                			                     validatedVCFSamplesList, 
	                			                     inValidatedVCFSamplesMap.keySet(), 
	                			                     tempSampleVsWorkflowMaps,
	                			                     responseStatus
	                			                     );
	                }
                }
				
                // update the upload session status if a session id exists and the IR version is at least 1.6
                if(!(uploadSessionTrackID.isEmpty()) && (IRVersionFormattedDouble >= 1.6)) {
					WSStubConnections wsconn = WSStubConnections.getInstance();
					// The session goes to Completed when no bam sample is invalid and to Failed
					// otherwise; VCF failures do not change it.
					if(inValidatedSamplesMap.isEmpty()) {					
						if(!wsconn.uploadSessionUpdate(uploadSessionTrackID, "Completed")) {
							logger.info("WARNING  :  unable to track upload session status : Completed");
						}						
					} else {
						if(!wsconn.uploadSessionUpdate(uploadSessionTrackID, "Failed")) {
							logger.info("WARNING  :  unable to track upload session status : Failed");
						}
					}
				}
        }
    }  
      
    
    /**
     * Wraps the server's workflow list in {"userWorkflows": ...} so one map parse covers it. A
     * server error inserts [] and a parse error gives an empty map, so both kinds of error are
     * absorbed here.
     */
    private static HashMap<String,Object> getCurrentWorkflows() {
        // build a json String
        String wflowJsonString = "{\"userWorkflows\":";
        
        // initialize the web service stubs
        WSStubConnections wsconn = WSStubConnections.getInstance();
        
        // Get the workflow list
        try {
            wflowJsonString += wsconn.getWorkflowListAndApplicationType(new ResponseStatus());
        } catch (Exception x) {
            wflowJsonString += "[]";
        }
        wflowJsonString += "}";
        
        HashMap<String,Object> r;
        
        try {
            r = (HashMap<String,Object>)jsonMapper.readValue(wflowJsonString, HashMap.class);
        } catch (Exception e) {
            r = new HashMap<String,Object>();
        }
        
        return r;
    }

    // checks whether the given workflow is among the workflows available to the user
    private static boolean userEligibleToLaunchWorkflow(String givenWorkflow) throws Exception {
        // Fetches a fresh list from the server on each call rather than using currentWorkflowList.
        // A match needs the Workflow value to equal the given name exactly, and the first match
        // ends the search.
        boolean b = false;
        
        // Get the list of workflows available to the user
        HashMap<String,Object> wsHash = getCurrentWorkflows();
        
        // get the field containing the user job list
        ArrayList<HashMap<String,Object>> arr;        
        try {
            arr = (ArrayList<HashMap<String,Object>>)wsHash.get("userWorkflows");
        } catch(Exception e) {
            throw new RuntimeException("Unable to extract current list of workflows available to the user.");
        }
        
        // loop over available list
        for(HashMap<String,Object> h : arr) {
            // compare to the given workflow
            if(h.get("Workflow").equals(givenWorkflow)) {
                b = true;
                break;
            }
        }
        
        return b;
    }
    
    private static void invalidateWorkflow(String workflow, String reason) {
        // there are more than 1 samples that might be linked to the invalid workflow
        String newReason = reason;
        
        // Reasons accumulate joined by ". ", and a reason already contained in the stored text is
        // skipped. "no license" then "quota" gives "no license. quota", and a repeated "quota"
        // changes nothing.
        if(invalidatedWorkflows.containsKey(workflow)) {
            String prevReason = invalidatedWorkflows.get(workflow);
            // update reason only if the reason is new, otherwise skip
            if(!prevReason.contains(reason)) {
                newReason = prevReason + ". " + reason;
                invalidatedWorkflows.put(workflow,newReason);
            } 
        } else {
            invalidatedWorkflows.put(workflow,reason);
        }
    }
     
    /**
     * Marks samples whose planned barcode is missing from the basecaller datasets. It is skipped
     * at Proton pre, and it runs after populateBarcodeSampleRefinedMap because it names samples
     * through the barcode maps.
     */
    private static void crossCheckBarcodes() {
    	if(isAProtonRun) {
    		if(runLevel.equals("pre")) {
    			return;
    		}
    	}
    	
        String  userGivenBarcode;
        ArrayList<Map<String, Object>> datasetsList = new ArrayList<Map<String, Object>>();
        
    	// get full path to the basecaller json file
    	try {
    		getBaseCallerMap((String)runinfoJsonMap.get("basecaller_dir"),datasetsList);
    	} catch(Exception x) {
            flag_allSamplesAreInvalid = true;
            allSamplesInvalidReason = "BaseCaller Error";
            throw new RuntimeException("ERROR  :  BaseCaller Files Reading Error on Torrent Suite Analysis", x);
    	}
    	
        // verify whether barcodelist given by user is valid
        // match every barcode id mentioned by user with the barcodes in datasets information from basecaller json
        for(Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {    		
            // Inputs without a barcode, such as unbarcoded or generated ones, are not checked.
            userGivenBarcode = (String) userInputJsonMap.get("barcodeId");
            // sanity check
            if((userGivenBarcode == null) || userGivenBarcode.isEmpty()) {
                continue;
            }
            
            String datasetBarcode;
            String[] datasetNameFields;
            boolean foundUserBarcodeInBaseCallerDataSetsBarcodes = false;
            for(Map<String, Object> dataset : datasetsList) {                
                // A dataset barcode is the trimmed second "/" field of dataset_name, and names
                // without that field are passed over. Filtered datasets still count as present.
                datasetNameFields = ((String)dataset.get("dataset_name")).split("/");
                // the barcode is the second path element of the dataset name
                
                // sanity check
                if(datasetNameFields.length <= 1) {
                    continue;
                }
                
                // get the barcode
                datasetBarcode = datasetNameFields[1];
                
                // sanity check
                if(datasetBarcode == null || datasetBarcode.isEmpty()) {
                    continue;
                }
                
                datasetBarcode = datasetBarcode.trim();
                
                // compare
                if(userGivenBarcode.equals(datasetBarcode)) {
                    foundUserBarcodeInBaseCallerDataSetsBarcodes = true;
                    break;
                }
            }
            
            // take the action after validating the barcodes - step 1: log the info 
            if(!foundUserBarcodeInBaseCallerDataSetsBarcodes) {
            	// A barcode with no dataset invalidates the bam and the VCF sample mapped to it,
            	// each only when that file type is being uploaded, with a reason such as "bc09 not
            	// in basecaller dataset".
            	if(uploadBam) {
            		// no such barcode is found, hence mark the corresponding sample as invalid and move on to next barcode in the user input. 
                    String sampleNameRefined = barcodeSampleRefinedMap.get(userGivenBarcode);
                    logger.info("WARNING  :  No such barcode found in basecaller datasets : " + userGivenBarcode + " for sample " + sampleNameRefined);
                    
                    String reason = userGivenBarcode + " not in basecaller dataset";
                    
                    if(inValidatedSamplesMap.containsKey(sampleNameRefined)) {
                        reason = inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                    }
                    
                    inValidatedSamplesMap.put(sampleNameRefined, reason);                    
                    logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
            	}
            	
            	if(uploadVcf){
            		String sampleNameRefined = barcodeVcfSampleRefinedMap.get(userGivenBarcode);
                    logger.info("WARNING  :  No such barcode found in basecaller datasets : " + userGivenBarcode + " for sample " + sampleNameRefined);
                    
                    String reason = userGivenBarcode + " not in basecaller dataset";
                    
                    if(inValidatedVCFSamplesMap.containsKey(sampleNameRefined)) {
                        reason = inValidatedVCFSamplesMap.get(sampleNameRefined) + " && " + reason;
                    }
                    
                    inValidatedVCFSamplesMap.put(sampleNameRefined, reason);                    
                    logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
            	}
            }
            
        }
    }  
    
    /**
     * Uploads startplugin.json, drmaa_stdout.txt and log.txt from resultsDir into a per-level
     * folder, off S3, and waits for them. It does nothing until the sanity upload has succeeded.
     */
    private static void uploadClientLogs() {
		if(!flag_uploaderReady) {
			return;
		}		
        String dstLogsUploadFolder = "clientLogs";
        
        // The folder is "clientLogs_pgm", or for Proton "clientLogs_proton_" plus the level and
        // any block, such as "clientLogs_proton_block_X1", so the levels do not overwrite each
        // other.
        if(isAPGMRun) {
            dstLogsUploadFolder += "_pgm";
        }else if(isAProtonRun) {
            dstLogsUploadFolder += "_proton_" + runLevel;
            if(!blockId.isEmpty()) {
                dstLogsUploadFolder += "_" + blockId;
            }
        }
        
        File startPluignJsonFile = new File(resultsDir, "startplugin.json");
        File drmaaStdOutFile = new File(resultsDir,"drmaa_stdout.txt");
        File srcLogFile = new File(resultsDir,"log.txt");

        try {
			uploadAFile(dstLogsUploadFolder,startPluignJsonFile.getName(),startPluignJsonFile.getAbsolutePath(),false);    		
			uploadAFile(dstLogsUploadFolder,drmaaStdOutFile.getName(),drmaaStdOutFile.getAbsolutePath(),false);    		
			uploadAFile(dstLogsUploadFolder,srcLogFile.getName(),srcLogFile.getAbsolutePath(),false);
			// Also waits for any upload still tracked from earlier steps.
			waitForAllFileUploadsToComplete();
        }catch(IOException o) {
			logger.info("WARNING  :  unable to upload the client log files");
        }
    }
    
    private static void populateSampleNameWorkflowNameMap() {
        // Each valid bam sample maps to "None"; summarize calls this just before building the
        // emails.
        for(String s : validatedSamplesList) {
            sampleNameWorkflowNameMapForEmail.put(s, "None");
        }
    }
    
    /**
     * Spaces are changed to &nbsp; so the layout keeps its spacing. "<a&nbsp;" is then put back so
     * that link tags still work, and each newline gets a <br>. Null or empty text writes nothing,
     * and so does a null writer.
     */
    private static void writeStatusBlockHtmlEntry(BufferedWriter bw, String info) {
        if(info == null || info.isEmpty()) {
            return;
        }
        
        // A trailing newline is added when missing, so every entry ends with <br>: "a b" becomes
        // "a&nbsp;b<br>" followed by a newline.
        if(!info.endsWith("\n")) {
            info += "\n";
        } 
        
        // preserve whitespaces
        info = info.replaceAll(" ", "&nbsp;");
        info = info.replaceAll("<a&nbsp;", "<a ");
        
        // replace new line with html <br> tag
        info = info.replaceAll("\n", "<br>\n");
        
        try {
            if(bw != null)
                bw.write(info);            
        } catch (IOException e) {
            logger.info("WARNING  :  Unable to update plugin status block " + e.getMessage());
        }
    }
    
    private static void windUpStatusBlockForPre() {    
        // Only the first level writes the pre-stage text. Nulling the writer after closing it
        // makes repeat calls do nothing.
        if(isAPGMRun || (isAProtonRun && runLevel.equals("pre"))) {
            // close the block status html file
            if(blockStatusBW != null) {
                writeStatusBlockHtmlEntry(blockStatusBW,forBlockStatusPre.toString());
                
                try     
                {
                    blockStatusBW.close();
                    blockStatusBW = null;
                }
                catch(IOException x)   
                {
                    logger.info("ERROR  :  Unable to finish writing block status ", x);
                }
            }
        }      
    }
    
    /**
     * Both runplugin values are required and must be non-empty. composite sets isAProtonRun and
     * wholeChip sets isAPGMRun, ignoring case; any other type sets neither flag.
     */
    private static void resolvePgmOrProtonRun() {
        // Resolve pgm or proton based run
        try {
            runType = runpluginJsonMap.get("run_type").toString();
        } catch (Exception e) {
            throw new RuntimeException("ERROR  :  Unable to determine the run_type from start plugin.json  [runplugin][run_type] ... exit(1)...",e);    
        }
        
        try {
            runLevel = runpluginJsonMap.get("runlevel").toString();
        } catch (Exception e) {
            throw new RuntimeException("ERROR  :  Unable to determine the runlevel from start plugin.json  [runplugin][runlevel] ... exit(1)...",e);
        }
        
        if(runType.isEmpty()) {
            throw new RuntimeException("ERROR  :  Unable to determine the run_type from start plugin.json  [runplugin][run_type] ... exit(1)...");    
        }
               
        if(runLevel.isEmpty()) {
            throw new RuntimeException("ERROR  :  Unable to determine the runlevel from start plugin.json  [runplugin][runlevel] ... exit(1)...");    
        }
        
        if(runType.equalsIgnoreCase("composite")) {
            isAProtonRun = true;
        } 
        
        if(runType.equalsIgnoreCase("wholeChip")) {
            isAPGMRun = true;
        }        
    }
    
    // VALIDATE CONFIGURATION
    private static void validateConfiguration() throws ConfigException, Exception
    {
        // Used only by quick mode. It copies each non-empty setting onto the singleton and probes
        // the server URL, turning a 404 answer into ConfigException. A non-numeric port throws
        // NumberFormatException, and a port of 0 is not set.
        try {
            // Initiates stubs to validate the user config inputs
            WSStubConnections wsconn = WSStubConnections.getInstance();
                           
            //Use the user name and password to create stub objects. 
            if(userName != null && !(userName.isEmpty()))
                wsconn.setUserName(userName);
            if(password != null && !(password.isEmpty()))
                wsconn.setPassword(password); 
            if(protocol != null && !(protocol.isEmpty()))
                wsconn.setProtocol(protocol);
            if(serverAddress != null && !(serverAddress.isEmpty()))
                wsconn.setServerAddress(serverAddress);
            if(authToken != null && !(authToken.isEmpty()))
                wsconn.setAuthToken(authToken);
            wsconn.setVersionVar(IRVersionFormattedForApi);
            int portInt = 0;
            if(port != null && !(port.isEmpty()))
            {
                portInt = Integer.parseInt(port);
                if(portInt != 0)
                    wsconn.setPortInt(portInt);    
            }
            
            //get server url
            String serverUrl = getServerUrl();
            //try to access a page
            String err = wsconn.validateJerseyConnection(serverUrl);
            if(err.equals("404"))
                throw new ConfigException(ConfigException.ExceptionCode.PAGE_NOT_FOUND_EXCEPTION_ERROR_CODE);
            
        } catch(ConfigException e) {
            throw e;
        }
        catch(Exception e)
        {
            throw e;
        }        
    }

    private static String getServerUrl() {
        return protocol + "://" + serverAddress + ":" + port + "/grws_1_2/";
    }


    /**
     * Builds the same URL as getServerUrl through GRWSVersion and opens the singleton's
     * connection. Callers treat a result of 1 as failure. The token is set even when it is still
     * the literal "null" default.
     */
    private static int basicConnectionOpen(UserDetailsJson userDetailsJson) {

        String serverUrl = protocol + "://" + serverAddress + ":" + port + "/grws" + GRWSVersion + "/";
        WSStubConnections wsconn = WSStubConnections.getInstance();
        wsconn.setProtocol(protocol);
        wsconn.setServerURL(serverUrl);
        if (serverAddress != null && !serverAddress.isEmpty())
            wsconn.setServerAddress(serverAddress);
        wsconn.setAuthToken(authToken);
        wsconn.setVersionVar(IRVersionFormattedForApi);
        return wsconn.openConnection(new ResponseStatus(), userDetailsJson);
    }


    /**
     * Reads command-line values only. The full path reads -t, -x, -p, -a and -v again after
     * loading pluginconfig, falling back to pluginconfig where an option is absent.
     */
    private static void basicOptionChecks(CommandLine cl) {

        if (cl.hasOption ("t"))
            authToken = cl.getOptionValue ("t");
        if (cl.hasOption ("u"))
            userName = cl.getOptionValue ("u");
        if (cl.hasOption ("w"))
            base64CodedPassword =  cl.getOptionValue ("w") ;
        if (cl.hasOption ("p"))
            protocol =  cl.getOptionValue ("p") ;
        if (cl.hasOption ("a"))
            serverAddress =  cl.getOptionValue ("a") ;
        if (cl.hasOption ("x"))
            port =  cl.getOptionValue ("x") ;
        if (cl.hasOption ("v")) {
            // "-v" sets IRVersion and the API version the connection sends; the display and
            // numeric version fields keep their defaults.
            IRVersion = IRVersionFormattedForApi = ClientUtils.getIRVersionFormattedForApi(cl.getOptionValue ("v")) ;
        }
        if (cl.hasOption ("o")) {
            runOption =  cl.getOptionValue ("o") ;
        }

        Base64 codec = new Base64();
        // -w carries the password in Base64, and the decoded bytes become a String in the platform
        // charset.
        password = new String(codec.decode(base64CodedPassword));

    }


    /**
     * Maps strings such as "IR16" to "16"; any value not listed falls back to "12".
     */
    private static String correctTheIRVersion(String ver) {
        if (ver.equals("IR10")) return "10";
        else if (ver.equals("IR12")) return "12";
        else if (ver.equals("IR14")) return "14";
        else if (ver.equals("IR16")) return "16";
        else if (ver.equals("IR40")) return "40";
        else return "12";
    }

    /**
     * The pdf goes first because the VCF and bam metadata read uploadedPdfReport to fill in the
     * report path. The coverage and QC steps wait for the pdf and stats uploads still pending. Bam
     * samples are then defined one per distinct name.
     */
    private static void onPostEvent()  throws FileNotFoundException, Exception {

        //  upload the pdf report, the stats and QC files, then the vcf and bam files

        uploadPdfFile();
        uploadTFStats();
        uploadCoverageAnalysisPluginStats("coverageAnalysis");
        uploadCoverageAnalysisPluginStats("molecularCoverageAnalysis");
        uploadQCFiles();
        doUploadVcfFiles();
        doUploadBamFiles();

        // Each distinct sample name is processed once, even when several inputs share it.
        if (uploadBam) {
            //   only define the bam samples, vcf samples are defined individually right after their files are uploaded

            HashMap<String, String> validSamplesMapFromReporter      =   statusReporter.getValidSamplesAndRPaths() ;
            // Holds sample name to readset paths. When it is empty, the loops below define
            // nothing.
            if (validSamplesMapFromReporter.isEmpty()) {
                logger.info("onPostEvent()     No valid list of bam samples found for sample definition");
            }

            Set<String> sampleNameSet = new HashSet<String>();
            Set<String> setIdSet = new HashSet<String>();

            for (Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps ) {	// read the userInputInfo from the plugins json

                String sampleName = (String)userInputJsonMap.get("sample");
                if (sampleNameSet.contains(sampleName))
                    continue;
                else
                    sampleNameSet.add(sampleName);

                processPostEventSingleSample("bam", userInputJsonMap, setIdSet, validSamplesMapFromReporter);

            }


            sampleNameSet.clear();
            for (Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps ) {	// read the userInputInfo from the plugins json

                String sampleName = (String)userInputJsonMap.get("sample");
                if (sampleNameSet.contains(sampleName))
                    continue;
                else
                    sampleNameSet.add(sampleName);

                processPostEventSingleSampleAnalysis("bam", userInputJsonMap, setIdSet, validSamplesMapFromReporter);

            }

        }

        ClientUtils.progressReport(0, 100, "Completed", "",0L); // make sure you can send 100% then


    }


    //  Defines a single bam sample from its uploaded readsets once all file uploads are done

    private static void processPostEventSingleSample(String sampleType, Map<String ,Object> userInputJsonMap, Set<String> setIdSet, HashMap<String, String> validSamplesMapFromReporter) throws Exception {

        // The .done marker, preceded by .upload.error for invalid samples, is sent before
        // definition. Every pending upload is then awaited, so the marker and earlier files are
        // complete.
        doUploadSampleUploadDoneFile(sampleType, userInputJsonMap);

        //  ensure all file uploads are really complete before proceeding
        waitForAllFileUploadsToComplete();

        //   make sure you are using only valid samples in the define sample
        WSStubConnections wsconn =    WSStubConnections.getInstance();

        // Below IR 4.0 samples were defined during upload, so only the bulk upload status is
        // updated. From 4.0 the sample is defined now from the reporter's readset paths.
        if ( IRVersionFormattedDouble < 4.0 ) {
            wsconn.updateSampleStatus("BULK_UPLOAD_COMPLETE", (String)userInputJsonMap.get("sample"));
        }
        else {
            for (String sampleName : validSamplesMapFromReporter.keySet()) {

                if (! sampleName.equals(userInputJsonMap.get("sample")))
                    continue;

                if ( inValidatedSamplesMap.containsKey(sampleName ) )
                    continue;

                String rPaths = validSamplesMapFromReporter.get(sampleName);

                if (rPaths != null && ! rPaths.isEmpty() ) {

                    // sampleUploadPath "/up/T1/v3" and sample "S1_v2" give
                    // "/up/T1/v3/S1_v2/s.S1_v2.metadata.properties", the file
                    // uploadSampleMetaDataFile wrote.
                    String sMetaDataFilePath    =   sampleUploadPath+File.separator+sampleName+File.separator+"s."+sampleName+".metadata.properties";  //  define_root/data_root/combo_folder/sample_folder/sample_meta_data_file

                    String gender       =   (String)userInputJsonMap.get("Gender");
                    if (gender == null || gender.isEmpty()) gender = "Unknown";
                    statusReporter.setDstSampleStatus(sampleName, "Gender", gender);

                    boolean importSuccess   =   false;
                    try {
                        statusReporter.setDstSampleStatus(sampleName, "fileType", "bam");
                        logger.info( " defining sample " + sampleName);
                        // importSample gets the sample metadata path and the comma-joined readset
                        // paths. Defined is recorded right after the call returns, and a false
                        // return overwrites it with NotDefined below.
                        importSuccess   =   wsconn.importSample(sampleName, sMetaDataFilePath, rPaths, false);
                        statusReporter.setDstSampleStatus(sampleName, "definitionStatus", "Defined");
                    }
                    catch (Exception e) {
                        importSuccess   =   false;
                        logger.info( "   unable to define sample " + sampleName  +"  " ,e);
                    }

                    if (!importSuccess)  {
                        String reason   =   "unable to define sample " + sampleName;
                        if (inValidatedSamplesMap.containsKey(sampleName) )  reason = inValidatedSamplesMap.get(sampleName)+ " && "  + reason;
                        // unable to define sample due to unknown reasons
                        statusReporter.setDstSampleStatus( sampleName, "definitionStatus", "NotDefined");
                        statusReporter.setDstSampleStatus( sampleName, "reason", reason);
                        inValidatedSamplesMap.put(sampleName, reason);
                        logger.info("WARNING  :  Skipping all further activity on sample " +  sampleName);
                    }

                    // With S3 in use, deleteFilesFromFolder clears the bam data from the sample
                    // folder after definition; names starting with VCF_ are left.
                    if (s3UploadRequired) {
                        String sampleFolder =   sampleUploadPath+File.separator+sampleName;
                        String type         =   "bam";
                        if (sampleName.startsWith("VCF_") == false) { //  only for bam
                            if (! wsconn.deleteFilesFromFolder(sampleFolder, type)) logger.info("ERROR  :  unable to delete IR's local copy after further uploads to S3  for sample \"" + sampleName + "\"      " + sampleFolder);
                        }
                    }

                }

            }
        }
    }





    //  Placeholder: no analysis is started for a sample here

    private static void processPostEventSingleSampleAnalysis(String sampleType, Map<String ,Object> userInputJsonMap, Set<String> setIdSet, HashMap<String, String> validSamplesMapFromReporter) throws Exception {

        WSStubConnections.getInstance();


    }



    //  Uploads and defines the vcf sample of one userInputInfo entry.
    //  Returns 0 on success, 1 on failure and 2 when the vcf upload is skipped.
    private static int doUploadSingleSampleVcfFiles( Map<String, Object> userInputJsonMap) throws FileNotFoundException, IOException, RuntimeException {

        // Skipped when VCF upload is off or when the input's NucleotideType is exactly RNA.
        if (uploadVcf == false) return 2;

        // skip RNA samples
        if ( userInputJsonMap.containsKey("NucleotideType") )  {
            String nType = (String)userInputJsonMap.get("NucleotideType");
            if ( nType != null && !nType.isEmpty() && "RNA".equals(nType) ) {
                return 2;
            }
        }

        // In VCF-only mode a missing upload path stops the whole run; in mixed mode only this
        // sample fails.
        boolean uploadVcfOnly = false;
        if (uploadVcf == true && uploadBam == false) {
            uploadVcfOnly = true;
        }


        //  get the upload folder path from the server

        WSStubConnections wsconn                            =    WSStubConnections.getInstance();

        String organizationLevelUploadPath                  =   null;
        try {
            organizationLevelUploadPath                        =   wsconn.getUploadPath(new ResponseStatus());
        }
        catch (Exception x) {
            logger.info("");
            logger.info("ERROR  :  Unable to extract upload destination path for VCF file uploads. No VCF files could be uploaded. ");
            logger.info("");

            if (uploadVcfOnly)
                throw new RuntimeException(x);
            else
                return 1;
        }


        String dataRootSubFolder    =   pluginExecTimeStamp;
        // The shared sampleUploadPath is rebuilt from a fresh server answer, replacing the value
        // set in main.
        sampleUploadPath                            =   organizationLevelUploadPath + File.separator + dataRootSubFolder + File.separator + pluginSubmissionCount ;
        logger.info( "sample upload destination path is " + sampleUploadPath);

        //   discover the pdf file for use in this run
        //   discover this before the readset upload because the r file needs this pdf path
        String dstPdfReportFilepath     =   sampleUploadPath + File.separator + "report.pdf";  // assumes the pdf report keeps its default name
        // The report path stays empty unless uploadPdfFile ran first.
        if (uploadedPdfReport == false) dstPdfReportFilepath = "";
        userInputJsonMap.put("report.pdf.dst.path",dstPdfReportFilepath);
        String sampleNameRefined = (String)userInputJsonMap.get("vcfSample");
        if(sampleNameRefined == null) return 1; //version lookup failed earlier, already marked invalid
        sampleNameRefined = sampleNameRefined.replace(' ', '_');

        String individualBarcodeId                              =    (String)userInputJsonMap.get("barcodeId");

        String analysisPluginOutDir                             =   runinfoJsonMap.get("analysis_dir")+File.separator+pluginOutputFolder; // "/results_dir/plugin_out";

        // Locates the variantCaller result folder under analysis_dir's plugin folder through
        // dependsJsonMap. Null means no variant calling result was found.
        String localVcfFilePath                                 =   PluginUtils.getIncrementalPluginResultsDir(dependsJsonMap,analysisPluginOutDir,"variantCaller");
        if (localVcfFilePath == null) {
            logger.info("doUploadSingleSampleVcfFiles : No variant calling could be found.");
            return 1;
        }

        // Checking if the variantCaller results directory is present or not
        File localVcfFilePathFile							    =	new File(localVcfFilePath);

        // A missing folder fails at once in mixed mode. In VCF-only mode it falls through to the
        // file check below, which records an invalid reason.
        if( !localVcfFilePathFile.isDirectory() && !uploadVcfOnly)
        {
            logger.info("doUploadSingleSampleVcfFiles : No variant calling could be found.");
            return 1;
        }


        // Barcoded samples read from a per-barcode subfolder, such as
        // <variantCaller>/bc01/TSVC_variants.vcf.
        if (individualBarcodeId != null && ! individualBarcodeId.isEmpty()) {
            localVcfFilePath                                    =   localVcfFilePath + File.separator + individualBarcodeId;
        }

        File localVcfFile = new File(localVcfFilePath , "TSVC_variants.vcf");
        if (! localVcfFile.exists() ) {
            String reason = "VCF file not found";
            logger.info("ERROR  :  " + reason + " for sample " +  sampleNameRefined + "  " + localVcfFile.getAbsolutePath());
            logger.info("WARNING  :  Skipping all further activity on VCF sample " +  sampleNameRefined);
            inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
            return 1;
        }

        String dstVcfFileName                                   =   localVcfFile.getName();
        // "/up/T1/v3" and vcfSample "S1_VCF_v1" give "/up/T1/v3/S1_VCF_v1/TSVC_variants.vcf".
        String dstVcfFilePath                                   =   sampleUploadPath+File.separator+sampleNameRefined+File.separator+dstVcfFileName;

        // The VCF file may go over S3. Only this upload is awaited before its error flag is read.
        String vcfUploadKey                                     =   uploadAFile( sampleNameRefined, dstVcfFileName, localVcfFile.getAbsolutePath(), true );
        HashMap<String, HashMap<String, Object>> uploadResult   =   waitForAFileUploadToComplete(vcfUploadKey);

        statusReporter.setDstFileStatus( dstVcfFilePath, "fileType", "vcf");
        if((Integer)uploadResult.get(vcfUploadKey).get("error") == 1) {
            String reason = "Unable to upload vcf file  " + vcfUploadKey + "   " + (String)uploadResult.get(vcfUploadKey).get("status");
            logger.info("ERROR  :  "  + reason );
            logger.info("WARNING  :  Skipping all further activity on VCF sample " +  sampleNameRefined);
            if (inValidatedVCFSamplesMap.containsKey(sampleNameRefined) )  reason = inValidatedVCFSamplesMap.get(sampleNameRefined)+ " && "  + reason;
            statusReporter.setDstFileStatus( dstVcfFilePath, "uploadStatus", "NotUploaded");
            statusReporter.setDstFileStatus( dstVcfFilePath, "reason", reason);
            inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
            return 1;
        }
        statusReporter.setDstFileStatus( dstVcfFilePath, "uploadStatus", "Uploaded");
        String readsetPaths                        =   statusReporter.getDstSampleStatus( sampleNameRefined, "readsetPaths");
        // Readset paths accumulate under the sample in StatusReporter, joined by commas.
        if (readsetPaths != null && ! readsetPaths.isEmpty()) readsetPaths =  readsetPaths+","+dstVcfFilePath;
        else readsetPaths =  dstVcfFilePath;
        statusReporter.setDstSampleStatus( sampleNameRefined, "readsetPaths", readsetPaths);

        //	upload the variantCaller parameter file when it is present and not empty
        String localVcfLocalParametersFileName = "local_parameters.json";
        File localcfLocalParametersFile = new File(localVcfFilePath,localVcfLocalParametersFileName);
        // The parameter file is optional and zero-length ones are skipped. Its result is not
        // checked; it is only awaited by the wait-for-all below.
        if (localcfLocalParametersFile.exists() && localcfLocalParametersFile.length() > 0L)
        {
            uploadAFile( sampleNameRefined, localVcfLocalParametersFileName, localcfLocalParametersFile.getAbsolutePath(), false );
        }
        else
        {
            logger.info("WARNING  :  Unable to find valid (nonzero size) variantCaller parameter file " +  localcfLocalParametersFile.getAbsolutePath());
        }

        try {
            // Writes the s. sample metadata with the vcfSample name and vcfSetid; that call also
            // queues a copy of the start JSON.
            uploadSampleMetaDataFile( "vcf",  userInputJsonMap);
        }
        catch (Exception x) {
            String reason = "Unable to upload the vcf sample metadata file";
            logger.info("ERROR  :  "  + reason );
            logger.info("WARNING  :  Skipping all further activity on VCF sample " +  sampleNameRefined);
            if (inValidatedVCFSamplesMap.containsKey(sampleNameRefined) )  reason = inValidatedVCFSamplesMap.get(sampleNameRefined)+ " && "  + reason;
            inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
            return 1;
        }


        // "TSVC_variants.vcf" gives rName "r.TSVC_variants" and the metadata name
        // "r.TSVC_variants.metadata.properties"; the .uploaded marker uses the same rName.
        String  rName                                           =   "r." + dstVcfFileName.replace(".vcf", "");
        String dstRMetadataFileName                             =   rName + ".metadata.properties";
        String destinationRMetadataFilePath                     =   sampleUploadPath+File.separator+sampleNameRefined+File.separator+dstRMetadataFileName;

        // VCF readset metadata carries no barcode, so no Barcode line is written.
        String sampleBarcode                                    =   "";

        // Upload the readset metadata
        // No such thing as a permission level on vcf files
        String IRVersionForMetaData = IRVersionFormattedForDisplay.replace("IR ", ""); //  IRVersion
        StringBuffer sb =    writeReadSetMetadataProp("vcf", dstVcfFilePath, instrument_serial_number, dstPdfReportFilepath, sampleBarcode, sampleNameRefined, TSReportVersion, IRVersionForMetaData, userInputJsonMap);

        String listOfReadSetMetadataPaths                       =   "";
        try {
            ResponseStatus responseStatus = new ResponseStatus();
            wsconn.uploadAFileFromBytes(sampleNameRefined, dstRMetadataFileName, sb.toString().getBytes(), responseStatus);
            listOfReadSetMetadataPaths = destinationRMetadataFilePath;

        }
        catch (Exception e) {
            String reason = "Unable to upload readset metadata file  "+ dstRMetadataFileName ;
            logger.info("ERROR  :  "  + reason + "  ", e );
            logger.info("WARNING  :  Skipping all further activity on sample " +  sampleNameRefined);
            if (inValidatedVCFSamplesMap.containsKey(sampleNameRefined) )  reason = inValidatedVCFSamplesMap.get(sampleNameRefined)+ " && "  + reason;
            inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
            return 1;
        }

        // upload the readset completion flag file
        try {
            //    upload the smallFileContent as r.<datafileName>.uploaded
            ResponseStatus responseStatus = new ResponseStatus();
            // The r.<name>.uploaded marker follows the metadata and is sent only after the data
            // file upload has finished.
            wsconn.uploadAFileFromBytes(sampleNameRefined, rName+".uploaded", smallFileContent, responseStatus);
        }
        catch (Exception e) {
            String reason = "Unable to upload flag completion of readset file upload  "+ rName+".uploaded" ;
            logger.info("ERROR  :  "  + reason + "  ", e );
            logger.info("WARNING  :  Skipping all further activity on sample " +  sampleNameRefined);
            if (inValidatedVCFSamplesMap.containsKey(sampleNameRefined) )  reason = inValidatedVCFSamplesMap.get(sampleNameRefined)+ " && "  + reason;
            inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
            return 1;
        }

        // Every queued upload, including the parameter file and the start JSON copy, finishes
        // before the sample is defined.
        waitForAllFileUploadsToComplete();

        String gender                           =   (String)userInputJsonMap.get("Gender");
        if (gender == null || gender.isEmpty()) gender = "Unknown";
        statusReporter.setDstSampleStatus(sampleNameRefined, "Gender", gender);

        String SMetadataFileName                =   "s." + sampleNameRefined + ".metadata.properties";
        String sMetadataDestinationPath         =   sampleUploadPath+File.separator+sampleNameRefined;

        boolean importSuccess                   =   false;
        try {
            statusReporter.setDstSampleStatus(sampleNameRefined, "fileType", "vcf");
            // Definition gets the sample metadata path and the single readset metadata path for
            // this VCF.
            importSuccess               =   wsconn.importSample(sampleNameRefined, ( sMetadataDestinationPath+File.separator+SMetadataFileName), listOfReadSetMetadataPaths, false);
            statusReporter.setDstSampleStatus(sampleNameRefined, "definitionStatus", "Defined");
        }
        catch (Exception e) {
            importSuccess   =   false;
            logger.info("ERROR  :  Unable to define vcf sample "+ sampleNameRefined + "  " ,e);
        }

        if (! importSuccess   ) {
            String reason       =   "Unable to define vcf sample " +sampleNameRefined;
            logger.info("WARNING  :  Skipping all further activity on sample " +  sampleNameRefined);
            if (inValidatedVCFSamplesMap.containsKey(sampleNameRefined) )  reason = inValidatedVCFSamplesMap.get(sampleNameRefined)+ " && "  + reason;
            statusReporter.setDstSampleStatus(sampleNameRefined, "definitionStatus", "NotDefined");
            statusReporter.setDstSampleStatus( sampleNameRefined, "reason", reason);
            inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
            return 1;

        }

        // Delete the sample data from local for S3 uploads only
        if (s3UploadRequired) {
            String sampleFolder =   sampleUploadPath+File.separator+sampleNameRefined;
            String type         =   "vcf";

            if (! wsconn.deleteFilesFromFolder(sampleFolder, type)) logger.info("ERROR  :  unable to delete IR's local copy of data file further uploads to S3  for sample \"" + sampleNameRefined + "\"      " + sampleFolder);
        }
        // The .done marker ends the sample. A sample already marked invalid earlier in the run
        // also gets .upload.error, and this method returns 1 for it even when every step here
        // succeeded.
        if( doUploadSampleUploadDoneFile("vcf", userInputJsonMap) != 0 ) {
            String reason = "unable to flag the completion of vcf sample definition "+ sampleNameRefined + ".done";
            logger.info("ERROR  :  " + reason );
            logger.info("WARNING  :  Skipping all further activity on sample " +  sampleNameRefined);
            if (inValidatedVCFSamplesMap.containsKey(sampleNameRefined) )  reason = inValidatedVCFSamplesMap.get(sampleNameRefined)+ " && "  + reason;
            inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
            return 1;
        }
        else {
            if (! inValidatedVCFSamplesMap.containsKey(sampleNameRefined) ) {
                validatedVCFSamplesList.add(sampleNameRefined );    // VCF portion is complete here
                return 0;
            }
            else return 1;
        }

    }



    /**
     * Uploads VCF samples: only the first user input on an unbarcoded run, every input on a
     * barcoded one. startTime is reset even when VCF upload is off.
     */
    private static void doUploadVcfFiles() throws FileNotFoundException, IOException, RuntimeException {

        startTime = System.currentTimeMillis();
        if (uploadVcf == false) return;

        logger.info("");
        logger.info("Uploading VCF Files");
        logger.info("");

        boolean atleastOneVcfFound = false;

        boolean uploadVcfOnly                   =   false;
        if (uploadVcf == true && uploadBam == false) {
            uploadVcfOnly = true;
        }
        // update the progress in case of vcf only is running, starting from 8%
        if (uploadVcfOnly == true) {
            statusUpdate = uploadRemainingTime;
            ClientUtils.progressReport(0, 8, "Starting upload of VCF only", "",statusUpdate);
        }

        if (isBarcodeRun() == false) {

            // An unbarcoded run has one sample, taken from the first entry.
            Map<String, Object> userInputJsonMap    =   runinfoPluginuserInputInfoJsonMaps.get(0);
            int status = doUploadSingleSampleVcfFiles(userInputJsonMap);
            if (status == 0) atleastOneVcfFound = true;
        }
        else {
            int i = 1;
            totalSize = runinfoPluginuserInputInfoJsonMaps.size();
            sizeReamining = totalSize;

            for (Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {
                int status = doUploadSingleSampleVcfFiles(userInputJsonMap);
                // For VCF-only runs progress spans 8 to 100 percent: item i of n adds i*92/n, so
                // item 3 of 4 reports 8 + 69 = 77. The remaining time is estimated from counts,
                // not bytes.
                if (status == 0) atleastOneVcfFound = true;

                // update the progress in case of vcf only is running
                progress = i * 92 / runinfoPluginuserInputInfoJsonMaps.size();

                sizeReamining = totalSize - i;

                if (uploadVcfOnly == true) {

                    uploadRemainingTime = UploadTimeTracker.getTimeRemainingBySize(totalSize, sizeReamining, startTime);
                    statusUpdate = uploadRemainingTime;

                    ClientUtils.progressReport(0, 8 + progress, "uploading Vcf files only ...", "" , statusUpdate);

                }
                i++;
            }
        }


        // Waits for uploads still pending from the last sample.
        waitForAllFileUploadsToComplete();

        if (atleastOneVcfFound == false) {
            logger.info("");
            logger.info("");
            logger.info("WARNING  :  No uploadable VCF files were found !!!");
            logger.info("");
            logger.info("");
        }

        if (uploadVcfOnly == true) {
            ClientUtils.progressReport(0, 100, "Finished upload of VCF files only", "" , 0L);
        }
    }

    // upload bam files, create read sets, define samples
    private static int doUploadBamFiles() throws IOException, JsonParseException, JsonMappingException, FileNotFoundException, Exception, RuntimeException {

        // Uploads bam files and readset metadata, and also defines samples below IR 4.0. From 4.0
        // samples are only recorded in StatusReporter so a later step can define them. Returns 0
        // when done or skipped, and 1 when the single unbarcoded sample fails; barcoded failures
        // only mark samples.
        startTime = System.currentTimeMillis();
        
        // dont upload any bam file when uploadBam is false. Just return 0
        if( !uploadBam )
            return 0;

        WSStubConnections wsconn = WSStubConnections.getInstance();
                
        String dataRootSubFolder = pluginExecTimeStamp;
        
        ClientUtils.setPluginDir( (String)runinfoJsonMap.get("plugin_dir") );
        
        ClientUtils.setCompressionTimeOut( 10 );
        
        ////////////////////////////////////////////////////////////////
        // get upload path
        ////////////////////////////////////////////////////////////////
        String organizationLevelUploadPath = wsconn.getUploadPath( new ResponseStatus() );
        // The shared sampleUploadPath is rebuilt from a fresh server answer. A failure here throws
        // before the try and reaches the caller unwrapped.
        sampleUploadPath = organizationLevelUploadPath + File.separator + dataRootSubFolder + File.separator + pluginSubmissionCount;
        logger.info("sample upload destination path is "+sampleUploadPath );
        
        int progressUploadsLow = 10;
        int progressUploadsHigh = 80;        
        String upload = uploadFileTypeOption;
                
        try {
            // pluginconfig upload wins over uploadFileTypeOption when present.
            upload = pluginconfigJsonMap.get("upload").toString().trim();
        } catch (Exception e) {
        }
        boolean bam = false;
        // Only "both" and "bam_only" (any case, as for uploadBam) enable bam uploads; any other
        // value skips them.
        bam = (upload.equalsIgnoreCase("both") || upload.equalsIgnoreCase("bam_only") );

        // load the dataset map
        try{
            File basecallerJsonFile = new File( (String)runinfoJsonMap.get("basecaller_dir"), "datasets_basecaller.json");
            ArrayList<Map<String,Object>> datasetsList = new ArrayList<Map<String,Object>>();
            try {
                getBaseCallerMap( (String)runinfoJsonMap.get("basecaller_dir"), datasetsList );
            } catch (Exception x) {
                LauncherForUploadOnly.flag_allSamplesAreInvalid = true;
                LauncherForUploadOnly.allSamplesInvalidReason = "BaseCaller Error";
                throw new RuntimeException("ERROR  :  BaseCaller Files Reading Error on Torrent Suite Analysis",  x);
            }
       
            // Unbarcoded run: one sample from the first user input and one dataset from the first
            // basecaller entry. A sample that is already invalid returns 1 without uploading.
            if( !isBarcodeRun() ) { // non-barcoded run: a single sample
                logger.info("Is not a barcoded analysis");
                if (bam == true) {
                statusUpdate = uploadRemainingTime;
                    ClientUtils.progressReport(0, progressUploadsLow, "Uploading data...", "", statusUpdate);  
                    String sampleNameRefined = null;
                    Map<String, Object> userInputJsonMap = null;
                    
                    try{
                        userInputJsonMap = runinfoPluginuserInputInfoJsonMaps.get(0);
                        sampleNameRefined = (String) userInputJsonMap.get("sample");
                        if( sampleNameRefined == null || sampleNameRefined.isEmpty() ) {
                            logger.info("ERROR    Could not retrieve sample name");
                            return 1;
                        }
                    }catch(Exception x){
                        logger.info("ERROR    Unable to retrieve sample name");
                        return 1;
                    }
                    sampleNameRefined = sampleNameRefined.replace(' ', '_'); // convert spaces to underscores
                    if( inValidatedSamplesMap.containsKey(sampleNameRefined)) {
                        return 1;
                    }
                    
                    Map<String,Object> dataSet0 = null;
                    try{
                        dataSet0 = datasetsList.get(0);
                        if(dataSet0 == null || dataSet0.isEmpty()) {
                            logger.info("ERROR    Could not retrieve basecaller bam file information for  " + sampleNameRefined );
                            return 1;
                        }
                    }catch(Exception x){
                        logger.info("ERROR    Unable to retrieve basecaller bam file information for  " + sampleNameRefined);
                        return 1;
                    }
                    // A filtered dataset counts as success with nothing uploaded.
                    if( dataSet0.containsKey("_iru_isFiltered")) {
                        logger.info("");
                        logger.info("WARNING    BAM FILTERED   " +dataSet0.get("_iru_isFiltered"));
                        logger.info("");
                        return 0;
                    }

                // if user has specified a reference, upload rawlib.bam else upload basecaller bam
                String localBamFileName = "";
                File localBamFile = null;

                boolean isRNASample = false;
                if( userInputJsonMap.containsKey("NucleotideType") && userInputJsonMap.get("NucloetideType") != null && userInputJsonMap.get("NucloetideType").equals("RNA") ) { 
                    isRNASample = true;
                }

                String sampleReference = "";
                if( userInputJsonMap.containsKey("reference") ) {
                    sampleReference = (String)userInputJsonMap.get("reference");
                    if( sampleReference == null ) sampleReference = "";
                }

                // A reference selects the mapped rawlib.bam from analysis_dir; without one, the
                // basecaller bam named in the dataset is sent.
                if( !sampleReference.isEmpty() ) { // user has specified a reference
                    logger.info("Uploading MAPPED BAM File for sample "+sampleNameRefined);
                    localBamFileName = "rawlib.bam";
                    localBamFile = new File( (String)runinfoJsonMap.get("analysis_dir") , localBamFileName);
                } else { // reference not specified. upload basecaller bam
                    logger.info("Uploading UNMAPPED BAM File for sample "+sampleNameRefined);
                    localBamFileName = (String) dataSet0.get("basecaller_bam");
                    localBamFile = new File( (String)runinfoJsonMap.get("basecaller_dir"), localBamFileName);
                }

                // A block id prefixes the destination name, so block "X0_Y0" and rawlib.bam give
                // "X0_Y0_rawlib.bam", and the blocks of one sample do not collide.
                String dstBamFileName = localBamFile.getName(); // destination file name
                if( !blockId.equals("") && !blockId.isEmpty() )
                    dstBamFileName = blockId+"_"+dstBamFileName;// add blockId if present
                String dstBamFilePath = sampleUploadPath+File.separator + sampleNameRefined + File.separator + dstBamFileName;
                // The .sff path is used as File.Path only for IR API "12"; the bam is uploaded
                // under its .bam name either way.
                String dstSffFilePath = sampleUploadPath+File.separator + sampleNameRefined + File.separator + dstBamFileName.replace(".bam", ".sff");
                String dstPdfReportFilepath = sampleUploadPath + File.separator + "report.pdf";
                if( !uploadedPdfReport ) dstPdfReportFilepath = "";
                userInputJsonMap.put("report.pdf.dst.path", dstPdfReportFilepath );                
                
                // "X0_Y0_rawlib.bam" gives rName "r.X0_Y0_rawlib", the metadata name
                // "r.X0_Y0_rawlib.metadata.properties" and the marker "r.X0_Y0_rawlib.uploaded".
                String rName = "r."+dstBamFileName.replace(".bam", ""); // used for creating r.XXX.uploaded and destinationRMetadataPath
                String localRMetadataFileName = rName+".metadata.properties";
                String destinationRMetadataFilePath = sampleUploadPath+File.separator+sampleNameRefined+File.separator + localRMetadataFileName;
                StringBuffer sb;
                String sampleBarcode = "";
                
                // create the rMetadataFile and upload it
                String IRVersionForMetaData = IRVersionFormattedForDisplay.replace("IR ", "");
                if( IRVersionFormattedForApi.equals("12") )
                    sb = writeReadSetMetadataProp("bam",dstSffFilePath ,instrument_serial_number,dstPdfReportFilepath,sampleBarcode,sampleNameRefined,TSReportVersion,IRVersionForMetaData,userInputJsonMap);
                else
                    sb = writeReadSetMetadataProp("bam",dstBamFilePath ,instrument_serial_number,dstPdfReportFilepath,sampleBarcode,sampleNameRefined,TSReportVersion,IRVersionForMetaData,userInputJsonMap);

                // Readset metadata goes up before the bam and the marker after it, so the marker
                // appears only once the bam upload has finished.
                try {
                    wsconn.uploadAFileFromBytes(sampleNameRefined, localRMetadataFileName, sb.toString().getBytes(), new ResponseStatus() );
                } catch (Exception e) {
                    String reason = "unable to upload readset metadata file";
                    if( LauncherForUploadOnly.inValidatedSamplesMap.containsKey(sampleNameRefined)) {
                        reason = (String) LauncherForUploadOnly.inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                    }
                    LauncherForUploadOnly.inValidatedSamplesMap.put(sampleNameRefined, reason);
                    logger.info("   Unable to upload readset metadata file  " + localRMetadataFileName +"  " ,e);
                    logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
                    return 1;
                }

                // upload bam file
                String bamUploadKey = uploadAFile(sampleNameRefined, dstBamFileName, localBamFile.getAbsolutePath(), true);
                // Only this file is awaited here before its error flag is read.
                HashMap<String, HashMap<String, Object>> uploadResult = waitForAFileUploadToComplete(bamUploadKey); 
                statusReporter.setDstFileStatus( dstBamFilePath, "fileType", "bam");
                
                if( ((Integer)uploadResult.get(bamUploadKey).get("error")) == 1) { // upload not complete
                    String reason = (String) uploadResult.get(bamUploadKey).get("status");
                    if (LauncherForUploadOnly.inValidatedSamplesMap.containsKey(sampleNameRefined)) {
                        reason = (String) LauncherForUploadOnly.inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                    }
                    LauncherForUploadOnly.inValidatedSamplesMap.put(sampleNameRefined, reason);
                    statusReporter.setDstFileStatus( dstBamFilePath, "uploadStatus", "NotUploaded");
                    statusReporter.setDstFileStatus( dstBamFilePath, "reason", reason);
                    logger.info("   Unable to upload bam file  " +bamUploadKey);
                    logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
                    return 1;
                }
                statusReporter.setDstFileStatus( dstBamFilePath, "uploadStatus", "Uploaded");
                String readsetPaths = statusReporter.getDstSampleStatus(sampleNameRefined, "readsetPaths");
                if( readsetPaths != null && !readsetPaths.isEmpty() ) {
                    readsetPaths = readsetPaths + "," + dstBamFilePath;
                } else {
                    readsetPaths = dstBamFilePath;
                }
                statusReporter.setDstSampleStatus(sampleNameRefined, "readsetPaths", readsetPaths);

                // upload r.xxx.uploaded
                try {
                    wsconn.uploadAFileFromBytes( sampleNameRefined, rName+".uploaded", smallFileContent, new ResponseStatus() );
                } catch (Exception e) {
                    String reason = "unable to upload file " + rName+".uploaded";
                    if( LauncherForUploadOnly.inValidatedSamplesMap.containsKey(sampleNameRefined)) {
                        reason = (String)LauncherForUploadOnly.inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                    }
                    LauncherForUploadOnly.inValidatedSamplesMap.put(sampleNameRefined, reason );
                    logger.info("   Unable to upload "+rName+".uploaded  ",e);
                    logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
                    return 1;
                }
                
                logger.info("Uploaded .bam and .metadata.properties");

                String listOfReadSetMetadataPaths = destinationRMetadataFilePath;
                String SMetadataFileName = "s."+sampleNameRefined+".metadata.properties";
                String sMetadataDestinationPath = sampleUploadPath + File.separator + sampleNameRefined;
                
                // Below IR 4.0 the sample is defined at once. From 4.0 it is only recorded with
                // its readset metadata path so it can be defined later.
                if( IRVersionFormattedDouble < 4.0 ) {
                statusUpdate = uploadRemainingTime;
                ClientUtils.progressReport(0, progressUploadsHigh, "Data Uploads Finished, importing data...", "", statusUpdate);
                logger.info("Calling IR WS Notifications For Bam sample definition");

                    boolean importSuccess = false;
                    try {
                        statusReporter.setDstSampleStatus(sampleNameRefined, "fileType",    "bam");
                        importSuccess = wsconn.importSample(sampleNameRefined, sMetadataDestinationPath + File.separator + SMetadataFileName, listOfReadSetMetadataPaths, false );
                        statusReporter.setDstSampleStatus(sampleNameRefined, "definitionStatus",    "Defined");
                    } catch (Exception e) {
                        importSuccess = false;
                        logger.info("   unable to define sample " + sampleNameRefined + "  ", e );
                    }

                    if( !importSuccess ) {
                        String reason = "unable to define sample " + sampleNameRefined;
                        if( LauncherForUploadOnly.inValidatedSamplesMap.containsKey(sampleNameRefined)) {
                            reason = (String)LauncherForUploadOnly.inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                        }
                        statusReporter.setDstSampleStatus(sampleNameRefined, "definitionStatus", "NotDefined");
                        statusReporter.setDstSampleStatus(sampleNameRefined,  "reason", reason );
                        LauncherForUploadOnly.inValidatedSamplesMap.put(sampleNameRefined, reason );
                        logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
                        return 1;
                    }
                } else {
                    statusReporter.addValidSampleToTheList(sampleNameRefined, destinationRMetadataFilePath);
                }
            } // end if bam
        } else { // isBarcodeRun    
            // upload bam files, create read sets and define samples - for each barcode
            logger.info("Is a barcoded analysis");
            // Barcoded run: one pass uploads each planned barcode's bam, and a second pass defines
            // samples below IR 4.0. progCount advances only for datasets that reach the end of the
            // loop body.
            int progCount = 1;           
            statusUpdate = uploadRemainingTime;
            ClientUtils.progressReport( 0, progressUploadsLow, "Uploading data...", "", statusUpdate );
            Map<String,String> listOfReadSetMetadataPathsMap =  new HashMap<String,String>();
            totalSize = datasetsList.size();
            sizeReamining = totalSize;
            int prog;
            for( Map<String,Object> dataset : datasetsList ) { // iterate through barcodes
               String individualBarcodeId = "";
               try {
                   // The barcode id is the second "/"-separated field of dataset_name; a name
                   // without "/" throws and that dataset is skipped.
                   String[] datasetNameFields = ((String)dataset.get("dataset_name")).split("/");
                   individualBarcodeId = datasetNameFields[1].trim();

                   if( dataset.containsKey("_iru_isFiltered")) {
                       logger.info("doUploadBamFiles : filtered out barcodeId : "+individualBarcodeId+"   "+dataset.get("_iru_isFiltered") );
                       continue; // skip filered barcodes
                   }
                   
                   // Barcodes missing from barcodeSampleRefinedMap were not planned and are
                   // skipped, as are samples already invalid.
                   String sampleNameRefined = barcodeSampleRefinedMap.get(individualBarcodeId);
                   if( sampleNameRefined == null || sampleNameRefined.isEmpty() ) {
                       logger.info("doUploadBamFiles : skip non planned barcodeId : "+individualBarcodeId);
                       continue; // skip non-planned barcodes
                   }
                   
                   if(LauncherForUploadOnly.inValidatedSamplesMap.containsKey(sampleNameRefined))
                      continue;

                   String localBamFileName;

                   // if user has specified a reference, upload rawlib.bam else upload basecaller bam
                   File localBamFile = null;

                   boolean isRNASample = false;
                   Map<String, Object> uip = barcodeUserInputMap.get(individualBarcodeId);
                   if( uip != null && uip.containsKey("NucleotideType") && uip.get("NucleotideType") != null && uip.get("NucleotideType").equals("RNA") ) { 
                       isRNASample = true;
                   }

                   String sampleReference = "";
                   // uip is dereferenced here without a null check, so a barcode missing from
                   // barcodeUserInputMap throws and that barcode is skipped.
                   if( uip.containsKey("reference") ) {
                       sampleReference = (String)uip.get("reference");
                       if( sampleReference == null ) sampleReference = "";
                   }

                   if( !sampleReference.isEmpty() ) { // user has specified a reference
                       logger.info("Uploading MAPPED BAM File for sample "+sampleNameRefined);
                       // Mapped bams are stored per barcode in analysis_dir, such as
                       // "bc01_rawlib.bam".
                       localBamFileName = individualBarcodeId +"_"+"rawlib.bam";
                       localBamFile = new File( (String)runinfoJsonMap.get("analysis_dir") ,localBamFileName);
                   } else { // reference not specified. upload basecaller bam
                       logger.info("Uploading UNMAPPED BAM File for sample "+sampleNameRefined);
                       localBamFileName = (String) dataset.get("basecaller_bam");
                       localBamFile = new File( (String)runinfoJsonMap.get("basecaller_dir"), localBamFileName);
                   }

                   logger.info("barcode = "+individualBarcodeId+ " SampleNameRefined = "+sampleNameRefined);
                   // file does not exist.
                   if (!localBamFile.exists()) {
                       // A missing local file invalidates the sample, and the loop moves on to the
                       // next dataset.
                       logger.info("WARNING  :  File not found :" + localBamFile.getAbsolutePath());
                       String reason = "bam file not found ";
                       if ( LauncherForUploadOnly.inValidatedSamplesMap.containsKey(sampleNameRefined)) {
                           reason = (String) LauncherForUploadOnly.inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                       }
                       LauncherForUploadOnly.inValidatedSamplesMap.put( sampleNameRefined, reason );
                       logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
                       continue;
                   } else {
                       // file exists.
                        if( bam ) { // bam files
                            String dstBamFileName = localBamFile.getName(); // destination file name
                            if( !blockId.equals("") && !blockId.isEmpty() )
                                dstBamFileName = blockId+"_"+dstBamFileName;// add blockId if present
                            String dstBamFilePath = sampleUploadPath+File.separator + sampleNameRefined + File.separator + dstBamFileName;
                            String dstSffFilePath = sampleUploadPath+File.separator + sampleNameRefined + File.separator + dstBamFileName.replace(".bam", ".sff");
                            String dstPdfReportFilepath = sampleUploadPath + File.separator + "report.pdf";
                            if( !uploadedPdfReport ) dstPdfReportFilepath = "";
                            // Setting the report path on uip also updates the same user input map
                            // held in runinfoPluginuserInputInfoJsonMaps.
                            uip.put("report.pdf.dst.path", dstPdfReportFilepath);
                            String rName = "r."+dstBamFileName.replace(".bam", ""); // used for creating r.XXX.uploaded and destinationRMetadataPath
                            String localRMetadataFileName = rName+".metadata.properties";
                            String destinationRMetadataFilePath = sampleUploadPath+File.separator+sampleNameRefined+File.separator + localRMetadataFileName;
                            StringBuffer sb;

                            // create the rMetadataFile and upload it
                            String IRVersionForMetaData = IRVersionFormattedForDisplay.replace("IR ", "");
                            if( IRVersionFormattedForApi.equals("12") )
                                sb = writeReadSetMetadataProp("bam",dstSffFilePath ,instrument_serial_number,dstPdfReportFilepath,individualBarcodeId,barcodeSampleRefinedMap.get(individualBarcodeId),TSReportVersion,IRVersionForMetaData,barcodeUserInputMap.get(individualBarcodeId));
                            else
                                sb = writeReadSetMetadataProp("bam",dstBamFilePath ,instrument_serial_number,dstPdfReportFilepath,individualBarcodeId,barcodeSampleRefinedMap.get(individualBarcodeId),TSReportVersion,IRVersionForMetaData,barcodeUserInputMap.get(individualBarcodeId));

                            try {
                                wsconn.uploadAFileFromBytes(sampleNameRefined, localRMetadataFileName, sb.toString().getBytes(), new ResponseStatus() );
                            } catch (Exception e) {
                                String reason = "unable to upload readset metadata file";
                                if( LauncherForUploadOnly.inValidatedSamplesMap.containsKey(sampleNameRefined))
                                    reason = (String) LauncherForUploadOnly.inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                                LauncherForUploadOnly.inValidatedSamplesMap.put(sampleNameRefined, reason );
                                logger.info("   Unable to upload readset metadata file  " + localRMetadataFileName +"  " ,e);
                                logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
                                continue;
                            }

                            // upload the bam file
                            String bamUploadKey = uploadAFile(sampleNameRefined, dstBamFileName, localBamFile.getAbsolutePath(), true);
                            HashMap<String, HashMap<String, Object>> uploadResult = waitForAFileUploadToComplete(bamUploadKey); 
                            statusReporter.setDstFileStatus( dstBamFilePath, "fileType", "bam");
                            if( ((Integer)uploadResult.get(bamUploadKey).get("error")) == 1) { // upload not complete
                                String reason = (String) uploadResult.get(bamUploadKey).get("status");
                                if (LauncherForUploadOnly.inValidatedSamplesMap.containsKey(sampleNameRefined))
                                    reason = (String) LauncherForUploadOnly.inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                                statusReporter.setDstFileStatus( dstBamFilePath, "uploadStatus", "NotUploaded");
                                statusReporter.setDstFileStatus( dstBamFilePath, "reason", reason);
                                LauncherForUploadOnly.inValidatedSamplesMap.put(sampleNameRefined, reason);
                                logger.info("   Unable to upload bam file  " +bamUploadKey);
                                logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
                                continue;
                            }
                            statusReporter.setDstFileStatus( dstBamFilePath, "uploadStatus", "Uploaded");
                            String readsetPaths = statusReporter.getDstSampleStatus(sampleNameRefined, "readsetPaths");
                            if( readsetPaths != null && !readsetPaths.isEmpty() ) {
                                readsetPaths = readsetPaths + "," + dstBamFilePath;
                            } else {
                                readsetPaths = dstBamFilePath;
                            }
                            
                            statusReporter.setDstSampleStatus(sampleNameRefined, "readsetPaths", readsetPaths);
                            
                            // upload r.xxx.uploaded
                            try {
                                wsconn.uploadAFileFromBytes( sampleNameRefined, rName+".uploaded", smallFileContent, new ResponseStatus() );
                            } catch (Exception e) {
                                String reason = "unable to upload file " + rName+".uploaded";
                                if( LauncherForUploadOnly.inValidatedSamplesMap.containsKey(sampleNameRefined))
                                    reason = (String)LauncherForUploadOnly.inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                                LauncherForUploadOnly.inValidatedSamplesMap.put(sampleNameRefined, reason );
                                logger.info("   Unable to upload file "+rName+".uploaded  ",e);
                                logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
                                continue;
                            }
                            
                            // Readset metadata paths gather per sample, so two barcodes for sample
                            // S give "p1,p2". The pass below IR 4.0 defines the sample with the
                            // whole list.
                            String listOfReadSetMetadataPaths = listOfReadSetMetadataPathsMap.get(sampleNameRefined);
                            if( listOfReadSetMetadataPaths == null ) listOfReadSetMetadataPaths = "";
                            if( !listOfReadSetMetadataPaths.equals("")) listOfReadSetMetadataPaths += ",";
                            listOfReadSetMetadataPaths += destinationRMetadataFilePath;
                            listOfReadSetMetadataPathsMap.put(sampleNameRefined,listOfReadSetMetadataPaths);
                            
                            // From IR 4.0 each readset is recorded separately in StatusReporter.
                            if( IRVersionFormattedDouble >= 4.0 )
                                statusReporter.addValidSampleToTheList(sampleNameRefined, destinationRMetadataFilePath);
                        } // end if bam
                    } // end if .. else
                } catch (Exception re) {
                   logger.info("ERROR while reading barcodeId "+individualBarcodeId +" from the datasets_basecaller File "+ basecallerJsonFile.getAbsolutePath()+" ", re);
                   // A dataset that fails here marks its sample invalid, and the loop moves on to
                   // the next dataset.
                   String failedSampleName = barcodeSampleRefinedMap.get(individualBarcodeId);
                   if(failedSampleName != null && ! failedSampleName.isEmpty()) {
                       String reason = "unable to upload bam for barcode " + individualBarcodeId;
                       if(inValidatedSamplesMap.containsKey(failedSampleName)) reason = inValidatedSamplesMap.get(failedSampleName) + " && " + reason;
                       inValidatedSamplesMap.put(failedSampleName, reason);
                   }
                   continue;
                }
                // Progress runs from 10 to 80: dataset count c of n reports 10 + 70*c/n, so 3 of 7
                // gives 40.
                prog = progressUploadsLow + ( (progressUploadsHigh-progressUploadsLow)*progCount )/datasetsList.size();
                sizeReamining = totalSize - progCount;
                uploadRemainingTime = UploadTimeTracker.getTimeRemainingBySize(totalSize, sizeReamining, startTime);
                statusUpdate = uploadRemainingTime;
                ClientUtils.progressReport( 0, prog, "Uploaded data, Upload in progress " + Integer.toString(progCount), "", statusUpdate );
                progCount++;          
            } // end foreach datasetsList
            
            // Everything started in the loop is awaited before any definition.
            waitForAllFileUploadsToComplete();
            statusUpdate = uploadRemainingTime;
            ClientUtils.progressReport( 0, progressUploadsHigh, "Uploaded data, defining samples...", "", statusUpdate );
            
            // now define all samples - one by one
            for( Map<String,Object> dataset : datasetsList ) { // iterate through barcodes
                String[] datasetNameFields = ((String)dataset.get("dataset_name")).split("/");
                String individualBarcodeId = datasetNameFields[1].trim();
                if( dataset.containsKey("_iru_isFiltered")) continue; // skip filtered barcodes        
                String sampleNameRefined = barcodeSampleRefinedMap.get(individualBarcodeId);
                if( sampleNameRefined == null || sampleNameRefined.isEmpty() ) continue; // skip non-planned barcodes
                if( LauncherForUploadOnly.inValidatedSamplesMap.containsKey(sampleNameRefined)) continue;
                
                String SMetadataFileName = "s."+sampleNameRefined+".metadata.properties";
                String sMetadataDestinationPath = sampleUploadPath + File.separator + sampleNameRefined;
                String listOfReadSetMetadataPaths = listOfReadSetMetadataPathsMap.get(sampleNameRefined);

                if( listOfReadSetMetadataPaths == null || listOfReadSetMetadataPaths.isEmpty() ) continue;
                if( IRVersionFormattedDouble < 4.0 ) {
                    try {
                        statusReporter.setDstSampleStatus(sampleNameRefined, "fileType", "bam");
                        logger.info("defining bam sample "+sampleNameRefined);
                        // A false return from importSample becomes an exception, so both kinds of
                        // failure share the invalid handling below.
                        if (!wsconn.importSample(sampleNameRefined, sMetadataDestinationPath + File.separator + SMetadataFileName, listOfReadSetMetadataPaths, false ))
                            throw new Exception("importSample returned false for sample " + sampleNameRefined);
                        statusReporter.setDstSampleStatus(sampleNameRefined, "definitionStatus", "Defined");
                    } catch (Exception e) {
                        String reason = "unable to define sample " + sampleNameRefined;
                        if( LauncherForUploadOnly.inValidatedSamplesMap.containsKey(sampleNameRefined))
                            reason = (String) LauncherForUploadOnly.inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                        statusReporter.setDstSampleStatus(sampleNameRefined, "definitionStatus", "NotDefined");
                        statusReporter.setDstSampleStatus(sampleNameRefined, "reason", reason);
                        LauncherForUploadOnly.inValidatedSamplesMap.put(sampleNameRefined, reason );
                        logger.info("   Unable to define sample " + sampleNameRefined +"  " ,e);
                        logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
                    }
                }
           }
           statusUpdate = uploadRemainingTime;
           // Reports 85 percent once the definitions are done.
           ClientUtils.progressReport(0, progressUploadsHigh + 5, "Data Definitions Complete...", "", statusUpdate);
        } // end isBarcodeRun              
        } catch (Exception e) {
            ClientUtils.progressReport(0,0,"ERROR","",0L);
            throw new RuntimeException("ERRORS found while Uploading BAM Files / defining samples",e);
        }
        if( IRVersionFormattedDouble < 4.0 )
            logger.info("completed defining bam samples");
        return 0;
    } // end doUploadBamFiles

    // returns True if this is a barcoded run, False otherwise 
	private static boolean isBarcodeRun(){

		// Reads runinfo barcodeId: null, empty or exactly "none" mean unbarcoded, and any other
		// text means barcoded.
		String barcodePrefix = (String)runinfoJsonMap.get("barcodeId");

		if(barcodePrefix == null){

			barcodePrefix = "";
		}

		if(barcodePrefix.equals("none")){

			barcodePrefix = "";
		}

		if(barcodePrefix.equals("")){

			return false;

		}
		return true;
	}

	// uploads the pdf report generated by the run, looking first in analysis_dir and then in results_dir
	private static void uploadPdfFile() throws IOException{  


		File pdfReportFile=null;

		// get file name from json map
		pdfReportFile= new File((String)runinfoJsonMap.get("analysis_dir"), "report.pdf");

		// report.pdf is looked for in analysis_dir, then in results_dir, and queued to the upload
		// root off S3. This method does not wait for it.
		if(pdfReportFile.exists()) {

            // upload
			uploadAFile("", pdfReportFile.getName(), pdfReportFile.getAbsolutePath(), false);
			uploadedPdfReport = true;
		} else {
			pdfReportFile = new File((String)runinfoJsonMap.get("results_dir"), "report.pdf");
			if(pdfReportFile.exists()) {

                // upload
				uploadAFile("", pdfReportFile.getName(), pdfReportFile.getAbsolutePath(), false);
				uploadedPdfReport = true;
			} else
            // unable to find file
				logger.info("WARNING "+" Unable to find a "+pdfReportFile.getAbsolutePath()+" !!!    File report.pdf is not uploaded");
        }
	}

	//will upload the QC files found in analysis_dir
	private static void uploadQCFiles() throws IOException{

		//will loop through it
		List<String> filesToUpload = new ArrayList<String>();

		// Fixed QC files, plus every top-level analysis_dir name ending in
		// ionstats_alignment.json. Unreadable or missing files are logged and skipped.
		List<String> defaultFiles = Arrays.asList(
			"analysis.bfmask.stats", 
			"explog_final.txt", 
			"raw_peak_signal", 
			"InitLog.txt", 
			"basecaller_results/Basecaller.json", 
			"basecaller_results/datasets_basecaller.json"
		);
		filesToUpload.addAll(defaultFiles);

		// Some stat files may not exist,
        // so the following code needs to check availability of every file 
        File analysisFolder = new File((String) runinfoJsonMap.get("analysis_dir"));
        for (String fileName : analysisFolder.list()) {
            if (fileName.endsWith("ionstats_alignment.json")) {
                filesToUpload.add(fileName);
            }
        }

		//Now upload
		for(String fileName:filesToUpload){

			File file =new File((String) runinfoJsonMap.get("analysis_dir"), fileName);

			if(file.canRead()){
				// upload file
				String qcFileLbl="qcfile";
				// Each file goes to the qcfile folder under its base name, so
				// basecaller_results/Basecaller.json arrives as qcfile/Basecaller.json.
				uploadAFile(qcFileLbl, file.getName(), file.getAbsolutePath(), false);

            } else {
				//Cannot read such a file, either it does not exist or permission denied
				logger.info("WARNING "+"Unable to find file "+file.getAbsolutePath()+" !!! File is not uploaded" );
            }
		}

        // This wait also covers the pdf and TF stats uploads queued earlier.
        waitForAllFileUploadsToComplete();

	}

	//will upload TFStats.json and ionstats_tf.json from basecaller_results
	private static void uploadTFStats() throws IOException{
		// TFStats.json and ionstats_tf.json from basecaller_results go to qcfile off S3. Missing
		// files only log, and nothing is awaited here.
		File TFStatsJsonFile = new File((String) runinfoJsonMap.get("analysis_dir") + "/basecaller_results", "TFStats.json");
		if(TFStatsJsonFile.exists()) {
			String qcFileLbl="qcfile";
			uploadAFile(qcFileLbl, TFStatsJsonFile.getName(), TFStatsJsonFile.getAbsolutePath(), false);
		} else {

				logger.info("WARNING  :  Unable to find a "+TFStatsJsonFile.getAbsolutePath()+" !!!    File "+TFStatsJsonFile.getName()+" is not uploaded");
		}

		File IonStatsJsonFile = new File((String) runinfoJsonMap.get("analysis_dir") + "/basecaller_results", "ionstats_tf.json");
		if(IonStatsJsonFile.exists()) {
			String qcFileLbl="qcfile";
			uploadAFile(qcFileLbl, IonStatsJsonFile.getName(), IonStatsJsonFile.getAbsolutePath(), false);
		} else {
			logger.info("WARNING  :  Unable to find a "+IonStatsJsonFile.getAbsolutePath()+" !!!    File "+IonStatsJsonFile.getName()+" is not uploaded");
		}
	}


	//upload the bedfile for the targets region used for the run, it will be located at the root as part of the plan  
	private static void uploadBedFile() throws IOException{

		File srcBedFile=null;
		// plan bedfile is a local path; missing or empty means there is no bed file.
		String srcBedFileName=(String)planJsonMap.get("bedfile");

		if(srcBedFileName==null || srcBedFileName.isEmpty() ){
			return;
		}

		srcBedFile=new File(srcBedFileName);
		if(srcBedFile.exists()) {

			uploadAFile("", srcBedFile.getName(), srcBedFile.getAbsolutePath(), false);
			// Sets the path that readset metadata writes as bedfile. Only the pre and default
			// handlers call this, so in a process that ran neither, the path stays null.
			dstBedFilePath = sampleUploadPath + File.separator + srcBedFile.getName();
			logger.info("Uploaded bed file " +srcBedFile.getAbsolutePath());
		} else {
			logger.info("WARNING  Unable to find a "+srcBedFile.getAbsolutePath()+" !!!    bed file is not uploaded");
		}

	}


    private static void uploadCoverageAnalysisPluginStats(String coverageAnalysisFolderName) throws IOException {

        String analysisPluginOutDir = runinfoJsonMap.get("analysis_dir") + File.separator + pluginOutputFolder;
        String localCoverageAnalysisFilePath = "";

		localCoverageAnalysisFilePath = PluginUtils.getIncrementalPluginResultsDir(dependsJsonMap, analysisPluginOutDir, coverageAnalysisFolderName);

		logger.info(">>> Selected localCoverageAnalysisFilePath: " + localCoverageAnalysisFilePath);

		// Make sure that the plugin ran before trying to upload the files
		if (localCoverageAnalysisFilePath != null && !localCoverageAnalysisFilePath.isEmpty()) {

			// results.json goes to plugin_out/<name> off S3; a missing file only logs.
			File resultsJson = new File(localCoverageAnalysisFilePath, "results.json");

			if(resultsJson.exists()) {
				uploadAFile(("plugin_out" + File.separator + coverageAnalysisFolderName), resultsJson.getName(), resultsJson.getAbsolutePath(), false);
			} else {
				logger.info("WARNING  :  Unable to find a "+resultsJson.getAbsolutePath()+" !!!    File "+resultsJson.getName()+" is not uploaded");
			}

			// Barcodes are collected from plan barcodedSamples into a set, so a barcode shared by
			// two samples is uploaded once.
			Set<String> barcodes = new HashSet<String>();

			// Collect all the barcodes
			Set<String> planBarcodedSamplesJsonMapKeys = planBarcodedSamplesJsonMap.keySet();
			if (planBarcodedSamplesJsonMapKeys != null) {
				for (String sName : planBarcodedSamplesJsonMapKeys) {
					Map<String, Object> sampleInfo = (Map<String, Object>) planBarcodedSamplesJsonMap.get(sName);
					if ((sampleInfo == null) || (sampleInfo.isEmpty())) {
						continue;
					}
					List<String> bcodes = (List<String>)sampleInfo.get("barcodes");
					barcodes.addAll(bcodes);
				}
			}

			logger.info("Uploading pdf files for barcodes: " + String.join(",", barcodes));
			for (String barcode : barcodes) {
				File barcodeFileFolder = new File(localCoverageAnalysisFilePath, barcode);
				if (barcodeFileFolder.exists()) {
					String barcodeFileFolderPath = barcodeFileFolder.getAbsolutePath();
					List<Path> files = new ArrayList<Path>();
					// Collect the pdf files of the barcode folder
					Files.newDirectoryStream(Paths.get(barcodeFileFolderPath), path -> path.getFileName().toString().endsWith(".pdf")).forEach(path -> files.add(path));

					for (Path p: files) {
						// The pdf files may go over S3, unlike results.json.
						uploadAFile(("plugin_out" + File.separator + coverageAnalysisFolderName + File.separator + barcode + File.separator), p.getFileName().toString(), p.toAbsolutePath().toString(), true);
						logger.info("Uploaded pdf file: " + p.toAbsolutePath().toString());
					}
				} else {
					logger.info("### the barCodeFileDirectory does not exist : " + barcodeFileFolder.getAbsolutePath());
				}
			}

			// Waits for this plugin's uploads and anything else still pending.
			waitForAllFileUploadsToComplete();
			logger.info("Done uploading pdf files for barcodes: " + String.join(",", barcodes));

		}
	}

	@SuppressWarnings({ "unchecked" })
	private static void onPreEvent() throws Exception {

			// Pre level: start email, bed file, and one s. metadata file per distinct sample. No
			// data files are uploaded here.
			statusUpdate = uploadRemainingTime;
			ClientUtils.progressReport(/*percentCompleted*/0,/*totalSteps*/8,"Starting Uploads ...", "", statusUpdate);

			ResponseStatus responseStatus = new ResponseStatus();
			ClientUtils.emailOnUploadStart( /*destinationPath*/ sampleUploadPath, instrumentName, runName, responseStatus );

			// upload BED file 
			uploadBedFile();
			if (uploadBam) {
				logger.info("Uploading Sample metadata Files");

				Set<String> sampleNameSet = new HashSet<String>();
                Set<String> setIdSet = new HashSet<String>();

				for (Map<String, Object> userInputJsonMap:runinfoPluginuserInputInfoJsonMaps) {

					String sampleName =(String)userInputJsonMap.get("sample");
					if (sampleNameSet.contains(sampleName))
						continue;
					else
						sampleNameSet.add(sampleName);
					// A repeated sample name is handled once, since inputs merged into one plan
					// sample share a name.
					processPreEventSingleSample(userInputJsonMap, setIdSet);
				}
			}
			waitForAllFileUploadsToComplete();

			ClientUtils.progressReport(/*percentCompleted*/0,/*totalSteps*/100,"Completed", "", 0  );

	}

	private static void processPreEventSingleSample(Map<String, Object> userInputJsonMap, Set<String> setIdSet) throws Exception {

		// Uploads the s. metadata and waits. Below IR 4.0 it also sets BULK_UPLOADING and defines
		// the sample with no readsets; from 4.0 nothing more happens at this level.
		String sampleMetaDataFile = uploadSampleMetaDataFile("bam", userInputJsonMap);
		WSStubConnections wsconn = WSStubConnections.getInstance();
		waitForAllFileUploadsToComplete();

        if (IRVersionFormattedDouble< 4.0) {

			String sampleName =(String)userInputJsonMap.get("sample");
			
			wsconn.updateSampleStatus("BULK_UPLOADING", sampleName);

			boolean importSuccess=false;
			try {
				importSuccess=wsconn.importSample( (String)userInputJsonMap.get("sample"),   sampleMetaDataFile,  /*rPaths*/ "",  /*itsURLEncoded*/ false);

			} catch(Exception e) {
				importSuccess=false;
				logger.info("ERROR  :  Unable to define sample  "+sampleName,e);
			}

			if(!importSuccess) {

				String reason="unable to define sample "+sampleName;

				if(inValidatedSamplesMap.containsKey(sampleName)) reason=(inValidatedSamplesMap.get(sampleName)+" && "+reason);

				inValidatedSamplesMap.put(sampleName,reason);
				logger.info("WARNING  :  Skipping all further activity on sample "+sampleName);
			}

		}

    }

	@SuppressWarnings({ "unchecked" })
	private static void onBlockEvent() throws Exception {

			// The block level uploads only bam data. Completed is reported only for a 0 result,
			// and an exception propagates to main.
			int error=doUploadBamFiles();

		if(error==0) ClientUtils.progressReport(/*percentCompleted*/0,/*totalSteps*/100,"Completed", "", 0  ); 
		}

	@SuppressWarnings({ "unchecked" })
	private static void onDefaultEvent() throws Exception {

			// Single-process path that does everything the pre, block and post levels split
			// between them: pdf, bed, stats, QC and VCF, then per-sample metadata, bam upload,
			// definition from IR 4.0, S3 cleanup and .done markers.
			WSStubConnections wsconn = WSStubConnections.getInstance();
			ResponseStatus responseStatus = new ResponseStatus();
			ClientUtils.emailOnUploadStart( /*destinationPath*/ sampleUploadPath, instrumentName, runName, responseStatus );

			uploadPdfFile();
			uploadBedFile();
			uploadTFStats();
			uploadCoverageAnalysisPluginStats("coverageAnalysis");
			uploadCoverageAnalysisPluginStats("molecularCoverageAnalysis");
			uploadQCFiles();
            if (uploadVcf) doUploadVcfFiles();

            if (uploadBam) {

				int error=0;

				logger.info("Uploading Sample metadata Files");

				//step 1  upload all meta-data files for all the samples
				Set<String> sampleNameSet=new HashSet<String>( );
				for(Map<String, Object> userInputJsonMap:runinfoPluginuserInputInfoJsonMaps) {
					String sampleName=(String)userInputJsonMap.get("sample");

					if(sampleNameSet.contains(sampleName)) continue;
					else sampleNameSet.add(sampleName);

					// write gender into the sample status
					if (userInputJsonMap.containsKey("Gender")) {
						// Gender reaches StatusReporter only when the key exists, with an empty
						// value becoming Unknown.
						String gender=(String)userInputJsonMap.get("Gender");
						if (gender == null || gender.isEmpty()) gender="Unknown";
						statusReporter.setDstSampleStatus(sampleName, "Gender", gender);
					}

					uploadSampleMetaDataFile("bam", userInputJsonMap);
				}

				//step 2  upload all bam files for all the samples
				error=doUploadBamFiles();

                // From IR 4.0 each valid, non-invalid sample with readset paths is defined here;
                // below 4.0 doUploadBamFiles already defined them.
                if (IRVersionFormattedDouble>= 4.0) {

					//step 3  Define all valid samples
					HashMap<String, String> validSamplesMapFromReporter=statusReporter.getValidSamplesAndRPaths();
					for(String sampleName:validSamplesMapFromReporter.keySet()){

						if(inValidatedSamplesMap.containsKey(sampleName))
							continue;

						String rPaths=validSamplesMapFromReporter.get(sampleName);

                        //skip samples without rPaths
						if(rPaths==null || rPaths.isEmpty()) continue;  

						// call defineSample per sample
						String sMetaDataFilePath=sampleUploadPath+File.separator+ sampleName+File.separator+"s."+sampleName+".metadata.properties";
						boolean importSuccess=false;
						try {
							logger.info(" defining sample "+sampleName);
							statusReporter.setDstSampleStatus(sampleName, "fileType", "bam");

							importSuccess=wsconn.importSample(sampleName, sMetaDataFilePath,  rPaths, /*itsURLEncoded*/ false);
							statusReporter.setDstSampleStatus(sampleName, "definitionStatus","Defined");
						} catch(Exception e) {
							importSuccess=false;
							logger.info("   unable to define sample "+sampleName+"  ",e);

						}

						if(!importSuccess) {
							String reason="unable to define sample "+sampleName;
							if(inValidatedSamplesMap.containsKey(sampleName)) reason=(inValidatedSamplesMap.get(sampleName)+" && "+reason);
							statusReporter.setDstSampleStatus(sampleName, "definitionStatus","NotDefined");
							statusReporter.setDstSampleStatus(sampleName, "reason",reason);
							inValidatedSamplesMap.put(sampleName,reason);
							logger.info("WARNING  :  Skipping all further activity on sample "+sampleName);
						}

					}	
				}

				sampleNameSet.clear();
				for(Map<String, Object> userInputJsonMap:runinfoPluginuserInputInfoJsonMaps) {
					String sampleName=(String)userInputJsonMap.get("sample");

					if(sampleNameSet.contains(sampleName)) continue;
					else sampleNameSet.add(sampleName);

					// Runs for every distinct sample, including invalid ones, before its .done
					// marker. Here .done comes after definition, while onPostEvent sends it
					// before.
					if(s3UploadRequired) {
						String sampleFolder=sampleUploadPath+File.separator+sampleName;
						if(!wsconn.deleteFilesFromFolder(sampleFolder, "bam"))
							logger.info("ERROR  :  unable to delete IR's local copy of data file further uploads to S3  for sample \""+sampleName+"\"      "+sampleFolder);
					}

					//step 4  upload .done per sample
					doUploadSampleUploadDoneFile("bam", userInputJsonMap);
				}
				waitForAllFileUploadsToComplete();
				if(error==0) ClientUtils.progressReport(/*percentCompleted*/0,/*totalSteps*/100,"Completed", "", 0  ); 
			}
	}


	//upload "name".upload.done, and "name".upload.error first if the sample is in the invalid sample map
	private static int doUploadSampleUploadDoneFile(String sampleType,Map<String, Object> userInputJsonMap) {

		// Marker files go in the sample folder: .upload.error first for an invalid sample, then
		// .upload.done in every case, such as "S1_v2.upload.error" and "S1_v2.upload.done". vcf
		// uses vcfSample and the VCF invalid map.
		String sampleNameRefined=(String)userInputJsonMap.get("sample");
		Map<String, String> invalidMap=inValidatedSamplesMap;

		if(sampleType.equalsIgnoreCase("vcf")) {
			sampleNameRefined=(String)userInputJsonMap.get("vcfSample");
			invalidMap=inValidatedVCFSamplesMap;
		}

		sampleNameRefined=sampleNameRefined.replace(' ', '_');

		//upload .done
		WSStubConnections wsconn = WSStubConnections.getInstance();
		try {

			if(invalidMap.containsKey(sampleNameRefined)) {
				wsconn.uploadAFileFromBytes(sampleNameRefined, sampleNameRefined+".upload.error", smallFileContent, new ResponseStatus());
			}

			wsconn.uploadAFileFromBytes(sampleNameRefined, sampleNameRefined+".upload.done", smallFileContent, new ResponseStatus());
			return 0;

		} catch(Exception e) {
			// A failed marker upload adds a reason and returns 1. Because .upload.error is sent
			// first, a failure can leave only the error marker on the server.
			String reason="Unable to upload file "+sampleNameRefined+".upload.done";
			logger.info("ERROR  :  "+reason+"  ", e);
			logger.info("WARNING  :  Skipping all further activity on "+sampleType+" sample "+sampleNameRefined );
			if(invalidMap.containsKey(sampleNameRefined))reason=(invalidMap.get(sampleNameRefined)+" && "+reason);
			invalidMap.put(sampleNameRefined,reason);
			return 1;
		}
	}


	//upload sample meta-data file
	private static String uploadSampleMetaDataFile(String sampleType,Map<String, Object> userInputJsonMap) throws Exception{

		WSStubConnections wsconn = WSStubConnections.getInstance();

		// Writes s.<name>.metadata.properties into the sample folder. bam uses sample and setid,
		// and vcf uses vcfSample and vcfSetid.
		String sampleNameRefined =(String)userInputJsonMap.get("sample");
		String setid =(String)userInputJsonMap.get("setid");

		if(sampleType.equalsIgnoreCase("vcf")) {
			sampleNameRefined =(String)userInputJsonMap.get("vcfSample");
			setid =(String)userInputJsonMap.get("vcfSetid");
		}   

		//replace spaces in sample name
		sampleNameRefined=sampleNameRefined.replace(' ', '_');

		String fileName="s."+sampleNameRefined+".metadata.properties";

		// Recomputed from a fresh server call: "/up", "T1", "v3" and "S1_v2" give
		// "/up/T1/v3/S1_v2".
		String uploadDirectory  = wsconn.getUploadPath(new ResponseStatus()) + File.separator + pluginExecTimeStamp+ File.separator + pluginSubmissionCount + File.separator+sampleNameRefined ;
		logger.info("   uploading sample metadata file to "  + uploadDirectory + File.separator + fileName );

		StringBuffer sb=new StringBuffer();

		writeMetaDataKey(sb,"Sample.Name", sampleNameRefined);
		writeMetaDataKey(sb,"setId", setid);
		writeMetaDataKey(sb,"workflowName","Workflow", userInputJsonMap);
		writeMetaDataKey(sb,"relation","Relation", userInputJsonMap);
		writeMetaDataKey(sb,"relationRole","RelationRole", userInputJsonMap);

		//Gender
		//always write into 'Gender' field

		writeMetaDataKey(sb,"Gender","Gender", userInputJsonMap);
		writeMetaDataKey(sb,"sample.upload.directory",uploadDirectory);
		// API "42" writes appVersion.name=IR42.
		writeMetaDataKey(sb,"appVersion.name","IR"+IRVersionFormattedForApi );
		//ionDefaultWorkflow is set from the "tag_isFactoryProvidedWorkflow" field of the user input
		String factoryProvidedWorkflow =(String)userInputJsonMap.get("tag_isFactoryProvidedWorkflow");
		// ionDefaultWorkflow is written only for the exact texts true or false.
		if((factoryProvidedWorkflow!=null && !factoryProvidedWorkflow.isEmpty()) ) {
			if(factoryProvidedWorkflow.equals("true")) writeMetaDataKey(sb,"ionDefaultWorkflow","YES");
			else if(factoryProvidedWorkflow.equals("false")) writeMetaDataKey(sb,"ionDefaultWorkflow","NO");
		}

		//For WholeChip run, the run_type is wholechip
		String run_type = (String)runpluginJsonMap.get("run_type");
		// bulkUpload is false for wholechip runs and VCF samples and true for other bam samples,
		// matching the readset metadata rule.
		if(run_type.equalsIgnoreCase("wholechip"))
			writeMetaDataKey(sb,"bulkUpload","false");
		else if(sampleType.equalsIgnoreCase("vcf")) {
			//vcf upload
			writeMetaDataKey(sb,"bulkUpload","false");        
		} else {
            // default is true if not wholechip or vcf
			writeMetaDataKey(sb,"bulkUpload","true");
		}

		writeMetaDataKey(sb,"TS.sample.external.id","sampleExternalId", userInputJsonMap);
		writeMetaDataKey(sb,"TS.sample.description","sampleDescription", userInputJsonMap);
		writeMetaDataKey(sb,"nucleotideType","NucleotideType", userInputJsonMap);

		writeMetaDataKey(sb,"cellularityPct","cellularityPct", userInputJsonMap);
		writeMetaDataKey(sb,"cancerType","cancerType", userInputJsonMap);

		writeMetaDataKey(sb,"customParameters","customParameters", userInputJsonMap);

		writeMetaDataKey(sb,"coupleID","coupleID", userInputJsonMap);
		writeMetaDataKey(sb,"embryoID","embryoID", userInputJsonMap);
		writeMetaDataKey(sb,"biopsyDays","biopsyDays", userInputJsonMap);
		writeMetaDataKey(sb,"cellNum","cellNum", userInputJsonMap);
		writeMetaDataKey(sb,"population","Population", userInputJsonMap);
		writeMetaDataKey(sb,"mouseStrain","mouseStrains", userInputJsonMap);
		writeMetaDataKey(sb,"sampleCollectionDate","SampleCollectionDate", userInputJsonMap);
		writeMetaDataKey(sb,"sampleReceiptDate","SampleReceiptDate", userInputJsonMap);

		// An upload failure records a reason in the map for the sample type but does not throw,
		// and the path is still returned.
		try{

			wsconn.uploadAFileFromBytes(sampleNameRefined, fileName, sb.toString().getBytes(), new ResponseStatus() );

		} catch(Exception e) {
			String reason="unable to upload "+sampleType+" sample metadata file";

			if(sampleType.equalsIgnoreCase("bam") ) {
				if(inValidatedSamplesMap.containsKey(sampleNameRefined))
					reason=(inValidatedSamplesMap.get(sampleNameRefined)+" && "+reason);

				inValidatedSamplesMap.put(sampleNameRefined,reason);
			}
			else if(sampleType.equalsIgnoreCase("vcf") ) {
				if(inValidatedVCFSamplesMap.containsKey(sampleNameRefined))
					reason=(inValidatedVCFSamplesMap.get(sampleNameRefined)+" && "+reason);

				inValidatedVCFSamplesMap.put(sampleNameRefined,reason);
			}

			logger.info("   Unable to upload "+sampleType+" sample metadata file  "+fileName+"  ",e);
			logger.info("WARNING  :  Skipping all further activity on "+sampleType+" sample "+sampleNameRefined );
		}

		//upload plugin monitoring file here
		//single file but saved as unique file name
		uploadAFile(/*furtherDir*/sampleNameRefined, "TS.startplugin.json", torrentPluginConfigJSONFileName, /*useS3*/ false);

		// The start JSON copy queued just above is not awaited here. The returned full server path
		// is what processPreEventSingleSample passes to importSample.
		return (uploadDirectory + File.separator + fileName);
	}

	private static void populateBarcodeSampleRefinedMap(){

		// The maps are rebuilt from scratch on each call, and for a barcodeId shared by two inputs
		// the last one wins.
		barcodeSampleRefinedMap = new HashMap<String, String>();
		barcodeVcfSampleRefinedMap = new HashMap<String, String>();
		barcodeUserInputMap = new HashMap<String, Map<String, Object>>();

		logger.info("");logger.info("");		
		for (Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps){
			String sampleNameRefined = (String)userInputJsonMap.get("sample");
			// Spaces become underscores in sample names; a missing "sample" value throws a
			// NullPointerException.
			sampleNameRefined = sampleNameRefined.replace(' ','_');

			String vcfSampleNameRefined = (String)userInputJsonMap.get("vcfSample");
			if(vcfSampleNameRefined != null) vcfSampleNameRefined = vcfSampleNameRefined.replace(' ','_');

			String barcodeId = (String)userInputJsonMap.get("barcodeId");

			barcodeSampleRefinedMap.put(barcodeId, sampleNameRefined);
			barcodeVcfSampleRefinedMap.put(barcodeId, vcfSampleNameRefined);
			barcodeUserInputMap.put(barcodeId, userInputJsonMap);
			if(uploadBam)
				logger.info("        Sample(s) for Upload      " + sampleNameRefined);

			// VCF names are logged only on the levels where summarize reports VCF outcomes.
			if ((isAPGMRun || (isAProtonRun && runLevel.equals("post"))) && uploadVcf)
				logger.info("    Vcf Sample(s) for Upload      "  + vcfSampleNameRefined);

			
		}
		logger.info("");logger.info("");
	}

	/**
	 * Counts non-empty basecaller bam files per barcode. PGM runs search basecaller_results;
	 * Proton runs search one subfolder per block_dirs entry, named by the entry's last path
	 * element. Every barcode in basecaller_dir starts at 0, so one with non-empty bams in 3 of 4
	 * blocks ends at 3.
	 */
	private static void populateBarcodeBamCounts()  throws RuntimeException {

		String baseCallerDir = (String)runinfoJsonMap.get("analysis_dir") 
		+ File.separator + "basecaller_results";
		ArrayList<String> pathsToSearch = new ArrayList<String>();
		if (isAPGMRun){
			pathsToSearch.add(baseCallerDir);
		} else if(isAProtonRun){
			ArrayList<String> blockDirs = null;
			try{
				blockDirs = (ArrayList<String>)runpluginJsonMap.get("block_dirs");
			} catch (Exception e){
				throw new RuntimeException("ERROR unable to determine the block directories from startplugin.json  [runplugin][block_dirs] ... exit(1)...");
			}
			if (blockDirs.isEmpty())
				throw new RuntimeException("ERROR Empty list of block directories from startplugin.json  [runplugin][block_dirs] ... exit(1)...");
			for (String blockDir : blockDirs){
				String blockId = new File(blockDir).getName();
				pathsToSearch.add(baseCallerDir + File.separator + blockId);
			}
		} else {
			throw new RuntimeException("populateBarcodeBamCounts()  Error Unable to determine run type");
		}

		File basecallerJsonFile = new File(baseCallerDir, "datasets_basecaller.json");

		ArrayList<Map<String, Object>> datasetsList = new ArrayList<Map<String, Object>>();
		try {
			getBaseCallerMap((String)runinfoJsonMap.get("basecaller_dir"), datasetsList);
		} catch (Exception x)  {
			
			flag_allSamplesAreInvalid = true;
			allSamplesInvalidReason = "BaseCaller Error";
			throw new RuntimeException("ERROR  :  BaseCaller Files Reading Error on Torrent Suite Analysis",x);
		}

		String individualBarcodeId = "";
		for (Map<String, Object> dataset : datasetsList) {
			try{

				String[] datasetNameFields = ((String)dataset.get("dataset_name")).split("/");
				individualBarcodeId = datasetNameFields[1].trim();

				if (individualBarcodeId.equalsIgnoreCase("No_barcode_match"))
					continue;
				// Every barcode except No_barcode_match is seeded, so a barcode with no non-empty
				// bam anywhere still has an entry of 0.
				barcodeBamCountsMap.put(individualBarcodeId, new Integer(0));

			} catch (Exception e){
				throw new RuntimeException("Error extracting barcode information from the datasets_basecaller.json  " + basecallerJsonFile.getAbsolutePath());																						
			}
		}


		for (String pathToSearch : pathsToSearch){
			basecallerJsonFile = new File(pathToSearch, "datasets_basecaller.json");

			datasetsList = new ArrayList<Map<String, Object>>();
			try {
				getBaseCallerMap(pathToSearch, datasetsList);
			} catch (Exception x)  {
				flag_allSamplesAreInvalid = true;
				allSamplesInvalidReason = "BaseCaller Error";
				throw new RuntimeException("ERROR  :  BaseCaller Files Reading Error on Torrent Suite Analysis",x);
			}


			for (Map<String, Object> dataset : datasetsList) {
				try{

					String[] datasetNameFields = ((String)dataset.get("dataset_name")).split("/");
					individualBarcodeId = datasetNameFields[1].trim();

					if (individualBarcodeId.equalsIgnoreCase("No_barcode_match"))
						continue;


					String bamFileName = (String)dataset.get("basecaller_bam");
					File linkBamFile = new File(pathToSearch, bamFileName);
					// The bam entry may be a link; the size of its canonical target is checked,
					// and empty targets are not counted.
					File actualBamFile = linkBamFile.getCanonicalFile();

					if (actualBamFile.length() == 0 ){
						continue;
					}

					Integer currentValue = barcodeBamCountsMap.get(individualBarcodeId);
					barcodeBamCountsMap.put(individualBarcodeId, (currentValue==null?1:currentValue+1));

				} catch (Exception e){
					throw new RuntimeException("Error extracting barcode information from the datasets_basecaller.json  " + basecallerJsonFile.getAbsolutePath());																						
				}
			}
		}
	}

	/**
	 * Reads datasets_basecaller.json from the given folder, appends dataset maps to dList and
	 * returns the whole parsed map; callers pass a fresh list. The file must parse to a non-empty
	 * map with a datasets list, while read_groups is optional. On barcoded runs other than Proton
	 * pre, datasets whose first read group is marked filtered get _iru_isFiltered.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	private static Map<String, Object> getBaseCallerMap(String baseCallerDir, ArrayList<Map<String, Object>> dList) throws RuntimeException {
		File basecallerJsonFile = new File(baseCallerDir, "datasets_basecaller.json");

		Map<String, Object> datasets_BaseCallerJsonMap = null;
		try {
			datasets_BaseCallerJsonMap = jsonMapper.readValue(basecallerJsonFile, Map.class);
		} catch (Exception e){
			throw new RuntimeException("ERROR  :  Unable to read the basecaller datasets "
					+ basecallerJsonFile.getAbsolutePath(), e);
		}

		if (datasets_BaseCallerJsonMap == null)
			throw new RuntimeException("ERROR  :  Unable to read the datasets_basecaller.json from "
					+ basecallerJsonFile.getAbsolutePath());

		if (datasets_BaseCallerJsonMap.isEmpty())
			throw new RuntimeException("ERROR  :  Error in getting contents of datasets_basecaller.json from "
					+ basecallerJsonFile.getAbsolutePath());

		ArrayList<Map<String, Object>> datasetsList = null;
		try {
			// A missing datasets key makes the isEmpty call throw, which is reported as an
			// extraction error.
			datasetsList = (ArrayList<Map<String, Object>>)datasets_BaseCallerJsonMap.get("datasets");

			if (datasetsList.isEmpty()){
				logger.info(""); logger.info("WARNING  :  Empty datasets in " + basecallerJsonFile.getAbsolutePath());logger.info("");
			}
		} catch(Exception e){

			throw new RuntimeException("ERROR  :  Unable to extract the datasets list from "
					+ basecallerJsonFile.getAbsolutePath(), e);
		}

		HashMap<String, Object> readGroupsHash = null;
		try {

			readGroupsHash = (HashMap<String, Object>) datasets_BaseCallerJsonMap.get("read_groups");
			if (readGroupsHash.isEmpty()){
				logger.info("");
				logger.info("WARNING  :  Empty read_groups in " + basecallerJsonFile.getAbsolutePath());
				logger.info("");				
			}
		}catch (Exception e){
			logger.info("WARNING  :  Unable to extract the read_groups from "
					+ basecallerJsonFile.getAbsolutePath(), e);
		}

		for (Map<String, Object> dlistEntry : datasetsList){
			try {
				// Only the first read group of a dataset decides filtering. When read_groups is
				// missing at the top level, every dataset is appended unmarked.
				if(readGroupsHash != null && dlistEntry.containsKey("read_groups")){

					ArrayList<String> datasetsReadsGroups = (ArrayList<String>)dlistEntry.get("read_groups");
					if ( datasetsReadsGroups == null || datasetsReadsGroups.isEmpty())
						continue;

					String readGroupElement = datasetsReadsGroups.get(0);
					if ( readGroupElement == null || readGroupElement.isEmpty())
						continue;

					if (readGroupsHash.containsKey(readGroupElement)){

						HashMap<String, Object> readGroupsHashEntry = (HashMap<String, Object>)readGroupsHash.get(readGroupElement);
						if (readGroupsHashEntry != null && readGroupsHashEntry.containsKey("filtered")){
							// Filtering is ignored on unbarcoded runs and at Proton pre, so those
							// levels see datasets unmarked.
							if (LauncherForUploadOnly.isBarcodeRun() && !(LauncherForUploadOnly.isAProtonRun && LauncherForUploadOnly.runLevel.equalsIgnoreCase("pre"))){
								boolean filteredOut = (Boolean)readGroupsHashEntry.get("filtered");
								if (filteredOut)
									dlistEntry.put("_iru_isFiltered", "bam file deleted by barcode filtering");
							}
						}
					}
				}
			} catch (Exception e){
				// a malformed read group entry leaves the dataset unmarked
			}
			// Datasets reach here unless they had a read_groups entry that was empty or began with
			// an empty name; the continue statements above leave those out of dList.
			dList.add(dlistEntry);
		}

		return datasets_BaseCallerJsonMap;

	}


	private static void sendEmail1() throws Exception{

		WSStubConnections wsconn = WSStubConnections.getInstance();

		// The body is the plugin timestamp, a <br> break and a fixed line, and the first
		// sendAnEmail argument is empty.
		String emailBodyOnStartOfUpload = pluginExecTimeStamp
		+ "<br>"
		+ " Upload of files started  ";

		final String emailMessage = wsconn.sendAnEmail("",
				"IR-Uploader Notification",
				emailBodyOnStartOfUpload);

		logger.info("\nemail 1 : " + emailMessage);
	}


	private static void sendEmail2() throws Exception{

		WSStubConnections wsconn = WSStubConnections.getInstance();

		String emailBodyOnEndOfUpload = pluginExecTimeStamp
		+ "<br>"
		+ " Upload of files completed";

		final String emailMessage2 = wsconn.sendAnEmail("",
				"IR-Uploader Notification",
				emailBodyOnEndOfUpload);

		logger.info("\nemail 2 : " + emailMessage2);
	}


	/**
	 * Quick-mode answers print the server's reply to stdout, and main then exits 0.
	 */
	private static void onVersionEvent() throws Exception{
		WSStubConnections wsconn = WSStubConnections.getInstance();

		System.out.println(wsconn.getVersion());

	}

	private static void onWorkflowEvent() throws Exception{
		WSStubConnections wsconn = WSStubConnections.getInstance();

		System.out.println(wsconn.getWorkflowListAndApplicationType(new ResponseStatus()));

	}

	private static void onUserDetailsEvent(String userName, String password) throws Exception{
		WSStubConnections wsconn = WSStubConnections.getInstance();

		// Passes the user name and the Base64-decoded password taken from -u and -w.
		System.out.println(wsconn.getUserDetails(userName, password));

	}


	/**
	 * Pretty-prints any object as JSON through jf and m and ends the text with a newline.
	 */
	public static String toJSON(Object obj) throws IOException{
		StringWriter sw = new StringWriter();
		JsonGenerator jg = jf.createJsonGenerator(sw);
		jg.useDefaultPrettyPrinter(); // enable indentation
		m.writeValue(jg, obj);
		return sw.toString() + "\n";
	}
}
