/*
 * On each bass hit, starts a wave at the strip's center that travels outward in both directions
 * over a background fill. Waves are stored as head positions on the upper half, drawn into
 * waveColors, then copied and mirrored onto outputColors so both halves match. Positions advance
 * one LED per stepTime, derived from waveTime and the strip length, and waves are dropped once
 * they pass the strip's end. Each call returns the difference from the previous frame and stores
 * this frame as previous.
 */
package me.lorralin.led.animations.audio.bass;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

import me.lorralin.led.animations.BaseAnimation;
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
public class OuterWaveBassAnimation extends ColoredAnimation implements Audio {

    static {
        BaseAnimation.register(() -> new OuterWaveBassAnimation(
                0.9f,
                150, 4,
                Map.of(
                        AnimationColorType.FOREGROUND, new AnimationColor(),
                        AnimationColorType.BACKGROUND, new AnimationColor().type(AnimationColor.ColorType.GRADIENT)
                )
        ));
    }

    /**
     * A wave's head, as an offset in LEDs from the center.
     */
    @AllArgsConstructor
    private static class Wave {
        private int position;

        /**
         * Returns the same wave, allowing chained calls.
         */
        public Wave increasePosition() {
            this.position++;
            return this;
        }
    }

    //settings
    private float threshold;
    /**
     * Milliseconds a wave should take to travel from the center to the end.
     */
    private long waveTime;
    /**
     * Number of LEDs lit behind and including the head.
     */
    private int waveLength;
    //animation status
    @JsonIgnore
    private long stepTime;
    @JsonIgnore
    private final List<Wave> waves;
    /**
     * Per-frame scratch buffer of the upper half's wave pixels, before mirroring.
     */
    @JsonIgnore
    private final KobaOutputColor waveColors;
    /**
     * Time at which the next position step is due.
     */
    @JsonIgnore
    private long nextStep;
    /**
     * Earliest time a new wave may start.
     */
    @JsonIgnore
    private long newWaveCooldown;

    public OuterWaveBassAnimation(float threshold, long waveTime, int waveLength, Map<AnimationColorType, AnimationColor> colors) {
        super(101, colors);
        this.threshold = threshold;
        this.waveTime = waveTime;
        this.waveLength = waveLength;
        this.waves = new ArrayList<>();
        this.waveColors = new KobaOutputColor();
        this.newWaveCooldown = 0;
        this.nextStep = 0;
    }

    @Override
    public KobaOutputColor getColors(LedStrip ledStrip) {
        return null;
    }

    @Override
    public KobaOutputColor getColors(LedStrip ledStrip, AudioProcessor.AudioState audioState) {
        long unixTime = System.currentTimeMillis();
        // Half the strip per waveTime: 150 ms over 60 LEDs gives 150 / 30 = 5 ms per step.
        this.stepTime = this.waveTime / (ledStrip.getLedCount() / 2);
        outputColors.clear();
        AnimationColor bg = colors.get(AnimationColorType.BACKGROUND);
        // The background is painted first, and wave pixels overwrite it during mirroring.
        outputColors.fill(bg.getColor(ledStrip.getLedCount()));
        waveColors.clear();

        // At most one step per call, so waves move at most one LED per frame even when stepTime is
        // shorter than the frame interval.
        if (nextStep <= unixTime) {
            stepWaves(ledStrip);
            nextStep = unixTime + this.stepTime;
        }

        float bass = audioState.bands.get(BandType.BASS) > audioState.bands.get(BandType.SUB_BASS) ? audioState.bands.get(BandType.BASS) : audioState.bands.get(BandType.SUB_BASS);

        if (bass >= threshold && newWaveCooldown <= unixTime) {
            startNewWave();
            // A 10 ms cooldown is shorter than Main's 16 ms tick, so a wave can start on every
            // tick while bass stays at threshold.
            newWaveCooldown = unixTime + 10;
        }
        drawAllWave(ledStrip);
        // Must run after drawAllWave, since it copies what drawing wrote into waveColors.
        mirrorOutputColors(ledStrip);

        KobaOutputColor difference = ColorUtils.getDifference(this.previousColors, this.outputColors);
        this.previousColors.set(this.outputColors);
        return difference;
    }

    /**
     * Writes each wave pixel at its index and at its mirror from the far end: with 60 LEDs, index
     * 33 also goes to 59 − 33 = 26.
     */
    private void mirrorOutputColors(LedStrip ledStrip) {
        int last = ledStrip.getLedCount() - 1;

        // Iterates over a snapshot of the wave pixels while writing into outputColors.
        for (Map.Entry<Integer, KobaColor> entry : new HashMap<>(this.waveColors.getColors()).entrySet()) {
            this.outputColors.set(entry.getKey(), entry.getValue());
            this.outputColors.set(last - entry.getKey(), entry.getValue());
        }
    }

    private void drawAllWave(LedStrip ledStrip) {
        for (Wave wave : new ArrayList<>(waves)) {
            drawWave(wave, ledStrip);
        }
    }

    /**
     * Iterates over a copy so waves can be removed during the loop; with 60 LEDs a wave is dropped
     * on reaching position 30, after its head was last drawn at LED 59.
     */
    private void stepWaves(LedStrip ledStrip) {
        for (Wave wave : new ArrayList<>(waves)) {
            wave.increasePosition();
            if (wave.position > ((ledStrip.getLedCount() - 1) / 2)) {
                waves.remove(wave);
            }
        }
    }

    private void startNewWave() {
        Wave wave = new Wave(0);
        waves.add(wave);
    }

    /**
     * With 60 LEDs the center is 30; a wave at position 3 with length 4 lights LEDs 33, 32, 31 and
     * 30 with their per-index foreground colors.
     */
    private void drawWave(Wave wave, LedStrip ledStrip) {
        int center = ledStrip.getLedCount() / 2;
        AnimationColor bg = colors.get(AnimationColorType.BACKGROUND);
        AnimationColor fg = colors.get(AnimationColorType.FOREGROUND);

        for (int i = 0; i < waveLength; i++) {
            int idx = wave.position - i;
            if (idx >= 0) {
                waveColors.set(center + idx, fg.getColor(center + idx, ledStrip.getLedCount()));
            }
        }

        // Once the tail has left the center, the LED just behind it is reset to background:
        // position 5 with length 4 resets LED 31.
        if (wave.position > waveLength) {
            waveColors.set(center + wave.position - waveLength, bg.getColor(center + wave.position - waveLength, ledStrip.getLedCount()));
        }
    }
}
