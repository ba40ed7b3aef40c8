package com.obrinor.lockscreenwallpaper;

/**
 * Stand-in for the bit code that the RenderScript compiler makes from the "crop" kernel. No
 * served package holds that compiler, so this holds no bit code: the script cannot load,
 * ScriptC ends in RSRuntimeException, and SetWallpaperTask falls back to WallpaperManager's crop
 * hint.
 */
final class CropBitCode {
    private CropBitCode() {
    }

    static byte[] getBitCode32() {
        return new byte[0];
    }

    static byte[] getBitCode64() {
        return new byte[0];
    }
}
