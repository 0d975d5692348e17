/*
 * Checks whether a newer build of the app exists, asks the user, downloads the package to local
 * storage and passes it to the system installer. Version data either come from a background call
 * to WebServiceManager, with getVersion starting a worker thread and getVersionBack returning to
 * the main thread, or from a VersionModel handed in by the caller. Either way the remote version
 * text and the download address are kept in fields and compared with the installed versionName,
 * first as strings and then as doubles. A newer remote version opens the notice dialog. Its accept
 * button opens the progress dialog and starts the download thread, which reports through mhandler
 * and finally triggers installApk. The instance should be built on a thread with a Looper, because
 * both Handlers bind to the constructing thread.
 */
package com.torrovex.ygawh.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.torrovex.ygawh.R;
import com.torrovex.ygawh.model.VersionModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;

public class UpdateManager {
    private Dialog noticeDialog;// 提示有软件更新的对话框
    private ProgressBar mProgressBar;// 进度
    private ProgressDialog progressDialog = null;// 进度栏

    private Dialog downloadDialog;// 下载对话框
    private final String updateMsg = "发现新版本，请更新！";// 版本更新提示信息
    private Context mContext;

    /**
     * The cancel button sets this on the main thread and the download thread reads it after each
     * chunk, so volatile keeps the write visible across threads.
     */
    private volatile Boolean interceptFlag = false;// 用户取消下载
    private Dialog cancelDialog;// 已经是新版本
    private String apkUrl = "";// 新版本下载地址
    private final String savePath = Common.MainPath;//App文件夹
    /**
     * Computed once when the object is built; both the download and installApk use this same path.
     */
    private String saveFileName = this.savePath + "/android.apk";//安装包路径

    /**
     * Holds the remote version as text, for example "1.5" from Double.toString; it must parse as a
     * double whenever it differs from PastVersion.
     */
    private String NowVersion;// 最新版本
    private String PastVersion;// 当前版本

    private Thread thread, downloadApkThread = null;

    /**
     * The download thread writes this percentage and mhandler reads it when it handles
     * DOWNLOAD_ING.
     */
    private int progress = 0;
    private final int DOWNLOAD_ING = 1; // 正在下载
    private final int DOWNLOAD_OVER = 2; // 下载完毕
    private final String TAG = "版本更新";
    private VersionModel versionMdl;

    private WebServiceManager wbs;
    /**
     * Bound to the Looper of the constructing thread; getVersionBack posts through it to bring
     * worker-thread results back to that thread.
     */
    private Handler handler = new Handler();

    public boolean isLoginPass = false;

    public UpdateManager(Context context) {
        this.mContext = context;
        this.wbs = new WebServiceManager();
    }

    /**
     * 获取当前客户端版本信息
     */
    private String getVersionName() throws Exception {
        // 获取packagemanager的实例
        PackageManager packageManager = mContext.getPackageManager();
        // getPackageName()是当前应用的包名
        PackageInfo packInfo = packageManager.getPackageInfo(
                mContext.getPackageName(), 0);
        // This string is what gets compared with the remote version, so when the two differ it
        // must parse as a double or parseDouble throws.
        return packInfo.versionName;
    }

    /**
     * 检查软件是否有更新版本
     */
    public Integer checkVersion() {
        // Returns 0 when either version is unavailable, 1 for equal strings, 2 when the remote
        // number is larger and 3 otherwise; for example installed "1" against remote "1.0" differ
        // as strings but are equal as numbers, giving 3.
        Integer resultIntVal = 0;
        //从网络上获取最新版本号
        getVersion();
        // 获取当前软件版本
        try {
            PastVersion = getVersionName();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // getVersion returns as soon as its thread starts, so this comparison uses whatever
        // NowVersion the field already holds.
        if (PastVersion != null && PastVersion.equals(NowVersion)) {
			/* 无更新 */
            resultIntVal = 1;
        } else if (PastVersion != null && NowVersion != null) {
			/* 有更新 */
            double pastVersionNum = Double.parseDouble(PastVersion);
            double newVersionNum = Double.parseDouble(NowVersion);
            if (newVersionNum > pastVersionNum) {
                //需要更新
                resultIntVal = 2;
            } else {
                //不需要更新
                resultIntVal = 3;
            }
        }

        return resultIntVal;
    }

    /**
     * 检查软件是否有更新版本,登录界面判断
     * 1:检查没有更新
     * 2:检查失败
     * 3:检查有更新
     */
    public int loginCheckUpdate(VersionModel _VersionMdl) {
        // Unlike checkUpdateSDmap, this path catches its own failures: a null model or any
        // exception gives 2.
        int resultIntVal;
        versionMdl = _VersionMdl;
        try {
            if (versionMdl != null) {
                int isMustUpdate = versionMdl.getIsMustUpdate();
                // Only records flagged 1 go on to a comparison; any other flag returns 1 without
                // showing a dialog.
                if (isMustUpdate == 1) {
                    NowVersion = Double.toString(versionMdl.getVersionNo());
                    apkUrl = versionMdl.getAppUrl();
                    try {
                        PastVersion = getVersionName();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Equal text such as "1.0" and "1.0" means no update.
                    if (PastVersion != null && PastVersion.equals(NowVersion)) {
                        //无更新
                        resultIntVal = 1;
                    } else if (PastVersion != null && !PastVersion.equals(NowVersion)
                            ) {
					    /* 有更新 */
                        double pastVersionNum = Double.parseDouble(PastVersion);
                        // Example: installed "1.0" against remote 1.5 gives 1.5 > 1.0, so the
                        // notice is shown and the result is 3.
                        double newVersionNum = Double.parseDouble(NowVersion);
                        if (newVersionNum > pastVersionNum) {
                            // The dialog is shown before the method returns, so this must be
                            // called on the main thread with a context that can host dialogs.
                            showNoticeDialog();
                            resultIntVal = 3;
                        } else {
                            //不需要更新
                            resultIntVal = 1;
                        }
                    } else {
                        // Reached when the installed version name could not be read.
                        resultIntVal = 1;
                    }
                } else {
                    resultIntVal = 1;
                }
            } else {
                //检查失败
                resultIntVal = 2;
            }
        } catch (Exception ex) {
            // A NumberFormatException from a non-numeric version lands here, so it reports 2
            // rather than throwing.
            ex.printStackTrace();
            //检查失败
            resultIntVal = 2;
        }
        return resultIntVal;
    }

    /**
     * 检查更新，信息从网络获取
     */
    public void checkUpdate() {
        getVersion();
    }

    /**
     * 检查更新，信息从首页传过来
     */
    public boolean checkUpdateSDmap(VersionModel _VersionMdl) {
        // Returns true only when a newer remote version was found and the notice dialog was shown.
        boolean result = false;
        versionMdl = _VersionMdl;
        // The model must be non-null because getVersionNo is called without a check.
        NowVersion = Double.toString(versionMdl.getVersionNo());
        apkUrl = versionMdl.getAppUrl();

        try {
            PastVersion = getVersionName();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The parsing below has no surrounding catch, so a non-numeric version name throws
        // NumberFormatException to the caller.
        if (PastVersion != null && !PastVersion.equals(NowVersion)) {
					/* 有更新 */
            double pastVersionNum = Double.parseDouble(PastVersion);
            double newVersionNum = Double.parseDouble(NowVersion);
            if (newVersionNum > pastVersionNum) {
                result = true;
                showNoticeDialog();
            }
        }
        return result;
    }

    /**
     * Runs on the handler's thread after a background fetch; unlike the other paths it shows the
     * already-latest dialog when there is no update, so the user always gets an answer.
     */
    private void checkUpdateBack() {

        try {
            PastVersion = getVersionName();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (PastVersion != null && !PastVersion.equals(NowVersion)) {
					/* 有更新 */
            double pastVersionNum = Double.parseDouble(PastVersion);
            double newVersionNum = Double.parseDouble(NowVersion);
            if (newVersionNum > pastVersionNum) {
                showNoticeDialog();
            } else {
                showCancelDialog();
            }
        } else {
            // Covers equal version strings and an installed version name that could not be read.
            showCancelDialog();
        }
    }

    private void getVersion() {
        // The indeterminate progress dialog is shown on the calling thread and closed by
        // getVersionBack once the fetch finishes.
        progressDialog = ProgressDialog.show(mContext,
                "请稍候...", "正在验证...", true);
        // The network request blocks, so it runs on a worker thread that writes the shared
        // versionMdl field before handing off.
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Null when the request fails or the body is empty, because getData swallows
                // errors.
                versionMdl = wbs.GetApkVersion();
                getVersionBack();
            }
        });
        thread.start();
    }

    private void getVersionBack() {
        // Posting moves the dialog work onto the handler's thread, since dialogs may only be
        // touched there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (versionMdl != null) {
                        NowVersion = Double.toString(versionMdl.getVersionNo());
                        apkUrl = versionMdl.getAppUrl();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The progress dialog is closed whether or not the fetch succeeded; with a null
                // model nothing more is shown.
                progressDialog.dismiss();
                if (versionMdl != null) {
                    checkUpdateBack();
                }
            }
        });
    }

    /**
     * 获取当前版本
     */
    boolean load() {
        // Reads the Version entry from the app-private Versionfile.cfg into PastVersion and
        // returns false when the file is missing or cannot be read.
        Properties properties = new Properties();
        boolean result = false;
        try {
            FileInputStream is = mContext.openFileInput("Versionfile.cfg");
            properties.load(is);
            is.close();
        } catch (FileNotFoundException fe) {
            return result;
        } catch (IOException e) {
            return result;
        }
        // Assumes the file holds a Version key, because properties.get returns null otherwise and
        // toString would throw.
        PastVersion = properties.get("Version").toString();
        return true;
    }

    /**
     * 保存当前版本
     */
    boolean save() {
        Properties properties = new Properties();
        boolean result = false;
        // NowVersion must already be set, because Properties, being a Hashtable, rejects a null
        // value with NullPointerException.
        properties.put("Version", NowVersion);
        try {
            FileOutputStream os = mContext.openFileOutput("Versionfile.cfg",
                    Context.MODE_WORLD_WRITEABLE);
            // store writes a comment line for the empty comment and a date line, followed by the
            // Version entry.
            properties.store(os, "");
            os.close();
            result = true;
        } catch (FileNotFoundException fe) {
            result = false;
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    /**
     * 显示更新程序对话框
     */
    private void showNoticeDialog() {
        // The accept button closes this notice and opens the download dialog, which starts the
        // download at once; the other button only closes the notice.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("版本更新");
        builder.setMessage(updateMsg);
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                noticeDialog.dismiss();
                showDownloadDialog();
            }
        });
        builder.setNegativeButton("以后再说",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        noticeDialog.dismiss();
                    }
                });
        // The field is assigned before show, and clicks can only arrive after that, so the
        // listeners always find it set.
        noticeDialog = builder.create();
        noticeDialog.show();
    }

    /**
     * 显示下载进度对话框
     */
    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("软件更新");
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.update_version_progress, null);
        // Must be set before the download starts, because mhandler updates this bar on every
        // chunk.
        mProgressBar = v.findViewById(R.id.updateProgress);
        builder.setView(v);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadDialog.dismiss();
                // Cancelling only sets the flag; the thread notices it after writing its current
                // chunk and leaves without sending DOWNLOAD_OVER, so no install starts.
                interceptFlag = true;
            }
        });
        downloadDialog = builder.create();
        downloadDialog.show();
        downloadLatestVersionApk();
    }

    /**
     * 显示已是最新版本对话框
     */
    private void showCancelDialog() {
        // Informational only; its single button closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("软件更新");
        builder.setMessage("当前已经是最新版本！");
        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelDialog.dismiss();
            }
        });
        cancelDialog = builder.create();
        cancelDialog.show();
    }

    // 通知处理刷新界面的handler
    private Handler mhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // DOWNLOAD_ING refreshes the bar from the shared progress field, and DOWNLOAD_OVER
            // closes the download dialog and starts the install.
            switch (msg.what) {
                case DOWNLOAD_ING:
                    // Reads the field when the message is handled rather than a value carried in
                    // the message, so several queued messages all show the latest percentage.
                    mProgressBar.setProgress(progress);
                    break;
                case DOWNLOAD_OVER:
                    downloadDialog.dismiss();
                    installApk();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 下载最新版本apk文件的方法
     */
    private void downloadLatestVersionApk() {

        // Cleared first so that an earlier cancel does not stop the new download.
        interceptFlag = false;
        downloadApkThread = new Thread(downloadApkRunnable);
        downloadApkThread.start();

    }

    // 后台下载apk的runnable
    private Runnable downloadApkRunnable = new Runnable() {
        public void run() {
            try {
                URL url = new URL(apkUrl);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.connect();
                // The total byte count from the response headers, used only as the divisor for the
                // progress percentage.
                int length = con.getContentLength();
                Log.e(TAG, "总字节数:" + length);
                InputStream is = con.getInputStream();
                File file = new File(savePath);
                if (!file.exists()) {
                    // mkdir creates only the last directory level of savePath.
                    file.mkdir();
                }
                File ApkFile = new File(saveFileName);
                // Opening the stream truncates any package left by an earlier download.
                FileOutputStream fos = new FileOutputStream(ApkFile);

                int count = 0;
                byte buf[] = new byte[1024];

                while (true) {
                    // Returns up to 1024 bytes, or -1 at the end of the stream.
                    int readnum = is.read(buf);
                    count += readnum;
                    // Example: 512000 of 1024000 bytes gives (512000 / 1024000) * 100 = 50.
                    progress = (int) (((float) count / length) * 100);
                    Log.e(TAG, "下载进度" + progress);
                    mhandler.sendEmptyMessage(DOWNLOAD_ING);

                    // At the end of the stream a progress message has already gone out for this
                    // read; DOWNLOAD_OVER follows, and then the loop ends.
                    if (readnum <= 0) {
                        // 下载完成

                        mhandler.sendEmptyMessage(DOWNLOAD_OVER);
                        break;
                    }

                    // The chunk is written before the cancel check, so whatever was read in this
                    // pass is saved.
                    fos.write(buf, 0, readnum);
                    if (interceptFlag) {
                        break;
                    }
                }
                is.close();
                fos.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                downloadDialog.dismiss();
            } catch (IOException e) {
                e.printStackTrace();
                downloadDialog.dismiss();
            }
        }
    };

    /**
     * 安装下载好的apk文件
     */
    private void installApk() {
        File file = new File(saveFileName);
        // Installs only when the file exists and passes the package and signature check; otherwise
        // nothing happens and no message is shown.
        if (file.exists() && isSignedAsInstalledApp(file)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + file.toString()),
                    "application/vnd.android.package-archive");
            // ACTION_VIEW with the package-archive MIME type hands the file to the system
            // installer.
            mContext.startActivity(intent);
        }
    }

    /**
     * 校验安装包与当前应用的包名和签名一致
     */
    private boolean isSignedAsInstalledApp(File apkFile) {
        PackageManager packageManager = mContext.getPackageManager();
        // Parses the downloaded archive for its package name and signing certificates without
        // installing it.
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(
                apkFile.getPath(), PackageManager.GET_SIGNATURES);
        // An unparseable or unsigned archive, or one with a different package name, is rejected.
        if (archiveInfo == null || archiveInfo.signatures == null
                || archiveInfo.signatures.length == 0
                || !mContext.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = packageManager.getPackageInfo(
                    mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signatures element by element, so both the count and the
            // order must match the installed app.
            return Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 删除Db文件夹
     */
    private void deleteDbFile() {
        // Deletes the regular files directly inside the Database folder under savePath and leaves
        // subfolders alone; any error is swallowed.
        String path = savePath + "Database/";
        File file = new File(path);

        try {
            if (file.exists()) {
                // list() returns null when the path is not a directory, and the empty catch below
                // absorbs the resulting exception.
                String[] tempList = file.list();
                File temp = null;
                for (int i = 0; i < tempList.length; i++) {
                    // The path is built with a trailing "/", so where the separator is "/" the
                    // first branch is taken.
                    if (path.endsWith(File.separator)) {
                        temp = new File(path + tempList[i]);
                    } else {
                        temp = new File(path + File.separator + tempList[i]);
                    }
                    if (temp.isFile()) {
                        temp.delete();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 删除Img文件夹
     */
    private void deleteImgFile() {
        // Same procedure as deleteDbFile, applied to the Resource folder under savePath.
        String path = savePath + "Resource/";
        File file = new File(path);

        try {
            if (file.exists()) {
                String[] tempList = file.list();
                File temp = null;
                for (int i = 0; i < tempList.length; i++) {
                    if (path.endsWith(File.separator)) {
                        temp = new File(path + tempList[i]);
                    } else {
                        temp = new File(path + File.separator + tempList[i]);
                    }
                    if (temp.isFile()) {
                        temp.delete();
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
