package unnamed;

/**
 * HTTP GET 请求封装类
 * <p>
 * 继承自{@link HttpRequestBase}，用于执行HTTP GET请求。
 * </p>
 */
public final class GetRequest extends HttpRequestBase {
	/***
	 * GET 请求
	 * @param config 请求配置对象
	 */
	public GetRequest(RequestConfig config) {
		super(config);
	}

	@Override
	public String getMethod() {
		// The only override: the request is sent as GET, and config is passed to the base class
		// unchanged.
		return HttpMethod.GET.toString();
	}

}
