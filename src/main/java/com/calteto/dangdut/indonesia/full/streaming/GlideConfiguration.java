/*
 * Sets the decode format on the builder it receives to DecodeFormat.PREFER_ARGB_8888, so images
 * keep full colour and alpha.
 */
package com.calteto.dangdut.indonesia.full.streaming;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    // Decode images as ARGB_8888.
    @Override
    public final void a(f_2 builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
