/*
 * A Glide application module whose registerComponents only calls the superclass, so Glide keeps
 * its default registry components.
 */
package com.ralbetro.creator.tool;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.AppGlideModule;

public class MyAppGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);
    }
}
