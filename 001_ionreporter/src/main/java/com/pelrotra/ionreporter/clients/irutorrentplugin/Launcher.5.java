package com.pelrotra.ionreporter.clients.irutorrentplugin;

import com.pelrotra.ionreporter.clients.irucore.WSStubConnections;
import com.pelrotra.ionreporter.clients.irutorrentplugin.model.TsSampleInformation;
import com.pelrotra.ionreporter.common.ResponseStatus;
import com.pelrotra.ionreporter.common.Util;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Launcher {

		private static Logger logger = LoggerFactory.getLogger(Launcher.class);

		static boolean uploadOnly = false;

		static ObjectMapper jsonMapper = new ObjectMapper();

		static Map<String, String> inValidatedSamplesMap = new HashMap<String, String>();

		static String IRVersionFormattedForApi = "42";

		static boolean e1_workflowCostCheck = true;

		static String analysisDir = "";

		private static String ANALYSIS_SAMPLES_JSON = "analysisSamples.json";

		/**
		 * Returns "<externalId>_<groupId>" for the first entry whose external id matches the
		 * sample name ignoring case, e.g. "S1" and group "7" give "S1_7", with the stored spelling
		 * of the id. Returns "" if the file is absent, nothing matches, or any error occurs.
		 */
		private static String getSampleSpecificPath(Map<String, Object> userInputJsonMap) {
			String sampleNameUnaltered = (String) userInputJsonMap.get("SampleNameUnaltered");
			try {
				File analysisSamplesJson = new File(analysisDir, ANALYSIS_SAMPLES_JSON);
				if (analysisSamplesJson.exists()) {
					LinkedHashMap mapping = jsonMapper.readValue(
							analysisSamplesJson, LinkedHashMap.class);
					// The two lists are read as parallel: index i of each describes the same
					// sample.
					ArrayList<String> sampleExternalIds = (ArrayList<String>) mapping.get("sampleExternalIds");
					ArrayList<String> sampleGroupIds = (ArrayList<String>) mapping.get("sampleGroupIds");
					// Map the sample name to the groupID
					for (int i = 0; i < sampleExternalIds.size(); i++) {
						if (sampleExternalIds.get(i)
								.equalsIgnoreCase(sampleNameUnaltered)) {
							return sampleExternalIds.get(i) + "_"
									+ sampleGroupIds.get(i);
						}
					}
				}
			} catch (Exception e) {
				logger.info("Error: unable to fetch analysisSample.Json file for sample: {} - {}",
						sampleNameUnaltered, e.getMessage());
			}

			return "";
		}

		private static void processPostEventSingleSampleAnalysis(String sampleType, Map<String, Object> userInputJsonMap, Set<String> setIdSet,
				HashMap<String, String> validSamplesMapFromReporter, ResponseStatus responseStatus, TsSampleInformation tsSampleInformation,
				Map<String, String> validBatchAnalysisSetIds) throws Exception {
			String logPrintMessage = null;
			// In upload-only mode no analysis is launched at all.
			if(uploadOnly)
				return;
			/* get WSStubConnections instance */
			WSStubConnections wsconn = WSStubConnections.getInstance();
			// The body runs at most once and ends at the final break, so each break skips the rest
			// of the checks. It is entered only when the API version is 40 or higher.
			while(Integer.parseInt(IRVersionFormattedForApi) >= 40) {
				String setId = (String)userInputJsonMap.get("setid");
				String sampleName = (String)userInputJsonMap.get("sample");
				// Samples already rejected during validation are never launched.
				if(inValidatedSamplesMap.containsKey(sampleName))
					break;
				/* get the workflow */
				String workflow = (String) userInputJsonMap.get("Workflow");
				if(workflow == null || workflow.isEmpty())
					break;
				/* Check for Invalid Workflow or no access to Workflow */
				if(!userEligibleToLaunchWorkflow(workflow, responseStatus)) {
					invalidateWorkflow(workflow, "No such workflow accessible for this user");
					logger.info("onPostEvent():   WARNING  :  Workflow \"" + workflow +
									"\" is not accessible for this user at this time. workflow is not launched on  setid \"" +
									setId + "\" for sample \"" + sampleName + "\"");
					tsSampleInformation.getWarningMessages().add(MessageFormat.format(
							Util.getMessageProperties().getProperty("iru.plugin.workflow.access.warning"),
							workflow, setId, sampleName));
					break;
				}
				/* Check the cost of the workflow */
				if(e1_workflowCostCheck) {
					// Only a cost of exactly zero lets the launch continue. An unknown (negative)
					// cost also invalidates the workflow, while a positive cost only adds a
					// warning.
					double costOfAnalysis = wsconn.getWorkflowCost(workflow, IRVersionFormattedForApi);
					if(costOfAnalysis < 0) {
						/* we don't know the cost , log an error */
						invalidateWorkflow(workflow, "Unable to determine workflow cost");
						logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.analysis.not.started.error"), workflow, setId);
						logger.info(logPrintMessage);
						tsSampleInformation.getWarningMessages().add(logPrintMessage);
						return;
					}
					else if(costOfAnalysis > 0) {
						/* we won't run workflows with cost > 0 */
						logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.analysis.not.started.cost.error"), workflow, setId);
						logger.info(logPrintMessage);
						tsSampleInformation.getWarningMessages().add(logPrintMessage);
						return;
					}
				}
				//Get the ApplicationType
				String applicationType = (String) userInputJsonMap.get("ApplicationType");
				if(applicationType == null || applicationType.isEmpty()) {
					logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.applicationtype.error"), workflow, setId);
					logger.info(logPrintMessage);
					tsSampleInformation.getWarningMessages().add(logPrintMessage);
					break;
				}
				/* before calling canstartanalysis API, check to make sure that again a setID is not being passed
				* to the API more than 1 time */
				if(!setIdSet.contains(setId)) {
					String bamVcfSetId = setId;
					// Annotation runs are checked and queued under the "VCF_" id, e.g. setid "12"
					// becomes "VCF_12", while setIdSet keeps the bare id.
					if(applicationType.equals("Annotation")) {
						bamVcfSetId = "VCF_" + bamVcfSetId;
					}
					try {
						/* ask the server whether analysis can be started for this setId */
						String canStartAnalysis = wsconn.canStartAnalysis(bamVcfSetId);
						if(canStartAnalysis.equalsIgnoreCase("true")) {
							/* Remember the setId so it is checked only once */
							setIdSet.add(setId);
							/* Add the setId to the list of validSetIds */
							validBatchAnalysisSetIds.put(bamVcfSetId, sampleName);
						}
						else {
							String logMessage = "canStartAnalysis is false, not adding setId" + bamVcfSetId + " for batch";
							logger.warn(logMessage);
							tsSampleInformation.getWarningMessages().add(logMessage);
						}
					} catch(Exception canStartAnalysisException) {
						String logMessage = "Error: canStartAnalysis is false, not adding setId" + bamVcfSetId +" for batch " + canStartAnalysisException.getMessage();
						logger.error(logMessage);
						tsSampleInformation.getWarningMessages().add(logMessage);
					}
				}
				break;
			}
		}
}
