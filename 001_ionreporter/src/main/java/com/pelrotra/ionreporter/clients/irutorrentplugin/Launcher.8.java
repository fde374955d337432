package com.pelrotra.ionreporter.clients.irutorrentplugin;
import com.pelrotra.ionreporter.clients.irucore.ClientUtils;
import com.pelrotra.ionreporter.clients.irucore.UploadTimeTracker;
import com.pelrotra.ionreporter.clients.irucore.WSStubConnections;
import com.pelrotra.ionreporter.clients.irutorrentplugin.model.SampleDetails;
import com.pelrotra.ionreporter.clients.irutorrentplugin.model.TsSampleInformation;
import com.pelrotra.ionreporter.common.ResponseStatus;
import com.pelrotra.ionreporter.common.Util;
import com.pelrotra.ionreporter.util.StatusReporter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.core.Response;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state is held in static fields, so every call shares and changes the same maps, flags and
 * counters.
 */
public class Launcher {

    private static Logger logger = LoggerFactory.getLogger(Launcher.class);


    static boolean uploadOnly = false;

    static String pluginExecTimeStamp = "";
    static String pluginSubmissionCount = "";
    static Properties iruProperties = new Properties();
    /**
     * Maps a barcode id to its refined sample name; a missing or empty value means the barcode is
     * not part of the plan.
     */
    static Map<String,String> barcodeSampleRefinedMap = new HashMap<String,String>();
    /**
     * Maps a barcode id to its user input values; doUploadBamFiles adds "report.pdf.dst.path" to
     * these maps.
     */
    static Map<String,Map<String,Object>> barcodeUserInputMap = new HashMap<String,Map<String,Object>>();
    /**
     * Keyed by refined sample name; the value holds the failure reasons joined with " && ".
     */
    static Map<String,String> inValidatedSamplesMap = new HashMap<String,String>();
    /**
     * Holds sample keys from buildSampleKey for barcoded runs, used to keep those samples from
     * being defined.
     */
    static List <String> ignoredBamSamplesList = new ArrayList<String>();

    static Map<String,Object> runinfoJsonMap = new HashMap<String,Object>();
    static ArrayList<Map<String,Object>> runinfoPluginuserInputInfoJsonMaps = new ArrayList<Map<String,Object>>();
    /**
     * Keyed by TS sample name; each value is a map that may hold "sampleResultsDir".
     */
    static Map<String,Object> planBarcodedSamplesJsonMap = new HashMap<String,Object>();
    static Map<String,Object> pluginconfigJsonMap = new HashMap<String,Object>();

    static String TSReportVersion = "3.2.1-1"; //default
    static String IRVersionFormattedForDisplay = "IR 4.2"; //default
    /**
     * Parsed with Integer.parseInt for version comparisons, so it must stay a plain number such as
     * "42".
     */
    static String IRVersionFormattedForApi = "42"; //default

    static String sampleUploadPath = "";
    static String instrument_serial_number = "";
    static String blockId = "";
    /**
     * Used only when the plugin configuration has no "upload" entry.
     */
    static String uploadFileTypeOption = "bam_only";
    static boolean uploadBam = true;
    static boolean uploadBamFilesForAnnotationWorkflows = false;

    /**
     * When false, every readset metadata file gets an empty report path.
     */
    static boolean uploadedPdfReport = false;

    private static StatusReporter statusReporter = null; // reports the upload and definition status of files and samples

    /**
     * Set when the basecaller datasets cannot be read, which invalidates every sample.
     */
    private static boolean flag_allSamplesAreInvalid = false;
    private static String allSamplesInvalidReason = "";
    //content of the small ".uploaded" marker file sent after a readset's files
    final static byte [] smallFileContent = new byte[] { 0x31, 0x32, 0x33 };
    private static long startTime;
    private static long statusUpdate = 0;
    private static long uploadRemainingTime = 0 ;
    /**
     * sizeRemaining, processedSize and totalSize feed the remaining-time estimate; totalSize must
     * be set before the upload starts.
     */
    public static long sizeRemaining;
    public static long processedSize = 0;
    public static long uploadstartTime = 0 ;
    public static long totalSize;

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
        boolean bam = ((upload.compareTo("both") == 0)) || ((upload.compareTo("bam_only") == 0));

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
                            String limsDir = (String) barcodedSamples.get("sampleResultsDir");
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
                        // Any unexpected exception for one dataset stops the loop for all
                        // remaining datasets, but the method still goes on to wait for pending
                        // uploads and define the samples already handled.
                        break;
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
                                    wsconn.importSample(sampleNameRefined, sMetadataDestinationPath + File.separator + SMetadataFileName, listOfReadSetMetadataPaths, false);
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
                        String limsDir = (String) barcodedSamples.get("sampleResultsDir");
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

}
