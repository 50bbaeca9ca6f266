/*
 * Request methods; GET is the only constant.
 */
package unnamed;

/**
 * 请求方式
 */
public enum HttpMethod {
    GET
}
