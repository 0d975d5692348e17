/*
 * Fetches JSON from fixed HTTP endpoints and turns it into model objects with one shared Gson
 * instance. Each public fetch passes a URL and a target class to getData, which gets the body
 * through RHttpClient. getData returns null for a null or empty body and for any exception, so
 * callers must check for null.
 */
package com.torrovex.ygawh.utils;

import com.google.gson.Gson;
import com.torrovex.ygawh.model.SettingModel;
import com.torrovex.ygawh.model.VersionModel;

import java.util.List;

import org.apache.http.NameValuePair;

public class WebServiceManager {

    public Gson gson;

    public WebServiceManager() {
        gson = new Gson();
    }



    /**
     * 获取apk的version
     */
    public VersionModel GetApkVersion() {
        String myPath = "http://www.api.example:8080/YGAWH/Setting/Version";
        // The request blocks, which is why UpdateManager calls this from a worker thread.
        return getData(myPath, null, VersionModel.class);
    }


    /**
     * 读取配置信息
     */
    public SettingModel getSetting() {
        String path = "http://settings.example/index.php?s=/Home/Index/getsetting";
        return getData(path, null, SettingModel.class);
    }

    public <T> T getData(String myPath, List<NameValuePair> params, Class<T> cls) {
        try {
            String jsonStr = RHttpClient.HttpGetString(myPath, params);
            System.out.println("WebServiceManager.getData ==> jsonStr = " + jsonStr);
            if (jsonStr != null && !jsonStr.equals("")) {

                return gson.fromJson(jsonStr, cls);
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return null;
    }

}
