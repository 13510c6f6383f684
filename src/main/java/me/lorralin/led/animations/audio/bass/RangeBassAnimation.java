/*
 * Flashes the foreground colors across the strip when the louder of the bass and sub-bass bands
 * reaches threshold, then fades them out linearly over fadeOutTime ms. Unlike BassAnimation, it
 * reads the clock separately for the hit, the window check and the alpha. Each call rebuilds
 * outputColors and returns ColorUtils' difference from the previous frame, then stores this frame
 * as previous. The static block registers a default with threshold 0.9, a 500 ms fade and a
 * gradient background.
 */
package me.lorralin.led.animations.audio.bass;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

public class RangeBassAnimation extends ColoredAnimation implements Audio {

    static {
        BaseAnimation.register(() -> new RangeBassAnimation(
                0.9f,
                500,
                Map.of(
                        AnimationColorType.FOREGROUND, new AnimationColor(),
                        AnimationColorType.BACKGROUND, new AnimationColor().type(AnimationColor.ColorType.GRADIENT)
                )
        ));
    }
    //settings
    private float threshold;
    private long fadeOutTime;
    //animation status
    @JsonIgnore
    private long fadeOutState;

    public RangeBassAnimation(float threshold, long fadeOutTime, Map<AnimationColorType, AnimationColor> colors) {
        // Passes id 100 to the base class.
        super(100, colors);
        this.threshold = threshold;
        this.fadeOutTime = fadeOutTime;
        this.fadeOutState = 0;
    }

    /**
     * Never used for this class by Main, which calls the audio overload for Audio instances.
     */
    @Override
    public KobaOutputColor getColors(LedStrip ledStrip) {
        return null;
    }

    public KobaOutputColor getColors(LedStrip ledStrip, AudioProcessor.AudioState audioState) {
        // Cleared every call, so after the fade window the returned frame is empty.
        outputColors.clear();
        AnimationColor fg = colors.get(AnimationColorType.FOREGROUND);

        float bass = audioState.bands.get(BandType.BASS) > audioState.bands.get(BandType.SUB_BASS) ? audioState.bands.get(BandType.BASS) : audioState.bands.get(BandType.SUB_BASS);
        // This local list shadows the colors field from here on.
        List<KobaColor> colors = fg.getColor(ledStrip.getLedCount());

        if (bass >= threshold) {
            // Each hit restarts the full window from the current time.
            fadeOutState = System.currentTimeMillis() + fadeOutTime;
        }
        // The check and millisDiff each read the clock again, so they may use slightly different
        // instants.
        if (fadeOutState >= System.currentTimeMillis()) {
            long millisDiff = fadeOutState - System.currentTimeMillis();

            List<KobaColor> newColors = new ArrayList<>();
            for (KobaColor color : colors) {
                // Alpha scales with time left: 400 ms left of a 500 ms fade on alpha 200 gives
                // 160.
                int alpha = (int) (((float) millisDiff / fadeOutTime) * color.getAlpha());
                newColors.add(color.withAlpha(alpha));
            }
            outputColors.fill(newColors);
        }

        // The difference must be taken before previousColors is overwritten, or the frame would be
        // compared with itself.
        KobaOutputColor difference = ColorUtils.getDifference(this.previousColors, this.outputColors);
        this.previousColors.set(this.outputColors);
        return difference;
    }

}
