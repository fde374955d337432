package com.pelrotra.ionreporter.clients.irutorrentplugin;

import com.google.gson.Gson;
import com.pelrotra.ionreporter.clients.irucore.ClientUtils;
import com.pelrotra.ionreporter.clients.irutorrentplugin.model.SampleDetails;
import com.pelrotra.ionreporter.clients.irutorrentplugin.model.TsSampleInformation;
import com.pelrotra.ionreporter.common.Util;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that write the sample summary to iruDetails.json and keep a running byte total of
 * sample sizes between calls.
 */
public class IRUInfoUtil {

    private static Logger logger = LoggerFactory.getLogger(IRUInfoUtil.class);
    /**
     * Shared by every caller, so the value returned by getTotalFileSize belongs to whichever call
     * of convertFileSizetoBytes ran last.
     */
    private static double totalSize=0.0; // Total sum of the parsed sample sizes.

   public static void writeTsSampleInformation(TsSampleInformation tsSampleInformation)
   {
     // Both write methods target this same file (in the working folder until the results folder
     // is known), so each call replaces what the other wrote before.
     String filePath = (ClientUtils.getProgressHashDir().isEmpty() ? "." : ClientUtils.getProgressHashDir()) + IOUtils.DIR_SEPARATOR + "iruDetails.json";
     BufferedWriter bw = null;
     try {
       Gson gson = new Gson();
       // A new FileOutputStream truncates any existing file, so a failed write can leave it empty
       // or partly written.
       bw = new BufferedWriter(
               new OutputStreamWriter(new FileOutputStream(filePath), StandardCharsets.UTF_8));
        //Writing the data to the file.
       bw.write(gson.toJson(tsSampleInformation));

     } catch (IOException i) {
       logger.info("### Unable to create the file : " + filePath);
       logger.info("Error in creating file due to::" + i.getMessage());
     } catch (Exception e) {
       logger.error("Exception occured due to::" + e.getMessage());
     } finally {
       // Runs even when opening the stream failed, which leaves bw null; closeQuietly also hides
       // any error raised while flushing on close.
       IOUtils.closeQuietly(bw);
     }
   }

    /** Sums the sample sizes in bytes and replaces each with its converted form.
     * @param tsSampleInformation
     */
    public static void convertFileSizetoBytes(TsSampleInformation tsSampleInformation)
    {
        // Without this reset, sizes from an earlier call would be added again to the shared total.
        totalSize=0.0;  //reset to 0 before adding the sizes of this call.
        for(SampleDetails sampleDetails : tsSampleInformation.getSampleDetails().values())
        {
            // Null entries in the map are skipped; they add nothing to the total and stay null.
            if(sampleDetails != null)
             {
                   if(sampleDetails.getSampleSize()!=null && ! sampleDetails.getSampleSize().trim().isEmpty())
                    {
                        try
                         {
                            // A size that fails to parse is left unchanged and not counted, so the
                            // total can be lower than the sum of listed samples.
                            Double value = Double.parseDouble(sampleDetails.getSampleSize());
                            totalSize += value;
                            // After this the field holds the converted text, not raw bytes, so a
                            // second call on the same object finds values that may no longer
                            // parse.
                            sampleDetails.setSampleSize(Util.convertBytes(value));
                         }
                       catch(NumberFormatException e){
                            continue;
                        }
                        }
                   else // if size not present
                    {
                    // Blank or whitespace-only sizes become the empty string, so readers get one
                    // form for "no size".
                    sampleDetails.setSampleSize("");
                    }
            }

        }
    }

    /** get the size in bytes from a file size value.
     * @param byteValue
     * @return
     */
    public static double getFileSizeFromByteValue(String byteValue)
    {
    double sizeInBytes=0.0;
     // Null or empty input returns 0.0 without calling the converter; whitespace-only text is
     // still passed on.
     if(byteValue!=null && ! byteValue.isEmpty())
      {
          sizeInBytes = Util.convertSize(byteValue);
      }
     return  sizeInBytes;
    }

    /**Get the total File size in bytes for a set of barcodes and samples.
     * @return
     */
    public static long getTotalFileSize()
    {
    // The cast drops the fraction, so 1536.9 total bytes is reported as 1536.
    return (long)totalSize;
    }

    /**
     * Same output as writeTsSampleInformation, but it also logs the path and the full JSON and
     * logs failures at error level.
     */
    public static void writeTsErrorsInformation(TsSampleInformation tsSampleInformation)
    {  String filePath = (ClientUtils.getProgressHashDir().isEmpty() ? "." : ClientUtils.getProgressHashDir()) + IOUtils.DIR_SEPARATOR + "iruDetails.json";
       BufferedWriter bw = null;
       try {

          Gson gson = new Gson();
          logger.info("### The file path is : " + filePath );
          bw = new BufferedWriter(
                  new OutputStreamWriter(new FileOutputStream(filePath), StandardCharsets.UTF_8));
          logger.info("### File content is : " + gson.toJson(tsSampleInformation));
          //Writing the data to the file.
          bw.write(gson.toJson(tsSampleInformation));
        } catch (IOException i) {
          logger.error("### Unable to create the file : " + filePath);
          logger.error("Error in creating file due to::" + i.getMessage());
        } catch (Exception e) {
          logger.error("Exception occured due to::" + e.getMessage());
        }
			  finally {
				  IOUtils.closeQuietly(bw);
			  }
    }
}
