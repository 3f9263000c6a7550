package com.mivorio.dev455392.app612198;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Through its a method, this only sets the builder's decode format before the Glide instance is
 * built.
 */
public class GlideConfiguration implements a {

    /**
     * Applies options to the Glide builder.
     *
     * @param builder The builder the Glide instance is created from.
     */
    @Override
    public final void a(f_2 builder) {
        // Prefer ARGB_8888 bitmaps when decoding.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
