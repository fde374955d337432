package com.pelrotra.ionreporter.clients.irutorrentplugin.model;

import java.io.Serializable;

/**
 * Plain bean for one server; toString prints every field, userName included, so logging it exposes
 * the account name.
 */
public class ServerInformation implements Serializable{
    /**
     * This class represents the model which contains the fields specific to Torrent Suite server.
     */
    private String serverName;       // Name of the Torrent Server
    private String irVersion;        // IRU version corresponding to the server
    private String uploadFolderPath; // Upload Folder Path of the IRU.
    private String userName;         // User name of the account for the particular Torrent server.
    private String organization;     // Organization for the selected Torrent server.

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getIrVersion() {
        return irVersion;
    }

    public void setIrVersion(String irVersion) {
        this.irVersion = irVersion;
    }

    public String getUploadFolderPath() {
        return uploadFolderPath;
    }

    public void setUploadFolderPath(String uploadFolderPath) {
        this.uploadFolderPath = uploadFolderPath;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    @Override
    public String toString() {
        return "ServerInformation{" +
                "serverName='" + serverName + '\'' +
                ", irVersion='" + irVersion + '\'' +
                ", uploadFolderPath='" + uploadFolderPath + '\'' +
                ", userName='" + userName + '\'' +
                ", organization='" + organization + '\'' +
                '}';
    }
}
