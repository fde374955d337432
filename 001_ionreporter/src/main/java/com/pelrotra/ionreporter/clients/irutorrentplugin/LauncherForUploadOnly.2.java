package com.pelrotra.ionreporter.clients.irutorrentplugin;

import com.pelrotra.ionreporter.clients.irucore.ChannelManager;
import com.pelrotra.ionreporter.clients.irucore.ClientUtils;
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
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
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
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;

/**
 * Ion Reporter upload launcher for the Torrent Suite plugin. Reads the plugin
 * configuration, checks the connection to Ion Reporter, prepares the upload
 * settings and runs the event for the requested run level.
 */
public class LauncherForUploadOnly {

    /**
     * Set to 1 only on the workflow/version/userDetails path and handed to WSStubConnections
     * before that connection is opened; the full upload path leaves it at 0.
     */
    private static int quickMode = 0 ;
    private static Logger logger = null;
    private static BufferedWriter blockStatusBW = null;
    private static StringBuffer forBlockStatusPre = new StringBuffer();
    private static StringBuffer forBlockStatus = new StringBuffer();
    static String protocol = "";
    static String userName = "";
    static String password = "";
    static String authToken = "";
    static String serverAddress = "";
    static String port = "";
    static String runOption  = "";
    static String pluginExecTimeStamp = "";
    static String pluginSubmissionCount = "";
    static String uploadSessionTrackID = "";
    static String torrentPluginConfigJSONFileName = "";
    static ObjectMapper jsonMapper = new ObjectMapper();
    static Properties iruProperties = new Properties();
    static Map<String, String> inValidatedSamplesMap = new HashMap<String, String>();
    static Map<String, String> inValidatedVCFSamplesMap = new HashMap<String, String>();
    static Map<String, Object> startPluginJsonMap = null;
    static Map<String, Object> runinfoJsonMap = new HashMap<String, Object>();
    static Map<String, Object> sampleinfoJsonMap = new HashMap<String, Object>();
    static Map<String, Object> runinfoPluginJsonMap = new HashMap<String, Object>();
    static Map<String, Object> runinfoPluginuserInpJsonMap = new HashMap<String, Object>();
    static ArrayList<Map<String, Object>> runinfoPluginuserInputInfoJsonMaps = new ArrayList<Map<String, Object>>();
    static Map<String, Object> runpluginJsonMap = new HashMap<String, Object>();
    static Map<String, Object> planJsonMap = new HashMap<String, Object>();
    static Map<String, Object> planBarcodedSamplesJsonMap = new HashMap<String, Object>();
    static Map<String, Object> pluginconfigJsonMap = new HashMap<String, Object>();
    static Map<String, Object> expMetaJsonMap = new HashMap<String, Object>();
    static Map<String, Object> dataManagementJsonMap = new HashMap<String, Object>();
    static Map<String, Object> dependsJsonMap = new HashMap<String, Object>();
    static boolean userInputsSectionIsAbsent = false;
    static boolean sampleInfoSectionIsAbsent = false;
    static boolean planBarcodedSamplesSectionIsAbasent = false;
    static boolean presenceOfSignalProcessingInputFiles = true;
    static boolean presenceOfBaseCallerInputFiles = true;
    static boolean presenceOfIntermediateFiles = true;
    static boolean presenceOfOutputFiles = true;
    static Map<String, Object> currentWorkflowList = null;
    static String pluginName= "IonReporterUploader";
    static String pluginVersion= "3.6.2 r58489";
    static String TSReportVersion= "3.2.1-1";
    static Properties TSReportVersionsProperties = null;
    static String TSPluginResultID= "";
    static String IRVersion= "42"; 
    static String IRVersionFormattedForDisplay = "IR 4.2";
    static String IRVersionFormattedForApi = "42";
    static double IRVersionFormattedDouble = 4.2 ;
    static boolean isCloudIRServerDeployment = true;
    static String statusBlockSummaryHtmlFileName = "summary.html";
    static String instrumentName = "";
    static String runName = "";
    static String TSReferenceName = "";
    static String instrumentType = "Unknown";
    static String orgUploadPath = "";
    static String sampleUploadPath = "";
    static String runLevel = "";
    static boolean isAPGMRun = false;
    static boolean isAProtonRun = false;
    static int fileSegmentSize = 128 * 1024 * 1024;
    static int numParallelStreams =  5;
    static int filesOpenCountMax = 5;
    static int segmentUploadRetryCount = 3;
    static int fileUploadRetryCount = 3;
    static int ctrlSignalsRetryCount = 3;
    static int maxHttpConnectionsForS3 = 50;
    static int connectionTimeOutForS3  = 30 * 60 * 1000;	// 30 minutes;
    static int socketTimeOutForS3  = 30 * 60 * 1000;	// 30 minutes;
    static boolean tcpKeepAliveForS3  = true;
    static int maxErrorRetryForS3  = 15;
    static int uploadAssemblyTimeoutInMinutes = 90;    // 1 hour 30 minutes
    static boolean slowerTwoStageS3Upload = false; 
    static int  retryDirectS3BeforeSwitchingToTwoStageS3Upload = 3;
    static String instrument_serial_number = "";
    private static String tsChipId = "";
    static String blockId = "";
    static String numBlocksString = "";
    static boolean s3UploadRequired = true;
    static boolean s3UploadIsDirect = true;
    static boolean e1_availableStorageSpaceCheck = true;
    static String uploadFileTypeOption  = "bam_only";
    static String qcOption = "no_check";
    static boolean uploadBam = true;
    static boolean uploadVcf = true;
    static boolean uploadMappedBam = true;
    static boolean uploadBamFilesForAnnotationWorkflows = false;
    static String analysisDir = "";
    static String commonScratchWriteDir = "";
    static String resultsDir = ""; 
    private static StatusReporter statusReporter = null;
    private static boolean flag_uploaderReady = false;
    private static boolean flag_allSamplesAreInvalid = false;
    private static String allSamplesInvalidReason = "";
    private static long statusUpdate = 0;
    private static long uploadRemainingTime = 0;
    /**
     * Entry point. Quick run options (workflow, version, userDetails) check the connection and
     * exit with status 0 whatever the outcome. Every other option reads startplugin.json, resolves
     * server settings, assigns per-sample version suffixes, starts the upload channel and
     * dispatches on the run level. The outer finally always writes the status summary, uploads
     * logs and drains the channel manager before exiting with 0 on success or 1 on any exception.
     */
    public static void main(String[] args) {
        int exitCode = 0;
        // The literal text "null" is stored, not a null reference, so string operations on
        // authToken cannot throw before a real token is read from -t or the plugin configuration.
        authToken  = "null"; 
        Date initDate = new Date();
        ChannelManager cm = null;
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
                if(cl.hasOption("h")) {
                    System.out.println("[-j plugin starter config file] [-p protocol] [-a serverURL] [-x port] [-t auth token] [-l log file] [-v version] [-o run option] ");
                    System.exit(1);
                }
                basicOptionChecks(cl);
                String msg = "";
                int connectionOpenError = 0;
                // Quick options return before the logger is created, which is why this branch
                // reports only through System.err and never touches the logger.
                if(runOption.equals("workflow") || runOption.equals("version") || runOption.equals("userDetails")){
                    try{
            			quickMode = 1;
                		WSStubConnections wsconn = WSStubConnections.getInstance();
                		WSStubConnections.setQuickMode(quickMode);
                		wsconn.getProxySettingsFromEnvironmentVariableIfAvailable(false);
                		// Validation and connection opening come before authCheck because
                		// authCheck runs on the connection they set up.
                		validateConfiguration();
                		connectionOpenError = basicConnectionOpen(userDetailsJson);
                		ResponseEntity response = wsconn.authCheck();
                        String output =  response.getBody().toString();
                        // Any body not starting with "SUCCESS" counts as an authentication
                        // failure, but the requested event still runs below.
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
            			// A connection error replaces the message with "=" rather than appending
            			// to it, so an earlier authentication message is dropped.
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
                	// The exit status is 0 even when connection or authentication failed; callers
                	// can only tell from the printed error text.
                	System.exit(0);
                }
                // The logger is created only here, after the quick-option branch, so the early
                // System.exit(1) paths above cannot log.
                logger = LoggerFactory.getLogger(LauncherForUploadOnly.class);
                logger.info("Ion Reporter Analysis Launcher Client Started...");
                // The properties file is looked up under the RUNINFO__PLUGIN_DIR environment
                // variable, and a missing file ends the process at once with status 1, before any
                // status file exists.
                File iruPropertiesFile = new File(System.getenv("RUNINFO__PLUGIN_DIR"), "IonReporterUploader.properties");
                if(!iruPropertiesFile.exists()) {
                    System.err.println("ERROR unable to find the IonReporterUploader Properties file " + iruPropertiesFile.getAbsolutePath());
                    System.exit(1);
                }
                FileInputStream iruPropertiesFileIS = new FileInputStream(iruPropertiesFile);
                iruProperties.load(iruPropertiesFileIS);
                iruPropertiesFileIS.close();
                // The properties value is only a fallback; an "upload" entry in pluginconfig
                // further below overrides it.
                if( iruProperties.containsKey("upload.file.type") && (!iruProperties.getProperty("upload.file.type").isEmpty()) ) {
                    uploadFileTypeOption = iruProperties.getProperty("upload.file.type").trim();
                }
                File logFile;
                if(cl.hasOption("l")){
                    logFile = new File(cl.getOptionValue("l"));
                }else{
                    logFile = new File(".", "IonReporterPlugin.log");
                }
                // A default log file in the working directory is created when absent;
                // getParentFile() is non-null here because both the -l path and the default are
                // built with a parent part.
                if(!logFile.exists()){
                    logFile.getParentFile().mkdirs();
                    logFile.createNewFile();
                }
                String logHome = System.getProperty("log.home");
                logger.info("log file is "+ new File(logHome,"log.txt").getAbsolutePath());
                logger.info("run option is " + runOption);
                if(!cl.hasOption("j"))
                    throw new RuntimeException("PLUGIN INTERNAL ERROR  :  RunTime Configuration JSON File must be specified with -j option, at plugin invocation."); 
                // This text goes at the head of the pre-run status block written by
                // windUpStatusBlockForPre.
                forBlockStatusPre.append("Upload to Ion Reporter is in progress. Please click <a href=status.html>here</a> for the upload status.\n");
                torrentPluginConfigJSONFileName = cl.getOptionValue("j");
                File pluginConfigFile = new File(torrentPluginConfigJSONFileName);
                try { 
                    startPluginJsonMap = jsonMapper.readValue(pluginConfigFile, Map.class); 
                } catch(Exception e) {  
                    throw new RuntimeException("ERROR  :  could not read json data from startplugin.json " + torrentPluginConfigJSONFileName, e);
                }
                try { 
                    pluginconfigJsonMap = (Map<String, Object>) startPluginJsonMap.get("pluginconfig"); 
                } catch(Exception e) { 
                    throw new RuntimeException("ERROR  :  could not read json data [startplugin.json] [pluginconfig]   " + torrentPluginConfigJSONFileName, e);
                }
                // A missing or null "upload" entry is ignored on purpose, keeping the properties
                // or built-in value "bam_only".
                try {
                    uploadFileTypeOption = pluginconfigJsonMap.get("upload").toString().trim();
                } catch(Exception x) { 
                    ; 
                }
                logger.info("Upload Files of type(s) : " + uploadFileTypeOption);
                // Both flags start true and are only cleared. For example, "vcf_only" clears
                // uploadBam and keeps uploadVcf, "both" keeps both, and any unrecognised value
                // clears both.
                if(!uploadFileTypeOption.equalsIgnoreCase("bam_only") && !uploadFileTypeOption.equalsIgnoreCase("both")) { uploadBam = false; }
                if(!uploadFileTypeOption.equalsIgnoreCase("vcf_only") && !uploadFileTypeOption.equalsIgnoreCase("both")) { uploadVcf = false; }
                try { 
                    planJsonMap = (Map<String, Object>) startPluginJsonMap.get("plan"); 
                } catch(Exception e) {  
                    throw new RuntimeException("ERROR  :  could not read json data [startplugin.json] [plan]   " + torrentPluginConfigJSONFileName, e);
                }
                // barcodedSamples may arrive either as a JSON object or as a string that itself
                // holds JSON; the cast is tried first and the string is parsed only if the cast
                // throws.
                try { 
                    planBarcodedSamplesJsonMap = (Map<String, Object>) planJsonMap.get("barcodedSamples"); 
                } catch(Exception e) { 
                    try {
                        String tryString = (String) planJsonMap.get("barcodedSamples");
                        planBarcodedSamplesJsonMap = (Map<String, Object>) jsonMapper.readValue(tryString, Map.class);
                    } catch(Exception x) {
                        // An unreadable section is not an error: the map is reset to empty so the
                        // barcode merge loop below runs zero times.
                        planBarcodedSamplesSectionIsAbasent = true;
                        logger.info("[startplugin.json] [plan] [barcodedSamples] section not found, OK");
                    planBarcodedSamplesJsonMap = new HashMap<String, Object>();
                    }
                }
                // A JSON null or absent key casts without throwing, so it is caught here rather
                // than in the catch blocks above.
                if(planBarcodedSamplesJsonMap == null) { 
                    planBarcodedSamplesSectionIsAbasent = true; 
                    planBarcodedSamplesJsonMap = new HashMap<String, Object>();
                }
                try { 
                    // depends is optional, and a failed cast leaves the map empty without stopping
                    // the run.
                    if(startPluginJsonMap.containsKey("depends")) { dependsJsonMap = (Map<String, Object>) startPluginJsonMap.get("depends"); }
                } catch(Exception e) { 
                    ;
                }
                try { 
                    expMetaJsonMap = (Map<String, Object>) startPluginJsonMap.get("expmeta"); 
                } catch(Exception e) { 
                    throw new RuntimeException("ERROR  :  could not read json data [startplugin.json] [expmeta]   " + torrentPluginConfigJSONFileName, e); 
                }
                try { 
                    tsChipId = (String) expMetaJsonMap.get("chipBarcode"); 
                } catch(Exception x) { 
                    logger.info("WARNING  :  could not read json data [startplugin.json] [expmeta] [chipBarcode]   " + torrentPluginConfigJSONFileName);
                }
                // A missing chip barcode gets a random "Unknown_<uuid>" id, so two runs without a
                // barcode never share one.
                if((tsChipId == null) || tsChipId.isEmpty()) {
                	tsChipId = "Unknown_" + UUID.randomUUID().toString();
                	logger.info("WARNING  :  unable to extract the chip barcode id from the plan. " );
                	logger.info("            Assuming a random generated id of " + tsChipId);
                }
                try { 
                    instrumentName = (String) expMetaJsonMap.get("instrument"); 
                    // An empty instrument name falls back to the "pgm" key; a null one throws and
                    // is only logged, leaving instrumentName null.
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
                // Each data-management flag defaults to true, and only an explicit non-null value
                // overrides it. A non-Boolean value throws ClassCastException and aborts the run.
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
                // Deleted or archived output files make the whole upload impossible, so the run
                // aborts here and records FATAL in the status block.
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
                // analysis_dir, results_dir and library are required; a missing key throws
                // NullPointerException from toString() and ends the run.
                analysisDir = runinfoJsonMap.get("analysis_dir").toString();
                logger.info("plugin directory is "+ runinfoJsonMap.get("plugin_dir"));
                resultsDir = runinfoJsonMap.get("results_dir").toString();
                logger.info("Is a barcoded run : " + isBarcodeRun());
                TSReferenceName = runinfoJsonMap.get("library").toString( );
                // This null check can never fire because toString() above would already have
                // thrown on null. The real normalisation is the "none" check below.
                if(TSReferenceName == null) { 
                    TSReferenceName = ""; 
                }
                if(TSReferenceName.equalsIgnoreCase("none")) { 
                    TSReferenceName = ""; 
                }
                if(runinfoJsonMap.containsKey("pluginresult") ) { 
                    TSPluginResultID = runinfoJsonMap.get("pluginresult").toString( ); 
                }
                if((TSPluginResultID == null) || TSPluginResultID.isEmpty()) {
                    TSPluginResultID = ""; 
                }
                if(runinfoJsonMap.containsKey("systemType")) {
                    instrumentType = (String) runinfoJsonMap.get("systemType");
                }
                // systemType wins over platform; "Unknown" is used only when both are missing or
                // empty.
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
                // name and version are required in runinfo.plugin, so toString() throws on a
                // missing key. results_dir becomes the shared scratch directory where every
                // status, timestamp and counter file is read and written.
                pluginName = runinfoPluginJsonMap.get("name").toString( ); 
                commonScratchWriteDir = (String) runinfoPluginJsonMap.get("results_dir");
                pluginVersion = runinfoPluginJsonMap.get("version").toString( ); 
                if(pluginVersion == null ) {
                    pluginVersion = "" ;
                }
                logger.info("IonReporterUploader Version is " + pluginVersion);
                boolean needToCreateUserInputs = false;
                try {
                    // userInput has two accepted shapes: an object holding a "userInputInfo" list,
                    // or the list itself. The object form is tried first, and a ClassCastException
                    // falls through to the list form.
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
                // An empty or null list is treated the same as an absent section, so samples are
                // synthesised from the basecaller output.
                if((runinfoPluginuserInputInfoJsonMaps == null) || runinfoPluginuserInputInfoJsonMaps.isEmpty()) { 
                    userInputsSectionIsAbsent = true; 
                    needToCreateUserInputs = true;
                }
                // Without a plan that configures the uploader, one user-input entry is built per
                // basecaller dataset, and all of them share one random setid.
                if(needToCreateUserInputs) {
                    logger.info("WARNING  :  Could not read json data [startplugin.json] [runinfo][plugin][userInput][userInputInfo]... " + torrentPluginConfigJSONFileName);
                    forBlockStatus.append("\nTS Analysis is not associated to a plan where IonReporterUploader is enabled and configured.\n");  
                    forBlockStatus.append("IonReporterUploader will scan through the basecaller outputs and upload all available samples.\n\n");  
                    File basecallerJsonFile = new File((String)runinfoJsonMap.get("basecaller_dir"), "datasets_basecaller.json");
                    ArrayList<Map<String, Object>> datasetsList = new ArrayList<Map<String, Object>>();
                    try { 
                        getBaseCallerMap((String)runinfoJsonMap.get("basecaller_dir"), datasetsList); 
                    } catch(Exception x) { 
                        // A basecaller read failure marks every sample invalid before throwing, so
                        // the summary in the finally block reports "BaseCaller Error".
                        flag_allSamplesAreInvalid = true;
                        allSamplesInvalidReason = "BaseCaller Error";
                        throw new RuntimeException("ERROR  :  BaseCaller Files Reading Error on Torrent Suite Analysis", x); 
                    }
                    runinfoPluginuserInputInfoJsonMaps = new ArrayList<Map<String, Object>>();  
                    String analysisDirName = (String) runinfoJsonMap.get("analysis_dir");  
                    analysisDirName = (new File(analysisDirName)).getName();
                    String uniqueString = UUID.randomUUID().toString();
                    int i1 = 1; 
                    for(Map<String, Object> dataset : datasetsList) {
                        // Datasets flagged "_iru_isFiltered" by getBaseCallerMap are skipped.
                        if(dataset.containsKey("_iru_isFiltered")) {
                            continue;
                        }
                        HashMap<String, Object> runinfoPluginuserInputJsonMap = new HashMap<String, Object>();
                        String sampleNameRefined = "";
                        String individualBarcodeId = "";
                        // In barcoded runs dataset_name is expected as "<prefix>/<barcode>"; the
                        // sample name becomes "<analysisDirName>_<barcode>". For example, dataset
                        // "abc/IonXpress_001" in directory "Auto_R1" gives
                        // "Auto_R1_IonXpress_001". Unmatched reads are skipped, and a name without
                        // "/" throws.
                        if(isBarcodeRun()) {
                            sampleNameRefined = analysisDirName;
                            try {
                                String datasetNameFields[] = ((String) dataset.get("dataset_name")).split("/");
                                individualBarcodeId = datasetNameFields[1].trim();
                                if(individualBarcodeId.equalsIgnoreCase("No_barcode_match")) { continue; }
                                sampleNameRefined = sampleNameRefined + "_" + individualBarcodeId;
                            } catch(Exception e) {
                                logger.info("Error extracting barcode information from the datasets_basecaller.json  " + basecallerJsonFile.getAbsolutePath(), e);
                                throw new Exception( "Error extracting barcode information from the datasets_basecaller.json  " + basecallerJsonFile.getAbsolutePath());
                            } 
                        }else{
                            sampleNameRefined = analysisDirName;
                            // For non-barcoded runs the last key of sampleinfo wins; HashMap
                            // iteration order is unspecified, so with several keys the chosen name
                            // is not predictable. At this point sampleinfoJsonMap has not yet been
                            // read from startplugin.json, so this only uses whatever it already
                            // holds.
                            if((sampleinfoJsonMap != null) && (!sampleinfoJsonMap.isEmpty())) {
                                for(String s : sampleinfoJsonMap.keySet()) {
                                    sampleNameRefined = s;
                                }
                            }
                        }
                        // Spaces are replaced because sample names are later used in upload paths
                        // and server-side names.
                        sampleNameRefined =   sampleNameRefined.replace(' ', '_');
                        runinfoPluginuserInputJsonMap.put("Workflow", "");
                        runinfoPluginuserInputJsonMap.put("sample", sampleNameRefined);
                        runinfoPluginuserInputJsonMap.put("barcodeId", individualBarcodeId);
                        runinfoPluginuserInputJsonMap.put("Relation", "");
                        runinfoPluginuserInputJsonMap.put("RelationRole", "self");;
                        runinfoPluginuserInputJsonMap.put("Gender", "Unknown");
                        runinfoPluginuserInputJsonMap.put("setid", uniqueString);
                        runinfoPluginuserInputJsonMap.put("sampleNameSource", "iruGenerated");
                        runinfoPluginuserInputInfoJsonMaps.add(runinfoPluginuserInputJsonMap);
                        // i1 is incremented but never read.
                        i1++;
                    }
                    // The synthesised list is written back into runinfo.plugin so later code that
                    // reads the plugin map sees the same entries.
                    runinfoPluginJsonMap.put("userInput", runinfoPluginuserInputInfoJsonMaps);
                    logger.info("            Created a temporary section for [runinfo][plugin][userInput] in startplugin.json ...");
                }
                // A qc option in pluginconfig, checked second, overrides one given in userInput.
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
                // Manual QC stops the run on purpose. The exception is caught like any other
                // failure, so the process still exits with status 1.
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
                // sampleinfo is read only after the synthesised entries are built, so the sample
                // name chosen above comes from the initial empty map.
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
                // resolvePgmOrProtonRun must run before the isAPGMRun and isAProtonRun checks
                // below; both flags are false until it is called.
                resolvePgmOrProtonRun();
                blockId = (String) runpluginJsonMap.get("blockId");
                // numBlocks is required; a missing key throws NullPointerException.
                numBlocksString = runpluginJsonMap.get("numBlocks").toString( ); 
                // The HTML summary is written once per run: by the pre level on Proton and by the
                // single run on PGM. Block and post levels never open it.
                if( (isAProtonRun && runLevel.equalsIgnoreCase("pre")) || isAPGMRun) {
                    blockStatusBW = new BufferedWriter(new FileWriter(new File(commonScratchWriteDir, statusBlockSummaryHtmlFileName)));
                }
                statusReporter = new StatusReporter(pluginName, TSPluginResultID, commonScratchWriteDir, runLevel, blockId);
                // Old status is cleared only by the first run level, so block and post levels add
                // to what pre left behind.
                if( (isAProtonRun && runLevel.equalsIgnoreCase("pre")) || isAPGMRun) {
                    statusReporter.cleanUp();
                }
                if( (isAProtonRun && runLevel.equalsIgnoreCase("pre")) || (isAProtonRun && runLevel.equalsIgnoreCase("post")) ) {
                    statusReporter.setProgress("");
                }
                statusReporter.putRunLevelStatus("Running", "false", "", null);
                statusReporter.newWriteJson();
                HashSet<String> consolidatedInvalidSamplesSet = null;
                // The post level inherits failures recorded by earlier levels. "__ALL__SAMPLES__"
                // is a marker that invalidates every sample, and it is not itself entered as a
                // sample name.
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
                // Each barcode in the plan's barcodedSamples is merged into the first user-input
                // entry with the same barcodeId. The entry is renamed to the plan's sample name
                // and marked so a second sample naming the same barcode cannot overwrite it.
                // Missing pieces are logged and skipped, never fatal.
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
                            if(runinfoPluginuserInputJsonMap.containsKey("detailsAreFromBarcodeSamples")) {
                                logger.info("WARN   :   Unable to merge barcode details \"" + bcode + "\" from barcodedSamples section. "
                                                    + "Such a barcode info was already merged from some other sample on the barcodeSamples set. " 
                                                    + "Ignoring the barcode details from the barcodedSamples section.");
                                break;
                            }
                            // All plan fields are copied first, and sample, NucleotideType and
                            // source are then set explicitly so they take precedence over copied
                            // keys of the same name.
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
                            // In non-barcoded runs every entry is renamed to each sampleinfo key
                            // in turn, so with several keys the last one iterated wins. In
                            // barcoded runs only entries whose sample name matches the key receive
                            // the attributes.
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
                // The progress hash directory is set before initProgressHash, which uses it.
                ClientUtils.setProgressHashDir( (String) runinfoJsonMap.get("results_dir"));
                ClientUtils.initProgressHash(filesOpenCountMax);
                // more checks after all maps are created.
                String plannedBarcodeKit = (String) planJsonMap.get("barcodeId"); 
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
                // A mismatch between the planned and actual barcode kit is only logged and does
                // not stop the upload.
                if(!plannedBarcodeKit.equalsIgnoreCase(experimentBarcodeKit)) {
                    logger.info("WARNING  :  Inconsistency in the planned barcode kit and the experiment barcode kit.  " 
                                + "Planned barcode kit = \"" + plannedBarcodeKit + "\"   " 
                                + "Expermient barcode kit = \"" + experimentBarcodeKit + "\"");
                }
                // Each connection setting takes a command-line option first and falls back to
                // pluginconfig; if both are missing or empty the run aborts. Port, protocol and
                // server also have all inner spaces removed.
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
                // An empty API version string means the given version was not recognised, and the
                // run aborts.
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
                    TSReportVersionsProperties.load(new FileInputStream(TSReportVersionsFile));
                    TSReportVersion = TSReportVersionsProperties.getProperty("Torrent_Suite");
                } catch(Exception e) { 
                    throw new RuntimeException("ERROR  :  could not read the TS analysis report version file " + TSReportVersionsFile.getAbsolutePath() + "  ...exit(1)...");
                }
                logger.info("TS Analysis Report Version is " + TSReportVersion);
                // Only the first three characters are parsed, for example "3.2.1-1" gives 3.2. A
                // two-digit minor version such as "3.10" would read as 3.1.
                double TSReportVersionNumber = Double.parseDouble(TSReportVersion.substring(0, 3));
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
                }
                logger.info("IR Version to talk to, is " + IRVersionFormattedForDisplay + "  (" + IRVersionFormattedForApi + ")");
                // timestamp.txt, submissionCount.txt and serial.txt must already exist in the
                // scratch directory; each is read from its first line, and a missing file aborts
                // the run.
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
                    // The count gets a "v" prefix, for example "3" becomes "v3", and it forms the
                    // last part of the upload path.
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
                // The pre status block is written before connecting so users see progress even if
                // the connection fails; it is written again in the finally block.
                windUpStatusBlockForPre();
                WSStubConnections wsconn = WSStubConnections.getInstance();
                wsconn.getProxySettingsFromEnvironmentVariableIfAvailable(false);
                logger.info("opening connection ...");
                statusUpdate = uploadRemainingTime;
                ClientUtils.progressReport(0, 3, "Opening Connection", "Opening connection" , statusUpdate);
                int connResult = basicConnectionOpen(userDetailsJson);
                // Only result 1 counts as a failure; any other non-zero result goes on as if
                // connected.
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
                if(!authCheckMessage.startsWith("SUCCESS")) {
                    String emsg = "ERROR  :  Authentication Failed";
                    forBlockStatus.append("\n" +  emsg + "\n");
                    ClientUtils.progressReport( 0, 0, emsg, "", 0 );
                    throw new RuntimeException(emsg + " !!!");
                }
                logger.info("                        ... auth check is fine.");
                String dataRootSubFolder = pluginExecTimeStamp;
                wsconn.setDataRootSubFolder(dataRootSubFolder);
                wsconn.setPluginSubmissionCount(pluginSubmissionCount);
                wsconn.setCtrlSignalsRetryCount(ctrlSignalsRetryCount);
                wsconn.setIRVersionFormattedDouble(IRVersionFormattedDouble);
                if(!UploadUtilities.eulaCheck(authToken, new ResponseStatus())) {
                    ClientUtils.progressReport( 0, 0, "ERROR : User credential error", "", 0 );
                    throw new RuntimeException("ERROR  :  User credential error");
                }
                try {
                    orgUploadPath = wsconn.getUploadPath(new ResponseStatus());
                } catch(Exception x) {
                    logger.info("");
                    logger.info("ERROR  :  Unable to extract upload destination path for VCF file uploads. No VCF files could be uploaded. ");
                    logger.info("");
                }
                statusReporter.setOrgUploadPath(orgUploadPath);
                // Upload path is <orgUploadPath>/<timestamp>/<vN>. If getUploadPath failed,
                // orgUploadPath stays empty and the path starts with the separator.
                sampleUploadPath = orgUploadPath + File.separator + pluginExecTimeStamp + File.separator + pluginSubmissionCount;
                if((isAPGMRun || (isAProtonRun && runLevel.equals("pre")))) {
                    System.out.println("Upload Destination Path is "+ sampleUploadPath);
                }
                wsconn.setSampleUploadPath(sampleUploadPath);
                // S3 flags
                if(IRVersionFormattedDouble <  4.0 ) {
                    s3UploadRequired = false;
                }
                if(s3UploadRequired) {
                    s3UploadRequired = UploadUtilities.getS3UploadRequirement();
                    s3UploadIsDirect = UploadUtilities.isS3Direct();
                }
                wsconn.setS3UploadRequired(s3UploadRequired);
                wsconn.setS3UploadIsDirect(s3UploadIsDirect);
                wsconn.setAvailableStorageSpaceCheck(e1_availableStorageSpaceCheck);
                isCloudIRServerDeployment = wsconn.isCloudIRServerDeployment();
                String s = null;
                // Stream count and segment size come from properties keyed by deployment and
                // instrument: local.ir.*, pgm.* or proton.*. toUpperCase() runs before the null
                // check, so a missing segment-size key throws NullPointerException rather than the
                // message below.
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
                // If a cloud run is neither PGM nor Proton, s is still null here.
                fileSegmentSize = ClientUtils.convertHumanReadableMemorySizesToNum(s);
                // Per-run pluginconfig values override the properties file; missing or unparseable
                // values are ignored without notice.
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
                // Retry counts, S3 client settings and timeouts are optional overrides of the
                // field defaults. A present but non-numeric value throws NumberFormatException and
                // aborts the run, and only upload.assembly.timeout gets a clear message.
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
                if(iruProperties.containsKey("upload.assembly.timeout") && (!iruProperties.getProperty("upload.assembly.timeout").isEmpty())) {
                    try {
                       uploadAssemblyTimeoutInMinutes = Integer.parseInt(iruProperties.getProperty("upload.assembly.timeout"));
                    } catch(Exception x) {
                        throw new RuntimeException("ERROR  :  Unable to detrmine the value of the key \"upload.assembly.timeout\" from IonReporterUploader.properties file " + iruPropertiesFile.getAbsolutePath()) ;
                    }
                }
                Properties sampleVersionSuffixes = new Properties();
                // Proton block and post levels reuse the version suffixes the pre level saved, so
                // every level uploads under the same versioned sample names; the file must exist
                // or loading throws.
                if(isAProtonRun  && (runLevel.equalsIgnoreCase("block") || runLevel.equalsIgnoreCase("post")) ) {
                    File vsuffFile = new File(commonScratchWriteDir, "sampleVersionCounts.properties");
                    sampleVersionSuffixes.load(new FileInputStream(vsuffFile));
                }
                // Each sample gets separate BAM and VCF names of the form <name>_v<n> and
                // <name>_VCF_v<n>; RNA samples get "_RNA" first. A suffix stored as "--" or empty
                // means the server lookup failed earlier, and the sample is recorded as invalid
                // instead of being uploaded.
                for(Map<String, Object> runinfoPluginuserInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {
                    String reason = "";
                    String givenSampleName = (String) runinfoPluginuserInputJsonMap.get("sample");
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
                    if(sampleVersionSuffixes.containsKey(givenBamSampleName)) {
                        versionSuffixBam = sampleVersionSuffixes.getProperty(givenBamSampleName);
                        if((versionSuffixBam.isEmpty() || versionSuffixBam.equals("--"))) {
                            isAnInvalidBamSample = true; 
                        }else{
                            runinfoPluginuserInputJsonMap.put("sample", givenBamSampleName + "_v" + versionSuffixBam);
                        }
                    }else{
                        try{
                            versionSuffixBam = wsconn.getNextNonExistingSampleNameSuffix(givenBamSampleName, 
                                                                                  authToken, "grws_1_2", runinfoPluginuserInputInfoJsonMaps, 
                                                                                  null, IRVersionFormattedForApi, "");
                            sampleVersionSuffixes.put(givenBamSampleName, versionSuffixBam); 
                            runinfoPluginuserInputJsonMap.put("sample", givenBamSampleName + "_v" + versionSuffixBam);
                        }catch(Exception e) {
                            // "--" is stored so later run levels also skip this sample instead of
                            // retrying the lookup.
                            sampleVersionSuffixes.put(givenBamSampleName, "--");
                            reason = "Unable to check if bam sample exists on db"; 
                            logger.info("ERROR  :  " + reason, e); 
                            isAnInvalidBamSample = true;
                        }
                    }
                    if(isAnInvalidBamSample) {
                        reason = "Unable to check if bam sample exists on db"; 
                        logger.info("ERROR  :  " + reason);
                        // Reasons from earlier levels are kept and joined with " && ".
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
                    // setid gets the run timestamp appended, so repeated submissions form distinct
                    // sets; the VCF set id is the same with a "VCF_" prefix.
                    String setid = (String) runinfoPluginuserInputJsonMap.get("setid");
                    runinfoPluginuserInputJsonMap.put("setid", setid + "_" + pluginExecTimeStamp);
                    runinfoPluginuserInputJsonMap.put("vcfSetid", "VCF_" + setid + "_" + pluginExecTimeStamp);
                    if(IRVersionFormattedDouble >= 4.0) {
                        UploadUtilities.translateRelationsAndRoles(runinfoPluginuserInputJsonMap);
                    }
                }
                // Only the Proton pre level saves the suffixes, for the block and post levels to
                // load.
                if((isAProtonRun && runLevel.equalsIgnoreCase("pre"))) {
                    File vsuffFileOut = new File(commonScratchWriteDir, "sampleVersionCounts.properties");
                    sampleVersionSuffixes.store(new FileOutputStream(vsuffFileOut), "");
                }
                // The shutdown hook is registered only after samples are set up.
                Runtime.getRuntime().addShutdownHook(new ShutdownThread());
                try {
                    // On Proton the pre level creates the session id and later levels read it
                    // back, so all levels report under one session. An I/O failure clears the id,
                    // which turns off the session-start call below.
                    uploadSessionTrackID = java.util.UUID.randomUUID().toString();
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
                // The session is started only once per run (PGM, or Proton pre) and only for IR
                // 1.6 and later. A failure is logged but not fatal.
                if( (!uploadSessionTrackID.isEmpty()) && (IRVersionFormattedDouble >= 1.6) && 
                    (isAPGMRun || (isAProtonRun && runLevel.equals("pre"))) ) {
                    if(!wsconn.uploadSessionStart(uploadSessionTrackID)) {
                        logger.info("WARNING  :  Unable to track upload session status : start");
                    }
                }
                cm = ChannelManager.getInstance();
                cm.setFileSegmentSize(fileSegmentSize);
                cm.setNumberOfParallelStreams(numParallelStreams);
                cm.setSegmentRetryCount(segmentUploadRetryCount);
                // The channel manager must be set up before start(); the finally block signals no
                // more work and waits for it to finish.
                cm.start();
                //-- Sanity Check.
                byte [] btest = {49,50,51} ;
                wsconn.uploadAFileFromBytes("", "sanityTest.txt", btest, new ResponseStatus());
                //-- we are ready.
                flag_uploaderReady = true;
                populateBarcodeSampleRefinedMap();
                //-- cross check
                crossCheckBarcodes();
                currentWorkflowList = getCurrentWorkflows();
                // Dispatch uses endsWith, so any option ending in pre, block, post or default
                // selects that event. Anything else aborts the run.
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
                } catch(IOException x) {
                    logger.info("ERROR  :  unable to finish block status ",x);
                }
            }
        }
        logger.info("=================================================================================================================================================================");
        // System.exit is needed because the channel manager and hook threads could otherwise keep
        // the JVM alive.
        System.exit(exitCode);
    }
}
