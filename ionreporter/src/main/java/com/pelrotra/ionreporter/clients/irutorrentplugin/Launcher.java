package com.pelrotra.ionreporter.clients.irutorrentplugin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.pelrotra.ionreporter.clients.irucore.ChannelManager;
import com.pelrotra.ionreporter.clients.irucore.ClientUtils;
import com.pelrotra.ionreporter.clients.irucore.FileUploader;
import com.pelrotra.ionreporter.clients.irucore.UploadTimeTracker;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import javax.ws.rs.core.Response;
import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;

/**
 * Shared state, upload helpers and metadata writing for the Torrent Suite uploader plugin.
 */
public class Launcher {
	private static int quickMode = 0;
	
	private static Logger logger = LoggerFactory.getLogger(Launcher.class);
	
	private static BufferedWriter blockStatusBW = null;
	private static StringBuffer forBlockStatusPre = new StringBuffer();
	private static StringBuffer forBlockStatus = new StringBuffer();
	static JsonFactory jf = new JsonFactory();
	static ObjectMapper m = new ObjectMapper();
	
	static String restPoint = "grws_1_2";	
	static String accountType="";
	static String protocol = "";
	static String userName = "";
	static String password = "";
	static String base64CodedPassword = "";
	static String authToken = "";
	static String serverAddress = "";
	static String port = "";
	static String runOption = "";
		
	static String launchOption = "upload_and_launch";
	static boolean uploadOnly = false;
		
	static String pluginExecTimeStamp = "";
	static String pluginSubmissionCount = "";
	static String uploadSessionTrackID = "";
	
	static boolean bStopAnalysisOnShutdown = false;

	static String torrentPluginConfigJSONFileName = "";
	static String barcodeJsonFileName = "barcodes.json";

	
	//Keep track of all the fileUploader threads that are running
	static HashMap<String,Object> fileUploaderThreads = new HashMap<String,Object>();
	static ObjectMapper jsonMapper = new ObjectMapper();
	static Properties iruProperties = new Properties();
	static Map<String,String> barcodeSampleRefinedMap = new HashMap<String,String>();
	static Map<String,String> barcodeVcfSampleRefinedMap = new HashMap<String,String>();
	static Map<String, Map<String, Object>> barcodeUserInputMap = new HashMap<String, Map<String, Object>>();
	static Map<String, String> inValidatedSamplesMap = new HashMap<String, String>();
	static Map<String, String> inValidatedVCFSamplesMap = new HashMap<String, String>();

	static List<String> validatedSamplesList = new ArrayList<String>();
	static List<String> validatedVCFSamplesList = new ArrayList<String>();
	static List<String> ignoredBamSamplesList = new ArrayList<String>();
	static List<String> ignoredVcfSamplesList = new ArrayList<String>();

	
	static Map<String, Integer> barcodeBamCountsMap = new HashMap<String, Integer>(); 
	static HashMap<String,String> sampleNameWorkflowNameMapForEmail = new HashMap<String,String>();

	static Map<String,Object> startPluginJsonMap = null;
	static Map<String,Object> runinfoJsonMap = new HashMap<String,Object>();
	static Map<String,Object> sampleinfoJsonMap = new HashMap<String,Object>();
	static Map<String,Object> runinfoPluginJsonMap = new HashMap<String,Object>();
	static Map<String,Object> runinfoPluginuserInpJsonMap = new HashMap<String,Object>();
	static ArrayList<Map<String,Object>> runinfoPluginuserInputInfoJsonMaps = new ArrayList<Map<String,Object>>();
	static Map<String,Object> runpluginJsonMap = new HashMap<String,Object>();
	static Map<String,Object> planJsonMap = new HashMap<String,Object>();
	static Map<String,Object> planBarcodedSamplesJsonMap = new HashMap<String,Object>();
	static Map<String,Object> pluginconfigJsonMap = new HashMap<String,Object>();
	static Map<String,Object> pluginconfigDetailsJsonMap = new HashMap<String,Object>();
	static Map<String,Boolean> pluginconfigBarcodeTableMap = new HashMap<String,Boolean>();
	static Map<String,Object> expMetaJsonMap = new HashMap<String,Object>();
	static Map<String,Object> dataManagementJsonMap = new HashMap<String,Object>();
	static Map<String,Object> dependsJsonMap = new HashMap<String,Object>();
			
	static boolean userInputsSectionIsAbsent = false;
	static boolean sampleInfoSectionIsAbsent = false;
	static boolean planBarcodedSamplesSectionIsAbasent = false;
	static boolean barcodesJsonFileIsAbsent = false;
	
	static boolean presenceOfSignalProcessingInputFiles = true;
	static boolean presenceOfBaseCallerInputFiles = true;	
	static boolean presenceOfIntermediateFiles = true;
	static boolean presenceOfOutputFiles = true;
	
	static Map<String,Object> currentWorkflowList = null;
	static Map<String,String> invalidatedWorkflows = new HashMap<String,String>();
	
	static String pluginName = "IonReporterUploader";
	static String pluginVersion = "3.6.2 r58489";
	static String TSVersion = "3.2.1-1";
	static String TSReportVersion = "3.2.1-1";
	static Properties TSReportVersionsProperties = null;
	static String TSPluginResultID = "";
	static String IRVersion = "42";
	static String IRVersionFormattedForDisplay  = "IR 4.2";
	static String IRVersionFormattedForApi = "42";
	static boolean isCloudIRServerDeployment = true;
	
	static String GRWSVersion = "_1_2";

	
	static String instrumentName = "";
	static String runName = "";
	static String TSReferenceName = "";
	static String instrumentType = "Unknown";
	static String orgUploadPath = "";
	static String sampleUploadPath = "";
	static String runType = "";
	static String runLevel = "";
	static boolean isAPGMRun = false;
	static boolean isAProtonRun = false;
	
	/**
	 * 128 * 1024 * 1024 = 134,217,728 bytes per segment.
	 */
	static int fileSegmentSize = 128 * 1024 * 1024;
	static int numParallelStreams = 5;
	static int filesOpenCountMax = 5;
	static int segmentUploadRetryCount = 3;
	static int fileUploadRetryCount = 3;
	static int ctrlSignalsRetryCount = 3;
	
	static int maxHttpConnectionsForS3 = 50;
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes. The socket timeout below uses the same
	 * value.
	 */
	static int connectionTimeOutForS3 = 30 * 60 * 1000;
	static int socketTimeOutForS3 = 30 * 60 * 1000;	
	static boolean tcpKeepAliveForS3 = true;
	static int maxErrorRetryForS3 = 15;
	static int uploadAssemblyTimeoutInMinutes = 90;
	static boolean slowerTwoStageS3Upload = false;
	static int retryDirectS3BeforeSwitchingToTwoStageS3Upload = 3;
	
	static boolean uploadReportPdf = true;
	
	static String instrument_serial_number = "";
	private static String tsChipId = "";
	static String tsChipType = "";
	static String irChipType = "";
	
	static String blockId = "";
	static String numBlocksString = "";
	
	static boolean s3UploadRequired = true;
	static boolean s3UploadIsDirect = true;

	static boolean e1_workflowCostCheck = true;
	static boolean e1_availableStorageSpaceCheck = true;
	
	static String uploadFileTypeOption = "bam_only";
	static String qcOption = "no_check";
	static boolean uploadBam = true;
	static boolean uploadVcf = true;
	static boolean uploadMappedBam = true;
	static boolean uploadBamFilesForAnnotationWorkflows = false;
	static boolean uploadedPdfReport = false;
	
	static String analysisDir = "";
	static String commonScratchWriteDir = "";
	static String resultsDir = "";
	static String dir = "/";
	
	private static StatusReporter statusReporter = null;
	
	private static boolean flag_uploaderReady = false;
	private static boolean flag_allSamplesAreInvalid = false;
	private static String allSamplesInvalidReason = "";
	
	//Variables for file size and time interval
	static final byte [] smallFileContent = {'1','2','3'};
	static String dstBedFilePath = null;
	private static long startTime;
	private static long statusUpdate=0;
	private static long uploadRemainingTime=0;
	private static int progress = 0;
	public static long sizeRemaining;
	static final long timeInterval = 5000;
	public static long processedSize=0;
	public static long uploadstartTime=0;
	public static long totalSize;
	public static final long KB=1024;
	public static final long MB=1024*1024;
	
	private static String overallProgressStatus = "";
	private static String overallProgressDescription = "";
	
	public static Properties properties = Util.getMessageProperties();
	
	/**
	 * The plugin output folder name depends on the Torrent Suite variant detected at class load.
	 */
	private static String pluginOutputFolder = PluginUtils.isValkyrieBasedTS() ? "plugins" : "plugin_out";

	private static final String ADDITIONAL_SAMPLE_ATTRIBUTES_JSON = "additionalSampleAttributes.json";
	
    public static final String OUTPUT_FILES_JSON = "/outputs/CnvActor-00/OutputFilesJSON.json";

    private static String ANALYSIS_SAMPLES_JSON = "analysisSamples.json";
    
    private static final String TS_BARCODES_JSON = "TS.barcodes.json";
    private static final String TS_STARTPLUGIN_JSON = "TS.startplugin.json";
    
	static class ShutdownThread extends Thread{
	 /**
	  * Only logs, and only when bStopAnalysisOnShutdown is set.
	  */
	 public void run(){
		try{
			if(bStopAnalysisOnShutdown){
			    logger.info("Received SIGINT. Shutting down .... ");
			}
		}
		catch(Exception e){
		    logger.info( "Launcher.shutdownThread couldnt shut down properly due to interruption " + e.getMessage() );
		}
	 }
	}

	static String createString( long size ) {
		// Returns size copies of 'f'. A size of zero or less gives an empty string.
		StringBuffer o = new StringBuffer();
		for (long i=0; i<size; i++){
			o.append("f");
		}
		return o.toString();
	}
	
	/** 
	 * Upload a file. 
	 * @param furtherDir
	 * @param dstFileName
	 * @param sourceFileToUpload
	 * @param useS3
	 * @return file key
	 * @throws IOException 
	 */
	public static String uploadAFile(String furtherDir, String dstFileName, String sourceFileToUpload, boolean useS3) throws IOException{
		FileUploader fup = new FileUploader();
		fup.setSampleUploadPath(sampleUploadPath);
		fup.setFurtherDir(furtherDir);
		fup.setSegmentSize(fileSegmentSize);
		fup.setDestinationFileName(dstFileName);
		fup.setSourceFile (sourceFileToUpload);
		fup.setResultsDir((String) runinfoJsonMap.get("results_dir"));	
		fup.setIRVersionFormattedForApi(IRVersionFormattedForApi);
		fup.setFileRetryCount(fileUploadRetryCount);
		fup.setAvailableStorageSpaceCheck( e1_availableStorageSpaceCheck );
		if(!useS3)
			fup.setS3UploadsRequired( false );
		else
			fup.setS3UploadsRequired( s3UploadRequired );
		fup.setS3UploadIsDirect( s3UploadIsDirect );

		// A direct S3 upload without the two-stage mode is limited to one open file. Otherwise the
		// configured filesOpenCountMax applies.
		if(s3UploadIsDirect && !slowerTwoStageS3Upload){
			fup.setFilesOpenCountMax( 1 );
		}
		else{
			fup.setFilesOpenCountMax(filesOpenCountMax);			
		}
		fup.setRetryDirectS3BeforeSwitchingToTwoStageS3Upload( retryDirectS3BeforeSwitchingToTwoStageS3Upload );
		
		// Proxy settings are copied from the shared connection singleton when the upload is set
		// up. Later changes there do not reach this uploader.
		WSStubConnections wsconn = WSStubConnections.getInstance();
		fup.setHttpProxyUser( wsconn.getHttpProxyUser() );
		fup.setHttpProxyPassword( wsconn.getHttpProxyPassword() );
		fup.setHttpProxyServer( wsconn.getHttpProxyServer() );
		fup.setHttpProxyPort( wsconn.getHttpProxyPort() );
		fup.setNoProxy( wsconn.getNoProxy() );
		
		fup.setMaxHttpConnectionsForS3(maxHttpConnectionsForS3);
		fup.setConnectionTimeOutForS3(connectionTimeOutForS3);
		fup.setSocketTimeOutForS3(socketTimeOutForS3);
		fup.setTcpKeepAliveForS3(tcpKeepAliveForS3);
		fup.setMaxErrorRetryForS3(maxErrorRetryForS3);
		
		fup.setSlowerTwoStageS3Upload(slowerTwoStageS3Upload);
		fup.setUploadAssemblyTimeoutInMinutes(uploadAssemblyTimeoutInMinutes);
		// The thread is started before it is registered under its key.
		fup.start();
		
		// The key is furtherDir, the platform separator, then dstFileName, e.g. "a" + "/" +
		// "x.bam" gives "a/x.bam". A second upload with the same key replaces the earlier uploader
		// in the map, so later waits no longer see the first one.
		String key = furtherDir + File.separator + dstFileName;
		fileUploaderThreads.put(key,fup);
		logger.info("key " + key);
		return key;
	}

	
	/**
	 * Waits in series for all fileuploader threads to complete. 
	 * The fileStatus information is returned back as a HashMap which can later be processed.
	 * Stops waiting if interrupted.
	 * 
	 * @return
	 */
    public static HashMap<String, HashMap<String, Object>> waitForAllFileUploadsToComplete() {
        HashMap<String, HashMap<String, Object>> returnHash = new HashMap<String, HashMap<String, Object>>();
        // Waits one uploader at a time in HashMap iteration order, which is unspecified. The total
        // wait is about the slowest chain plus one second per entry.
        Iterator<String> iterator = fileUploaderThreads.keySet().iterator();
        while (iterator.hasNext()) {
            String k = iterator.next();
            FileUploader fupThread = (FileUploader) fileUploaderThreads.get(k);
            // getFileStatus is read only after the thread has ended, so the status is final.
            fupThread.waitForThisToDie();
            returnHash.put(k, fupThread.getFileStatus());

            try {
                // just wait between operations
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.info("Launcher.main() interrupted while waiting for all file uploads to finish. Currently waiting on  " + fupThread.getSourceFile());
                break;
            }
        }

		// The map is cleared even after an interrupt. Uploaders not yet waited on are dropped from
		// tracking and are missing from the returned map.
		fileUploaderThreads.clear();
		return returnHash;
	}
	
	
	/**
	 * Waits for a particular fileuploader thread to complete.
	 * The results are obtained from the fileuploader thread and returned back in a hashmap
	 * @param key
	 * @return
	 */
	public static HashMap<String, HashMap<String, Object>> waitForAFileUploadToComplete(String key)
	{
		HashMap <String, HashMap<String, Object>> returnHash = new HashMap<String, HashMap<String, Object>>();
		// An unknown key returns an empty map. A found entry stays in fileUploaderThreads, so
		// waitForAllFileUploadsToComplete waits on it again and reports it again.
		if(fileUploaderThreads.containsKey(key))
		{	
			FileUploader fupThread = (FileUploader) fileUploaderThreads.get(key);

			fupThread.waitForThisToDie( );
			
			returnHash.put(key, fupThread.getFileStatus());
		}
		
		return returnHash;
	}
	
	private static void writeMetaDataKey(StringBuffer bf, String key, String keyInMap, Map<String, Object> map) throws IOException
	{
		// Writes key=value plus a newline only when the map value is non-null and its toString is
		// non-empty. Non-string values are written through toString.
		if(map.get(keyInMap) != null && !map.get(keyInMap).toString().isEmpty())
		{
			bf.append(key+"="+map.get(keyInMap)+"\n");
		}
	}

	
	private static void writeMetaDataKey(StringBuffer bf, String key, String value) throws IOException
	{
		// Null or empty values are skipped, so optional fields simply leave no line.
		if(value != null && !value.isEmpty())
		{
			bf.append(key+"="+value+"\n");
		}
	}
	
	/**
	 * Builds the meta-data properties for a readset
	 * 
	 * @param sampleType
	 * @param dstFilePath
	 * @throws IOException
	 */
	private static StringBuffer writeReadSetMetadataProp(String sampleType, String dstFilePath, String serialNo, 
			String report, String barcodeId, String sampleName, String TSVersion, String IRVersion, Map<String,Object> userInputJsonMap,
			TsSampleInformation  tsSampleInformation) throws IOException{

	    // The result is a properties-style text of key=value lines. Its line order follows the
	    // call order below.
	    StringBuffer sb = new StringBuffer();
	    
	    writeMetaDataKey(sb, "Sample.Name", sampleName);
	    writeMetaDataKey(sb, "File.Path", dstFilePath);
	    writeMetaDataKey(sb, "Chip.ID", tsChipId);
	    // chipDescription wins when present and non-empty. Otherwise Chip.Type falls back to
	    // chipType.
	    if(runinfoJsonMap.containsKey("chipDescription") && (runinfoJsonMap.get("chipDescription")!=null && !((String)runinfoJsonMap.get("chipDescription")).isEmpty()))
	    	writeMetaDataKey(sb, "Chip.Type", "chipDescription", runinfoJsonMap);
	    else
	    	writeMetaDataKey(sb, "Chip.Type", "chipType", runinfoJsonMap);
	    writeMetaDataKey(sb, "instrumentType", instrumentType);
	    writeMetaDataKey(sb, "Device.ID", serialNo);
	    writeMetaDataKey(sb, "TS.username", "username", runinfoJsonMap);
	    writeMetaDataKey(sb, "TS.plan.username", "username", planJsonMap);
	    writeMetaDataKey(sb, "IR.userid", "userid", pluginconfigJsonMap);
	    writeMetaDataKey(sb, "TS.chipDescription", "chipDescription", runinfoJsonMap);
	    writeMetaDataKey(sb, "instrument", "instrument", expMetaJsonMap);
	    writeMetaDataKey(sb, "TS.server", "net_location", runinfoJsonMap);
	    writeMetaDataKey(sb, "TS.exp.run.name", "run_name", expMetaJsonMap);
	    writeMetaDataKey(sb, "TS.exp.run.date", "run_date", expMetaJsonMap);
	    writeMetaDataKey(sb, "TS.exp.notes", "notes", expMetaJsonMap);		
	    
	    // A null runMode or "single" in any case gives FRAGMENT. Every other value gives PE.
	    String runMode = (String) runpluginJsonMap.get("runMode");
	    if(runMode != null && !runMode.equalsIgnoreCase("single")){
	    	writeMetaDataKey(sb, "Sequencing.Run.Type", "PE");
	    }
	    else{
		writeMetaDataKey(sb, "Sequencing.Run.Type", "FRAGMENT");	
	    }
	    writeMetaDataKey(sb, "Library.Preparation.Method", "librarykitname", planJsonMap);
		
	    writeMetaDataKey(sb, "Instrument.QC.File.Path", report);
	    
	    // Without a bed file path the bedfile line is left out.
	    if(dstBedFilePath != null) {
	    	writeMetaDataKey(sb, "bedfile", dstBedFilePath);
	    }
	    writeMetaDataKey(sb, "Barcode", barcodeId);		
	
	    writeMetaDataKey(sb, "Promo", "promo", planJsonMap);
		
        //Format from the file extension
        if(dstFilePath.endsWith("sff")) {
            writeMetaDataKey(sb, "Format", "sff");
        }
        else if(dstFilePath.endsWith("bam")) {
            writeMetaDataKey(sb, "Format", "bam");
        }
        else if(dstFilePath.endsWith("vcf")){
            writeMetaDataKey(sb, "Format", "vcf");               
        }
        
        writeMetaDataKey(sb, "Project.Name", "project", expMetaJsonMap);
        writeMetaDataKey(sb, "Library.Name", "library", runinfoJsonMap);
        writeMetaDataKey(sb, "Run.Date", "date", planJsonMap);
        
        String run_type = (String) runpluginJsonMap.get("run_type");
        // The defaults PROTON, "true" and numBlocksString apply only when the run is not wholechip
        // and the sample is not vcf. Either condition forces PGM, "false" and "1".
        String instrumentModel = "PROTON";
        String bulkUpload = "true";
        String numBlocks = numBlocksString;

        if(run_type.equalsIgnoreCase("wholechip") ){
            instrumentModel = "PGM";
            bulkUpload = "false";
            numBlocks = "1";
        }

        if(sampleType.equalsIgnoreCase("vcf")){
            instrumentModel = "PGM";
            bulkUpload = "false";
            numBlocks = "1";
        }


        writeMetaDataKey(sb, "Instrument.Model", instrumentModel);
        writeMetaDataKey(sb, "bulkUpload", bulkUpload);
        writeMetaDataKey(sb, "Data.Total.Block", numBlocks);           
        writeMetaDataKey(sb, "Data.Current.Block", blockId);
        writeMetaDataKey(sb, "IR.Uploader.Version", "version", runinfoPluginJsonMap);
        
        writeMetaDataKey(sb, "Torrent.Suite.Version", TSVersion);
        writeMetaDataKey(sb, "Ion.Reporter.Version", IRVersion);  
        // IRVersionFormattedForApi must parse as an integer here, e.g. "42" gives 42, which is at
        // least 16, so the tracking ID is written. A non-numeric value throws
        // NumberFormatException out of this method.
        if (Integer.parseInt(IRVersionFormattedForApi) >= 16) {
            writeMetaDataKey(sb, "SessionTrackingNo", uploadSessionTrackID);
        }
		
		//populate meta data from the user input
		writeMetaDataKey(sb, "nucleotideType", "NucleotideType", userInputJsonMap); 
		writeMetaDataKey(sb, "controlType", "controlType", userInputJsonMap);
		//Cancer information.
		writeMetaDataKey(sb, "cellularityPct", "cellularityPct", userInputJsonMap);
		writeMetaDataKey(sb, "cancerType", "cancerType", userInputJsonMap);
		//Flow order
		writeMetaDataKey(sb, "flowOrder", "flowOrder", expMetaJsonMap);
		writeMetaDataKey(sb, "Bacterial.Marker.Type", "BacterialMarkerType", userInputJsonMap); 
		//Analysis application type.
		writeMetaDataKey(sb, "Analysis.Application.Type", "AnalysisApplicationType", userInputJsonMap);

        //populate the following attributes from the run and plan metadata
		writeMetaDataKey(sb, "results_name", "results_name", expMetaJsonMap);
		writeMetaDataKey(sb, "runid", "runid", expMetaJsonMap);
		writeMetaDataKey(sb, "controlSequencekitname", "controlSequencekitname", planJsonMap);	
		writeMetaDataKey(sb, "sequencekitname", "sequencekitname", planJsonMap);
		writeMetaDataKey(sb, "samplePrepKitName", "samplePrepKitName", planJsonMap);
		writeMetaDataKey(sb, "planName", "planName", planJsonMap);
		writeMetaDataKey(sb, "librarykitname", "librarykitname", planJsonMap);
        writeMetaDataKey(sb, "templatingKitName", "templatingKitName", planJsonMap);

        //IR 5.4 and later also get the analysis date and the sample ID
        if ( ClientUtils.isVersionCompatible("5.4",IRVersionFormattedForApi))
        {
		// Empty or missing analysis_date produces no line.
		writeMetaDataKey(sb, "analysis_date", "analysis_date", expMetaJsonMap);
		
		//The sample ID comes from the sampleID plugin results, if that dependency exists
		String analysisPluginOutDir = runinfoJsonMap.get("analysis_dir") + File.separator + "plugin_out";

		// The variable first holds the dependency name used for the lookup and the warning text.
		// It is overwritten with the value read from results.json.
		String sampleID = "sampleID"; // this is the name of the sample ID plugin
        String localSampleIDFilePath = "";
        try{
        		localSampleIDFilePath = PluginUtils.getIncrementalPluginResultsDir( dependsJsonMap, analysisPluginOutDir, sampleID );
				logger.info(">>> localSampleIDFilePath: " +  localSampleIDFilePath);
            	// With a null or empty results directory nothing is written and no warning is
            	// added.
            	if ( localSampleIDFilePath != null && !localSampleIDFilePath.isEmpty() ) {
					Map<String, Object> sampleIDresultsJsonMap = null;
					File sampleIDResultsJson = new File( localSampleIDFilePath, "results.json" );        	
					if ( sampleIDResultsJson.isFile() ) 
					{
                        sampleIDresultsJsonMap = (Map<String, Object>) jsonMapper.readValue(sampleIDResultsJson, Map.class);
                        Map<String, Object> sampleIDResultsJsonBarcodesMap = (Map<String, Object>) sampleIDresultsJsonMap.get("barcodes");
                        Map<String, Object> sampleIDResultsJsonIndividialBarcodesMap;
                        // If results.json has a "barcodes" object, the per-barcode entry for
                        // barcodeId is read. Otherwise the top-level "Sample ID" is used.
                        if(sampleIDResultsJsonBarcodesMap != null) {
                        	sampleIDResultsJsonIndividialBarcodesMap = (Map<String, Object>) sampleIDResultsJsonBarcodesMap.get(barcodeId);
                        	sampleID = sampleIDResultsJsonIndividialBarcodesMap.get("Sample ID").toString();                            
                        } else {
                        	sampleID = sampleIDresultsJsonMap.get("Sample ID").toString();                                
                        }
                        writeMetaDataKey(sb, "sampleID", sampleID);
					} else {
						logger.warn("Warning: Not finding file " +sampleIDResultsJson.getAbsolutePath());
						tsSampleInformation.getWarningMessages().add(MessageFormat.format(
                                Util.getMessageProperties().getProperty("iru.plugin.samleIdDependency.warning"), sampleID));
					}
                
            }
        } catch (Exception e) {
			String reason = "Unable to find the sampleID dependency in [startplugin.json][depends][" + sampleID + "]";
						logger.warn("Warning  :  " + reason + "\n" + e);
			tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.samleIdDependency.warning"), sampleID));
        }
        }
        return sb;
	}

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
                if (logFile.getParentFile() != null) logFile.getParentFile().mkdirs();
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
          if("Annotation".equals(appType))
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
            // non-string value throws ClassCastException. The configured account type picks the
            // endpoint as -c does in basicOptionChecks.
            if (cl.hasOption("c")) {
                accountType = cl.getOptionValue("c");
            } else if(pluginconfigJsonMap != null && Objects.nonNull(pluginconfigJsonMap.get("account_type")) && StringUtils.isNotEmpty((String)pluginconfigJsonMap.get("account_type"))){
                accountType = pluginconfigJsonMap.get("account_type").toString();
                restPoint = accountType.contains("Genexus") || accountType.equalsIgnoreCase("Ion Reporter Local 7+")
                        || accountType.equalsIgnoreCase("Ion Reporter Cloud 7+") ? "grws" : "grws_1_2";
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

  /* **********************************************
   * 
   * Checking the validity of the formatting of the dataset name
   * return true if the dataset is correctly formatted
   * or false
   */
  
  private static boolean validateDatasetName(String datasetName) {
    if (datasetName == null || datasetName.isEmpty()) {
      logger.warn("Dataset name is null or empty.");
      return false;
    }
    
    // split drops trailing empty strings, so "run/IonXpress_001" and "/x" pass, while "run" and
    // "run/" fail.
    String[] datasetNameFields = datasetName.split("/");
    if (datasetNameFields.length < 2) {
      final String logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.extract.barcode.error"), datasetName);
      logger.warn(logPrintMessage);
      return false;
    }    
    
    return true;
  }
  
  
  private static void setOverallProgressStatusDescription(String status, String description)
  {
    // The first non-empty status and description are kept, and later calls never overwrite them.
    // Passing an empty string leaves the field open for the next call.
    if (overallProgressStatus.isEmpty())
    {
      overallProgressStatus = status;
    }
    if (overallProgressDescription.isEmpty())
    {
      overallProgressDescription = description;
    }
  }


  /**
   * Summarizes valid and invalid samples, writes the run level status,
   * the sample status CSV files, sends the notification email and
   * updates the upload session status.
   */
  private static void summarize(final TsSampleInformation tsSampleInformation, final ResponseStatus responseStatus) {
	  
	  String logPrintMessage = null;

    
    /* *****************************************************************************************************************
     * Summarize invalid samples list
     * 
     *  If all samples were invalidated, every sample and every validated VCF sample
     *  gets the overall reason.
     */
    
    String runLevelErrorFlag = "false";

     // Report a pending block status message as a warning
          if( (isAPGMRun || (isAProtonRun && runLevel.equals("post") ) ) && !forBlockStatus.toString().isEmpty()) {
            tsSampleInformation.getWarningMessages().add(forBlockStatus.toString());
            forBlockStatus.delete(0, forBlockStatus.length());
          }   
    
    // When the launcher marked every sample invalid, each BAM sample and each validated VCF sample
    // gets the overall reason. Any earlier sample reason comes first, for example "X not in
    // basecaller dataset && BaseCaller Error".
    if (flag_allSamplesAreInvalid)
    {
      // overall reason is the reason loaded when sample are invalidated by launcher
      String reason = allSamplesInvalidReason;

      // combine overall reason with a sample specific reason if exists
      for (String k : barcodeSampleRefinedMap.keySet()) {

        String reason2 = reason;
        if(inValidatedSamplesMap.containsKey(barcodeSampleRefinedMap.get(k)) ) {
          reason2 = inValidatedSamplesMap.get(barcodeSampleRefinedMap.get(k)) + " && " + reason2;
        }
        inValidatedSamplesMap.put(barcodeSampleRefinedMap.get(k), reason2);
      }

      for (String p : validatedVCFSamplesList) {

        String reason2 = reason;
        if(inValidatedVCFSamplesMap.containsKey(p) )   {
          reason2 = inValidatedVCFSamplesMap.get(p) + " && " + reason2;
        }
        inValidatedVCFSamplesMap.put(p,reason2);

      }
      
      runLevelErrorFlag = "true";
    }
    
    logger.info("");
    logger.info("");
    if (uploadBam && !inValidatedSamplesMap.isEmpty()) {
      for (String k : inValidatedSamplesMap.keySet()) {
        
        logger.info("     Invalid Samples      "  + k + "    " + inValidatedSamplesMap.get(k));
        
        statusReporter.addInvalidSampleToTheList(k, inValidatedSamplesMap.get(k));
        runLevelErrorFlag = "true";
      }
    }
    
    if (uploadVcf && !inValidatedVCFSamplesMap.isEmpty() && (isAPGMRun || (isAProtonRun && runLevel.equals("post") ) ) ) {       
      for (String k : inValidatedVCFSamplesMap.keySet()) {
        
        logger.info(" Invalid VCF Samples      "  + k + "    " + inValidatedVCFSamplesMap.get(k));

        // An invalid VCF sample is a run-level error in upload-only mode. Otherwise it counts only
        // when a user input entry with that VCF sample has ApplicationType "Annotation".
        if (uploadOnly) {
            runLevelErrorFlag = "true";
        } else {
          for (Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {
            
            String sname = (String) userInputJsonMap.get("vcfSample"); // may contain spaces
            if (sname == null) {
              continue;
            }
            // Servers at API version 52 or lower know VCF sample names with spaces replaced by
            // underscores, so the name is converted before comparing. IRVersionFormattedForApi
            // must hold a plain integer, or parseInt throws NumberFormatException.
            if ( Integer.parseInt(IRVersionFormattedForApi) <= 52) {
              sname = sname.replace(' ', '_');
            }

            if (sname.equals(k)) {
              String appType = (String) userInputJsonMap.get("ApplicationType");
              if (appType != null && appType.equals("Annotation") ) {
                runLevelErrorFlag = "true";
              }
            }
          }
        }
        
      }
    }
    
    
    // Valid BAM samples are the refined sample names that are neither invalidated nor ignored. The
    // ignored check uses the combined sample and barcode key. The contains check keeps the list
    // free of duplicates across repeated calls.
    for (String k : barcodeSampleRefinedMap.keySet()) {
      
      // skip invalidated samples
      if (inValidatedSamplesMap.containsKey(barcodeSampleRefinedMap.get(k)) ) {
        continue;
      }
      
      if (ignoredBamSamplesList.contains(buildSampleKey(barcodeSampleRefinedMap.get(k), k))) {
        continue;
      }
      
      if (!validatedSamplesList.contains(barcodeSampleRefinedMap.get(k))) {
        validatedSamplesList.add(barcodeSampleRefinedMap.get(k));  
      }
    }
 
    if (uploadVcf && !validatedVCFSamplesList.isEmpty() && (isAPGMRun || (isAProtonRun && runLevel.equals("post") ) ) ) {
      for (String k : validatedVCFSamplesList) {
        
        if (ignoredVcfSamplesList.contains(barcodeVcfSampleRefinedMap.get(k))) {
            continue;
        }
        
        logger.info(" Valid VCF Samples        "  + k);
       }
    }
    
    
    if (uploadBam && validatedSamplesList.isEmpty()) {
      
      logger.info("");
      logPrintMessage = Util.getMessageProperties().getProperty("iru.plugin.bam.samples.error");
      tsSampleInformation.getErrorMessages().add(logPrintMessage);
      logger.info(logPrintMessage);
      // An empty valid BAM list is a run-level error only if no BAM sample was ignored. If every
      // sample was ignored, the error message is still added but the flag is not set.
      if (ignoredBamSamplesList.isEmpty()) {
        runLevelErrorFlag = "true";
      }
    }
    
    if (uploadOnly && uploadVcf && validatedVCFSamplesList.isEmpty() && (isAPGMRun || (isAProtonRun && runLevel.equals("post") ) ) ) {
      
      logger.info("");
      logPrintMessage = Util.getMessageProperties().getProperty("iru.plugin.vcf.samples.error");
      tsSampleInformation.getErrorMessages().add(logPrintMessage);
      logger.info(logPrintMessage);
      runLevelErrorFlag = "true";
    }
    
    logger.info("");
    logger.info("");
    
    try {
      if (statusReporter != null) {
        // The run-level status is written even when there are errors. "true" or "false" comes from
        // the checks above.
        statusReporter.putRunLevelStatus("Completed", runLevelErrorFlag, "", null);
        statusReporter.newWriteJson();
      }
    }
    catch (IOException e) {
      logger.info("WARNING  :  Unable to update the consolidated status page", e);
      tsSampleInformation.getWarningMessages().add(Util.getMessageProperties().getProperty("iru.plugin.update.consolidatedStatus.warning"));
    }
    
    tsSampleInformation.setOverallStatus("Completed");
    
    if(isAPGMRun || (isAProtonRun && runLevel.equals("post") ) ) {
      
      // create samples defined and uploaded but not defined CSV files and populate the file names in TsSampleInformation object for front end to process
      
      int sampleStatusCSVWriteStatus = statusReporter.writeSampleStatusCSVForUploadedAndDefined();
      // A write status of 0 means the CSV was written. Only then is its download link shown.
      if (sampleStatusCSVWriteStatus == 0) {
          final String csvInfoMessage = "<a href=\"" + statusReporter.getSamplesUploadedAndDdefinedFileName() +"\">Download CSV list of samples that are uploaded and defined</a>.<br>";
          tsSampleInformation.setCsvSampleInfoDefinedMessage(csvInfoMessage);
      }
      
      sampleStatusCSVWriteStatus = statusReporter.writeSampleStatusCSVForUploadedButNotDefined();
      if (sampleStatusCSVWriteStatus == 0) {
          final String csvUndefinedInfoMessage = "<a href=\"" + statusReporter.getSamplesUploadedButNotDdefinedFileName() +"\">Download CSV list of samples that are uploaded and not defined</a><br>";
          tsSampleInformation.setCsvSampleInfoUnDefinedMessage(csvUndefinedInfoMessage);
      }

      tsSampleInformation.setDownloadIRULogsMessage("PLACEHOLDER__FORZIPDOWNLOAD");
      
      populateSampleNameWorkflowNameMap();
      ArrayList<String> bamAndVcfSamplesValid = new ArrayList<String>();
      ArrayList<String> bamAndVcfSamplesInValid = new ArrayList<String>();
      HashMap<String, String> tempSampleVsWorkflowMaps = new HashMap<String, String>();
      
      if (uploadBam) {
        
        // Prepare and/or compose email notification
        for (String sampleName : validatedSamplesList) {
          bamAndVcfSamplesValid.add(sampleName);
        }

        for (String sampleName : inValidatedSamplesMap.keySet()) {
          bamAndVcfSamplesInValid.add(sampleName);
        }
        
        // This shares the same map object rather than copying it, so it reflects later changes to
        // sampleNameWorkflowNameMapForEmail.
        tempSampleVsWorkflowMaps = sampleNameWorkflowNameMapForEmail;
      }
      if (uploadVcf) {
        for (String sampleName : validatedVCFSamplesList) {
            bamAndVcfSamplesValid.add(sampleName);
        }
        
        for (String sampleName : inValidatedVCFSamplesMap.keySet()) {
          bamAndVcfSamplesInValid.add(sampleName);
        }
      }

      
      String subjectString = "Upload Failed : Ion Reporter Uploader Notification";
      // The subject depends on both lists. Some valid and none invalid means success, some of each
      // means partial success, and no valid samples means failure even if none are invalid either.
      if          (  !bamAndVcfSamplesValid.isEmpty() &&  bamAndVcfSamplesInValid.isEmpty() ) {
        subjectString = "Upload Successful : Ion Reporter Uploader Notification";
      } else if   (  !bamAndVcfSamplesValid.isEmpty() && !bamAndVcfSamplesInValid.isEmpty() ) {
        subjectString = "Upload Partially Successful : Ion Reporter Uploader Notification";
      } else {
        subjectString = "Upload Failed : Ion Reporter Uploader Notification";
      }
      

      
      if( flag_uploaderReady )  {  
        // The status is reset so the message checked afterwards comes only from the email call. An
        // empty message or "sent" is not reported as a warning.
        responseStatus.resetResponseStatus();
      
        if (bamAndVcfSamplesInValid.isEmpty() && !bamAndVcfSamplesValid.isEmpty() ) {
            ClientUtils.emailOnSuccessfulCompletion(subjectString, instrumentName, runName, sampleUploadPath, 
              bamAndVcfSamplesValid, tempSampleVsWorkflowMaps, responseStatus);
          if (!responseStatus.getResponseMessage().trim().isEmpty() && !responseStatus.getResponseMessage().equals("sent")) {
            tsSampleInformation.getWarningMessages().add(responseStatus.getResponseMessage());
          }
        }  else {
          ClientUtils.emailOnFailedCompletion(subjectString, instrumentName, runName, sampleUploadPath, 
              validatedSamplesList, inValidatedSamplesMap.keySet(), validatedVCFSamplesList, inValidatedVCFSamplesMap.keySet(), tempSampleVsWorkflowMaps, responseStatus);
          if (!responseStatus.getResponseMessage().trim().isEmpty() && !responseStatus.getResponseMessage().equals("sent")) {
            tsSampleInformation.getWarningMessages().add(responseStatus.getResponseMessage());
          }
        } 
      }      
      
      // Update the upload session status
      if (!uploadSessionTrackID.isEmpty() && Integer.parseInt(IRVersionFormattedForApi) >= 16) {
        WSStubConnections wsconn = WSStubConnections.getInstance();
        if (inValidatedSamplesMap.isEmpty()) {
          if (!wsconn.uploadSessionUpdate(uploadSessionTrackID, "Completed")) {
            logger.info("WARNING  :  unable to track upload session status : Completed");
            tsSampleInformation.getWarningMessages().add(Util.getMessageProperties().getProperty("iru.plugin.update.session.completed.warning"));
          }
        } else {
          if (!wsconn.uploadSessionUpdate(uploadSessionTrackID, "Failed")) {
            logger.info("WARNING  :  unable to track upload session status : Failed");
            tsSampleInformation.getWarningMessages().add(Util.getMessageProperties().getProperty("iru.plugin.update.session.failed.warning"));
          }
        }  
      }
    }
  }
  
  
  private static HashMap<String, Object> getCurrentWorkflows(final ResponseStatus responseStatus) {
    String logPrintMessage = "";

    // The server reply is wrapped as {"userWorkflows": ...}. A reply of [{...}] becomes
    // {"userWorkflows":[{...}]}. On a non-OK status or any exception the body is [], and the
    // finally block always closes the brace, so the string stays valid JSON.
    String wflowJsonString = "{\"userWorkflows\":";
    WSStubConnections wsconn = WSStubConnections.getInstance();
    try {
      
      responseStatus.resetResponseStatus();
      String responseMessage = wsconn.getWorkflowListAndApplicationType(responseStatus);
      if(responseStatus.getResponseCode() != Response.Status.OK.getStatusCode() )   {
    	logger.error("Error : " + responseMessage);
    	logPrintMessage = responseMessage;
    	throw new Exception(responseMessage);
      }
      wflowJsonString += responseMessage;
    } catch (Exception x) {
      wflowJsonString += "[]";
    } 
    finally {
      wflowJsonString += "}";
    }
    
    HashMap<String, Object> r = null;
    try {
      r =  (HashMap<String, Object>) jsonMapper.readValue(wflowJsonString, HashMap.class);
    }
    catch (Exception e) {
      // If the JSON cannot be parsed, upload-only runs go on with an empty map. Other runs fail
      // with the server message, or with the generic property message when there was none.
      if (! uploadOnly) {
        logPrintMessage = logPrintMessage.isEmpty() ? Util.getMessageProperties().getProperty("iru.plugin.workflow.retrieve.error") : logPrintMessage;
        logger.info("Error : " + logPrintMessage);
        throw new RuntimeException(logPrintMessage);
      }
      else {
        r = new HashMap<String, Object>();
      }
    }
    
    return r;
  }

  private static boolean userEligibleToLaunchWorkflow(final String givenWorkflow, final ResponseStatus responseStatus) throws Exception {
           

    // When the version check against "5.6" passes, the server decides access for the single
    // workflow. Otherwise the workflow name is looked up in the full list of the user's workflows.
    if (ClientUtils.isVersionCompatible("5.6", IRVersionFormattedForApi)) {
        boolean hasAccess = false;
        logger.info("## userEligibleToLaunchWorkflow called");
        WSStubConnections wsConn = WSStubConnections.getInstance();
        hasAccess = wsConn.isUserHasWorkflowAccess(givenWorkflow, responseStatus);
        logger.info("## userEligibleToLaunchWorkflow " + hasAccess);
        return hasAccess;
    } else {
        // Older versions: look the workflow up in the list of workflows available to the user


    responseStatus.resetResponseStatus();
    boolean workflowFound = false;
    HashMap<String, Object> wsHash = getCurrentWorkflows(responseStatus);
    
    ArrayList< HashMap<String, Object> > userWorkflows = null;
    try {
      // A value that is not an ArrayList causes a ClassCastException here, which is reported as a
      // RuntimeException.
      userWorkflows = (ArrayList< HashMap<String, Object> >) wsHash.get("userWorkflows");
    }
    catch (Exception e) {
    	throw new RuntimeException("Unable to extract current list of workflows available to the user.");
    }

    for (HashMap<String, Object> h: userWorkflows) {
      // The match is an exact, case-sensitive string comparison on the "Workflow" field.
      if (h.get("Workflow").equals(givenWorkflow)) {
        workflowFound = true;
        break;
      }
    }
    return workflowFound;
    }
  }
  
  /* *******************
   *   invalidate workflow
   */
  
  
  private static void invalidateWorkflow(final String workflow, final String reason) {

    String newReason = reason;
		
    // A new reason is appended after ". " unless the stored text already contains it. "A" then "B"
    // gives "A. B", and a second "A" leaves it unchanged.
    if(invalidatedWorkflows.containsKey(workflow)) {
      String prevReason = invalidatedWorkflows.get(workflow);
      if(!prevReason.contains(reason)) {
        newReason = prevReason + ". " + reason;

        invalidatedWorkflows.put(workflow, newReason);
      }
    }
    else {
	  invalidatedWorkflows.put(workflow, reason);
    }
	  
  }
  
  
  
  
  private static void crossCheckBarcodes(final TsSampleInformation tsSampleInformation) {
    
    // Invalidates the BAM and VCF samples whose user given barcode is not
    // among the barcodes of the basecaller datasets.

    if (isAProtonRun && runLevel.equals("pre") ) {
      return;
    }

    ArrayList< Map<String, Object> > datasetsList = new ArrayList< Map<String, Object> >();
    try {
      getBaseCallerMap( (String) runinfoJsonMap.get("basecaller_dir"), datasetsList, tsSampleInformation );
    } 
    catch (Exception x) {
      // These flags are set before the throw, so a later summary can still invalidate every sample
      // with "BaseCaller Error".
      flag_allSamplesAreInvalid = true;
      allSamplesInvalidReason = "BaseCaller Error";
      final String logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.basecaller.fileread.error"), x.getMessage());
      throw new RuntimeException(logPrintMessage);
    }


    for ( Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps ) {
      String userGivenBarcode = (String) userInputJsonMap.get("barcodeId");
      // Entries without a barcode are never cross-checked.
      if( userGivenBarcode == null || userGivenBarcode.isEmpty() ) {
        continue;
      }
      
      
      
      boolean foundUserBarcodeInBaseCallerDataSetsBarcodes = false;

      for( Map<String, Object> dataset : datasetsList ) { 

        // The dataset barcode is the second "/" field of dataset_name, trimmed. The user barcode
        // is not trimmed, so stray spaces in it prevent a match.
        String[] datasetNameFields = ((String) dataset.get("dataset_name")).split("/");
        
        if (datasetNameFields.length <= 1 ) {
          continue;
        }
        String datasetBarcode = datasetNameFields[1];

        
        if (datasetBarcode == null || datasetBarcode.isEmpty()) {
          continue;
        }
        datasetBarcode = datasetBarcode.trim();

        if (userGivenBarcode.equals(datasetBarcode)) {
          foundUserBarcodeInBaseCallerDataSetsBarcodes = true;
          break;
        }
      }

      // An unmatched barcode invalidates the sample separately in the BAM map and the VCF map,
      // depending on the upload types. Each appends to any earlier reason with " && ".
      if( !foundUserBarcodeInBaseCallerDataSetsBarcodes ) {

        if (uploadBam) {
          String sampleNameRefined = barcodeSampleRefinedMap.get(userGivenBarcode);
          logger.info("WARNING  :  No such barcode found in basecaller datasets : " + userGivenBarcode + " for sample " + sampleNameRefined);
          tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.barcode.notFound.warning"),sampleNameRefined));
          
          String reason = userGivenBarcode + " not in basecaller dataset";
          if (inValidatedSamplesMap.containsKey(sampleNameRefined) ) {
            reason = inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
          }
          inValidatedSamplesMap.put(sampleNameRefined, reason);

          logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
          tsSampleInformation.getWarningMessages().add("Activity skipped for sample:" + sampleNameRefined);

        }

        if (uploadVcf) {
          String sampleNameRefined = barcodeVcfSampleRefinedMap.get(userGivenBarcode);
          logger.info("WARNING  :  No such barcode found in basecaller datasets : " + userGivenBarcode  + " for sample " + sampleNameRefined);
          tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.barcode.notFound.warning"),sampleNameRefined));

          String reason = userGivenBarcode + " not in basecaller dataset";
          if (inValidatedVCFSamplesMap.containsKey(sampleNameRefined) ) {
            reason = inValidatedVCFSamplesMap.get(sampleNameRefined) + " && " + reason;
          }
          inValidatedVCFSamplesMap.put(sampleNameRefined,reason);

          logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
          tsSampleInformation.getWarningMessages().add("Activity skipped for sample:" + sampleNameRefined);
        }
      }
    } 
  }

  
  private static void uploadClientLogs(final TsSampleInformation tsSampleInformation)
  {
    // Logs are uploaded only after the uploader has been marked ready.
    if (!flag_uploaderReady) {
      return;
    }
    String dstLogsUploadFolder = "clientLogs";
    // Log folders are "clientLogs_pgm" for PGM runs, "clientLogs_proton_<runLevel>" for Proton
    // runs with "_<blockId>" added when a block is set, and plain "clientLogs" for any other run.
    if (isAPGMRun) {
      dstLogsUploadFolder += "_pgm";
    } else if (isAProtonRun) {
      dstLogsUploadFolder += "_proton_" + runLevel;
      if (!blockId.isEmpty()) {
        dstLogsUploadFolder += "_" + blockId;
      }
    }
    
    final File startPluignJsonFile = new File(resultsDir, "startplugin.json");
    final File drmaaStdOutFile = new File(resultsDir, "drmaa_stdout.txt");
    final File srcLogFile = new File(resultsDir, "log.txt"); 

    try {
      logger.info(" startplugin.json start ");
      uploadAFile(dstLogsUploadFolder, startPluignJsonFile.getName(), startPluignJsonFile.getAbsolutePath(), false);
      uploadAFile(dstLogsUploadFolder, drmaaStdOutFile.getName(), drmaaStdOutFile.getAbsolutePath(), false);
      uploadAFile(dstLogsUploadFolder,srcLogFile.getName(), srcLogFile.getAbsolutePath(), false);
      logger.info(" startplugin.json end  ");
      
      // The method waits until the three uploads finish. An IOException becomes a warning and does
      // not fail the run.
      waitForAllFileUploadsToComplete();
    }
    catch (IOException o) {
      logger.info("WARNING  :  unable to upload the client log files");
      tsSampleInformation.getWarningMessages().add(Util.getMessageProperties().getProperty("iru.plugin.upload.clientLogs.warning"));	  
    }
  }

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
        // -v also sets the version that the quick modes send.
        if(cl.hasOption("v")) { IRVersion = IRVersionFormattedForApi = ClientUtils.getIRVersionFormattedForApi(cl.getOptionValue("v")); }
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
        String text_1MB = createString(MB);
        WSStubConnections wsconn = WSStubConnections.getInstance( );
        long tempStartTime = System.currentTimeMillis();

        try {

                logger.info(" sampleNameRefinedTemp "+sampleNameRefinedTemp);
                logger.info(" tempFileName "+tempFileName);
                logger.info(" inside temp ");

                wsconn.uploadAFileFromBytes(sampleNameRefinedTemp, tempFileName, 
                                text_1MB.getBytes("UTF8"), responseStatus);

                long probeBytes = text_1MB.getBytes("UTF8").length;
                // The 1 MiB probe counts as already sent. For example, a totalSize of 10,485,760
                // less 1,048,576 probe bytes leaves 9,437,184 bytes still to send.
                long sizeTosend = totalSize-probeBytes;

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

		/**
		 * Returns "<externalId>_<groupId>" for the first entry whose external id matches the
		 * sample name ignoring case, e.g. "S1" and group "7" give "S1_7", with the stored spelling
		 * of the id. Returns "" if the file is absent, nothing matches, or any error occurs.
		 */
		private static String getSampleSpecificPath(Map<String, Object> userInputJsonMap) {
			String sampleNameUnaltered = (String) userInputJsonMap.get("SampleNameUnaltered");
			try {
				File analysisSamplesJson = new File(analysisDir, ANALYSIS_SAMPLES_JSON);
				if (analysisSamplesJson.exists()) {
					LinkedHashMap mapping = jsonMapper.readValue(
							analysisSamplesJson, LinkedHashMap.class);
					// The two lists are read as parallel: index i of each describes the same
					// sample.
					ArrayList<String> sampleExternalIds = (ArrayList<String>) mapping.get("sampleExternalIds");
					ArrayList<String> sampleGroupIds = (ArrayList<String>) mapping.get("sampleGroupIds");
					// Map the sample name to the groupID
					for (int i = 0; i < sampleExternalIds.size(); i++) {
						if (sampleExternalIds.get(i)
								.equalsIgnoreCase(sampleNameUnaltered)) {
							return sampleExternalIds.get(i) + "_"
									+ sampleGroupIds.get(i);
						}
					}
				}
			} catch (Exception e) {
				logger.info("Error: unable to fetch analysisSample.Json file for sample: {} - {}",
						sampleNameUnaltered, e.getMessage());
			}

			return "";
		}

		private static void processPostEventSingleSampleAnalysis(String sampleType, Map<String, Object> userInputJsonMap, Set<String> setIdSet,
				HashMap<String, String> validSamplesMapFromReporter, ResponseStatus responseStatus, TsSampleInformation tsSampleInformation,
				Map<String, String> validBatchAnalysisSetIds) throws Exception {
			String logPrintMessage = null;
			// In upload-only mode no analysis is launched at all.
			if(uploadOnly)
				return;
			/* get WSStubConnections instance */
			WSStubConnections wsconn = WSStubConnections.getInstance();
			// The body runs at most once and ends at the final break, so each break skips the rest
			// of the checks. It is entered only when the API version is 40 or higher.
			while(Integer.parseInt(IRVersionFormattedForApi) >= 40) {
				String setId = (String)userInputJsonMap.get("setid");
				String sampleName = (String)userInputJsonMap.get("sample");
				// Samples already rejected during validation are never launched.
				if(inValidatedSamplesMap.containsKey(sampleName))
					break;
				/* get the workflow */
				String workflow = (String) userInputJsonMap.get("Workflow");
				if(workflow == null || workflow.isEmpty())
					break;
				/* Check for Invalid Workflow or no access to Workflow */
				if(!userEligibleToLaunchWorkflow(workflow, responseStatus)) {
					invalidateWorkflow(workflow, "No such workflow accessible for this user");
					logger.info("onPostEvent():   WARNING  :  Workflow \"" + workflow +
									"\" is not accessible for this user at this time. workflow is not launched on  setid \"" +
									setId + "\" for sample \"" + sampleName + "\"");
					tsSampleInformation.getWarningMessages().add(MessageFormat.format(
							Util.getMessageProperties().getProperty("iru.plugin.workflow.access.warning"),
							workflow, setId, sampleName));
					break;
				}
				/* Check the cost of the workflow */
				if(e1_workflowCostCheck) {
					// Only a cost of exactly zero lets the launch continue. An unknown (negative)
					// cost also invalidates the workflow, while a positive cost only adds a
					// warning.
					double costOfAnalysis = wsconn.getWorkflowCost(workflow, IRVersionFormattedForApi);
					if(costOfAnalysis < 0) {
						/* we don't know the cost , log an error */
						invalidateWorkflow(workflow, "Unable to determine workflow cost");
						logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.analysis.not.started.error"), workflow, setId);
						logger.info(logPrintMessage);
						tsSampleInformation.getWarningMessages().add(logPrintMessage);
						return;
					}
					else if(costOfAnalysis > 0) {
						/* we won't run workflows with cost > 0 */
						logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.analysis.not.started.cost.error"), workflow, setId);
						logger.info(logPrintMessage);
						tsSampleInformation.getWarningMessages().add(logPrintMessage);
						return;
					}
				}
				//Get the ApplicationType
				String applicationType = (String) userInputJsonMap.get("ApplicationType");
				if(applicationType == null || applicationType.isEmpty()) {
					logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.applicationtype.error"), workflow, setId);
					logger.info(logPrintMessage);
					tsSampleInformation.getWarningMessages().add(logPrintMessage);
					break;
				}
				/* before calling canstartanalysis API, check to make sure that again a setID is not being passed
				* to the API more than 1 time */
				if(!setIdSet.contains(setId)) {
					String bamVcfSetId = setId;
					// Annotation runs are checked and queued under the "VCF_" id, e.g. setid "12"
					// becomes "VCF_12", while setIdSet keeps the bare id.
					if(applicationType.equals("Annotation")) {
						bamVcfSetId = "VCF_" + bamVcfSetId;
					}
					try {
						/* ask the server whether analysis can be started for this setId */
						String canStartAnalysis = wsconn.canStartAnalysis(bamVcfSetId);
						if(canStartAnalysis.equalsIgnoreCase("true")) {
							/* Remember the setId so it is checked only once */
							setIdSet.add(setId);
							/* Add the setId to the list of validSetIds */
							validBatchAnalysisSetIds.put(bamVcfSetId, sampleName);
						}
						else {
							String logMessage = "canStartAnalysis is false, not adding setId" + bamVcfSetId + " for batch";
							logger.warn(logMessage);
							tsSampleInformation.getWarningMessages().add(logMessage);
						}
					} catch(Exception canStartAnalysisException) {
						String logMessage = "Error: canStartAnalysis is false, not adding setId" + bamVcfSetId +" for batch " + canStartAnalysisException.getMessage();
						logger.error(logMessage);
						tsSampleInformation.getWarningMessages().add(logMessage);
					}
				}
				break;
			}
		}

    //
    //VCF Upload Utils
    //
    private static int doUploadSingleSampleVcfFiles(Map<String, Object> userInputJsonMap, SampleDetails sampleDetails, TsSampleInformation tsSampleInformation, ResponseStatus responseStatus) throws FileNotFoundException, IOException, RuntimeException {

        String logPrintMessage = "";
        if (!uploadVcf) {
            sampleDetails.setStatus("Ignored");
            return 2;
        }

        // RNA samples are not uploaded as VCF
        if (userInputJsonMap.containsKey("NucleotideType")) {
            String nType = (String) userInputJsonMap.get("NucleotideType");
            if (nType != null && !nType.isEmpty() && "RNA".equals(nType)) {
                sampleDetails.setStatus("Ignored");
                return 2;
            }
        }
        boolean uploadVcfOnly = false;
        if (uploadVcf && !uploadBam) {
            uploadVcfOnly = true;
        }

        WSStubConnections wsconn = WSStubConnections.getInstance();

        String organizationLevelUploadPath = null;
        try {
            responseStatus.resetResponseStatus();
            organizationLevelUploadPath = wsconn.getUploadPath(responseStatus);
            // A response code of 0 counts as success, as well as 200.
            if (responseStatus.getResponseCode() != 0 && responseStatus.getResponseCode() != Response.Status.OK.getStatusCode()) {
                    throw new Exception(responseStatus.getResponseMessage());
            }
        } catch (Exception x) {
            logger.info("");
            logPrintMessage = Util.getMessageProperties().getProperty("iru.plugin.vcffile.destination.notfound") + " " + x.getMessage();
            logger.info("ERROR  : " + logPrintMessage);
            responseStatus.setResponseCode(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
            responseStatus.setResponseMessage(logPrintMessage);
            tsSampleInformation.getErrorMessages().add(logPrintMessage);
            logger.info("");
            // With BAM upload off there is nothing else to do in this run, so the failure aborts
            // everything. Otherwise only this sample is dropped.
            if (uploadVcfOnly) //no point of continuing
            {
                throw new RuntimeException(x);
            }
            sampleDetails.setStatus("Ignored");
            return 1;
        }
        responseStatus.resetResponseStatus();

        String dataRootSubFolder = pluginExecTimeStamp;
        // sampleUploadPath is static and is rebuilt on every call. For example, "/data/org" with
        // timestamp "T1" and count "3" gives "/data/org/T1/3".
        sampleUploadPath = organizationLevelUploadPath + File.separator + dataRootSubFolder + File.separator + pluginSubmissionCount;

        logger.info("sample upload destination path is " + sampleUploadPath);

        // Find the report path on S3. If report has not yet been uploaded to s3, just set the value to empty string.
        String dstPdfReportFilepath = sampleUploadPath + File.separator + "report.pdf";
        // The metadata should not point at a report that is not there yet, so the path stays empty
        // until the PDF has been uploaded.
        if (!uploadedPdfReport) {
            dstPdfReportFilepath = "";
        }
        userInputJsonMap.put("report.pdf.dst.path", dstPdfReportFilepath);

        String sampleNameRefined = (String) userInputJsonMap.get("vcfSample");
        // API versions up to 52 get spaces turned into underscores, so "Sample 1" becomes
        // "Sample_1". IRVersionFormattedForApi must parse as an int.
        if (Integer.parseInt(IRVersionFormattedForApi) <= 52) {
            sampleNameRefined = sampleNameRefined.replace(' ', '_');
        }

        String individualBarcodeId = (String) userInputJsonMap.get("barcodeId");

        Boolean skipVcf = false;
        // A barcode the user did not select returns 1, not 2, and is added to the ignored list.
        if (!barcodeInSelectedBarcodesTable(individualBarcodeId)) {
            skipVcf = true;
        }
        if (skipVcf) {
            logger.info("doUploadSingleSampleVcfFiles : skipped barcodeId : " + individualBarcodeId + ". User has not selected this barcode for upload");
            ignoredVcfSamplesList.add(sampleNameRefined);
            sampleDetails.setStatus("Ignored");
            return 1;
        }
        String analysisPluginOutDir = runinfoJsonMap.get("analysis_dir") + File.separator + pluginOutputFolder;
        String localVcfFilePath = PluginUtils.getIncrementalPluginResultsDir(dependsJsonMap, analysisPluginOutDir, "variantCaller");
        File localVcfFilePathFile = new File(localVcfFilePath);
        // When only VCF is uploaded the directory check is bypassed, so a missing variantCaller
        // folder shows up as a missing-file failure rather than as Ignored.
        if (localVcfFilePathFile.isDirectory() || uploadVcfOnly) {
        
            // Barcoded runs keep each barcode's output in its own subfolder. Without a barcode,
            // the folder itself is used.
            if (individualBarcodeId != null && !individualBarcodeId.isEmpty()) {
                localVcfFilePath = localVcfFilePath + File.separator + individualBarcodeId;
            }

            //VCF data: housed here ...
            File localVcfFile = new File(localVcfFilePath, "TSVC_variants.vcf");

            if (!localVcfFile.exists()) {
                logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.sample.redefined.error"), sampleNameRefined, localVcfFile.getAbsolutePath());
                String userMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.sample.vcf.display.error"), sampleNameRefined, localVcfFile.getAbsolutePath());
                responseStatus.setResponseCode(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
                responseStatus.setResponseMessage(userMessage);
                logger.info("Error : " + logPrintMessage);
                logger.info("WARNING  :  Skipping all further activity on VCF sample " + sampleNameRefined);
                tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.skip.vcf.warning"), sampleNameRefined));
                inValidatedVCFSamplesMap.put(sampleNameRefined, "VCF file not found");
                sampleDetails.setStatus("Failed");
                sampleDetails.setIsValid("Invalid");

                return 1;
            }

            String dstVcfFileName = localVcfFile.getName();
            String dstVcfFilePath = sampleUploadPath + File.separator + sampleNameRefined + File.separator + dstVcfFileName;
            logger.info("vcf upload start");
            // The upload runs asynchronously under the returned key. Its error flag is only read
            // after waiting on that key.
            String vcfUploadKey = uploadAFile(sampleNameRefined, dstVcfFileName, localVcfFile.getAbsolutePath(), true);
            logger.info("vcf upload end");
            HashMap<String, HashMap<String, Object>> uploadResult = waitForAFileUploadToComplete(vcfUploadKey);
            statusReporter.setDstFileStatus(dstVcfFilePath, "fileType", "vcf");

            if (((Integer) uploadResult.get(vcfUploadKey).get("error")).intValue() == 1) {
                String reason = "Unable to upload vcf file  " + vcfUploadKey + "   " + (String) uploadResult.get(vcfUploadKey).get("status");
                logger.info("ERROR  :  " + reason);
                logger.info("WARNING  :  Skipping all further activity on VCF sample " + sampleNameRefined);
                tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.skip.vcf.warning"), sampleNameRefined));

                // Reasons are chained with " && " so earlier failures for the same sample stay in
                // the message.
                if (inValidatedVCFSamplesMap.containsKey(sampleNameRefined)) {
                    reason = inValidatedVCFSamplesMap.get(sampleNameRefined) + " && " + reason;
                }
                tsSampleInformation.getErrorMessages().add(reason);
                statusReporter.setDstFileStatus(dstVcfFilePath, "uploadStatus", "NotUploaded");
                statusReporter.setDstFileStatus(dstVcfFilePath, "reason", reason);
                inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
                sampleDetails.setStatus("Failed");
                sampleDetails.setIsValid("Invalid");
                return 1;
            }

            statusReporter.setDstFileStatus(dstVcfFilePath, "uploadStatus", "Uploaded");

            // Example: "x/a.bam" becomes "x/a.bam,x/TSVC_variants.vcf".
            String readsetPaths = statusReporter.getDstSampleStatus(sampleNameRefined, "readsetPaths"); //Readset Paths: comma separated
            if (readsetPaths != null && !readsetPaths.isEmpty()) {
                readsetPaths += "," + dstVcfFilePath;
            } else {
                readsetPaths = dstVcfFilePath;
            }
            statusReporter.setDstSampleStatus(sampleNameRefined, "readsetPaths", readsetPaths);

            String localVcfLocalParametersFileName = "local_parameters.json";
            File localcfLocalParametersFile = new File(localVcfFilePath, localVcfLocalParametersFileName);
            // A zero-length file counts as missing. This only adds a warning and does not fail the
            // sample.
            if (localcfLocalParametersFile.exists() && localcfLocalParametersFile.length() > 0) {
                logger.info("local_parameters.json ");
                uploadAFile(sampleNameRefined, localVcfLocalParametersFileName, localcfLocalParametersFile.getAbsolutePath(), false);
                logger.info("local_parameters.json end ");
            } else {
                logger.info("WARNING  :  Unable to find valid (nonzero size) variantCaller parameter file " + localcfLocalParametersFile.getAbsolutePath());
                tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.variantCaller.warning"), localcfLocalParametersFile.getAbsolutePath()));
            }
        
            // Collect the workflow names per vcf set id, comma separated
            Map<String, String> workFlowNameMap = new HashMap<String, String>();
            Map<String, String> defaultWorkflowMap = new HashMap<String, String>();
            // Workflow names and factory flags are joined per vcfSetid in the same order, so their
            // positions match. For example, set "1" with "A" (true) then "B" (false) gives "A,B"
            // and "true,false". A name is not appended when it contains the text already
            // collected. A null Workflow on a repeated set id ends the run with RuntimeException.
            for (Map<String, Object> userJsonMap : runinfoPluginuserInputInfoJsonMaps) {
                String setid = (String) userJsonMap.get("vcfSetid");
                String workFlowName = (String) userJsonMap.get("Workflow");
                String defaultWorkflow = (String) userJsonMap.get("tag_isFactoryProvidedWorkflow");

                if (workFlowNameMap.containsKey(setid)) {
                    String wf = workFlowNameMap.get(setid);
                    String dwf = defaultWorkflowMap.get(setid);
                    try {
                        if (!workFlowName.contains(wf)) {
                            workFlowName = wf + "," + workFlowName;
                            defaultWorkflow = dwf + "," + defaultWorkflow;
                        }
                    } catch (Exception e) {
                        logger.error("Exception while fetching versions", e);
                        throw new RuntimeException(e);
                    }
                }
                workFlowNameMap.put(setid, workFlowName);
                defaultWorkflowMap.put(setid, defaultWorkflow);
            }

            try {
                uploadSampleMetaDataFile("vcf", userInputJsonMap, responseStatus, tsSampleInformation, workFlowNameMap, defaultWorkflowMap);
            } catch (Exception x) {
                String reason = "Unable to upload the vcf sample metadata file : " + x.getMessage();
                logger.info("ERROR  :  " + reason);
                logger.info("WARNING  :  Skipping all further activity on VCF sample " + sampleNameRefined);
                tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.skip.vcf.warning"), sampleNameRefined));
                if (inValidatedVCFSamplesMap.containsKey(sampleNameRefined)) {
                    reason = inValidatedVCFSamplesMap.get(sampleNameRefined) + " && " + reason;
                }
                inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
                sampleDetails.setStatus("Failed");
                sampleDetails.setIsValid("Invalid");

                return 1;
            }
            //
            //Create reads metadata for VCF
            //

            String rName = "r." + dstVcfFileName.replace(".vcf", ""); //since srcFile is vcf, we convert r.uuid.vcf.xxxx to r.uuid.xxx
            String dstRMetadataFileName = rName + ".metadata.properties";
            String destinationRMetadataFilePath = sampleUploadPath + File.separator + sampleNameRefined + File.separator + dstRMetadataFileName;
            String sampleBarcode = "";
            // "IR 4.2" becomes "4.2".
            String IRVersionForMetaData = IRVersionFormattedForDisplay.replace("IR ", "");
            StringBuffer sb = writeReadSetMetadataProp("vcf", dstVcfFilePath, instrument_serial_number, dstPdfReportFilepath, sampleBarcode, sampleNameRefined, TSReportVersion, IRVersionForMetaData, userInputJsonMap, tsSampleInformation);

            String listOfReadSetMetadataPaths;

            try {
                wsconn.uploadAFileFromBytes(sampleNameRefined, dstRMetadataFileName, sb.toString().getBytes("UTF8"), responseStatus);
                listOfReadSetMetadataPaths = destinationRMetadataFilePath;
            } catch (Exception e) {
                String reason = "Unable to upload readset metadata file  " + dstRMetadataFileName;
                logger.info("ERROR  :  " + reason + "  ", e);
                logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
                tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.skip.sample.warning"), sampleNameRefined));
                if (inValidatedVCFSamplesMap.containsKey(sampleNameRefined)) {
                    reason = inValidatedVCFSamplesMap.get(sampleNameRefined) + " && " + reason;
                }
                inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
                sampleDetails.setStatus("Failed");
                sampleDetails.setIsValid("Invalid");
                return 1;
            }

            // Flag file marking the readset upload as complete
            try {
                // Written only after the metadata upload has succeeded, so its presence marks the
                // readset as complete. The content is the fixed three bytes.
                wsconn.uploadAFileFromBytes(sampleNameRefined, rName + ".uploaded", smallFileContent, responseStatus);
            } catch (Exception e) {
                String reason = "Unable to upload flag completion of readset file upload  " + rName + ".uploaded";
                logger.info("ERROR  :  " + reason + "  ", e);
                logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
                tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.skip.sample.warning"), sampleNameRefined));
                if (inValidatedVCFSamplesMap.containsKey(sampleNameRefined)) {
                    reason = inValidatedVCFSamplesMap.get(sampleNameRefined) + " && " + reason;
                }
                inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
                sampleDetails.setStatus("Failed");
                sampleDetails.setIsValid("Invalid");
                return 1;
            }

            // The parameters file upload above is not awaited on its own. This wait makes sure it
            // and the metadata have finished before importSample reads them.
            waitForAllFileUploadsToComplete();

            String gender = (String) userInputJsonMap.get("Gender");
            gender = setGenderIfNecessary(userInputJsonMap, gender);
            statusReporter.setDstSampleStatus(sampleNameRefined, "Gender", gender);

            String SMetadataFileName = "s." + sampleNameRefined + ".metadata.properties";

            // Define the sample in IR from its sample and readset metadata files
            String sMetadataDestinationPath = sampleUploadPath + File.separator + sampleNameRefined;
            boolean importSuccess = false;
            try {
                statusReporter.setDstSampleStatus(sampleNameRefined, "fileType", "vcf");
                importSuccess = wsconn.importSample(sampleNameRefined, sMetadataDestinationPath + File.separator + SMetadataFileName, listOfReadSetMetadataPaths, false);
                // This is reached whenever importSample does not throw, even if it returns false.
                // In that case the NotDefined write below overwrites "Defined".
                statusReporter.setDstSampleStatus(sampleNameRefined, "definitionStatus", "Defined");
            } catch (Exception e) {
                importSuccess = false;
                String logMessage = "Unable to define vcf sample " + sampleNameRefined;
                logger.info("ERROR  :  " + logMessage + "  ", e);
                tsSampleInformation.getWarningMessages().add(logMessage);
            }

            if (!importSuccess) {
                String reason = "Unable to define vcf sample " + sampleNameRefined;
                logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
                tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.skip.sample.warning"), sampleNameRefined));
                if (inValidatedVCFSamplesMap.containsKey(sampleNameRefined)) {
                    reason = inValidatedVCFSamplesMap.get(sampleNameRefined) + " && " + reason;
                }
                statusReporter.setDstSampleStatus(sampleNameRefined, "definitionStatus", "NotDefined");
                statusReporter.setDstSampleStatus(sampleNameRefined, "reason", reason);
                inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
                sampleDetails.setStatus("Failed");
                sampleDetails.setIsValid("Invalid");
                return 1;
            }

            // Delete IR's local copy of the vcf data once the sample is defined.
            if (s3UploadRequired) {
                String sampleFolder = sampleUploadPath + File.separator + sampleNameRefined;
                if (!wsconn.deleteFilesFromFolder(sampleFolder, "vcf")) {
                    logger.info("ERROR  :  unable to delete IR's local copy of data file further uploads to S3  for sample \"" + sampleNameRefined +"\"      " + sampleFolder);
                }
            }

            // Any non-zero result from writing the done flag fails the sample.
            if (doUploadSampleUploadDoneFile("vcf", userInputJsonMap, tsSampleInformation) != 0) {
                String reason = "unable to flag the completion of vcf sample definition " + sampleNameRefined + ".done";
                logger.info("ERROR  :  " + reason);
                logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
                tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.skip.sample.warning"), sampleNameRefined));
                if (inValidatedVCFSamplesMap.containsKey(sampleNameRefined)) {
                    reason = inValidatedVCFSamplesMap.get(sampleNameRefined) + " && " + reason;
                }
                inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
                sampleDetails.setStatus("Failed");
                sampleDetails.setIsValid("Invalid");
                return 1;
            }

            // A name that already has a reason in the static map from any earlier call fails here,
            // even if this call went well. A name already in the validated list still returns 0,
            // but its status is not set again.
            if (!inValidatedVCFSamplesMap.containsKey(sampleNameRefined)) {
                if (!validatedVCFSamplesList.contains(sampleNameRefined)) {
                    validatedVCFSamplesList.add(sampleNameRefined);
                    sampleDetails.setStatus("Completed");
                    sampleDetails.setIsValid("Valid");
                }
                return 0;
            }

            sampleDetails.setStatus("Failed");
            sampleDetails.setIsValid("Invalid");

            return 1;
        } else {
            logger.info("doUploadSingleSampleVcfFiles : No variant calling could be found.");
            ignoredVcfSamplesList.add(sampleNameRefined);
            sampleDetails.setStatus("Ignored");
        }
        return 1;
    }

    /**
     * Uploads each sample's VCF files. A non-barcode run uses only the first input map, and a
     * barcode run walks all of them. A sample counts as found when the single-sample upload
     * returns 0.
     */
    private static void doUploadVcfFiles( TsSampleInformation tsSampleInformation, ResponseStatus responseStatus )
        throws FileNotFoundException, IOException, RuntimeException
    {
        // This is set before the uploadVcf check, so the start time is reset even when VCF upload
        // is skipped.
        startTime=System.currentTimeMillis();
        
        if( !uploadVcf )
        {
            return;
        }

        IRUInfoUtil.writeTsSampleInformation( tsSampleInformation );
        
        logger.info( "" );
        logger.info( "Uploading VCF Files" );
        logger.info( "" );
        
        boolean atleastOneVcfFound = false;
        
        //In case Vcf files only are to be uploaded, upload progress is from 0 to 100
        boolean uploadVcfOnly=false;
        // With BAM upload off, this stage owns the whole 0 to 100 progress range: 8 at start,
        // 8+progress per sample, and 100 at the end.
        if(uploadVcf && !uploadBam)
        {
            uploadVcfOnly=true;
        }
        logger.info("uploadRemainingTime 3407 "+uploadRemainingTime);
        if(uploadVcfOnly)
        {
            statusUpdate = uploadRemainingTime;
            logger.info("uploadRemainingTime "+uploadRemainingTime);
            ClientUtils.progressReport( 0, 8, "Starting upload of VCF only", "", statusUpdate ); 
        }
        
        // Keeps the estimate from before any sample is processed, for the report used when no VCF
        // file is found.
        long uploadRemainingTimeatLeast = uploadRemainingTime;
        logger.info("uploadRemainingTime 3439"+uploadRemainingTime);
        if( !isBarcodeRun() )
        {
            
            // A non-barcode run reads only the first map, so the list must hold at least one
            // entry.
            Map<String, Object> userInputJsonMap = runinfoPluginuserInputInfoJsonMaps.get( 0 );
            
            String sampleNameRefined = (String)userInputJsonMap.get( "vcfSample" );
            String individualBarcodeId = (String)userInputJsonMap.get( "barcodeId" );
            // The vcfSample and barcodeId pair must name an entry in the sample details, or
            // setStatus below fails.
            SampleDetails sampleDetails = 
                                    tsSampleInformation.getSampleDetails().get( buildSampleKey( sampleNameRefined, individualBarcodeId ) );
            
            sampleDetails.setStatus( "Uploading" );
            writeSampleStatusInfo( sampleDetails, tsSampleInformation, individualBarcodeId );
            
            if( doUploadSingleSampleVcfFiles( userInputJsonMap, sampleDetails, tsSampleInformation, responseStatus ) == 0 )
            {
                atleastOneVcfFound = true;
            }
            
            // A code of 0 or 200 is not treated as an error. Any other code adds the response
            // message to the error list.
            if( responseStatus.getResponseCode() != 0 && responseStatus.getResponseCode() != Response.Status.OK.getStatusCode() )
            {
                tsSampleInformation.getErrorMessages().add( responseStatus.getResponseMessage() );
            }
            writeSampleStatusInfo( sampleDetails, tsSampleInformation, individualBarcodeId );
        }
        else
        {
            int i = 1;
            sizeRemaining = totalSize;  
            long sampleStartTime = System.currentTimeMillis(),sampleEndTime = System.currentTimeMillis(),sampleProcessTime = 0l;
            double sampleSizeProcessed = 0.0;
            uploadRemainingTimeatLeast = uploadRemainingTime;
            logger.info("uploadRemainingTime 3439"+uploadRemainingTime);
            for( Map<String, Object>userInputJsonMap : runinfoPluginuserInputInfoJsonMaps )
            {
                // This uses the previous sample's times. On the first pass both were set at the
                // same moment, so the value is about 0.
                sampleProcessTime = sampleEndTime - sampleStartTime;
                sampleStartTime =System.currentTimeMillis();
                String sampleNameRefined = (String)userInputJsonMap.get( "vcfSample" );
                String individualBarcodeId = (String)userInputJsonMap.get( "barcodeId" );
                SampleDetails sampleDetails = 
                        tsSampleInformation.getSampleDetails().get( buildSampleKey( sampleNameRefined, individualBarcodeId ) );
                
                sampleDetails.setStatus( "Uploading" );
                writeSampleStatusInfo( sampleDetails, tsSampleInformation, individualBarcodeId );

                if( doUploadSingleSampleVcfFiles( userInputJsonMap, sampleDetails, tsSampleInformation, responseStatus ) == 0 )
                {
                    atleastOneVcfFound = true;
                }

                if( responseStatus.getResponseCode() != 0 && responseStatus.getResponseCode() != Response.Status.OK.getStatusCode() )
                {
                    tsSampleInformation.getErrorMessages().add( responseStatus.getResponseMessage() );
                }
                writeSampleStatusInfo( sampleDetails, tsSampleInformation, individualBarcodeId );

                // Integer share of 92, so with 8 added the last sample reaches 100. For example, 3
                // samples give 30, 61, 92, reported as 38, 69, 100.
                progress = (i*92)/runinfoPluginuserInputInfoJsonMaps.size();
                sampleEndTime=System.currentTimeMillis();
                sampleSizeProcessed = IRUInfoUtil.getFileSizeFromByteValue( sampleDetails.getSampleSize() );;
                sizeRemaining = sizeRemaining-(long)sampleSizeProcessed;
                
                if(uploadVcfOnly)
                {
                    uploadRemainingTime = UploadTimeTracker.getTimeRemainingBySizeUploaded( sizeRemaining, sampleSizeProcessed, sampleEndTime - sampleStartTime );
                    statusUpdate = uploadRemainingTime;
                    logger.info("uploadRemainingTime "+uploadRemainingTime);
                    ClientUtils.progressReport( 0, 8+progress, "uploading Vcf files only ...",  "", statusUpdate);
                }
                else
                {
                    logger.info("@@@@ spe sampleSizeProcessed @@@@ "+sampleSizeProcessed);
                    // processedSize is static and is not reset here, so it keeps adding across
                    // calls.
                    processedSize += (long)sampleSizeProcessed;
                    logger.info("@@@@ processedSize @@@@ "+processedSize);
                    long sizeToSend = (totalSize - processedSize);
                    logger.info("@@@@ sizeToSend @@@@@ "+sizeToSend);
                    // This equals totalSize only while processedSize is 0, so no estimate is
                    // reported until some size has been counted.
                    if(totalSize != sizeToSend)
                    {
                        uploadRemainingTime = UploadTimeTracker.getTimeRemainingBySize(totalSize,sizeToSend,uploadstartTime);
                        statusUpdate = uploadRemainingTime;
                        logger.info("@@@@ uploadRemainingTime : vcf final "+uploadRemainingTime);
                        ClientUtils.progressReport( 0, 0, "uploading Vcf files ",  "", statusUpdate);
                    }
                }
                i++;
                
            }
        }

        // Waits for the uploads to finish before the warning and final reports, so completion is
        // not reported early.
        waitForAllFileUploadsToComplete();
        
        if( !atleastOneVcfFound )
        {
            logger.info( "" );
            logger.info( "" );
            logger.info( "WARNING  :  No uploadable VCF files were found" );
            logger.info( "" );
            logger.info( "" );
            
            tsSampleInformation.getWarningMessages().add( Util.getMessageProperties().getProperty( "iru.plugin.vcfFiles.notFound.warning" ) );
            logger.info("uploadRemainingTimeatLeast atleastOneVcfFound "+uploadRemainingTimeatLeast);
            ClientUtils.progressReport( 0, 0, "Finished upload of Vcf files ",  "", uploadRemainingTimeatLeast);
        }
            
        // Only the VCF-only run reports 100 here. Otherwise progress is left to the other stage.
        if(uploadVcfOnly)
        {
            ClientUtils.progressReport( 0, 100, "Finished upload of VCF files only",  "",0L );
        }
    }

    /**
     * Does the actual upload of .bam files for all samples
     */
    private static int doUploadBamFiles(TsSampleInformation tsSampleInformation) throws IOException, JsonParseException, JsonMappingException, FileNotFoundException, Exception, RuntimeException
    {
        ResponseStatus responseStatus = new ResponseStatus();


        logger .info ( "uploadRemainingTime doUploadBamFiles 3503 "  +  uploadRemainingTime );
        startTime = System.currentTimeMillis();

        // With BAM upload off the method returns before writing the sample information or setting
        // sampleUploadPath.
        if (!uploadBam){
            return 0; //successful, nothing to upload
        }
        logger.info("#### totalSize " + totalSize);
        // The sample information is written before any upload so status updates have a file to go
        // into.
        IRUInfoUtil.writeTsSampleInformation(tsSampleInformation);

        WSStubConnections wsconn = WSStubConnections.getInstance();
        String dataRootSubFolder = pluginExecTimeStamp;
        ClientUtils.setPluginDir((String) runinfoJsonMap.get("plugin_dir"));
        ClientUtils.setCompressionTimeOut(10);
        // Clears any code left by an earlier call so only the getUploadPath result is checked.
        responseStatus.resetResponseStatus();
        String organizationLevelUploadPath = wsconn.getUploadPath(responseStatus);
        // A response code of 0 is accepted as success alongside HTTP 200; any other code aborts
        // before anything is uploaded.
        if (responseStatus.getResponseCode() != 0 && responseStatus.getResponseCode() != Response.Status.OK.getStatusCode()) {
            logger.info("Error doUploadBamFiles : " + responseStatus.getResponseMessage());
            throw new RuntimeException(responseStatus.getResponseMessage());
        }
        // For an organisation path "/o", time stamp "T" and submission count "2" this gives
        // "/o/T/2" on a "/" separator system.
        sampleUploadPath = (organizationLevelUploadPath + File.separator + dataRootSubFolder + File.separator + pluginSubmissionCount);
        logger.info("sample upload destination path is " + sampleUploadPath);

        int progressUploadsLow = 10; // 10%
        int progressUploadsHigh = 80; // 80%
        String upload = uploadFileTypeOption;
        try {
            // A missing "upload" key makes toString throw on null, which is caught, so the default
            // option stays in force.
            upload = pluginconfigJsonMap.get("upload").toString().trim();
        } catch (Exception e) {
            // keep the default upload option
        }
        //default behavior is bam_only
        boolean bam = upload.equalsIgnoreCase("both") || upload.equalsIgnoreCase("bam_only");

        try { //exception wrapper for trapping all exceptions during upload

            // datasets from datasets_basecaller.json in the basecaller directory
            File basecallerJsonFile = new File((String) runinfoJsonMap.get("basecaller_dir"),"datasets_basecaller.json");
            ArrayList<Map<String,Object>> datasetsList = new ArrayList<Map<String,Object>>();
            try {
                // Fills datasetsList; any failure here fails every sample at once.
                getBaseCallerMap((String) runinfoJsonMap.get("basecaller_dir"),datasetsList,tsSampleInformation);
            } catch (Exception x) {
                // The flags are set before throwing so callers can see why every sample failed;
                // the outer catch turns this into an ERROR progress report and rethrows it
                // wrapped.
                flag_allSamplesAreInvalid = true;
                allSamplesInvalidReason = "BaseCaller Error";
                String logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.basecaller.fileread.error"),x.getMessage());
                throw new RuntimeException(logPrintMessage);
            }
            logger .info ( "uploadRemainingTime doUploadBamFiles 3555 isBarcodeRun" +  uploadRemainingTime );
            if ( isBarcodeRun() ) {
                logger.info("Is a barcoded analysis");
                statusUpdate = uploadRemainingTime;
                logger .info ("uploadRemainingTime " +  uploadRemainingTime);
                ClientUtils.progressReport(0, progressUploadsLow, "Uploading data...", "",statusUpdate);

                //upload all files for each barcode first, define the samples after all files have been uploaded
                Map<String,String> listOfReadSetMetadataPathsMap = new HashMap<String,String>(); // sampleName -> readset metadata file paths ( comma seperated in the case of more than one file for the same sample )
                // Starts at 1 so the first finished dataset already reports progress above the low
                // mark.
                int progCount = 1;
                // sizeRemaining is reset for every barcoded run, while processedSize keeps
                // accumulating across calls.
                sizeRemaining = totalSize ;
                long sampleStartTime=System.currentTimeMillis ();
                long sampleEndTime=System.currentTimeMillis ();
                long sampleProcessTime = 0;
                double sampleSizeProcessed = 0.0;

                for (Map<String,Object> dataset:datasetsList)
                {
                    // Uses the previous iteration's times, so the first value is the near-zero gap
                    // between two consecutive clock reads.
                    sampleProcessTime = sampleEndTime - sampleStartTime;
                    sampleStartTime=System.currentTimeMillis ();
                    String individualBarcodeId = "";
                    try {

                        String dataSetName = (String)dataset.get("dataset_name");
                        if (!validateDatasetName(dataSetName))
                            continue;

                        // The barcode id is the second field of the dataset name split on "/", so
                        // "run/BC01" gives "BC01".
                        String datasetNameFields[] = dataSetName.split("/");
                        individualBarcodeId = datasetNameFields[1].trim();

                        String sampleNameRefined = barcodeSampleRefinedMap.get(individualBarcodeId);

                        logger.info("sampleNameRefined : " + sampleNameRefined);

                        // Barcodes without a refined sample name are not planned and are skipped
                        // without any status change.
                        if (sampleNameRefined == null || sampleNameRefined.isEmpty()) {
                            logger.info("doUploadBamFiles : skip non planned barcodeId : " + individualBarcodeId);
                            continue;
                        }

                        SampleDetails sampleDetails = tsSampleInformation.getSampleDetails().get( buildSampleKey(sampleNameRefined,individualBarcodeId) );

                        //skip filtered datasets
                        if (dataset.containsKey("_iru_isFiltered"))
                        {
                            logger.warn("WARNING    BAM FILTERED : filtered out barcodeId : " + dataset.get("_iru_isFiltered") + " for Sample : " + sampleNameRefined) ;
                            sampleDetails.setStatus("Ignored");
                            tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.bamFilterd.warning"),sampleNameRefined, dataset.get("_iru_isFiltered")));
                            writeSampleStatusInfo(sampleDetails, tsSampleInformation, individualBarcodeId);
                            continue;//just don't process this sample
                        }

                        //check if the sample barcode is selected for the user to be uploaded
                        //if not skip the current sample
                        boolean skipBam = false;
                        // An unselected barcode is still written as Uploading first and then
                        // immediately rewritten as Ignored below.
                        if(!barcodeInSelectedBarcodesTable(individualBarcodeId))
                            skipBam = true;

                        //Updated the status of the sample
                        sampleDetails.setStatus("Uploading");
                        writeSampleStatusInfo(sampleDetails, tsSampleInformation, individualBarcodeId);

                        //give the user message if the bam is skipped , and then just continue to next iteration
                        if (skipBam)
                        {
                            logger.info("doUploadBamFiles : skipped barcodeId : " + individualBarcodeId + ". User has not selected this barcode for upload");
                            // Recording the sample key here keeps the defining loop from defining
                            // this barcode.
                            ignoredBamSamplesList.add(buildSampleKey(sampleNameRefined,individualBarcodeId));
                            sampleDetails.setStatus("Ignored");
                            writeSampleStatusInfo(sampleDetails, tsSampleInformation, individualBarcodeId);
                            continue;
                        }

                        // inValidatedSamplesMap is keyed by refined sample name, not by barcode,
                        // so a failure on one barcode of a sample also stops every later barcode
                        // of that sample.
                        if (inValidatedSamplesMap.containsKey(sampleNameRefined)) {
                            continue;
                        }

                        String localBamFileName = "";
                        File localBamFile = null;
                        boolean isRNASample = false;
                        Map<String,Object> uip = barcodeUserInputMap.get(individualBarcodeId);
                        if (uip != null)
                        {
                            if (uip.containsKey("NucleotideType"))
                            {
                                if (uip.get("NucleotideType")!=null)
                                {
                                    if (uip.get("NucleotideType").equals("RNA"))
                                        isRNASample = true;
                                }
                            }
                        }


                        if (!uploadOnly)
                        {
                            boolean isAnnotationWorkflow = false;
                            if ( uip.containsKey("ApplicationType") ) {
                                String applicationType = (String) uip.get("ApplicationType");
                                if (applicationType!=null){
                                    if (applicationType.equals("Annotation")){
                                        isAnnotationWorkflow = true;
                                    }
                                }
                            }

                            if (isAnnotationWorkflow)
                            {
                                if (!uploadBamFilesForAnnotationWorkflows)
                                {
                                    logger.info ("WARNING   :  skipping .bam upload for Samples intended for Annotation Workflows. sample:" + sampleNameRefined);
                                    tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.skip.bam..annotations.warning"),sampleNameRefined));
                                    // Annotation samples are skipped only when uploadOnly is false
                                    // and BAM upload for annotation workflows is off.
                                    ignoredBamSamplesList.add( buildSampleKey ( sampleNameRefined, individualBarcodeId ) );
                                    sampleDetails.setStatus("Ignored");
                                    writeSampleStatusInfo(sampleDetails, tsSampleInformation, individualBarcodeId);
                                    continue;
                                }
                            }
                        }

                        String sampleReference ="";
                        if (uip.containsKey("reference"))
                        {
                            sampleReference = (String) uip.get("reference");
                            if (sampleReference == null)
                            {
                                sampleReference = "";
                            }
                        }

                        // A sample with a reference uploads the mapped "<barcode>_rawlib.bam" from
                        // analysis_dir, for example "BC01_rawlib.bam"; without one it uploads the
                        // basecaller BAM named in the dataset.
                        if( !sampleReference.isEmpty() ){
                            logger.info("Uploading MAPPED BAM File for sample " + sampleNameRefined);
                            //uploading the mapped bam file which is RawLib.Bam
                            localBamFileName =  individualBarcodeId + "_rawlib.bam";
                            localBamFile = new File((String)runinfoJsonMap.get("analysis_dir"), localBamFileName);
                        }
                        else{
                            logger.info("Uploading UNMAPPED BAM File for sample " + sampleNameRefined);
                            logger.info("TS Sample Name : " + sampleDetails.getTsSampleName());

                            Map<String, Object> barcodedSamples = (Map<String, Object>)planBarcodedSamplesJsonMap.get(sampleDetails.getTsSampleName());
                            localBamFileName = (String) dataset.get("basecaller_bam");
                            logger.info ( "bam file name - "  + localBamFileName );
                            String limsDir = barcodedSamples == null ? null : (String) barcodedSamples.get("sampleResultsDir");
                            // With no sampleResultsDir the BAM is read from basecaller_dir and
                            // there is no CRAM fallback or conversion.
                            if (StringUtils.isEmpty(limsDir)) {
                                logger.info ( "basecaller_dir - "  + runinfoJsonMap.get("basecaller_dir") );
                                localBamFile = new File((String) runinfoJsonMap.get("basecaller_dir"), localBamFileName);
                            } else {
                                logger.info ( "LIMS DIR : "  + limsDir );
                                localBamFile = new File(limsDir, localBamFileName);
                                String versionsList = iruProperties.getProperty("cramToBamLegacyVersionsList");
                                if (!localBamFile.exists()) {
                                    //fall back to the .cram file
                                    localBamFileName = localBamFileName.substring(0,localBamFileName.lastIndexOf(".")) + ".cram";
                                    localBamFile = new File(limsDir, localBamFileName);
                                    logger.info ( "localBamFileName : "  + localBamFileName );
                                }
                                // The local file is swapped for the converted BAM only when the
                                // listed legacy versions contain the current API version; the
                                // destination name is then taken from the converted file.
                                if (localBamFileName.endsWith(".cram") && versionsList.contains(IRVersionFormattedForApi)) {
                                    String imageName = PluginUtils.getImageName((String) runinfoJsonMap.get("analysis_dir") + "/algorithmImageName");
                                    logger.info ( "imageName : "  + imageName );
                                    String filePath = PluginUtils.convertCRAMtoBam(localBamFile.getCanonicalPath(),imageName);
                                    localBamFile = new File(filePath);
                                }
                            }
                        }

                        logger.info("barcode = " + individualBarcodeId + " SampleNameRefined = " + sampleNameRefined);

                        // A missing file invalidates the sample and adds two warnings; reasons are
                        // chained, so an existing reason "x" becomes "x && bam file not found ".
                        if( !localBamFile.exists() ){

                            logger.info("WARNING  :  File not found :" + localBamFile.getAbsolutePath() );
                            tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.bamNotFound.warning"),localBamFile.getAbsolutePath()));
                            String reason = "bam file not found ";
                            if (inValidatedSamplesMap.containsKey(sampleNameRefined))
                            {
                                reason = inValidatedSamplesMap.get(sampleNameRefined)  + " && " + reason;
                            }
                            inValidatedSamplesMap.put(sampleNameRefined, reason);
                            sampleDetails.setStatus("Failed");
                            sampleDetails.setIsValid("Invalid");
                            writeSampleStatusInfo(sampleDetails, tsSampleInformation, individualBarcodeId);

                            logger.info ("WARNING  :  Skipping all further activity on sample " + sampleNameRefined );

                            tsSampleInformation.getWarningMessages().add( MessageFormat.format( Util.getMessageProperties().getProperty("iru.plugin.skip.sample.warning") , sampleNameRefined ) );

                            continue;
                        }

                        // Upload file bam/sff

                        if ( bam ) {

                            // Spaces become underscores and a non-empty block id is prefixed, so
                            // "a b.bam" with block id "X1" becomes "X1_a_b.bam".
                            String dstBamFileName = StringUtils.replace(localBamFile.getName(), " ", "_");
                            if (!blockId.equals("") && !blockId.isEmpty() ) {
                               dstBamFileName = blockId + "_" + dstBamFileName;
                            }
                            String dstBamFilePath = sampleUploadPath + File.separator + sampleNameRefined + File.separator + dstBamFileName;
                            // The .sff path is only put into the metadata when the API version is
                            // "12"; all other versions get the .bam path.
                            String dstSffFilePath = sampleUploadPath + File.separator + sampleNameRefined + File.separator + dstBamFileName.replace(".bam", ".sff");
                            String dstPdfReportFilepath = sampleUploadPath + File.separator + "report.pdf"; //this is common accross all samples

                            // The report path is left empty when the PDF report was not uploaded,
                            // so the metadata never points at a file that is absent.
                            if (!uploadedPdfReport) //global flag
                            {
                                dstPdfReportFilepath = ""; //no report path when the report was not uploaded
                            }

                            // The same map object is passed to writeReadSetMetadataProp below,
                            // through barcodeUserInputMap.get(individualBarcodeId), so this put
                            // must come before that call for the report path to reach the readset
                            // metadata.
                            uip.put("report.pdf.dst.path", dstPdfReportFilepath);

                            // Upload the readset metadata file for this bam to the IR via the webservice
                            String rName = "r." + dstBamFileName.replace(".bam", "");
                            String localRMetadataFileName = rName + ".metadata.properties";
                            String destinationRMetadataFilePath = sampleUploadPath + File.separator + sampleNameRefined + File.separator + localRMetadataFileName;
                            StringBuffer sb;

                            // "IR 4.2" becomes "4.2" for the metadata file.
                            String IRVersionForMetaData = IRVersionFormattedForDisplay.replace("IR ", "");
                            if (IRVersionFormattedForApi.equals("12")) {
                                sb = writeReadSetMetadataProp("bam", dstSffFilePath, instrument_serial_number, dstPdfReportFilepath, individualBarcodeId, barcodeSampleRefinedMap.get(individualBarcodeId), TSReportVersion, IRVersionForMetaData, barcodeUserInputMap.get(individualBarcodeId), tsSampleInformation);
                            } else {
                                sb = writeReadSetMetadataProp("bam", dstBamFilePath, instrument_serial_number, dstPdfReportFilepath, individualBarcodeId, barcodeSampleRefinedMap.get(individualBarcodeId), TSReportVersion, IRVersionForMetaData, barcodeUserInputMap.get(individualBarcodeId), tsSampleInformation);
                            }

                            try {
                                // The readset metadata goes up before the BAM; if it fails the
                                // sample is marked Failed and its BAM is never uploaded.
                                wsconn.uploadAFileFromBytes(sampleNameRefined, localRMetadataFileName, sb.toString().getBytes("UTF8"), responseStatus);

                            } catch (Exception e) {
                                String reason = "unable to upload readset metadata file" ;
                                if (inValidatedSamplesMap.containsKey(sampleNameRefined))
                                {
                                    reason = inValidatedSamplesMap.get(sampleNameRefined)  + " && " + reason;
                                }
                                
                                // set the sample status to failed
                                sampleDetails.setStatus("Failed");
                                sampleDetails.setIsValid("Invalid");
                                writeSampleStatusInfo(sampleDetails, tsSampleInformation, individualBarcodeId);
                                
                                inValidatedSamplesMap.put(sampleNameRefined, reason);
                                logger.info("   Unable to upload readset metadata file  " + localRMetadataFileName + "  ", e);
                                tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.upload.readset.warning"), localRMetadataFileName));
                                logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
                                tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.skip.sample.warning"), sampleNameRefined));

                                continue;
                            }

                            // bam file uploads



                            String bamUploadKey;

                            logger .info ( "3902 bamuploadkey  dstBamFileName  start" );
                            bamUploadKey = uploadAFile(sampleNameRefined, dstBamFileName, localBamFile.getAbsolutePath(), true);
                            logger.info("#### sampleNameRefined " +sampleNameRefined);
                            logger.info("#### dstBamFileName " +dstBamFileName );
                            logger.info("#### localBamFile.getAbsolutePath() " + localBamFile.getAbsolutePath());
                            logger.info("#### true true");
                            logger .info ( "3902 bamuploadkey  dstBamFileName  end " );

                            // wait for the file to upload
                            HashMap<String,HashMap<String,Object>> uploadResult = waitForAFileUploadToComplete(bamUploadKey);
                            // The file type is recorded before the result check so both the
                            // Uploaded and the NotUploaded entries carry it.
                            statusReporter.setDstFileStatus(dstBamFilePath , "fileType", "bam");
                            // The upload result entry for this key carries an Integer "error"
                            // equal to 1 on failure and the failure text under "status".
                            if( ((Integer)uploadResult.get(bamUploadKey).get("error")).intValue() == 1 ) {

                                String reason = (String) uploadResult.get(bamUploadKey).get("status");
                                if (inValidatedSamplesMap.containsKey(sampleNameRefined))
                                {
                                    reason = inValidatedSamplesMap.get(sampleNameRefined)  + " && " + reason;
                                }
                                tsSampleInformation.getErrorMessages().add(reason);
                                statusReporter.setDstFileStatus(dstBamFilePath , "uploadStatus", "NotUploaded");                                    
                                statusReporter.setDstFileStatus(dstBamFilePath , "reason", reason);                                    
                                sampleDetails.setStatus("Failed");
                                sampleDetails.setIsValid("Invalid");
                                writeSampleStatusInfo(sampleDetails, tsSampleInformation, individualBarcodeId);
                                inValidatedSamplesMap.put(sampleNameRefined, reason);

                                logger.info ( "   Unable to upload bam file  " + bamUploadKey );
                                logger.info ( "WARNING  :  Skipping all further activity on sample " + sampleNameRefined );
                                tsSampleInformation.getWarningMessages().add( MessageFormat.format( Util.getMessageProperties().getProperty("iru.plugin.skip.sample.warning") , sampleNameRefined ) );
                                continue;
                            }
                            statusReporter.setDstFileStatus(dstBamFilePath , "uploadStatus", "Uploaded");    
                            // Each successful BAM path is appended to the sample's readset paths,
                            // so two barcodes of one sample give "p1,p2".
                            String readsetPaths = statusReporter.getDstSampleStatus(sampleNameRefined,"readsetPaths");
                            if (readsetPaths == null || readsetPaths.isEmpty()) {
                                readsetPaths = dstBamFilePath;
                            } else {
                                readsetPaths += ("," + dstBamFilePath);                                    
                            }
                            statusReporter.setDstSampleStatus(sampleNameRefined,"readsetPaths",readsetPaths);
                            
                            try {
                                // The ".uploaded" marker is sent only after the BAM upload
                                // reported no error, so the order per readset is metadata, BAM,
                                // marker.
                                wsconn.uploadAFileFromBytes(sampleNameRefined, rName+".uploaded", smallFileContent, responseStatus);
                            } catch (Exception e) {
                                String reason = "unable to upload file "+rName + ".uploaded" ;
                                if (inValidatedSamplesMap.containsKey(sampleNameRefined))
                                {
                                    reason = inValidatedSamplesMap.get(sampleNameRefined)  + " && " + reason;
                                }
                                
                                // set the sample status to failed
                                sampleDetails.setStatus("Failed");
                                sampleDetails.setIsValid("Invalid");
                                writeSampleStatusInfo(sampleDetails, tsSampleInformation, individualBarcodeId);

                                inValidatedSamplesMap.put(sampleNameRefined, reason);
                                logger.info ( "   Unable to upload file " + rName + ".uploaded" + "  ", e ) ;
                                logger.info ( "WARNING  :  Skipping all further activity on sample " + sampleNameRefined );
                                tsSampleInformation.getWarningMessages().add( MessageFormat.format( Util.getMessageProperties().getProperty("iru.plugin.skip.sample.warning") , sampleNameRefined ) );
                                continue;
                            }
                            // Readset metadata paths are collected per sample as a comma-separated
                            // list, for example "m1,m2", for use by importSample in the defining
                            // loop.
                            String listOfReadSetMetadataPaths = listOfReadSetMetadataPathsMap.get(sampleNameRefined);
                            if ( listOfReadSetMetadataPaths == null  )
                            {
                                listOfReadSetMetadataPaths = "";
                            }

                            if(!listOfReadSetMetadataPaths.equals("")) {
                                listOfReadSetMetadataPaths += ",";
                            }
                            listOfReadSetMetadataPaths += destinationRMetadataFilePath;
                            listOfReadSetMetadataPathsMap.put(sampleNameRefined, listOfReadSetMetadataPaths);


                            // from API version 40 on, the sample is recorded as valid here
                            if (Integer.parseInt(IRVersionFormattedForApi) >= 40) {

                                //update the status of the samples
                                sampleDetails.setStatus("Completed");
                                sampleDetails.setIsValid("Valid");
                                writeSampleStatusInfo(sampleDetails, tsSampleInformation, individualBarcodeId);
                                statusReporter.addValidSampleToTheList(sampleNameRefined, destinationRMetadataFilePath);
                            }
                        }
                        // Only datasets that reach the end of this try block update the size and
                        // progress below; every continue above skips the whole progress block, so
                        // progCount counts only datasets that got this far.
                        sampleSizeProcessed =  IRUInfoUtil.getFileSizeFromByteValue ( sampleDetails.getSampleSize() );   
                    } catch (Exception re) {
                        String logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.barcode.error"),basecallerJsonFile.getAbsolutePath(),re);
                        logger.info(logPrintMessage);
                        tsSampleInformation.getWarningMessages().add(logPrintMessage);
                        // A dataset that fails here marks its sample invalid, and the loop moves
                        // on to the next dataset.
                        String failedSampleName = barcodeSampleRefinedMap.get(individualBarcodeId);
                        if (failedSampleName != null && !failedSampleName.isEmpty()) {
                            String reason = "unable to upload bam for barcode " + individualBarcodeId;
                            if (inValidatedSamplesMap.containsKey(failedSampleName)) reason = inValidatedSamplesMap.get(failedSampleName) + " && " + reason;
                            inValidatedSamplesMap.put(failedSampleName, reason);
                        }
                        continue;
                    }
                    // Maps datasets onto the 10 to 80 percent band with integer arithmetic, for
                    // example 4 datasets and progCount 2 give 10 + 70*2/4 = 45, and 3 datasets
                    // with progCount 1 give 10 + 70/3 = 33.
                    int prog = progressUploadsLow + ((progressUploadsHigh - progressUploadsLow)*progCount/datasetsList.size());
                    sampleEndTime  =  System.currentTimeMillis ();
                    sizeRemaining = sizeRemaining - (long) sampleSizeProcessed ;
                    processedSize = processedSize + (long) sampleSizeProcessed ;
                    long sizeTosend = totalSize - processedSize ;
                    logger .info ( "##### processedSize " + processedSize );
                    logger .info ( "##### sampleSizeProcessed " + sampleSizeProcessed );
                    logger .info ( "##### sizeTosend " + sizeTosend );
                    // Remaining time is estimated from the bytes still to send relative to
                    // totalSize and uploadstartTime.
                    uploadRemainingTime= UploadTimeTracker.getTimeRemainingBySize ( totalSize, sizeTosend , uploadstartTime );
                    statusUpdate = uploadRemainingTime;
                    logger .info ("uploadRemainingTime " +  uploadRemainingTime);  ;
                    ClientUtils.progressReport(0, prog, "Uploaded data, Upload in progress " + Integer.toString(progCount), "",statusUpdate);
                    progCount ++;
                }

                // wait for all the uploads to complete
                waitForAllFileUploadsToComplete();
                statusUpdate = uploadRemainingTime;
                logger .info ( "uploadRemainingTime " + uploadRemainingTime );
                ClientUtils.progressReport(0, progressUploadsHigh, "Uploaded data, defining samples...","",statusUpdate);
                //for each sample in samples that has atleast one bc_bam file
                //	- define a sample ( only when the API version is below 40 )
                //
                for (Map<String,Object> dataset : datasetsList )
                {
                    String datasetName = (String)dataset.get("dataset_name");
                    if (!validateDatasetName(datasetName))
                        continue;
                    String[] datasetNameFields = datasetName.split("/");
                    String individualBarcodeId = datasetNameFields[1].trim();
                    // Filtered datasets were marked Ignored in the upload loop without being added
                    // to ignoredBamSamplesList, so they are excluded here by the same marker key.
                    if (!dataset.containsKey("_iru_isFiltered")) {
                        String sampleNameRefined = barcodeSampleRefinedMap.get(individualBarcodeId);
                        if ((sampleNameRefined != null) && (!sampleNameRefined.isEmpty())) {
                            sampleNameRefined = StringUtils.replace(sampleNameRefined, " ", "_");
                            SampleDetails sampleDetails = tsSampleInformation.getSampleDetails().get(buildSampleKey(sampleNameRefined,individualBarcodeId));
                            if (inValidatedSamplesMap.containsKey(sampleNameRefined)) {
                                continue;
                            }
                            // Unselected and annotation-skipped barcodes were recorded by sample
                            // key in ignoredBamSamplesList, which keeps them from being defined.
                            if (ignoredBamSamplesList.contains(buildSampleKey(sampleNameRefined,individualBarcodeId)))
                                continue;
                            String SMetadataFileName = "s." + sampleNameRefined + ".metadata.properties";
                            String sMetadataDestinationPath = sampleUploadPath + File.separator  + sampleNameRefined;
                            String listOfReadSetMetadataPaths = listOfReadSetMetadataPathsMap.get(sampleNameRefined);
                            // Only samples with at least one readset metadata path are defined,
                            // and only below API version 40; a sample whose uploads all failed has
                            // no entry here.
                            if(listOfReadSetMetadataPaths != null && !listOfReadSetMetadataPaths.isEmpty() && Integer.parseInt(IRVersionFormattedForApi) < 40) { //  metadata file list can be empty if no file for the sample was uploaded successfully
                                try {
                                    statusReporter.setDstSampleStatus(sampleNameRefined , "fileType" , "bam");
                                    logger.info("defining bam sample " + sampleNameRefined );
                                    if (!wsconn.importSample(sampleNameRefined, sMetadataDestinationPath + File.separator + SMetadataFileName, listOfReadSetMetadataPaths, false))
                                        throw new Exception("importSample returned false for sample " + sampleNameRefined);
                                    statusReporter.setDstSampleStatus(sampleNameRefined , "definitionStatus", "Defined");
                                    sampleDetails.setStatus("Completed");
                                    sampleDetails.setIsValid("Valid");
                                    writeSampleStatusInfo(sampleDetails, tsSampleInformation, individualBarcodeId);
                                } catch ( Exception e) {
                                     String reason = "unable to define sample " + sampleNameRefined ;
                                    if (inValidatedSamplesMap.containsKey(sampleNameRefined))
                                    {
                                        reason = inValidatedSamplesMap.get(sampleNameRefined)  + " && " + reason;
                                    }
                                    statusReporter.setDstSampleStatus(sampleNameRefined , "definitionStatus", "NotDefined");
                                    statusReporter.setDstSampleStatus(sampleNameRefined , "reason", reason);
                                    inValidatedSamplesMap.put(sampleNameRefined, reason);
                                    sampleDetails.setStatus("Failed");
                                    sampleDetails.setIsValid("Invalid");
                                    writeSampleStatusInfo(sampleDetails, tsSampleInformation, individualBarcodeId);
                                    logger.info ( "   Unable to define sample " + sampleNameRefined + "  ", e ) ;
                                    logger.info ( "WARNING  :  Skipping all further activity on sample " + sampleNameRefined );
                                    tsSampleInformation.getWarningMessages().add( MessageFormat.format( Util.getMessageProperties().getProperty("iru.plugin.skip.sample.warning") , sampleNameRefined ) );
                                    continue;
                                }
                            }

                        }
                    }
                }
                statusUpdate = uploadRemainingTime;
                logger .info ( "uploadRemainingTime " + uploadRemainingTime );
                // Reports 85 percent once all definitions are done.
                ClientUtils.progressReport(0, progressUploadsHigh+5, "Data Definitions Complete...","",statusUpdate);
            }

                /*	Non Barcoded Plan */
            else {
                logger.info("Is not a barcoded analysis");

                // only when bam upload is selected
                if ( bam ) {

                    statusUpdate = uploadRemainingTime;
                    ClientUtils.progressReport(0, progressUploadsLow, "Uploading data...", "",statusUpdate);
                    String sampleNameRefined = null;
                    Map<String,Object> userInputJsonMap = null;
                    try
                    {
                        // the sample values come from the first plugin user input entry
                        userInputJsonMap = runinfoPluginuserInputInfoJsonMaps.get(0);
                        sampleNameRefined = (String) userInputJsonMap.get("sample");
                        if (sampleNameRefined == null || sampleNameRefined.isEmpty()) {
                            String logPrintMessage = Util.getMessageProperties().getProperty("iru.plugin.samplename.error");
                            logger.info("ERROR "+logPrintMessage);
                            tsSampleInformation.getWarningMessages().add(logPrintMessage);
                            // Returning 1 means the error has already been posted to the sample
                            // information; it is not thrown.
                            return 1; // an error has been posted . all samples in this case would have the same error
                        }
                    } catch (Exception x) {
                        String logPrintMessage = Util.getMessageProperties().getProperty("iru.plugin.samplename.error");
                        logger.info("ERROR "+logPrintMessage);
                        tsSampleInformation.getWarningMessages().add(logPrintMessage);
                        return 1; // an error has been posted . all samples in this case would have the same error
                    }

                    // Spaces in the sample name become underscores only up to API version 52, so
                    // "my sample" becomes "my_sample" there.
                    if (Integer.parseInt(IRVersionFormattedForApi) <= 52) {
                        sampleNameRefined = sampleNameRefined.replace(' ', '_');
                    }

                    String individualBarcodeId = (String) userInputJsonMap.get("barcodeId");
                    SampleDetails sampleDetails = tsSampleInformation.getSampleDetails().get(buildSampleKey(sampleNameRefined,individualBarcodeId));

                    // A sample already invalid is marked Failed and ends the run before any
                    // upload.
                    if (inValidatedSamplesMap.containsKey(sampleNameRefined)) {
                        sampleDetails.setStatus("Failed");
                        sampleDetails.setIsValid("Invalid");
                        writeSampleStatusInfo(sampleDetails, tsSampleInformation, individualBarcodeId);
                        return 1;
                    }
                    sampleDetails.setStatus("Uploading");
                    writeSampleStatusInfo(sampleDetails, tsSampleInformation, individualBarcodeId);

                    // only the first dataset element is used for a non barcoded run
                    Map<String,Object> dataSet0 = null;
                    try
                    {
                        // An empty datasets list throws here and is handled like an empty first
                        // dataset: the sample fails and 1 is returned.
                        dataSet0 = datasetsList.get(0);
                        if (dataSet0==null || dataSet0.isEmpty()) {
                            String logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.basecaller.bam.error"),sampleNameRefined);
                            logger.info("ERROR "+logPrintMessage);
                            tsSampleInformation.getErrorMessages().add(logPrintMessage);
                            sampleDetails.setStatus("Failed");
                            sampleDetails.setIsValid("Invalid");
                            writeSampleStatusInfo(sampleDetails, tsSampleInformation, individualBarcodeId);
                            return 1; // an error has been posted
                        }
                    } catch (Exception x)
                    {
                        String logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.basecaller.bam.error"),sampleNameRefined);
                        logger.info("ERROR "+logPrintMessage);
                        tsSampleInformation.getErrorMessages().add(logPrintMessage);
                        sampleDetails.setStatus("Failed");
                        sampleDetails.setIsValid("Invalid");
                        writeSampleStatusInfo(sampleDetails, tsSampleInformation, individualBarcodeId);
                        return 1; // an error has been posted
                    }

                    // A filtered dataset in a non-barcoded run ends the method with 0, since
                    // filtering is not an error.
                    if (dataSet0.containsKey("_iru_isFiltered"))
                    {
                        logger.info("");
                        logger.warn("WARNING    "+"BAM FILTERED : filtered out barcodeId : " + dataSet0.get("_iru_isFiltered") + " for Sample: " + sampleNameRefined) ;
                        logger.info("");
                        //stop handling this all further processing on this dataset
                        tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.bamFilterd.warning"),sampleNameRefined,dataSet0.get("_iru_isFiltered")));
                        return 0; //all good
                    }

                    String localBamFileName = "";
                    File localBamFile = null;
                    boolean isRNASample = false;
                    if (userInputJsonMap.containsKey("NucleotideType"))
                    {
                        if (userInputJsonMap.get("NucloetideType")!=null)
                        {
                            if (userInputJsonMap.get("NucloetideType").equals("RNA"))
                                isRNASample = true;
                        }
                    }

                    if (!uploadOnly)
                    {
                        boolean isAnnotationWorkflow = false;
                        if (userInputJsonMap.containsKey( "ApplicationType" ) ) {
                            String applicationType = (String) userInputJsonMap.get("ApplicationType");
                            if (applicationType!=null){
                                if (applicationType.equals("Annotation")){
                                    isAnnotationWorkflow = true;
                                }
                            }
                        }

                        if (isAnnotationWorkflow)
                        {
                            if (!uploadBamFilesForAnnotationWorkflows)
                            {
                                logger.info ("WARNING   :  skipping .bam upload for Samples intended for Annotation Workflows. sample:" + sampleNameRefined);
                                tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.skip.bam..annotations.warning"),sampleNameRefined));
                                sampleDetails.setStatus("Ignored");
                                writeSampleStatusInfo(sampleDetails, tsSampleInformation, individualBarcodeId);
                                ignoredBamSamplesList.add(sampleNameRefined);
                                // Returning 0 ends processing of the only sample without reporting
                                // an error.
                                return 0;//don't fail, but just don't do any further processing for sample
                            }
                        }
                    }

                    String sampleReference = "";
                    if (userInputJsonMap.containsKey("reference"))
                    {
                        sampleReference = (String) userInputJsonMap.get("reference");
                        if (sampleReference == null) {
                            sampleReference = "";
                        }
                    }
                    if ( !sampleReference.isEmpty() ){
                        logger.info("Uploading MAPPED BAM File for sample " + sampleNameRefined);
                        //uploading the mapped bam file which is RawLib.Bam
                        localBamFileName = "rawlib.bam";
                        localBamFile = new File((String)runinfoJsonMap.get("analysis_dir"), localBamFileName);
                    }
                    else{
                        logger.info("Uploading UNMAPPED BAM File for sample " + sampleNameRefined);
                        Map<String, Object> barcodedSamples = (Map<String, Object>)planBarcodedSamplesJsonMap.get(sampleDetails.getTsSampleName());
                        localBamFileName = (String) dataSet0.get("basecaller_bam");
                        String limsDir = (barcodedSamples == null || StringUtils.isEmpty((String) barcodedSamples.get("sampleResultsDir"))) ? (String) runinfoJsonMap.get("basecaller_dir") : (String) barcodedSamples.get("sampleResultsDir");
                        logger.info ( "LIMS DIR : "  + limsDir );
                        localBamFile = new File(limsDir, localBamFileName);
                        String versionsList = iruProperties.getProperty("cramToBamLegacyVersionsList");
                        if (!localBamFile.exists()) {
                            //fall back to the .cram file
                            localBamFileName = localBamFileName.substring(0,localBamFileName.lastIndexOf(".")) + ".cram";
                            localBamFile = new File(limsDir, localBamFileName);
                            logger.info ( "localBamFileName : "  + localBamFileName );
                        }
                        if (localBamFileName.endsWith(".cram") && versionsList.contains(IRVersionFormattedForApi)) {
                            String imageName = PluginUtils.getImageName((String) runinfoJsonMap.get("analysis_dir") + "/algorithmImageName");
                            logger.info ( "imageName : "  + imageName );
                            String filePath = PluginUtils.convertCRAMtoBam(localBamFile.getCanonicalPath(),imageName);
                            localBamFile = new File(filePath);
                        }
                    }

                    // Upload file bam/sff
                    String dstBamFileName = StringUtils.replace (localBamFile.getName(), " ", "_");
                    if (!blockId.equals("")  && !blockId.isEmpty()) {
                        dstBamFileName = blockId  + "_" + dstBamFileName;
                    }
                    String dstBamFilePath = sampleUploadPath + File.separator + sampleNameRefined + File.separator + dstBamFileName;
                    String dstSffFilePath = sampleUploadPath + File.separator + sampleNameRefined + File.separator + dstBamFileName.replace(".bam", ".sff");
                    String dstPdfReportFilepath = sampleUploadPath + File.separator + "report.pdf"; //my destination file

                    if (!uploadedPdfReport) //global flag
                    {
                        dstPdfReportFilepath = ""; //no report path when the report was not uploaded
                    }

                    userInputJsonMap.put("report.pdf.dst.path", dstPdfReportFilepath);

                    // Upload the readset metadata file for this bam to the IR via the webservice
                    String rName = "r." + dstBamFileName.replace(".bam", "");
                    String localRMetadataFileName = rName + ".metadata.properties";
                    String destinationRMetadataFilePath = sampleUploadPath + File.separator + sampleNameRefined + File.separator + localRMetadataFileName;
                    // A non-barcoded run passes an empty barcode to the readset metadata.
                    String sampleBarcode = "";
                    StringBuffer sb;
                    String IRVersionForMetaData = IRVersionFormattedForDisplay.replace("IR ", "");
                    if (IRVersionFormattedForApi.equals("12")) {
                        sb = writeReadSetMetadataProp("bam", dstSffFilePath, instrument_serial_number, dstPdfReportFilepath, sampleBarcode, sampleNameRefined, TSReportVersion, IRVersionForMetaData, userInputJsonMap, tsSampleInformation);
                    } else {
                        sb = writeReadSetMetadataProp("bam", dstBamFilePath, instrument_serial_number, dstPdfReportFilepath, sampleBarcode, sampleNameRefined, TSReportVersion, IRVersionForMetaData, userInputJsonMap, tsSampleInformation);
                    }

                    try
                    {
                        wsconn.uploadAFileFromBytes(sampleNameRefined, localRMetadataFileName, sb.toString().getBytes("UTF8"), responseStatus);

                    } catch (Exception e) {
                        // didn't work
                        String reason = "unable to upload readset metadata file";
                        if (inValidatedSamplesMap.containsKey(sampleNameRefined))
                        {
                            reason = inValidatedSamplesMap.get(sampleNameRefined)  + " && " + reason;
                        }
                        inValidatedSamplesMap.put(sampleNameRefined, reason);
                        logger.info("   Unable to upload readset metadata file  " + localRMetadataFileName + "  ", e);
                        logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
                        tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.skip.sample.warning"), sampleNameRefined));

                        // set the status of the sample
                        sampleDetails.setStatus("Failed");
                        sampleDetails.setIsValid("Invalid");
                        writeSampleStatusInfo(sampleDetails, tsSampleInformation, individualBarcodeId);

                        return 1;
                    }

                    logger.info ( "##### Bam uploadAFile ##### start ");
                    logger.info ( "##### Bam uploadAFile sampleNameRefined ##### " + sampleNameRefined );
                    logger.info ( "##### Bam uploadAFile dstBamFileName ##### " + dstBamFileName );
                    logger.info ( "##### Bam uploadAFile localBamFile.getAbsolutePath() ##### " + localBamFile.getAbsolutePath() );
                    String bamUploadKey = uploadAFile(sampleNameRefined, dstBamFileName, localBamFile.getAbsolutePath(), true);
                    logger .info ( "##### Bam uploadAFile ##### end "  ) ;
                    // wait for the file to upload
                    HashMap<String,HashMap<String,Object>> uploadResult = waitForAFileUploadToComplete(bamUploadKey);
                    statusReporter.setDstFileStatus(dstBamFilePath , "fileType", "bam");
                    
                    if( ((Integer)uploadResult.get(bamUploadKey).get("error")).intValue() == 1 ) {
                        String reason = (String) uploadResult.get(bamUploadKey).get("status");
                        if (inValidatedSamplesMap.containsKey(sampleNameRefined))
                        {
                            reason = inValidatedSamplesMap.get(sampleNameRefined)  + " && " + reason;
                        }                                
                        tsSampleInformation.getErrorMessages().add(reason);
                        inValidatedSamplesMap.put(sampleNameRefined, reason);
                        statusReporter.setDstFileStatus(dstBamFilePath , "uploadStatus", "NotUploaded"); 
                        statusReporter.setDstFileStatus(dstBamFilePath , "reason", reason);
                        // set the status of the sample
                        sampleDetails.setStatus("Failed");
                        sampleDetails.setIsValid("Invalid");
                        writeSampleStatusInfo(sampleDetails, tsSampleInformation, individualBarcodeId);

                        logger.info ( "   Unable to upload bam file  " + bamUploadKey );
                        logger.info ( "WARNING  :  Skipping all further activity on sample " + sampleNameRefined );
                        tsSampleInformation.getWarningMessages().add( MessageFormat.format( Util.getMessageProperties().getProperty("iru.plugin.skip.sample.warning") , sampleNameRefined ) );
                        return 1;
                    }
                    statusReporter.setDstFileStatus(dstBamFilePath , "uploadStatus", "Uploaded");                                      
                    String readsetPaths = statusReporter.getDstSampleStatus(sampleNameRefined,"readsetPaths");
                    if (readsetPaths == null || readsetPaths.isEmpty()) {
                        readsetPaths = dstBamFilePath;
                    } else {
                        readsetPaths += ("," + dstBamFilePath);                                    
                    }
                    statusReporter.setDstSampleStatus(sampleNameRefined,"readsetPaths",readsetPaths);
                    try {
                        wsconn.uploadAFileFromBytes(sampleNameRefined, rName + ".uploaded", smallFileContent, responseStatus);
                    } catch (Exception e) {
                        String reason = "unable to upload file "+rName + ".uploaded" ;
                        if (inValidatedSamplesMap.containsKey(sampleNameRefined))
                        {
                            reason = inValidatedSamplesMap.get(sampleNameRefined)  + " && " + reason;
                        }
                        inValidatedSamplesMap.put(sampleNameRefined, reason);
                        sampleDetails.setStatus("Failed");
                        sampleDetails.setIsValid("Invalid");
                        writeSampleStatusInfo(sampleDetails, tsSampleInformation, individualBarcodeId);
                        logger.info ( "   Unable to upload " + rName + ".uploaded  ", e ) ;
                        logger.info ( "WARNING  :  Skipping all further activity on sample " + sampleNameRefined );
                        tsSampleInformation.getWarningMessages().add( MessageFormat.format( Util.getMessageProperties().getProperty("iru.plugin.skip.sample.warning") , sampleNameRefined ) );
                        return 1;
                    }

                    logger.info("Uploaded .bam and .metadata.properties");

                    // A non-barcoded run has exactly one readset, so the list holds a single path.
                    String listOfReadSetMetadataPaths = destinationRMetadataFilePath;
                    String SMetadataFileName = "s." + sampleNameRefined + ".metadata.properties";
                    String sMetadataDestinationPath = sampleUploadPath + File.separator + sampleNameRefined;

                    if(Integer.parseInt(IRVersionFormattedForApi) < 40){ // below API version 40 the sample is defined here

                        statusUpdate = uploadRemainingTime;
                        logger .info ( "uploadRemainingTime " + uploadRemainingTime );
                        ClientUtils.progressReport(0, progressUploadsHigh, "Data Uploads Finished, importing data...","",statusUpdate);
                        logger.info("Calling IR WS Notifications For Bam sample definition");
                        boolean importSuccess = false;
                        try {
                            statusReporter.setDstSampleStatus(sampleNameRefined , "fileType", "bam");
                            importSuccess = wsconn.importSample(sampleNameRefined, sMetadataDestinationPath + File.separator + SMetadataFileName, listOfReadSetMetadataPaths, false);
                            // If importSample returns false rather than throwing, this Defined
                            // entry is overwritten with NotDefined below.
                            statusReporter.setDstSampleStatus(sampleNameRefined , "definitionStatus", "Defined");
                        } catch (Exception e) {
                            //treat the sample as not defined
                            importSuccess = false;
                            logger.info ( "   unable to define sample " + sampleNameRefined + "  ",e );
                            tsSampleInformation.getWarningMessages().add("unable to define sample "+sampleNameRefined);
                        }
                        if (!importSuccess) {

                            String reason = "unable to define sample "+sampleNameRefined;
                            if (inValidatedSamplesMap.containsKey(sampleNameRefined))
                            {
                                reason = inValidatedSamplesMap.get(sampleNameRefined)  + " && " + reason;
                            }
                            statusReporter.setDstSampleStatus(sampleNameRefined , "definitionStatus", "NotDefined");
                            statusReporter.setDstSampleStatus(sampleNameRefined , "reason", reason);
                            inValidatedSamplesMap.put(sampleNameRefined, reason);

                            logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
                            tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.skip.sample.warning"), sampleNameRefined));
                            // set the sample status to 'Failed'
                            sampleDetails.setStatus("Failed");
                            sampleDetails.setIsValid("Invalid");
                            writeSampleStatusInfo(sampleDetails, tsSampleInformation, individualBarcodeId);

                            return 1;
                        }
                    } else {
                        logger.info(">>> adding valid samples to the list: "+ sampleNameRefined + ", destinationRMetadataFilePath: " + destinationRMetadataFilePath);
                        // From API version 40 the sample is only registered as valid; no
                        // definition call is made.
                        statusReporter.addValidSampleToTheList(sampleNameRefined, destinationRMetadataFilePath);

                    }
                    // set the status of the sample to completed
                    sampleDetails.setStatus("Completed");
                    sampleDetails.setIsValid("Valid");
                    writeSampleStatusInfo(sampleDetails, tsSampleInformation, individualBarcodeId);
                }
            }

        } catch ( Exception e ) {
            // Every exception escaping the upload steps resets progress to 0 with an ERROR message
            // and is rethrown wrapped, while handled sample failures return 1 instead.
            ClientUtils.progressReport(0, 0, "ERROR", "",0);
            throw new RuntimeException ( "ERRORS found while Uploading BAM Files / defining samples", e );
        }

        if (Integer.parseInt(IRVersionFormattedForApi) < 40) { //only for API versions below 40
            logger.info ( "completed defining bam samples" );
        }

        // 0 is also returned for a non-barcoded run with BAM upload off, where nothing is
        // uploaded.
        return 0;
    }

	/**
	 * A run counts as barcoded unless barcodeId is missing, empty or "none".
	 */
	private static boolean isBarcodeRun() {
		String barcodePrefix = (String)runinfoJsonMap.get("barcodeId");
		
		if(barcodePrefix == null || barcodePrefix.equals("none") || barcodePrefix.equals("")) {
			return false;
		}
		
		return true;
	}
	
	private static void uploadReportPdf(TsSampleInformation tsSampleInformation) throws IOException{
		if (!uploadReportPdf) {
			logger.info("WARNING : report.pdf upload is skipped by the user");
			// if this is set to not upload the pdf, return without doing anything
			return;
		}

		File pdfReportFile = null;

		// Look for the PDF report
		pdfReportFile = new File((String)runinfoJsonMap.get("analysis_dir"), "report.pdf");
		if(pdfReportFile.exists()) {
			logger.info(" pdf report start 1 ");
			uploadAFile("", pdfReportFile.getName(), pdfReportFile.getAbsolutePath(), false);
			logger.info(" pdf report end 1 ");
			uploadedPdfReport = true;
			logger.info("Uploaded " + pdfReportFile.getAbsolutePath());
		} else {
			pdfReportFile = new File((String)runinfoJsonMap.get("results_dir"), "report.pdf");
			if(pdfReportFile.exists()) {
				logger.info(" pdf report 2 ");
				uploadAFile("", pdfReportFile.getName(), pdfReportFile.getAbsolutePath(), false);
				uploadedPdfReport = true;
				logger.info(" pdf report end 2 ");
				logger.info("Uploaded " + pdfReportFile.getAbsolutePath());
			} else {
				// If neither exists, the warning names the results_dir path.
				logger.info("WARNING  Unable to find a " + pdfReportFile.getAbsolutePath() + " !!!    File report.pdf is not uploaded");					
				tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.report.warning"), pdfReportFile.getAbsolutePath()));
			}
		}
	}
	
	private static void uploadQCFiles(TsSampleInformation tsSampleInformation) throws IOException{
		List<String> filesToUpload = new ArrayList<String>();
		filesToUpload.addAll(Arrays.asList("analysis.bfmask.stats", "explog_final.txt", "raw_peak_signal", "InitLog.txt", "basecaller_results/Basecaller.json", "basecaller_results/datasets_basecaller.json"));
		File analysisFolder = new File((String)runinfoJsonMap.get("analysis_dir"));
		// Every top-level file in analysis_dir whose name ends with ionstats_alignment.json is
		// added to the fixed list.
		for(String fileName : analysisFolder.list()) {
			if(fileName.endsWith("ionstats_alignment.json")) {
				filesToUpload.add(fileName);
			}
		}
		
		for(String fileName : filesToUpload) {
			File file = new File((String)runinfoJsonMap.get("analysis_dir"), fileName);
			// Missing or unreadable QC files are only logged. Unlike the other uploads, they add
			// no warning message.
			if(file.canRead()) {
				uploadAFile("qcfile", file.getName(), file.getAbsolutePath(), false);
				logger.info("Uploaded " + file.getAbsolutePath());
			} else {
				logger.info("WARNING Unable to find file " + file.getAbsolutePath() + " !!! File is not uploaded");		
			}
		}
		waitForAllFileUploadsToComplete();
	}
	
	private static void uploadTFStats(TsSampleInformation tsSampleInformation) throws IOException{
		File TFStatsJsonFile = new File((String)runinfoJsonMap.get("analysis_dir") + "/basecaller_results", "TFStats.json");
		if(TFStatsJsonFile.exists()) {
			logger.info(" TFStatsJsonFile start ");
			uploadAFile("qcfile", TFStatsJsonFile.getName(), TFStatsJsonFile.getAbsolutePath(), false);
			logger.info("TFStatsJsonFile end ");
			logger.info("Uploaded " + TFStatsJsonFile.getAbsolutePath());
		} else {
			logger.info("WARNING  :  Unable to find a " + TFStatsJsonFile.getAbsolutePath() + " !!!    File " + TFStatsJsonFile.getName() + " is not uploaded");		
			tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.file.NotFound.warning"), TFStatsJsonFile.getAbsolutePath(), TFStatsJsonFile.getName()));
		}
		
		File IonStatsJsonFile = new File((String)runinfoJsonMap.get("analysis_dir") + "/basecaller_results", "ionstats_tf.json");
		if(IonStatsJsonFile.exists()) {
			logger.info(" IonStatsJsonFile start ");
			uploadAFile("qcfile", IonStatsJsonFile.getName(), IonStatsJsonFile.getAbsolutePath(), false);
			logger.info(" IonStatsJsonFile end ");
			logger.info("Uploaded " + IonStatsJsonFile.getAbsolutePath());
		} else {
			logger.info("WARNING  :  Unable to find a " + IonStatsJsonFile.getAbsolutePath() + " !!!    File " + IonStatsJsonFile.getName() + " is not uploaded");	
			tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.file.NotFound.warning"), IonStatsJsonFile.getAbsolutePath(), IonStatsJsonFile.getName()));
		}
	}
	
	/*
			Uploads the bed file named in plan["bedfile"] and sets
			dstBedFilePath = sampleUploadPath + File.separator + srcBedFile.getName()
	*/
	private static void uploadBedFile(TsSampleInformation tsSampleInformation) throws IOException{
		//bed file
		File srcBedFile = null;
		String srcBedFileName = (String) planJsonMap.get("bedfile");

		//if user has specified, then get it
		if(!((srcBedFileName == null) || srcBedFileName.isEmpty()) ) {
			srcBedFile = new File(srcBedFileName);
			if(srcBedFile.exists()) {
				uploadAFile("", srcBedFile.getName(), srcBedFile.getAbsolutePath(), false);
				// dstBedFilePath changes only when the bed file exists. Otherwise it keeps its
				// earlier value, which starts as null.
				dstBedFilePath = sampleUploadPath + File.separator + srcBedFile.getName();
				logger.info("Uploaded bed file " + srcBedFile.getAbsolutePath());
			} else {
				logger.info("WARNING  Unable to find a " + srcBedFile.getAbsolutePath() + " !!!    bed file is not uploaded");	
				tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.upload.bedFile.warning"), srcBedFile.getAbsolutePath()));
			}
		}
	}

	/*
	Upload Coverage Analysis Stats
	    We upload "results.json" and all generated pdf from "coverageAnalysis/<barcode>/" for each barcode.
	 */
	private static void uploadCoverageAnalysisPluginStats(String coverageAnalysisFolderName,  TsSampleInformation tsSampleInformation) throws IOException{
		String analysisPluginOutDir  = runinfoJsonMap.get("analysis_dir") + File.separator + pluginOutputFolder;
		String localCoverageAnalysisFilePath = "";
		
		// The local folder name depends on pluginOutputFolder, which is "plugins" on
		// Valkyrie-based systems. The upload path below always uses "plugin_out".
		localCoverageAnalysisFilePath = PluginUtils.getIncrementalPluginResultsDir(dependsJsonMap, analysisPluginOutDir, coverageAnalysisFolderName);
		logger.info(">>> Selected localCoverageAnalysisFilePath: "+ localCoverageAnalysisFilePath);
		
		// When no results directory is found, nothing is uploaded and no warning is added.
		if(localCoverageAnalysisFilePath == null || localCoverageAnalysisFilePath.isEmpty()) {
			return;
		}
		
		File resultsJson = new File(localCoverageAnalysisFilePath, "results.json");
		
		if(resultsJson.exists()) {
			uploadAFile("plugin_out" + File.separator + coverageAnalysisFolderName, resultsJson.getName(), resultsJson.getAbsolutePath(), false);
			logger.info("Uploaded file: " + resultsJson.getAbsolutePath());
		} else {
			logger.info("WARNING  :  Unable to find a " + resultsJson.getAbsolutePath() + " !!!    File " + resultsJson.getName() + " is not uploaded");
			tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.file.NotFound.warning"), resultsJson.getAbsolutePath(), resultsJson.getName()));
		}
		
		// Barcodes are gathered from every planned sample. The set drops duplicates, and samples
		// with null or empty info are skipped.
		Set<String> barcodes = new HashSet<String>();
		Set<String> planBarcodedSamplesJsonMapKeys = planBarcodedSamplesJsonMap.keySet();
		if(planBarcodedSamplesJsonMapKeys!=null) {
			for(String sName : planBarcodedSamplesJsonMapKeys) {
				Map<String, Object> sampleInfo = (Map<String, Object>) planBarcodedSamplesJsonMap.get(sName);
				if(sampleInfo != null && !sampleInfo.isEmpty()) {
					List<String> bcodes = (List<String>) sampleInfo.get("barcodes");
					barcodes.addAll(bcodes);
				}
			}
		}
		
		logger.info("Uploading pdf files for barcodes: "+String.join(",", barcodes));
		
		for(String barcode : barcodes) {
			File barcodeFileFolder = new File(localCoverageAnalysisFilePath, barcode);
			
			if(barcodeFileFolder.exists()){
				String barcodeFileFolderPath = barcodeFileFolder.getAbsolutePath();
				logger.info("### The barcodeFileFolderPath is : " + barcodeFileFolderPath);
				List<Path> files = new ArrayList<Path>();
				
				// Only .pdf files directly inside the barcode folder are collected. Subfolders are
				// not searched.
				Files.newDirectoryStream(Paths.get(barcodeFileFolderPath), path -> path.getFileName().toString().endsWith(".pdf"))
		        	.forEach(path -> files.add(path));
				
				for(Path p : files) {
					// The remote folder path ends with a separator, unlike the other upload paths.
					uploadAFile("plugin_out" + File.separator + coverageAnalysisFolderName+File.separator+barcode+File.separator, p.getFileName().toString(), p.toAbsolutePath().toString(), true);
					logger.info("Uploaded pdf file: "+ p.toAbsolutePath().toString());
				}
			} else {
				logger.info("### the barCodeFileDirectory is not exist : " +barcodeFileFolder.getAbsolutePath());
			}
		}
		waitForAllFileUploadsToComplete();
		logger.info("Done uploading pdf files for barcodes: "+String.join(",", barcodes));
	}

	/*
	 On PreEvent, upload the bed file and, for each sample, 
	 	a. upload the sample metadata file, 
	 	b. define sample and 
	 	c. call workflow if no costs are associated and user has access to the workflow
	 */
	private static void onPreEvent(TsSampleInformation tsSampleInformation, ResponseStatus responseStatus, WSStubConnections wsconn) throws Exception{

		// statusUpdate takes the remaining-time value so the first progress report carries it.
		statusUpdate = uploadRemainingTime;
		logger.info("uploadRemainingTime "+uploadRemainingTime);
		ClientUtils.progressReport(0, 8, "Starting Uploads ...", "", statusUpdate);
		
		responseStatus.resetResponseStatus();	
		ClientUtils.emailOnUploadStart(sampleUploadPath, instrumentName, runName, responseStatus);
		// A blank reply or the reply "sent" counts as success. Any other text from the
		// start-of-upload email is passed on as a warning.
		if((!responseStatus.getResponseMessage().trim().isEmpty())&&( !responseStatus.getResponseMessage().equals("sent"))) {
			tsSampleInformation.getWarningMessages().add(responseStatus.getResponseMessage());
		}
		uploadBedFile(tsSampleInformation);
			
		// With uploadBam off, only the bed file is uploaded in this event. No samples are defined
		// or launched.
		if(uploadBam) {
			logger.info("Uploading Sample metadata Files");
			Set<String> sampleNameSet = new HashSet<String>();
			Set<String> setIdSet = new HashSet<String>();
			String workFlowName = null;
			Map<String,String> workFlowNameMap = new HashMap<>();
			Map<String, String> defaultWorkflowMap = new HashMap<>();
			for(Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {
				String setid = (String) userInputJsonMap.get("setid");
				workFlowName = (String) userInputJsonMap.get("Workflow");
				String defaultWorkflow = (String) userInputJsonMap.get("tag_isFactoryProvidedWorkflow");
				// The workflow lists of every entry sharing a setid are merged before any sample
				// is processed. For example, setid S1 with "A" and then "B" gives "A,B". The
				// defaultWorkflow flags are joined in the same step so the two comma lists stay
				// aligned by position. The join is skipped only when the new name already contains
				// the stored string.
				if(workFlowNameMap.containsKey(setid)) {
					String wf = workFlowNameMap.get(setid);
					String dwf = defaultWorkflowMap.get(setid);
					if(!workFlowName.contains(wf)) {
						workFlowName = wf+","+workFlowName;
						defaultWorkflow = dwf + "," + defaultWorkflow;
					}
				}
				workFlowNameMap.put(setid, workFlowName);
				defaultWorkflowMap.put(setid, defaultWorkflow);
			}
			
			for(Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {
								
				String sampleName = (String) userInputJsonMap.get("sample");
				
				// Only the first entry for each sample name is processed. Later entries are still
				// counted, because the workflow maps above were built from every entry.
				if(sampleNameSet.contains(sampleName))
					continue;
				
				sampleNameSet.add(sampleName);
				
				processPreEventSingleSample(userInputJsonMap, setIdSet, responseStatus, tsSampleInformation, workFlowNameMap, defaultWorkflowMap);
			}  // end of each sample processing
	
		}

		// Uploads queued for any sample have all finished before "Completed" is reported.
		waitForAllFileUploadsToComplete();
		ClientUtils.progressReport(0, 100, "Completed", "", 0);
	}

	private static void processPreEventSingleSample(Map<String, Object> userInputJsonMap, Set<String> setIdSet, ResponseStatus responseStatus, TsSampleInformation tsSampleInformation, Map<String,String> workFlowNameMap, Map<String, String> defaultWorkflowMap) throws Exception {   

		String sampleMetaDataFile = uploadSampleMetaDataFile("bam", userInputJsonMap, responseStatus, tsSampleInformation, workFlowNameMap, defaultWorkflowMap);
		
		WSStubConnections wsconn = WSStubConnections.getInstance();
		
		//Call client and remove the sample if there is any error
		boolean importSuccess;
		// Pending uploads, including the metadata file just queued, finish before the sample is
		// imported with that file.
		waitForAllFileUploadsToComplete();
		
		// Only API versions below 40 take this path. With the value "42" it is skipped, and a
		// non-numeric value makes parseInt throw NumberFormatException.
		if( Integer.parseInt(IRVersionFormattedForApi) < 40) {
			String sampleName = (String)userInputJsonMap.get("sample");
			wsconn.updateSampleStatus("BULK_UPLOADING", sampleName);
			importSuccess=false;
			
			try {
				importSuccess = wsconn.importSample((String)userInputJsonMap.get("sample"), sampleMetaDataFile,"", false);
			} catch(Exception e) {
				importSuccess=false;
				logger.info("ERROR  :  Unable to define sample  " + sampleName, e);			
				tsSampleInformation.getWarningMessages().add("Unable to define sample" + sampleName);
			}
			if(!importSuccess) {
				String reason = "unable to define sample "+sampleName; 
				// Reasons for the same sample build up, joined by " && ". For example, an earlier
				// reason "X" becomes "X && unable to define sample S".
				if(inValidatedSamplesMap.containsKey(sampleName)) {
					reason = inValidatedSamplesMap.get(sampleName)+" && "+reason;			
				}
				inValidatedSamplesMap.put(sampleName,reason);
				logger.info("WARNING  :  Skipping all further activity on sample " + sampleName );
				tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.skip.sample.warning"),sampleName));			
			}
		}
		
		// uploadOnly runs define samples but never launch workflows or analyses.
		if(!uploadOnly && Integer.parseInt(IRVersionFormattedForApi) < 40) {
			String setId = (String)userInputJsonMap.get("setid");
			String sampleName = (String)userInputJsonMap.get("sample");
			
			// Samples that failed import, or were invalidated earlier, never get a workflow or
			// analysis started.
			if(!inValidatedSamplesMap.containsKey(sampleName) )  {
				//No cost is associated and user has access to the workflow, then launch the workflow
				String[] workFlowNames = workFlowNameMap.get(setId).split(",");
				if ( workFlowNames == null || workFlowNames.length == 0) {
					return;  //no more processing is needed
				}
				// The loop stops at the first workflow that is inaccessible, costed or of unknown
				// cost, and the remaining workflows are not checked. The set-level start below
				// runs whether or not the loop stopped early.
				for(String workflow : workFlowNames ) {

					if (! userEligibleToLaunchWorkflow(workflow, responseStatus)) {
						invalidateWorkflow(workflow,"No such workflow accessible for this user");
						logger.info("onPreEvent():   WARNING  :  Workflow \"" +workflow +"\" is not accessible for this user at this time. workflow is not launched on " +" setid \"" + setId + "\" for sample \"" + sampleName + "\"");
						tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.workflow.access.pre.warning"), workflow, setId,sampleName));
						break;
					}
					
					if (e1_workflowCostCheck) {
						double costOfAnalysis = wsconn.getWorkflowCost(workflow,IRVersionFormattedForApi);

						// A negative cost means the cost could not be determined. A positive cost
						// means a charge applies. Only a cost of exactly zero lets the workflow
						// pass.
						if( costOfAnalysis < 0 ) {
							invalidateWorkflow(workflow,"Unable to determine workflow cost");
							String logPrintMessage = "Analysis not started for sample " + sampleName + " on workflow " +workflow +" due to " +
							"error in determining the cost of the workflow.    setId: " + setId;
							logger.info(logPrintMessage);
							tsSampleInformation.getWarningMessages().add(logPrintMessage);
							break;
						}
						else if(costOfAnalysis > 0) {
							invalidateWorkflow(workflow,"Associated costs exists");
							String logPrintMessage =  "Analysis not started for sample " + sampleName + " on workflow " +workflow +" due to "+ 
							"a cost associated with the workflow.    setId: " + setId;
							logger.info(logPrintMessage);
							tsSampleInformation.getWarningMessages().add(logPrintMessage);

							break;
						}
					}

				}
				// setIdSet is shared across all samples, so each set is started at most once. A
				// setid is recorded only after startAnalysis is called, so a later sample of the
				// same set asks canStartAnalysis again.
				if(!setIdSet.contains(setId)) {
					String canStartAnalysis = wsconn.canStartAnalysis(setId);

					//start analysis for each set only once
					if(canStartAnalysis.equalsIgnoreCase("true")) {
						logger.info("onPreEvent(): starting analysis on set id : "+setId);
						wsconn.startAnalysis(setId,sampleName);

						setIdSet.add(setId);
					} else {
						logger.info("onPreEvent(): could not start analysis yet, on set id : "+setId);
					}
				}
			}
		}  
	} //processPreEventSingleSample
	
	private static void onBlockEvent(TsSampleInformation tsSampleInformation, ResponseStatus responseStatus) throws Exception {
		int error = 0;
		
		// The BAM sizes are read before the time estimate, which presumably uses them.
		getBAMFileSize(tsSampleInformation);
		intialTimeCalculation(responseStatus);
		
		// An upload error only suppresses the final "Completed" report. It is not thrown.
		if(doUploadBamFiles(tsSampleInformation) != 0)
			error = 1;
		
		if(error == 0)
			ClientUtils.progressReport(0, 100, "Completed", "", 0);
	}

	/**
	 * Runs the whole upload for one plugin execution. VCF files go first, then BAM metadata, BAM
	 * data, sample definition, local cleanup, done markers and analysis start. Each later BAM step
	 * uses the invalidated-sample state left by the earlier ones.
	 */
	private static void onDefaultEvent(
			final TsSampleInformation tsSampleInformation,
			ResponseStatus responseStatus) throws Exception {

		final WSStubConnections wsconn = WSStubConnections.getInstance();
		// Reset first so the message check after the email reflects only the email call.
		responseStatus.resetResponseStatus();

		
		ClientUtils.emailOnUploadStart(sampleUploadPath, instrumentName, runName, responseStatus);
		// Any message other than empty or "sent" is kept as a warning and does not stop the
		// upload.
		if(!responseStatus.getResponseMessage().trim().isEmpty()
				&& !responseStatus.getResponseMessage().equals("sent")){
			tsSampleInformation.getWarningMessages().add(responseStatus.getResponseMessage());
		}

		
		uploadReportPdf(tsSampleInformation);
		uploadBedFile(tsSampleInformation);
		uploadTFStats(tsSampleInformation);


		uploadCoverageAnalysisPluginStats("coverageAnalysis", tsSampleInformation);
		uploadCoverageAnalysisPluginStats("molecularCoverageAnalysis", tsSampleInformation);

		
		uploadQCFiles(tsSampleInformation);
		
		// The sizes must be computed before the time estimate, which reads the accumulated total.
		logger.info(" size calculation start" + totalSize);
		if(uploadVcf){
			getVCFFileSize(tsSampleInformation);
			logger.info("vcf size "+ IRUInfoUtil.getTotalFileSize());
		}

		if(uploadBam){
			getBAMFileSize(tsSampleInformation);
			logger.info("bam size "+ IRUInfoUtil.getTotalFileSize());
		}

		if(null!=tsSampleInformation.getSampleDetails()){
			IRUInfoUtil.convertFileSizetoBytes(tsSampleInformation);
			totalSize = totalSize+IRUInfoUtil.getTotalFileSize();
			logger.info("total  size "+ IRUInfoUtil.getTotalFileSize());
		}
		
		logger.info("time estimation start onDefaultEvent ");
		intialTimeCalculation(responseStatus);
		logger.info("time estimation end onDefaultEvent ");
		logger.info(" size calculation end" + totalSize);


		if (uploadVcf) {
			doUploadVcfFiles(tsSampleInformation, responseStatus);
		}
		
		logger.info("uploadRemainingTime uploadBam" + uploadRemainingTime);
		String relation = ""; 
		if (uploadBam) {

			int error = 0;
			logger.info("uploadRemainingTime uploadBam" + uploadRemainingTime);
			logger.info("Uploading Sample metadata Files");
			Set<String> sampleNameSet = new HashSet<String>();
			for (Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {
				final String sampleName = (String) userInputJsonMap.get("sample");
				


				// The input list can hold several rows for one sample. Only the first row is used,
				// so metadata is uploaded once per sample.
				if (sampleNameSet.contains(sampleName)) {
					continue;
				}

				sampleNameSet.add(sampleName);
				if(userInputJsonMap.containsKey("Gender")) {
					String gender = (String)userInputJsonMap.get("Gender");
					// Must run before the metadata upload, which reads Gender back from this same
					// map.
					gender = setGenderIfNecessary(userInputJsonMap, gender);
					statusReporter.setDstSampleStatus(sampleName, "Gender", gender);
				}

				Map<String, String> workFlowNameMap = new HashMap<String, String>();
				Map<String, String> defaultWorkflowMap = new HashMap<String, String>();
				// Joins workflow names per set id. Rows (A, "wf1", true) and (A, "wf2", false)
				// give "wf1,wf2" and "true,false". A name that already contains the stored one
				// replaces it instead of being appended.
				for (Map<String, Object> userJsonMap : runinfoPluginuserInputInfoJsonMaps) {
					String setid = (String)userJsonMap.get("setid");
					String workFlowName = (String) userJsonMap.get("Workflow");
					String defaultWorkflow = (String) userJsonMap.get("tag_isFactoryProvidedWorkflow");
					
					// Overwritten on every row, so the value passed to importSample later comes
					// from the last row in the list.
					relation = (String) userJsonMap.get("Relation");
					if (workFlowNameMap.containsKey(setid)) {
						
						String wf = workFlowNameMap.get(setid);
						String dwf = defaultWorkflowMap.get(setid);
						if (!workFlowName.contains(wf)) {
							workFlowName = wf + "," + workFlowName;
							defaultWorkflow = dwf + "," + defaultWorkflow;
						}
					}
					workFlowNameMap.put(setid, workFlowName);
					defaultWorkflowMap.put(setid, defaultWorkflow);
				}
				
				uploadSampleMetaDataFile("bam", userInputJsonMap, responseStatus,
						tsSampleInformation, workFlowNameMap, defaultWorkflowMap);

			}
		
			if (doUploadBamFiles(tsSampleInformation) != 0) {
				error = 1;
			}
			
			// Sample definition only runs for API versions 40 and above; the default "42"
			// qualifies.
			if (Integer.parseInt(IRVersionFormattedForApi) >= 40) {
				String rPaths, sMetaDataFilePath;
				HashMap<String, String> validSamplesMapFromReporter = statusReporter.getValidSamplesAndRPaths();
				for (String sampleName : validSamplesMapFromReporter.keySet()) {
					// Samples already invalidated by a failed upload are not defined.
					if(inValidatedSamplesMap.containsKey(sampleName)){
						continue;
					}
					rPaths = validSamplesMapFromReporter.get(sampleName);

					if (rPaths != null && !rPaths.isEmpty()) {
						sMetaDataFilePath = sampleUploadPath + File.separator + sampleName + File.separator + "s." + sampleName + ".metadata.properties";

						boolean importSuccess = false;
						try{
							logger.info(" defining sample "+sampleName);
							statusReporter.setDstSampleStatus(sampleName, "fileType", "bam");
							// The flag is true only when restPoint equals "grws" in any case and
							// the relation is "DNA_RNA". With the default "grws_1_2" it is false.
							importSuccess = wsconn.importSample(sampleName, sMetaDataFilePath, rPaths, "grws".equalsIgnoreCase(Launcher.restPoint)? "DNA_RNA".equals(relation) : false);
							logger.info("importSuccess" + importSuccess);
							statusReporter.setDstSampleStatus(sampleName, "definitionStatus", "Defined");
						}
						catch(Exception e){
							importSuccess = false;
							logger.info("   unable to define sample "+ sampleName +"  ", e);
							tsSampleInformation.getWarningMessages().add("unable to define sample"+sampleName);

						}

						if(!importSuccess){
							String reason = "unable to define sample " + sampleName;
							if(inValidatedSamplesMap.containsKey(sampleName)){
								reason = inValidatedSamplesMap.get(sampleName) + " && " + reason;
							}
							statusReporter.setDstSampleStatus(sampleName, "definitionStatus", "NotDefined");
							statusReporter.setDstSampleStatus(sampleName, "reason", reason);
							
							Map<String, SampleDetails> sampleDetailsMap = tsSampleInformation.getSampleDetails();
							for (SampleDetails sampleDetails : sampleDetailsMap.values()) {
								if (sampleName.equals(StringUtils.replace(sampleDetails.getIrSampleName(), " ", "_"))) {
									sampleDetails.setStatus("Failed");
									sampleDetails.setIsValid("Invalid");
								}
							}
							
							tsSampleInformation.setSampleDetails(sampleDetailsMap);
							tsSampleInformation.getErrorMessages().add("unable to define sample: "+sampleName);
							
							// Recording the failure here makes the done-file step below also
							// upload a .upload.error marker for this sample.
							inValidatedSamplesMap.put(sampleName, reason);
							logger.info("WARNING  :  Skipping all further activity on sample "+sampleName);
							tsSampleInformation.getErrorMessages().add(
									MessageFormat.format(Util.getMessageProperties().getProperty(
											"iru.plugin.skip.sample.warning"), sampleName));
						}
					}
				}
			}

			// Cleared so the second pass can skip repeated samples again.
			sampleNameSet.clear();


			Map<String, String> validBatchAnalysisSetIds = new LinkedHashMap<String, String>();
			for (Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {
				final String sampleName = (String) userInputJsonMap.get("sample");
				


				if (sampleNameSet.contains(sampleName)) {
					continue;
				}

				sampleNameSet.add(sampleName);
				// Local BAM copies are removed before the done marker is written for the sample.
				if (Launcher.s3UploadRequired) {
					String sampleFolder = Launcher.sampleUploadPath+File.separator+sampleName;
					if(!wsconn.deleteFilesFromFolder(sampleFolder, "bam")){
						logger.info("ERROR  :  unable to delete IR's local copy of data file further uploads to S3  for sample \""+sampleName+"\"      "+sampleFolder);
						tsSampleInformation.getErrorMessages().add("unable to delete IR's local copy of data file further uploads to S3  for sample"+sampleName + " "+sampleFolder);
					}
				}

				doUploadSampleUploadDoneFile("bam", userInputJsonMap, tsSampleInformation);

			}
			
			if (!Launcher.uploadOnly) {

				// Analysis is started only after every pending upload has finished.
				waitForAllFileUploadsToComplete();

				sampleNameSet.clear();
				Set<String> batchAutoErrorSampleSet = new HashSet<String>();
	
				
				validBatchAnalysisSetIds = getSetIdSampleMapToStartAnalysis(runinfoPluginuserInputInfoJsonMaps,
						tsSampleInformation, responseStatus);
	
				
				logger.info("validBatchAnalysisSetIds: " + validBatchAnalysisSetIds);
				for (Map.Entry<String, String> entry : validBatchAnalysisSetIds.entrySet()) {
	
					final String setId = entry.getKey();
	
					try {
						logger.info("onDefaultEvent(): starting analysis on set id : " + setId);
						wsconn.startAnalysis(setId, entry.getValue());
					} catch (Exception e) {
						final String logMessage = "onDefaultEvent(): ERROR  :  unable to start analysis on set id : " + setId + " " + e.getMessage();
						logger.info(logMessage);
						tsSampleInformation.getWarningMessages().add(logMessage);
						// A failure on one set id is kept as a warning and the remaining sets are
						// still started.
						continue;
					}
				}
	
			}

			
			// Reported only when the BAM upload returned 0. The report after this block is
			// unconditional, so a run with uploadBam can report Completed twice.
			if(error == 0) {
				ClientUtils.progressReport(0, 100, "Completed", "", 0L);
			}

		}
		
		// Also covers VCF-only runs, which never enter the BAM block.
		waitForAllFileUploadsToComplete();
		ClientUtils.progressReport(0, 100, "Completed", "", 0L);
	}
	
	/**
	 * Sets correct Gender value
	 * 
	 * @param userInputJsonMap
	 * @param gender
	 *            from run plan otherwise empty or unknown
	 * @return Gender value
	 */
	private static String setGenderIfNecessary(Map<String, Object> userInputJsonMap, String gender) {
		// Null, empty or any-case "Unknown" is replaced by the gender found in the analysis
		// output, or by "Unknown" if none is found. The result is written back into the map.
		if(isGenderUnknown(gender)) {
			gender = findGenderFromAnalysisOutput(userInputJsonMap);
			logger.info("gender from outputJson file : {}", gender);

			if (StringUtils.isEmpty(gender)) {
				gender = "Unknown";
			}

			userInputJsonMap.put("Gender", gender);
		}
		return gender;

	}



	private static boolean isGenderUnknown(String gender) {
		return gender == null || gender.isEmpty() || gender.equalsIgnoreCase("Unknown");
	}

	/**
	 * Builds JSON with the set ids and their count. Two entries A and B give setIds [A, B] in
	 * key-set order and noOfAnalysisInBatch 2.
	 */
	private static String getBatchAnalysisMetaRequest(
			Map<String, String> validSetIdToAnalysisName)
					throws JsonProcessingException {
		Map<String, Object> metaRequestMap = new HashMap<String, Object>();

		metaRequestMap.put("setIds", validSetIdToAnalysisName.keySet());
		metaRequestMap.put("noOfAnalysisInBatch",
				validSetIdToAnalysisName.size());

		com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
		return mapper.writeValueAsString(metaRequestMap);
	}


	/**
	 * Returns 0 when the done marker was uploaded and 1 on any failure. On failure the reason is
	 * appended to the matching invalid map.
	 */
	private static int doUploadSampleUploadDoneFile(String sampleType,
			Map<String, Object> userInputJsonMap, TsSampleInformation tsSampleInformation)  {

		ResponseStatus responseStatus = new ResponseStatus();
		
		String sampleNameRefined = (String) userInputJsonMap.get("sample");
		Map<String, String> invalidMap = inValidatedSamplesMap;
		if (sampleType.equalsIgnoreCase("vcf")) {
			sampleNameRefined = (String) userInputJsonMap.get("vcfSample");
			invalidMap = inValidatedVCFSamplesMap;
		}
		
		// For API 52 and below, spaces become underscores ("my sample" becomes "my_sample"). The
		// invalid-map lookups below use that changed name.
		if (Integer.parseInt(IRVersionFormattedForApi) <= 52) {
			sampleNameRefined = sampleNameRefined.replace(' ', '_');
		}

		WSStubConnections wsconn = WSStubConnections.getInstance();

		
		try {
			if (invalidMap.containsKey(sampleNameRefined)) {
				
				// The error marker goes first and the done marker is still uploaded after it, so
				// an invalid sample gets both files.
				wsconn.uploadAFileFromBytes(sampleNameRefined, (sampleNameRefined
						+ ".upload.error"), smallFileContent, responseStatus);
			}
			
			wsconn.uploadAFileFromBytes(sampleNameRefined, (sampleNameRefined
					+ ".upload.done"), smallFileContent, responseStatus);
			return 0;
		} catch (Exception e) {
			String reason = "Unable to upload file " + sampleNameRefined
					+ ".upload.done";
			logger.info("ERROR  :  " + reason + "  ", e);

			logger.info("WARNING  :  Skipping all further activity on "
							+ sampleType + " sample " + sampleNameRefined);
			tsSampleInformation.getWarningMessages().add(
								MessageFormat.format(Util.getMessageProperties().getProperty(
										"iru.plugin.sampleType.warning"), sampleType, sampleNameRefined));

			if (invalidMap.containsKey(sampleNameRefined)) {
				reason = invalidMap.get(sampleNameRefined) + " && " + reason;
			}

			invalidMap.put(sampleNameRefined, reason);

		}

		return 1;
	}

	/**
	 * Returns the path of the metadata file in the upload folder. A failed metadata upload is
	 * recorded as invalid but does not stop the JSON uploads at the end.
	 */
	private static String uploadSampleMetaDataFile(String sampleType,
			Map<String, Object> userInputJsonMap,  ResponseStatus responseStatus, TsSampleInformation tsSampleInformation,
			Map<String, String> workFlowNameMap, Map<String, String> defaultWorkflowMap) throws Exception {

		WSStubConnections wsconn = WSStubConnections.getInstance();
		
		String sampleNameRefined = (String) userInputJsonMap.get("sample");
		String setid = (String) userInputJsonMap.get("setid");
		if (sampleType.equalsIgnoreCase("vcf")) {
			sampleNameRefined = (String) userInputJsonMap.get("vcfSample");
			setid = (String) userInputJsonMap.get("vcfSetid");
		}
		String workFlowName =  workFlowNameMap.get(setid);
		String defaultWorkflow =  defaultWorkflowMap.get(setid);
		if (Integer.parseInt(IRVersionFormattedForApi) <= 52) {
			sampleNameRefined = sampleNameRefined.replace(' ', '_');
		}
		String fileName = "s." + sampleNameRefined + ".metadata.properties";

		responseStatus.resetResponseStatus();
		String uploadDirectory = wsconn.getUploadPath(responseStatus);
		// Both 0 and 200 count as success. Any other code throws, using the server message when
		// one is given.
		if (responseStatus.getResponseCode() != 0
				&& responseStatus.getResponseCode() != Response.Status.OK.getStatusCode()) {
			if (null != responseStatus.getResponseMessage() && !responseStatus.getResponseMessage().isEmpty()) {
				throw new RuntimeException(responseStatus.getResponseMessage());
			} else {
				throw new RuntimeException(
						"There are some problems in uploading the sample metadata file");
			}
		}
		
		// Folder layout is uploadPath/pluginExecTimeStamp/pluginSubmissionCount/sample.
		uploadDirectory = uploadDirectory + File.separator
				+ Launcher.pluginExecTimeStamp + File.separator
				+ Launcher.pluginSubmissionCount + File.separator
				+ sampleNameRefined;
		logger.info("   uploading sample metadata file to " + uploadDirectory
				+ File.separator + fileName);

		StringBuffer sb = new StringBuffer();
		
		writeMetaDataKey(sb, "Sample.Name", sampleNameRefined);
		writeMetaDataKey(sb, "setId", setid);
		writeMetaDataKey(sb, "workflowName", workFlowName);
		writeMetaDataKey(sb, "relation", "Relation", userInputJsonMap);
		writeMetaDataKey(sb, "relationRole", "RelationRole", userInputJsonMap);
		writeMetaDataKey(sb, "Gender", "Gender", userInputJsonMap);
		writeMetaDataKey(sb, "sample.upload.directory", uploadDirectory);
		writeMetaDataKey(sb, "appVersion.name", "IR"+Launcher.IRVersionFormattedForApi);
		// Replaces the strings "true" and "false" anywhere in the value, so a joined list like
		// "true,false" becomes "YES,NO".
		if(defaultWorkflow != null && !defaultWorkflow.isEmpty()) {
			defaultWorkflow = defaultWorkflow.replace("true", "YES");
			defaultWorkflow = defaultWorkflow.replace("false", "NO");
			writeMetaDataKey(sb, "ionDefaultWorkflow", defaultWorkflow);
		}
		String run_type =  (String) Launcher.runpluginJsonMap.get("run_type");
		// Whole-chip runs and VCF samples get bulkUpload false; everything else gets true.
		if (run_type.equalsIgnoreCase("wholechip")) {
			writeMetaDataKey(sb, "bulkUpload", "false");
		} else {
			if (sampleType.equalsIgnoreCase("vcf")) {
				writeMetaDataKey(sb, "bulkUpload", "false");
			} else {
				writeMetaDataKey(sb, "bulkUpload", "true");
			}

		}

		writeMetaDataKey(sb, "TS.sample.external.id", "sampleExternalId", userInputJsonMap);
		writeMetaDataKey(sb, "TS.sample.description", "sampleDescription", userInputJsonMap);

		writeMetaDataKey(sb, "nucleotideType", "NucleotideType", userInputJsonMap);
		writeMetaDataKey(sb, "controlType", "controlType", userInputJsonMap);
		writeMetaDataKey(sb, "cellularityPct", "cellularityPct", userInputJsonMap);
		writeMetaDataKey(sb, "cancerType", "cancerType", userInputJsonMap);
		writeMetaDataKey(sb, "customParameters", "customParameters", userInputJsonMap);

		writeMetaDataKey(sb, "coupleID", "coupleIds", userInputJsonMap);
		writeMetaDataKey(sb, "embryoID", "embryoIds", userInputJsonMap);
		writeMetaDataKey(sb, "biopsyDays", "biopsyDays", userInputJsonMap);
		writeMetaDataKey(sb, "cellNum", "cellNum", userInputJsonMap);
		writeMetaDataKey(sb, "population", "Population", userInputJsonMap);
		writeMetaDataKey(sb, "mouseStrain", "mouseStrains", userInputJsonMap);
		
		writeMetaDataKey(sb, "sampleCollectionDate", "collectionDate", userInputJsonMap);
		writeMetaDataKey(sb, "sampleCollectionDate", "SampleCollectionDate", userInputJsonMap);
		writeMetaDataKey(sb, "sampleReceiptDate", "SampleReceiptDate", userInputJsonMap);
		
		writeMetaDataKey(sb, "sampleType", "sampleType", userInputJsonMap);

		try {


			// Uses UTF-8 so non-ASCII sample attributes keep their characters.
			wsconn.uploadAFileFromBytes(sampleNameRefined,fileName,sb.toString().getBytes("UTF8"), responseStatus);
		} catch (Exception e) {
			String reason = "unable to upload " + sampleType
					+ " sample metadata file";
			if (sampleType.equalsIgnoreCase("bam")) {
				if (inValidatedSamplesMap.containsKey(sampleNameRefined)) {
					reason = inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
				}
				inValidatedSamplesMap.put(sampleNameRefined, reason);
			} else if (sampleType.equalsIgnoreCase("vcf")) {
				if (inValidatedVCFSamplesMap.containsKey(sampleNameRefined)) {
					reason = inValidatedVCFSamplesMap.get(sampleNameRefined) + " && " + reason;
				}
				inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
			}

			logger.info("   Unable to upload " + sampleType
					+ " sample metadata file  " + fileName + "  ", e);
			logger.info("WARNING  :  Skipping all further activity on "
					+ sampleType + " sample " + sampleNameRefined);
			tsSampleInformation.getWarningMessages().add(
					MessageFormat.format(Util.getMessageProperties().getProperty(
							"iru.plugin.sampleType.warning"), sampleType, sampleNameRefined));

		}

		// These files are uploaded even when the metadata file failed above.
		uploadAFile(sampleNameRefined, "TS.startplugin.json",
				Launcher.torrentPluginConfigJSONFileName, false);
		
		File additionalSampleAttrFile = new File (analysisDir, "additionalSampleAttributes.json");
		if (additionalSampleAttrFile.exists()) {
			uploadAFile(sampleNameRefined, "additionalSampleAttributes.json",
					additionalSampleAttrFile.getAbsolutePath(), false);
		}
		
		uploadAFile(sampleNameRefined, "TS.barcodes.json", Launcher.barcodeJsonFileName, false);
		return uploadDirectory + File.separator + fileName;
	}

    /**
     *  Purpose : To populate the barcodeSampleRefinedMap and barcodeVcfSampleRefinedMap with the
     *        refined sample names from the plugin user input
     */
    private static void populateBarcodeSampleRefinedMap () { 
        // The maps are replaced, not cleared, so references taken before this call keep the old
        // contents.
        barcodeSampleRefinedMap = new HashMap<>();
        barcodeVcfSampleRefinedMap = new HashMap<>();
        barcodeUserInputMap = new HashMap<>();
        logger.info ("");
        logger.info ("");
        for (Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps) { 
            String sampleNameRefined = (String)userInputJsonMap.get("sample");
            String vcfSampleNameRefined = (String)userInputJsonMap.get("vcfSample");
            // Throws NumberFormatException if IRVersionFormattedForApi is not numeric. At 52 or
            // below, spaces become underscores, for example "my sample" becomes "my_sample". Here
            // a null sample or vcfSample throws.
            if (Integer.parseInt(IRVersionFormattedForApi) <= 52) { 
                sampleNameRefined = sampleNameRefined.replace(' ', '_');    
                vcfSampleNameRefined = vcfSampleNameRefined.replace(' ', '_');
            }
            String barcodeId = (String)userInputJsonMap.get("barcodeId");
            barcodeSampleRefinedMap.put(barcodeId, sampleNameRefined);
            barcodeVcfSampleRefinedMap.put(barcodeId, vcfSampleNameRefined);
            // A repeated barcodeId keeps only the last user input entry.
            barcodeUserInputMap.put(barcodeId, userInputJsonMap);
            if (uploadBam) { 
                logger.info ("        Sample(s) for Upload      " + sampleNameRefined);
            }
            // VCF samples are listed only for PGM runs or Proton runs at the "post" level.
            if (isAPGMRun || (isAProtonRun && runLevel.equals("post"))) { 
                if (uploadVcf) { 
                    logger.info ("    Vcf Sample(s) for Upload      " + vcfSampleNameRefined);
                }
            }
        }
        logger.info ("");
        logger.info ("");
    }
    
    
    
    /**
     *  Purpose : To populate the BarcodeBamCountsMap by reading the bams from basecaller_results folder
     *        and counting the bams inside it for each barcode id
     */
    private static void populateBarcodeBamCounts (TsSampleInformation tsSampleInformation) throws RuntimeException {
        
        String logPrintMessage = null;
        
        final String DATASETS_BASECALLER_JSON_NAME = "datasets_basecaller.json";
        
        String baseCallerDir = (String)runinfoJsonMap.get("analysis_dir") + File.separator + "basecaller_results";
        
        ArrayList <String> pathsToSearch = new ArrayList<>();
        
        if (isAPGMRun) {
            pathsToSearch.add (baseCallerDir);
        } else if (isAProtonRun) {
            ArrayList<String> blockDirs = null;
            try {
                blockDirs = (ArrayList<String>)runpluginJsonMap.get("block_dirs");
            }
            catch (Exception e) {
                logPrintMessage = Util.getMessageProperties().getProperty("iru.startplugin.blockdirs.error");
                throw new RuntimeException(logPrintMessage);
            }
            // A Proton run with no block dirs cannot be counted, so it fails instead of yielding
            // an empty map.
            if (blockDirs.isEmpty()) {
                logPrintMessage = Util.getMessageProperties().getProperty("iru.startplugin.blockdirs.empty.error");
                throw new RuntimeException(logPrintMessage);
            }
            for (String blockDir : blockDirs) {
                String blockId = new File(blockDir).getName();
                
               
                // Each Proton block is searched under basecaller_results, using only the last path
                // element of the block dir.
                pathsToSearch.add (baseCallerDir + File.separator + blockId);
            }
        } else {
            // Only PGM and Proton runs are supported; any other run type aborts.
            logPrintMessage = Util.getMessageProperties().getProperty("iru.plugin.barcode.bamcount.error");
            throw new RuntimeException(logPrintMessage);
        }
        
        File basecallerJsonFile = new File (baseCallerDir, DATASETS_BASECALLER_JSON_NAME);
        
        ArrayList <Map <String, Object> > datasetsList = new ArrayList<>();
        
        
        try {
            // First pass over the run-level basecaller_dir. It seeds a 0 count for every barcode,
            // so a barcode with no non-empty bam still appears with 0.
            getBaseCallerMap((String)runinfoJsonMap.get("basecaller_dir") , datasetsList,tsSampleInformation);
        }  catch (Exception x) {
            // Marks every sample invalid before rethrowing, so callers that catch can still report
            // the reason.
            flag_allSamplesAreInvalid = true;
            allSamplesInvalidReason = "BaseCaller Error";
            logPrintMessage =  MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.basecaller.fileread.error"), x.getMessage());
            throw new RuntimeException(logPrintMessage);
        }
        
        String individualBarcodeId = "";
        
        for (Map <String, Object> dataset : datasetsList) {
            
            try {
                String datasetName = (String)dataset.get("dataset_name");
                
                if (validateDatasetName(datasetName))
                {
                    String[] datasetNameFields = datasetName.split("/");
                    // Dataset names must contain '/', with the barcode in the second field;
                    // otherwise indexing or the validation fails.
                    individualBarcodeId = datasetNameFields[1].trim();
                    
                    if (individualBarcodeId.equalsIgnoreCase("No_barcode_match")) { 
                        continue;
                    }
                    // barcodeBamCountsMap is not reset in this method, so counts from an earlier
                    // call carry over.
                    barcodeBamCountsMap.put(individualBarcodeId, new Integer(0));
                }
                else
                {
                    logPrintMessage = "Error in getting barcode information from the datasets_basecaller.json  " + basecallerJsonFile.getAbsolutePath() ;
                    throw new RuntimeException(logPrintMessage);
                }
                
            } catch (Exception e) {
                // Any failure on a single dataset aborts the whole count with a message naming the
                // json file.
                throw new RuntimeException ("Error extracting barcode information from the datasets_basecaller.json  " + basecallerJsonFile.getAbsolutePath());
            }
            
        }
            
        // Second pass, one per search path. Counts accumulate across paths, so a barcode seen in
        // three Proton blocks can reach 3.
        for (String pathToSearch : pathsToSearch) {
            
            basecallerJsonFile = new File (pathToSearch, DATASETS_BASECALLER_JSON_NAME);
            
            datasetsList = new ArrayList<>();
            
            try {
                getBaseCallerMap(pathToSearch , datasetsList,tsSampleInformation);
            }  catch (Exception x) {
                flag_allSamplesAreInvalid = true;
                allSamplesInvalidReason = "BaseCaller Error";
                logPrintMessage =  MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.basecaller.fileread.error"), x.getMessage());
                throw new RuntimeException(logPrintMessage);
            }
            
            individualBarcodeId = "";
            
            for (Map <String, Object> dataset : datasetsList) {
                
                try {
                    String datasetName = (String)dataset.get("dataset_name");
                    
                    if (validateDatasetName(datasetName))
                    {
                        String[] datasetNameFields = datasetName.split("/");
                        individualBarcodeId = datasetNameFields[1].trim();
                        
                        if (individualBarcodeId.equalsIgnoreCase("No_barcode_match")) { 
                            continue;
                        }
                        String bamFileName = (String)dataset.get("basecaller_bam");
                        File linkBamFile = new File (pathToSearch, bamFileName);
                        // Resolves links, so the length checked is that of the real bam. A missing
                        // target also reports length 0 and is skipped.
                        File actualBamFile = linkBamFile.getCanonicalFile();
                       
                        if (actualBamFile.length()==0) {
                            continue;
                        }
                        
                        Integer currentValue = barcodeBamCountsMap.get(individualBarcodeId);
                        barcodeBamCountsMap.put(individualBarcodeId, (currentValue == null) ? 1: (currentValue+1));
                    }
                    else
                    {
                        logPrintMessage = "Error in getting barcode information from the datasets_basecaller.json  " + basecallerJsonFile.getAbsolutePath() ;
                       throw new RuntimeException(logPrintMessage);
                    }
                
                } catch (Exception e) {
                    throw new RuntimeException ("Error extracting barcode information from the datasets_basecaller.json  " + basecallerJsonFile.getAbsolutePath());
                }
            }
        }
        
    }

    /**
     * Reads datasets_basecaller.json from baseCallerDir and appends every dataset to dList.
     * Filtered datasets get "_iru_isFiltered". Returns the parsed root map. An unreadable, null or
     * empty file throws. An empty datasets list only adds a warning to tsSampleInformation.
     */
    private static Map<String, Object> getBaseCallerMap (String baseCallerDir , ArrayList <Map <String, Object> > dList,TsSampleInformation tsSampleInformation) throws RuntimeException {
         
        Map <String, Object> datasets_BaseCallerJsonMap = null;
        
        final String DATASETS_BASECALLER_JSON_NAME = "datasets_basecaller.json";
          File basecallerJsonFile = new File (baseCallerDir, DATASETS_BASECALLER_JSON_NAME);            
        
        ArrayList <Map <String, Object> > datasetsList = null;        
        HashMap <String, Object>  readGroupsHash = null;
        final String READ_GROUPS_ELEMENT = "read_groups";        
        boolean allowFilteredBamUpload = false;
        
        // Defaults to false when the property is absent. Boolean.parseBoolean accepts only "true",
        // in any case.
        if (iruProperties.containsKey("allow.prefiltered.bam.upload") && Objects.nonNull(iruProperties.getProperty("allow.prefiltered.bam.upload"))){
            allowFilteredBamUpload = Boolean.parseBoolean(iruProperties.getProperty("allow.prefiltered.bam.upload"));
        }
        
        try {
            datasets_BaseCallerJsonMap = (Map <String, Object>)jsonMapper.readValue (basecallerJsonFile, Map.class);
        } catch (Exception e) {
            throw new RuntimeException ("ERROR  :  Unable to read the basecaller datasets " + basecallerJsonFile.getAbsolutePath() ,e );
        }
        
        if (datasets_BaseCallerJsonMap == null) {
            throw new RuntimeException ("ERROR  :  Unable to read the datasets_basecaller.json from " + basecallerJsonFile.getAbsolutePath());
        }
        if (datasets_BaseCallerJsonMap.isEmpty()) {
            throw new RuntimeException ("ERROR  :  Error in getting contents of datasets_basecaller.json from " + basecallerJsonFile.getAbsolutePath());
        }
        try {
            datasetsList = (ArrayList)datasets_BaseCallerJsonMap.get("datasets");

            if (datasetsList.isEmpty()) {
                logger.info ("");
                logger.info ("WARNING  :  Empty datasets in " + basecallerJsonFile.getAbsolutePath());
                logger.info ("");
                tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.dataSet.warning"), basecallerJsonFile.getAbsolutePath()));
            }
        } catch (Exception e) {
            throw new RuntimeException("ERROR  :  Unable to extract the datasets list from " + basecallerJsonFile.getAbsolutePath(), e);
        }

        // Read the read_groups of the datasets_basecaller.json; datasets whose read group
        // is filtered are marked, unless prefiltered bam upload is allowed
       
        try {
            readGroupsHash = (HashMap)datasets_BaseCallerJsonMap.get(READ_GROUPS_ELEMENT);

            if (readGroupsHash.isEmpty()) {
                logger.info ("");
                logger.info ("WARNING  :  Empty read_groups in " + basecallerJsonFile.getAbsolutePath());
                logger.info ("");
                tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.readGroups.warning"), basecallerJsonFile.getAbsolutePath()));
            }
        } catch (Exception e) {
            // A missing or unreadable read_groups only warns. readGroupsHash then stays null and
            // no dataset is marked filtered.
            logger.info ("WARNING  :  Unable to extract the read_groups from " + basecallerJsonFile.getAbsolutePath(), e);
            tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.readGroups.extract"), basecallerJsonFile.getAbsolutePath()));
        }


        // Throws if "datasets" was missing, because the exception from the earlier step was
        // rethrown and this loop is never reached with a null list.
        for (Map <String, Object> dlistEntry : datasetsList) {

            try {
                if (readGroupsHash != null && dlistEntry.containsKey(READ_GROUPS_ELEMENT)) { 
                    ArrayList <String> datasetsReadsGroups = (ArrayList <String>)dlistEntry.get(READ_GROUPS_ELEMENT);
                    
                    // Keeps only the text after the first '.' of each read group, so
                    // "run.IonXpress_001" becomes "IonXpress_001". A name without '.' is kept
                    // whole, because indexOf returns -1 and the substring starts at 0.
                    List<String> datasetsReadsGroupsOnlyBarcodes = datasetsReadsGroups.stream().map(s -> s.substring(s.indexOf('.') + 1)).collect(Collectors.toList());
                 
                    if (datasetsReadsGroups == null || datasetsReadsGroups.isEmpty()) {
                        continue;
                    }

                    // Only the first read group decides whether the whole dataset counts as
                    // filtered.
                    String readGroupElement = datasetsReadsGroups.get(0);

                    if (readGroupElement == null || readGroupElement.isEmpty()) {
                        continue;
                    }

                    if (readGroupsHash.containsKey(readGroupElement)) {
                        HashMap<String,Object> readGroupsHashEntry = (HashMap<String,Object>)readGroupsHash.get(readGroupElement);
                        // check if group is filtered , mark the entry with isFiltered
                        if ( readGroupsHashEntry != null && readGroupsHashEntry.containsKey("filtered") && isBarcodeRun() && !(isAProtonRun && runLevel.equalsIgnoreCase("pre"))) {
                            boolean filteredOut= (Boolean) readGroupsHashEntry.get("filtered");
                            if ( filteredOut && !allowFilteredBamUpload) {
                                // Downstream code can treat a dataset carrying this key as
                                // filtered. The value is the barcode list built above, not a
                                // boolean.
                                dlistEntry.put("_iru_isFiltered", datasetsReadsGroupsOnlyBarcodes);
                            } 
                        }
                    }                                            
                }
            } catch(Exception e) { }
                        // Add the entry to the list
                    dList.add(dlistEntry);
        }
        return datasets_BaseCallerJsonMap;
    }



    /**
     *  Purpose : To let the client know that upload has started
     */
    private static void sendEmail1 () throws Exception {
       
        WSStubConnections wsconn = WSStubConnections.getInstance();
        // The "<br>" separator means the body is built as HTML.
        String emailBodyOnStartOfUpload = pluginExecTimeStamp + "<br> Upload of files started  ";
      
        String emailMessage = wsconn.sendAnEmail("", "IR-Uploader Notification", emailBodyOnStartOfUpload);
        logger.info ("\nemail 1 : " + emailMessage);
    }
    
    
    /**
     *  Purpose : To let the client know that upload has completed
     */
    private static void sendEmail2 () throws Exception {
        
        WSStubConnections wsconn = WSStubConnections.getInstance();
        String emailBodyOnEndOfUpload = pluginExecTimeStamp + "<br> Upload of files completed";
        String emailMessage2 = wsconn.sendAnEmail("", "IR-Uploader Notification", emailBodyOnEndOfUpload);
        logger.info ("\nemail 2 : " + emailMessage2);
    }
    
    
    /**
     *  Purpose : To display the version
     */
    private static void onVersionEvent () throws Exception {       
        
        WSStubConnections wsconn = WSStubConnections.getInstance();
        System.out.println (wsconn.getVersion());
    }
    
    
    /**
     *  Purpose : To display the Workflows and Application type
     */
    private static void onWorkflowEvent () throws Exception {
        
        ResponseStatus responseStatus = new ResponseStatus();
      
        WSStubConnections wsconn = WSStubConnections.getInstance();
        
        System.out.println (wsconn.getWorkflowListAndApplicationType (responseStatus));
    }
    
    
    /**
     *  Purpose : To display the User details json
     */
    private static void onUserDetailsEvent (String userName, String password, UserDetailsJson userDetailsJson) throws Exception {

        // UTF-8 with autoflush, so non-ASCII user details print intact and immediately.
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        String userDetails = userDetailsJson.getUserDetailsJson();
        out.println (userDetails);
    }
    
    
    
    /**
    * Converts the passed obj to a JSON string and returns the string.
    * @param obj : the object to convert
    * @return Returns the JSON representation of the inputted object (String Type)
    * @throws IOException
    */
    public static String toJSON (Object obj) throws IOException {

      StringWriter sw = new StringWriter();
      JsonGenerator jg = jf.createJsonGenerator (sw);
      // Set default pretty printer for indentation
      jg.useDefaultPrettyPrinter();
      m.writeValue (jg, obj);
      // Output is pretty-printed and always ends with a newline.
      return sw.toString() + "\n";

    }
	
    private static boolean barcodeInSelectedBarcodesTable(String barcodeId)
    {    	
    	boolean isBarcodeIdInTable = false;

    	// True when the barcode is marked true in the table. When the table has no entry or false,
    	// it is still true only if pluginconfig has no barcodeTable at all.
    	if ( null != pluginconfigBarcodeTableMap  && pluginconfigBarcodeTableMap.containsKey(barcodeId) && pluginconfigBarcodeTableMap.get(barcodeId)) {
            logger.info("Valid barcodes: " + barcodeId);
            isBarcodeIdInTable = true;
    	} else{
            if(pluginconfigJsonMap.get("barcodeTable")== null){
                isBarcodeIdInTable = true;
             }
        }
        return isBarcodeIdInTable;
    }

    public static void getVCFFileSize(TsSampleInformation tsSampleInformation){

        if (!isBarcodeRun()) {
            // A non-barcoded run uses only the first user input entry; an empty list throws
            // IndexOutOfBoundsException.
            Map<String, Object> userInputJsonMap = runinfoPluginuserInputInfoJsonMaps.get(0);

            String sampleNameRefined = (String) userInputJsonMap.get("vcfSample");

            String barcodeId = (String) userInputJsonMap.get("barcodeId");

            // Sample details are keyed by vcfSample and barcodeId. Entries not found are left
            // unchanged.
            SampleDetails sampleDetails = tsSampleInformation.getSampleDetails().get(buildSampleKey(sampleNameRefined, barcodeId));
            if (null != sampleDetails) {
                tsSampleInformation.getSampleDetails().put(buildSampleKey(sampleNameRefined, barcodeId), getSampleDetailWithVCFFileSize(sampleDetails, userInputJsonMap));
            }
        } else {
            sizeRemaining = totalSize;
            for (Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {

                String sampleNameRefined = (String) userInputJsonMap.get("vcfSample");

                String barcodeId = (String) userInputJsonMap.get("barcodeId");
                SampleDetails sampleDetails = tsSampleInformation.getSampleDetails().get(buildSampleKey(sampleNameRefined, barcodeId));
                if (null != sampleDetails) {
                    tsSampleInformation.getSampleDetails().put(buildSampleKey(sampleNameRefined, barcodeId), getSampleDetailWithVCFFileSize(sampleDetails, userInputJsonMap));
                }
            }
        }
    }


    /**
     * Adds the size of the variantCaller VCF to the sample's existing size. For example, a stored
     * "1000.0" and a 500-byte VCF give "1500.0". A non-numeric stored size throws
     * NumberFormatException. A missing VCF leaves the size unchanged.
     */
    private static SampleDetails getSampleDetailWithVCFFileSize(SampleDetails sampleDetails, Map<String, Object> userInputJsonMap){
        String individualBarcodeId = (String) userInputJsonMap.get("barcodeId");
        String analysisPluginOutDir = runinfoJsonMap.get("analysis_dir") + File.separator + pluginOutputFolder;
        
        String localVcfFilePath = PluginUtils.getIncrementalPluginResultsDir(dependsJsonMap, analysisPluginOutDir, "variantCaller");    
            
        if (null != individualBarcodeId && !individualBarcodeId.isEmpty()) {
            // Barcoded results sit in a subfolder named after the barcode.
            localVcfFilePath = localVcfFilePath + File.separator + individualBarcodeId;
        }

        File localVcfFile = new File(localVcfFilePath, "TSVC_variants.vcf");
        if (localVcfFile.exists()) {
            double bytes = localVcfFile.length();
            if (sampleDetails.getSampleSize()!= null && !sampleDetails.getSampleSize().trim().isEmpty()){
                bytes += Double.parseDouble(sampleDetails.getSampleSize());
            }
            // Stored through Double.toString, so whole byte counts gain ".0".
            sampleDetails.setSampleSize(Double.toString(bytes));
        }
        return sampleDetails;
    }

    // Adds the size of the local BAM file(s) of each sample to its SampleDetails.
    public static void getBAMFileSize(TsSampleInformation tsSampleInformation) {
        File localBamFile;
        ArrayList<Map<String, Object>> datasetsList = new ArrayList<>();
        logger.info("###  Getting BAMFileSize ### ");
        try {
            // A failure here is recorded as a warning instead of ending the size calculation.
            getBaseCallerMap((String) runinfoJsonMap.get("basecaller_dir"), datasetsList, tsSampleInformation);
        } catch (Exception x) {
            logger.info("Exception occured in getting datasetlist");
            tsSampleInformation.getWarningMessages().add("Exception occured in getting datasetlist");
        }
        if (!isBarcodeRun()) {
            logger.info("###  Getting BAMFileSize for Non Bar code run ### ");
            String upload = uploadFileTypeOption;
            try {
                // A missing "upload" key throws here and is caught, so the default option stays in
                // effect.
                upload = pluginconfigJsonMap.get("upload").toString().trim();
            } catch (Exception e) {
                logger.info("Exception occured in getting upload path due to ::" + e.getMessage());
            }

            // Only "both" and "bam_only" (any case) take BAM sizes into account. Any other option
            // skips the non-barcode size calculation.
            boolean bam =   String.valueOf(upload).equalsIgnoreCase("both") ||
                            String.valueOf(upload).equalsIgnoreCase("bam_only");
            if (bam) {
                String localBamFileName = "";
                localBamFile = null;
                // A non-barcode run has a single sample, taken from the first user-input entry.
                Map<String, Object> userInputJsonMap = runinfoPluginuserInputInfoJsonMaps.get(0);
                String sampleNameRefined = (String) userInputJsonMap.get("sample");
                String barcodeId = (String) userInputJsonMap.get("barcodeId");
                SampleDetails sampleDetails = tsSampleInformation.getSampleDetails().get(buildSampleKey(sampleNameRefined, barcodeId));
                if (null != sampleDetails) {
                    logger.info("### Sample Details exist :" + sampleDetails.getIrSampleName());
                    String sampleReference = "";
                    Map<String, Object> firstDataset = null;
                    firstDataset = datasetsList.get(0);
                    if (userInputJsonMap.containsKey("reference")) {
                        sampleReference = (String) userInputJsonMap.get("reference");
                        if (sampleReference == null) {
                            sampleReference = "";
                        }
                    }
                    // A non-empty reference selects rawlib.bam under analysis_dir. Otherwise the
                    // first dataset's basecaller_bam under basecaller_dir is used.
                    if (!sampleReference.isEmpty()) {
                        localBamFileName = "rawlib.bam";
                        localBamFile = new File((String) runinfoJsonMap.get("analysis_dir"), localBamFileName);
                    } else {
                        localBamFileName = (String) firstDataset.get("basecaller_bam");
                        localBamFile = new File((String) runinfoJsonMap.get("basecaller_dir"), localBamFileName);
                    }
                    tsSampleInformation.getSampleDetails().put(buildSampleKey(sampleNameRefined, barcodeId), getSampleDetailWithBAMFileSize(sampleDetails, localBamFile));
                }
            }
        } else {
            for (Map<String, Object> dataset : datasetsList) {
                String individualBarcodeId = "";
                String datasetName = (String) dataset.get("dataset_name");
                if (!validateDatasetName(datasetName)) {
                    continue;
                }
                // The barcode ID is the second "/"-separated field of dataset_name, for example
                // "a/BC01" gives "BC01".
                String[] datasetNameFields = datasetName.split("/");
                individualBarcodeId = datasetNameFields[1].trim();
                // Presence of the key alone excludes the dataset, whatever its value.
                if (dataset.containsKey("_iru_isFiltered"))
                    continue;

                String sampleNameRefined = barcodeSampleRefinedMap.get(individualBarcodeId);
                // Barcodes with no refined sample name, or whose sample was invalidated, get no
                // size.
                if (sampleNameRefined == null || sampleNameRefined.isEmpty() || inValidatedSamplesMap.containsKey(sampleNameRefined)) {
                    continue;
                }
                Map<String, Object> uip = barcodeUserInputMap.get(individualBarcodeId);
                SampleDetails sampleDetails = tsSampleInformation.getSampleDetails().get(buildSampleKey(sampleNameRefined, individualBarcodeId));
                if (null != sampleDetails) {
                    String localBamFileName = "";
                    localBamFile = null;
                    String sampleReference = "";

                    if (uip.containsKey("reference")) {
                        sampleReference = (String) uip.get("reference");
                        if (sampleReference == null) {
                            sampleReference = "";
                        }
                    }
                    // With a reference, each barcode's file is "<barcodeId>_rawlib.bam" under
                    // analysis_dir. Otherwise the dataset's own basecaller_bam is used.
                    if (!sampleReference.isEmpty()) {
                        localBamFileName = individualBarcodeId + "_rawlib.bam";
                        localBamFile = new File((String) runinfoJsonMap.get("analysis_dir"), localBamFileName);
                    } else {
                        localBamFileName = (String) dataset.get("basecaller_bam");
                        localBamFile = new File((String) runinfoJsonMap.get("basecaller_dir"), localBamFileName);
                    }
                    //calculating size of all the idependet bam filees.
                    tsSampleInformation.getSampleDetails().put(buildSampleKey(sampleNameRefined, individualBarcodeId), getSampleDetailWithBAMFileSize(sampleDetails, localBamFile));
                }
            }
        }
    }

    /**
     * Adds the file's length to the size already recorded, so repeated calls accumulate. For
     * example, a stored "1000.0" and a 500-byte file give "1500.0". A missing file leaves the
     * details unchanged. An unparsable stored size is dropped and replaced by the file length
     * alone. The same object is changed and returned.
     */
    private static SampleDetails getSampleDetailWithBAMFileSize(SampleDetails sampleDetails, File localBamFile) {
        if (localBamFile.exists()) {
            double bytes = localBamFile.length();
            logger.info(" Bytes File name   " + localBamFile + " File size " + bytes);
            if ((sampleDetails.getSampleSize() != null) && (!sampleDetails.getSampleSize().trim().isEmpty())) {
                try {
                    Double value = Double.parseDouble(sampleDetails.getSampleSize());
                    logger.info(" Bytes File name   " + localBamFile + " incement size up File size " + value);
                    bytes = bytes + value;
                } catch (NumberFormatException e) {
                    logger.info("Number Format exception occured");
                }
            }
            sampleDetails.setSampleSize(Double.toString(bytes));
        }
        return sampleDetails;
    }


    // Stores the sample details in TsSampleInformation and writes TsSampleInformation out.
    private static void writeSampleStatusInfo(SampleDetails sampleDetails, TsSampleInformation tsSampleInformation, String barcodeId) {
        // Keyed by the IR sample name with the same key format used for the size updates, so an
        // existing entry for that sample and barcode is replaced.
        tsSampleInformation.getSampleDetails().put(buildSampleKey(sampleDetails.getIrSampleName(), barcodeId), sampleDetails);
        IRUInfoUtil.writeTsSampleInformation(tsSampleInformation);
    }

    // Collects the set IDs (mapped to their sample names) on which an analysis can be started.
    private static Map<String, String> getSetIdSampleMapToStartAnalysis(ArrayList<Map<String, Object>> runinfoPluginuserInputInfoJsonMaps, TsSampleInformation tsSampleInformation, ResponseStatus responseStatus) throws Exception {
        WSStubConnections wsconn = WSStubConnections.getInstance();
        // Insertion order is kept, so set IDs come back in user-input order.
        Map<String, String> validBatchAnalysisSetIds = new LinkedHashMap<>(); //linked hashmap to maintain order
        Set<String> setIdSet = new HashSet<>();
        Set<String> sampleNameSet = new HashSet<>();
        for (Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {
            String sampleName = (String) userInputJsonMap.get("sample");

            // Only the first user-input entry per sample name is considered. The name is recorded
            // before the workflow checks, so a later entry for that sample is ignored even when
            // the first one was skipped.
            if (sampleNameSet.contains(sampleName)) {
                continue;
            }
            if (inValidatedSamplesMap.containsKey(sampleName))
                continue;

            sampleNameSet.add(sampleName);
            String setId = (String) userInputJsonMap.get("setid");

            String workflow = (String) userInputJsonMap.get("Workflow");
            if (workflow == null || workflow.isEmpty()) {
                continue; //Workflow Not specified, nothing to do.
            }
            if (!userEligibleToLaunchWorkflow(workflow, responseStatus)) {
                invalidateWorkflow(workflow, "No such workflow accessible for this user");
                logger.info("WARNING  :  Workflow \"" + workflow + "\" is not accessible for this user at this time. workflow is not launched on  setid \"" + setId + "\" for sample \"" + sampleName + "\"");
                tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.workflow.access.launch.warning"), workflow, setId, sampleName));
                continue;
            }
            // Only zero-cost workflows go on. A negative cost means the cost could not be
            // determined, and a positive cost means the analysis would be charged.
            if (e1_workflowCostCheck) {
                double costOfAnalysis = wsconn.getWorkflowCost(workflow, IRVersionFormattedForApi);
                if (costOfAnalysis < 0) {
                    invalidateWorkflow(workflow, "Unable to determine workflow cost");
                    String logPrintMesage = "Analysis not started for sample " + sampleName + " on workflow " + workflow + " due to error in determining the cost of the workflow.    setId: " + setId;
                    logger.info(logPrintMesage);
                    tsSampleInformation.getWarningMessages().add(logPrintMesage);
                    continue;
                } else if (costOfAnalysis > 0) {
                    String logPrintMesage = "Analysis not started for sample " + sampleName + " on workflow \"" + workflow + "\", due to a cost associated with the workflow.    setId: " + setId;
                    logger.info(logPrintMesage);
                    tsSampleInformation.getWarningMessages().add(logPrintMesage);
                    invalidateWorkflow(workflow, "Associated costs exists");
                    continue;
                }
            }

            String applicationType = (String) userInputJsonMap.get("ApplicationType");
            if (applicationType == null || applicationType.isEmpty()) {
                String logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.analysis.start.error"), workflow, setId);
                logger.info(logPrintMessage);
                tsSampleInformation.getWarningMessages().add(logPrintMessage);
                continue;
            }
            // Set IDs are deduplicated by the unprefixed ID. An ID is recorded only after
            // canStartAnalysis succeeds, so a later entry with the same ID is still tried after a
            // failure.
            if (setIdSet.contains(setId))
                continue;

            String bamVcfSetId = setId;
            // Annotation analyses start on the VCF set, for example "S1" becomes "VCF_S1". The
            // returned map is keyed by this prefixed ID.
            if (applicationType.equals("Annotation")) {
                bamVcfSetId = "VCF_" + bamVcfSetId;
            }

            try {
                String canStartAnalysis = wsconn.canStartAnalysis(bamVcfSetId);
                // Any answer other than "true" (any case) counts as not startable. Exceptions are
                // reported per set ID so the remaining entries are still processed.
                if (canStartAnalysis.equalsIgnoreCase("true")) {
                    setIdSet.add(setId);
                    validBatchAnalysisSetIds.put(bamVcfSetId, sampleName);
                } else {
                    String logMessage = "canStartAnalysis is false, not adding setId" + bamVcfSetId + " for batch";
                    logger.warn(logMessage);
                    tsSampleInformation.getWarningMessages().add(logMessage);
                }
            } catch (Exception e) {
                String logMessage = "Error: canStartAnalysis is false, not adding setId" + bamVcfSetId + " for batch " + e.getMessage();
                logger.error(logMessage);
                tsSampleInformation.getWarningMessages().add(logMessage);
            }
        }
        // Batch metadata is saved only for IR versions compatible with 5.10, and only when more
        // than one set ID qualified.
        if (ClientUtils.isVersionCompatible("5.10", IRVersionFormattedForApi) && validBatchAnalysisSetIds.size() > 1) {
            String metaRequest = null;
            metaRequest = getBatchAnalysisMetaRequest(validBatchAnalysisSetIds);
            logger.info(">>> metaRequest for saveBatchAnalysisMeta: " + metaRequest);
            wsconn.saveBatchAnalysisMeta(metaRequest);
        }
        return validBatchAnalysisSetIds;
    }

    // Key of a sample in the sample details map.
    private static String buildSampleKey(String sampleName, String barcodeId) {
        // For example, "S1" and "BC01" give "S1_BC01". A null barcode ID yields "S1_null" through
        // string concatenation.
        return sampleName + "_" + barcodeId;
    }
}
