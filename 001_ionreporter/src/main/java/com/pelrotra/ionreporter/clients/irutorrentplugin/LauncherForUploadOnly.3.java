package com.pelrotra.ionreporter.clients.irutorrentplugin;
import com.pelrotra.ionreporter.clients.irucore.ClientUtils;
import com.pelrotra.ionreporter.clients.irucore.WSStubConnections;
import com.pelrotra.ionreporter.common.ResponseStatus;
import com.pelrotra.ionreporter.exceptions.ConfigException;
import com.pelrotra.ionreporter.util.StatusReporter;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;

/**
 * Launcher for uploading samples from IonReporter Uploader as a Torrent Suite Plugin
 */
public class LauncherForUploadOnly 
{
    private static Logger logger = null;	
    private static BufferedWriter blockStatusBW = null;   
    private static StringBuffer forBlockStatusPre = new StringBuffer();
    private static StringBuffer forBlockStatus = new StringBuffer();
	static String protocol = "";
    static String userName = "";
    static String password = "";
    static String authToken = "";
    static String serverAddress = "";
    static String port = "";
	static String uploadSessionTrackID = "";
    
    static ObjectMapper jsonMapper = new ObjectMapper();
    static Map<String, String> barcodeSampleRefinedMap = new HashMap<String, String>();
    static Map<String, String> barcodeVcfSampleRefinedMap = new HashMap<String, String>();
    static Map<String, String> inValidatedSamplesMap = new HashMap<String, String>();
    static Map<String, String> inValidatedVCFSamplesMap = new HashMap<String, String>();
    static List<String> validatedSamplesList = new ArrayList<String>();
    static List<String> validatedVCFSamplesList = new ArrayList<String>();
    static List<String> ignoredBamSamplesList = new ArrayList<String>();
    
    static HashMap<String,String> sampleNameWorkflowNameMapForEmail = new HashMap<String, String>();
    static Map<String, Object> runinfoJsonMap = new HashMap<String, Object>();
    static ArrayList<Map<String, Object>> runinfoPluginuserInputInfoJsonMaps = new ArrayList<Map<String,Object>>();
    static Map<String, Object> runpluginJsonMap = new HashMap<String, Object>();
    static Map<String, String> invalidatedWorkflows = new HashMap<String, String>();
    
    static String IRVersionFormattedForApi = "42";
    static double IRVersionFormattedDouble = 4.2;
    static String statusBlockSummaryHtmlFileName = "summary.html";
    static String instrumentName = "";
    static String runName = "";
    static String sampleUploadPath = "";
    static String runType = "";
    static String runLevel = "";
    static boolean isAPGMRun = false;
    static boolean isAProtonRun = false;
    static String blockId = "";
    
    static boolean uploadBam = true;
    static boolean uploadVcf = true;
    static String commonScratchWriteDir = "";
    static String resultsDir = "";
    private static StatusReporter statusReporter = null;
    private static boolean flag_uploaderReady = false;
    

    
    private static boolean flag_allSamplesAreInvalid = false;
    private static String allSamplesInvalidReason = "";
    
	

    	
    
    private static void summarize()
    {
        String runLevelErrorFlag = "false";
        BufferedWriter blockStatusBWForPostOperation = null; 
                
        // Only a PGM run or the post level of a Proton run writes the summary block. A failed open
        // leaves the writer null, and writeStatusBlockHtmlEntry then skips every write while the
        // logging still runs.
        if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
            //recreate a new block status instance for writing the summary
            try 
            {       
                // write the status block html
                blockStatusBWForPostOperation = new BufferedWriter(new FileWriter(new File(commonScratchWriteDir,statusBlockSummaryHtmlFileName), true));
            } catch(IOException x) { 
                logger.info("WARNING  :  Unable to update the uploader status on the Torrent Suite analysis report page" + x.getMessage());               
            } 
            
            // The pending post-run status text is written out once, then cleared, so a repeated
            // summarize does not write it a second time.
            if(!forBlockStatus.toString().isEmpty()) {
            	writeStatusBlockHtmlEntry(blockStatusBWForPostOperation, forBlockStatus.toString());
				forBlockStatus.delete(0, forBlockStatus.length());
            }
        }
        
        // When every sample is invalid, the shared reason is added to each BAM sample and to each
        // sample in validatedVCFSamplesList. Any earlier reason is kept in front with " && ", for
        // example "X not in basecaller dataset && BaseCaller Error".
        if(flag_allSamplesAreInvalid) {
            String reason = allSamplesInvalidReason;
            for(String k : barcodeSampleRefinedMap.keySet()) {
            		String reason2 = reason;
            		
            		if(inValidatedSamplesMap.containsKey(barcodeSampleRefinedMap.get(k)))
            			reason2 = inValidatedSamplesMap.get(barcodeSampleRefinedMap.get(k)) + " && " + reason2;
            		
                    inValidatedSamplesMap.put(barcodeSampleRefinedMap.get(k), reason2);
            }
            
            // The VCF samples are marked invalid but are not taken out of validatedVCFSamplesList,
            // so they are still listed as valid VCF samples further down.
            for(String p : validatedVCFSamplesList) {
            		String reason2 = reason;
            		            		
                    if(inValidatedVCFSamplesMap.containsKey(p)) 
                    		reason2 = inValidatedVCFSamplesMap.get(p) + " && " + reason2;
                    
                    inValidatedVCFSamplesMap.put(p, reason2);
            }
            
            runLevelErrorFlag = "true";
        }
        
        // loop over samples in which bam file should be uploaded determine the invalid bam file and valid bam file
        logger.info("");
        logger.info("");
        if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
            writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ,"  \n   ");
        }
        
        // Invalid BAM samples go to the log, the status block and the StatusReporter. Any one of
        // them sets the run-level error flag.
        if(uploadBam && !inValidatedSamplesMap.isEmpty()) {
            for(String k : inValidatedSamplesMap.keySet()) {
                logger.info("     Invalid Samples      " + k + "    " + inValidatedSamplesMap.get(k));
                if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
                    writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ,"     Invalid Samples      " + k + "    " + inValidatedSamplesMap.get(k));
                }
                statusReporter.addInvalidSampleToTheList(k,inValidatedSamplesMap.get(k));
                
                runLevelErrorFlag = "true";
            }
        }
        
        // loop over samples in which vcf file should be uploaded determine the invalid vcf file and valid vcf file
        if(uploadVcf && !inValidatedVCFSamplesMap.isEmpty()) {
            if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
                for(String k : inValidatedVCFSamplesMap.keySet()) {
                    logger.info(" Invalid VCF Samples      " + k + "    " +  inValidatedVCFSamplesMap.get(k));
                    writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ," Invalid VCF Samples      " + k);
                    
                    runLevelErrorFlag = "true";
                }
            }
        }
        
        if(!inValidatedSamplesMap.isEmpty() || !inValidatedVCFSamplesMap.isEmpty()) {
            logger.info("");
            logger.info("");
            if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
                writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ,"\n\n");
            }
        }
        
        
        // Validated samples are derived here, not collected earlier. A sample counts as valid when
        // it is neither invalid nor ignored. This must run after the invalidation above, or failed
        // samples would be listed as valid.
        for(String k : barcodeSampleRefinedMap.keySet()) {
            if(!inValidatedSamplesMap.containsKey(barcodeSampleRefinedMap.get(k))) {
                if(!ignoredBamSamplesList.contains(barcodeSampleRefinedMap.get(k))) {
                    validatedSamplesList.add(barcodeSampleRefinedMap.get(k));
                }
            }
        }
        
        if(uploadBam && !validatedSamplesList.isEmpty()) {
            for(String k : validatedSamplesList) {
                logger.info("     Valid Samples        " + k);
                if (isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
                    writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ,"     Valid Samples        " + k);
                }
            }
        }
        
        if(uploadVcf && !validatedVCFSamplesList.isEmpty()) {
            if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
                for(String k : validatedVCFSamplesList) {
                    logger.info(" Valid VCF Samples        " + k);
                    writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ," Valid VCF Samples        " + k);
                }
            }
        }
        
        // When no BAM sample is valid, it counts as a run-level error only if nothing was
        // deliberately ignored. If samples were ignored on purpose, the run is not marked failed.
        if(uploadBam && validatedSamplesList.isEmpty()) {
            logger.info("");
            if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
                writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ,"\n");
            }
            // This entry is written without the run-type check. On other runs the writer is still
            // null, so only the log line appears.
            writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ,"     No Valid BAM Samples defined !!!");
            logger.info("     No Valid BAM Samples defined !!!");
            if(ignoredBamSamplesList.isEmpty()) {
                runLevelErrorFlag = "true";
            }
            
        }
        
        if(uploadVcf && validatedVCFSamplesList.isEmpty()) {
            if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
                logger.info("");
                writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ,"\n");
                
                writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ,"     No Valid VCF Samples defined !!!");
                logger.info(" No Valid VCF Samples defined !!!");
                
                runLevelErrorFlag = "true";
            }
        }
        
        logger.info("");
        logger.info("");
        if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
            writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ,"\n\n");
        }
       
        //write the completed status onto consolidated status page
        try 
        {            
            // The run-level status must be set before newWriteJson so that the JSON written to
            // disk holds the final flag.
            if(statusReporter != null) {
                statusReporter.putRunLevelStatus("Completed", runLevelErrorFlag, "",null);
                
                // call method to convert to json and write to a file
                statusReporter.newWriteJson();
            }
        } catch(IOException x) { 
            logger.info("WARNING  :  Unable to update the consolidated status page",x);
        } 
            
            
        //write details to the block status html
        if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
            // This uses statusReporter without a null check, unlike the block above. A status of 0
            // means the CSV was written, and only then is the link to it added.
            int sampleStatusCSVWriteStatus = statusReporter.writeSampleStatusCSVForUploadedAndDefined();
                
            if(sampleStatusCSVWriteStatus==0) {
                // write text after successfully writing the csv for valid and invalid samples
                writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ,"Please click <a href=" + statusReporter.getSamplesUploadedAndDdefinedFileName() + ">here</a> for csv list of samples that are uploaded and defined.<br>\n");
            }
                
            sampleStatusCSVWriteStatus = statusReporter.writeSampleStatusCSVForUploadedButNotDefined();
            if(sampleStatusCSVWriteStatus==0) {
                writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ,"Please click <a href=" + statusReporter.getSamplesUploadedButNotDdefinedFileName() + ">here</a> for csv list of samples that are uploaded but not defined.<br>\n");
            }
            
            //write the placeholder for a href zip download
            writeStatusBlockHtmlEntry(blockStatusBWForPostOperation,"\n<!--PLACEHOLDER__FORZIPDOWNLOAD-->\n<br><br>\n");
             
            writeStatusBlockHtmlEntry(blockStatusBWForPostOperation ,"IonReporterUploader finished.");
            
            // close the block status html file
            if(blockStatusBWForPostOperation != null) {
                try{
                    blockStatusBWForPostOperation.close();
                }catch(IOException x) {
                    logger.info("ERROR  :  unable to finish block status ", x);
                }
            }
        }
            
        // Email the results and invalid samples
        if(isAPGMRun || (isAProtonRun && runLevel.equals("post"))) {
            // Populate the sampleNameWorkflowNameMap
            populateSampleNameWorkflowNameMap();
                
            // The BAM and VCF names are merged here only to choose the email subject and the
            // success path. A run with no valid and no invalid samples falls into the "Failed"
            // branch.
            ArrayList<String> bamAndVcfSamplesValid = new ArrayList<String>();
            ArrayList<String>bamAndVcfSamplesInValid = new ArrayList<String>();
            HashMap<String,String> tempSampleVsWorkflowMaps = new HashMap<String,String>();
                
            if(uploadBam) {
                for (String p : validatedSamplesList) {
                    bamAndVcfSamplesValid.add(p);
                }
                for( String q : inValidatedSamplesMap.keySet()) {
                    bamAndVcfSamplesInValid.add(q);
                }                   
                // The workflow map is shared with the email only when BAM upload is on. Otherwise
                // an empty map is passed.
                tempSampleVsWorkflowMaps = sampleNameWorkflowNameMapForEmail;
            }
            
            if(uploadVcf) {
                for(String r : validatedVCFSamplesList) {
                    bamAndVcfSamplesValid.add(r); 
                }
                for( String s : inValidatedVCFSamplesMap.keySet()) {
                    bamAndVcfSamplesInValid.add(s); 
                }
            }
            
            // Send Email 
        	
				//Determine the subject
				String subjectString = "Upload Failed : Ion Reporter Uploader Notification";
				if (!bamAndVcfSamplesValid.isEmpty() && bamAndVcfSamplesInValid.isEmpty()) {
					subjectString = "Upload Successful : Ion Reporter Uploader Notification";
				}
				else if (!bamAndVcfSamplesValid.isEmpty() && !bamAndVcfSamplesInValid.isEmpty()) {
					subjectString = "Upload Partially Successful : Ion Reporter Uploader Notification";
				}
				else { // all samples are invalid
					subjectString = "Upload Failed : Ion Reporter Uploader Notification";
				}
                
                // No email is sent unless the uploader was marked ready.
                if(flag_uploaderReady) {
	                // Send the email
                	ResponseStatus responseStatus = new ResponseStatus(); //To use in email method
	                if(bamAndVcfSamplesInValid.isEmpty() && !bamAndVcfSamplesValid.isEmpty()) {
	                    ClientUtils.emailOnSuccessfulCompletion(
	                									 subjectString,
	                									 instrumentName, runName, 
	                									 sampleUploadPath,
	                									 bamAndVcfSamplesValid,
	                									 tempSampleVsWorkflowMaps,
	                									 responseStatus
	                									 );
	                } else {
	                	ClientUtils.emailOnFailedCompletion(
	                			                     subjectString,
	                			                     instrumentName, runName,
	                			                     sampleUploadPath, 
	                			                     validatedSamplesList, 
	                			                     inValidatedSamplesMap.keySet(), 
	                			                     validatedVCFSamplesList, 
	                			                     inValidatedVCFSamplesMap.keySet(), 
	                			                     tempSampleVsWorkflowMaps,
	                			                     responseStatus
	                			                     );
	                }
                }
				
                // update the upload session status if a session id exists and the IR version is at least 1.6
                if(!(uploadSessionTrackID.isEmpty()) && (IRVersionFormattedDouble >= 1.6)) {
					WSStubConnections wsconn = WSStubConnections.getInstance();
					if(inValidatedSamplesMap.isEmpty()) {					
						if(!wsconn.uploadSessionUpdate(uploadSessionTrackID, "Completed")) {
							logger.info("WARNING  :  unable to track upload session status : Completed");
						}						
					} else {
						if(!wsconn.uploadSessionUpdate(uploadSessionTrackID, "Failed")) {
							logger.info("WARNING  :  unable to track upload session status : Failed");
						}
					}
				}
        }
    }  
      
    
    /**
     * The workflow list is wrapped as {"userWorkflows": [...]}. A failed web call gives an empty
     * array, and a parse failure gives an empty map, so callers must be ready for a missing key.
     */
    private static HashMap<String,Object> getCurrentWorkflows() {
        // build a json String
        String wflowJsonString = "{\"userWorkflows\":";
        
        // initialize the web service stubs
        WSStubConnections wsconn = WSStubConnections.getInstance();
        
        // Get the workflow list
        try {
            wflowJsonString += wsconn.getWorkflowListAndApplicationType(new ResponseStatus());
        } catch (Exception x) {
            wflowJsonString += "[]";
        }
        wflowJsonString += "}";
        
        HashMap<String,Object> r;
        
        try {
            r = (HashMap<String,Object>)jsonMapper.readValue(wflowJsonString, HashMap.class);
        } catch (Exception e) {
            r = new HashMap<String,Object>();
        }
        
        return r;
    }

    // checks whether the given workflow is among the workflows available to the user
    private static boolean userEligibleToLaunchWorkflow(String givenWorkflow) throws Exception {
        boolean b = false;
        
        // Get the list of workflows available to the user
        HashMap<String,Object> wsHash = getCurrentWorkflows();
        
        // get the field containing the user job list
        ArrayList<HashMap<String,Object>> arr;        
        try {
            arr = (ArrayList<HashMap<String,Object>>)wsHash.get("userWorkflows");
        } catch(Exception e) {
            throw new RuntimeException("Unable to extract current list of workflows available to the user.");
        }
        
        // loop over available list
        for(HashMap<String,Object> h : arr) {
            // compare to the given workflow
            if(h.get("Workflow").equals(givenWorkflow)) {
                b = true;
                break;
            }
        }
        
        return b;
    }
    
    /**
     * Reasons for the same workflow are joined with ". ". A reason is skipped when it already
     * appears as a substring of the stored text, so the same reason is not repeated for each
     * linked sample.
     */
    private static void invalidateWorkflow(String workflow, String reason) {
        // there are more than 1 samples that might be linked to the invalid workflow
        String newReason = reason;
        
        if(invalidatedWorkflows.containsKey(workflow)) {
            String prevReason = invalidatedWorkflows.get(workflow);
            // update reason only if the reason is new, otherwise skip
            if(!prevReason.contains(reason)) {
                newReason = prevReason + ". " + reason;
                invalidatedWorkflows.put(workflow,newReason);
            } 
        } else {
            invalidatedWorkflows.put(workflow,reason);
        }
    }
     
    /**
     * On a Proton pre run this returns at once, so barcodes are checked only on a PGM run or later
     * Proton levels.
     */
    private static void crossCheckBarcodes() {
    	if(isAProtonRun) {
    		if(runLevel.equals("pre")) {
    			return;
    		}
    	}
    	
        String  userGivenBarcode;
        ArrayList<Map<String, Object>> datasetsList = new ArrayList<Map<String, Object>>();
        
    	// get full path to the basecaller json file
    	try {
    		getBaseCallerMap((String)runinfoJsonMap.get("basecaller_dir"),datasetsList);
    	} catch(Exception x) {
            // The all-invalid flag is set before throwing, so summarize can still mark every
            // sample with "BaseCaller Error".
            flag_allSamplesAreInvalid = true;
            allSamplesInvalidReason = "BaseCaller Error";
            throw new RuntimeException("ERROR  :  BaseCaller Files Reading Error on Torrent Suite Analysis", x);
    	}
    	
        // verify whether barcodelist given by user is valid
        // match every barcode id mentioned by user with the barcodes in datasets information from basecaller json
        for(Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {    		
            userGivenBarcode = (String) userInputJsonMap.get("barcodeId");
            // sanity check
            if((userGivenBarcode == null) || userGivenBarcode.isEmpty()) {
                continue;
            }
            
            String datasetBarcode;
            String[] datasetNameFields;
            boolean foundUserBarcodeInBaseCallerDataSetsBarcodes = false;
            for(Map<String, Object> dataset : datasetsList) {                
                // A dataset name is split on "/", for example "run/IonXpress_001" gives the
                // barcode "IonXpress_001". Names with no "/" are skipped. Every dataset must have
                // a "dataset_name", or the cast and split throw.
                datasetNameFields = ((String)dataset.get("dataset_name")).split("/");
                // the barcode is the second path element of the dataset name
                
                // sanity check
                if(datasetNameFields.length <= 1) {
                    continue;
                }
                
                // get the barcode
                datasetBarcode = datasetNameFields[1];
                
                // sanity check
                if(datasetBarcode == null || datasetBarcode.isEmpty()) {
                    continue;
                }
                
                datasetBarcode = datasetBarcode.trim();
                
                // compare
                if(userGivenBarcode.equals(datasetBarcode)) {
                    foundUserBarcodeInBaseCallerDataSetsBarcodes = true;
                    break;
                }
            }
            
            // take the action after validating the barcodes - step 1: log the info 
            if(!foundUserBarcodeInBaseCallerDataSetsBarcodes) {
            	if(uploadBam) {
            		// no such barcode is found, hence mark the corresponding sample as invalid and move on to next barcode in the user input. 
                    String sampleNameRefined = barcodeSampleRefinedMap.get(userGivenBarcode);
                    logger.info("WARNING  :  No such barcode found in basecaller datasets : " + userGivenBarcode + " for sample " + sampleNameRefined);
                    
                    String reason = userGivenBarcode + " not in basecaller dataset";
                    
                    if(inValidatedSamplesMap.containsKey(sampleNameRefined)) {
                        reason = inValidatedSamplesMap.get(sampleNameRefined) + " && " + reason;
                    }
                    
                    inValidatedSamplesMap.put(sampleNameRefined, reason);                    
                    logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
            	}
            	
            	if(uploadVcf){
            		String sampleNameRefined = barcodeVcfSampleRefinedMap.get(userGivenBarcode);
                    logger.info("WARNING  :  No such barcode found in basecaller datasets : " + userGivenBarcode + " for sample " + sampleNameRefined);
                    
                    String reason = userGivenBarcode + " not in basecaller dataset";
                    
                    if(inValidatedVCFSamplesMap.containsKey(sampleNameRefined)) {
                        reason = inValidatedVCFSamplesMap.get(sampleNameRefined) + " && " + reason;
                    }
                    
                    inValidatedVCFSamplesMap.put(sampleNameRefined, reason);                    
                    logger.info("WARNING  :  Skipping all further activity on sample " + sampleNameRefined);
            	}
            }
            
        }
    }  
    
    /**
     * Log uploads are skipped when the uploader is not ready. The target folder names the run
     * type, for example "clientLogs_proton_post_3" for a Proton post run of block 3.
     */
    private static void uploadClientLogs() {
		if(!flag_uploaderReady) {
			return;
		}		
        String dstLogsUploadFolder = "clientLogs";
        
        if(isAPGMRun) {
            dstLogsUploadFolder += "_pgm";
        }else if(isAProtonRun) {
            dstLogsUploadFolder += "_proton_" + runLevel;
            if(!blockId.isEmpty()) {
                dstLogsUploadFolder += "_" + blockId;
            }
        }
        
        File startPluignJsonFile = new File(resultsDir, "startplugin.json");
        File drmaaStdOutFile = new File(resultsDir,"drmaa_stdout.txt");
        File srcLogFile = new File(resultsDir,"log.txt");

        try {
			uploadAFile(dstLogsUploadFolder,startPluignJsonFile.getName(),startPluignJsonFile.getAbsolutePath(),false);    		
			uploadAFile(dstLogsUploadFolder,drmaaStdOutFile.getName(),drmaaStdOutFile.getAbsolutePath(),false);    		
			uploadAFile(dstLogsUploadFolder,srcLogFile.getName(),srcLogFile.getAbsolutePath(),false);
			// The upload calls above are not awaited one by one. This waits for all of them, so
			// the logs are sent before the method returns.
			waitForAllFileUploadsToComplete();
        }catch(IOException o) {
			logger.info("WARNING  :  unable to upload the client log files");
        }
    }
    
    /**
     * Every valid sample gets the workflow "None" for the email. Invalid samples are not added.
     */
    private static void populateSampleNameWorkflowNameMap() {
        for(String s : validatedSamplesList) {
            sampleNameWorkflowNameMapForEmail.put(s, "None");
        }
    }
    
    /**
     * Spaces are changed to &nbsp; so the layout keeps its spacing. "<a&nbsp;" is then put back so
     * that link tags still work, and each newline gets a <br>. Null or empty text writes nothing,
     * and so does a null writer.
     */
    private static void writeStatusBlockHtmlEntry(BufferedWriter bw, String info) {
        if(info == null || info.isEmpty()) {
            return;
        }
        
        if(!info.endsWith("\n")) {
            info += "\n";
        } 
        
        // preserve whitespaces
        info = info.replaceAll(" ", "&nbsp;");
        info = info.replaceAll("<a&nbsp;", "<a ");
        
        // replace new line with html <br> tag
        info = info.replaceAll("\n", "<br>\n");
        
        try {
            if(bw != null)
                bw.write(info);            
        } catch (IOException e) {
            logger.info("WARNING  :  Unable to update plugin status block " + e.getMessage());
        }
    }
    
    /**
     * The pre-run status text is flushed and the shared writer is closed and set to null, so it is
     * not written to again. Only a PGM run or a Proton pre run does this.
     */
    private static void windUpStatusBlockForPre() {    
        if(isAPGMRun || (isAProtonRun && runLevel.equals("pre"))) {
            // close the block status html file
            if(blockStatusBW != null) {
                writeStatusBlockHtmlEntry(blockStatusBW,forBlockStatusPre.toString());
                
                try     
                {
                    blockStatusBW.close();
                    blockStatusBW = null;
                }
                catch(IOException x)   
                {
                    logger.info("ERROR  :  Unable to finish writing block status ", x);
                }
            }
        }      
    }
    
    /**
     * A missing key or an empty value for run_type or runlevel stops the run. "composite" marks a
     * Proton run and "wholeChip" marks a PGM run, ignoring case. Any other type sets neither flag.
     */
    private static void resolvePgmOrProtonRun() {
        // Resolve pgm or proton based run
        try {
            runType = runpluginJsonMap.get("run_type").toString();
        } catch (Exception e) {
            throw new RuntimeException("ERROR  :  Unable to determine the run_type from start plugin.json  [runplugin][run_type] ... exit(1)...",e);    
        }
        
        try {
            runLevel = runpluginJsonMap.get("runlevel").toString();
        } catch (Exception e) {
            throw new RuntimeException("ERROR  :  Unable to determine the runlevel from start plugin.json  [runplugin][runlevel] ... exit(1)...",e);
        }
        
        if(runType.isEmpty()) {
            throw new RuntimeException("ERROR  :  Unable to determine the run_type from start plugin.json  [runplugin][run_type] ... exit(1)...");    
        }
               
        if(runLevel.isEmpty()) {
            throw new RuntimeException("ERROR  :  Unable to determine the runlevel from start plugin.json  [runplugin][runlevel] ... exit(1)...");    
        }
        
        if(runType.equalsIgnoreCase("composite")) {
            isAProtonRun = true;
        } 
        
        if(runType.equalsIgnoreCase("wholeChip")) {
            isAPGMRun = true;
        }        
    }
    
    // VALIDATE CONFIGURATION
    private static void validateConfiguration() throws ConfigException, Exception
    {
        try {
            // Initiates stubs to validate the user config inputs
            WSStubConnections wsconn = WSStubConnections.getInstance();
                           
            //Use the user name and password to create stub objects. 
            if(userName != null && !(userName.isEmpty()))
                wsconn.setUserName(userName);
            if(password != null && !(password.isEmpty()))
                wsconn.setPassword(password); 
            if(protocol != null && !(protocol.isEmpty()))
                wsconn.setProtocol(protocol);
            if(serverAddress != null && !(serverAddress.isEmpty()))
                wsconn.setServerAddress(serverAddress);
            if(authToken != null && !(authToken.isEmpty()))
                wsconn.setAuthToken(authToken);
            wsconn.setVersionVar(IRVersionFormattedForApi);
            // A port that is not a number makes parseInt throw NumberFormatException out of this
            // method. A port of 0 leaves the stub's port as it was.
            int portInt = 0;
            if(port != null && !(port.isEmpty()))
            {
                portInt = Integer.parseInt(port);
                if(portInt != 0)
                    wsconn.setPortInt(portInt);    
            }
            
            //get server url
            String serverUrl = getServerUrl();
            //try to access a page
            String err = wsconn.validateJerseyConnection(serverUrl);
            // Only a "404" result is turned into a ConfigException. Any other result string
            // passes.
            if(err.equals("404"))
                throw new ConfigException(ConfigException.ExceptionCode.PAGE_NOT_FOUND_EXCEPTION_ERROR_CODE);
            
        } catch(ConfigException e) {
            throw e;
        }
        catch(Exception e)
        {
            throw e;
        }        
    }
}
