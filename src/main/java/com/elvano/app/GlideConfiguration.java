package com.elvano.app;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	@Override
	public final void a(GlideBuilder builder) {
		// Glide decodes images as ARGB_8888, four bytes per pixel.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
