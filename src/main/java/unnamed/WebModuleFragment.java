/*
 * Hosts one server-configured web page in a WebView with a custom title bar. onCreateView reads
 * the "Url" argument, and on first creation initViews binds the views, sets up the WebView and
 * gets the page config, from PageStatsReporter's cache or by fetching it, into loadPage. loadPage
 * runs parseConfig, which fills the title-bar fields, draws the bar and calls checkModuleUpdate,
 * and then loads the stored or asset HTML. Each finished page load starts onPageLoaded, which asks
 * ModuleUpdateChecker for a newer module, stores it, and shows it at once when the update is
 * mandatory. Module files are downloaded with OkHttp to a temporary file and then renamed, and
 * their versions are kept per DataId in the AppUtils key-value store.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.ralbetro.creator.R;
import com.ralbetro.creator.main.MainApplication;
import com.ralbetro.creator.tool.AppUtils;
import com.ralbetro.creator.tool.Function;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment responsible for downloading remote web-modules,
 * applying page configuration received from the server,
 * and updating its custom title-bar.
 */
public class WebModuleFragment extends Fragment {

    /**
     * Bound in initViews and used by every click handler, page load and script call; destroyed in
     * onDestroy when it was ever bound.
     */
    public WebView webView;
    /**
     * Created in initViews. The reload path in onCreateView relies on it already existing, which
     * holds because rootView is non-null only after initViews has run.
     */
    public PageStatsReporter webConfig = null;
    /**
     * Kept across view recreations, so inflation and initViews happen once and later onCreateView
     * calls return the same view.
     */
    public View rootView;

    public RelativeLayout topLayout;
    public ImageView leftIcon1, leftIcon2, rightIcon1, rightIcon2;
    public TextView leftText1, leftText2, rightText1, rightText2, titleView;

    public RelativeLayout refreshLayout;
    public Button refreshButton;

    // Page URL and fields populated from server configuration
    public String pageUrl;
    /**
     * The value 1 shows the title bar and any other value hides it; see applyTitleBar.
     */
    public int showTitle;
    public String bgColor;
    public String textColor;
    public String title;
    public String savedTitle;
    /**
     * JavaScript snippets that are evaluated in the WebView when the matching icon or label is
     * clicked.
     */
    public String leftAction1, leftAction2, rightAction1, rightAction2;
    /**
     * Each value is either plain label text or a path starting with "static/" that names an image
     * under the external Web folder.
     */
    public String leftBtn1Text, leftBtn2Text;
    public String rightBtn1Text, rightBtn2Text;
    public int titleBarMode;
    /**
     * Set true only when checkModuleUpdate runs without an activity. The next onCreateView then
     * reloads the whole config instead of just redrawing the title bar.
     */
    public boolean needsReload;
    public int pageIndex;

    // ----------------------------------------------------------------------

    public static WebModuleFragment newInstance() {
        return new WebModuleFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Extract URL argument
        Bundle args = getArguments();
        // This runs on every onCreateView call, so add is called again each time the view is
        // recreated with arguments.
        if (args != null) {
            pageUrl = args.getString("Url");
            MainApplication.AppState.modulePageUrls.add(pageUrl);
        }

        // The first creation inflates the view and runs initViews, which also loads the page. On
        // later creations the WebView keeps its page, and only the config or the title bar is
        // refreshed.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_web, container, false);
            initViews();
        } else {
            if (needsReload) {
                // An empty string from getPage means nothing is cached, so the config is fetched
                // with loadPage as the callback. initViews makes the same choice.
                String cached = webConfig.getPage(pageUrl);
                if (!"".equals(cached)) {
                    loadPage(cached);
                } else {
                    webConfig.fetchPage(
                            pageUrl,
                            getString(R.string.app_kind),
                            WebModuleFragment.this::loadPage
                    );
                }
            } else {
                // Redraws the bar from the fields stored by the last parseConfig.
                applyTitleBar(
                        showTitle, bgColor, textColor, title,
                        leftBtn1Text, leftBtn2Text, rightBtn1Text, rightBtn2Text
                );
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Calls a page-defined global OnStart function each time the fragment starts. webView must
        // already be bound, which the fragment lifecycle ensures by running onCreateView before
        // onStart.
        webView.evaluateJavascript("OnStart()", null);
    }

    // ----------------------------------------------------------------------

    /**
     * Applies or hides the customizable title-bar depending on showTitle flag.
     */
    public final void applyTitleBar(
            int showTitleFlag,
            String background,
            String foreground,
            String titleText,
            String btnLeft1Text,
            String btnLeft2Text,
            String btnRight1Text,
            String btnRight2Text) {

        Context context = getActivity();
        if (context == null) FallbackHandler.finishAllWithWarning();

        // For example, a flag of 1 with background "#FFFFFF" paints the bar white;
        // Color.parseColor throws IllegalArgumentException for strings it cannot read. Any other
        // flag only hides topLayout and leaves earlier listeners attached.
        if (showTitleFlag == 1) {
            // TopLayout is visible
            topLayout.setVisibility(View.VISIBLE);
            topLayout.setBackgroundColor(Color.parseColor(background));

            // Set text colors
            titleView.setTextColor(Color.parseColor(foreground));
            titleView.setText(titleText);

            leftText1.setTextColor(Color.parseColor(foreground));
            leftText2.setTextColor(Color.parseColor(foreground));
            rightText1.setTextColor(Color.parseColor(foreground));
            rightText2.setTextColor(Color.parseColor(foreground));

            // Configure Left Button 1
            if (!TextUtils.isEmpty(btnLeft1Text)) {
                // Glide.with rejects a destroyed activity, so in that case even a "static/" path
                // takes the text branch and is shown as a label.
                if (btnLeft1Text.startsWith("static/") && !getActivity().isDestroyed()) {
                    Glide.with(this)
                            .load("file://" + context.getExternalFilesDir(null).getPath() + "/Web/" + btnLeft1Text)
                            .into(leftIcon1);
                    leftText1.setVisibility(View.GONE);
                } else {
                    leftText1.setText(btnLeft1Text);
                    leftIcon1.setVisibility(View.GONE);
                }
            } else {
                leftIcon1.setVisibility(View.GONE);
                leftText1.setVisibility(View.GONE);
            }

            // Left Button 2
            if (!TextUtils.isEmpty(btnLeft2Text)) {
                if (btnLeft2Text.startsWith("static/") && !getActivity().isDestroyed()) {
                    Glide.with(this)
                            .load("file://" + context.getExternalFilesDir(null).getPath() + "/Web/" + btnLeft2Text)
                            .into(leftIcon2);
                    leftText2.setVisibility(View.GONE);
                } else {
                    leftText2.setText(btnLeft2Text);
                    leftIcon2.setVisibility(View.GONE);
                }
            } else {
                leftIcon2.setVisibility(View.GONE);
                leftText2.setVisibility(View.GONE);
            }

            // Right Button 1
            if (!TextUtils.isEmpty(btnRight1Text)) {
                if (btnRight1Text.startsWith("static/") && !getActivity().isDestroyed()) {
                    Glide.with(this)
                            .load("file://" + context.getExternalFilesDir(null).getPath() + "/Web/" + btnRight1Text)
                            .into(rightIcon1);
                    rightText1.setVisibility(View.GONE);
                } else {
                    rightText1.setText(btnRight1Text);
                    rightIcon1.setVisibility(View.GONE);
                }
            } else {
                rightIcon1.setVisibility(View.GONE);
                rightText1.setVisibility(View.GONE);
            }

            // Right Button 2
            if (!TextUtils.isEmpty(btnRight2Text)) {
                if (btnRight2Text.startsWith("static/") && !getActivity().isDestroyed()) {
                    Glide.with(this)
                            .load("file://" + context.getExternalFilesDir(null).getPath() + "/Web/" + btnRight2Text)
                            .into(rightIcon2);
                    rightText2.setVisibility(View.GONE);
                } else {
                    rightText2.setText(btnRight2Text);
                    rightIcon2.setVisibility(View.GONE);
                }
            } else {
                rightIcon2.setVisibility(View.GONE);
                rightText2.setVisibility(View.GONE);
            }

            // Attach click listeners only when title bar is visible
            leftIcon1.setOnClickListener(v -> webView.evaluateJavascript(leftAction1, null));
            leftIcon2.setOnClickListener(v -> webView.evaluateJavascript(leftAction2, null));
            rightIcon1.setOnClickListener(v -> webView.evaluateJavascript(rightAction1, null));
            rightIcon2.setOnClickListener(v -> webView.evaluateJavascript(rightAction2, null));

            leftText1.setOnClickListener(v -> webView.evaluateJavascript(leftAction1, null));
            leftText2.setOnClickListener(v -> webView.evaluateJavascript(leftAction2, null));
            rightText1.setOnClickListener(v -> webView.evaluateJavascript(rightAction1, null));
            rightText2.setOnClickListener(v -> webView.evaluateJavascript(rightAction2, null));
        } else {
            topLayout.setVisibility(View.GONE);
        }
    }

    // ----------------------------------------------------------------------

    /**
     * Initializes UI elements and WebView configuration.
     */
    public final void initViews() {
        Context context = getActivity();
        if (context == null) FallbackHandler.finishAllWithWarning();

        // UI Binding
        topLayout = rootView.findViewById(R.id.topLayout);

        leftIcon1 = rootView.findViewById(R.id.LeftBtn1);
        leftIcon2 = rootView.findViewById(R.id.LeftBtn2);
        rightIcon1 = rootView.findViewById(R.id.RightBtn1);
        rightIcon2 = rootView.findViewById(R.id.RightBtn2);

        leftText1 = rootView.findViewById(R.id.leftText1);
        leftText2 = rootView.findViewById(R.id.leftText2);
        rightText1 = rootView.findViewById(R.id.rightText1);
        rightText2 = rootView.findViewById(R.id.rightText2);

        titleView = rootView.findViewById(R.id.toptitle);
        webView = rootView.findViewById(R.id.webView);

        // Refresh UI
        refreshLayout = rootView.findViewById(R.id.main_http_refresh);
        refreshButton = rootView.findViewById(R.id.http_refresh);

        // Hides the error overlay with a fade-out and reloads the current page; updateRefreshState
        // is what shows this overlay.
        refreshButton.setOnClickListener(v -> requireActivity().runOnUiThread(() -> {
            refreshLayout.setVisibility(View.GONE);
            Animation fadeOut = AnimationUtils.loadAnimation(requireActivity(), R.anim.anim_fade_out);
            refreshLayout.startAnimation(fadeOut);
            webView.reload();
        }));

        // WebView Settings
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);

        // Supplies cached page configs through getPage and fetches missing ones through fetchPage.
        webConfig = new PageStatsReporter(
                getContext(),
                getResources().getString(R.string.server_url),
                getString(R.string.application_name),
                getString(R.string.app_template)
        );

        WeakReference<Activity> activityRef = new WeakReference<>(getActivity());
        Activity activity = activityRef.get();
        // The bridge is registered only while the fragment is attached to an activity.
        if (activity != null) {
            // Register JS interface
            webView.addJavascriptInterface(
                    new JsBridge(context, activity, webView, this),
                    "Func"
            );
        }

        // WebViewClient for handling events
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Ignores finished loads once the fragment is detached or the activity is
                // finishing, so no update check starts then.
                if (getActivity() == null || getActivity().isFinishing()) return;
                super.onPageFinished(view, url);
                onPageLoaded(context, view);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String url) {
                super.onReceivedError(view, errorCode, description, url);
                // From API 23 the WebResourceRequest overload below handles errors, and its super
                // call can invoke this legacy callback too. Logging only below API 23 keeps each
                // error from being logged twice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;
                AnalyticsTracker.log(description);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
                super.onReceivedHttpError(view, request, error);
                AnalyticsTracker.log("onReceivedHttpError");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                AnalyticsTracker.log(error.toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every navigation inside this WebView rather than passing
                // the URL to another app.
                view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                return false;
            }
        });

        // Track page instances
        MainApplication.AppState.pageMap.put(pageUrl + MainApplication.AppState.counter, webView);

        // Load content
        String cached = webConfig.getPage(pageUrl);
        if (!"".equals(cached)) {
            loadPage(cached);
        } else {
            webConfig.fetchPage(
                    pageUrl,
                    getString(R.string.app_kind),
                    WebModuleFragment.this::loadPage
            );
        }
    }

    // ----------------------------------------------------------------------

    /**
     * Checks if the local module is outdated and triggers download if needed.
     */
    public final void checkModuleUpdate(
            int moduleVersionServer,
            int dataVersionServer,
            String modulePath,
            String moduleFileName,
            String dataContent,
            String dataId,
            String rawJson
    ) {
        // Without an activity the fragment marks itself for a full config reload on its next
        // onCreateView and stops.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            needsReload = true;
            FallbackHandler.finishAllWithWarning();
            return;
        }

        // The local version is kept per DataId under "ModuleVersion" plus DataId, the same key
        // that downloadModule writes after a successful save.
        int localVersion = (int) AppUtils.getMmkvValue(
                activity,
                getString(R.string.application_name),
                "ModuleVersion" + dataId,
                AppUtils.StorageType.Int
        );

        // For example, server 5 against local 4 with a network starts a download, while server 4
        // or no network skips it. The stored version rises only once the file is saved, so a
        // failed download is tried again on a later config load.
        if (moduleVersionServer > localVersion) {
            if (Function.isNetworkAvailable(activity)) {
                downloadModule(modulePath, moduleFileName, dataId, moduleVersionServer);
                needsReload = false;
                return;
            }
        }

        needsReload = false;
    }

    // ----------------------------------------------------------------------

    /**
     * Loads WebView content based on server-provided configuration JSON.
     */
    public final void loadPage(String configJson) {
        Context activity = getActivity();
        if (activity == null) {
            FallbackHandler.finishAllWithWarning();
            return;
        }

        // Extract module filename (currently unused)
        try {
            new JSONObject(configJson).getString("ModuleFileName");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Apply configuration
        parseConfig(configJson);

        // Attempt to load HTML from cache
        String cachedHtml = (String) AppUtils.getMmkvValue(
                activity,
                getString(R.string.app_template),
                "html" + pageUrl.replace("-", "1"),
                AppUtils.StorageType.String
        );

        // HTML stored by onPageLoaded wins. Its key is "html" plus pageUrl with each "-" turned
        // into "1", so "shop-list" reads "htmlshop1list". An empty value falls back to the asset
        // file named by pageUrl.
        if ("".equals(cachedHtml)) {
            cachedHtml = Function.readAssetText(getActivity(), pageUrl);
        }

        String baseDir = activity.getExternalFilesDir(null).getPath() + "/Web/";
        // The base URL points at the external Web folder, so relative references such as
        // "static/..." resolve to downloaded module files.
        webView.loadDataWithBaseURL("file://" + baseDir, cachedHtml, "text/html", "UTF-8", null);
    }

    /**
     * Parses module configuration received from the server.
     */
    public final void parseConfig(String json) {
        // A missing key throws JSONException, which is only printed. Fields set before the failing
        // key keep their new values, and the title bar, update check and scrollbar steps are
        // skipped.
        try {
            JSONObject jsonObject = new JSONObject(json);

            String moduleVersionLabel = jsonObject.getString("ModuleVersion");
            String dataVersionLabel = jsonObject.getString("DataVersion");

            String modulePath = jsonObject.getString("ModulePath");
            String moduleFileName = jsonObject.getString("ModuleFileName");
            String dataContent = jsonObject.getString("DataContent");
            String dataId = jsonObject.getString("DataId");

            // getInt also accepts a numeric string such as "1".
            showTitle = jsonObject.getInt("ShowTitle");
            bgColor = jsonObject.getString("BgColor");
            textColor = jsonObject.getString("TextColor");

            title = jsonObject.getString("Title");
            savedTitle = title;

            leftBtn1Text = jsonObject.getString("LeftBtn1");
            leftBtn2Text = jsonObject.getString("LeftBtn2");
            rightBtn1Text = jsonObject.getString("RightBtn1");
            rightBtn2Text = jsonObject.getString("RightBtn2");

            leftAction1 = jsonObject.getString("LeftAction1");
            leftAction2 = jsonObject.getString("LeftAction2");
            rightAction1 = jsonObject.getString("RightAction1");
            rightAction2 = jsonObject.getString("RightAction2");

            String isScrollBar = jsonObject.getString("IsScrollBar");

            applyTitleBar(showTitle, bgColor, textColor, savedTitle,
                    leftBtn1Text, leftBtn2Text, rightBtn1Text, rightBtn2Text);

            // Both versions arrive as strings. A non-numeric one throws NumberFormatException,
            // which the JSONException catch does not handle.
            checkModuleUpdate(
                    Integer.valueOf(moduleVersionLabel),
                    Integer.valueOf(dataVersionLabel),
                    modulePath,
                    moduleFileName,
                    dataContent,
                    dataId,
                    json
            );

            // "0" hides the vertical scrollbar and any other integer shows it; a non-numeric value
            // throws NumberFormatException.
            if (Integer.parseInt(isScrollBar) == 0) {
                webView.setVerticalScrollBarEnabled(false);
            } else {
                webView.setVerticalScrollBarEnabled(true);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ----------------------------------------------------------------------

    /**
     * Downloads and stores the remote module file locally.
     */
    public final void downloadModule(
            String modulePath,
            String moduleFileName,
            String dataId,
            int moduleVersionServer
    ) {
        Context activity = getActivity();
        if (activity == null) FallbackHandler.finishAllWithWarning();

        File folder = new File(activity.getExternalFilesDir(null).getPath(), "Web/");
        File finalFile = new File(folder, moduleFileName);
        // Every dot gains a "_bak" prefix, so "app.js" becomes "app_bak.js" and "a.min.js" becomes
        // "a_bak.min_bak.js". The current module stays in place until the copy is complete.
        File tempFile = new File(folder, moduleFileName.replace(".", "_bak."));
        // Both paths must resolve inside the Web folder. A name such as "../x.js" is refused and
        // nothing is downloaded.
        if (!isInsideFolder(folder, finalFile) || !isInsideFolder(folder, tempFile)) {
            return;
        }

        // A new client is built for each download, with 30-second connect, write and read
        // timeouts.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        // The URL is plain concatenation, so the parts must carry their own slashes, for example
        // server_url + "mod/" + "app.js".
        String downloadUrl = getResources().getString(R.string.server_url) + modulePath + moduleFileName;

        Request request = new Request.Builder()
                .url(downloadUrl)
                .build();

        // OkHttp runs these callbacks on a worker thread, not the main thread. A failed request
        // leaves the stored version unchanged, so checkModuleUpdate asks again later.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures are ignored
            }

            @Override
            public void onResponse(Call call, Response response) {
                FragmentActivity act = getActivity();
                if (act == null) {
                    FallbackHandler.finishAllWithWarning();
                    return;
                }

                // Creates the Web folder on the first download.
                if (!folder.exists()) folder.mkdirs();
                try {
                    tempFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                InputStream is = null;
                FileOutputStream fos = null;

                byte[] buffer = new byte[4096];
                boolean saved = false;

                try {
                    is = response.body().byteStream();
                    response.body().contentLength();
                    fos = new FileOutputStream(tempFile);

                    int read;
                    while ((read = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, read);
                    }
                    fos.flush();
                    // The body is copied whatever the HTTP status, but only a 2xx response marks
                    // it as saved. An error body stays in the temp file and never replaces the
                    // module.
                    saved = response.isSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ignored) {}
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ignored) {}
                    }

                    // Finalizing happens in finally, after both streams are closed, so the rename
                    // sees the complete file; the new version is recorded after the rename call.
                    if (saved) {
                        if (finalFile.exists()) finalFile.delete();
                        tempFile.renameTo(finalFile);

                        AppUtils.putMmkvValue(
                                act,
                                act.getString(R.string.application_name),
                                "ModuleVersion" + dataId,
                                moduleVersionServer
                        );
                    }
                }
            }
        });
    }

    /**
     * Compares canonical paths with a trailing separator, so a file in "Web2/x" does not count as
     * inside "Web". Any IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * After a page has loaded, asks the server for a newer module and stores it;
     * a mandatory update is loaded into the given WebView right away.
     */
    public void onPageLoaded(Context context, WebView view) {
        // The network test and the checker setup run on the background executor; nothing is
        // requested without a network.
        BackgroundExecutor.getExecutor().execute(() -> {
            if (Function.isNetworkAvailable(context)) {
                ModuleUpdateChecker updateRequest = new ModuleUpdateChecker(
                        context,
                        getResources().getString(R.string.server_url),
                        getString(R.string.app_kind)
                );
                // idName ties the update request to this page's URL.
                updateRequest.idName = pageUrl;
                updateRequest.check((status, message, data) -> {
                    Context activity = getActivity();
                    if (activity == null) {
                        FallbackHandler.finishAllWithWarning();
                        return;
                    }

                    // Only status "1" is acted on. The raw data is first stored under "page" plus
                    // pageUrl, with "-" turned into "1".
                    if ("1".equals(status)) {
                        try {
                            AppUtils.putMmkvValue(
                                    activity,
                                    getString(R.string.application_name),
                                    "page" + pageUrl.replace("-", "1"),
                                    data
                            );
                        } catch (NullPointerException e) {
                            // When storing throws NullPointerException, a fixed message is shown
                            // and finishAllExceptRoot runs, yet parsing of the reply still
                            // continues below.
                            ToastUtil.show("\u7f51\u7edc\u4e0d\u7a33\u5b9a\u5bfc\u81f4\u6570\u636e\u5f02\u5e38\uff0c\u8bf7\u91cd\u65b0\u767b\u9646");
                            FallbackHandler.finishAllExceptRoot();
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            String moduleVersion = jsonObject.getString("ModuleVersion");
                            String dataId = jsonObject.getString("DataId");
                            try {
                                int localVersion = (Integer) AppUtils.getMmkvValue(
                                        activity,
                                        getString(R.string.application_name),
                                        "ModuleVersion" + dataId,
                                        AppUtils.StorageType.Int
                                );
                                // For example, reply version 7 against stored 6 saves version 7
                                // and the new HTML under the "html" key that loadPage reads next.
                                // A stored 7 or higher leaves everything as it is.
                                if (Integer.parseInt(moduleVersion) > localVersion) {
                                    String moduleContent = jsonObject.getString("ModuleContent");
                                    String mustUpdate = jsonObject.getString("MustUpdate");
                                    int showTitleFlag = jsonObject.getInt("ShowTitle");
                                    String newBgColor = jsonObject.getString("BgColor");
                                    String newTextColor = jsonObject.getString("TextColor");
                                    String newTitle = jsonObject.getString("Title");
                                    String newLeftBtn1 = jsonObject.getString("LeftBtn1");
                                    String newLeftBtn2 = jsonObject.getString("LeftBtn2");
                                    String newRightBtn1 = jsonObject.getString("RightBtn1");
                                    String newRightBtn2 = jsonObject.getString("RightBtn2");

                                    AppUtils.putMmkvValue(
                                            activity,
                                            getString(R.string.application_name),
                                            "ModuleVersion" + dataId,
                                            Integer.parseInt(moduleVersion)
                                    );
                                    AppUtils.putMmkvValue(
                                            activity,
                                            getString(R.string.app_template),
                                            "html" + pageUrl.replace("-", "1"),
                                            moduleContent
                                    );

                                    // MustUpdate "1" also loads the new HTML now and redraws the
                                    // title bar; otherwise the HTML appears on the next loadPage.
                                    // That load fires onPageFinished again, but the stored version
                                    // now matches, so no further reload follows unless the server
                                    // reports a still newer one.
                                    if ("1".equals(mustUpdate)) {
                                        String baseDir = activity.getExternalFilesDir(null).getPath() + "/Web/";
                                        view.loadDataWithBaseURL("file://" + baseDir, moduleContent, "text/html", "UTF-8", "");
                                        applyTitleBar(showTitleFlag, newBgColor, newTextColor, newTitle,
                                                newLeftBtn1, newLeftBtn2, newRightBtn1, newRightBtn2);
                                    }
                                }
                            } catch (NullPointerException e) {
                                ToastUtil.show("\u7f51\u7edc\u4e0d\u7a33\u5b9a\u5bfc\u81f4\u6570\u636e\u5f02\u5e38\uff0c\u8bf7\u91cd\u65b0\u767b\u9646");
                                FallbackHandler.finishAllExceptRoot();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Reloads the page when the state is "1", otherwise shows the refresh overlay.
     */
    public void updateRefreshState(String refreshState) {
        // Posts to the UI thread so the method can be called from any thread. The inner
        // runOnUiThread runs at once because it is already on that thread.
        requireActivity().runOnUiThread(() -> {
            if ("1".equals(refreshState)) {
                requireActivity().runOnUiThread(() -> {
                    webView.reload();
                });
            } else {
                // Any other value, including null, fades in the refresh overlay; its button hides
                // the overlay again and reloads.
                refreshLayout.setVisibility(View.VISIBLE);
                Animation fadeIn = AnimationUtils.loadAnimation(requireActivity(), R.anim.anim_fade_in);
                refreshLayout.startAnimation(fadeIn);
            }
        });
    }

    // Updates the first right-hand title button from a JSON description
    public void updateTitleButton(String json) {
        // Expects ButtonTitle, FontSize (a float in sp, as TextView.setTextSize takes it) and
        // TitleColor (a Color.parseColor string). A missing key is rethrown as RuntimeException on
        // the UI thread.
        requireActivity().runOnUiThread(() -> {
            try {
                JSONObject jsonObject = new JSONObject(json);

                String buttonTitle = jsonObject.getString("ButtonTitle");
                String fontSize = jsonObject.getString("FontSize");
                String fontColor = jsonObject.getString("TitleColor");


                // Makes rightText1 visible even if applyTitleBar hid it; a click runs rightAction1
                // only if applyTitleBar attached that listener.
                rightText1.setText(buttonTitle);
                rightText1.setTextSize(Float.parseFloat(fontSize));
                rightText1.setTextColor(Color.parseColor(fontColor));
                rightText1.setVisibility(View.VISIBLE);

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
    }
}
