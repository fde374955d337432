package com.pelrotra.ionreporter.clients.irutorrentplugin.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Root object that IRUInfoUtil writes to iruDetails.json with Gson; field names become the JSON
 * keys.
 */
public class TsSampleInformation implements Serializable {
    /**
     * This class represents the model which contains the fields for a TS sampleName.
     */
    private static final long serialVersionUID = 1L;

    private ServerInformation serverInformation; //To store the server related info
    /**
     * The map and both sets start empty, so code that never calls the setters can read them
     * without a null check; the setters accept null.
     */
    private Map<String,SampleDetails> sampleDetails = new HashMap<String,SampleDetails>();//Details of each sample under this TS SampleName.
    private String csvSampleInfoDefinedMessage;      //message for samples with sample info defined
    private String csvSampleInfoUnDefinedMessage;    //message for samples with sample info undefined
    private String downloadIRULogsMessage;           //message to be included with the downloaded IRU logs.
    /**
     * Sets drop duplicate text, so a message repeated across samples appears only once; HashSet
     * keeps no order.
     */
    private Set<String> errorMessages = new HashSet<String>();               // Errors collected across all the samples under this TS sample.
    private Set<String> warningMessages= new HashSet<String>();     // Warnings collected across all the samples under this TS sample.
    private String overallStatus;                 // Upload status of the entire TS sample.

    public ServerInformation getServerInformation() {
        return serverInformation;
    }

    public void setServerInformation(ServerInformation serverInformation) {
        this.serverInformation = serverInformation;
    }

    /**
     * Returns the live map, so callers change this object directly, as convertFileSizetoBytes
     * does.
     */
    public Map<String, SampleDetails> getSampleDetails() {
        return sampleDetails;
    }

    public void setSampleDetails(Map<String, SampleDetails> sampleDetails) {
        this.sampleDetails = sampleDetails;
    }

    public String getCsvSampleInfoDefinedMessage() {
        return csvSampleInfoDefinedMessage;
    }

    public void setCsvSampleInfoDefinedMessage(String csvSampleInfoDefinedMessage) {
        this.csvSampleInfoDefinedMessage = csvSampleInfoDefinedMessage;
    }

    public String getCsvSampleInfoUnDefinedMessage() {
        return csvSampleInfoUnDefinedMessage;
    }

    public void setCsvSampleInfoUnDefinedMessage(String csvSampleInfoUnDefinedMessage) {
        this.csvSampleInfoUnDefinedMessage = csvSampleInfoUnDefinedMessage;
    }

    public String getDownloadIRULogsMessage() {
        return downloadIRULogsMessage;
    }

    @Override
    public String toString() {
        // Includes each SampleDetails through its toString, which is not overridden, so only class
        // names and hashes appear for entries.
        return "TsSampleInformation{" +
                "serverInformation=" + serverInformation +
                ", sampleDetails=" + sampleDetails +
                ", csvSampleInfoDefinedMessage='" + csvSampleInfoDefinedMessage + '\'' +
                ", csvSampleInfoUnDefinedMessage='" + csvSampleInfoUnDefinedMessage + '\'' +
                ", downloadIRULogsMessage='" + downloadIRULogsMessage + '\'' +
                ", errorMessages=" + errorMessages +
                ", warningMessages=" + warningMessages +
                ", overallStatus='" + overallStatus + '\'' +
                '}';
    }

    public void setDownloadIRULogsMessage(String downloadIRULogsMessage) {
        this.downloadIRULogsMessage = downloadIRULogsMessage;
    }

    public Set<String> getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(Set<String> errorMessages) {
        this.errorMessages = errorMessages;
    }

    public Set<String> getWarningMessages() {
        return warningMessages;
    }

    public void setWarningMessages(Set<String> warningMessages) {
        this.warningMessages = warningMessages;
    }

    public String getOverallStatus() {
        return overallStatus;
    }

    public void setOverallStatus(String overallStatus) {
        this.overallStatus = overallStatus;
    }
}
