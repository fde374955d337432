/*
 * Uploads one local file to the server and S3 on its own thread and records the outcome in a
 * fileStatus map ("error" 0 or 1, plus a "status" text). run drives a retry loop that first tries
 * a direct S3 upload through uploadToS3DirectlyFromClient, using either presigned URLs or
 * temporary S3 credentials. After enough retryable failures it falls back to the two-stage path in
 * tryUploadOnce, which sends segments through the ChannelManager, has the server assemble them and
 * then asks the server to copy the result to S3. Both paths take a numbered slot from the static
 * fileTrackID map and free it through removeFileID, so filesOpenCountMax bounds concurrent
 * transfers across all instances. Setters must configure paths, slot count and S3 options before
 * start, and the static progress fields are shared by every instance.
 */
package com.pelrotra.ionreporter.clients.irucore;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.TransferManagerConfiguration;
import com.amazonaws.services.s3.transfer.Upload;
import com.pelrotra.ionreporter.common.PresignedURLDto;
import com.pelrotra.ionreporter.common.ResponseStatus;
import com.pelrotra.ionreporter.common.Util;

import jakarta.xml.bind.DatatypeConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class FileUploader implements Runnable {
  /**
   * Root of the destination path; run and tryUploadOnce join it with furtherDir and
   * destinationFileName to form the S3 destination of the file.
   */
  private String 	sampleUploadPath="";
  /**
   * Subdirectory under the upload root; it is also the directory argument of every ChannelManager
   * transfer and server call, and the prefix of segmentStatus keys.
   */
  private String furtherDir="";
  private String 	destinationFileName="";
  private String	sourceFile="";
  private String sourceFileChecksum="";
  /**
   * 256 MiB (268,435,456 bytes); in tryUploadOnce a file longer than this is sent as numbered
   * segments, and progress is estimated in units of this size.
   */
  private int     segmentSize=256*1024*1024;
  private int     fileCountID=0; //upload slot ID held by this file
  /**
   * Slot count shared with the static table; it must be at least 1, because both slot loops wait
   * while fileTrackID.size() is not below it, so 0 makes them sleep until interrupted.
   */
  private int     filesOpenCountMax=0;
  /**
   * Segments still in flight, keyed "furtherDir/segmentName" with the value "SUBMITTED"; entries
   * are removed once the ChannelManager reports them CLOSED or RETRIED, and an empty map ends the
   * wait.
   */
  private HashMap<String,String> segmentStatus=new HashMap<String,String>();
  /**
   * Result map read by the caller: "error" holds Integer 0 or 1 and "status" a message or
   * "COMPLETE"; run casts "error" to Integer at the end, so every path sets it.
   */
  private HashMap<String,Object>       fileStatus=new HashMap<String,Object>();
  /**
   * Static slot table shared by every uploader: slot numbers 1..filesOpenCountMax map to the
   * absolute path holding them, and a missing key means the slot is free.
   */
  private static HashMap<Object,String> fileTrackID=new HashMap<Object,String>();
  /**
   * Guards every read and write of fileTrackID, both when a slot is claimed and in removeFileID.
   */
  private static Object         fileTrackLock=new Object();
  private static final Object   presignedUploadLock=new Object(); //the ChannelManager holds one set of presigned URLs and ETags
  /**
   * When this is "12", tryUploadOnce asks the server to convert an uploaded ".bam" file to ".sff"
   * after assembly.
   */
  private String				IRVersionFormattedForApi="12";
  /**
   * Retry limit that run applies only in two-stage mode; tryUploadOnce lowers it to 1 after a
   * checksum mismatch.
   */
  private int                   fileRetryCount=3;
  private boolean               s3UploadsRequired=true; //Java clients can set this to false
  static boolean               s3UploadIsDirect=true; //The default is direct to S3
  private boolean               availableStorageSpaceCheck=false;
  private String httpProxyUser="";
  private String httpProxyPassword="";
  private String httpProxyServer="";
  private int	 httpProxyPort = 0;
  private HashSet<String>          noProxyList = new HashSet<String>();
  private String                   noProxy  ="";
  private int    maxHttpConnectionsForS3;
  private int    connectionTimeOutForS3;
  private int    socketTimeOutForS3;
  boolean        tcpKeepAliveForS3;
  private int    maxErrorRetryForS3;
  /**
   * Assembly wait in minutes; tryUploadOnce turns it into 2-second polls (90 gives 90*60/2 =
   * 2700), and a negative value keeps the built-in 45-minute limit.
   */
  private int    uploadAssemblyTimeoutInMinutes=90;
  /**
   * False selects the direct S3 path in run; run sets it to true once direct retries run out, and
   * tryUploadOnce then handles every later attempt of this instance.
   */
  private boolean slowerTwoStageS3Upload;
  private int    retryDirectS3BeforeSwitchingToTwoStageS3Upload=3; 
  /**
   * Static, like the progress fields below, so all uploader threads write the same values;
   * tryUploadOnce stores a remaining-time estimate here that validationOnS3Upload7 later reports.
   */
  private static long uploadRemainingTime = 0;
  private static long statusUpdate = 0;
	/**
	 * Set at the start of every run; UploadTimeTracker uses it with the byte counts to estimate
	 * the remaining time.
	 */
	private static long startTime;
	private static int progress = 0;
	/**
	 * Size of the file being sent and the bytes not yet submitted, updated as segments are handed
	 * to the ChannelManager.
	 */
	public static long totalSize;
	public static long sizeReamining;
  public static String VERSION70="70";
    
  /**
   * Defaults to the ChannelManager singleton; its presigned URL and ETag collections are shared,
   * which is why presigned uploads run under presignedUploadLock.
   */
  private ChannelManager  cm=ChannelManager.getInstance();

  /**
   * Thread created by start; waitForThisToDie locks and waits on it, so start must be called
   * first.
   */
  private Thread t=null;

  /**
   * Static, so setResultsDir on any instance changes the local directory used by all of them.
   */
  private static String resultsDir="";


  
  /**
   * Turns the ordered ETag list into the JSON array passed to completeUpload.
   */
  private ObjectMapper jsonObjectMapper = new ObjectMapper();
  private static Logger logger=LoggerFactory.getLogger(FileUploader.class); 

  /**
   * Runs run on a new thread named after the destination file; call it only after all setters,
   * since run reads the fields at once.
   */
  public void start(){
    t=new Thread(this,"FileUploader - "+destinationFileName);
    t.start();
  }
    
  /**
   * Validates the source file, optionally checks server storage space, then repeats upload
   * attempts until one returns 0 (done) or 2 (final failure) or the retry limit is reached.
   * Attempts return 0 on success, 1 for a failure worth retrying and 2 for one that is not.
   */
  public void run(){
	  startTime =System.currentTimeMillis();
    int tryCount=0;
    int tryStatus=0;
    boolean retried=false;
    logger.info("upload file  "+sourceFile);
    File srcFile=new File(sourceFile);
    
    // A missing or empty file fails at once, without taking a slot or retrying.
    if(!srcFile.exists())
    {
    	String msg=MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.s3.storage.source.error"), srcFile.getAbsolutePath());
      logger.info("Error :"+msg);
  		fileStatus.put("error", 1);
  		fileStatus.put("status", msg);
  		return;
    }
    else if (srcFile.length() == 0)
    {
    	String msg= MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.s3.storage.source.empty.error"), srcFile.getAbsolutePath());
        logger.info("Error : "+msg);
  		fileStatus.put("error", 1);
  		fileStatus.put("status", msg);
  		return;
    }

   logger.info("### The available storage space check value is : "+availableStorageSpaceCheck);
   // When the space check fails, the thread records an error in fileStatus and then ends by
   // throwing an exception.
   if(availableStorageSpaceCheck){    		   
  	   ResponseStatus responseStatus=new ResponseStatus();
  	   if(!UploadUtilities.availableStorageSpaceCheck(new File(sourceFile), responseStatus)){
  		   if(responseStatus.getResponseCode() != 0 && responseStatus.getResponseCode() != 200){
  		   fileStatus.put("error", 1);
  		   fileStatus.put("status", responseStatus.getResponseMessage());
   		   throw new RuntimeException("There are some problems in checking the storage space : "+responseStatus.getResponseMessage()+" and the file is : "+sourceFile);
  		   }else{
  			   fileStatus.put("error", 1);
  			   fileStatus.put("status", "Not enough Storage Space on the IonReporter for this User, to upload "+sourceFile);
  			   throw new RuntimeException("Not enough Storage Space on the IonReporter for this User, to upload "+sourceFile);
  		   }
  	   }
     }

	   // Capping at 10 limits how many direct attempts can run, each followed by a wait of up to
	   // five minutes, before the fall back.
	   if(this.retryDirectS3BeforeSwitchingToTwoStageS3Upload>10) 
    	 this.retryDirectS3BeforeSwitchingToTwoStageS3Upload=10; //protect against max retries
	   
	   
  	  // Each pass resets fileStatus, so a retry that succeeds leaves no earlier error behind.
  	  while(true){    //loop until we can return not to be retried
      fileStatus.put("error",  0);
      fileStatus.put("status", "");
      tryStatus=0;
        
      // On the direct path this thread claims the slot itself; in two-stage mode tryUploadOnce
      // claims its own.
      if(this.s3UploadsRequired && !this.slowerTwoStageS3Upload){
       	 boolean fileSlotObtained=false;
       	   this.fileCountID=0;
       	   
       	   //Trying to get a file uploading slot, waiting until one is free
       	   while(fileSlotObtained==false){
               synchronized(fileTrackLock){
            	   // Scans slot numbers from 1 and takes the lowest free one; for example, with a
            	   // maximum of 3 and slots 1 and 3 held, this upload gets slot 2.
            	   if(fileTrackID.size()<this.filesOpenCountMax){
            		   for(int i=1; i<= this.filesOpenCountMax; i++){
            			   if(!fileTrackID.containsKey(i)){
            				   fileTrackID.put(i, srcFile.getAbsolutePath());
            				   this.fileCountID=i;
            				   break;
            			   }
            		   }
            		   fileSlotObtained=true;
            	   }
               }
              // With every slot taken the thread checks again every 2 seconds; an interrupt ends
              // run with a final error and no slot held.
              if(fileSlotObtained==false){ //need to wait for a slot
 				 try {
	     	                 Thread.sleep(2 * 1000);
	     	             }catch(InterruptedException ex){
	     	            	 String msg=MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.file.slot.interrupted.error"), srcFile.getAbsolutePath());
	     	                 logger.info(msg,ex);
	     	                 fileStatus.put("status",msg);
	     	                 fileStatus.put("error",  1);
	     	                 return;
	     	             }
            }else{
            	break;
            }
       }
       
       
       ResponseStatus responseStatus=new ResponseStatus();
       // The destination is joined with File.separator; validationOnS3Upload7 turns backslashes
       // into "/" on Windows and drops the first "/". An exception thrown here leaves run after
       // uploadToS3DirectlyFromClient has already set fileStatus and freed the slot.
       tryStatus = uploadToS3DirectlyFromClient(this.sampleUploadPath+File.separator+this.furtherDir+File.separator+this.destinationFileName);

       // A 3 counts as a final result, so it is mapped to 2 and the loop stops.
       if(tryStatus==3)
      	 tryStatus=2;
       
       // Success and failure both report 100% progress and free the slot; after a retryable 1 the
       // next pass claims a slot again.
       if(tryStatus == 0){
      	 ClientUtils.progressReport(this.fileCountID, 100, "Completed", srcFile.getAbsolutePath(),0);
      	 fileStatus.put("error",  0);
      	 fileStatus.put("status", "COMPLETE");
      	 
      	 removeFileID(this.fileCountID);
         }
       
       if ((tryStatus==1)||(tryStatus==2)){
    	 ClientUtils.progressReport(this.fileCountID, 100, "Error", srcFile.getAbsolutePath(),0);
        fileStatus.put("error", 1);
   	    fileStatus.put("status", "ERROR");
   	   	  
   		removeFileID(this.fileCountID);
       }
      }else{
    	  
        // Two-stage attempt; tryUploadOnce takes and frees its own slot and sets fileStatus
        // itself.
        tryStatus=tryUploadOnce();
         }

      // 0 and 2 end the loop, so only a 1 leads to a wait and another attempt.
      if(tryStatus==0 || tryStatus==2){break;}

      tryCount++;
      //wait grows by a minute per retry, cycling every five retries
      int retryWaitIndex=tryCount%5;
      long retryWaitTimeMin=60*1000;
      // Example: tryCount 1 waits 60+60 = 120 s, tryCount 4 waits 300 s, and tryCount 5 wraps to
      // index 0 and waits 60 s. An interrupt only records a warning, and the next attempt starts
      // early.
      long retryWaitTime=retryWaitTimeMin+retryWaitIndex*60*1000;
      try {
        Thread.sleep(retryWaitTime);
      } catch(Exception ex){
        logger.info("FileUploader interrupted during retry wait while uploading "+sourceFile);
        fileStatus.put("warning", "FileUploader interrupted during retry wait while uploading "+sourceFile);
       }

      String methodPrefix="";
      // With a limit of 3, direct attempts run at tryCount 0 to 3, four in all. The fourth failure
      // makes tryCount 4 > 3, switches to two-stage mode and restarts the count at 1. With
      // fileRetryCount 3 the two-stage path then runs three times before tryCount 4 > 3 breaks the
      // loop.
      if(this.s3UploadsRequired && !this.slowerTwoStageS3Upload){
        if(tryCount>this.retryDirectS3BeforeSwitchingToTwoStageS3Upload){
          tryCount=1;
          this.slowerTwoStageS3Upload=true; //fall back to the two stage upload
        }else{
          methodPrefix="direct-s3-";
        }
      }else if(tryCount>fileRetryCount){
        break;
      }
      logger.info(methodPrefix+"retry["+tryCount+"] upload file  "+sourceFile);
      retried=true;
     }
    
    String errmsg="ERRORs found while uploading file ";
    if(retried){errmsg+="(retried) ";}
    
    // The last fileStatus written decides what is logged; the map itself stays with the caller as
    // the result.
    if((Integer)fileStatus.get("error") ==1){
      logger.info("           "+fileStatus.get("status"));
      
      logger.info(errmsg+sourceFile);
     }else{
      logger.info("uploaded file "+sourceFile);
    
    }
  }

  /**
   * Two-stage attempt. It streams the file through the ChannelManager as one piece or as numbered
   * segments and waits for all of them. It then has the server assemble the segments, optionally
   * converts BAM to SFF and, when S3 is required, asks the server to copy the file to S3. It
   * returns 0, 1 or 2 as run expects and frees its slot through removeFileID before returning with
   * a result.
   */
  public int tryUploadOnce(){
    WSStubConnections wsconn=WSStubConnections.getInstance();
    int fileSizeThresholdToEnableCompression=10*1024*1024; //in bytes
    File srcFile=new File(sourceFile);
    boolean compressed=false;
    String compressionMethod="TARGZ";
    String compressedLocalFileFullPath="";
    String compressedDestinationName="";
    String intermediateDestinationNameToSend="";
    compressedLocalFileFullPath=resultsDir+File.separator+destinationFileName;

    if(sourceFile.endsWith(".bam")){
      compressionMethod="NONE";
    }else if(ClientUtils.isWindows()){
      compressionMethod="NONE";
    }else{
      compressionMethod="TARGZ";
      compressedLocalFileFullPath+=".tar.gz";
      compressedDestinationName=destinationFileName+".tar.gz";  //used for naming at IR end
     }
    compressionMethod="NONE";
    File srcFileToSend;
    if((srcFile.length()>fileSizeThresholdToEnableCompression) && !compressionMethod.equals("NONE")){
      logger.info("compressing "+srcFile.getName()+" to "+compressedLocalFileFullPath);
      try {
        ClientUtils.compress(sourceFile,compressedLocalFileFullPath, compressionMethod);
      } catch (Exception ex){
    	  String msg=MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.compress.error"), sourceFile);
        logger.info(msg,ex);
        fileStatus.put("error", 1);
		fileStatus.put("status", msg);
        return 2;
       }
      try {
        Thread.sleep(1000);
      } catch(InterruptedException ex){
    	  String msg=MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.fileuploader.error"), sourceFile);
        logger.info(msg,ex);
        logger.info(msg,ex);
        fileStatus.put("error", 1);
		fileStatus.put("status", msg);
        return 2;
      }
      logger.info("compressed "+srcFile.getName());
      srcFileToSend=new File(compressedLocalFileFullPath);
      intermediateDestinationNameToSend=compressedDestinationName;
      compressed=true;
    }else{
    	srcFileToSend=new File(sourceFile);
    	intermediateDestinationNameToSend=destinationFileName;
    }
    int seg=1;

    try {
      // These checks run again because the file can change between attempts after run first
      // checked it.
      if(!srcFileToSend.exists()){
        String msg="WARNING  : unable to upload file as source file does not exist : "+srcFileToSend.getAbsolutePath();
        logger.info(msg);
		fileStatus.put("error", 1);
		fileStatus.put("status", msg);
        return 2;
      }
      if(srcFileToSend.length()==0){
        String msg="WARNING  : unable to upload file as source file has zero bytes : "+srcFileToSend.getAbsolutePath();
        logger.info(msg);
		fileStatus.put("error", 1);
		fileStatus.put("status", msg);
        return 2;
      }
      
      
	  // Same lowest-free-slot search as in run, but the slot is recorded against the file actually
	  // sent; the loop breaks right after a slot is claimed and otherwise sleeps 2 seconds.
	  this.fileCountID=0;
      while(true){
        synchronized(fileTrackLock){
          if(fileTrackID.size()<this.filesOpenCountMax){
            for(int i=1; i<=this.filesOpenCountMax;i++){
              if(!fileTrackID.containsKey(i)){
                fileTrackID.put(i, srcFileToSend.getAbsolutePath());
                this.fileCountID=i;
                break;
               }
             }
            break;
           }
         }
        try {
          Thread.sleep(2000);
        } catch(InterruptedException ex){
          String msg="FileUploader interrupted while waiting for free file open slot "+srcFileToSend.getAbsolutePath();
          logger.info(msg,ex);
          fileStatus.put("error", 1);
          fileStatus.put("status", msg);
          return 2;
        }
      }
	  // The totals are reset here for the file about to be sent; they are static, so another
	  // uploader thread can overwrite them while this one runs.
	  ClientUtils.progressReport(this.fileCountID, 0, "In Progress", srcFileToSend.getAbsolutePath(),0);
	     totalSize = srcFileToSend.length();
		 sizeReamining = totalSize;
      FileInputStream fis = new FileInputStream(srcFileToSend);
      // A file longer than segmentSize goes out as "name.1", "name.2" and so on, each call
      // continuing from the same stream; putDataFromFile returns 3 once nothing is left, so seg--
      // leaves seg equal to the number of segments submitted.
      if(srcFileToSend.length()>segmentSize){
       while(true){
        String dstFileSegmentName=intermediateDestinationNameToSend+"."+Integer.toString(seg);
          int putResult=cm.putDataFromFile(furtherDir, dstFileSegmentName,fis,true,String.valueOf(seg));
          if(putResult == 3){
             seg--;
             break;
            }
          segmentStatus.put(furtherDir+"/"+dstFileSegmentName, "SUBMITTED");
          // Submission covers 0 to 90%, counted by the segments already passed: with 256 MiB
          // segments and a 1,000,000,000-byte file, seg 3 gives 2*268,435,456*90/1,000,000,000 =
          // 48. The long cast keeps the product from overflowing int.
          int prog =(int) (((seg-1) * (long) segmentSize * 90)/srcFileToSend.length());
          sizeReamining = totalSize-((seg-1) * (long) segmentSize);
          statusUpdate = UploadTimeTracker.getTimeRemainingBySize(totalSize,sizeReamining,startTime);
          ClientUtils.progressReport(this.fileCountID, prog, "In Progress", srcFileToSend.getAbsolutePath(),statusUpdate);
          seg++;
        }
      }else{
    	  

        // A file no larger than segmentSize goes as one piece under its own name; seg stays 1, so
        // no assembly is requested later.
        cm.putDataFromFile(furtherDir, intermediateDestinationNameToSend, fis, true, "1");
        segmentStatus.put(furtherDir+"/"+intermediateDestinationNameToSend, "SUBMITTED");
        sizeReamining = (int)((sizeReamining)-(srcFileToSend.length()));
        uploadRemainingTime = UploadTimeTracker.getTimeRemainingBySize(totalSize,sizeReamining,startTime);
        statusUpdate = uploadRemainingTime;
        ClientUtils.progressReport(this.fileCountID,50,"In Progress",srcFileToSend.getAbsolutePath(),statusUpdate);
      }
      fis.close();
    } catch (Exception ex){
      String msg="ERROR uploadng file : "+srcFileToSend.getAbsolutePath();
      logger.info(msg,ex);
      fileStatus.put("error", 1);
	  fileStatus.put("status", msg);      
	  
	  removeFileID(this.fileCountID);
	  
	  return 1;
     }
    // Progress jumps to 92% once all data is handed over, before waiting for the transfers to
    // finish.
    ClientUtils.progressReport(this.fileCountID, 92, "In Progress", srcFileToSend.getAbsolutePath(),statusUpdate);
    
    
    
    boolean atleastOneSegmentEndedUpBadAfterSoManySegmentRetries=false;
    // Polls every second until each submitted segment is CLOSED (done) or RETRIED (given up after
    // the ChannelManager's own retries). A RETRIED segment marks the file failed and frees the
    // slot, but the loop still drains the remaining keys. Keys are collected first and removed
    // after the scan, because removing during keySet iteration would throw
    // ConcurrentModificationException.
    synchronized(segmentStatus){
    	while(!segmentStatus.isEmpty()){
    		ArrayList<String> finishedSegments=new ArrayList<String>();
    		for(String k : segmentStatus.keySet()){
    			ChannelManager.statusCodes c=(ChannelManager.statusCodes)cm.getStatus(k).get("statusCode");

    			if(c==ChannelManager.statusCodes.CLOSED){
    				finishedSegments.add(k);
    			}
    			if(c==ChannelManager.statusCodes.RETRIED){
    				String msg="ERROR uploadng segment (retried) : "+k;
    				logger.info(msg);
    				fileStatus.put("error", 1);
    				fileStatus.put("status", msg);

    				removeFileID(this.fileCountID);

    				atleastOneSegmentEndedUpBadAfterSoManySegmentRetries=true;
    				finishedSegments.add(k);
    			}

    		}
    		for(String k: finishedSegments){
    			segmentStatus.remove(k);
    		}
    		try {
    			Thread.sleep(1000);
    		} catch(InterruptedException ex){
    			String msg="FileUploader interrupted while waiting for all segments to be transferred "+srcFileToSend.getAbsolutePath();
    			logger.info(msg,ex);
    			fileStatus.put("error", 1);
    			fileStatus.put("status", msg);


    			removeFileID(this.fileCountID);

    			return 2;
    		}
    	}
    }
    //return non-zero status so that a failed file segment upload is retried
    if(atleastOneSegmentEndedUpBadAfterSoManySegmentRetries) return 1;
    ClientUtils.progressReport(this.fileCountID, 92, "In Progress", srcFileToSend.getAbsolutePath(),statusUpdate);
    try{
    // The MD5 of the whole file is computed only after every segment is confirmed and is sent with
    // the assembly request.
    sourceFileChecksum=ClientUtils.getMD5CheckSumString(srcFileToSend.getAbsolutePath());
    	}catch(Exception x){
		String msg = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.checksum.error"), srcFileToSend.getAbsolutePath());

		logger.info(msg ,x);
		
		fileStatus.put("error", 1);
		fileStatus.put("status", msg);      
		 removeFileID(this.fileCountID);
		
		return 2;

	}

    // Only a segmented file (seg > 1) needs the server to join its parts; the segment count goes
    // with the request.
    if(seg>1){
      String assembledDstFileName="";
      try {
        assembledDstFileName=wsconn.assembleFileOnBackGroundNewerVersion(furtherDir, intermediateDestinationNameToSend, seg,sourceFileChecksum);
      } catch (Exception ex){
        String msg="ERROR  :  unable to start assembling file"+assembledDstFileName;
        logger.info(msg, ex);
		fileStatus.put("error", 1);
		fileStatus.put("status", msg);
		removeFileID(this.fileCountID);
        return 2;
       }
      String status="";
      int pollCycleCount=1;
      int pollCycleCountMax=45*60; //polled every 2 seconds

      // Example: 90 minutes gives 2700 polls; 0 gives 0, so the first status that is not final
      // times out, because pollCycleCount starts at 1 and is incremented before the check.
      if(this.uploadAssemblyTimeoutInMinutes>=0)
        pollCycleCountMax=this.uploadAssemblyTimeoutInMinutes*60/2;

      while(true){
        try {
          Thread.sleep(2000);
        }
        catch(InterruptedException ex){
          String msg=MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.assemblyid.error"), assembledDstFileName) ;
          logger.info(msg, ex);
         fileStatus.put("error", 1);
		 fileStatus.put("status", msg);
		 removeFileID(this.fileCountID);
         return 2;
        }
        try {
          status=wsconn.assembleFileOnBackGroundStatusNewVersion(furtherDir, intermediateDestinationNameToSend);
          }
        catch (Exception ex){
          String msg="ERROR file assembling status check "+assembledDstFileName;
          logger.info(msg, ex);
		  fileStatus.put("error", 1);
		  fileStatus.put("status", msg);
		  removeFileID(this.fileCountID);
          return 1;
         }

        // "COMPLETE" ends the wait, and "ERROR" or a "Not Found" reply returns 1 so that run can
        // retry. Any other text counts as still running until the poll limit, which returns 2.
        if(status.equals("COMPLETE")){
          logger.info("   assembled : "+assembledDstFileName);
          break;
        } else if(status.equals("ERROR") || status.contains("Not Found")){
          String msg="   ERROR assembling file : "+assembledDstFileName;
          logger.info(msg);
		  fileStatus.put("error", 1);
		  fileStatus.put("status", msg);
		  removeFileID(this.fileCountID);
          return 1;
        } else {
          if(++pollCycleCount>pollCycleCountMax){
            String msg=MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.assembling.timeout.error"), assembledDstFileName) ;
            logger.info(msg);
            fileStatus.put("error", 1);
			fileStatus.put("status", msg);
			removeFileID(this.fileCountID);
            return 2;
          }
        }
      }
  
      
     }
   
    ClientUtils.progressReport(this.fileCountID, 95, "In Progress", srcFileToSend.getAbsolutePath(),statusUpdate);;
    if(compressed){
    	ClientUtils.progressReport(this.fileCountID, 97, "In Progress", srcFileToSend.getAbsolutePath(), statusUpdate);
      try {
       wsconn.decompressFileOnBackGround(furtherDir, srcFileToSend.getName(), compressionMethod);
       } catch (Exception ex){
        String msg="ERROR decompressing file  "+destinationFileName;
        logger.info(msg,ex);
        fileStatus.put("error", 1);
		fileStatus.put("status", msg); 
		removeFileID(this.fileCountID);
        return 2;
       }
      String status="";
      int pollCycleCount=1;
      while(true){
        try {
          Thread.sleep(2000);
        } catch(InterruptedException ex){
          String msg=MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.assembling.timeout.error"), destinationFileName);
          logger.info(msg);
          fileStatus.put("error", 1);
  		  fileStatus.put("status", msg);
  		  removeFileID(this.fileCountID);
          return 2;
        }
        try {
          status=wsconn.decompressFileOnBackGroundStatus(furtherDir, destinationFileName);
        } catch (Exception ex){
          String msg="ERROR checking file decompression status  "+destinationFileName;
          logger.info(msg,ex);
          fileStatus.put("error", 1);
		  fileStatus.put("status", msg); 
		  removeFileID(this.fileCountID);
          return 2;
         }
        if(status.equals("COMPLETE")){
          logger.info("   decompressed : "+destinationFileName);
          new File(compressedLocalFileFullPath).delete();
          break;
        } else if(status.equals("ERROR")){
          String msg= "   ERROR decompressing : "+destinationFileName;
          logger.info(msg);
          fileStatus.put("error", 1);
		  fileStatus.put("status", msg); 
		  removeFileID(this.fileCountID);
          return 2;
         }
        pollCycleCount++; //use so as to avoid warning that it is not used
      }
     }
    // The conversion is polled every 2 seconds with no time limit; only "COMPLETE" or "ERROR" ends
    // the wait, and every failure here returns 2.
    if(this.IRVersionFormattedForApi.equals("12") && destinationFileName.endsWith(".bam")){
      logger.info("FileUploader : converting bamtosff : started");
      ClientUtils.progressReport(this.fileCountID, 98, "In Progress", srcFileToSend.getAbsolutePath(),statusUpdate);
      String sffFileName=destinationFileName.replace(".bam", ".sff");
      try {
        wsconn.bam2sffOnBackGround(furtherDir, destinationFileName, sffFileName);
      } catch (Exception ex){
        String msg="Error converting bam to sff "+destinationFileName;
        logger.info(msg,ex);
        fileStatus.put("error", 1);
        fileStatus.put("status", msg);
        removeFileID(this.fileCountID);
        return 2;
      }
      String status="";
      while(true){
        try {
          Thread.sleep(2000);
        } catch(InterruptedException ex){
          String msg="FileUploader interrupted while waiting converting bam to sff "+destinationFileName;
          logger.info(msg,ex);
          fileStatus.put("error", 1);
          fileStatus.put("status", msg);
          removeFileID(this.fileCountID);
          return 2;
        }
        try {
          status=wsconn.bam2sffOnBackGroundStatus(furtherDir, destinationFileName, sffFileName);
        } catch (Exception ex){
          String msg=MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.sff.conversion.error"), destinationFileName);
          logger.info(msg,ex);
          fileStatus.put("error", 1);
          fileStatus.put("status", msg);
          removeFileID(this.fileCountID);
          return 2;
        }
        if(status.equals("COMPLETE")){
          logger.info("   bam file converted to sff : "+destinationFileName);
          break;
        } else if(status.equals("ERROR")){
          String msg=MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.bam.sff.conversion.error"), destinationFileName);
          logger.info(msg);
          fileStatus.put("error", 1);
          fileStatus.put("status", msg);
          removeFileID(this.fileCountID);
          return 2;
        }
      }
   }
   
    // uploadToS3 returns 0 when the file was copied and checked, 3 when the server says S3 is not
    // needed, 1 on a checksum mismatch and 2 on failure; 0 and 3 both fall through to completion.
    if(this.s3UploadsRequired && this.slowerTwoStageS3Upload ){

      	ClientUtils.progressReport(this.fileCountID, 99, "In Progress", srcFileToSend.getAbsolutePath(),statusUpdate);

    		String dstFilePath=sampleUploadPath+"/"+furtherDir+"/"+destinationFileName;
       int uploadToS3Resp = uploadToS3(dstFilePath);
    	if (uploadToS3Resp == 2) {
    		 String msg = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.s3.upload.error"), destinationFileName) ;
    		 fileStatus.put("error", 1);
    		 fileStatus.put("status", msg);
    		 removeFileID(this.fileCountID);  //very important to let the slot go
    				return 2;
        		}
    		else if(uploadToS3Resp == 1){
        		 String msg="Mismatch in the calculated checksum for the uploaded file :"+srcFileToSend.getAbsolutePath();
        				 
        		 logger.info(msg);
        		 fileStatus.put("error", 1);
        		 fileStatus.put("status", msg);
        		 
        		 removeFileID(this.fileCountID); //let the slot go
        		 
        		 //changing the number of retries
               	 this.fileRetryCount=1;
              	 return 1;  //means perform a retry
        		 }
      }
   

    // Success reports 100%, marks the file COMPLETE and frees the slot.
    ClientUtils.progressReport(this.fileCountID, 100, "Completed", srcFileToSend.getAbsolutePath(),0);
    fileStatus.put("error",  0);
    fileStatus.put("status", "COMPLETE");
    removeFileID(this.fileCountID);
    return 0;
  }
  
  
  
  /**
   * Asks the server to copy an uploaded file to S3 and polls the status. It returns 3 for
   * "NOTREQUIRED" and 2 for an error, unknown reply, interrupt or timeout. Otherwise it returns
   * the checksum result of validationOnS3Upload7 or validationOnS3Upload: 0 for a match, 1 for a
   * mismatch. Exceptions from that check leave as RuntimeException.
   */
  public int uploadToS3(String dstFilePath){ 

	    WSStubConnections wsconn=WSStubConnections.getInstance();
	    String resp="";
		try{
	      resp=wsconn.initiateS3Upload(dstFilePath);
	    } catch (Exception ex){
				String msg = "Error on further uploading to S3 "+ dstFilePath;
				logger.info(msg, ex);
				return 2;
	    }
		boolean waitForS3UploadToComplete=false;
	    // Only "INITIATED" starts the wait; every other reply returns before the loop, so
	    // waitForS3UploadToComplete is true whenever the loop runs.
	    if (resp.equals("NOTREQUIRED")){
	      waitForS3UploadToComplete=false;
	      logger.info("FileUploader :    upload to S3 not required for : "+dstFilePath);
	      return 3;
	    }else if (resp.startsWith("ERROR") || resp.startsWith("EXCEPTION")){
	    	waitForS3UploadToComplete=false;
	    	
	    	logger.info("FileUploader       error initiating upload to S3  : "+resp+"  "+dstFilePath);
	      		return 2;
	    }else if (resp.equals("INITIATED")){
	    	waitForS3UploadToComplete=true;
	    }else{
	    	logger.info("FileUploader :    Unknown error uploading to S3  : "+resp+"  "+dstFilePath);
	      	return 2;
	      }

	    int pollCount=0;
	    int sleepTime=2*1000;
	    String status="";
	    while(waitForS3UploadToComplete){
	      try {
	        Thread.sleep(sleepTime);
	        }catch(InterruptedException ex){
	        	String msg =  "FileUploader :     interrupted while waiting for S3 upload  "+dstFilePath;
	        	logger.info(msg, ex);
	        	return 2;
	      }

	      try {
	    	  status=wsconn.getS3UploadStatus(dstFilePath);
	      }catch (Exception ex){
	        	String msg="FileUploader       ERROR uploading to S3 "+dstFilePath;
	        	logger.info(msg,ex);
	      		return 2;
	        }
	      if(status.equals("COMPLETE")){
			
	    	  logger.info("Two stage Upload to S3 Completed. Validate Md5.");

	          try {
				if(wsconn.isPreSignedUrlSupportAllowed()){
					  // Passing false means the file is already on S3, so these calls only check
					  // or report its checksum and send no data again.
					  return validationOnS3Upload7(dstFilePath, false);
					  }else{
					  return  validationOnS3Upload(dstFilePath, false);
				  }
			} catch (Exception e) {

  				throw new RuntimeException(e);

			}
	        }else if(status.equals("INPROGRESS")){
	        	// The first 31 polls sleep 2 s each and later ones 20 s. The 211th "INPROGRESS"
	        	// gives up after about 31*2 + 180*20 = 3662 s, roughly an hour after the copy
	        	// started.
	        	pollCount++;
	        	boolean stopWaiting=false;
	        	if(pollCount>210) //give up after 210 polls
	        		stopWaiting=true;
	        	else if(pollCount>(30))
	        		sleepTime=20*1000; //twenty seconds
	        	if(stopWaiting){
	        		String msg= "FileUploader :     S3 upload wait timed out "+dstFilePath;
	        		logger.info(msg);
	        	  	return 2;
	        	}
	           }else if(status.startsWith("ERROR") || status.startsWith("EXCEPTION")) {
	           	String msg="FileUploader       ERROR on S3 upload : "+dstFilePath;
	           	logger.info(msg);
	           		return 2;
	           }else {
	           	String msg="FileUploader       Unknown error on S3 upload status of "+dstFilePath;
	           	logger.info(msg);
	      		return 2;
	          }
	      
	      }
	   logger.info("     uploaded to S3 "+dstFilePath);
	      return 0;
	}
  
  
  /**
   * Sends the file straight from this client to S3, using presigned URLs when the server allows
   * them and temporary credentials otherwise. The presigned path runs under presignedUploadLock,
   * so only one such upload proceeds at a time in the process, and other threads wait here while
   * keeping their slots. Any exception marks the file failed, frees the slot and is rethrown as
   * RuntimeException, which ends run.
   */
  public int uploadToS3DirectlyFromClient(String dstFilePath) throws RuntimeException{
 logger.info("uploadToS3DirectlyFromClient called dstFilePath "+dstFilePath);
	   WSStubConnections.getInstance();
      WSStubConnections wsconn=WSStubConnections.getInstance();

	try {
		if(wsconn.isPreSignedUrlSupportAllowed()){
			  synchronized(presignedUploadLock){
			  return  validationOnS3Upload7(dstFilePath, true);
			  }
		  }else{
		  return  validationOnS3Upload(dstFilePath, true);
	  }
	} catch (Exception e) {
			fileStatus.put("error", 1);
			fileStatus.put("status", "ERROR");
			removeFileID(this.fileCountID);

			throw new RuntimeException(e);

	}
	}

/**
 * Gets temporary S3 credentials and settings from the server and builds an S3 client with them.
 * Directly, it uploads the file with a TransferManager and checks the ETag; otherwise it only
 * checks the ETag of the object already stored. It returns 2 for a missing or rejected token or an
 * unreadable local checksum, 1 for an upload error or mismatch, and 0 on a match.
 */
private int validationOnS3Upload(String dstFilePath, boolean uploadToS3Directly){
	logger.info("validateMd5OnS3Upload called");
	WSStubConnections wsconn=WSStubConnections.getInstance();
	
		HashMap<String, Object> S3TokenMap = wsconn.getS3ClientToken();
		
		
		ResponseStatus responseStatus = new ResponseStatus(); 
		int returnValue = 0;
		// The map must be non-empty, and a "statusCode" other than 0 or a "required" other than
		// "YES" rejects it. Each credential key that is present must be non-empty, while an absent
		// key leaves its value "" without an error.
		if(S3TokenMap!=null && !S3TokenMap.isEmpty()){
			if(S3TokenMap.containsKey("statusCode")){
				int status = (Integer)( S3TokenMap.get("statusCode"));
				if(status!=0){
					String msg = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.s3.token.ir.error"), sourceFile) ;
					responseStatus.setResponseCode(500);
					responseStatus.setResponseMessage(msg);
					logger.info(msg);
					return 2;
				}
			}
			if(S3TokenMap.containsKey("required")){
				String req   = (String)(S3TokenMap.get("required"));
				if(!req.equals("YES")){
					String msg = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.s3.authorize.error"), sourceFile) ;
					responseStatus.setResponseCode(500); 
					responseStatus.setResponseMessage(msg);
					logger.info("ERROR :"+msg);
					return 2; 
				}
			}
			String orgName = "";
 			if(S3TokenMap.containsKey("orgName")){
 				orgName   = (String)(S3TokenMap.get("orgName"));
 				if(orgName.isEmpty()){
 					String msg = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.s3.organization.error"), sourceFile) ;
 					responseStatus.setResponseCode(500);
 					responseStatus.setResponseMessage(msg);
 		        	logger.info("ERROR : "+msg);
 					return 2; 
 				}
			}
			String bucketName = "";
			if(S3TokenMap.containsKey("bucketName")){
				bucketName = (String)(S3TokenMap.get("bucketName"));
				if(bucketName.isEmpty()){
					String msg = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.s3.bucketname.error"), sourceFile) ;
					responseStatus.setResponseCode(500);
					responseStatus.setResponseMessage(msg);
		        	logger.info("ERROR : "+msg);
					return 2; 
				}
			}
			String accessKeyId = "";
			if(S3TokenMap.containsKey("accessKeyId")){
				accessKeyId   = (String)(S3TokenMap.get("accessKeyId"));
				if(accessKeyId.isEmpty()){
					String msg = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.s3.accesskey.error"), sourceFile) ;
					responseStatus.setResponseCode(500);
					responseStatus.setResponseMessage(msg);
		        	logger.info("ERROR : "+msg);
					return 2; 
				}
			}
			String  secretAccessKey = "";
			if(S3TokenMap.containsKey("secretAccessKey")){
				secretAccessKey   = (String)(S3TokenMap.get("secretAccessKey"));
				if(secretAccessKey.isEmpty()){
					String msg = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.s3.accesskey1.error"), sourceFile) ;
					responseStatus.setResponseCode(500);
					responseStatus.setResponseMessage(msg);
		        	logger.info("ERROR : "+msg);
					return 2; 
				}
			}
			String sessionToken = "";
			if(S3TokenMap.containsKey("sessionToken")){
				sessionToken   = (String)(S3TokenMap.get("sessionToken"));
				if(sessionToken.isEmpty()){
					String msg = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.s3.session.token.error"), sourceFile) ;
					responseStatus.setResponseCode(500);
					responseStatus.setResponseMessage(msg);
		        	logger.info("ERROR : "+msg);
					return 2; 
				}
			}
			String s3EndpointUrl = "";
			// A missing or null endpoint leaves s3EndpointUrl as "", which goes into the endpoint
			// configuration unchanged.
			if(S3TokenMap.containsKey("s3EndpointURL")){
				s3EndpointUrl   = (String)(S3TokenMap.get("s3EndpointURL"));
				if(s3EndpointUrl== null)
					s3EndpointUrl = "";
			}
			
			
			BasicSessionCredentials sessionCredentials = new BasicSessionCredentials(accessKeyId,secretAccessKey, sessionToken);
			ClientConfiguration clientConfiguration= getClientConfiguration();
			// The fixed region is paired with the endpoint as its signing region.
			String awsRegionString="us-east-1";
			AmazonS3 s3client = AmazonS3ClientBuilder.standard()
			        .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(s3EndpointUrl, awsRegionString))
			        .withCredentials(new AWSStaticCredentialsProvider(sessionCredentials))
			        .withClientConfiguration(clientConfiguration)
			        .build();
			String regionMessageString="  s3EndpointURL="+s3EndpointUrl;
			
			TransferManagerConfiguration transferManagerConfiguration=getTransferConfiguration(S3TokenMap);
			File srcFile =  new File(sourceFile);
			File dstFile = new File(dstFilePath);
       // The object key is orgName joined with the absolute destination path: "org" and
       // "/root/dir/a.bam" give "org/root/dir/a.bam" on Unix-like systems. On Windows the direct
       // path rebuilds the key from the given path with "/" separators.
       String key = new File(orgName, dstFile.getAbsolutePath()).getPath();
			
			if(uploadToS3Directly){
        logger.info("Inside uploadToS3Directly");
				if(ClientUtils.isWindows())
					key = new File(orgName, dstFile.getPath()).getPath().replace("\\", "/");
				
				logger.info("uploading to S3 bucket "+bucketName+"  "+srcFile.getName());
				// The part settings come from the same TransferManagerConfiguration that
				// validateS3ObjectMd5 later uses to compute the local checksum.
				final TransferManager tm = TransferManagerBuilder.standard()
						.withS3Client(s3client)
						.withAlwaysCalculateMultipartMd5(true)
						.withMultipartUploadThreshold(transferManagerConfiguration.getMultipartUploadThreshold())
						.withMinimumUploadPartSize(transferManagerConfiguration.getMinimumUploadPartSize())
						.build();
				try {
					PutObjectRequest request = new PutObjectRequest(bucketName, key, srcFile);

					Upload upload = tm.upload(request);
					// waitForCompletion blocks until the transfer ends and throws on failure or
					// interrupt. An interrupt becomes a RuntimeException and other errors become
					// return value 1; shutdownNow in finally stops the manager and its S3 client
					// whatever the outcome.
					upload.waitForCompletion(); 

	
					returnValue = validateS3ObjectMd5(s3client,transferManagerConfiguration,bucketName,key);
				} catch (InterruptedException ie){
					String msg = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.s3.inturrupted.region.error"), sourceFile+regionMessageString) ;
					responseStatus.setResponseCode(500);
					responseStatus.setResponseMessage(msg);
		        	logger.info("ERROR :"+msg);
					throw new RuntimeException(msg);
				}catch (Exception e) {
					String msg = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.s3.storage.error"), sourceFile+regionMessageString) ;
					responseStatus.setResponseCode(500);
					responseStatus.setResponseMessage(msg);
		        	logger.info("ERROR : "+msg+e.getMessage());
		        	returnValue = 1;
				}finally {
					tm.shutdownNow();
				}
				if(returnValue==0 ){
					logger.info("        uploaded to S3 bucket "+bucketName+"  "+key+regionMessageString);
				}
				else{
					logger.info("        unable to upload to S3 bucket "+bucketName+"  "+key+regionMessageString);
				}
			}else{
        logger.info("two stage upload");
				// In the two-stage case the object is already stored, so only its ETag is
				// compared.
				returnValue = validateS3ObjectMd5(s3client,transferManagerConfiguration,bucketName,key);
			}
		}else{
			String msg = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.s3.token.error"), sourceFile) ;
			responseStatus.setResponseCode(500);
			responseStatus.setResponseMessage(msg);
        	logger.info("ERROR: "+msg);
			return 2;
		}
		return returnValue;

}  
/**
 * Uploads through presigned URLs. It opens a multipart upload on the server and fetches one
 * presigned URL per part in batches, then hands them to the shared ChannelManager, which sends the
 * parts and collects their ETags. It completes the upload with the ETags in part order and a
 * multipart checksum. With uploadToS3Directly false it sends no data, only opening and completing
 * the upload for a file already on S3. It returns 2 when no URLs come back, 1 on a transfer or
 * segment failure and 0 otherwise, and errors in the completion step are rethrown.
 */
private int validationOnS3Upload7(String dstFilePath, boolean uploadToS3Directly) throws IOException{

	logger.info("validateMd5OnS3Upload called");
	int returnValue = 0;
	if(ClientUtils.isWindows())
		dstFilePath = dstFilePath.replace("\\", "/");
	// Only the first "/" is removed, so "/root/dir/a.bam" becomes "root/dir/a.bam".
	dstFilePath = dstFilePath.replaceFirst("/", "");
	
	
	WSStubConnections.getInstance();
	WSStubConnections wsconn=WSStubConnections.getInstance();
	
    
    File srcFileToSend=new File(sourceFile);
    File dstFile = new File(dstFilePath);
    int seg=1;
    long chunkSize;
    long numberOfChunks=1;


		      totalSize = srcFileToSend.length();
				         sizeReamining = totalSize;
				         chunkSize =  cm.getFileSegmentSize();
				         
				         // The part count is the ceiling of size over segment size: 1,000 MiB with
				         // 256 MiB segments gives 3 remainder 232 MiB, so 4. A file smaller than
				         // one segment keeps 1.
				         if((totalSize/chunkSize) > 0){
				         numberOfChunks = totalSize/chunkSize;
				         if(totalSize%chunkSize > 0)
				        	 numberOfChunks++;
				         }
				         
		PresignedURLDto masterPresignedDto = new PresignedURLDto();
		
		masterPresignedDto.setPath(dstFilePath);

	
		ClientUtils.progressReport(this.fileCountID, 0, "In Progress", srcFileToSend.getAbsolutePath(),0);
		
		String checkSum = null;

		try {
			checkSum = ClientUtils.getMD5CheckSumString(sourceFile);
		} catch (Exception e3) {
			logger.error("Error Calculating checksum");
		}
		
      if (uploadToS3Directly == false) {
			numberOfChunks = 0;

			masterPresignedDto = wsconn.initiateUpload(numberOfChunks, dstFilePath, "IRU_BAM");
			

		}else{
		masterPresignedDto = wsconn.initiateUpload(numberOfChunks, dstFilePath, "IRU_BAM");
		dstFilePath=masterPresignedDto.getPath();
		
		int startChunk=1;
		long chunks = 0;
		long totalParts =  numberOfChunks;
		masterPresignedDto.setPath(dstFilePath);

			Map<String, String> presignedURLsWithPartNum = new LinkedHashMap<String, String>();
		//presigned URLs are requested in batches of 100 parts
		while(numberOfChunks >100){
			chunks+=100;
			PresignedURLDto presignedURLDto=wsconn.getPreSignedURLs(chunks, dstFilePath, "IRU_BAM",startChunk, masterPresignedDto,totalParts);
			presignedURLsWithPartNum.putAll(presignedURLDto.getPresignedURLsWithPartNum());
			numberOfChunks -= 100;
			startChunk+=100;
		}
		
		chunks+=numberOfChunks;
		PresignedURLDto presignedURLDto=wsconn.getPreSignedURLs(chunks, dstFilePath, "IRU_BAM",startChunk, masterPresignedDto,totalParts);
		presignedURLsWithPartNum.putAll(presignedURLDto.getPresignedURLsWithPartNum());

		
		
		
		ResponseStatus responseStatus = new ResponseStatus();
		
		// Without any URL nothing can be sent, so the attempt fails with 2.
		if(presignedURLDto == null || presignedURLDto.getPresignedURLsWithPartNum().isEmpty()){
				String msg = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.s3.token.error"), sourceFile) ;
				responseStatus.setResponseCode(500);
				responseStatus.setResponseMessage(msg);
	        	logger.info("ERROR: "+msg);
				
				
				return 2;
			}else{
				
						
				cm.getEtags().clear(); // the ChannelManager is shared: drop the ETags of earlier uploads
				cm.setPresignedURLs(presignedURLsWithPartNum);
				
		logger.error("UploadID : "+presignedURLDto.getUploadId());
		for (Map.Entry<String, String> partUrl : presignedURLsWithPartNum.entrySet()) 
		{
			logger.error("no :"+partUrl.getKey());
			logger.error("URL :"+partUrl.getValue());
		}
		
		try{
		FileInputStream fis = new FileInputStream(sourceFile);
		// Same segment loop as in tryUploadOnce, but split by the ChannelManager's segment size;
		// segments are numbered from 1, like the requested parts.
		if(srcFileToSend.length()>chunkSize){
			 while(true){
		        String dstFileSegmentName = dstFile.getName() + "." + Integer.toString(seg);

		        int putResult=cm.putDataFromFile(furtherDir, dstFileSegmentName, fis, true, String.valueOf(seg));
		        if(putResult == 3){
		           seg--;
		           logger.error("total Segments generated : "+seg);
		           break;
		          }
		      
		        segmentStatus.put(furtherDir+"/"+dstFileSegmentName, "SUBMITTED");
		        // chunkSize is a long here, so the product cannot overflow int before the
		        // division; 3 segments passed of 10 give 27% with equal sizes.
		        int prog =(int) (((seg-1) * chunkSize * 90)/srcFileToSend.length());
		        sizeReamining = totalSize-((seg-1) * chunkSize);
		        ClientUtils.progressReport(this.fileCountID, prog, "In Progress", srcFileToSend.getAbsolutePath(),statusUpdate);
		        seg++;
		
		      }
		}else{	
			cm.putDataFromFile(furtherDir, dstFile.getName(),fis, true,"1");
			segmentStatus.put(furtherDir+"/"+dstFile.getName(), "SUBMITTED");
			sizeReamining = (int)((sizeReamining)-(srcFileToSend.length()));
			statusUpdate = uploadRemainingTime;
			ClientUtils.progressReport(this.fileCountID,50,"In Progress",srcFileToSend.getAbsolutePath(),statusUpdate);
		}			      
		fis.close();
		}catch(Exception e){
			logger.error("Exception occour :"+e.getMessage());
			return 1;
		}
		
		ClientUtils.progressReport(this.fileCountID, 92, "In Progress", srcFileToSend.getAbsolutePath(),statusUpdate);
		boolean atleastOneSegmentEndedUpBadAfterSoManySegmentRetries=false;
	    
	    // Same drain loop as in tryUploadOnce: every second until all segments are CLOSED or
	    // RETRIED, removing keys after each scan.
	    while(!segmentStatus.isEmpty()){
    		ArrayList<String> finishedSegments=new ArrayList<String>();
    		for(String k : segmentStatus.keySet()){
    			ChannelManager.statusCodes c=(ChannelManager.statusCodes)cm.getStatus(k).get("statusCode");

    			if(c==ChannelManager.statusCodes.CLOSED){
    				logger.error("finished :: "+k);
    				finishedSegments.add(k);
    			}
    			if(c==ChannelManager.statusCodes.RETRIED){
    				String msg="ERROR uploadng segment (retried) : "+k;
    				logger.info(msg);
    				fileStatus.put("error", 1);
    				fileStatus.put("status", msg);

    				removeFileID(this.fileCountID);

    				atleastOneSegmentEndedUpBadAfterSoManySegmentRetries=true;
    				finishedSegments.add(k);
    				logger.error("finished :: "+k);
    			}

    		}
    		for(String k: finishedSegments){
    			logger.error("removed :: "+k);
    			segmentStatus.remove(k);
    		}
    		try {
    			Thread.sleep(1000);
    		} catch(InterruptedException ex){
    			String msg="FileUploader interrupted while waiting for all segments to be transferred "+srcFileToSend.getAbsolutePath();
    			logger.info(msg,ex);
    			fileStatus.put("error", 1);
    			fileStatus.put("status", msg);


    			removeFileID(this.fileCountID);

    			return 2;
    		}
    	}
	    
		if(atleastOneSegmentEndedUpBadAfterSoManySegmentRetries) return 1;
		ClientUtils.progressReport(this.fileCountID,92,"In Progress",srcFileToSend.getAbsolutePath(),statusUpdate);
		
		}
		

		
				
		}

				// The ETags are keyed by part number, and the TreeMap orders them ascending (parts
				// 3, 1, 2 become 1, 2, 3), so the JSON array sent to completeUpload lists them in
				// part order.
				List<String> etags= new ArrayList<String>();
		try {
			if (!CollectionUtils.isEmpty(cm.getEtags())) {
				TreeMap<Integer, String> sorted = new TreeMap<Integer, String>(); 
				
				sorted.putAll(cm.getEtags());
				
				for (Map.Entry<Integer, String> segments : sorted.entrySet()) {

					etags.add(segments.getValue());
				}
			}
			
				logger.info("CHUNK_SIZE::" + chunkSize); 
				
				
				// Example: 600 MiB with 256 MiB chunks reads parts of 256, 256 and 88 MiB.
				// digest() returns and resets, so each part's MD5 is independent; the 48 bytes of
				// part digests are hashed again, giving lowercase hex plus "-3". A file within one
				// chunk uses the plain MD5.
				if (srcFileToSend.length() > chunkSize) {
					//multipart checksum: md5 of the concatenated part md5s, suffixed with the part count
					try (FileInputStream inputStream = new FileInputStream(sourceFile)) {
						MessageDigest md = MessageDigest.getInstance("MD5");
						int numParts = 0;
						ByteArrayOutputStream output = new ByteArrayOutputStream();
						byte[] buffer = new byte[(int) chunkSize];
						int byteRead;
						do {
							byteRead = inputStream.read(buffer);
							if (byteRead > 0) {
								md.update(buffer, 0, byteRead);
								byte[] md5 = md.digest();
								output.write(md5);
								numParts++;
							}
						} while (byteRead != -1);
						md.update(output.toByteArray());
						String hash = DatatypeConverter.printHexBinary(md.digest());
						checkSum = hash.toLowerCase() + "-" + numParts;
					} catch (Exception e1) {
						logger.error("Exception while calculating checksum", e1);
					}
				} else {
					checkSum = ClientUtils.getMD5CheckSumString(sourceFile);
				}
				wsconn.completeUpload(masterPresignedDto.getPath(), masterPresignedDto.getUploadId(), checkSum, jsonObjectMapper.writeValueAsString(etags));
				cm.getPresignedURLs().clear(); // later segments 1..N (logs, other files) go to the server again
				ClientUtils.progressReport(this.fileCountID, 98, "In Progress", srcFileToSend.getAbsolutePath(), statusUpdate);

			
		}
		catch (Exception e) {
			logger.error("Error occure :", e);
			throw new RuntimeException(e);
		}
		  return returnValue;

}
  

/**
 * Builds the S3 client settings from this instance's proxy and S3 fields, always over HTTPS,
 * setting the proxy user and password only when non-empty. The numeric S3 fields have no
 * initializer, so unless the setters ran they go in as 0.
 */
private ClientConfiguration getClientConfiguration(){
	ClientConfiguration clientConfiguration=new ClientConfiguration();
	clientConfiguration.setProtocol(Protocol.HTTPS);
	clientConfiguration.setProxyHost(httpProxyServer);
	clientConfiguration.setProxyPort(httpProxyPort);
	if(null != httpProxyUser && httpProxyUser.isEmpty() == false)
		clientConfiguration.setProxyUsername(httpProxyUser);
	if(null != httpProxyPassword && httpProxyPassword.isEmpty() == false)
		clientConfiguration.setProxyPassword(httpProxyPassword);
	if(null != noProxy && noProxy.isEmpty() == false)
		;//noProxy is not applied to the S3 client
  	clientConfiguration.setMaxConnections(maxHttpConnectionsForS3);
  	clientConfiguration.setConnectionTimeout(connectionTimeOutForS3);
  	clientConfiguration.setSocketTimeout(socketTimeOutForS3);
  	clientConfiguration.setUseTcpKeepAlive(tcpKeepAliveForS3);
  	clientConfiguration.setMaxErrorRetry(maxErrorRetryForS3);
  		
	return clientConfiguration;
}


/**
 * Compares the stored object's ETag with a checksum computed locally in the same format, ignoring
 * case. It returns 0 on a match, 1 on a mismatch and 2 if computing the local checksum throws;
 * errors from getObjectMetadata are not caught.
 */
private int validateS3ObjectMd5(AmazonS3 s3client ,TransferManagerConfiguration transferManagerConfiguration ,String bucketName,String key){
	logger.info("validateS3ObjectMd5 called");
	String sourceFileMd5 = "";
	String uplodedFileETag = "";
	File srcFile = new File(sourceFile);
	try {
		sourceFileMd5 = getMd5ForLocalFile(srcFile, transferManagerConfiguration);
		
	} catch (Exception e) {
		String msg = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.checksum.error"), srcFile.getAbsolutePath());
		logger.info(msg);
		return 2;
		
	}
	ObjectMetadata uploadedObjectMetaData = s3client.getObjectMetadata(bucketName, key);
	uplodedFileETag = uploadedObjectMetaData.getETag();
	
	logger.info("sourceFileMd5:"+sourceFileMd5);
	logger.info("uplodedFileETag:"+uplodedFileETag);
	if(!uplodedFileETag.equalsIgnoreCase(sourceFileMd5)){
		String msg = MessageFormat.format(Util.getMessageProperties().getProperty("iru.plugin.checksum.mismatch.error"), srcFile.getAbsolutePath());
		logger.info(msg);
		return 1;
		
	}else{ return 0;}
}

/**
 * Starts from the minimum part size and grows it only when the file would need 10000 parts or
 * more. A 60,000,000,000-byte file with 5,242,880-byte parts needs 11444, so the size becomes
 * 60,000,000,000/10000 + 1 = 6,000,001 bytes: 9999 full parts and a shorter last one.
 */
private Long calculateChunkSize(File inputFile,TransferManagerConfiguration transferManagerConfiguration  ){
 long minimumUploadPartSize=transferManagerConfiguration.getMinimumUploadPartSize();
 long chunkSize =minimumUploadPartSize ;
    //keep the part count below 10000
    if ((inputFile.length()/chunkSize ) >=10000){
      chunkSize = (inputFile.length() / 10000) + 1;
    }
    return chunkSize;
}

/**
 * At or below the multipart threshold the result is the plain MD5 of the file. Above it, the
 * result is the MD5 of the concatenated part MD5s plus "-" and the part count, the form of a
 * multipart S3 ETag. An IOException while reading yields "", which matches no ETag, so
 * validateS3ObjectMd5 reports a mismatch.
 */
public String getMd5ForLocalFile(File inputFile,  TransferManagerConfiguration transferManagerConfiguration) throws Exception{
  logger.info("getMd5ForLocalFile called");
	long minimumUploadPartSize=transferManagerConfiguration.getMinimumUploadPartSize();
	long multipartUploadThreshold=transferManagerConfiguration.getMultipartUploadThreshold();
  if(inputFile.length() <= multipartUploadThreshold){
     return  ClientUtils.getMD5CheckSumString(inputFile.getAbsolutePath());
  } else{
	  MessageDigest md = MessageDigest.getInstance("MD5");
    
      final long CHUNK_SIZE = calculateChunkSize(inputFile, transferManagerConfiguration);
      logger.info("CHUNK_SIZE::"+CHUNK_SIZE);
      try(FileInputStream inputStream = new FileInputStream(inputFile)) {
    	  int no_of_parts = 0;
          ByteArrayOutputStream output = new ByteArrayOutputStream();
          byte[] buffer = new byte[(int) CHUNK_SIZE];
          int readBytes;
          do {
              readBytes = inputStream.read(buffer);
              if (readBytes > 0)
              {
                  md.update(buffer, 0, readBytes);
                  // digest() also resets md, so the next part starts from a clean state.
                  byte [] md5 = md.digest();
                  output.write(md5);
                  no_of_parts++;
              }
          } while (readBytes != -1);
          
          md.update(output.toByteArray());
          String hash  = DatatypeConverter.printHexBinary(md.digest());
          return hash.toLowerCase() + "-" + no_of_parts;
      } 
      catch (IOException ex)
  	{
  		logger.error("Error in reading file");
  	}
      
      
  }
  return "";
}

/**
 * Overrides the SDK defaults only for keys the server sent; the values must be decimal strings,
 * since the String cast and Long.valueOf throw on anything else.
 */
private TransferManagerConfiguration getTransferConfiguration(HashMap<String, Object> s3TokenMap ){
	TransferManagerConfiguration tms = new TransferManagerConfiguration();
	Object multipartThreshold = s3TokenMap.get("multipartThreshold");
	if(multipartThreshold!= null) tms.setMultipartUploadThreshold(Long.valueOf((String)multipartThreshold));
	Object minUploadPartSize = s3TokenMap.get("minUploadPartSize");
	if(minUploadPartSize!= null) tms.setMinimumUploadPartSize(Long.valueOf((String)minUploadPartSize));
	return tms;
	
	
}


/**
 * Frees a slot under fileTrackLock; the int is boxed to Integer to match the keys. Slots start at
 * 1, so a call with 0 or a second call for the same slot removes nothing.
 */
private static void removeFileID(int fileCountID){
	synchronized(fileTrackLock){
	  		fileTrackID.remove(fileCountID);
	}
	return;
}

  


  /**
   * Blocks until the upload thread ends, relying on the JVM calling notifyAll on a Thread object
   * when that thread terminates. The isAlive check inside the lock avoids waiting for a
   * notification that has already happened, and t is null unless start was called.
   */
  public void waitForThisToDie(){
    synchronized(t){
      if(t.isAlive()){
        try{
          t.wait();
        }catch(InterruptedException ie){
          logger.info("FileUploader.waitForThisToDie() interrupted"+ie.getMessage());
        }
      }
    }
  }


 
  public void setSourceFile(String s){
    sourceFile=s;
  }
  public String getSourceFile(){
    return sourceFile;
  }
  /**
   * Decides in tryUploadOnce whether a file is split and how progress is counted; it does not
   * change the ChannelManager's own segment size used by the presigned path.
   */
  public void setSegmentSize(int n){
    segmentSize=n;
  }
  public int getSegmentSize(){
    return segmentSize;
  }
  public String getSampleUploadPath(){
    return sampleUploadPath;
  }
  public void setSampleUploadPath(String s){
    sampleUploadPath=s;
  }
  public String getFurtherDir(){
    return furtherDir;
  }
  public void setFurtherDir(String s){
    furtherDir=s;
  }
  public void setDestinationFileName(String s){
    destinationFileName=s;
  }
  public String getDestinationFileName(){
    return destinationFileName;
  }

  /**
   * Replaces the singleton default; the presigned path clears and fills this manager's URL and
   * ETag collections.
   */
  public void setChannelManager(ChannelManager c){
    cm=c;
  }
  public ChannelManager getChannelManager(){
    return cm;
  }
  /**
   * Writes a static field, so the value applies to every FileUploader.
   */
  public void setResultsDir(String s){
    resultsDir=s;
  }
  public String getResultsDir(){
    return resultsDir;
  }
  /**
   * Must be at least 1 before start, or both slot loops wait indefinitely.
   */
  public void setFilesOpenCountMax(int n){
  filesOpenCountMax=n;
  }
  public int getFilesOpenCountMax(){
  return filesOpenCountMax;
  }
  /**
   * Lets the caller pass the map it will read results from; run and its helpers write into
   * whichever map is set when they run.
   */
  public void setFileStatus(HashMap<String,Object> s){
  fileStatus=s;
  }
  public HashMap<String,Object> getFileStatus(){
  return fileStatus;
  }
  public void setIRVersionFormattedForApi(String s){
    	IRVersionFormattedForApi=s;
  }
  public String getIRVersionFormattedForApi(String s){
	  return IRVersionFormattedForApi;
  }
  public void setFileRetryCount(int n){
    fileRetryCount=n;
  }
  public int getFileRetryCount(){
    return fileRetryCount;
  }
  /**
   * False sends every attempt through tryUploadOnce, which then skips the S3 step, with retries
   * limited by fileRetryCount.
   */
  public void setS3UploadsRequired(boolean b){
    s3UploadsRequired=b;
  }
  public boolean getS3UploadsRequired(){
    return s3UploadsRequired;
  }
   
   /**
    * Writes a static field, so the value applies to every FileUploader.
    */
   public void setS3UploadIsDirect(boolean b){
	    s3UploadIsDirect=b;
	  }
	  public boolean getS3UploadIsDirect(){
	    return s3UploadIsDirect;
	  }

    public void setAvailableStorageSpaceCheck(boolean b){
	    availableStorageSpaceCheck=b;
	  }
	  public boolean getAvailableStorageSpaceCheck(){
	    return availableStorageSpaceCheck;
	  }
	  
	  
	  public void setHttpProxyUser(String b){
		  httpProxyUser=b;
	  }
	  public String getHttpProxyUser(){
		  return httpProxyUser;
	  }
	  
	  public void setHttpProxyPassword(String b){
		  httpProxyPassword=b;
	  }
	  public String getHttpProxyPassword(){
		  return httpProxyPassword;
	  }
	  
	  
	  public void setHttpProxyServer(String b){
		  httpProxyServer=b;
	  }
	  public String getHttpProxyServer(){
		  return httpProxyServer;
	  }
	  
	  
	  public void setHttpProxyPort(int b){
		  httpProxyPort=b;
	  }
	  public int getHttpProxyPort(){
		  return httpProxyPort;
	  }
	 
	  public void setNoProxy(String s){ 
		    noProxy=s;
		  }
		  public  String getNoProxy(){
		    return noProxy;
		  }

		  public void setNoProxyList(HashSet<String> h){ 
		    noProxyList=h;
		  }
		  public  HashSet<String> getNoProxyList(){
		    return noProxyList;
		     }

		  public void setMaxHttpConnectionsForS3(int b){ 
		    maxHttpConnectionsForS3=b;
		  }
		  public  int getMaxHttpConnectionsForS3(){
		    return maxHttpConnectionsForS3;
		     }

		  public void setConnectionTimeOutForS3(int b){ 
		    connectionTimeOutForS3=b;
		  }
		  public  int getConnectionTimeOutForS3(){
		    return connectionTimeOutForS3;
		     }

		  public void setSocketTimeOutForS3(int b){ 
		    socketTimeOutForS3=b;
		  }
		  public  int getSocketTimeOutForS3(){
		    return socketTimeOutForS3;
		     }

		  public void setTcpKeepAliveForS3(boolean b){ 
		    tcpKeepAliveForS3=b;
		  }
		  public  boolean getTcpKeepAliveForS3(){
		    return tcpKeepAliveForS3;
		     }

		  public void setMaxErrorRetryForS3(int b){ 
		    maxErrorRetryForS3=b;
		  }
		  public  int getMaxErrorRetryForS3(){
		    return maxErrorRetryForS3;
		     }


		  /**
		   * True from the start skips the direct path entirely; run also sets it after direct
		   * retries run out.
		   */
		  public void setSlowerTwoStageS3Upload(boolean b){ 
		    slowerTwoStageS3Upload=b;
		  }
		  public  boolean getSlowerTwoStageS3Upload(){
		    return slowerTwoStageS3Upload;
		     }

		  /**
		   * Values above 10 are lowered to 10 when run starts.
		   */
		  public void setRetryDirectS3BeforeSwitchingToTwoStageS3Upload(int n){ 
		    retryDirectS3BeforeSwitchingToTwoStageS3Upload=n;
		  }
		  public  int getRetryDirectS3BeforeSwitchingToTwoStageS3Upload(){
		    return retryDirectS3BeforeSwitchingToTwoStageS3Upload;
		     }

		 /**
		  * A negative value keeps the 45-minute default, and 0 times out on the first status that
		  * is not final.
		  */
		 public void setUploadAssemblyTimeoutInMinutes(int b){ 
		   uploadAssemblyTimeoutInMinutes=b;
		 }
		 public  int getUploadAssemblyTimeoutInMinutes(){
		   return uploadAssemblyTimeoutInMinutes;
		      }
  
  
}
