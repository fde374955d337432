package com.pelrotra.ionreporter.clients.irutorrentplugin;

import com.pelrotra.ionreporter.clients.irucore.ClientUtils;
import com.pelrotra.ionreporter.clients.irucore.UploadTimeTracker;
import com.pelrotra.ionreporter.clients.irucore.WSStubConnections;
import com.pelrotra.ionreporter.clients.irutorrentplugin.model.TsSampleInformation;
import com.pelrotra.ionreporter.common.ResponseStatus;
import com.pelrotra.ionreporter.common.UserDetailsJson;
import com.pelrotra.ionreporter.common.Util;
import com.pelrotra.ionreporter.exceptions.ConfigException;
import com.pelrotra.ionreporter.util.StatusReporter;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Launcher {

    private static Logger logger = LoggerFactory.getLogger(Launcher.class);

    private static BufferedWriter blockStatusBW = null;
    private static StringBuffer forBlockStatusPre = new StringBuffer();

    static String restPoint = "grws_1_2";
    static String accountType = "";
    static String protocol = "";
    static String userName = "";
    static String password = "";
    static String base64CodedPassword = "";
    static String authToken = "";
    static String serverAddress = "";
    static String port = "";
    static String runOption = "";
    static boolean uploadOnly = false;

    static ObjectMapper jsonMapper = new ObjectMapper();
    static Map<String, String> inValidatedSamplesMap = new HashMap<String, String>();
    static List<String> validatedSamplesList = new ArrayList<String>();
    static HashMap<String, String> sampleNameWorkflowNameMapForEmail = new HashMap<String, String>();
    static ArrayList<Map<String, Object>> runinfoPluginuserInputInfoJsonMaps = new ArrayList<Map<String, Object>>();
    static Map<String, Object> runpluginJsonMap = new HashMap<String, Object>();
    static Map<String, String> invalidatedWorkflows = new HashMap<String, String>();

    static String IRVersion = "42";
    static String IRVersionFormattedForApi = "42";

    static String sampleUploadPath = "";
    static String runType = "";
    static String runLevel = "";
    static boolean isAPGMRun = false;
    static boolean isAProtonRun = false;
    static boolean uploadReportPdf = true;
    static boolean s3UploadRequired = true;
    static boolean uploadBam = true;
    static String analysisDir = "";
    private static StatusReporter statusReporter = null;
    private static long statusUpdate=0;
    private static long uploadRemainingTime=0;
    public static long processedSize = 0;
    public static long totalSize;

    // create map for sample and workflow names
    private static void populateSampleNameWorkflowNameMap() {
        // In upload-only mode there are no set ids, so each validated sample is reported on its
        // own with workflow "None".
        if (uploadOnly) {
            for(String s : validatedSamplesList)
                sampleNameWorkflowNameMapForEmail.put(s, "None");
            return;
        }

        HashMap<String,String> setIdWorkflowNameMap = new HashMap<String,String>();
        HashMap<String,String> setIdSampleListMap = new HashMap<String,String>();
        for (Map<String, Object> runinfoPluginuserInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {
            String appType = "";
            if (runinfoPluginuserInputJsonMap.containsKey("ApplicationType")) {
                appType = (String) runinfoPluginuserInputJsonMap.get("ApplicationType");
            }

            String sampleName = "";
            if (appType.equalsIgnoreCase("Annotation")) {
                sampleName = ClientUtils.refineASampleName(
                                        (String) runinfoPluginuserInputJsonMap.get("vcfSample"));
            } else {
                sampleName = ClientUtils.refineASampleName(
                                        (String) runinfoPluginuserInputJsonMap.get("sample"));
            }

            String setid = (String) runinfoPluginuserInputJsonMap.get("setid");
            String workflow = (String) runinfoPluginuserInputJsonMap.get("Workflow");
            String workflowOrReason = workflow;

            if (workflow == null || workflow.isEmpty()) {
                workflowOrReason = "None";
            }
            // An invalidated workflow replaces the workflow name with the reason it is not
            // launched.
            if (invalidatedWorkflows.containsKey(workflow)) {
                workflowOrReason = "Not Launching \"" + workflow + "\" : " 
                                        + invalidatedWorkflows.get(workflow);
            }

            // enter in inner map first
            setIdWorkflowNameMap.put(setid, workflowOrReason);

            // enter in temp sample names list
            if (setIdSampleListMap.containsKey(setid)) {
                    setIdSampleListMap.put(setid, 
                                    setIdSampleListMap.get(setid) + "," + sampleName);
            } else {
                setIdSampleListMap.put(setid, sampleName);
            }

        }

        // The email map is keyed by the comma-joined sample names of each set id. For example,
        // rows A and B with setid "1" give the key "A,B". Its value is the workflow text from the
        // last row seen for that set, because later puts overwrite earlier ones.
        for (String setid: setIdWorkflowNameMap.keySet()) {
            sampleNameWorkflowNameMapForEmail.put(setIdSampleListMap.get(setid), setIdWorkflowNameMap.get(setid));
        }
    }

    // Updating status block for APGM runs
    private static void writeStatusBlockHtmlEntry( BufferedWriter  bw, String info ){
        if (info != null && !info.isEmpty()) {
            if (!info.endsWith( "\n" ))
                    info += "\n";
            // The order matters here. Spaces become &nbsp; first, then the space after "<a" is
            // restored so anchor tags stay valid HTML, and only then do newlines become <br>. The
            // trailing newline added above means the last line also gets a <br>.
            info = info.replaceAll( " ", "&nbsp;" );
            info = info.replaceAll( "<a&nbsp;", "<a " );	// get back to these
            info = info.replaceAll( "\n", "<br>\n" );
            // make sure we don't fail on border conditions
            try
            {
                // A null writer is skipped, and a write failure is only logged, so status-block
                // output never aborts the run.
                if (bw != null) {
                    bw.write( info );
                }
            }
            catch (IOException e)
            {
                logger.info("WARNING  :  Unable to update plugin status block " +e.getMessage( ));
            }
        }
    }

    /**
     * Only PGM runs, or Proton runs at the "pre" level, write the buffered text. The writer is set
     * to null after closing, so a second call does nothing.
     */
    private static void windUpStatusBlockForPre(){
        // write to status block for APGM
        if (isAPGMRun || (isAProtonRun &&  runLevel.equals("pre") )) {
                if (blockStatusBW != null) {
                        writeStatusBlockHtmlEntry( blockStatusBW, forBlockStatusPre.toString() );
                        // make sure we don't fail on border conditions
                        try
                        {
                                blockStatusBW.close();
                                blockStatusBW = null;
                        }
                        catch (IOException x)
                        {
                                String logPrintMessage = 
                                        Util.getMessageProperties().getProperty("iru.plugin.options.error");
                                logger.info(logPrintMessage + " : " + x.getMessage( ));
                        }
                }
        }

    }


    /**
     * A missing run_type or runlevel key makes toString throw. That exception is rewrapped with
     * the configured message, and empty values fail the same way. "composite" marks a Proton run
     * and "wholeChip" a PGM run, while any other run type leaves both flags unchanged.
     */
    private static void resolvePgmOrProtonRun() throws RuntimeException {
        String logPrintMessage = null;

        // Constitute the run type and run Level instant variable
        try { runType = runpluginJsonMap.get("run_type").toString(); }
        catch (Exception e) {
            logPrintMessage = Util.getMessageProperties().getProperty("iru.startplugin.runtype.error");
            throw new RuntimeException(logPrintMessage + " : " + e.getMessage(), e);
        }
        try { runLevel = runpluginJsonMap.get("runlevel").toString(); }
        catch (Exception e) {
            logPrintMessage = Util.getMessageProperties().getProperty("iru.startplugin.runlevel.error");
            throw new RuntimeException(logPrintMessage + " : " + e.getMessage(), e);
        }

        if (runType.isEmpty()) {
            logPrintMessage = Util.getMessageProperties().getProperty("iru.startplugin.runtype.error");
            throw new RuntimeException(logPrintMessage);
        }
        if (runLevel.isEmpty()) {
            logPrintMessage = Util.getMessageProperties().getProperty("iru.startplugin.runlevel.error");
            throw new RuntimeException(logPrintMessage);
        }

        if (runType.equalsIgnoreCase("composite")) {
            isAProtonRun = true;
        }
        if (runType.equalsIgnoreCase("wholeChip")) {
                isAPGMRun = true;
        }
    }

    private static void validateConfiguration() throws ConfigException, Exception {
        try {
            String serverUrl = null;
            WSStubConnections wsconn = WSStubConnections.getInstance( );

            // Jersey Impl.
            if (userName != null && !userName.isEmpty()) {
                wsconn.setUserName( userName );
            }
            if (password != null && !password.isEmpty()) {
                wsconn.setPassword( password );
            }
            if (protocol != null && !protocol.isEmpty()) {
                wsconn.setProtocol( protocol );
            }
            if (serverAddress != null && !serverAddress.isEmpty()) {
                wsconn.setServerAddress( serverAddress );
            }
            if (authToken != null && !authToken.isEmpty()) {
                wsconn.setAuthToken( authToken );
            }
            wsconn.setVersionVar( IRVersionFormattedForApi );
            int portInt = 0;
            // A non-numeric port throws NumberFormatException to the caller. A port of 0 leaves
            // the connection's port setting untouched.
            if (port != null && !port.isEmpty()) {
                portInt = Integer.parseInt( port );
                if (portInt != 0)
                    wsconn.setPortInt( portInt );
            }

            serverUrl = getServerUrl( );
            String err = wsconn.validateJerseyConnection( serverUrl );
            // Only the "404" result is turned into a ConfigException, and every other result is
            // accepted.
            if (err.equals( "404" ))
                throw new ConfigException( ConfigException.ExceptionCode.PAGE_NOT_FOUND_EXCEPTION_ERROR_CODE );
        }
        catch (ConfigException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    private static String getServerUrl() {
        return protocol + "://" + serverAddress + ":" + port + "/" 
                                + restPoint + "/";
    }

    /**
     * Unlike validateConfiguration, this also sets the full server URL before opening the
     * connection. The connection's return code is passed back unchanged.
     */
    private static int basicConnectionOpen(ResponseStatus responseStatus, UserDetailsJson userDetailsJson) {
        String serverUrl = getServerUrl( );
        WSStubConnections wsconn = WSStubConnections.getInstance( );

        if (userName != null && !userName.isEmpty()) {
            wsconn.setUserName( userName );
        }
        if (password != null && !password.isEmpty()) {
            wsconn.setPassword( password );
        }
        if (protocol != null && !protocol.isEmpty()) {
            wsconn.setProtocol( protocol );
        }
        if (serverUrl != null && !serverUrl.isEmpty()) {
            wsconn.setServerURL( serverUrl );
        }
        if (serverAddress != null && !serverAddress.isEmpty()) {
            wsconn.setServerAddress( serverAddress );
        }
        if (authToken != null && !authToken.isEmpty()) {
            wsconn.setAuthToken( authToken );
        }
        wsconn.setVersionVar( IRVersionFormattedForApi );

        return wsconn.openConnection(responseStatus, userDetailsJson);
    }

	private static void basicOptionChecks( CommandLine cl ){
        logger.info("command:"+cl);

        if(cl.hasOption("t")) { authToken = cl.getOptionValue("t"); }
        if(cl.hasOption("u")) { userName = cl.getOptionValue("u"); }
        if(cl.hasOption("w")) { base64CodedPassword = cl.getOptionValue("w");}
        if(cl.hasOption("p")) { protocol = cl.getOptionValue("p"); }
        if(cl.hasOption("a")) { serverAddress = cl.getOptionValue("a"); }
        if(cl.hasOption("x")) { port = cl.getOptionValue("x"); }
        // Only IRVersion is set from -v, while IRVersionFormattedForApi keeps its current value.
        if(cl.hasOption("v")) { IRVersion = ClientUtils.getIRVersionFormattedForApi(cl.getOptionValue("v")); }
        if(cl.hasOption("o")) { runOption = cl.getOptionValue("o"); }
        // Any account type containing "Genexus" (case-sensitive), or either 7+ Ion Reporter name
        // (case-insensitive), uses the "grws" endpoint. Every other account type uses "grws_1_2".
        // This local variable shadows the static accountType, which is not changed here.
        if(cl.hasOption("c")) {
            String accountType = cl.getOptionValue("c");
            logger.info("accountType:"+accountType);
            if(accountType.contains("Genexus") || 
                    accountType.equalsIgnoreCase("Ion Reporter Local 7+") ||
                    accountType.equalsIgnoreCase("Ion Reporter Cloud 7+") ) {
                restPoint = "grws";
            } else {
                restPoint = "grws_1_2";
            }
        } else {
            restPoint = "grws_1_2";
        }

        // base64 coded password
        Base64 codec = new Base64( );
        // The password is decoded here whether or not -w was given. new String(byte[]) uses the
        // platform default charset.
        password = new String( codec.decode( base64CodedPassword ) );
    }

	/**
	 * This times a 1024*1024-character probe upload to extrapolate the remaining upload time. Any
	 * failure is only logged, which leaves uploadRemainingTime and statusUpdate unchanged.
	 */
	public static void intialTimeCalculation(ResponseStatus responseStatus){

		String sampleNameRefinedTemp = "temp";
		String tempFileName = ".tempfile";
        String text_1MB = createString(1024*1024);
        WSStubConnections wsconn = WSStubConnections.getInstance( );
        long tempStartTime = System.currentTimeMillis();

        try {

                logger.info(" sampleNameRefinedTemp "+sampleNameRefinedTemp);
                logger.info(" tempFileName "+tempFileName);
                logger.info(" inside temp ");

                wsconn.uploadAFileFromBytes(sampleNameRefinedTemp, tempFileName, 
                                text_1MB.getBytes("UTF8"), responseStatus);

                long d = text_1MB.getBytes("UTF8").length;
                // The 1 MiB probe counts as already sent. For example, a totalSize of 10,485,760
                // less 1,048,576 probe bytes leaves 9,437,184 bytes still to send.
                long sizeTosend = totalSize-d;

                logger.info("##### processedSize "+processedSize);
                logger.info("##### sizeTosend "+sizeTosend);

                // The estimate is measured from tempStartTime, so it includes the probe upload
                // itself.
                uploadRemainingTime = UploadTimeTracker.getTimeRemainingBySize(totalSize, sizeTosend,tempStartTime);
                statusUpdate = uploadRemainingTime;

                logger.info("uploadRemainingTime "+uploadRemainingTime);

                ClientUtils.progressReport(0, 0, "Uploaded data, " + "Upload in progress " + Integer.toString(0), "", statusUpdate);
                logger.info(" end temp ");
                long tempEndTime = System.currentTimeMillis();
                logger.info(" difference temp "+(tempEndTime-tempStartTime));
            }
        catch (Exception e)
        {
            logger.info("exception e temp "+e.getLocalizedMessage());
        }
    }

    /**
     * Uploads run in a fixed order: auxiliary files first, then the size totals, then the time
     * estimate, then the VCF and BAM uploads. The estimate needs totalSize to be complete before
     * intialTimeCalculation runs. totalSize is a static field updated with +=, so repeated calls
     * in one process keep adding to it.
     */
    private static void onPostEvent( TsSampleInformation tsSampleInformation, ResponseStatus responseStatus )
    throws FileNotFoundException, Exception {

        uploadReportPdf( tsSampleInformation );
        uploadTFStats( tsSampleInformation );
        uploadCoverageAnalysisPluginStats("coverageAnalysis", tsSampleInformation );
        uploadCoverageAnalysisPluginStats("molecularCoverageAnalysis", tsSampleInformation );
        uploadQCFiles( tsSampleInformation );

        logger.info(" size calculation start"+totalSize);
        getVCFFileSize(tsSampleInformation);
        logger.info("vcf size "+IRUInfoUtil.getTotalFileSize());
        getBAMFileSize(tsSampleInformation);
        logger.info("bam size "+IRUInfoUtil.getTotalFileSize());
        IRUInfoUtil.convertFileSizetoBytes(tsSampleInformation);
        totalSize += IRUInfoUtil.getTotalFileSize();
        logger.info("total  size "+IRUInfoUtil.getTotalFileSize());
        logger.info(" size calculation end"+totalSize);

        // Time Calulcaiton 
        logger.info("time estimation start onPostEvent ");
        intialTimeCalculation(responseStatus); 
        logger.info("time estimation end onPostEvent uploadRemainingTime "+uploadRemainingTime);

        doUploadVcfFiles( tsSampleInformation, responseStatus );
        doUploadBamFiles( tsSampleInformation );

		// track whether sample definition was a success
		boolean importSuccess = true;

        if (uploadBam) {
	        // An empty reporter map is only a warning. The definition loop still runs, and each
	        // sample then returns false.
	        HashMap<String, String> validSamplesMapFromReporter = statusReporter.getValidSamplesAndRPaths( );
            if (validSamplesMapFromReporter.isEmpty()) {
                String logMessage = "onPostEvent()     " +
                        "No valid list of bam samples found for sample definition";
                logger.info(logMessage);
                tsSampleInformation.getWarningMessages().add(logMessage);
            }

			Set<String> sampleNameSet = new HashSet<String>( );
			Set<String> setIdSet = new HashSet<String>( );
            Map<String, String> validBatchAnalysisSetIds = new LinkedHashMap<String, String>();

            WSStubConnections wsconn = WSStubConnections.getInstance( );
			// define each sample once
            for (Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {
                String sampleName = (String) userInputJsonMap.get("sample");
                if (sampleNameSet.contains(sampleName))
                    continue;
                sampleNameSet.add(sampleName);
                // if any one of the samples fail to import success gets false
                if (! processPostEventSingleSample( "bam",
                                    userInputJsonMap, setIdSet, 
                                    validSamplesMapFromReporter, tsSampleInformation ))
                        importSuccess = false;
            }


            // Analysis section goes here
            sampleNameSet.clear();
            // This pass uses the same one-per-name rule as the definition pass. It fills
            // validBatchAnalysisSetIds, which is a LinkedHashMap, so analyses later start in the
            // order their set ids were added.
            for (Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {
                String sampleName = (String) userInputJsonMap.get("sample");
                if (sampleNameSet.contains(sampleName))
                    continue;
                sampleNameSet.add(sampleName);

                processPostEventSingleSampleAnalysis( "bam", 
                                    userInputJsonMap, setIdSet, 
                                    validSamplesMapFromReporter, 
                                    responseStatus, tsSampleInformation, validBatchAnalysisSetIds );
            }

            logger.info("validBatchAnalysisSetIds: " + validBatchAnalysisSetIds);
            // Batch metadata is saved only when the API version is at least 5.10 and more than one
            // set id is valid. A single set is started without it.
            if (ClientUtils.isVersionCompatible("5.10", IRVersionFormattedForApi) &&
                                            validBatchAnalysisSetIds.size() > 1) {
                String metaRequest = null;

                // save batch meta
                metaRequest = getBatchAnalysisMetaRequest(validBatchAnalysisSetIds);

                logger.info(">>> metaRequest for saveBatchAnalysisMeta: " + metaRequest);

                wsconn.saveBatchAnalysisMeta(metaRequest);
            }
            Iterator<Map.Entry<String, String>> it = 
                        validBatchAnalysisSetIds.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> kv = it.next();
                String setId = kv.getKey();

                // A set id that fails to start is logged and recorded as a warning, and the
                // remaining set ids are still started.
                try {
                    logger.info("onPostEvent(): starting analysis on set id : " + setId);
                    wsconn.startAnalysis( setId, kv.getValue() );
                } catch (Exception e) {
                    String logMessage = "onPostEvent(): ERROR  :  unable to start analysis on set id : "
                                                            + setId + " " + e.getMessage();
                    logger.info(logMessage);
                    tsSampleInformation.getWarningMessages().add(logMessage);
                }
            }
        }

		// The 100% "Completed" report is sent only when every definition succeeded. When uploadBam
		// is false, importSuccess stays true, so it is always sent.
		if (importSuccess)
		        ClientUtils.progressReport(0, 100, "Completed", "", 0L);
	}

	private static boolean processPostEventSingleSample(    String sampleType,
                                                            Map<String, Object> userInputJsonMap,
                                                            Set<String> setIdSet,
                                                            HashMap<String, String> validSamplesMapFromReporter,
                                                            TsSampleInformation tsSampleInformation )
                                                            throws Exception {
		// signal that the sample upload is done
		doUploadSampleUploadDoneFile( sampleType, userInputJsonMap, tsSampleInformation );

        // wait for all remaining file uploads to complete
        waitForAllFileUploadsToComplete( );

        WSStubConnections wsconn = WSStubConnections.getInstance( );
		// This starts as false, so a sample that matches no valid reporter entry, or whose rPaths
		// are empty, returns false without any import being attempted.
		boolean importSuccess = false;
        // import samples and fetch the status of import samples
        if (Integer.parseInt( IRVersionFormattedForApi ) < 40) {
            wsconn.updateSampleStatus( "BULK_UPLOAD_COMPLETE", 
                                    (String) userInputJsonMap.get("sample") );
        } else {
            // no interest in the validated samples list now
            for (String sampleName : validSamplesMapFromReporter.keySet( )) {
                // A sample is defined only when its name matches this row and it is not already in
                // inValidatedSamplesMap.
                if ( sampleName.equals( (String) userInputJsonMap.get("sample"))
                        && !inValidatedSamplesMap.containsKey( sampleName ) ) {
                    String rPaths = validSamplesMapFromReporter.get( sampleName );
                    if ( rPaths == null || rPaths.isEmpty() )
                        continue;
                    // For example, sampleUploadPath "/up" and sample "S1" give
                    // "/up/S1/s.S1.metadata.properties".
                    String sMetaDataFilePath = sampleUploadPath + File.separator
                                    + sampleName + File.separator + "s." + sampleName + ".metadata.properties";

                    // Fetching gender information from input parameters if Gender is not sent as json inputs
                    String gender = (String) userInputJsonMap.get( "Gender" );
                    gender = setGenderIfNecessary(userInputJsonMap, gender);
                    statusReporter.setDstSampleStatus( sampleName, "Gender", gender );

                    try {
                        statusReporter.setDstSampleStatus( sampleName, "fileType", "bam" );
                        logger.info(" defining sample "+sampleName);
                        importSuccess =
                                wsconn.importSample(sampleName, sMetaDataFilePath, rPaths, false);
                        statusReporter.setDstSampleStatus( sampleName, "definitionStatus", "Defined" );
                    } catch (Exception e) {
                        importSuccess = false;

                        String logMessage = "unable to define sample " + sampleName;
                        logger.info("   unable to define sample " + sampleName + "  ", e);
                        tsSampleInformation.getWarningMessages().add(logMessage);
                    }

                    // if there is a failure then this sample will not be considered in any more activity
                    if (!importSuccess) {
                        String reason = "unable to define sample " + sampleName;
                        if (inValidatedSamplesMap.containsKey( sampleName ))
                                reason = inValidatedSamplesMap.get( sampleName ) + " && " + reason;
                        statusReporter.setDstSampleStatus( sampleName, "definitionStatus", "NotDefined" );
                        statusReporter.setDstSampleStatus( sampleName, "reason", reason );
                        inValidatedSamplesMap.put( sampleName, reason );
                        logger.info("WARNING  :  Skipping all further activity on sample " + sampleName);
                        tsSampleInformation.getWarningMessages().add("Activity skipped for sample:" + sampleName);
                    }
                    // The local copy is deleted whether or not the import succeeded. Names
                    // starting with "VCF_" are never deleted. A delete failure goes to the error
                    // messages, not the warnings.
                    if (s3UploadRequired) {
                        String sampleFolder = sampleUploadPath + File.separator + sampleName;
                        String type = "bam";
                        if(!sampleName.startsWith("VCF_")){
                            if (!wsconn.deleteFilesFromFolder(sampleFolder, type )) {
                                logger.info("ERROR  :  unable to delete IR's local copy after further "
                                                        + "uploads to S3  for sample \"" + sampleName + "\"      "
                                                        + sampleFolder);
                                tsSampleInformation.getErrorMessages().add
                                    ("Unable to delete IR's local copy after further uploads to S3  for sample "
                                                + sampleName + "\"      " + sampleFolder);
                            }
                        }
                    }
                }
            }
        }

		return importSuccess;
	}

    private static String findGenderFromAnalysisOutput(Map<String, Object> userInputJsonMap){
        String sampleSpecificAnalysisDir = getSampleSpecificPath(userInputJsonMap);
        if (StringUtils.isNotEmpty(sampleSpecificAnalysisDir)) {
            // java.io.File joins the leading-slash child onto the parent, so the JSON is read from
            // inside the sample's analysis directory.
            File outputFileJson = new File(analysisDir + File.separator
                    + sampleSpecificAnalysisDir,
                    "/outputs/CnvActor-00/OutputFilesJSON.json");
            // A missing file, an unreadable file or a missing gender value all give "", never
            // null.
            if (outputFileJson.exists()) {
                try {
                    LinkedHashMap mapping = jsonMapper.readValue(outputFileJson, LinkedHashMap.class);
                    String gender = (String) mapping.get("gender");
                    return StringUtils.isEmpty(gender) ? "" : gender;
                } catch (Exception e) {
                    logger.info("Error: unable to fetch outputFiles.Json file for sample : {} - {}", sampleSpecificAnalysisDir, e.getMessage());
                    return "";
                }
            }
        }
        return "";
    }

}
