package unnamed;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Glide;

/**
 * 自定义 GlideRequestManager 来管理请求。
 */
public class GlideRequestManager extends z91 {
    /**
     * 构造函数，初始化请求管理器
     *
     * @param glide Glide 实例
     * @param context 当前上下文
     */
    public GlideRequestManager(Glide glide, ch0 ch, da1 da, Context context) {
        super(glide, ch, da, context);
    }

    /**
     * 创建指定资源类型的自定义请求构建器
     *
     * @param resourceClass 资源类型
     * @return 返回 GlideRequestBuilder
     */
    @Override
    public GlideRequestBuilder a(Class resourceClass) {
        return new GlideRequestBuilder(a, this, resourceClass, b);
    }

    /**
     * 返回自定义的 GlideRequestBuilder
     */
    @Override
    public GlideRequestBuilder b() {
        return (GlideRequestBuilder) super.b();
    }

    /**
     * 返回自定义的 GlideRequestBuilder
     */
    @Override
    public GlideRequestBuilder c() {
        return (GlideRequestBuilder) super.c();
    }

    /**
     * 返回自定义的 GlideRequestBuilder
     */
    @Override
    public GlideRequestBuilder d() {
        return (GlideRequestBuilder) super.d();
    }

    /**
     * 返回自定义的 GlideRequestBuilder
     */
    @Override
    public GlideRequestBuilder f() {
        return (GlideRequestBuilder) super.f();
    }

    /**
     * 按 URI 加载，返回自定义的 GlideRequestBuilder
     *
     * @param uri 图片的 URI
     */
    @Override
    public GlideRequestBuilder j(Uri uri) {
        return (GlideRequestBuilder) super.j(uri);
    }

    /**
     * 按字符串加载，返回自定义的 GlideRequestBuilder
     *
     * @param string 图片的路径或 URL 字符串
     */
    @Override
    public GlideRequestBuilder k(String string) {
        return (GlideRequestBuilder) super.k(string);
    }

    /**
     * 设置请求选项，非 GlideOptions 的选项先包装为 GlideOptions
     */
    @Override
    public void p(ea1 requestOptions) {
        if (requestOptions instanceof GlideOptions) {
            super.p(requestOptions);
        }else {
            super.p(new GlideOptions().a(requestOptions));
        }
    }
}
