package unnamed;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * 自定义 GlideRequestManager 来管理请求。
 */
public class GlideRequestManager extends RequestManager {
    /**
     * 构造函数，初始化请求管理器
     *
     * @param glide Glide 实例
     * @param context 当前上下文
     */
    public GlideRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * 创建指定资源类型的自定义请求构建器
     *
     * @param resourceClass 资源类型
     * @return 返回 GlideRequestBuilder
     */
    @Override
    public GlideRequestBuilder as(Class resourceClass) {
        // The casts below rely on super routing asBitmap, asDrawable, asFile, asGif and load
        // through as(), which always returns a GlideRequestBuilder.
        return new GlideRequestBuilder(glide, this, resourceClass, context);
    }

    /**
     * 返回自定义的 GlideRequestBuilder
     */
    @Override
    public GlideRequestBuilder asBitmap() {
        return (GlideRequestBuilder) super.asBitmap();
    }

    /**
     * 返回自定义的 GlideRequestBuilder
     */
    @Override
    public GlideRequestBuilder asDrawable() {
        return (GlideRequestBuilder) super.asDrawable();
    }

    /**
     * 返回自定义的 GlideRequestBuilder
     */
    @Override
    public GlideRequestBuilder asFile() {
        return (GlideRequestBuilder) super.asFile();
    }

    /**
     * 返回自定义的 GlideRequestBuilder
     */
    @Override
    public GlideRequestBuilder asGif() {
        return (GlideRequestBuilder) super.asGif();
    }

    /**
     * 按 URI 加载，返回自定义的 GlideRequestBuilder
     *
     * @param uri 图片的 URI
     */
    @Override
    public GlideRequestBuilder load(Uri uri) {
        return (GlideRequestBuilder) super.load(uri);
    }

    /**
     * 按字符串加载，返回自定义的 GlideRequestBuilder
     *
     * @param string 图片的路径或 URL 字符串
     */
    @Override
    public GlideRequestBuilder load(String string) {
        return (GlideRequestBuilder) super.load(string);
    }

    /**
     * 设置请求选项，非 GlideOptions 的选项先包装为 GlideOptions
     */
    @Override
    public void setRequestOptions(RequestOptions requestOptions) {
        // Plain RequestOptions are merged into a new GlideOptions, so the stored options always
        // have that type.
        if (requestOptions instanceof GlideOptions) {
            super.setRequestOptions(requestOptions);
        }else {
            super.setRequestOptions(new GlideOptions().apply(requestOptions));
        }
    }
}
