package cn.com.evvarix.handerstarbms.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Keeps the system "display size" setting from scaling the layouts.
 */
public class DisplayUtil {

    /**
     * Sets the density of the context's resources to the device's stable density, so a changed
     * display size does not enlarge or shrink every dp value. The font scale is kept: scaledDensity
     * keeps its ratio to density. Before API 24 there is no display size setting.
     */
    public static void setDefaultDisplay(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        Resources res = context.getResources();
        Configuration configuration = res.getConfiguration();
        DisplayMetrics metrics = res.getDisplayMetrics();
        float fontRatio = metrics.scaledDensity / metrics.density;
        metrics.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
        metrics.density = metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        metrics.scaledDensity = metrics.density * fontRatio;
        configuration.densityDpi = metrics.densityDpi;
        res.updateConfiguration(configuration, metrics);
    }
}
