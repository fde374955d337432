package com.pelrotra.ionreporter.clients.irutorrentplugin;

import com.pelrotra.ionreporter.clients.irucore.ClientUtils;
import com.pelrotra.ionreporter.clients.irucore.WSStubConnections;
import com.pelrotra.ionreporter.clients.irutorrentplugin.model.SampleDetails;
import com.pelrotra.ionreporter.clients.irutorrentplugin.model.TsSampleInformation;
import com.pelrotra.ionreporter.common.ResponseStatus;
import com.pelrotra.ionreporter.common.Util;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Launcher {
    private static Logger logger = LoggerFactory.getLogger(Launcher.class);

    static Map<String, String> barcodeSampleRefinedMap = new HashMap<>();
    static Map<String, Map<String, Object>> barcodeUserInputMap = new HashMap<>();
    static Map<String, String> inValidatedSamplesMap = new HashMap<>();
    static Map<String, Object> runinfoJsonMap = new HashMap<>();
    static ArrayList<Map<String, Object>> runinfoPluginuserInputInfoJsonMaps = new ArrayList<>();

    static Map<String, Object> pluginconfigJsonMap = new HashMap<>();

    static String IRVersionFormattedForApi = "42";

    static boolean e1_workflowCostCheck = true;

    static String uploadFileTypeOption = "bam_only";

    // Adds the size of the local BAM file(s) of each sample to its SampleDetails.
    public static void getBAMFileSize(TsSampleInformation tsSampleInformation) {
        File localBamFile;
        ArrayList<Map<String, Object>> datasetsList = new ArrayList<>();
        logger.info("###  Getting BAMFileSize ### ");
        try {
            // A failure here is recorded as a warning instead of ending the size calculation.
            getBaseCallerMap((String) runinfoJsonMap.get("basecaller_dir"), datasetsList, tsSampleInformation);
        } catch (Exception x) {
            logger.info("Exception occured in getting datasetlist");
            tsSampleInformation.getWarningMessages().add("Exception occured in getting datasetlist");
        }
        if (!isBarcodeRun()) {
            logger.info("###  Getting BAMFileSize for Non Bar code run ### ");
            String upload = uploadFileTypeOption;
            try {
                // A missing "upload" key throws here and is caught, so the default option stays in
                // effect.
                upload = pluginconfigJsonMap.get("upload").toString().trim();
            } catch (Exception e) {
                logger.info("Exception occured in getting upload path due to ::" + e.getMessage());
            }

            // Only "both" and "bam_only" (any case) take BAM sizes into account. Any other option
            // skips the non-barcode size calculation.
            boolean bam =   String.valueOf(upload).equalsIgnoreCase("both") ||
                            String.valueOf(upload).equalsIgnoreCase("bam_only");
            if (bam) {
                String localBamFileName = "";
                localBamFile = null;
                // A non-barcode run has a single sample, taken from the first user-input entry.
                Map<String, Object> userInputJsonMap = runinfoPluginuserInputInfoJsonMaps.get(0);
                String sampleNameRefined = (String) userInputJsonMap.get("sample");
                String barcodeId = (String) userInputJsonMap.get("barcodeId");
                SampleDetails sampleDetails = (SampleDetails) tsSampleInformation.getSampleDetails().get(buildSampleKey(sampleNameRefined, barcodeId));
                if (null != sampleDetails) {
                    logger.info("### Sample Details exist :" + sampleDetails.getIrSampleName());
                    String sampleReference = "";
                    Map<String, Object> firstDataset = null;
                    firstDataset = datasetsList.get(0);
                    if (userInputJsonMap.containsKey("reference")) {
                        sampleReference = (String) userInputJsonMap.get("reference");
                        if (sampleReference == null) {
                            sampleReference = "";
                        }
                    }
                    // A non-empty reference selects rawlib.bam under analysis_dir. Otherwise the
                    // first dataset's basecaller_bam under basecaller_dir is used.
                    if (!sampleReference.isEmpty()) {
                        localBamFileName = "rawlib.bam";
                        localBamFile = new File((String) runinfoJsonMap.get("analysis_dir"), localBamFileName);
                    } else {
                        localBamFileName = (String) firstDataset.get("basecaller_bam");
                        localBamFile = new File((String) runinfoJsonMap.get("basecaller_dir"), localBamFileName);
                    }
                    tsSampleInformation.getSampleDetails().put(buildSampleKey(sampleNameRefined, barcodeId), getSampleDetailWithBAMFileSize(sampleDetails, localBamFile));
                }
            }
        } else {
            for (Map<String, Object> dataset : datasetsList) {
                String individualBarcodeId = "";
                String datasetName = (String) dataset.get("dataset_name");
                if (!validateDatasetName(datasetName)) {
                    continue;
                }
                // The barcode ID is the second "/"-separated field of dataset_name, for example
                // "a/BC01" gives "BC01".
                String[] datasetNameFields = datasetName.split("/");
                individualBarcodeId = datasetNameFields[1].trim();
                // Presence of the key alone excludes the dataset, whatever its value.
                if (dataset.containsKey("_iru_isFiltered"))
                    continue;

                String sampleNameRefined = barcodeSampleRefinedMap.get(individualBarcodeId);
                // Barcodes with no refined sample name, or whose sample was invalidated, get no
                // size.
                if (sampleNameRefined == null || sampleNameRefined.isEmpty() || inValidatedSamplesMap.containsKey(sampleNameRefined)) {
                    continue;
                }
                Map<String, Object> uip = barcodeUserInputMap.get(individualBarcodeId);
                SampleDetails sampleDetails = (SampleDetails) tsSampleInformation.getSampleDetails().get(buildSampleKey(sampleNameRefined, individualBarcodeId));
                if (null != sampleDetails) {
                    String localBamFileName = "";
                    localBamFile = null;
                    String sampleReference = "";

                    if (uip.containsKey("reference")) {
                        sampleReference = (String) uip.get("reference");
                        if (sampleReference == null) {
                            sampleReference = "";
                        }
                    }
                    // With a reference, each barcode's file is "<barcodeId>_rawlib.bam" under
                    // analysis_dir. Otherwise the dataset's own basecaller_bam is used.
                    if (!sampleReference.isEmpty()) {
                        localBamFileName = individualBarcodeId + "_rawlib.bam";
                        localBamFile = new File((String) runinfoJsonMap.get("analysis_dir"), localBamFileName);
                    } else {
                        localBamFileName = (String) dataset.get("basecaller_bam");
                        localBamFile = new File((String) runinfoJsonMap.get("basecaller_dir"), localBamFileName);
                    }
                    //calculating size of all the idependet bam filees.
                    tsSampleInformation.getSampleDetails().put(buildSampleKey(sampleNameRefined, individualBarcodeId), getSampleDetailWithBAMFileSize(sampleDetails, localBamFile));
                }
            }
        }
    }

    /**
     * Adds the file's length to the size already recorded, so repeated calls accumulate. For
     * example, a stored "1000.0" and a 500-byte file give "1500.0". A missing file leaves the
     * details unchanged. An unparsable stored size is dropped and replaced by the file length
     * alone. The same object is changed and returned.
     */
    private static SampleDetails getSampleDetailWithBAMFileSize(SampleDetails sampleDetails, File localBamFile) {
        if (localBamFile.exists()) {
            double bytes = localBamFile.length();
            logger.info(" Bytes File name   " + localBamFile + " File size " + bytes);
            if ((sampleDetails.getSampleSize() != null) && (!sampleDetails.getSampleSize().trim().isEmpty())) {
                try {
                    Double value = Double.parseDouble(sampleDetails.getSampleSize());
                    logger.info(" Bytes File name   " + localBamFile + " incement size up File size " + value);
                    bytes = bytes + value;
                } catch (NumberFormatException e) {
                    logger.info("Number Format exception occured");
                }
            }
            sampleDetails.setSampleSize(Double.toString(bytes));
        }
        return sampleDetails;
    }


    // Stores the sample details in TsSampleInformation and writes TsSampleInformation out.
    private static void writeSampleStatusInfo(SampleDetails sampleDetails, TsSampleInformation tsSampleInformation, String barcodeId) {
        // Keyed by the IR sample name with the same key format used for the size updates, so an
        // existing entry for that sample and barcode is replaced.
        tsSampleInformation.getSampleDetails().put(buildSampleKey(sampleDetails.getIrSampleName(), barcodeId), sampleDetails);
        IRUInfoUtil.writeTsSampleInformation(tsSampleInformation);
    }

    // Collects the set IDs (mapped to their sample names) on which an analysis can be started.
    private static Map<String, String> getSetIdSampleMapToStartAnalysis(ArrayList<Map<String, Object>> runinfoPluginuserInputInfoJsonMaps, TsSampleInformation tsSampleInformation, ResponseStatus responseStatus) throws Exception {
        WSStubConnections wsconn = WSStubConnections.getInstance();
        // Insertion order is kept, so set IDs come back in user-input order.
        Map<String, String> validBatchAnalysisSetIds = new LinkedHashMap<>(); //linked hashmap to maintain order
        Set<String> setIdSet = new HashSet<>();
        Set<String> sampleNameSet = new HashSet<>();
        for (Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {
            String sampleName = (String) userInputJsonMap.get("sample");

            // Only the first user-input entry per sample name is considered. The name is recorded
            // before the workflow checks, so a later entry for that sample is ignored even when
            // the first one was skipped.
            if (sampleNameSet.contains(sampleName)) {
                continue;
            }
            if (inValidatedSamplesMap.containsKey(sampleName))
                continue;

            sampleNameSet.add(sampleName);
            String setId = (String) userInputJsonMap.get("setid");

            String workflow = (String) userInputJsonMap.get("Workflow");
            if (workflow == null || workflow.isEmpty()) {
                continue; //Workflow Not specified, nothing to do.
            }
            if (!userEligibleToLaunchWorkflow(workflow, responseStatus)) {
                invalidateWorkflow(workflow, "No such workflow accessible for this user");
                logger.info("WARNING  :  Workflow \"" + workflow + "\" is not accessible for this user at this time. workflow is not launched on  setid \"" + setId + "\" for sample \"" + sampleName + "\"");
                tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.workflow.access.launch.warning"), workflow, setId, sampleName));
                continue;
            }
            // Only zero-cost workflows go on. A negative cost means the cost could not be
            // determined, and a positive cost means the analysis would be charged.
            if (e1_workflowCostCheck) {
                double costOfAnalysis = wsconn.getWorkflowCost(workflow, IRVersionFormattedForApi);
                if (costOfAnalysis < 0) {
                    invalidateWorkflow(workflow, "Unable to determine workflow cost");
                    String logPrintMesage = "Analysis not started for sample " + sampleName + " on workflow " + workflow + " due to error in determining the cost of the workflow.    setId: " + setId;
                    logger.info(logPrintMesage);
                    tsSampleInformation.getWarningMessages().add(logPrintMesage);
                    continue;
                } else if (costOfAnalysis > 0) {
                    String logPrintMesage = "Analysis not started for sample " + sampleName + " on workflow \"" + workflow + "\", due to a cost associated with the workflow.    setId: " + setId;
                    logger.info(logPrintMesage);
                    tsSampleInformation.getWarningMessages().add(logPrintMesage);
                    invalidateWorkflow(workflow, "Associated costs exists");
                    continue;
                }
            }

            String applicationType = (String) userInputJsonMap.get("ApplicationType");
            if (applicationType == null || applicationType.isEmpty()) {
                String logPrintMessage = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.analysis.start.error"), workflow, setId);
                logger.info(logPrintMessage);
                tsSampleInformation.getWarningMessages().add(logPrintMessage);
                continue;
            }
            // Set IDs are deduplicated by the unprefixed ID. An ID is recorded only after
            // canStartAnalysis succeeds, so a later entry with the same ID is still tried after a
            // failure.
            if (setIdSet.contains(setId))
                continue;

            String bamVcfSetId = setId;
            // Annotation analyses start on the VCF set, for example "S1" becomes "VCF_S1". The
            // returned map is keyed by this prefixed ID.
            if (applicationType.equals("Annotation")) {
                bamVcfSetId = "VCF_" + bamVcfSetId;
            }

            try {
                String canStartAnalysis = wsconn.canStartAnalysis(bamVcfSetId);
                // Any answer other than "true" (any case) counts as not startable. Exceptions are
                // reported per set ID so the remaining entries are still processed.
                if (canStartAnalysis.equalsIgnoreCase("true")) {
                    setIdSet.add(setId);
                    validBatchAnalysisSetIds.put(bamVcfSetId, sampleName);
                } else {
                    String logMessage = "canStartAnalysis is false, not adding setId" + bamVcfSetId + " for batch";
                    logger.warn(logMessage);
                    tsSampleInformation.getWarningMessages().add(logMessage);
                }
            } catch (Exception e) {
                String logMessage = "Error: canStartAnalysis is false, not adding setId" + bamVcfSetId + " for batch " + e.getMessage();
                logger.error(logMessage);
                tsSampleInformation.getWarningMessages().add(logMessage);
            }
        }
        // Batch metadata is saved only for IR versions compatible with 5.10, and only when more
        // than one set ID qualified.
        if (ClientUtils.isVersionCompatible("5.10", IRVersionFormattedForApi) && validBatchAnalysisSetIds.size() > 1) {
            String metaRequest = null;
            metaRequest = getBatchAnalysisMetaRequest(validBatchAnalysisSetIds);
            logger.info(">>> metaRequest for saveBatchAnalysisMeta: " + metaRequest);
            wsconn.saveBatchAnalysisMeta(metaRequest);
        }
        return validBatchAnalysisSetIds;
    }

    // Key of a sample in the sample details map.
    private static String buildSampleKey(String sampleName, String barcodeId) {
        // For example, "S1" and "BC01" give "S1_BC01". A null barcode ID yields "S1_null" through
        // string concatenation.
        return sampleName + "_" + barcodeId;
    }
}
