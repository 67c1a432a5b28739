package com.nordeto.taeyeonmusicofalbum;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(GlideBuilder builder) {
        // Bitmaps are decoded with full color and alpha, at more memory per pixel.
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
