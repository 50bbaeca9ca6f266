/*
 * Base activity for screens that host a video player view, which a subclass assigns to videoView.
 * The lifecycle callbacks forward back press, resume, pause and release to that view. onCreate
 * sets the content from a layout id or a view before calling initViews.
 */
package com.ralbetro.creator.actitivy;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import xyz.doikki.videoplayer.player.BaseVideoView;

/**
 * 视频播放界面基类
 */
public class VideoBaseActivity<T extends BaseVideoView> extends ParentActivity {

    public BaseVideoView videoView;

    @Override
    public void onBackPressed() {
        // The activity's own back handling runs only when there is no player or the player does
        // not consume the press.
        if (videoView == null || !videoView.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-zero layout id takes precedence over getContentView; if both are unset, no content
        // is set but initViews still runs.
        if (getLayoutId() != 0) {
            setContentView(getLayoutId());
        } else if (getContentView() != null) {
            setContentView(getContentView());
        }
        initViews();
    }

    public void initViews() {
    }

    public int getLayoutId() {
        return 0;
    }

    public View getContentView() {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
