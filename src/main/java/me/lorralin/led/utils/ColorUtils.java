/*
 * Static colour helpers: finding which LED entries changed between two output frames, and parsing
 * #RRGGBB or #RRGGBBAA strings into fractions, alpha values or KobaColor objects.
 */
package me.lorralin.led.utils;

import java.util.Map;

import me.lorralin.led.model.colors.KobaColor;
import me.lorralin.led.model.colors.KobaOutputColor;

public class ColorUtils {

    /**
     * Returns the whole current frame when there is no previous one, and null when nothing
     * changed. Otherwise it returns a new frame holding only keys whose colour is new or
     * different; keys found only in previous are dropped.
     */
    public static KobaOutputColor getDifference(KobaOutputColor previous, KobaOutputColor current) {
        if (previous == null) return current;
        if (previous.isEquals(current)) return null;

        KobaOutputColor difference = new KobaOutputColor();

        for (Map.Entry<Integer, KobaColor> currentEntry : current.getColors().entrySet()) {
            if (previous.getColors().containsKey(currentEntry.getKey()) && previous.getColors().get(currentEntry.getKey()).isEquals(currentEntry.getValue())) {
                continue;
            }
            difference.set(currentEntry.getKey(), currentEntry.getValue());
        }

        if (difference.getColors().isEmpty()) return null;
        return difference;
    }

    public static double[] hexToRgb(String hex) {
        // Each channel becomes a fraction, so "#FF8000" gives 1.0, about 0.502 and 0.0. Any alpha
        // digits are ignored.
        return new double[]{
                Integer.valueOf(hex.substring(1, 3), 16) / 255.0,
                Integer.valueOf(hex.substring(3, 5), 16) / 255.0,
                Integer.valueOf(hex.substring(5, 7), 16) / 255.0
        };
    }

    public static int getAlphaFromHex(String hex) {
        // Any length other than 9 means there is no alpha pair, so the result is full opacity,
        // 255.
        if (hex.length() != 9) return 255;
        return Integer.parseInt(hex.substring(7, 9), 16);
    }

    public static String getHex(String hex) {
        // Strings shorter than 7 fall back to DEFAULT_COLOR, and longer ones are cut so
        // "#11223344" becomes "#112233".
        if (hex.length() < 7) return ColorConstants.DEFAULT_COLOR;
        if (hex.length() == 7) return hex;
        return hex.substring(0, 7);
    }

    public static KobaColor getColorFromHex(String hex) {
        KobaColor color = new KobaColor(ColorConstants.DEFAULT_COLOR);
        if (!hex.startsWith("#")) return color;

        if (hex.length() == 7) {
            return new KobaColor(hex, 255);
        } else if (hex.length() == 9) {
            int alpha = Integer.parseInt(hex.substring(7, 9), 16);
            return new KobaColor(hex, alpha);
        }

        return color;
    }
}
