package com.pelrotra.ionreporter.clients.irutorrentplugin;

import com.pelrotra.ionreporter.clients.irucore.ClientUtils;
import com.pelrotra.ionreporter.clients.irucore.UploadTimeTracker;
import com.pelrotra.ionreporter.clients.irucore.WSStubConnections;
import com.pelrotra.ionreporter.common.ResponseStatus;
import com.pelrotra.ionreporter.util.StatusReporter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.slf4j.Logger;

/**
 * Holds run-wide state in static fields that doUploadBamFiles reads and writes, so only one upload
 * pass per JVM can run at a time without them overwriting each other.
 */
public class LauncherForUploadOnly {
   
    private static Logger logger = null;
    
    static String pluginExecTimeStamp = "";
    static String pluginSubmissionCount = "";
    static Map<String,String> barcodeSampleRefinedMap =  new HashMap<String,String>();
    static Map<String,Map<String,Object>> barcodeUserInputMap =  new HashMap<String,Map<String,Object>>();
    static Map<String,String> inValidatedSamplesMap =  new HashMap<String,String>();
    static Map<String, Object> runinfoJsonMap = new HashMap<String, Object>();
    static ArrayList<Map<String,Object>> runinfoPluginuserInputInfoJsonMaps = new ArrayList<Map<String,Object>>();
    static Map<String, Object> pluginconfigJsonMap = new HashMap<String, Object>();
    static  String TSReportVersion = "3.2.1-1";
    static String IRVersionFormattedForDisplay = "IR 4.2";
    static  String IRVersionFormattedForApi    = "42";
    static  double IRVersionFormattedDouble    = 4.2;
    static String sampleUploadPath = "";
    static String instrument_serial_number = "";
    static String blockId = "";
    static String uploadFileTypeOption = "bam_only";
    static boolean uploadBam = true;
    static boolean uploadedPdfReport = false;
    private static StatusReporter statusReporter = null;
    private static boolean flag_allSamplesAreInvalid = false;
    private static String allSamplesInvalidReason = "";
    static final byte[] smallFileContent = {49, 50, 51};
    private static long startTime;
    private static long statusUpdate = 0;
    private static long uploadRemainingTime = 0;
    public static long totalSize;
    public static long sizeReamining;
    


    // upload bam files, create read sets, define samples
    private static int doUploadBamFiles() throws IOException, JsonParseException, JsonMappingException, FileNotFoundException, Exception, RuntimeException {

        startTime = System.currentTimeMillis();
        
        // dont upload any bam file when uploadBam is false. Just return 0
        if( !uploadBam )
            return 0;

        WSStubConnections wsconn = WSStubConnections.getInstance();
                
        String dataRootSubFolder = pluginExecTimeStamp;
        
        ClientUtils.setPluginDir( (String)runinfoJsonMap.get("plugin_dir") );
        
        ClientUtils.setCompressionTimeOut( 10 );
        
        ////////////////////////////////////////////////////////////////
        // get upload path
        ////////////////////////////////////////////////////////////////
        String organizationLevelUploadPath = wsconn.getUploadPath( new ResponseStatus() );
        sampleUploadPath = organizationLevelUploadPath + File.separator + dataRootSubFolder + File.separator + pluginSubmissionCount;
        logger.info("sample upload destination path is "+sampleUploadPath );
        
        int progressUploadsLow = 10;
        int progressUploadsHigh = 80;        
        String upload = uploadFileTypeOption;
                
        // The plugin config setting overrides the default option; if it is absent or unreadable,
        // uploadFileTypeOption is kept.
        try {
            upload = pluginconfigJsonMap.get("upload").toString().trim();
        } catch (Exception e) {
        }
        boolean bam = false;
        // Only "both" and "bam_only" enable bam uploads; any other value skips them.
        bam = (upload.compareTo("both") == 0 || upload.compareTo("bam_only") == 0 );

        // load the dataset map
        try{
            File basecallerJsonFile = new File( (String)runinfoJsonMap.get("basecaller_dir"), "datasets_basecaller.json");
            ArrayList<Map<String,Object>> datasetsList = new ArrayList<Map<String,Object>>();
            // Failure to read the basecaller datasets marks every sample invalid and aborts the
            // upload.
            try {
                getBaseCallerMap( (String)runinfoJsonMap.get("basecaller_dir"), datasetsList );
            } catch (Exception x) {
                LauncherForUploadOnly.flag_allSamplesAreInvalid = true;
                LauncherForUploadOnly.allSamplesInvalidReason = "BaseCaller Error";
                throw new RuntimeException("ERROR  :  BaseCaller Files Reading Error on Torrent Suite Analysis",  x);
            }
       
            // A non-barcoded run always uses the first user input entry and the first dataset as
            // its single sample.
            if( !isBarcodeRun() ) { // non-barcoded run: a single sample
                logger.info("Is not a barcoded analysis");
                if (bam == true) {
                statusUpdate = uploadRemainingTime;
                    ClientUtils.progressReport(0, progressUploadsLow, "Uploading data...", "", statusUpdate);  
                    String sampleNameRefined = null;
                    Map<String, Object> userInputJsonMap = null;
                    
                    try{
                        // A missing entry or empty sample name returns 1 without uploading
                        // anything.
                        userInputJsonMap = runinfoPluginuserInputInfoJsonMaps.get(0);
                        sampleNameRefined = (String) userInputJsonMap.get("sample");
                        if( sampleNameRefined == null || sampleNameRefined.isEmpty() ) {
                            logger.info("ERROR    Could not retrieve sample name");
                            return 1;
                        }
                    }catch(Exception x){
                        logger.info("ERROR    Unable to retrieve sample name");
                        return 1;
                    }
                    // Sample names use underscores in place of spaces, matching the keys of
                    // inValidatedSamplesMap and the upload paths.
                    sampleNameRefined = sampleNameRefined.replace(' ', '_'); // convert spaces to underscores
                    if( inValidatedSamplesMap.containsKey(sampleNameRefined)) {
                        return 1;
                    }
                    
                    Map<String,Object> dataSet0 = null;
                    try{
                        dataSet0 = datasetsList.get(0);
                        if(dataSet0 == null || dataSet0.isEmpty()) {
                            logger.info("ERROR    Could not retrieve basecaller bam file information for  " + sampleNameRefined );
                            return 1;
                        }
                    }catch(Exception x){
                        logger.info("ERROR    Unable to retrieve basecaller bam file information for  " + sampleNameRefined);
                        return 1;
                    }
                    // A filtered single sample returns 0: it counts as success, but nothing is
                    // uploaded.
                    if( dataSet0.containsKey("_iru_isFiltered")) {
                        logger.info("");
                        logger.info("WARNING    BAM FILTERED   " +dataSet0.get("_iru_isFiltered"));
                        logger.info("");
                        return 0;
                    }

                // if user has specified a reference, upload rawlib.bam else upload basecaller bam
                String localBamFileName = "";
                File localBamFile = null;

                boolean isRNASample = false;
                if( userInputJsonMap.containsKey("NucleotideType") && userInputJsonMap.get("NucloetideType") != null && userInputJsonMap.get("NucloetideType").equals("RNA") ) { 
                    isRNASample = true;
                }

                String sampleReference = "";
                if( userInputJsonMap.containsKey("reference") ) {
                    sampleReference = (String)userInputJsonMap.get("reference");
                    if( sampleReference == null ) sampleReference = "";
                }

                // With a reference, the aligned rawlib.bam from the analysis directory is sent;
                // without one, the unaligned basecaller bam is sent.
                if( !sampleReference.isEmpty() ) { // user has specified a reference
                    logger.info("Uploading MAPPED BAM File for sample "+sampleNameRefined);
                    localBamFileName = "rawlib.bam";
                    localBamFile = new File( (String)runinfoJsonMap.get("analysis_dir") , localBamFileName);
                } else { // reference not specified. upload basecaller bam
                    logger.info("Uploading UNMAPPED BAM File for sample "+sampleNameRefined);
                    localBamFileName = (String) dataSet0.get("basecaller_bam");
                    localBamFile = new File( (String)runinfoJsonMap.get("basecaller_dir"), localBamFileName);
                }

                String dstBamFileName = localBamFile.getName(); // destination file name
                // A block id prefix keeps bams from different blocks of one run from colliding at
                // the destination.
                if( !blockId.equals("") && !blockId.isEmpty() )
                    dstBamFileName = blockId+"_"+dstBamFileName;// add blockId if present
                String dstBamFilePath = sampleUploadPath+File.separator + sampleNameRefined + File.separator + dstBamFileName;
                String dstSffFilePath = sampleUploadPath+File.separator + sampleNameRefined + File.separator + dstBamFileName.replace(".bam", ".sff");
                String dstPdfReportFilepath = sampleUploadPath + File.separator + "report.pdf";
                // When no pdf report was uploaded the path is blanked, so the metadata does not
                // point at a missing file.
                if( !uploadedPdfReport ) dstPdfReportFilepath = "";
                // The report path is stored in the user input map so writeReadSetMetadataProp can
                // pick it up from there.
                userInputJsonMap.put("report.pdf.dst.path", dstPdfReportFilepath );                
                
                // "IonXpress_001_rawlib.bam" yields "r.IonXpress_001_rawlib", which gives
                // "r.IonXpress_001_rawlib.metadata.properties" and
                // "r.IonXpress_001_rawlib.uploaded".
                String rName = "r."+dstBamFileName.replace(".bam", ""); // used for creating r.XXX.uploaded and destinationRMetadataPath
                String localRMetadataFileName = rName+".metadata.properties";
                String destinationRMetadataFilePath = sampleUploadPath+File.separator+sampleNameRefined+File.separator + localRMetadataFileName;
                StringBuffer sb;
                String sampleBarcode = "";
                
                // create the rMetadataFile and upload it
                String IRVersionForMetaData = IRVersionFormattedForDisplay.replace("IR ", "");
                // API version "12" points the readset metadata at an .sff path; every other
                // version uses the .bam path.
                if( IRVersionFormattedForApi.equals("12") )
                    sb = writeReadSetMetadataProp("bam",dstSffFilePath ,instrument_serial_number,dstPdfReportFilepath,sampleBarcode,sampleNameRefined,TSReportVersion,IRVersionForMetaData,userInputJsonMap);
                else
                    sb = writeReadSetMetadataProp("bam",dstBamFilePath ,instrument_serial_number,dstPdfReportFilepath,sampleBarcode,sampleNameRefined,TSReportVersion,IRVersionForMetaData,userInputJsonMap);

                // The readset metadata is uploaded before the bam, so a failure here leaves no bam
                // behind for the sample.
                try {
                    wsconn.uploadAFileFromBytes(sampleNameRefined, localRMetadataFileName, sb.toString().getBytes(), new ResponseStatus() );
                } catch (Exception e) {
                    String reason = "unable to upload readset metadata file";
                    // Reasons for one sample are chained with " && " so earlier failures are kept.
                    if( LauncherForUploadOnly.inValidatedSamplesMap.containsKey(sampleNameRefined)) {
                        reason = (String) LauncherForUploadOnly.inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                    }
                    LauncherForUploadOnly.inValidatedSamplesMap.put(sampleNameRefined, reason);
                    logger.info("   Unable to upload readset metadata file  " + localRMetadataFileName +"  " ,e);
                    logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
                    return 1;
                }

                // upload bam file
                String bamUploadKey = uploadAFile(sampleNameRefined, dstBamFileName, localBamFile.getAbsolutePath(), true);
                // The upload is started and then waited on right away, so single-sample runs
                // upload one bam at a time.
                HashMap<String, HashMap<String, Object>> uploadResult = waitForAFileUploadToComplete(bamUploadKey); 
                statusReporter.setDstFileStatus( dstBamFilePath, "fileType", "bam");
                
                // An error value of 1 means the upload did not complete; the sample is marked
                // invalid and NotUploaded.
                if( ((Integer)uploadResult.get(bamUploadKey).get("error")) == 1) { // upload not complete
                    String reason = (String) uploadResult.get(bamUploadKey).get("status");
                    if (LauncherForUploadOnly.inValidatedSamplesMap.containsKey(sampleNameRefined)) {
                        reason = (String) LauncherForUploadOnly.inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                    }
                    LauncherForUploadOnly.inValidatedSamplesMap.put(sampleNameRefined, reason);
                    statusReporter.setDstFileStatus( dstBamFilePath, "uploadStatus", "NotUploaded");
                    statusReporter.setDstFileStatus( dstBamFilePath, "reason", reason);
                    logger.info("   Unable to upload bam file  " +bamUploadKey);
                    logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
                    return 1;
                }
                statusReporter.setDstFileStatus( dstBamFilePath, "uploadStatus", "Uploaded");
                String readsetPaths = statusReporter.getDstSampleStatus(sampleNameRefined, "readsetPaths");
                // Readset paths for a sample are kept as a comma-separated list, with this bam
                // added after any earlier ones.
                if( readsetPaths != null && !readsetPaths.isEmpty() ) {
                    readsetPaths = readsetPaths + "," + dstBamFilePath;
                } else {
                    readsetPaths = dstBamFilePath;
                }
                statusReporter.setDstSampleStatus(sampleNameRefined, "readsetPaths", readsetPaths);

                // upload r.xxx.uploaded
                try {
                    wsconn.uploadAFileFromBytes( sampleNameRefined, rName+".uploaded", smallFileContent, new ResponseStatus() );
                } catch (Exception e) {
                    String reason = "unable to upload file " + rName+".uploaded";
                    if( LauncherForUploadOnly.inValidatedSamplesMap.containsKey(sampleNameRefined)) {
                        reason = (String)LauncherForUploadOnly.inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                    }
                    LauncherForUploadOnly.inValidatedSamplesMap.put(sampleNameRefined, reason );
                    logger.info("   Unable to upload "+rName+".uploaded  ",e);
                    logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
                    return 1;
                }
                
                logger.info("Uploaded .bam and .metadata.properties");

                String listOfReadSetMetadataPaths = destinationRMetadataFilePath;
                String SMetadataFileName = "s."+sampleNameRefined+".metadata.properties";
                String sMetadataDestinationPath = sampleUploadPath + File.separator + sampleNameRefined;
                
                // Versions before 4.0 need an explicit importSample call to define the sample;
                // later versions only record it as a valid sample.
                if( IRVersionFormattedDouble < 4.0 ) {
                statusUpdate = uploadRemainingTime;
                ClientUtils.progressReport(0, progressUploadsHigh, "Data Uploads Finished, importing data...", "", statusUpdate);
                logger.info("Calling IR WS Notifications For Bam sample definition");

                    boolean importSuccess = false;
                    try {
                        statusReporter.setDstSampleStatus(sampleNameRefined, "fileType",    "bam");
                        // The sample metadata path follows the pattern
                        // <uploadPath>/<sample>/s.<sample>.metadata.properties.
                        importSuccess = wsconn.importSample(sampleNameRefined, sMetadataDestinationPath + File.separator + SMetadataFileName, listOfReadSetMetadataPaths, false );
                        statusReporter.setDstSampleStatus(sampleNameRefined, "definitionStatus",    "Defined");
                    } catch (Exception e) {
                        importSuccess = false;
                        logger.info("   unable to define sample " + sampleNameRefined + "  ", e );
                    }

                    // A failed import or an import that returns false marks the sample NotDefined
                    // and invalid, and returns 1.
                    if( !importSuccess ) {
                        String reason = "unable to define sample " + sampleNameRefined;
                        if( LauncherForUploadOnly.inValidatedSamplesMap.containsKey(sampleNameRefined)) {
                            reason = (String)LauncherForUploadOnly.inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                        }
                        statusReporter.setDstSampleStatus(sampleNameRefined, "definitionStatus", "NotDefined");
                        statusReporter.setDstSampleStatus(sampleNameRefined,  "reason", reason );
                        LauncherForUploadOnly.inValidatedSamplesMap.put(sampleNameRefined, reason );
                        logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
                        return 1;
                    }
                } else {
                    statusReporter.addValidSampleToTheList(sampleNameRefined, destinationRMetadataFilePath);
                }
            } // end if bam
        } else { // isBarcodeRun    
            // upload bam files, create read sets and define samples - for each barcode
            logger.info("Is a barcoded analysis");
            int progCount = 1;           
            statusUpdate = uploadRemainingTime;
            ClientUtils.progressReport( 0, progressUploadsLow, "Uploading data...", "", statusUpdate );
            Map<String,String> listOfReadSetMetadataPathsMap =  new HashMap<String,String>();
            totalSize = datasetsList.size();
            sizeReamining = totalSize;
            int prog;
            for( Map<String,Object> dataset : datasetsList ) { // iterate through barcodes
               String individualBarcodeId = "";
               try {
                   // The barcode id is the second "/"-separated field of dataset_name; a name
                   // without "/" throws and ends the barcode loop.
                   String[] datasetNameFields = ((String)dataset.get("dataset_name")).split("/");
                   individualBarcodeId = datasetNameFields[1].trim();

                   if( dataset.containsKey("_iru_isFiltered")) {
                       logger.info("doUploadBamFiles : filtered out barcodeId : "+individualBarcodeId+"   "+dataset.get("_iru_isFiltered") );
                       continue; // skip filered barcodes
                   }
                   
                   String sampleNameRefined = barcodeSampleRefinedMap.get(individualBarcodeId);
                   if( sampleNameRefined == null || sampleNameRefined.isEmpty() ) {
                       logger.info("doUploadBamFiles : skip non planned barcodeId : "+individualBarcodeId);
                       continue; // skip non-planned barcodes
                   }
                   
                   // A sample already marked invalid gets no more uploads for any of its barcodes.
                   if(LauncherForUploadOnly.inValidatedSamplesMap.containsKey(sampleNameRefined))
                      continue;

                   String localBamFileName;

                   // if user has specified a reference, upload rawlib.bam else upload basecaller bam
                   File localBamFile = null;

                   boolean isRNASample = false;
                   Map<String, Object> uip = barcodeUserInputMap.get(individualBarcodeId);
                   if( uip != null && uip.containsKey("NucleotideType") && uip.get("NucleotideType") != null && uip.get("NucleotideType").equals("RNA") ) { 
                       isRNASample = true;
                   }

                   String sampleReference = "";
                   // uip is dereferenced here without a null check, so a barcode missing from
                   // barcodeUserInputMap throws and ends the loop.
                   if( uip.containsKey("reference") ) {
                       sampleReference = (String)uip.get("reference");
                       if( sampleReference == null ) sampleReference = "";
                   }

                   if( !sampleReference.isEmpty() ) { // user has specified a reference
                       logger.info("Uploading MAPPED BAM File for sample "+sampleNameRefined);
                       localBamFileName = individualBarcodeId +"_"+"rawlib.bam";
                       localBamFile = new File( (String)runinfoJsonMap.get("analysis_dir") ,localBamFileName);
                   } else { // reference not specified. upload basecaller bam
                       logger.info("Uploading UNMAPPED BAM File for sample "+sampleNameRefined);
                       localBamFileName = (String) dataset.get("basecaller_bam");
                       localBamFile = new File( (String)runinfoJsonMap.get("basecaller_dir"), localBamFileName);
                   }

                   logger.info("barcode = "+individualBarcodeId+ " SampleNameRefined = "+sampleNameRefined);
                   // file does not exist.
                   if (!localBamFile.exists()) {
                       logger.info("WARNING  :  File not found :" + localBamFile.getAbsolutePath());
                       String reason = "bam file not found ";
                       if ( LauncherForUploadOnly.inValidatedSamplesMap.containsKey(sampleNameRefined)) {
                           reason = (String) LauncherForUploadOnly.inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                       }
                       LauncherForUploadOnly.inValidatedSamplesMap.put( sampleNameRefined, reason );
                       logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
                       continue;
                   } else {
                       // file exists.
                        if( bam ) { // bam files
                            String dstBamFileName = localBamFile.getName(); // destination file name
                            if( !blockId.equals("") && !blockId.isEmpty() )
                                dstBamFileName = blockId+"_"+dstBamFileName;// add blockId if present
                            String dstBamFilePath = sampleUploadPath+File.separator + sampleNameRefined + File.separator + dstBamFileName;
                            String dstSffFilePath = sampleUploadPath+File.separator + sampleNameRefined + File.separator + dstBamFileName.replace(".bam", ".sff");
                            String dstPdfReportFilepath = sampleUploadPath + File.separator + "report.pdf";
                            if( !uploadedPdfReport ) dstPdfReportFilepath = "";
                            uip.put("report.pdf.dst.path", dstPdfReportFilepath);
                            String rName = "r."+dstBamFileName.replace(".bam", ""); // used for creating r.XXX.uploaded and destinationRMetadataPath
                            String localRMetadataFileName = rName+".metadata.properties";
                            String destinationRMetadataFilePath = sampleUploadPath+File.separator+sampleNameRefined+File.separator + localRMetadataFileName;
                            StringBuffer sb;

                            // create the rMetadataFile and upload it
                            String IRVersionForMetaData = IRVersionFormattedForDisplay.replace("IR ", "");
                            if( IRVersionFormattedForApi.equals("12") )
                                sb = writeReadSetMetadataProp("bam",dstSffFilePath ,instrument_serial_number,dstPdfReportFilepath,individualBarcodeId,barcodeSampleRefinedMap.get(individualBarcodeId),TSReportVersion,IRVersionForMetaData,barcodeUserInputMap.get(individualBarcodeId));
                            else
                                sb = writeReadSetMetadataProp("bam",dstBamFilePath ,instrument_serial_number,dstPdfReportFilepath,individualBarcodeId,barcodeSampleRefinedMap.get(individualBarcodeId),TSReportVersion,IRVersionForMetaData,barcodeUserInputMap.get(individualBarcodeId));

                            try {
                                wsconn.uploadAFileFromBytes(sampleNameRefined, localRMetadataFileName, sb.toString().getBytes(), new ResponseStatus() );
                            } catch (Exception e) {
                                String reason = "unable to upload readset metadata file";
                                if( LauncherForUploadOnly.inValidatedSamplesMap.containsKey(sampleNameRefined))
                                    reason = (String) LauncherForUploadOnly.inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                                LauncherForUploadOnly.inValidatedSamplesMap.put(sampleNameRefined, reason );
                                logger.info("   Unable to upload readset metadata file  " + localRMetadataFileName +"  " ,e);
                                logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
                                continue;
                            }

                            // upload the bam file
                            String bamUploadKey = uploadAFile(sampleNameRefined, dstBamFileName, localBamFile.getAbsolutePath(), true);
                            HashMap<String, HashMap<String, Object>> uploadResult = waitForAFileUploadToComplete(bamUploadKey); 
                            statusReporter.setDstFileStatus( dstBamFilePath, "fileType", "bam");
                            if( ((Integer)uploadResult.get(bamUploadKey).get("error")) == 1) { // upload not complete
                                String reason = (String) uploadResult.get(bamUploadKey).get("status");
                                if (LauncherForUploadOnly.inValidatedSamplesMap.containsKey(sampleNameRefined))
                                    reason = (String) LauncherForUploadOnly.inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                                statusReporter.setDstFileStatus( dstBamFilePath, "uploadStatus", "NotUploaded");
                                statusReporter.setDstFileStatus( dstBamFilePath, "reason", reason);
                                LauncherForUploadOnly.inValidatedSamplesMap.put(sampleNameRefined, reason);
                                logger.info("   Unable to upload bam file  " +bamUploadKey);
                                logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
                                continue;
                            }
                            statusReporter.setDstFileStatus( dstBamFilePath, "uploadStatus", "Uploaded");
                            String readsetPaths = statusReporter.getDstSampleStatus(sampleNameRefined, "readsetPaths");
                            if( readsetPaths != null && !readsetPaths.isEmpty() ) {
                                readsetPaths = readsetPaths + "," + dstBamFilePath;
                            } else {
                                readsetPaths = dstBamFilePath;
                            }
                            
                            statusReporter.setDstSampleStatus(sampleNameRefined, "readsetPaths", readsetPaths);
                            
                            // upload r.xxx.uploaded
                            try {
                                wsconn.uploadAFileFromBytes( sampleNameRefined, rName+".uploaded", smallFileContent, new ResponseStatus() );
                            } catch (Exception e) {
                                String reason = "unable to upload file " + rName+".uploaded";
                                if( LauncherForUploadOnly.inValidatedSamplesMap.containsKey(sampleNameRefined))
                                    reason = (String)LauncherForUploadOnly.inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                                LauncherForUploadOnly.inValidatedSamplesMap.put(sampleNameRefined, reason );
                                logger.info("   Unable to upload file "+rName+".uploaded  ",e);
                                logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
                                continue;
                            }
                            
                            // A sample can span several barcodes, so its readset metadata paths
                            // accumulate as a comma-separated list, e.g.
                            // "a/r.x.metadata.properties,a/r.y.metadata.properties".
                            String listOfReadSetMetadataPaths = listOfReadSetMetadataPathsMap.get(sampleNameRefined);
                            if( listOfReadSetMetadataPaths == null ) listOfReadSetMetadataPaths = "";
                            if( !listOfReadSetMetadataPaths.equals("")) listOfReadSetMetadataPaths += ",";
                            listOfReadSetMetadataPaths += destinationRMetadataFilePath;
                            listOfReadSetMetadataPathsMap.put(sampleNameRefined,listOfReadSetMetadataPaths);
                            
                            // On 4.0 and later a readset counts as valid once its marker file is
                            // uploaded; no import call follows.
                            if( IRVersionFormattedDouble >= 4.0 )
                                statusReporter.addValidSampleToTheList(sampleNameRefined, destinationRMetadataFilePath);
                        } // end if bam
                    } // end if .. else
                } catch (Exception re) {
                   logger.info("ERROR while reading barcodeId "+individualBarcodeId +" from the datasets_basecaller File "+ basecallerJsonFile.getAbsolutePath()+" ", re);
                   break;
                }
                // Progress moves linearly from progressUploadsLow to progressUploadsHigh as
                // barcodes are processed; with 10, 80 and 4 datasets the second one reports 10 +
                // (70*2)/4 = 45. Integer division rounds down.
                prog = progressUploadsLow + ( (progressUploadsHigh-progressUploadsLow)*progCount )/datasetsList.size();
                // Size is counted in datasets here, not bytes, so the time estimate assumes every
                // barcode costs about the same.
                sizeReamining = totalSize - progCount;
                uploadRemainingTime = UploadTimeTracker.getTimeRemainingBySize(totalSize, sizeReamining, startTime);
                statusUpdate = uploadRemainingTime;
                ClientUtils.progressReport( 0, prog, "Uploaded data, Upload in progress " + Integer.toString(progCount), "", statusUpdate );
                progCount++;          
            } // end foreach datasetsList
            
            // Every queued upload must finish before samples are defined, because importSample
            // needs the readsets to be present at the destination.
            waitForAllFileUploadsToComplete();
            statusUpdate = uploadRemainingTime;
            ClientUtils.progressReport( 0, progressUploadsHigh, "Uploaded data, defining samples...", "", statusUpdate );
            
            // now define all samples - one by one
            for( Map<String,Object> dataset : datasetsList ) { // iterate through barcodes
                String[] datasetNameFields = ((String)dataset.get("dataset_name")).split("/");
                String individualBarcodeId = datasetNameFields[1].trim();
                if( dataset.containsKey("_iru_isFiltered")) continue; // skip filtered barcodes        
                String sampleNameRefined = barcodeSampleRefinedMap.get(individualBarcodeId);
                if( sampleNameRefined == null || sampleNameRefined.isEmpty() ) continue; // skip non-planned barcodes
                if( LauncherForUploadOnly.inValidatedSamplesMap.containsKey(sampleNameRefined)) continue;
                
                String SMetadataFileName = "s."+sampleNameRefined+".metadata.properties";
                String sMetadataDestinationPath = sampleUploadPath + File.separator + sampleNameRefined;
                String listOfReadSetMetadataPaths = listOfReadSetMetadataPathsMap.get(sampleNameRefined);

                // A sample with no uploaded readset metadata has nothing to import and is left
                // undefined.
                if( listOfReadSetMetadataPaths == null || listOfReadSetMetadataPaths.isEmpty() ) continue;
                // On 4.0 and later, samples were already added to the valid list during upload and
                // are not imported here.
                if( IRVersionFormattedDouble < 4.0 ) {
                    try {
                        statusReporter.setDstSampleStatus(sampleNameRefined, "fileType", "bam");
                        logger.info("defining bam sample "+sampleNameRefined);
                        wsconn.importSample(sampleNameRefined, sMetadataDestinationPath + File.separator + SMetadataFileName, listOfReadSetMetadataPaths, false );
                        statusReporter.setDstSampleStatus(sampleNameRefined, "definitionStatus", "Defined");
                    } catch (Exception e) {
                        String reason = "unable to define sample " + sampleNameRefined;
                        if( LauncherForUploadOnly.inValidatedSamplesMap.containsKey(sampleNameRefined))
                            reason = (String) LauncherForUploadOnly.inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                        statusReporter.setDstSampleStatus(sampleNameRefined, "definitionStatus", "NotDefined");
                        statusReporter.setDstSampleStatus(sampleNameRefined, "reason", reason);
                        LauncherForUploadOnly.inValidatedSamplesMap.put(sampleNameRefined, reason );
                        logger.info("   Unable to define sample " + sampleNameRefined +"  " ,e);
                        logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
                    }
                }
           }
           statusUpdate = uploadRemainingTime;
           ClientUtils.progressReport(0, progressUploadsHigh + 5, "Data Definitions Complete...", "", statusUpdate);
        } // end isBarcodeRun              
        } catch (Exception e) {
            ClientUtils.progressReport(0,0,"ERROR","",0L);
            throw new RuntimeException("ERRORS found while Uploading BAM Files / defining samples",e);
        }
        // The return value is 0 even when individual barcodes failed; per-sample failures are
        // recorded only in inValidatedSamplesMap and statusReporter.
        if( IRVersionFormattedDouble < 4.0 )
            logger.info("completed defining bam samples");
        return 0;
    } // end doUploadBamFiles
}
