package com.pelrotra.ionreporter.clients.irutorrentplugin;
import com.pelrotra.ionreporter.clients.irucore.ClientUtils;
import com.pelrotra.ionreporter.clients.irucore.WSStubConnections;
import com.pelrotra.ionreporter.clients.irutorrentplugin.model.TsSampleInformation;
import com.pelrotra.ionreporter.common.ResponseStatus;
import com.pelrotra.ionreporter.common.Util;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Launcher {

	private static Logger logger = LoggerFactory.getLogger(Launcher.class);
	
	static boolean uploadOnly = false;		//Launched only for upload
	static Map<String,String> inValidatedSamplesMap = new HashMap<>();

	//plugin json map
	static Map<String, Object> runinfoJsonMap = new HashMap<>();  	//Holds the values of run info JSON file for this plugin
	static ArrayList<Map<String, Object>> runinfoPluginuserInputInfoJsonMaps = new ArrayList<Map<String, Object>>();
	static Map<String, Object> planJsonMap = new HashMap<>();
	static Map<String, Object> planBarcodedSamplesJsonMap = new HashMap<>();
	static Map<String, Object> dependsJsonMap = new HashMap<>();
	static String IRVersionFormattedForApi ="42";   					//used to call APIs.

	static String instrumentName = "";
	static String runName = "";
	static String sampleUploadPath = "";
	static boolean uploadReportPdf = true;
	static boolean e1_workflowCostCheck = true;
	static boolean uploadBam = true;
	
	static boolean uploadedPdfReport = false;
	static String dstBedFilePath = null;
	
	private static long statusUpdate = 0;
	private static long uploadRemainingTime= 0;
	
	private static String pluginOutputFolder = "plugin_out";
	
	static {
		// Valkyrie based TS uses a different plugin output folder name
		if (PluginUtils.isValkyrieBasedTS()) {
			pluginOutputFolder = "plugins";
		}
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

}
