/*
 * Main turns getSpeed into the delay between frames as speed/100 × 500 ms.
 */
package me.lorralin.led.animations;

public interface Speed {
    int getSpeed();
}
