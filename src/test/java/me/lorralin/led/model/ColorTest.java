/*
 * Checks how KobaColor reads and writes RRGGBBAA hex, including as a plain JSON string through
 * Jackson. It also checks how a two-stop gradient is baked into per-LED colours, and that black
 * frames are sized to their own strip.
 */
package me.lorralin.led.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.lorralin.led.model.colors.AnimationColor;
import me.lorralin.led.model.colors.KobaColor;
import me.lorralin.led.model.colors.KobaGradient;
import me.lorralin.led.model.colors.KobaOutputColor;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.ObjectMapper;

class ColorTest {
    @Test
    void colorsParseAndWriteRrggbbaa() {
        // Six hex digits get alpha FF.
        assertEquals("#112233FF", new KobaColor("#112233").getHex());
        KobaColor color = new KobaColor("#11223344");
        assertEquals(0x11223344, color.getHexInt());
        ObjectMapper mapper = new ObjectMapper();
        assertEquals("\"#11223344\"", mapper.writeValueAsString(color));
        assertEquals("#AABBCCFF", mapper.readValue("\"#AABBCC\"", KobaColor.class).getHex());
    }

    private static List<KobaColor> bake(String from, String to, int ledCount) {
        KobaGradient gradient = new KobaGradient(List.of(
                new KobaGradient.GradientStop(0, 0, new KobaColor(from)),
                new KobaGradient.GradientStop(1, 100, new KobaColor(to))));
        // Stops at positions 0 and 100 are sampled once for each of ledCount LEDs.
        return new AnimationColor(AnimationColor.ColorType.GRADIENT, new KobaColor(), gradient).getColor(ledCount);
    }

    @Test
    void gradientStartsAndEndsOnItsStopsAndPassesThemInOklch() {
        List<KobaColor> colors = bake("#FF0000", "#0000FF", 5);
        assertEquals("#FF0000FF", colors.get(0).getHex());
        assertEquals("#0000FFFF", colors.get(4).getHex());
        // red to blue along the shorter hue arc passes magenta, not green
        int middle = colors.get(2).getHexInt() >>> 8;
        // Shifting out the alpha byte leaves 0xRRGGBB, which is split into channels.
        int r = middle >> 16, g = (middle >> 8) & 0xFF, b = middle & 0xFF;
        assertTrue(g < r && g < b && r > 0x80 && b > 0x80, colors.get(2).getHex());

        // Alpha is interpolated as well: going from 00 to FF over 3 LEDs puts 128 in the middle.
        assertEquals(128, bake("#FF000000", "#FF0000FF", 3).get(1).getAlpha());
        // A single LED takes the colour of the first stop.
        assertEquals("#FF0000FF", bake("#FF0000", "#0000FF", 1).get(0).getHex());
    }

    @Test
    void blackFramesAreEachTheirOwn() {
        // Two frames of different lengths must each keep their own size.
        KobaOutputColor longStrip = KobaOutputColor.createBlack(61);
        KobaOutputColor shortStrip = KobaOutputColor.createBlack(10);
        assertEquals(61, longStrip.getColors().size());
        assertEquals(10, shortStrip.getColors().size());
    }
}
