/*
 * Estimates how many milliseconds an upload still needs, either from a percentage done or from
 * byte counts, using the wall clock against a caller-supplied start time. The first two methods
 * also store their last elapsed time and estimate in the static fields, so concurrent callers
 * overwrite each other's values. Each method returns 0 when it cannot form an estimate.
 */
package com.pelrotra.ionreporter.clients.irucore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class  UploadTimeTracker 
{
long segSize;
long fileSize;
/**
 * Last estimate written by getTimeRemaining or getTimeRemainingBySize; shared across all callers.
 */
static long timeRemaining;
/**
 * Elapsed milliseconds from the last estimate; shared across all callers.
 */
static long totalTimeTaken;
private static Logger logger = LoggerFactory.getLogger(UploadTimeTracker.class);

public static long getTimeRemaining(int progress,long  startTime){
	long currentTime =  System.currentTimeMillis();
    int remainingProgress;
		// Returns 0 when no time has passed or progress is 0, which also keeps the division below
		// from dividing by zero.
		if(currentTime!=startTime && progress !=0) 
		{
		   totalTimeTaken=currentTime-startTime;
		   remainingProgress=100-progress;
		   // Integer division runs first, so the per-percent time is truncated: 10000 ms at 25%
		   // gives 400 * 75 = 30000 ms.
		   timeRemaining=(totalTimeTaken/progress)* remainingProgress ;
		   return timeRemaining;

		} 
		else 
        return 0;
}


public static long getTimeRemainingBySize(long totalSize,long sizeToSend, long startTime){
		
	long currentTime =  System.currentTimeMillis();
    logger.info(" getTimeRemainingBySize - totalSize "+totalSize);
    logger.info(" getTimeRemainingBySize - sizeToSend "+sizeToSend);
    logger.info(" getTimeRemainingBySize - startTime "+startTime);
    logger.info(" getTimeRemainingBySize - startTimeinHour "+startTime);
    try{
		// Requiring totalSize > sizeToSend makes sentSize positive, so the division cannot be by
		// zero; when nothing is sent yet, the result is 0.
		if(currentTime!=startTime && sizeToSend>0 && (totalSize>sizeToSend)) 
		{
		   logger.info(" if condition ");
           totalTimeTaken=currentTime-startTime;
		   logger.info(" getTimeRemainingBySize - totalTimeTaken "+totalTimeTaken);
		   long sentSize=totalSize-sizeToSend;
		   logger.info(" getTimeRemainingBySize - sentSize "+sentSize);
		   // Multiplying before dividing keeps precision: total 1000, to send 750, elapsed 5000 ms
		   // gives sent 250 and 750 * 5000 / 250 = 15000 ms.
		   timeRemaining=sizeToSend * totalTimeTaken / sentSize ;
		   logger.info(" getTimeRemainingBySize - timeRemaining "+timeRemaining);
		   return timeRemaining;

		} 
		else 
        return 0;
	}
catch(Exception e)
	{
	// Any failure while estimating yields 0 rather than propagating.
	return 0;
	} 


}

public static long getTimeRemainingBySizeUploaded(long sizeRemaining,double sampleSizeProcessed,long sampleProcessTime)
{
        // The truncated copy is used only for the zero test, so samples smaller than one byte
        // return 0.
        long sampleSize = (long) sampleSizeProcessed;
        if(sampleSize == 0)
        {
                return 0;
        }
        
        // The time the last sample took, scaled to the bytes still to send.
        return (long)(sizeRemaining/sampleSizeProcessed * sampleProcessTime);
        
        
}


}
