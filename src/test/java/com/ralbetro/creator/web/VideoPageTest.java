/*
 * Robolectric tests of PublicVideoWeb, which plays a video under a page with a title bar.
 * openVideoFromPage starts from a home PublicWeb page and takes the intent that its Func.GoToVideo
 * starts. It then gives the shadow media player a length for that URL and builds the video
 * activity. Each test then checks either the player state across lifecycle calls or a title bar
 * button.
 */
package com.ralbetro.creator.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ralbetro.creator.R;
import com.ralbetro.creator.tool.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import unnamed.WebJsBridge;
import xyz.doikki.videoplayer.player.VideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A page's Func.GoToVideo opens the video page as the app sends it; the media player knows its URL. */
    private ActivityController<PublicVideoWeb> openVideoFromPage() {
        Intent page = new Intent(app, PublicWeb.class).putExtra("Url", "home").putExtra("Jump", 1);
        PublicWeb web = Robolectric.buildActivity(PublicWeb.class, page).setup().get();
        ((WebJsBridge) shadowOf(web.currentWebView).getJavascriptInterface("Func")).GoToVideo("http://127.0.0.1:18080/v.mp4");
        Intent video = shadowOf(app).getNextStartedActivity();
        // The video URL travels under the extra key VdieoUrl, spelled as shown.
        assertEquals("http://127.0.0.1:18080/v.mp4", video.getStringExtra("VdieoUrl"));
        // ShadowMediaPlayer must know the data source before the player can prepare it; this
        // MediaInfo gives a length of 60000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getStringExtra("VdieoUrl")),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<PublicVideoWeb> controller = Robolectric.buildActivity(PublicVideoWeb.class, video).setup();
        // Idling lets the player reach its playing state before a test gets the controller.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void playsTheVideoUnderThePageAndFollowsTheActivity() {
        ActivityController<PublicVideoWeb> controller = openVideoFromPage();
        PublicVideoWeb activity = controller.get();
        VideoView player = (VideoView) activity.videoView;
        assertEquals(VideoView.STATE_PLAYING, player.getCurrentPlayState());
        // The page under the video holds the stored user-setting template, and its title also
        // shows in the title bar's second child.
        assertTrue(shadowOf(activity.webView).getLastLoadDataWithBaseURL().data.contains("<h1>设置</h1>"));
        assertEquals("设置", ((android.widget.TextView) activity.titleBar.getChildAt(1)).getText().toString());

        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        // After pause and stop, idling must not restart playback.
        assertEquals("stays paused in the background", VideoView.STATE_PAUSED, player.getCurrentPlayState());
        controller.restart().resume();
        // Restart and resume start playback again.
        assertEquals(VideoView.STATE_PLAYING, player.getCurrentPlayState());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the activity returns the player to its idle state.
        assertEquals(VideoView.STATE_IDLE, player.getCurrentPlayState());
    }

    @Test
    public void leftIconOfAPageWithAStaticIconLeaves() {
        // Seeds a config whose LeftBtn1 is an image path before the video page opens.
        AppUtils.putMmkvValue(app, app.getString(R.string.application_name), "pageuser1setting",
                "{\"ShowTitle\":1,\"BgColor\":\"#ffffff\",\"TextColor\":\"#333333\",\"StatusBarStyle\":\"0\",\"Title\":\"设置\","
                        + "\"LeftBtn1\":\"static/img/back.png\",\"LeftBtn2\":\"\",\"RightBtn1\":\"\",\"RightBtn2\":\"\"}");
        PublicVideoWeb activity = openVideoFromPage().get();
        // The first title bar child is the left button, and clicking it finishes the activity.
        activity.titleBar.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
    }
}
