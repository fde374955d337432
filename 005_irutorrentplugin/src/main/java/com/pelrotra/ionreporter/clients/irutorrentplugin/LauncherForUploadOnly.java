package com.pelrotra.ionreporter.clients.irutorrentplugin;

import com.pelrotra.ionreporter.clients.irucore.ChannelManager;
import com.pelrotra.ionreporter.clients.irucore.ClientUtils;
import com.pelrotra.ionreporter.clients.irucore.FileUploader;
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
 * Keeps all run state in static fields that main fills once, in order, before any upload method
 * reads them.
 */
public class LauncherForUploadOnly {
	private static Logger logger = null;
	/**
	 * Writer for status_block.html in commonScratchWriteDir. It is opened (truncating the file)
	 * only when isAPGMRun is set or when isAProtonRun is set with runLevel "pre";
	 * windUpStatusBlock writes forBlockStatus into it and closes it.
	 */
	private static BufferedWriter blockStatusBW = null;
	/**
	 * Startup messages for the status block, collected during main and written out in one piece by
	 * windUpStatusBlock.
	 */
	private static StringBuffer forBlockStatus = new StringBuffer();
	
	static JsonFactory jsonFactory = new JsonFactory();
	static ObjectMapper objectMapper = new ObjectMapper();
	static String wsUrl = null;
	static String protocol = "";
	static String authToken = "";
	static String serverAddress = "";
	static String port = "";
	static String runOption = "";
	static String pluginExecTimeStamp = "";
	static String pluginSubmissionCount = ""; //sumbission number including v, as for ex. v1
	static boolean bStopAnalysisOnShutdown = false;
	static String torrentPluginConfigJSONFileName = "";
	/**
	 * Upload threads keyed by "furtherDir" + File.separator + "dstFileName", as returned by
	 * uploadAFile. A second upload with the same key replaces the earlier entry, so only the later
	 * thread is joined. waitForAllFileUploadsToComplete empties the map.
	 */
	static HashMap<String, Object> fileUploaderThreads = new HashMap();

	static ObjectMapper jsonMapper = new ObjectMapper();
	static Properties tsToIrChipTypeProperties = new Properties();
	static Properties iruProperties = new Properties();
	/**
	 * Maps a barcodeId to its sample name with spaces turned into underscores and the version
	 * suffix already appended. It is rebuilt by populateBarcodeSampleRefinedMap and used to choose
	 * the upload folder for each barcode.
	 */
	static Map<String, String> barcodeSampleRefinedMap = new HashMap();
	/**
	 * Same keys as barcodeSampleMap's refined twin, but it keeps the sample name as given, spaces
	 * included; this name goes into Sample.Name of the read-set metadata.
	 */
	static Map<String, String> barcodeSampleMap = new HashMap();
	/**
	 * Sample name to failure reason. When a sample fails again, the new reason is joined to the
	 * old one with " && ", for example "bam file not found  && unable to define sample S1". Every
	 * upload step checks this map and skips samples already listed.
	 */
	static Map<String, String> inValidatedSamplesMap = new HashMap();
	/**
	 * Barcode to number of non-empty bam files found across all searched basecaller directories;
	 * filled by populateBarcodeBamCounts and read only when userInput entries are generated.
	 */
	static Map<String, Integer> barcodeBamCountsMap = new HashMap();

	static Map <String, Object> runinfoJsonMap = new HashMap<String, Object>();
	static Map <String, Object> runinfoPluginJsonMap = new HashMap<String, Object>();
	/**
	 * One map per sample entry from [runinfo][plugin][userInput], or generated in main when that
	 * section is missing or empty. The keys read here are sample, barcodeId, setid, Workflow,
	 * Relation and RelationRole.
	 */
	static ArrayList<Map <String, Object>> runinfoPluginuserInputJsonMaps
	       = new ArrayList<Map <String, Object>>();
	static Map <String, Object> runpluginJsonMap = new HashMap<String, Object>();
	static Map <String, Object> planJsonMap = new HashMap<String, Object>();
	static Map <String, Object> pluginconfigJsonMap = new HashMap<String, Object>();
	static Map <String, Object> expMetaJsonMap = new HashMap<String, Object>();

	static String pluginName = "IonReporterUploader_V1_2"; // the default , gets set from the startplugin json downstream
	static String pluginVersion = "3.2.0 r48203";
	static String TSVersion = "3.2.1-1";
	static String TSReportVersion = "3.2.1-1";
	static Properties TSReportVersionsProperties = null;
	static String IRVersion = "12";
	static String IRVersionFormattedForDisplay = "IR 1.2";
	static String IRVersionFormattedForApi = "12";
	/**
	 * Appended to "/grws" when basicConnectionOpen builds the service URL.
	 */
	static String GRWSVersion = "_1_2";
	static String sampleUploadPath = "";
	static String runType = "";
	static String runLevel = "";
	static boolean isAPGMRun = false;
	static boolean isAProtonRun = false;
	/**
	 * Size in bytes; the default is 128 * 1024 * 1024 = 134217728. main recomputes it from
	 * pgm.fileSegmentSize or proton.fileSegmentSize, and the value is passed to each FileUploader
	 * and to the ChannelManager.
	 */
	static int fileSegmentSize = 128 * 1024 * 1024; // default values, gets set during initialize
	static int numParallelStreams = 5;              // default values, gets set during initialize
	/**
	 * Not read from the properties file; it is passed to every FileUploader and to
	 * ClientUtils.initProgressHash.
	 */
	static int filesOpenCountMax = 5;
	static int segmentUploadRetryCount = 3;         // default values, gets set during initialize
	static int fileUploadRetryCount = 3;            // default values, gets set during initialize
	private static int ctrlSignalsRetryCount = 3;   // default values, gets set during initialize
	static String instrument_serial_number = "";
	private static String tsChipId = "";
	static String tsChipType = "";
	static String irChipType = "";
	/**
	 * Block identifier from [runplugin][blockId]. When non-empty, it prefixes uploaded bam names
	 * and fills Data.Current.Block in the read-set metadata.
	 */
	static String blockId = "";
	static String numBlocksString = "";
	/**
	 * uploadBam and uploadVcf are both reset in main from the pluginconfig "upload" value, so
	 * these initial values hold only until then.
	 */
	static boolean uploadBam = true; // default upload both
	static boolean uploadVcf = true; // default upload both

	static String analysisDir = "";
	static String commonScratchWriteDir = "";
	static String resultsDir = "";
	static String dir = "/";

	/**
	 * Registered as a JVM shutdown hook in main; on shutdown it only logs, and only when
	 * bStopAnalysisOnShutdown is true.
	 */
	static class ShutdownThread extends Thread {
		public void run(){
			try {
				if (bStopAnalysisOnShutdown){
					logger.info("Received SIGINT. Shutting down .... ");
				}
			} catch (Exception e) {
				logger.info("LauncherForUploadOnly.shutdownThread couldnt shut down properly due to interruption " + e.getMessage());
			}
		}
	}

    /**
     * Starts an asynchronous upload of a local file into furtherDir under dstFileName and returns
     * immediately with the tracking key. The result becomes known only after a waitFor method
     * joins the thread. Example: furtherDir "S1_v2" and dstFileName "a.bam" give the key
     * "S1_v2/a.bam" on a '/' separator system. runinfoJsonMap must already be loaded, because
     * results_dir is read from it here.
     */
    public static String uploadAFile(
        String furtherDir,
        String dstFileName,
        String sourceFileToUpload) throws java.io.IOException {

        FileUploader fup = new FileUploader();

        fup.setFurtherDir(furtherDir);
        fup.setSegmentSize(fileSegmentSize);
        fup.setDestinationFileName(dstFileName);
        fup.setSourceFile(sourceFileToUpload);
        // Each uploader is handed results_dir plus the segment size, open-file limit, API version
        // and retry count current at call time, so main must have finished setting these before
        // the first upload.
        fup.setResultsDir((String)runinfoJsonMap.get("results_dir"));
        fup.setFilesOpenCountMax(filesOpenCountMax);
        fup.setIRVersionFormattedForApi(IRVersionFormattedForApi) ;
		fup.setFileRetryCount(fileUploadRetryCount);

        // The thread is started before it is registered. A caller can therefore only wait for it
        // through the key returned below, never before this method returns.
        fup.start();
        String key = furtherDir + File.separator + dstFileName;
        fileUploaderThreads.put(key, fup);
        return key;
    }

    /**
     * Joins every registered upload thread one after another and collects each thread's
     * getFileStatus() under its key. It pauses one second between joins. An interrupt during a
     * pause stops the waiting early, but the map is still cleared, so threads not yet joined are
     * no longer tracked.
     */
    public static HashMap<String, HashMap<String,Object> >waitForAllFileUploadsToComplete () {
        HashMap<String, HashMap<String,Object> > returnHash = new HashMap<String, HashMap<String,Object> >();
        for (String k : fileUploaderThreads.keySet()){
            FileUploader fupThread = (FileUploader)fileUploaderThreads.get(k);
            fupThread.waitForThisToDie();
            returnHash.put(k, fupThread.getFileStatus());
            try {
                Thread.sleep(1000);
            } catch ( InterruptedException e ){
                logger.info("LauncherForUploadOnly.main() interrupted while waiting for all file uploads to finish. Currently waiting on  " + fupThread.getSourceFile());
                break;
            }
        }
        // Clearing lets the next group of uploads be waited on separately; it also means a thread
        // skipped after an interrupt is no longer tracked here.
        fileUploaderThreads.clear();
        return returnHash;
    }
    /**
     * Joins only the upload registered under key and returns its status in a one-entry map. An
     * unknown key gives an empty map. The entry stays in fileUploaderThreads, so a later
     * waitForAllFileUploadsToComplete visits it again.
     */
    public static HashMap<String, HashMap<String,Object> >waitForAFileUploadToComplete (String key) {
        HashMap<String, HashMap<String,Object> > returnHash = new HashMap<String, HashMap<String,Object> >();
        if ( fileUploaderThreads.containsKey(key)) {
            FileUploader fupThread = (FileUploader)fileUploaderThreads.get(key);
            fupThread.waitForThisToDie();
            returnHash.put(key, fupThread.getFileStatus());
        }
        return returnHash;
    }
    /**
     * Appends "key=value" plus a newline only when the map holds a non-null value whose text is
     * non-empty. For example, a plan with "promo": "" produces no Promo line, so optional fields
     * are left out instead of written blank.
     */
    private static void writeMetaDataKey(StringBuffer bf, String key, String keyInMap, Map <String, Object> map) throws java.io.IOException {
        if (map.get(keyInMap) != null  && !map.get(keyInMap).toString().isEmpty()){
            bf.append(key + "=" + map.get(keyInMap) + "\n");
        }
    }
    /**
     * Same rule as the map overload, for a value the caller already has: null or "" writes
     * nothing.
     */
    private static void writeMetaDataKey(StringBuffer bf, String key, String value) throws java.io.IOException {
        if (value != null && !value.isEmpty()){
            bf.append(key + "=" + value + "\n");
        }
    }
	/**
	 * Builds the properties text for one read set (one bam or its sff name), which is uploaded as
	 * r.<name>.metadata.properties. The values come from the parameters and from the static chip,
	 * block and JSON-section fields. The TSVersion and IRVersion parameters hide the static fields
	 * of the same names; the callers in this class pass "3.0" and the display version without the
	 * "IR " prefix.
	 */
	private static StringBuffer writeReadSetMetadataProp (
	                                   String dstFilePath,
	                                   String serialNo,
	                                   String report,
	                                   String barcodeId,
	                                   String sampleName,
	                                   String TSVersion,
	                                   String IRVersion) throws java.io.IOException {
		
		 StringBuffer sb = new StringBuffer();
		// Written without writeMetaDataKey, so this line is present even when sampleName is empty
		// or null (the latter yields "Sample.Name=null").
		sb.append("Sample.Name=" + sampleName + "\n");
		
		writeMetaDataKey(sb, "File.Path", dstFilePath);
		writeMetaDataKey(sb, "Chip.ID", tsChipId);
		writeMetaDataKey(sb, "Chip.Type", irChipType);
		writeMetaDataKey(sb, "Device.ID", serialNo);
		// A missing runMode or "single" (any case) gives FRAGMENT; any other value gives PE.
		String runMode = (String)runpluginJsonMap.get("runMode");
		if (runMode == null || runMode.equalsIgnoreCase("single")) {
			writeMetaDataKey(sb, "Sequencing.Run.Type", "FRAGMENT");
		}
		else {
			writeMetaDataKey(sb, "Sequencing.Run.Type", "PE"); 
		}
		writeMetaDataKey(sb, "Library.Preparation.Method", "librarykitname", planJsonMap);
		writeMetaDataKey(sb, "Instrument.QC.File.Path", report);
		writeMetaDataKey(sb, "Barcode", barcodeId);
		writeMetaDataKey(sb, "Promo", "promo", planJsonMap);
		// The format follows the destination name's ending: callers pass a .sff path for API
		// version 12 and a .bam path otherwise. Any other ending writes no Format line.
		if (dstFilePath.endsWith("sff")) {
			writeMetaDataKey(sb, "Format", "sff");
		}
		else if (dstFilePath.endsWith("bam")) {
			writeMetaDataKey(sb, "Format", "bam");
		}
		writeMetaDataKey(sb, "Project.Name", "project", runinfoJsonMap);
		writeMetaDataKey(sb, "Library.Name", "libraryName", runinfoJsonMap);
		writeMetaDataKey(sb, "Run.Date", "date", planJsonMap);

		// Only run_type "wholechip" (any case) counts as single-chip here: it writes
		// Instrument.Model PGM and bulkUpload false. Every other run_type, including "composite",
		// gives PROTON and bulkUpload true. A missing run_type would already have stopped
		// resolvePgmOrProtonRun.
		String run_type = (String)runpluginJsonMap.get("run_type");
		if (run_type.equalsIgnoreCase("wholechip")) {
			writeMetaDataKey(sb, "Instrument.Model", "PGM");
		}
		else {
			writeMetaDataKey(sb, "Instrument.Model", "PROTON");
		}
		
		if (run_type.equalsIgnoreCase("wholechip")) {
			writeMetaDataKey(sb, "bulkUpload", "false");
		}
		else {
			writeMetaDataKey(sb, "bulkUpload", "true");
		}
		// With an empty blockId or numBlocksString, the matching Data.*.Block line is left out.
		writeMetaDataKey(sb, "Data.Total.Block", numBlocksString);
		writeMetaDataKey(sb, "Data.Current.Block", blockId);
		
        writeMetaDataKey(sb, "IR.Uploader.Version", "version", runinfoPluginJsonMap);

        writeMetaDataKey(sb, "Torrent.Suite.Version", TSVersion);
        writeMetaDataKey(sb, "Ion.Reporter.Version", IRVersion);
		return sb;
	}


	public static void main(String[] args) {
	    int exitCode = 0;
	    // authToken starts as the literal text "null" and is replaced by the -t value in
	    // basicOptionChecks, and again later from -t or the pluginconfig token.
	    authToken = "null";
		new Date();

		ChannelManager cm = null;
		try {
                        
			// Every option except -h takes a value. Values given here override the matching
			// pluginconfig entries read further down.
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
			

            // The usage text is printed to stdout and the process ends with status 1 before
            // anything else is read.
            if (cl.hasOption("h")){
            	System.out.println("[-j plugin starter config file] [-p protocol] [-a serverURL] [-x port] [-t auth token] [-l log file] [-v version] [-o run option] ");
                System.exit(1);
            }
			// Copies -t, -p, -a, -x, -v and -o into the static fields first, so the
			// workflow/version branch below can connect without reading startplugin.json or the
			// property files.
			basicOptionChecks(cl); // authToken, protocol server and version - set the right values here.
			// Query-only branch: connect, authenticate, print the server's reply to stdout and
			// exit 0. Any failure is rethrown to the outer catch, which gives exit code 1.
			if (runOption.equals("workflow") || runOption.equals("version")) {
				// no logging needed here
				try {
					WSStubConnections wsconn = WSStubConnections.getInstance();
					if (basicConnectionOpen() != 0) {
						System.out
								.println("ERROR  : IonReporterUploader unable to open connection to IR.");
						throw new Exception(
								"ERROR  : IonReporterUploader unable to open connection to IR.");
					}
					// authCheck must return text starting with "SUCCESS"; anything else counts as
					// failed authentication.
					if (!wsconn.authCheck().startsWith("SUCCESS")) {
						System.err
								.println("ERROR  : IonReporterUploader IR authentication failed.");
						throw new Exception(
								"ERROR  : IonReporterUploader IR authentication failed.");
					}
					
					if (runOption.equals("workflow")) {
						onWorkflowEvent();
					}
					if (runOption.equals("version")) {
						
						onVersionEvent();
					}
					
				}
				catch (Exception e) {
					System.err.println("ERROR in IR connection / authentication " + e.getMessage());
					throw new Exception("ERROR in IR connection / authentication ", e);
				}
				System.exit(0);
				
			}
			// The logger is obtained only after the query-only branch, so that branch never writes
			// to the log.
			logger = Logger.getLogger(LauncherForUploadOnly.class);
			
			// Logs each argument with the auth token hidden. The value following a separate "-t"
			// becomes "****", and an attached form such as "-tabc" becomes "-t****". For example,
			// "-t abc -o pre" is logged as "-t", "****", "-o", "pre".
			for (int ai = 0; ai < args.length; ai++) logger.info("arg : " + ((ai > 0 && args[ai - 1].equals("-t")) ? "****" : (args[ai].startsWith("-t") && args[ai].length() > 2 ? "-t****" : args[ai])));
			
			// The properties file is looked up in the directory named by the RUNINFO__PLUGIN_DIR
			// environment variable; if it does not exist there, the process exits with status 1.
			File iruPropertiesFile = new File (System.getenv("RUNINFO__PLUGIN_DIR"), "IonReporterUploader.properties");
			if (! iruPropertiesFile.exists()){
                            System.err.println("ERROR unable to find the IonReporterUploader Properties file " + iruPropertiesFile.getAbsolutePath());
                            System.exit(1);
			}
			iruProperties.load(new FileInputStream(iruPropertiesFile)); 
			File logFile = null;
			if (cl.hasOption("l"))
				logFile = new File(cl.getOptionValue("l"));
			else
				logFile = new File(".", "IonReporterPlugin.log");
			
			// The log file and any missing parent directories are created if absent.
			if (!logFile.exists()) {
				logFile.getParentFile().mkdirs();
				logFile.createNewFile();
			}
			
			logger.info("Ion Reporter Analysis Launcher Client Started...");
			

			// Without -j there is no startplugin.json to read, so the run stops with status 1.
			if (!cl.hasOption("j")){
				logger.info("Torrent Plugin RunTime Configuration JSON File  (-j) must be specified.");
		        System.exit(1);
                                return;
			}
			forBlockStatus.append("Upload to Ion Reporter is in progress. Please click <a href=status.html>here</a> for the upload status.\n");
			
			
			torrentPluginConfigJSONFileName = cl.getOptionValue("j");
			File pluginConfigFile = new File (torrentPluginConfigJSONFileName); // this file contains all configure info for the plugin, in json format -as a ="map"
			Map <String, Object> startPluginJsonMap  =  null;
			try {
				// startplugin.json is read into a generic Map. An unreadable or malformed file
				// ends the run with status 1.
				startPluginJsonMap = jsonMapper.readValue(pluginConfigFile, Map.class);
			} catch  (Exception e){
				logger.info("could not read startplugin.json " + torrentPluginConfigJSONFileName);
		        System.exit(1);
			}

			
			// A missing section returns null here and does not throw. Only a section of the wrong
			// JSON type fails the cast and exits, so later code must cope with nulls: pluginconfig
			// is null-checked below, while a null plan, expmeta or runinfo fails at its first use.
			try {
				pluginconfigJsonMap = (Map) startPluginJsonMap.get("pluginconfig");
			} catch  (Exception planNotProperHash) {
				logger.info("could not read startplugin.json [pluginconfig]   " + torrentPluginConfigJSONFileName);
		        System.exit(1);
			}
			try {
				planJsonMap = (Map) startPluginJsonMap.get("plan");
			} catch  (Exception planNotProperHash) {
				logger.info("could not read startplugin.json [plan]   " + torrentPluginConfigJSONFileName);
		        System.exit(1);
			}
			try {
				expMetaJsonMap = (Map) startPluginJsonMap.get("expmeta");
			} catch  (Exception planNotProperHash) {
				logger.info("could not read startplugin.json [expmeta]   " + torrentPluginConfigJSONFileName);
		        System.exit(1);
			}
			try {
				tsChipId = (String)expMetaJsonMap.get("chipBarcode");
			} catch  (Exception x) {
					logger.info("WARNING  :  could not read startplugin.json [expmeta] [chipBarcode]   " 
		                    + torrentPluginConfigJSONFileName);
			}
			// A missing or empty chip barcode is replaced by "Unknown_" plus a random UUID, so
			// Chip.ID in the read-set metadata is never left out.
			if (tsChipId == null || tsChipId.isEmpty()) {
				tsChipId = ("Unknown_" + UUID.randomUUID().toString());
				logger.info("WARNING  :  unable to extract the chip barcode id from the plan. ");
				logger.info("            Assuming a random generated id of " + tsChipId);
			}
			try {
				runinfoJsonMap = (Map) startPluginJsonMap.get("runinfo");
			} catch  (Exception e){
				logger.info("could not read startplugin.json [runinfo]   " + torrentPluginConfigJSONFileName);
		        System.exit(1);
			}
				
			// analysis_dir and results_dir are required; a missing key makes toString throw, which
			// ends main through the outer catch with exit code 1.
			analysisDir = runinfoJsonMap.get("analysis_dir").toString();
			logger.info("plugin directory is " + runinfoJsonMap.get("plugin_dir")); 
			resultsDir = runinfoJsonMap.get("results_dir").toString(); // may not be the same as what is determined in the next sec.

			try {
				runinfoPluginJsonMap = (Map) runinfoJsonMap.get("plugin");
			} catch  (Exception e){
				logger.info("could not read startplugin.json [runinfo][plugin]   " + torrentPluginConfigJSONFileName);
		        System.exit(1);
			}
			
        	// runinfo.plugin.results_dir becomes commonScratchWriteDir. timestamp.txt,
        	// submissionCount.txt, serial.txt and sampleVersionCounts.properties are read from it,
        	// and status_block.html is written there.
        	pluginName = runinfoPluginJsonMap.get("name").toString();
			commonScratchWriteDir = (String) runinfoPluginJsonMap.get("results_dir");
		
			try {
				runpluginJsonMap = (Map) startPluginJsonMap.get("runplugin");
			} catch  (Exception e){
				logger.info("could not read startplugin.json [runplugin]   " + torrentPluginConfigJSONFileName);
		        System.exit(1);
			}		
			
			// Sets runType, runLevel and the isAPGMRun/isAProtonRun flags that almost every later
			// branch tests, so this call must stay ahead of them.
			resolvePgmOrProtonRun();
			
			blockId = (String) runpluginJsonMap.get("blockId");
			// numBlocks is required; a missing value throws here and ends the run through the
			// outer catch.
			numBlocksString = runpluginJsonMap.get("numBlocks").toString();			
			
			// Only a PGM run or the Proton "pre" runlevel truncates status_block.html. Proton
			// "block" and "post" runs leave blockStatusBW null, and summarize appends to the file
			// instead.
			if ((isAProtonRun && runLevel.equalsIgnoreCase("pre")) || isAPGMRun ) {
				blockStatusBW = new BufferedWriter(new FileWriter( new File(commonScratchWriteDir, "status_block.html")));
			}
			
			// Shared status page keyed by plugin name, scratch directory, runlevel and block, so
			// separate runlevel processes report into the same place.
			statusReporter = new StatusReporter (pluginName, commonScratchWriteDir, runLevel, blockId );

			// Earlier status is wiped only at the start of a PGM run or the Proton "pre" runlevel,
			// so later Proton runlevels add to what "pre" began.
			if ((isAProtonRun && runLevel.equalsIgnoreCase("pre")) || isAPGMRun ) {
				statusReporter.cleanUp();
			}
			
			if ((isAProtonRun && runLevel.equalsIgnoreCase("pre")) || (isAProtonRun && runLevel.equalsIgnoreCase("post"))) {
				statusReporter.setProgress("");
			}
			statusReporter.putRunLevelStatus("Running", "false", "",null);
			statusReporter.newWriteHtml();	

			// consolidate the work done in the previous runlevel
			HashSet<String> consolidatedInvalidSamplesSet = null;
			// In the "post" runlevel, every sample that an earlier runlevel reported as invalid is
			// marked invalid here too, so the post steps and the summary treat it the same way.
			if (runLevel.equals("post")) {
				consolidatedInvalidSamplesSet =  statusReporter.getAllInvalidSamplesList();
				for (String k : consolidatedInvalidSamplesSet) {
					inValidatedSamplesMap.put(k,"another runlevel reports failure");
				}
			}
			
		
			// A missing userInput (null makes isEmpty throw), a value of the wrong type or an
			// empty list all lead to generating one entry per basecaller dataset.
			boolean needToCreateUserInputs = false;
			try {
				runinfoPluginuserInputJsonMaps = (ArrayList) runinfoPluginJsonMap.get("userInput");
				if (runinfoPluginuserInputJsonMaps.isEmpty()) {
					needToCreateUserInputs = true;
				}
			} catch  (Exception e){
				needToCreateUserInputs = true;
			}
			if (needToCreateUserInputs) {
				logger.info("WARNING  :  Could not read startplugin.json [runinfo][plugin][userInput]   ..."  + torrentPluginConfigJSONFileName);
				forBlockStatus.append("\nTS Analysis is not associated to a plan where IonReporterUploader is enabled and configured.\n");
				forBlockStatus.append("IonReporterUploader will scan through the basecaller outputs and upload all available samples.\n\n");
				// The bam counts are needed only for barcoded runs, where barcodes whose bam files
				// are all empty get no sample.
				if (isBarcodeRun()) {
					populateBarcodeBamCounts();
				}
				
				File basecallerJsonFile = new File((String)(runinfoJsonMap.get("basecaller_dir")), "datasets_basecaller.json");
				ArrayList<Map <String, Object>> datasetsList = new  ArrayList<Map <String, Object>>();
				// getBaseCallerMap ends the whole process with status 0 if the datasets list is
				// empty, so the loop below always has at least one dataset.
				getBaseCallerMap((String)(runinfoJsonMap.get("basecaller_dir")), datasetsList);
				
				runinfoPluginuserInputJsonMaps = new  ArrayList<Map <String, Object>>();
				
				// Sample names start from the last path component of analysis_dir. For analysis
				// dir ".../Auto_X_12", a barcoded dataset "dataset_1/barcode_1" gives
				// "Auto_X_12_barcode_1". Without barcodes, the first dataset gives "Auto_X_12" and
				// the second "Auto_X_12_2".
				String analysisDirName = (String)runinfoJsonMap.get("analysis_dir");
				analysisDirName = new File(analysisDirName).getName();
				// One random setid is shared by all generated entries; it later gets "_" plus the
				// timestamp appended.
				String uniqueString = UUID.randomUUID().toString();
				int i = 1;
				for (Map <String, Object> dataset : datasetsList) {
						HashMap<String, Object> runinfoPluginuserInputJsonMap = new HashMap<String, Object>();
						String sampleNameRefined = analysisDirName;
						String individualBarcodeId = "";
						if (isBarcodeRun()) {
							try {
								String[] datasetNameFields = ((String) dataset.get("dataset_name")).split("/");
								individualBarcodeId = datasetNameFields[1].trim();
								// Reads sorted into "No_barcode_match" and barcodes whose bam
								// files are all empty get no sample. A barcode absent from
								// barcodeBamCountsMap makes intValue throw, which is rethrown
								// below and ends the run.
								if (individualBarcodeId.equalsIgnoreCase("No_barcode_match")) {
									continue;
								}
								Integer countOfBam = barcodeBamCountsMap.get(individualBarcodeId);
				                if (countOfBam.intValue() == 0) {
					               continue;
				                }
								sampleNameRefined = sampleNameRefined + "_" + individualBarcodeId;
							}
							catch (Exception e) {
								logger.info("Error extracting barcode information from the datasets_basecaller.json  "
										+ basecallerJsonFile.getAbsolutePath(), e);
								throw new Exception(
										"Error extracting barcode information from the datasets_basecaller.json  "
												+ basecallerJsonFile
														.getAbsolutePath());
							}
						}
						else if (i > 1 ) {
							sampleNameRefined = sampleNameRefined + "_" + Integer.toString(i);
						}
					    // Spaces become underscores, so the generated name is also usable as an
					    // upload folder name.
					    sampleNameRefined = sampleNameRefined.replace(' ', '_');
					    runinfoPluginuserInputJsonMap.put("Workflow","");
						runinfoPluginuserInputJsonMap.put("sample",sampleNameRefined);
						runinfoPluginuserInputJsonMap.put("barcodeId",individualBarcodeId);
						runinfoPluginuserInputJsonMap.put("Relation","");
						runinfoPluginuserInputJsonMap.put("RelationRole","self");
						runinfoPluginuserInputJsonMap.put("setid",uniqueString);
						
						runinfoPluginuserInputJsonMaps.add(runinfoPluginuserInputJsonMap);
						i++;
				}
				// The generated list replaces userInput in the in-memory plugin map only;
				// startplugin.json on disk is not rewritten here.
				runinfoPluginJsonMap.put("userInput",runinfoPluginuserInputJsonMaps);
				logger.info("            Created a temporary section for [runinfo][plugin][userInput] in startplugin.json ...");
				
			} // if we need to create default upload of all samples
			
			// Progress reporting is tied to results_dir and sized by filesOpenCountMax, and is set
			// up before the first ClientUtils.progressReport call.
			ClientUtils.setProgressHashDir((String)runinfoJsonMap.get("results_dir"));
			ClientUtils.initProgressHash(filesOpenCountMax);
			// Null and "none" both mean no barcode kit. The planned and experiment kits are
			// compared case-insensitively, and a mismatch is only logged; only the experiment
			// value drives isBarcodeRun.
			String plannedBarcodeKit = (String)planJsonMap.get("barcodeId");
			if (plannedBarcodeKit == null) {
				plannedBarcodeKit = "";
			}
			if (plannedBarcodeKit.equals("none")) {
				plannedBarcodeKit = "";
			}
			String experimentBarcodeKit = (String)runinfoJsonMap.get("barcodeId");
			if (experimentBarcodeKit == null) {
				experimentBarcodeKit = "";
			}
			if (experimentBarcodeKit.equals("none")) {
				experimentBarcodeKit = "";
			}
			if (!(plannedBarcodeKit.equalsIgnoreCase(experimentBarcodeKit)) ) {
				logger.info("WARN:  Inconsistency in the planned barcode kit and the experiment barcode kit." + "  Planned barcode kit = "+
			             "\"" + plannedBarcodeKit + "\""  +     "   Expermient barcode kit = " +
			     "\"" + experimentBarcodeKit + "\""    );
			}

			
			// ----------> set the rest of the startup defaults
			if (cl.hasOption("t")){
				authToken = cl.getOptionValue("t");
				logger.info("auth token is from -t option ");
			}
			else {
				if (pluginconfigJsonMap !=null && pluginconfigJsonMap.get("token") != null &&
			        ! pluginconfigJsonMap.get("token").toString().equals("")){
					authToken = pluginconfigJsonMap.get("token").toString();
					logger.info("auth token is from the plugin configuration ");
				}
				else {
					logger.info("Unable to determine the Ion Reporter authentication token");
			        System.exit(1);

				}
			}
			
			// The token is only trimmed; port, protocol and server address below also have inner
			// spaces removed, for example " 4 43 " becomes "443".
			authToken = authToken.trim();
			if (cl.hasOption("x")){
				port  = cl.getOptionValue("x");
				logger.info("grws port is from -x option ");
			}
			else {
				if (pluginconfigJsonMap !=null && pluginconfigJsonMap.get("port") != null &&
					    ! pluginconfigJsonMap.get("port").toString().equals("")){
					port = pluginconfigJsonMap.get("port").toString();
					logger.info("grws port is from the plugin configuration");
				}
				else {
					logger.info("Unable to determine the grws port");
			        System.exit(1);
				}
			}
			port = port.trim();
			port = port.replace(" ", "");
			
			logger.info("grws port is " + port);

			if (cl.hasOption("p")){
				protocol = cl.getOptionValue("p");
				logger.info("grws protocol is from -p option ");
			}
			else {
				if (pluginconfigJsonMap !=null && pluginconfigJsonMap.get("protocol") != null &&
					    ! pluginconfigJsonMap.get("protocol").toString().equals("")){
					protocol = pluginconfigJsonMap.get("protocol").toString();
					logger.info("grws protocol is from the plugin configuration");
				}
				else {
					logger.info("Unable to determine the grws protocol");
			        System.exit(1);

				}
			}
			protocol = protocol.trim();
			protocol = protocol.replace(" ", "");
			
			logger.info("grws protocol is " + protocol);
			
			if (cl.hasOption("a")){
				serverAddress  = cl.getOptionValue("a");
				logger.info("grws server address is from -a option ");
			}
			else {
				if (pluginconfigJsonMap !=null && pluginconfigJsonMap.get("server") != null &&
					    ! pluginconfigJsonMap.get("server").toString().equals("")){
						serverAddress = pluginconfigJsonMap.get("server").toString();
						logger.info("grws server address is from the plugin configuration");
				}
				else {
					logger.info("Unable to determine the grws server address");
			        System.exit(1);

				}
			}
			serverAddress = serverAddress.trim();
			serverAddress = serverAddress.replace(" ", "");
			
			logger.info("grws server address is " + serverAddress);
			
			// The raw -v value is read again here, replacing the value normalized by
			// correctTheIRVersion in basicOptionChecks.
			if (cl.hasOption("v")){
				IRVersion = cl.getOptionValue("v");
				logger.info("IR Version that grws needs to talk to, is from -v option ");
			}
			else {
				if (pluginconfigJsonMap !=null && pluginconfigJsonMap.get("version") != null &&
					    ! pluginconfigJsonMap.get("version").toString().equals("")){
						IRVersion = pluginconfigJsonMap.get("version").toString();
						logger.info("IR Version that grws needs to talk to, is from the plugin configuration ");
				}
				else {
					logger.info("Unable to determine the IR Version that grws needs to talk to.");
			        System.exit(1);

				}
			}	
			
			IRVersion = IRVersion.trim();
			// ClientUtils maps the given version to its API form; an empty result means the
			// version is unknown, and "12" is used instead.
			IRVersionFormattedForApi = ClientUtils.getIRVersionFormattedForApi(IRVersion);
			if (IRVersionFormattedForApi.equals("")) {
				logger.info("WARNING   : IR Version \"" + IRVersion + "\"is not recognized. Assuming IRVersion of IR12");
				IRVersion = "IR 1.2";
				IRVersionFormattedForApi = "12";
			}

			IRVersionFormattedForDisplay = ClientUtils.getIRVersionFormattedForDisplay(IRVersionFormattedForApi);
		
			
			// version.txt in analysis_dir must exist and be readable; its Torrent_Suite property
			// is the TS version that produced the report.
			File TSReportVersionsFile = new File(analysisDir, "version.txt");
			try {
				TSReportVersionsProperties = new Properties();
				TSReportVersionsProperties.load(new FileInputStream(TSReportVersionsFile));
				TSReportVersion = TSReportVersionsProperties.getProperty("Torrent_Suite");
			}
			catch (Exception e)  {
				logger.info("ERROR  :  could not read the TS analysis report version file "
			            + TSReportVersionsFile.getAbsolutePath() + "  ...exit(1)..."  );
				System.exit(1);
			}
			
			logger.info("TS Analysis Report Version is " + TSReportVersion);
			// Only the first three characters are parsed, so "3.2.1-1" becomes 3.2. Below 3.0 the
			// run stops. Below 3.4, any IR API version other than "12" is switched to "12". For
			// example, 3.2 with version 14 uploads as IR 1.2.
			double TSReportVersionNumber = Double.parseDouble(TSReportVersion.substring(0,3));
			
			if (TSReportVersionNumber < 3.0 ) {
				logger.info("WARNING  :  TS Analysis Report was found to be done using a TS version of " + "\"" + TSReportVersion + "\"" );
				logger.info("            There is no compatible Ion Reporter or IonReporterUploader for this version of the TS Analysis report");
				logger.info("                       ...exit(1)...");
				forBlockStatus.append("\nTS Analysis Report was found to be done using a TS version of " + "\"" + TSReportVersion + "\"" + "\n");
				forBlockStatus.append("FATAL   There is no compatible Ion Reporter or IonReporterUploader for this version of the TS Analysis report\n\n");
				// Writes the collected messages, including the fatal note just added, into
				// status_block.html before exiting.
				windUpStatusBlock();
				System.exit(1);
			}
			else if (TSReportVersionNumber < 3.4 && ! IRVersionFormattedForApi.equals("12") ) {
				logger.info("WARNING  :  TS Analysis Report was found to be done using a TS version of " + "\"" + TSReportVersion + "\"" );
				logger.info("            User's choice of IR version " + "\"" + IRVersionFormattedForDisplay + "\"" + " could not be used for upload / analysis, for this version of the TS report");
				logger.info("            due to bam file format compatibility differences.");
				logger.info("            Switching to IR Version   IR 1.2 ");
			
				forBlockStatus.append("\nTS Analysis Report was found to be done using a TS version of " + "\"" + TSReportVersion + "\"" + "\n");
				forBlockStatus.append("Your choice of IR version " + "\"" + IRVersionFormattedForDisplay + "\"" + " could not be used for upload / analysis, for this version of the TS report,"+ "\n");
				forBlockStatus.append("due to bam file format compatibility differences."+ "\n");
				forBlockStatus.append("Switching to IR Version   IR 1.2 \n\n");
				
				IRVersion = "IR 1.2";
				IRVersionFormattedForApi = "12";
				IRVersionFormattedForDisplay = ClientUtils.getIRVersionFormattedForDisplay(IRVersionFormattedForApi);
			}
		

			logger.info("IR Version to talk to, is " + IRVersionFormattedForDisplay + "  (" + IRVersionFormattedForApi + ")");
			
			// should vcf files be uploaded - if bam files are going to be uploaded? try from pluginconfigJsonMap, default is both.
			String uploadWhat = "both";
			// A missing "upload" entry makes toString throw, which leaves the default "both" in
			// place.
			try {
				uploadWhat = pluginconfigJsonMap.get("upload").toString().trim();	
			} catch (Exception e) {
				//nothing, use the defualt specified above -->uploadWhat
			}
			// Case-insensitive: "both" enables both kinds, "bam_only" only bam, "vcf_only" only
			// vcf, and any other value enables neither.
			if (uploadWhat.equalsIgnoreCase("bam_only") || uploadWhat.equalsIgnoreCase("both")) {
				uploadBam = true;
			}
			else {
				uploadBam = false;
			}
			if (uploadWhat.equalsIgnoreCase("vcf_only") || uploadWhat.equalsIgnoreCase("both")) {
				uploadVcf = true;
			}
			else {
				uploadVcf = false;
			}
			
			// The first line of timestamp.txt names the upload subfolder under the server's upload
			// path and is appended to every setid; a missing file ends the run through the outer
			// catch.
			File timestamp = new File(commonScratchWriteDir, "timestamp.txt");
			try {
				BufferedReader timeStampBR = new BufferedReader (new FileReader(timestamp));
				String time = timeStampBR.readLine();
				pluginExecTimeStamp = time.trim();
			} catch (IOException ioc) {
				logger.info("          ERROR : unable to extract timestamp information from " + timestamp.getAbsolutePath(), ioc );
				throw new Exception("Unable to extract timestamp information from " + timestamp.getAbsolutePath(), ioc);
			}
			logger.info("timestamp = " + pluginExecTimeStamp);
			
			File submissionCountFile = new File(commonScratchWriteDir, "submissionCount.txt");
			try {
				BufferedReader submissionCountBR = new BufferedReader (new FileReader(submissionCountFile));
				String count = submissionCountBR.readLine();
				// The submission number gets a "v" prefix, for example a file containing "3" gives
				// "v3"; it is the folder level below the timestamp.
				pluginSubmissionCount = "v" + count.trim();
			} catch (IOException ioc) {
				logger.info("          ERROR : unable to extract Uploader submission count information from " + submissionCountFile.getAbsolutePath(), ioc );
				throw new Exception("Unable to extract Uploader submission count information from " + submissionCountFile.getAbsolutePath(), ioc);
			}
			logger.info("Uploader submission is = " + pluginSubmissionCount);
			
			// serial.txt's first line is the instrument serial, written as Device.ID in every
			// read-set metadata file.
			File serialNoFile = new File(commonScratchWriteDir, "serial.txt");
			BufferedReader serialNoBR = new BufferedReader (new FileReader(serialNoFile));
			instrument_serial_number = serialNoBR.readLine().trim();
			serialNoBR.close();
			
			// Chip-type table used by getIrChipType; it is loaded before checkIRCredit calls that
			// method.
			File TsToIrChipTypeFile = new File (System.getenv("RUNINFO__PLUGIN_DIR"), "TsToIrChipType.properties");
			tsToIrChipTypeProperties = new Properties();
			tsToIrChipTypeProperties.load(new FileInputStream(TsToIrChipTypeFile)); 

			// The stream count and segment size come from the pgm.* or proton.* properties,
			// matching the run type.
			String propValue = null;
			if (isAPGMRun){
				propValue = iruProperties.getProperty("pgm.numParallelStreams");
				if (propValue.isEmpty()) {
                                        logger.info("ERROR unable to determine \"pgm.numParallelStreams\" from the properties file  " + iruPropertiesFile.getAbsolutePath() + "... exit(1)...");
					System.exit(1);
				}
				numParallelStreams = Integer.parseInt(propValue);
				// The size text is upper-cased before the empty check, so suffixes such as "mb"
				// are accepted.
				propValue = iruProperties.getProperty("pgm.fileSegmentSize").toUpperCase();
				if (propValue.isEmpty()) {
                                        logger.info("ERROR unable to determine \"pgm.fileSementSize\" from the properties file  " + iruPropertiesFile.getAbsolutePath() + "... exit(1)...");
					System.exit(1);
				}
			}
			else if (isAProtonRun) {
				propValue =  iruProperties.getProperty("proton.numParallelStreams");
				if (propValue.isEmpty()) {
                                         logger.info("ERROR unable to determine \"proton.numParallelStreams\" from the properties file  " + iruPropertiesFile.getAbsolutePath() + "... exit(1)...");
					 System.exit(1);
				}
				numParallelStreams = Integer.parseInt(propValue);
				propValue = iruProperties.getProperty("proton.fileSegmentSize").toUpperCase();
				if (propValue.isEmpty()) {
                                         logger.info("ERROR unable to determine \"proton.fileSementSize\" from the properties file  " + iruPropertiesFile.getAbsolutePath() + "... exit(1)...");
					 System.exit(1);
				}
			}
			// Multiplier by suffix, then every B, G, M, K and space is stripped before parsing.
			// For example, "64 MB" becomes "64MB", ends with "MB", giving mult 1048576 and "64",
			// so 67108864 bytes. A bare "1000" means 1000 bytes.
			int mult = 1;
			if (propValue.endsWith("KB")) {
				mult = 1024;
			}
			if (propValue.endsWith("MB")) {
				mult = 1024 * 1024;
			}
			if (propValue.endsWith("GB")) {
				mult = 1024 * 1024 * 1024;
			}
			propValue = propValue.replace("B", "");
			propValue = propValue.replace("G", "");
			propValue = propValue.replace("M", "");
			propValue = propValue.replace("K", "");
			propValue = propValue.replace(" ", "");
			propValue = propValue.trim();
			fileSegmentSize = Integer.parseInt(propValue) * mult ;
			logger.info("file segment size is : " + fileSegmentSize);
			logger.info("number of parallel streams  : " + numParallelStreams);

			// Each retry count overrides its default of 3 only when the key is present with a
			// non-empty value.
			if ( iruProperties.containsKey("file.upload.retry.count")
				 && !iruProperties.getProperty("file.upload.retry.count").isEmpty()){
				fileUploadRetryCount = Integer.parseInt(iruProperties.getProperty("file.upload.retry.count"));
			}
			if (iruProperties.containsKey("segment.upload.retry.count")
				 && !iruProperties.getProperty("segment.upload.retry.count").isEmpty()){
				segmentUploadRetryCount = Integer.parseInt(iruProperties.getProperty("segment.upload.retry.count"));
			}
			if (iruProperties.containsKey("txfr.ctrl.api.retry.count")
					 && !iruProperties.getProperty("txfr.ctrl.api.retry.count").isEmpty()){
					ctrlSignalsRetryCount = Integer.parseInt(iruProperties.getProperty("txfr.ctrl.api.retry.count"));
			}
			logger.info("file upload retry count is : " + fileUploadRetryCount);
			logger.info("segment upload retry count is : " + segmentUploadRetryCount);
			logger.info("data transfer control messages retry count is : " + ctrlSignalsRetryCount);

			// Startup messages are complete at this point, so the status block is written and
			// closed before connecting.
			windUpStatusBlock();
			
			logger.info("opening connection ...");
			ClientUtils.progressReport(0, 3, "Opening Connection", "Opening connection");
			WSStubConnections wsconn = WSStubConnections.getInstance();
			// basicConnectionOpen returns 0 on success; any other value stops the run with status
			// 1 after a "Connection Failed!" progress report.
			if (basicConnectionOpen() != 0){
				ClientUtils.progressReport(0, 0, "Connection Failed!", "No Workflow");
				logger.info("          ERROR :  Connection Failed!");
				System.exit(1);
			}
			logger.info("                       ...connected.");
			logger.info("authentication check ...");
			String authCheckMessage = wsconn.authCheck();
			
			if (!authCheckMessage.startsWith("SUCCESS")){
				ClientUtils.progressReport(0, 0, "ERROR : Authentication Failed", "");
				logger.info("          ERROR : Authentication Failed .. exiting (1)...");
				System.exit(1);
			}
			logger.info("                        ... auth check is fine.");
			
			// Uploads go under upload path / timestamp / submission count. The connection is told
			// these values and the control-message retry count before any upload.
			String dataRootSubFolder = pluginExecTimeStamp;

			wsconn.setDataRootSubFolder(dataRootSubFolder);
			wsconn.setPluginSubmissionCount(pluginSubmissionCount);
			wsconn.setCtrlSignalsRetryCount(ctrlSignalsRetryCount);
			// check if the version that user selected is a qualified one
			String versionsListJson = "";
			try {
				// getVersion returns JSON whose "Version List" names the IR versions this user may
				// use.
				versionsListJson = wsconn.getVersion();
			}
			catch (Exception e) {
				logger.info("ERROR  :  unable to retrieve authorized IR versions for the IR User"
						+   "   .. exit(1).." , e);
				System.exit(1);
			}
			HashMap<String, Object>authorizedIRVersionsJsonMap = null;
			try {
				authorizedIRVersionsJsonMap = jsonMapper.readValue(versionsListJson, HashMap.class);
			}
			catch (Exception e) {
				logger.info("ERROR  :  unable to retrieve authorized IR Versions Map for the IR User"
						+   "   .. exit(1).." , e);
				System.exit(1);
			}
			ArrayList<String> versionsList = null;
			try {
				versionsList = (ArrayList) authorizedIRVersionsJsonMap.get("Version List");
			}
			catch (Exception e) {
				logger.info("ERROR  :  unable to retrieve authorized IR Versions List for the IR User"
						+   "   .. exit(1).." , e);
				System.exit(1);
			}
			// The chosen API version must appear as "IR" plus its value, for example "IR14".
			// Otherwise the allowed versions are logged in display form and the run exits with
			// status 1.
			if (! versionsList.contains("IR" + IRVersionFormattedForApi)) {
				logger.info("ERROR  :  IR Version " + "\"" + IRVersionFormattedForDisplay + "\"" +  " is not a qualified IR version for this IR User");
				if (versionsList.isEmpty()) {
					logger.info("          Qualified IR versions list for this IR User is empty");
				}
				else {
					logger.info("          Qualified IR versions list for this IR User is :");
					for (String k: versionsList) {
						logger.info("                 " + ClientUtils.getIRVersionFormattedForDisplay(k));
					}
				}
				logger.info("          .. exit(1)..");	
				System.exit(1);
			}
				
			Properties sampleVersionSuffixes = new Properties();
			// Proton "block" and "post" runlevels reuse the suffixes that the "pre" runlevel chose
			// and stored in sampleVersionCounts.properties, so every runlevel names each sample
			// the same way.
			if (isAProtonRun && ( runLevel.equalsIgnoreCase("block")  || runLevel.equalsIgnoreCase("post"))) {

				File vsuffFile = new File (commonScratchWriteDir, "sampleVersionCounts.properties");
				sampleVersionSuffixes.load(new FileInputStream(vsuffFile));
			}
			// Each sample name gets "_v" plus a suffix. A suffix already in the table is reused,
			// and "" or "--" there marks the sample invalid. Otherwise PluginUtils picks the next
			// free suffix, and a failure records "--". Example: "S1" with suffix "2" becomes
			// "S1_v2". The table is keyed by the given name, so repeated entries for one sample
			// get the same suffix.
			for ( Map <String, Object>runinfoPluginuserInputJsonMap : runinfoPluginuserInputJsonMaps ) {
				String reason = "";
				String givenSampleName =  (String) runinfoPluginuserInputJsonMap.get("sample");
				String versionSuffix = "";
				boolean isAnInvalidSample = false;
				if (sampleVersionSuffixes.containsKey(givenSampleName)){
					versionSuffix = sampleVersionSuffixes.getProperty(givenSampleName);
		            if (versionSuffix.isEmpty() || versionSuffix.equals("--")){
		             isAnInvalidSample = true;
		            }
		            else {
		            	runinfoPluginuserInputJsonMap.put("sample",  (String) runinfoPluginuserInputJsonMap.get("sample") + "_v" + versionSuffix);
		            }
				}
				
				else {
				  try {
					  versionSuffix =  PluginUtils.getNextNonExistingSampleNameSuffix(givenSampleName);
					  sampleVersionSuffixes.put(givenSampleName, versionSuffix);
					  runinfoPluginuserInputJsonMap.put("sample",  (String)runinfoPluginuserInputJsonMap.get("sample") + "_v" + versionSuffix);
				  
				  } catch (Exception e) {
					  sampleVersionSuffixes.put(givenSampleName, "--"); //marker to remember this failed
					  reason = "unable to check if sample exists on db";
					  logger.info("ERROR  :  " + reason, e);
					  isAnInvalidSample = true;
				  }
				}
				// should this sample be dropped
				if (isAnInvalidSample) {
					reason = "unable to check if sample exists on db";
					logger.info("ERROR  :  " + reason);
					if (inValidatedSamplesMap.containsKey(givenSampleName)){
						reason =  inValidatedSamplesMap.get(givenSampleName) + " && " + reason;	
					}
					// Invalid samples are keyed by the name before the suffix was added.
					inValidatedSamplesMap.put(givenSampleName, reason);
					logger.info ("WARNING  :  Skipping all further activity on sample "  + givenSampleName);
				}
				
				// Every entry's setid, including invalid samples, gets "_" plus the timestamp.
				runinfoPluginuserInputJsonMap.put("setid", runinfoPluginuserInputJsonMap.get("setid") + "_" +  pluginExecTimeStamp);
			}
			// Only the Proton "pre" runlevel saves the suffix table, for the block and post
			// runlevels to load.
			if ((isAProtonRun && runLevel.equalsIgnoreCase("pre"))) {
			   File vsuffFileOut = new File (commonScratchWriteDir, "sampleVersionCounts.properties");
			   sampleVersionSuffixes.store(  new FileOutputStream(vsuffFileOut),  "");
			}
			Runtime.getRuntime().addShutdownHook(new ShutdownThread());
			// This check also sets irChipType, which writeReadSetMetadataProp writes as Chip.Type,
			// so it must run before any read-set metadata is built.
			checkIRCredit(); // exits if the credit is not sufficient
		
			
			// The ChannelManager singleton is given its segment size, stream count and retry
			// count, then started. The finally block below tells it no more work is coming and
			// waits for it to end.
			cm = ChannelManager.getInstance();
			cm.setFileSegmentSize(fileSegmentSize);
			cm.setNumberOfParallelStreams(numParallelStreams);
			cm.setSegmentRetryCount(segmentUploadRetryCount);
			cm.start();

			// A three-byte file is written to the data root before any real upload; an exception
			// here ends main through the outer catch with exit code 1.
			byte[] btest =  {49,50,51};
			wsconn.uploadAFileSegment("", "sanityTest.txt",btest);

			// Both barcode maps are built only now, after the version suffixes were appended, so
			// they hold the final sample names.
			populateBarcodeSampleRefinedMap();
			populateBarcodeSampleMap();

			runOption = cl.getOptionValue("o");
			
			// The runlevel is chosen by the ending of -o, checked in the order pre, block, post,
			// default; an option matching none stops the run with status 1.
			if (runOption.endsWith("pre")){
				logger.info ("processing runlevel option  pre");
				onPreEvent(cl);
			}
			else if (runOption.endsWith("block")) {
				logger.info ("processing runlevel option  block");
				onBlockEvent(cl);
			}
			else if (runOption.endsWith("post")) {
				logger.info ("processing runlevel option  post");
				onPostEvent(cl);
			}
			else if (runOption.endsWith("default")) {
				logger.info ("processing runlevel option  default");
				onDefaultEvent(cl);
			}
			else {
				logger.info("ERROR : Unknown run option specified -o " + runOption + " .. exiting (1)...");
                System.exit(1);			
			}
			
			summarize();
			
			// uploading the log file
			
			String dstLogsUploadFolder = "clientLogs";
			if (isAPGMRun) {
				dstLogsUploadFolder +=  "_pgm";
			}
			else if (isAProtonRun) {
				dstLogsUploadFolder +=  "_proton_" + runLevel;
				if (! blockId.isEmpty()) {
					dstLogsUploadFolder += ("_" + blockId);
				}
			}
			// The uploaded log is results_dir/log.txt, not the file named by -l.
			String srcLogFile = (new File(resultsDir, "log.txt")).getAbsolutePath();
			String uploadLogFileKey = uploadAFile(dstLogsUploadFolder, "log.txt", srcLogFile);
			waitForAFileUploadToComplete(uploadLogFileKey);
			exitCode = 0;
		} catch (Exception e) {
			logger.info("EXCEPTION...", e);
			ClientUtils.progressReport(0, 0, "ERROR", "Exceptions found");
			exitCode = 1;
		} finally {			  
		  if (cm != null) {
		  		cm.setNoMoreWork(true);
		  		cm.waitForThisToDie();
		  }
		  if (blockStatusBW != null) {
				try {
					blockStatusBW.close();
				}catch (IOException x) {
					logger.info("ERROR  :  unable to finish block status ", x);
				}
			}
		}

		logger.info("=================================================================================================================================================================");

		System.exit(exitCode);
	}
	private static StatusReporter statusReporter = null;
	/**
	 * Reports the final sample outcome. Invalid samples and then valid ones (those in
	 * barcodeSampleRefinedMap whose name is not in inValidatedSamplesMap) are logged and, for PGM
	 * runs or the Proton "post" runlevel, appended to status_block.html. The status page then gets
	 * "Completed", an error flag of "true" if any sample is invalid, and the invalid names joined
	 * by spaces. Example: invalid S1 and S2 give "S1 S2", in HashMap order.
	 */
	private static void summarize() throws java.io.IOException{
		String invalidSamplesList = "";
		String runLevelErrorFlag = "false";
		BufferedWriter blockStatusBWA = null;
		if (isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
			// Opened in append mode so the startup text already in status_block.html is kept.
			blockStatusBWA = new BufferedWriter(new FileWriter( new File(commonScratchWriteDir, "status_block.html"),true));
		}
		if (!inValidatedSamplesMap.isEmpty()){
			logger.info ( "");
			logger.info ( "");
			if (isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
				writeStatusBlockHtmlEntry (blockStatusBWA, "  \n   ");
			}
			for (String k : inValidatedSamplesMap.keySet()) {
				logger.info ( "     Invalid Samples      " +  k + "    " + inValidatedSamplesMap.get(k) );
				if (isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
					writeStatusBlockHtmlEntry ( blockStatusBWA, "     Invalid Samples      " +  k + "    " + inValidatedSamplesMap.get(k) );
				}
				if (!invalidSamplesList.equals("")) {
					invalidSamplesList += " ";
				}
				invalidSamplesList += k;
				runLevelErrorFlag =  "true";
				
			}
			logger.info ( "");
			logger.info ( "");
			if (isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
				writeStatusBlockHtmlEntry (blockStatusBWA, "\n\n");
			}
		}
		if (!barcodeSampleRefinedMap.isEmpty()){
			logger.info ( "");
			logger.info ( "");
			if (isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
				writeStatusBlockHtmlEntry (blockStatusBWA, "\n\n");
			}
			for (String k: barcodeSampleRefinedMap.keySet()) {
				if (!(inValidatedSamplesMap.containsKey(barcodeSampleRefinedMap.get(k)))) {
					logger.info ("     Valid Samples        " + barcodeSampleRefinedMap.get(k));
					if (isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
						writeStatusBlockHtmlEntry (blockStatusBWA, "     Valid Samples        " + barcodeSampleRefinedMap.get(k));
					}
				}
			}
			logger.info ( "");
			logger.info ( "");
			if (isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
				writeStatusBlockHtmlEntry (blockStatusBWA, "\n\n");
			}
		}
		if (isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
			writeStatusBlockHtmlEntry (blockStatusBWA, "IonReporterUploader finished." );
		}
		// A failure to update the shared status page is only logged and does not change the run's
		// exit code.
		try{
			statusReporter.putRunLevelStatus("Completed",runLevelErrorFlag, invalidSamplesList,null);
			statusReporter.newWriteHtml();
	    }catch (IOException e) {
			logger.info ( "WARNING  :  Unable to update the consolidated status page", e);
	    }
		if (isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
			if (blockStatusBWA != null) {
				try {
					blockStatusBWA.close();
				}catch (IOException x) {
					logger.info("ERROR  :  unable to finish block status ", x);
				}
			}
		}
	}
	/**
	 * Turns plain text into HTML lines for status_block.html. A newline is ensured, spaces become
	 * &nbsp;, "<a " is restored so anchor tags keep their attribute separator, and each newline
	 * gets a <br>. "  a b" becomes "&nbsp;&nbsp;a&nbsp;b<br>\n". Write failures are only logged.
	 */
	private static void writeStatusBlockHtmlEntry (BufferedWriter bw, String info) {
		if (!info.endsWith("\n")) {
			info += "\n";
		}
		info = info.replaceAll(" ","&nbsp;");
		info = info.replaceAll("<a&nbsp;", "<a ");
		info = info.replaceAll("\n", "<br>\n");
		try{
		   bw.write(info);
	    }catch (IOException e) {
			logger.info ( "WARNING  :  Unable to update plugin status block", e);
	    }
	}
	
	/**
	 * Acts only in the same cases in which main opened blockStatusBW, a PGM run or the Proton
	 * "pre" runlevel, and closes the writer after one write of forBlockStatus.
	 */
	private static void windUpStatusBlock() {
		if (isAPGMRun || (isAProtonRun && runLevel.equals("pre"))) {
			writeStatusBlockHtmlEntry(blockStatusBW, forBlockStatus.toString() );
			if (blockStatusBW != null) {
				try {
					blockStatusBW.close();
				}catch (IOException x)  {
					logger.info ( "ERROR  :  Unable to finish writing block status ", x);
				}
			}
		}
	}
	
	/**
	 * Reads [runplugin][run_type] and [runplugin][runlevel]; a missing or empty value exits with
	 * status 1. "composite" sets isAProtonRun and "wholeChip" sets isAPGMRun, both compared
	 * case-insensitively. Any other non-empty run type sets neither flag.
	 */
	private static void resolvePgmOrProtonRun() {
		try{
			runType = runpluginJsonMap.get("run_type").toString();
		}catch(Exception e) {
            logger.info("ERROR unable to determine the run_type from start plugin.json  [runplugin][run_type] ... exit(1)...");
			System.err.println("ERROR unable to determine the run_type from start plugin.json  [runplugin][run_type] ... exit(1)...");
            System.exit(1);
		}
		try{
			runLevel = runpluginJsonMap.get("runlevel").toString();
	    }catch(Exception e) {
	    	logger.info("ERROR unable to determine the runlevel from start plugin.json  [runplugin][runlevel] ... exit(1)...");
			System.err.println("ERROR unable to determine the runlevel from start plugin.json  [runplugin][runlevel] ... exit(1)...");
	        System.exit(1);
	    }
		if (runType.isEmpty()) {
			System.err.println("ERROR unable to determine the run_type from start plugin.json  [runplugin][run_type] ... exit(1)...");
	        System.exit(1);
		}
		if (runLevel.isEmpty()) {
			System.err.println("ERROR unable to determine the runlevel from start plugin.json  [runplugin][runlevel] ... exit(1)...");
	        System.exit(1);
		}
		if (runType.equalsIgnoreCase("composite")) {
			isAProtonRun = true;
		}
		if (runType.equalsIgnoreCase("wholeChip")) {
			isAPGMRun = true;
		}
	}
	private static int basicConnectionOpen(){
		String serverUrl = protocol + "://" + serverAddress + ":" + port + "/grws" + GRWSVersion +"/";
		WSStubConnections wsconn = WSStubConnections.getInstance();
		wsconn.setProtocol(protocol);
		wsconn.setServerURL(serverUrl);
		wsconn.setAuthToken(authToken);
		wsconn.setVersionVar(IRVersionFormattedForApi);
		return wsconn.openConnection();
	}

	/**
	 * Copies any given -t, -p, -a, -x, -v and -o values into the static fields; -v is first
	 * normalized by correctTheIRVersion.
	 */
	private static void basicOptionChecks( CommandLine cl) {
		if (cl.hasOption("t"))
			authToken  = cl.getOptionValue("t");
		
		if (cl.hasOption("p"))
			protocol  = cl.getOptionValue("p");
		
		if (cl.hasOption("a"))
			serverAddress  = cl.getOptionValue("a");

		if (cl.hasOption("x"))
			port  = cl.getOptionValue("x");

		if (cl.hasOption("v")){
			IRVersion  = cl.getOptionValue("v");
			IRVersion = correctTheIRVersion(IRVersion);
		}
		if (cl.hasOption("o"))
			runOption = cl.getOptionValue("o");
	}

	/**
	 * Only the exact, case-sensitive texts "IR10", "IR12" and "IR14" map to "10", "12" and "14";
	 * any other text, for example "IR 1.4", gives "12".
	 */
	private static String correctTheIRVersion(String ver) {
		if (ver.equals("IR10")) {
			return  "10";
		}
		if (ver.equals("IR12")) {
			return  "12";
		}
		if (ver.equals("IR14")) {
			return  "14";
		}
		return  "12";
	}

	/**
	 * Maps runinfo's chipType to an IR chip type and asks the server whether this user has enough
	 * credit for it. An unknown chip type, a failed credit query or an answer of "NO" exits with
	 * status 1.
	 */
	private static void checkIRCredit() {
		WSStubConnections wsconn = WSStubConnections.getInstance();
    	tsChipType = (String)runinfoJsonMap.get("chipType");
    	
    	irChipType = getIrChipType(tsChipType);
    	if (irChipType == null || irChipType.isEmpty()) {
			ClientUtils.progressReport(0, 0, "ERROR : Cannot identify IR chip type", "");
			logger.info("ERROR : Cannot identify chip type ... \"" + tsChipType + "\"  ...exiting (1)...");
			System.exit(1);
		}
    	
		logger.info("IR chip type is : " + irChipType);
		// find IR credits remaining and decide if you can continue.
		String availableCreditString = "";
		try {
			availableCreditString = wsconn.checkAvailableCredit(irChipType);
		}
		catch (Exception e) {
			logger.info("ERROR :  Unable to retrieve user's credit points remaining for chip type : " + irChipType, e);
			System.exit(1);
		}
			// The reply is split on commas, then each piece on colons. Example:
			// {"credit":"5","allowed":"NO"} splits into {"credit":"5" and "allowed":"NO"}. The
			// second token of each piece is taken, so "5" (quotes kept) is logged as credit, and
			// "NO"} loses its brace and quotes to become NO.
			StringTokenizer st = new StringTokenizer(availableCreditString, ",");
			
			StringTokenizer stCredit = new StringTokenizer(st.nextToken(), ":" );
			stCredit.nextToken();
			
			logger.info("IR credit remaining is : " + stCredit.nextToken());
	
			StringTokenizer stAllowed = new StringTokenizer(st.nextToken(), ":");
			stAllowed.nextToken();
			String allowed =  stAllowed.nextToken();
			allowed = allowed.replace("}","");
			allowed = allowed.replace("\"","");
			logger.info("Ability to continue with this credit : "  + allowed);
		
			if (allowed.equalsIgnoreCase("NO")) {
	
				ClientUtils.progressReport(0, 0, "ERROR : Not enough IR credits for chip type " + irChipType, "");
				logger.info("ERROR : Not enough IR credits for chip type \"" + irChipType + "\" ... exiting (1)..."  );
				System.exit(1);
			}
	}

	 /**
	  * Returns the value of the first property key that occurs as a substring of the TS chip type,
	  * for example key "A" matches "A2". When several keys match, the one chosen depends on the
	  * properties' iteration order. A null or empty chip type gives "".
	  */
	 private static String getIrChipType ( String tsChipType) {
			String irChipType = "";
			if (tsChipType != null && ! tsChipType.isEmpty()) {
				Iterator keyIterator = tsToIrChipTypeProperties.keySet().iterator();
				String key;
				while (keyIterator.hasNext()) {
					key = (String)keyIterator.next();
					if (tsChipType.contains(key)) { //substring match semantics
						irChipType = tsToIrChipTypeProperties.getProperty(key);
						break;
					}
				}
			}
			return irChipType;
	}

	 
	 /**
	  * Uploads the VCF files first. Then, if bam uploads are enabled, each distinct sample name is
	  * processed once, because several userInput entries can name the same sample. Finally the end
	  * email is sent and progress is set to 100.
	  */
	 private static void onPostEvent(CommandLine cl) throws java.io.FileNotFoundException, Exception{
		doUploadVcfFiles(cl); 
		if (uploadBam) {
			Set<String> sampleNameSet = new HashSet();
			for ( Map <String, Object>userInputJsonMap : runinfoPluginuserInputJsonMaps) {
				String sampleName =(String)userInputJsonMap.get("sample");
				if (sampleNameSet.contains(sampleName)) continue;
				sampleNameSet.add(sampleName);
			    processPostEventSingleSample(userInputJsonMap);
			}
		} 
		sendEmail2();
		ClientUtils.progressReport(0, 100, "Completed", "");
	 }
	  
	/**
	 * The done marker goes up as a single direct segment; any outstanding upload threads are then
	 * joined before the sample is marked BULK_UPLOAD_COMPLETE. A failed status update propagates
	 * to main and fails the run.
	 */
	private static void processPostEventSingleSample(Map <String, Object>userInputJsonMap) throws Exception {
		doUploadSampleUploadDoneFile(userInputJsonMap);
		waitForAllFileUploadsToComplete();
		WSStubConnections wsconn = WSStubConnections.getInstance();
		wsconn.updateSampleStatus("BULK_UPLOAD_COMPLETE", (String)userInputJsonMap.get("sample") );
	}
	 /**
	  * Uploads TSVC_variants.vcf files from plugin_out/variantCaller_out into each sample's
	  * folder. Progress is reported only when VCF is the sole upload kind. Problems reading
	  * datasets_basecaller.json end the method without an exception. An exception while handling
	  * one barcode stops the loop for the remaining barcodes. All started uploads are joined
	  * before returning.
	  */
	 private static void doUploadVcfFiles(CommandLine cl) throws  java.io.FileNotFoundException,
                                                                   java.io.IOException{
		if (!uploadVcf) {
			return;
		}
		boolean uploadVcfOnly = false;
		if (uploadVcf && ! uploadBam) {
			uploadVcfOnly = true;
		}
		logger.info("Uploading VCF Files");
		boolean atleastOneVcfFound = false;
		if (uploadVcfOnly) {
			ClientUtils.progressReport(0, 8, "Starting upload of VCF only","");
		}
		
		if (isBarcodeRun()) {
			File basecallerJsonFile = new File((String)(runinfoJsonMap.get("basecaller_dir")), "datasets_basecaller.json");
			Map <String, Object> datasets_BaseCallerJsonMap = null;
			try{
				datasets_BaseCallerJsonMap = jsonMapper.readValue(basecallerJsonFile, Map.class);
			} catch (Exception e) {
				logger.info("Error reading the basecaller datasets  " + basecallerJsonFile.getAbsolutePath() , e) ;
				if (uploadVcfOnly) {
					ClientUtils.progressReport(0, 0, "ERROR  reading basecaller datasets", "");
				}
				return;
			}
			
			if (datasets_BaseCallerJsonMap == null) {
				logger.info("Error reading the datasets_basecaller.json from " + basecallerJsonFile.getAbsolutePath())  ;
				if (uploadVcfOnly) {
					ClientUtils.progressReport(0, 0, "ERROR  reading basecaller datasets", "");
				}
				return;
			}
			ArrayList<Map <String, Object>> datasetsList = null; 
			try {
				datasetsList = (ArrayList)(datasets_BaseCallerJsonMap.get("datasets") );
				if (datasetsList.isEmpty()){
					logger.info("empty datasets in " + basecallerJsonFile.getAbsolutePath() ) ;
					logger.info("skipping uploads of vcf files" + basecallerJsonFile.getAbsolutePath() ) ;
					if (uploadVcfOnly) {
						ClientUtils.progressReport(0, 100, "upload vcf only : No datasets found", "");
					}
					return;
				}
			}catch (Exception e) {
				logger.info("Error extracting the datasets list from " + basecallerJsonFile.getAbsolutePath() , e) ;
				if (uploadVcfOnly) {
					ClientUtils.progressReport(0, 0, "ERROR while extracting basecaller datasets", "");
				}
				return;
			}
			int i = 1;
			for ( Map <String, Object>dataset : datasetsList) {
				String individualBarcodeId= "";
				try{
					String[] datasetNameFields = ((String)(dataset.get("dataset_name")) ).split("/");
					individualBarcodeId = datasetNameFields[1].trim();
					// Barcodes with no sample in barcodeSampleRefinedMap, such as skipped or
					// unplanned ones, upload nothing.
					String sampleNameRefined  = (String)barcodeSampleRefinedMap.get(individualBarcodeId);
					if (sampleNameRefined == null || sampleNameRefined.isEmpty()){
						logger.info ("doUploadVcfFiles : barcode case : skip barcodeId : " + individualBarcodeId );
						continue;
					}
					
					
					// The barcoded VCF path is
					// analysis_dir/plugin_out/variantCaller_out/<barcode>/TSVC_variants.vcf,
					// uploaded as "<barcode>_TSVC_variants.vcf".
					File vcfFile = new File( ( runinfoJsonMap.get("analysis_dir") 
							+        File.separator + "plugin_out" + File.separator + "variantCaller_out" + File.separator + individualBarcodeId),
					                                     "TSVC_variants.vcf");
					if (vcfFile.exists()) {
						uploadAFile(sampleNameRefined, individualBarcodeId + "_" + vcfFile.getName(), vcfFile.getAbsolutePath());
						atleastOneVcfFound = true;
					}
					// Progress is the share of datasets handled so far, for example the 2nd of 8
					// gives 25. i advances only for datasets that reach this point.
					int progress = i * 100 / datasetsList.size();
					if (uploadVcfOnly) {
					     ClientUtils.progressReport(0, progress, "uploading Vcf files only ...", "");
					}
					i++;
				} catch (Exception re) {
					logger.info("ERROR while reading in the barcode file for barcode " + individualBarcodeId + " ",  re);
					if (uploadVcfOnly) {
						ClientUtils.progressReport(0, 0, "ERROR  while uploading of VCF files only", "");
					}
					break;
				}
			}// for each such list item
		} // if a barcode analysis
		else {
			File vcfFile = new File( ( runinfoJsonMap.get("analysis_dir")  + File.separator + "plugin_out"
					+File.separator + "variantCaller_out"),
					 "TSVC_variants.vcf");
			if ( vcfFile.exists()) { // not an error if it does not exist
				// Without barcodes, the single VCF goes to the first userInput sample's folder.
				String sampleNameRefined = (String)runinfoPluginuserInputJsonMaps.get(0).get("sample");
				sampleNameRefined = sampleNameRefined.replace(' ', '_') ;
				uploadAFile(sampleNameRefined, vcfFile.getName(), vcfFile.getAbsolutePath());
				atleastOneVcfFound = true;
			} 
		}
		waitForAllFileUploadsToComplete();
		if (! atleastOneVcfFound){
			logger.info("WARNING  No uploadable VCF files were found !!!");
		}
		if (uploadVcfOnly) {
			ClientUtils.progressReport(0, 100, "Finished upload of VCF files only", "");
		}
			 
	 } // do uploadVcfFiles()
	 
	 /**
	  * Uploads the bam data and defines samples on the server. For each sample, in order: upload
	  * the read-set metadata as one segment, upload the bam through a FileUploader and wait for
	  * it, upload an r.<name>.uploaded marker, then call importSample with the s.<sample> metadata
	  * path and the list of read-set metadata paths. A failed step records the sample in
	  * inValidatedSamplesMap and skips the rest of its steps.
	  */
	 private static void doUploadBamFiles(CommandLine cl) throws java.io.IOException,
                                                                 JsonParseException,
                                                                 JsonMappingException,
                                                                 java.io.FileNotFoundException,
                                                                 Exception{
        if (!uploadBam) {
        	return;
        }
	 	logger.info("Uploading BAM Files");
		WSStubConnections wsconn = WSStubConnections.getInstance();
		String dataRootSubFolder = pluginExecTimeStamp;
		ClientUtils.setPluginDir((String)runinfoJsonMap.get("plugin_dir"));
		ClientUtils.setCompressionTimeOut(10);
		
		String organizationLevelUploadPath = wsconn.getUploadPath();
	    // The destination is the organization upload path / timestamp / submission count, for
	    // example "/data/org" + "T" + "v2" gives "/data/org/T/v2" with '/' separators.
	    sampleUploadPath = organizationLevelUploadPath + File.separator + dataRootSubFolder + File.separator + pluginSubmissionCount;
	    logger.info("sample upload destination path is " + sampleUploadPath);
	    byte[] btest =  {49,50,51};

        // report.pdf is started here and not waited on at this point.
        uploadPdfFile();
		// Progress percentage reported once data uploads finish; "Data Imported" is reported at
		// this value plus 5.
		int progressUploadsHigh = 80;

		String upload = "both";
		try {
			upload = pluginconfigJsonMap.get("upload").toString().trim();	
		} catch (Exception e) {
			//nothing, use the defualt specified above -->upload
		}
		boolean bam = false;
		// Unlike uploadBam, this comparison is case-sensitive.
		if ( upload.compareTo("both") == 0 || upload.compareTo("bam_only") == 0 ) {
			bam = true;
		}
		  
		
		try {
			File basecallerJsonFile = new File((String)(runinfoJsonMap.get("basecaller_dir")), "datasets_basecaller.json");
			Map <String, Object> datasets_BaseCallerJsonMap = null;
		    try{
				datasets_BaseCallerJsonMap = jsonMapper.readValue(basecallerJsonFile, Map.class);
			} catch (Exception e) {
				logger.info("Error reading the basecaller datasets  " + basecallerJsonFile.getAbsolutePath() , e) ;
				ClientUtils.progressReport(0, 0, "ERROR  reading basecaller datasets", "");
				return;
			}
			
			if (datasets_BaseCallerJsonMap == null) {
				logger.info("Error reading the datasets_basecaller.json from " + basecallerJsonFile.getAbsolutePath())  ;
				ClientUtils.progressReport(0, 0, "ERROR  reading basecaller datasets", "");
				return;
			}
			ArrayList<Map <String, Object>> datasetsList = null; 
			try {
				datasetsList = (ArrayList)(datasets_BaseCallerJsonMap.get("datasets") );
				if (datasetsList.isEmpty()){
					logger.info("empty datasets in " + basecallerJsonFile.getAbsolutePath() ) ;
					logger.info("      skipping uploads of bam files");
					ClientUtils.progressReport(0, 100, "No datasets found", "");
					return;
				}
			}catch (Exception e) {
				logger.info("Error extracting the datasets list from " + basecallerJsonFile.getAbsolutePath() , e) ;
				ClientUtils.progressReport(0, 0, "ERROR while extracting basecaller datasets", "");
				return;
			}
			
			// Without barcodes, only the first dataset's bam and the first userInput sample are
			// used.
			if (! isBarcodeRun()) {
				logger.info("Is not a barcoded analysis");

				if (bam) {
					String sampleNameRefined = (String)runinfoPluginuserInputJsonMaps.get(0).get("sample");
					sampleNameRefined = sampleNameRefined.replace(' ', '_') ;
					if (inValidatedSamplesMap.containsKey(sampleNameRefined)){
						return;
					}
					
					Map <String, Object>dataSet0 = datasetsList.get(0);
					String localBamFileName = (String)dataSet0.get("basecaller_bam");
					File localBamFile = new File((String)runinfoJsonMap.get("basecaller_dir"), localBamFileName);
					String dstBamFileName = localBamFile.getName();
					// A non-empty blockId prefixes the bam name. For example, blockId "B" and
					// "a.bam" give "B_a.bam", rName "r.B_a" and metadata file
					// "r.B_a.metadata.properties".
					if (! blockId.equals("") && ! blockId.isEmpty()) {
						dstBamFileName = (blockId + "_" + localBamFile.getName() );
					}
					String dstBamFilePath = sampleUploadPath + File.separator + sampleNameRefined + File.separator + dstBamFileName;
					String dstSffFilePath = sampleUploadPath + File.separator + sampleNameRefined + File.separator + dstBamFileName.replace(".bam",".sff");
					String dstPdfReportFilepath = sampleUploadPath +  File.separator +  "report.pdf";
					String rName = "r." + dstBamFileName.replace(".bam","");
					String localRMetadataFileName = rName + ".metadata.properties" ;
					String destinationRMetadataFilePath = sampleUploadPath + File.separator + sampleNameRefined
					                                           +   File.separator + localRMetadataFileName ;

					String sampleBarcode = "";
					// generate the read set properties file
					String IRVersionForMetaData = IRVersionFormattedForDisplay.replace("IR ","");
					StringBuffer sb = null;
					// For API version 12 the metadata File.Path points to a .sff name, otherwise
					// to the .bam name itself.
					if (IRVersionFormattedForApi.equals("12")) {
							sb = writeReadSetMetadataProp ( dstSffFilePath,
	                                instrument_serial_number,
	                                dstPdfReportFilepath,
	                                sampleBarcode,
	                                sampleNameRefined,
	                                "3.0",
	                                IRVersionForMetaData);

					}
					else {
							sb = writeReadSetMetadataProp ( dstBamFilePath,
	                                instrument_serial_number,
	                                dstPdfReportFilepath,
	                                sampleBarcode,
	                                sampleNameRefined,
	                                "3.0",
	                                IRVersionForMetaData);
					}

					try {
						 wsconn.uploadAFileSegment(sampleNameRefined, localRMetadataFileName,	sb.toString().getBytes()  );
					 } catch (Exception e) {
						 String reason ="unable to upload readset metadata file";
						 if (inValidatedSamplesMap.containsKey(sampleNameRefined)){
                           reason =  inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;	
                         }
	                     inValidatedSamplesMap.put(sampleNameRefined, reason);

						 logger.info("   Unable to upload readset metadata file  " + localRMetadataFileName + "  " , e);
						 logger.info ("WARNING  :  Skipping all further activity on sample "  + sampleNameRefined);
					 return;
					 }
					
					String bamUploadKey = uploadAFile(sampleNameRefined, dstBamFileName, localBamFile.getAbsolutePath());
					
				    HashMap<String, HashMap<String, Object> >uploadResult = waitForAFileUploadToComplete(bamUploadKey);
				
					// The uploader's status map reports failure as error == 1, with the reason in
					// "status".
					if (((Integer)uploadResult.get(bamUploadKey).get("error")).intValue() == 1 ) {
						String reason = (String)uploadResult.get(bamUploadKey).get("status");
						if (inValidatedSamplesMap.containsKey(sampleNameRefined)){
                            reason =  inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;	
                        }
	                    inValidatedSamplesMap.put(sampleNameRefined, reason);

						logger.info("   Unable to upload bam file  " + bamUploadKey);
						logger.info ("WARNING  :  Skipping all further activity on sample "  + sampleNameRefined);
						return;
					}
					
					try {
						 // The .uploaded marker is written only after the bam upload succeeded.
						 wsconn.uploadAFileSegment(sampleNameRefined, rName + ".uploaded",btest);
					 } catch (Exception e) {
						 String reason ="unable to upload file " + rName + ".uploaded";
						 if (inValidatedSamplesMap.containsKey(sampleNameRefined)){
                            reason =  inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;	
                        }
	                     inValidatedSamplesMap.put(sampleNameRefined, reason);

						 logger.info("   Unable to upload " +  rName + ".uploaded" + "  " , e);
						 logger.info ("WARNING  :  Skipping all further activity on sample "  + sampleNameRefined);
						 return;
					 }
					
					logger.info("Uploaded .bam and .metadata.properties");
					
					String listOfReadSetMetadataPaths = destinationRMetadataFilePath;
					
					// sample properties file  s.xxx.metadata.properties
					String SMetadataFileName = "s." + sampleNameRefined   + ".metadata.properties";
					String sMetadataDestinationPath = sampleUploadPath + File.separator + sampleNameRefined;
					ClientUtils.progressReport(0, progressUploadsHigh, "Data Uploads Finished, importing data...", "");

					logger.info("Calling IR WS Notifications");
					try {
					    // importSample returning false is handled like an exception: the sample is
					    // marked invalid.
					    if( ! wsconn.importSample(sampleNameRefined,
                                        sMetadataDestinationPath + File.separator + SMetadataFileName,
	                                    listOfReadSetMetadataPaths) ) throw new Exception("sample definition not accepted for " + sampleNameRefined);
					}catch (Exception e) {
						 String reason ="unable to define sample " + sampleNameRefined;
						 if (inValidatedSamplesMap.containsKey(sampleNameRefined)){
                             reason =  inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;	
                         }
	                     inValidatedSamplesMap.put(sampleNameRefined, reason);

						 logger.info("   unable to define sample " + sampleNameRefined + "  " , e);
						 logger.info ("WARNING  :  Skipping all further activity on sample "  + sampleNameRefined);
						 return;
					}
					
				}
				return;
			} // if a simple bam
			
			
			logger.info("Is a barcoded analysis");
			
			//  read set metadata path
			Map <String, String> listOfReadSetMetadataPathsMap = new HashMap<String, String>();
			
			
			// First pass over barcoded datasets: upload each sample's read sets and collect their
			// metadata paths. Samples are defined in the second pass, after all uploads are
			// joined.
			for ( Map <String, Object>dataset : datasetsList) {
				String individualBarcodeId= "";
				try{
					String localBamFileName = (String)dataset.get("basecaller_bam");
					String[] datasetNameFields = ((String) dataset.get("dataset_name")).split("/");
					individualBarcodeId = datasetNameFields[1].trim();

					String sampleNameRefined  = (String)barcodeSampleRefinedMap.get(individualBarcodeId);
					  
					// Barcodes without a sample, and samples already invalid, are skipped.
					if (sampleNameRefined == null || sampleNameRefined.isEmpty()){
						logger.info ("doUploadBamFiles :  skip barcode: "  + individualBarcodeId);
						   continue;
					 }
					if (inValidatedSamplesMap.containsKey(sampleNameRefined)){
						continue;
					}
					
					File localBamFile = new File((String)runinfoJsonMap.get("basecaller_dir"), localBamFileName);
				
					logger.info("barcode = " + individualBarcodeId  +  " SampleNameRefined = " + sampleNameRefined);
					
					 // A missing bam marks the sample invalid and moves on to the next barcode.
					 if (! localBamFile.exists()) {
						 logger.info("WARNING  :  File not found :" + localBamFile.getAbsolutePath());
						 String reason ="bam file not found ";
						 if (inValidatedSamplesMap.containsKey(sampleNameRefined)){
                            reason =  inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;	
                        }
	                    inValidatedSamplesMap.put(sampleNameRefined, reason);

						logger.info ("WARNING  :  Skipping all further activity on sample "  + sampleNameRefined);
						continue;
					 }
				
					if (bam) {
					String dstBamFileName = localBamFile.getName();
					if (! blockId.equals("") && ! blockId.isEmpty()) {
						dstBamFileName = blockId + "_"  +  localBamFile.getName() ;
					}
					
					String dstBamFilePath = sampleUploadPath + File.separator + sampleNameRefined +File.separator + dstBamFileName;
					String dstSffFilePath  = sampleUploadPath + File.separator + sampleNameRefined +File.separator + dstBamFileName.replace(".bam",".sff");
					String dstPdfReportFilepath = sampleUploadPath +  File.separator  + "report.pdf";
					String rName = "r." + dstBamFileName.replace(".bam","");
					String localRMetadataFileName = rName + ".metadata.properties" ;
					String destinationRMetadataFilePath = sampleUploadPath + File.separator + sampleNameRefined
					                                          + File.separator + localRMetadataFileName ;
					
					// generate the read set properties
					String IRVersionForMetaData = IRVersionFormattedForDisplay.replace("IR ","");
					StringBuffer sb = null;
					if (IRVersionFormattedForApi.equals("12")) {
						 // The barcode id goes into the read-set metadata. Sample.Name uses the
						 // name from barcodeSampleMap with spaces kept, while the folder uses the
						 // refined name.
						 sb = writeReadSetMetadataProp ( dstSffFilePath,
								                        instrument_serial_number,
                                                        dstPdfReportFilepath,
                                                        individualBarcodeId, // barcode id for r. files
                                                        (String)barcodeSampleMap.get(individualBarcodeId), //sample
                                                        "3.0",
                                                        IRVersionForMetaData);
					}
					else {
						 sb = writeReadSetMetadataProp ( dstBamFilePath,
								                        instrument_serial_number,
                                                        dstPdfReportFilepath,
                                                        individualBarcodeId, // barcode id for r. files
                                                        (String)barcodeSampleMap.get(individualBarcodeId), //sample
                                                        "3.0",
                                                        IRVersionForMetaData);
					}
					
					// upload the readset metadata
					 try {
						 wsconn.uploadAFileSegment(sampleNameRefined, localRMetadataFileName,sb.toString().getBytes()  );
				     } catch (Exception e) {
						 String reason ="unable to upload readset metadata file";
						 if (inValidatedSamplesMap.containsKey(sampleNameRefined)){
                             reason =  inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;	
                         }
	                     inValidatedSamplesMap.put(sampleNameRefined, reason);

						 logger.info("   Unable to upload readset metadata file  " + localRMetadataFileName + "  " , e);
						 logger.info ("WARNING  :  Skipping all further activity on sample "  + sampleNameRefined);
						 continue;
				     }

					// upload the binary bam
					String bamUploadKey = uploadAFile(sampleNameRefined, dstBamFileName, localBamFile.getAbsolutePath());
					HashMap<String, HashMap<String, Object> >uploadResult = waitForAFileUploadToComplete(bamUploadKey);

					if (((Integer)uploadResult.get(bamUploadKey).get("error")).intValue() == 1 ) {
						String reason = (String)uploadResult.get(bamUploadKey).get("status");
						if (inValidatedSamplesMap.containsKey(sampleNameRefined)){
                            reason =  inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;	
                        }
	                    inValidatedSamplesMap.put(sampleNameRefined, reason);
						logger.info("   Unable to upload bam file  " + bamUploadKey);
						logger.info ("WARNING  :  Skipping all further activity on sample "  + sampleNameRefined);
				     continue;
					}
					
					// upload a marker file - binary data transfer complete for file  r.xyz... file in the sample folder
					
					
					 try {
						 wsconn.uploadAFileSegment(sampleNameRefined, rName + ".uploaded", btest);
					 } catch (Exception e) {
						 String reason ="unable to upload file " + rName + ".uploaded"	;
						 if (inValidatedSamplesMap.containsKey(sampleNameRefined)){
                             reason =  inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;	
                         }
	                     inValidatedSamplesMap.put(sampleNameRefined, reason);

						 logger.info("   Unable to upload file " +  rName + ".uploaded" + "  " , e);
						 logger.info ("WARNING  :  Skipping all further activity on sample "  + sampleNameRefined);
						 continue;
					 }
					// comma separated list of readset metadata files for this sample, used when defining the sample
					String listOfReadSetMetadataPaths = listOfReadSetMetadataPathsMap.get(sampleNameRefined);
					if (listOfReadSetMetadataPaths == null) {
						listOfReadSetMetadataPaths = "";
					}
					if (!listOfReadSetMetadataPaths.equals("")) {
						listOfReadSetMetadataPaths += ",";
					}

					listOfReadSetMetadataPaths += destinationRMetadataFilePath;
					listOfReadSetMetadataPathsMap.put(sampleNameRefined, listOfReadSetMetadataPaths);
					} // only tanggle with bam if bam has to be uploaded
			    } catch (Exception re) {
					logger.info("ERROR while reading barcodeId " + individualBarcodeId + " from the datasets_basecaller File " + basecallerJsonFile.getAbsolutePath() + " ",  re);
					break;
			   }
			} // for each such list item
			    // Joins the still-running uploads, report.pdf among them, before samples are
			    // defined.
			    waitForAllFileUploadsToComplete();
			    ClientUtils.progressReport(0, progressUploadsHigh, "Uploaded data, defining samples...", "");
				
		   // Second pass: each sample that is valid and has at least one uploaded read set is
		   // defined from its collected metadata paths.
		   for ( Map <String, Object>dataset : datasetsList) {   
				    String[] datasetNameFields = ((String)(dataset.get("dataset_name")) ).split("/");
					String individualBarcodeId = datasetNameFields[1].trim();
					
					String sampleNameRefined  = (String)barcodeSampleRefinedMap.get(individualBarcodeId);
					  
					if (sampleNameRefined == null || sampleNameRefined.isEmpty() || inValidatedSamplesMap.containsKey(sampleNameRefined)){
						continue;
					 }
					String SMetadataFileName = "s." + sampleNameRefined   + ".metadata.properties";
					String sMetadataDestinationPath = sampleUploadPath + File.separator + sampleNameRefined;
					String listOfReadSetMetadataPaths = listOfReadSetMetadataPathsMap.get(sampleNameRefined);
					if (listOfReadSetMetadataPaths == null || listOfReadSetMetadataPaths.isEmpty()){
						continue;
					}
					
					try {
					if( ! wsconn.importSample(sampleNameRefined,
                                        sMetadataDestinationPath + File.separator + SMetadataFileName,
                                        listOfReadSetMetadataPaths) ) throw new Exception("sample definition not accepted for " + sampleNameRefined);
					}catch (Exception e) {
						 String reason ="unable to define sample " + sampleNameRefined;
						 						
						 if (inValidatedSamplesMap.containsKey(sampleNameRefined)){
                             reason =  inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;	
                         }
	                     inValidatedSamplesMap.put(sampleNameRefined, reason);
						 logger.info("   Unable to define sample " + sampleNameRefined + "  " , e);
						 logger.info ("WARNING  :  Skipping all further activity on sample "  + sampleNameRefined);
						 continue;	
					}
			} // for each sample that has been uploaded, define that sample
				
			ClientUtils.progressReport(0, progressUploadsHigh + 5, "Data Imported...", "");
		} catch (IOException e){
		   logger.info("ERRORS found while Uploading BAM Files / defining samples", e);
		   throw e;
		}
 	}

	 /**
	  * A barcoded run is one whose runinfo barcodeId is present and is neither "" nor "none".
	  */
	 private static boolean isBarcodeRun(){
		 String barcodePrefix  = (String)runinfoJsonMap.get("barcodeId");
		 if (barcodePrefix == null) {
			 barcodePrefix = "";
		 }
		 if (barcodePrefix.equals("none")) {
			 barcodePrefix = "";
		 }
		 if (barcodePrefix.equals("")) {
			return false;
		 } else {
			return true;
		 }
	 }
	 /**
	  * report.pdf from analysis_dir is uploaded asynchronously into the top of the data folder (an
	  * empty furtherDir). A missing file is only logged.
	  */
	 private static void uploadPdfFile () throws java.io.IOException {
	   
	  File pdfReportFile = null;
      
       pdfReportFile = new File((String)runinfoJsonMap.get("analysis_dir"), "report.pdf");
       if (pdfReportFile.exists()) {
    	   uploadAFile("",pdfReportFile.getName(), pdfReportFile.getAbsolutePath());
    	   logger.info("Uploaded report.pdf, " + pdfReportFile.getAbsolutePath());
       } else {
    	   logger.info("WARNING  Unable to find a " + pdfReportFile.getAbsolutePath() + " !!!" + "    File report.pdf is not uploaded");
       }
	 }
	  /**
	   * Sends the start email, then, when bam uploads are enabled, defines each distinct sample
	   * once with its metadata file only. The read sets come in later runlevels.
	   */
	  private static void onPreEvent(CommandLine cl) throws Exception {
			ClientUtils.progressReport(0, 8, "Starting Uploads ...","");
			sendEmail1();
			if (uploadBam) {
				logger.info("Uploading Sample metadata Files");  // only if bam has not to be uploaded, is this skipped
				Set<String> sampleNameSet = new HashSet();
				Set<String> setIdSet = new HashSet();
				
				for ( Map <String, Object>userInputJsonMap : runinfoPluginuserInputJsonMaps) {
					String sampleName =(String)userInputJsonMap.get("sample");
					if (sampleNameSet.contains(sampleName)) continue;
					sampleNameSet.add(sampleName);
					processPreEventSingleSample(userInputJsonMap,setIdSet);
				}
			}
		}
	  /**
	   * The sample metadata file is uploaded first, as a single segment, so an upload failure is
	   * already in inValidatedSamplesMap when the check below runs. Outstanding upload threads are
	   * joined, then importSample is called with an empty read-set list and the sample is marked
	   * BULK_UPLOADING. processPostEventSingleSample later marks it BULK_UPLOAD_COMPLETE.
	   */
	  private static void processPreEventSingleSample(Map <String, Object>userInputJsonMap,Set<String> setIdSet) throws Exception {
		    String sampleMetaDataFile = uploadSampleMetaDataFile(userInputJsonMap );
			String givenSampleName = (String)userInputJsonMap.get("sample");
			String sampleNameRefined = givenSampleName.replace(' ', '_');
			// The sample is checked under both its given and refined names, since earlier steps
			// record invalid samples under either form.
			if (inValidatedSamplesMap.containsKey(givenSampleName) || inValidatedSamplesMap.containsKey(sampleNameRefined)) {
				logger.info ("WARNING  :  Skipping all further activity on sample "  + givenSampleName);
				return;
			}
			
			WSStubConnections wsconn = WSStubConnections.getInstance();
			waitForAllFileUploadsToComplete();
			try {
				if( ! wsconn.importSample(givenSampleName, sampleMetaDataFile,"") ) throw new Exception("sample definition not accepted for " + givenSampleName);
				wsconn.updateSampleStatus("BULK_UPLOADING", givenSampleName );
			} catch (Exception e) {
				String reason ="unable to define sample " + sampleNameRefined;
				if (inValidatedSamplesMap.containsKey(sampleNameRefined)){
					reason =  inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
				}
				inValidatedSamplesMap.put(sampleNameRefined, reason);
				logger.info("   Unable to define sample " + sampleNameRefined + "  " , e);
				logger.info ("WARNING  :  Skipping all further activity on sample "  + sampleNameRefined);
			}
	  }
	  
	  private static void onBlockEvent(CommandLine cl) throws Exception{
			doUploadBamFiles(cl);
	  }
	  
	  /**
	   * Does everything in one process: start email, VCF uploads, then for bam one metadata file
	   * per distinct sample, the bam uploads and sample definitions, and a done marker per
	   * distinct sample. It ends with the end email and progress 100.
	   */
	  private static void onDefaultEvent(CommandLine cl) throws Exception {
		  sendEmail1();
		  if (uploadVcf) { 
		        doUploadVcfFiles(cl);
		  }
			if (uploadBam) {
				logger.info("Uploading Sample metadata Files");  // only if bam has not to be uploaded, is this skipped
				Set<String> sampleNameSet = new HashSet();
				for ( Map <String, Object>userInputJsonMap : runinfoPluginuserInputJsonMaps) {
					String sampleName =(String)userInputJsonMap.get("sample");
					if (sampleNameSet.contains(sampleName)) continue;
					sampleNameSet.add(sampleName);
					uploadSampleMetaDataFile(userInputJsonMap );
				}
					doUploadBamFiles(cl);
					
					sampleNameSet.clear();
					for (  Map <String, Object>userInputJsonMap : runinfoPluginuserInputJsonMaps ) {
						String sampleName = (String)userInputJsonMap.get("sample");
						if (sampleNameSet.contains(sampleName)) continue;
						sampleNameSet.add(sampleName);
						doUploadSampleUploadDoneFile (userInputJsonMap);
					}
					
			}
				
			sendEmail2();
			
			ClientUtils.progressReport(0, 100, "Completed", "");
	 }
	 
	 /**
	  * Writes "<sample>.upload.done" into the sample's folder, after a "<sample>.upload.error" if
	  * the sample is invalid. The file names keep the sample text as given, while the folder uses
	  * the refined name. A failed upload marks the sample invalid and returns without throwing.
	  */
	 private static void doUploadSampleUploadDoneFile (Map <String, Object>userInputJsonMap) throws Exception {
		 byte[] smallFileContent = {49,50,51};
		 String sampleNameRefined = (String)userInputJsonMap.get("sample");
		 sampleNameRefined = sampleNameRefined.replace(' ', '_') ;
		 WSStubConnections wsconn = WSStubConnections.getInstance();
		try {
			if (inValidatedSamplesMap.containsKey(sampleNameRefined)) {
				wsconn.uploadAFileSegment(sampleNameRefined, (String)userInputJsonMap.get("sample")    + ".upload.error", smallFileContent );
			}
			wsconn.uploadAFileSegment(sampleNameRefined, (String)userInputJsonMap.get("sample")    + ".upload.done", smallFileContent );
        } catch (Exception e) {
        		 String reason ="unable to upload file " +  (String)userInputJsonMap.get("sample")    + ".upload.done" ;
        		 if (inValidatedSamplesMap.containsKey(sampleNameRefined)){
                         reason =  inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;	
                 }
	             inValidatedSamplesMap.put(sampleNameRefined, reason);

        		 logger.info("   Unable to upload " +   (String)userInputJsonMap.get("sample")    + ".upload.done" + "  " , e);
        		 logger.info ("WARNING  :  Skipping all further activity on sample "  + sampleNameRefined);
        		 return;
        	 }
	 }
	  /**
	   * Builds and uploads s.<refined sample>.metadata.properties with the sample, set, workflow
	   * and relation fields, the full upload directory and the bulkUpload flag. It returns the
	   * file's full server path even when the upload failed; in that case the sample is already in
	   * inValidatedSamplesMap. Example: sample "My S1_v2" becomes folder "My_S1_v2" and file
	   * "s.My_S1_v2.metadata.properties".
	   */
	  private static String uploadSampleMetaDataFile(
			Map <String, Object> userInputJsonMap) throws Exception {

		WSStubConnections wsconn = WSStubConnections.getInstance();
		String sampleNameRefined = (String)userInputJsonMap.get("sample");
		sampleNameRefined = sampleNameRefined.replace(' ', '_') ;
		String fileName = "s." + sampleNameRefined   + ".metadata.properties";
			String uploadDirectory = wsconn.getUploadPath() + File.separator + pluginExecTimeStamp + File.separator + pluginSubmissionCount + File.separator + sampleNameRefined;
			logger.info("   uploading sample metadata file to " + uploadDirectory + File.separator + fileName);
			StringBuffer sb = new StringBuffer();
			writeMetaDataKey(sb, "Sample.Name","sample", userInputJsonMap);
			writeMetaDataKey(sb, "setId","setid", userInputJsonMap);
			writeMetaDataKey(sb, "workflowName","Workflow", userInputJsonMap);
			writeMetaDataKey(sb, "relation","Relation", userInputJsonMap);
			writeMetaDataKey(sb, "relationRole","RelationRole", userInputJsonMap);
			writeMetaDataKey(sb, "sample.upload.directory", uploadDirectory);
			
			String run_type = (String)runpluginJsonMap.get("run_type");
			
			// As in the read-set metadata, only "wholechip" (any case) gives bulkUpload false;
			// every other run type gives true.
			if (run_type.equalsIgnoreCase("wholechip")) {
				writeMetaDataKey(sb, "bulkUpload", "false");
			}
			else {
				writeMetaDataKey(sb, "bulkUpload", "true");
			}
			
			 try{
				 wsconn.uploadAFileSegment(sampleNameRefined, fileName, sb.toString().getBytes());
				 logger.info("   uploaded to " + uploadDirectory + File.separator + fileName);
			 }catch (Exception e) {
				 String reason ="unable to upload sample metadata file";
				 if (inValidatedSamplesMap.containsKey(sampleNameRefined)){
                         reason =  inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;	
                 }
	             inValidatedSamplesMap.put(sampleNameRefined, reason);
				 logger.info("   Unable to upload sample metadata file  " + fileName + "  " , e);
				 logger.info ("WARNING  :  Skipping all further activity on sample "  + sampleNameRefined);
			 }
		return uploadDirectory + File.separator + fileName;

	 }
	 
	/**
	 * Replaces the map on each call. Generated entries without barcodes all have barcodeId "", and
	 * a later entry with the same barcodeId overwrites an earlier one.
	 */
	private static void populateBarcodeSampleRefinedMap() {
		barcodeSampleRefinedMap = new HashMap();
		logger.info ( "");
		logger.info ( "");
		for ( Map <String, Object>userInputJsonMap : runinfoPluginuserInputJsonMaps ) {
			String sampleNameRefined =  (String)userInputJsonMap.get("sample");
			sampleNameRefined = sampleNameRefined.replace(' ', '_') ;
			String barcodeId =  (String)userInputJsonMap.get("barcodeId");
			barcodeSampleRefinedMap.put(barcodeId,sampleNameRefined);
			logger.info ( "     Samples for Upload      " + sampleNameRefined );
		}
		logger.info ( "");
		logger.info ( "");
		
	}
	/**
	 * Same keys as barcodeSampleRefinedMap, but with the sample name unchanged, spaces included.
	 */
	private static void populateBarcodeSampleMap() {
		barcodeSampleMap = new HashMap();
		for ( Map <String, Object>userInputJsonMap : runinfoPluginuserInputJsonMaps ) {
			String sampleName =  (String)userInputJsonMap.get("sample");
			String barcodeId =  (String)userInputJsonMap.get("barcodeId");
			barcodeSampleMap.put(barcodeId,sampleName);
		}
	}
	
	/**
	 * Counts, per barcode, the non-empty bam files across the basecaller result directories. PGM
	 * runs search analysis_dir/basecaller_results. Proton runs search one subfolder per
	 * [runplugin][block_dirs] entry, named by its last path component. Barcodes listed in the
	 * top-level datasets file start at 0, so a barcode whose bams are all empty stays at 0 and is
	 * skipped later. Example: non-empty bams in two of three blocks give 2.
	 */
	private static void populateBarcodeBamCounts() throws Exception{
		 // create a list of directories to find out how many block levels are to be searched for.
		String baseCallerDir = (String)runinfoJsonMap.get("analysis_dir") + File.separator + "basecaller_results";
		ArrayList<String> pathsToSearch = new ArrayList<String>();
		if (isAPGMRun) {
			pathsToSearch.add( baseCallerDir );
		}
		else if (isAProtonRun) {
			ArrayList<String> blockDirs = null;
			try {
				blockDirs = (ArrayList) runpluginJsonMap.get("block_dirs");
			} catch  (Exception e){
				logger.info("ERROR unable to determine the block directories from start plugin.json  [runplugin][block_dirs] ... exit(1)...", e);
				throw new Exception("ERROR unable to determine the block directories from start plugin.json  [runplugin][block_dirs] ... exit(1)...");
			}
			if (blockDirs.isEmpty()) {
				logger.info("ERROR Empty list of block directories from start plugin.json  [runplugin][block_dirs] ... exit(1)...");
				throw new Exception("ERROR Empty list of block directories from start plugin.json  [runplugin][block_dirs] ... exit(1)...");
			}
			for (String blockDir : blockDirs) {
				String blockId = (new File(blockDir)).getName();
				pathsToSearch.add( baseCallerDir +  File.separator + blockId );
			}
		}
		else {
			logger.info("populateBarcodeBamCounts()  Error Unable to determine run type");
			throw new Exception("populateBarcodeBamCounts()  Error Unable to determine run type");
		}
		
		// start with 0
		File basecallerJsonFile = new File(baseCallerDir, "datasets_basecaller.json");
		ArrayList<Map <String, Object>> datasetsList = new  ArrayList<Map <String, Object>>();
		// Seeding reads the datasets file in basecaller_dir, while the counting loop below reads
		// each searched path.
		getBaseCallerMap((String)(runinfoJsonMap.get("basecaller_dir")), datasetsList);
		for ( Map <String, Object>dataset : datasetsList) {
			String individualBarcodeId= "";
			try{
				String[] datasetNameFields = ((String)(dataset.get("dataset_name")) ).split("/"); // E.g. key="dataset_0", value="dataset_0/barcode_1"
				individualBarcodeId = datasetNameFields[1].trim();
				if (individualBarcodeId.equalsIgnoreCase("No_barcode_match")) {
					continue;
				}
				barcodeBamCountsMap.put(individualBarcodeId, new Integer(0));
			} catch (Exception e) {
				logger.info("Error extracting barcode information from the datasets_basecaller.json  " +  basecallerJsonFile.getAbsolutePath(), e);
				throw new Exception("Error extracting barcode information from the datasets_basecaller.json  " + basecallerJsonFile.getAbsolutePath()  );
			}
		}
		
		for (String pathToSearch : pathsToSearch){
		 basecallerJsonFile = new File(pathToSearch, "datasets_basecaller.json");
		 datasetsList = new  ArrayList<Map <String, Object>>();
		 getBaseCallerMap(pathToSearch, datasetsList);
		 for ( Map <String, Object>dataset : datasetsList) {
			String individualBarcodeId= "";
			try{
					String[] datasetNameFields = ((String)(dataset.get("dataset_name")) ).split("/"); // E.g. key="dataset_0", value="dataset_0/barcode_1"
				    individualBarcodeId = datasetNameFields[1].trim();
				    if (individualBarcodeId.equalsIgnoreCase("No_barcode_match")) {
		                continue;
		            }
				    
				    String bamFileName = (String)dataset.get("basecaller_bam");
				    //it could be a symbolic link or a regular file
				    File linkBamFile =  new File(pathToSearch, bamFileName);
			        // Links are resolved before measuring. File.length returns 0 for a file that
			        // does not exist, so a dangling link counts as an empty bam.
			        File actualBamFile = linkBamFile.getCanonicalFile();
			        
			        if (actualBamFile.length() == 0) {
			        	continue;
			        }
			        
			        Integer currentValue = (Integer)barcodeBamCountsMap.get(individualBarcodeId);
			        barcodeBamCountsMap.put(individualBarcodeId, (currentValue == null ? 1 : currentValue + 1 ) );
			        
			    } catch (Exception e) {
			        logger.info("Error extracting barcode information from the datasets_basecaller.json  " +  basecallerJsonFile.getAbsolutePath(), e);
			        throw new Exception("Error extracting barcode information from the datasets_basecaller.json  " + basecallerJsonFile.getAbsolutePath()  );
			    }
			}
		} // for each path to search in the basecaller_results folder
	}
	 
	/**
	 * Reads datasets_basecaller.json from baseCallerDir, appends its "datasets" entries to dList
	 * and returns the whole parsed map; dList carries the list so the caller gets both. An
	 * unreadable file exits with status 1, and an empty datasets list logs and ends the process
	 * with status 0. A null result or a missing or wrongly typed list throws.
	 */
	private static Map <String, Object>  getBaseCallerMap (String baseCallerDir, ArrayList<Map <String, Object>> dList)
			                                        throws Exception {
		 File basecallerJsonFile = new File(baseCallerDir, "datasets_basecaller.json");
		 Map <String, Object> datasets_BaseCallerJsonMap = null;
		 try{
			datasets_BaseCallerJsonMap = jsonMapper.readValue(basecallerJsonFile, Map.class);
		 } catch (Exception e) {
			logger.info("Error reading the basecaller datasets  " +  basecallerJsonFile.getAbsolutePath() , e);
			System.exit(1);
		 }
		if (datasets_BaseCallerJsonMap == null) {
			logger.info("Error reading the datasets_basecaller.json from " + basecallerJsonFile.getAbsolutePath());
			throw new Exception("Error reading the datasets_basecaller.json from " + basecallerJsonFile.getAbsolutePath());
		}

		 ArrayList<Map <String, Object>> datasetsList = null; 
		 try {
			 datasetsList = (ArrayList)(datasets_BaseCallerJsonMap.get("datasets") );
				if (datasetsList.isEmpty()){
					logger.info("empty datasets in " + basecallerJsonFile.getAbsolutePath() ) ;
					logger.info("skipping uploads" + basecallerJsonFile.getAbsolutePath() ) ;
					System.exit(0);
				}
		 }catch (Exception e) {
			logger.info("Error extracting the datasets list from " + basecallerJsonFile.getAbsolutePath() , e);
			throw new Exception("Error extracting the datasets list from " + basecallerJsonFile.getAbsolutePath() );
		 }
		 
		 for ( Map <String, Object>dlistEntry :  datasetsList) {
			 dList.add(dlistEntry);
		 }	
		 return datasets_BaseCallerJsonMap;
	}
	 
	/**
	 * Sends the start-of-upload notification through the connection with empty first two
	 * arguments; the body is the timestamp followed by the message text.
	 */
	private static void sendEmail1()  throws Exception {
		WSStubConnections wsconn = WSStubConnections.getInstance();
		//send a email message about marker 1
		String emailBodyOnStartOfUpload = pluginExecTimeStamp +" Upload of files started  ";
		String emailMessage = wsconn.sendAnEmail("", "","IR-Uploader Notification",emailBodyOnStartOfUpload);
		logger.info ("\nemail 1 : " + emailMessage);
	 }

	 /**
	  * Same as sendEmail1, sent after the uploads, with a completion message.
	  */
	 private static void sendEmail2() throws Exception {
		WSStubConnections wsconn = WSStubConnections.getInstance();
		//send a email message  about marker 2
		String emailBodyOnEndOfUpload = pluginExecTimeStamp + " Upload of files completed";
		String emailMessage2 = wsconn.sendAnEmail("", "","IR-Uploader Notification",emailBodyOnEndOfUpload);
		logger.info ( "\nemail 2 : " + emailMessage2);
	 }
	 
	 /**
	  * Prints the server's raw version reply to stdout; used only in the query-only branch of
	  * main, after authentication.
	  */
	 private static void onVersionEvent() throws Exception {
			WSStubConnections wsconn = WSStubConnections.getInstance();
			System.out.println(wsconn.getVersion());
	 }
	 /**
	  * Prints the server's workflow and application-type reply to stdout for the query-only
	  * "workflow" option.
	  */
	 private static void onWorkflowEvent() throws Exception {
			WSStubConnections wsconn = WSStubConnections.getInstance();
			System.out.println(wsconn.getWorkflowListAndApplicationType());
	 }
	 /**
	  * Serializes obj with the shared ObjectMapper through a pretty-printing generator and returns
	  * the text with a trailing newline.
	  */
	 public static String toJSON(Object obj) throws IOException {
			StringWriter sw = new StringWriter();
			JsonGenerator jg = jsonFactory.createJsonGenerator(sw);
			jg.useDefaultPrettyPrinter();
			
			objectMapper.writeValue(jg, obj);
			return sw.toString() + "\n";
		}
}
