package cn.com.evvarix.handerstarbms.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Hex conversion for the BMS frames, dp conversion and app restart.
 */
public class Utils {

    /**
     * Decodes a hex string, two characters a byte, either case: "0103d0" gives {0x01, 0x03, 0xd0}.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Encodes bytes as lower-case hex, two characters each, like the app's command literals:
     * {0x01, 0x10, 0xa8} gives "0110a8".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Encodes a notification packet as lower-case hex with no separators, the same as
     * bytesToHexString, so that packets can be joined into one frame string.
     */
    public static String bytesToHexFun(byte[] bytes) {
        return bytesToHexString(bytes);
    }

    /**
     * Converts dp to pixels with the context's density, rounded to the nearest pixel.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Starts cls as the only activity of a new task, so every open screen is closed and rebuilt
     * (with the new language, for example), and finishes the calling activity.
     */
    public static void restartApp(Activity activity, Class<?> cls) {
        Intent intent = new Intent(activity, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
