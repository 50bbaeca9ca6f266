/*
 * Asks the server for one page's configuration by page id and app kind through the shared send,
 * then passes stateCode, msg and data to the listener and drops the request type.
 */
package unnamed;

import android.content.Context;

/**
 * 页面模块检查：按页面 id 取回后台的页面配置（ModuleVersion、DataId、ModuleContent、MustUpdate 等）
 */
public class ModuleUpdateChecker extends ConfigRequest {
    private final String appKind;
    /**
     * Page id sent as the Page parameter; set it before calling check.
     */
    public String idName;

    public interface ModuleUpdateListener {
        void onResult(String stateCode, String msg, String data);
    }

    public ModuleUpdateChecker(Context context, String serverUrl, String appKind) {
        super(context, serverUrl);
        this.appKind = appKind;
    }

    public void check(final ModuleUpdateListener listener) {
        send("Page", params("Page", idName, "AppKind", appKind), "Page,AppKind,apptype,version",
                (code, type, msg, data) -> listener.onResult(code, msg, data));
    }
}
