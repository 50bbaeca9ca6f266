/*
 * Fetches page configuration from a server through ModuleUpdateChecker, caches the page JSON and
 * its HTML module in two named key-value stores through AppUtils, and can load that HTML into a
 * WebView. fetchPage stores whatever a successful check returns. loadInto stores and shows the
 * module only when its version is newer than the locally saved one. getPage reads the cached page
 * JSON and fills it from a bundled asset when the cache is empty. Cache keys replace each '-' in
 * the path with '1', so the path 'home-top' becomes 'pagehome1top' and 'htmlhome1top'.
 */
package unnamed;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralbetro.creator.R;
import com.ralbetro.creator.tool.AppUtils;
import com.ralbetro.creator.tool.Function;

import org.json.JSONException;
import org.json.JSONObject;

public class PageStatsReporter {
    public Context context;
    /**
     * Page JSON and module versions go in the store named pageCacheName; HTML content goes in the
     * store named moduleCacheName.
     */
    public String pageCacheName;
    public String moduleCacheName;
    public String serverUrl;

    // 构造方法，初始化上下文、应用标识和缓存名称
    public PageStatsReporter(Context context, String serverUrl, String pageCacheName, String moduleCacheName) {
        this.context = context;
        this.serverUrl = serverUrl;
        this.pageCacheName = pageCacheName;
        this.moduleCacheName = moduleCacheName;
    }

    // 回调接口，用于返回页面配置
    public interface ConfigCallback {
        void onPageLoaded(String config);
    }

    // 获取页面配置并保存模块内容的方法
    public void fetchPage(final String fullPath, final String appKind, final ConfigCallback callback) {
        ModuleUpdateChecker moduleUpdateChecker;

        // A new checker is created on each call and given the path as idName before check runs.
        moduleUpdateChecker = new ModuleUpdateChecker(this.context, this.serverUrl, appKind);
        moduleUpdateChecker.idName = fullPath;
        moduleUpdateChecker.check(new ModuleUpdateChecker.ModuleUpdateListener() {
            @Override
            public void onResult(String stateCode,String msg,String jsonData) {
                // Only state code '1' is handled; any other result leaves the cache untouched and
                // never calls the callback.
                if("1".equals(stateCode)){
                    // The raw JSON is cached before parsing, so it is stored even if parsing or
                    // reading the version fails below.
                    AppUtils.putMmkvValue(context, pageCacheName, "page"+fullPath.replace("-","1"),jsonData);
                    try {
                        JSONObject jsonObject = new JSONObject(jsonData);
                        // 获取 JSON 数据中的值，并转换为相应的类型
                        String ModuleVersion = Function.getJsonString(jsonObject, "ModuleVersion");
                        // DataId is the suffix of the version key. fetchPage writes under
                        // 'ModuleVersion'+DataId, while loadInto reads and writes key+DataId, so
                        // the two share a version only when key is 'ModuleVersion'.
                        String DataId = Function.getJsonString(jsonObject, "DataId");
                        // ModuleVersion must be a decimal integer string, because it is parsed
                        // with Integer.parseInt below.
                        String ModuleContent = Function.getJsonString(jsonObject, "ModuleContent");
                        // 存储模块版本号
                        AppUtils.putMmkvValue(context, pageCacheName,"ModuleVersion"+DataId, Integer.parseInt(ModuleVersion));
                        // 存储模块内容
                        AppUtils.putMmkvValue(context, moduleCacheName,"html"+fullPath.replace("-","1"), ModuleContent);
                        //模块热替换成功，回调(传Page原配置数据)
                        callback.onPageLoaded(jsonData);
                    } catch (JSONException e) {
                        // Malformed JSON is rethrown unchecked from inside the listener, after the
                        // raw page JSON has already been cached.
                        throw new RuntimeException(e);
                    }
                }
            }
        });
    }

    // 从 URL 中加载页面内容的方法
    public void loadInto(final WebView web, final String fullPath, final String key, final String appKind, final String isForced) throws JSONException {
        ModuleUpdateChecker moduleUpdateChecker;
        // 设置缓存模式和网络资源加载设置
        web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // These settings are applied before the network check, so they take effect even offline,
        // when nothing else happens here and the WebView is not loaded.
        web.getSettings().setBlockNetworkImage(false);
        // 判断网络是否可用
        if (Function.isNetworkAvailable(this.context)) {
            // moduleUpdateChecker为检测page页面是否存在更新
            moduleUpdateChecker = new ModuleUpdateChecker(this.context,this.serverUrl, appKind);
            moduleUpdateChecker.idName = fullPath;
            moduleUpdateChecker.check(new ModuleUpdateChecker.ModuleUpdateListener() {
                @Override
                public void onResult(String stateCode,String msg,String jsonData) {
                    //获取后台配置页面数据
                    if("1".equals(stateCode)){
                        // A NullPointerException anywhere in this block, such as from unboxing a
                        // null stored version or from a null external files dir, is shown as an
                        // error toast instead of propagating.
                        try{
                            AppUtils.putMmkvValue(context, pageCacheName,"page"+fullPath.replace("-","1"),jsonData);
                                try {
                                    JSONObject jsonObject = new JSONObject(jsonData);
                                    // 获取 JSON 数据中的值，并转换为相应的类型
                                    String ModuleVersion = Function.getJsonString(jsonObject, "ModuleVersion");
                                    String DataId = Function.getJsonString(jsonObject, "DataId");
                                    // 获取本地存储的版本号，用于比较是否需要更新模块
                                    int localVersion = (Integer) AppUtils.getMmkvValue(context,pageCacheName,key+DataId, AppUtils.StorageType.Int);
                                    // 比较模块版本号，如果需要更新模块
                                    if (Integer.parseInt(ModuleVersion) > localVersion) {
                                        // Reached only when the remote version is strictly
                                        // greater, e.g. remote 3 over local 2; equal versions,
                                        // such as 2 and 2, skip both storing and loading.
                                        String ModuleContent = Function.getJsonString(jsonObject, "ModuleContent");
                                        // MustUpdate matters only when isForced is not '1'; if
                                        // neither is '1', the new content and version are cached
                                        // but the WebView keeps what it already shows.
                                        String MustUpdate = Function.getJsonString(jsonObject, "MustUpdate");
                                        // 存储模块内容
                                        AppUtils.putMmkvValue(context, moduleCacheName,"html"+fullPath.replace("-","1"), ModuleContent);
                                        // 存储模块版本号
                                        AppUtils.putMmkvValue(context, pageCacheName,key+DataId, Integer.parseInt(ModuleVersion));
                                        // 判断更新逻辑：如果 isForced 为 "1"，强制加载数据
                                        if ("1".equals(isForced)){
                                            // 加载数据到 WebView 中
                                            String dir = context.getExternalFilesDir(null).getPath()+"/"+"Web"+"/";
                                            // The base URL points at the Web folder under the
                                            // external files dir, so relative references in the
                                            // HTML resolve to files there.
                                            web.loadDataWithBaseURL("file://"+dir, ModuleContent, "text/html", "UTF-8", "");
                                        } else if ("1".equals(MustUpdate)) {
                                            // 如果 MustUpdate 为 "1"，强制加载数据
                                            String dir = context.getExternalFilesDir(null).getPath()+"/"+"Web"+"/";
                                            web.loadDataWithBaseURL("file://"+dir, ModuleContent, "text/html", "UTF-8", "");
                                        }
                                    }
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                        }catch (NullPointerException e){
                            ToastUtil.show(context.getResources().getString(R.string.error_message));
                        }
                    }
                }
            });
        }
    }
    // 从缓存中获取页面 HTML 配置的方法
    public String getPage(String path) {
        // 访问缓存提取对应目录下的 HTML 数据
        String data = (String) AppUtils.getMmkvValue(this.context, pageCacheName, "page"+path.replace("-","1"), AppUtils.StorageType.String);

        // 如果未找到配置文件，则使用默认配置
        if("".equals(data)){
            // Only an empty string triggers this fallback; a null from the cache skips it and is
            // returned as is. The asset named by local_page_info is read as JSON.
            String fileContent = Function.readAssetText(this.context,this.context.getResources().getString(R.string.local_page_info));
            try {
                JSONObject jsonObject = new JSONObject(fileContent);
                // The asset lookup uses the raw path, as in 'pagehome-top', while the cache key
                // has each '-' replaced with '1'.
                JSONObject pageData = jsonObject.getJSONObject("page"+path);
                data = pageData.getString("data");
            } catch (JSONException e) {
                // On a parse error or a missing entry, data stays the empty string.
                e.printStackTrace();
            }
            // Runs even when the asset lookup failed, so an empty string can be written back and
            // the asset is read again on the next call.
            AppUtils.putMmkvValue(this.context, pageCacheName, "page"+path.replace("-","1"), data);
        }
        // 返回从缓存中获取到的页面数据
        return data;
    }
}
