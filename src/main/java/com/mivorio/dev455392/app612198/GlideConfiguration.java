package com.mivorio.dev455392.app612198;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Through its applyOptions method, this only sets the builder's decode format before the Glide instance is
 * built.
 */
public class GlideConfiguration implements GlideModule {

    /**
     * Applies options to the Glide builder.
     *
     * @param builder The builder the Glide instance is created from.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Prefer ARGB_8888 bitmaps when decoding.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
