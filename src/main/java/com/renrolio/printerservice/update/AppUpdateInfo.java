/*
 * Carries one parsed update-check reply. code, message and hasUpdate come from the top-level JSON
 * and the rest from its data object. Fields stay null or zero when data is absent.
 */
package com.renrolio.printerservice.update;

public class AppUpdateInfo {

    public int code;
    public String message;
    public boolean hasUpdate;

    public long appId;
    public String name;
    public String packageName;
    public String appKey;
    public String versionName;
    public long versionCode;
    public String changeLog;
    public boolean mandatory;
    public String releaseDate;
    public long fileSize;
    public String fileMd5;
    public String fileSha256;
    public String minSupportedAndroid;
    public String channel;
    public String publishStatus;
    public String downloadUrl;
    public String storeUrl;
    public String installGuide;
    public String notice;
}
