package me.lorralin.led.animations.idle;

import me.lorralin.led.model.LedStrip;
import me.lorralin.led.model.colors.KobaOutputColor;

/**
 * Interface for all animations that can work in idle mode.
 */
public interface Idle {

    /**
     * Retrieves the output colors for the LED strip in idle mode.
     *
     * @param ledStrip the LED strip to generate colors for
     * @return the output colors for the LED strip
     */
    public KobaOutputColor getColors(LedStrip ledStrip);

}
