package com.pelrotra.ionreporter.clients.irutorrentplugin;

import com.pelrotra.ionreporter.clients.irucore.WSStubConnections;
import com.pelrotra.ionreporter.clients.irutorrentplugin.model.SampleDetails;
import com.pelrotra.ionreporter.clients.irutorrentplugin.model.TsSampleInformation;
import com.pelrotra.ionreporter.common.ResponseStatus;
import com.pelrotra.ionreporter.common.UserDetailsJson;
import com.pelrotra.ionreporter.common.Util;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class Launcher {
    
    private static Logger logger = LoggerFactory.getLogger(Launcher.class);
    static JsonFactory jf = new JsonFactory ();
    static ObjectMapper m = new ObjectMapper();
    static String pluginExecTimeStamp = "";
    static ObjectMapper jsonMapper = new ObjectMapper();
    static Properties iruProperties = new Properties();
    
    static Map <String, String> barcodeSampleRefinedMap = new HashMap<>();
    static Map <String, String> barcodeVcfSampleRefinedMap = new HashMap<>();
    static Map <String, Map <String, Object> > barcodeUserInputMap = new HashMap<>();
    static Map <String, Integer> barcodeBamCountsMap = new HashMap<>();
    static Map <String, Object> runinfoJsonMap = new HashMap<>();
    static ArrayList <Map <String, Object> > runinfoPluginuserInputInfoJsonMaps = new ArrayList<>();
    static Map <String, Object> runpluginJsonMap = new HashMap<>();
    static Map <String, Object> pluginconfigJsonMap = new HashMap<>();
    static Map <String, Boolean> pluginconfigBarcodeTableMap = new HashMap<>();
    static Map <String, Object> dependsJsonMap = new HashMap<>();
    static String IRVersionFormattedForApi = "42";
    static String runLevel = "";
    
    static boolean isAPGMRun = false;
    static boolean isAProtonRun = false;
    static String blockId = "";
    static boolean uploadBam = true;
    static boolean uploadVcf = true;
    
    private static boolean flag_allSamplesAreInvalid = false;
    private static String allSamplesInvalidReason = "";
    
   
    /**
     *  Purpose : To populate the barcodeSampleRefinedMap and barcodeVcfSampleRefinedMap with the
     *        refined sample names from the plugin user input
     */
    private static void populateBarcodeSampleRefinedMap () { 
        // The maps are replaced, not cleared, so references taken before this call keep the old
        // contents.
        barcodeSampleRefinedMap = new HashMap<>();
        barcodeVcfSampleRefinedMap = new HashMap<>();
        barcodeUserInputMap = new HashMap<>();
        logger.info ("");
        logger.info ("");
        for (Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps) { 
            String sampleNameRefined = (String)userInputJsonMap.get("sample");
            String vcfSampleNameRefined = (String)userInputJsonMap.get("vcfSample");
            // Throws NumberFormatException if IRVersionFormattedForApi is not numeric. At 52 or
            // below, spaces become underscores, for example "my sample" becomes "my_sample". Here
            // a null sample or vcfSample throws.
            if (Integer.parseInt(IRVersionFormattedForApi) <= 52) { 
                sampleNameRefined = sampleNameRefined.replace(' ', '_');    
                vcfSampleNameRefined = vcfSampleNameRefined.replace(' ', '_');
            }
            String barcodeId = (String)userInputJsonMap.get("barcodeId");
            barcodeSampleRefinedMap.put(barcodeId, sampleNameRefined);
            barcodeVcfSampleRefinedMap.put(barcodeId, vcfSampleNameRefined);
            // A repeated barcodeId keeps only the last user input entry.
            barcodeUserInputMap.put(barcodeId, userInputJsonMap);
            if (uploadBam) { 
                logger.info ("        Sample(s) for Upload      " + sampleNameRefined);
            }
            // VCF samples are listed only for PGM runs or Proton runs at the "post" level.
            if (isAPGMRun || (isAProtonRun && runLevel.equals("post"))) { 
                if (uploadVcf) { 
                    logger.info ("    Vcf Sample(s) for Upload      " + vcfSampleNameRefined);
                }
            }
        }
        logger.info ("");
        logger.info ("");
    }
    
    
    
    /**
     *  Purpose : To populate the BarcodeBamCountsMap by reading the bams from basecaller_results folder
     *        and counting the bams inside it for each barcode id
     */
    private static void populateBarcodeBamCounts (TsSampleInformation tsSampleInformation) throws RuntimeException {
        
        String logPrintMessage = null;
        
        final String DATASETS_BASECALLER_JSON_NAME = "datasets_basecaller.json";
        
        String baseCallerDir = (String)runinfoJsonMap.get("analysis_dir") + File.separator + "basecaller_results";
        
        ArrayList <String> pathsToSearch = new ArrayList<>();
        
        if (isAPGMRun) {
            pathsToSearch.add (baseCallerDir);
        } else if (isAProtonRun) {
            ArrayList<String> blockDirs = null;
            try {
                blockDirs = (ArrayList<String>)runpluginJsonMap.get("block_dirs");
            }
            catch (Exception e) {
                logPrintMessage = Util.getMessageProperties().getProperty("iru.startplugin.blockdirs.error");
                throw new RuntimeException(logPrintMessage);
            }
            // A Proton run with no block dirs cannot be counted, so it fails instead of yielding
            // an empty map.
            if (blockDirs.isEmpty()) {
                logPrintMessage = Util.getMessageProperties().getProperty("iru.startplugin.blockdirs.empty.error");
                throw new RuntimeException(logPrintMessage);
            }
            for (String blockDir : blockDirs) {
                String blockId = new File(blockDir).getName();
                
               
                // Each Proton block is searched under basecaller_results, using only the last path
                // element of the block dir.
                pathsToSearch.add (baseCallerDir + File.separator + blockId);
            }
        } else {
            // Only PGM and Proton runs are supported; any other run type aborts.
            logPrintMessage = Util.getMessageProperties().getProperty("iru.plugin.barcode.bamcount.error");
            throw new RuntimeException(logPrintMessage);
        }
        
        File basecallerJsonFile = new File (baseCallerDir, DATASETS_BASECALLER_JSON_NAME);
        
        ArrayList <Map <String, Object> > datasetsList = new ArrayList<>();
        
        
        try {
            // First pass over the run-level basecaller_dir. It seeds a 0 count for every barcode,
            // so a barcode with no non-empty bam still appears with 0.
            getBaseCallerMap((String)runinfoJsonMap.get("basecaller_dir") , datasetsList,tsSampleInformation);
        }  catch (Exception x) {
            // Marks every sample invalid before rethrowing, so callers that catch can still report
            // the reason.
            flag_allSamplesAreInvalid = true;
            allSamplesInvalidReason = "BaseCaller Error";
            logPrintMessage =  MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.basecaller.fileread.error"), x.getMessage());
            throw new RuntimeException(logPrintMessage);
        }
        
        String individualBarcodeId = "";
        
        for (Map <String, Object> dataset : datasetsList) {
            
            try {
                String datasetName = (String)dataset.get("dataset_name");
                
                if (validateDatasetName(datasetName))
                {
                    String[] datasetNameFields = datasetName.split("/");
                    // Dataset names must contain '/', with the barcode in the second field;
                    // otherwise indexing or the validation fails.
                    individualBarcodeId = datasetNameFields[1].trim();
                    
                    if (individualBarcodeId.equalsIgnoreCase("No_barcode_match")) { 
                        continue;
                    }
                    // barcodeBamCountsMap is not reset in this method, so counts from an earlier
                    // call carry over.
                    barcodeBamCountsMap.put(individualBarcodeId, new Integer(0));
                }
                else
                {
                    logPrintMessage = "Error in getting barcode information from the datasets_basecaller.json  " + basecallerJsonFile.getAbsolutePath() ;
                    throw new RuntimeException(logPrintMessage);
                }
                
            } catch (Exception e) {
                // Any failure on a single dataset aborts the whole count with a message naming the
                // json file.
                throw new RuntimeException ("Error extracting barcode information from the datasets_basecaller.json  " + basecallerJsonFile.getAbsolutePath());
            }
            
        }
            
        // Second pass, one per search path. Counts accumulate across paths, so a barcode seen in
        // three Proton blocks can reach 3.
        for (String pathToSearch : pathsToSearch) {
            
            basecallerJsonFile = new File (pathToSearch, DATASETS_BASECALLER_JSON_NAME);
            
            datasetsList = new ArrayList<>();
            
            try {
                getBaseCallerMap(pathToSearch , datasetsList,tsSampleInformation);
            }  catch (Exception x) {
                flag_allSamplesAreInvalid = true;
                allSamplesInvalidReason = "BaseCaller Error";
                logPrintMessage =  MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.basecaller.fileread.error"), x.getMessage());
                throw new RuntimeException(logPrintMessage);
            }
            
            individualBarcodeId = "";
            
            for (Map <String, Object> dataset : datasetsList) {
                
                try {
                    String datasetName = (String)dataset.get("dataset_name");
                    
                    if (validateDatasetName(datasetName))
                    {
                        String[] datasetNameFields = datasetName.split("/");
                        individualBarcodeId = datasetNameFields[1].trim();
                        
                        if (individualBarcodeId.equalsIgnoreCase("No_barcode_match")) { 
                            continue;
                        }
                        String bamFileName = (String)dataset.get("basecaller_bam");
                        File linkBamFile = new File (pathToSearch, bamFileName);
                        // Resolves links, so the length checked is that of the real bam. A missing
                        // target also reports length 0 and is skipped.
                        File actualBamFile = linkBamFile.getCanonicalFile();
                       
                        if (actualBamFile.length()==0) {
                            continue;
                        }
                        
                        Integer currentValue = barcodeBamCountsMap.get(individualBarcodeId);
                        barcodeBamCountsMap.put(individualBarcodeId, (currentValue == null) ? 1: (currentValue+1));
                    }
                    else
                    {
                        logPrintMessage = "Error in getting barcode information from the datasets_basecaller.json  " + basecallerJsonFile.getAbsolutePath() ;
                       throw new RuntimeException(logPrintMessage);
                    }
                
                } catch (Exception e) {
                    throw new RuntimeException ("Error extracting barcode information from the datasets_basecaller.json  " + basecallerJsonFile.getAbsolutePath());
                }
            }
        }
        
    }

    /**
     * Reads datasets_basecaller.json from baseCallerDir and appends every dataset to dList.
     * Filtered datasets get "_iru_isFiltered". Returns the parsed root map. An unreadable, null or
     * empty file throws. An empty datasets list only adds a warning to tsSampleInformation.
     */
    private static Map<String, Object> getBaseCallerMap (String baseCallerDir , ArrayList <Map <String, Object> > dList,TsSampleInformation tsSampleInformation) throws RuntimeException {
         
        Map <String, Object> datasets_BaseCallerJsonMap = null;
        
        final String DATASETS_BASECALLER_JSON_NAME = "datasets_basecaller.json";
          File basecallerJsonFile = new File (baseCallerDir, DATASETS_BASECALLER_JSON_NAME);            
        
        ArrayList <Map <String, Object> > datasetsList = null;        
        HashMap <String, Object>  readGroupsHash = null;
        final String READ_GROUPS_ELEMENT = "read_groups";        
        boolean allowFilteredBamUpload = false;
        
        // Defaults to false when the property is absent. Boolean.parseBoolean accepts only "true",
        // in any case.
        if (iruProperties.containsKey("allow.prefiltered.bam.upload") && Objects.nonNull(iruProperties.getProperty("allow.prefiltered.bam.upload"))){
            allowFilteredBamUpload = Boolean.parseBoolean(iruProperties.getProperty("allow.prefiltered.bam.upload"));
        }
        
        try {
            datasets_BaseCallerJsonMap = (Map <String, Object>)jsonMapper.readValue (basecallerJsonFile, Map.class);
        } catch (Exception e) {
            throw new RuntimeException ("ERROR  :  Unable to read the basecaller datasets " + basecallerJsonFile.getAbsolutePath() ,e );
        }
        
        if (datasets_BaseCallerJsonMap == null) {
            throw new RuntimeException ("ERROR  :  Unable to read the datasets_basecaller.json from " + basecallerJsonFile.getAbsolutePath());
        }
        if (datasets_BaseCallerJsonMap.isEmpty()) {
            throw new RuntimeException ("ERROR  :  Error in getting contents of datasets_basecaller.json from " + basecallerJsonFile.getAbsolutePath());
        }
        try {
            datasetsList = (ArrayList)datasets_BaseCallerJsonMap.get("datasets");

            if (datasetsList.isEmpty()) {
                logger.info ("");
                logger.info ("WARNING  :  Empty datasets in " + basecallerJsonFile.getAbsolutePath());
                logger.info ("");
                tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.dataSet.warning"), basecallerJsonFile.getAbsolutePath()));
            }
        } catch (Exception e) {
            throw new RuntimeException("ERROR  :  Unable to extract the datasets list from " + basecallerJsonFile.getAbsolutePath(), e);
        }

        // Read the read_groups of the datasets_basecaller.json; datasets whose read group
        // is filtered are marked, unless prefiltered bam upload is allowed
       
        try {
            readGroupsHash = (HashMap)datasets_BaseCallerJsonMap.get(READ_GROUPS_ELEMENT);

            if (readGroupsHash.isEmpty()) {
                logger.info ("");
                logger.info ("WARNING  :  Empty read_groups in " + basecallerJsonFile.getAbsolutePath());
                logger.info ("");
                tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.readGroups.warning"), basecallerJsonFile.getAbsolutePath()));
            }
        } catch (Exception e) {
            // A missing or unreadable read_groups only warns. readGroupsHash then stays null and
            // no dataset is marked filtered.
            logger.info ("WARNING  :  Unable to extract the read_groups from " + basecallerJsonFile.getAbsolutePath(), e);
            tsSampleInformation.getWarningMessages().add(MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.readGroups.extract"), basecallerJsonFile.getAbsolutePath()));
        }


        // Throws if "datasets" was missing, because the exception from the earlier step was
        // rethrown and this loop is never reached with a null list.
        for (Map <String, Object> dlistEntry : datasetsList) {

            try {
                if (readGroupsHash != null && dlistEntry.containsKey(READ_GROUPS_ELEMENT)) { 
                    ArrayList <String> datasetsReadsGroups = (ArrayList <String>)dlistEntry.get(READ_GROUPS_ELEMENT);
                    
                    // Keeps only the text after the first '.' of each read group, so
                    // "run.IonXpress_001" becomes "IonXpress_001". A name without '.' is kept
                    // whole, because indexOf returns -1 and the substring starts at 0.
                    List<String> datasetsReadsGroupsOnlyBarcodes = datasetsReadsGroups.stream().map(s -> s.substring(s.indexOf('.') + 1)).collect(Collectors.toList());
                 
                    if (datasetsReadsGroups == null || datasetsReadsGroups.isEmpty()) {
                        continue;
                    }

                    // Only the first read group decides whether the whole dataset counts as
                    // filtered.
                    String readGroupElement = datasetsReadsGroups.get(0);

                    if (readGroupElement == null || readGroupElement.isEmpty()) {
                        continue;
                    }

                    if (readGroupsHash.containsKey(readGroupElement)) {
                        HashMap<String,Object> readGroupsHashEntry = (HashMap<String,Object>)readGroupsHash.get(readGroupElement);
                        // check if group is filtered , mark the entry with isFiltered
                        if ( readGroupsHashEntry != null && readGroupsHashEntry.containsKey("filtered") && isBarcodeRun() && !(isAProtonRun && runLevel.equalsIgnoreCase("pre"))) {
                            boolean filteredOut= (Boolean) readGroupsHashEntry.get("filtered");
                            if ( filteredOut && !allowFilteredBamUpload) {
                                // Downstream code can treat a dataset carrying this key as
                                // filtered. The value is the barcode list built above, not a
                                // boolean.
                                dlistEntry.put("_iru_isFiltered", datasetsReadsGroupsOnlyBarcodes);
                            } 
                        }
                    }                                            
                }
            } catch(Exception e) { }
                        // Add the entry to the list
                    dList.add(dlistEntry);
        }
        return datasets_BaseCallerJsonMap;
    }



    /**
     *  Purpose : To let the client know that upload has started
     */
    private static void sendEmail1 () throws Exception {
       
        WSStubConnections wsconn = WSStubConnections.getInstance();
        // The "<br>" separator means the body is built as HTML.
        String emailBodyOnStartOfUpload = pluginExecTimeStamp + "<br> Upload of files started  ";
      
        String emailMessage = wsconn.sendAnEmail("", "IR-Uploader Notification", emailBodyOnStartOfUpload);
        logger.info ("\nemail 1 : " + emailMessage);
    }
    
    
    /**
     *  Purpose : To let the client know that upload has completed
     */
    private static void sendEmail2 () throws Exception {
        
        WSStubConnections wsconn = WSStubConnections.getInstance();
        String emailBodyOnEndOfUpload = pluginExecTimeStamp + "<br> Upload of files completed";
        String emailMessage2 = wsconn.sendAnEmail("", "IR-Uploader Notification", emailBodyOnEndOfUpload);
        logger.info ("\nemail 2 : " + emailMessage2);
    }
    
    
    /**
     *  Purpose : To display the version
     */
    private static void onVersionEvent () throws Exception {       
        
        WSStubConnections wsconn = WSStubConnections.getInstance();
        System.out.println (wsconn.getVersion());
    }
    
    
    /**
     *  Purpose : To display the Workflows and Application type
     */
    private static void onWorkflowEvent () throws Exception {
        
        ResponseStatus responseStatus = new ResponseStatus();
      
        WSStubConnections wsconn = WSStubConnections.getInstance();
        
        System.out.println (wsconn.getWorkflowListAndApplicationType (responseStatus));
    }
    
    
    /**
     *  Purpose : To display the User details json
     */
    private static void onUserDetailsEvent (String userName, String password, UserDetailsJson userDetailsJson) throws Exception {

        // UTF-8 with autoflush, so non-ASCII user details print intact and immediately.
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        String userDetails = userDetailsJson.getUserDetailsJson();
        out.println (userDetails);
    }
    
    
    
    /**
    * Converts the passed obj to a JSON string and returns the string.
    * @param obj : the object to convert
    * @return Returns the JSON representation of the inputted object (String Type)
    * @throws IOException
    */
    public static String toJSON (Object obj) throws IOException {

      StringWriter sw = new StringWriter();
      JsonGenerator jg = jf.createJsonGenerator (sw);
      // Set default pretty printer for indentation
      jg.useDefaultPrettyPrinter();
      m.writeValue (jg, obj);
      // Output is pretty-printed and always ends with a newline.
      return sw.toString() + "\n";

    }
	
    private static boolean barcodeInSelectedBarcodesTable(String barcodeId)
    {    	
    	boolean isBarcodeIdInTable = false;

    	// True when the barcode is marked true in the table. When the table has no entry or false,
    	// it is still true only if pluginconfig has no barcodeTable at all.
    	if ( null != pluginconfigBarcodeTableMap  && pluginconfigBarcodeTableMap.containsKey(barcodeId) && pluginconfigBarcodeTableMap.get(barcodeId)) {
            logger.info("Valid barcodes: " + barcodeId);
            isBarcodeIdInTable = true;
    	} else{
            if(pluginconfigJsonMap.get("barcodeTable")== null){
                isBarcodeIdInTable = true;
             }
        }
        return isBarcodeIdInTable;
    }

    public static long sizeRemaining;
    public static long totalSize;
    /**
     * Fixed once at class load from the platform type.
     */
    private static String pluginOutputFolder = PluginUtils.isValkyrieBasedTS() ? "plugins":"plugin_out";

    public static void getVCFFileSize(TsSampleInformation tsSampleInformation){

        if (!isBarcodeRun()) {
            // A non-barcoded run uses only the first user input entry; an empty list throws
            // IndexOutOfBoundsException.
            Map<String, Object> userInputJsonMap = runinfoPluginuserInputInfoJsonMaps.get(0);

            String sampleNameRefined = (String) userInputJsonMap.get("vcfSample");

            String barcodeId = (String) userInputJsonMap.get("barcodeId");

            // Sample details are keyed by vcfSample and barcodeId. Entries not found are left
            // unchanged.
            SampleDetails sampleDetails = (SampleDetails) tsSampleInformation.getSampleDetails().get(buildSampleKey(sampleNameRefined, barcodeId));
            if (null != sampleDetails) {
                tsSampleInformation.getSampleDetails().put(buildSampleKey(sampleNameRefined, barcodeId), getSampleDetailWithVCFFileSize(sampleDetails, userInputJsonMap));
            }
        } else {
            // Both counters restart at the number of user input entries on each barcoded call.
            totalSize = runinfoPluginuserInputInfoJsonMaps.size();
            sizeRemaining = totalSize;
            for (Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps) {

                String sampleNameRefined = (String) userInputJsonMap.get("vcfSample");

                String barcodeId = (String) userInputJsonMap.get("barcodeId");
                SampleDetails sampleDetails = (SampleDetails) tsSampleInformation.getSampleDetails().get(buildSampleKey(sampleNameRefined, barcodeId));
                if (null != sampleDetails) {
                    tsSampleInformation.getSampleDetails().put(buildSampleKey(sampleNameRefined, barcodeId), getSampleDetailWithVCFFileSize(sampleDetails, userInputJsonMap));
                }
            }
        }
    }


    /**
     * Adds the size of the variantCaller VCF to the sample's existing size. For example, a stored
     * "1000.0" and a 500-byte VCF give "1500.0". A non-numeric stored size throws
     * NumberFormatException. A missing VCF leaves the size unchanged.
     */
    private static SampleDetails getSampleDetailWithVCFFileSize(SampleDetails sampleDetails, Map<String, Object> userInputJsonMap){
        String individualBarcodeId = (String) userInputJsonMap.get("barcodeId");
        String analysisPluginOutDir = runinfoJsonMap.get("analysis_dir") + File.separator + pluginOutputFolder;
        
        String localVcfFilePath = PluginUtils.getIncrementalPluginResultsDir(dependsJsonMap, analysisPluginOutDir, "variantCaller");    
            
        if (null != individualBarcodeId && !individualBarcodeId.isEmpty()) {
            // Barcoded results sit in a subfolder named after the barcode.
            localVcfFilePath = localVcfFilePath + File.separator + individualBarcodeId;
        }

        File localVcfFile = new File(localVcfFilePath, "TSVC_variants.vcf");
        if (localVcfFile.exists()) {
            double bytes = localVcfFile.length();
            if (sampleDetails.getSampleSize()!= null && !sampleDetails.getSampleSize().trim().isEmpty()){
                bytes += Double.parseDouble(sampleDetails.getSampleSize());
            }
            // Stored through Double.toString, so whole byte counts gain ".0".
            sampleDetails.setSampleSize(Double.toString(bytes));
        }
        return sampleDetails;
    }
    
}
