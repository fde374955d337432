package com.pelrotra.ionreporter.clients.irutorrentplugin;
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

import javax.ws.rs.core.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Launcher {

    private static Logger logger = LoggerFactory.getLogger(Launcher.class);

    static String pluginExecTimeStamp = "", pluginSubmissionCount = "";
    static Map<String, String> inValidatedVCFSamplesMap = new HashMap<String, String>();
    static List<String> validatedVCFSamplesList = new ArrayList<String>();
    static List<String> ignoredVcfSamplesList = new ArrayList<String>();
    static Map<String, Object> runinfoJsonMap = new HashMap<String, Object>();
    static ArrayList<Map<String, Object>> runinfoPluginuserInputInfoJsonMaps = new ArrayList<Map<String, Object>>();
    static Map<String, Object> dependsJsonMap = new HashMap<String, Object>();
    static String TSReportVersion = "3.2.1-1";
    static String IRVersionFormattedForDisplay = "IR 4.2";
    static String IRVersionFormattedForApi = "42";
    static String sampleUploadPath = "";
    static String instrument_serial_number = "";
    static boolean s3UploadRequired = true;
    static boolean uploadBam = true;
    static boolean uploadVcf = true;
    static boolean uploadedPdfReport = false;
    private static StatusReporter statusReporter = null;
    final static byte[] smallFileContent = new byte[]{'1', '2', '3'};
    private static String pluginOutputFolder = PluginUtils.isValkyrieBasedTS() ? "plugins" : "plugin_out";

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
}
