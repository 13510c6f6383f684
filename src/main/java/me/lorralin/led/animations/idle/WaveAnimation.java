package me.lorralin.led.animations.idle;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;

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
 * A wave animation that moves across an LED strip, fading at the tail end.
 * The wave can be configured to fade over distance, and it supports movement in both
 * directions (left and right) depending on the type of the animation.
 */
@Getter
@ToString(callSuper = true)
public class WaveAnimation extends ColoredAnimation implements Speed, Idle {

    /**
     * The length of the wave to be animated. This determines how wide the wave is across the LED strip.
     */
    @Setter
    private int length;

    /**
     * The speed of the wave.
     */
    @Setter
    private int speed;

    /**
     * If true, the wave fades toward its tail.
     * If false, the wave's opacity remains unchanged as it moves.
     */
    @Setter
    private boolean distance;

    /**
     * The type of the wave. This determines how the wave moves across the LED strip.
     */
    @Setter
    private WaveType type;

    /**
     * The current position of the wave along the LED strip.
     * This value determines where the wave starts and how it progresses.
     */
    @Setter
    @JsonIgnore
    private int state;

    /**
     * Used for the BOUNCE wave type, this toggles the direction of the wave's movement.
     * When the wave reaches the end, the bounce direction switches.
     */
    @Setter
    @JsonIgnore
    private boolean bounceDirection;

    static {
        register(
                () -> new WaveAnimation(2, 50, true, WaveType.DEFAULT, Map.of(AnimationColorType.FOREGROUND, new AnimationColor(), AnimationColorType.BACKGROUND, new AnimationColor().type(AnimationColor.ColorType.GRADIENT)))
        );
    }

    public WaveAnimation() {
        super(1);
    }

    /**
     * Constructor to initialize the WaveAnimation with custom parameters.
     *
     * @param length   the length of the wave
     * @param speed    the speed of wave movement
     * @param distance whether the wave fades over distance
     * @param type     the type of wave (DEFAULT, REVERSE, BOUNCE)
     * @param colors   the colors to use for the wave and background
     */
    public WaveAnimation(int length, int speed, boolean distance, WaveType type, Map<AnimationColorType, AnimationColor> colors) {
        super(1, colors);
        this.length = length;
        this.speed = speed;
        this.distance = distance;
        this.type = type;
        this.state = 0;
        this.bounceDirection = false;
    }

    @Override
    public KobaOutputColor getColors(LedStrip ledStrip) {
        // The background fill comes before the wave so that wave LEDs overwrite it.
        outputColors.clear(); // Clear previous colors

        AnimationColor bg = this.colors.get(AnimationColorType.BACKGROUND);
        AnimationColor fg = this.colors.get(AnimationColorType.FOREGROUND);

        // Fill the strip with the background color before drawing the wave
        outputColors.fill(bg.getColor(ledStrip.getLedCount()));

        // Render the wave based on its type
        switch (type) {
            case DEFAULT:
                // Render wave moving to the right
                for (int i = state; i < state + length; i++) {
                    // A single subtraction wraps positions past the end back to the start. With 10
                    // LEDs, state 9 and length 2, i = 10 lands on LED 0. Since state never exceeds
                    // ledCount, one subtraction suffices while length is at most ledCount.
                    int ledIdx = i < ledStrip.getLedCount() ? i : i - ledStrip.getLedCount();
                    setColor(ledStrip, fg, i, ledIdx);
                }
                // Reset the state when the wave reaches the end
                if (state >= ledStrip.getLedCount()) {
                    state = 0;
                }
                state++;
                break;

            case REVERSE:
                // Render wave moving to the left
                int lastLedIndex = ledStrip.getLedCount() - 1;
                for (int i = state; i < state + length; i++) {
                    // Mirrors the position from the far end. Negative results wrap by adding
                    // ledCount: with 10 LEDs, i = 10 gives -1, which becomes 9.
                    int ledIdx = lastLedIndex - i;
                    if (ledIdx < 0) {
                        ledIdx = lastLedIndex + (ledIdx + 1);
                    }
                    setColor(ledStrip, fg, i, ledIdx);
                }
                // Reset the state when the wave reaches the start
                if (state >= ledStrip.getLedCount()) {
                    state = 0;
                }
                state++;
                break;

            case BOUNCE:
                // Bounce the wave back and forth
                lastLedIndex = ledStrip.getLedCount() - 1;
                for (int i = state; i < state + length; i++) {
                    int ledIdx;

                    // Move wave to the right when bounceDirection is false
                    if (!bounceDirection) {
                        ledIdx = i < ledStrip.getLedCount() ? i : i - ledStrip.getLedCount();
                    } else {
                        // Move wave to the left when bounceDirection is true
                        ledIdx = lastLedIndex - i;
                        if (ledIdx < 0) {
                            ledIdx = lastLedIndex + (ledIdx + 1);
                        }
                    }

                    setColor(ledStrip, fg, i, ledIdx);
                }

                // Switch the direction of the bounce when the wave reaches the end of the strip
                if (state + length >= ledStrip.getLedCount()) {
                    this.bounceDirection = !this.bounceDirection;
                    state = 0;
                }
                state++;
                break;
        }


        // Calculate and store the difference between the previous and current colors
        var difference = ColorUtils.getDifference(previousColors, outputColors);
        previousColors.set(outputColors);

        return difference;
    }

    /**
     * Sets the color for the wave at the specified LED index, applying the fading effect if enabled.
     *
     * @param ledStrip The LED strip for which the colors are being generated.
     * @param animColor The animation color to apply.
     * @param i         The current index within the wave.
     * @param ledIdx    The corresponding index on the LED strip.
     */
    private void setColor(LedStrip ledStrip, AnimationColor animColor, int i, int ledIdx) {
        // i - state is the offset inside the wave, 0 to length-1, so the foreground color is
        // sampled across the wave rather than across the strip.
        var color = animColor.getColor(i - state, length);
        int alpha = color.getAlpha();

        // If fading with distance is enabled, adjust the alpha value based on the wave's position
        if (distance) {
            // Counts down from length at i == state (the tail for rightward movement) to 1 at the
            // leading LED. With length 6, offsets with distance 2 or more pass the 0.33 ratio.
            // Distance 6 gives alpha 155, distance 2 gives 235, and distance 1 keeps the color's
            // own alpha.
            float distance = (state + length) - i;
            if (distance / length >= 0.33) {
                // This replaces the color's alpha with a value based on 255 rather than scaling
                // it, and never goes below 0.
                alpha = (int) Math.max(0, 255 - (20 * (distance - 1)));
            }
        }

        // ledIdx has already been wrapped or mirrored by the caller. The local distance above
        // shadows the field only inside the if block.
        outputColors.set(ledIdx, color.withAlpha(alpha));
    }

    /**
     * Enumeration for different types of wave movement.
     */
    public enum WaveType {
        DEFAULT,  // Wave moves to the right
        REVERSE,  // Wave moves to the left
        BOUNCE;   // Wave bounces back and forth

        @JsonValue
        public String getValue() {
            return this.name().toLowerCase();
        }
    }
}
