/*
 * Shows a tab's web page in a fresh WebView with JavaScript and DOM storage turned on, and exposes
 * a JsBridge to the page as Func.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * 底部 Tab 的网页：在 WebView 里打开 http 地址，页面可调用 "Func"
 */
public class WebPageFragment extends Fragment {
    /**
     * Must be set before the view is created, because onCreateView loads it.
     */
    public String url;

    public static WebPageFragment newInstance() {
        return new WebPageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new JsBridge(requireContext(), requireActivity(), webView, this), "Func");
        webView.loadUrl(url);
        return webView;
    }
}
