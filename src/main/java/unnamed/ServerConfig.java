/*
 * Reads the server base address once from string resources and hands it out unchanged.
 */
package unnamed;

import android.content.Context;

import com.ralbetro.creator.R;

/**
 * 服务器配置：相对路径的请求拼在 server_url 之后
 */
public class ServerConfig {
    private final String host;

    public ServerConfig(Context context) {
        host = context.getString(R.string.server_url);
    }

    public String getHost() {
        return host;
    }
}
