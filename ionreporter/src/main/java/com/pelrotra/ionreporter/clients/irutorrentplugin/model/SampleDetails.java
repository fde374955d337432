package com.pelrotra.ionreporter.clients.irutorrentplugin.model;

import java.io.Serializable;

/**
 * Plain bean holding the values for one sample; every field is a String, including isValid and
 * sampleSize.
 */
public class SampleDetails implements Serializable {
    /**
     * This class represents the model which contains the fields specific to samples of a Torrent Suite server.
     */
    private String sampleId;       // Id of the sample in the Torrent Suite server.
    private String tsSampleName;   // Tag sample Name in TS
    private String irSampleName;  // Sample Name in IRU (Mapped to a TS Sample Name)
    private String status;        // Status of the sample.
    /**
     * Stored as text, not a boolean, so it may hold any string value.
     */
    private String isValid;
    /**
     * Starts as raw bytes; IRUInfoUtil.convertFileSizetoBytes replaces it with converted text or
     * the empty string.
     */
    private String sampleSize;    // Size of the sample in the Torrent Suite server.
    private String sampleMessage; // The message to be shown in the sample info screen.

    public String getSampleId() {
        return sampleId;
    }

    public void setSampleId(String sampleId) {
        this.sampleId = sampleId;
    }

    public String getTsSampleName() {
        return tsSampleName;
    }

    public void setTsSampleName(String tsSampleName) {
        this.tsSampleName = tsSampleName;
    }

    public String getIrSampleName() {
        return irSampleName;
    }

    public void setIrSampleName(String irSampleName) {
        this.irSampleName = irSampleName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIsValid() {
        return isValid;
    }

    public void setIsValid(String isValid) {
        this.isValid = isValid;
    }

    public String getSampleSize() {
        return sampleSize;
    }

    public void setSampleSize(String sampleSize) {
        this.sampleSize = sampleSize;
    }

    public String getSampleMessage() {
        return sampleMessage;
    }

    public void setSampleMessage(String sampleMessage) {
        this.sampleMessage = sampleMessage;
    }
    
}
