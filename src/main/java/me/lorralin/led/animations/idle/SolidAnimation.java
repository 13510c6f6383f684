package me.lorralin.led.animations.idle;

import java.util.Map;

import lombok.ToString;

import me.lorralin.led.animations.ColoredAnimation;
import me.lorralin.led.model.LedStrip;
import me.lorralin.led.model.colors.AnimationColor;
import me.lorralin.led.model.colors.AnimationColorType;
import me.lorralin.led.model.colors.KobaOutputColor;
import me.lorralin.led.utils.ColorUtils;

/**
 * Fills the whole LED strip with the main color.
 */
@ToString(callSuper = true)
public class SolidAnimation extends ColoredAnimation implements Idle {

    static {
        register(
                () -> new SolidAnimation(Map.of(AnimationColorType.MAIN, new AnimationColor()))
        );
    }

    /**
     * Generates the KobaOutputColor based on the main color.
     *
     * @param ledStrip the LED strip to generate colors for
     * @return the generated KobaOutputColor
     */
    @Override
    public KobaOutputColor getColors(LedStrip ledStrip) {
        // Clearing first means the frame is built only from the main color. The result is the
        // change against the previous frame, and this frame becomes the baseline for the next
        // call.
        this.outputColors.clear();
        this.outputColors.fill(colors.get(AnimationColorType.MAIN).getColor(ledStrip.getLedCount()));

        var difference = ColorUtils.getDifference(previousColors, this.outputColors);
        this.previousColors.set(outputColors);

        return difference;
    }

    public SolidAnimation() { super(0); }

    /**
     * Constructor to initialize with specific main color.
     *
     * @param colors Map of colors for the animation
     */
    public SolidAnimation(Map<AnimationColorType, AnimationColor> colors) {
        super(0, colors);
    }
}
