package com.pelrotra.ionreporter.clients.irutorrentplugin;
import com.pelrotra.ionreporter.clients.irucore.ClientUtils;
import com.pelrotra.ionreporter.clients.irucore.UploadTimeTracker;
import com.pelrotra.ionreporter.clients.irucore.WSStubConnections;
import com.pelrotra.ionreporter.common.ResponseStatus;
import com.pelrotra.ionreporter.common.UserDetailsJson;
import com.pelrotra.ionreporter.util.StatusReporter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;

public class LauncherForUploadOnly {

    private static Logger logger            =   null;                      //   logger

    static  String  protocol                =   "";                        //   GRWS protocol
    static  String  userName                =   "";                        //   GRWS user
    static  String  password                =   "";                        //   GRWS password
    static  String  base64CodedPassword     =   "";                        //   GRWS password coded in Base64
    static  String  authToken	            =   "";                        //   GRWS auth token if any

    static  String  serverAddress	        =   "";                        //   GRWS address
    static  String  port	                =   "";                           //   GRWS port        "8080"
    // All input options from the CLI (obtained from IR)
    static  String  runOption	            =   "";
    static String pluginExecTimeStamp = "";
    static String pluginSubmissionCount = "";

    static  Map<String, String> inValidatedSamplesMap  =   new HashMap<String, String>();
    static  Map<String, String> inValidatedVCFSamplesMap  =   new HashMap<String, String>();
    static  List<String> validatedVCFSamplesList =   new ArrayList<String>();

    static	Map<String, Object> runinfoJsonMap = new HashMap<String, Object>(); //  input_parameters.json   to "runinfo" section of the plugin json
    static	ArrayList<Map<String, Object>> runinfoPluginuserInputInfoJsonMaps = new ArrayList<Map<String, Object>>(); //  input_parameters.json   to  "runinfo":"plugin":"userInputInfo" section of the plugin json
    static	Map<String, Object> dependsJsonMap = new HashMap<String, Object>(); //  input_parameters.json   to   "runinfo":"plugin":"depends" section of the plugin json

    /**
     * Default report versions; the display form has its "IR " prefix stripped before it goes into
     * readset metadata.
     */
    static String TSReportVersion   =   "3.2.1-1";
    static String IRVersion         =   "42"; //  12 for IR 1.2, 14 for IR 1.4 etc
    static String IRVersionFormattedForDisplay =    "IR 4.2"; //"IR 14"
    static String IRVersionFormattedForApi  =    "42"; //"1.4" or "14"
    static double IRVersionFormattedDouble  =    4.2; // 14.0

    /**
     * Appended to "/grws" when the connection URL is built, so a value of "_1_2" gives a path
     * ending in "/grws_1_2/".
     */
    static String GRWSVersion         =   "_1_2"; //  "_1_2" is the base version, appended to "/grws" in the server url

    /**
     * Rebuilt by every vcf sample upload and read later when bam samples are defined, so vcf
     * uploads must run before bam sample definition.
     */
    static String sampleUploadPath = ""; //    reference to the Upload folder where GRWS will keep uploaded file streams. Query GRWS for this

    static String instrument_serial_number = "";

    static boolean s3UploadRequired = true;
    static boolean uploadBam = true;
    static boolean uploadVcf = true;
    static boolean uploadedPdfReport = false;

    private static StatusReporter statusReporter = null;

    /**
     * Fixed bytes written as the body of every ".uploaded" flag file; only the file's presence is
     * used.
     */
    static final byte[] smallFileContent = {49, 50, 51}; //  content of the ".uploaded" flag files

    private static long startTime;
    private static long statusUpdate = 0L;
    private static long uploadRemainingTime = 0L;
    private static int progress = 0;
    public static long totalSize;
    public static long sizeReamining;

    /**
     * Chosen once at class load, so the platform check runs before any option is read.
     */
    private static String pluginOutputFolder = PluginUtils.isValkyrieBasedTS() ? "plugins" : "plugin_out";


    /**
     * This URL always ends in "/grws_1_2/" and ignores GRWSVersion, unlike the URL built in
     * basicConnectionOpen.
     */
    private static String getServerUrl() {
        return protocol + "://" + serverAddress + ":" + port + "/grws_1_2/";
    }


    private static int basicConnectionOpen(UserDetailsJson userDetailsJson) {

        String serverUrl = protocol + "://" + serverAddress + ":" + port + "/grws" + GRWSVersion + "/";
        WSStubConnections wsconn = WSStubConnections.getInstance();
        wsconn.setProtocol(protocol);
        wsconn.setServerURL(serverUrl);
        // The server address is set only when one was given, so an empty option leaves the shared
        // connection's address unchanged.
        if (serverAddress != null && !serverAddress.isEmpty())
            wsconn.setServerAddress(serverAddress);
        wsconn.setAuthToken(authToken);
        wsconn.setVersionVar(IRVersionFormattedForApi);
        // Returns the status code of the shared singleton connection; every later
        // WSStubConnections.getInstance() call uses what is set here.
        return wsconn.openConnection(new ResponseStatus(), userDetailsJson);
    }


    /**
     * Copies the CLI options into the static settings; options that are absent keep their current
     * values.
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
            // Only IRVersion is updated from "-v"; the display, API and numeric version fields
            // keep their defaults.
            IRVersion =  ClientUtils.getIRVersionFormattedForApi(cl.getOptionValue ("v")) ;
        }
        if (cl.hasOption ("o")) {
            runOption =  cl.getOptionValue ("o") ;
        }

        // The password arrives Base64 coded, so it is decoded only after "-w" has been read.
        Base64 codec = new Base64();
        password = new String(codec.decode(base64CodedPassword));

    }


    /**
     * Maps a label such as "IR14" to "14"; any label not listed falls back to "12".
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
     * Upload order matters: the vcf uploads set sampleUploadPath and the pdf flag that the bam
     * definitions below depend on.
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

        if (uploadBam) {
            //   only define the bam samples, vcf samples are defined individually right after their files are uploaded

            HashMap<String, String> validSamplesMapFromReporter      =   statusReporter.getValidSamplesAndRPaths() ;
            // An empty map is only logged; the loops below still run, but no bam sample gets
            // defined.
            if (validSamplesMapFromReporter.isEmpty()) {
                logger.info("onPostEvent()     No valid list of bam samples found for sample definition");
            }

            Set<String> sampleNameSet = new HashSet<String>();
            Set<String> setIdSet = new HashSet<String>();

            // Several userInputInfo entries can share a sample name; only the first entry for each
            // name is processed.
            for (Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps ) {	// read the userInputInfo from the plugins json

                String sampleName = (String)userInputJsonMap.get("sample");
                if (sampleNameSet.contains(sampleName))
                    continue;
                else
                    sampleNameSet.add(sampleName);

                processPostEventSingleSample("bam", userInputJsonMap, setIdSet, validSamplesMapFromReporter);

            }


            // The set is cleared so the analysis pass sees each sample again, with the same
            // first-entry rule.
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

        // Sends the final 100% status after all uploads and definitions, whatever their outcome.
        ClientUtils.progressReport(0, 100, "Completed", "",0L); // make sure you can send 100% then


    }


    //  Defines a single bam sample from its uploaded readsets once all file uploads are done

    private static void processPostEventSingleSample(String sampleType, Map<String ,Object> userInputJsonMap, Set<String> setIdSet, HashMap<String, String> validSamplesMapFromReporter) throws Exception {

        // The done flag is written before the wait, so the server learns the sample's uploads are
        // finished before it is defined.
        doUploadSampleUploadDoneFile(sampleType, userInputJsonMap);

        //  ensure all file uploads are really complete before proceeding
        waitForAllFileUploadsToComplete();

        //   make sure you are using only valid samples in the define sample
        WSStubConnections wsconn =    WSStubConnections.getInstance();

        // Servers older than 4.0 only get a status update; from 4.0 on the sample is defined
        // through importSample.
        if ( IRVersionFormattedDouble < 4.0 ) {
            wsconn.updateSampleStatus("BULK_UPLOAD_COMPLETE", (String)userInputJsonMap.get("sample"));
        }
        else {
            // Defines only a sample that the reporter lists as valid, that matches this entry and
            // that has no recorded failure.
            for (String sampleName : validSamplesMapFromReporter.keySet()) {

                if (! sampleName.equals(userInputJsonMap.get("sample")))
                    continue;

                if ( inValidatedSamplesMap.containsKey(sampleName ) )
                    continue;

                String rPaths = validSamplesMapFromReporter.get(sampleName);

                if (rPaths != null && ! rPaths.isEmpty() ) {

                    // The sample metadata file is expected at
                    // <sampleUploadPath>/<sample>/s.<sample>.metadata.properties.
                    String sMetaDataFilePath    =   sampleUploadPath+File.separator+sampleName+File.separator+"s."+sampleName+".metadata.properties";  //  define_root/data_root/combo_folder/sample_folder/sample_meta_data_file

                    String gender       =   (String)userInputJsonMap.get("Gender");
                    // A missing or empty gender is reported as "Unknown".
                    if (gender == null || gender.isEmpty()) gender = "Unknown";
                    statusReporter.setDstSampleStatus(sampleName, "Gender", gender);

                    boolean importSuccess   =   false;
                    try {
                        statusReporter.setDstSampleStatus(sampleName, "fileType", "bam");
                        logger.info( " defining sample " + sampleName);
                        importSuccess   =   wsconn.importSample(sampleName, sMetaDataFilePath, rPaths, false);
                        // "Defined" is set whenever no exception is thrown; a false return is
                        // changed to "NotDefined" below.
                        statusReporter.setDstSampleStatus(sampleName, "definitionStatus", "Defined");
                    }
                    catch (Exception e) {
                        importSuccess   =   false;
                        logger.info( "   unable to define sample " + sampleName  +"  " ,e);
                    }

                    if (!importSuccess)  {
                        String reason   =   "unable to define sample " + sampleName;
                        // Reasons build up per sample; for example "VCF file not found && unable
                        // to define sample X".
                        if (inValidatedSamplesMap.containsKey(sampleName) )  reason = (String)inValidatedSamplesMap.get(sampleName)+ " && "  + reason;
                        // unable to define sample due to unknown reasons
                        statusReporter.setDstSampleStatus( sampleName, "definitionStatus", "NotDefined");
                        statusReporter.setDstSampleStatus( sampleName, "reason", reason);
                        inValidatedSamplesMap.put(sampleName, reason);
                        logger.info("WARNING  :  Skipping all further activity on sample " +  sampleName);
                    }

                    // The local copy is deleted whether or not the definition succeeded; names
                    // starting with "VCF_" are left alone.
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

        // This only fetches the shared connection; it starts no analysis and uses none of its
        // arguments.
        WSStubConnections.getInstance();


    }



    //  Uploads and defines the vcf sample of one userInputInfo entry.
    //  Returns 0 on success, 1 on failure and 2 when the vcf upload is skipped.
    private static int doUploadSingleSampleVcfFiles( Map<String, Object> userInputJsonMap) throws FileNotFoundException, IOException, RuntimeException {

        // Return 2 means skipped (vcf upload turned off or RNA sample) and is not counted as a
        // failure.
        if (uploadVcf == false) return 2;

        // skip RNA samples
        if ( userInputJsonMap.containsKey("NucleotideType") )  {
            String nType = (String)userInputJsonMap.get("NucleotideType");
            if ( nType != null && !nType.isEmpty() && "RNA".equals(nType) ) {
                return 2;
            }
        }

        boolean uploadVcfOnly = false;
        // In vcf-only mode some failures either abort the whole run or are tolerated instead of
        // skipping the sample.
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

            // In vcf-only mode nothing else can be uploaded, so a missing upload path aborts the
            // run; otherwise only this sample fails.
            if (uploadVcfOnly)
                throw new RuntimeException(x);
            else
                return 1;
        }


        String dataRootSubFolder    =   pluginExecTimeStamp;
        // Example: upload path "/up", timestamp "T" and count "2" give "/up/T/2".
        sampleUploadPath                            =   organizationLevelUploadPath + File.separator + dataRootSubFolder + File.separator + pluginSubmissionCount ;
        logger.info( "sample upload destination path is " + sampleUploadPath);

        //   discover the pdf file for use in this run
        //   discover this before the readset upload because the r file needs this pdf path
        String dstPdfReportFilepath     =   sampleUploadPath + File.separator + "report.pdf";  // assumes the pdf report keeps its default name
        // If the pdf report was not uploaded, an empty path is recorded so the readset metadata
        // does not point to a missing report.
        if (uploadedPdfReport == false) dstPdfReportFilepath = "";
        userInputJsonMap.put("report.pdf.dst.path",dstPdfReportFilepath);
        String sampleNameRefined = (String)userInputJsonMap.get("vcfSample");
        // Spaces become underscores, so "my sample" is uploaded as "my_sample".
        sampleNameRefined = sampleNameRefined.replace(' ', '_');

        String individualBarcodeId                              =    (String)userInputJsonMap.get("barcodeId");

        String analysisPluginOutDir                             =   runinfoJsonMap.get("analysis_dir")+File.separator+pluginOutputFolder; // "/results_dir/plugin_out";

        String localVcfFilePath                                 =   PluginUtils.getIncrementalPluginResultsDir(dependsJsonMap,analysisPluginOutDir,"variantCaller");

        // Checking if the variantCaller results directory is present or not
        File localVcfFilePathFile							    =	new File(localVcfFilePath);

        // A missing variantCaller directory fails the sample only when bam files are uploaded too;
        // vcf-only mode goes on to the file check.
        if( !localVcfFilePathFile.isDirectory() && !uploadVcfOnly)
        {
            logger.info("doUploadSingleSampleVcfFiles : No variant calling could be found.");
            return 1;
        }


        // Barcoded runs keep each barcode's results in a subfolder named after the barcode id.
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
        String dstVcfFilePath                                   =   sampleUploadPath+File.separator+sampleNameRefined+File.separator+dstVcfFileName;

        String vcfUploadKey                                     =   uploadAFile( sampleNameRefined, dstVcfFileName, localVcfFile.getAbsolutePath(), true );
        HashMap<String, HashMap<String, Object>> uploadResult   =   waitForAFileUploadToComplete(vcfUploadKey);

        statusReporter.setDstFileStatus( dstVcfFilePath, "fileType", "vcf");
        // The wait result is keyed by upload key and carries an "error" flag, where 1 means
        // failure, plus a status text.
        if((Integer)uploadResult.get(vcfUploadKey).get("error") == 1) {
            String reason = "Unable to upload vcf file  " + vcfUploadKey + "   " + (String)uploadResult.get(vcfUploadKey).get("status");
            logger.info("ERROR  :  "  + reason );
            logger.info("WARNING  :  Skipping all further activity on VCF sample " +  sampleNameRefined);
            if (inValidatedVCFSamplesMap.containsKey(sampleNameRefined) )  reason = (String)inValidatedVCFSamplesMap.get(sampleNameRefined)+ " && "  + reason;
            statusReporter.setDstFileStatus( dstVcfFilePath, "uploadStatus", "NotUploaded");
            statusReporter.setDstFileStatus( dstVcfFilePath, "reason", reason);
            inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
            return 1;
        }
        statusReporter.setDstFileStatus( dstVcfFilePath, "uploadStatus", "Uploaded");
        String readsetPaths                        =   statusReporter.getDstSampleStatus( sampleNameRefined, "readsetPaths");
        // Paths are joined with commas, so a sample that already has readsets keeps them and gets
        // this vcf path added.
        if (readsetPaths != null && ! readsetPaths.isEmpty()) readsetPaths =  readsetPaths+","+dstVcfFilePath;
        else readsetPaths =  dstVcfFilePath;
        statusReporter.setDstSampleStatus( sampleNameRefined, "readsetPaths", readsetPaths);

        //	upload the variantCaller parameter file when it is present and not empty
        String localVcfLocalParametersFileName = "local_parameters.json";
        File localcfLocalParametersFile = new File(localVcfFilePath,localVcfLocalParametersFileName);
        // An empty parameter file is treated as missing; the upload continues either way, and this
        // upload is not waited for here.
        if (localcfLocalParametersFile.exists() && localcfLocalParametersFile.length() > 0L)
        {
            uploadAFile( sampleNameRefined, localVcfLocalParametersFileName, localcfLocalParametersFile.getAbsolutePath(), false );
        }
        else
        {
            logger.info("WARNING  :  Unable to find valid (nonzero size) variantCaller parameter file " +  localcfLocalParametersFile.getAbsolutePath());
        }

        try {
            uploadSampleMetaDataFile( "vcf",  userInputJsonMap);
        }
        catch (Exception x) {
            String reason = "Unable to upload the vcf sample metadata file";
            logger.info("ERROR  :  "  + reason );
            logger.info("WARNING  :  Skipping all further activity on VCF sample " +  sampleNameRefined);
            if (inValidatedVCFSamplesMap.containsKey(sampleNameRefined) )  reason = (String)inValidatedVCFSamplesMap.get(sampleNameRefined)+ " && "  + reason;
            inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
            return 1;
        }


        // Every ".vcf" in the name is removed; "TSVC_variants.vcf" gives "r.TSVC_variants".
        String  rName                                           =   "r." + dstVcfFileName.replace(".vcf", "");
        String dstRMetadataFileName                             =   rName + ".metadata.properties";
        String destinationRMetadataFilePath                     =   sampleUploadPath+File.separator+sampleNameRefined+File.separator+dstRMetadataFileName;

        String sampleBarcode                                    =   "";

        // Upload the readset metadata
        // No such thing as a permission level on vcf files
        String IRVersionForMetaData = IRVersionFormattedForDisplay.replace("IR ", ""); //  IRVersion
        // The r metadata file needs dstPdfReportFilepath, which is why the pdf path is worked out
        // earlier.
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
            if (inValidatedVCFSamplesMap.containsKey(sampleNameRefined) )  reason = (String)inValidatedVCFSamplesMap.get(sampleNameRefined)+ " && "  + reason;
            inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
            return 1;
        }

        // upload the readset completion flag file
        try {
            //    upload the smallFileContent as r.<datafileName>.uploaded
            ResponseStatus responseStatus = new ResponseStatus();
            // The flag file is written only after the r metadata upload succeeded, so its presence
            // marks a complete readset.
            wsconn.uploadAFileFromBytes(sampleNameRefined, rName+".uploaded", smallFileContent, responseStatus);
        }
        catch (Exception e) {
            String reason = "Unable to upload flag completion of readset file upload  "+ rName+".uploaded" ;
            logger.info("ERROR  :  "  + reason + "  ", e );
            logger.info("WARNING  :  Skipping all further activity on sample " +  sampleNameRefined);
            if (inValidatedVCFSamplesMap.containsKey(sampleNameRefined) )  reason = (String)inValidatedVCFSamplesMap.get(sampleNameRefined)+ " && "  + reason;
            inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
            return 1;
        }

        // All pending uploads, including the parameter file, must finish before the sample is
        // defined.
        waitForAllFileUploadsToComplete();

        String gender                           =   (String)userInputJsonMap.get("Gender");
        if (gender == null || gender.isEmpty()) gender = "Unknown";
        statusReporter.setDstSampleStatus(sampleNameRefined, "Gender", gender);

        String SMetadataFileName                =   "s." + sampleNameRefined + ".metadata.properties";
        String sMetadataDestinationPath         =   sampleUploadPath+File.separator+sampleNameRefined;

        boolean importSuccess                   =   false;
        try {
            statusReporter.setDstSampleStatus(sampleNameRefined, "fileType", "vcf");
            // The only readset passed is the r metadata path set after its upload succeeded.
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
            if (inValidatedVCFSamplesMap.containsKey(sampleNameRefined) )  reason = (String)inValidatedVCFSamplesMap.get(sampleNameRefined)+ " && "  + reason;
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
        // The done flag is written last, after definition and cleanup.
        if( doUploadSampleUploadDoneFile("vcf", userInputJsonMap) != 0 ) {
            String reason = "unable to flag the completion of vcf sample definition "+ sampleNameRefined + ".done";
            logger.info("ERROR  :  " + reason );
            logger.info("WARNING  :  Skipping all further activity on sample " +  sampleNameRefined);
            if (inValidatedVCFSamplesMap.containsKey(sampleNameRefined) )  reason = (String)inValidatedVCFSamplesMap.get(sampleNameRefined)+ " && "  + reason;
            inValidatedVCFSamplesMap.put(sampleNameRefined, reason);
            return 1;
        }
        else {
            // A sample counts as valid only if no failure was recorded for it earlier, even when
            // every step here succeeded.
            if (! inValidatedVCFSamplesMap.containsKey(sampleNameRefined) ) {
                validatedVCFSamplesList.add(sampleNameRefined );    // VCF portion is complete here
                return 0;
            }
            else return 1;
        }

    }



    private static void doUploadVcfFiles() throws FileNotFoundException, IOException, RuntimeException {

        // The start time is set even when vcf upload is off, before the early return.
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
            // Vcf-only progress starts at 8% and the remaining 92% is shared out per sample.
            ClientUtils.progressReport(0, 8, "Starting upload of VCF only", "",statusUpdate);
        }

        if (isBarcodeRun() == false) {

            // A run without barcodes uses only the first userInputInfo entry; an empty list would
            // throw here.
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
                if (status == 0) atleastOneVcfFound = true;

                // update the progress in case of vcf only is running
                progress = i * 92 / runinfoPluginuserInputInfoJsonMaps.size();

                // Remaining work is counted in entries, not bytes, for the time estimate.
                sizeReamining = totalSize - i;

                if (uploadVcfOnly == true) {

                    uploadRemainingTime = UploadTimeTracker.getTimeRemainingBySize(totalSize, sizeReamining, startTime);
                    statusUpdate = uploadRemainingTime;

                    ClientUtils.progressReport(0, 8 + progress, "uploading Vcf files only ...", "" , statusUpdate);

                }
                i++;
            }
        }


        // Waits for any uploads still running, such as parameter files, before the summary and
        // final progress.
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

} // end of class LauncherForUploadOnly
