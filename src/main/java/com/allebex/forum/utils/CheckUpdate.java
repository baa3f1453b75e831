/*
 * Checks a server for a newer app version and, if there is one, offers to download and install it.
 * checkUpdate sends a request whose callback stores the version, notes and APK URL in fields, then
 * posts a result code to mHandler. mHandler compares that version with the installed version name
 * and either shows the update dialog or moves on. Accepting the dialog runs AsynDownloadAPKTask,
 * which saves the APK and passes it to installApk to check its signature before the system
 * installer opens. With mIsIntent true the context must be a SplashActivity, since the paths that
 * don't install end by opening MainActivity and finishing it.
 */
package com.allebex.forum.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.allebex.forum.Constants;
import com.allebex.forum.R;
import com.allebex.forum.service.DownloadAPKService;
import com.allebex.forum.ui.MainActivity;
import com.allebex.forum.ui.SplashActivity;
import com.allebex.forum.widget.dialog.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本更新
 *
 */
public class CheckUpdate {
    private Context mContext;
    /**
     * Version reported by the server, parsed as a double; it keeps the 1.0 default until a
     * successful response replaces it.
     */
    private double versionCode = 1.0;
    private String apkUrl;
    private String apkName;
    /**
     * When true, the check belongs to the splash flow, and each outcome that doesn't lead to
     * installing moves on to MainActivity.
     */
    private boolean mIsIntent;
    private String updateContent;
    /**
     * Download folder from FileHelper, set when the user accepts the update; both the download
     * task and installApk build the APK path from it.
     */
    private File apkPath;

    /**
     * Result codes posted to mHandler; they only tell apart the what values of messages from the
     * request callback, the download task and installApk.
     */
    private static final int GET_DATA_SUCCESS   = 0;
    private static final int GET_DATA_EXCEPTION = 1;
    private static final int GET_DATA_FAILURE   = 2;
    private static final int DOWN_ERROR         = 3;
    private static final int INSTALL_ERROR = 4;
    private static final int GET_AD_FLAG = 5;
    private static final int INTENT = 6;
    /**
     * Percentage of the current download, written on the worker thread by AsynDownloadAPKTask and
     * readable from other classes through this static field.
     */
    public static int progress = 0;
    private TextView mProgressPercent;
    private ProgressBar mProgressBar;

    private HttpUtils http;

    public CheckUpdate(Context mContext, boolean mIsIntent) {
        this.mContext = mContext;
        this.mIsIntent = mIsIntent;
        if (http == null) {
            http = new HttpUtils();
            // A request that gets no answer in 3000 ms fails, which leads to onFailure and the
            // GET_DATA_FAILURE path.
            http.configTimeout(3000);
        }
    }

    public void checkUpdate() {
        RequestParams params = new RequestParams();
        // The server gets these two query parameters; the expected reply is JSON with status,
        // data.version.version, data.version.info and data.version.url.
        params.addQueryStringParameter("mzid", "0999");
        params.addQueryStringParameter("platform", "android");
        http.send(
                Constants.REQUEST_METHOD,
                "https://bbs.forum.example/app/index.php", params,
                new RequestCallBack<String>() {

                    @Override
                    public void onLoading(long total, long current,
                            boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String response = responseInfo.result;
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject json = new JSONObject(response);
                                // A status other than 1 counts as an exception result, but
                                // mHandler treats it the same as a failure.
                                if (json.getInt("status") == 1) {
                                    json = json.getJSONObject("data");
                                    json = json.getJSONObject("version");
                                    versionCode = json.getDouble("version");
                                    updateContent = json.getString("info");
                                    apkUrl = json.getString("url");
                                    // When no name is set yet, the downloaded APK is saved under
                                    // this fixed file name.
                                    if (apkName == null || "".equals(apkName) || apkName.length() == 0) {
                                        apkName = "mzqz.apk";
                                    }
                                    // The result goes through mHandler so the version check and
                                    // any dialog run on the thread that built this object.
                                    mHandler.sendEmptyMessage(GET_DATA_SUCCESS);
                                } else {
                                    mHandler.sendEmptyMessage(GET_DATA_EXCEPTION);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A missing key or a body that isn't JSON throws here, which makes
                                // it a plain failure.
                                mHandler.sendEmptyMessage(GET_DATA_FAILURE);
                            }
                        } else {
                            mHandler.sendEmptyMessage(GET_DATA_FAILURE);
                        }
                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        mHandler.sendEmptyMessage(GET_DATA_FAILURE);
                    }
                });
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this CheckUpdate, so
     * messages sent from the download worker thread are handled there too.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_DATA_SUCCESS:
                    // Installed version name as a number; for example server 2.1 against a local
                    // "2.0" gives 2.1 > 2.0 and the update dialog opens, while 2.0 against "2.0"
                    // does not.
                    double versionCode2 = Double.parseDouble(
                            ApplicationUtils.getVerName(mContext));
                    if (versionCode > versionCode2) {
                        showNotifyDialog();
                    } else {
                        if (mIsIntent) {
                            intentToNextActivity();
                        } else {
                            // Shown only on a manual check, so the user learns the app is already
                            // up to date.
                            Toast.makeText(mContext, R.string.isNew, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                    break;
                case GET_DATA_EXCEPTION:
                case GET_DATA_FAILURE:
                case GET_AD_FLAG:
                    // A failed check never blocks the user: in the splash flow it continues to the
                    // next screen, otherwise nothing is shown.
                    if (mIsIntent) {
                        intentToNextActivity();
                    }
                    break;
                case INSTALL_ERROR:
                    
                    break;
                case DOWN_ERROR:
                    
                    break;
                // Reached only through intentToNextActivity, which is called only when mIsIntent
                // is true, so the cast to SplashActivity depends on that flag.
                case INTENT:
                    Intent mIntent = new Intent(mContext, MainActivity.class);
                    mContext.startActivity(mIntent);
                    ((SplashActivity) mContext).finish();
                    break;
                default:
                    break;
            }
        };
    };

    private void showNotifyDialog() {
        new AlertDialog(mContext)
                .builder()
                .setTitle(mContext.getString(R.string.checkNewVersionTitle))
                .setMsg(updateContent.replace("|", "\n"))
                .setPositiveButton(mContext.getString(R.string.updateNow), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        apkPath = FileHelper.getApkPath(mContext);
                        // With a usable download folder the APK is fetched in the app; without one
                        // the URL opens with ACTION_VIEW so another app handles the download.
                        if (apkPath != null && apkPath.exists()) {
                            new AsynDownloadAPKTask().execute(apkUrl);
                        } else {
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            Uri content_url = Uri.parse(apkUrl);
                            intent.setData(content_url);
                            mContext.startActivity(intent);
                        }
                    };
                })
                .setNegativeButton(mContext.getString(R.string.updateLater), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Choosing later in the splash flow still continues to MainActivity after
                        // the usual delay.
                        if (mIsIntent) {
                            intentToNextActivity();
                        }
                    };
                }).show();
    }

    /**
     * Downloads the APK on a worker thread, shows its progress in a dialog and hands the finished
     * file to installApk.
     */
    class AsynDownloadAPKTask extends AsyncTask<String, Integer, File> {
        private android.app.AlertDialog progressBarDialog;

        @Override
        protected File doInBackground(String... params) {
            String url = params[0];
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);
            try {
                HttpResponse response = client.execute(get);
                HttpEntity entity = response.getEntity();
                long fileSize = entity.getContentLength();
                InputStream input = entity.getContent();
                // getContentLength gives a negative value when the size is unknown; that case
                // posts DOWN_ERROR, and onPostExecute then gets null and reports the failure.
                if (fileSize >= 0) {
                    File path = null;
                    File file = null;
                    if (apkPath != null && apkPath.exists()) {
                        path = apkPath;
                        file = new File(path, apkName);
                    } else {
                        // Without a download folder the bare file name is used, resolved against
                        // the process working directory.
                        file = new File(apkName);
                    }
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    byte[] buf = new byte[1024];
                    int currentProgress = 0;
                    while (true) {
                        int read = input.read(buf);
                        if (read == -1) {
                            break;
                        }
                        fileOutputStream.write(buf, 0, read);
                        currentProgress += read;
                        // The 100L keeps the product in long arithmetic; for example 1024 bytes of
                        // 2048 gives 1024 * 100 / 2048 = 50 percent.
                        progress = (int) (currentProgress * 100L / fileSize);
                        // Sends percent, bytes so far and total size, in the order
                        // onProgressUpdate reads them.
                        publishProgress(progress, currentProgress, (int)fileSize);
                    }
                    fileOutputStream.flush();
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    return file;
                } else {
                    Message msg = new Message();
                    msg.what = DOWN_ERROR;
                    mHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                // Any network or file error lands here: DOWN_ERROR is posted and null is returned,
                // which takes onPostExecute into its error branch.
                Message msg = new Message();
                msg.what = DOWN_ERROR;
                mHandler.sendMessage(msg);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the percent, values[1] the bytes received and values[2] the total, as
            // published by doInBackground.
            mProgressPercent.setText(values[0] + "%  "
                    + StringUtils.generateFileSize(values[1])
                    + "/"
                    + StringUtils.generateFileSize(values[2]));
            mProgressBar.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {

            View mBarView = View.inflate(mContext,
                    R.layout.vw_update_download, null);
            // These views are kept in outer fields so onProgressUpdate can update them while the
            // download runs.
            mProgressPercent = (TextView) mBarView.findViewById(R.id.progress_percent);
            mProgressBar = (ProgressBar) mBarView.findViewById(R.id.progress_bar);
            mProgressPercent.setText("0%  0/0");

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                    mContext);
            builder.setTitle(mContext.getString(R.string.updateTitle));
            builder.setView(mBarView);
            // The background button starts DownloadAPKService and closes this dialog.
            builder.setPositiveButton(R.string.backstageDownload, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(mContext, DownloadAPKService.class);
                    mContext.startService(intent);
                    dialog.dismiss();
                }
            });
            progressBarDialog = builder.show();
        }

        @Override
        protected void onPostExecute(File result) {
            // A file is returned only after the whole stream was written, so null means the
            // download failed.
            if (result != null && result.exists()) {
                installApk(result, progressBarDialog);
                progressBarDialog.dismiss();
            } else {
                progressBarDialog.dismiss();
                // After a failed download the user sees a message and the splash flow still
                // continues.
                Toast.makeText(mContext, R.string.downloadApkError, Toast.LENGTH_SHORT).show();
                if (mIsIntent) {
                    intentToNextActivity();
                }
            }
            super.onPostExecute(result);
        }

    }

    /**
     * apkfile为网络下载的临时文件，pDialog为网络下载窗体
     * 
     * @param apkfile
     * @param pDialog
     */
    protected void installApk(File apkfile, android.app.AlertDialog pDialog) {
        if (apkfile != null) {
            // Only a name ending in ".apk" is treated as a package; other names post
            // INSTALL_ERROR.
            if (apkfile.toString().endsWith(".apk")) {
                File file = null;
                // The path is rebuilt from apkPath and apkName the same way the download task
                // built it, so it points at the file just written.
                if (apkPath != null && apkPath.exists()) {
                    file = new File(apkPath, apkName);
                } else {
                    file = new File(apkName);
                }
                // An APK whose signature or package name differs from the running app is deleted
                // and not offered for install.
                if (file.exists() && !hasSameSignature(file)) {
                    file.delete();
                    if (mIsIntent) {
                        intentToNextActivity();
                    }
                    Message msg = new Message();
                    msg.what = INSTALL_ERROR;
                    mHandler.sendMessage(msg);
                } else if (file.exists()) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    // The package-archive MIME type makes the system open its installer for this
                    // file.
                    intent.setDataAndType(Uri.fromFile(file),
                            "application/vnd.android.package-archive");
                    mContext.startActivity(intent);
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    if (mIsIntent) {
                        ((SplashActivity) mContext).finish();
                    }
                    // The installer has been started, so the dialog is dismissed and the activity
                    // finished before the process is ended.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            } else {
                Message msg = new Message();
                msg.what = INSTALL_ERROR;
                mHandler.sendMessage(msg);
            }
        } else {
            // A null file means nothing was downloaded; the splash flow continues and
            // INSTALL_ERROR is posted.
            if (mIsIntent) {
                intentToNextActivity();
            }
            Message msg = new Message();
            msg.what = INSTALL_ERROR;
            mHandler.sendMessage(msg);
        }
        
    }
    
    private void intentToNextActivity() {
        // Opening MainActivity waits 2000 ms, giving any toast or the splash screen time to show
        // before SplashActivity is finished.
        mHandler.sendEmptyMessageDelayed(INTENT, 2000);
    }

    /**
     * Returns true only when the archive at file declares this app's package name and its
     * signatures equal those of the installed app.
     */
    private boolean hasSameSignature(File file) {
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES);
            // An archive that can't be parsed, lacks signatures or names another package fails the
            // check straight away.
            if (archive == null || archive.signatures == null
                    || archive.signatures.length == 0
                    || !mContext.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signatures element by element and in order, so a
            // different count or order also fails.
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // If the installed package can't be looked up, the archive is treated as not matching.
            return false;
        }
    }

}
