package com.pelrotra.ionreporter.clients.irutorrentplugin;

import com.pelrotra.ionreporter.clients.irucore.ClientUtils;
import com.pelrotra.ionreporter.clients.irucore.FileUploader;
import com.pelrotra.ionreporter.clients.irucore.WSStubConnections;
import com.pelrotra.ionreporter.clients.irutorrentplugin.model.TsSampleInformation;
import com.pelrotra.ionreporter.common.Util;
import com.pelrotra.ionreporter.util.StatusReporter;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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
	static String w = null;
	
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
	 * @param dontUploadToS3
	 * @return file key
	 * @throws IOException 
	 */
	public static String uploadAFile(String furtherDir, String dstFileName, String sourceFileToUpload, boolean dontUploadToS3) throws IOException{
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
		if(!dontUploadToS3)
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
}
