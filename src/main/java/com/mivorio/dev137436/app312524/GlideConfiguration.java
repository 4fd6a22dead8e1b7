package com.mivorio.dev137436.app312524;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void a(GlideBuilder builder)
    {
        // Prefers full 32-bit ARGB decoding over a smaller pixel format.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
