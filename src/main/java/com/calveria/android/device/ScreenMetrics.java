/*
 * An immutable value holding one display's pixel size and densities, with all five fields set once
 * in the constructor.
 */
package com.calveria.android.device;

/**
 * A display's size in pixels and its density.
 */
final class ScreenMetrics {
    /**
     * Width and height are stored exactly as given, so width may be larger than height.
     */
    private final int widthPixels;
    private final int heightPixels;
    private final int densityDpi;
    private final float xdpi;
    private final float ydpi;

    ScreenMetrics(int widthPixels, int heightPixels, int densityDpi, float xdpi, float ydpi) {
        this.widthPixels = widthPixels;
        this.heightPixels = heightPixels;
        this.densityDpi = densityDpi;
        this.xdpi = xdpi;
        this.ydpi = ydpi;
    }

    int getWidthPixels() {
        return widthPixels;
    }

    int getHeightPixels() {
        return heightPixels;
    }

    int getDensityDpi() {
        return densityDpi;
    }

    float getXdpi() {
        return xdpi;
    }

    float getYdpi() {
        return ydpi;
    }
}
