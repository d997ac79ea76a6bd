package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

/**
 * Stand-in for the image library's module interface that GlideConfiguration implements.
 */
public interface a {
    void a(GlideBuilder builder);
}
