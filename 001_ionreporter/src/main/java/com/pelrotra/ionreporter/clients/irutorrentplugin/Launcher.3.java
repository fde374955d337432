package com.pelrotra.ionreporter.clients.irutorrentplugin;
import com.pelrotra.ionreporter.clients.irucore.ClientUtils;
import com.pelrotra.ionreporter.clients.irucore.WSStubConnections;
import com.pelrotra.ionreporter.clients.irutorrentplugin.model.TsSampleInformation;
import com.pelrotra.ionreporter.common.ResponseStatus;
import com.pelrotra.ionreporter.common.Util;
import com.pelrotra.ionreporter.util.StatusReporter;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plugin launcher state is held in static fields shared by every method in the process. BAM and
 * VCF sample maps are keyed by the refined sample name, and the barcode maps go from barcode to
 * that name.
 */
public class Launcher { 

  private static Logger logger = LoggerFactory.getLogger(Launcher.class);
  /**
   * This collects block status text that summarize reports once as a warning and then empties.
   */
  private static StringBuffer forBlockStatus = new StringBuffer();
  
  static boolean uploadOnly = false;
  static String uploadSessionTrackID = "";
  static ObjectMapper jsonMapper = new ObjectMapper();
  static Map<String, String> barcodeSampleRefinedMap = new HashMap<String,String>();
  static Map<String, String> barcodeVcfSampleRefinedMap = new HashMap<String,String>();
  static Map<String, String> inValidatedSamplesMap = new HashMap<String, String>();
  static Map<String, String> inValidatedVCFSamplesMap = new HashMap<String, String>();
  static List<String> validatedSamplesList = new ArrayList<String>();
  static List<String> validatedVCFSamplesList = new ArrayList<String>();
  static List<String> ignoredBamSamplesList = new ArrayList<String>();
  static List<String> ignoredVcfSamplesList = new ArrayList<String>();
  static HashMap<String, String> sampleNameWorkflowNameMapForEmail = new HashMap<String, String>();
  static Map<String, Object> runinfoJsonMap = new HashMap<String, Object>();
  static ArrayList<Map<String, Object>> runinfoPluginuserInputInfoJsonMaps = new ArrayList<Map<String, Object>>();
 
  
  static Map<String, String> invalidatedWorkflows = new HashMap<String, String>();
  /**
   * This must be an integer string, because later code parses it with Integer.parseInt.
   */
  static String IRVersionFormattedForApi = "42";
  static String instrumentName = "";
  static String runName = "";
  static String sampleUploadPath = "";
  static String runLevel = "";
  static boolean isAPGMRun = false;
  static boolean isAProtonRun = false;
  static String blockId = "";
  
  static boolean uploadBam = true;
  static boolean uploadVcf = true;
  static String resultsDir = "";
  
  private static StatusReporter statusReporter = null;
  private static boolean flag_uploaderReady = false;
  private static boolean flag_allSamplesAreInvalid = false;
  private static String allSamplesInvalidReason = "";
  
  private static String overallProgressStatus = "";
  private static String overallProgressDescription = "";

  
  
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
        for (String p : validatedSamplesList) {
          bamAndVcfSamplesValid.add(p);
        }

        for (String q : inValidatedSamplesMap.keySet()) {
          bamAndVcfSamplesInValid.add(q);
        }
        
        // This shares the same map object rather than copying it, so it reflects later changes to
        // sampleNameWorkflowNameMapForEmail.
        tempSampleVsWorkflowMaps = sampleNameWorkflowNameMapForEmail;
      }
      if (uploadVcf) {
        for (String r : validatedVCFSamplesList) {
            bamAndVcfSamplesValid.add(r);
        }
        
        for (String s : inValidatedVCFSamplesMap.keySet()) {
          bamAndVcfSamplesInValid.add(s);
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
        boolean response = false;
        logger.info("## userEligibleToLaunchWorkflow called");
        WSStubConnections wsConn = WSStubConnections.getInstance();
        response = wsConn.isUserHasWorkflowAccess(givenWorkflow, responseStatus);
        logger.info("## userEligibleToLaunchWorkflow " + response);
        return response;
    } else {
        // Older versions: look the workflow up in the list of workflows available to the user


    responseStatus.resetResponseStatus();
    boolean b = false;
    HashMap<String, Object> wsHash = getCurrentWorkflows(responseStatus);
    
    ArrayList< HashMap<String, Object> > arr = null;
    try {
      // A value that is not an ArrayList causes a ClassCastException here, which is reported as a
      // RuntimeException.
      arr = (ArrayList< HashMap<String, Object> >) wsHash.get("userWorkflows");
    }
    catch (Exception e) {
    	throw new RuntimeException("Unable to extract current list of workflows available to the user.");
    }

    for (HashMap<String, Object> h: arr) {
      // The match is an exact, case-sensitive string comparison on the "Workflow" field.
      if (h.get("Workflow").equals(givenWorkflow)) {
        b = true;
        break;
      }
    }
    return b;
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


}
