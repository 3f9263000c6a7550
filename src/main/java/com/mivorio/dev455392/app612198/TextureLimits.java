package com.mivorio.dev455392.app612198;

/**
 * The largest bitmap the GPU draws, recorded by MaxTextureSizeLinearLayout on its first
 * hardware-accelerated draw. Until then, 2048, the size every device supports.
 */
public class TextureLimits {
    public static int maxBitmapWidth = 2048;
    public static int maxBitmapHeight = 2048;
}
