/*
 * Turns a gradient's stops into one color per LED, spread evenly over positions 0 to 1.
 * bakeGradient picks each LED's position, colorAt finds the pair of stops around it, and mix
 * converts both stops to OKLCH, interpolates lightness, chroma and hue, then converts back through
 * OKLab to an sRGB hex string. Alpha is interpolated on its own. colorAt scans stops in list
 * order, so positions are expected to ascend; with ledCount above zero, an empty stop list throws.
 */
package me.lorralin.led.utils.gradient;

import java.util.List;

import me.lorralin.led.model.colors.KobaColor;
import me.lorralin.led.model.colors.KobaGradient;
import me.lorralin.led.utils.ColorUtils;

/**
 * Bakes a gradient into one color per LED, interpolating between the stops in OKLCH
 * (hue along the shorter arc) and the alpha linearly.
 */
public final class ClaudeOklchGradientUtils {

    private ClaudeOklchGradientUtils() {
    }

    /**
     * A ledCount of 0 yields an empty array, and a negative one throws NegativeArraySizeException.
     */
    public static KobaColor[] bakeGradient(KobaGradient gradient, int ledCount) {
        List<KobaGradient.GradientStop> stops = gradient.getStops();
        KobaColor[] colors = new KobaColor[ledCount];
        for (int i = 0; i < ledCount; i++) {
            // e.g. 5 LEDs map to t = 0, 0.25, 0.5, 0.75 and 1; a single LED takes t=0, the first
            // stop's color.
            double t = ledCount > 1 ? (double) i / (ledCount - 1) : 0;
            colors[i] = colorAt(stops, t);
        }
        return colors;
    }

    private static KobaColor colorAt(List<KobaGradient.GradientStop> stops, double t) {
        KobaGradient.GradientStop first = stops.get(0);
        // Positions before the first stop clamp to its color, and positions past the last stop
        // fall through to the final return.
        if (t <= first.position()) return first.color();
        for (int i = 1; i < stops.size(); i++) {
            KobaGradient.GradientStop from = stops.get(i - 1);
            KobaGradient.GradientStop to = stops.get(i);
            if (t <= to.position()) {
                double span = to.position() - from.position();
                // e.g. stops at 0.2 and 0.6 with t=0.5 give f=0.75; two stops at the same position
                // give span 0, and f=1 makes a hard edge to the later color.
                return mix(from.color(), to.color(), span > 0 ? (t - from.position()) / span : 1);
            }
        }
        return stops.get(stops.size() - 1).color();
    }

    private static KobaColor mix(KobaColor from, KobaColor to, double f) {
        double[] a = toOklch(from);
        double[] b = toOklch(to);
        // an achromatic color has no hue: it takes the other's
        if (a[1] < 1e-4) a[2] = b[2];
        if (b[1] < 1e-4) b[2] = a[2];
        double dh = b[2] - a[2];
        // e.g. from 350° to 10°, dh starts at -340° and wraps to +20°, so hue passes through 0°
        // rather than 180°.
        if (dh > Math.PI) dh -= 2 * Math.PI;
        if (dh < -Math.PI) dh += 2 * Math.PI;

        double l = a[0] + (b[0] - a[0]) * f;
        double c = a[1] + (b[1] - a[1]) * f;
        double h = a[2] + dh * f;
        // e.g. alpha from 255 to 0 at f=0.5 gives 127.5, rounded to 128.
        int alpha = (int) Math.round(from.getAlpha() + (to.getAlpha() - from.getAlpha()) * f);
        // h may leave [-π,π], which cos and sin tolerate when turning hue and chroma back into
        // OKLab a and b.
        return new KobaColor(fromOklab(l, c * Math.cos(h), c * Math.sin(h)), alpha);
    }

    /**
     * sRGB → linear → OKLab → LCh: {L, C, h (radians)}
     */
    private static double[] toOklch(KobaColor color) {
        double[] rgb = ColorUtils.hexToRgb(color.getHex());
        double r = toLinear(rgb[0]);
        double g = toLinear(rgb[1]);
        double b = toLinear(rgb[2]);

        // Linear RGB goes to LMS responses; cbrt also accepts negatives, so no channel yields NaN
        // here.
        double l = Math.cbrt(0.4122214708 * r + 0.5363325363 * g + 0.0514459929 * b);
        double m = Math.cbrt(0.2119034982 * r + 0.6806995451 * g + 0.1073969566 * b);
        double s = Math.cbrt(0.0883024619 * r + 0.2817188376 * g + 0.6299787005 * b);

        double labL = 0.2104542553 * l + 0.7936177850 * m - 0.0040720468 * s;
        double labA = 1.9779984951 * l - 2.4285922050 * m + 0.4505937099 * s;
        double labB = 0.0259040371 * l + 0.7827717662 * m - 0.8086757660 * s;
        // atan2 returns hue in [-π,π], and for a gray input chroma is near zero, which mix treats
        // as having no hue.
        return new double[]{labL, Math.hypot(labA, labB), Math.atan2(labB, labA)};
    }

    /**
     * OKLab → linear → sRGB, clamped, as "#RRGGBB".
     */
    private static String fromOklab(double labL, double labA, double labB) {
        // Cubing undoes the cube roots of toOklch; interpolated colors can fall outside sRGB,
        // giving channels below 0 or above 1 that toByte clamps.
        double l = Math.pow(labL + 0.3963377774 * labA + 0.2158037573 * labB, 3);
        double m = Math.pow(labL - 0.1055613458 * labA - 0.0638541728 * labB, 3);
        double s = Math.pow(labL - 0.0894841775 * labA - 1.2914855480 * labB, 3);

        double r = 4.0767416621 * l - 3.3077115913 * m + 0.2309699292 * s;
        double g = -1.2684380046 * l + 2.6097574011 * m - 0.3413193965 * s;
        double b = -0.0041960863 * l - 0.7034186147 * m + 1.7076147010 * s;
        return String.format("#%02X%02X%02X", toByte(r), toByte(g), toByte(b));
    }

    private static double toLinear(double c) {
        // sRGB decoding on a channel in 0..1: linear below 0.04045, a 2.4 power curve above.
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    private static int toByte(double linear) {
        // Inverse of toLinear, clamped after encoding; e.g. linear 0.5 encodes to about 0.735,
        // then 187.5, rounded to 188.
        double c = linear <= 0.0031308 ? 12.92 * linear : 1.055 * Math.pow(linear, 1 / 2.4) - 0.055;
        return (int) Math.round(Math.max(0.0, Math.min(1.0, c)) * 255);
    }
}
