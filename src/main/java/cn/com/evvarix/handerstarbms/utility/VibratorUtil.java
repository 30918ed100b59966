package cn.com.evvarix.handerstarbms.utility;

import android.content.Context;
import android.os.Vibrator;

/**
 * Starts and stops the alarm vibration. The vibrator of the last start is kept so that
 * cancelVibrate can stop it from anywhere.
 */
public class VibratorUtil {
    private static Vibrator vibrator;

    /**
     * pattern alternates wait and vibrate times in ms, starting with a wait. With isRepeat the
     * pattern repeats from its start until cancelVibrate; otherwise it runs once.
     */
    public static void Vibrate(Context context, long[] pattern, boolean isRepeat) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(pattern, isRepeat ? 0 : -1);
        }
    }

    public static void cancelVibrate() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }
}
