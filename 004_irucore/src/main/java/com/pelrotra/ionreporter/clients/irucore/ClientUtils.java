/*
 * Static helpers for the uploader client: progress tracking, tar archiving, MD5 checksums, OS
 * detection, version-string mapping, BAM read-group checks and HTML notification emails. Progress
 * goes from progressReport into the shared progressHash map and out to a progress.json file
 * through writeProgressJson, which needs setProgressHashDir first, and initProgressHash for
 * per-channel output. The three email builders assemble an HTML body, append emailContactSection
 * and pass it to sendAnEmailToTheUser, which reports any reply other than "sent" through the
 * caller's ResponseStatus. The version helpers convert between forms such as "IR 5.12", "512" and
 * 5.12, and isVersionCompatible builds on the display form.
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
	private static Logger logger = LoggerFactory.getLogger(ClientUtils.class);
	private static String pluginDir = "";
	private static int compressionTimeOut = 10;				//Default compression time out
	private static boolean progressReporting = true;
	/**
	 * Shared progress state: overall keys (progress, status, remainingTime, description,
	 * statusCode), per-channel keys with the channel number appended such as "progress2", and
	 * "barcount" from initProgressHash.
	 */
	private static HashMap<String, Object> progressHash = new HashMap();
	/**
	 * Output directory for progress.json; while it is empty, writeProgressJson writes nothing.
	 */
	private static String progressHashDir = "";
	
	/**
	 * Cached version; empty means getIRUVersion still has to read it from the IRU.version file.
	 */
	private static String IRUVersion = "";
	
	/**
	 * HTML footer appended to the end of every email body built below.
	 */
	public static String emailContactSection = "<br>Reference material and support resources are available at the following websites:<br>" +
												"https://www.vendor.example/community.html <br/><br/><br>" +
												"https://www.vendor.example/software.html <br/><br/>" +
												"If you have questions, contact your local bioinformatics team:<br>" +
												"&nbsp;&nbsp;&nbsp;&nbsp; support-americas@vendor.example (Americas) <br>" +
												"&nbsp;&nbsp;&nbsp;&nbsp; support-emea@vendor.example (EMEA) <br>" +
												"&nbsp;&nbsp;&nbsp;&nbsp; support-china@vendor.example (Greater China) <br>" +
												"&nbsp;&nbsp;&nbsp;&nbsp; support-southasia@vendor.example (South Asia) <br>" +
												"&nbsp;&nbsp;&nbsp;&nbsp; support-japan@vendor.example (Japan) <br><br>" +
												"APAC customers, " +
                                                "please contact your local sales " +
                                                "representative, Field Service Engineer or Field Bioinformatics Specialist, " +
                                                "or send an email to support@vendor.example.<br><br>" +
												"Thank You,<br>" +
												"Your Ion Reporter Software Team <br><br>" ;
	

	
	/**
	 * Sets how many channels writeProgressJson lists; without it only the overall fields are
	 * written.
	 */
	public static void initProgressHash(int barcount)
	{
		progressHash.put("barcount", barcount);
	}

	/**
	 * Reports with statusCode 0.
	 */
	public static void progressReport(int ch, int per, String status, String desc, long remainingTime) 
	{
		progressReport(ch, per, status, desc, remainingTime, 0);
	}
	
	/**
	 * Records one progress update and rewrites progress.json. Channel 0 sets the overall fields
	 * and any other channel sets its own suffixed keys, while statusCode is always the one shared
	 * key.
	 */
	public static void progressReport(int ch, int per, String status, String desc, long remainingTime, int statusCode)
	{
		// Formats milliseconds as hh:mm:ss, e.g. 3723000 ms gives 1 h, 62-60=2 min and 3723-3720=3
		// s, so "01:02:03"; %02d is only a minimum width, so 100 hours prints as "100".
		String time = String.format("%02d:%02d:%02d", 
				TimeUnit.MILLISECONDS.toHours(remainingTime),
				TimeUnit.MILLISECONDS.toMinutes(remainingTime) - 
				TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainingTime)),
				TimeUnit.MILLISECONDS.toSeconds(remainingTime) - 
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainingTime)));
	
		// While reporting is off nothing is stored, so a later report still sees the values kept
		// before.
		if(progressReporting == false)
			return;
	
		if(ch != 0)
		{
			progressHash.put("progress" + ch, per);
			progressHash.put("status" + ch, status);
			progressHash.put("remainingTime" + ch, time);
			progressHash.put("description" + ch, desc);
	
		} else {
			progressHash.put("progress", per);
			progressHash.put("status", status);
			progressHash.put("remainingTime", time);
			progressHash.put("description", desc);
		}
		progressHash.put("statusCode", statusCode);
		writeProgressJson();
	}
	
	/**
	 * Rebuilds progress.json from progressHash on every call, overwriting the previous file.
	 */
	public static void writeProgressJson()
	{
		
		if(progressReporting == false)
			return;
		if(progressHashDir.equals(""))
			return;
		
		File progressFile = new File(progressHashDir, "progress.json");
		try {
		    
			ObjectMapper mapper = new ObjectMapper();
			ObjectWriter writer = mapper.writer(new DefaultPrettyPrinter());
			
			Map<String, Object> progressJsonMap = new HashMap<String, Object>();
			List<Map<String, Object>> listOfChannels = new ArrayList<Map<String, Object>>(); 
	
			// These keys come from a channel-0 report; if none has been made, toString on null
			// throws and the catch below only logs, so the file is not written.
			progressJsonMap.put("remainingTime", progressHash.get("remainingTime").toString());
			progressJsonMap.put("progress", progressHash.get("progress").toString());
			progressJsonMap.put("status", progressHash.get("status").toString());
			progressJsonMap.put("statusCode", progressHash.get("statusCode"));
			// Without both a description and a barcount, only the four overall fields are written
			// and the channel list is skipped.
			if(progressHash.get("description") != null && progressHash.get("barcount") != null)
			{
				progressJsonMap.put("description", progressHash.get("description").toString());
				progressJsonMap.put("barcount", progressHash.get("barcount").toString());
			} else {
				
				writer.writeValue(progressFile, (Object) progressJsonMap);
				return;
			}
			
			int barcount = Integer.parseInt(progressHash.get("barcount").toString());
	
			// Channels are read from 1 upward and the loop stops at the first one with no
			// progress, so with barcount 3 and only channels 1 and 3 reported, only channel 1 is
			// listed.
			for(int i = 1; i <= barcount; i++)
			{
				if(progressHash.get("progress" + i) == null)
					break;
	
				// Per-channel entries carry no statusCode; it appears only at the top level.
				Map<String, Object> individualChannelJsonMap = new HashMap<String, Object>();
				individualChannelJsonMap.put("remainingTime", progressHash.get("remainingTime" + i).toString());
				individualChannelJsonMap.put("progress", progressHash.get("progress" + i).toString());
				individualChannelJsonMap.put("status", progressHash.get("status" + i).toString());
				individualChannelJsonMap.put("description", progressHash.get("description" + i).toString());
	
				listOfChannels.add(individualChannelJsonMap);
			}
	
			progressJsonMap.put("channels", listOfChannels);
			writer.writeValue(progressFile, (Object) progressJsonMap);
						
		}
		catch(Exception e)
		{
			// Any failure, such as a missing key or an unwritable directory, is only logged; the
			// caller never sees an exception.
			logger.info("Unable to write progress status file : " + progressFile.getAbsolutePath());
		}
	}
	
	/**
	 * Archives a file or directory with the system tar command; only method "TARGZ" builds a
	 * command. Returns 0 once the process ends, whatever tar's exit status, 1 if the wait is
	 * interrupted and 2 if the process cannot be started.
	 */
	public static int compress(String srcFullPath, String destFullPath, String method) throws Exception 
	{
		StringBuilder commands = new StringBuilder();
		String[] args = {""};
	
		if(method.equals("TARGZ"))
		{
			File srcFile = new File(srcFullPath);
			String srcFileParent = srcFile.getParent();
			String srcFileName 	 = srcFile.getName();
	
			// The commands string is only used for the log line; the process runs from args.
			commands.append("tar -czf ");
			commands.append(destFullPath);
			commands.append(" -C ");
			commands.append(srcFileParent);
			commands.append(" ");
			commands.append(srcFileName);
			commands.append("\n");
			// -C switches to the parent so the archive holds just the last path element: source
			// /data/run1 with dest /tmp/run1.tar.gz runs tar -czf /tmp/run1.tar.gz -C /data run1.
			args = new String[] {"tar", "-czf", destFullPath, "-C", srcFileParent, srcFileName};
		}
	
		String[] cmd = {commands.toString()};
	
		logger.info("executing :: {}", (Object[])cmd );
	
		try {
			// Run the command line as separate arguments rather than as one program name
			Process p = Runtime.getRuntime().exec(args);
			try {
				// Blocks until tar exits; no time limit is applied here.
				p.waitFor();
				return 0;
			} catch (InterruptedException ex)
			{
				logger.info("TIMEOUT compressing file \"" + cmd + "\"");
				logger.info(ex.getMessage());
				return 1;
			}
		} catch (IOException e)
		{
			logger.info("ERROR compressing file \"" + cmd  + "\"");
			logger.info(e.getMessage());
			return 2;
		}
	}
		
	/**
	 * Streams the file through MD5 in 1024-byte reads and returns the 16-byte digest, so the file
	 * is never held whole in memory.
	 */
	public static byte[] getMD5CheckSumBytes (String fileName) throws Exception {
		MessageDigest digestForIncrementalUpdate = MessageDigest
		.getInstance("MD5");
	
		byte[] readBuff = new byte[1024];
		InputStream fis = new FileInputStream(fileName);
	
		int bytesRead = 0;
		do
		{
			// read returns -1 only at end of file, which ends the loop after the last chunk has
			// been added.
			bytesRead = fis.read(readBuff);
			if(bytesRead > 0)									// only update when more than 0 bytes were read
			{
				digestForIncrementalUpdate.update(readBuff, 0, bytesRead);
			}
		} while (bytesRead != -1);
	
		fis.close();
	
		return digestForIncrementalUpdate.digest();
	}
	
	/**
	 * Renders the digest as 32 lowercase hex characters.
	 */
	public static String getMD5CheckSumString(String fileName) throws Exception  {
		byte[] checkSumBytes = getMD5CheckSumBytes(fileName);
		String result = "";
		for (int i=0; i < checkSumBytes.length; i++) {
			// Adding 0x100 forces three hex digits so dropping the first keeps a leading zero:
			// byte 0x0a gives 266, "10a", then "0a"; byte -1 masks to 255, giving 511, "1ff", then
			// "ff".
			result +=
			Integer.toString( ( checkSumBytes[i] & 0xff ) + 0x100, 16).substring( 1 );
		}
		return result;
	}
	
	/**
	 * All three OS checks match a prefix of the os.name property, so "Mac OS X" counts as Mac and
	 * "Windows 10" as Windows.
	 */
	public static boolean isWindows() {
		String OSTypeString = System.getProperty("os.name");
	
		if(OSTypeString.startsWith("Windows"))
			return true;
		return false;
	}
	
	public static boolean isLinux() {
		String OSTypeString = System.getProperty("os.name");
	
		if(OSTypeString.startsWith("Linux"))
			return true;
		return false;
	}
	
	public static boolean isMac() {
		String OSTypeString = System.getProperty("os.name");
	
		if(OSTypeString.startsWith("Mac"))
			return true;
		return false;
	}
	
	public static String getIRVersionFormattedForApi(String userFriendlyVersion)
	{
		
		 // Unlike the display mapping, "18" and "20" are not accepted here.
		 String[] temp = { "10", "12", "14", "16", "40", "42", "44", "46", "50", "52", "54", "56", "510", "512", "514", "516", "518", "520" }; 
		
		 List<String> allowedVersions = Arrays.asList(temp);
		
		 
		 String shortVersion = userFriendlyVersion.replaceAll(" ", "");
		 shortVersion = shortVersion.replaceAll("_", "");
		 shortVersion = shortVersion.replace(".", "");
		 shortVersion = shortVersion.toUpperCase();
		 shortVersion = shortVersion.replace("I", "");
		 shortVersion = shortVersion.replace("R", "");
		 
		 if (allowedVersions.contains(shortVersion)) {
			 return shortVersion;
		 } else {
			 return "";
		 }
		 
	}
	
	/**
	 * Maps a compact version back to the "IR x.y" label; "IR" is removed here only in upper case.
	 * Any value not listed, including "" from getIRVersionFormattedForApi, returns "IR 5.20".
	 */
	public static String getIRVersionFormattedForDisplay(String apiFormattedVersion)
	{
		String shortVersion = apiFormattedVersion.replaceAll(" ", "");
		shortVersion = shortVersion.replaceAll("_", "");
		shortVersion = shortVersion.replace(".", "");
		shortVersion = shortVersion.replaceAll("IR", "");
		
		if (shortVersion.equals("10")) {
			return "IR 1.0";
		} else if (shortVersion.equals("12")) { 
			return "IR 1.2";
		} else if (shortVersion.equals("14")) { 
			return "IR 1.4";
		} else if (shortVersion.equals("16")) { 
			return "IR 1.6";
		} else if (shortVersion.equals("18")) { 
			return "IR 1.8";
		} else if (shortVersion.equals("20")) { 
			return "IR 2.0";
		} else if (shortVersion.equals("40")) { 
			return "IR 4.0";
		} else if (shortVersion.equals("42")) { 
			return "IR 4.2";
		} else if (shortVersion.equals("44")) { 
			return "IR 4.4";
		} else if (shortVersion.equals("46")) { 
			return "IR 4.6";
		
		} else if (shortVersion.equals("50")) { 
			return "IR 5.0";
		} else if (shortVersion.equals("52")) { 
			return "IR 5.2";
		} else if (shortVersion.equals("54")) { 
			return "IR 5.4";
	 	} else if (shortVersion.equals("56")) { 
			return "IR 5.6";
	 	} else if (shortVersion.equals("510")) { 
			return "IR 5.10";
	 	} else if (shortVersion.equals("512")) { 
			return "IR 5.12";
	 	} else if (shortVersion.equals("514")) { 
			return "IR 5.14";
	 	} else if (shortVersion.equals("516")) { 
			return "IR 5.16";
	 	} else if (shortVersion.equals("518")) { 
			return "IR 5.18";
	 	} else if (shortVersion.equals("520")) { 
			return "IR 5.20";
		} else
		{
			return "IR 5.20";
		}
	}
	
	/**
	 * Strips spaces, underscores and "IR" and parses the rest, so "IR 5.4" gives 5.4, while "IR
	 * 5.10" gives 5.1 because the double drops the trailing zero.
	 */
	public static double getIRVersionFormattedDouble(String userFriendlyVersion)
	{
		String shortVersion = userFriendlyVersion.replaceAll(" ", "");
		shortVersion = shortVersion.replaceAll("_", "");
		shortVersion = shortVersion.replace("IR", "");
		
		return Double.parseDouble(shortVersion);
	}
	
	/**
	 * Returns true only when read groups in the header disagree on flow order (FO) or sample (SM);
	 * the first non-empty value of each is the reference for the rest. No read group, one, or
	 * several with matching tags give false.
	 */
	public static boolean bamHasMultiReadGroups(File bamFile) {
	
		// Only the header is read; no alignment records are scanned.
		net.sf.samtools.SAMFileReader samReader = new net.sf.samtools.SAMFileReader(bamFile);
		net.sf.samtools.SAMFileHeader samHeader = samReader.getFileHeader();
		java.util.List <net.sf.samtools.SAMReadGroupRecord> listRG = samHeader.getReadGroups();
		
		String flowOrderFO = "";
		String sampleSM = "";
	
		for (net.sf.samtools.SAMReadGroupRecord r : listRG) {
			if(flowOrderFO == null || flowOrderFO.isEmpty())
			{
				flowOrderFO = r.getFlowOrder();
			} else {
				if(!r.getFlowOrder().equals(flowOrderFO)) {
					logger.info("          Conflicting Flow Order(FO) tags in multiple Read Groups, within the same bam file " + flowOrderFO + " vs " + r.getFlowOrder() + "  " + bamFile.getAbsolutePath());
					return true;
				}
			}
			
			if(sampleSM == null || sampleSM.isEmpty())
			{
				sampleSM = r.getSample();
			} else {
				if(!r.getSample().equals(sampleSM)){
					logger.info("          Conflicting sample(SM) tags in multiple Read Groups, within the same bam file " + sampleSM + " vs " + r.getSample() + "  " + bamFile.getAbsolutePath());
					return true;
			}
			}
		}
	
		samReader.close();
		return false;
	}
	
	
	/**
	 * Sends through WSStubConnections with an empty first argument. Any reply other than "sent" is
	 * copied into responseStatus, and an exception is only logged, so callers never see it thrown.
	 */
	private static void sendAnEmailToTheUser(String subject, String body, ResponseStatus responseStatus)
	{
		WSStubConnections wsconn = WSStubConnections.getInstance();
		String subjectString;
		String bodyString; 
		try {
			subjectString = subject;
			bodyString = body;
			String emailMessage = wsconn.sendAnEmail("", subjectString, bodyString);
			if (!emailMessage.equals("sent")) {
				responseStatus.setResponseMessage(emailMessage);
			}
			logger.info("Email  :  "+ emailMessage);
		} catch (Exception x) {
			logger.info("  Email  ERROR :  ", x);
		}
	}
	
	/**
	 * Builds the HTML body for the upload-start notice; each null or empty detail is shown as
	 * "Unknown".
	 */
	public static void emailOnUploadStart(String sampleUploadPath, String instrumentName, String runName, ResponseStatus responseStatus) {
		String subjectString = "Upload Started : Ion Reporter Uploader Notification";
		
		String bodyString = "Dear User,<br> <br>";
		bodyString += "This email is to notify you that your upload has started. <br>";
		
		bodyString += "<br>";
		if (null != instrumentName && !instrumentName.isEmpty()) {bodyString += "Instrument Name : "+ instrumentName +"<br>";} else {bodyString += "Instrument Name : Unknown<br>";}
		if (null != runName && !runName.isEmpty()) {bodyString += "Run Name : "+ runName +"<br>";} else {bodyString += "Run Name : Unknown<br>";}
		if (null != sampleUploadPath && !sampleUploadPath.isEmpty()) {bodyString += "Sample Upload Destination Path : "+ sampleUploadPath +"<br>";} else {bodyString += "Sample Upload Destination Path : Unknown<br>";}
		bodyString += "<br> <br>";
		bodyString += emailContactSection;
		
		sendAnEmailToTheUser(subjectString, bodyString, responseStatus);
	}
	
	/**
	 * Lists registered samples and "workflow : sample" lines under headings that appear only when
	 * their collection is non-empty; workflow lines follow HashMap iteration order, which is
	 * unspecified. The list and map must be non-null, since isEmpty is called on them.
	 */
	public static void emailOnSuccessfulCompletion (String subjectString, String instrumentName, String runName, String sampleUploadPath,
													List<String> registeredSamplesList,
													HashMap<String, String> sampleNameWorkflowName,
													ResponseStatus responseStatus) {
		String bodyString = "Dear User,<br> <br>";
		bodyString += "This email is to notify you that your upload has completed successfully. <br>";
		
		bodyString += "<br>";
		if (null != instrumentName && !instrumentName.isEmpty()) {bodyString += "Instrument Name : "+ instrumentName +"<br>";} else {bodyString += "Instrument Name : Unknown<br>";}
		if (null != runName && !runName.isEmpty()) {bodyString += "Run Name : "+ runName +"<br>";} else {bodyString += "Run Name : Unknown<br>";}
		if (null != sampleUploadPath && !sampleUploadPath.isEmpty()) {bodyString += "Sample Upload Destination Path : "+ sampleUploadPath +"<br>";} else {bodyString += "Sample Upload Destination Path : Unknown<br>";}
		
		if (!registeredSamplesList.isEmpty()) {bodyString += "Samples Uploaded / Registered :<br>";}
		for (String registeredSample : registeredSamplesList) bodyString += "&nbsp;&nbsp;&nbsp; "+ registeredSample +"<br>";
		
		if (!sampleNameWorkflowName.isEmpty()) {bodyString += "Workflows Selected:<br>";}
		for (String sample : sampleNameWorkflowName.keySet()) {
			bodyString += "&nbsp;&nbsp;&nbsp; "+ sampleNameWorkflowName.get(sample) +" : "+ sample +"<br>";
		}
		
		bodyString += "<br> <br>";
		bodyString += "To access your samples, please go to https://portal.vendor.example<br>";
		
		bodyString += "<br>";
		bodyString += emailContactSection;
		
		sendAnEmailToTheUser(subjectString, bodyString, responseStatus);
	}
	
	
	/**
	 * The subject also drives the body wording, so the same builder serves failed and partially
	 * successful uploads.
	 */
	public static void emailOnFailedCompletion (String subjectString, String instrumentName, String runName, String sampleUploadPath, 
												List<String> validatedSamplesList, Set<String> inValidatedSamplesSet,
												List<String> validatedVCFSamplesList, Set<String> inValidatedVCFSamplesSet,
												HashMap<String, String> sampleNameWorkflowName, ResponseStatus responseStatus) {
	
		// Takes the subject text before the first " :" and drops "Upload ": "Upload Failed : x"
		// yields "Failed", while "Upload Partially Successful : x" becomes "completed with partial
		// success".
		String innerMessage = subjectString.split(" :")[0];
		innerMessage = innerMessage.replaceAll("Upload ", "");
		// Checked before plain "Successful", since "Partially Successful" also contains that word.
		if (innerMessage.contains("Partially Successful")) {
			innerMessage = "completed with partial success";
		} else if (innerMessage.contains("Successful")) {
			innerMessage = "completed successfully";
		}
		
		String bodyString = "Dear User,<br> <br>";
		bodyString += "This email is to notify you that your upload has "+ innerMessage +". Please check the logs for the Ion Reporter Uploader for more information.<br>";
		bodyString += "<br>";
		if (null != instrumentName && !instrumentName.isEmpty()) {bodyString += "Instrument Name : "+ instrumentName +"<br>";} else {bodyString += "Instrument Name : Unknown<br>";}
		if (null != runName && !runName.isEmpty()) {bodyString += "Run Name : "+ runName +"<br>";} else {bodyString += "Run Name : Unknown<br>";}
		if (null != sampleUploadPath && !sampleUploadPath.isEmpty()) {bodyString += "Sample Upload Destination Path : "+ sampleUploadPath +"<br>";} else {bodyString += "Sample Upload Destination Path : Unknown<br>";}
		
		if (!validatedSamplesList.isEmpty() || !validatedVCFSamplesList.isEmpty()) {bodyString += "Samples Uploaded / Registered :<br>";}
		for (String registeredSample : validatedSamplesList) bodyString += "&nbsp;&nbsp;&nbsp; "+ registeredSample +"<br>";
		for (String registeredVCFSample : validatedVCFSamplesList) bodyString += "&nbsp;&nbsp;&nbsp; "+ registeredVCFSample +"<br>";
		
		if (!inValidatedSamplesSet.isEmpty() || !inValidatedVCFSamplesSet.isEmpty()) {bodyString += "Failed Sample Uploads / Failed Sample Registration :<br>";}
		for (String unRegisteredSample : inValidatedSamplesSet) bodyString += "&nbsp;&nbsp;&nbsp; "+ unRegisteredSample +"<br>";
		// Failed VCF samples are marked WARNING, unlike other failed samples.
		for (String unRegisteredVCFSample : inValidatedVCFSamplesSet) bodyString += "&nbsp;&nbsp;&nbsp; WARNING : "+ unRegisteredVCFSample +"<br>";
		
		if (!sampleNameWorkflowName.isEmpty()) {bodyString += "Workflows Selected:<br>";}
		for (String sample : sampleNameWorkflowName.keySet()) {
			bodyString += "&nbsp;&nbsp;&nbsp; "+ sampleNameWorkflowName.get(sample) +" : "+ sample +"<br>";
		}
		
		bodyString += "<br> <br>";
		bodyString += "If you need technical support, please send the contents of the log to support@vendor.example<br>";
		
		bodyString += "<br>";
		bodyString += emailContactSection;
	
		sendAnEmailToTheUser(subjectString, bodyString, responseStatus);
	}
		
	/**
	 * e.g. "  my sample 1 " becomes "my_sample_1"; tabs and other whitespace inside the name are
	 * kept.
	 */
	public static String refineASampleName (String givenSampleName) {
		// Remove any spaces before and after, replace any the remaining spaces with _
		String sampleName = givenSampleName;
		
		sampleName = sampleName.trim();
		sampleName = sampleName.replace(" ", "_");
		
		return sampleName;
	} 
	
	/**
	 * The suffix check is case-sensitive. "4G" has no B, so the multiplier stays 1 and the result
	 * is 4. The product is an int, so a size of 2147483648 (2 GB) or more throws
	 * ArithmeticException. "512MB" gives 536870912.
	 */
	public static int convertHumanReadableMemorySizesToNum(String memSizeString) {
		// converts from Memory =e.g. "4GB" to numeric equivalent.
		
		int result = 0;
		int multiplier = 1;
		
		if (memSizeString.endsWith("KB")) multiplier = 1024;
		if (memSizeString.endsWith("MB")) multiplier = 1024*1024;
		if (memSizeString.endsWith("GB")) multiplier = 1024*1024*1024;
		
		// Removes every B, G, M, K and space anywhere in the string, leaving only the number, so
		// "4 GB" parses as 4 with the GB multiplier.
		memSizeString = memSizeString.replace("B", "").replace("G", "").replace("M", "").replace("K", "").replace(" ", "").trim();
		result = Math.multiplyExact(Integer.parseInt(memSizeString), multiplier);
		
		return result;
	}
	
	public static void setPluginDir(String dir)
	{
		pluginDir = dir;
	}
	
	public static String getPluginDir()
	{
		return pluginDir;
	}
	
	public static void setCompressionTimeOut(int timeOut)
	{
		compressionTimeOut = timeOut;
	}
	
	public static int getCompressionTimeOut()
	{
		return compressionTimeOut;
	}
	
	public static void setProgressHashDir(String dir)
	{
		progressHashDir = dir;
	}
	
	public static String getProgressHashDir()
	{
		return progressHashDir;
	}
	
	public static void setProgressReporting(boolean reporting)
	{
		progressReporting = reporting;
	}
	
	public static boolean getProgressReporting()
	{
		return progressReporting;
	}
	
	public static void setIRUVersion(String version)
	{
		IRUVersion = version;
	}

	/**
	 * Reads the version once and caches it; a value set through setIRUVersion skips the file.
	 */
	public static String getIRUVersion() {
		if(IRUVersion.isEmpty())
		{
			Properties props = new Properties();
			try{
				String classPath = ClientUtils.class.getProtectionDomain().getCodeSource().getLocation().getPath();
				
				// Looks three directories above the folder holding this class's code source, then
				// in the etc directory there.
				File versionFile = new File(new File(classPath).getParent() + File.separator + "../../../", "IRU.version");
				// Fall back to the etc directory when the version file is not found
				if(!versionFile.exists())
					versionFile = new File(new File (classPath).getParent() + File.separator + "../../../etc/","IRU.version");
				
				// The cached value is the file's "version" property.
				props.load(new FileInputStream(versionFile));
				IRUVersion = props.getProperty("version");
			} catch (Exception e)
			{
				logger.error("Unable to read iru version from IRU.version file: " + e.getMessage());
				// A missing or unreadable version file ends the whole JVM with status 1 instead of
				// returning.
				System.exit(1);
			}
		}
		
		return IRUVersion;
	}
	
	/**
	 * Returns true when the version given in API form is at least comparedToVersion, comparing
	 * major then minor as integers: "512" becomes "5.12", and against "5.4" gives 5 == 5 and 12 >=
	 * 4, so true. An unknown API value counts as 5.20 through the display mapping.
	 */
	public static boolean isVersionCompatible(String comparedToVersion, String irVersionFormattedForApi)  {
		
		try {
			String irVersionFormattedForDisplay = getIRVersionFormattedForDisplay(irVersionFormattedForApi);
			String irVersion = irVersionFormattedForDisplay.replace("IR ", "");
			String[] versionSplit = irVersion.split("\\.");
			String[] comparedToVersionSplit = comparedToVersion.split("\\.");
			String majorVersion = versionSplit[0];
			String minorVersion = versionSplit[1];
	
			String comparedToMajorVersion = comparedToVersionSplit[0];
			String comparedToMinorVersion = comparedToVersionSplit[1];
			int currentMajorVersion = Integer.parseInt(majorVersion);
			int currentMinorVersion = Integer.parseInt(minorVersion);
			int comparedToMajorVersionInt = Integer.parseInt(comparedToMajorVersion);
			int comparedToMinorVersionInt = Integer.parseInt(comparedToMinorVersion);
	
			if (currentMajorVersion > comparedToMajorVersionInt) {
				return true;
			} else if (currentMajorVersion == comparedToMajorVersionInt) {
				if (currentMinorVersion >= comparedToMinorVersionInt) {
					return true;
				}
			}
		} catch (Exception e) {
			// A comparedToVersion without a dot, or with non-numeric parts, lands here and gives
			// false.
			logger.error("Error occured while parsing version " + e.getMessage(), e);
			return false;
		}
		return false;
		
	}
}
