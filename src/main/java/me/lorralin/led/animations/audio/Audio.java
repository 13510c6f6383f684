/*
 * Animations implementing this are rendered by Main with a fresh audio-state copy each tick.
 */
package me.lorralin.led.animations.audio;

import me.lorralin.led.audio.AudioProcessor;
import me.lorralin.led.model.LedStrip;
import me.lorralin.led.model.colors.KobaOutputColor;

public interface Audio {
    KobaOutputColor getColors(LedStrip ledStrip, AudioProcessor.AudioState audioState);
}
