package com.pelrotra.ionreporter.clients.irutorrentplugin;

import com.pelrotra.ionreporter.clients.irucore.ChannelManager;
import com.pelrotra.ionreporter.clients.irucore.ClientUtils;
import com.pelrotra.ionreporter.clients.irucore.UploadUtilities;
import com.pelrotra.ionreporter.clients.irucore.WSStubConnections;
import com.pelrotra.ionreporter.clients.irutorrentplugin.model.SampleDetails;
import com.pelrotra.ionreporter.clients.irutorrentplugin.model.ServerInformation;
import com.pelrotra.ionreporter.clients.irutorrentplugin.model.TsSampleInformation;
import com.pelrotra.ionreporter.common.ResponseStatus;
import com.pelrotra.ionreporter.common.UserDetailsJson;
import com.pelrotra.ionreporter.common.Util;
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
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.core.Response;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;

public class Launcher {

    private static int quickMode = 0;
    private static Logger logger = LoggerFactory.getLogger(Launcher.class);
    /**
     * Accumulates human-readable notes, such as fatal data-management or version messages, for the
     * status block.
     */
    private static StringBuffer forBlockStatus = new StringBuffer();

    /**
     * The check at 1657 compares restPoint with "grws" ignoring case, so with this default value
     * the legacy 50-character truncation is never taken.
     */
    static String restPoint = "grws_1_2";
    static String accountType = "";
    static String protocol = "";
    static String userName = "";
    static String password = "";
    static String authToken = "";
    static String serverAddress = "";
    static String port = "";
    static String runOption = "";
    static String launchOption = "upload_and_launch";
    static boolean uploadOnly = false;

    static String pluginExecTimeStamp = "";
    static String pluginSubmissionCount = "";
    static String uploadSessionTrackID = "";
    static String torrentPluginConfigJSONFileName = "";

    static ObjectMapper jsonMapper = new ObjectMapper();
    static Properties iruProperties = new Properties();
    /**
     * Maps a sample name to its invalidation reason. Repeated failures are chained with " && ".
     */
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
    static Map<String, Object> pluginconfigDetailsJsonMap = new HashMap<String, Object>();
    static Map<String, Boolean> pluginconfigBarcodeTableMap = new HashMap<String, Boolean>();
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

    static String pluginName = "IonReporterUploader";
    static String pluginVersion = "3.6.2 r58489";

    static String TSReportVersion = "3.2.1-1";

    static Properties TSReportVersionsProperties = null;
    static String TSPluginResultID = "";
    static String IRVersion = "42";
    static String IRVersionFormattedForDisplay = "IR 4.2";
    static String IRVersionFormattedForApi = "42";
    static boolean isCloudIRServerDeployment = true;


    static String instrumentName = "";
    static String runName = "";
    static String TSReferenceName = "";
    static String instrumentType = "Unknown";

    static String orgUploadPath = "";
    static String sampleUploadPath = "";

    static String runLevel = "";
    static boolean isAPGMRun = false;
    static boolean isAProtonRun = false;

    /**
     * 134217728 bytes is 128 MiB (128 × 1024 × 1024), the default segment size until the
     * properties or the plugin configuration override it.
     */
    static int fileSegmentSize = 134217728;
    static int numParallelStreams = 5;
    static int filesOpenCountMax = 5;
    static int segmentUploadRetryCount = 3;
    static int fileUploadRetryCount = 3;
    static int ctrlSignalsRetryCount = 3;

    static int maxHttpConnectionsForS3 = 50;
    /**
     * 1800000 ms is 30 minutes. The socket timeout uses the same value.
     */
    static int connectionTimeOutForS3 = 1800000;
    static int socketTimeOutForS3 = 1800000;
    static boolean tcpKeepAliveForS3 = true;
    static int maxErrorRetryForS3 = 15;
    /**
     * The default wait is 90 minutes, which can be overridden with upload.assembly.timeout.
     */
    static int uploadAssemblyTimeoutInMinutes = 90;
    static boolean slowerTwoStageS3Upload = false;
    static int retryDirectS3BeforeSwitchingToTwoStageS3Upload = 3;

    static boolean uploadReportPdf = true;
    static String instrument_serial_number = "";

    private static String tsChipId = "";

    static String blockId = "";
    static String numBlocksString = "";

    static boolean s3UploadRequired = true;
    static boolean s3UploadIsDirect = true;
    static boolean e1_availableStorageSpaceCheck = true;

    static String uploadFileTypeOption = "bam_only";
    static String qcOption = "no_check";
    static boolean uploadBam = true;
    static boolean uploadVcf = true;
    static boolean uploadMappedBam = true;
    static boolean uploadBamFilesForAnnotationWorkflows = false;


    /**
     * Absolute path on local file system TS mounted Analysis directory used in the current
     * plugin execution.
     */
    static String analysisDir = "";

    /**
     * Absolute path on local file system to a scratch write directory common to the whole plugin execution
     */
    static String commonScratchWriteDir = "";


    /**
     * Absolute path on local file system to Results_dir from startplugin.json
     */
    static String resultsDir = "";

    static private  StatusReporter statusReporter = null;

    static private boolean flag_uploaderReady = false;
    static private boolean flag_allSamplesAreInvalid = false;


    public static void main(String args[]) {

        ResponseStatus responseStatus = new ResponseStatus();
        UserDetailsJson userDetailsJson = new UserDetailsJson();
        int exitCode = 0;
        String logPrintMessage = "";
        authToken = null;
        ChannelManager cm = null;

        String msg = "";
            
        TsSampleInformation tsSampleInformation = new TsSampleInformation();
        IRUInfoUtil irUInfoUtil = new IRUInfoUtil();
        
            
        try {

            // setup for command line options
            Options opt = new Options();
            opt.addOption("h", false, "Print help");
            opt.addOption("j", true, "Torrent Plugin runtime configuration (json) file");
            opt.addOption("l", true, "log file");
            opt.addOption("t", true, "authToken");
            opt.addOption("u", true, "userName");
            opt.addOption("w", true, "coded password");
            opt.addOption("p", true, "protocol");
            opt.addOption("a", true, "serverNameOrIP");
            opt.addOption("x", true, "port");
            opt.addOption("v", true, "version");
            opt.addOption("o", true, "Run Option");
            opt.addOption("c", true, "accountType");

            // parse command line options
            BasicParser parser = new BasicParser();
            CommandLine cl = parser.parse(opt, args);
            // Help prints the usage and exits with code 1.
            if (cl.hasOption("h")) {
                System.out
                        .println("[-j plugin starter config file] [-p protocol] [-a serverURL] [-x port] [-t auth token] [-l log file] [-v version] [-o run option] ");
                System.exit(1);
            }

            // basic checks of the parsed command line options
            basicOptionChecks(cl);
            String emsg = "";
            String output = "";
            ResponseEntity response = null;
            int connectionOpenError = 0;

            // These quick modes check the connection, perform one action and exit. They never read
            // the properties file or startplugin.json.
            if (runOption.equals("workflow") || runOption.equals("version") || runOption.equals("userDetails")) {
                try {

                    quickMode = 1;
                    WSStubConnections wsconn = WSStubConnections.getInstance();
                    WSStubConnections.setQuickMode(quickMode);
                    wsconn.getProxySettingsFromEnvironmentVariableIfAvailable(false);
                    validateConfiguration();
                    connectionOpenError = basicConnectionOpen(responseStatus, userDetailsJson);
                    response = wsconn.authCheck();
                    output = response.getBody().toString();

                    // In quick mode a failed auth check is only logged, and the requested action
                    // still runs.
                    if (null != output && !output.equalsIgnoreCase("SUCCESS")){
                        msg = msg + Util.getMessageProperties().getProperty("iru.plugin.general.error") + output;
                        logger.info("Error :" + msg);
                    }

                    if (runOption.equals("workflow")) {
                        onWorkflowEvent();
                    }

                    if (runOption.equals("version")) {
                        onVersionEvent();
                    }

                    if (runOption.equals("userDetails")) {
                        onUserDetailsEvent(userName, password, userDetailsJson);
                    }

                    if (connectionOpenError == 1) {
                        logPrintMessage = responseStatus.getResponseMessage();
                        System.err.println("ERROR : " + logPrintMessage);
                    }
                } catch (ConfigException e) {
                    emsg = e.getMessage();
                    if (emsg == null) {
                        emsg = "";
                    }

                    msg = msg + "  " + emsg.trim();
                    System.err.print("ERROR : " + msg);
                } catch (Exception e) {
                    emsg = e.getMessage();
                    if (emsg == null) {
                        emsg = "";
                    }
                    msg = msg + "  " + emsg.trim();
                    logPrintMessage = (Util.getMessageProperties().getProperty("iru.plugin.authentication.general.error"));
                    System.err.print(logPrintMessage + " " + msg);
                }
                System.exit(exitCode);
            }

            logger.info("Ion Reporter Analysis Launcher Client Started...");
            /**
             * Read IRU env
             * Properties.
             */
            File iruPropertiesFile = new File(System.getenv("RUNINFO__PLUGIN_DIR"), "IonReporterUploader.properties");
            if (!iruPropertiesFile.exists()) {
                logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.ionreporteruploader.notfound"), iruPropertiesFile.getAbsolutePath());
                System.err.println("ERROR :" + logPrintMessage);
                System.exit(1);
            }

            FileInputStream iruPropertiesFileIS = new FileInputStream(iruPropertiesFile);
            iruProperties.load(iruPropertiesFileIS);
            iruPropertiesFileIS.close();

            if (iruProperties.containsKey("upload.file.type") && (!iruProperties.getProperty("upload.file.type").isEmpty())) {
                uploadFileTypeOption = iruProperties.getProperty("upload.file.type").trim();

            }

            ServerInformation serverInformation = new ServerInformation();
            serverInformation.setUserName(userName);

            File logFile;
            if (cl.hasOption("l")) {
                logFile = new File(cl.getOptionValue("l"));
            } else {
                logFile = new File(".", "IonReporterPlugin.log");
            }

            if (!logFile.exists()) {
                logFile.getParentFile().mkdirs();
                logFile.createNewFile();
            }

            String logHome = System.getProperty("log.home");
            logger.info("log file is " + new File(logHome, "log.txt").getAbsolutePath());

            logger.info("run option is " + runOption);

            if (!cl.hasOption("j")) {
                logPrintMessage = Util.getMessageProperties().getProperty("iru.plugin.runtimeplugin.json.wrongoption");
                throw new RuntimeException(logPrintMessage);
            }


            torrentPluginConfigJSONFileName = cl.getOptionValue("j");


            File pluginConfigFile = new File(torrentPluginConfigJSONFileName);
            try {
                startPluginJsonMap = jsonMapper.readValue(pluginConfigFile, Map.class);
            } catch (Exception e) {
                logPrintMessage = Util.getMessageProperties().getProperty("iru.startplugin.json.readerror");
                throw new RuntimeException(logPrintMessage);
            }


            // capting the details from [StartPlugin.json.runinfo] section, will need this, all over.
            // good to get hold on this, early, in the process.
            try {
                // runinfo is read this early so the progress directory is set before the later
                // steps. It is re-read and validated at 597, and the progress directory is set
                // again at 654.
                runinfoJsonMap = (Map<String, Object>) startPluginJsonMap.get("runinfo");
                ClientUtils.setProgressHashDir((String) runinfoJsonMap.get("results_dir"));
            } catch (Exception e) {
                logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.startplugin.json.runinfoerror"), torrentPluginConfigJSONFileName + " " + e.getMessage());
                throw new RuntimeException(logPrintMessage);
            }


            // capture the section [startplugin.json.pluginconfig]
            try {
                pluginconfigJsonMap = (Map<String, Object>) startPluginJsonMap.get("pluginconfig");
            } catch (Exception e) {
                logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.startplugin.json.plugin.config.error"), torrentPluginConfigJSONFileName);
                throw new RuntimeException(logPrintMessage);
            }


            // -a takes precedence over the "server" entry of the plugin configuration. Either one
            // is required.
            if (cl.hasOption("a")) {
                serverAddress = cl.getOptionValue("a");
                logger.info("grws server address is from -a option ");
            } else {
                if (pluginconfigJsonMap != null && pluginconfigJsonMap.get("server") != null
                        && !pluginconfigJsonMap.get("server").toString().equals("")) {
                    serverAddress = pluginconfigJsonMap.get("server").toString();
                    logger.info("grws server address is from the plugin configuration");
                } else {
                    throw new RuntimeException("ERROR  :  Unable to determine the grws server address");
                }
            }

            // Spaces are removed anywhere in the value. For example, " my host " becomes "myhost".
            // The same rule applies to port and protocol.
            serverAddress = serverAddress.trim();
            serverAddress = serverAddress.replace(" ", "");
            logger.info("grws server address is " + serverAddress);

            serverInformation.setServerName(serverAddress);


            if (runinfoJsonMap.get("net_location") != null)
                logger.info("TS server address is " + runinfoJsonMap.get("net_location").toString());

            try {
                InetAddress ip = InetAddress.getLocalHost();
                logger.info("Current IP address : " + ip);
            } catch (UnknownHostException e) {
                logger.info("Error retrieving the host ip address, " + e.getMessage());
            }


            tsSampleInformation.setOverallStatus("Started");
            tsSampleInformation.setServerInformation(serverInformation);
            
            if(null != pluginconfigJsonMap && null != pluginconfigJsonMap.get("details")){
                pluginconfigDetailsJsonMap = (Map<String, Object>) pluginconfigJsonMap.get("details");
                if(null != pluginconfigDetailsJsonMap){
                    WSStubConnections wsconn = WSStubConnections.getInstance();
                    String orgName = (String) pluginconfigDetailsJsonMap.get("orgname");

                    logger.info("orgName:" + orgName);
                    wsconn.setOrgName(orgName);
                }
            }
            // capturing details from pluginconfig section      barcodeTable
                try {
                    // Only barcodes with a non-empty sample are recorded, keyed by barcode_name.
                    // Any read error leaves the map as filled so far and only logs a warning.
                    if(pluginconfigJsonMap.containsKey("barcodeTable")){
                        ArrayList<Map<String, Object>> pluginconfigBarcodeTableJsonList = new ArrayList<Map<String, Object>>();
                        pluginconfigBarcodeTableJsonList = (ArrayList<Map<String, Object>>) pluginconfigJsonMap.get("barcodeTable");
                        logger.info("pluginconfigBarcodeTableJsonList size : " + pluginconfigBarcodeTableJsonList.size());
                        for(Map<String, Object> obj : pluginconfigBarcodeTableJsonList){
                            // only entries that have a sample assigned
                            if(obj.containsKey("sample") && !obj.get("sample").toString().isEmpty() && obj.get("sample") != null){
                                String barcodeId = obj.get("barcode_name").toString();
                                boolean selected = (Boolean) obj.get("selected");
                                pluginconfigBarcodeTableMap.put(barcodeId, selected);
                            }  
                        }
                        
                        
                        
                    }
                    
                    logger.info(">>> pluginconfigBarcodeTableList: " + pluginconfigBarcodeTableMap);
                    
                } catch(Exception e) {
                    logger.warn("Error while trying to read barcodeTable object from startplugin json");    
                }
                    


            // capture the details from [start.json] [pluginconfig]  upload
            try {
                // The plugin configuration "upload" value overrides upload.file.type from the
                // properties file. If the key is missing, the exception is swallowed and the
                // earlier value stays.
                uploadFileTypeOption = pluginconfigJsonMap.get("upload").toString().trim();
            } catch (Exception e) {
            }


            // capture the details from [start.json] [pluginconfig]  launchoption

            if (pluginconfigJsonMap.containsKey("launchoption")) {
                launchOption = pluginconfigJsonMap.get("launchoption").toString().trim();

            }

            // Only the exact value "upload_only" switches to upload-only mode.
            if (launchOption.equals("upload_only")) {
                uploadOnly = true;
            }


            logger.info("analysis launch option is : " + launchOption);
            logger.info("Upload Files of type(s) : " + uploadFileTypeOption);

            // Only "bam_only" or "both" (any case) keep bam upload, and only "vcf_only" or "both"
            // keep vcf upload. Any other value turns both off.
            if (uploadFileTypeOption.equalsIgnoreCase("bam_only") || uploadFileTypeOption.equalsIgnoreCase("both")) {

            } else {
                uploadBam = false;
            }


            if (uploadFileTypeOption.equalsIgnoreCase("vcf_only") || uploadFileTypeOption.equalsIgnoreCase("both")) {

            } else {
                uploadVcf = false;
            }


            // capture the section [startplugin.json.plan]
            try {
                planJsonMap = (Map<String, Object>) startPluginJsonMap.get("plan");
            } catch (Exception e) {
                logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.startplugin.json.planerror"), torrentPluginConfigJSONFileName);
                throw new RuntimeException(logPrintMessage);
            }

            // barcodedSamples may be a nested object or a JSON string. A string is parsed, and
            // anything else counts as an absent section with an empty map.
            try {
                planBarcodedSamplesJsonMap = (Map<String, Object>) planJsonMap.get("barcodedSamples");

            } catch (Exception e) {
                try {
                    String tryString = (String) planJsonMap.get("barcodedSamples");
                    planBarcodedSamplesJsonMap = jsonMapper.readValue(tryString, Map.class);
                } catch (Exception x) {
                    planBarcodedSamplesSectionIsAbasent = true;
                    logger.info("[startplugin.json] [plan] [barcodedSamples] section not found, OK");
                    planBarcodedSamplesJsonMap = new HashMap<String, Object>();
                }
            }

            // A missing key casts to null without error, so it is treated as absent here.
            if (planBarcodedSamplesJsonMap == null) {
                planBarcodedSamplesSectionIsAbasent = true;
                planBarcodedSamplesJsonMap = new HashMap<String, Object>();
            }

            //Depends Json Section
            try {
                if (startPluginJsonMap.containsKey("depends")) {
                    dependsJsonMap = (Map<String, Object>) startPluginJsonMap.get("depends");
                }

            } catch (Exception e) {
            }

            // capture the section [startplugin.json.expmeta]
            try {
                expMetaJsonMap = (Map<String, Object>) startPluginJsonMap.get("expmeta");
            } catch (Exception e) {
                logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.startplugin.json.expmetaerror"), torrentPluginConfigJSONFileName);
                throw new RuntimeException(logPrintMessage);
            }
            try {
                tsChipId = (String) expMetaJsonMap.get("chipBarcode");
            } catch (Exception x) {
                logger.info("WARNING  :  could not read json data [startplugin.json] [expmeta] [chipBarcode]   " + torrentPluginConfigJSONFileName);
                tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.chipBarcode.warning"), torrentPluginConfigJSONFileName));
            }

            // Without a chip barcode a random id is used, so every execution of such a run gets a
            // different one.
            if (tsChipId == null || tsChipId.isEmpty()) {
                tsChipId = "Unknown_" + UUID.randomUUID().toString();
                logger.info("WARNING  :  unable to extract the chip barcode id from the plan. ");
                logger.info("            Assuming a random generated id of " + tsChipId);
                tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.randomId.warning"), tsChipId));
            }

            try {
                instrumentName = (String) expMetaJsonMap.get("instrument");
                // An empty "instrument" falls back to "pgm". A null "instrument" throws, records a
                // warning and leaves instrumentName null.
                if (instrumentName.isEmpty()) {
                    instrumentName = (String) expMetaJsonMap.get("pgm");
                }

            } catch (Exception x) {
                logger.info("WARNING  :  could not read json data [startplugin.json] [expmeta] [instrument]  or [startplugin.json] [expmeta] [pgm]  " + torrentPluginConfigJSONFileName);
                tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.instrument.warning"), torrentPluginConfigJSONFileName));
            }

            try {
                runName = (String) expMetaJsonMap.get("run_name");
            } catch (Exception x) {
                logger.info("WARNING  :  could not read json data [startplugin.json] [expmeta] [run_name]   " + torrentPluginConfigJSONFileName);
                tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.runName.warning"), torrentPluginConfigJSONFileName));
            }


            // capture the section [startplugin.json.datamanagement]
            try {
                dataManagementJsonMap = (Map<String, Object>) startPluginJsonMap.get("datamanagement");
            } catch (Exception e) {
                logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.startplugin.json.datamanagementerror"), torrentPluginConfigJSONFileName);
                throw new RuntimeException(logPrintMessage);
            }
            // Each datamanagement flag defaults to true and is changed only by an explicit
            // non-null boolean.
            if (dataManagementJsonMap.containsKey("Signal Processing Input")) {
                if (dataManagementJsonMap.get("Signal Processing Input") != null) {
                    presenceOfSignalProcessingInputFiles = (Boolean) dataManagementJsonMap.get("Signal Processing Input");
                }

            }

            if (dataManagementJsonMap.containsKey("Basecalling Input")) {
                if (dataManagementJsonMap.get("Basecalling Input") != null) {
                    presenceOfBaseCallerInputFiles = (Boolean) dataManagementJsonMap.get("Basecalling Input");
                }

            }

            if (dataManagementJsonMap.containsKey("Intermediate Files")) {
                if (dataManagementJsonMap.get("Intermediate Files") != null) {
                    presenceOfIntermediateFiles = (Boolean) dataManagementJsonMap.get("Intermediate Files");
                }

            }

            if (dataManagementJsonMap.containsKey("Output Files")) {
                if (dataManagementJsonMap.get("Output Files") != null) {
                    presenceOfOutputFiles = (Boolean) dataManagementJsonMap.get("Output Files");
                }

            }

            // A report without output files has nothing to upload, so the run stops here.
            if (presenceOfOutputFiles == false) {
                forBlockStatus.append("FATAL   There are no \"Output Files\" present on this TS Analysis report. Please check TS datamanagement archival/deletion status\n\n");
                logPrintMessage = Util.getMessageProperties().getProperty("iru.plugin.outputfiles.error");
                logger.info(logPrintMessage);
                throw new RuntimeException(logPrintMessage);
            }

            /**
             * Open the [startplugin.json.runinfo].
             */
            try {
                runinfoJsonMap = (Map<String, Object>) startPluginJsonMap.get("runinfo");
            } catch (Exception e) {
                logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.startplugin.json.runinfoerror"), torrentPluginConfigJSONFileName + " " + e.getMessage());
                throw new RuntimeException(logPrintMessage);
            }
            // Unlike the first read at 351, a missing or empty runinfo is fatal at this point.
            if (runinfoJsonMap == null || runinfoJsonMap.isEmpty()) {
                logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.startplugin.json.runinfoerror"), torrentPluginConfigJSONFileName);
                throw new RuntimeException(logPrintMessage);
            }

            /**
             * Extract the analysis_dir, plugin_dir
             */
            analysisDir = runinfoJsonMap.get("analysis_dir").toString();
            logger.info("plugin directory is " + runinfoJsonMap.get("plugin_dir"));

            /**
             * Result dir where the log and progress messages will be written.
             */
            resultsDir = runinfoJsonMap.get("results_dir").toString();


            logger.info("Is a barcoded run : " + isBarcodeRun());

            /**
             * The reference name at a TS Experiment/Analysis report level.
             */
            TSReferenceName = runinfoJsonMap.get("library").toString();

            if (TSReferenceName == null)
                TSReferenceName = "";
            // "none" in any case means no reference and is stored as "". An empty reference turns
            // off mapped bam upload at 1244.
            if (TSReferenceName.equalsIgnoreCase("none")) {
                TSReferenceName = "";
            }

            /**
             * Ion Torrent Server plugin result id.
             */
            if (runinfoJsonMap.containsKey("pluginresult"))
                TSPluginResultID = runinfoJsonMap.get("pluginresult").toString();

            if (TSPluginResultID == null || TSPluginResultID.isEmpty()) {
                TSPluginResultID = "";
            }

            // The instrument type is taken from systemType, then platform, then set to "Unknown".
            if (runinfoJsonMap.containsKey("systemType")) {
                instrumentType = (String) runinfoJsonMap.get("systemType");
            }

            if ((instrumentType == null || instrumentType.isEmpty()) && runinfoJsonMap.containsKey("platform")) {
                instrumentType = (String) runinfoJsonMap.get("platform");
            }

            if ((instrumentType == null || instrumentType.isEmpty())) {
                instrumentType = "Unknown";
            }

            ClientUtils.setProgressHashDir((String) runinfoJsonMap.get("results_dir"));
            ClientUtils.initProgressHash(filesOpenCountMax);


            // capture the section [runinfo][plugin]
            try {
                runinfoPluginJsonMap = (Map<String, Object>) runinfoJsonMap.get("plugin");
            } catch (Exception e) {
                logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.startplugin.json.pluginerror"), torrentPluginConfigJSONFileName);
                throw new RuntimeException(logPrintMessage);
            }



            /**
             * The plugin name comes from the json. It is 'IonReporterUploader' by default.
             */
           pluginName = runinfoPluginJsonMap.get("name").toString();
            /**
             * The plugin's results_dir is used as the commonScratchWriteDir.
             */
            commonScratchWriteDir = (String) runinfoPluginJsonMap.get("results_dir");

            pluginVersion = runinfoPluginJsonMap.get("version").toString();


            if (pluginVersion == null) {
                pluginVersion = "";
            }

            logger.info("IonReporterUploader Version is " + pluginVersion);


            /**
             * Check if userInput is present under runinfo.plugin in startplugin.json.
             * When it is absent on an upload only run, the user inputs are created
             * from the available samples.
             */
            String missingUserInputMapsTipsMessage = "   Tip  :  Likely that the plan may not be configured with Sample Relationships, workflows, etc";
            boolean needToCreateUserInputs = false;
            try {
                // "userInput" takes two shapes: a map holding a "userInputInfo" list, or, for
                // workflow plans, the list itself. A list fails the LinkedHashMap cast and is
                // retried below. A null "userInput" fails on get() and falls through to the null
                // check at 726.
                runinfoPluginuserInpJsonMap = (LinkedHashMap<String, Object>) runinfoPluginJsonMap.get("userInput");

                /**
                 * Get the [userInputInfo] section
                 */
                runinfoPluginuserInputInfoJsonMaps = (ArrayList<Map<String, Object>>) runinfoPluginuserInpJsonMap.get("userInputInfo");

            } catch (Exception e) {
                try {
                    //Alternate Logic for reading UserInputs for plan with Workflow.
                    runinfoPluginuserInputInfoJsonMaps = (ArrayList<Map<String, Object>>) runinfoPluginJsonMap.get("userInput");
                } catch (Exception x) {
                    userInputsSectionIsAbsent = true;


                    if (!uploadOnly) {

                        logger.info("");
                        logger.info("");
                        logger.info(missingUserInputMapsTipsMessage);
                        logger.info("");
                        logger.info("");
                        logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.startplugin.userinput.error"), torrentPluginConfigJSONFileName + e.getMessage());

                        throw new RuntimeException(logPrintMessage);
                    } else {
                        needToCreateUserInputs = true;
                    }
                }
            }

            // An absent or empty user input list is fatal unless the run is upload_only. In that
            // case the inputs are built from the basecaller datasets at 769.
            if (runinfoPluginuserInputInfoJsonMaps == null || runinfoPluginuserInputInfoJsonMaps.isEmpty()) {
                userInputsSectionIsAbsent = true;

                if (uploadOnly == false) {

                    logger.info("");
                    logger.info("");
                    logger.info("");
                    logger.info(missingUserInputMapsTipsMessage);
                    logger.info("");
                    logger.info("");
                    logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.startplugin.userinput.error"), torrentPluginConfigJSONFileName);
                    throw new RuntimeException(logPrintMessage);
                } else {
                    needToCreateUserInputs = true;
                }
            }
            
            
        if(launchOption.equals("upload_and_launch")){
           
          // The list cannot be empty here, because 726 throws for every launch option except
          // "upload_only". Only the first entry's ApplicationType is examined.
          Map<String, Object> userInJsonMap = runinfoPluginuserInputInfoJsonMaps.get(0);
          String appType = (String) userInJsonMap.get("ApplicationType");
          logger.info("Applicationtype is ::"+appType); 
          // An Annotation application forces both bam and vcf upload, overriding the configured
          // upload type.
          if(appType.equals("Annotation"))
          {
              uploadBam = true;
              uploadVcf = true;
              uploadFileTypeOption = "both";
              logger.info("Modified uploadFileTypeOption to both for Annotation application type");  
              logger.info("uploadFileTypeOption is ::"+uploadFileTypeOption);  
          }  // end Annotation block 
                  
          }   // upload_and_launch block
            if (!uploadOnly) {
                Map<String, Object> runinfoPluginuserInputJsonMapTemp = runinfoPluginuserInputInfoJsonMaps.get(0);
                if (runinfoPluginuserInputJsonMapTemp.isEmpty() ) {
                    logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.startplugin.userinput.empty.error"), torrentPluginConfigJSONFileName);
                    throw new RuntimeException(logPrintMessage);

                }
            }

            if (needToCreateUserInputs) {
                logger.info("WARNING  :  Could not read json data [startplugin.json] [runinfo][plugin][userInput][userInputInfo]... " + torrentPluginConfigJSONFileName);
                forBlockStatus.append("\nTS Analysis is not associated to a plan where IonReporterUploader is enabled and configured.\n");
                forBlockStatus.append("IonReporterUploader will scan through the basecaller outputs and upload all available samples.\n\n");
                tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.userInputInfo.warning"), torrentPluginConfigJSONFileName));

                /**
                 * The basecaller's json file, named in the error messages.
                 */
                File basecallerJsonFile = new File((String) runinfoJsonMap.get("basecaller_dir"), "datasets_basecaller.json");


                ArrayList<Map<String, Object>> datasetsList = new ArrayList<Map<String, Object>>();
                try {
                    getBaseCallerMap((String) runinfoJsonMap.get("basecaller_dir"), datasetsList, tsSampleInformation);
                } catch (Exception x) {
                    flag_allSamplesAreInvalid = true;
                    allSamplesInvalidReason = "BaseCaller Error";
                    logPrintMessage = Util.getMessageProperties().getProperty("iru.plugin.basecaller.fileread.error");
                    throw new RuntimeException(logPrintMessage, x);
                }

                runinfoPluginuserInputInfoJsonMaps = new ArrayList<Map<String, Object>>();
                Map<String, Object> runinfoPluginuserInputJsonMap = null;
                int i = 1;
                String analysisDirName = (String) runinfoJsonMap.get("analysis_dir");
                analysisDirName = new File(analysisDirName).getName();
                String uniqueString = UUID.randomUUID().toString();
                // Datasets marked "_iru_isFiltered" are skipped. All generated inputs share one
                // random setid, so they are grouped as a single set.
                for (Map<String, Object> dataset : datasetsList) {
                    if (dataset.containsKey("_iru_isFiltered")) {
                        continue;
                    } else {
                        runinfoPluginuserInputJsonMap = new HashMap<String, Object>();

                        String sampleNameRefined = "";

                        String individualBarcodeId = "";

                        if (isBarcodeRun()) {
                            sampleNameRefined = analysisDirName;

                            try {
                                String datasetName = (String) dataset.get("dataset_name");
                                if (validateDatasetName(datasetName) == false) {
                                    logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.extract.barcode.error"), basecallerJsonFile.getAbsolutePath() + " " + dataset.get("dataset_name"));
                                    throw new Exception(logPrintMessage);
                                }

                                // The barcode is the second "/"-separated field of dataset_name.
                                // For example, "x/BC01" gives "BC01", and the sample becomes
                                // "<analysis dir name>_BC01".
                                String[] datasetNameFields = datasetName.split("/");
                                individualBarcodeId = datasetNameFields[1].trim();                                
                                // Reads matching no barcode ("No_barcode_match", any case) get no
                                // generated sample.
                                if (individualBarcodeId.equalsIgnoreCase("No_barcode_match")) {
                                    continue;
                                } else {
                                    sampleNameRefined = sampleNameRefined + "_" + individualBarcodeId;
                                }
                            } catch (Exception e) {
                                logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.extract.barcode.error"), basecallerJsonFile.getAbsolutePath() + " " + e.getMessage());
                                logger.info(logPrintMessage);
                                throw new Exception(logPrintMessage);
                            }
                        } else {
                            sampleNameRefined = analysisDirName;
                            if (sampleinfoJsonMap != null && !sampleinfoJsonMap.isEmpty()) {
                                for (String s : sampleinfoJsonMap.keySet()) {
                                    sampleNameRefined = s;
                                }
                            }
                        }

                        /**
                         * versions up to 5.2 will not accept spaces in the sample name.
                         */
                        if (Integer.parseInt(IRVersionFormattedForApi) <= 52) {
                            sampleNameRefined = sampleNameRefined.replace(' ', '_');
                        }

                        runinfoPluginuserInputJsonMap.put("Workflow", "");
                        runinfoPluginuserInputJsonMap.put("sample", sampleNameRefined);
                        runinfoPluginuserInputJsonMap.put("barcodeId", individualBarcodeId);
                        runinfoPluginuserInputJsonMap.put("Relation", "");
                        runinfoPluginuserInputJsonMap.put("RelationRole", "self");
                        runinfoPluginuserInputJsonMap.put("Gender", "Unknown");
                        runinfoPluginuserInputJsonMap.put("setid", uniqueString);
                        runinfoPluginuserInputJsonMap.put("sampleNameSource", "iruGenerated");
                        runinfoPluginuserInputInfoJsonMaps.add(runinfoPluginuserInputJsonMap);
                        i++;
                    }

                }
                // The generated list replaces "userInput" in the in-memory JSON only. The file on
                // disk is not rewritten.
                runinfoPluginJsonMap.put("userInput", runinfoPluginuserInputInfoJsonMaps);
                logger.info("            Created a temporary section for [runinfo][plugin][userInput] in startplugin.json ...");
            }

            if (startPluginJsonMap.containsKey("sampleinfo")) {
                try {
                    sampleinfoJsonMap = (Map) startPluginJsonMap.get("sampleinfo");
                } catch (Exception e) {
                    sampleInfoSectionIsAbsent = true;
                }
            }

            // Blockinfo map for Proton Runs
            try {
                runpluginJsonMap = (Map<String, Object>) startPluginJsonMap.get("runplugin");
            } catch (Exception e) {
                logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.startplugin.runplugin.error"), torrentPluginConfigJSONFileName + " " + e.getMessage());
                throw new RuntimeException(logPrintMessage);

            }

            resolvePgmOrProtonRun();
            blockId = (String) runpluginJsonMap.get("blockId");
            numBlocksString = runpluginJsonMap.get("numBlocks").toString();

            statusReporter = new StatusReporter(pluginName, TSPluginResultID, commonScratchWriteDir, runLevel, blockId);
            // Because && binds tighter than ||, this means (Proton and "pre") or PGM.
            // StatusReporter is cleaned only on the first execution of a run, so block and post
            // keep the pre state.
            if (isAProtonRun && runLevel.equalsIgnoreCase("pre") || isAPGMRun) {
                statusReporter.cleanUp();
            }


            // The plugin configuration is read after userInput, so its iru_qc_option wins when
            // both are set.
            if (runinfoPluginuserInpJsonMap != null && runinfoPluginuserInpJsonMap.containsKey("iru_qc_option")) {
                String qcOptionTemp = (String) runinfoPluginuserInpJsonMap.get("iru_qc_option");
                if (qcOptionTemp != null && !qcOptionTemp.isEmpty()) {
                    qcOption = qcOptionTemp;
                }
            }

            if (pluginconfigJsonMap.containsKey("iru_qc_option")) {
                String qcOptionTemp = (String) pluginconfigJsonMap.get("iru_qc_option");
                if (qcOptionTemp != null && !qcOptionTemp.isEmpty()) {
                    qcOption = qcOptionTemp;
                }
            }

            // Manual QC stops the run through the RuntimeException path, after the status has been
            // set to "QC exit".
            if (qcOption.equals("manual_check")) {
                logger.info("");
                logger.info("");
                logger.info("");
                logger.info("       In the Torrent Suite run plan, Ion Reporter Chevron, you have selected \"Data Quality Check Before Upload to Ion Reporter: Manual\" to manually ");
                logger.info("       check the quality of the data before proceeding to upload to IonReporter. IonReporterUploader will therefore exit at this stage.");
                logger.info("       After you review and verify the data quality, upload the data by launcing the Ion Reporter Uploader plugin manually from the ");
                logger.info("       Torrent Suite run report.");
                logger.info("");
                logger.info("");
                logger.info("       Exit");
                logger.info("");
                logger.info("");

                setOverallProgressStatusDescription("QC exit", "IRU upload was deferred due to manual qc check");

                logPrintMessage = Util.getMessageProperties().getProperty("iru.plugin.qc_pause_normal_exit");
                throw new RuntimeException(logPrintMessage);
            }

            // Proton pre and post reset the progress text. block executions keep what is there.
            if ((isAProtonRun && runLevel.equalsIgnoreCase("pre")) || (isAProtonRun && runLevel.equalsIgnoreCase("post"))) {
                statusReporter.setProgress("");
            }

            statusReporter.putRunLevelStatus("Running", "false", "" , null);

            // Issue a pre-emptive write status

            statusReporter.newWriteJson();

            // On the post level, failures recorded by earlier levels are folded in.
            // "__ALL__SAMPLES__" is a sentinel that invalidates every sample and is never used as
            // a sample name.
            HashSet<String> consolidatedInvalidSamplesSet = null;
            if (runLevel.equals("post")) {
                consolidatedInvalidSamplesSet = statusReporter.getAllInvalidSamplesList();

                if (consolidatedInvalidSamplesSet.contains("__ALL__SAMPLES__")) {
                    flag_allSamplesAreInvalid = true;
                }

                for (String k : consolidatedInvalidSamplesSet) {
                    if (k.equals("__ALL__SAMPLES__")) {
                        continue;
                    }

                    inValidatedSamplesMap.put(k, "another runlevel reports failure");
                }


            }


            // If a sample name hash is available add it to barcode record in key "sample"
            // and also the nucleotide type to barcode record in key "NucleotideType"
            Set<String> planBarcodedSamplesJsonMapKeys = planBarcodedSamplesJsonMap.keySet();
            if (planBarcodedSamplesJsonMapKeys == null) {
                planBarcodedSamplesJsonMapKeys = new HashSet<String>();
                logger.info("WARN   :   Unable to merge barcode details from barcodedSamples section. No futher details of the sample are available. startplugin.json{}.barcodedSamples{}");
                tsSampleInformation.getWarningMessages().add(Util.getMessageProperties().getProperty("iru.plugin.barCodeSamplesSection.warning"));
            }
            // ***BARCODE LOOP
            for (String sName : planBarcodedSamplesJsonMapKeys) {

                Map<String, Object> sampleInfo = (Map<String, Object>) planBarcodedSamplesJsonMap.get(sName);
                if (sampleInfo == null || sampleInfo.isEmpty()) {
                    logger.info("WARN   :   Unable to merge barcode details for sample \"" + sName + "\" from barcodedSamples section. No futher details of the sample are available. startplugin.json{}.barcodedSamples{}." + sName + "{}");
                    tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.merge.barCode.warning"), sName));

                    continue;
                }


                Map<String, Object> barcodeSampleInfo = (Map<String, Object>) sampleInfo.get("barcodeSampleInfo");
                if (barcodeSampleInfo == null || barcodeSampleInfo.isEmpty()) {
                    logger.info("WARN   :   Unable to merge barcode details \"" + sName + "\" from barcodedSamples section. No futher details of the sample are available. startplugin.json{}.barcodedSamples{}." + sName + "{}.barcodeSampleInfo{}");
                    tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.merge.barCodeSamplesInfo.warning"), sName));
                    continue;
                }
                List<String> bcodes = (List<String>) sampleInfo.get("barcodes");

                if (bcodes == null || bcodes.isEmpty()) {
                    logger.info("WARN   :   Unable to merge barcode details \"" + sName + "\" from barcodedSamples section. No futher details of the list of barcodes are available for this sample. startplugin.json{}.barcodedSamples{}." + sName + "{}.barcodes[]");
                    tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.merge.barCodeSamples.warning"), sName));
                    continue;
                }

                for (String bcode : bcodes) {
                    Map<String, Object> sampleBarcodeHash = (Map<String, Object>) barcodeSampleInfo.get(bcode);
                    if (sampleBarcodeHash == null || sampleBarcodeHash.isEmpty()) {
                        logger.info("WARN   :   Unable to merge barcode details \"" + bcode + "\" from barcodedSamples section. No futher details of the sample are available for this barcode. startplugin.json{}.barcodedSamples{}." + sName + "{}.barcodeSampleInfo{}." + bcode + "{}");
                        tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.merge.barCodeDetails"), bcode, sName));
                        continue;
                    }

                    boolean foundBarcode = false;
                    // ******USER_INPUT LOOP
                    for (Map<String, Object> runinfoPluginuserInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {
                        if (runinfoPluginuserInputJsonMap == null || runinfoPluginuserInputJsonMap.isEmpty()) {
                            continue; // check for next barcode map object
                        }
                        String b = (String) runinfoPluginuserInputJsonMap.get("barcodeId");
                        if (b == null || b.isEmpty()) {
                            continue; // check for next barcode map object
                        }
                        if (b.equals(bcode) == false) {
                            continue; // check for next barcode map object
                        }

                        if (runinfoPluginuserInputJsonMap.containsKey("detailsAreFromBarcodeSamples")) {
                            logger.info("WARN   :   Unable to merge barcode details \"" + bcode + "\" from barcodedSamples section. Such a barcode info was already merged from some other sample on the barcodeSamples set. Ignoring the barcode details from the barcodedSamples section.");
                            tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.merge.duplicateBarCode.warning"), bcode));
                            break; // stop searching the userInputs
                        } else {
                            /**
                             * Merge the details geathered from [plan][barcodedSamples] into the same barcodeId
                             * info in the userInputs array.
                             */
                            for (String k : sampleBarcodeHash.keySet()) {
                                // Keys from the plan overwrite same-named user input keys.
                                // "sample" and "NucleotideType" are then set explicitly, and
                                // "nucleotideType" from the plan is copied under its capitalised
                                // key.
                                runinfoPluginuserInputJsonMap.put(k, sampleBarcodeHash.get(k));
                            }

                            /**
                             * Place the sample name from [plan][barcodedSamples]
                             * into the "sample" attribute of the userInput for a matching "barcodeId"
                             */
                            runinfoPluginuserInputJsonMap.put("sample", sName);
                            runinfoPluginuserInputJsonMap.put("NucleotideType", sampleBarcodeHash.get("nucleotideType"));

                            runinfoPluginuserInputJsonMap.put("detailsAreFromBarcodeSamples", "1");
                            runinfoPluginuserInputJsonMap.put("sampleNameSource", "fromBarcodedSamples");
                            foundBarcode = true;


                        } // else part
                        // The search stops at the first user input carrying this barcodeId,
                        // whether or not it was merged.
                        break;
                    }// end of USER_INPUT LOOP
                    if (foundBarcode == false) {
                        logger.info("WARN   :   Unable to merge barcode details \"" + bcode + "\" from barcodedSamples section. No such barcode on the given userInputs or the basecaller outputs. Ignoring this barcode's details from the barcodedSamples section. startplugin.json{}.barcodedSamples{}." + sName + "{}.barcodeSampleInfo{}." + bcode + "{}");
                        tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.merge.ignoreBarCode.warning"), bcode, sName));
                    }
                }

            } // end of BARCODES LOOP

            // Attributes are joined as "key:value" pairs separated by commas, skipping null
            // values. For example, {a:1, b:null, c:3} gives "a:1,c:3" in the map's iteration
            // order.
            if (sampleinfoJsonMap != null && !sampleinfoJsonMap.isEmpty()) {
                for (String sName : sampleinfoJsonMap.keySet()) {
                    String attribString = "";
                    HashMap<String, Object> sinfoJsonMap = (HashMap<String, Object>) sampleinfoJsonMap.get(sName);
                    if (sinfoJsonMap == null || sinfoJsonMap.isEmpty()) {
                        continue;
                    }
                    // sample attributes as a comma separated list of key:value pairs
                    if (sinfoJsonMap.containsKey("attributes")) {
                        HashMap<String, Object> sinfoAttributesJsonMap = (HashMap<String, Object>) sinfoJsonMap.get("attributes");
                        if (sinfoAttributesJsonMap != null && !sinfoAttributesJsonMap.isEmpty()) {
                            attribString = "";
                            for (String attKey : sinfoAttributesJsonMap.keySet()) {
                                String attValue = (String) sinfoAttributesJsonMap.get(attKey);
                                if (attValue == null) {
                                    continue;
                                }
                                if (!attribString.equals("")) {
                                    attribString = attribString + ",";
                                }
                                attribString = attribString + attKey + ":" + attValue;
                            }
                        }
                    }
                    for (Map<String, Object> runinfoPluginuserInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {
                        if (runinfoPluginuserInputJsonMap == null || runinfoPluginuserInputJsonMap.isEmpty()) {
                            continue;
                        }
                        String sampleNameSource = (String) runinfoPluginuserInputJsonMap.get("sampleNameSource");
                        String s = "";
                        // In a non-barcoded run every user input is renamed to each sampleinfo key
                        // in turn, so the last key iterated is the name that remains.
                        if (!isBarcodeRun()) {
                            runinfoPluginuserInputJsonMap.put("sample", sName);
                            runinfoPluginuserInputJsonMap.put("sampleNameSource", "fromSampleInfo");
                            s = sName;
                        } else {
                            s = (String) runinfoPluginuserInputJsonMap.get("sample");
                            if (s == null || s.isEmpty()) {
                                continue;
                            }
                        }
                        // In a barcoded run, customParameters go only to inputs whose sample name
                        // equals the sampleinfo key.
                        if (s.equals(sName) && !attribString.equals("")) {
                            runinfoPluginuserInputJsonMap.put("customParameters", attribString);
                        }
                    }
                }
            }

            // Non-barcoded runs stamp the report reference on every input, overwriting any
            // existing value.
            if (isBarcodeRun() == false) {

                /**
                 * Update each sample hash with the reference name of the run.
                 */
                for (Map<String, Object> runinfoPluginuserInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {
                    if (runinfoPluginuserInputJsonMap == null || runinfoPluginuserInputJsonMap.isEmpty()) {
                        continue;
                    }

                    runinfoPluginuserInputJsonMap.put("reference", TSReferenceName);

                }// done adding each sample hash with the reference name here.

            } // not a barcode run
            else {

                /**
                 * For barcode runs the reference name is added only to user inputs
                 * that were created here and carry no reference yet.
                 */

                for (Map<String, Object> runinfoPluginuserInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {

                    if (runinfoPluginuserInputJsonMap == null || runinfoPluginuserInputJsonMap.isEmpty()) {
                        continue;
                    }

                    // In barcoded runs, plan-supplied inputs keep their own references. Only
                    // inputs built from the basecaller outputs, and lacking a reference, get the
                    // report one.
                    if (userInputsSectionIsAbsent && !runinfoPluginuserInputJsonMap.containsKey("reference")) {
                        runinfoPluginuserInputJsonMap.put("reference", TSReferenceName);
                    }
                }
            } // barcode run

            String plannedBarcodeKit = "";
            // plan barcode kit could still be null in leiu of the barcodedSamples section
            plannedBarcodeKit = (String) planJsonMap.get("barcodeId");
            if (plannedBarcodeKit == null) {
                plannedBarcodeKit = "";
            }
            // null and "none" (case-sensitive) both mean no kit. A plan of "none" and an
            // experiment without barcodeId therefore count as consistent.
            if (plannedBarcodeKit.equals("none")) {
                plannedBarcodeKit = "";
            }
            String experimentBarcodeKit = "";
            // the experiment barcode kit?
            experimentBarcodeKit = (String) runinfoJsonMap.get("barcodeId");
            if (experimentBarcodeKit == null) {
                experimentBarcodeKit = "";
            }
            if (experimentBarcodeKit.equals("none")) {
                experimentBarcodeKit = "";
            }
            // Kits are compared ignoring case. A mismatch is fatal when launching analyses and
            // only a warning for upload_only.
            if (plannedBarcodeKit.equalsIgnoreCase(experimentBarcodeKit) == false) {

                if (uploadOnly == false) {

                    logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.inconsistent.barcode.error"), plannedBarcodeKit, experimentBarcodeKit);
                    logger.info("ERROR :  " + logPrintMessage);
                    throw new RuntimeException(logPrintMessage);
                } else {
                    logger.info("WARNING  :  Inconsistency in the planned barcode kit and the experiment barcode kit.  Planned barcode kit = \"" + plannedBarcodeKit + "\"   Expermient barcode kit = \"" + experimentBarcodeKit + "\"");
                    tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.inconsistency.barCodeKit.warning"), plannedBarcodeKit, experimentBarcodeKit));
                }
            }

            if (cl.hasOption("t")) {
                authToken = cl.getOptionValue("t");
                // -t takes precedence over the plugin configuration token. A token is required,
                // and it is trimmed.
                logger.info("auth token is from -t option ");
            } else {
                if (pluginconfigJsonMap == null || pluginconfigJsonMap.get("token") == null
                        || pluginconfigJsonMap.get("token").toString().equals("")) {
                    logPrintMessage = Util.getMessageProperties().getProperty("iru.plugin.authtoken.notfound");
                    throw new RuntimeException(logPrintMessage);
                } else {
                    authToken = pluginconfigJsonMap.get("token").toString();
                    logger.info("auth token is from the plugin configuration ");
                }
            }

            authToken = authToken.trim();

            if (cl.hasOption("x")) {
                port = cl.getOptionValue("x");
                logger.info("grws port is from -x option ");
            } else {
                if (pluginconfigJsonMap == null || pluginconfigJsonMap.get("port") == null
                        || pluginconfigJsonMap.get("port").toString().equals("")) {
                        logPrintMessage = Util.getMessageProperties().getProperty("iru.plugin.grws.port.notfound");
                        throw new RuntimeException(logPrintMessage);
                    
                } else {
                    port = pluginconfigJsonMap.get("port").toString();
                    logger.info("grws port is from the plugin configuration");
                }
            }

            port = port.trim();
            port = port.replace(" ", "");

            logger.info("grws port is " + port);

            if (cl.hasOption("p")) {
                protocol = cl.getOptionValue("p");
                logger.info("grws protocol is from -p option ");
            } else {
                if (pluginconfigJsonMap == null || pluginconfigJsonMap.get("protocol") == null
                        || pluginconfigJsonMap.get("protocol").toString().equals("")) {
                        logPrintMessage = Util.getMessageProperties().getProperty("iru.plugin.grws.protocol.error");
                        throw new RuntimeException(logPrintMessage);
                    
                } else {
                    protocol = pluginconfigJsonMap.get("protocol").toString();
                    logger.info("grws protocol is from the plugin configuration");
                }
            }

            protocol = protocol.trim();
            protocol = protocol.replace(" ", "");
            logger.info("grws protocol is " + protocol);

            // accountType stays "" when neither -c nor a non-empty string account_type is given. A
            // non-string value throws ClassCastException.
            if (cl.hasOption("c")) {
                accountType = cl.getOptionValue("c");
            } else if(pluginconfigJsonMap != null && Objects.nonNull(pluginconfigJsonMap.get("account_type")) && StringUtils.isNotEmpty((String)pluginconfigJsonMap.get("account_type"))){
                accountType = pluginconfigJsonMap.get("account_type").toString();
            }
            

            // -v takes precedence over the plugin configuration version. One of them is required.
            if (cl.hasOption("v")) {
                IRVersion = cl.getOptionValue("v");
                logger.info("IR Version that grws needs to talk to, is from -v option ");
            } else {
                if (pluginconfigJsonMap == null || pluginconfigJsonMap.get("version") == null
                        || pluginconfigJsonMap.get("version").toString().equals("")) {
                        logPrintMessage = Util.getMessageProperties().getProperty("iru.plugin.irversion.error");
                        throw new RuntimeException(logPrintMessage);
                }
                
                    IRVersion = pluginconfigJsonMap.get("version").toString();
                    logger.info("IR Version that grws needs to talk to, is from the plugin configuration ");
               
            }

            IRVersion = IRVersion.trim();
            // An unrecognised version yields "". Because the value is later passed to
            // Integer.parseInt, it is rejected here.
            IRVersionFormattedForApi = ClientUtils.getIRVersionFormattedForApi(IRVersion);
            if (IRVersionFormattedForApi.equals("")) {
                logPrintMessage = Util.getMessageProperties().getProperty("iru.plugin.irversion.notrecognized");
                throw new RuntimeException(logPrintMessage);
            }
            IRVersionFormattedForDisplay = ClientUtils.getIRVersionFormattedForDisplay(IRVersionFormattedForApi);
            serverInformation.setIrVersion(IRVersionFormattedForDisplay);
            // Mapped bam is uploaded only from API version 20 and with a reference.
            if (Integer.parseInt(IRVersionFormattedForApi) < 20) {
                uploadMappedBam = false;
            } else if (TSReferenceName.isEmpty() || "none".equalsIgnoreCase(TSReferenceName)) {
                uploadMappedBam = false;
            }


            /**
             * Get the TS Report version info
             */
            File TSReportVersionsFile = new File(analysisDir, "version.txt");
            try {
                TSReportVersionsProperties = new Properties();
                TSReportVersionsProperties.load(new FileInputStream(TSReportVersionsFile));
                TSReportVersion = TSReportVersionsProperties.getProperty("Torrent_Suite");
            } catch (Exception e) {
                logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.ts.analysis.report.versionfile.notfound"), TSReportVersionsFile.getAbsolutePath());
                throw new RuntimeException(logPrintMessage);
            }

            logger.info("TS Analysis Report Version is " + TSReportVersion);
            // Only the first three characters are parsed, so "3.2.1-1" gives 3.2. The version
            // string must be at least three characters long and start with digit, dot, digit, or
            // parsing throws into the RuntimeException handler.
            double TSReportVersionNumber = Double.parseDouble(TSReportVersion.substring(0, 3));

            // A report version below 3.0, e.g. 2.2, is fatal, and the explanation is recorded in
            // forBlockStatus.
            if (TSReportVersionNumber < 3.0) {
                forBlockStatus.append("\nTS Analysis Report was found to be done using a TS version of \"" + TSReportVersion + "\"\n");
                forBlockStatus.append("FATAL   There is no compatible Ion Reporter or IonReporterUploader for this version of the TS Analysis report\n\n");
                logger.info("WARNING  :  TS Analysis Report was found to be done using a TS version of \"" + TSReportVersion + "\"");

                logPrintMessage = Util.getMessageProperties().getProperty("iru.plugin.compaitability.error");
                throw new RuntimeException(logPrintMessage);
            }
            // Reports from versions 3.0 up to below 3.4 are forced to talk to IR API version "12",
            // whatever version was configured. For example, 3.2 with a configured "42" switches to
            // "12".
            if (TSReportVersionNumber < 3.4) {
                if (!IRVersionFormattedForApi.equals("12")) {
                    logger.info("WARNING  :  TS Analysis Report was found to be done using a TS version of \"" + TSReportVersion + "\"");
                    logger.info("            User's choice of IR version \"" + IRVersionFormattedForDisplay + "\" could not be used for upload / analysis, for this version of the TS report");
                    logger.info("            due to bam file format compatibility differences");
                    logger.info("            Switching to IR Version   IR 1.2 ");
                    forBlockStatus.append("\nTS Analysis Report was found to be done using a TS version of \"" + TSReportVersion + "\"\n");
                    forBlockStatus.append("            Your choice of IR version \"" + IRVersionFormattedForDisplay + "\" could not be used for upload / analysis, for this version of the TS report,\n");
                    forBlockStatus.append("due to bam file format compatibility differences.\n");
                    forBlockStatus.append("Switching to IR Version   IR 1.2 \n\n");
                    IRVersion = "IR 1.2";
                    IRVersionFormattedForApi = "12";
                    IRVersionFormattedForDisplay = ClientUtils.getIRVersionFormattedForDisplay(IRVersionFormattedForApi);
                }
            }

            logger.info("IR Version to talk to, is " + IRVersionFormattedForDisplay + "  (" + IRVersionFormattedForApi + ")");

            /**
             * Plugin Execution time stamp is read from a file in the scratch directory.
             */
            File timestamp = new File(commonScratchWriteDir, "timestamp.txt");
            BufferedReader timeStampBR;
            try {
                timeStampBR = new BufferedReader(new FileReader(timestamp));
                String time = timeStampBR.readLine();
                pluginExecTimeStamp = time.trim();
            } catch (IOException ioc) {
                logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.timestamp.read.error"), timestamp.getAbsolutePath() + " " + ioc.getMessage());
                throw new RuntimeException(logPrintMessage);
            }

            logger.info("timestamp = " + pluginExecTimeStamp);

            /**
             * Plugin Submission count is read from a file in the scratch directory.
             */
            File submissionCountFile = new File(commonScratchWriteDir, "submissionCount.txt");
            BufferedReader submissionCountBR;
            try {
                submissionCountBR = new BufferedReader(new FileReader(submissionCountFile));
                String count = submissionCountBR.readLine();
                pluginSubmissionCount = "v" + count.trim();
            } catch (IOException ioc) {
                logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.submission.count.error"), submissionCountFile.getAbsolutePath() + " " + ioc.getMessage());
                throw new RuntimeException(logPrintMessage);
            }
            logger.info("Uploader submission is = " + pluginSubmissionCount);

            File serialNoFile = new File(commonScratchWriteDir, "serial.txt");
            BufferedReader serialNoBR;
            try {
                serialNoBR = new BufferedReader(new FileReader(serialNoFile));
                instrument_serial_number = serialNoBR.readLine().trim();
                serialNoBR.close();
            } catch (IOException e) {
                logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.serialnumber.error"), serialNoFile.getAbsolutePath() + " " + e.getMessage());
                throw new RuntimeException(logPrintMessage);
            }

            windUpStatusBlockForPre();

            WSStubConnections wsconn = WSStubConnections.getInstance();
            wsconn.getProxySettingsFromEnvironmentVariableIfAvailable(false);
            logger.info("opening connection ...");
            statusUpdate = uploadRemainingTime;
            logger.info("uploadRemainingTime " + uploadRemainingTime);
            ClientUtils.progressReport(0, 3, "Opening Connection", "Opening connection", statusUpdate);

            int connResult = basicConnectionOpen(responseStatus, userDetailsJson);
            // Only a return of 1 is treated as a failed connection. Other non-zero values carry on
            // to the auth check.
            if ((connResult != 0) && (connResult == 1)) {
                // connection failed
                ClientUtils.progressReport(0, 0, "Connection Failed!", "", 0L);
                logger.info("Error : " + responseStatus.getResponseMessage());
                throw new RuntimeException(responseStatus.getResponseMessage());
            }
            logger.info("                       ...connected.");

            logger.info("authentication check ...");
            String authCheckMessage = "";
            try {
                response = wsconn.authCheck();
                authCheckMessage = response.getBody().toString();
            } catch (Exception e) {

                authCheckMessage = e.getMessage();
                emsg = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.authentication.error"), authCheckMessage);
                logger.info(emsg);
                if (null != e.getMessage()) {
                    emsg = emsg + "  " + e.getMessage();
                }

                ClientUtils.progressReport(0, 0, emsg, "", 0L);
                throw new RuntimeException(emsg);
            }

            // This check is case-sensitive and needs only the prefix "SUCCESS". The quick-mode
            // check at 248 compares the whole string ignoring case.
            if (!authCheckMessage.startsWith("SUCCESS")) {
                logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.general.error"), authCheckMessage);
                ClientUtils.progressReport(0, 0, logPrintMessage, "", 0L);
                throw new RuntimeException(logPrintMessage);
                
            }

            logger.info("                        ... auth check is fine.");

            Map<String, String> userInformationMap = wsconn.getUserInfo(authToken);

            // An orgname set from pluginconfig details at 409 takes precedence over the
            // organisation reported by getUserInfo.
            String orgName = wsconn.getOrgName();
            if(StringUtils.isEmpty(orgName)){
                orgName = userInformationMap.get("userOrg");
            }
            
            serverInformation.setOrganization(orgName);
            serverInformation.setUserName(userInformationMap.get("userName"));

            String dataRootSubFolder = pluginExecTimeStamp;
            wsconn.setDataRootSubFolder(dataRootSubFolder);
            wsconn.setPluginSubmissionCount(pluginSubmissionCount);

            wsconn.setCtrlSignalsRetryCount(ctrlSignalsRetryCount);

            /**
             * Stake the flag for which version of the GRWS protocol to be used.
             */
            wsconn.setIRVersionFormattedDouble(ClientUtils.getIRVersionFormattedDouble(IRVersionFormattedForDisplay));
            wsconn.setDeployedIRVersion(wsconn.getDeployedVersion());

            responseStatus.resetResponseStatus();
            boolean eulaFlag = UploadUtilities.eulaCheck(authToken, responseStatus);
            if (eulaFlag == false) {
                ClientUtils.progressReport(0, 0, "ERROR : User credential error", "", 0L);
                throw new RuntimeException(responseStatus.getResponseMessage());
            }

            try {
                logger.info("### getting upload path");
                responseStatus.resetResponseStatus();
                orgUploadPath = wsconn.getUploadPath(responseStatus);
                logger.info("### The response information is : " + responseStatus);
                // A response code of 0 or 200 is accepted. Any other code aborts the run.
                if ((responseStatus.getResponseCode() != 0) && (responseStatus.getResponseCode() != Response.Status.OK.getStatusCode())) {
                    throw new RuntimeException(responseStatus.getResponseMessage());
                }
            } catch (Exception x) {
                logPrintMessage = x.getMessage().isEmpty() ? Util.getMessageProperties().getProperty("iru.plugin.vcf.files.error") : x.getMessage();
                logger.info("");
                logger.info(logPrintMessage);
                logger.info("");
                throw new RuntimeException(logPrintMessage);
            }

            statusReporter.setOrgUploadPath(orgUploadPath);

            // The upload path has the form org/timestamp/submission. For example, "/data/org" with
            // timestamp "T1" and count "v3" gives "/data/org/T1/v3".
            sampleUploadPath = orgUploadPath + File.separator + pluginExecTimeStamp + File.separator + pluginSubmissionCount;


            serverInformation.setUploadFolderPath(sampleUploadPath);
            tsSampleInformation.setServerInformation(serverInformation);
            irUInfoUtil.writeTsSampleInformation(tsSampleInformation);

            // The destination is printed once per run: by PGM, or by the Proton pre execution.
            if (isAPGMRun || (isAProtonRun && runLevel.equals("pre"))) {
                System.out.println("Upload Destination Path is " + sampleUploadPath);
            }

            /**
             * Set the upload path at which, the data files are to be uploaded.
             */
            wsconn.setSampleUploadPath(sampleUploadPath);
            
            /**
             * S3 upload is considered only for IR versions 4.0 and above.
             */
            if (Integer.parseInt(IRVersionFormattedForApi) < 40) {
                s3UploadRequired = false;
            }

            if (s3UploadRequired) {
                s3UploadRequired = UploadUtilities.getS3UploadRequirement();
                s3UploadIsDirect = UploadUtilities.isS3Direct();
            }

            wsconn.setS3UploadRequired(s3UploadRequired);
            wsconn.setS3UploadIsDirect(s3UploadIsDirect);
            wsconn.setAvailableStorageSpaceCheck(e1_availableStorageSpaceCheck);
            isCloudIRServerDeployment = wsconn.isCloudIRServerDeployment();

            // Segment size and stream count come from the local.ir.*, pgm.* or proton.*
            // properties, depending on deployment and instrument. A local deployment uses
            // local.ir.* even for PGM or Proton runs.
            String s = null;
            if (isCloudIRServerDeployment == false) {
                s = iruProperties.getProperty("local.ir.numParallelStreams");
                if (s == null || s.isEmpty()) {
                    logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.local.parallelstreams.error"), iruPropertiesFile.getAbsolutePath());
                    throw new RuntimeException(logPrintMessage);
                }
                numParallelStreams = Integer.parseInt(s);
                s = iruProperties.getProperty("local.ir.fileSegmentSize").toUpperCase();
                if (s == null || s.isEmpty()) {
                    logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.local.filesegmentsize.error"), iruPropertiesFile.getAbsolutePath());
                    throw new RuntimeException(logPrintMessage);
                }
            } else if (isAPGMRun == true) {
                s = iruProperties.getProperty("pgm.numParallelStreams");
                if (s == null || s.isEmpty()) {
                    logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.pgm.parallelstreams.error"), iruPropertiesFile.getAbsolutePath());
                    throw new RuntimeException(logPrintMessage);
                }
                numParallelStreams = Integer.parseInt(s);
                s = iruProperties.getProperty("pgm.fileSegmentSize").toUpperCase();
                if (s == null || s.isEmpty()) {
                    logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.pgm.filesegmentsize.error"), iruPropertiesFile.getAbsolutePath());
                    throw new RuntimeException(logPrintMessage);
                }
            } else if (isAProtonRun == true) {
                s = iruProperties.getProperty("proton.numParallelStreams");
                if (s == null || s.isEmpty()) {
                    logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.proton.parallelstreams.error"), iruPropertiesFile.getAbsolutePath());
                    throw new RuntimeException(logPrintMessage);
                }
                numParallelStreams = Integer.parseInt(s);
                s = iruProperties.getProperty("proton.fileSegmentSize").toUpperCase();
                if (s == null || s.isEmpty()) {
                    logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.proton.filesegmentsize.error"), iruPropertiesFile.getAbsolutePath());
                    throw new RuntimeException(logPrintMessage);
                }
            }
            // The property value is upper-cased before conversion, so lower- and upper-case size
            // units read the same.
            fileSegmentSize = ClientUtils.convertHumanReadableMemorySizesToNum(s);
            /**
             * Check in plugin configuration screen.
             */
            try {
                // Values from the plugin configuration override the properties file. A missing or
                // unparsable value is silently ignored and the earlier value kept.
                s = pluginconfigJsonMap.get("numParallelStreams").toString().trim();
                if (s != null && s.isEmpty() == false) {
                    numParallelStreams = Integer.parseInt(s);
                }
            } catch (Exception e) {
            }
            try {
                s = pluginconfigJsonMap.get("fileSegmentSize").toString().trim();
                if (s != null && s.isEmpty() == false) {
                    fileSegmentSize = ClientUtils.convertHumanReadableMemorySizesToNum(s);
                }
            } catch (Exception e) {
            }


            logger.info("file segment size is : " + fileSegmentSize);
            logger.info("number of parallel streams  : " + numParallelStreams);

            // Each optional property keeps the default declared on the field when it is missing or
            // empty. A malformed number throws NumberFormatException into the RuntimeException
            // handler.
            if (iruProperties.containsKey("file.upload.retry.count") && (!iruProperties.getProperty("file.upload.retry.count").isEmpty())) {
                fileUploadRetryCount = Integer.parseInt(iruProperties.getProperty("file.upload.retry.count"));
            }

            if (iruProperties.containsKey("segment.upload.retry.count") && (!iruProperties.getProperty("segment.upload.retry.count").isEmpty())) {
                segmentUploadRetryCount = Integer.parseInt(iruProperties.getProperty("segment.upload.retry.count"));
            }

            if (iruProperties.containsKey("txfr.ctrl.api.retry.count") && (!iruProperties.getProperty("txfr.ctrl.api.retry.count").isEmpty())) {
                ctrlSignalsRetryCount = Integer.parseInt(iruProperties.getProperty("txfr.ctrl.api.retry.count"));
            }


            logger.info("file upload retry count is : " + fileUploadRetryCount);
            logger.info("segment upload retry count is : " + segmentUploadRetryCount);
            logger.info("data transfer control messages retry count is : " + ctrlSignalsRetryCount);


            if (iruProperties.containsKey("amazonaws.s3.max.http.connection") && (!iruProperties.getProperty("amazonaws.s3.max.http.connection").isEmpty())) {
                maxHttpConnectionsForS3 = Integer.parseInt(iruProperties.getProperty("amazonaws.s3.max.http.connection"));
            }

            if (iruProperties.containsKey("amazonaws.s3.connection.timeout") && (!iruProperties.getProperty("amazonaws.s3.connection.timeout").isEmpty())) {
                connectionTimeOutForS3 = Integer.parseInt(iruProperties.getProperty("amazonaws.s3.connection.timeout"));
            }

            if (iruProperties.containsKey("amazonaws.s3.socket.timeout") && (!iruProperties.getProperty("amazonaws.s3.socket.timeout").isEmpty())) {
                socketTimeOutForS3 = Integer.parseInt(iruProperties.getProperty("amazonaws.s3.socket.timeout"));
            }

            if (iruProperties.containsKey("amazonaws.s3.tcp.keepalive") && (!iruProperties.getProperty("amazonaws.s3.tcp.keepalive").isEmpty())) {
                tcpKeepAliveForS3 = Boolean.parseBoolean(iruProperties.getProperty("amazonaws.s3.tcp.keepalive"));
            }


            if (iruProperties.containsKey("amazonaws.s3.max.error.retry") && (!iruProperties.getProperty("amazonaws.s3.max.error.retry").isEmpty())) {
                maxErrorRetryForS3 = Integer.parseInt(iruProperties.getProperty("amazonaws.s3.max.error.retry"));
            }

            if (iruProperties.containsKey("slower.two.stage.S3.upload") && (!iruProperties.getProperty("slower.two.stage.S3.upload").isEmpty())) {
                slowerTwoStageS3Upload = Boolean.parseBoolean(iruProperties.getProperty("slower.two.stage.S3.upload"));
            }

            if (iruProperties.containsKey("retry.direct.s3.before.switching.to.two.stage.s3.upload") && (!iruProperties.getProperty("retry.direct.s3.before.switching.to.two.stage.s3.upload").isEmpty())) {
                retryDirectS3BeforeSwitchingToTwoStageS3Upload = Integer.parseInt(iruProperties.getProperty("retry.direct.s3.before.switching.to.two.stage.s3.upload"));
            }

       
            
            //Get property for upload.bam.files.for.annotation.workflows
            if (iruProperties.containsKey("upload.bam.files.for.annotation.workflows") && (!iruProperties.getProperty("upload.bam.files.for.annotation.workflows").isEmpty())) {
                uploadBamFilesForAnnotationWorkflows = Boolean.parseBoolean(iruProperties.getProperty("upload.bam.files.for.annotation.workflows"));
            }
            
            
            // Only the assembly timeout gets its own error message when it fails to parse.
            if (iruProperties.containsKey("upload.assembly.timeout") && (!iruProperties.getProperty("upload.assembly.timeout").isEmpty())) {
                try {
                    uploadAssemblyTimeoutInMinutes = Integer.parseInt(iruProperties.getProperty("upload.assembly.timeout"));
                } catch (Exception x) {
                    logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.upload.assembly.timout.error"), x.getMessage());
                    logger.info("Error : " + logPrintMessage);
                    throw new RuntimeException(logPrintMessage);
                }
            }

            if (iruProperties.containsKey("upload.report.pdf") && (!iruProperties.getProperty("upload.report.pdf").isEmpty())) {
                uploadReportPdf = Boolean.parseBoolean(iruProperties.getProperty("upload.report.pdf"));
            }

            Properties sampleVersionSuffixes = new Properties();

            // The file read here is the one written at 1803 by the pre execution. If it is
            // missing, the checked IOException is handled by the generic Exception handler at
            // 1929, which leaves the sample statuses unchanged.
            if (isAProtonRun && (runLevel.equalsIgnoreCase("block") || runLevel.equalsIgnoreCase("post"))) {
                File vsuffFile = new File(commonScratchWriteDir, "sampleVersionCounts.properties");
                sampleVersionSuffixes.load(new FileInputStream(vsuffFile));
            }

            try {
                for (Map<String, Object> runinfoPluginuserInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {
                    boolean goAheadAndReserve = true;
                    // Barcodes that fail barcodeInSelectedBarcodesTable get no server lookup, no
                    // "_RNA" marker and no version suffix. They keep the plain name (see 1680 and
                    // 1738).
                    if (isBarcodeRun()) {
                        String bcid = runinfoPluginuserInputJsonMap.get("barcodeId").toString();
                        if (barcodeInSelectedBarcodesTable(bcid) == false) {
                            goAheadAndReserve = false;
                        }
                    }

                    String reason = "";
                    String givenSampleName = (String) runinfoPluginuserInputJsonMap.get("sample");

                    SampleDetails bamSampleDetails = new SampleDetails();
                    SampleDetails vcfSampleDetails = new SampleDetails();

                    bamSampleDetails.setTsSampleName(givenSampleName);
                    vcfSampleDetails.setTsSampleName(givenSampleName);

                    bamSampleDetails.setStatus("Pending");
                    vcfSampleDetails.setStatus("Pending");

                    if (Integer.parseInt(IRVersionFormattedForApi) <= 52) {
                        /**
                         * No spaces in sample names up to version 5.2
                         */
                        givenSampleName = givenSampleName.replace(' ', '_');
                    }

                    // This records the name after spaces are replaced but before "_RNA" and any
                    // version suffix are added. For example, "my sample" is stored as "my_sample".
                    runinfoPluginuserInputJsonMap.put("SampleNameUnaltered", givenSampleName);

                    if (goAheadAndReserve) {
                        if (runinfoPluginuserInputJsonMap.containsKey("NucleotideType")) {
                            String nType = (String) runinfoPluginuserInputJsonMap.get("NucleotideType");
                            // The "_RNA" marker is added only for reserved samples and only when
                            // the nucleotide type is exactly "RNA". It then becomes part of both
                            // the bam and the VCF names.
                            if ("RNA".equals(nType)) {
                                givenSampleName = givenSampleName + "_RNA";
                            }
                        }
                    }

                    String givenBamSampleName = givenSampleName ;
                    String versionSuffixBam = "";
                    boolean isAnInvalidBamSample = false;

                    // block and post executions of a Proton run take the suffix that the pre
                    // execution saved, so every run level names the sample identically without
                    // asking the server again. For example, "S1" with saved suffix "3" becomes
                    // "S1_v3".
                    if (sampleVersionSuffixes.containsKey(givenBamSampleName)) {
                        versionSuffixBam = sampleVersionSuffixes.getProperty(givenBamSampleName);
                        // An empty saved suffix, or "--" (written when a lookup failed), marks the
                        // bam sample invalid instead of reusing it.
                        if (versionSuffixBam.isEmpty() == false && versionSuffixBam.equals("--") == false) {
                            runinfoPluginuserInputJsonMap.put("sample", givenBamSampleName + "_v" + versionSuffixBam);

                            bamSampleDetails.setIrSampleName(runinfoPluginuserInputJsonMap.get("sample").toString());
                        } else {
                            isAnInvalidBamSample = true;
                        }
                    } else {
                        bamSampleDetails.setIrSampleName(givenBamSampleName);
                        try {
                            if (goAheadAndReserve) {
                                versionSuffixBam = wsconn.getNextNonExistingSampleNameSuffix(givenBamSampleName, authToken, restPoint, runinfoPluginuserInputInfoJsonMaps, null, IRVersionFormattedForApi, accountType);
                                sampleVersionSuffixes.put(givenBamSampleName, versionSuffixBam);
                                String versionsList = iruProperties.getProperty("cramToBamLegacyVersionsList");
                                String bamSampleNameWithVersion = givenBamSampleName + "_v" + versionSuffixBam;
                                // names longer than 50 characters are truncated for legacy grws versions
                                if("grws".equalsIgnoreCase(restPoint) && bamSampleNameWithVersion.length() > 50 && !StringUtils.isEmpty(IRVersionFormattedForApi) && versionsList.contains(IRVersionFormattedForApi)){
                                    if(givenBamSampleName.endsWith("_RNA")){
                                        // The name was over 50 characters, so the cut removes at
                                        // least five characters from its end. The trailing "_RNA"
                                        // is therefore always lost, and it is put back in front of
                                        // the version on the next line.
                                        givenBamSampleName = givenBamSampleName.substring(0, (50 - (versionSuffixBam.length() + 6)) );
                                        runinfoPluginuserInputJsonMap.put("sample", givenBamSampleName.substring(0, (50 - (versionSuffixBam.length() + 6)) ) + "_RNA_v" + versionSuffixBam );
                                    }else{
                                        givenBamSampleName = givenBamSampleName.substring(0, (50 - (versionSuffixBam.length() + 6)) );
                                        runinfoPluginuserInputJsonMap.put("sample", givenBamSampleName.substring(0, (50 - (versionSuffixBam.length() + 6)) ) + "_v" + versionSuffixBam );
                                    }
                                }else{
                                    runinfoPluginuserInputJsonMap.put("sample", givenBamSampleName + "_v" + versionSuffixBam);
                                }
                                bamSampleDetails.setIrSampleName(runinfoPluginuserInputJsonMap.get("sample").toString());
                            }
                        } catch (Exception e) {
                            // mark the version suffix as unusable
                            sampleVersionSuffixes.put(givenBamSampleName, "--");
                            reason = "Unable to check if bam sample exists on db";
                            logger.info("ERROR  :  " + reason, e);
                            tsSampleInformation.getWarningMessages().add(reason);
                            isAnInvalidBamSample = true;
                        }
                    }

                    if (goAheadAndReserve == false) {
                        bamSampleDetails.setIrSampleName(givenBamSampleName);
                        runinfoPluginuserInputJsonMap.put("sample", givenBamSampleName);

                    }


                    if (isAnInvalidBamSample) {
                        reason = "Unable to check if bam sample exists on db";
                        logger.info("ERROR  :  " + reason);
                        // When a sample was already invalidated, the reasons are chained. For
                        // example, a sample reported by another run level becomes "another
                        // runlevel reports failure && Unable to check if bam sample exists on db".
                        if (inValidatedSamplesMap.containsKey(givenBamSampleName)) {
                            reason = inValidatedSamplesMap.get(givenBamSampleName) + " && " + reason;
                        }
                        inValidatedSamplesMap.put(givenBamSampleName, reason);
                        logger.info("WARNING  :  Skipping all further activity on bam sample " + givenBamSampleName);
                        tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.skip.bam.warning"), givenBamSampleName));

                        bamSampleDetails.setIrSampleName(givenBamSampleName);
                        bamSampleDetails.setStatus("");
                        bamSampleDetails.setSampleSize("");
                        bamSampleDetails.setIsValid("Invalid");
                    }


                    reason = "";
                    // The VCF name is built from givenSampleName, so it never carries the bam
                    // truncation. For example, "S1_RNA" becomes "S1_RNA_VCF" and, with suffix "2",
                    // "S1_RNA_VCF_v2".
                    String givenVcfSampleName = givenSampleName + "_VCF";
                    runinfoPluginuserInputJsonMap.put("vcfSample", givenVcfSampleName);
                    logger.info("VCF File Name is::"+givenVcfSampleName);
                    vcfSampleDetails.setIrSampleName(runinfoPluginuserInputJsonMap.get("vcfSample").toString());

                    String versionSuffixVcf = "";
                    boolean isAnInvalidVcfSample = false;
                    if (sampleVersionSuffixes.containsKey(givenVcfSampleName)) {
                        versionSuffixVcf = sampleVersionSuffixes.getProperty(givenVcfSampleName);
                        if (versionSuffixVcf.isEmpty() == false && versionSuffixVcf.equals("--") == false) {
                            runinfoPluginuserInputJsonMap.put("vcfSample", givenVcfSampleName + "_v" + versionSuffixVcf);
                            vcfSampleDetails.setIrSampleName(runinfoPluginuserInputJsonMap.get("vcfSample").toString());
                        } else {
                            isAnInvalidVcfSample = true;
                        }
                    } else {
                        try {
                            if (goAheadAndReserve) {
                                versionSuffixVcf = wsconn.getNextNonExistingSampleNameSuffix(givenVcfSampleName, authToken, restPoint, runinfoPluginuserInputInfoJsonMaps, null, IRVersionFormattedForApi, accountType);
                                sampleVersionSuffixes.put(givenVcfSampleName, versionSuffixVcf);
                                runinfoPluginuserInputJsonMap.put("vcfSample", givenVcfSampleName + "_v" + versionSuffixVcf);
                                vcfSampleDetails.setIrSampleName(runinfoPluginuserInputJsonMap.get("vcfSample").toString());
                            }

                        } catch (Exception e) {
                            // mark the version suffix as unusable
                            sampleVersionSuffixes.put(givenVcfSampleName, "--");
                            reason = "Unable to check if vcf sample exists on db";
                            logger.info("ERROR  :  " + reason, e);
                            tsSampleInformation.getWarningMessages().add(reason);
                            isAnInvalidVcfSample = true;
                        }
                    }
                    if (goAheadAndReserve == false) {
                        vcfSampleDetails.setIrSampleName(givenVcfSampleName);
                        runinfoPluginuserInputJsonMap.put("vcfSample", givenVcfSampleName);

                    }
                    if (isAnInvalidVcfSample) {

                        reason = "Unable to check if vcf sample exists on db";
                        logger.info("ERROR  :  " + reason);
                        if (inValidatedVCFSamplesMap.containsKey(givenVcfSampleName)) {
                            reason = inValidatedVCFSamplesMap.get(givenVcfSampleName) + " && " + reason;
                        }
                        inValidatedVCFSamplesMap.put(givenVcfSampleName, reason);
                        logger.info("WARNING  :  Skipping all further activity on vcf sample " + givenVcfSampleName);
                        tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.skip.vcf.warning"), givenVcfSampleName));
                        vcfSampleDetails.setIrSampleName(givenVcfSampleName);
                        vcfSampleDetails.setStatus("");
                        vcfSampleDetails.setSampleSize("");
                        vcfSampleDetails.setIsValid("Invalid");


                    }

                    /**
                     * Append the session time stamp to the set id, for the bam and the vcf set.
                     */

                    String setid = (String) runinfoPluginuserInputJsonMap.get("setid");
                    // Both set ids take the execution timestamp. For example, setid "abc" with
                    // timestamp "T1" becomes "abc_T1" for bam and "VCF_abc_T1" for vcf, so each
                    // execution forms a new set.
                    runinfoPluginuserInputJsonMap.put("setid", setid + "_" + pluginExecTimeStamp);
                    bamSampleDetails.setSampleId(runinfoPluginuserInputJsonMap.get("setid").toString());

                    runinfoPluginuserInputJsonMap.put("vcfSetid", "VCF_" + setid + "_" + pluginExecTimeStamp);

                    vcfSampleDetails.setSampleId(runinfoPluginuserInputJsonMap.get("vcfSetid").toString());
                    logger.info("### IRVersionFormattedForApi ==   " + IRVersionFormattedForApi);

                    // Relation and role translation applies only from API version 40.
                    if (Integer.parseInt(IRVersionFormattedForApi) >= 40) {

                        logger.info("### calling translateRelationsAndRoles " + runinfoPluginuserInputJsonMap.toString());
                        UploadUtilities.translateRelationsAndRoles(runinfoPluginuserInputJsonMap);

                    }

                    // Sample details are keyed by IR sample name and barcode, and the file is
                    // rewritten after each entry.
                    if (uploadBam == true) {
                        tsSampleInformation.getSampleDetails().put(buildSampleKey(bamSampleDetails.getIrSampleName(), (String) runinfoPluginuserInputJsonMap.get("barcodeId")), bamSampleDetails);
                        irUInfoUtil.writeTsSampleInformation(tsSampleInformation);
                    }
                    if (uploadVcf == true) {
                        tsSampleInformation.getSampleDetails().put(buildSampleKey(vcfSampleDetails.getIrSampleName(), (String) runinfoPluginuserInputJsonMap.get("barcodeId")), vcfSampleDetails);
                        irUInfoUtil.writeTsSampleInformation(tsSampleInformation);
                    }
                }

            } catch (Exception e) {
                irUInfoUtil.writeTsSampleInformation(tsSampleInformation);
                throw new RuntimeException(e);
            }


            /**
             * Save the sample version counts hash collected for this execution
             * for later use in future block executions.
             */
            if (isAProtonRun && runLevel.equalsIgnoreCase("pre")) {
                File vsuffFileOut = new File(commonScratchWriteDir, "sampleVersionCounts.properties");
                sampleVersionSuffixes.store(new FileOutputStream(vsuffFileOut), "");
            }


            Runtime.getRuntime().addShutdownHook(new ShutdownThread());


            /* The first tracking ID is persisted and any further executions for block, post
             * should pick the same tracking id. This is to facilitate sane tracking of the upload session
             * status at the server.
             */
            try {
                uploadSessionTrackID = UUID.randomUUID().toString();
                if (isAProtonRun) {
                    if (runLevel.equals("pre")) {
                        BufferedWriter bw = new BufferedWriter(new FileWriter(new File(commonScratchWriteDir, "uploadSessionTrack.txt")));
                        bw.write(uploadSessionTrackID + "\n");
                        bw.close();
                    } else {
                        BufferedReader br = new BufferedReader(new FileReader(new File(commonScratchWriteDir, "uploadSessionTrack.txt")));
                        uploadSessionTrackID = br.readLine();
                        br.close();
                    }
                }
            } catch (IOException x) {
                logger.info("WARNING  :  Unable to persist / retrieve upload session track id ");
                tsSampleInformation.getWarningMessages().add(Util.getMessageProperties().getProperty("iru.plugin.persist.session.warning"));
                uploadSessionTrackID = "";
            }

            logger.info("Uploader session tracking id is " + uploadSessionTrackID);

            /* Start session tracking mark */
            /**
             * Need to start a session only for a PGM system, or if is a proton w.r.t. runLevel = pre.
             */


            if (uploadSessionTrackID.isEmpty() == false && Integer.parseInt(IRVersionFormattedForApi) >= 16) {

                if (isAPGMRun || (isAProtonRun && runLevel.equals("pre"))) {

                    if (wsconn.uploadSessionStart(uploadSessionTrackID) == false) {
                        String logMessage = "Unable to track upload session status : start";
                        logger.info(logMessage);
                        tsSampleInformation.getWarningMessages().add(logMessage);
                    }

                }
            }
            /* Done with session tracking mark */

            /**
             * Configure and start the ChannelManager.
             */
            cm = ChannelManager.getInstance();
            cm.setFileSegmentSize(fileSegmentSize);
            cm.setNumberOfParallelStreams(numParallelStreams);
            cm.setSegmentRetryCount(segmentUploadRetryCount);
            cm.start();

            /**
             * Do a sanity write test of the upload.
             */
            byte[] btest = {0x31, 0x32, 0x33};

            responseStatus.resetResponseStatus();
            wsconn.uploadAFileFromBytes("", "sanityTest.txt", btest, responseStatus);

            // This flag is set only after ChannelManager has started and the test upload call has
            // returned.
            flag_uploaderReady = true;


            populateBarcodeSampleRefinedMap();
            crossCheckBarcodes(tsSampleInformation);

            currentWorkflowList = getCurrentWorkflows(responseStatus);
            responseStatus.resetResponseStatus(); // reset after the synchronous call
            uploadstartTime = System.currentTimeMillis();
            // Dispatch matches the option's suffix, checked in this order. "genexusTransfer"
            // shares the default handler.
            if (runOption.endsWith("pre")) {
                logger.info("processing runlevel option  pre");
                onPreEvent(tsSampleInformation, responseStatus, wsconn);
            } else if (runOption.endsWith("block")) {
                logger.info("processing runlevel option  block");
                onBlockEvent(tsSampleInformation, responseStatus);
            } else if (runOption.endsWith("post")) {
                logger.info("processing runlevel option  post");
                onPostEvent(tsSampleInformation, responseStatus);
            } else if (runOption.endsWith("default")) {
                logger.info("processing runlevel option  default");
                onDefaultEvent(tsSampleInformation, responseStatus);
            } else if (runOption.endsWith("genexusTransfer")) {
                logger.info("processing runlevel option  genexusTransfer");
                onDefaultEvent(tsSampleInformation, responseStatus);
            } else {
                logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.unknown.runoption.error"), runOption);
                logger.info("Error : " + logPrintMessage);
                throw new RuntimeException(logPrintMessage);
            }


            irUInfoUtil.writeTsSampleInformation(tsSampleInformation);
            exitCode = 0;
        } catch (RuntimeException r) {
            
            r.printStackTrace();
            msg = r.getMessage();
            if (msg != null) {
                // new RuntimeException(cause) takes cause.toString() as its message. For example,
                // a wrapped "java.lang.RuntimeException: bad name" reaches this point as " bad
                // name" after the replace.
                msg = msg.replace("java.lang.RuntimeException:", "");
            }
            logger.info(">>> msg: " + msg);
            // Only the exact message "qc_pause_normal_exit" skips the stack trace log. The manual
            // QC exit still ends with exit code 1.
            if (msg != null && !msg.equals("qc_pause_normal_exit")) {
                logger.info("Runtime Exception ... ", r);
            }

            // A NullPointerException raised by a missing required JSON key has no message, so it
            // is reported with this generic text.
            if (null == msg || msg.isEmpty()) {
                msg = "There are some internal problems.";
            }


            tsSampleInformation.getErrorMessages().add(msg);
            setOverallProgressStatusDescription("ERROR", "Run time Exception found");
            ClientUtils.progressReport(0, 0, overallProgressStatus, overallProgressDescription, 0L, 1);
            // Every sample recorded so far is marked Failed, including ones whose upload finished
            // before the exception.
            tsSampleInformation.getSampleDetails().values().stream().forEach((value) -> {
                value.setStatus("Failed");
            });
            exitCode = 1;
        } catch (Exception e) {
            logger.info("EXCEPTION...", e);
            tsSampleInformation.getErrorMessages().add(e.getMessage());
            setOverallProgressStatusDescription("ERROR", "Exceptions found");
            ClientUtils.progressReport(0, 0, overallProgressStatus, overallProgressDescription, 0L, 1);
            exitCode = 1;
        } finally {
            if (logger == null) {
                exitCode = 1;
                System.out.println("{\"status\":\"false\",\"error\":\"Invalid Arguments\"}");
                System.err.println("Invalid Argument");
                logger.info("ERROR : Invalid Argument");
                tsSampleInformation.getErrorMessages().add("Invalid Arguments");
                irUInfoUtil.writeTsErrorsInformation(tsSampleInformation);
                System.exit(exitCode);
            } else {
                irUInfoUtil.writeTsSampleInformation(tsSampleInformation);
                windUpStatusBlockForPre();
                summarize(tsSampleInformation, responseStatus);
                uploadClientLogs(tsSampleInformation);
                irUInfoUtil.writeTsSampleInformation(tsSampleInformation);
            }

            // ChannelManager is null when the failure happened before 1858. Otherwise it is told
            // that no more work will come and waited on, so queued transfers end before
            // System.exit.
            if (cm != null) {
                cm.setNoMoreWork(true);
                cm.waitForThisToDie();
            }
        }

        logger.info("=================================================================================================================================================================");
        System.exit(exitCode);
    }

}
