package com.ralbetro.creator.tool;

import android.content.Context;

import com.bumptech.glide.Glide;

import unnamed.o8;
import unnamed.p91;

public class MyAppGlideModule extends o8 {

    @Override
    public void b(Context context, Glide glide, p91 registry) {
        super.b(context, glide, registry);
    }
}
