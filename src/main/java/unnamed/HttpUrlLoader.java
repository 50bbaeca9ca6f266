package unnamed;

public class HttpUrlLoader implements so0 {
    public final ro0 modelCache;
    public static final ow0 TIMEOUT = ow0.f("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", 2500);

    public HttpUrlLoader(ro0 modelCache) {
        this.modelCache = modelCache;
    }

    public so0.a buildLoadData(f60 model, int width, int height, qw0 options) {
        ro0 localCache = this.modelCache;

        if (localCache != null) {
            f60 cached = (f60) localCache.a(model, 0, 0);
            if (cached == null) {
                this.modelCache.b(model, 0, 0, model);
            } else {
                model = cached;
            }
        }

        int timeout = (Integer) options.c(TIMEOUT);
        return new so0.a(model, new q80(model, timeout));
    }

    @Override
    public boolean a(Object model) {
        return canHandle((f60) model);
    }

    @Override
    public so0.a b(Object model, int width, int height, qw0 options) {
        return buildLoadData((f60) model, width, height, options);
    }

    public boolean canHandle(f60 model) {
        return true;
    }

    public static class Factory implements to0 {
        public final ro0 modelCache = new ro0(500L);

        @Override
        public so0 d(tp0 multiFactory) {
            return new HttpUrlLoader(this.modelCache);
        }

        @Override
        public void c() {

        }
    }
}
