package com.mivorio.dev627090.app638747;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a (GlideBuilder factory) {
        // Prefer ARGB_8888 so decoded bitmaps keep full colour and alpha, at four bytes per pixel.
        factory.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
