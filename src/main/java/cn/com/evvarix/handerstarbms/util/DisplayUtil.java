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
     * Resets the density of the context's resources to the device's stable density, so a changed
     * display size does not enlarge or shrink every dp value. The font scale is kept: scaledDensity
     * keeps its ratio to density. Before API 24 there is no display size setting and nothing is
     * changed.
     */
    public static void setDefaultDisplay(Context context) {
        if (context == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        Resources res = context.getResources();
        if (res == null) {
            return;
        }
        int stableDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
        if (stableDpi <= 0) {
            return;
        }
        Configuration configuration = res.getConfiguration();
        DisplayMetrics metrics = res.getDisplayMetrics();
        if (configuration.densityDpi == stableDpi && metrics.densityDpi == stableDpi) {
            return;
        }
        float fontRatio = metrics.density > 0 ? metrics.scaledDensity / metrics.density : configuration.fontScale;
        float stableDensity = stableDpi / (float) DisplayMetrics.DENSITY_DEFAULT;

        metrics.density = stableDensity;
        metrics.densityDpi = stableDpi;
        metrics.scaledDensity = stableDensity * fontRatio;
        configuration.densityDpi = stableDpi;
        res.updateConfiguration(configuration, metrics);
    }
}
