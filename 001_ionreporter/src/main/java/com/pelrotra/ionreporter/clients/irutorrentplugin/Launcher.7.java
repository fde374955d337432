package com.pelrotra.ionreporter.clients.irutorrentplugin;

import com.pelrotra.ionreporter.clients.irucore.ClientUtils;
import com.pelrotra.ionreporter.clients.irucore.UploadTimeTracker;
import com.pelrotra.ionreporter.clients.irutorrentplugin.model.SampleDetails;
import com.pelrotra.ionreporter.clients.irutorrentplugin.model.TsSampleInformation;
import com.pelrotra.ionreporter.common.ResponseStatus;
import com.pelrotra.ionreporter.common.Util;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import javax.ws.rs.core.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Launcher
{
    private static Logger logger = LoggerFactory.getLogger( Launcher.class );
    
    static ArrayList<Map<String, Object>> runinfoPluginuserInputInfoJsonMaps = new ArrayList<>();

    static boolean uploadBam = true;
    static boolean uploadVcf = true;
    
    private static long startTime;
    private static long statusUpdate=0l;
    private static long uploadRemainingTime =0l;
    private static int progress = 0 ;
    public static long sizeRemaining;
    public static long processedSize = 0l;
    public static long uploadstartTime = 0l;
    public static long totalSize;
    
    
    /**
     * Uploads each sample's VCF files. A non-barcode run uses only the first input map, and a
     * barcode run walks all of them. A sample counts as found when the single-sample upload
     * returns 0.
     */
    private static void doUploadVcfFiles( TsSampleInformation tsSampleInformation, ResponseStatus responseStatus )
        throws FileNotFoundException, IOException, RuntimeException
    {
        // This is set before the uploadVcf check, so the start time is reset even when VCF upload
        // is skipped.
        startTime=System.currentTimeMillis();
        
        if( !uploadVcf )
        {
            return;
        }

        IRUInfoUtil.writeTsSampleInformation( tsSampleInformation );
        
        logger.info( "" );
        logger.info( "Uploading VCF Files" );
        logger.info( "" );
        
        boolean atleastOneVcfFound = false;
        
        //In case Vcf files only are to be uploaded, upload progress is from 0 to 100
        boolean uploadVcfOnly=false;
        // With BAM upload off, this stage owns the whole 0 to 100 progress range: 8 at start,
        // 8+progress per sample, and 100 at the end.
        if(uploadVcf && !uploadBam)
        {
            uploadVcfOnly=true;
        }
        logger.info("uploadRemainingTime 3407 "+uploadRemainingTime);
        if(uploadVcfOnly)
        {
            statusUpdate = uploadRemainingTime;
            logger.info("uploadRemainingTime "+uploadRemainingTime);
            ClientUtils.progressReport( 0, 8, "Starting upload of VCF only", "", statusUpdate ); 
        }
        
        // Keeps the estimate from before any sample is processed, for the report used when no VCF
        // file is found.
        long uploadRemainingTimeatLeast = uploadRemainingTime;
        logger.info("uploadRemainingTime 3439"+uploadRemainingTime);
        if( !isBarcodeRun() )
        {
            
            // A non-barcode run reads only the first map, so the list must hold at least one
            // entry.
            Map<String, Object> userInputJsonMap = runinfoPluginuserInputInfoJsonMaps.get( 0 );
            
            String sampleNameRefined = (String)userInputJsonMap.get( "vcfSample" );
            String individualBarcodeId = (String)userInputJsonMap.get( "barcodeId" );
            // The vcfSample and barcodeId pair must name an entry in the sample details, or
            // setStatus below fails.
            SampleDetails sampleDetails = 
                                    tsSampleInformation.getSampleDetails().get( buildSampleKey( sampleNameRefined, individualBarcodeId ) );
            
            sampleDetails.setStatus( "Uploading" );
            writeSampleStatusInfo( sampleDetails, tsSampleInformation, individualBarcodeId );
            
            if( doUploadSingleSampleVcfFiles( userInputJsonMap, sampleDetails, tsSampleInformation, responseStatus ) == 0 )
            {
                atleastOneVcfFound = true;
            }
            
            // A code of 0 or 200 is not treated as an error. Any other code adds the response
            // message to the error list.
            if( responseStatus.getResponseCode() != 0 && responseStatus.getResponseCode() != Response.Status.OK.getStatusCode() )
            {
                tsSampleInformation.getErrorMessages().add( responseStatus.getResponseMessage() );
            }
            writeSampleStatusInfo( sampleDetails, tsSampleInformation, individualBarcodeId );
        }
        else
        {
            int i = 1;
            sizeRemaining = totalSize;  
            long sampleStartTime = System.currentTimeMillis(),sampleEndTime = System.currentTimeMillis(),sampleProcessTime = 0l;
            double sampleSizeProcessed = 0.0;
            uploadRemainingTimeatLeast = uploadRemainingTime;
            logger.info("uploadRemainingTime 3439"+uploadRemainingTime);
            for( Map<String, Object>userInputJsonMap : runinfoPluginuserInputInfoJsonMaps )
            {
                // This uses the previous sample's times. On the first pass both were set at the
                // same moment, so the value is about 0.
                sampleProcessTime = sampleEndTime - sampleStartTime;
                sampleStartTime =System.currentTimeMillis();
                String sampleNameRefined = (String)userInputJsonMap.get( "vcfSample" );
                String individualBarcodeId = (String)userInputJsonMap.get( "barcodeId" );
                SampleDetails sampleDetails = 
                        tsSampleInformation.getSampleDetails().get( buildSampleKey( sampleNameRefined, individualBarcodeId ) );
                
                sampleDetails.setStatus( "Uploading" );
                writeSampleStatusInfo( sampleDetails, tsSampleInformation, individualBarcodeId );

                if( doUploadSingleSampleVcfFiles( userInputJsonMap, sampleDetails, tsSampleInformation, responseStatus ) == 0 )
                {
                    atleastOneVcfFound = true;
                }

                if( responseStatus.getResponseCode() != 0 && responseStatus.getResponseCode() != Response.Status.OK.getStatusCode() )
                {
                    tsSampleInformation.getErrorMessages().add( responseStatus.getResponseMessage() );
                }
                writeSampleStatusInfo( sampleDetails, tsSampleInformation, individualBarcodeId );

                // Integer share of 92, so with 8 added the last sample reaches 100. For example, 3
                // samples give 30, 61, 92, reported as 38, 69, 100.
                progress = (i*92)/runinfoPluginuserInputInfoJsonMaps.size();
                sampleEndTime=System.currentTimeMillis();
                sampleSizeProcessed = IRUInfoUtil.getFileSizeFromByteValue( sampleDetails.getSampleSize() );;
                sizeRemaining = sizeRemaining-(long)sampleSizeProcessed;
                
                if(uploadVcfOnly)
                {
                    uploadRemainingTime = UploadTimeTracker.getTimeRemainingBySizeUploaded( sizeRemaining, sampleSizeProcessed, sampleProcessTime );
                    statusUpdate = uploadRemainingTime;
                    logger.info("uploadRemainingTime "+uploadRemainingTime);
                    ClientUtils.progressReport( 0, 8+progress, "uploading Vcf files only ...",  "", statusUpdate);
                }
                else
                {
                    logger.info("@@@@ spe sampleSizeProcessed @@@@ "+sampleSizeProcessed);
                    // processedSize is static and is not reset here, so it keeps adding across
                    // calls.
                    processedSize += (long)sampleSizeProcessed;
                    logger.info("@@@@ processedSize @@@@ "+processedSize);
                    long sizeToSend = (totalSize - processedSize);
                    logger.info("@@@@ sizeToSend @@@@@ "+sizeToSend);
                    // This equals totalSize only while processedSize is 0, so no estimate is
                    // reported until some size has been counted.
                    if(totalSize != sizeToSend)
                    {
                        uploadRemainingTime = UploadTimeTracker.getTimeRemainingBySize(totalSize,sizeToSend,uploadstartTime);
                        statusUpdate = uploadRemainingTime;
                        logger.info("@@@@ uploadRemainingTime : vcf final "+uploadRemainingTime);
                        ClientUtils.progressReport( 0, 0, "uploading Vcf files ",  "", statusUpdate);
                    }
                }
                i++;
                
            }
        }

        // Waits for the uploads to finish before the warning and final reports, so completion is
        // not reported early.
        waitForAllFileUploadsToComplete();
        
        if( !atleastOneVcfFound )
        {
            logger.info( "" );
            logger.info( "" );
            logger.info( "WARNING  :  No uploadable VCF files were found" );
            logger.info( "" );
            logger.info( "" );
            
            tsSampleInformation.getWarningMessages().add( Util.getMessageProperties().getProperty( "iru.plugin.vcfFiles.notFound.warning" ) );
            logger.info("uploadRemainingTimeatLeast atleastOneVcfFound "+uploadRemainingTimeatLeast);
            ClientUtils.progressReport( 0, 0, "Finished upload of Vcf files ",  "", uploadRemainingTimeatLeast);
        }
            
        // Only the VCF-only run reports 100 here. Otherwise progress is left to the other stage.
        if(uploadVcfOnly)
        {
            ClientUtils.progressReport( 0, 100, "Finished upload of VCF files only",  "",0L );
        }
    }
 
    
}
