/*
 * Holds one version record as Gson builds it from the version service's JSON: the number compared
 * against the installed version, the package download address, a forced-update flag, a change log
 * and a key.
 */
package com.torrovex.ygawh.model;

public class VersionModel {
    private String appKey ;
    /**
     * UpdateManager.loginCheckUpdate compares versions only when this is 1 and reports no update
     * for any other value.
     */
    private int isMustUpdate ;
    private String appUrl ;
    private double versionNo ;
    private String updateLog ;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public int getIsMustUpdate() {
        return isMustUpdate;
    }

    public void setIsMustUpdate(int isMustUpdate) {
        this.isMustUpdate = isMustUpdate;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public double getVersionNo() {
        return versionNo;
    }

    public void setVersionNo(double versionNo) {
        this.versionNo = versionNo;
    }

    public String getUpdateLog() {
        return updateLog;
    }

    public void setUpdateLog(String updateLog) {
        this.updateLog = updateLog;
    }

}
