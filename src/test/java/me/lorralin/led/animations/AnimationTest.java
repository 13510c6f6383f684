/*
 * Renders each animation on a strip that holds it as its only animation, calling getColors once
 * per frame, and checks both the returned change set and the full frame kept in getPreviousColors.
 * render sets every audio band to 0 and then the named bands to 1, and passes that state only to
 * animations implementing Audio. lit and alphas read the last full frame sorted by LED index, so
 * assertions compare positions and alphas in strip order. Tests of fading or spreading animations
 * sleep between frames, because those animations move on elapsed time.
 */
package me.lorralin.led.animations;

import static me.lorralin.led.model.colors.AnimationColorType.BACKGROUND;
import static me.lorralin.led.model.colors.AnimationColorType.FOREGROUND;
import static me.lorralin.led.model.colors.AnimationColorType.MAIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import me.lorralin.led.animations.audio.Audio;
import me.lorralin.led.animations.audio.bass.BassAnimation;
import me.lorralin.led.animations.audio.bass.BassTrebleAnimation;
import me.lorralin.led.animations.audio.bass.OuterWaveBassAnimation;
import me.lorralin.led.animations.audio.bass.RangeFlashAnimation;
import me.lorralin.led.animations.idle.RainbowAnimation;
import me.lorralin.led.animations.idle.SolidAnimation;
import me.lorralin.led.animations.idle.WaveAnimation;
import me.lorralin.led.animations.idle.WaveAnimation.WaveType;
import me.lorralin.led.audio.AudioProcessor;
import me.lorralin.led.audio.BandType;
import me.lorralin.led.model.LedStrip;
import me.lorralin.led.model.colors.AnimationColor;
import me.lorralin.led.model.colors.AnimationColorType;
import me.lorralin.led.model.colors.KobaColor;
import me.lorralin.led.model.colors.KobaGradient;
import me.lorralin.led.model.colors.KobaOutputColor;
import me.lorralin.led.utils.AnimationBootstrap;

import org.junit.jupiter.api.Test;

/**
 * Each animation rendered as Main's scheduler does it: the strip's selected animation, frame by frame.
 */
class AnimationTest {
    /**
     * Red main and foreground on a black background, used by every test that does not pass its own
     * map.
     */
    private static final Map<AnimationColorType, AnimationColor> COLORS = Map.of(
            MAIN, solid("#FF0000"), FOREGROUND, solid("#FF0000"), BACKGROUND, solid("#000000"));

    private static AnimationColor solid(String hex) {
        return new AnimationColor(AnimationColor.ColorType.SOLID, new KobaColor(hex), new KobaGradient());
    }

    private static LedStrip strip(int ledCount, BaseAnimation animation) {
        // Id 1 and pin 0, powered, and the single animation is selected through its own id.
        return new LedStrip(1, "Teszt", 0, ledCount, true, animation.getId(), List.of(animation));
    }

    private static KobaOutputColor render(LedStrip strip, BandType... loud) {
        AudioProcessor.AudioState state = new AudioProcessor.AudioState();
        // Every band starts at 0, so bands not listed read as silent rather than missing.
        for (BandType band : BandType.values()) state.bands.put(band, 0f);
        for (BandType band : loud) state.bands.put(band, 1f);
        BaseAnimation animation = strip.getSelectedAnimation();
        // Audio animations receive the band state and the others use plain getColors; a null
        // result means nothing changed since the last frame.
        return animation instanceof Audio audio ? audio.getColors(strip, state) : animation.getColors(strip);
    }

    /** The LEDs of the whole frame shown now that carry the given RGB. */
    private static List<Integer> lit(LedStrip strip, String rgb) {
        List<Integer> lit = new ArrayList<>();
        // The TreeMap sorts by LED index; the prefix match lets "#FF0000" accept any alpha, while
        // "#FF0000FF" requires full opacity.
        new TreeMap<>(strip.getSelectedAnimation().getPreviousColors().getColors()).forEach((led, color) -> {
            if (color.getHex().startsWith(rgb)) lit.add(led);
        });
        return lit;
    }

    private static List<Integer> alphas(LedStrip strip) {
        // The alpha of each LED in index order.
        return new ArrayList<>(new TreeMap<>(strip.getSelectedAnimation().getPreviousColors().getColors()).values())
                .stream().map(KobaColor::getAlpha).toList();
    }

    @Test
    void stripSelectsTheAnimationWhoseIdIsSet() {
        // Registers the animation types before the default list is built.
        AnimationBootstrap.init();
        LedStrip strip = new LedStrip();
        // The id is set before the list arrives, which checks that selection still resolves once
        // the animations are set.
        strip.setAnimation(101);
        strip.setAnimations(BaseAnimation.getDefaultAnimations());
        assertInstanceOf(OuterWaveBassAnimation.class, strip.getSelectedAnimation());
        strip.setAnimation(2);
        assertInstanceOf(RainbowAnimation.class, strip.getSelectedAnimation());
    }

    @Test
    void solidFillsTheStripOnceAndThenSendsNothing() {
        LedStrip strip = strip(10, new SolidAnimation(COLORS));
        // The first frame sends all 10 LEDs, fully opaque red.
        KobaOutputColor first = render(strip);
        assertEquals(10, first.getColors().size());
        assertEquals(10, lit(strip, "#FF0000FF").size());
        // The second frame has nothing new, so null comes back.
        assertNull(render(strip));
    }

    private static List<List<Integer>> waveFrames(WaveType type, int ledCount, int frames) {
        // Two LEDs are lit per frame without fading, as the expected lists show.
        LedStrip strip = strip(ledCount, new WaveAnimation(2, 50, false, type, COLORS));
        List<List<Integer>> out = new ArrayList<>();
        for (int i = 0; i < frames; i++) {
            render(strip);
            out.add(lit(strip, "#FF0000"));
        }
        return out;
    }

    @Test
    void waveTypesMoveTheWayTheirNamesSay() {
        // The default wave starts on LEDs 0–1 and steps up one LED each frame; the reverse wave
        // starts at the far end, 8–9 of 10, and steps down; the bounce on 4 LEDs runs 0–1, 1–2,
        // 2–3, then turns back to 1–2 and 0–1, and goes forward again to 1–2.
        assertEquals(List.of(List.of(0, 1), List.of(1, 2), List.of(2, 3)), waveFrames(WaveType.DEFAULT, 10, 3));
        assertEquals(List.of(List.of(8, 9), List.of(7, 8), List.of(6, 7)), waveFrames(WaveType.REVERSE, 10, 3));
        assertEquals(List.of(List.of(0, 1), List.of(1, 2), List.of(2, 3), List.of(1, 2), List.of(0, 1), List.of(1, 2)),
                waveFrames(WaveType.BOUNCE, 4, 6));
    }

    @Test
    void waveSendsOnlyChangedLedsAndFadesItsTail() {
        LedStrip strip = strip(10, new WaveAnimation(2, 50, false, WaveType.DEFAULT, COLORS));
        render(strip);
        // Moving from 0–1 to 1–2 changes only LED 0, which goes off, and LED 2, which comes on;
        // LED 1 stays red and is not resent.
        assertEquals(List.of(0, 2), new ArrayList<>(new TreeMap<>(render(strip).getColors()).keySet()));

        LedStrip fading = strip(10, new WaveAnimation(4, 50, true, WaveType.DEFAULT, COLORS));
        render(fading);
        // With fading on a 4-long wave, alpha rises by 20 per LED toward the head: 195, 215, 235,
        // 255.
        assertEquals(List.of(195, 215, 235, 255), alphas(fading).subList(0, 4));

        LedStrip longWave = strip(30, new WaveAnimation(20, 50, true, WaveType.DEFAULT, COLORS));
        render(longWave);
        // A 20-long faded wave on 30 LEDs must not push any alpha below 0.
        assertTrue(alphas(longWave).stream().allMatch(alpha -> alpha >= 0), alphas(longWave).toString());
    }

    @Test
    void rainbowSpreadsHuesMovesAndBreathes() {
        // 12 LEDs spread the hue circle: LED 0 is red, and LED 6, halfway round, is cyan.
        LedStrip still = strip(12, new RainbowAnimation(50, false, false, COLORS));
        KobaOutputColor first = render(still);
        assertEquals("#FF0000FF", first.getColors().get(0).getHex());
        assertEquals("#00FFFFFF", first.getColors().get(6).getHex());
        // Neither moving nor breathing, so the second frame has nothing to send.
        assertNull(render(still));

        LedStrip moving = strip(12, new RainbowAnimation(50, true, false, COLORS));
        render(moving);
        // Moving shifts the colours by one LED per frame: LED 0 of frame two takes the colour LED
        // 1 had in frame one.
        assertEquals(first.getColors().get(1).getHex(), render(moving).getColors().get(0).getHex());

        LedStrip breathing = strip(12, new RainbowAnimation(50, false, true, COLORS));
        render(breathing);
        // Breathing dims all LEDs alike: 234 on the first frame and 214 on the second, 20 lower
        // per frame.
        assertEquals(List.of(234), alphas(breathing).stream().distinct().toList());
        render(breathing);
        assertEquals(List.of(214), alphas(breathing).stream().distinct().toList());
        // 80 more frames check that the breathing alpha never goes above 255.
        for (int frame = 0; frame < 80; frame++) {
            render(breathing);
            assertTrue(alphas(breathing).stream().allMatch(alpha -> alpha <= 255), "frame " + frame);
        }
    }

    @Test
    void bassFlashesAboveTheThresholdAndFades() throws InterruptedException {
        LedStrip strip = strip(10, new BassAnimation(0.9f, 1000, COLORS));
        // MID alone does not trigger the bass flash, so nothing is drawn.
        assertNull(render(strip, BandType.MID));
        render(strip, BandType.BASS);
        assertEquals(10, lit(strip, "#FF0000").size());
        // Right after the trigger, the flash is at nearly full alpha.
        assertTrue(alphas(strip).get(0) >= 250);

        // 300 ms after the flash, alpha must have dropped below 200 but not reached 0.
        Thread.sleep(300);
        render(strip);
        int alpha = alphas(strip).get(0);
        assertTrue(alpha > 0 && alpha < 200, "alpha " + alpha);
    }

    @Test
    void outerWaveStartsAtTheCentreOnBassAndSpreadsOutward() throws InterruptedException {
        LedStrip strip = strip(10, new OuterWaveBassAnimation(0.9f, 150, 4, COLORS));
        render(strip);
        // A silent frame lights no red LED.
        assertEquals(List.of(), lit(strip, "#FF0000"));
        render(strip, BandType.SUB_BASS);
        // SUB_BASS triggers the wave, which on 10 LEDs starts on the two centre LEDs, 4 and 5.
        assertEquals(List.of(4, 5), lit(strip, "#FF0000"));
        Thread.sleep(40);
        render(strip);
        // 40 ms later the wave has spread one LED each way.
        assertEquals(List.of(3, 4, 5, 6), lit(strip, "#FF0000"));

        AnimationColor gradient = new AnimationColor(AnimationColor.ColorType.GRADIENT, new KobaColor(), new KobaGradient());
        // 12 LEDs with a gradient foreground: as the wave runs past both ends, every LED index in
        // the frame must stay below 12, and after the twelve frames of roughly 15 ms all 12 LEDs
        // are black again.
        LedStrip even = strip(12, new OuterWaveBassAnimation(0.9f, 60, 4, Map.of(FOREGROUND, gradient, BACKGROUND, solid("#000000"))));
        render(even, BandType.SUB_BASS);
        for (int frame = 0; frame < 12; frame++) {
            Thread.sleep(15);
            render(even);
            assertTrue(even.getSelectedAnimation().getPreviousColors().getColors().keySet().stream().allMatch(led -> led < 12));
        }
        assertEquals(12, lit(even, "#000000").size());
    }

    @Test
    void rangeFlashReactsToItsChosenPitchOnly() {
        LedStrip strip = strip(10, new RangeFlashAnimation(0.9f, 500, RangeFlashAnimation.SoundPitch.MID, COLORS));
        // The bass bands alone do not trigger a flash tuned to MID.
        assertNull(render(strip, BandType.BASS, BandType.SUB_BASS));
        render(strip, BandType.MID);
        assertEquals(10, lit(strip, "#FF0000").size());
    }

    @Test
    void bassTrebleFlashesTheColorOnBassAndWhiteOnTreble() {
        LedStrip bass = strip(10, new BassTrebleAnimation(0.9f, 500, COLORS));
        render(bass, BandType.BASS);
        assertEquals(10, lit(bass, "#FF0000").size());

        LedStrip treble = strip(10, new BassTrebleAnimation(0.9f, 500, COLORS));
        // TREBLE alone draws nothing; with AIR also loud, the whole strip flashes white at nearly
        // full alpha.
        assertNull(render(treble, BandType.TREBLE));
        render(treble, BandType.TREBLE, BandType.AIR);
        assertEquals(10, lit(treble, "#FFFFFF").size());
        assertTrue(alphas(treble).get(0) >= 250);
    }
}
