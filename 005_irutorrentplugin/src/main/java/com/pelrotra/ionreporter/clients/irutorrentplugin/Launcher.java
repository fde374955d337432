/*
 * Uploads a run's read data (BAM), variant calls (VCF) and metadata property files to an IR server
 * through the grws web-service stubs, then defines the resulting samples there and starts analysis
 * on them. main parses the command line and loads the startplugin JSON sections into static maps.
 * It resolves connection, version and transfer settings from options, the plugin config and a
 * properties file, then checks authentication, the user's permitted IR versions and chip credit.
 * It versions sample names, starts the ChannelManager and dispatches on the -o value to the pre,
 * block, post or default handler. Handlers start FileUploader threads through uploadAFile, which
 * registers them in fileUploaderThreads for the wait methods to join, and record per-sample
 * failures in inValidatedSamplesMap, which later steps skip and summarize reports before the log
 * file itself is uploaded.
 */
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
 * Every member is static, so main must load the JSON maps, settings and samples before any handler
 * or metadata writer reads them; the handlers share results through these fields, chiefly
 * inValidatedSamplesMap and fileUploaderThreads.
 */
public class Launcher {
	/**
	 * Stays null until main creates it right after the workflow/version branch; that branch
	 * reports through System.out and System.err instead.
	 */
	private static Logger logger = null;
	/**
	 * Opened only for a PGM run or the Proton pre runlevel, which truncates status_block.html.
	 * windUpStatusBlock writes forBlockStatus into it and closes it, and the finally block in main
	 * closes it again if it is non-null.
	 */
	private static BufferedWriter blockStatusBW = null;
	/**
	 * Plain text gathered for the block status page; spaces and newlines become &nbsp; and <br>
	 * only when windUpStatusBlock passes it to writeStatusBlockHtmlEntry.
	 */
	private static StringBuffer forBlockStatus = new StringBuffer();
	/**
	 * Used together with m only by toJSON to build pretty-printed JSON.
	 */
	static JsonFactory jf = new JsonFactory();
	static ObjectMapper m = new ObjectMapper();
	static String w = null;
	/**
	 * Connection pieces filled from -p, -a and -x, or from the pluginconfig keys protocol, server
	 * and port; basicConnectionOpen joins them into the grws URL.
	 */
	static String protocol = "";
	/**
	 * Passed to the connection by basicConnectionOpen; comes from -t or the pluginconfig token and
	 * is trimmed before use in the full run.
	 */
	static String authToken = "";
	static String serverAddress = "";
	static String port = "";
	static String runOption = "";
	/**
	 * First line of timestamp.txt in the plugin scratch directory; it names the server-side data
	 * root subfolder, is appended to each set id and prefixes both notification emails.
	 */
	static String pluginExecTimeStamp = "";
	/**
	 * "v" plus the first line of submissionCount.txt, so a file holding 3 yields "v3"; it forms
	 * the path segment after the timestamp in every upload directory.
	 */
	static String pluginSubmissionCount = "";
	/**
	 * Read only by ShutdownThread, which logs a shutdown message when it is true.
	 */
	static boolean bStopAnalysisOnShutdown = false;
	static String torrentPluginConfigJSONFileName = "";
	/**
	 * Uploads currently in flight, keyed by furtherDir + separator + destination file name; a
	 * second upload under the same key replaces the earlier entry, and
	 * waitForAllFileUploadsToComplete empties the map.
	 */
	static HashMap<String, Object> fileUploaderThreads = new HashMap<String, Object>();
	static ObjectMapper jsonMapper = new ObjectMapper();
	
	/**
	 * Loaded from TsToIrChipType.properties; each key is a substring looked for in the TS chip
	 * type, and its value is the IR chip type used for the credit check and the Chip.Type
	 * metadata.
	 */
	static Properties tsToIrChipTypeProperties = new Properties();
	/**
	 * IonReporterUploader.properties from the plugin directory; supplies per-instrument stream
	 * counts and segment sizes, plus optional retry counts.
	 */
	static Properties iruProperties = new Properties();
	
	/**
	 * Barcode id to sample name with spaces replaced by underscores; this refined name is the
	 * upload folder and the key used in inValidatedSamplesMap.
	 */
	static Map<String, String> barcodeSampleRefinedMap = new HashMap<String, String>();
	/**
	 * Barcode id to the sample name as given, with spaces kept and the version suffix included;
	 * used only for Sample.Name in read-set metadata.
	 */
	static Map<String, String> barcodeSampleMap = new HashMap<String, String>();
	/**
	 * Refined sample name to failure reason; repeated failures are joined as "old && new", and a
	 * sample present here is skipped by the later upload, import and analysis steps that check it.
	 */
	static Map<String, String> inValidatedSamplesMap = new HashMap<String, String>();
	
	/**
	 * runinfo section of the startplugin JSON: directories, barcodeId, chipType, project and
	 * library names.
	 */
	static Map<String, Object> runinfoJsonMap = new HashMap<String, Object>();
	/**
	 * runinfo.plugin: name, results_dir (the scratch directory) and the userInput list.
	 */
	static Map<String, Object> runinfoPluginJsonMap = new HashMap<String, Object>();
	/**
	 * One map per sample/barcode row from the plugin's userInput; main renames each sample with a
	 * version suffix and extends each setid before any handler runs.
	 */
	static ArrayList<Map<String, Object>> runinfoPluginuserInputJsonMaps = new ArrayList<Map<String, Object>>();
	/**
	 * runplugin section: run_type, runlevel, blockId, numBlocks and runMode.
	 */
	static Map<String, Object> runpluginJsonMap = new HashMap<String, Object>();
	static Map<String, Object> planJsonMap = new HashMap<String, Object>();
	static Map<String, Object> pluginconfigJsonMap = new HashMap<String, Object>();
	static Map<String, Object> expMetaJsonMap = new HashMap<String, Object>();
	
	/**
	 * Defaults that the run overwrites: pluginName from runinfo.plugin.name, the IR version fields
	 * from -v or pluginconfig, and TSReportVersion from version.txt.
	 */
	static String pluginName = "IonReporterUploader_V1_2";
	static String pluginVersion = "3.2.0 r48203";
	static String TSVersion = "3.2.1-1";
	static String TSReportVersion = "3.2.1-1";
	static Properties TSReportVersionsProperties = null;
	/**
	 * Three forms of the IR version: IRVersion as given; IRVersionFormattedForApi as a bare number
	 * such as "12", sent to the server and checked against the permitted list as "IR12"; and the
	 * display form.
	 */
	static String IRVersion = "12";
	static String IRVersionFormattedForDisplay = "IR 1.2";
	static String IRVersionFormattedForApi = "12";
	/**
	 * Appended to "/grws" in the server URL, giving the path "/grws_1_2/".
	 */
	static String GRWSVersion = "_1_2";
	static String sampleUploadPath = "";
	
	/**
	 * Set by resolvePgmOrProtonRun; isAProtonRun is set for run_type composite and isAPGMRun for
	 * wholeChip, and neither flag is set for any other value.
	 */
	static String runType = "";
	static String runLevel = "";
	static boolean isAPGMRun = false;
	static boolean isAProtonRun = false;
	
	// Transfer Protocol, File Upload
	static int fileSegmentSize = 134217728;
	/**
	 * Defaults; main replaces numParallelStreams and fileSegmentSize from the pgm.* or proton.*
	 * properties before the ChannelManager is configured with them.
	 */
	static int numParallelStreams = 5;
	static int filesOpenCountMax = 5;

	/**
	 * Each retry count is replaced when its key in IonReporterUploader.properties is present and
	 * non-empty. The segment count goes to the ChannelManager, the file count to each FileUploader
	 * and the control count to WSStubConnections.
	 */
	static int segmentUploadRetryCount = 3;
	static int fileUploadRetryCount = 3;
	private static int ctrlSignalsRetryCount = 3;
	
	/**
	 * The serial number is the first line of serial.txt, tsChipId comes from expmeta.chipBarcode
	 * or a random "Unknown_" id, and irChipType is mapped from runinfo.chipType by getIrChipType.
	 */
	static String instrument_serial_number = "";
	private static String tsChipId = "";
	static String tsChipType = "";
	static String irChipType = "";
	/**
	 * Both come from runplugin; a non-empty blockId prefixes uploaded BAM names and names the log
	 * upload folder.
	 */
	static String blockId = "";
	static String numBlocksString = "";
	
	/**
	 * Set from pluginconfig "upload". "both" sets both flags and is also the default when the key
	 * is missing; "bam_only" or "vcf_only" sets one; any other value clears both.
	 */
	static boolean uploadBam = true;
	static boolean uploadVcf = true;
	/**
	 * analysisDir holds version.txt and report.pdf, resultsDir holds log.txt, and
	 * commonScratchWriteDir is the plugin's own results directory for state files shared between
	 * runlevels.
	 */
	static String analysisDir = "";
	static String commonScratchWriteDir = "";
	static String resultsDir = "";
	static String dir = "/";
	/**
	 * Created in main with the plugin name, scratch directory, runlevel and block id; records the
	 * Running and Completed states and the invalid samples for the consolidated status page.
	 */
	private static StatusReporter statusReporter = null;
	
	/**
	 * Registered as a JVM shutdown hook once samples are versioned; it only logs, so it stops
	 * neither the uploads nor the ChannelManager.
	 */
	static class ShutdownThread extends Thread {
	    public void run() {
	    	try{
				if ( bStopAnalysisOnShutdown == true ) {
					logger.info("Received SIGINT. Shutting down .... ");
				}
	    	}
			catch(Exception e){
				logger.info("Launcher.shutdownThread couldnt shut down properly due to interruption "+ e.getMessage());
			}
	    }
	}
	
	/**
	 * Starts one FileUploader thread for sourceFileToUpload and returns its key without waiting.
	 * The thread takes the current static segment size, retry count, open-file limit and API
	 * version. Callers must later pass the key to waitForAFileUploadToComplete, or call
	 * waitForAllFileUploadsToComplete, to learn the result.
	 */
	public static String uploadAFile(String furtherDir, String dstFileName, String sourceFileToUpload) throws IOException{
		FileUploader fup = new FileUploader();
    	fup.setFurtherDir(furtherDir);
    	fup.setSegmentSize(fileSegmentSize);
    	fup.setDestinationFileName(dstFileName);
    	fup.setSourceFile(sourceFileToUpload);
    	fup.setResultsDir((String)runinfoJsonMap.get("results_dir"));
    	fup.setFilesOpenCountMax(filesOpenCountMax);
    	fup.setIRVersionFormattedForApi( IRVersionFormattedForApi);
		fup.setFileRetryCount(fileUploadRetryCount);
    	fup.start();		
    	// Key example: furtherDir "S_1_v2" and dstFileName "x.bam" give "S_1_v2/x.bam" with a Unix
    	// separator; an empty furtherDir gives "/x.bam".
    	String key = furtherDir + File.separator + dstFileName;
    	fileUploaderThreads.put(key, fup);
    	return key;
	}
	
	/**
	 * Joins every registered upload one at a time, in map iteration order, and returns each key's
	 * getFileStatus map. An interrupt during the pause ends the loop early, but the map is still
	 * cleared, so uploads not yet joined are no longer tracked.
	 */
	public static HashMap<String,HashMap<String,Object>> waitForAllFileUploadsToComplete(){
    	HashMap<String,HashMap<String,Object>> returnHash = new HashMap<String,HashMap<String,Object>>(); 
    	for(String k:fileUploaderThreads.keySet()){
	    	FileUploader fupThread = (FileUploader)fileUploaderThreads.get(k);
	    	fupThread.waitForThisToDie();
	    	returnHash.put(k, fupThread.getFileStatus() );
	    	// One-second pause after each join before moving to the next upload.
	    	try{Thread.sleep(1000);}
	    	catch(InterruptedException e){
	    		logger.info("Launcher.main() interrupted while waiting for all file uploads to finish. Currently waiting on  "+ fupThread.getSourceFile());
	    		break;
	    	}
	    }
    	fileUploaderThreads.clear();    	
    	return returnHash;
	}
	
	/**
	 * Joins only the upload registered under key and returns a one-entry map of its status, or an
	 * empty map for an unknown key. The entry stays in fileUploaderThreads, so a later
	 * waitForAllFileUploadsToComplete joins it again and includes it.
	 */
	public static HashMap<String,HashMap<String,Object>> waitForAFileUploadToComplete(String key){
    	HashMap<String,HashMap<String,Object>> returnHash = new HashMap<String,HashMap<String,Object>>();     	
    	if(fileUploaderThreads.containsKey(key)){
	    	FileUploader fupThread = (FileUploader)fileUploaderThreads.get(key);
	    	fupThread.waitForThisToDie();
	    	returnHash.put(key,fupThread.getFileStatus() );
    	}
    	return returnHash;
	}
	
	/**
	 * Appends "key=value" only when map.get(keyInMap) is non-null and its string form is
	 * non-empty. For example, planJsonMap promo "p1" adds "Promo=p1", while a missing promo adds
	 * nothing.
	 */
	private static void writeMetaDataKey(StringBuffer bf,String key, String keyInMap, Map<String, Object> map) throws IOException{
		if( (map.get(keyInMap) != null) && (!map.get(keyInMap).toString().isEmpty()) )
			bf.append(key + "=" + map.get(keyInMap) + "\n");
	}
	
	/**
	 * Same rule for a direct value: a null or empty value is left out of the properties text.
	 */
	private static void writeMetaDataKey(StringBuffer bf,String key, String value) throws IOException{
		if( (value != null) && (!value.isEmpty()) )
			bf.append(key + "=" + value + "\n");
	}
	
	/**
	 * Builds the text of a read-set r.*.metadata.properties file. Sample.Name is appended
	 * unconditionally, while every other key is left out when its value is empty. The TSVersion
	 * and IRVersion parameters hide the static fields of the same names; callers pass "3.0" and
	 * the display version without its "IR " prefix.
	 */
	private static StringBuffer writeReadSetMetadataProp(String dstFilePath, String serialNo, String report, String barcodeId,
			 String sampleName, String TSVersion, String IRVersion) throws IOException {
		StringBuffer sb = new StringBuffer();
		sb.append("Sample.Name=" + sampleName + "\n");
		writeMetaDataKey(sb,"File.Path", dstFilePath);
		writeMetaDataKey(sb,"Chip.ID", tsChipId );
		writeMetaDataKey(sb,"Chip.Type", irChipType );
		writeMetaDataKey(sb,"Device.ID", serialNo );
		// runplugin.runMode null or "single" (any case) gives FRAGMENT; any other value gives PE.
		String runMode = (String)runpluginJsonMap.get("runMode");
		if(runMode==null || runMode.equalsIgnoreCase("single"))
			writeMetaDataKey(sb,"Sequencing.Run.Type", "FRAGMENT");
		else
			writeMetaDataKey(sb,"Sequencing.Run.Type", "PE" );
		writeMetaDataKey(sb,"Library.Preparation.Method", "librarykitname", planJsonMap );
		writeMetaDataKey(sb,"Instrument.QC.File.Path", report);
		writeMetaDataKey(sb,"Barcode", barcodeId);
		writeMetaDataKey(sb,"Promo", "promo", planJsonMap);
		// Format follows the path's suffix: an .sff path writes sff, a .bam path writes bam, and
		// any other path writes no Format key. doUploadBamFiles passes the .sff form when the API
		// version is "12".
		if( dstFilePath.endsWith("sff") )
			writeMetaDataKey(sb,"Format", "sff");
		else if( dstFilePath.endsWith("bam") )
			writeMetaDataKey(sb,"Format", "bam");
		writeMetaDataKey(sb,"Project.Name", "project", runinfoJsonMap );
		writeMetaDataKey(sb,"Library.Name", "libraryName", runinfoJsonMap );
		writeMetaDataKey(sb,"Run.Date", "date", planJsonMap );
		// run_type "wholechip" (any case) gives Instrument.Model PGM and bulkUpload false; every
		// other run type gives PROTON and true. resolvePgmOrProtonRun has already required
		// run_type to be present.
		String run_type = (String) runpluginJsonMap.get("run_type");
		if( run_type.equalsIgnoreCase("wholechip") )
			writeMetaDataKey(sb,"Instrument.Model", "PGM");
		else
			writeMetaDataKey(sb,"Instrument.Model", "PROTON");
		if( run_type.equalsIgnoreCase("wholechip") )
			writeMetaDataKey(sb,"bulkUpload", "false");
		else
			writeMetaDataKey(sb,"bulkUpload", "true");

		// Block count and current block; Data.Current.Block is omitted when blockId is empty.
		writeMetaDataKey(sb,"Data.Total.Block", numBlocksString);
		writeMetaDataKey(sb,"Data.Current.Block", blockId);
		writeMetaDataKey(sb,"IR.Uploader.Version", "version", runinfoPluginJsonMap);
		writeMetaDataKey(sb,"Torrent.Suite.Version", TSVersion );
		writeMetaDataKey(sb,"Ion.Reporter.Version", IRVersion );
		
		return sb;
	}
	
	/**
	 * Runs the whole upload: option parsing, startplugin JSON loading, sample versioning, server
	 * checks, channel start-up, the runlevel handler, the summary and the log upload. Most
	 * configuration faults call System.exit(1) directly. Exceptions that escape reach the outer
	 * catch and set exit code 1, and the finally block shuts the ChannelManager down and closes
	 * the block status writer before the final exit.
	 */
	public static void main(String[] args) {
		int exitCode = 0;
		// Starts as the text "null"; basicOptionChecks replaces it only when -t is given, and the
		// full run later requires -t or a non-empty pluginconfig token.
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
			// BasicParser rejects options not declared above with a ParseException, which goes to
			// the outer catch.
			CommandLine cl = parser.parse(opt, args);
			// -h prints usage and exits with status 1 before any other option is read.
			if (cl.hasOption("h")) {
				System.out.println("[-j plugin starter config file] [-p protocol] [-a serverURL] [-x port] [-t auth token] [-l log file] [-v version] [-o run option] ");
				System.exit(1);
			}
			// Copies the connection options into the static fields so the workflow/version path
			// below can connect without the startplugin JSON.
			basicOptionChecks(cl);
			// Short path: connect, check authentication, print the workflow list or the version
			// JSON to stdout, then exit 0; failures are rethrown out of this branch.
			if ( runOption.equals("workflow") || runOption.equals("version")){
				try{
					WSStubConnections wsconn = WSStubConnections.getInstance();
					if( basicConnectionOpen() != 0){
						System.out.println("ERROR  : IonReporterUploader unable to open connection to IR.");
						throw new Exception("ERROR  : IonReporterUploader unable to open connection to IR.");
					}
					String s = wsconn.authCheck();
					// Any authCheck reply that does not start with "SUCCESS" counts as failure.
					if( !s.startsWith("SUCCESS") ){
						System.err.println("ERROR  : IonReporterUploader IR authentication failed.");
						throw new Exception("ERROR  : IonReporterUploader IR authentication failed.");
					}
					if( runOption.equals("workflow") )
						onWorkflowEvent();
					if( runOption.equals("version") )
						onVersionEvent();
				}
				catch(Exception e){
					System.err.println("ERROR in IR connection / authentication "+e.getMessage());
					throw new Exception("ERROR in IR connection / authentication ", e );
				}
				System.exit(0);
			}
			// From here on, the full upload run logs through log4j.
			logger = Logger.getLogger(Launcher.class );
			// the value following -t is the auth token and is not written to the log
			boolean maskNextArg = false;
			// For args "-t X -o pre" the log shows "-t", "****", "-o", "pre": the flag set by each
			// argument decides how the next one is printed.
			for(String s:args){
				logger.info("arg : "+(maskNextArg ? "****" : s));
				maskNextArg = "-t".equals(s);
			}
			// With RUNINFO__PLUGIN_DIR unset, the parent is null and java.io.File resolves the
			// name against the working directory.
			File iruPropertiesFile = new File(System.getenv("RUNINFO__PLUGIN_DIR"), "IonReporterUploader.properties");
			if( ! iruPropertiesFile.exists() ){
				System.err.println("ERROR unable to find the IonReporterUploader Properties file " + iruPropertiesFile.getAbsolutePath()  );
				System.exit(1);
			}
			iruProperties.load(new FileInputStream( iruPropertiesFile ));

			File logFile = null;
			// The log file defaults to IonReporterPlugin.log in the working directory and is
			// created here, with its parent directories, only if missing.
			if (cl.hasOption("l"))
				logFile = new File(cl.getOptionValue("l"));
			else
				logFile = new File(".", "IonReporterPlugin.log");
			if (!logFile.exists()) {
				logFile.getAbsoluteFile().getParentFile().mkdirs();
				logFile.createNewFile();
			}
			
			logger.info("Ion Reporter Analysis Launcher Client Started...");
			if (!cl.hasOption("j")) {				
				logger.info("Torrent Plugin RunTime Configuration JSON File  (-j) must be specified.");
				System.exit(1);
				return;
			}
			
			// First line of the block status text; only the TS version checks below add more lines
			// before windUpStatusBlock writes it out.
			forBlockStatus.append("Upload to Ion Reporter is in progress. Please click <a href=status.html>here</a> for the upload status.\n");

			torrentPluginConfigJSONFileName = cl.getOptionValue("j");
			File pluginConfigFile = new File(torrentPluginConfigJSONFileName);
			Map<String, Object> startPluginJsonMap = null;
			try{
				 // Any failure to read or parse the -j file exits with status 1.
				 startPluginJsonMap = jsonMapper.readValue(pluginConfigFile, Map.class);
			}
			catch(Exception e){
				logger.info("could not read startplugin.json " + torrentPluginConfigJSONFileName   );
				System.exit(1);
			}
			try{
				// The cast fails, and the run exits, only when pluginconfig is present but is not
				// a JSON object. When it is absent the map becomes null, which the token, port,
				// protocol and server lookups below allow for. The plan and expmeta casts that
				// follow apply the same rule.
				pluginconfigJsonMap = (Map<String, Object>) startPluginJsonMap.get("pluginconfig");
			}
			catch( Exception planNotProperHash){
				logger.info("could not read startplugin.json [pluginconfig]   " + torrentPluginConfigJSONFileName   );
				System.exit(1);
			}
			
			try{
				planJsonMap = (Map<String, Object>) startPluginJsonMap.get("plan");
			}
			catch( Exception planNotProperHash){
				logger.info("could not read startplugin.json [plan]   " + torrentPluginConfigJSONFileName   );
				System.exit(1);
			}
			
			try{
				expMetaJsonMap = (Map<String, Object>) startPluginJsonMap.get("expmeta");
			}
			catch( Exception planNotProperHash){
				logger.info("could not read startplugin.json [expmeta]   " + torrentPluginConfigJSONFileName   );
				System.exit(1);
			}
			
			try{
				// A missing chipBarcode only warns; the fallback below supplies an id.
				tsChipId = (String)expMetaJsonMap.get("chipBarcode"); 
			}
			catch( Exception x ){
				logger.info("WARNING  :  could not read startplugin.json [expmeta] [chipBarcode]   " + torrentPluginConfigJSONFileName   );
			}
			// Each run without a barcode gets its own id, "Unknown_" followed by a random UUID,
			// which is written as Chip.ID in read-set metadata.
			if( tsChipId == null || tsChipId.isEmpty()){
				tsChipId = "Unknown_"+UUID.randomUUID().toString();
				logger.info("WARNING  :  unable to extract the chip barcode id from the plan. " );
				logger.info("            Assuming a random generated id of "+tsChipId );
			}
			
			try{
				runinfoJsonMap = (Map<String, Object>) startPluginJsonMap.get("runinfo");
			}
			catch( Exception e ){
				logger.info("could not read startplugin.json [runinfo]   " + torrentPluginConfigJSONFileName   );
				System.exit(1);
			}
			// analysis_dir and results_dir are required: a missing key throws on toString and ends
			// in the outer catch with exit status 1.
			analysisDir =  runinfoJsonMap.get("analysis_dir").toString();
			logger.info("plugin directory is " + runinfoJsonMap.get("plugin_dir"));
			resultsDir = runinfoJsonMap.get("results_dir").toString();
			
			try{
				runinfoPluginJsonMap = (Map<String, Object>) runinfoJsonMap.get("plugin");
			}
			catch( Exception e ){
				logger.info("could not read startplugin.json [runinfo][plugin]   " + torrentPluginConfigJSONFileName   );
				System.exit(1);
			}
			pluginName = runinfoPluginJsonMap.get("name").toString();
			// The plugin's own results directory; it holds timestamp.txt, submissionCount.txt,
			// serial.txt, status_block.html and sampleVersionCounts.properties, which the
			// runlevels of a Proton run share.
			commonScratchWriteDir = (String) runinfoPluginJsonMap.get("results_dir");			
			
			
			try{
				// userInput must be a non-empty list whose first map is non-empty; a missing list
				// throws on isEmpty and exits through the catch below.
				runinfoPluginuserInputJsonMaps = (ArrayList<Map<String, Object>>)runinfoPluginJsonMap.get("userInput");
				if( runinfoPluginuserInputJsonMaps.isEmpty() ){
					logger.info("could not read startplugin.json [runinfo][plugin][userInput]   ... empty list  ...  " + torrentPluginConfigJSONFileName  );
					System.exit(1);
				}
				Map<String, Object> runinfoPluginuserInputJsonMap = runinfoPluginuserInputJsonMaps.get(0);
				if( runinfoPluginuserInputJsonMap.isEmpty() ){
					logger.info("could not read startplugin.json [runinfo][plugin][userInput][0]   ... empty dictionary  ...  " + torrentPluginConfigJSONFileName  );
					System.exit(1);
				}
			}
			catch( Exception e ){
				logger.info("could not read startplugin.json [runinfo][plugin][userInput]   " + torrentPluginConfigJSONFileName   );
				System.exit(1);
			}
			
			
			try{
				runpluginJsonMap = (Map<String, Object>) startPluginJsonMap.get("runplugin");
			}
			catch( Exception e){
				logger.info("could not read startplugin.json [runplugin]   " + torrentPluginConfigJSONFileName   );
				System.exit(1);
			}
			
			// Must run before the runLevel and isAProtonRun tests that follow.
			resolvePgmOrProtonRun();
			blockId = (String)runpluginJsonMap.get("blockId");
			// numBlocks is required; a missing value throws and ends the run with status 1.
			numBlocksString = runpluginJsonMap.get("numBlocks").toString();
			// status_block.html is created afresh only for a PGM run or the Proton pre runlevel;
			// summarize later appends to it for PGM and for Proton post.
			if( (isAProtonRun && runLevel.equalsIgnoreCase("pre")) || isAPGMRun )
				blockStatusBW = new BufferedWriter( new FileWriter( new File(commonScratchWriteDir, "status_block.html") ) );
			statusReporter = new StatusReporter(pluginName, commonScratchWriteDir, runLevel, blockId);
			
			// Previous reporter state is wiped only at the start of a run (PGM, or Proton pre), so
			// the Proton block and post runlevels build on what pre left behind.
			if( (isAProtonRun && runLevel.equalsIgnoreCase("pre")) || isAPGMRun )
				statusReporter.cleanUp(); // at the start of the run, wipe out the previous state
			
			// Proton pre and post clear the consolidated progress text; block runlevels leave it
			// as it is.
			if( (isAProtonRun && runLevel.equalsIgnoreCase("pre")) || (isAProtonRun && runLevel.equalsIgnoreCase("post")) )
				statusReporter.setProgress(""); // clear the consolidated progress status
			
			statusReporter.putRunLevelStatus("Running", "false", "", null);
			statusReporter.newWriteHtml();  // write / clear out the consolidated status page
			HashSet<String> consolidatedInvalidSamplesSet = null;
			// Samples that an earlier runlevel marked invalid are copied in with a fixed reason,
			// so the post handler and summarize treat them as failed too.
			if("post".equals(runLevel)){
				consolidatedInvalidSamplesSet = statusReporter.getAllInvalidSamplesList();
				for( String k: consolidatedInvalidSamplesSet )
					inValidatedSamplesMap.put(k, "another runlevel reports failure")	;			
			}
						
			// Progress reports are kept under runinfo results_dir, sized by filesOpenCountMax.
			ClientUtils.setProgressHashDir( (String)runinfoJsonMap.get("results_dir") );
			ClientUtils.initProgressHash(filesOpenCountMax);			
		
			
			// **************************************** barcode sanity check logic begins
			String plannedBarcodeKit = (String) planJsonMap.get("barcodeId");
			// Both kits are normalized so that null and "none" become "", then compared ignoring
			// case. Plan "none" and a missing runinfo kit match, while plan "kitA" against runinfo
			// "" stops the run.
			if( plannedBarcodeKit == null ) 
				plannedBarcodeKit = "";
			if( plannedBarcodeKit.equals("none") )
				plannedBarcodeKit = "";
			
			String experimentBarcodeKit = (String) runinfoJsonMap.get("barcodeId");
			if( experimentBarcodeKit == null ) 
				experimentBarcodeKit = "";
			if( experimentBarcodeKit.equals("none") )
				experimentBarcodeKit = "";
			
			if( ! plannedBarcodeKit.equalsIgnoreCase(experimentBarcodeKit) ){
				logger.info("ERROR.  Inconsistency in the planned barcode kit and the experiment barcode kit." +
						"  Planned barcode kit = \"" +plannedBarcodeKit + "\"   "+
			            "Expermient barcode kit = \"" +experimentBarcodeKit +"\""  );
				logger.info("Could not continue ...exit(1).."  );
				System.exit(1);			
			}
			// end ************************************* barcode sanity check logic ends		

			if( cl.hasOption("t") ){
				// Each connection setting follows the same precedence: the command-line option
				// first, then a non-empty pluginconfig value, otherwise exit 1.
				authToken = cl.getOptionValue("t");
				logger.info("auth token is from -t option ");
			}
			else if( ( pluginconfigJsonMap != null ) &&
					 ( pluginconfigJsonMap.get("token") != null ) &&
					 ( ! pluginconfigJsonMap.get("token").toString().equals("") ) ){
				authToken = pluginconfigJsonMap.get("token").toString();
				logger.info("auth token is from the plugin configuration ");
			}
			else{
				logger.info("Unable to determine the Ion Reporter authentication token");
				System.exit(1);
			}
			// Only surrounding whitespace is trimmed from the token; the port, protocol and server
			// below also lose their inner spaces.
			authToken = authToken.trim();
			
			if( cl.hasOption("x") ){
				port = cl.getOptionValue("x");
				logger.info("grws port is from -x option "	);
			}
			else if(( pluginconfigJsonMap != null ) &&
					( pluginconfigJsonMap.get("port") != null ) &&
					( ! pluginconfigJsonMap.get("port").toString().equals("") ) ){
				port = pluginconfigJsonMap.get("port").toString();
				logger.info("grws port is from the plugin configuration" );
			}
			else{
				logger.info("Unable to determine the grws port");
				System.exit(1);
			}
			port = port.trim();
			// For example, " 44 3 " becomes "443".
			port = port.replace(" ", "");
			logger.info("grws port is "+ port );	

			if( cl.hasOption("p") ){
				protocol = cl.getOptionValue("p");
				logger.info("grws protocol is from -p option ");
			}
			else if(( pluginconfigJsonMap != null ) &&
					( pluginconfigJsonMap.get("protocol") != null ) &&
					( ! pluginconfigJsonMap.get("protocol").toString().equals("") ) ){
				protocol = pluginconfigJsonMap.get("protocol").toString();
				logger.info("grws protocol is from the plugin configuration" );
			}
			else{
				logger.info("Unable to determine the grws protocol");
				System.exit(1);
			}
			protocol = protocol.trim(); 
			protocol = protocol.replace(" ", "");
			logger.info("grws protocol is "+ protocol );


			if( cl.hasOption("a") ){
				serverAddress = cl.getOptionValue("a");
				logger.info("grws server address is from -a option ");
			}
			else if(( pluginconfigJsonMap != null ) &&
					 ( pluginconfigJsonMap.get("server") != null ) &&
					 ( ! pluginconfigJsonMap.get("server").toString().equals("") ) ){
				serverAddress = pluginconfigJsonMap.get("server").toString();
				logger.info("grws server address is from the plugin configuration" );
			}
			else{
				logger.info("Unable to determine the grws server address");
				System.exit(1);
			}
			serverAddress = serverAddress.trim();
			serverAddress = serverAddress.replace(" ", "");
			logger.info("grws server address is "+ serverAddress );			

			if( cl.hasOption("v") ){
				IRVersion = cl.getOptionValue("v");
				logger.info("IR Version that grws needs to talk to, is from -v option ");
			}
			else if ((pluginconfigJsonMap != null)
					&& (pluginconfigJsonMap.get("version") != null)
					&& (!pluginconfigJsonMap.get("version").toString()
							.equals(""))) {
				IRVersion = pluginconfigJsonMap.get("version").toString();
				logger.info("IR Version that grws needs to talk to, is from the plugin configuration " );
			} 
			else {
				logger.info("Unable to determine the IR Version that grws needs to talk to.");
				System.exit(1);
			}
			IRVersion = IRVersion.trim();
			// ClientUtils returns "" for a version it does not recognize; that case falls back to
			// IR 1.2 with API form "12".
			IRVersionFormattedForApi = ClientUtils.getIRVersionFormattedForApi(IRVersion);
			if( IRVersionFormattedForApi.equals("") ){
				logger.info( "WARNING   : IR Version \""+IRVersion+"\"is not recognized. Assuming IRVersion of IR12");
				IRVersion = "IR 1.2";
				IRVersionFormattedForApi = "12";
			}
			IRVersionFormattedForDisplay = ClientUtils.getIRVersionFormattedForDisplay(IRVersionFormattedForApi);
			
			
			
			
			// version.txt in the analysis directory must be readable; its Torrent_Suite property
			// is the TS version of the report.
			File TSReportVersionsFile = new File(analysisDir,"version.txt" );
			try{
				TSReportVersionsProperties = new Properties();
			    TSReportVersionsProperties.load(new FileInputStream( TSReportVersionsFile ));
			    TSReportVersion = TSReportVersionsProperties.getProperty("Torrent_Suite");
			}
			catch( Exception e ){
				logger.info("ERROR  :  could not read the TS analysis report version file "  + TSReportVersionsFile.getAbsolutePath() + "  ...exit(1)...");
				System.exit(1);
			}
			logger.info( "TS Analysis Report Version is " + TSReportVersion );
			// Only the first three characters are parsed, so "3.2.1-1" gives 3.2. Below 3.0 is
			// fatal. From 3.0 up to, but not including, 3.4, any API version other than "12" is
			// switched to "12"; 3.4 and above keep the user's choice. A missing Torrent_Suite
			// property throws here and ends in the outer catch.
			double TSReportVersionNumber = Double.parseDouble(TSReportVersion.substring(0,3));
			if( TSReportVersionNumber < 3.0 ){
				logger.info("WARNING  :  TS Analysis Report was found to be done using a TS version of \""+TSReportVersion +"\"" );
				logger.info("            There is no compatible Ion Reporter or IonReporterUploader for this version of the TS Analysis report" );
				logger.info("                       ...exit(1)..." );
				forBlockStatus.append("\nTS Analysis Report was found to be done using a TS version of \"" +TSReportVersion+"\"" +"\n") ;
				forBlockStatus.append("FATAL   There is no compatible Ion Reporter or IonReporterUploader for this version of the TS Analysis report\n\n");
				// Flushes the explanation to the status page before exiting.
				windUpStatusBlock();
				System.exit(1);
			}
			else if( TSReportVersionNumber < 3.4 ){
				if( ! IRVersionFormattedForApi.equals("12") ){
					logger.info("WARNING  :  TS Analysis Report was found to be done using a TS version of \""+TSReportVersion +"\"" );
					logger.info("            User's choice of IR version \"" +IRVersionFormattedForDisplay+"\" could not be used for upload / analysis, for this version of the TS report" );
					logger.info("            due to bam file format compatibility differences" );
					logger.info("            Switching to IR Version   IR 1.2 " );
					forBlockStatus.append("\nTS Analysis Report was found to be done using a TS version of \"" + TSReportVersion +"\"" + "\n");
					forBlockStatus.append("            Your choice of IR version \"" +IRVersionFormattedForDisplay+ "\" could not be used for upload / analysis, for this version of the TS report," + "\n");
					forBlockStatus.append("ue to bam file format compatibility differences.\n");
					forBlockStatus.append("Switching to IR Version   IR 1.2 " + "\n\n");
					IRVersion = "IR 1.2"; 
					IRVersionFormattedForApi = "12"; 
					IRVersionFormattedForDisplay = ClientUtils.getIRVersionFormattedForDisplay( IRVersionFormattedForApi );
				}
			}
			logger.info("IR Version to talk to, is "+ IRVersionFormattedForDisplay + "  (" + IRVersionFormattedForApi+")" );

			
			
			// The default "both" stays when pluginconfig has no upload key, because the exception
			// is ignored.
			String uploadWhat = "both";
			try{
				uploadWhat = (pluginconfigJsonMap.get("upload").toString()).trim();
			}
			catch(Exception e){}
			// The match ignores case: "BAM_ONLY" gives uploadBam true and uploadVcf false, and
			// "none" sets both false.
			if (uploadWhat.equalsIgnoreCase("bam_only") || uploadWhat.equalsIgnoreCase("both"))
				uploadBam = true;
			else
				uploadBam = false;
			if (uploadWhat.equalsIgnoreCase("vcf_only") || uploadWhat.equalsIgnoreCase("both"))
				uploadVcf = true;
			else
				uploadVcf = false;
			
			// A missing or unreadable timestamp.txt is rethrown and ends the run with status 1; an
			// empty file throws on trim with the same result.
			File timestamp = new File(commonScratchWriteDir, "timestamp.txt");
			try {
				BufferedReader timeStampBR = new BufferedReader(new FileReader(timestamp));
				String time = timeStampBR.readLine();
				pluginExecTimeStamp = time.trim();
			} catch (IOException ioc) {
				logger.info("          ERROR : unable to extract timestamp information from " + timestamp.getAbsolutePath()   );
				throw new Exception("Unable to extract timestamp information from " + timestamp.getAbsolutePath() , ioc );
			}
			logger.info("timestamp = " + pluginExecTimeStamp);
			
			// submissionCount.txt follows the same rules as timestamp.txt.
			File submissionCountFile = new File(commonScratchWriteDir, "submissionCount.txt");
			try {
				BufferedReader submissionCountBR = new BufferedReader(new FileReader(submissionCountFile));
				String count = submissionCountBR.readLine();
				pluginSubmissionCount = "v" + count.trim();
			} catch (IOException ioc) {
				logger.info("          ERROR : unable to extract Uploader submission count information from " + submissionCountFile.getAbsolutePath()   );
				throw new Exception("Unable to extract Uploader submission count information from " + submissionCountFile.getAbsolutePath() , ioc );
			}
			logger.info("Uploader submission is = " + pluginSubmissionCount);

			// serial.txt must exist; its first line, trimmed, becomes Device.ID in read-set
			// metadata.
			File serialNoFile = new File(commonScratchWriteDir, "serial.txt");
			BufferedReader serialNoBR = new BufferedReader(new FileReader(serialNoFile));
			instrument_serial_number = serialNoBR.readLine().trim();
			serialNoBR.close();
			
			File TsToIrChipTypeFile = new File(System.getenv("RUNINFO__PLUGIN_DIR"), "TsToIrChipType.properties");
			tsToIrChipTypeProperties = new Properties();
			tsToIrChipTypeProperties.load(new FileInputStream(TsToIrChipTypeFile));			
			
			String s = null;
			// Stream count and segment size come from the pgm.* keys for a PGM run and the
			// proton.* keys for a Proton run. An empty value exits 1; a missing key throws on
			// isEmpty or toUpperCase and ends in the outer catch.
			if( isAPGMRun ){
				s = iruProperties.getProperty("pgm.numParallelStreams");
				if( s.isEmpty() ){
					logger.info("ERROR unable to determine \"pgm.numParallelStreams\" from the properties file  " + iruPropertiesFile.getAbsolutePath() + "... exit(1)..."   );
					System.exit(1);
				}
				numParallelStreams = Integer.parseInt( s );
				
				s = iruProperties.getProperty("pgm.fileSegmentSize").toUpperCase();	
				if( s.isEmpty() ){
					logger.info("ERROR unable to determine \"pgm.fileSementSize\" from the properties file  " + iruPropertiesFile.getAbsolutePath() + "... exit(1)..."   );
					System.exit(1);
				}
			}
			else if( isAProtonRun ){
				s = iruProperties.getProperty("proton.numParallelStreams");
				if( s.isEmpty() ){
					logger.info("ERROR unable to determine \"proton.numParallelStreams\" from the properties file  " + iruPropertiesFile.getAbsolutePath() + "... exit(1)..."   );
					System.exit(1);
				}
				numParallelStreams = Integer.parseInt( s );
				
				s = iruProperties.getProperty("proton.fileSegmentSize").toUpperCase();
				if( s.isEmpty() ){
					logger.info("ERROR unable to determine \"proton.fileSementSize\" from the properties file  " + iruPropertiesFile.getAbsolutePath() + "... exit(1)..."   );
					System.exit(1);
				}
			}
			
			// The segment size accepts a KB, MB or GB suffix on the upper-cased value. "64 MB"
			// gives mult 1048576, strips to "64" and yields 67108864 bytes. A value with no
			// suffix, such as "65536", is taken as bytes.
			int mult = 1;
			if( s.endsWith("KB") )
				mult = 1024;
			if( s.endsWith("MB") )
				mult = 1024*1024;
			if( s.endsWith("GB") )
				mult = 1024*1024*1024;
			// Removes every B, G, M, K and space, not only the suffix, so that only the digits
			// remain for parseInt.
			s = s.replace("B","").replace("G","").replace("M","").replace("K","").replace(" ","").trim();
			fileSegmentSize = Integer.parseInt( s ) * mult;
			logger.info("file segment size is : "+ fileSegmentSize );
			logger.info("number of parallel streams  : "+ numParallelStreams );
		
			// Optional overrides; an absent or empty key keeps the default of 3.
			if( iruProperties.containsKey("file.upload.retry.count") && ! iruProperties.getProperty("file.upload.retry.count").isEmpty() )
				fileUploadRetryCount = Integer.parseInt(iruProperties.getProperty("file.upload.retry.count"));
			if( iruProperties.containsKey("segment.upload.retry.count") && ! iruProperties.getProperty("segment.upload.retry.count").isEmpty() )
				segmentUploadRetryCount = Integer.parseInt(iruProperties.getProperty("segment.upload.retry.count"));
			if( iruProperties.containsKey("txfr.ctrl.api.retry.count") && ! iruProperties.getProperty("txfr.ctrl.api.retry.count").isEmpty() )
				ctrlSignalsRetryCount = Integer.parseInt(iruProperties.getProperty("txfr.ctrl.api.retry.count"));
			logger.info("file upload retry count is : "+ fileUploadRetryCount);
			logger.info("segment upload retry count is : "+ segmentUploadRetryCount);
			logger.info("data transfer control messages retry count is : "+ ctrlSignalsRetryCount);
			
			// Writes the status text gathered so far and closes the writer before the network
			// phase; later status lines go through summarize's own appending writer.
			windUpStatusBlock();
			//******************************* grws goes live ************************************************
			logger.info("opening connection ...");
			ClientUtils.progressReport(0, 3, "Opening Connection", "Opening connection");
			
			//create GRWS stub object connection with server
			WSStubConnections wsconn = WSStubConnections.getInstance();
			// basicConnectionOpen returns 0 on success; any other value stops the run.
			if( basicConnectionOpen() != 0){
				ClientUtils.progressReport(0, 0, "Connection Failed!", "No Workflow");
				logger.info("          ERROR :  Connection Failed!" );
				System.exit(1);
			}
			logger.info("                       ...connected.");
			
			logger.info("authentication check ...");
			String authCheckMessage = wsconn.authCheck();
			if( ! authCheckMessage.startsWith("SUCCESS") ){
				ClientUtils.progressReport(0, 0, "ERROR : Authentication Failed", "");
				logger.info("          ERROR : Authentication Failed .. exiting (1)..." );
				System.exit(1);
			}
			logger.info("                        ... auth check is fine.");			
			
			// The timestamp subfolder and the submission count are set on the connection before
			// any upload, so server-side paths are grouped per plugin execution.
			String dataRootSubFolder = pluginExecTimeStamp;
			wsconn.setDataRootSubFolder(dataRootSubFolder);			
			wsconn.setPluginSubmissionCount(pluginSubmissionCount);
			wsconn.setCtrlSignalsRetryCount(ctrlSignalsRetryCount);
				
			String versionsListJson = "";
			try{
					// The server's version reply is JSON whose "Version List" must contain "IR"
					// plus the API form, e.g. "IR12" for API "12". Otherwise the permitted list is
					// logged and the run exits 1.
					versionsListJson = wsconn.getVersion();
			}
			catch(Exception e){
				logger.info("ERROR  :  unable to retrieve authorized IR versions for the IR User   .. exit(1).."	, e );
				System.exit(1);					
			}
			HashMap<String, Object> authorizedIRVersionsJsonMap = null;
			try{
				authorizedIRVersionsJsonMap = (HashMap<String, Object>) jsonMapper.readValue( versionsListJson, HashMap.class );
			}
			catch(Exception e){
				logger.info("ERROR  :  unable to retrieve authorized IR Versions Map for the IR User   .. exit(1).."	, e );
				System.exit(1);					
			}
			ArrayList<String> versionsList = null; 
			try{
				versionsList = (ArrayList<String>) authorizedIRVersionsJsonMap.get("Version List");
			}
			catch(Exception e){
				logger.info("ERROR  :  unable to retrieve authorized IR Versions List for the IR User   .. exit(1).."	, e );
				System.exit(1);					
			}
			if( ! versionsList.contains("IR" + IRVersionFormattedForApi) ){
				logger.info("ERROR  :  IR Version \"" + IRVersionFormattedForDisplay + "\" is not a qualified IR version for this IR User"  );
				if( versionsList.isEmpty() ){
					logger.info("          Qualified IR versions list for this IR User is empty");
				}
				else{
					logger.info("          Qualified IR versions list for this IR User is :"  ); 
					for (String k : versionsList) {
						logger.info("                 " + ClientUtils.getIRVersionFormattedForDisplay(k) );
					}
				}
				logger.info("          .. exit(1).."  );
				System.exit(1);
			}
			
			Properties sampleVersionSuffixes = new Properties();
			// The Proton block and post runlevels reuse the suffixes that the pre runlevel stored,
			// so every runlevel of one run uploads under the same versioned names; a missing file
			// throws and ends the run.
			if( isAProtonRun && ( runLevel.equalsIgnoreCase("block") || runLevel.equalsIgnoreCase("post") ) ){
				File vsuffFile = new File(commonScratchWriteDir, "sampleVersionCounts.properties");
				sampleVersionSuffixes.load(new FileInputStream(vsuffFile));			
			}
			
			// Versions every sample name before any upload: "Sample 1" with suffix "2" becomes
			// "Sample 1_v2". Suffixes are remembered per given name, so several rows for one
			// sample share a suffix, and a stored "--" or empty suffix marks the sample invalid
			// for this run.
			for( Map<String, Object> runinfoPluginuserInputJsonMap : runinfoPluginuserInputJsonMaps ){
				String reason = ""; 
				String givenSampleName = (String) runinfoPluginuserInputJsonMap.get("sample");
				String versionSuffix = ""; 
				boolean isAnInvalidSample = false;
				if( sampleVersionSuffixes.containsKey(givenSampleName) ){
					versionSuffix = sampleVersionSuffixes.getProperty(givenSampleName);
					if( (versionSuffix.isEmpty()) || (versionSuffix.equals("--")) ){
						isAnInvalidSample = true;
					}
					else{
						runinfoPluginuserInputJsonMap.put("sample", givenSampleName+"_v"+versionSuffix);
					}
				}
				else{
					try{
						// A new suffix is obtained from PluginUtils. If that fails, "--" is
						// stored, so later rows and later runlevels see the sample as invalid.
						versionSuffix = PluginUtils.getNextNonExistingSampleNameSuffix(givenSampleName);
						sampleVersionSuffixes.put(givenSampleName, versionSuffix);
						runinfoPluginuserInputJsonMap.put("sample", givenSampleName+"_v"+versionSuffix);
					}
					catch(Exception e){
						sampleVersionSuffixes.put(givenSampleName, "--");
						reason = "unable to check if sample exists on db";
						logger.info("ERROR  :  "+reason , e);
						isAnInvalidSample = true;
					}
				}
				// The invalid entry is keyed by the given name with spaces replaced by
				// underscores, without the version suffix; any reason from an earlier runlevel is
				// kept in front.
				if( isAnInvalidSample ){
					reason = "unable to check if sample exists on db";
					logger.info("ERROR  :  "+reason );
					if( inValidatedSamplesMap.containsKey(givenSampleName.replace(' ', '_')) )
						reason = inValidatedSamplesMap.get(givenSampleName.replace(' ', '_'))+" && "+reason;
					inValidatedSamplesMap.put(givenSampleName.replace(' ', '_'), reason);
					logger.info("WARNING  :  Skipping all further activity on sample "+givenSampleName );
				}
				
					// Runs for every row, valid or not: setid "s1" with timestamp T becomes
					// "s1_T", so plugin executions with different timestamps get distinct set ids.
					runinfoPluginuserInputJsonMap.put("setid",runinfoPluginuserInputJsonMap.get("setid")+"_"+pluginExecTimeStamp);  // make the set id unique per plugin execution
			}
			// Only the pre runlevel writes the suffix file that block and post read back.
			if( isAProtonRun && runLevel.equalsIgnoreCase("pre") ){
				File vsuffFileOut = new File(commonScratchWriteDir, "sampleVersionCounts.properties");
				sampleVersionSuffixes.store(new FileOutputStream(vsuffFileOut), "");
			}
					
			
			Runtime.getRuntime().addShutdownHook( new ShutdownThread() );
			
			// Maps the chip type and stops the run when the type is unknown or the IR credit is
			// insufficient.
			checkIRCredit();
			
			// The ChannelManager must be configured and started before any segment upload; the
			// finally block below marks it as having no more work and waits for it.
			cm = ChannelManager.getInstance();
			cm.setFileSegmentSize( fileSegmentSize );
			cm.setNumberOfParallelStreams(numParallelStreams);
			cm.setSegmentRetryCount( segmentUploadRetryCount );
			cm.start();
			
			// Uploads a small fixed three-byte payload as sanityTest.txt to the root upload
			// folder; a failure throws and ends the run before any real data moves.
			byte[] btest  =   {(byte)49,(byte)50,(byte)51};
			wsconn.uploadAFileSegment("", "sanityTest.txt", btest); 
			
			//populate the hash maps
			populateBarcodeSampleRefinedMap();
			populateBarcodeSampleMap();		
					
			// Matched by suffix, so any -o value ending in pre, block, post or default selects
			// that handler, with the suffixes checked in that order.
			runOption = cl.getOptionValue("o");
			if( runOption.endsWith("pre") ){
				logger.info("processing runlevel option  pre") ;
				onPreEvent(cl);
			}
			else if( runOption.endsWith("block") ){
				logger.info("processing runlevel option  block") ;
				onBlockEvent(cl);
			}
			else if( runOption.endsWith("post") ){
				logger.info("processing runlevel option  post") ;
				onPostEvent(cl);
			}
			else if( runOption.endsWith("default") ) {
				logger.info("processing runlevel option  default") ;
				onDefaultEvent(cl);
			} else {
				logger.info("ERROR : Unknown run option specified -o "+runOption + " .. exiting (1)..."); 
				System.exit(1);
			}
			
			summarize();
			// Log folder names: "clientLogs_pgm" for PGM. For Proton, runlevel block with blockId
			// "B1" gives "clientLogs_proton_block_B1", while pre or post without a block id gives
			// "clientLogs_proton_pre" or "clientLogs_proton_post".
			String dstLogsUploadFolder = "clientLogs";
			if( isAPGMRun )
				dstLogsUploadFolder += "_pgm";
			else if( isAProtonRun ){
				dstLogsUploadFolder += "_proton_" + runLevel;
				if( ! blockId.isEmpty() )
					dstLogsUploadFolder += "_" + blockId;
			}
			// log.txt in the run's results directory is uploaded last and waited for, after
			// summarize has logged its summary.
			String srcLogFile = (new File(resultsDir, "log.txt")).getAbsolutePath();			
			String uploadLogFileKey = uploadAFile(dstLogsUploadFolder, "log.txt", srcLogFile);
			waitForAFileUploadToComplete(uploadLogFileKey);
			exitCode = 0;
			
		} 
		catch (Exception e) {
			// Any escaping exception is logged, reported as an error through
			// ClientUtils.progressReport and turned into exit status 1.
			logger.info("EXCEPTION...", e);
			ClientUtils.progressReport(0, 0, "ERROR", "Exceptions found");
			exitCode = 1;
		}
		finally{
			// Runs on success and on failure: marks the channel manager as having no more work and
			// waits for it before the process exits.
			if( cm != null ){
				cm.setNoMoreWork(true);
				cm.waitForThisToDie();
			}
			if (blockStatusBW != null) {
				try {
					blockStatusBW.close();
				} catch (IOException x) {
					logger.info("ERROR  :  unable to finish block status ", x);
				}
			}			
		}	
		logger.info("=================================================================================================================================================================");		
		System.exit(exitCode);
	}
	
	
	/**
	 * Logs the invalid and valid samples and, for a PGM run or the Proton post runlevel, appends
	 * the same lines as HTML to status_block.html. It then records the Completed state with a
	 * space-separated list of invalid names and an error flag that is "true" when any sample is
	 * invalid.
	 */
	private static void summarize() throws IOException{
		String invalidSamplesList = "";
		String runLevelErrorFlag = "false";
		BufferedWriter blockStatusBWA = null;
		if( isAPGMRun || (isAProtonRun && runLevel.equals("post"))  )
			blockStatusBWA = new BufferedWriter(new FileWriter(new File(commonScratchWriteDir, "status_block.html"), true));
		if( ! inValidatedSamplesMap.isEmpty() ){
			logger.info("");
			logger.info("");
			if( isAPGMRun || (isAProtonRun && runLevel.equals("post")) )
				writeStatusBlockHtmlEntry(blockStatusBWA, "  \n   ");   // have 3 spaces in this string
			for( String k: inValidatedSamplesMap.keySet() ){
				logger.info("     Invalid Samples      " +k +"    "+inValidatedSamplesMap.get(k) );
				if( isAPGMRun || (isAProtonRun && runLevel.equals("post")) )
					writeStatusBlockHtmlEntry(blockStatusBWA,  "     Invalid Samples      " +k +"    "+inValidatedSamplesMap.get(k)  );
				// Keys "A" and "B" build the list "A B".
				if( ! invalidSamplesList.equals("") )
					invalidSamplesList += " ";
				invalidSamplesList += k;
				runLevelErrorFlag = "true";
			}
			logger.info("");
			logger.info("");
			if( isAPGMRun || (isAProtonRun && runLevel.equals("post")) )
				writeStatusBlockHtmlEntry(blockStatusBWA,  "\n\n" );
		}		
		if( ! barcodeSampleRefinedMap.isEmpty() ){
			logger.info("");
			logger.info("");
			if( isAPGMRun || (isAProtonRun && runLevel.equals("post")) )
				writeStatusBlockHtmlEntry(blockStatusBWA,  "\n\n" );
			for( String k: barcodeSampleRefinedMap.keySet() ){
				// A sample counts as valid when its refined name has no entry in
				// inValidatedSamplesMap; a sample with several barcodes is listed once per
				// barcode.
				if( ! inValidatedSamplesMap.containsKey( barcodeSampleRefinedMap.get(k) ) ){
					logger.info("     Valid Samples        " + barcodeSampleRefinedMap.get(k) );
					if( isAPGMRun || (isAProtonRun && runLevel.equals("post")) )
						writeStatusBlockHtmlEntry(blockStatusBWA,  "     Valid Samples        " + barcodeSampleRefinedMap.get(k) );
				}
			}
			logger.info("");
			logger.info("");
			if( isAPGMRun || (isAProtonRun && runLevel.equals("post")) )
				writeStatusBlockHtmlEntry(blockStatusBWA,  "\n\n" );
		}
		
		if( isAPGMRun || (isAProtonRun && runLevel.equals("post")) )
			writeStatusBlockHtmlEntry(blockStatusBWA,  "IonReporterUploader finished." );
		
		try {
			statusReporter.putRunLevelStatus("Completed", runLevelErrorFlag, invalidSamplesList, null ) ;
			statusReporter.newWriteHtml();	
		} 
		catch (IOException e) {
			logger.info("WARNING  :  Unable to update the consolidated status page", e);
		}
		
		if( ( isAPGMRun || (isAProtonRun && runLevel.equals("post"))) && blockStatusBWA != null){
			try {
				blockStatusBWA.close();
			} 
			catch (IOException x) {
				logger.info("ERROR  :  unable to finish block status ", x);
			}
		}
		
	}	
	
	/**
	 * Turns plain text into HTML. It appends a newline if missing, then spaces become &nbsp; and
	 * newlines become <br>, in that order, so the inserted <br> tags are not altered. "a b" is
	 * written as "a&nbsp;b<br>". Write errors only log a warning.
	 */
	private static void writeStatusBlockHtmlEntry(BufferedWriter bw, String info){
		if( ! info.endsWith("\n") )
			info = info+"\n";
		info = info.replaceAll(" ", "&nbsp;");
		info = info.replaceAll("\n", "<br>");	
		try {
			bw.write(info);
		} catch (IOException e) {
			logger.info("WARNING  :  Unable to update plugin status block", e);
		}
	}	
	
	/**
	 * Acts only for a PGM run or the Proton pre runlevel, the runs that opened blockStatusBW:
	 * writes forBlockStatus as HTML and closes the writer.
	 */
	private static void windUpStatusBlock(){
		if( isAPGMRun || (isAProtonRun && runLevel.equals("pre")) ){
			writeStatusBlockHtmlEntry(blockStatusBW,  forBlockStatus.toString()  );		
			if( blockStatusBW != null ){
				try{
					blockStatusBW.close();
				}
				catch(IOException x){
					logger.info("ERROR  :  Unable to finish writing block status ", x);
				}
			}

		}	
	}

	
	/**
	 * Reads run_type and runlevel from runplugin; a missing or empty value exits 1. run_type
	 * "composite" (any case) marks a Proton run and "wholeChip" a PGM run; other values set
	 * neither flag.
	 */
	private static void resolvePgmOrProtonRun(){
		try{
			runType = runpluginJsonMap.get("run_type").toString();// "wholeChip" or "composite"
		}
		catch( Exception e){
			logger.info("ERROR unable to determine the run_type from start plugin.json  [runplugin][run_type] ... exit(1)..."  );
			System.err.println("ERROR unable to determine the run_type from start plugin.json  [runplugin][run_type] ... exit(1)..."  );
			System.exit(1);
		}
		try{
			runLevel = runpluginJsonMap.get("runlevel").toString();
		}
		catch( Exception e){
			logger.info("ERROR unable to determine the runlevel from start plugin.json  [runplugin][runlevel] ... exit(1)..."  );
			System.err.println("ERROR unable to determine the runlevel from start plugin.json  [runplugin][runlevel] ... exit(1)..."  );
			System.exit(1);
		}


		
		
		if( runType.isEmpty() ){
			System.err.println("ERROR unable to determine the run_type from start plugin.json  [runplugin][run_type] ... exit(1)..."  );
			System.exit(1);
		}
		if( runLevel.isEmpty() ){
			System.err.println("ERROR unable to determine the runlevel from start plugin.json  [runplugin][runlevel] ... exit(1)..."  );
			System.exit(1);
		}
		
		if( runType.equalsIgnoreCase("composite") )
			isAProtonRun = true;
		if( runType.equalsIgnoreCase("wholeChip") )
			isAPGMRun = true;
	}

	private static int basicConnectionOpen(){
		String serverUrl = protocol + "://" + serverAddress + ":" + port + "/grws"+GRWSVersion+"/";		
		WSStubConnections wsconn = WSStubConnections.getInstance();
		wsconn.setProtocol(protocol);
		wsconn.setServerURL(serverUrl);
		wsconn.setAuthToken(authToken);
		wsconn.setVersionVar(IRVersionFormattedForApi);
		return wsconn.openConnection();		
	}
	/**
	 * Copies only the options that are present; -v passes through correctTheIRVersion and sets
	 * both the version and its API form to the same bare number.
	 */
	private static void basicOptionChecks(CommandLine cl){
		if( cl.hasOption("t") )
			authToken = cl.getOptionValue("t");
		if( cl.hasOption("p") )
			protocol = cl.getOptionValue("p");
		if( cl.hasOption("a") )
			serverAddress = cl.getOptionValue("a");
		if( cl.hasOption("x") )
			port = cl.getOptionValue("x");
		if( cl.hasOption("v") ){
			IRVersion = correctTheIRVersion(cl.getOptionValue("v"));
			IRVersionFormattedForApi = IRVersion;
		}
		if( cl.hasOption("o") )
			runOption = cl.getOptionValue("o");
		
	}	
	/**
	 * Only exact, case-sensitive matches count: "IR14" gives "14", while "ir14", "IR 1.4" or
	 * anything else gives "12".
	 */
	private static String correctTheIRVersion(String ver){
		if( ver.equals("IR10") ) return "10";
		if( ver.equals("IR12") ) return "12";
		if( ver.equals("IR14") ) return "14";
		return "12";
	}
	
	/**
	 * Maps runinfo chipType to an IR chip type and exits when none matches. It then asks the
	 * server for the remaining credit and exits 1 when the reply says the run may not continue.
	 */
	private static void checkIRCredit(){
		WSStubConnections wsconn = WSStubConnections.getInstance();
			tsChipType = (String)runinfoJsonMap.get("chipType");
			
			irChipType = getIrChipType(tsChipType);
			if( ( irChipType == null) || ( irChipType.isEmpty() ) ){
				ClientUtils.progressReport(0, 0, "ERROR : Cannot identify IR chip type", "" );
				logger.info("ERROR : Cannot identify chip type ... \""+ tsChipType +"\"  ...exiting (1)..."  );
				System.exit(1);
			}
			logger.info("IR chip type is : "+irChipType );
				
			
			String availableCreditString = "";
			try{
				availableCreditString = wsconn.checkAvailableCredit(irChipType);
			}
			catch( Exception e ){
				logger.info("ERROR :  Unable to retrieve user's credit points remaining for chip type : "+irChipType, e  );
				System.exit(1);
			}
				
			// The reply is split on commas, then each of the first two parts on colons, keeping
			// the second field. For a reply such as {"credit":"5","allowed":"NO"}, the credit is
			// logged as "5" with its quotes. The allowed field becomes NO after braces and quotes
			// are stripped, which stops the run.
			StringTokenizer st = new StringTokenizer(availableCreditString, ",");
			StringTokenizer stCredit = new StringTokenizer(st.nextToken(),":");
			stCredit.nextToken();
			logger.info("IR credit remaining is : "+stCredit.nextToken() );
			StringTokenizer stAllowed = new StringTokenizer(st.nextToken(),":");
			stAllowed.nextToken();
			String allowed = stAllowed.nextToken();
			allowed = allowed.replace("}","").replace("\"","");
			logger.info("Ability to continue with this credit : "+allowed );
			if( allowed.equalsIgnoreCase("NO") ){
				ClientUtils.progressReport(0, 0, "ERROR : Not enough IR credits for chip type "+irChipType, "" );
				logger.info("ERROR : Not enough IR credits for chip type \""+irChipType+ "\" ... exiting (1)..."  );
				System.exit(1);
			}
			
	}
	
	/**
	 * Returns the value of the first property key found anywhere in tsChipType, or "" for a null
	 * or empty type or when nothing matches. Properties keys are iterated in hash order, not file
	 * order, so when several keys match, the file does not decide which one wins.
	 */
	private static String getIrChipType(String tsChipType){
		String irChipType = "";
		if( tsChipType != null && !tsChipType.isEmpty() ){
			for( Iterator<Object> keyIterator = tsToIrChipTypeProperties.keySet().iterator(); keyIterator.hasNext(); ){
				String key = (String)keyIterator.next();
				if( tsChipType.contains(key) ){
					irChipType = tsToIrChipTypeProperties.getProperty(key);
					break;
				}
			}
		}		
		return irChipType;
	}
	
	
	/**
	 * Post runlevel: uploads VCFs, then for each distinct versioned sample writes the done marker,
	 * waits for pending uploads and marks the sample BULK_UPLOAD_COMPLETE; finally it sends the
	 * end notification.
	 */
	private static void onPostEvent(CommandLine cl) throws FileNotFoundException, Exception {

		doUploadVcfFiles(cl);
		
		if( uploadBam ){
			Set<String> sampleNameSet = new HashSet<String>();
			for( Map<String, Object> userInputJsonMap : runinfoPluginuserInputJsonMaps ){
				String sampleName = (String) userInputJsonMap.get("sample");
				if( sampleNameSet.contains(sampleName) )
					continue;
				sampleNameSet.add(sampleName);
				processPostEventSingleSample( userInputJsonMap );
			}
		}

		sendEmail2();
		ClientUtils.progressReport(0, 100, "Completed", "");
	}


	/**
	 * The done marker is written directly; waitForAllFileUploadsToComplete then joins any
	 * FileUploader threads still registered before the status update.
	 */
	private static void processPostEventSingleSample( Map<String, Object> userInputJsonMap ) throws Exception {
		doUploadSampleUploadDoneFile( userInputJsonMap );
		waitForAllFileUploadsToComplete();
		
		WSStubConnections wsconn = WSStubConnections.getInstance();
		wsconn.updateSampleStatus("BULK_UPLOAD_COMPLETE", (String) userInputJsonMap.get("sample") );
	}
			
	
	/**
	 * Uploads TSVC_variants.vcf files when VCF upload is enabled, then waits for all registered
	 * uploads. When BAM upload is off, progress is reported from here, starting at 8 and ending at
	 * 100.
	 */
	private static void doUploadVcfFiles(CommandLine cl) throws FileNotFoundException, IOException {
		if (!uploadVcf) {
			return;
		}
		boolean uploadVcfOnly = false;
		if( uploadVcf && (! uploadBam) )
			uploadVcfOnly = true;
		logger.info("Uploading VCF Files");
		boolean atleastOneVcfFound = false;
		
		if( uploadVcfOnly )
			ClientUtils.progressReport(0, 8, "Starting upload of VCF only", "" );

		// Barcoded run: one VCF per selected barcode, taken from variantCaller_out/<barcode> and
		// uploaded into that sample's folder.
		if ( isBarcodeRun() ) {
			File basecallerJsonFile = new File((String) runinfoJsonMap.get("basecaller_dir"), "datasets_basecaller.json");
			Map<String, Object> datasets_BaseCallerJsonMap = jsonMapper.readValue(basecallerJsonFile, Map.class);
			if (datasets_BaseCallerJsonMap == null) {
				logger.info("Error reading the datasets_basecaller.json from " + runinfoJsonMap.get("basecaller_dir"));
			}
			ArrayList<Map<String, Object>> datasetsList = (ArrayList<Map<String, Object>>) datasets_BaseCallerJsonMap.get("datasets"); 
			
			int i = 1;
			for (Map<String, Object> dataset : datasetsList) {
				String individualBarcodeId = "";
				try {
					String[] datasetNameFields = ((String) dataset.get("dataset_name")).split("/");
					// The barcode is the second "/"-separated field of dataset_name: "prefix/BC01"
					// gives "BC01". A name without "/" throws and stops the loop.
					individualBarcodeId = (String) datasetNameFields[1].trim();
					String sampleNameRefined = barcodeSampleRefinedMap.get(individualBarcodeId);
					// if barcode was selected in the PlanPage, so userInputJsonMap should contain it
					if ( (sampleNameRefined != null) && (sampleNameRefined.isEmpty() == false) ) {
						// For barcode BC01 the path is
						// <analysis_dir>/plugin_out/variantCaller_out/BC01/TSVC_variants.vcf.
						File vcfFile = new File( runinfoJsonMap.get("analysis_dir")+File.separator+"plugin_out"+File.separator+"variantCaller_out"+File.separator+individualBarcodeId, "TSVC_variants.vcf");
						if (vcfFile.exists()) {
							// for barcoded runs, prepend barcode id to the vcf file name so that the user may easily figure out from the file browser in IR.
							uploadAFile( sampleNameRefined, individualBarcodeId+"_"+vcfFile.getName(), vcfFile.getAbsolutePath() );
							atleastOneVcfFound = true;
						}
						// i counts only selected barcodes, so with 4 datasets of which 2 are
						// selected, progress reaches 25 and then 50; the final report below
						// supplies 100.
						int progress = i * 100 / datasetsList.size();
						if( uploadVcfOnly )
							ClientUtils.progressReport(0, progress, "uploading Vcf files only ...", "" );
						i++;
					}
					else{
						logger.info("doUploadVcfFiles : barcode case : skip barcodeId : "+individualBarcodeId);
						continue;
					}

				} catch (Exception re) {
					logger.info("ERROR while reading in the barcode file for barcode " + individualBarcodeId + " " + re.toString());
					if( uploadVcfOnly )
						ClientUtils.progressReport(0, 0, "ERROR  while uploading of VCF files only", "" );
					// Any exception ends the loop, so later barcodes get no VCF upload.
					break;
				}
			}
		} 
		else {
			// Non-barcoded run: the single VCF goes into the folder of the first userInput sample,
			// with spaces replaced by underscores.
			File vcfFile = new File( runinfoJsonMap.get("analysis_dir")+File.separator+"plugin_out"+File.separator+"variantCaller_out", "TSVC_variants.vcf");
			if (vcfFile.exists()) {
				String sampleNameRefined = (String) runinfoPluginuserInputJsonMaps.get(0).get("sample");
				sampleNameRefined = sampleNameRefined.replace(' ', '_');
				uploadAFile(sampleNameRefined, vcfFile.getName(), vcfFile.getAbsolutePath());
				atleastOneVcfFound = true;
			}
		}
		// Joins every registered upload before the final report.
		waitForAllFileUploadsToComplete();
		if( ! atleastOneVcfFound ){
			logger.info("WARNING  No uploadable VCF files were found !!!");
		}
		
		if( uploadVcfOnly )
			ClientUtils.progressReport(0, 100, "Finished upload of VCF files only", "" );		
	}	
	
	/**
	 * Block and default runlevels: uploads report.pdf, then uploads a read-set metadata file, the
	 * BAM and a .uploaded marker per selected barcode, or for the single sample. Finally it
	 * defines each sample on the server with its comma-joined read-set metadata paths. Any failure
	 * for a sample records a reason in inValidatedSamplesMap and skips the rest of that sample's
	 * steps.
	 */
	private static void doUploadBamFiles(CommandLine cl)
			throws IOException, JsonParseException, JsonMappingException, FileNotFoundException, Exception {
		if (!uploadBam) {
			return;
		}
		logger.info("Uploading BAM Files");
		WSStubConnections wsconn = WSStubConnections.getInstance();
		
		String dataRootSubFolder = pluginExecTimeStamp;

		ClientUtils.setPluginDir((String) runinfoJsonMap.get("plugin_dir"));
		ClientUtils.setCompressionTimeOut(10);
		
		// Server path for this execution: the upload root, then the timestamp, then the submission
		// count, e.g. "<root>/T/v3". Each sample's files sit in a subfolder named by its refined
		// name.
		String organizationLevelUploadPath = wsconn.getUploadPath();	
		sampleUploadPath = organizationLevelUploadPath + File.separator + dataRootSubFolder + File.separator + pluginSubmissionCount;
		logger.info("sample upload destination path is " + sampleUploadPath);
		
		// Three-byte payload written as the .uploaded marker after each BAM upload succeeds.
		byte[] btest  =   {(byte)49,(byte)50,(byte)51};
		uploadPdfFile();
		
		
		
		int progressUploadsHigh = 80;
		String upload = "both";
		try{
			upload = (pluginconfigJsonMap.get("upload").toString()).trim();
		}
		catch(Exception e){}
		
		// compareTo is case-sensitive, unlike the equalsIgnoreCase test that set uploadBam. So
		// "BOTH" passes the uploadBam check above but makes bam false here, skipping BAM uploads.
		boolean bam = ( upload.compareTo("both") == 0 || upload.compareTo("bam_only") == 0 );

		try{
			File basecallerJsonFile = new File((String) runinfoJsonMap.get("basecaller_dir"), "datasets_basecaller.json");
			Map<String, Object> datasets_BaseCallerJsonMap = jsonMapper.readValue(basecallerJsonFile, Map.class);
			if (datasets_BaseCallerJsonMap == null) {
				logger.info("Error reading the datasets_basecaller.json from " + runinfoJsonMap.get("basecaller_dir"));
				throw new Exception("Error reading the datasets_basecaller.json from " + runinfoJsonMap.get("basecaller_dir") );
			}
			ArrayList<Map<String, Object>> datasetsList = (ArrayList<Map<String, Object>>) datasets_BaseCallerJsonMap.get("datasets");
			// upload each barcode BAM file
			
			if ( isBarcodeRun() ) {
				logger.info("Is a barcoded analysis");
								
				Map<String,String> listOfReadSetMetadataPathsMap = new HashMap<String,String>();

				for (Map<String, Object> dataset : datasetsList) {
					String individualBarcodeId = "";
					try {
						// basecaller_bam is a file name relative to basecaller_dir.
						String localBamFileName = (String) dataset.get("basecaller_bam");
						String[] datasetNameFields = ((String) dataset.get("dataset_name")).split("/");						
						individualBarcodeId = (String) datasetNameFields[1].trim();
						String sampleNameRefined = barcodeSampleRefinedMap.get(individualBarcodeId);	
						// if barcode was selected in the PlanPage, then userInputJsonMap should contain it
						if ( (sampleNameRefined != null) && (sampleNameRefined.isEmpty() == false) ) {
							// Samples already invalid, from versioning or an earlier runlevel, are
							// skipped without touching their files.
							if( inValidatedSamplesMap.containsKey(sampleNameRefined) ){
								continue;
							}
							
							File localBamFile = new File((String) runinfoJsonMap.get("basecaller_dir"), localBamFileName);
							logger.info("barcode = "+individualBarcodeId + " SampleNameRefined = " + sampleNameRefined);
							String reason = "";
							// A missing BAM marks the sample invalid and moves on to the next
							// dataset.
							if( ! localBamFile.exists() ){
								logger.info("WARNING  :  File not found :"+localBamFile.getAbsolutePath() );
								reason = "bam file not found ";
								if( inValidatedSamplesMap.containsKey(sampleNameRefined) )
									reason = inValidatedSamplesMap.get(sampleNameRefined)+" && "+reason;
								inValidatedSamplesMap.put(sampleNameRefined, reason);
								logger.info("WARNING  :  Skipping all further activity on sample "+sampleNameRefined );
								continue;
							}
							
							if( bam ){
								String dstBamFileName = localBamFile.getName();
								// A non-empty blockId is prefixed: block "B1" and "x.bam" give
								// "B1_x.bam", so each block's BAM gets its own name in the sample
								// folder.
								if( !blockId.equals("") && !blockId.isEmpty() )
									dstBamFileName = blockId +"_"+ dstBamFileName;
								String dstBamFilePath = sampleUploadPath + File.separator + sampleNameRefined + File.separator + dstBamFileName;
								// The .sff path is only written into the metadata; it is the
								// File.Path used when the API version is "12".
								String dstSffFilePath = sampleUploadPath + File.separator + sampleNameRefined + File.separator + dstBamFileName.replace(".bam", ".sff");
								String dstPdfReportFilepath = sampleUploadPath + File.separator + "report.pdf";
								// For "B1_x.bam": rName is "r.B1_x", the metadata file is
								// "r.B1_x.metadata.properties" and the marker is
								// "r.B1_x.uploaded".
								String rName = "r."+dstBamFileName.replace(".bam", "");
								String localRMetadataFileName = rName+".metadata.properties";
								String destinationRMetadataFilePath = sampleUploadPath + File.separator + sampleNameRefined + File.separator + localRMetadataFileName; 
								
							//	create the read set metadata file
								String IRVersionForMetaData = IRVersionFormattedForDisplay.replace("IR ", "");
								StringBuffer sb = null;
								// With API "12" the metadata names the .sff form of the path and
								// Format=sff; other versions name the .bam path. Sample.Name uses
								// the versioned name with spaces kept, from barcodeSampleMap.
								if( IRVersionFormattedForApi.equals("12") )
									sb =  writeReadSetMetadataProp(dstSffFilePath, instrument_serial_number, dstPdfReportFilepath, individualBarcodeId, barcodeSampleMap.get(individualBarcodeId), "3.0", IRVersionForMetaData );
								else
									sb =  writeReadSetMetadataProp(dstBamFilePath, instrument_serial_number, dstPdfReportFilepath, individualBarcodeId, barcodeSampleMap.get(individualBarcodeId), "3.0", IRVersionForMetaData );
								
							//	upload the metadata.properties file
								try{
									// Read-set metadata is sent directly as a single segment, not
									// through a FileUploader thread, and must succeed before the
									// BAM upload starts.
									wsconn.uploadAFileSegment(sampleNameRefined, localRMetadataFileName, sb.toString().getBytes());
								}
								catch(Exception e){
									reason = "unable to upload readset metadata file";
									if( inValidatedSamplesMap.containsKey(sampleNameRefined) )
										reason = inValidatedSamplesMap.get(sampleNameRefined)+" && "+reason;
									inValidatedSamplesMap.put(sampleNameRefined, reason);
									logger.info("   Unable to upload readset metadata file  "+localRMetadataFileName+"  " , e );
									logger.info("WARNING  :  Skipping all further activity on sample "+sampleNameRefined );
									continue;
								}
								
								// The BAM is uploaded and waited for on its own, so the next
								// dataset starts only after this transfer ends.
								String bamUploadKey = uploadAFile(sampleNameRefined, dstBamFileName, localBamFile.getAbsolutePath() ); 							
								HashMap<String,HashMap<String,Object>> uploadResult = waitForAFileUploadToComplete(bamUploadKey);
								// The uploader's status map reports failure as error 1, and the
								// text in status becomes the reason.
								if( (Integer)uploadResult.get(bamUploadKey).get("error") == 1 ){
									reason = (String)uploadResult.get(bamUploadKey).get("status");
									if( inValidatedSamplesMap.containsKey(sampleNameRefined) )
										reason = inValidatedSamplesMap.get(sampleNameRefined)+" && "+reason;
									inValidatedSamplesMap.put(sampleNameRefined, reason);
									logger.info("   Unable to upload bam file  "+bamUploadKey  );
									logger.info("WARNING  :  Skipping all further activity on sample "+sampleNameRefined );
									continue;
								}
								// The marker is uploaded only after the BAM has succeeded.
								try{
									wsconn.uploadAFileSegment( sampleNameRefined, rName+".uploaded", btest ); 
								}
								catch(Exception e){
									reason = "unable to upload file " + rName+".uploaded";
									if( inValidatedSamplesMap.containsKey(sampleNameRefined) )
										reason = inValidatedSamplesMap.get(sampleNameRefined)+" && "+reason;
									inValidatedSamplesMap.put(sampleNameRefined, reason);
									logger.info("   Unable to upload file "+rName+".uploaded" +"  " , e );
									logger.info("WARNING  :  Skipping all further activity on sample "+sampleNameRefined );
									continue;
								}
								
								
								// collect the read set metadata paths per sample
								String listOfReadSetMetadataPaths = listOfReadSetMetadataPathsMap.get(sampleNameRefined);
								// Collects this read set's metadata path per sample; two barcodes
								// of one sample give "p1,p2".
								if( listOfReadSetMetadataPaths == null ){
									listOfReadSetMetadataPaths = "";
								}
								if( ! listOfReadSetMetadataPaths.equals("") )
									listOfReadSetMetadataPaths += ",";
								listOfReadSetMetadataPaths += destinationRMetadataFilePath	;
								listOfReadSetMetadataPathsMap.put(sampleNameRefined, listOfReadSetMetadataPaths);
							}

						}
						else{
							logger.info("doUploadBamFiles : barcode case : skip barcodeId : "+individualBarcodeId);
							continue;
						}

					} catch (Exception re) {
						logger.info("ERROR while reading barcodeId " + individualBarcodeId + " from the datasets_basecaller File "+ basecallerJsonFile.getAbsolutePath() +" " + re.toString());
						// Any exception stops the loop, so the remaining datasets are not
						// uploaded; samples already processed are still defined below.
						break;
					}
				}
				// Joins outstanding uploads, such as report.pdf, before samples are defined.
				waitForAllFileUploadsToComplete();
				ClientUtils.progressReport(0, progressUploadsHigh, "Uploaded data, defining samples...", "");
				// define the samples on IR
				for (Map<String, Object> dataset : datasetsList) {
					String[] datasetNameFields = ((String) dataset.get("dataset_name")).split("/");
					String individualBarcodeId = (String) datasetNameFields[1].trim();
					String sampleNameRefined = barcodeSampleRefinedMap.get(individualBarcodeId);	
					// Only samples not marked invalid and with at least one collected read-set
					// path are imported. A false reply from importSample is turned into an
					// exception, so it is recorded as a failure.
					if ( (sampleNameRefined != null) && (sampleNameRefined.isEmpty() == false) && (! inValidatedSamplesMap.containsKey(sampleNameRefined) ) ) {
						String SMetadataFileName = "s."+sampleNameRefined+".metadata.properties";
						String sMetadataDestinationPath = sampleUploadPath + File.separator + sampleNameRefined;

						String listOfReadSetMetadataPaths = listOfReadSetMetadataPathsMap.get(sampleNameRefined);
						String reason = "";
						// The comma-joined read-set paths tie every uploaded block or barcode of
						// the sample to one sample definition.
						if( (listOfReadSetMetadataPaths != null) && (!listOfReadSetMetadataPaths.isEmpty()) ) {
							try{							
								//	 import sample over to IR
								if( ! wsconn.importSample(sampleNameRefined, sMetadataDestinationPath + File.separator + SMetadataFileName, listOfReadSetMetadataPaths) ) throw new Exception("sample definition not accepted for " + sampleNameRefined);
							}
							catch(Exception e){
								reason = "unable to define sample "+sampleNameRefined ;
								if( inValidatedSamplesMap.containsKey(sampleNameRefined) )
									reason = inValidatedSamplesMap.get(sampleNameRefined)+" && "+reason;
								inValidatedSamplesMap.put(sampleNameRefined, reason);
								logger.info("   Unable to define sample "+sampleNameRefined+"  "  , e );
								logger.info("WARNING  :  Skipping all further activity on sample "+sampleNameRefined);
							}
						}
					}
				}
			
				ClientUtils.progressReport(0, progressUploadsHigh+5, "Data Imported...", "");
			} // if barcodeRun
			else {
				logger.info("Is not a barcoded analysis");
				if( bam ){
					// Non-barcoded run: uses the first userInput sample and the first dataset's
					// BAM, with the same five steps; each failure records the reason and returns.
					String sampleNameRefined = (String) runinfoPluginuserInputJsonMaps.get(0).get("sample");
					sampleNameRefined = sampleNameRefined.replace(' ', '_');
					if( inValidatedSamplesMap.containsKey(sampleNameRefined) ){
						return;
					}

					Map<String, Object> dataSet0 = datasetsList.get(0); 
					String localBamFileName = (String) dataSet0.get("basecaller_bam");
					File localBamFile = new File((String) runinfoJsonMap.get("basecaller_dir"), localBamFileName);
					String dstBamFileName = localBamFile.getName();
					if( !blockId.equals("") && !blockId.isEmpty() )
						dstBamFileName = blockId +"_"+ dstBamFileName;					
					String dstBamFilePath = sampleUploadPath + File.separator + sampleNameRefined + File.separator + dstBamFileName;
					String dstSffFilePath = sampleUploadPath + File.separator + sampleNameRefined + File.separator + dstBamFileName.replace(".bam", ".sff");
					String dstPdfReportFilepath = sampleUploadPath + File.separator + "report.pdf";
					String rName = "r."+dstBamFileName.replace(".bam", "");
					String localRMetadataFileName = rName+".metadata.properties";
					String destinationRMetadataFilePath = sampleUploadPath + File.separator + sampleNameRefined + File.separator + localRMetadataFileName; 

					
					
				//	1. create the read set metadata file
					String sampleBarcode = "";
					// "IR 1.2" becomes "1.2" for the version key in the metadata.
					String IRVersionForMetaData = IRVersionFormattedForDisplay.replace("IR ", "");
					StringBuffer sb = null;
					if( IRVersionFormattedForApi.equals("12") )
						sb =  writeReadSetMetadataProp(dstSffFilePath, instrument_serial_number, dstPdfReportFilepath, sampleBarcode, sampleNameRefined, "3.0", IRVersionForMetaData );
					else
						sb =  writeReadSetMetadataProp(dstBamFilePath, instrument_serial_number, dstPdfReportFilepath, sampleBarcode, sampleNameRefined, "3.0", IRVersionForMetaData );
					
				//	2. upload the metadata.properties file
					String reason = "";
					try{
						wsconn.uploadAFileSegment(sampleNameRefined, localRMetadataFileName, sb.toString().getBytes());
					}
					catch(Exception e){
						reason = "unable to upload readset metadata file";
						if( inValidatedSamplesMap.containsKey(sampleNameRefined) )
							reason = inValidatedSamplesMap.get(sampleNameRefined)+" && "+reason;
						inValidatedSamplesMap.put(sampleNameRefined, reason);
						logger.info("   Unable to upload readset metadata file  "+localRMetadataFileName+"  " , e );
						logger.info("WARNING  :  Skipping all further activity on sample "+sampleNameRefined );
						return;
					}
					
				//  3. upload the bam file
					String bamUploadKey = uploadAFile( sampleNameRefined, dstBamFileName, localBamFile.getAbsolutePath() );
					// Waited for individually before the marker is written.
					HashMap<String,HashMap<String,Object>> uploadResult = waitForAFileUploadToComplete(bamUploadKey);
					if( (Integer)uploadResult.get(bamUploadKey).get("error") == 1 ){
						reason = (String)uploadResult.get(bamUploadKey).get("status");
						if( inValidatedSamplesMap.containsKey(sampleNameRefined) )
							reason = inValidatedSamplesMap.get(sampleNameRefined)+" && "+reason;
						inValidatedSamplesMap.put(sampleNameRefined, reason);
						logger.info("   Unable to upload bam file  "+bamUploadKey  );
						logger.info("WARNING  :  Skipping all further activity on sample "+sampleNameRefined );
						return;
					}
					
				//  4. upload the *.uploaded file
					try{
						wsconn.uploadAFileSegment( sampleNameRefined, rName+".uploaded", btest ); 
					}
					catch(Exception e){
						reason = "unable to upload file " + rName+".uploaded";
						if( inValidatedSamplesMap.containsKey(sampleNameRefined) )
							reason = inValidatedSamplesMap.get(sampleNameRefined)+" && "+reason;
						inValidatedSamplesMap.put(sampleNameRefined, reason);
						logger.info("   Unable to upload "+rName+".uploaded" +"  " , e );
						logger.info("WARNING  :  Skipping all further activity on sample "+sampleNameRefined );
						return;
					}

					logger.info("Uploaded .bam and .metadata.properties");					
					String listOfReadSetMetadataPaths = destinationRMetadataFilePath;
					
				//  sample metadata.properties file location
					String SMetadataFileName = "s."+sampleNameRefined+".metadata.properties";
					String sMetadataDestinationPath = sampleUploadPath + File.separator + sampleNameRefined;					
				
					ClientUtils.progressReport(0, progressUploadsHigh, "Data Uploads Finished, importing data...", "");
					logger.info("Calling IR WS Notifications");
					
				//  5. import sample
					try{
						// A false reply counts as a failure, the same as an exception.
						if( ! wsconn.importSample(sampleNameRefined, sMetadataDestinationPath + File.separator + SMetadataFileName, listOfReadSetMetadataPaths) ) throw new Exception("sample definition not accepted for " + sampleNameRefined);
					}
					catch(Exception e){						
						reason = "unable to define sample "+sampleNameRefined ;
						if( inValidatedSamplesMap.containsKey(sampleNameRefined) )
							reason = inValidatedSamplesMap.get(sampleNameRefined)+" && "+reason;
						inValidatedSamplesMap.put(sampleNameRefined, reason);
						logger.info("   unable to define sample "+sampleNameRefined+"  " , e );
						logger.info("WARNING  :  Skipping all further activity on sample "+sampleNameRefined );
					}

				}
			} // else isnt a barcoded upload
			
		} catch (IOException e) {
			logger.info("ERRORS found while Uploading BAM Files / defining samples", e);
			throw e;
		}
	}

	/**
	 * True when runinfo barcodeId is set to anything other than "none" or ""; null counts as not
	 * barcoded.
	 */
	private static boolean isBarcodeRun() {
		String barcodePrefix = (String) runinfoJsonMap.get("barcodeId");
		if( barcodePrefix == null ) 
			barcodePrefix = "";
		if( barcodePrefix.equals("none") )
			barcodePrefix = "";
		if( barcodePrefix.equals("") )
			return false;
		else
			return true;			
	}

	/**
	 * Starts the report.pdf upload into the root of the execution folder (key "/report.pdf" on
	 * Unix) without waiting. The upload stays in fileUploaderThreads until a
	 * waitForAllFileUploadsToComplete call joins it. A missing file only logs a warning.
	 */
	private static void uploadPdfFile() throws IOException {
		File pdfReportFile = null;
		pdfReportFile = new File((String) runinfoJsonMap.get("analysis_dir"), "report.pdf");
		if (pdfReportFile.exists()) {
			uploadAFile("", pdfReportFile.getName(), pdfReportFile.getAbsolutePath()) ;
			logger.info("Uploaded report.pdf, " + pdfReportFile.getAbsolutePath());
		} 
		else {
			logger.info("WARNING  Unable to find a " + pdfReportFile.getAbsolutePath() + " !!!    File report.pdf is not uploaded");
		}
	}

	
	/**
	 * Pre runlevel: sends the start notification and, when BAM upload is on, defines each distinct
	 * versioned sample on the server and marks it BULK_UPLOADING before any block data arrives.
	 */
	private static void onPreEvent(CommandLine cl) throws Exception {
		ClientUtils.progressReport(0, 8, "Starting Uploads ...", "");
		sendEmail1();
		if (uploadBam) {
			logger.info("Uploading Sample metadata Files");
			//upload each samples metadata file to IR
			Set<String> sampleNameSet = new HashSet<String>();
			Set<String> setIdSet = new HashSet<String>();
			for (Map<String, Object> userInputJsonMap : runinfoPluginuserInputJsonMaps) {
				String sampleName = (String) userInputJsonMap.get("sample");
				if( sampleNameSet.contains(sampleName) )
					continue;
				sampleNameSet.add(sampleName);					
				processPreEventSingleSample(userInputJsonMap, setIdSet);
			}
		
		}		
	}

	private static void processPreEventSingleSample(Map<String, Object> userInputJsonMap, Set<String> setIdSet) throws Exception {
		// upload the metadata file
		String sampleMetaDataFile = uploadSampleMetaDataFile(userInputJsonMap);
		
		// upload the sample information over to IR, i.e. import sample
		WSStubConnections wsconn = WSStubConnections.getInstance();
		// let pending uploads finish before importing the sample
		waitForAllFileUploadsToComplete();
		// The import result is not checked here. The path passed is the one
		// uploadSampleMetaDataFile returns, even when its upload failed.
		wsconn.importSample((String) userInputJsonMap.get("sample"), sampleMetaDataFile, "");			
		wsconn.updateSampleStatus("BULK_UPLOADING", (String) userInputJsonMap.get("sample") );
		
		// start analysis on the set once IR reports that it can be started
		String setId = (String) userInputJsonMap.get("setid");
		// setIdSet is shared across the samples of this run, so startAnalysis is called at most
		// once per set. When the server answers anything other than "true", the set stays absent
		// and the next sample of that set asks again.
		if( ! setIdSet.contains(setId) ){
			String canStartAnalysis = wsconn.canStartAnalysis( setId );
			if( canStartAnalysis.equalsIgnoreCase("true") ){
				logger.info("onPreEvent(): starting analysis on set id : " +  setId);
				wsconn.startAnalysis(setId);
				setIdSet.add(setId);					
			}
			else{
				logger.info("onPreEvent(): could not start analysis yet, on set id : " + setId);
			}
		}		
	}	
	
	/**
	 * Block runlevel: only the per-block BAM and read-set uploads and sample definition; the pre
	 * and post runlevels handle sample metadata and completion.
	 */
	private static void onBlockEvent(CommandLine cl) throws Exception {
		doUploadBamFiles(cl);
		
	}

	
	/**
	 * Single-runlevel path that does every step in one process. It sends the start notification,
	 * uploads VCFs and the sample metadata of each distinct sample, then BAMs with sample
	 * definition and the done markers. It then starts analysis per set for samples not marked
	 * invalid, and ends with the end notification and 100% progress.
	 */
	private static void onDefaultEvent(CommandLine cl) throws Exception {
		sendEmail1();
		if( uploadVcf ){
			doUploadVcfFiles(cl);
		}
		if (uploadBam) {
			// upload each samples metadata file to IR
			logger.info("Uploading Sample metadata Files");
			Set<String> sampleNameSet = new HashSet<String>();
			for (Map<String, Object> userInputJsonMap : runinfoPluginuserInputJsonMaps) {
				String sampleName = (String) userInputJsonMap.get("sample");
				if( sampleNameSet.contains(sampleName) )
					continue;					
				sampleNameSet.add(sampleName);					
				uploadSampleMetaDataFile(userInputJsonMap);
			}
			doUploadBamFiles(cl);
			sampleNameSet.clear();
			for (Map<String, Object> userInputJsonMap : runinfoPluginuserInputJsonMaps) {
				String sampleName = (String) userInputJsonMap.get("sample");
				if( sampleNameSet.contains(sampleName) )
					continue;					
				sampleNameSet.add(sampleName);					
				doUploadSampleUploadDoneFile( userInputJsonMap );
			}
			waitForAllFileUploadsToComplete();
			WSStubConnections wsconn = WSStubConnections.getInstance();
			sampleNameSet.clear();
			Set<String> setIdSet = new HashSet<String>();
			for (Map<String, Object> userInputJsonMap : runinfoPluginuserInputJsonMaps) {
				String sampleName = (String) userInputJsonMap.get("sample");
				if( sampleNameSet.contains(sampleName) )
					continue;					
				sampleNameSet.add(sampleName);
				// Invalid samples are keyed by refined name, so the raw name is converted before
				// the lookup.
				if ( inValidatedSamplesMap.containsKey(sampleName.replace(' ', '_')) ) {
					continue;
				}
				String setId = (String) userInputJsonMap.get("setid");
				if( ! setIdSet.contains(setId) ){
					// A failure to start one set only logs, so other sets still get their start
					// attempt.
					try{
						String canStartAnalysis = wsconn.canStartAnalysis( setId );
						if( canStartAnalysis.equalsIgnoreCase("true") ){
							logger.info("onDefaultEvent(): starting analysis on set id : " +  setId);
							wsconn.startAnalysis(setId);
							setIdSet.add(setId);					
						}
						else{
							logger.info("onDefaultEvent(): could not start analysis yet, on set id : " + setId);
						}						
					}
					catch(Exception e){
						logger.info("onDefaultEvent(): ERROR  :  unable to start analysis on set id : " + setId+"  ", e  );
					}
				}
			}

		}

		sendEmail2();
		ClientUtils.progressReport(0, 100, "Completed", "");
	}

	/**
	 * Writes "<sample>.upload.done" into the sample's refined folder, preceded by
	 * "<sample>.upload.error" for an invalid sample. The file names keep the raw versioned name,
	 * spaces included. A failure records a reason for the sample and does not throw.
	 */
	private static void doUploadSampleUploadDoneFile(Map<String, Object> userInputJsonMap) throws Exception {
		byte[] smallFileContent  = {(byte)49,(byte)50,(byte)51};
		String sampleNameRefined = (String) userInputJsonMap.get("sample");
		sampleNameRefined = sampleNameRefined.replace(' ', '_');
		
		WSStubConnections wsconn = WSStubConnections.getInstance();
		String reason = "";
		try{
			if( inValidatedSamplesMap.containsKey(sampleNameRefined) )
				wsconn.uploadAFileSegment(sampleNameRefined, (String) userInputJsonMap.get("sample") + ".upload.error", smallFileContent ); 
			wsconn.uploadAFileSegment(sampleNameRefined, (String) userInputJsonMap.get("sample") + ".upload.done", smallFileContent ); 			
		}
		catch(Exception e){
			reason = "unable to upload file " + (String) userInputJsonMap.get("sample") + ".upload.done";
			if( inValidatedSamplesMap.containsKey(sampleNameRefined) )
				reason = inValidatedSamplesMap.get(sampleNameRefined)+" && "+reason;
			inValidatedSamplesMap.put(sampleNameRefined, reason);
			logger.info("   Unable to upload "+(String) userInputJsonMap.get("sample") + ".upload.done" +"  " , e );
			logger.info("WARNING  :  Skipping all further activity on sample "+sampleNameRefined );
		}		
	}

	// uploads the s.<sampleName>.metadata.properties file
	private static String uploadSampleMetaDataFile(Map<String, Object> userInputJsonMap) throws Exception {
		// Builds the s.<name>.metadata.properties text from the userInput keys sample, setid,
		// Workflow, Relation and RelationRole, plus the upload directory and the bulkUpload flag.
		// It uploads the text as one segment and returns its server path whether or not the upload
		// succeeded; a failure records the sample as invalid.
		WSStubConnections wsconn = WSStubConnections.getInstance();
		String sampleNameRefined = (String) userInputJsonMap.get("sample");
		sampleNameRefined = sampleNameRefined.replace(' ', '_');
		String fileName = "s."+sampleNameRefined+".metadata.properties";
		// For sample "Sample 1_v2", timestamp T and count v3, this is "<root>/T/v3/Sample_1_v2".
		String uploadDirectory = wsconn.getUploadPath() + File.separator + pluginExecTimeStamp + File.separator + pluginSubmissionCount + File.separator + sampleNameRefined;
		logger.info("   uploading sample metadata file to " + uploadDirectory + File.separator + fileName);

		StringBuffer sb = new StringBuffer();
		writeMetaDataKey(sb,"Sample.Name", "sample", userInputJsonMap);
		writeMetaDataKey(sb,"setId", "setid", userInputJsonMap);
		writeMetaDataKey(sb,"workflowName", "Workflow", userInputJsonMap);
		writeMetaDataKey(sb,"relation", "Relation", userInputJsonMap);
		writeMetaDataKey(sb,"relationRole", "RelationRole", userInputJsonMap);
		// note sample.metadata.properties is not the same as read set meatadata

		writeMetaDataKey(sb,"sample.upload.directory", uploadDirectory);
		String run_type = (String) runpluginJsonMap.get("run_type");
		if( run_type.equalsIgnoreCase("wholechip") )
			writeMetaDataKey(sb,"bulkUpload", "false");
		else
			writeMetaDataKey(sb,"bulkUpload", "true");
		String reason = "";
		try{
			wsconn.uploadAFileSegment(sampleNameRefined, fileName, sb.toString().getBytes());
			logger.info("   uploaded to "+ uploadDirectory + File.separator + fileName  );
		}
		catch(Exception e){
			reason = "unable to upload sample metadata file";
			if( inValidatedSamplesMap.containsKey(sampleNameRefined) )
				reason = inValidatedSamplesMap.get(sampleNameRefined)+" && "+reason;
			inValidatedSamplesMap.put(sampleNameRefined, reason);
			logger.info("   unable to upload sample metadata file  " + fileName +"  "  , e );
			logger.info("WARNING  :  Skipping all further activity on sample "+sampleNameRefined );
		}
	
		return uploadDirectory	+ File.separator + fileName;
	}
	
	// populate the hash which consists of key = barcodeId 
	//                   and value  = refined sample name = sampleName with spaces replaced with _
	private static void populateBarcodeSampleRefinedMap(){
		// A fresh map on each call; when two rows share a barcodeId the later row wins, and rows
		// without a barcodeId map under the null key.
		barcodeSampleRefinedMap = new HashMap<String, String>();
		logger.info("");
		logger.info("");
		for (Map<String, Object> userInputJsonMap : runinfoPluginuserInputJsonMaps) {
			String sampleNameRefined = (String) userInputJsonMap.get("sample");
			sampleNameRefined = sampleNameRefined.replace(' ', '_');
			String barcodeId = (String) userInputJsonMap.get("barcodeId");
			barcodeSampleRefinedMap.put(barcodeId, sampleNameRefined);
			logger.info("     Samples for Upload      " + sampleNameRefined);
		}
		logger.info("");
		logger.info("");		
	}
	
	private static void populateBarcodeSampleMap() {
		// Same keys as the refined map, but the names keep their spaces; it supplies Sample.Name
		// for read-set metadata.
		barcodeSampleMap = new HashMap<String,String>();
		for (Map<String, Object> userInputJsonMap : runinfoPluginuserInputJsonMaps) {
			String sampleName = (String) userInputJsonMap.get("sample");
			String barcodeId = (String) userInputJsonMap.get("barcodeId");
			barcodeSampleMap.put(barcodeId, sampleName);
		}		
	}
	
	/**
	 * Start notification whose body begins with the execution timestamp; the first two arguments
	 * are passed empty and the reply is only logged.
	 */
	private static void sendEmail1() throws Exception {
		WSStubConnections wsconn = WSStubConnections.getInstance();
		String emailBodyOnStartOfUpload = pluginExecTimeStamp + " Upload of files started  ";
		String emailMessage = wsconn.sendAnEmail("", "","IR-Uploader Notification" , emailBodyOnStartOfUpload);
		logger.info("\nemail 1 : " + emailMessage);		
	}
	
	/**
	 * End notification, built the same way as in sendEmail1.
	 */
	private static void sendEmail2() throws Exception {
		WSStubConnections wsconn = WSStubConnections.getInstance();
		String emailBodyOnEndOfUpload = pluginExecTimeStamp + " Upload of files completed";
		String emailMessage2 = wsconn.sendAnEmail("","", "IR-Uploader Notification" , emailBodyOnEndOfUpload);
		logger.info("\nemail 2 : " + emailMessage2);
	}


	/**
	 * Prints the server's raw version JSON to stdout for -o version.
	 */
	private static void onVersionEvent() throws Exception {
		WSStubConnections wsconn = WSStubConnections.getInstance();
		System.out.println(wsconn.getVersion());
	}

	/**
	 * Prints the workflow list reply to stdout for -o workflow.
	 */
	private static void onWorkflowEvent() throws Exception {
		WSStubConnections wsconn = WSStubConnections.getInstance();
		System.out.println(wsconn.getWorkflowListAndApplicationType());
	}


	/**
	 * Serializes obj as pretty-printed JSON through jf and m, and appends a newline.
	 */
	public static String toJSON(Object obj) throws IOException {
		StringWriter sw = new StringWriter();
		JsonGenerator jg = jf.createJsonGenerator(sw);
		jg.useDefaultPrettyPrinter();
		m.writeValue(jg, obj);
		return sw.toString() + "\n";
	}

}
