/*
 * Stand-in for the screen-size adaptation library's per-activity size, which no registry serves.
 */
package me.jessyan.autosize.external;

public class ExternalAdaptInfo {

    private final boolean baseOnWidth;
    private final float sizeInDp;

    public ExternalAdaptInfo(boolean baseOnWidth, float sizeInDp) {
        this.baseOnWidth = baseOnWidth;
        this.sizeInDp = sizeInDp;
    }

    public boolean isBaseOnWidth() {
        return baseOnWidth;
    }

    public float getSizeInDp() {
        return sizeInDp;
    }
}
