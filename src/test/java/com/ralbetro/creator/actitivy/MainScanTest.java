package com.ralbetro.creator.actitivy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.ralbetro.creator.MediaSupport;
import com.ralbetro.creator.R;
import com.ralbetro.creator.TestSupport;
import com.ralbetro.creator.tool.AppUtils;
import com.ralbetro.creator.tool.CustomCaptureActivity;
import com.ralbetro.creator.tool.Function;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import unnamed.JsBridge;

/** Scanning and QR decoding from the main screen's tab pages (JsBridge "Func", MainActivity). */
@RunWith(RobolectricTestRunner.class)
public class MainScanTest {
    private MainActivity main;
    private JsBridge func;

    private void openMain() throws Exception {
        TestSupport.startBackend();
        Context app = RuntimeEnvironment.getApplication();
        // The asset's "data" field is stored as InfoList in the store named by application_name,
        // before MainActivity is built.
        String tabs = new JSONObject(Function.readAssetText(app, "InfoList")).getString("data");
        AppUtils.putMmkvValue(app, app.getString(R.string.application_name), "InfoList", tabs);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<WebView> pages = new ArrayList<>();
        // webViews appends, so the list is cleared on each poll; the wait ends when the first
        // shown WebView has a JsBridge registered as "Func".
        TestSupport.idleUntil(() -> {
            pages.clear();
            MediaSupport.webViews(main.getWindow().getDecorView(), pages);
            return !pages.isEmpty() && shadowOf(pages.get(0)).getJavascriptInterface("Func") instanceof JsBridge;
        });
        func = (JsBridge) shadowOf(pages.get(0)).getJavascriptInterface("Func");
    }

    private CustomCaptureActivity scanner() {
        func.ScanQRCode();
        return Robolectric.buildActivity(CustomCaptureActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    private void answer(CustomCaptureActivity scanner) {
        ShadowActivity shadow = shadowOf(scanner);
        // Passes the scanner's result code and intent under IntentIntegrator's request code.
        main.onActivityResult(com.google.zxing.integration.android.IntentIntegrator.REQUEST_CODE, shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void typedCodeReachesTheAppTorchSwitchesAndBackToasts() throws Exception {
        openMain();
        // Camera permission is granted before the scanner starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CustomCaptureActivity scanner = scanner();
        // Each torch tap swaps the button image: the first shows it open, the second switches it
        // back.
        scanner.flashButton.performClick();
        assertEquals(R.drawable.qrcode_flash_open, shadowOf(scanner.flashButton.getDrawable()).getCreatedFromResId());
        scanner.flashButton.performClick();
        assertEquals(R.drawable.qrcode_falsh, shadowOf(scanner.flashButton.getDrawable()).getCreatedFromResId());
        scanner.manualInputButton.performClick();
        scanner.inputEditText.setText("typed-123");
        scanner.confirmButton.performClick();
        answer(scanner);
        // The typed code ends up as the ScanContent cookie, read back through the same bridge.
        assertEquals("typed-123", func.getCookieInfo("ScanContent"));

        scanner = scanner();
        // Back cancels: the scanner returns RESULT_CANCELED, and the 取消扫描 toast shows once the
        // looper idles.
        scanner.backButton.performClick();
        answer(scanner);
        MediaSupport.idle();
        assertEquals("取消扫描", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }

    @Test
    public void qrCodeImageIsReadBeforeTheCallReturns() throws Exception {
        openMain();
        // The data URL is decoded and its text returned by the call itself, with no result
        // arriving later.
        assertEquals("tab-qr", func.QRCodeBase64(MediaSupport.qrBase64("tab-qr")));
    }
}
