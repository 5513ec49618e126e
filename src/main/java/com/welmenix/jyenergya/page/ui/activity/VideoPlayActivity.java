/*
 * Plays a local video file. Builder packs the title, the file's absolute path and the requested
 * orientation into intent extras. initView applies the orientation and readies the VideoView with
 * controls and an error handler, and initData checks the file and starts playback once it is
 * prepared. onPause pauses a running video, and onDestroy stops playback to release the player; a
 * playback error or a missing file shows a toast and closes the screen.
 */
package com.welmenix.jyenergya.page.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.MediaController;
import android.widget.VideoView;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.hjq.toast.Toaster;

import java.io.File;

/**
 * Plays one local video file with the system player controls, titled by the title bar. Opened
 * through {@link Builder}.
 */
public class VideoPlayActivity extends AppActivity {

    private static final String INTENT_KEY_IN_TITLE = "title";
    private static final String INTENT_KEY_IN_SOURCE = "source";
    private static final String INTENT_KEY_IN_ORIENTATION = "orientation";

    VideoView videoView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_play;
    }

    @Override
    protected void initView() {
        int orientation = getIntent().getIntExtra(INTENT_KEY_IN_ORIENTATION,
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // UNSPECIFIED is also the default when the extra is absent, so only an explicit
        // orientation from the Builder overrides the system's choice.
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(orientation);
        }
        videoView = findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        // Returning true marks the error as handled, so the VideoView shows no error dialog of its
        // own; the toast and finish take its place.
        videoView.setOnErrorListener((mp, what, extra) -> {
            Toaster.show(R.string.video_play_error);
            finish();
            return true;
        });
    }

    @Override
    protected void initData() {
        String title = getIntent().getStringExtra(INTENT_KEY_IN_TITLE);
        setTitle(TextUtils.isEmpty(title) ? "" : title);
        String source = getIntent().getStringExtra(INTENT_KEY_IN_SOURCE);
        // A null source (Builder given no file) or a path that no longer exists ends the screen
        // before the VideoView is handed any URI.
        if (TextUtils.isEmpty(source) || !new File(source).exists()) {
            Toaster.show(R.string.video_play_error);
            finish();
            return;
        }
        videoView.setVideoURI(Uri.fromFile(new File(source)));
        // Playback starts only after preparing finishes, because the VideoView loads the URI
        // asynchronously.
        videoView.setOnPreparedListener(mp -> videoView.start());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        if (videoView != null) {
            // stopPlayback releases the media player before the activity is torn down.
            videoView.stopPlayback();
        }
        super.onDestroy();
    }

    /**
     * Collects what to play and how, then opens the player.
     */
    public static final class Builder {
        private String videoTitle;
        private File videoSource;
        private int activityOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        public Builder setVideoTitle(String title) {
            this.videoTitle = title;
            return this;
        }

        public Builder setVideoSource(File file) {
            this.videoSource = file;
            return this;
        }

        /**
         * One of the ActivityInfo.SCREEN_ORIENTATION_* values.
         */
        public Builder setActivityOrientation(int orientation) {
            this.activityOrientation = orientation;
            return this;
        }

        public void start(Context context) {
            Intent intent = new Intent(context, VideoPlayActivity.class);
            intent.putExtra(INTENT_KEY_IN_TITLE, videoTitle);
            // A null file passes a null path, which initData treats like a missing file.
            intent.putExtra(INTENT_KEY_IN_SOURCE, videoSource == null ? null : videoSource.getAbsolutePath());
            intent.putExtra(INTENT_KEY_IN_ORIENTATION, activityOrientation);
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
