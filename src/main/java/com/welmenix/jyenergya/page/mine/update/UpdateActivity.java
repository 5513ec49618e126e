/*
 * Shows the installed and latest app versions and downloads and installs the update APK. initView
 * reads the installed version from the package manager, and it reads the target name, release
 * notes and URL from DataCenter.updateBean. Clicking the update button first requests storage and
 * media permissions. Once all are granted, the click either installs an already downloaded file or
 * starts a download. downloadApk writes the APK to the app's external Downloads folder, mirrors
 * progress on the CircleProgress and in a notification, and opens the installer when the download
 * finishes. mDownloadComplete is the state shared between the click handler and the download
 * listener, and it decides which path a later click takes.
 */
package com.welmenix.jyenergya.page.mine.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.MyApplication;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.http.model.RequestHandler;
import com.welmenix.jyenergya.http.model.RequestServer;
import com.welmenix.jyenergya.permissions.PermissionInterceptor;
import com.welmenix.jyenergya.util.ClickUtil;
import com.welmenix.jyenergya.widget.CircleProgress;
import com.hjq.http.EasyConfig;
import com.hjq.http.EasyHttp;
import com.hjq.http.listener.OnDownloadListener;
import com.hjq.http.model.HttpMethod;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.util.List;

import okhttp3.OkHttpClient;

public class UpdateActivity extends AppActivity {

  private String futureName;
  private String versionName;
  private int versionCode;
  private CircleProgress mCircleProgress;

  TextView tvFuture;
  TextView tvCurrent;
  TextView tvContent;
  Button updateBtn;
  private String content;
  private String url;
  private boolean mDownloading;
  private boolean mDownloadComplete;
  private String mFileMd5;
  private File mApkFile;

  @Override
  protected int getLayoutId() {
    return R.layout.activity_update;
  }

  @Override
  protected void initView() {

    try {
      // The version is looked up by a fixed package name. If it is not found, the error is only
      // logged, versionName stays null and versionCode stays 0.
      versionName = this.getPackageManager()
          .getPackageInfo("com.welmenix.jyenergya", 0).versionName;
      versionCode = this.getPackageManager()
          .getPackageInfo("com.welmenix.jyenergya", 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {

      Log.e("", e.getMessage());
    }
    // DataCenter.updateBean must already be filled before this screen opens. Its Name labels the
    // target version and also names the downloaded file.
    futureName = DataCenter.updateBean.Name;

    tvFuture = findViewById(R.id.textView19);

    tvCurrent = findViewById(R.id.textView13);
    tvContent = findViewById(R.id.textView21);
    updateBtn = findViewById(R.id.updateBtn);
    setOnClickListener(R.id.updateBtn);
    tvFuture.setText("最新版本：" + futureName);
    tvCurrent.setText(
        "当前版本：" + versionName);
    tvContent.setText(DataCenter.updateBean.Content);
    mCircleProgress = findViewById(R.id.circle_progress);
    mCircleProgress.reset();
  }

  @Override
  protected void initData() {
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    ClickUtil.disableView(v, 1000L);
    XXPermissions.with(this)
        .permission("android.permission.WRITE_EXTERNAL_STORAGE")
        .permission("android.permission.READ_MEDIA_IMAGES")
        .permission("android.permission.READ_MEDIA_VIDEO")
        .interceptor(new PermissionInterceptor())
        .request(new OnPermissionCallback() {
          @Override
          public void onGranted(@NonNull List<String> permissions, boolean allGranted) {
            // If any requested permission is denied, the click does nothing further.
            if (!allGranted) {
              return;
            }
            // After a finished download, later clicks reinstall the same mApkFile instead of
            // downloading it again.
            if (mDownloadComplete) {
              installApk();
            } else {
              downloadApk();
            }
          }
        });
  }
  private void downloadApk() {
    NotificationManager notificationManager =
        getSystemService(NotificationManager.class);
    // One id is used in every download callback. Each progress update therefore replaces the same
    // notification, and onError can cancel it.
    int notificationId = getContext().getApplicationInfo().uid;
    String channelId = "";
    // Notification channels exist only from Android O. This one is low importance with no lights,
    // vibration or sound, so frequent progress updates stay silent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel =
          new NotificationChannel(getString(R.string.update_notification_channel_id),
              getString(R.string.update_notification_channel_name),
              NotificationManager.IMPORTANCE_LOW);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationChannel.setVibrationPattern(new long[] { 0 });
      notificationChannel.setSound(null, null);
      notificationManager.createNotificationChannel(notificationChannel);
      channelId = notificationChannel.getId();
    }

    NotificationCompat.Builder notificationBuilder =
        new NotificationCompat.Builder(getContext(), channelId)
            .setWhen(System.currentTimeMillis())
            .setContentTitle(getString(R.string.app_name))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(
                getResources(),
                R.mipmap.ic_launcher
            ))
            .setDefaults(Notification.FLAG_ONLY_ALERT_ONCE)
            .setVibrate(new long[]{0L})
            .setSound(null)
            .setPriority(Notification.PRIORITY_DEFAULT);
    MyApplication myApplication = MyApplication.getMyInstance();
    OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
    // into() installs this configuration for every later EasyHttp request, not only this download.
    // The interceptor adds the current bearer token to each request, and one retry is allowed.
    EasyConfig.with(okHttpClient)
        .setLogEnabled(true)
        .setServer(new RequestServer())
        .setHandler(new RequestHandler(myApplication))
        .setRetryCount(1)
        .setInterceptor((api, params, headers) -> {
          headers.put("Authorization", "Bearer " + DataCenter.accessToken);
          headers.put("Content-Type", "application/json; charset=utf-8");
        })
        .into();
    System.out.println(DataCenter.updateBean.Url);
    // The file name comes from the target version name, so a Name of "2.1.0" gives
    // appname_v2.1.0.apk. getInstallIntent later reads this same field.
    mApkFile =
        new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            "appname_v" + futureName + ".apk");
    EasyHttp.download(this)
        .method(HttpMethod.GET)
        .file(mApkFile)
        .url(DataCenter.updateBean.Url)
        .listener(new OnDownloadListener() {
          @Override
          public void onStart(File file) {
            mDownloading = true;
            mDownloadComplete = false;
            updateBtn.setText(R.string.update_status_start);
          }

          @Override
          public void onProgress(File file, int progress) {
            // The button is disabled while bytes arrive, so a second click cannot start a parallel
            // download. It is re-enabled in onComplete or onError.
            updateBtn.setEnabled(false);
            mCircleProgress.setValue(progress);
            // The progress bar maximum is 100, so progress is treated as a percentage. For
            // example, a value of 40 fills 40% of the bar and the text.
            notificationManager.notify(notificationId, notificationBuilder
                .setContentText(String.format(getString(R.string.update_status_running),
                    progress))
                .setProgress(100, progress, false)
                .setAutoCancel(false)
                .setOngoing(true)
                .build());
          }

          @Override
          public void onComplete(File file) {
            // The finished notification can be dismissed by the user, and tapping it launches the
            // same install intent through a PendingIntent.
            notificationManager.notify(notificationId, notificationBuilder
                .setContentText(String.format(
                    getString(R.string.update_status_successful),
                    100))
                .setProgress(100, 100, false)
                .setContentIntent(PendingIntent.getActivity(getContext(), 1,
                    getInstallIntent(), Intent.FLAG_GRANT_READ_URI_PERMISSION | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .setOngoing(false)
                .build());
            updateBtn.setText(R.string.update_status_successful);
            updateBtn.setEnabled(true);
            // This flag is set before installing, so if the installer is dismissed, the next click
            // reinstalls rather than downloads.
            mDownloadComplete = true;
            installApk();
          }

          @Override
          public void onError(File file, Exception e) {
            notificationManager.cancel(notificationId);
            updateBtn.setText(R.string.update_status_failed);
            updateBtn.setEnabled(true);
            // The partial file is removed. Because mDownloadComplete stays false, the next click
            // starts a fresh download.
            file.delete();
          }

          @Override
          public void onEnd(File file) {
            mDownloading = false;
          }
        })
        .start();
  }

  private void installApk() {
    // This depends on mApkFile having been set by downloadApk in the current activity instance.
    getContext().startActivity(getInstallIntent());
  }

  @NonNull
  private Intent getInstallIntent() {
    // FileProvider.getUriForFile needs an authority that matches a declared provider whose paths
    // cover the file, otherwise it throws IllegalArgumentException.
    String authority = "com.welmenix.jyenergya.provider";
    Intent installIntent = new Intent();
    installIntent.setAction(Intent.ACTION_VIEW);
    Uri data = FileProvider.getUriForFile(getContext(), authority, mApkFile);
    // The APK is passed as a content URI, and the read grant lets the package installer open it.
    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    installIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    installIntent.setDataAndType(data, "application/vnd.android.package-archive");
    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return installIntent;
  }
}
