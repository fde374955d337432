package com.pelrotra.ionreporter.clients.irutorrentplugin;
import com.pelrotra.ionreporter.clients.irucore.ClientUtils;
import com.pelrotra.ionreporter.clients.irucore.FileUploader;
import com.pelrotra.ionreporter.clients.irucore.WSStubConnections;
import com.pelrotra.ionreporter.util.StatusReporter;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;

public class LauncherForUploadOnly {

   private static int quickMode = 0;
   private static Logger logger = null;
   private static BufferedWriter 		blockStatusBW = null;
   private static StringBuffer forBlockStatusPre = new StringBuffer();
   private static StringBuffer forBlockStatus = new StringBuffer();
    
    static JsonFactory jf = new JsonFactory();
    static ObjectMapper m = new ObjectMapper();
    static String w = null;
    static String protocol = "";
    static String userName = "";
    static String password = "";
    static String base64CodedPassword = "";
    static String authToken="";
    static String serverAddress = "";
    static String port = "";
    static String runOption = "";
    static String pluginExecTimeStamp = "";
    static String pluginSubmissionCount = "";
    static String uploadSessionTrackID = "";

    static boolean bStopAnalysisOnShutdown = false;
    static String torrentPluginConfigJSONFileName = "";
    
    static HashMap<String,Object> fileUploaderThreads = new HashMap<String,Object>();
    static ObjectMapper jsonMapper = new ObjectMapper();
    static Properties iruProperties = new Properties();
    static Map<String, String> barcodeSampleRefinedMap = new HashMap<String, String>();
	static Map<String, String> barcodeVcfSampleRefinedMap = new HashMap<String, String>();
	static Map<String, Map<String, Object>> barcodeUserInputMap = new HashMap<String, Map<String,Object>>();
	static Map<String, String> inValidatedSamplesMap = new HashMap<String, String>();
	static Map<String, String> inValidatedVCFSamplesMap = new HashMap<String, String>();
    static List<String> validatedSamplesList = new ArrayList<String>();
	static List<String> validatedVCFSamplesList = new ArrayList<String>();
    static List<String> ignoredBamSamplesList = new ArrayList<String>();
	static Map<String, Integer> barcodeBamCountsMap = new HashMap<String, Integer>();
	static HashMap<String, String> sampleNameWorkflowNameMapForEmail = new HashMap<String, String>();

    static Map<String,Object> startPluginJsonMap = null;
    static Map<String,Object> runinfoJsonMap = new HashMap<String,Object>();
	static Map<String,Object> sampleinfoJsonMap = new HashMap<String,Object>();
    static Map<String,Object> runinfoPluginJsonMap = new HashMap<String,Object>();
    static Map<String,Object> runinfoPluginuserInpJsonMap = new HashMap<String,Object>();
    static ArrayList<Map<String, Object>> runinfoPluginuserInputInfoJsonMaps = new ArrayList<Map<String, Object>>();
    static Map<String,Object> runpluginJsonMap = new HashMap<String,Object>();
    static Map<String,Object> planJsonMap = new HashMap<String,Object>();
    static Map<String,Object> planBarcodedSamplesJsonMap = new HashMap<String,Object>();
    static Map<String,Object> pluginconfigJsonMap = new HashMap<String,Object>();
    static Map<String,Object> expMetaJsonMap = new HashMap<String,Object>();
    static Map<String,Object> dataManagementJsonMap = new HashMap<String,Object>();

    static Map<String,Object> dependsJsonMap = new HashMap<String,Object>();
    static boolean userInputsSectionIsAbsent = false;
	static boolean sampleInfoSectionIsAbsent = false;
	static boolean planBarcodedSamplesSectionIsAbasent = false;
	static boolean barcodesJsonFileIsAbsent = false; 

    static boolean presenceOfSignalProcessingInputFiles = true;
    static boolean presenceOfBaseCallerInputFiles = true;
    // Control the BAM uploads from the intermediate and output folders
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
    static String IRVersionFormattedForDisplay = "IR 4.2";
    static String IRVersionFormattedForApi = "42";
    static double IRVersionFormattedDouble = 4.2;
    static boolean isCloudIRServerDeployment = true;
    static String statusBlockSummaryHtmlFileName = "summary.html";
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
     * Each file segment is 128 MiB, which is 134,217,728 bytes.
     */
    static int fileSegmentSize = 128*1024*1024;
    static int numParallelStreams = 5;
    static int filesOpenCountMax = 5;
    static int segmentUploadRetryCount = 3;
    static int fileUploadRetryCount = 3;
	static int ctrlSignalsRetryCount = 3;
    // Connection settings for S3 uploads
    static int maxHttpConnectionsForS3 = 50;
    /**
     * Both S3 timeouts are in milliseconds, so 1,800,000 is 30 minutes.
     */
    static int connectionTimeOutForS3 = 1800000;
    static int socketTimeOutForS3 = 1800000;
    static boolean tcpKeepAliveForS3 = true;
    static int maxErrorRetryForS3 = 15;
    static int uploadAssemblyTimeoutInMinutes = 90;
    static boolean slowerTwoStageS3Upload = false;
    static int retryDirectS3BeforeSwitchingToTwoStageS3Upload = 3;
     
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

    private static StatusReporter	statusReporter = null;
    private static boolean flag_uploaderReady = false;

    /**
     * Whether all samples are invalid
     */
    private static boolean flag_allSamplesAreInvalid = false;
    private static String allSamplesInvalidReason = "";
    static final byte[] smallFileContent = {49, 50, 51};
    static String dstBedFilePath = null;
    private static long startTime;
    private static long statusUpdate = 0L;
    private static long uploadRemainingTime = 0L;
    private static int progress = 0;
    public static long totalSize;
    public static long sizeReamining;
    /**
     * The interval is in milliseconds, so 5000 is five seconds.
     */
    static final long timeInterval = 5000L;
    /**
     * The plugin output folder name is fixed once, when the class loads.
     */
    private static String pluginOutputFolder = PluginUtils.isValkyrieBasedTS() ? "plugins" : "plugin_out";

    
    /**
     * At shutdown this only logs when bStopAnalysisOnShutdown is set. It does not stop any upload
     * threads.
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
     * @param dontUploadToS3 If true, use the code path that uploads to s3.
     * @throws IOException 
     * @return String id for the file upload thread.
     */
    public static String uploadAFile( String furtherDir, String dstFileName, String sourceFileToUpload, boolean dontUploadToS3 )throws IOException 
    {
          	   FileUploader fup = new FileUploader();
          	   fup.setSampleUploadPath(sampleUploadPath);
          	   fup.setFurtherDir(furtherDir);
          	   fup.setSegmentSize(fileSegmentSize);
          	   fup.setDestinationFileName(dstFileName);
          	   fup.setSourceFile(sourceFileToUpload);
          	   fup.setResultsDir((String) runinfoJsonMap.get("results_dir"));
          	   fup.setIRVersionFormattedForApi(IRVersionFormattedForApi);
          	   fup.setFileRetryCount(fileUploadRetryCount);
          	   fup.setAvailableStorageSpaceCheck(e1_availableStorageSpaceCheck);
          	   // S3 upload is requested only when the global s3UploadRequired setting and this
          	   // call's flag are both true; either one being false sends the file down the non-S3
          	   // path.
          	   fup.setS3UploadsRequired(s3UploadRequired && dontUploadToS3);
          	   fup.setS3UploadIsDirect(s3UploadIsDirect);
               // Direct S3 uploads keep at most one file open at a time. The configured
               // filesOpenCountMax applies only to two-stage or non-direct uploads.
               if(s3UploadIsDirect && !slowerTwoStageS3Upload){
            	   fup.setFilesOpenCountMax(1);
               }else{
          	       fup.setFilesOpenCountMax(filesOpenCountMax);
               }
               fup.setRetryDirectS3BeforeSwitchingToTwoStageS3Upload(retryDirectS3BeforeSwitchingToTwoStageS3Upload);
            	   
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
               // The uploader runs on its own thread, so this method returns as soon as the thread
               // starts. Callers must wait on the returned key to learn the outcome.
               fup.start(); 
               
               // The key is furtherDir, the platform separator, then dstFileName. Uploading the
               // same destination twice before waiting replaces the earlier map entry, and that
               // earlier thread is then never waited on through this map.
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
   	HashMap<String,HashMap<String,Object>> returnHash = new HashMap<String, HashMap<String,Object>>();
   	FileUploader fupThread;
    // Uploads are waited on one at a time, so the total wait is set by the slowest upload and is
    // not the sum of all of them. HashMap iteration order is unspecified.
    for (String k: fileUploaderThreads.keySet())
    {
   	   fupThread = (FileUploader)fileUploaderThreads.get(k);
   	   // This blocks until the uploader thread ends, and only then is its status read. Reading the
   	   // status earlier could return a partial result.
   	   fupThread.waitForThisToDie();
   	   
   	   returnHash.put(k, fupThread.getFileStatus());
 
   	   try 
   	   {
			// This one-second pause after each finished upload adds about N seconds when N uploads
			// are tracked. It is also the only point where an interrupt is noticed.
			Thread.sleep(1*1000);
	   } catch (InterruptedException e) 
	   {
			logger.info( "Launcher.main() interrupted while waiting for all file uploads to finish. Currently waiting on  "+fupThread.getSourceFile());
			// On interrupt, the statuses gathered so far are returned, and the remaining uploads
			// are left unwaited.
			break;
	   }
    }
    // The map is always cleared, even after an interrupt, so the next call starts empty. Any
    // threads not yet waited on can no longer be reached by key.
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
       	HashMap<String,HashMap<String,Object>> returnHash = new HashMap<String, HashMap<String,Object>>();
       	FileUploader fupThread = null;
       	HashMap<String, Object> currentFileStatus = null;
       	 // An unknown key returns an empty map rather than null. The entry stays in
       	 // fileUploaderThreads, so a later waitForAllFileUploadsToComplete reports it again.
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
    	
    	// Each entry is one "key=value" line ending in a newline. The value is written as-is, so a
    	// value that holds a newline would spill onto an extra line.
    	bf.append(key + "="+map.get(keyInMap)+"\n");
    }
    private static void writeMetaDataKey (StringBuffer bf, String key, String value) throws IOException
    {
    	//See if we should write this key
    	if(value == null || value.isEmpty())
    		return;
    	
    	bf.append(key + "="+value+"\n");
    }
    private static StringBuffer writeReadSetMetadataProp( String sampleType, String dstFilePath, String serialNo, String report, String barcodeId, String sampleName, String TSVersion, String IRVersion, Map<String, Object> userInputJsonMap) throws IOException
    {
	    StringBuffer sb = new StringBuffer();
	    writeMetaDataKey(sb, "Sample.Name",  sampleName);
	    writeMetaDataKey(sb, "File.Path",  dstFilePath);
	    // Chip.ID comes from the class field tsChipId. No parameter sets it here.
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
	    // Run type is FRAGMENT when runMode is absent or equals "single" in any letter case. Any
	    // other value is written as PE.
	    if(runMode == null || runMode.equalsIgnoreCase("single"))
		    writeMetaDataKey(sb, "Sequencing.Run.Type", "FRAGMENT");
	    else
		    writeMetaDataKey(sb, "Sequencing.Run.Type", "PE");
	    writeMetaDataKey(sb, "Library.Preparation.Method",  "librarykitname", planJsonMap); 
	    writeMetaDataKey(sb, "Instrument.QC.File.Path",  report);
	    // The bedfile line is written only when a destination BED path has already been set on the
	    // class.
	    if (dstBedFilePath != null)
	    	writeMetaDataKey(sb, "bedfile", dstBedFilePath);
	    writeMetaDataKey(sb, "Barcode",  barcodeId);
	    writeMetaDataKey(sb, "Promo",  "promo", planJsonMap);
	    // The format comes only from the destination file suffix. Suffixes other than sff, bam and
	    // vcf write no Format line.
	    if (dstFilePath.endsWith("sff")) 
	    	writeMetaDataKey(sb, "Format",  "sff");
	    else if (dstFilePath.endsWith("bam")) 
	    	writeMetaDataKey(sb, "Format",  "bam");
	    else if (dstFilePath.endsWith("vcf")) 
	    	writeMetaDataKey(sb, "Format",  "vcf");
	    
	    writeMetaDataKey(sb, "Project.Name",  "project", expMetaJsonMap); 
	    writeMetaDataKey(sb, "Library.Name",  "library",  runinfoJsonMap); 
	    writeMetaDataKey(sb, "Run.Date",  "date",  planJsonMap); 
	    
        // The defaults describe a multi-block PROTON bulk upload that uses numBlocksString. A
        // run_type of "wholechip" in any case switches them to a single-block PGM, non-bulk
        // upload.
        String              run_type = (String)runpluginJsonMap.get("run_type");
        String instrumentModel     = "PROTON";
        String         bulkUpload  = "true";
        String          numBlocks  = numBlocksString;
        
        // run_type is read without a null check, so runplugin data is expected to hold it.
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
	    // Data.Current.Block comes from the class field blockId, not from a parameter. When
	    // blockId is empty, no line is written.
	    writeMetaDataKey(sb, "Data.Current.Block",  blockId);
	    writeMetaDataKey(sb, "IR.Uploader.Version",  "version", runinfoPluginJsonMap);
	    writeMetaDataKey(sb, "Torrent.Suite.Version",  TSVersion);
	    writeMetaDataKey(sb, "Ion.Reporter.Version",  IRVersion);
	    // The session tracking number is sent only when the IR version number is at least 1.6. For
	    // example, 4.2 includes it.
	    if(IRVersionFormattedDouble >= 1.6)
	    	writeMetaDataKey(sb, "SessionTrackingNo",  uploadSessionTrackID);
	    // These values come from the per-sample user input map. Their keys use different casing in
	    // the map than in the output, such as NucleotideType becoming nucleotideType.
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

        // These extra fields are added only when ClientUtils reports that IRVersionFormattedForApi
        // is compatible with "5.4".
        if(ClientUtils.isVersionCompatible("5.4", IRVersionFormattedForApi))
        {
        	writeMetaDataKey(sb, "analysis_date",  "analysis_date",  expMetaJsonMap);

        	// The sampleID plugin's output folder is located under the analysis dir, in the folder
        	// named by pluginOutputFolder. That folder is "plugins" on Valkyrie-based TS and
        	// "plugin_out" otherwise.
        	String  analysisPluginOutDir = runinfoJsonMap.get("analysis_dir") + File.separator + pluginOutputFolder; 
            String sampleID = "sampleID";
            String localSampleIDFilePath = "";

            // When this returns null or empty, no sampleID line is written.
            localSampleIDFilePath = PluginUtils.getIncrementalPluginResultsDir( dependsJsonMap, analysisPluginOutDir, sampleID);
            logger.info(">>> localSampleIDFilePath: " + localSampleIDFilePath);

            if ((localSampleIDFilePath != null) && (!localSampleIDFilePath.isEmpty()) )
            {
            	//check if the results.json from the sampleID plugin is available
        	    Map<String,Object> sampleIDresultsJsonMap = null;
        	    File sampleIDResultsJson = new File(localSampleIDFilePath , "results.json");            	    
        	    // If results.json is missing, only a warning is logged and the metadata is still
        	    // returned without a sampleID.
        	    if(sampleIDResultsJson.isFile())
        	    {
        	    	sampleIDresultsJsonMap = jsonMapper.readValue(sampleIDResultsJson, Map.class);
        	    	// For a barcoded result, the sample id is read from barcodes[barcodeId].
        	    	// Otherwise it comes from the top-level "Sample ID" entry.
        	    	Map<String,Object> sampleIDResultsJsonBarcodesMap = (Map<String,Object>)sampleIDresultsJsonMap.get("barcodes"); 
        	    	if (sampleIDResultsJsonBarcodesMap != null)
        	    	{
        	    		// This lookup assumes the barcode is listed in the plugin's barcodes map
        	    		// and has a "Sample ID" entry.
        	    		Map<String,Object> sampleIDResultsJsonIndividialBarcodesMap = (Map<String,Object>)sampleIDResultsJsonBarcodesMap.get(barcodeId); 
        	    		//get the sample id assigned to the current barcode id 
        	    		sampleID = sampleIDResultsJsonIndividialBarcodesMap.get("Sample ID").toString();
        	    	} else {
        	    		sampleID = sampleIDresultsJsonMap.get("Sample ID").toString();
        	    	}
        	    	// sampleID is written only after it has been read from results.json.
        	    	writeMetaDataKey(sb, "sampleID",  sampleID);
        	    } else {
        	    	logger.warn("Warning: Not finding file " + sampleIDResultsJson.getAbsolutePath());
        	    }
            }
        }

        // The caller receives the buffer and decides where the metadata is written.
        return sb;


    }



}
