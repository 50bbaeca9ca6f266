/*
 * Glide model loader that turns a GlideUrl into load data fetched over HTTP with HttpUrlFetcher.
 * Before it builds the fetcher, it swaps each URL for an equal instance already held in a shared
 * ModelCache. Factory owns that cache, so every loader the factory builds shares it.
 */
package unnamed;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class HttpUrlLoader implements ModelLoader {
    public final ModelCache modelCache;
    /**
     * A memory option, so it is not part of the cache key. Its default of 2500 applies when the
     * request sets no timeout, and HttpUrlFetcher takes it in milliseconds.
     */
    public static final Option TIMEOUT = Option.memory("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", 2500);

    public HttpUrlLoader(ModelCache modelCache) {
        this.modelCache = modelCache;
    }

    public ModelLoader.LoadData buildLoadData(GlideUrl model, int width, int height, Options options) {
        ModelCache localCache = this.modelCache;

        // With a cache, the first GlideUrl seen for a value is stored under size 0x0, and later
        // equal URLs are replaced by that stored instance. Width and height play no part in the
        // lookup.
        if (localCache != null) {
            GlideUrl cached = (GlideUrl) localCache.get(model, 0, 0);
            if (cached == null) {
                this.modelCache.put(model, 0, 0, model);
            } else {
                model = cached;
            }
        }

        int timeout = (Integer) options.get(TIMEOUT);
        return new ModelLoader.LoadData(model, new HttpUrlFetcher(model, timeout));
    }

    @Override
    public boolean handles(Object model) {
        // Casts before checking, so a model that is not a GlideUrl throws ClassCastException here.
        return canHandle((GlideUrl) model);
    }

    @Override
    public ModelLoader.LoadData buildLoadData(Object model, int width, int height, Options options) {
        return buildLoadData((GlideUrl) model, width, height, options);
    }

    public boolean canHandle(GlideUrl model) {
        // Accepts every GlideUrl.
        return true;
    }

    public static class Factory implements ModelLoaderFactory {
        /**
         * Capacity of 500 entries, shared by all loaders that this factory builds.
         */
        public final ModelCache modelCache = new ModelCache(500L);

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            return new HttpUrlLoader(this.modelCache);
        }

        @Override
        public void teardown() {

        }
    }
}
