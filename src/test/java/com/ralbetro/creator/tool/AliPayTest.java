/*
 * Opens a settings page, calls the page's Alipay bridge with order info plus success and fail page
 * ids, then waits for the next activity and returns it. The PayTask test result decides which id
 * that activity carries. tearDown clears the result so that one test's answer cannot leak into
 * another.
 */
package com.ralbetro.creator.tool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.ralbetro.creator.TestSupport;
import com.ralbetro.creator.web.PublicWeb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.WebJsBridge;

/** A page's Func.Alipay: the pay answer decides which page opens next. */
@RunWith(RobolectricTestRunner.class)
public class AliPayTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Without this reset, the "9000" set by the paid case would stay in force for later tests.
        PayTask.setTestResult(null);
    }

    private Intent pay() throws Exception {
        TestSupport.startBackend();
        Intent intent = new Intent(app, PublicWeb.class).putExtra("Url", "user-setting").putExtra("Jump", 0);
        PublicWeb page = Robolectric.buildActivity(PublicWeb.class, intent).setup().get();
        // Drains activities started during page setup, so the next one read is the one Alipay
        // starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        WebJsBridge func = (WebJsBridge) shadowOf(page.currentWebView).getJavascriptInterface("Func");
        func.Alipay("{\"OrderInfo\":\"app_id=1&biz_content={}\",\"SuccessUrl\":\"paid\",\"FailUrl\":\"unpaid\"}");
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda hand the found intent back out, since it cannot
        // assign a local variable.
        TestSupport.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(PublicWeb.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void unpaidOrderOpensTheFailUrlPage() throws Exception {
        // With no test result set, the answer is not a success, so the FailUrl page id is opened.
        assertEquals("unpaid", pay().getStringExtra("Url"));
    }

    @Test
    public void paidOrderOpensTheSuccessUrlPage() throws Exception {
        // "9000" makes the answer a success, so SuccessUrl is opened instead.
        PayTask.setTestResult("9000");
        assertEquals("paid", pay().getStringExtra("Url"));
    }
}
