// Stand-in for the patch agent's patch bean: one patch of the vendor's list.
package com.zoho.delta.agent;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

public class PatchInfo {
    private long patchID;
    private String productName;
    private String baseVersion;
    private String patchVersion;
    private String patchType;
    private String patchDownloadLink;
    private String checkSum;
    private String fileName;
    private boolean stopPPM;
    private String mode;
    private String applicableEditions;
    private Map<String, String> applicableVersions = new HashMap<>();
    private String status;
    private LocalDateTime patchValidity;
    private LocalDateTime associatedTime;
    private LocalDateTime lastUpdatedTime;
    private Map<String, Object> customField = new HashMap<>();

    public long getPatchID() {
        return patchID;
    }

    public void setPatchID(long patchID) {
        this.patchID = patchID;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getBaseVersion() {
        return baseVersion;
    }

    public void setBaseVersion(String baseVersion) {
        this.baseVersion = baseVersion;
    }

    public String getPatchVersion() {
        return patchVersion;
    }

    public void setPatchVersion(String patchVersion) {
        this.patchVersion = patchVersion;
    }

    public String getPatchType() {
        return patchType;
    }

    public void setPatchType(String patchType) {
        this.patchType = patchType;
    }

    public String getPatchDownloadLink() {
        return patchDownloadLink;
    }

    public void setPatchDownloadLink(String patchDownloadLink) {
        this.patchDownloadLink = patchDownloadLink;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isStopPPM() {
        return stopPPM;
    }

    public void setStopPPM(boolean stopPPM) {
        this.stopPPM = stopPPM;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getApplicableEditions() {
        return applicableEditions;
    }

    public void setApplicableEditions(String applicableEditions) {
        this.applicableEditions = applicableEditions;
    }

    public Map<String, String> getApplicableVersions() {
        return applicableVersions;
    }

    public void setApplicableVersions(Map<String, String> applicableVersions) {
        this.applicableVersions = applicableVersions;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setPatchValidity(LocalDateTime patchValidity) {
        this.patchValidity = patchValidity;
    }

    public LocalDateTime getAssociatedTime() {
        return associatedTime;
    }

    public void setAssociatedTime(LocalDateTime associatedTime) {
        this.associatedTime = associatedTime;
    }

    public LocalDateTime getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(LocalDateTime lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    public Map<String, Object> getCustomField() {
        return customField;
    }

    public void setCustomField(Map<String, Object> customField) {
        this.customField = customField;
    }
}
