package cn.com.evvarix.handerstarbms.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Hex conversion for the BMS frames, dp conversion and app restart.
 */
public class Utils {
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * Decodes a hex string, two characters a byte, either case: "0103d0" gives {0x01, 0x03, 0xd0}.
     * Whitespace is skipped. An odd count of digits is read with a leading 0. Null gives an empty
     * array.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        StringBuilder digits = new StringBuilder(hex.length());
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            if (!Character.isWhitespace(c)) {
                digits.append(c);
            }
        }
        if (digits.length() % 2 != 0) {
            digits.insert(0, '0');
        }
        int len = digits.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            int high = Character.digit(digits.charAt(i * 2), 16);
            int low = Character.digit(digits.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex string: " + hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * Encodes bytes as lower-case hex, two characters each, like the app's command literals:
     * {0x01, 0x10, 0xa8} gives "0110a8". Null gives "".
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xff;
            chars[i * 2] = HEX_CHARS[v >>> 4];
            chars[i * 2 + 1] = HEX_CHARS[v & 0x0f];
        }
        return new String(chars);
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
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
