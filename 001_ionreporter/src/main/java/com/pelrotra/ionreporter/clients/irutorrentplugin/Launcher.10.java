package com.pelrotra.ionreporter.clients.irutorrentplugin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.pelrotra.ionreporter.clients.irucore.ClientUtils;
import com.pelrotra.ionreporter.clients.irucore.WSStubConnections;
import com.pelrotra.ionreporter.clients.irutorrentplugin.model.SampleDetails;
import com.pelrotra.ionreporter.clients.irutorrentplugin.model.TsSampleInformation;
import com.pelrotra.ionreporter.common.ResponseStatus;
import com.pelrotra.ionreporter.common.Util;
import com.pelrotra.ionreporter.util.StatusReporter;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Launcher {
	private static Logger logger = LoggerFactory.getLogger(Launcher.class);
	static String restPoint = "grws_1_2";
	static boolean uploadOnly = false;

	static String pluginExecTimeStamp = "";
	static String pluginSubmissionCount = "";
	static String torrentPluginConfigJSONFileName = "";
	static String barcodeJsonFileName = "barcodes.json";

	/**
	 * Keys are sample names after any space-to-underscore change. Values are failure reasons
	 * chained with " && ", for example "unable to define sample X && Unable to upload file
	 * X.upload.done".
	 */
	static Map<String, String> inValidatedSamplesMap = new HashMap<String, String>();
	static Map<String, String> inValidatedVCFSamplesMap = new HashMap<String, String>();
	
	static ArrayList<Map<String, Object>> runinfoPluginuserInputInfoJsonMaps = new ArrayList<Map<String, Object>> ();
	static Map<String, Object> runpluginJsonMap = new HashMap<String, Object>();
	/**
	 * Parsed with Integer.parseInt for the version gates below, so it must stay a plain integer
	 * string.
	 */
	static String IRVersionFormattedForApi = "42"; 
	static String instrumentName = "";
	static String runName = "";
	static String sampleUploadPath = "";
	static boolean uploadReportPdf = true;
	static boolean s3UploadRequired = true;
	static boolean uploadBam = true;
	static boolean uploadVcf = true;
	static String analysisDir = "";

	private static StatusReporter statusReporter = null;
	/**
	 * Marker files carry only this fixed payload; their file name is what signals the outcome.
	 */
	static final byte[] smallFileContent = {49, 50, 51};
	private static long uploadRemainingTime = 0L;
	
	/**
	 * Static and never reset here, so it keeps adding up across calls in the same process.
	 */
	public static long totalSize = 0;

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
							SampleDetails sampleDetails = sampleDetailsMap.get(sampleName);
							sampleDetails.setStatus("Failed");
							sampleDetails.setIsValid("Invalid");
							
							sampleDetailsMap.put(sampleName, sampleDetails);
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
}
