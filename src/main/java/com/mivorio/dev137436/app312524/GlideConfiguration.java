/*
 * Glide module that asks Glide to decode images as ARGB_8888 where possible, using more memory for
 * full colour and alpha.
 */
package com.mivorio.dev137436.app312524;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so no model loaders or decoders are registered.
     */
    @Override
    public void registerComponents(Context context, Glide glide)
    {
    }
}
