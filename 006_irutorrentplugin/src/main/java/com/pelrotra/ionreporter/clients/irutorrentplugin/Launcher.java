/*
 * Runs one uploader invocation from the command line. Options and the start-plugin JSON are read
 * into static fields, a connection to the IR web services is opened and authenticated through the
 * WSStubConnections singleton, and one run-level handler (pre, block, post or default) is then
 * chosen by the suffix of the -o option. Nearly all state is static and shared, so main must fill
 * the maps, paths, version values and sample names before any handler or helper reads them. Large
 * files go through FileUploader threads registered in fileUploaderThreads and joined by the wait
 * methods, while small metadata and marker files go directly through
 * WSStubConnections.uploadAFileFromBytes. Per-sample failures are kept as reasons in the
 * invalid-sample maps, and later steps skip those samples; unless an early System.exit ends the
 * run, main's finally block flushes the status block, summarizes, uploads client logs and stops
 * the ChannelManager, in that order.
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
 * object for launching an analysis via the IonReporterUploader Client
 */
public class Launcher
{
	/**
	 * Assigned in main only after the workflow and version options have already exited, so code
	 * reached on that early path runs while this is still null.
	 */
	private static Logger logger = null;
	/**
	 * Opened (truncating) in main only for whole-chip runs or the pre level of composite runs.
	 * windUpStatusBlockForPre writes the buffered text into it, closes it and sets it back to
	 * null, and main's finally block closes it only if it is still open.
	 */
	private static BufferedWriter blockStatusBW = null;
	/**
	 * Collects plain-text messages during start-up, such as the in-progress link and
	 * report-version warnings. They reach the status html only when windUpStatusBlockForPre
	 * converts them with writeStatusBlockHtmlEntry.
	 */
	private static StringBuffer forBlockStatus =new StringBuffer();



	/**
	 * Used together with objectMapper only by toJSON; reading of input JSON goes through
	 * jsonMapper instead.
	 */
	static JsonFactory jsonFactory = new JsonFactory();
	static ObjectMapper objectMapper = new ObjectMapper();
	static String w = null;


	/**
	 * The four connection values come from the -p, -t, -a and -x options or from pluginconfig, and
	 * basicConnectionOpen joins protocol, server and port into the service URL.
	 */
	static String protocol="";
	static String authToken="";
	static String serverAddress = "";
	static String port = "";
	/**
	 * Set from -o by basicOptionChecks. "workflow" and "version" are handled before any plugin
	 * JSON is read; every other value is matched in main by its ending, pre, block, post or
	 * default.
	 */
	static String runOption = "";
	/**
	 * Trimmed first line of timestamp.txt in the plugin results directory. It names the upload sub
	 * folder and is appended to every set id, so runs with different timestamps never share set
	 * ids.
	 */
	static String pluginExecTimeStamp = "";
	/**
	 * Holds "v" followed by the trimmed first line of submissionCount.txt, e.g. a file line "3"
	 * gives "v3"; it is the last segment of sampleUploadPath.
	 */
	static  String pluginSubmissionCount = "";
	/**
	 * A random UUID per run. On composite runs the pre level writes it to uploadSessionTrack.txt
	 * and later levels read it back, so all levels report under one id. It is set to "" when that
	 * file I/O fails, and an empty id turns off all session start and update calls.
	 */
	static  String uploadSessionTrackID = "";

	/**
	 * ShutdownThread logs the SIGINT message only when this is true; nothing in this class sets it
	 * to true.
	 */
	static boolean bStopAnalysisOnShutdown = false;





	/**
	 * Path from the -j option. Besides being parsed, this file is uploaded into each sample folder
	 * as TS.startplugin.json by uploadSampleMetaDataFile.
	 */
	static String torrentPluginConfigJSONFileName = "";
	/**
	 * Maps the key returned by uploadAFile, furtherDir plus separator plus destination name, to
	 * its started FileUploader. A second upload with the same key replaces the earlier entry, and
	 * waitForAllFileUploadsToComplete empties the map after joining.
	 */
	static HashMap<String, Object> fileUploaderThreads = new HashMap<String, Object>();
	static  ObjectMapper jsonMapper = new ObjectMapper();

	/**
	 * Loaded from TsToIrChipType.properties in the plugin directory; its keys are matched as
	 * substrings of the TS chip type by getIrChipType.
	 */
	static Properties tsToIrChipTypeProperties = new Properties();
	/**
	 * Loaded from IonReporterUploader.properties in the plugin directory; supplies parallel stream
	 * counts, segment sizes and optional retry counts, chosen by deployment and run type.
	 */
	static Properties iruProperties = new Properties();


	/**
	 * Barcode id to refined bam sample name, rebuilt by populateBarcodeSampleRefinedMap after the
	 * versioned names are set. A non-barcoded run stores its single sample under whatever
	 * barcodeId the entry has, possibly the null key, which HashMap allows.
	 */
	static Map<String, String>  barcodeSampleRefinedMap = new HashMap<String, String>();
	static Map<String, String>  barcodeVcfSampleRefinedMap = new HashMap<String, String>();
	/**
	 * Barcode id to the whole user-input entry, so barcoded bam uploads can write that entry's
	 * nucleotideType, cellularityPct and cancerType into readset metadata.
	 */
	static Map<String, Map<String, Object>>  barcodeUserInputMap = new HashMap<String, Map<String,Object>>();
	/**
	 * Refined bam sample name to failure reason. A repeated failure appends with " && ", e.g. "bam
	 * file not found " then "bam file not found  && unable to define sample S1_v2". Each step
	 * checks this map first and skips samples already in it.
	 */
	static Map<String, String>  inValidatedSamplesMap = new HashMap<String, String>();
	/**
	 * Same scheme as inValidatedSamplesMap, keyed by refined vcf sample names.
	 */
	static Map<String, String>  inValidatedVCFSamplesMap = new HashMap<String, String>();
	/**
	 * Filled only in summarize, from bam sample names in barcodeSampleRefinedMap that are not
	 * invalid, so it stays empty until summarize runs.
	 */
	static List<String>  validatedSamplesList = new ArrayList<String>();
	/**
	 * Filled by doUploadSingleSampleVcfFiles when a vcf sample passes every step without landing
	 * in inValidatedVCFSamplesMap.
	 */
	static List<String>  validatedVCFSamplesList = new ArrayList<String>();
	/**
	 * Built by populateSampleNameWorkflowNameMap: comma-joined sample names of one set id mapped
	 * to the workflow or the reason it was not launched; passed to the completion emails.
	 */
	static HashMap<String, String> sampleNameWorkflowNameMapForEmail = new HashMap<String, String>();


	/////
	// relevant info from startplugin json.
	static Map<String, Object> startPluginJsonMap = null;
	/**
	 * Holds the "runinfo" section: analysis, results, plugin and basecaller directories, the
	 * library reference, barcodeId, chipType and the plugin section.
	 */
	static Map<String, Object> runinfoJsonMap = new HashMap<String, Object>();
	static Map<String, Object> runinfoPluginJsonMap = new HashMap<String, Object>();
	static Map<String, Object> runinfoPluginuserInpJsonMap = new HashMap<String, Object>();

	/**
	 * One map per sample or barcode from runinfo.plugin.userInput. main enriches each entry with
	 * merged barcodedSamples details, versioned "sample" and "vcfSample" names, and suffixed
	 * "setid" and "vcfSetid", and all later steps read these enriched values.
	 */
	static ArrayList<Map<String, Object>>  runinfoPluginuserInputInfoJsonMaps = new ArrayList<Map<String, Object>>();


	/**
	 * The "runplugin" section: run_type, runlevel, blockId, numBlocks and runMode are read from
	 * it.
	 */
	static Map<String, Object> runpluginJsonMap = new HashMap<String, Object>();
	static Map<String, Object> planJsonMap = new HashMap<String, Object>();
	/**
	 * Plan section keyed by sample name; each value holds a "barcodes" list plus one details map
	 * per listed barcode, merged into user-input entries in main.
	 */
	static Map<String, Object> planBarcodedSamplesJsonMap = new HashMap<String, Object>();

	static Map<String, Object> pluginconfigJsonMap = new HashMap<String, Object>();
	static Map<String, Object> expMetaJsonMap = new HashMap<String, Object>();

	/**
	 * Optional "depends" section, passed to PluginUtils.getIncrementalPluginResultsDir to locate
	 * the variantCaller output directory.
	 */
	static Map<String, Object> dependsJsonMap = new HashMap<String, Object>();

	/**
	 * Assigned in main after the connection is ready; userEligibleToLaunchWorkflow fetches its own
	 * fresh list instead of reading this one.
	 */
	static Map<String, Object> currentWorkflowList = null;
	/**
	 * Workflow name to reasons it was not launched, joined with ". " by invalidateWorkflow;
	 * populateSampleNameWorkflowNameMap turns these into email text.
	 */
	static Map<String, String> invalidatedWorkflows = new HashMap<String, String>();

	////////////////////////////////////////


	static String pluginName = "IonReporterUploader";
	/**
	 * Default only; main replaces it with runinfo.plugin.version.
	 */
	static  String pluginVersion = "3.6.2 r58489";
	
	/**
	 * Default that no shown code replaces; the value actually written into metadata is
	 * TSReportVersion from version.txt.
	 */
	static String TSVersion = "3.2.1-1";

	static String TSReportVersion = "3.2.1-1";
	/**
	 * Loaded from version.txt in the analysis directory; only its Torrent_Suite property is read.
	 */
	static Properties TSReportVersionsProperties = null;


	/**
	 * runinfo "pluginresult" when present, otherwise ""; passed to StatusReporter to identify this
	 * plugin result.
	 */
	static String TSPluginResultID = "";


	/**
	 * Raw version from -v or pluginconfig "version". basicOptionChecks stores the API form here
	 * instead, and main overwrites it again from the option or config.
	 */
	static String IRVersion = "12";


	static String IRVersionFormattedForDisplay="IR 1.2";
	/**
	 * Compact form sent to the services and to FileUploader. The exact value "12" also makes bam
	 * readset metadata point at an .sff destination path.
	 */
	static  String IRVersionFormattedForApi = "12";
	/**
	 * Numeric form used for thresholds: below 2.0 mapped bams are not uploaded, from 1.6 session
	 * tracking is used, and from 4.0 S3, relation translation and deferred sample definition
	 * apply.
	 */
	static double IRVersionFormattedDouble = 1.2;
	
	
	
	/**
	 * Reported by the server; a false value selects the local.ir.* properties, a true one the
	 * pgm.* or proton.* properties.
	 */
	static boolean isCloudIRServerDeployment = true;
	
	
	/**
	 * Name of the status summary html inside commonScratchWriteDir, written by early levels and
	 * appended to by summarize.
	 */
	static String statusBlockSummaryHtmlFileName = "summary.html";

	/**
	 * Appended to "/grws" in the service URL built by basicConnectionOpen.
	 */
	static String GRWSVersion = "_1_2";


	static String instrumentName = "";
	static String runName = "";

	/**
	 * runinfo "library"; empty or "none" means no reference, which turns off mapped bam upload.
	 */
	static String TSReferenceName = "";


	/**
	 * Upload path reported by the server; stays "" if that call fails, leaving sampleUploadPath to
	 * start with a separator.
	 */
	static String orgUploadPath = "";
	/**
	 * Server path plus timestamp plus submission count, e.g. "<org>/<timestamp>/v3".
	 * doUploadBamFiles and doUploadSingleSampleVcfFiles recompute it from a fresh getUploadPath
	 * call.
	 */
	static String sampleUploadPath = "";


	/**
	 * Both values are read by resolvePgmOrProtonRun, which rejects either being empty.
	 */
	static String runType = "";    // from run plugin params in start plugin json
	static String runLevel = "";	// from run plugin params in start plugin json

	/**
	 * Set by resolvePgmOrProtonRun: "wholeChip" marks a PGM run and "composite" a Proton run,
	 * ignoring case. Any other run type leaves both false, so steps guarded by these flags are
	 * skipped.
	 */
	static boolean isAPGMRun=false;
	static boolean isAProtonRun=false;


	// 128MB default
	static int fileSegmentSize = 134217728;


	/**
	 * Passed to the ChannelManager; main replaces the default with the stream count from the
	 * properties file.
	 */
	static int numParallelStreams = 5;



	/**
	 * Passed to each FileUploader and to ClientUtils.initProgressHash as the limit of open files.
	 */
	static int filesOpenCountMax = 5;
	// no: of times to retry a file upload
	static  int segmentUploadRetryCount = 3;
	/**
	 * Retry count for whole files; main overrides it only when file.upload.retry.count is present
	 * and non-empty.
	 */
	static  int fileUploadRetryCount = 3;
	/**
	 * Retry count for transfer control calls, passed to WSStubConnections; overridden by
	 * txfr.ctrl.api.retry.count when set.
	 */
	private static int ctrlSignalsRetryCount = 3;


	/**
	 * Trimmed first line of serial.txt, written as Device.ID in readset metadata.
	 */
	static String instrument_serial_number = "";

	/**
	 * expmeta "chipBarcode", or "Unknown_" plus a random UUID when missing or empty, so Chip.ID is
	 * never blank.
	 */
	private static String tsChipId = "";
	/**
	 * tsChipType and irChipType are assigned only in checkIRCredit; until then irChipType is ""
	 * and writeMetaDataKey omits the Chip.Type line.
	 */
	static String tsChipType = "";
	static String irChipType = "";
	/**
	 * runplugin "blockId". When non-empty it prefixes destination bam names, and for mapped bams
	 * on composite runs it names the block_ directory holding rawlib.bam.
	 */
	static String blockId = "";
	/**
	 * String form of runplugin "numBlocks", written as Data.Total.Block unless the run is
	 * whole-chip or the sample is vcf.
	 */
	static String numBlocksString = "";
	
	/**
	 * Forced false below IR 4.0; otherwise replaced by UploadUtilities.getS3UploadRequirement, and
	 * s3UploadIsDirect then comes from UploadUtilities.isS3Direct.
	 */
	static boolean s3UploadRequired  = true;
	static boolean s3UploadIsDirect = true;

	
	// whether the workflow analysis cost needs to be checked before starting an analysis
	static boolean e1_workflowCostCheck = true;

	/**
	 * Passed to each FileUploader and to WSStubConnections.
	 */
	static boolean e1_availableStorageSpaceCheck = true;

	/**
	 * pluginconfig "upload", trimmed. "both" keeps bam and vcf uploads, "bam_only" drops vcf,
	 * "vcf_only" drops bam, and any other value turns off both.
	 */
	static  String uploadFileTypeOption = "both";
	static  boolean uploadBam = true;
	static  boolean uploadVcf = true;
	
	/**
	 * When true, bams come from rawlib.bam files in the analysis directory instead of the
	 * basecaller bams; main clears it below IR 2.0 or without a reference.
	 */
	static  boolean uploadMappedBam = true;
	

	/**
	 * analysisDir holds version.txt; resultsDir holds startplugin.json, drmaa_stdout.txt and
	 * log.txt uploaded as client logs.
	 */
	static   String analysisDir = "";
	/**
	 * Plugin results directory (runinfo.plugin.results_dir), where the status html, timestamp,
	 * submission count, serial number, version suffixes and session track id files live.
	 */
	static   String commonScratchWriteDir = "";
	static   String resultsDir = "";
	static String dir = "/";

	// Status of the run
	private static StatusReporter  statusReporter=null;


	/**
	 * Becomes true only after the ChannelManager is started and the sanity test file is uploaded.
	 * uploadClientLogs and the completion emails are skipped while it is false.
	 */
	private static boolean flag_uploaderReady = false;
	/**
	 * Set in main when the post level finds "__ALL__SAMPLES__" in the invalid list from earlier
	 * levels; summarize then marks every sample invalid.
	 */
	private static boolean flag_allSamplesAreInvalid = false;
	private static String allSamplesInvalidReason = "";



	/**
	 * Three-byte body shared by the marker files: *.uploaded, *.upload.done and *.upload.error.
	 */
	static final byte[] smallFileContent = new byte[]{'1','2','3'} ;



	/**
	 * Set by uploadBedFile to the bed file's destination path. While non-null,
	 * writeReadSetMetadataProp adds a bedfile line; onBlockEvent never calls uploadBedFile, so
	 * block-level metadata lacks it.
	 */
	static String dstBedFilePath = null;
	

	/**
	 * Registered as a JVM shutdown hook in main once sample names are settled. It only logs, and
	 * only when bStopAnalysisOnShutdown is true; exceptions during logging are caught and logged
	 * as interruption.
	 */
	static class ShutdownThread extends Thread {
		public void run() {
			try {
				if(bStopAnalysisOnShutdown) {
					logger.info("Received SIGINT. Shutting down .... ");
				}
			} catch (Exception e) {
				logger.info("Launcher.shutdownThread couldnt shut down properly due to interruption "+e.getMessage());
			}
		}
	}

	/** Function to perform a upload of an individual file
	 *
	 */
	public static String uploadAFile(String furtherDir,  String dstFileName, String sourceFileToUpload, boolean dontUploadToS3) throws IOException {
		// Builds a FileUploader thread from the static settings, starts it and registers it under
		// its key without waiting. The returned key is what waitForAFileUploadToComplete needs;
		// otherwise the thread is joined later by waitForAllFileUploadsToComplete.
		FileUploader fup = new FileUploader();

		fup.setSampleUploadPath(sampleUploadPath);
		fup.setFurtherDir(furtherDir);
		fup.setSegmentSize(fileSegmentSize);

		fup.setDestinationFileName(dstFileName);
		fup.setSourceFile(sourceFileToUpload);
		// Reads results_dir from runinfo directly, the same value main stores in resultsDir.
		fup.setResultsDir((String) runinfoJsonMap.get("results_dir"));
		fup.setFilesOpenCountMax(filesOpenCountMax);
		fup.setIRVersionFormattedForApi(IRVersionFormattedForApi);
		fup.setFileRetryCount(fileUploadRetryCount);
		fup.setAvailableStorageSpaceCheck(e1_availableStorageSpaceCheck);
		// data files (flag set) follow the S3 setting, auxiliary files are never sent to S3
		if(!dontUploadToS3) {
			fup.setS3UploadsRequired(false);
		} else {
			fup.setS3UploadsRequired(s3UploadRequired);
		}
		
		fup.setS3UploadIsDirect(s3UploadIsDirect);

		// Proxy values are copied from the singleton, which main fills from the environment before
		// connecting, so uploads started earlier would copy whatever it held then.
		WSStubConnections wsconn  = WSStubConnections.getInstance();
		fup.setHttpProxyUser(wsconn.getHttpProxyUser());
		fup.setHttpProxyPassword(wsconn.getHttpProxyPassword());
		fup.setHttpProxyServer(wsconn.getHttpProxyServer());
		fup.setHttpProxyPort(wsconn.getHttpProxyPort());

		// Started before registration; the key joins folder and name, e.g. furtherDir "S1_v2" and
		// name "a.bam" give "S1_v2/a.bam", and an empty furtherDir gives "/report.pdf".
		fup.start();
		String key = furtherDir+File.separator+dstFileName;
		fileUploaderThreads.put(key, fup);
		return key;
	}

	/** Function to wait for all the file upload threads to finish
	 *  Waits until all concurrently running upload threads have returned.
	 *
	 */
	public static  HashMap<String, HashMap<String, Object>> waitForAllFileUploadsToComplete() {
		// Joins each registered uploader one by one in HashMap order, pausing one second after
		// each, and collects key to getFileStatus. An interrupt stops the loop early, yet the map
		// is still cleared, so uploaders not yet joined leave no status in the result.
		HashMap<String, HashMap<String, Object>> returnHash = new HashMap<String, HashMap<String,Object>>();
		for(String k : fileUploaderThreads.keySet()) {
			FileUploader fupThread = (FileUploader) fileUploaderThreads.get(k);
			fupThread.waitForThisToDie();
			returnHash.put(k, fupThread.getFileStatus());
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				logger.info("Launcher.main() interrupted while waiting for all file uploads to finish. Currently waiting on  "+fupThread.getSourceFile());
				break;
			}
		}
		// Clearing lets the next round of uploads start from an empty registry; a later lookup by
		// an old key finds nothing.
		fileUploaderThreads.clear();
		return returnHash;
	}


	/** Function to wait for an individual file upload thread to finish */
	public static  HashMap<String, HashMap<String, Object>> waitForAFileUploadToComplete(String key) {
		// Joins only the uploader for this key and returns key to status. An unknown or already
		// cleared key yields an empty map, and callers then fail when reading its "error" entry.
		// The entry stays registered, so the next waitForAllFileUploadsToComplete waits on it
		// again before clearing it.
		HashMap<String, HashMap<String, Object>> returnHash = new HashMap<String, HashMap<String,Object>>();
		if (fileUploaderThreads.containsKey(key)){
			FileUploader fupThread = (FileUploader) fileUploaderThreads.get(key);
			fupThread.waitForThisToDie();
			returnHash.put(key, fupThread.getFileStatus());
		}
		return returnHash;
	}

	/**
	 * Appends "key=value" only when the map holds a non-empty value, e.g. {"userid":"u1"} with key
	 * IR.userid gives "IR.userid=u1\n"; a missing or empty entry writes nothing. The map itself
	 * must not be null.
	 */
	private static void  writeMetaDataKey(StringBuffer bf, String key, String keyInMap, Map<String, Object> map) throws IOException {
		if(map.get(keyInMap) != null && !map.get(keyInMap).toString().isEmpty()){
			bf.append(key+"="+ map.get(keyInMap) + "\n");
		}
	}


	/**
	 * Same rule for a direct value: null or empty writes no line, so optional metadata keys simply
	 * disappear.
	 */
	private static void  writeMetaDataKey(StringBuffer bf, String key, String value) throws IOException {
		if(value != null && !value.isEmpty()){
			bf.append(key+"="+ value + "\n");
		}
	}


	/**
	 * Builds the readset (r.*) metadata properties text from the static maps and arguments. Each
	 * key is written through writeMetaDataKey, so blank values are left out. The destination path
	 * decides Format, and run type plus sampleType decide instrument model, bulk flag and block
	 * counts.
	 */
	private static  StringBuffer writeReadSetMetadataProp(String sampleType, String dstFilePath, String serialNo,  String report, String barcodeId, String sampleName, String TSVersion, String IRVersion, Map<String, Object> userInputJsonMap) throws IOException {
		StringBuffer sb = new StringBuffer();

		writeMetaDataKey(sb, "Sample.Name",sampleName );
		writeMetaDataKey(sb, "File.Path", dstFilePath);
		writeMetaDataKey(sb, "Chip.ID", tsChipId);
		writeMetaDataKey(sb, "Chip.Type", irChipType);
		writeMetaDataKey(sb, "Device.ID", serialNo);
		writeMetaDataKey(sb, "TS.username","username",  runinfoJsonMap);
		writeMetaDataKey(sb, "TS.plan.username","username",  planJsonMap);
		writeMetaDataKey(sb, "IR.userid","userid",  pluginconfigJsonMap);
		writeMetaDataKey(sb, "TS.chipDescription","chipDescription",  runinfoJsonMap);
		writeMetaDataKey(sb, "instrument","instrument",  expMetaJsonMap);
		writeMetaDataKey(sb, "TS.server","net_location",  runinfoJsonMap);
		writeMetaDataKey(sb, "TS.exp.run.name","run_name",  expMetaJsonMap);
		writeMetaDataKey(sb, "TS.exp.run.date","run_dat",  expMetaJsonMap);
		writeMetaDataKey(sb, "TS.exp.notes","notes",  expMetaJsonMap);

	
		
		// A null runMode or "single" writes FRAGMENT; any other runMode writes PE.
		String runMode = (String) runpluginJsonMap.get("runMode");
		if(runMode != null && !runMode.equalsIgnoreCase("single")) {
			writeMetaDataKey(sb, "Sequencing.Run.Type",       "PE");     
		} else {
			writeMetaDataKey(sb, "Sequencing.Run.Type",       "FRAGMENT"); 
		}

		
		writeMetaDataKey(sb, "Library.Preparation.Method", "librarykitname",  planJsonMap);
		writeMetaDataKey(sb, "Instrument.QC.File.Path", report);
		if(dstBedFilePath != null) {
			writeMetaDataKey(sb, "bedfile", dstBedFilePath);
		}
		
		
		writeMetaDataKey(sb, "Barcode", barcodeId);
		writeMetaDataKey(sb, "Promo", "promo",  planJsonMap);
		// Format follows the destination path's ending; callers pass an .sff path for API version
		// 12, so Format is sff there even for bam uploads, and a path with another ending writes
		// no Format line.
		if ( dstFilePath.endsWith("sff") ) {
			writeMetaDataKey(sb, "Format", "sff");
		} else if ( dstFilePath.endsWith("bam") ) {
			writeMetaDataKey(sb, "Format", "bam");
		} else if ( dstFilePath.endsWith("vcf") ) {
			writeMetaDataKey(sb, "Format", "vcf");
		}
		
		
		writeMetaDataKey(sb, "Project.Name", "project",  expMetaJsonMap);
		writeMetaDataKey(sb, "Library.Name", "library",        runinfoJsonMap);

		writeMetaDataKey(sb, "Run.Date", "date",        planJsonMap);

		// run_type must be present, since equalsIgnoreCase is called on it.
		String run_type =  (String) runpluginJsonMap.get("run_type");
		
		// Trace: a composite run with a bam sample keeps PROTON, bulk "true" and numBlocksString;
		// a "wholechip" run, or any vcf sample, gives PGM, "false" and "1". Data.Current.Block is
		// blockId in every case and disappears when blockId is empty.
		String instrumentModel = "PROTON";
		String bulkUpload = "true";
		String numBlocks = numBlocksString;
		if(run_type.equalsIgnoreCase("wholechip")) {
			instrumentModel = "PGM";
			bulkUpload = "false";
			numBlocks = "1";			
		}
		
		if(sampleType.equalsIgnoreCase("vcf")) {
			instrumentModel = "PGM";
			bulkUpload = "false";
			numBlocks = "1";	
		}
				
		writeMetaDataKey(sb, "Instrument.Model", instrumentModel);
		writeMetaDataKey(sb, "bulkUpload",           bulkUpload);

		writeMetaDataKey(sb, "Data.Total.Block",           numBlocks);

		writeMetaDataKey(sb, "Data.Current.Block",         blockId);
		
	
		
		writeMetaDataKey(sb, "IR.Uploader.Version", "version", runinfoPluginJsonMap);
		writeMetaDataKey(sb, "Torrent.Suite.Version",      TSVersion);
		writeMetaDataKey(sb, "Ion.Reporter.Version",      IRVersion);
		// SessionTrackingNo is written only from IR 1.6 on, matching the versions where main
		// starts session tracking; an empty id writes nothing.
		if(IRVersionFormattedDouble >= 1.6) {
			writeMetaDataKey(sb, "SessionTrackingNo",      uploadSessionTrackID); 
		}
		
		// userInputJsonMap supplies nucleotideType, cellularityPct and cancerType; barcoded
		// callers pass the entry from barcodeUserInputMap for the barcode.
		writeMetaDataKey(sb, "nucleotideType",  "NucleotideType",    userInputJsonMap);
		writeMetaDataKey(sb, "cellularityPct", "cellularityPct",    userInputJsonMap);
		writeMetaDataKey(sb, "cancerType", "cancerType",    userInputJsonMap);


		return sb;
	}





	/**
	 * Exits with 0 on success and 1 on failure.
	 */
	public static void main(String[] args) 
	{
		// Stays 0 unless one of the catch blocks sets it to 1; the final System.exit reports it.
		// The -h path and the workflow/version path call System.exit inside the try, so their
		// finally steps never run.
		int exitCode = 0;

		// The literal string "null" is the token until -t or pluginconfig supplies one.
		authToken = "null";

		ChannelManager cm = null;

		try {
			Options opt = new Options();
			opt.addOption("h", false, "Print help");
			opt.addOption("j", true, "Torrent Plugin runtime configuration (json) file");
			opt.addOption("l", true, "log file");
			opt.addOption("t", true, "authToken");
			opt.addOption("p", true, "protocol");
			opt.addOption("a", true, "serverNameOrIP");
			opt.addOption("x", true, "port");
			opt.addOption("v", true, "version");
			opt.addOption("o", true, "Run Option");

			BasicParser parser = new BasicParser();
			CommandLine cl = parser.parse(opt, args);

			// Help exits with status 1 before any connection or logging.
			if (cl.hasOption("h")) {
				System.out.println("[-j plugin starter config file] [-p protocol] [-a serverURL] [-x port] [-t auth token] [-l log file] [-v version] [-o run option] ");
				System.exit(1);
			}

			// Copies only the values given on the command line; the early workflow/version branch
			// relies on these because no plugin JSON has been read yet.
			basicOptionChecks(cl);
			// these two run options only need a connection to IR, not the full initialization.
			if(runOption.equals("workflow") || runOption.equals("version")) {
				// On success this branch ends the process with status 0; any failure is rethrown
				// wrapped and handled by the outer catch as a failed run.
				try {
					WSStubConnections wsconn  = WSStubConnections.getInstance();
					if(basicConnectionOpen() != 0) {
						System.out.println("ERROR  : IonReporterUploader unable to open connection to IR.");
						throw new Exception ("ERROR  : IonReporterUploader unable to open connection to IR.");
					}
					if(!wsconn.authCheck().startsWith("SUCCESS")) {
						System.err.println("ERROR  : IonReporterUploader IR authentication failed.");
						throw new Exception ("ERROR  : IonReporterUploader IR authentication failed.");
					}
					if(runOption.equals("workflow")) {
						onWorkflowEvent();
					}
					if(runOption.equals("version")) {
						onVersionEvent();
					}
				} catch(Exception e) {
					System.err.println("ERROR in IR connection / authentication " + e.getMessage());
					throw new Exception ("ERROR in IR connection / authentication " , e);
				}
				System.exit(0);
			}

			logger = Logger.getLogger(Launcher.class);
			logger.info("Ion Reporter Analysis Launcher Client Started...");
			
			
			  // RUNINFO__PLUGIN_DIR must point at the plugin directory; a missing properties file
			  // ends the process with status 1 at once.
			  File iruPropertiesFile = new File(System.getenv("RUNINFO__PLUGIN_DIR"),"IonReporterUploader.properties");
	   
			  if(!iruPropertiesFile.exists()){
				  System.err.println("ERROR unable to find the IonReporterUploader Properties file " + iruPropertiesFile.getAbsolutePath());
				  System.exit(1);
			 }
			  
			  iruProperties.load(new FileInputStream(iruPropertiesFile));
			

			
			
			
			// The log file named by -l, or IonReporterPlugin.log in the working directory, is
			// created together with its parent directories when absent.
			File logFile = null;
			if(cl.hasOption("l")){
				logFile =	new File(cl.getOptionValue("l"));
			}else{
				logFile = new File(".","IonReporterPlugin.log");
			}
			if(!logFile.exists()) {
				if (logFile.getParentFile() != null) logFile.getParentFile().mkdirs();
				logFile.createNewFile();
			}

			// The path logged comes from the log.home system property, not from the -l file above.
			String logHome = System.getProperty("log.home");
			logger.info("log file is "+ new File(logHome, "log.txt").getAbsolutePath());


			logger.info("run option is "+ runOption);

			// Every run level needs -j; without it a RuntimeException below marks the run as
			// failed.
			if (cl.hasOption("j")) {
				forBlockStatus.append("Upload to Ion Reporter is in progress. Please click <a href=status.html>here</a> for the upload status."+"\n");
				torrentPluginConfigJSONFileName = cl.getOptionValue("j");
				// Read the plugin json file into a hashmap...
				File pluginConfigFile = new File(torrentPluginConfigJSONFileName);
				try{
					// The whole JSON is read as untyped maps and lists; the sections below are
					// pulled out by key and cast.
					startPluginJsonMap = jsonMapper.readValue(pluginConfigFile, Map.class);
				} catch (Exception e){
					throw new RuntimeException("ERROR  :  could not read json data from startplugin.json " + torrentPluginConfigJSONFileName, e);
				}

				try {
					pluginconfigJsonMap = (Map<String, Object>) startPluginJsonMap.get("pluginconfig");
				} catch (Exception e) {
					throw new RuntimeException("ERROR  :  could not read json data [startplugin.json] [pluginconfig]   " + torrentPluginConfigJSONFileName, e);
				}

				try{
					// A missing or null "upload" entry throws inside toString, which is ignored,
					// so the option stays "both".
					uploadFileTypeOption =  pluginconfigJsonMap.get("upload").toString().trim();
				}catch(Exception e){
				}
				logger.info("Upload Files of type(s) : "+uploadFileTypeOption);
				// Trace: "bam_only" keeps uploadBam and clears uploadVcf; "vcf_only" does the
				// reverse; "both" keeps both; any other value clears both.
				if(!uploadFileTypeOption.equalsIgnoreCase("bam_only") &&  !uploadFileTypeOption.equalsIgnoreCase("both")) {
					uploadBam = false;
				}

				if(!uploadFileTypeOption.equalsIgnoreCase("vcf_only") &&  !uploadFileTypeOption.equalsIgnoreCase("both")) {
					uploadVcf = false;
				}

				try {
					planJsonMap = (Map<String, Object>) startPluginJsonMap.get("plan");
				} catch (Exception e) {
					throw new RuntimeException("ERROR  :  could not read json data [startplugin.json] [plan]   " + torrentPluginConfigJSONFileName, e);
				}
				// [barcodedSamples] may be either a json object or a json string
				try {
					planBarcodedSamplesJsonMap = (Map<String, Object>) planJsonMap.get("barcodedSamples");
				} catch (Exception e) {
					try {
						String tryString = (String) planJsonMap.get("barcodedSamples");
						planBarcodedSamplesJsonMap = (Map<String, Object>) jsonMapper.readValue(tryString, Map.class);
						
					} catch (Exception x ) {
						planBarcodedSamplesJsonMap = new HashMap<String, Object>();
					}
				}
				// A plan without barcodedSamples yields null here, replaced by an empty map so the
				// merge loop below has nothing to do.
				if (planBarcodedSamplesJsonMap == null) {
					planBarcodedSamplesJsonMap = new HashMap<String, Object>();
				}

				
				// A non-map depends section is ignored, leaving dependsJsonMap as the empty
				// default.
				try {
					//<depends> section may not exist.
					if(startPluginJsonMap.containsKey("depends")) {
						dependsJsonMap = (Map<String, Object>) startPluginJsonMap.get("depends");
					}
				} catch (Exception e) {
				}
				
				
				try {
					expMetaJsonMap = (Map<String, Object>) startPluginJsonMap.get("expmeta");
				} catch (Exception e) {
					throw new RuntimeException("ERROR  :  could not read json data [startplugin.json] [expmeta]   " + torrentPluginConfigJSONFileName, e);
				}

				try {
					tsChipId = (String)expMetaJsonMap.get("chipBarcode");
				} catch (Exception x) {
					logger.info("WARNING  :  could not read json data [startplugin.json] [expmeta] [chipBarcode]   " + torrentPluginConfigJSONFileName);
				}
				// A missing or empty chip barcode is replaced by a random id, so each such run
				// gets a different Chip.ID.
				if (tsChipId == null || tsChipId.isEmpty())  {
					tsChipId = "Unknown_" + UUID.randomUUID().toString();
					logger.info("WARNING  :  unable to extract the chip barcode id from the plan. ");
					logger.info("            Assuming a random generated id of " + tsChipId);
				}


				try {
					// An empty instrument falls back to the "pgm" entry; a null instrument throws
					// on isEmpty, is caught, and leaves instrumentName null.
					instrumentName = (String) expMetaJsonMap.get("instrument");
					if(instrumentName.isEmpty()) {
						instrumentName =  (String) expMetaJsonMap.get("pgm");
					}
				} catch (Exception x) {
					logger.info("WARNING  :  could not read json data [startplugin.json] [expmeta] [instrument]  or [startplugin.json] [expmeta] [pgm]  " + torrentPluginConfigJSONFileName);
				}



				try {
					runName = (String) expMetaJsonMap.get("run_name");
				} catch (Exception x) {
					logger.info("WARNING  :  could not read json data [startplugin.json] [expmeta] [run_name]   " + torrentPluginConfigJSONFileName);
				}

				try {
					runinfoJsonMap = (Map<String, Object>) startPluginJsonMap.get("runinfo");
				} catch (Exception e) {
					throw new RuntimeException("ERROR  :  could not read json data [startplugin.json] [runinfo]   " + torrentPluginConfigJSONFileName, e);
				}

				// analysis_dir, results_dir and library are required; a missing one throws
				// NullPointerException, which the outer RuntimeException handler reports as a
				// failed run.
				analysisDir = runinfoJsonMap.get("analysis_dir").toString();

				logger.info("plugin directory is " +  runinfoJsonMap.get("plugin_dir"));

				resultsDir = runinfoJsonMap.get("results_dir").toString();

				// isBarcodeRun reads runinfo barcodeId, so it can be called only after
				// runinfoJsonMap is set just above.
				logger.info("Is a barcoded run : "+ isBarcodeRun());

				TSReferenceName = runinfoJsonMap.get("library").toString();

				if (runinfoJsonMap.containsKey("pluginresult")) {
					TSPluginResultID = runinfoJsonMap.get("pluginresult").toString();
				} 
				
				// Normalizes a missing plugin result id to "" for StatusReporter.
				if(null == TSPluginResultID || TSPluginResultID.isEmpty()) {
					TSPluginResultID = "";
				}

				try {
					runinfoPluginJsonMap = (Map<String, Object>) runinfoJsonMap.get("plugin");
				} catch (Exception e) {
					throw new RuntimeException("ERROR  :  could not read json data [startplugin.json] [runinfo][plugin]   " + torrentPluginConfigJSONFileName, e);
				}

				pluginName = runinfoPluginJsonMap.get("name").toString();
				// The plugin results directory becomes the shared scratch directory for all later
				// file reads and writes of this class.
				commonScratchWriteDir = (String) runinfoPluginJsonMap.get("results_dir");

				pluginVersion = runinfoPluginJsonMap.get("version").toString();
				if(pluginVersion == null) {pluginVersion = "";}
				logger.info("IonReporterUploader Version is " + pluginVersion);


				// Logged with the errors below when no usable user-input list is found.
				String missingUserInputMapsTipsMessage = "   Tip  :  Likely that the plan may not be configured with Sample Relationships, workflows, etc";

				try {
					// userInput may be a map holding a "userInputInfo" list or the list itself; a
					// list makes the map cast throw, and the catch retries it as the list.
					runinfoPluginuserInpJsonMap = (HashMap<String, Object>) runinfoPluginJsonMap.get("userInput");
					runinfoPluginuserInputInfoJsonMaps = (ArrayList<Map<String, Object>>) runinfoPluginuserInpJsonMap.get("userInputInfo");
				} catch (Exception e) {
					try {
						runinfoPluginuserInputInfoJsonMaps = (ArrayList<Map<String, Object>>) runinfoPluginJsonMap.get("userInput");
					} catch (Exception x) {
						logger.info("");
						logger.info("");
						logger.info(missingUserInputMapsTipsMessage);
						logger.info("");
						logger.info("");
						throw new RuntimeException("ERROR  :  could not read json data [startplugin.json] [runinfo] [plugin] [userInput] [userInputInfo]   " + torrentPluginConfigJSONFileName, e);
					}
				}

				// A null or empty list ends the run: every later step iterates these entries.
				if (runinfoPluginuserInputInfoJsonMaps == null || runinfoPluginuserInputInfoJsonMaps.isEmpty()) {
					logger.info("");
					logger.info("");
					logger.info(missingUserInputMapsTipsMessage);
					logger.info("");
					logger.info("");
					throw new RuntimeException("ERROR  :  could not read json data [startplugin.json] [runinfo] [plugin] [userInput] [userInputInfo]   ... empty list  ...  " + torrentPluginConfigJSONFileName);
				}

				 // The first entry must also be non-empty; the non-barcoded paths read only entry
				 // 0.
				 Map<String, Object>  runinfoPluginuserInputJsonMapTemp = runinfoPluginuserInputInfoJsonMaps.get(0);
				 if(runinfoPluginuserInputJsonMapTemp.isEmpty()) {
					 throw new RuntimeException("ERROR  :  could not read json data [startplugin.json] [runinfo] [plugin] [userInputInfo] [userInput] [0]   ... empty dictionary  ...  " + torrentPluginConfigJSONFileName);
				 }

				try {
					runpluginJsonMap = (Map<String, Object>) startPluginJsonMap.get("runplugin");
				} catch (Exception e) {
					throw new RuntimeException("could not read json data [startplugin.json] [runplugin]   " + torrentPluginConfigJSONFileName, e);
				}
				
				// Must follow the runplugin read: it sets runType, runLevel and the PGM or Proton
				// flag that the following branches test.
				resolvePgmOrProtonRun();

				blockId = (String) runpluginJsonMap.get("blockId");
				// numBlocks is required; its absence throws NullPointerException and fails the
				// run.
				numBlocksString = runpluginJsonMap.get("numBlocks").toString();
				
				
				// Only the first level of a run (whole-chip, or composite pre) creates the summary
				// html, truncating any earlier one; the post level later reopens it in append
				// mode.
				if( (isAProtonRun && runLevel.equalsIgnoreCase("pre"))
					||    isAPGMRun) {
						blockStatusBW  = new BufferedWriter(new FileWriter(new File(commonScratchWriteDir, statusBlockSummaryHtmlFileName)));
				}
				
				// Status of the run.
				statusReporter = new StatusReporter(pluginName, TSPluginResultID, commonScratchWriteDir, runLevel, blockId);  
				
				// The same first levels clear earlier status so each run starts fresh; block and
				// post levels keep what earlier levels stored.
				if( (isAProtonRun && runLevel.equalsIgnoreCase("pre"))
					||    isAPGMRun) {
					statusReporter.cleanUp();
				}
				
				// Composite pre and post levels reset the progress text; block levels and
				// whole-chip runs leave it.
				if( (isAProtonRun && runLevel.equalsIgnoreCase("pre"))
					||  (isAProtonRun && runLevel.equalsIgnoreCase("post"))) {
					statusReporter.setProgress("");
				}
				
				
				statusReporter.putRunLevelStatus("Running", "false", "",  null);
				statusReporter.newWriteHtml();



				// The post level inherits failures reported by earlier levels. "__ALL__SAMPLES__"
				// is a sentinel that sets flag_allSamplesAreInvalid and is not itself a sample;
				// every other name is marked invalid.
				HashSet<String> consolidatedInvalidSamplesSet = null;
				if(runLevel.equals("post")) {
					consolidatedInvalidSamplesSet = statusReporter.getAllInvalidSamplesList();
					if(consolidatedInvalidSamplesSet.contains("__ALL__SAMPLES__")) {
						flag_allSamplesAreInvalid = true;
					}
					for(String k : consolidatedInvalidSamplesSet) {
						if(k.equals("__ALL__SAMPLES__")) {
							continue;
						}
						inValidatedSamplesMap.put(k, "another runlevel reports failure");
					}
				}
				
				// merge the per barcode details of the plan's barcodedSamples into the user input entries
				Set<String> planBarcodedSamplesJsonMapKeys = planBarcodedSamplesJsonMap.keySet();
				if (planBarcodedSamplesJsonMapKeys == null) {
					planBarcodedSamplesJsonMapKeys  = new HashSet<String>();
				}
				// Trace: {"S1":{"barcodes":["bc01"],"bc01":{"nucleotideType":"DNA"}}} finds the
				// entry with barcodeId "bc01", copies every details key into it, then sets sample
				// "S1", NucleotideType "DNA" and detailsAreFromBarcodeSamples "1". Barcodes
				// without a details map, or matching no entry, are only logged.
				for(String sName : planBarcodedSamplesJsonMap.keySet()) {
					Map<String, Object>  sampleInfo = (Map<String, Object>) planBarcodedSamplesJsonMap.get(sName);
					if(sampleInfo == null || sampleInfo.isEmpty()) {
						continue;
					}
					List<String> bcodes =  (List<String> )sampleInfo.get("barcodes");
					if(bcodes == null || bcodes.isEmpty()) {
						continue;
					}
					for(String bcode : bcodes) {
						Map<String, Object>  sampleBarcodeHash = (Map<String, Object>) sampleInfo.get(bcode);
						if(sampleBarcodeHash == null || sampleBarcodeHash.isEmpty()) {
							logger.info("WARN   :   Unable to merge barcode details "
									+ bcode + " from barcodedSamples section. No futher details of the sample are available for this barcode." );
							continue;
						}
						boolean foundBarcode=false;
						for(Map<String, Object> runinfoPluginuserInputJsonMap :  runinfoPluginuserInputInfoJsonMaps) {
							String b = (String)runinfoPluginuserInputJsonMap.get("barcodeId");
							if (null  == b || b.isEmpty() || !b.equals(bcode)) {
								continue;
							}
							// The marker makes the first merge win; a second sample listing the
							// same barcode cannot overwrite it.
							if(runinfoPluginuserInputJsonMap.containsKey("detailsAreFromBarcodeSamples") ) {
								logger.info("WARN   :   Unable to merge barcode details"
										+ bcode + " from barcodedSamples section. Such a barcode info was already merged from some other sample on the barcodeSamples set."
										+ " Ignoring the barcode details from the barcodedSamples section." );
							} else {
								for(String k : sampleBarcodeHash.keySet()) {
									runinfoPluginuserInputJsonMap.put(k, sampleBarcodeHash.get(k));
								}
								runinfoPluginuserInputJsonMap.put("sample",  sName);
								runinfoPluginuserInputJsonMap.put("NucleotideType", sampleBarcodeHash.get("nucleotideType"));
								runinfoPluginuserInputJsonMap.put("detailsAreFromBarcodeSamples",  "1");
								foundBarcode=true;
							}
							// Only the first entry carrying this barcode is considered, merged or
							// not.
							break;		
						}
						if(foundBarcode == false) {
							logger.info("WARN   :   Unable to merge barcode details"
									+ bcode + " from barcodedSamples section. No such barcode on the basecaller outputs. " +
									" Ignoring the barcode details from the barcodedSamples section." );						
						} 
				}
				
				}

				// Progress tracking is set up in the results directory before any upload reports
				// progress.
				ClientUtils.setProgressHashDir((String) runinfoJsonMap.get("results_dir"));
				ClientUtils.initProgressHash(filesOpenCountMax); 

				
				// Planned and experiment barcode kits must agree ignoring case, with null and
				// "none" both treated as "". Example: plan "kitA" against runinfo "none" compares
				// "kitA" with "" and aborts the run.
				String plannedBarcodeKit = (String) planJsonMap.get("barcodeId");
				if (plannedBarcodeKit == null) {
					plannedBarcodeKit =  "";
				}
				if (plannedBarcodeKit.equals("none")) {
					plannedBarcodeKit =  "";
				} 

				String experimentBarcodeKit = (String) runinfoJsonMap.get("barcodeId");
				if (experimentBarcodeKit == null) {
					experimentBarcodeKit = "";
				}
				if (experimentBarcodeKit.equals("none")) {
					experimentBarcodeKit = "";
				} 

				if (!plannedBarcodeKit.equalsIgnoreCase(experimentBarcodeKit)) {
					logger.info("ERROR :  Inconsistency in the planned barcode kit and the experiment barcode kit." 
							+ "  Planned barcode kit = \""+ plannedBarcodeKit + "\"   Expermient barcode kit = \"" + experimentBarcodeKit + "\"");
					throw new RuntimeException("Could not continue ...exit(1)..");
				}

				// For token, port, protocol and server the command line wins over pluginconfig; a
				// value missing from both ends the run.
				if (cl.hasOption("t")) {
					authToken = cl.getOptionValue("t");
					logger.info("auth token is from -t option ");
				}  else {
					if (pluginconfigJsonMap == null || pluginconfigJsonMap.get("token") == null || pluginconfigJsonMap.get("token").toString().equals("")) {
						throw new RuntimeException("ERROR  :  Unable to determine the Ion Reporter authentication token");
					} else {
						authToken = pluginconfigJsonMap.get("token").toString();
						logger.info("auth token is from the plugin configuration ");
					}
				}
				authToken = authToken.trim() ;

				if (cl.hasOption("x")) {
					port = cl.getOptionValue("x");
					logger.info("grws port is from -x option ");
				}  else {
					if (pluginconfigJsonMap == null || pluginconfigJsonMap.get("port") == null || pluginconfigJsonMap.get("port").toString().equals("")) {
						throw new RuntimeException("ERROR  :  Unable to determine the grws port");
					} else {
						port = pluginconfigJsonMap.get("port").toString();
						logger.info("grws port is from the plugin configuration");
					}
				}
				// Port, protocol and server are trimmed and stripped of every space, e.g. " 44 3 "
				// becomes "443", before the URL is built.
				port = port.trim() ;
				port = port.replace(" ","") ;
				logger.info("grws port is " + port);

				if (cl.hasOption("p")) {
					protocol = cl.getOptionValue("p");
					logger.info("grws protocol is from -p option ");
				}  else {
					if (pluginconfigJsonMap == null || (pluginconfigJsonMap.get("protocol") == null) || (pluginconfigJsonMap.get("protocol").toString().equals(""))) {
						throw new RuntimeException("ERROR  :  Unable to determine the grws protocol");
					} else {
						protocol = pluginconfigJsonMap.get("protocol").toString();
						logger.info("grws protocol is from the plugin configuration");
					}
				}
				protocol = protocol.trim();
				protocol = protocol.replace(" ","") ;
				logger.info("grws protocol is " + protocol);

				if (cl.hasOption("a")) {
					serverAddress = cl.getOptionValue("a");
					logger.info("grws server address is from -a option ");
				}  else {
					if (pluginconfigJsonMap == null || pluginconfigJsonMap.get("server") == null || pluginconfigJsonMap.get("server").toString().equals("")) {
						throw new RuntimeException("ERROR  :  Unable to determine the grws server address");
					} else {
						serverAddress = pluginconfigJsonMap.get("server").toString();
						logger.info("grws server address is from the plugin configuration");
					}
				}
				serverAddress = serverAddress.trim() ;
				serverAddress = serverAddress.replace(" ","") ;
				logger.info("grws server address is " + serverAddress);

				if (cl.hasOption("v")) {
					IRVersion = cl.getOptionValue("v");
					logger.info("IR Version that grws needs to talk to, is from -v option ");
				} else {
					if (pluginconfigJsonMap == null || pluginconfigJsonMap.get("version") == null ||pluginconfigJsonMap.get("version").toString().equals("")) {
						throw new RuntimeException("ERROR  :  Unable to determine the IR Version that grws needs to talk to.");
					} else {
						IRVersion= pluginconfigJsonMap.get("version").toString();
						logger.info("IR Version that grws needs to talk to, is from the plugin configuration ");
					}
				}			
				IRVersion = IRVersion.trim();
				// An unrecognized version (empty API form) falls back to IR 1.2; display and
				// numeric forms are then derived from the API form.
				IRVersionFormattedForApi = ClientUtils.getIRVersionFormattedForApi(IRVersion);
				if(IRVersionFormattedForApi.equals("")) {
					logger.info("WARNING   : IR Version \""+ IRVersion + "\"is not recognized. Assuming IRVersion of IR12" );
					IRVersion =  "IR 1.2";
					IRVersionFormattedForApi =  "12";
				}
				IRVersionFormattedForDisplay = ClientUtils.getIRVersionFormattedForDisplay(IRVersionFormattedForApi);
				IRVersionFormattedDouble = ClientUtils.getIRVersionFormattedDouble(IRVersionFormattedForDisplay);


				
				
				// mapped bams are uploaded only from IR 2.0 on, and only when there is a reference
				if(IRVersionFormattedDouble < 2.0) {
					uploadMappedBam = false;
				} else {
					// Mapped bams also need a reference: an empty library or "none" keeps the
					// unmapped basecaller bams.
					if(TSReferenceName.isEmpty() || "none".equalsIgnoreCase(TSReferenceName)) {
						uploadMappedBam = false;
					}
				}
				
				
				// version.txt in the analysis directory is required; any read failure ends the
				// run.
				File TSReportVersionsFile = new File(analysisDir, "version.txt") ;
				try {
					TSReportVersionsProperties = new Properties();
					TSReportVersionsProperties.load(new FileInputStream(TSReportVersionsFile));
					TSReportVersion = TSReportVersionsProperties.getProperty("Torrent_Suite");
				} catch (Exception e) {
					throw new RuntimeException("ERROR  :  could not read the TS analysis report version file " + TSReportVersionsFile.getAbsolutePath() + "  ...exit(1)...");
				}
				logger.info("TS Analysis Report Version is "+   TSReportVersion);


				// Only the first three characters are parsed, e.g. "3.6.2-1" gives 3.6; a shorter
				// string throws and fails the run.
				double TSReportVersionNumber = Double.parseDouble(TSReportVersion.substring(0, 3)); // gives TS Version number

				// Reports older than 3.0 are rejected with a fatal note queued for the status
				// block.
				if(TSReportVersionNumber  < 3.0) {
					forBlockStatus.append("\nTS Analysis Report was found to be done using a TS version of \"" +  TSReportVersion+ "\"" + "\n");
					forBlockStatus.append("FATAL   There is no compatible Ion Reporter or IonReporterUploader for this version of the TS Analysis report\n\n");
					logger.info("WARNING  :  TS Analysis Report was found to be done using a TS version of \"" +  TSReportVersion + "\"");
					throw new RuntimeException("ERROR  :  There is no compatible Ion Reporter or IonReporterUploader for this version of the TS Analysis report"); 
				} 

				// reports older than TS 3.4 can only be uploaded to IR 1.2
				if(TSReportVersionNumber  < 3.4) {
					// The forced fallback recomputes display and numeric forms, so every later
					// version check sees IR 1.2.
					if(!IRVersionFormattedForApi.equals("12")) {
						logger.info("WARNING  :  TS Analysis Report was found to be done using a TS version of \"" +  TSReportVersion + "\"");
						logger.info("            User's choice of IR version \"" +IRVersionFormattedForDisplay+"\" could not be used for upload / analysis, for this version of the TS report");
						logger.info("            due to bam file format compatibility differences");
						logger.info("            Switching to IR Version   IR 1.2 ");

						forBlockStatus.append("\nTS Analysis Report was found to be done using a TS version of \"" +  TSReportVersion+ "\"" + "\n");
						forBlockStatus.append("            Your choice of IR version \"" +IRVersionFormattedForDisplay+"\" could not be used for upload / analysis, for this version of the TS report," + "\n");
						forBlockStatus.append("ue to bam file format compatibility differences." + "\n");
						forBlockStatus.append("Switching to IR Version   IR 1.2 \n\n");

						IRVersion =  "IR 1.2";
						IRVersionFormattedForApi =  "12";
						IRVersionFormattedForDisplay=ClientUtils.getIRVersionFormattedForDisplay(IRVersionFormattedForApi);
						IRVersionFormattedDouble = ClientUtils.getIRVersionFormattedDouble(IRVersionFormattedForDisplay);
					}
				}
				logger.info("IR Version to talk to, is " + IRVersionFormattedForDisplay + "  (" + IRVersionFormattedForApi + ")");


				// timestamp.txt, submissionCount.txt and serial.txt must already exist in the
				// scratch directory; a missing file or read failure ends the run.
				File timestamp = new File(commonScratchWriteDir, "timestamp.txt");
				try {
					BufferedReader timeStampBR = new BufferedReader(new FileReader(timestamp));
					String time = timeStampBR.readLine();
					pluginExecTimeStamp = time.trim();
				} catch (IOException ioc) {
					throw new RuntimeException("ERROR  :  Unable to extract timestamp information from " + timestamp.getAbsolutePath(), ioc);
				}

				logger.info("timestamp = "+ pluginExecTimeStamp);


				File submissionCountFile = new File(commonScratchWriteDir, "submissionCount.txt");
				try {
					BufferedReader submissionCountBR = new BufferedReader(new FileReader(submissionCountFile));
					String count = submissionCountBR.readLine();
					pluginSubmissionCount = "v" + count.trim();
				} catch (IOException ioc) {
					throw new RuntimeException("ERROR  :  Unable to extract Uploader submission count information from " + submissionCountFile.getAbsolutePath(), ioc);
				}

				logger.info("Uploader submission is = "+ pluginSubmissionCount);

				File serialNoFile = new File(commonScratchWriteDir,"serial.txt");
				try {
					BufferedReader serialNoBR = new BufferedReader(new FileReader(serialNoFile));
					instrument_serial_number  = serialNoBR.readLine().trim();
					serialNoBR.close();
				} catch (IOException e) {
					throw new RuntimeException("ERROR  :  Unable to extract instrument serial number information from " + serialNoFile.getAbsolutePath(), e);
				}

				// The chip type table comes from the plugin directory named by
				// RUNINFO__PLUGIN_DIR.
				File TsToIrChipTypeFile = new File(System.getenv("RUNINFO__PLUGIN_DIR"), "TsToIrChipType.properties");

				try {
					tsToIrChipTypeProperties = new Properties();
					tsToIrChipTypeProperties.load(new FileInputStream(TsToIrChipTypeFile));
				} catch (IOException e) {
					throw new RuntimeException("ERROR  :  Unable to load a plugin properties file " + TsToIrChipTypeFile.getAbsolutePath(), e);
				}

				// Flushes the start-up messages into the status html now; the later call in
				// finally finds the writer null and writes nothing twice.
				windUpStatusBlockForPre();

				WSStubConnections wsconn  = WSStubConnections.getInstance();
				
				// Proxy settings are taken before the connection opens so the connection and later
				// FileUploaders use them.
				wsconn.getProxySettingsFromEnvironmentVariableIfAvailable(false);

				logger.info("opening connection ...");
				ClientUtils.progressReport(0, 3, "Opening Connection", "Opening connection");
				// A non-zero return from basicConnectionOpen counts as failure; the authentication
				// reply must start with "SUCCESS".
				if (basicConnectionOpen() != 0) {
					ClientUtils.progressReport(0, 0, "Connection Failed!", "");
					throw new RuntimeException("ERROR  :  Connection Failed !!!");
				}
				logger.info("                       ...connected.");



				logger.info("authentication check ...");
				String authCheckMessage = wsconn.authCheck();
				if (!authCheckMessage.startsWith("SUCCESS")) {
					ClientUtils.progressReport(0, 0, "ERROR : Authentication Failed", "");
					throw new RuntimeException("ERROR  :  Authentication Failed !!!");
				}
				logger.info("                        ... auth check is fine.");

				// The timestamp names the data root sub folder on the server, matching the
				// timestamp segment of sampleUploadPath.
				String dataRootSubFolder = pluginExecTimeStamp;

				wsconn.setDataRootSubFolder(dataRootSubFolder);

				wsconn.setPluginSubmissionCount(pluginSubmissionCount);
				wsconn.setCtrlSignalsRetryCount(ctrlSignalsRetryCount);

				wsconn.setIRVersionFormattedDouble(IRVersionFormattedDouble);

				// A failed EULA check ends the run as a credential error.
				if (!UploadUtilities.eulaCheck(authToken) ){
					ClientUtils.progressReport(0, 0, "ERROR : User credential error", "");
					throw new RuntimeException( "ERROR  :  User credential error");
				}


				// A failed lookup only logs; orgUploadPath stays "" and the sample path then
				// starts with a separator.
				try {
					orgUploadPath = wsconn.getUploadPath();
				} catch (Exception x) {
					logger.info("");
					logger.info("ERROR  :  Unable to extract upload destination path for VCF file uploads. No VCF files could be uploaded. ");
					logger.info("");
				}     
				sampleUploadPath= orgUploadPath + File.separator + pluginExecTimeStamp+ File.separator + pluginSubmissionCount;

				// Only the first level prints the destination, once per run.
				if(isAPGMRun || (isAProtonRun && runLevel.equals("pre")) ) {
					System.out.println("Upload Destination Path is " + sampleUploadPath);
				}

				wsconn.setSampleUploadPath(sampleUploadPath);


				// S3 is considered only from IR 4.0 on; the server then decides both whether it is
				// needed and whether it is direct.
				if (IRVersionFormattedDouble < 4.0) {
					s3UploadRequired  = false;
				}
				if (s3UploadRequired) {
					s3UploadRequired  = UploadUtilities.getS3UploadRequirement();
					s3UploadIsDirect  = UploadUtilities.isS3Direct();
				}
				wsconn.setS3UploadRequired(s3UploadRequired);
				wsconn.setS3UploadIsDirect(s3UploadIsDirect);

				wsconn.setAvailableStorageSpaceCheck(e1_availableStorageSpaceCheck);


				// Selects which property names below supply stream count and segment size:
				// local.ir.* for a non-cloud server, pgm.* or proton.* otherwise.
				isCloudIRServerDeployment = wsconn.isCloudIRServerDeployment();
				String s = null;
				
				
				// stream count and segment size come from the properties file, per deployment / instrument type
				if(!isCloudIRServerDeployment) {
					
					s = iruProperties.getProperty("local.ir.numParallelStreams");
					if(null == s || s.isEmpty()) {
						throw new RuntimeException("ERROR  :  Unable to determine \"local.ir.numParallelStreams\" from the properties file  " + iruPropertiesFile.getAbsolutePath());
					} 
					// A non-numeric stream count throws NumberFormatException and fails the run.
					numParallelStreams = Integer.parseInt(s);
					
					
					s = iruProperties.getProperty("local.ir.fileSegmentSize").toUpperCase();
					if(null == s || s.isEmpty()) {
						throw new RuntimeException("ERROR  :  Unable to determine \"local.ir.fileSementSize\" from the properties file  " + iruPropertiesFile.getAbsolutePath());
					} 
									
				} else {
				
					if(isAPGMRun) {
						s = iruProperties.getProperty("pgm.numParallelStreams");
						if(null == s || s.isEmpty()) {
							throw new RuntimeException("ERROR  :  Unable to determine \"pgm.numParallelStreams\" from the properties file  " + iruPropertiesFile.getAbsolutePath());
						} 
						numParallelStreams =  Integer.parseInt(s);
				
						s = iruProperties.getProperty("pgm.fileSegmentSize").toUpperCase();
						if(null == s || s.isEmpty()) {
							throw new RuntimeException("ERROR  :  Unable to determine \"pgm.fileSementSize\" from the properties file  " + iruPropertiesFile.getAbsolutePath());
						} 
					} else if( isAProtonRun  ) {
						s = iruProperties.getProperty("proton.numParallelStreams");
						if(null == s || s.isEmpty()) {
							throw new RuntimeException("ERROR  :  Unable to determine \"proton.numParallelStreams\" from the properties file  " + iruPropertiesFile.getAbsolutePath());
						} 
						numParallelStreams =  Integer.parseInt(s);
				
						s = iruProperties.getProperty("proton.fileSegmentSize").toUpperCase(); 
						if(null == s || s.isEmpty()) {
							throw new RuntimeException("ERROR  :  Unable to determine \"proton.fileSementSize\" from the properties file  " + iruPropertiesFile.getAbsolutePath());
						} 
					}
				}
				
				// The segment size string, upper-cased above, is converted by ClientUtils; s holds
				// whichever branch's value was read last.
				fileSegmentSize = ClientUtils.convertHumanReadableMemorySizesToNum(s);
				logger.info("file segment size is : "+ fileSegmentSize);
				
				logger.info("number of parallel streams  : "+ numParallelStreams);

				
				// The three retry counts are optional; an absent or empty property keeps the
				// default of 3, and a non-numeric one fails the run.
				if(iruProperties.containsKey("file.upload.retry.count")) {
					if (!iruProperties.getProperty("file.upload.retry.count").isEmpty()) {
						fileUploadRetryCount =  Integer.parseInt(iruProperties.getProperty("file.upload.retry.count"));
					}
				}
				
				if(iruProperties.containsKey("segment.upload.retry.count")) {
					if (!iruProperties.getProperty("segment.upload.retry.count").isEmpty()) {
						segmentUploadRetryCount =  Integer.parseInt(iruProperties.getProperty("segment.upload.retry.count"));
					} 
				}

				if(iruProperties.containsKey("txfr.ctrl.api.retry.count")) {
					if (!iruProperties.getProperty("txfr.ctrl.api.retry.count").isEmpty()) {
						ctrlSignalsRetryCount =  Integer.parseInt(iruProperties.getProperty("txfr.ctrl.api.retry.count"));
					}
				}
				logger.info("file upload retry count is : "+ fileUploadRetryCount);
				logger.info("segment upload retry count is : "+ segmentUploadRetryCount);
				logger.info("data transfer control messages retry count is : "+ ctrlSignalsRetryCount);


				// each sample base name maps to the version suffix added to it; shared by all run levels of a proton run.
				Properties sampleVersionSuffixes = new Properties();

				// Block and post levels of composite runs reuse the suffixes chosen by the pre
				// level, so every level uploads under the same versioned sample names.
				if( (isAProtonRun && runLevel.equalsIgnoreCase("block")) 
						|| (isAProtonRun && runLevel.equalsIgnoreCase("post"))  ) {   
					File vsuffFile = new File(commonScratchWriteDir, "sampleVersionCounts.properties");
					sampleVersionSuffixes.load(new FileInputStream(vsuffFile));
				}

				// Trace: sample "Tumor 1" with NucleotideType "RNA" becomes "Tumor_1_RNA"; a
				// suffix "2" sets sample to "Tumor_1_RNA_v2", and the vcf name becomes
				// "Tumor_1_RNA_VCF_v2".
				for(Map<String, Object> runinfoPluginuserInputJsonMap :  runinfoPluginuserInputInfoJsonMaps) {
					String reason="";

					String givenSampleName =(String) runinfoPluginuserInputJsonMap.get("sample");
					givenSampleName=givenSampleName.replace(' ', '_');

					String nType = null;
					if(runinfoPluginuserInputJsonMap.containsKey("NucleotideType")) {
						nType =   (String) runinfoPluginuserInputJsonMap.get("NucleotideType");
						if("RNA".equals(nType)) {
							givenSampleName=givenSampleName+"_RNA";						
						}
					}

					String givenBamSampleName =   givenSampleName;
					String versionSuffixBam = "";
					boolean isAnInvalidBamSample = false;
					// A stored empty value or "--" means the lookup failed at an earlier level, so
					// the sample is invalid here too and its "sample" entry keeps the unversioned
					// name.
					if(sampleVersionSuffixes.containsKey(givenBamSampleName)) {
						versionSuffixBam = sampleVersionSuffixes.getProperty(givenBamSampleName);
						if (versionSuffixBam.isEmpty() || versionSuffixBam.equals("--")) {
							isAnInvalidBamSample = true;
						} else {	
							runinfoPluginuserInputJsonMap.put("sample",  givenBamSampleName+ "_v"+versionSuffixBam);
						}						
					} else {
						// A failed lookup stores "--" so later levels reading the saved suffixes
						// also treat the sample as invalid.
						try {
							versionSuffixBam = PluginUtils.getNextNonExistingSampleNameSuffix(givenBamSampleName);
							sampleVersionSuffixes.put(givenBamSampleName, versionSuffixBam);
							runinfoPluginuserInputJsonMap.put("sample",  givenBamSampleName +  "_v"+versionSuffixBam);
						} catch(Exception e) {
							sampleVersionSuffixes.put(givenBamSampleName, "--");
							reason = "Unable to check if bam sample exists on db";
							logger.info("ERROR  :  "+ reason, e);
							isAnInvalidBamSample = true;
						} 
					}
					// The invalid key is the underscored name with any "_RNA" suffix, without a
					// version, and earlier reasons are kept before " && ".
					if(isAnInvalidBamSample) {
						reason = "Unable to check if bam sample exists on db";
						logger.info("ERROR  :  "+ reason);
						if(inValidatedSamplesMap.containsKey(givenBamSampleName)) {
							reason = inValidatedSamplesMap.get(givenBamSampleName) + " && " + reason;
						}
						inValidatedSamplesMap.put(givenBamSampleName, reason);
						logger.info("WARNING  :  Skipping all further activity on bam sample " + givenBamSampleName);
					}


					reason="";
					// vcf samples get their own suffix lookup, so bam and vcf versions of one
					// sample may differ.
					String givenVcfSampleName = givenSampleName + "_VCF";

					String versionSuffixVcf = "";
					boolean isAnInvalidVcfSample = false;
					if(sampleVersionSuffixes.containsKey(givenVcfSampleName)) {
						versionSuffixVcf = sampleVersionSuffixes.getProperty(givenVcfSampleName);
						if (versionSuffixVcf.isEmpty() || versionSuffixVcf.equals("--")) {
							isAnInvalidVcfSample = true;
						} else {	
							runinfoPluginuserInputJsonMap.put("vcfSample",  givenVcfSampleName+ "_v"+versionSuffixVcf);
						}						
					} else {
						try {
							versionSuffixVcf = PluginUtils.getNextNonExistingSampleNameSuffix(givenVcfSampleName);
							sampleVersionSuffixes.put(givenVcfSampleName, versionSuffixVcf);
							runinfoPluginuserInputJsonMap.put("vcfSample",  givenVcfSampleName +  "_v"+versionSuffixVcf);
						} catch(Exception e) {
							sampleVersionSuffixes.put(givenVcfSampleName, "--");
							reason = "Unable to check if vcf sample exists on db";
							logger.info("ERROR  :  "+ reason, e);
							isAnInvalidVcfSample = true;
						} 
					}
					if(isAnInvalidVcfSample) {
						reason = "Unable to check if vcf sample exists on db";
						logger.info("ERROR  :  "+ reason);
						if(inValidatedVCFSamplesMap.containsKey(givenVcfSampleName)) {
							reason = inValidatedVCFSamplesMap.get(givenVcfSampleName) + " && " + reason;
						}
						inValidatedVCFSamplesMap.put(givenVcfSampleName, reason);
						logger.info("WARNING  :  Skipping all further activity on vcf sample " + givenVcfSampleName);
					}

					
					// set ids are made unique per upload by the timestamp suffix
					String setid = (String)runinfoPluginuserInputJsonMap.get("setid");
					// Trace: setid "3" becomes "3_<timestamp>" and vcfSetid "VCF_3_<timestamp>",
					// keeping set ids distinct between runs.
					runinfoPluginuserInputJsonMap.put("setid",  setid + "_" + pluginExecTimeStamp);
					runinfoPluginuserInputJsonMap.put("vcfSetid", "VCF_" + setid + "_" + pluginExecTimeStamp);

					// From IR 4.0 on, relation and role values are translated in place before
					// metadata files are written.
					if(IRVersionFormattedDouble >= 4.0) {
						UploadUtilities.translateRelationsAndRoles(runinfoPluginuserInputJsonMap); 
					}
				}


				// Only the composite pre level saves the suffixes, for its block and post levels;
				// whole-chip runs keep them in memory only.
				if(isAProtonRun && runLevel.equalsIgnoreCase("pre")) {
					File vsuffFileOut = new File(commonScratchWriteDir, "sampleVersionCounts.properties");
					sampleVersionSuffixes.store(new FileOutputStream(vsuffFileOut), "");
				}

				
				// The hook is registered only after start-up checks have passed.
				Runtime.getRuntime().addShutdownHook(new ShutdownThread());

				try {
					uploadSessionTrackID = UUID.randomUUID().toString();
					// Composite pre writes a new id; other composite levels read the pre level's
					// id instead of keeping their own UUID.
					if(isAProtonRun) {
						if(runLevel.equals("pre")) {
							BufferedWriter bw = new BufferedWriter(new FileWriter(new File(commonScratchWriteDir, "uploadSessionTrack.txt")));
							bw.write(uploadSessionTrackID + "\n");
							bw.close();
						} else {
							BufferedReader  br = new BufferedReader(new FileReader(new File(commonScratchWriteDir, "uploadSessionTrack.txt")));
							uploadSessionTrackID = br.readLine();
							br.close();
						}
					}
				} catch (IOException x) {
					logger.info("WARNING  :  Unable to persist / retrieve upload session track id ");
					uploadSessionTrackID = "";
				}
				logger.info("Uploader session tracking id is " + uploadSessionTrackID );

				// The session is started once per run, by the whole-chip run or the composite pre
				// level, and only from IR 1.6 with a non-empty id.
				if(!uploadSessionTrackID.isEmpty()) {
					if(IRVersionFormattedDouble >= 1.6) {
						if(isAPGMRun || (isAProtonRun && runLevel.equals("pre")) ) {
							if(!wsconn.uploadSessionStart(uploadSessionTrackID)) {
								logger.info("WARNING  :  Unable to track upload session status : start");
							}
						} 
					}
				}


				// The ChannelManager singleton carries the segmented transfers; it must be
				// configured before start, and the finally block tells it no more work is coming
				// and waits for it.
				cm = ChannelManager.getInstance();
				cm.setFileSegmentSize(fileSegmentSize);
				cm.setNumberOfParallelStreams(numParallelStreams);
				cm.setSegmentRetryCount(segmentUploadRetryCount);

				cm.start();


				// A small test upload must succeed before the uploader is marked ready; a failure
				// throws and skips the run-level work.
				byte[] btest = new byte[]{'1','2','3'} ;
				wsconn.uploadAFileFromBytes("", "sanityTest.txt", btest);

				flag_uploaderReady = true;

				
				// populate barcodeSampleMap and barcodeVcfSampleMap
				populateBarcodeSampleRefinedMap();
				
				// Needs the refined maps built just above, since it reports missing barcodes by
				// refined sample name.
				crossCheckBarcodes();

				currentWorkflowList = getCurrentWorkflows();

				// Branches are tried in order and by suffix, so any option ending in "pre" runs
				// onPreEvent; an option matching no suffix fails the run.
				if(runOption.endsWith("pre")) {
					logger.info("processing runlevel option  pre");
					onPreEvent();
				} else if(runOption.endsWith("block")) {
					logger.info("processing runlevel option  block");
					onBlockEvent();
				} else if(runOption.endsWith("post")) {
					logger.info("processing runlevel option  post");
					onPostEvent();
				} else if (runOption.endsWith("default")) {
					logger.info("processing runlevel option  default");
					onDefaultEvent();
				} else {
					throw new RuntimeException ("ERROR  :  Unknown run option specified -o " + runOption+ " .. exiting (1)...");
				}
			} else {
				throw new RuntimeException("PLUGIN INTERNAL ERROR  :  RunTime Configuration JSON File must be specified with -j option, at plugin invocation.");
			}
			exitCode = 0;
		} catch(RuntimeException r) {
			logger.info("Runtime Exception ... ",r);
			ClientUtils.progressReport(0, 0, "ERROR", "Run time Exception found");
			exitCode = 1;
		} catch (Exception e) {
			logger.info("EXCEPTION...",e);
			ClientUtils.progressReport(0, 0, "ERROR", "Exceptions found");			
			exitCode = 1;
		} finally {
			// Order matters: the pre status block is flushed, summarize writes results and emails,
			// client logs upload while the ChannelManager is still running, and only then is the
			// manager stopped and joined.
			windUpStatusBlockForPre();
			summarize();
			uploadClientLogs();
			if(cm != null) {
				cm.setNoMoreWork(true);
				cm.waitForThisToDie();
			}
			if(blockStatusBW != null) {
				try {
					blockStatusBW.close();
				} catch (IOException x) {
	 				logger.info("ERROR  :  unable to finish block status ",x);
				}			
			}
		}
		logger.info("=================================================================================================================================================================");

		// Exits with 0 on success or 1 after a caught exception.
		System.exit(exitCode);
	}


	/**
	 * Collects the final valid and invalid sample lists and writes them to the log, the status
	 * html and the StatusReporter. For whole-chip runs and the composite post level it also sends
	 * the completion email and the session end status. runLevelErrorFlag becomes "true" whenever
	 * an error is found and is stored with the Completed status.
	 */
	private static void summarize() {
		String runLevelErrorFlag = "false";
		BufferedWriter  blockStatusBWForPostOperation = null;
		// The summary html is reopened in append mode only by whole-chip runs and the composite
		// post level; other levels leave the writer null, so their html writes are no-ops.
		if(isAPGMRun || (isAProtonRun && runLevel.equals("post")) ) {
			try {
				blockStatusBWForPostOperation  = new BufferedWriter(new FileWriter(new File(commonScratchWriteDir, statusBlockSummaryHtmlFileName), true));
			} catch (IOException x) {
				logger.info("WARNING  :  Unable to update the uploader status on the Torrent Suite analysis report page" + x.getMessage());
			}
		}
		
		// When every sample was invalid at another level, each bam sample of the barcode map and
		// each validated vcf sample is marked invalid, keeping earlier reasons first.
		if(flag_allSamplesAreInvalid) {
			String reason=allSamplesInvalidReason;
			for(String k : barcodeSampleRefinedMap.keySet()) {
				String reason2 = reason;
				if(inValidatedSamplesMap.containsKey(barcodeSampleRefinedMap.get(k))) {
					reason2 = inValidatedSamplesMap.get(barcodeSampleRefinedMap.get(k))+ " && "+reason2;			
				}
				inValidatedSamplesMap.put(barcodeSampleRefinedMap.get(k), reason2);
			}
			
			for(String p : validatedVCFSamplesList) {
				String reason2 = reason;
				if(inValidatedVCFSamplesMap.containsKey(p)) {
					reason2 = inValidatedVCFSamplesMap.get(p)+ " && "+reason2;			
				}
				inValidatedVCFSamplesMap.put(p, reason2);
			}
			runLevelErrorFlag = "true";
		}

		
		logger.info("");
		logger.info("");
		
		if(isAPGMRun || (isAProtonRun && runLevel.equals("post")) ) {
			writeStatusBlockHtmlEntry(blockStatusBWForPostOperation, "  \n   ");
		}
		
		// Invalid bam samples are also recorded in the StatusReporter, which is how the post level
		// later learns of failures at block levels.
		if(uploadBam) {
			if(!inValidatedSamplesMap.isEmpty()) {
				for(String k : inValidatedSamplesMap.keySet()) {
					logger.info("     Invalid Samples      "+ k +  "    " +inValidatedSamplesMap.get(k));
	
					if(isAPGMRun || (isAProtonRun && runLevel.equals("post")) ) {
						writeStatusBlockHtmlEntry(blockStatusBWForPostOperation, "     Invalid Samples      "+ k +  "    " +inValidatedSamplesMap.get(k));
					}
					statusReporter.addInvalidSampleToTheList(k,  inValidatedSamplesMap.get(k));
					runLevelErrorFlag = "true";
				}
			} 
		}
		
		if(!inValidatedSamplesMap.isEmpty()    ||   !inValidatedVCFSamplesMap.isEmpty()) {
			logger.info("");
			logger.info("");
			if(isAPGMRun || (isAProtonRun && runLevel.equals("post")) ) {
				writeStatusBlockHtmlEntry(blockStatusBWForPostOperation,  "\n\n");
		    }
		} 

		// Valid bam samples are those of the barcode map not invalid; the list is built only here,
		// so nothing before summarize can read it.
		for(String k : barcodeSampleRefinedMap.keySet()) {
			if(!inValidatedSamplesMap.containsKey(barcodeSampleRefinedMap.get(k))) {
				validatedSamplesList.add(barcodeSampleRefinedMap.get(k));
			}
		}
		
		
		if(uploadBam) {
			if(!validatedSamplesList.isEmpty()) {
				for(String k : validatedSamplesList) {
					logger.info("     Valid Samples        "+ k);
					if(isAPGMRun || (isAProtonRun && runLevel.equals("post")) ) {
						writeStatusBlockHtmlEntry(blockStatusBWForPostOperation, "     Valid Samples        "+ k);
					}
				}
			} 
		}
		
		
		// Valid vcf samples are listed only by whole-chip runs and the composite post level, where
		// vcf uploads happen.
		if(uploadVcf) {
			if(!validatedVCFSamplesList.isEmpty()) {
				if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
					for(String k : validatedVCFSamplesList) {
						logger.info(" Valid VCF Samples        "+ k);
						writeStatusBlockHtmlEntry(blockStatusBWForPostOperation, " Valid VCF Samples        "+ k);
					}
				}
			} 
		}
		
		// No valid bam sample is an error when bam upload is on; the message goes to the html
		// writer, which may be null and then ignores it.
		if(uploadBam) {
			if(validatedSamplesList.isEmpty()) {
				logger.info("");
				if(isAPGMRun || (isAProtonRun && runLevel.equals("post")) ) {
					writeStatusBlockHtmlEntry(blockStatusBWForPostOperation, "\n");
				}
				writeStatusBlockHtmlEntry(blockStatusBWForPostOperation,   		"     No Valid BAM Samples defined !!!");
				logger.info("     No Valid BAM Samples defined !!!");
				runLevelErrorFlag = "true";
			}
		}
		
		logger.info("");
		logger.info("");
		if(isAPGMRun || (isAProtonRun && runLevel.equals("post")) ) {
			writeStatusBlockHtmlEntry(blockStatusBWForPostOperation,  "\n\n");
		}
		
		// The consolidated status page is updated only when the reporter exists, i.e. when -j
		// processing got far enough to create it.
		try {
			if(statusReporter != null) {
				statusReporter.putRunLevelStatus("Completed", runLevelErrorFlag, "",  null);
				statusReporter.newWriteHtml();
			}
		} catch (IOException e) {
			logger.info("WARNING  :  Unable to update the consolidated status page",e);
		}
		
		if(isAPGMRun || (isAProtonRun && runLevel.equals("post")) ) {
			writeStatusBlockHtmlEntry(blockStatusBWForPostOperation, "IonReporterUploader finished.");
			if(blockStatusBWForPostOperation != null) {
				try {
					blockStatusBWForPostOperation.close();
				} catch (IOException x) {
	 				logger.info("ERROR  :  unable to finish block status ",x);
				}			
			}
			
		// only the final run level knows the outcome of all samples, so it sends the notification

		populateSampleNameWorkflowNameMap();

		// From here to the end of the method everything stays inside the whole-chip or post-level
		// condition above. The two lists merge bam and vcf sample names for the email, each only
		// when that file type is enabled.
		ArrayList<String> bamAndVcfSamplesValid = new ArrayList<String>();
		ArrayList<String> bamAndVcfSamplesInValid = new ArrayList<String>();
		
		// samples with workflow launch or not launch reasons  for email notification...
		HashMap<String, String> tempSampleVsWorkflowMaps = new HashMap<String, String>();

		if(uploadBam) {
			for(String p : validatedSamplesList) {
				bamAndVcfSamplesValid.add(p);
			}
			for(String q : inValidatedSamplesMap.keySet()) {
				bamAndVcfSamplesInValid.add(q);
			}
			// The workflow map is attached only for bam uploads; a vcf-only run sends an empty
			// map.
			tempSampleVsWorkflowMaps = sampleNameWorkflowNameMapForEmail;
		}
		
		if(uploadVcf) {
			for(String r : validatedVCFSamplesList) {
				bamAndVcfSamplesValid.add(r);
			}
			for(String s : inValidatedVCFSamplesMap.keySet()) {
				bamAndVcfSamplesInValid.add(s);
			}
		}

		
	    // Trace with bam on: no valid sample gives Failed, valid plus invalid gives Partially
	    // Successful, valid only gives Successful. With bam off and vcf on, an empty bam invalid
	    // map gives Successful, or Completed With Warnings when a vcf sample failed; otherwise
	    // Failed stays.
	    String subjectString = "Upload Failed : Ion Reporter Uploader Notification";
	    if(uploadBam) {
		    if(validatedSamplesList.size() == 0) {
		        subjectString = "Upload Failed : Ion Reporter Uploader Notification";
		    } else {
		        if (validatedSamplesList.size() >= 1 && inValidatedSamplesMap.size() > 0) {
		            subjectString = "Upload Partially Successful : Ion Reporter Uploader Notification";
		        } else if (validatedSamplesList.size() >= 1 && inValidatedSamplesMap.size() == 0) {
		            subjectString = "Upload Successful : Ion Reporter Uploader Notification";
		        }
		    }
		} else {
			if(uploadVcf) {
				if(inValidatedSamplesMap.size() == 0) {
					if(inValidatedVCFSamplesMap.size() > 0) {
						subjectString = "Upload Completed With Warnings : Ion Reporter Uploader Notification";
					} else {
						subjectString = "Upload Successful : Ion Reporter Uploader Notification";
					}
				}
			}
		}

       // Emails go out only once the uploader was ready; the success email needs no invalid sample
       // and at least one valid one, and every other case gets the failure email.
       if (flag_uploaderReady) {
           if ((bamAndVcfSamplesInValid.isEmpty()) && (!bamAndVcfSamplesValid.isEmpty())) {
               ClientUtils.emailOnSuccessfulCompletion(subjectString, instrumentName, runName, sampleUploadPath, bamAndVcfSamplesValid, tempSampleVsWorkflowMaps);
           } else {
               ClientUtils.emailOnFailedCompletion(subjectString, instrumentName, runName, sampleUploadPath, validatedSamplesList, inValidatedSamplesMap.keySet(), validatedVCFSamplesList, inValidatedVCFSamplesMap.keySet(), tempSampleVsWorkflowMaps);
           }
       }
		
       // The session ends as Completed only when the bam invalid map is empty; vcf failures alone
       // still give Completed.
       if(!uploadSessionTrackID.isEmpty()) {
   			if(IRVersionFormattedDouble >= 1.6) {
   				WSStubConnections wsconn  = WSStubConnections.getInstance();
   				if (inValidatedSamplesMap.isEmpty()) {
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
	}
	
	/**
	 * Wraps the service's workflow text as {"userWorkflows": ...} and parses it into a map. A
	 * failing service call yields "[]", an empty list, while text that does not parse as JSON ends
	 * the run.
	 */
	private static HashMap<String, Object> getCurrentWorkflows() {
		String wflowJsonString= "{\"userWorkflows\":";
		WSStubConnections wsconn  = WSStubConnections.getInstance();
			try {
				wflowJsonString += wsconn.getWorkflowListAndApplicationType();
			} catch(Exception x) {
				wflowJsonString+="[]";
			}
			
		wflowJsonString +="}";
		HashMap r = null;
		try {
			r = (HashMap) jsonMapper.readValue(wflowJsonString, HashMap.class);
		}catch (Exception e) {
			throw new RuntimeException("Unable to extract current list of workflows set of the user.");
		}
		return r;
	}
	
	/**
	 * Fetches a fresh workflow list from the server on every call and returns true on the first
	 * entry whose "Workflow" equals the given name exactly; no match returns false.
	 */
	private static boolean userEligibleToLaunchWorkflow(String givenWorkflow) throws Exception {
		boolean b = false;
		ArrayList<HashMap<String, Object>> arr;
		HashMap<String, Object> wsHash = getCurrentWorkflows();
		try {
			arr = (ArrayList<HashMap<String, Object>> ) wsHash.get("userWorkflows");
		}catch (Exception e) {
			throw new RuntimeException("Unable to extract current list of workflows available to the user.");
		}
		for(HashMap<String, Object> h : arr) {
			if(h.get("Workflow").equals(givenWorkflow)) {
				b = true;   //no need to check further
				break;
			}
		}
		return b;
	}

	/**
	 * Adds a reason to a workflow without repeating it. Trace: "Associated costs exists" then
	 * "Unable to determine workflow cost" gives "Associated costs exists. Unable to determine
	 * workflow cost"; giving the first reason again changes nothing.
	 */
	private static void invalidateWorkflow(String workflow, String reason) {
		String newReason = reason;
		if(invalidatedWorkflows.containsKey(workflow)) {
			String prevReason = invalidatedWorkflows.get(workflow);
			if (!prevReason.contains(reason)) {
				newReason = prevReason + ". " + reason;
				invalidatedWorkflows.put(workflow,  newReason);
			}
		} else {
			invalidatedWorkflows.put(workflow,  reason);
		}
	}
	
	/**
	 * Marks samples invalid whose barcode is not among the basecaller datasets. The composite pre
	 * level returns at once and checks nothing.
	 */
	private static void crossCheckBarcodes() {
		if (isAProtonRun && runLevel.equals("pre")) {
			return;
		}
		ArrayList<Map<String, Object>> datasetsList =  new ArrayList<Map<String, Object>>();
		try {
			getBaseCallerMap((String) runinfoJsonMap.get("basecaller_dir"), datasetsList);
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
		
		for(Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {
			String userGivenBarcode = (String) userInputJsonMap.get("barcodeId");
			if (userGivenBarcode == null || userGivenBarcode.isEmpty()) {
				continue;
			}
			boolean foundUserBarcodeInBaseCallerDataSetsBarcodes  = false;
			for(Map<String, Object> dataset : datasetsList ) {
				// The barcode is the second "/"-separated field of dataset_name, e.g. "x/bc01"
				// gives "bc01"; names without "/" are skipped.
				String[] datasetNameFields = ((String) dataset.get("dataset_name")).split("/");
				if (datasetNameFields.length <= 1)  {
					continue;
				}
				String datasetBarcode = datasetNameFields[1];
				if (datasetBarcode == null || datasetBarcode.isEmpty()) {
					continue;
				}
				datasetBarcode = datasetBarcode.trim();
				if(userGivenBarcode.equals(datasetBarcode)) {
					foundUserBarcodeInBaseCallerDataSetsBarcodes  = true;
					break;
				}
			}
			// A missing barcode invalidates both the bam and the vcf sample of that barcode, each
			// only when that file type is enabled, keeping earlier reasons first.
			if(!foundUserBarcodeInBaseCallerDataSetsBarcodes) {         
				if(uploadBam) {
					String sampleNameRefined = barcodeSampleRefinedMap.get(userGivenBarcode);
					logger.info("WARNING  :  No such barcode found in basecaller datasets : " + userGivenBarcode + " for sample " + sampleNameRefined);
					String reason = userGivenBarcode + " not in basecaller dataset";
					
					if(inValidatedSamplesMap.containsKey(sampleNameRefined)) {
						reason = inValidatedSamplesMap.get(sampleNameRefined) + " && "+reason;
					}
					inValidatedSamplesMap.put(sampleNameRefined, reason);
					logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);	
				}
				if(uploadVcf) {
					String sampleNameRefined = barcodeVcfSampleRefinedMap.get(userGivenBarcode);
					logger.info("WARNING  :  No such barcode found in basecaller datasets : " + userGivenBarcode + " for sample " + sampleNameRefined);
					String reason = userGivenBarcode + " not in basecaller dataset";
	
					if(inValidatedVCFSamplesMap.containsKey(sampleNameRefined)) {    
						reason = inValidatedVCFSamplesMap.get(sampleNameRefined) + " && "+reason;
					}
					inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
					logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);	
			
				}
			}
		}
		
	}
	
	/**
	 * Uploads startplugin.json, drmaa_stdout.txt and log.txt from the results directory into a
	 * folder named per run type and level, then waits for them. It does nothing unless the
	 * uploader became ready, since uploads need the running ChannelManager.
	 */
	private static void uploadClientLogs() {
		if (!flag_uploaderReady) {
			return;
		}
		String  dstLogsUploadFolder = "clientLogs";
		// Folder names: "clientLogs_pgm" for whole-chip runs, "clientLogs_proton_<runLevel>" for
		// composite runs plus "_<blockId>" when a block id exists, and plain "clientLogs"
		// otherwise.
		if(isAPGMRun) {
			dstLogsUploadFolder+="_pgm";
		} else if(isAProtonRun) {
			dstLogsUploadFolder+="_proton_"+runLevel;
			if(!blockId.isEmpty()) {
				dstLogsUploadFolder += "_"+blockId;
			}
		}


		File startPluignJsonFile = new File(resultsDir, "startplugin.json");
		File drmaaStdOutFile = new File(resultsDir, "drmaa_stdout.txt");
		File srcLogFile = new File(resultsDir, "log.txt");

		try {
			uploadAFile(dstLogsUploadFolder, startPluignJsonFile.getName(), startPluignJsonFile.getAbsolutePath(), false);
			uploadAFile(dstLogsUploadFolder, drmaaStdOutFile.getName(), drmaaStdOutFile.getAbsolutePath(), false);
			uploadAFile(dstLogsUploadFolder, srcLogFile.getName(), srcLogFile.getAbsolutePath(), false);
			waitForAllFileUploadsToComplete();
		} catch (IOException o) {
			logger.info("WARNING  :  unable to upload the client log files");
		}		
	}

	
	/**
	 * Groups sample names by set id and pairs each group with the workflow text for the email.
	 * Trace: entries A and B with set id "3_T" and workflow W give {"A,B": "W"}; if W was
	 * invalidated the text becomes "Not Launching \"W\" : <reasons>", and a missing workflow gives
	 * "None".
	 */
	private static void populateSampleNameWorkflowNameMap() {
		HashMap<String,  String> setIdWorkflowNameMap = new  HashMap< String, String>();
		HashMap<String,  String> setIdSampleListMap = new  HashMap< String, String>();

		for(Map<String, Object> runinfoPluginuserInputJsonMap :  runinfoPluginuserInputInfoJsonMaps ) {
			String sampleName = ClientUtils.refineASampleName( (String)runinfoPluginuserInputJsonMap.get("sample") );
			
			String setid = (String)runinfoPluginuserInputJsonMap.get("setid");
			String workflow = (String)runinfoPluginuserInputJsonMap.get("Workflow");
			String workflowOrReason = workflow;
			if(workflow == null || workflow.isEmpty()) {
				workflowOrReason = "None";
			}

			if(invalidatedWorkflows.containsKey(workflow)) {
				workflowOrReason = "Not Launching \""+workflow+"\" : " + invalidatedWorkflows.get(workflow);
			}
			// Entries sharing a set id overwrite each other's workflow text, so the last entry's
			// text is kept.
			setIdWorkflowNameMap.put(setid, workflowOrReason);

			if(setIdSampleListMap.containsKey(setid)) {
				setIdSampleListMap.put(setid, setIdSampleListMap.get(setid) + "," + sampleName);
			} else {
				setIdSampleListMap.put(setid, sampleName);
			}
		}
		


		for(String setid : setIdWorkflowNameMap.keySet()) {
			sampleNameWorkflowNameMapForEmail.put(setIdSampleListMap.get(setid), setIdWorkflowNameMap.get(setid));
		}
	}

	
	/**
	 * Turns plain text into HTML for the report block. It adds a trailing newline, replaces spaces
	 * with &nbsp; while restoring "<a " for links, and ends every line with <br>. Example: "a b"
	 * becomes "a&nbsp;b<br>\n". A null writer makes the write a no-op.
	 */
	private static  void writeStatusBlockHtmlEntry(BufferedWriter bw, String info) {
		if(!info.endsWith("\n")) {
			info += "\n";
		}
		info = info.replaceAll(" ", "&nbsp;");
		info = info.replaceAll("<a&nbsp;", "<a ");
		info = info.replaceAll("\n", "<br>\n"); 

		try {
			if(bw != null) { 
				bw.write(info);
			}
		} catch (IOException e) {
			logger.info("WARNING  :  Unable to update plugin status block " + e.getMessage());
		}
	}

	/**
	 * Only the first level (whole-chip, or composite pre) writes the buffered start-up text.
	 * Closing and nulling the writer makes a second call do nothing.
	 */
	private static void windUpStatusBlockForPre() {
		if (isAPGMRun || (isAProtonRun && runLevel.equals("pre")) ) {
			if(blockStatusBW != null) {
				writeStatusBlockHtmlEntry(blockStatusBW, forBlockStatus.toString());
				try {
					blockStatusBW.close();
					blockStatusBW=null;
				} catch (IOException x) {
	 				logger.info("ERROR  :  Unable to finish writing block status ",x);
				}			
			}
		}
	}

    /**
     * Reads run_type and runlevel from runplugin and sets isAProtonRun for "composite" and
     * isAPGMRun for "wholeChip", ignoring case. A missing or empty value throws; other run types
     * leave both flags false.
     */
    private static  void resolvePgmOrProtonRun() throws RuntimeException {
    	
    	
		try {
			runType =  runpluginJsonMap.get("run_type").toString();
		} catch (Exception e) {
			throw new RuntimeException("ERROR  :  Unable to determine the run_type from start plugin.json  [runplugin][run_type] ... exit(1)...", e);
		}
		try {
			runLevel =  runpluginJsonMap.get("runlevel").toString();
		} catch (Exception e) {
			throw new RuntimeException("ERROR  :  Unable to determine the runlevel from start plugin.json  [runplugin][runlevel] ... exit(1)...", e);
		}

		if (runType.isEmpty()) {
			throw new RuntimeException("ERROR  :  Unable to determine the run_type from start plugin.json  [runplugin][run_type] ... exit(1)...");	
		}

		if (runLevel.isEmpty()) {
			throw new RuntimeException("ERROR  :  Unable to determine the runlevel from start plugin.json  [runplugin][runlevel] ... exit(1)...");	
		}

		if(runType.equalsIgnoreCase("composite")) {
			isAProtonRun = true;
		}
		if(runType.equalsIgnoreCase("wholeChip")) {
			isAPGMRun = true;
		}
		
		
    }


	private static int basicConnectionOpen() {    
		String serverUrl = protocol + "://" + serverAddress + ":" +  port + "/grws" + GRWSVersion + "/";
		WSStubConnections wsconn  = WSStubConnections.getInstance();

		wsconn.setProtocol(protocol);
		wsconn.setServerURL(serverUrl);
		wsconn.setAuthToken(authToken);
		wsconn.setVersionVar(IRVersionFormattedForApi);

		return wsconn.openConnection();
	}


	/**
	 * Copies only the options present on the command line. For -v both IRVersion and
	 * IRVersionFormattedForApi get the API form, and an unknown version yields "".
	 */
	private static void basicOptionChecks(CommandLine cl) {
		if (cl.hasOption("t")) {
			authToken = cl.getOptionValue("t");
		}

		if (cl.hasOption("p")) {
			protocol = cl.getOptionValue("p");
		}  

		if (cl.hasOption("a")) {
			serverAddress = cl.getOptionValue("a");
		}

		if (cl.hasOption("x")) {
			port =cl.getOptionValue("x");
		}

		if (cl.hasOption("v")) {
			IRVersion = IRVersionFormattedForApi = ClientUtils.getIRVersionFormattedForApi(cl.getOptionValue("v"));
		}

		if (cl.hasOption("o")) {
			runOption =cl.getOptionValue("o");
		}
	}

	private static String correctTheIRVersion(String ver) {

		if(ver.equals("IR10")) {return "10";}
		if(ver.equals("IR12")) {return "12";}
		if(ver.equals("IR14")) {return "14";}
		if(ver.equals("IR16")) {return "16";}
		if(ver.equals("IR40")) {return "40";}		
		return "12";
	}


	private static void checkIRCredit() {
		WSStubConnections wsconn  = WSStubConnections.getInstance();

		tsChipType  = (String) runinfoJsonMap.get("chipType");

		irChipType = getIrChipType(tsChipType);
		if(irChipType == null || irChipType.isEmpty()) {
			throw new RuntimeException("ERROR  :  Cannot identify chip type ... \""+tsChipType+"\"  ...exiting (1)...");
		}
		logger.info("IR chip type is : "+ irChipType);
		String availableCreditString = "";
		try {
			availableCreditString = wsconn.checkAvailableCredit(irChipType);
		} catch (Exception e) {
			throw new RuntimeException("ERROR  :  Unable to retrieve user's credit points remaining for chip type : " + irChipType, e);
		}

		StringTokenizer st = new StringTokenizer(availableCreditString,",");

		StringTokenizer stCredit = new StringTokenizer(st.nextToken(),":");
		stCredit.nextToken();
		logger.info("IR credit remaining is : " + stCredit.nextToken());

		StringTokenizer stAllowed = new StringTokenizer(st.nextToken(),":");
		stAllowed.nextToken();
		String allowed = stAllowed.nextToken();
		allowed = allowed.replace("}", "").replace("\"", "");
		logger.info("Ability to continue with this credit : " + allowed);
		if(allowed.equalsIgnoreCase("NO")){
			throw new RuntimeException("ERROR  :  Not enough IR credits for chip type \"" + irChipType + "\" ... exiting (1)...");
		}
	}

	private static String getIrChipType(String tsChipType) {
		String irChipType = "";
		if((tsChipType != null) && (!tsChipType .isEmpty())) {
			for(Iterator<Object> keyIterator = tsToIrChipTypeProperties.keySet().iterator(); keyIterator.hasNext();) {
				String key = (String)keyIterator.next();
				if(!tsChipType.contains(key)) {
					continue;
				}
				irChipType = tsToIrChipTypeProperties.getProperty(key);
				break;
			}

		}
		return irChipType;
	}

	/**
	 * Uploads vcf files first, then finishes each distinct bam sample once. Bam samples and
	 * readset paths come from the StatusReporter list that block levels filled.
	 */
	private static void onPostEvent() throws FileNotFoundException, Exception {
		doUploadVcfFiles();

		
		if(uploadBam) {
			
			HashMap<String, String> validSamplesMapFromReporter =  statusReporter.getAllValidSamplesAndPaths();		
			
			Set<String> sampleNameSet = new HashSet<String>();
			Set<String> setIdSet = new HashSet<String>();
			for(Map<String, Object> userInputJsonMap :  runinfoPluginuserInputInfoJsonMaps) {
				String sampleName = (String)userInputJsonMap.get("sample");
				// Barcoded runs can list one sample under several barcodes; the name set handles
				// each sample once.
				if(sampleNameSet.contains(sampleName)) {
					continue;
				}
				sampleNameSet.add(sampleName);
				processPostEventSingleSample("bam", userInputJsonMap, setIdSet, validSamplesMapFromReporter);
	
			}
		}

		ClientUtils.progressReport(0, 100, "Completed", "");
	}



	/**
	 * Finishes one sample at the post level: writes its done marker, waits for pending uploads,
	 * then marks bulk upload complete (below IR 4.0) or defines the sample from the reporter's
	 * readset paths (from 4.0). From 4.0 a workflow is then launched after access and cost checks;
	 * setIdSet keeps a set from starting twice.
	 */
	private static void  processPostEventSingleSample(String sampleType, Map<String, Object> userInputJsonMap, Set<String> setIdSet, HashMap<String, String> validSamplesMapFromReporter) throws Exception {

		doUploadSampleUploadDoneFile(sampleType, userInputJsonMap);

		waitForAllFileUploadsToComplete();
		WSStubConnections wsconn = WSStubConnections.getInstance();


		if(IRVersionFormattedDouble <  4.0) {
			wsconn.updateSampleStatus("BULK_UPLOAD_COMPLETE", (String)userInputJsonMap.get("sample"));
		} else {
			
			// Only the reporter entry whose name equals this entry's sample is defined, and
			// samples already invalid are skipped.
			for(String sampleName : validSamplesMapFromReporter.keySet()) {
				if(!sampleName.equals(userInputJsonMap.get("sample"))) {
					continue;
				}
				if(inValidatedSamplesMap.containsKey(sampleName)) {   
					continue;
				}
				
				
				String rPaths = validSamplesMapFromReporter.get(sampleName);
				if(rPaths == null || rPaths.isEmpty()) {
					continue;
				}
				
				
				// Importsample WS
				String sMetaDataFilePath = sampleUploadPath+File.separator+sampleName+File.separator+"s."+sampleName+".metadata.properties";

				boolean importSuccess = false;
				try {
					logger.info(" defining sample " + sampleName);
					importSuccess =  wsconn.importSample(sampleName,  sMetaDataFilePath, rPaths);
				} catch (Exception e) {
					importSuccess = false;
					logger.info("   unable to define sample " + sampleName + "  " , e);
				}
	
				if(!importSuccess) {
					String reason = "unable to define sample " +  sampleName;
					if(inValidatedSamplesMap.containsKey(sampleName)) { 
						reason = inValidatedSamplesMap.get(sampleName)+ " && " +reason;
					}
					inValidatedSamplesMap.put(sampleName, reason);
					logger.info("WARNING  :  Skipping all further activity on sample " + sampleName);
				}

				// After a successful S3 transfer the server's local bam copies in the sample
				// folder are removed; names starting with "VCF_" are left alone.
				if(s3UploadRequired) {
					
					String sampleFolder = sampleUploadPath+File.separator+sampleName;
					String type = "bam";
					if(!sampleName.startsWith("VCF_")) {
						if(!wsconn.deleteFilesFromFolder(sampleFolder, type)) {
							logger.info("ERROR  :  unable to delete IR's local copy after further uploads to S3  for sample \"" + sampleName + "\"      " + sampleFolder);
						}
					}
				}
			}
		}
		
		// Launching happens only from IR 4.0 on; an invalid sample, an empty workflow, an
		// inaccessible workflow or any non-zero cost returns without launching.
		if(!(IRVersionFormattedDouble < 4.0)) {
			// WS for starting the workflows on each sample!
			String setId = (String)userInputJsonMap.get("setid");

			String sampleName = (String)userInputJsonMap.get("sample");
			if(inValidatedSamplesMap.containsKey(sampleName)) {
				return;
			}
			
			String workflow = (String)userInputJsonMap.get("Workflow");
			if(workflow == null || workflow.isEmpty()) {
				return;
			}

			if(!userEligibleToLaunchWorkflow(workflow)) {
				invalidateWorkflow(workflow, "No such workflow accessible for this user");
				logger.info("onPostEvent():   WARNING  :  Workflow \""+ workflow + "\" is not accessible for this user at this time. workflow is not launched on  setid \"" + setId + "\" for sample \"" + sampleName + "\"");
				return; 
			}


			if (e1_workflowCostCheck) {
				double costOfAnalysis = wsconn.getWorkflowCost (workflow, IRVersionFormattedForApi);
				// A negative cost means it could not be determined; any positive cost also blocks
				// the launch, and both are recorded by invalidateWorkflow.
				if (costOfAnalysis < 0.0) {
					invalidateWorkflow(workflow, "Unable to determine workflow cost");
					logger.info("Analysis not started for sample " + sampleName + " on workflow \"" + workflow +
							"\", due to error in determining the cost of the workflow.    setId: " + setId);
					return;
				} else if (costOfAnalysis > 0.0) {
					invalidateWorkflow(workflow, "Associated costs exists");
					logger.info("Analysis not started for sample " + sampleName + " on workflow \"" + workflow +
							"\", due to a cost associated with the workflow.    setId: " + setId);
					return;
				}
			} 	


			// canStartAnalysis must answer "true" (any case) before the set starts; only started
			// sets are remembered, so a later sample of the same set can try again.
			if(!setIdSet.contains(setId)) {
				String canStartAnalysis = wsconn.canStartAnalysis(setId);
				if(canStartAnalysis.equalsIgnoreCase("true")) {
					logger.info("onPostEvent(): starting analysis on set id : " + setId);
					wsconn.startAnalysis(setId, sampleName);
					setIdSet.add(setId);
				}  else {
					logger.info("onPostEvent(): could not start analysis yet, on set id : " + setId);
				}
			}
		}
	}


	/**
	 * Uploads one vcf sample step by step and returns 0 when valid, 1 on any failure, or 2 when
	 * vcf upload is off. Order: vcf file (waited for), parameter file, sample metadata, readset
	 * metadata, .uploaded marker, wait for all, sample definition, optional S3 cleanup, done
	 * marker. Each failure records a reason in inValidatedVCFSamplesMap.
	 */
	private static int doUploadSingleSampleVcfFiles(Map<String, Object> userInputJsonMap) throws java.io.FileNotFoundException, java.io.IOException, RuntimeException {
		
			if (!uploadVcf) {
			return 2;
		}
				
		boolean uploadVcfOnly = false;
		if(uploadVcf && !uploadBam) {
			uploadVcfOnly = true;
		}
		
		WSStubConnections wsconn = WSStubConnections.getInstance();

		String organizationLevelUploadPath = null;
		// Failing to get the upload path ends the whole run when only vcf files are uploaded;
		// otherwise just this sample fails.
		try {
			organizationLevelUploadPath = wsconn.getUploadPath();
		} catch (Exception x) {
			logger.info("");
			logger.info("ERROR  :  Unable to extract upload destination path for VCF file uploads. No VCF files could be uploaded. ");
			logger.info("");
			
			if(uploadVcfOnly) {
				throw new RuntimeException(x);
			} else {
				return 1;
			}	
		}    

		String dataRootSubFolder = pluginExecTimeStamp;
		sampleUploadPath=organizationLevelUploadPath + File.separator + dataRootSubFolder + File.separator + pluginSubmissionCount;      
		logger.info("sample upload destination path is " + sampleUploadPath);

		
		String dstPdfReportFilepath = sampleUploadPath+File.separator+"report.pdf";

		String sampleNameRefined =(String) userInputJsonMap.get("vcfSample");
		if(sampleNameRefined == null) return 1; //version lookup failed earlier, already marked invalid
		sampleNameRefined=sampleNameRefined.replace(' ', '_');
	
		String individualBarcodeId = (String) userInputJsonMap.get("barcodeId");
		String analysisPluginOutDir = runinfoJsonMap.get("analysis_dir")+File.separator+"plugin_out";
		// Results come from the variantCaller plugin directory found through depends; barcoded
		// samples look in the barcode's sub folder for TSVC_variants.vcf.
		String localVcfFilePath = PluginUtils.getIncrementalPluginResultsDir(dependsJsonMap, analysisPluginOutDir,  "variantCaller");
		
		if(individualBarcodeId != null && !individualBarcodeId.isEmpty()) {
			localVcfFilePath += File.separator+individualBarcodeId;	
		}
		
		File localVcfFile = new File(localVcfFilePath, "TSVC_variants.vcf");
		if(!localVcfFile.exists()) {
			String reason = "VCF file not found";
			logger.info("ERROR  :  "+ reason +  " for sample " + sampleNameRefined + "  " + localVcfFile.getAbsolutePath());
			logger.info("WARNING  :  Skipping all further activity on VCF sample " + sampleNameRefined);
		    inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
			return 1;
		}
		
		String dstVcfFileName = localVcfFile.getName();
		String dstVcfFilePath = sampleUploadPath+File.separator+sampleNameRefined+File.separator+dstVcfFileName;    
		
		// The vcf follows the S3 setting and is waited on at once, because the readset metadata
		// and marker must follow a completed upload.
		String vcfUploadKey = uploadAFile(sampleNameRefined, dstVcfFileName,  localVcfFile.getAbsolutePath(), true);
		HashMap<String,  HashMap<String, Object>> uploadResult = waitForAFileUploadToComplete(vcfUploadKey);
		
		if(((Integer) uploadResult.get(vcfUploadKey).get("error")) == 1) {
			String reason = "Unable to upload vcf file  " + vcfUploadKey +"   "+ uploadResult.get(vcfUploadKey).get("status");
			logger.info("ERROR  :  "+reason);
			logger.info("WARNING  :  Skipping all further activity on VCF sample " + sampleNameRefined);
			if(inValidatedVCFSamplesMap.containsKey(sampleNameRefined)) {
				reason = inValidatedVCFSamplesMap.get(sampleNameRefined) + " && "+ reason;
			}
			inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
			return 1;
		}
		
		String localVcfLocalParametersFileName = "local_parameters.json";
		File localcfLocalParametersFile = new File(localVcfFilePath, localVcfLocalParametersFileName);
		// The parameter file is uploaded without waiting and only when non-empty; its absence is
		// only a warning.
		if(localcfLocalParametersFile.exists() && localcfLocalParametersFile.length() > 0) {
			uploadAFile(sampleNameRefined, localVcfLocalParametersFileName,  localcfLocalParametersFile.getAbsolutePath(), false);
		} else {
			logger.info("WARNING  :  Uunable to find valid (nonzero size) variantCaller parameter file "+ localcfLocalParametersFile.getAbsolutePath());
	
		}
		
		
		
		try {
			uploadSampleMetaDataFile("vcf", userInputJsonMap);
		} catch (Exception x)  {
			String reason = "Unable to upload the vcf sample metadata file";
			logger.info("ERROR  :  "+reason);
			logger.info("WARNING  :  Skipping all further activity on VCF sample " + sampleNameRefined);
			if(inValidatedVCFSamplesMap.containsKey(sampleNameRefined)) {
				reason = inValidatedVCFSamplesMap.get(sampleNameRefined) + " && "+ reason;
			}
			inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
			return 1;  
		}

		// Trace: "TSVC_variants.vcf" gives rName "r.TSVC_variants" and readset file
		// "r.TSVC_variants.metadata.properties".
		String rName = "r." + dstVcfFileName.replace(".vcf", "");
		String dstRMetadataFileName = rName+".metadata.properties";
		String destinationRMetadataFilePath= sampleUploadPath+File.separator+sampleNameRefined+File.separator+dstRMetadataFileName;

		String sampleBarcode = "";
	    String listOfReadSetMetadataPaths = null;
	    String IRVersionForMetaData = IRVersionFormattedForDisplay.replace("IR ", "");
	    // An empty barcode writes no Barcode line; the vcf sampleType forces PGM, bulk "false" and
	    // one block.
	    StringBuffer sb = writeReadSetMetadataProp("vcf", dstVcfFilePath, instrument_serial_number, dstPdfReportFilepath, sampleBarcode, sampleNameRefined, TSReportVersion, IRVersionForMetaData,  userInputJsonMap);
		try {
			wsconn.uploadAFileFromBytes(sampleNameRefined,dstRMetadataFileName, sb.toString().getBytes());
			listOfReadSetMetadataPaths = destinationRMetadataFilePath;
		} catch (Exception e) {
			String reason =  "Unable to upload readset metadata file  " + dstRMetadataFileName;
			logger.info("ERROR  :  "+reason+"  ", e);    
			logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
			if(inValidatedVCFSamplesMap.containsKey(sampleNameRefined)) {
				reason = inValidatedVCFSamplesMap.get(sampleNameRefined) + " && "+ reason;
			}
			inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
			return 1;
		}

   	    // The .uploaded marker is written only after the readset metadata went up.
   	    try {
   			wsconn.uploadAFileFromBytes(sampleNameRefined,rName+".uploaded", smallFileContent);
   		} catch (Exception e) {
		    String reason =  "Unable to upload flag completion of readset file upload  "+rName+".uploaded";
   			logger.info("ERROR  :  "+reason+"  ", e);
			logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
   			if(inValidatedVCFSamplesMap.containsKey(sampleNameRefined)) {
   				reason = inValidatedVCFSamplesMap.get(sampleNameRefined) + " && "+ reason;
   			}
   			inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
   			return 1;
   		}

   	    // Waits for the parameter file and any other pending upload before defining the sample.
   	    waitForAllFileUploadsToComplete(); 
   	    
   	    // Import sample Metadata.
		String SMetadataFileName="s."+sampleNameRefined +".metadata.properties";
		String sMetadataDestinationPath=sampleUploadPath+File.separator+sampleNameRefined;
				
		
		boolean importSuccess = false;
		try {
			importSuccess =  wsconn.importSample(sampleNameRefined, sMetadataDestinationPath+File.separator+SMetadataFileName, listOfReadSetMetadataPaths);
		} catch (Exception e) {
			importSuccess = false;
			logger.info("ERROR  :  Unable to define vcf sample " + sampleNameRefined + "  ", e);
		}

		if(!importSuccess) {
			String reason= "Unable to define vcf sample "+ sampleNameRefined;
			logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
			if(inValidatedVCFSamplesMap.containsKey(sampleNameRefined)) {
				reason = inValidatedVCFSamplesMap.get(sampleNameRefined) + " && "+ reason;
			}
			inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
			return 1;
		}
			
		// After S3 transfer the server's local vcf copies for this sample are removed; a failed
		// removal is only logged.
		if(s3UploadRequired) {
			String sampleFolder = sampleUploadPath+File.separator+sampleNameRefined;
			String type = "vcf";
			if(!wsconn.deleteFilesFromFolder(sampleFolder, type)) {
				logger.info("ERROR  :  unable to delete IR's local copy of data file further uploads to S3  for sample \"" + sampleNameRefined + "\"      " + sampleFolder);
		    }
		}

		if (doUploadSampleUploadDoneFile("vcf", userInputJsonMap) != 0) {
			String reason = "unable to flag the completion of vcf sample definition " + sampleNameRefined+".done";
			logger.info("ERROR  :  "+ reason);
			logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
			if(inValidatedVCFSamplesMap.containsKey(sampleNameRefined)) {
				reason = inValidatedVCFSamplesMap.get(sampleNameRefined) + " && "+ reason;
			}
			inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
			return 1;
		}
		
		if(!inValidatedVCFSamplesMap.containsKey(sampleNameRefined)) {
			validatedVCFSamplesList.add(sampleNameRefined);
			return 0;
		} else {
			return 1;
		}
	}
	



	/**
	 * Uploads the single vcf of a non-barcoded run, or each entry's vcf for a barcoded run, then
	 * waits for the remaining uploads. A vcf-only run reports progress from 8 to 100.
	 */
	private static void doUploadVcfFiles() throws java.io.FileNotFoundException, java.io.IOException, RuntimeException {
		if (!uploadVcf) {
			return;
		}
		logger.info("");
		logger.info("Uploading VCF Files");
		logger.info("");	
		
		boolean atleastOneVcfFound = false;

		boolean uploadVcfOnly = false;
		if(uploadVcf && !uploadBam) {
			uploadVcfOnly = true;
		}

		
		if(uploadVcfOnly) {
			ClientUtils.progressReport(0, 8, "Starting upload of VCF only", "");
		}
		
		
		if(!isBarcodeRun()) {
			Map<String, Object>  userInputJsonMap = runinfoPluginuserInputInfoJsonMaps.get(0);
			if(doUploadSingleSampleVcfFiles(userInputJsonMap)==0) {
				atleastOneVcfFound = true;    // a nonzero return value is returned when  the single sample vcf file upload does not succeed.
			}
		} else {
			int i=1;
			for(Map<String, Object>  userInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {
				if(doUploadSingleSampleVcfFiles(userInputJsonMap) == 0) {
					atleastOneVcfFound = true;    // a nonzero return value is returned when  the single sample vcf file upload does not succeed.
				}
				// Trace with 4 entries: i*92/4 gives 23, 46, 69, 92, reported as 31, 54, 77 and
				// 100.
				int progress = i * 92 / runinfoPluginuserInputInfoJsonMaps.size();
				if(uploadVcfOnly) {
					ClientUtils.progressReport(0, 8+progress, "uploading Vcf files only ...", "");
				}
				i++;
			}
		}
		waitForAllFileUploadsToComplete();    // extra waiting for rest of the files to be uploaded.
		// Finding no valid vcf is only a warning; the run does not fail for it.
		if(!atleastOneVcfFound) {
			logger.info("");
			logger.info("");
			logger.info("WARNING  :  No uploadable VCF files were found !!!");
			logger.info("");
			logger.info("");
		}

		if(uploadVcfOnly) {
			ClientUtils.progressReport(0, 100, "Finished upload of VCF files only", "");
		}

	}



	/**
	 * Uploads bam files with their readset metadata and .uploaded markers. A non-barcoded run uses
	 * dataset 0 and entry 0; a barcoded run walks every basecaller dataset and then defines
	 * samples in a second pass. Below IR 4.0 samples are defined here; from 4.0 valid samples are
	 * handed to the StatusReporter for the post or default level to define. Non-barcoded failures
	 * return 1; any other exception becomes a RuntimeException.
	 */
	private static int doUploadBamFiles() throws IOException, JsonParseException, JsonMappingException, FileNotFoundException, Exception, RuntimeException {
		if (!uploadBam) {
			return 0;
		}

		logger.info("");
		if(uploadMappedBam) {
			logger.info("Uploading MAPPED BAM Files");		
		}else {
			logger.info("Uploading UNMAPPED BAM Files");
		}
		logger.info("");
		
		
		
		WSStubConnections wsconn = WSStubConnections.getInstance();
		
	
		
		// The upload path is fetched again and sampleUploadPath recomputed; a failure here throws
		// before the try block and fails the caller.
		String dataRootSubFolder = pluginExecTimeStamp;
		ClientUtils.setPluginDir((String) runinfoJsonMap.get("plugin_dir"));
		ClientUtils.setCompressionTimeOut(10);
		
		String organizationLevelUploadPath = wsconn.getUploadPath();
		sampleUploadPath=organizationLevelUploadPath + File.separator + dataRootSubFolder + File.separator + pluginSubmissionCount;      
		
		logger.info("sample upload destination path is " + sampleUploadPath);

		
		
		int progressUploadsLow = 10;
		int progressUploadsHigh = 80;

		
		// The upload option is read again; bam is true for "both" or "bam_only", and a missing key
		// counts as "both".
		String upload = "both";
		try {
			upload =  pluginconfigJsonMap.get("upload").toString().trim();
		}catch(Exception e){
		}

		// True for "both" or "bam_only" (any case, as for uploadBam), or when the key is missing.
		boolean bam = (upload.equalsIgnoreCase("both") || upload.equalsIgnoreCase("bam_only"));

		try {
			File basecallerJsonFile = new File((String) runinfoJsonMap.get("basecaller_dir"), "datasets_basecaller.json");
			
			
			ArrayList<Map<String, Object>>  datasetsList = new ArrayList<Map<String, Object>>();
			try {
				getBaseCallerMap((String) runinfoJsonMap.get("basecaller_dir"), datasetsList);
			} catch (Exception x) {
				throw new RuntimeException(x);
			}

			if(!isBarcodeRun()) {
				Map<String, Object>  userInputJsonMap =  null;
				String sampleNameRefined = null;
				logger.info("Is not a barcoded analysis");
				if(bam) {
					ClientUtils.progressReport(0, progressUploadsLow, "Uploading data...", "");
					
					try {
						userInputJsonMap = runinfoPluginuserInputInfoJsonMaps.get(0);
						sampleNameRefined =(String) userInputJsonMap.get("sample");
						if(sampleNameRefined == null || sampleNameRefined.isEmpty()) {
							logger.info("ERROR    Could not retrieve sample name");
							return 1;
						}
					}catch(Exception x) {
						logger.info("ERROR    Unable to retrieve sample name");
						return 1;					
					}
					sampleNameRefined=sampleNameRefined.replace(' ', '_');
					
					// A sample invalidated earlier returns 1 without uploading anything.
					if(inValidatedSamplesMap.containsKey(sampleNameRefined)) {
						return 1;
					}
					
					Map<String, Object> dataSet0 = null;
					
					try {
						dataSet0 = datasetsList.get(0);
						if(dataSet0 == null || dataSet0.isEmpty()) {
							logger.info("ERROR    Could not retrieve basecaller bam file information for  " + sampleNameRefined);
							return 1;
						}
					} catch(Exception  x) {
						logger.info("ERROR    Unable to retrieve basecaller bam file information for  " +sampleNameRefined);
						return 1;							
					}
					
					
					// A dataset removed by barcode filtering counts as success, with nothing
					// uploaded.
					if(dataSet0.containsKey("_iru_isFiltered")) {
						logger.info("");
						logger.info("WARNING    BAM FILTERED   " + dataSet0.get("_iru_isFiltered"));
						logger.info("");
						return 0;
					}
						
					String localBamFileName = "";
					File  localBamFile=null;
					// Mapped bams are rawlib.bam in the analysis directory for whole-chip runs, or
					// in block_<blockId> for other runs; unmapped bams are the dataset's
					// basecaller_bam.
					if(uploadMappedBam) {
						localBamFileName = "rawlib.bam";
						
						if(isAPGMRun) {
							localBamFile =  new File((String) runinfoJsonMap.get("analysis_dir"), localBamFileName);
						} else {
							localBamFile =  new File((String) runinfoJsonMap.get("analysis_dir")+File.separator+"block_"+blockId, localBamFileName);   
						}
					} else {
						localBamFileName = (String) dataSet0.get("basecaller_bam");
						localBamFile = new File((String) runinfoJsonMap.get("basecaller_dir"), localBamFileName);
					}
					
					
					// Trace: blockId "B" and "rawlib.bam" give destination "B_rawlib.bam", rName
					// "r.B_rawlib" and readset file "r.B_rawlib.metadata.properties".
					String dstBamFileName = localBamFile.getName();  
					if(!blockId.equals("") && !blockId.isEmpty()) {
						dstBamFileName = blockId+"_"+dstBamFileName;
					}
					String dstBamFilePath = sampleUploadPath+File.separator+sampleNameRefined+File.separator+dstBamFileName;    
					

		
					// Same destination with ".sff" in place of ".bam"; used only as the File.Path
					// in metadata for API version 12.
					String dstSffFilePath =   sampleUploadPath+File.separator+sampleNameRefined+File.separator+dstBamFileName.replace(".bam",  ".sff");
					
					
					String dstPdfReportFilepath = sampleUploadPath+File.separator+"report.pdf";
				  
					

					String rName = "r." + dstBamFileName.replace(".bam", "");
					String localRMetadataFileName = rName+".metadata.properties";
					String destinationRMetadataFilePath= sampleUploadPath+File.separator+sampleNameRefined+File.separator+localRMetadataFileName;

					
					StringBuffer sb = null;
					String sampleBarcode = "";
					String IRVersionForMetaData = IRVersionFormattedForDisplay.replace("IR ", "");

					if(IRVersionFormattedForApi.equals("12")) {  
						sb = writeReadSetMetadataProp("bam", dstSffFilePath, instrument_serial_number, dstPdfReportFilepath, sampleBarcode, sampleNameRefined, TSReportVersion, IRVersionForMetaData, userInputJsonMap);
					} else {
						sb = writeReadSetMetadataProp("bam", dstBamFilePath, instrument_serial_number, dstPdfReportFilepath, sampleBarcode, sampleNameRefined, TSReportVersion, IRVersionForMetaData, userInputJsonMap);
					}
					// The readset metadata is uploaded before the bam; a failure marks the sample
					// invalid and skips the bam.
					try {
						wsconn.uploadAFileFromBytes(sampleNameRefined, localRMetadataFileName, sb.toString().getBytes());
					} catch (Exception e) {
						String reason = "unable to upload readset metadata file" ;
						if(inValidatedSamplesMap.containsKey(sampleNameRefined)) {
							reason = inValidatedSamplesMap.get(sampleNameRefined)+ " && " + reason;
						}
						inValidatedSamplesMap.put(sampleNameRefined, reason);
						logger.info("   Unable to upload readset metadata file  " + localRMetadataFileName + "  ", e);
						logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
						return 1;
					}		
					
					
					
	 		    	// The bam follows the S3 setting and is waited on at once; an error status of
	 		    	// 1 marks the sample invalid with the uploader's status text.
	 		    	String bamUploadKey = uploadAFile(sampleNameRefined, dstBamFileName,  localBamFile.getAbsolutePath(), true);
					HashMap<String,  HashMap<String, Object>> uploadResult = waitForAFileUploadToComplete(bamUploadKey);
					if(((Integer) uploadResult.get(bamUploadKey).get("error")) == 1) {
						String reason = (String) uploadResult.get(bamUploadKey).get("status");
						if(inValidatedSamplesMap.containsKey(sampleNameRefined)) {
							reason = inValidatedSamplesMap.get(sampleNameRefined) + " && "+reason;
						}
						inValidatedSamplesMap.put(sampleNameRefined, reason);
						logger.info("   Unable to upload bam file  " + bamUploadKey);
						logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
						return 1;
					} 
					

					try {
						wsconn.uploadAFileFromBytes(sampleNameRefined,rName+".uploaded", smallFileContent);
					} catch (Exception e) {
						String reason = "unable to upload file " + rName+".uploaded";
						if(inValidatedSamplesMap.containsKey(sampleNameRefined)) {
							reason = inValidatedSamplesMap.get(sampleNameRefined)+ " && " + reason;
						}
						inValidatedSamplesMap.put(sampleNameRefined, reason);
						logger.info("   Unable to upload "+rName+".uploaded" + "  " , e);
						logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
						return 1;
					}	
					logger.info("Uploaded .bam and .metadata.properties");

					// A non-barcoded sample has exactly one readset metadata path to import.
					String listOfReadSetMetadataPaths = destinationRMetadataFilePath;

					String SMetadataFileName="s."+sampleNameRefined +".metadata.properties";
					String sMetadataDestinationPath=sampleUploadPath+File.separator+sampleNameRefined;
					
					// from IR 4.0 on, samples are defined later from the status reporter's list
					if (IRVersionFormattedDouble < 4.0) {
						ClientUtils.progressReport(0, progressUploadsHigh, "Data Uploads Finished, importing data...", "");
						logger.info("Calling IR WS Notifications For Bam sample definition");
						
						
						boolean importSuccess = false;
						try {
							importSuccess =  wsconn.importSample(sampleNameRefined, sMetadataDestinationPath+File.separator+SMetadataFileName, listOfReadSetMetadataPaths);
						} catch (Exception e) {
							importSuccess = false;
							logger.info("   unable to define sample " + sampleNameRefined + "  " , e);
						}
						
						if(!importSuccess) {
							String reason = "unable to define sample " +  sampleNameRefined;
							if(inValidatedSamplesMap.containsKey(sampleNameRefined)) { 
								reason = inValidatedSamplesMap.get(sampleNameRefined)+ " && " +reason;
							}
							inValidatedSamplesMap.put(sampleNameRefined,reason);
							logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
							return 1;
						}
					} else {
						// From IR 4.0 the sample and its readset path are recorded for the later
						// sample definition.
						statusReporter.addValidSampleToTheList(sampleNameRefined,  destinationRMetadataFilePath);
					}					
					
				} 
			} else {      
				logger.info("Is a barcoded analysis");

					// Progress runs from 10 to 80 across the datasets.
					ClientUtils.progressReport(0, progressUploadsLow, "Uploading data...", "");
				
					Map<String, String> listOfReadSetMetadataPathsMap = new HashMap<String, String>();
					int progCount = 1;
					
					for (Map<String, Object> dataset : datasetsList) {
						// Any exception in this body, such as a dataset_name without "/", skips
						// that dataset and marks its sample invalid.
						String individualBarcodeId = "";    try {
						String[] datasetNameFields = ((String) dataset.get("dataset_name")).split("/");
						// The barcode is the second "/" field of dataset_name; a name without "/"
						// throws and lands in the catch below.
						individualBarcodeId = datasetNameFields[1].trim();

					
						if(dataset.containsKey("_iru_isFiltered")) {
							logger.info("doUploadBamFiles : filtered out barcodeId : " +individualBarcodeId + "   "+ dataset.get("_iru_isFiltered"));
							continue;
						}
						
						// Datasets whose barcode matches no user-input entry are skipped without
						// marking anything invalid.
						String sampleNameRefined = barcodeSampleRefinedMap.get(individualBarcodeId);
						if (sampleNameRefined == null || sampleNameRefined.isEmpty()) {
							logger.info("doUploadBamFiles : skip barcodeId : " + individualBarcodeId);
							continue;
						}
			
						if(inValidatedSamplesMap.containsKey(sampleNameRefined)) {
							continue;
						}
						
						String localBamFileName = "";
						File  localBamFile=null;
						if(uploadMappedBam) {
							// Trace: barcode "bc01" gives "bc01_rawlib.bam" under the analysis
							// directory or its block_ directory.
							localBamFileName = individualBarcodeId + "_" + "rawlib.bam";
							if(isAPGMRun) {
								localBamFile =  new File((String) runinfoJsonMap.get("analysis_dir"), localBamFileName);				
							} else {
								localBamFile =  new File((String) runinfoJsonMap.get("analysis_dir")+File.separator+"block_"+blockId, localBamFileName);                  
							}
						} else {
							localBamFileName = (String) dataset.get("basecaller_bam");
							localBamFile = new File((String) runinfoJsonMap.get("basecaller_dir"), localBamFileName);
						}
												
						logger.info("barcode = "+individualBarcodeId+ " SampleNameRefined = " + sampleNameRefined);
						
						// Unlike the non-barcoded path, the barcoded path checks the bam exists
						// and marks the sample invalid when it does not.
						if(!localBamFile.exists()) {
							logger.info("WARNING  :  File not found :" + localBamFile.getAbsolutePath());
							String reason = "bam file not found ";
							if(inValidatedSamplesMap.containsKey(sampleNameRefined)) {
								reason = inValidatedSamplesMap.get(sampleNameRefined) + " && "+reason;
							}
							inValidatedSamplesMap.put(sampleNameRefined, reason);
							logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
							continue;
						}
						// With bam upload off nothing is sent for the dataset, but progress still
						// advances.
						if(bam) {
	
							String dstBamFileName = localBamFile.getName();    
							if(!blockId.equals("") && !blockId.isEmpty()) {
								dstBamFileName = blockId+"_"+dstBamFileName;
							}
	
							String dstBamFilePath = sampleUploadPath+File.separator+sampleNameRefined+File.separator+dstBamFileName;
							
							
							String dstSffFilePath =   sampleUploadPath+File.separator+sampleNameRefined+File.separator+dstBamFileName.replace(".bam",  ".sff");
																			
							
							String dstPdfReportFilepath = sampleUploadPath+File.separator+"report.pdf";
						  
							

							String rName = "r." + dstBamFileName.replace(".bam", "");
							String localRMetadataFileName = rName+".metadata.properties";
							String destinationRMetadataFilePath= sampleUploadPath+File.separator+sampleNameRefined+File.separator+localRMetadataFileName;

		
							StringBuffer sb = null;
							String IRVersionForMetaData = IRVersionFormattedForDisplay.replace("IR ", "");
							if(IRVersionFormattedForApi.equals("12")) {      
								sb = writeReadSetMetadataProp("bam", dstSffFilePath, instrument_serial_number, dstPdfReportFilepath, individualBarcodeId, barcodeSampleRefinedMap.get(individualBarcodeId), TSReportVersion, IRVersionForMetaData, barcodeUserInputMap.get(individualBarcodeId));
							} else {
								sb = writeReadSetMetadataProp("bam", dstBamFilePath, instrument_serial_number, dstPdfReportFilepath, individualBarcodeId, barcodeSampleRefinedMap.get(individualBarcodeId), TSReportVersion, IRVersionForMetaData, barcodeUserInputMap.get(individualBarcodeId));
							}  
							
							try {
								wsconn.uploadAFileFromBytes(sampleNameRefined, localRMetadataFileName, sb.toString().getBytes());
							} catch (Exception e) {
								String reason = "unable to upload readset metadata file" ;
								if(inValidatedSamplesMap.containsKey(sampleNameRefined)) {
									reason = inValidatedSamplesMap.get(sampleNameRefined)+ " && " + reason;
								}
								inValidatedSamplesMap.put(sampleNameRefined,reason);
								logger.info("   Unable to upload readset metadata file  " + localRMetadataFileName + "  ", e);
								logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
								continue;    // skip only this barcode
							}		
							
														
														
							String bamUploadKey = uploadAFile(sampleNameRefined,dstBamFileName,  localBamFile.getAbsolutePath(), true);
							HashMap<String,  HashMap<String, Object>> uploadResult = waitForAFileUploadToComplete(bamUploadKey);
							if(((Integer) uploadResult.get(bamUploadKey).get("error")) == 1) {
								String reason = (String) uploadResult.get(bamUploadKey).get("status");
								if(inValidatedSamplesMap.containsKey(sampleNameRefined)) {
									reason = inValidatedSamplesMap.get(sampleNameRefined) + " && "+reason;
								}
								inValidatedSamplesMap.put(sampleNameRefined, reason);
								logger.info("   Unable to upload bam file  " + bamUploadKey);
								logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
								continue;
							} 
							

							try {
								wsconn.uploadAFileFromBytes(sampleNameRefined,rName+".uploaded", smallFileContent);
							} catch (Exception e) {
								String reason = "unable to upload file " + rName+".uploaded";
								if(inValidatedSamplesMap.containsKey(sampleNameRefined)) {
									reason = inValidatedSamplesMap.get(sampleNameRefined)+ " && " + reason;
								}
								inValidatedSamplesMap.put(sampleNameRefined, reason);
								logger.info("   Unable to upload file "+rName+".uploaded" + "  " , e);
								logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
								continue;
							}
												
							// Several barcodes can map to one sample; their readset paths are
							// joined with commas, e.g. "p1" then "p2" gives "p1,p2".
							String listOfReadSetMetadataPaths = listOfReadSetMetadataPathsMap.get(sampleNameRefined);
							if (listOfReadSetMetadataPaths == null) listOfReadSetMetadataPaths="";
							if (!listOfReadSetMetadataPaths.equals("")) listOfReadSetMetadataPaths=listOfReadSetMetadataPaths+",";
							listOfReadSetMetadataPaths=listOfReadSetMetadataPaths+destinationRMetadataFilePath;
							listOfReadSetMetadataPathsMap.put(sampleNameRefined,listOfReadSetMetadataPaths);
							if (IRVersionFormattedDouble >= 4.0) {
								statusReporter.addValidSampleToTheList(sampleNameRefined,  destinationRMetadataFilePath);
							}
						}
					} catch(Exception re){
						logger.info("ERROR while reading barcodeId " +individualBarcodeId +" from the datasets_basecaller File " + basecallerJsonFile.getAbsolutePath() + " ",re);
						String failedSampleName = barcodeSampleRefinedMap.get(individualBarcodeId);
						if(failedSampleName != null && ! failedSampleName.isEmpty()) {
							String reason = "unable to upload bam for barcode " + individualBarcodeId;
							if(inValidatedSamplesMap.containsKey(failedSampleName)) reason = inValidatedSamplesMap.get(failedSampleName) + " && " + reason;
							inValidatedSamplesMap.put(failedSampleName, reason);
						}
						continue;
					}
	
						// Trace with 4 datasets: 10 + 70*k/4 in integer math gives 27, 45, 62 and
						// 80.
						int prog = progressUploadsLow + (progressUploadsHigh - progressUploadsLow) *progCount/datasetsList.size();
						ClientUtils.progressReport(0, prog, "Uploaded data, Upload in progress " + Integer.toString(progCount), "");
						progCount++;
					}
					
					
					// Sample definition waits for every pending upload, then runs once per sample
					// that is valid and has readset paths.
					waitForAllFileUploadsToComplete();    // extra waiting for rest of the files to be uploaded.
					ClientUtils.progressReport(0, progressUploadsHigh, "Uploaded data, defining samples...", "");
					// Import only of valid samples with complete data.
					
					for (Map<String, Object> dataset : datasetsList) {
						// This pass has no per-dataset catch, so a dataset_name without "/" here
						// fails the whole method through the outer handler.
						String[] datasetNameFields = ((String) dataset.get("dataset_name")).split("/");
						String individualBarcodeId = datasetNameFields[1].trim();

						
						if(dataset.containsKey("_iru_isFiltered")) {
							continue;
						}
						String sampleNameRefined = barcodeSampleRefinedMap.get(individualBarcodeId);
						if (sampleNameRefined == null || sampleNameRefined.isEmpty()) {
							continue;
						}  

						if(inValidatedSamplesMap.containsKey(sampleNameRefined)) {
							continue;
						}

						String SMetadataFileName="s."+sampleNameRefined +".metadata.properties";
						String sMetadataDestinationPath=sampleUploadPath+File.separator+sampleNameRefined;
						String listOfReadSetMetadataPaths = listOfReadSetMetadataPathsMap.get(sampleNameRefined);
						if(listOfReadSetMetadataPaths == null || listOfReadSetMetadataPaths.isEmpty()) {
							continue;
						}

						// Below IR 4.0 each sample is defined with all its joined readset paths; a
						// rejected or failed import marks only that sample invalid.
						if(IRVersionFormattedDouble <  4.0) {
							try {
								logger.info("defining bam sample " + sampleNameRefined);
								if(! wsconn.importSample(sampleNameRefined, sMetadataDestinationPath+File.separator+SMetadataFileName, listOfReadSetMetadataPaths)) throw new Exception("sample definition not accepted for " + sampleNameRefined);
							} catch (Exception e) {
								String reason = "unable to define sample " + sampleNameRefined;
								if(inValidatedSamplesMap.containsKey(sampleNameRefined)) {
									reason = inValidatedSamplesMap.get(sampleNameRefined)+ " && " +reason;
								}
								inValidatedSamplesMap.put(sampleNameRefined,reason);
								logger.info("   Unable to define sample " + sampleNameRefined + "  ", e);
								logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
							}
						}
					}
					ClientUtils.progressReport(0, progressUploadsHigh +5, "Data Definitions Complete...", "");
				}
			
		} catch (Exception e) {
			// Any exception escaping the upload and definition steps is reported as an error and
			// rethrown wrapped, failing the run level.
			ClientUtils.progressReport(0, 0, "ERROR", "");
			throw new RuntimeException("ERRORS found while Uploading BAM Files / defining samples", e);
		}
		if (IRVersionFormattedDouble < 4.0) {
			logger.info("completed defining bam samples");
		}
		return 0;
	}

	/**
	 * A run counts as barcoded when runinfo barcodeId is neither missing, "none", nor "".
	 */
	private static boolean isBarcodeRun() {
		String barcodePrefix = (String) runinfoJsonMap.get("barcodeId");
		if (barcodePrefix == null) {
			barcodePrefix =  "";
		}
		if (barcodePrefix.equals("none")) {
			barcodePrefix =  "";
		} 
		if (barcodePrefix.equals("")) {
			return false;
		}
		return true;
	}


	/**
	 * report.pdf is uploaded with an empty sub folder, so it lands at the sampleUploadPath root,
	 * the path readset metadata gives as Instrument.QC.File.Path. A missing report is only a
	 * warning.
	 */
	private static void uploadPdfFile() throws IOException {
		File pdfReportFile = null;
		pdfReportFile = new File((String) runinfoJsonMap.get("analysis_dir"), "report.pdf");
		if (pdfReportFile.exists()) {
			uploadAFile("", pdfReportFile.getName(),  pdfReportFile.getAbsolutePath(), false);
		} else {
			logger.info("WARNING  Unable to find a " +  pdfReportFile.getAbsolutePath() + " !!!    File report.pdf is not uploaded");
		}
	}
	
	
	/**
	 * The plan's bedfile path is uploaded to the upload root, and its destination is remembered
	 * for readset metadata. No entry does nothing; a missing file only logs.
	 */
	private static void uploadBedFile() throws IOException {
		File srcBedFile = null;
		String srcBedFileName = (String) planJsonMap.get("bedfile");
		if(srcBedFileName == null || srcBedFileName.isEmpty()){
			return;
		} else {
			srcBedFile = new File(srcBedFileName);
			if (srcBedFile.exists()) {
				uploadAFile("", srcBedFile.getName(),  srcBedFile.getAbsolutePath(), false);
				dstBedFilePath = sampleUploadPath+File.separator+srcBedFile.getName();
				logger.info("Uploaded bed file " + srcBedFile.getAbsolutePath());
			} else {
				logger.info("WARNING  Unable to find a " +  srcBedFile.getAbsolutePath() + " !!!    bed file is not uploaded");
			}
		}
	}
	

	/**
	 * Composite pre level (and any -o ending in "pre"): sends the start email, uploads report and
	 * bed file, then uploads sample metadata and, below IR 4.0, defines and launches each distinct
	 * bam sample. Waits for every upload before reporting completion.
	 */
	private static void onPreEvent() throws Exception {
		ClientUtils.progressReport(0, 8, "Starting Uploads ...", "");
		ClientUtils.emailOnUploadStart(sampleUploadPath, instrumentName, runName);
		uploadPdfFile();
		uploadBedFile();

		if(uploadBam) {
			logger.info("Uploading Sample metadata Files");
			
			
			
			Set<String> sampleNameSet = new HashSet<String>();
			Set<String> setIdSet = new HashSet<String>();
			for(Map<String, Object> userInputJsonMap :  runinfoPluginuserInputInfoJsonMaps) {
				String sampleName = (String)userInputJsonMap.get("sample");
				if(sampleNameSet.contains(sampleName)) {
					continue;
				}
				sampleNameSet.add(sampleName);
				processPreEventSingleSample(userInputJsonMap, setIdSet);
				
   			}
		}

		waitForAllFileUploadsToComplete();
		ClientUtils.progressReport(0, 100, "Completed", "");
	}


	/**
	 * Uploads the sample metadata and waits for it. Below IR 4.0 it marks the sample as bulk
	 * uploading and defines it with an empty readset list, then launches the workflow after the
	 * same access and cost checks as the post level.
	 */
	private static void  processPreEventSingleSample(Map<String, Object> userInputJsonMap, Set<String> setIdSet) throws Exception {
		
		
			String sampleMetaDataFile = uploadSampleMetaDataFile("bam", userInputJsonMap);
			WSStubConnections wsconn  = WSStubConnections.getInstance();
			waitForAllFileUploadsToComplete();

			if(IRVersionFormattedDouble <  4.0) {
				String sampleName = (String)userInputJsonMap.get("sample");
				wsconn.updateSampleStatus("BULK_UPLOADING", sampleName);

				boolean importSuccess = false;
				try {
					importSuccess =  wsconn.importSample( (String)userInputJsonMap.get("sample"), sampleMetaDataFile, "");  
				} catch (Exception e) {
					importSuccess = false;
					logger.info("ERROR  :  Unable to define sample  " + sampleName, e);
				}

				if(!importSuccess) {
					String reason = "unable to define sample " +  sampleName;
					if(inValidatedSamplesMap.containsKey(sampleName)) { 
						reason = inValidatedSamplesMap.get(sampleName)+ " && " +reason;
					}
					inValidatedSamplesMap.put(sampleName, reason);
					logger.info("WARNING  :  Skipping all further activity on sample " + sampleName);
				}
			}
			
            // Launching here happens only below IR 4.0; from 4.0 the post level does it after the
            // data exists.
            if (!(IRVersionFormattedDouble >= 4.0)) {
            	// WS for starting the workflows on each sample!
            	String setId = (String) userInputJsonMap.get("setid");
            	String sampleName = (String) userInputJsonMap.get("sample");
            	if (!inValidatedSamplesMap.containsKey(sampleName)) {
            		String workflow = (String) userInputJsonMap.get("Workflow");
            		if (workflow != null && !workflow.isEmpty()) {


            			if(!userEligibleToLaunchWorkflow(workflow)) {
            				invalidateWorkflow(workflow, "No such workflow accessible for this user");
            				logger.info("onPreEvent():   WARNING  :  Workflow \""+ workflow + "\" is not accessible for this user at this time. workflow is not launched on  setid \"" + setId + "\" for sample \"" + sampleName + "\"");
            				// An inaccessible workflow or a non-zero cost returns early, leaving
            				// this sample's set unstarted.
            				return;
            			}    


            			if (e1_workflowCostCheck) {
            				double costOfAnalysis =  wsconn.getWorkflowCost (workflow, IRVersionFormattedForApi);
            				if (costOfAnalysis < 0.0) {
            					invalidateWorkflow(workflow, "Unable to determine workflow cost");
            					logger.info("Analysis not started for sample " + sampleName + " on workflow " + workflow +
            							" due to error in determining the cost of the workflow.    setId: " + setId);
            					return;
            				} else if (costOfAnalysis > 0.0) {
            					invalidateWorkflow(workflow, "Associated costs exists");
            					logger.info("Analysis not started for sample " + sampleName + " on workflow " + workflow +
            							" due to a cost associated with the workflow.    setId: " + setId);
            					return;
            				}
            			} 	




            			if (!setIdSet.contains(setId)) {
            				String canStartAnalysis = wsconn.canStartAnalysis(setId);
            				if (canStartAnalysis.equalsIgnoreCase("true")) {
            					logger.info("onPreEvent(): starting analysis on set id : " + setId);
            					wsconn.startAnalysis(setId, sampleName);
            					setIdSet.add(setId);
            				} else {
            					logger.info("onPreEvent(): could not start analysis yet, on set id : " + setId);
            				}
            			}
            		}
            	}
            }
	}
	
	/**
	 * Block level: only uploads bam files; progress is marked completed when doUploadBamFiles
	 * returns 0.
	 */
	private static void onBlockEvent() throws Exception {
		int error = 0;        
		if(doUploadBamFiles() != 0){
			error =1;
		}
		if(error == 0) {
			ClientUtils.progressReport(0, 100, "Completed", "");
		}
	}


	
	/**
	 * Single-invocation flow doing every step in order: start email, report and bed upload, vcf
	 * files, sample metadata, bam files, sample definition from IR 4.0, S3 cleanup and done
	 * markers, then workflow launches once every sample is defined.
	 */
	private static void onDefaultEvent() throws Exception {
		WSStubConnections wsconn = WSStubConnections.getInstance();
		ClientUtils.emailOnUploadStart(sampleUploadPath, instrumentName, runName);
		uploadPdfFile();
		uploadBedFile();
		
		
		if (uploadVcf){
			doUploadVcfFiles();
		}
		
		if(uploadBam) {
			int error = 0;

			logger.info("Uploading Sample metadata Files");
			
			Set<String> sampleNameSet = new HashSet<String>();
			for(Map<String, Object> userInputJsonMap :  runinfoPluginuserInputInfoJsonMaps) {
				String sampleName = (String)userInputJsonMap.get("sample");
				if(sampleNameSet.contains(sampleName)) {    // for barcodedruns
					continue;
				}
				sampleNameSet.add(sampleName);
				uploadSampleMetaDataFile("bam", userInputJsonMap);
   			}


			if(doUploadBamFiles() != 0){
				error =1;
			}

			if (IRVersionFormattedDouble >= 4.0) {
				// From IR 4.0 samples are defined from the reporter's valid list that
				// doUploadBamFiles just filled; invalid samples or empty paths are skipped.
				HashMap<String, String> validSamplesMapFromReporter =  statusReporter.getValidSamplesAndRPaths();		

				// Importsample WS
				for(String sampleName : validSamplesMapFromReporter.keySet()) {
					if(inValidatedSamplesMap.containsKey(sampleName)) {   
						continue;
					}
					
					String rPaths = validSamplesMapFromReporter.get(sampleName);
					if(rPaths == null || rPaths.isEmpty()) {
						continue;
					}
					
					String sMetaDataFilePath = sampleUploadPath+File.separator+sampleName+File.separator+"s."+sampleName+".metadata.properties";

					
					boolean importSuccess = false;
					try {
						logger.info(" defining sample " + sampleName);
						importSuccess =  wsconn.importSample(sampleName,  sMetaDataFilePath, rPaths);
					} catch (Exception e) {
						importSuccess = false;
						logger.info("   unable to define sample " + sampleName + "  " , e);
					}
					
					if(!importSuccess) {
						String reason = "unable to define sample " +  sampleName;
						if(inValidatedSamplesMap.containsKey(sampleName)) { 
							reason = inValidatedSamplesMap.get(sampleName)+ " && " +reason;
						}
						inValidatedSamplesMap.put(sampleName, reason);
						logger.info("WARNING  :  Skipping all further activity on sample " + sampleName);
					}
				}
			}
			
			
			sampleNameSet.clear();
			for(Map<String, Object> userInputJsonMap :  runinfoPluginuserInputInfoJsonMaps) {
				String sampleName = (String)userInputJsonMap.get("sample");
				if(sampleNameSet.contains(sampleName)) {    // do not repeat the barcodes.
					continue;
				}		
				sampleNameSet.add(sampleName);

				// The S3 cleanup and done marker run for each distinct sample, valid or not;
				// invalid samples also get the .upload.error marker.
				if(s3UploadRequired) {
					String sampleFolder = sampleUploadPath+File.separator+sampleName;
					String type = "bam";
					if(!wsconn.deleteFilesFromFolder(sampleFolder, type)) {
						logger.info("ERROR  :  unable to delete IR's local copy of data file further uploads to S3  for sample \"" + sampleName + "\"      " + sampleFolder);
				    }
				}

				doUploadSampleUploadDoneFile("bam", userInputJsonMap);
			}

			waitForAllFileUploadsToComplete();
			// WS for starting the workflows on each sample, once all samples are defined.
			sampleNameSet.clear();
			Set<String> setIdSet = new HashSet<String>();
			for(Map<String, Object> userInputJsonMap :  runinfoPluginuserInputInfoJsonMaps) {
				
				String sampleName = (String)userInputJsonMap.get("sample");
				if(sampleNameSet.contains(sampleName)) {    // do not repeat the barcodes.
					continue;
				}
				sampleNameSet.add(sampleName);

				if(inValidatedSamplesMap.containsKey(sampleName)) {
					continue;
				}
							
				String setId = (String)userInputJsonMap.get("setid");
				String workflow = (String)userInputJsonMap.get("Workflow");

				if(workflow == null || workflow.isEmpty()) {
					continue;
				}				
				
				if(!userEligibleToLaunchWorkflow(workflow)) {
    				invalidateWorkflow(workflow, "No such workflow accessible for this user");
    				logger.info("WARNING  :  Workflow \""+ workflow + "\" is not accessible for this user at this time. workflow is not launched on  setid \"" + setId + "\" for sample \"" + sampleName + "\"");
    				continue; 
    			}    


				if (e1_workflowCostCheck) {
					double costOfAnalysis =  wsconn.getWorkflowCost (workflow, IRVersionFormattedForApi);
					if (costOfAnalysis < 0.0) {
						invalidateWorkflow(workflow, "Unable to determine workflow cost");
						logger.info("Analysis not started for sample " + sampleName + " on workflow " + workflow +
								" due to error in determining the cost of the workflow.    setId: " + setId);
						continue;
					} else if (costOfAnalysis > 0.0) {
						logger.info("Analysis not started for sample " + sampleName + " on workflow \"" + workflow +
								"\", due to a cost associated with the workflow.    setId: " + setId);
						invalidateWorkflow(workflow, "Associated costs exists");
						continue;
					}
				} 	
				
				// Each set starts at most once; a failing start call is logged and does not stop
				// the other sets.
				if(!setIdSet.contains(setId)) {
					try {
						String canStartAnalysis = wsconn.canStartAnalysis(setId);
						if(canStartAnalysis.equalsIgnoreCase("true")) {
							logger.info("onDefaultEvent(): starting analysis on set id : " + setId);
							wsconn.startAnalysis(setId, sampleName);
							setIdSet.add(setId);
						}  else {
							logger.info("onDefaultEvent(): could not start analysis yet, on set id : " + setId);
						}
					} catch(Exception  e) {
						logger.info("onDefaultEvent(): ERROR  :  unable to start analysis on set id : " + setId+"  ", e);
					}
				}
			}        

			if(error == 0) {
				ClientUtils.progressReport(0, 100, "Completed", "");
			}
		}


		// Waits for anything still pending, such as the report upload when bam upload is off,
		// before the final progress report.
		waitForAllFileUploadsToComplete();
		
		
		ClientUtils.progressReport(0, 100, "Completed", "");
	}

	
	/** return code 0 on success,  1 on error. For an invalid sample, sampleName.upload.error is uploaded as well.
	 * @param sampleType "vcf" on vcf sample upload complete and "bam" on bam sample upload complete
	 * @param userInputJsonMap
	 * @return
	 */
	private static int doUploadSampleUploadDoneFile(String sampleType,  Map<String, Object> userInputJsonMap) {
		String sampleNameRefined=(String)userInputJsonMap.get("sample");
		Map<String, String> invalidMap = inValidatedSamplesMap;
		if(sampleType.equalsIgnoreCase("vcf")) {
			sampleNameRefined=(String)userInputJsonMap.get("vcfSample");
			invalidMap = inValidatedVCFSamplesMap;
		}
		sampleNameRefined=sampleNameRefined.replace(' ', '_');

		WSStubConnections wsconn = WSStubConnections.getInstance();

		try {
			// The error marker goes up before the done marker; a failure of either is recorded
			// under the done marker's name and returns 1.
			if(invalidMap.containsKey(sampleNameRefined)) {
				wsconn.uploadAFileFromBytes(sampleNameRefined,sampleNameRefined+".upload.error", smallFileContent);
			} 
			wsconn.uploadAFileFromBytes(sampleNameRefined,sampleNameRefined+".upload.done", smallFileContent);
		} catch (Exception e) {
			String reason = "Unable to upload file "+ sampleNameRefined+".upload.done" ;
			logger.info("ERROR  :  "+reason + "  ", e);
			logger.info("WARNING  :  Skipping all further activity on "+ sampleType+ " sample " + sampleNameRefined);
			if(invalidMap.containsKey(sampleNameRefined)) {
				reason = invalidMap.get(sampleNameRefined) + " && " + reason;
			}
			invalidMap.put(sampleNameRefined, reason);
			return 1;
		}
		return 0;
	}

	 
	/**
	 * Builds s.<sample>.metadata.properties from the user-input entry and uploads it, then uploads
	 * the start-plugin JSON into the same sample folder. A metadata upload failure is recorded in
	 * the matching invalid map, not thrown. Returns the full destination path, which the pre level
	 * uses for sample definition.
	 */
	private static String uploadSampleMetaDataFile(String sampleType, Map<String, Object> userInputJsonMap) throws Exception {
		WSStubConnections wsconn = WSStubConnections.getInstance();     
		String sampleNameRefined = (String) userInputJsonMap.get("sample");
		String setid = (String)userInputJsonMap.get("setid");

		
		if(sampleType.equalsIgnoreCase("vcf")) {
			sampleNameRefined =(String) userInputJsonMap.get("vcfSample");
			setid = (String)userInputJsonMap.get("vcfSetid");
		}
		sampleNameRefined=sampleNameRefined.replace(' ', '_');

		String fileName = "s." + sampleNameRefined + ".metadata.properties";
		// The upload path is fetched again here; a failure throws to the caller.
		String uploadDirectory=wsconn.getUploadPath()+File.separator+ pluginExecTimeStamp + File.separator + pluginSubmissionCount + File.separator + sampleNameRefined;
		logger.info("   uploading sample metadata file to "+  uploadDirectory + File.separator + fileName);
		
		
		
		StringBuffer sb = new StringBuffer();
		writeMetaDataKey(sb, "Sample.Name",   sampleNameRefined);
		writeMetaDataKey(sb, "setId",         setid);
		writeMetaDataKey(sb, "workflowName",   "Workflow",           userInputJsonMap);
		writeMetaDataKey(sb, "relation",    "Relation",     userInputJsonMap);
		writeMetaDataKey(sb, "relationRole",    "RelationRole",     userInputJsonMap);
		writeMetaDataKey(sb, "Gender",    		"Gender",      userInputJsonMap);
		writeMetaDataKey(sb, "sample.upload.directory",  uploadDirectory); 
		// bulkUpload is "false" for whole-chip runs and for vcf samples, "true" for bam samples of
		// other runs; run_type must be present.
		String run_type =  (String) runpluginJsonMap.get("run_type");
		if(run_type.equalsIgnoreCase("wholechip")) {
			writeMetaDataKey(sb, "bulkUpload",  "false"  );
		} else {
			if(sampleType.equalsIgnoreCase("vcf")) {
				writeMetaDataKey(sb, "bulkUpload",  "false"  );
			} else {
				writeMetaDataKey(sb, "bulkUpload",  "true"  );	
			}
		}

		writeMetaDataKey(sb, "TS.sample.external.id","sampleExternalId",     userInputJsonMap);
		writeMetaDataKey(sb, "TS.sample.description","sampleDescription",    userInputJsonMap);


		writeMetaDataKey(sb, "nucleotideType",  "NucleotideType",          userInputJsonMap);
		
		writeMetaDataKey(sb, "cellularityPct",    "cellularityPct",      userInputJsonMap);
		writeMetaDataKey(sb, "cancerType",    "cancerType",      userInputJsonMap);

		
		try {
			wsconn.uploadAFileFromBytes(sampleNameRefined, fileName, sb.toString().getBytes());
		} catch (Exception e) {
			String reason = "unable to upload "+sampleType+" sample metadata file" ;
			if(sampleType.equalsIgnoreCase("bam")) {
				if(inValidatedSamplesMap.containsKey(sampleNameRefined)) {
					reason = inValidatedSamplesMap.get(sampleNameRefined)+ " && " +reason;
				}
				inValidatedSamplesMap.put(sampleNameRefined, reason);
			} else if(sampleType.equalsIgnoreCase("vcf")) {
				if(inValidatedVCFSamplesMap.containsKey(sampleNameRefined)) {
					reason = inValidatedVCFSamplesMap.get(sampleNameRefined)+ " && " +reason;
				}
				inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
			}
			logger.info("   Unable to upload "+sampleType+" sample metadata file  " + fileName + "  ", e);           
			logger.info("WARNING  :  Skipping all further activity on "+sampleType+" sample " + sampleNameRefined);
		}


		// Uploaded without waiting; the caller or the next wait-for-all joins it.
		uploadAFile(sampleNameRefined, "TS.startplugin.json", torrentPluginConfigJSONFileName, false);
		return uploadDirectory+File.separator+fileName;
	}


	
	/**
	 * Rebuilds the barcode maps from the enriched user-input entries, so it must run after the
	 * versioned names are set. A barcode listed twice keeps the later entry, and a missing
	 * vcfSample stays null.
	 */
	private static void populateBarcodeSampleRefinedMap() {
		barcodeSampleRefinedMap = new HashMap<String, String>();
		barcodeVcfSampleRefinedMap = new HashMap<String, String>();
		barcodeUserInputMap = new HashMap<String, Map<String, Object>>();

		logger.info("");
		logger.info("");
		for(Map<String, Object> userInputJsonMap :  runinfoPluginuserInputInfoJsonMaps) {
			String sampleNameRefined = (String) userInputJsonMap.get("sample");
			sampleNameRefined=sampleNameRefined.replace(' ', '_');
			String vcfSampleNameRefined = (String) userInputJsonMap.get("vcfSample");  
			if(vcfSampleNameRefined != null) vcfSampleNameRefined = vcfSampleNameRefined.replace(' ', '_');
			
			String barcodeId =(String) userInputJsonMap.get("barcodeId");
			barcodeSampleRefinedMap.put(barcodeId,  sampleNameRefined);
			barcodeVcfSampleRefinedMap.put(barcodeId,  vcfSampleNameRefined);
			barcodeUserInputMap   .put(barcodeId,  userInputJsonMap);
			if (uploadBam) {
				logger.info("        Sample(s) for Upload      "+ sampleNameRefined);
			}
			// Vcf sample names are logged only for whole-chip runs and the composite post level,
			// where vcf uploads happen.
			if(!isAPGMRun   &&  !(isAProtonRun && runLevel.equals("post"))) {
				continue;
			}
			if (uploadVcf) {
				logger.info("    Vcf Sample(s) for Upload      "+ vcfSampleNameRefined);
			}
		}
		logger.info("");
		logger.info("");
	}
	
     /**
      * 
      * @param baseCallerDir
      * @param dList - the returned list of basecaller elements of dataset_basecaller.json with filtered barcodes labelled with _iru_isFiltered as key.
      * @return return map of datasets_basecaller.json as it is
      * @throws RuntimeException
      */
    @SuppressWarnings("unchecked")
	 private static Map<String, Object> getBaseCallerMap(String baseCallerDir,  ArrayList<Map<String, Object>> dList) throws RuntimeException {
    	// Reads datasets_basecaller.json and returns it unchanged. Each dataset is appended to
    	// dList, with "_iru_isFiltered" added when its first read group is marked filtered in a
    	// barcoded run that is not the composite pre level. Unreadable, empty or dataset-less
    	// files throw; a missing read_groups section only warns.
    	File basecallerJsonFile = new File(baseCallerDir, "datasets_basecaller.json");
    	Map<String, Object>  datasets_BaseCallerJsonMap = null;
    	try {
    		 datasets_BaseCallerJsonMap = (Map<String, Object>) jsonMapper.readValue(basecallerJsonFile, Map.class);
    	} catch (Exception e) {
    		 throw new RuntimeException("ERROR  :  Unable to read the basecaller datasets "+ basecallerJsonFile.getAbsolutePath(), e);
    	}
    	if (datasets_BaseCallerJsonMap == null) {
    		throw new RuntimeException("ERROR  :  Unable to read the datasets_basecaller.json from " + basecallerJsonFile.getAbsolutePath());
    	} else if(datasets_BaseCallerJsonMap.isEmpty()) {
    		throw new RuntimeException("ERROR  :  Error in getting contents of datasets_basecaller.json from " + basecallerJsonFile.getAbsolutePath());
    	}


    	ArrayList<Map<String, Object>> datasetsList = null;
    	try {
    		datasetsList = (ArrayList<Map<String, Object>>) datasets_BaseCallerJsonMap.get("datasets");
    		if(datasetsList.isEmpty()) {
    			logger. info("");
    			logger. info("WARNING  :  Empty datasets in "  + basecallerJsonFile.getAbsolutePath());
    			logger. info("");
    		}
    	} catch (Exception e) {
    		throw new RuntimeException("ERROR  :  Unable to extract the datasets list from " + basecallerJsonFile.getAbsolutePath(), e);
    	}

    	// a dataset's first read group is looked up in read_groups; filtered ones get marked.


    	HashMap<String, Object> readGroupsHash = null;
    	try {
    		readGroupsHash= (HashMap<String, Object>) datasets_BaseCallerJsonMap.get("read_groups");
    		if(readGroupsHash.isEmpty()) {
    			logger. info("");
    			logger. info("WARNING  :  Empty read_groups in "  + basecallerJsonFile.getAbsolutePath());
    			logger. info("");
    		}
    	} catch (Exception e) {
    		logger.info("WARNING  :  Unable to extract the read_groups from " + basecallerJsonFile.getAbsolutePath(), e);
    	}
    	// A dataset whose read_groups list, or its first element, is empty hits continue and is
    	// left out of dList; an exception in the lookup is ignored and the dataset is still added.
    	for(Map<String, Object> dlistEntry : datasetsList) {

    		try {
        		if(readGroupsHash != null && dlistEntry.containsKey("read_groups")) {
        			ArrayList<String>  datasetsReadsGroups = (ArrayList<String>) dlistEntry.get("read_groups");
        			if(datasetsReadsGroups == null ||  datasetsReadsGroups.isEmpty()) {
        				continue;
        			}
        			String readGroupElement = datasetsReadsGroups.get(0);
        			if(readGroupElement == null || readGroupElement.isEmpty()) {
        				continue;
        			}
        			if(readGroupsHash.containsKey(readGroupElement)) {
        				HashMap<String, Object> readGroupsHashEntry =  (HashMap<String, Object>) readGroupsHash.get(readGroupElement);
        				if(readGroupsHashEntry != null && readGroupsHashEntry.containsKey("filtered")) {
        					if(isBarcodeRun()) {
        						if(!isAProtonRun || !runLevel.equalsIgnoreCase("pre")) {
        							boolean filteredOut =  (Boolean) readGroupsHashEntry.get("filtered");
        							if(filteredOut) {
        								dlistEntry.put("_iru_isFiltered", "bam file deleted by barcode filtering");
        							}
        						}
        					}
        				}		           	    				 
        			}
        		}
        	} catch(Exception e) {
        		
        	}
			
			dList.add(dlistEntry);
    	}
    	return datasets_BaseCallerJsonMap;
	}

	private static void sendEmail1() throws Exception {
		WSStubConnections wsconn = WSStubConnections.getInstance();
		String emailBodyOnStartOfUpload = pluginExecTimeStamp   + " Upload of files started  ";
		String emailMessage = wsconn.sendAnEmail("", "", "IR-Uploader Notification", emailBodyOnStartOfUpload);
		logger.info("\nemail 1 : " + emailMessage);
	}

	private static void sendEmail2() throws Exception {
		WSStubConnections wsconn = WSStubConnections.getInstance();
		String emailBodyOnEndOfUpload = pluginExecTimeStamp   + " Upload of files completed";
		String emailMessage2 = wsconn.sendAnEmail("", "", "IR-Uploader Notification", emailBodyOnEndOfUpload);
		logger.info("\nemail 2 : " + emailMessage2);
	}

	/**
	 * Prints the server's version reply to standard output for the version run option.
	 */
	private static void onVersionEvent() throws Exception {
		WSStubConnections wsconn = WSStubConnections.getInstance();
		System.out.println(wsconn.getVersion());
	}

	/**
	 * Prints the raw workflow list reply to standard output for the workflow run option.
	 */
	private static void onWorkflowEvent() throws Exception 
	{
		WSStubConnections wsconn = WSStubConnections.getInstance();
		System.out.println(wsconn.getWorkflowListAndApplicationType());
	} 




	/**
	 * Serializes any object with default pretty printing and appends a newline, e.g. a map {"a":1}
	 * gives its indented JSON followed by "\n".
	 */
	public static String toJSON(Object obj) throws IOException {
		StringWriter sw = new StringWriter();
		JsonGenerator jg = jsonFactory.createJsonGenerator(sw);
		jg.useDefaultPrettyPrinter();
		objectMapper.writeValue(jg, obj);
		return sw.toString() + "\n";
	}
}
