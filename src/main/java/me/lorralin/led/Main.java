/*
 * Boots the Spring application and, in its constructor, builds the logger, animation bootstrap,
 * strip, settings and device managers, loads saved strips (or creates defaults) and starts the
 * audio thread. Once Spring has injected the simulator service, startScheduler runs a
 * single-threaded 16 ms loop. Each tick it asks every powered strip's selected animation for
 * colors, giving audio animations a snapshot of the audio state and throttling Speed animations by
 * their speed. Each strip's colors go to the simulator as soon as they are computed, and the
 * tick's colors go to the devices as one packet keyed by strip id.
 */
package me.lorralin.led;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

import me.lorralin.led.animations.BaseAnimation;
import me.lorralin.led.animations.Speed;
import me.lorralin.led.animations.audio.Audio;
import me.lorralin.led.audio.AudioProcessor;
import me.lorralin.led.device.DeviceManager;
import me.lorralin.led.device.packets.UpdateColorPacket;
import me.lorralin.led.managers.LedStripManager;
import me.lorralin.led.managers.SettingsManager;
import me.lorralin.led.model.LedStrip;
import me.lorralin.led.model.colors.KobaOutputColor;
import me.lorralin.led.simulator.SimulatorService;
import me.lorralin.led.utils.AnimationBootstrap;
import me.lorralin.led.utils.KobaLogger;
import me.lorralin.led.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
@Getter
public class Main {
    /**
     * A relative java.io.File, so it resolves against the process working directory.
     */
    @Getter
    private static final File savedDataFile = new File("saved.json");
    /**
     * Assigned as the constructor's first step; until then it is null and getLogger would fail.
     */
    @Getter
    private static Main instance;
    private final LedStripManager ledStripManager;
    private final SettingsManager settingsManager;
    private final DeviceManager deviceManager;
    private final KobaLogger logger;
    private AudioProcessor.AudioThreadHandle audioProcessorHandle;
    @Autowired
    private SimulatorService simulatorService;

    public static void main(String[] args) {
        // Runs on the saved-data file before the Spring context exists, so before this class's
        // constructor.
        Utils.getFile(savedDataFile);
        SpringApplication.run(Main.class, args);
    }

    public Main() {
        // Set before anything else so the static accessors point at this object; getLogger works
        // once logger is assigned on the next line.
        instance = this;

        this.logger = new KobaLogger();
        AnimationBootstrap.init();
        this.ledStripManager = new LedStripManager();
        this.settingsManager = new SettingsManager();
        this.deviceManager = new DeviceManager();

        // Saved strips are loaded first, and defaults are created only when nothing was loaded, so
        // an existing saved set is not replaced here.
        ledStripManager.load();
        if (ledStripManager.getLedStrips().isEmpty()) {
            ledStripManager.setupDefaults();
        }
        // Started during construction, so audio state is already being produced when the
        // scheduler's first tick arrives a second later.
        audioProcessorHandle = AudioProcessor.startAudioThread();
        logger.info("System loaded");
    }

    @PostConstruct
    public void startScheduler() {
        // One thread means ticks run strictly one after another, never overlapping.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        // nanoTime of each strip's last rendered frame, used only for Speed animations.
        Map<Integer, Long> lastUpdatePerStrip = new ConcurrentHashMap<>();

        // First tick after 1000 ms, then every 16 ms (about 62 per second); at fixed rate a slow
        // tick delays the next one rather than running alongside it.
        scheduler.scheduleAtFixedRate(() -> {
            // scheduleAtFixedRate cancels later runs after an uncaught exception, so everything is
            // caught to keep the loop alive.
            try {
                long now = System.nanoTime();
                // Built fresh each tick; holds only strips whose animation returned non-null
                // colors.
                Map<Integer, KobaOutputColor> outputColors = new HashMap<>();

                for (Map.Entry<Integer, LedStrip> entry : ledStripManager.getLedStrips().entrySet()) {
                    LedStrip strip = entry.getValue();
                    if (!strip.isPower()) {
                        // Dropping the entry means that when the strip is powered on again its
                        // timer starts from the default of 0.
                        lastUpdatePerStrip.remove(strip.getId());
                        continue;
                    }

                    BaseAnimation animation = strip.getSelectedAnimation();
                    if (animation == null) {
                        continue;
                    }
                    // Audio animations get a copy of the audio state and are never throttled by
                    // speed.
                    if (animation instanceof Audio audio) {
                        KobaOutputColor c = audio.getColors(strip, AudioProcessor.getAudioStateCopy());
                        if (c != null) {
                            outputColors.put(strip.getId(), c);
                        }
                    } else {
                        if (animation instanceof Speed speed) {
                            long lastUpdate = lastUpdatePerStrip.getOrDefault(strip.getId(), 0L);
                            // Speed is scaled as a share of 500 ms: speed 20 gives 0.2 ×
                            // 500,000,000 = 100,000,000 ns, i.e. 100 ms between frames.
                            long delayNanos = (long) ((speed.getSpeed() / 100.0) * 500_000_000);

                            // A zero delay (speed 0) only records the time and skips the strip for
                            // this tick.
                            if (delayNanos == 0) {
                                lastUpdatePerStrip.put(strip.getId(), now);
                                continue;
                            }

                            long elapsed = now - lastUpdate;
                            // With a 100 ms delay and 16 ms ticks, the strip renders again on the
                            // seventh tick (112 ms), which then becomes the new reference time.
                            if (elapsed < delayNanos) {
                                continue;
                            } else {
                                lastUpdatePerStrip.put(strip.getId(), now);
                            }
                        }

                        KobaOutputColor output = animation.getColors(strip);
                        if (output != null) {
                            outputColors.put(strip.getId(), output);
                        }
                    }
                    // The simulator gets each strip's colors separately, inside the loop.
                    if (outputColors.containsKey(strip.getId())) {
                        simulatorService.sendColors(outputColors.get(strip.getId()).getIntegerColors());
                    }
                }
                // The devices get one packet per tick, and only when at least one strip produced
                // colors.
                if (!outputColors.isEmpty()) {
                    deviceManager.sendPacket(new UpdateColorPacket(outputColors));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 1000, 16, TimeUnit.MILLISECONDS);
    }

    /**
     * Static shortcut to the logger; needs the constructor to have run.
     */
    public static KobaLogger getLogger() {
        return instance.logger;
    }
}
