/*
 * Frequency bands that key AudioProcessor's range table and output maps.
 */
package me.lorralin.led.audio;

public enum BandType {
    SUB_BASS,
    BASS,
    LOW_MID,
    MID,
    UPPER_MID,
    PRESENCE,
    TREBLE,
    AIR
}
