/*
 * Forces the seven animation classes to be loaded and initialized when init() is called, so their
 * static setup has run before they are first used.
 */
package me.lorralin.led.utils;

import me.lorralin.led.animations.audio.bass.BassAnimation;
import me.lorralin.led.animations.audio.bass.BassTrebleAnimation;
import me.lorralin.led.animations.audio.bass.OuterWaveBassAnimation;
import me.lorralin.led.animations.audio.bass.RangeFlashAnimation;
import me.lorralin.led.animations.idle.RainbowAnimation;
import me.lorralin.led.animations.idle.SolidAnimation;
import me.lorralin.led.animations.idle.WaveAnimation;

public class AnimationBootstrap {
    // betölti az animáció osztályokat
    public static void init() {
        // Class.forName with one argument runs each class's static initializers, which a class
        // literal alone would not do. A ClassNotFoundException is rethrown unchecked.
        try {
            Class.forName(SolidAnimation.class.getName());
            Class.forName(WaveAnimation.class.getName());
            Class.forName(RainbowAnimation.class.getName());
            Class.forName(BassAnimation.class.getName());
            Class.forName(OuterWaveBassAnimation.class.getName());
            Class.forName(RangeFlashAnimation.class.getName());
            Class.forName(BassTrebleAnimation.class.getName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
