/*
 * Static helpers for progress tracking, tar compression, MD5 checksums, OS detection, IR version
 * conversion and comparison, BAM read-group checks, HTML notification emails and small parsing
 * tasks. Progress state lives in one static map: progressReport fills it and writeProgressJson
 * serializes it into progress.json under progressHashDir. setProgressHashDir must be called before
 * any file is written, and initProgressHash before per-channel detail appears. isVersionCompatible
 * passes an API version string through getIRVersionFormattedForDisplay before comparing numbers.
 * The three email builders assemble HTML bodies and hand them to sendAnEmailToTheUser, which
 * reports any outcome other than "sent" through ResponseStatus.
 */
package com.pelrotra.ionreporter.clients.irucore;

import com.pelrotra.ionreporter.common.ResponseStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMReadGroupRecord;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.util.DefaultPrettyPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientUtils {

  private static Logger logger = LoggerFactory.getLogger(com.pelrotra.ionreporter.clients.irucore.ClientUtils.class);
  private static String pluginDir = "";
  private static int compressionTimeOut = 10; 
  /**
   * When false, progressReport and writeProgressJson return at once, so no keys are stored and no
   * file is written.
   */
  private static boolean progressReporting = true;
  /**
   * Shared progress state. Keys without a suffix (progress, status, remainingTime, description)
   * describe the overall job, and the same keys with a channel-number suffix describe that
   * channel. The map also holds barcount and statusCode.
   */
  private static HashMap<String, Object> progressHash = new HashMap<String, Object>();;
  /**
   * Directory that receives progress.json; while it is empty, writeProgressJson writes nothing.
   */
  private static String progressHashDir = "";
  /**
   * Cache for getIRUVersion; empty means the version has not been loaded yet.
   */
  private static String IRUVersion = "";

  /**
   * HTML footer appended to the end of every notification body built below.
   */
  public static String emailContactSection = 
      "<br>Reference material and support resources are available at the following websites:<br>" +
      "https://www.vendor.example/community.html <br/>" +
      "<br/><br>https://www.vendor.example/reporter-software.html " +
      "<br/><br/>If you have questions, contact your local bioinformatics team:<br>" +
      "&nbsp;&nbsp;&nbsp;&nbsp; amsupport@vendor.example (Americas) <br>" +
      "&nbsp;&nbsp;&nbsp;&nbsp; eusupport@vendor.example (EMEA) <br>" +
      "&nbsp;&nbsp;&nbsp;&nbsp; gcsupport@vendor.example (Greater China) <br>" +
      "&nbsp;&nbsp;&nbsp;&nbsp; sasiasupport@vendor.example (South Asia) <br>" +
      "&nbsp;&nbsp;&nbsp;&nbsp; jpsupport@vendor.example (Japan) <br>" +
      "<br>APAC customers, please contact your local sales representative, Field Service Engineer or Field Bioinformatics Specialist," +
      " or send an email to reportersupport@vendor.example.<br>" +
      "<br>Thank You,<br>Your Ion Reporter Software Team <br><br>";
  
  /**
   * Records how many channels writeProgressJson should look for; until this is called, the JSON
   * holds only the overall fields.
   */
  public static void initProgressHash(int barcount) {
    progressHash.put("barcount", barcount);
  }
 
  /**
   * Convenience overload that reports status code 0.
   */
  public static void progressReport(int ch, int per, String status, String desc, long remainingTime) {
    progressReport(ch, per, status, desc, remainingTime, 0);
  }
  
  /**
   * 
   * @param ch = channel
   * @param per = percentage progress
   * @param status = status
   * @param desc = description
   * @param remainingTime = remaining time in milliseconds
   * @param statusCode = status code
   */
  
  public static synchronized void progressReport(int ch, int per, String status, String desc, long remainingTime, int statusCode) {
  
    // Splits the remaining milliseconds into hours, leftover minutes and leftover seconds:
    // 3,723,000 ms gives 1 h, 62-60=2 min and 3723-3720=3 s, formatted "01:02:03". Hours are not
    // capped at 24.
    String time = String.format("%02d:%02d:%02d",
        TimeUnit.MILLISECONDS.toHours(remainingTime),
        TimeUnit.MILLISECONDS.toMinutes(remainingTime) -  
        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainingTime)),
        TimeUnit.MILLISECONDS.toSeconds(remainingTime) - 
        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainingTime))
    );

    if (!progressReporting) return;
  
    // Channel 0 means the overall job and writes the keys without a suffix; any other value writes
    // keys such as progress3, so writeProgressJson can list it as a channel.
    if (ch != 0) {
      progressHash.put("progress" + ch, per);
      progressHash.put("status" + ch, status);
      progressHash.put("remainingTime" + ch, time);
      progressHash.put("description" + ch, desc);
    }
    else {
      progressHash.put("progress", per);
      progressHash.put("status", status);
      progressHash.put("remainingTime", time);
      progressHash.put("description", desc);
    }
    
    // The status code is global rather than per channel, so the latest report from any channel
    // overwrites it.
    progressHash.put("statusCode",statusCode);
    
    // Every report rewrites the whole progress.json from the accumulated map, not only the fields
    // that changed.
    writeProgressJson();
    
  }
  
  /**
   * Static synchronized like progressReport, so a report's map updates and this file write run
   * under the same class lock as other reports.
   */
  public static synchronized void writeProgressJson() {
    if (!progressReporting) return;
    if (progressHashDir.equals("")) return;

    // initialize all the required objects for json writing
    File progressFile = new File(progressHashDir, "progress.json");
    // Any exception here, including a missing overall key when only channel reports have arrived,
    // is logged at info level and swallowed, so callers never see a failed write.
    try {
      ObjectMapper mapper = new ObjectMapper();
      ObjectWriter writer = mapper.writer(new DefaultPrettyPrinter());
      // main dictionary
      Map<String, Object> progressJsonMap = new HashMap<String, Object>();
      List<Map<String, Object>> listOfChannels = new ArrayList<Map<String, Object>>();
      // for global progress
      progressJsonMap.put("remainingTime", progressHash.get("remainingTime").toString());
      progressJsonMap.put("progress", progressHash.get("progress").toString());
      progressJsonMap.put("status", progressHash.get("status").toString());
      progressJsonMap.put("statusCode", progressHash.get("statusCode"));
      // for individual channel progress
      // check to see if we have access to everything
      if ((progressHash.get("description") == null) || 
          (progressHash.get("barcount") == null)) {
        // cannot parse individual progress info
        writer.writeValue(progressFile, progressJsonMap);
        // Without both description and barcount, the file carries only the four overall fields and
        // no channels list.
        return;
      }
      // we have access to description to channels
      progressJsonMap.put("description", progressHash.get("description").toString());
      progressJsonMap.put("barcount", progressHash.get("barcount").toString());
      // loop through all channels
      int barcount = Integer.parseInt(progressHash.get("barcount").toString());
      // Channels are read in order from 1, and the loop stops at the first channel with no
      // progress entry. With barcount 4 and reports only for channels 1, 2 and 4, only channels 1
      // and 2 are written.
      for(int i=1;i<=barcount && (progressHash.get("progress"+i) != null); i++) {
        // inner dictionary for this channel
        Map<String, Object> individualChannelJsonMap = new HashMap<String, Object>();
        // progressReport sets all four channel keys together, so a present progressN means the
        // other three exist too.
        individualChannelJsonMap.put("remainingTime", progressHash.get("remainingTime"+i).toString());
        individualChannelJsonMap.put("progress", progressHash.get("progress"+i).toString());
        individualChannelJsonMap.put("status", progressHash.get("status"+i).toString());
        individualChannelJsonMap.put("description", progressHash.get("description"+i).toString());
        // add to the list
        listOfChannels.add(individualChannelJsonMap);
      }
      // add the list to progress map
      progressJsonMap.put("channels", listOfChannels);
      // write the progress file in json format
      writer.writeValue(progressFile, progressJsonMap);
    }
    catch (Exception e) {
      logger.info("Unable to write progress status file : " + progressFile.getAbsolutePath());
    }
  }
  
  /**
   * 
   * @param srcFullPath = The location of the file to compress
   * @param destFullPath = where to put the compressed file
   * @param method = compression method, TARGZ
   * @return ZERO ok, 1 interrupted while waiting, 2 error starting the process
   * @throws Exception
   */
  
  public static int compress(String srcFullPath, String destFullPath, String method)
  throws Exception  {
  
    String srcFileParent;
    String srcFileName;
    File srcFile;

	String cmd[] = new String[]{};
	
    // Only TARGZ builds a command. The -C switch makes tar change into the source's parent first,
    // so the archive holds only the last path component: /data/run/out is stored as out.
    if (method.equals("TARGZ")) {
    	srcFile = new File(srcFullPath);
    	srcFileParent = srcFile.getParent();
    	srcFileName = srcFile.getName();
    	
    	cmd = new String[] {"tar" , "-czf" , destFullPath, "-C" , srcFileParent, srcFileName};
    }

	logger.info("executing " + Arrays.toString(cmd));

    try {
      // exec with an argument array passes each element straight to tar without a shell, so spaces
      // in paths need no quoting.
      Process p = Runtime.getRuntime().exec(cmd);
      try {
        // Blocks until tar exits; an interrupt while waiting makes the method return 1.
        p.waitFor();
      }
      catch (InterruptedException ex) {
        logger.info("TIMEOUT compressing file \"" + Arrays.toString(cmd) + "\"");
        logger.info(ex.getMessage());
        return(1);
      }
    }
    catch (IOException e) {
      // An IOException from exec, for example when tar cannot be found, makes the method return 2.
      logger.info("ERROR compressing file \"" + Arrays.toString(cmd) + "\"");
      logger.info(e.getMessage());
      return(2);
    }

    return(0);

  }
  
  
  /**
   * Reads the file in 1024-byte chunks and feeds each chunk to the digest, so memory use stays
   * fixed whatever the file size; the result is the raw 16-byte MD5.
   */
  public static byte[] getMD5CheckSumBytes(String fileName) throws Exception {
    
    // using Incremental method
    MessageDigest digestForIncrementalUpdate = MessageDigest.getInstance("MD5");
      
    byte []    readBuff     = new byte[1024];
    InputStream fis         = new FileInputStream(fileName); 
    int         bytesRead  = 0;
    
    do {
      // read returns -1 at end of file, which ends the loop; the >0 guard keeps that -1 from
      // reaching update.
      bytesRead = fis.read(readBuff);
      if (bytesRead > 0){
        digestForIncrementalUpdate.update(readBuff, 0, bytesRead);
      }
    } while (bytesRead != -1);
    
    fis.close(); 
	return digestForIncrementalUpdate.digest();  //calculated checksum
	
	}
  
  /**
   * Builds the lowercase, 32-character hex form of the MD5 bytes.
   */
  public static String getMD5CheckSumString(String fileName) throws Exception {
	
	//calculated checksum
	byte[] checkSumBytes = getMD5CheckSumBytes(fileName);
	// convert byte array into string
	String result = "";
	for (int i=0; i < checkSumBytes.length; i++) {
		// The mask first turns a negative byte such as -1 into 255. Adding 0x100 then forces three
		// hex digits, so substring(1) keeps a zero-padded pair: byte 0x0a becomes 0x10a, "10a",
		// then "0a".
		result += Integer.toString( ( checkSumBytes[i] & 0xff ) + 0x100, 16).substring( 1 );
	}

	return result;
  }
  
  /**
   * Prefix test on the os.name system property; isLinux and isMac follow the same pattern.
   */
  public static boolean isWindows() {
	    String OSTypeString = System.getProperty("os.name");
	    if (OSTypeString.startsWith("Windows")) {
	      return true;
	    }
	    return false;
	  }
	  
  public static boolean isLinux() {
    String OSTypeString = System.getProperty("os.name");
    if (OSTypeString.startsWith("Linux")) {
      return true;
    }
    return false;
  }
  
  public static boolean isMac() {
    String OSTypeString = System.getProperty("os.name");
    if (OSTypeString.startsWith("Mac")) {
      return true;
    }
    return false;
  }

  /**
   * Return the version in API format given the version in user-readable format
   * (i.e. "IR 1.0")
   * 
   * @param userFriendlyVersion The version in user-readable format i.e. "IR 1.0")
   * @return The version in API format, i.e. "10", or an empty string if it is not an allowed version
   * 
   */
  public static String getIRVersionFormattedForApi(String userFriendlyVersion) {
    // Accepted API versions; input that normalizes to anything else yields an empty string.
    String[] temp = { "10", "12", "14", "16", 
    				  "40", "42", "44", "46", "50", "52", "54", "56", "510", "512", "514", "516",
    				  "518", "520", "522",
    				  "68", "70"};
    List<String> allowedVersions = Arrays.asList(temp);
    String shortVersion = userFriendlyVersion.replaceAll(" ", "");
    shortVersion = shortVersion.replaceAll("_", "");
    shortVersion = shortVersion.replace(".", "");
    shortVersion = shortVersion.toUpperCase();
    shortVersion = shortVersion.replace("I", "");
    shortVersion = shortVersion.replace("R", "");

    if (allowedVersions.contains(shortVersion)) {
      return shortVersion;
    }
    else {
      return ""; 
    }
  }
  
  /**
   * Return the version in user-readable format given the version in api format
   * (i.e. "10")
   * 
   * @param apiFormattedVersion The version in API format i.e. "10")
   * @return The version in user-readable format, i.e. "IR 1.0"
   * 
   */
  public static String getIRVersionFormattedForDisplay(String apiFormattedVersion) {
    // Normalizes like the API formatter, except that case is kept and only the exact substring IR
    // is removed, so "IR_5_6" maps to "56".
    String shortVersion = apiFormattedVersion.replaceAll(" ", "");
    shortVersion = shortVersion.replaceAll("_", "");
    shortVersion = shortVersion.replace(".", "");
    shortVersion = shortVersion.replaceAll("IR", "");
    // Each known code maps to its dotted display form, with the digits after the first as the
    // minor part: "510" gives "IR 5.10".
    if (shortVersion.equals("10")) {
      return "IR 1.0";
    }
    if (shortVersion.equals("12")) {
      return "IR 1.2";
    }
    if (shortVersion.equals("14")) {
      return "IR 1.4";
    }
    if (shortVersion.equals("16")) {
      return "IR 1.6";
    }
    if (shortVersion.equals("18")) {
      return "IR 1.8";
    }
    if (shortVersion.equals("20")) {
      return "IR 2.0";
    }
    if (shortVersion.equals("40")) {
      return "IR 4.0";
    }
    if (shortVersion.equals("42")) {
      return "IR 4.2";
    }
    if (shortVersion.equals("44")) {
      return "IR 4.4";
    }
    if (shortVersion.equals("46")) {
      return "IR 4.6";
    }
    if (shortVersion.equals("50")) {
      return "IR 5.0";
    }
    if (shortVersion.equals("52")) {
      return "IR 5.2";
    }
    if (shortVersion.equals("54")) {
      return "IR 5.4";
    }
    if (shortVersion.equals("56")) {
      return "IR 5.6";
    }
    if (shortVersion.equals("510")) {
      return "IR 5.10";
    }
    if (shortVersion.equals("512")) {
      return "IR 5.12";
    }
    if (shortVersion.equals("514")) {
      return "IR 5.14";
    }
    if (shortVersion.equals("516")) {
      return "IR 5.16";
    }
    if (shortVersion.equals("518")) {
      return "IR 5.18";
    }
    if (shortVersion.equals("520")) {
    	return "IR 5.20";
    }
    if (shortVersion.equals("522")) {
    	return "IR 5.22";
    }
    if (shortVersion.equals("68")) {
      return "IR 6.8";
    }
    if (shortVersion.equals("70")) {
        return "IR 7.0";
      }

    // Any unrecognized input falls through to "IR 7.0", so isVersionCompatible treats unknown
    // versions as 7.0.
    return "IR 7.0"; 
  }


/**
 * Strips spaces, underscores and the substring IR, then parses what is left: "IR 5.6" gives 5.6. A
 * remainder that is not a number throws NumberFormatException.
 */
public static double getIRVersionFormattedDouble(String userFriendlyVersion) {
	String shortVersion = userFriendlyVersion.replaceAll(" ", "");
	shortVersion = shortVersion.replaceAll("_", "");
	shortVersion = shortVersion.replace("IR",  "");
	return Double.parseDouble(shortVersion);
	}

	/**
	 * Return true if the read groups of the bam file have conflicting
	 * sample (SM) tags, false otherwise.
	 * 
	 * @param bamFile
	 * @return
	 */
	public static boolean bamHasMultiReadGroups(File bamFile){
		// Only the header's read-group list is consulted, and both return paths below close the
		// reader.
		SAMFileReader samReader = new SAMFileReader(bamFile);
		SAMFileHeader samHeader = samReader.getFileHeader();
		List<SAMReadGroupRecord> listRG = samHeader.getReadGroups();
		String  sampleSM = "";
		for (SAMReadGroupRecord r : listRG) {
			// The first group with a non-empty SM tag becomes the reference, and groups before it
			// with no sample are skipped because the reference stays empty. With SM values A, A, B
			// the third group returns true; all A, or no read groups at all, returns false.
			if (sampleSM.isEmpty()) {
				sampleSM = (r.getSample() == null) ? "" : r.getSample();
			}
			else if (!r.getSample().equals(sampleSM)) {
					// Mismatch
					logger.info("          Conflicting sample(SM) tags in multiple Read Groups, within the same bam file " + 
							sampleSM + " vs " +  r.getSample() + "  " + bamFile.getAbsolutePath());
					samReader.close();
					return true;  // has multi read groups, has conflicting values in SM tag
			}			
		}
		samReader.close();
		return false;
	}
	

	/**
	 * Sends through the WSStubConnections singleton and copies any reply other than "sent" into
	 * responseStatus. Exceptions are only logged, so callers never see a send failure as an
	 * exception.
	 */
	private static void sendAnEmailToTheUser (String subject, String body, ResponseStatus responseStatus) {
		
	    WSStubConnections wsconn = WSStubConnections.getInstance();
	     
	    try {
	      String emailMessage = wsconn.sendAnEmail("", subject, body);
	      // If the email was not sent, pass the message on to the response status
	      if (!emailMessage.equals("sent")) {
	          responseStatus.setResponseMessage(emailMessage);
	        }
	      logger.info("Email  :  " + emailMessage);
	      
	    } catch (Exception x){
	     logger.info("  Email  ERROR :  ", x);
	    }
	}
	
	/**
	 * Builds an HTML body listing instrument, run and destination path, each shown as Unknown when
	 * null or empty, then adds the contact footer and sends it under a fixed subject.
	 */
	public static void emailOnUploadStart(String sampleUploadPath, String instrumentName, String runName, ResponseStatus responseStatus){
		
		String bodyString = "Dear User,<br> <br>";
		bodyString = bodyString + "This email is to notify you that your upload has started. <br>";
		bodyString  = bodyString + "<br>";
		
		if (instrumentName != null && !instrumentName.isEmpty()){
			bodyString = bodyString + "Instrument Name : " + instrumentName + "<br>";
		} else {
			bodyString = bodyString + "Instrument Name : Unknown" + "<br>";
		}
		
		if (runName != null && !runName.isEmpty()){
			bodyString = bodyString + "Run Name : " + runName + "<br>";
		} else {
			bodyString = bodyString + "Run Name : Unknown" + "<br>";
		}
		
		if (sampleUploadPath != null && !sampleUploadPath.isEmpty()){
			bodyString = bodyString + "Sample Upload Destination Path : " + sampleUploadPath + "<br>";
		} else {
			bodyString = bodyString + "Sample Upload Destination Path : Unknown" + "<br>";
		}
		
		bodyString = bodyString + "<br> <br>";
		bodyString = bodyString + emailContactSection;	 
		
		sendAnEmailToTheUser("Upload Started : Ion Reporter Uploader Notification", bodyString, responseStatus);
	}
	
	/**
	 * Builds the same fields as the start notice under the caller's subject, then one indented
	 * line per registered sample and per workflow entry. Each header appears only when its
	 * collection is non-empty, and both collections must be non-null because isEmpty is called on
	 * them.
	 */
	public static void emailOnSuccessfulCompletion(String subjectString, String instrumentName, String runName, String sampleUploadPath, 
													List<String> registeredSamplesList, HashMap<String, String> sampleNameWorkflowName, ResponseStatus responseStatus){
		
		
		String bodyString = "Dear User,<br> <br>";
		bodyString = bodyString + "This email is to notify you that your upload has completed successfully. <br>";
		bodyString  = bodyString + "<br>";
		
		if (instrumentName != null && !instrumentName.isEmpty()){
			bodyString = bodyString + "Instrument Name : " + instrumentName + "<br>";
		} else {
			bodyString = bodyString + "Instrument Name : Unknown" + "<br>";
		}
		
		if (runName != null && !runName.isEmpty()){
			bodyString = bodyString + "Run Name : " + runName + "<br>";
		} else {
			bodyString = bodyString + "Run Name : Unknown" + "<br>";
		}
		
		if (sampleUploadPath != null && !sampleUploadPath.isEmpty()){
			bodyString = bodyString + "Sample Upload Destination Path : " + sampleUploadPath + "<br>";
		} else {
			bodyString = bodyString + "Sample Upload Destination Path : Unknown" + "<br>";
		}
		
		if (!registeredSamplesList.isEmpty()){
			bodyString = bodyString + "Samples Uploaded / Registered :" + "<br>";
		}
		
		for (String registeredSample: registeredSamplesList){
			bodyString = bodyString + "&nbsp;&nbsp;&nbsp; " + registeredSample + "<br>";
		}
		
		if (!sampleNameWorkflowName.isEmpty()){
			bodyString = bodyString + "Workflows Selected:" + "<br>";
		}
		
		for(String sample:sampleNameWorkflowName.keySet()){
			// Each line prints the map value before its key, as workflow : sample. HashMap
			// iteration order is unspecified, so line order can vary between runs.
			bodyString = bodyString + "&nbsp;&nbsp;&nbsp; " + sampleNameWorkflowName.get(sample) + " : " + sample + "<br>";

		}
		
		bodyString = bodyString + "<br> <br>";
		bodyString = bodyString + "To access your samples, please go to https://reporter.vendor.example<br>";
		bodyString  = bodyString + "<br>";
		bodyString = bodyString + emailContactSection;	 
		
		sendAnEmailToTheUser(subjectString, bodyString, responseStatus);
		
	}
	
	public static void emailOnFailedCompletion(String subjectString, String instrumentName, String runName, String sampleUploadPath, 
			List<String> validatedSamplesList, Set<String> inValidatedSamplesSet, List<String> validatedVCFSamplesList, Set<String> inValidatedVCFSamplesSet,
			HashMap<String, String> sampleNameWorkflowName, ResponseStatus responseStatus){
		
		// The outcome phrase comes from the subject text before the first " :", minus "Upload ".
		// "Upload Failed : run1" yields "Failed", giving "your upload has Failed.".
		String innerMessage = subjectString.split(" :")[0];
		innerMessage = innerMessage.replaceAll("Upload ", "");
		
		// Partially Successful is tested first because it also contains Successful and would
		// otherwise be reported as completed successfully.
		if(innerMessage.contains("Partially Successful")){
			innerMessage = "completed with partial success";
		}
		
		else if (innerMessage.contains("Successful")){
			innerMessage = "completed successfully";
		}
		
		String bodyString = "Dear User,<br> <br>";
		bodyString = bodyString + "This email is to notify you that your upload has "+ innerMessage + ". Please check the logs for the Ion Reporter Uploader for more information.<br>";
		bodyString  = bodyString + "<br>";
		
		if (instrumentName != null && !instrumentName.isEmpty()){
			bodyString = bodyString + "Instrument Name : " + instrumentName + "<br>";
		} else {
			bodyString = bodyString + "Instrument Name : Unknown" + "<br>";
		}
		
		if (runName != null && !runName.isEmpty()){
			bodyString = bodyString + "Run Name : " + runName + "<br>";
		} else {
			bodyString = bodyString + "Run Name : Unknown" + "<br>";
		}
		
		if (sampleUploadPath != null && !sampleUploadPath.isEmpty()){
			bodyString = bodyString + "Sample Upload Destination Path : " + sampleUploadPath + "<br>";
		} else {
			bodyString = bodyString + "Sample Upload Destination Path : Unknown" + "<br>";
		}
		
		// BAM and VCF successes share one header, printed when either collection is non-empty; all
		// four collections must be non-null.
		if ((!validatedSamplesList.isEmpty()) || (!validatedVCFSamplesList.isEmpty()) ){
			bodyString = bodyString + "Samples Uploaded / Registered :" + "<br>";
		}
		
		for (String registeredSample: validatedSamplesList){
			bodyString = bodyString + "&nbsp;&nbsp;&nbsp; " + registeredSample + "<br>";
		}
		
		for (String registeredVCFSample: validatedVCFSamplesList){
			bodyString = bodyString + "&nbsp;&nbsp;&nbsp; " + registeredVCFSample + "<br>";
		}
		
		if ((!inValidatedSamplesSet.isEmpty()) || (!inValidatedVCFSamplesSet.isEmpty())){
			bodyString = bodyString + "Failed Sample Uploads / Failed Sample Registration :" + "<br>";
		}
		
		for (String unRegisteredSample: inValidatedSamplesSet){
			bodyString = bodyString + "&nbsp;&nbsp;&nbsp; " + unRegisteredSample + "<br>";
		}
		
		for (String unRegisteredVCFSample: inValidatedVCFSamplesSet){
			// Failed VCF samples are marked WARNING, unlike entries in the other failure set.
			bodyString = bodyString + "&nbsp;&nbsp;&nbsp; WARNING : " + unRegisteredVCFSample + "<br>";
		}
		
		if (!sampleNameWorkflowName.isEmpty()){
			bodyString = bodyString + "Workflows Selected:" + "<br>";
		}
		
		for(String sample:sampleNameWorkflowName.keySet()){
			bodyString = bodyString + "&nbsp;&nbsp;&nbsp; " + sampleNameWorkflowName.get(sample) + " : " + sample + "<br>";

		}
		
		bodyString = bodyString + "<br> <br>";
		bodyString = bodyString + "If you need technical support, please send the contents of the log to reportersupport@vendor.example<br>";
		bodyString  = bodyString + "<br>";
		bodyString = bodyString + emailContactSection;	 
		
		sendAnEmailToTheUser(subjectString, bodyString, responseStatus);
	}
	
	/**
	 * Trims both ends, then turns each remaining space into an underscore: "  tumor sample 1 "
	 * becomes "tumor_sample_1". Tabs inside the name are kept.
	 */
	public static String refineASampleName(String givenSampleName){
		String s = givenSampleName;
		s = s.trim();
		s = s.replace(" ", "_");
		return s;
	}

	/**
	 * Converts strings such as "512MB" into a byte count held in an int.
	 */
	public static int convertHumanReadableMemorySizesToNum(String memSizeString){
		
		int r = 0;						// returning value
		int mult = 1;					// multiplying factor
		
		// Suffixes are matched case-sensitively on the raw string. "512 MB" gets 1024*1024, but
		// "512mb" keeps multiplier 1 and then fails to parse; no suffix means plain bytes.
		if (memSizeString.endsWith("KB"))
			mult = 1024;
		if (memSizeString.endsWith("MB"))
			mult = 1024 * 1024;
		if (memSizeString.endsWith("GB"))
			mult = 1024 * 1024 * 1024;
		
		// Removes every B, G, M, K and space anywhere in the string, not only in the suffix,
		// before parsing the number.
		memSizeString = memSizeString.replace("B", "").replace("G", "").replace("M", "").replace("K", "").replace(" ", "").trim();

		// int arithmetic: "512MB" gives 536870912; a product above Integer.MAX_VALUE, e.g. "2GB",
		// throws ArithmeticException. A non-numeric remainder throws NumberFormatException.
		r = Math.multiplyExact(Integer.parseInt(memSizeString), mult);
		return r;
	}
	
	public static void setPluginDir(String s) {
		pluginDir = s;
	}
	
	public static String getPluginDir() {
		return pluginDir;
	}
	
	public static void setCompressionTimeOut(int n) {
		compressionTimeOut = n;
	}
	
	public static int getCompressionTimeOut() {
		return compressionTimeOut;
	}
	
	public static void setProgressHashDir(String s) {
		progressHashDir = s;
	}
	
	public static String getProgressHashDir() {
		return progressHashDir;
	}
	
	public static void setProgressReporting(boolean b) {
		progressReporting = b;
	}
	
	public static boolean getProgressReporting() {
		return progressReporting;
	}

  public static void setIRUVersion(String s) {
    IRUVersion = s;
  }
  
  /**
   * Loads the version once from the version property of the IRU.version file located by getFile,
   * then caches it; a value set through setIRUVersion skips the file. If the file cannot be read,
   * the error is logged and the JVM exits with status 1.
   */
  public static String getIRUVersion() {
    
    if (IRUVersion.isEmpty()) {
      Properties props = new Properties();
      
      try {
	    File versionFile = getFile("IRU.version");
        props.load(new FileInputStream(versionFile));
        
        IRUVersion = props.getProperty("version");
        
      } catch (Exception e){
    	logger.error("Unable to read iru version from IRU.version file: " + e.getMessage());
        System.exit(1);
      }
    }
    return IRUVersion;
  }

  
    /*
     * 
     * Compares the IR version given in API format to a given version
     * 
     *e.g. IR api version = IR 5.6
     *Given version = 5.2
     *Expected result = true
     *
     *e.g. IR api version = IR 5.2
     *GIven version = 5.4
     *Expected result = false
     * 
     * 
    */

    public static boolean isVersionCompatible(String comparedToVersion, String irVersionFormattedForApi) {
    
	try {
        
    	// Turns the API string into display form first so the dotted major.minor can be split:
    	// "56" becomes "IR 5.6", then "5.6". An unknown code becomes 7.0.
    	String irVersionFormattedForDisplay = getIRVersionFormattedForDisplay(irVersionFormattedForApi);
        
        //Get the ion reporter version
        String irVersion = irVersionFormattedForDisplay.replace("IR ", "");
       
        //Get the split version of irVersion and comparedToVersion
        String [] versionSplit = irVersion.split("\\.");
        String [] comparedToVersionSplit = comparedToVersion.split("\\.");
        
        //Get the major and minor version
        String majorVersion = versionSplit[0];
        String minorVersion = versionSplit[1];
        String comparedToMajorVersion = comparedToVersionSplit[0];
        String comparedToMinorVersion = comparedToVersionSplit[1];
        
        //Convert major and minor to integer
        int currentMajorVersion = Integer.parseInt(majorVersion);
        int currentMinorVersion = Integer.parseInt(minorVersion);
        int comparedToMajorVersionInt = Integer.parseInt(comparedToMajorVersion);
        int comparedToMinorVersionInt = Integer.parseInt(comparedToMinorVersion);
        
        //Check if current major version is greater than comparedToMajorVersion, its implies that Current version is higher than the compared version
        if (currentMajorVersion > comparedToMajorVersionInt) 
          return true;
        
        //If current major version is equal to the compared to major version, and the current minor version is not lower than the compared to minor version, it is compatible
        else if ((currentMajorVersion == comparedToMajorVersionInt) && (currentMinorVersion >= comparedToMinorVersionInt))
          return true;
        
        //Else the current version is lower than the compared version
        else
          return false;
      }
      //If an error occurred while parsing the version, assume that its not compatible with the compare to version.
      catch (Exception e) {
        // A comparedToVersion without a dot, or with non-numeric parts, throws above and is
        // reported as incompatible.
        logger.error("Error occured while parsing version " + e.getMessage(), e);
        return false;
      }
  }
    
/**
 * Resolves a file relative to where this class was loaded from. It looks three directories above
 * the parent of the code source location, then falls back to the bin folder there.
 */
public static File getFile(String fileName){
	  
	  // The code source location is a jar file or a classes directory, depending on how the code
	  // is run.
	  String classPath = ClientUtils.class.getProtectionDomain().getCodeSource().getLocation().getPath();
	  File file = new File(new File(classPath).getParent() + File.separator + "../../../", fileName);
	  
	  // fall back to the bin folder
	  if (!file.exists()){
		  // The fallback is returned even when it does not exist either, so callers must handle a
		  // missing file.
		  file = new File(new File(classPath).getParent() + File.separator + "../../../bin/", fileName);
	  }
	  return file;
  }

}
