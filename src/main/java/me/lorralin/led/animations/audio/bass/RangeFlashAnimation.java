/*
 * Flashes the foreground colors across the strip when the selected frequency band reaches a
 * threshold, then fades them out linearly over a configurable time. Each SoundPitch constant turns
 * an audio state into one band level, using the maximum for the combined ranges. The audio-aware
 * getColors sets a deadline when triggered, scales each color's alpha by the time remaining, and
 * returns ColorUtils.getDifference between the last and current frame. It then stores the current
 * frame as the previous one.
 */
package me.lorralin.led.animations.audio.bass;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.Getter;

import me.lorralin.led.animations.ColoredAnimation;
import me.lorralin.led.animations.audio.Audio;
import me.lorralin.led.audio.AudioProcessor;
import me.lorralin.led.audio.BandType;
import me.lorralin.led.model.LedStrip;
import me.lorralin.led.model.colors.AnimationColor;
import me.lorralin.led.model.colors.AnimationColorType;
import me.lorralin.led.model.colors.KobaColor;
import me.lorralin.led.model.colors.KobaOutputColor;
import me.lorralin.led.utils.ColorUtils;

@Getter
public class RangeFlashAnimation extends ColoredAnimation implements Audio {
    public enum SoundPitch {
        /**
         * Combined ranges take the loudest band, so bass 0.4 and sub-bass 0.95 give 0.95.
         */
        COMBINED_BASS((state) -> Math.max(state.bands.get(BandType.BASS), state.bands.get(BandType.SUB_BASS))),
        BASS((state) -> state.bands.get(BandType.BASS)),
        SUB_BASS((state) -> state.bands.get(BandType.SUB_BASS)),
        COMBINED_MID((state) -> Math.max(state.bands.get(BandType.UPPER_MID), Math.max(state.bands.get(BandType.LOW_MID), state.bands.get(BandType.MID)))),
        LOW_MID((state) -> state.bands.get(BandType.LOW_MID)),
        MID((state) -> state.bands.get(BandType.MID));

        private final Function<AudioProcessor.AudioState, Float> pitchFunction;

        @JsonValue
        public String getValue() {
            return this.name().toLowerCase();
        }

        SoundPitch(Function<AudioProcessor.AudioState, Float> pitchFunction) {
            this.pitchFunction = pitchFunction;
        }
    }

    /**
     * Compared inclusively against the band level: a level equal to the threshold triggers a
     * flash.
     */
    private float threshold;
    private long fadeOutTime;
    private SoundPitch soundPitch;

    /**
     * Absolute time in milliseconds when the current flash ends; 0 means no flash is pending.
     */
    @JsonIgnore
    private long fadeOutState;

    static {
        // The default instance triggers at 0.9 on combined bass and fades over 500 ms.
        register(
                () -> new RangeFlashAnimation(0.9f, 500L, SoundPitch.COMBINED_BASS, Map.of(AnimationColorType.FOREGROUND, new AnimationColor(), AnimationColorType.BACKGROUND, new AnimationColor().type(AnimationColor.ColorType.GRADIENT)))
        );
    }

    /**
     * Constructs a new {@code RangeFlashAnimation}.
     *
     * @param threshold           the audio threshold for flash activation
     * @param fadeOutTime         the duration of the fade-out effect in milliseconds
     * @param soundPitch          the frequency range to analyze
     * @param colors              the color scheme for the animation
     */
    public RangeFlashAnimation(float threshold, long fadeOutTime, SoundPitch soundPitch, Map<AnimationColorType, AnimationColor> colors) {
        super(102, colors);
        this.threshold = threshold;
        this.fadeOutTime = fadeOutTime;
        this.soundPitch = soundPitch;

        this.fadeOutState = 0L;
    }

    @Override
    public KobaOutputColor getColors(LedStrip ledStrip) {
        return null;
    }

    @Override
    public KobaOutputColor getColors(LedStrip ledStrip, AudioProcessor.AudioState audioState) {
        // Clearing first means frames outside a flash produce a cleared strip.
        this.outputColors.clear();

        AnimationColor fg = colors.get(AnimationColorType.FOREGROUND);

        float value = this.soundPitch.pitchFunction.apply(audioState);

        List<KobaColor> colors = fg.getColor(ledStrip.getLedCount());

        if (value >= this.threshold) {
            // Every frame at or above the threshold pushes the deadline forward, so sustained bass
            // holds full brightness.
            this.fadeOutState = System.currentTimeMillis() + this.fadeOutTime;
        }

        if (this.fadeOutState >= System.currentTimeMillis()) {
            long millisDiff = this.fadeOutState - System.currentTimeMillis();

            List<KobaColor> newColors = new ArrayList<>();
            for (KobaColor color : colors) {
                // Alpha scales with the remaining time, e.g. 250 ms left of 500 with alpha 200
                // gives 100.
                int alpha = (int) (((float) millisDiff / this.fadeOutTime) * color.getAlpha());
                newColors.add(color.withAlpha(alpha));
            }

            this.outputColors.fill(newColors);
        }

        KobaOutputColor difference = ColorUtils.getDifference(previousColors, this.outputColors);
        // Kept so the next frame's difference is computed against this one.
        this.previousColors.set(outputColors);

        return difference;
    }
}
