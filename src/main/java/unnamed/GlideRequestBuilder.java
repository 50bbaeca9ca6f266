package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.bumptech.glide.Glide;

import java.io.File;

public class GlideRequestBuilder extends v91 {
    public GlideRequestBuilder(Glide glide, z91 requestManager, Class resourceClass, Context context) {
        super(glide, requestManager, resourceClass, context);
    }

    @Override
    public GlideRequestBuilder l0(RequestListener listener) {
        return (GlideRequestBuilder)super.l0(listener);
    }

    @Override
    public GlideRequestBuilder a(tb options) {
        return (GlideRequestBuilder)super.a(options);
    }

    @Override
    public GlideRequestBuilder c() {
        return (GlideRequestBuilder)super.c();
    }

    @Override
    public GlideRequestBuilder clone() {
        return (GlideRequestBuilder)super.clone();
    }

    @Override
    public GlideRequestBuilder e(Class resourceClass) {
        return (GlideRequestBuilder)super.e(resourceClass);
    }

    @Override
    public GlideRequestBuilder f(ls strategy) {
        return (GlideRequestBuilder)super.f(strategy);
    }

    @Override
    public GlideRequestBuilder g(wt strategy) {
        return (GlideRequestBuilder)super.g(strategy);
    }

    @Override
    public GlideRequestBuilder h(int value) {
        return (GlideRequestBuilder)super.h(value);
    }

    @Override
    public GlideRequestBuilder z0(RequestListener listener) {
        return (GlideRequestBuilder)super.z0(listener);
    }

    @Override
    public GlideRequestBuilder A0(Uri uri) {
        return (GlideRequestBuilder)super.A0(uri);
    }

    @Override
    public GlideRequestBuilder B0(File file) {
        return (GlideRequestBuilder)super.B0(file);
    }

    @Override
    public GlideRequestBuilder C0(Object model) {
        return (GlideRequestBuilder)super.C0(model);
    }

    @Override
    public GlideRequestBuilder D0(String string) {
        return (GlideRequestBuilder)super.D0(string);
    }

    @Override
    public GlideRequestBuilder L() {
        return (GlideRequestBuilder)super.L();
    }

    @Override
    public GlideRequestBuilder M() {
        return (GlideRequestBuilder)super.M();
    }

    @Override
    public GlideRequestBuilder N() {
        return (GlideRequestBuilder)super.N();
    }

    @Override
    public GlideRequestBuilder O() {
        return (GlideRequestBuilder)super.O();
    }

    @Override
    public GlideRequestBuilder R(pn1 transformation) {
        return (GlideRequestBuilder)super.R(transformation);
    }

    @Override
    public GlideRequestBuilder S(Class resourceClass, pn1 transformation) {
        return (GlideRequestBuilder)super.S(resourceClass, transformation);
    }

    @Override
    public GlideRequestBuilder T(int width, int height) {
        return (GlideRequestBuilder)super.T(width, height);
    }

    @Override
    public GlideRequestBuilder U(int value) {
        return (GlideRequestBuilder)super.U(value);
    }

    @Override
    public GlideRequestBuilder V(n11 value) {
        return (GlideRequestBuilder)super.V(value);
    }

    @Override
    public GlideRequestBuilder a0(ow0 option, Object value) {
        return (GlideRequestBuilder)super.a0(option, value);
    }

    @Override
    public GlideRequestBuilder b0(dg0 value) {
        return (GlideRequestBuilder)super.b0(value);
    }

    @Override
    public GlideRequestBuilder c0(float value) {
        return (GlideRequestBuilder)super.c0(value);
    }

    @Override
    public GlideRequestBuilder d0(boolean flag) {
        return (GlideRequestBuilder)super.d0(flag);
    }

    @Override
    public GlideRequestBuilder e0(Resources.Theme theme) {
        return (GlideRequestBuilder)super.e0(theme);
    }

    @Override
    public GlideRequestBuilder g0(pn1 transformation) {
        return (GlideRequestBuilder)super.g0(transformation);
    }

    @Override
    public GlideRequestBuilder j0(pn1... transformations) {
        return (GlideRequestBuilder)super.j0(transformations);
    }

    @Override
    public GlideRequestBuilder k0(boolean flag) {
        return (GlideRequestBuilder)super.k0(flag);
    }
}
