/*
 * Shows an update prompt built from intent extras, downloads the APK with the system
 * DownloadManager, and opens the package installer once the download succeeds. Tapping update asks
 * for storage and phone-state permissions on Marshmallow and later. callDirectly then enqueues the
 * download and keeps its id in lastDownloadId. Progress is watched two ways, by a
 * download-complete broadcast receiver and by a ContentObserver on the downloads provider, and
 * both call queryDownloadStatus, which reads that id's row and acts on its status. A forced update
 * (is_force 1) hides both close controls.
 */
package com.syvania.yygh;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.File;
import java.text.DecimalFormat;

import rx.functions.Action1;

public class CheckUpdateActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView mTvVersionName;
    private TextView mTvUpdate;
    private DownloadManager downloadManager;
    /**
     * Registered in onResume and unregistered in onDestroy; being final, it is the same instance
     * in both calls.
     */
    private final DownloadCompleteReceiver downLoadReceiver = new DownloadCompleteReceiver();
    private DownloadChangeObserver downloadChangeObserver;
    private String apk_name;
    private String apk_url;
    private String desc;
    private String version_name;
    /**
     * Id of the enqueued download; it stays 0 until callDirectly succeeds.
     */
    private long lastDownloadId = 0;
    private int mIs_force; //1-强制更新 0-不是强制更新
    /**
     * Downloads provider URI, observed with descendants included, so changes to individual
     * download rows reach the observer.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is logged and swallowed, which leaves the activity open with
        // whatever views were already bound.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_check_update);

            getIntentData();
            initView();
            setValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void getIntentData() {
        Intent intent = getIntent();
        apk_name = intent.getStringExtra("apk_name");
        apk_url = intent.getStringExtra("apk_url");
        // The "version_code" extra holds the text shown as the version name. For example, "2.0" is
        // displayed as "v2.0".
        version_name = intent.getStringExtra("version_code");
        desc = intent.getStringExtra("desc"); //更新内容
        // A missing is_force defaults to 0, which means an optional update.
        mIs_force = intent.getIntExtra("is_force", 0);
    }

    private void initView() {
        mTvVersionName = (TextView) findViewById(R.id.tv_version_name);
        mTvUpdate = (TextView) findViewById(R.id.tv_update);

        TextView tv_desc = (TextView) findViewById(R.id.tv_desc);
        tv_desc.setText(desc);

        mTvUpdate.setOnClickListener(this);

        ImageView ivUpdateClose = (ImageView) findViewById(R.id.iv_update_close);
        TextView tvCancelUpdate = (TextView) findViewById(R.id.tv_cancel_update);
        //1-强制更新 0-不是强制更新
        if (mIs_force == 1) {
            ivUpdateClose.setVisibility(View.GONE);
            tvCancelUpdate.setVisibility(View.GONE);
        } else {
            ivUpdateClose.setVisibility(View.VISIBLE);
            tvCancelUpdate.setVisibility(View.VISIBLE);
        }
        tvCancelUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ivUpdateClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setValue() {
        mTvVersionName.setText(String.format("v%s", version_name));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Completion broadcasts go to queryDownloadStatus, which only acts on the row for
        // lastDownloadId.
        registerReceiver(downLoadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_update) {
            requestPermissions();

        }
    }

    /**
     * Fires on any change under the downloads URI and re-reads the status. It is created with a
     * null handler, which is why queryDownloadStatus posts its view changes through runOnUiThread.
     */
    private class DownloadChangeObserver extends ContentObserver {


        DownloadChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            queryDownloadStatus();
        }
    }

    class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            queryDownloadStatus();
        }
    }

    /**
     * 请求存储和电话状态权限
     */
    private void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // RxPermissions emits true only when every requested permission is granted. The button
            // is disabled before the download starts, so a second tap cannot enqueue another one.
            new RxPermissions(this)
                    .request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean granted) {
                            if (granted) {
                                mTvUpdate.setEnabled(false);
                                callDirectly();
                            } else {
                                // If permission is refused, the user is offered a shortcut to this
                                // app's settings page.
                                showTipsDialog();
                            }
                        }
                    });
        } else {
            // Below Marshmallow these permissions are granted at install time, so the download
            // starts at once.
            callDirectly();
            mTvUpdate.setEnabled(false);
        }
    }

    /**
     * 用户拒绝权限时提示
     */
    private void showTipsDialog() {
        // Cancel only closes the dialog. OK opens this app's details page in system settings
        // through a package: URI.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("提示信息")
                .setMessage("当前应用缺少必要权限，该功能暂时无法使用。如若需要，请单击【确定】按钮前往设置中心进行权限授权。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                }).show();
    }


    /**
     * 查询下载状态，下载完成后安装apk
     */
    private void queryDownloadStatus() {

        try {
            DownloadManager.Query query = new DownloadManager.Query();
            // Filters on the stored id. Before any enqueue the id is 0 and downloadManager is
            // null, so an early completion broadcast ends in the caught exception below.
            query.setFilterById(lastDownloadId);
            Cursor c = downloadManager.query(query); // 根据下载的ID，查找下载的信息

            if (c != null && c.moveToFirst()) {
                int downloadStatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                int totalSizeColumn = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int downloadedSizeColumn = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

                int totalSize = c.getInt(totalSizeColumn);
                // Casting to float before dividing avoids integer division. For example, 2,500,000
                // of 10,000,000 bytes gives 0.25 × 100 = 25.0, which is logged as "25.00".
                float percent = (float) c.getInt(downloadedSizeColumn) / totalSize * 100;
                if (percent > 0) {
                    DecimalFormat decimalformat = new DecimalFormat("0.00");
                    Log.d("percent", decimalformat.format(percent));
                }
                // The paused and pending states need no action.
                switch (downloadStatus) {
                    case DownloadManager.STATUS_PAUSED:
                        break;
                    case DownloadManager.STATUS_PENDING:
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        try {
                            // View updates go through runOnUiThread because the observer callback
                            // may arrive off the main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mTvUpdate.setText("下载中...");
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The receiver and the observer can both report success for
                                    // the same download. Once finish has run, later calls skip the
                                    // install.
                                    if (isFinishing()) {
                                        return;
                                    }
                                    // This path matches the destination set in callDirectly: the
                                    // public "/download/" folder plus apk_name.
                                    install(Environment.getExternalStorageDirectory().getPath() + "/download/" + apk_name, getApplicationContext());
                                    finish();
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case DownloadManager.STATUS_FAILED:
                        // A failed download is removed from DownloadManager, and the update button
                        // stays disabled.
                        downloadManager.remove(lastDownloadId);

                        break;
                }

            }
            if (c != null) {
                c.close();

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    private void callDirectly() {

        try {
            // The service is fetched here, so downloadManager stays null until the first download
            // is started.
            downloadManager = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apk_url));
            request.setDestinationInExternalPublicDir("/download/", apk_name);
            // The notification stays after completion, and the file is listed in the system
            // Downloads UI.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setVisibleInDownloadsUi(true);
            lastDownloadId = downloadManager.enqueue(request);
            // The observer is registered only after enqueue succeeds, which is why onDestroy
            // unregisters it only when it is non-null.
            downloadChangeObserver = new DownloadChangeObserver(null);
            getContentResolver().registerContentObserver(CONTENT_URI, true, downloadChangeObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters the receiver that onResume registered.
        unregisterReceiver(downLoadReceiver);
        if (downloadChangeObserver != null) {
            getContentResolver().unregisterContentObserver(downloadChangeObserver);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key returns false without reaching super.onKeyDown; all other keys keep the
        // default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Starts the package installer for the file at savePath. Returns false without starting
     * anything when the file is missing, and true once the intent has been sent.
     */
    public static boolean install(String savePath, Context context) {

        File file = new File(savePath);

        if (!file.exists()) {
            return false;
        }

        Intent install = new Intent();
        install.setAction(Intent.ACTION_VIEW);
        install.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK is required because the caller passes the application context, which is not an
        // Activity.
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the installer read the content URI that FileProvider produces.
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri fileUri = FileProvider.getUriForFile(context, "com.syvania.yygh.fileprovider", file);
            install.setDataAndType(fileUri, "application/vnd.android.package-archive");
        } else {
            install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        context.startActivity(install);
        return true;
    }
}
