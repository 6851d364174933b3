/*
 * Reads the event from the intent extras and either plays a file already on disk or downloads it
 * first. For the download path it checks the device index and drive name, gets a JswDriveManager,
 * builds the local target path with the device's getCloudFilePath, creates its folder and
 * registers itself as the listener. The download callbacks then call play or showFailure, and the
 * progress callback moves the loading bar. driveManager is set back to null once a download ends,
 * so onDestroy stops only a download that is still running.
 */
package com.velvalia.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorsatec.sdk.cloud.drive.JswDriveFileEnum;
import com.lorsatec.sdk.cloud.drive.JswDriveFileInfo;
import com.lorsatec.sdk.cloud.drive.JswDriveFolderInfo;
import com.lorsatec.sdk.cloud.drive.JswDriveManager;
import com.lorsatec.sdk.cloud.drive.OnJswDriveListener;
import com.lorsatec.sdk.general.DateFormat;
import com.luda.farmcam.R;

import java.io.File;
import java.util.List;

/**
 * Shows one cloud event: type 3 opens the cached copy at "filePath"; type 2 first downloads "url"
 * through the camera's drive ("bindingDrive") into the camera's cloud folder, which caches it for
 * the event list too. eventType 1 is a photo, any other a video.
 */
public class ActivityScPlayBack extends Activity implements OnJswDriveListener {
    private VideoView videoView;
    private ImageView photoView;
    private ProgressBar loadingBar;
    private TextView statusText;
    private JswDriveManager driveManager = null;
    private int eventType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_sc_playback);
        videoView = (VideoView) findViewById(R.id.scPlaybackVideo);
        photoView = (ImageView) findViewById(R.id.scPlaybackPhoto);
        loadingBar = (ProgressBar) findViewById(R.id.scPlaybackLoading);
        statusText = (TextView) findViewById(R.id.scPlaybackStatus);
        findViewById(R.id.scPlaybackBack).setOnClickListener(v -> finish());

        Intent intent = getIntent();
        // A missing "eventType" gives 0, which counts as a video because only 1 means a photo.
        eventType = intent.getIntExtra("eventType", 0);
        long time = intent.getLongExtra("time", 0);
        ((TextView) findViewById(R.id.scPlaybackTitle)).setText(DateFormat.getLocalTime(time));

        // Without a "type" extra the default 2 takes the download path.
        if (intent.getIntExtra("type", 2) == 3) {
            play(intent.getStringExtra("filePath"));
            return;
        }
        int index = intent.getIntExtra("index", -1);
        String bindingDrive = intent.getStringExtra("bindingDrive");
        // A bad index or a missing drive name ends at the failure text before any download starts.
        if (index < 0 || index >= ActivityMain.deviceList.size() || bindingDrive == null) {
            showFailure();
            return;
        }
        // A null manager for the named drive is shown as a failure.
        driveManager = JswDriveManager.getInstatnce(this, bindingDrive);
        if (driveManager == null) {
            showFailure();
            return;
        }
        String path = ActivityMain.deviceList.get(index).getCloudFilePath(time, eventType,
                intent.getIntExtra("photoNumber", 0));
        // The folder is created first so the download has somewhere to write; getParentFile is
        // null for a bare file name.
        File folder = new File(path).getParentFile();
        if (folder != null) {
            folder.mkdirs();
        }
        driveManager.setListener(this);
        // The file info carries the local file's name and the event's "url", marked IMAGE for
        // eventType 1 and VIDEO otherwise.
        driveManager.startDownloadFile(path, new JswDriveFileInfo(new File(path).getName(), "",
                intent.getStringExtra("url"), "", eventType == 1 ? JswDriveFileEnum.IMAGE : JswDriveFileEnum.VIDEO));
    }

    @Override
    protected void onDestroy() {
        // Only a download that has not finished or failed is stopped.
        if (driveManager != null) {
            driveManager.stopDownloadFile();
        }
        videoView.stopPlayback();
        super.onDestroy();
    }

    private void play(String path) {
        loadingBar.setVisibility(View.GONE);
        // A null path, or a file that is not on disk, shows the failure text instead of an empty
        // view.
        if (path == null || !new File(path).exists()) {
            showFailure();
            return;
        }
        if (eventType == 1) {
            photoView.setVisibility(View.VISIBLE);
            photoView.setImageBitmap(BitmapFactory.decodeFile(path));
        } else {
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoPath(path);
            videoView.start();
        }
    }

    private void showFailure() {
        loadingBar.setVisibility(View.GONE);
        statusText.setText(R.string.playback_void_file);
    }

    @Override
    public void OnDownloadFinish(String downloadFilePath) {
        // Clearing the manager here means onDestroy will not stop a download that has already
        // finished.
        driveManager = null;
        play(downloadFilePath);
    }

    @Override
    public void OnDownloadFail(int failReason) {
        driveManager = null;
        showFailure();
    }

    @Override
    public void OnDownloadProgress(int progress) {
        // The download's progress value is passed straight to the bar.
        loadingBar.setProgress(progress);
    }

    @Override
    public void OnInitSuccess() {
    }

    @Override
    public void OnInitFail(int errorCode) {
    }

    @Override
    public void OnGetFolderSuccess(JswDriveFolderInfo folderInfo) {
    }

    @Override
    public void OnGetFolderFail(int errorCode) {
    }

    @Override
    public void OnGetFileSuccess(List<JswDriveFileInfo> fileInfoList) {
    }

    @Override
    public void OnGetFileFail(int errorCode) {
    }
}
