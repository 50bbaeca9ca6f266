package unnamed;

/**
 * 请求接口地址：完整 URL 或相对服务器地址的路径
 */
public interface RequestApi {
    /**
     * The value is either absolute or relative, and ServerConfig supplies the host in the relative
     * case.
     */
    String getApi();
}
