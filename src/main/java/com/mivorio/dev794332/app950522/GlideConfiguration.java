/*
 * Glide module that sets bitmap decoding to prefer 32-bit ARGB_8888 and registers no extra
 * components.
 */
package com.mivorio.dev794332.app950522;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Each pixel then takes four bytes, giving full color and alpha at a higher memory cost.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
