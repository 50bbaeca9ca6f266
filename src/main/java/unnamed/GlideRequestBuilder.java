/*
 * Subclasses Glide's RequestBuilder so that each chained option call returns a GlideRequestBuilder
 * instead of the base type. Every override only delegates to the superclass and casts the result.
 * The cast holds because the library returns either this builder or a copy made through clone, and
 * a clone keeps the runtime class. A caller builds a request by calling load, then any options, in
 * one chain. All state, such as the model, options and listeners, stays in the superclass.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

public class GlideRequestBuilder extends RequestBuilder {
    /**
     * Passes all four arguments unchanged to RequestBuilder. That class keeps the Glide instance
     * and manager, and resourceClass decides what type the request decodes to.
     */
    public GlideRequestBuilder(Glide glide, RequestManager requestManager, Class resourceClass, Context context) {
        super(glide, requestManager, resourceClass, context);
    }

    @Override
    public GlideRequestBuilder addListener(RequestListener listener) {
        // Appends to any listeners already set, while listener further down replaces them all with
        // the given one.
        return (GlideRequestBuilder)super.addListener(listener);
    }

    @Override
    public GlideRequestBuilder apply(BaseRequestOptions options) {
        // Merges the given options over those already on this builder, so later calls can still
        // override single values.
        return (GlideRequestBuilder)super.apply(options);
    }

    @Override
    public GlideRequestBuilder centerCrop() {
        // A required transformation, in contrast with the optional variants further down.
        return (GlideRequestBuilder)super.centerCrop();
    }

    @Override
    public GlideRequestBuilder clone() {
        // Returns an independent copy, so options changed on the copy do not leak back into this
        // builder.
        return (GlideRequestBuilder)super.clone();
    }

    @Override
    public GlideRequestBuilder decode(Class resourceClass) {
        // Switches the target resource class, for example to decode into a different result type
        // than the one given at construction.
        return (GlideRequestBuilder)super.decode(resourceClass);
    }

    @Override
    public GlideRequestBuilder diskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideRequestBuilder)super.diskCacheStrategy(strategy);
    }

    @Override
    public GlideRequestBuilder downsample(DownsampleStrategy strategy) {
        return (GlideRequestBuilder)super.downsample(strategy);
    }

    @Override
    public GlideRequestBuilder error(int value) {
        // Takes a drawable resource id to show when the load fails.
        return (GlideRequestBuilder)super.error(value);
    }

    @Override
    public GlideRequestBuilder listener(RequestListener listener) {
        // Replaces every earlier listener, unlike addListener.
        return (GlideRequestBuilder)super.listener(listener);
    }

    @Override
    public GlideRequestBuilder load(Uri uri) {
        return (GlideRequestBuilder)super.load(uri);
    }

    @Override
    public GlideRequestBuilder load(File file) {
        return (GlideRequestBuilder)super.load(file);
    }

    @Override
    public GlideRequestBuilder load(Object model) {
        // Accepts any model; Glide picks a registered model loader by the model's class, such as
        // HttpUrlLoader for GlideUrl.
        return (GlideRequestBuilder)super.load(model);
    }

    @Override
    public GlideRequestBuilder load(String string) {
        return (GlideRequestBuilder)super.load(string);
    }

    @Override
    public GlideRequestBuilder optionalCenterCrop() {
        // The optional transformations are not marked as required, so a resource class they cannot
        // transform loads untransformed instead of failing.
        return (GlideRequestBuilder)super.optionalCenterCrop();
    }

    @Override
    public GlideRequestBuilder optionalCenterInside() {
        return (GlideRequestBuilder)super.optionalCenterInside();
    }

    @Override
    public GlideRequestBuilder optionalCircleCrop() {
        return (GlideRequestBuilder)super.optionalCircleCrop();
    }

    @Override
    public GlideRequestBuilder optionalFitCenter() {
        return (GlideRequestBuilder)super.optionalFitCenter();
    }

    @Override
    public GlideRequestBuilder optionalTransform(Transformation transformation) {
        return (GlideRequestBuilder)super.optionalTransform(transformation);
    }

    @Override
    public GlideRequestBuilder optionalTransform(Class resourceClass, Transformation transformation) {
        return (GlideRequestBuilder)super.optionalTransform(resourceClass, transformation);
    }

    @Override
    public GlideRequestBuilder override(int width, int height) {
        // Fixes the decode size in pixels instead of taking it from the target view.
        return (GlideRequestBuilder)super.override(width, height);
    }

    @Override
    public GlideRequestBuilder placeholder(int value) {
        // Takes a drawable resource id shown while the load is running.
        return (GlideRequestBuilder)super.placeholder(value);
    }

    @Override
    public GlideRequestBuilder priority(Priority value) {
        return (GlideRequestBuilder)super.priority(value);
    }

    @Override
    public GlideRequestBuilder set(Option option, Object value) {
        return (GlideRequestBuilder)super.set(option, value);
    }

    @Override
    public GlideRequestBuilder signature(Key value) {
        // The key becomes part of the cache key, so changing it makes earlier cached results miss.
        return (GlideRequestBuilder)super.signature(value);
    }

    @Override
    public GlideRequestBuilder sizeMultiplier(float value) {
        // Glide accepts only values from 0 to 1. For example, 0.5 against a 200x100 target loads
        // at 100x50.
        return (GlideRequestBuilder)super.sizeMultiplier(value);
    }

    @Override
    public GlideRequestBuilder skipMemoryCache(boolean flag) {
        return (GlideRequestBuilder)super.skipMemoryCache(flag);
    }

    @Override
    public GlideRequestBuilder theme(Resources.Theme theme) {
        return (GlideRequestBuilder)super.theme(theme);
    }

    @Override
    public GlideRequestBuilder transform(Transformation transformation) {
        return (GlideRequestBuilder)super.transform(transformation);
    }

    @Override
    public GlideRequestBuilder transform(Transformation... transformations) {
        // The transformations run in the given order as one combined transformation.
        return (GlideRequestBuilder)super.transform(transformations);
    }

    @Override
    public GlideRequestBuilder useAnimationPool(boolean flag) {
        return (GlideRequestBuilder)super.useAnimationPool(flag);
    }
}
