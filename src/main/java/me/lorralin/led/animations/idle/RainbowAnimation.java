package me.lorralin.led.animations.idle;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.awt.Color;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import me.lorralin.led.animations.ColoredAnimation;
import me.lorralin.led.animations.Speed;
import me.lorralin.led.model.LedStrip;
import me.lorralin.led.model.colors.AnimationColor;
import me.lorralin.led.model.colors.AnimationColorType;
import me.lorralin.led.model.colors.KobaColor;
import me.lorralin.led.model.colors.KobaOutputColor;
import me.lorralin.led.utils.ColorUtils;

/**
 * An animation that displays a rainbow effect on the LED strip, with optional
 * movement and breathing functionality. The rainbow hues are spread evenly
 * across the LEDs.
 */
@Getter
@ToString(callSuper = true)
public class RainbowAnimation extends ColoredAnimation implements Speed, Idle {

    /**
     * Clamp range for breathingAlpha, so breathing never dims the strip below 10 percent of its
     * own alpha.
     */
    private static final double MIN = 0.1;
    private static final double MAX = 1.0;

    /**
     * The speed of the animation.
     */
    @Setter
    private int speed;

    /**
     * If true, the rainbow animation moves along the LED strip.
     */
    @Setter
    private boolean moving;

    /**
     * If true, the animation has a breathing effect, fading in and out.
     */
    @Setter
    private boolean breathing;

    /**
     * The color palette used to generate the rainbow effect.
     */
    @JsonIgnore
    @Setter
    private KobaColor[] rainbowPalette;

    /**
     * The current position of the rainbow along the LED strip.
     * This value determines where the animation is in the rainbow motion.
     */
    @JsonIgnore
    @Setter
    private int state;

    /**
     * The current alpha multiplier for the breathing effect.
     */
    @JsonIgnore
    @Setter
    private double breathingAlpha;

    /**
     * The direction for the breathing effect.
     */
    @JsonIgnore
    @Setter
    private int breathingDirection;

    /**
     * Phase fed into the sine for breathing. It only grows; sin handles the wrap.
     */
    @JsonIgnore
    @Setter
    private double progress = 0;

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * Reused for every conversion: '#' plus six hex digits. The returned String is built from a
     * copy of it.
     */
    private static final char[] HEX_BUFFER = new char[7];

    static {
        register(
                () -> new RainbowAnimation(50, false, true, Map.of(AnimationColorType.MAIN, new AnimationColor()))
        );
    }

    /**
     * Default constructor for RainbowAnimation.
     */
    public RainbowAnimation() {
        super(2);
    }

    /**
     * Constructor for RainbowAnimation with custom settings.
     *
     * @param speed    the speed of the animation
     * @param moving   whether the rainbow moves
     * @param breathing whether the rainbow breathes (fades in and out)
     * @param colors   a map of colors used in the animation
     */
    public RainbowAnimation(int speed, boolean moving, boolean breathing, Map<AnimationColorType, AnimationColor> colors) {
        super(2, colors);
        this.speed = speed;
        this.moving = moving;
        this.breathing = breathing;
        this.state = 0;  // Initial position in the rainbow
        this.breathingDirection = 1;
    }

    /**
     * Generates the output colors for the given LED strip based on the current state of the animation.
     *
     * @param ledStrip The LED strip to render the animation on.
     * @return The computed difference between the previous and current LED colors.
     */
    @Override
    public KobaOutputColor getColors(LedStrip ledStrip) {
        int ledCount = ledStrip.getLedCount();
        ensurePaletteInitialized(ledCount);

        // Clear previous output colors
        outputColors.clear();

        // Handle breathing (alpha fade in/out) effect
        if (breathing) {
            progress += 0.08;
            // progress advances 0.08 per frame, so one sine cycle is about 78 frames. 1 - sin
            // spans 0 to 2, and the clamp keeps it in 0.1 to 1.0. At progress near pi/2 the strip
            // is at its dimmest (0.1). For roughly half of each cycle, sin is negative and the
            // value stays pinned at full brightness.
            breathingAlpha = Math.max(MIN, Math.min(MAX, 1.0 - Math.sin(progress)));
        }

        // Rainbow color selection and animation movement
        for (int i = 0; i < ledCount; i++) {
            // Rotates the palette by state: with 10 LEDs and state 3, LED 0 shows palette entry 3
            // and LED 7 shows entry 0.
            int paletteIndex = (i + state) % ledCount;
            // state keeps advancing while not moving, so turning moving on resumes from the
            // current offset rather than from 0.
            if (!moving) {
                paletteIndex = i;
            }

            // Apply breathing effect if enabled
            if (breathing) {
                var c = rainbowPalette[paletteIndex];
                outputColors.set(i, c.withAlpha((int) (c.getAlpha() * breathingAlpha)));
            } else {
                outputColors.set(i, rainbowPalette[paletteIndex]);
            }
        }

        // Increment state for the next frame, looping around the rainbow
        state = (state + 1) % ledCount;

        // Get the difference in colors since the last frame and store it
        var difference = ColorUtils.getDifference(previousColors, outputColors);
        previousColors.set(outputColors);

        return difference;
    }

    /**
     * Ensures that the rainbow palette is initialized for the given LED count.
     * If the palette has not been initialized or the LED count has changed,
     * it creates a new rainbow palette.
     *
     * @param ledCount the number of LEDs in the strip
     */
    private void ensurePaletteInitialized(int ledCount) {
        // The palette length always equals ledCount, which keeps every paletteIndex above in
        // range. A changed strip length rebuilds it.
        if (rainbowPalette == null || rainbowPalette.length != ledCount) {
            rainbowPalette = new KobaColor[ledCount];
            for (int i = 0; i < ledCount; i++) {
                // Hue runs from 0 up to just below 1, so the last LED stops short of wrapping back
                // to red. With 4 LEDs the hues are 0, 0.25, 0.5 and 0.75.
                float hue = (float) i / ledCount; // Hue distributed evenly across the rainbow
                Color awtColor = Color.getHSBColor(hue, 1.0f, 1.0f); // Full saturation and brightness
                rainbowPalette[i] = new KobaColor(rgbToHex(awtColor.getRed(), awtColor.getGreen(), awtColor.getBlue()));
            }
        }
    }

    /**
     * Converts an RGB color to a hexadecimal string representation.
     *
     * @param r the red component of the color (0-255)
     * @param g the green component of the color (0-255)
     * @param b the blue component of the color (0-255)
     * @return the hexadecimal color string (e.g., "#FF0000" for red)
     */
    private String rgbToHex(int r, int g, int b) {
        HEX_BUFFER[0] = '#';
        // Each component is split into its high and low nibble: r = 200 (0xC8) gives 'C' then '8'.
        // Bits above the low byte are masked away.
        HEX_BUFFER[1] = HEX_ARRAY[(r >> 4) & 0xF];
        HEX_BUFFER[2] = HEX_ARRAY[r & 0xF];
        HEX_BUFFER[3] = HEX_ARRAY[(g >> 4) & 0xF];
        HEX_BUFFER[4] = HEX_ARRAY[g & 0xF];
        HEX_BUFFER[5] = HEX_ARRAY[(b >> 4) & 0xF];
        HEX_BUFFER[6] = HEX_ARRAY[b & 0xF];
        return new String(HEX_BUFFER);
    }
}
