package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for the image library's builder that GlideConfiguration configures; the app loads no
 * images, so it only holds the decode format (field g).
 */
public class GlideBuilder {
    public DecodeFormat g;
}
