package com.pelrotra.ionreporter.clients.irutorrentplugin;

import com.pelrotra.ionreporter.clients.irucore.WSStubConnections;
import com.pelrotra.ionreporter.common.ResponseStatus;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;

public class LauncherForUploadOnly {

	private static Logger logger = null;


	static JsonFactory jf = new JsonFactory();
	static ObjectMapper m = new ObjectMapper();

	static String pluginExecTimeStamp = "";
	static ObjectMapper jsonMapper = new ObjectMapper();

	static Map<String, String> barcodeSampleRefinedMap = new HashMap<String, String>();
	static Map<String, String> barcodeVcfSampleRefinedMap = new HashMap<String, String>();
	static Map<String, Map<String, Object>> barcodeUserInputMap = new HashMap<String, Map<String, Object>>();
	static Map<String, Integer> barcodeBamCountsMap = new HashMap<String, Integer>();

	static Map<String, Object> runinfoJsonMap = new HashMap<String, Object>();
	static ArrayList<Map<String, Object>> runinfoPluginuserInputInfoJsonMaps = new ArrayList<Map<String, Object>>();
	static Map<String, Object> runpluginJsonMap = new HashMap<String, Object>();

	static String runLevel = "";

	static boolean isAPGMRun = false;
	static boolean isAProtonRun = false;
	static String blockId = "";
	
	static boolean uploadBam = true;
	static boolean uploadVcf = true;
	
	private static boolean flag_allSamplesAreInvalid = false;
	private static String allSamplesInvalidReason = "";
	
	private static void populateBarcodeSampleRefinedMap(){

		// The maps are rebuilt so entries from an earlier call never remain; a repeated barcodeId
		// keeps the last user input.
		barcodeSampleRefinedMap = new HashMap<String, String>();
		barcodeVcfSampleRefinedMap = new HashMap<String, String>();
		barcodeUserInputMap = new HashMap<String, Map<String, Object>>();

		logger.info("");logger.info("");		
		for (Map<String, Object> userInputJsonMap : runinfoPluginuserInputInfoJsonMaps){
			String sampleNameRefined = (String)userInputJsonMap.get("sample");
			// Spaces become underscores in sample names; a missing "sample" or "vcfSample" value
			// throws a NullPointerException.
			sampleNameRefined = sampleNameRefined.replace(' ','_');

			String vcfSampleNameRefined = (String)userInputJsonMap.get("vcfSample");
			vcfSampleNameRefined = vcfSampleNameRefined.replace(' ','_');

			String barcodeId = (String)userInputJsonMap.get("barcodeId");

			barcodeSampleRefinedMap.put(barcodeId, sampleNameRefined);
			barcodeVcfSampleRefinedMap.put(barcodeId, vcfSampleNameRefined);
			barcodeUserInputMap.put(barcodeId, userInputJsonMap);
			if(uploadBam)
				logger.info("        Sample(s) for Upload      " + sampleNameRefined);

			// VCF sample names are logged only for PGM runs or Proton runs at the "post" level.
			if ((isAPGMRun || (isAProtonRun && runLevel.equals("post"))) && uploadVcf)
				logger.info("    Vcf Sample(s) for Upload      "  + vcfSampleNameRefined);

			
		}
		logger.info("");logger.info("");
	}

	private static void populateBarcodeBamCounts()  throws RuntimeException {

		String baseCallerDir = (String)runinfoJsonMap.get("analysis_dir") 
		+ File.separator + "basecaller_results";
		ArrayList<String> pathsToSearch = new ArrayList<String>();
		if (isAPGMRun){
			pathsToSearch.add(baseCallerDir);
		} else if(isAProtonRun){
			ArrayList<String> blockDirs = null;
			try{
				// Only a wrong type throws inside this try; a missing key yields null and fails at
				// the isEmpty check below with a NullPointerException instead of this message.
				blockDirs = (ArrayList<String>)runpluginJsonMap.get("block_dirs");
			} catch (Exception e){
				throw new RuntimeException("ERROR unable to determine the block directories from startplugin.json  [runplugin][block_dirs] ... exit(1)...");
			}
			if (blockDirs.isEmpty())
				throw new RuntimeException("ERROR Empty list of block directories from startplugin.json  [runplugin][block_dirs] ... exit(1)...");
			for (String blockDir : blockDirs){
				String blockId = new File(blockDir).getName();
				pathsToSearch.add(baseCallerDir + File.separator + blockId);
			}
		} else {
			throw new RuntimeException("populateBarcodeBamCounts()  Error Unable to determine run type");
		}

		File basecallerJsonFile = new File(baseCallerDir, "datasets_basecaller.json");

		ArrayList<Map<String, Object>> datasetsList = new ArrayList<Map<String, Object>>();
		try {
			getBaseCallerMap((String)runinfoJsonMap.get("basecaller_dir"), datasetsList);
		} catch (Exception x)  {
			
			// The failure flag is set before throwing so the caller can report every sample as
			// invalid with this reason.
			flag_allSamplesAreInvalid = true;
			allSamplesInvalidReason = "BaseCaller Error";
			throw new RuntimeException("ERROR  :  BaseCaller Files Reading Error on Torrent Suite Analysis",x);
		}

		String individualBarcodeId = "";
		for (Map<String, Object> dataset : datasetsList) {
			try{

				String[] datasetNameFields = ((String)dataset.get("dataset_name")).split("/");
				// dataset_name is split on "/" and the second field is taken as the barcode, so
				// "run/IonXpress_001" gives "IonXpress_001"; a name without "/" throws and aborts
				// the whole count.
				individualBarcodeId = datasetNameFields[1].trim();

				// Reads that matched no barcode share the name No_barcode_match and are never
				// counted as a sample.
				if (individualBarcodeId.equalsIgnoreCase("No_barcode_match"))
					continue;
				// Every barcode listed at the top level starts at zero, so a barcode whose BAM
				// files are all empty still appears in the map with a count of 0.
				barcodeBamCountsMap.put(individualBarcodeId, new Integer(0));

			} catch (Exception e){
				throw new RuntimeException("Error extracting barcode information from the datasets_basecaller.json  " + basecallerJsonFile.getAbsolutePath());																						
			}
		}


		// For a PGM run this rereads the top-level basecaller directory; for a Proton run each
		// block directory is read, and a barcode gains one per block with a non-empty BAM, so
		// three good blocks give a count of 3.
		for (String pathToSearch : pathsToSearch){
			basecallerJsonFile = new File(pathToSearch, "datasets_basecaller.json");

			datasetsList = new ArrayList<Map<String, Object>>();
			try {
				getBaseCallerMap(pathToSearch, datasetsList);
			} catch (Exception x)  {
				flag_allSamplesAreInvalid = true;
				allSamplesInvalidReason = "BaseCaller Error";
				throw new RuntimeException("ERROR  :  BaseCaller Files Reading Error on Torrent Suite Analysis",x);
			}


			for (Map<String, Object> dataset : datasetsList) {
				try{

					String[] datasetNameFields = ((String)dataset.get("dataset_name")).split("/");
					individualBarcodeId = datasetNameFields[1].trim();

					if (individualBarcodeId.equalsIgnoreCase("No_barcode_match"))
						continue;


					String bamFileName = (String)dataset.get("basecaller_bam");
					File linkBamFile = new File(pathToSearch, bamFileName);
					// The BAM entry may be a link, so the size is taken from the resolved file; a
					// zero-length or missing target (length 0) is skipped without counting.
					File actualBamFile = linkBamFile.getCanonicalFile();

					if (actualBamFile.length() == 0 ){
						continue;
					}

					Integer currentValue = barcodeBamCountsMap.get(individualBarcodeId);
					// The null check covers barcodes found only in a block file and not in the
					// top-level list; they start at 1.
					barcodeBamCountsMap.put(individualBarcodeId, (currentValue==null?1:currentValue+1));

				} catch (Exception e){
					throw new RuntimeException("Error extracting barcode information from the datasets_basecaller.json  " + basecallerJsonFile.getAbsolutePath());																						
				}
			}
		}
	}

	@SuppressWarnings({ "unchecked", "unused" })
	private static Map<String, Object> getBaseCallerMap(String baseCallerDir, ArrayList<Map<String, Object>> dList) throws RuntimeException {
		File basecallerJsonFile = new File(baseCallerDir, "datasets_basecaller.json");

		Map<String, Object> datasets_BaseCallerJsonMap = null;
		try {
			datasets_BaseCallerJsonMap = jsonMapper.readValue(basecallerJsonFile, Map.class);
		} catch (Exception e){
			throw new RuntimeException("ERROR  :  Unable to read the basecaller datasets "
					+ basecallerJsonFile.getAbsolutePath(), e);
		}

		if (datasets_BaseCallerJsonMap == null)
			throw new RuntimeException("ERROR  :  Unable to read the datasets_basecaller.json from "
					+ basecallerJsonFile.getAbsolutePath());

		if (datasets_BaseCallerJsonMap.isEmpty())
			throw new RuntimeException("ERROR  :  Error in getting contents of datasets_basecaller.json from "
					+ basecallerJsonFile.getAbsolutePath());

		ArrayList<Map<String, Object>> datasetsList = null;
		try {
			datasetsList = (ArrayList<Map<String, Object>>)datasets_BaseCallerJsonMap.get("datasets");

			// A missing "datasets" key makes this a NullPointerException, reported as unable to
			// extract the list; an empty list only warns.
			if (datasetsList.isEmpty()){
				logger.info(""); logger.info("WARNING  :  Empty datasets in " + basecallerJsonFile.getAbsolutePath());logger.info("");
			}
		} catch(Exception e){

			throw new RuntimeException("ERROR  :  Unable to extract the datasets list from "
					+ basecallerJsonFile.getAbsolutePath(), e);
		}

		HashMap<String, Object> readGroupsHash = null;
		try {

			readGroupsHash = (HashMap<String, Object>) datasets_BaseCallerJsonMap.get("read_groups");
			if (readGroupsHash.isEmpty()){
				logger.info("");
				logger.info("WARNING  :  Empty read_groups in " + basecallerJsonFile.getAbsolutePath());
				logger.info("");				
			}
		}catch (Exception e){
			// Missing or mistyped read_groups is only a warning; readGroupsHash stays null and no
			// dataset is marked filtered.
			logger.info("WARNING  :  Unable to extract the read_groups from "
					+ basecallerJsonFile.getAbsolutePath(), e);
		}

		for (Map<String, Object> dlistEntry : datasetsList){
			try {
				if(readGroupsHash != null && dlistEntry.containsKey("read_groups")){

					ArrayList<String> datasetsReadsGroups = (ArrayList<String>)dlistEntry.get("read_groups");
					if ( datasetsReadsGroups == null || datasetsReadsGroups.isEmpty())
						continue;

					// Only the first read group of a dataset decides whether it was filtered.
					String readGroupElement = datasetsReadsGroups.get(0);
					if ( readGroupElement == null || readGroupElement.isEmpty())
						continue;

					if (readGroupsHash.containsKey(readGroupElement)){

						HashMap<String, Object> readGroupsHashEntry = (HashMap<String, Object>)readGroupsHash.get(readGroupElement);
						if (readGroupsHashEntry != null && readGroupsHashEntry.containsKey("filtered")){
							// Filtering is only honoured on barcoded runs, and not for Proton runs
							// at the "pre" level.
							if (LauncherForUploadOnly.isBarcodeRun() && !(LauncherForUploadOnly.isAProtonRun && LauncherForUploadOnly.runLevel.equalsIgnoreCase("pre"))){
								// A missing or non-boolean "filtered" value throws here and the
								// dataset is kept unmarked.
								boolean filteredOut = (Boolean)readGroupsHashEntry.get("filtered");
								if (filteredOut)
									dlistEntry.put("_iru_isFiltered", "bam file deleted by barcode filtering");
							}
						}
					}
				}
			} catch (Exception e){
				// a malformed read group entry leaves the dataset unmarked
			}
			// Each dataset is appended whether or not its read group could be inspected.
			dList.add(dlistEntry);
		}

		return datasets_BaseCallerJsonMap;

	}


	private static void sendEmail1() throws Exception{

		WSStubConnections wsconn = WSStubConnections.getInstance();

		String emailBodyOnStartOfUpload = pluginExecTimeStamp
		+ "<br>"
		+ " Upload of files started  ";

		final String emailMessage = wsconn.sendAnEmail("",
				"IR-Uploader Notification",
				emailBodyOnStartOfUpload);

		logger.info("\nemail 1 : " + emailMessage);
	}


	private static void sendEmail2() throws Exception{

		WSStubConnections wsconn = WSStubConnections.getInstance();

		String emailBodyOnEndOfUpload = pluginExecTimeStamp
		+ "<br>"
		+ " Upload of files completed";

		final String emailMessage2 = wsconn.sendAnEmail("",
				"IR-Uploader Notification",
				emailBodyOnEndOfUpload);

		logger.info("\nemail 2 : " + emailMessage2);
	}


	private static void onVersionEvent() throws Exception{
		WSStubConnections wsconn = WSStubConnections.getInstance();

		System.out.println(wsconn.getVersion());

	}

	private static void onWorkflowEvent() throws Exception{
		WSStubConnections wsconn = WSStubConnections.getInstance();

		System.out.println(wsconn.getWorkflowListAndApplicationType(new ResponseStatus()));

	}

	private static void onUserDetailsEvent(String userName, String password) throws Exception{
		WSStubConnections wsconn = WSStubConnections.getInstance();

		System.out.println(wsconn.getUserDetails(userName, password));

	}


	public static String toJSON(Object obj) throws IOException{
		StringWriter sw = new StringWriter();
		JsonGenerator jg = jf.createJsonGenerator(sw);
		jg.useDefaultPrettyPrinter(); // enable indentation
		m.writeValue(jg, obj);
		// A trailing newline is appended after the pretty-printed JSON.
		return sw.toString() + "\n";
	}

	
}
