/*
 * Keeps the configured LED strips in a map keyed by strip id, reads them from the saved data file
 * as a JSON list and writes them back the same way, and pushes changes to the device. update
 * replaces the whole set, saves it, then sends a strip-update packet followed by a color packet.
 * setupDefaults adds one preset strip, saves, and sends only the strip-update packet.
 */
package me.lorralin.led.managers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

import me.lorralin.led.Main;
import me.lorralin.led.animations.BaseAnimation;
import me.lorralin.led.device.packets.UpdateColorPacket;
import me.lorralin.led.device.packets.UpdateLedStripsPacket;
import me.lorralin.led.model.LedStrip;
import me.lorralin.led.model.colors.KobaOutputColor;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

@Getter
public class LedStripManager {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Holds one strip per id, so a later put with the same id replaces the earlier strip.
     */
    private final HashMap<Integer, LedStrip> ledStrips = new HashMap<>();

    public void load() {
        // An existing but empty file leaves the map as it is; otherwise the parsed strips are
        // merged over any entries already present.
        if (Main.getSavedDataFile().exists() && Main.getSavedDataFile().length() == 0) return;

        List<LedStrip> strips = MAPPER.readValue(Main.getSavedDataFile(), new TypeReference<List<LedStrip>>() {});
        Map<Integer, LedStrip> map = strips.stream().collect(Collectors.toMap(LedStrip::getId, s -> s));
        this.ledStrips.putAll(map);
    }

    public List<LedStrip> update(List<LedStrip> strips) {
        // Collectors.toMap throws IllegalStateException on duplicate ids, and this runs before the
        // clear, so such input leaves the current strips in place.
        Map<Integer, LedStrip> map = strips.stream().collect(Collectors.toMap(LedStrip::getId, s -> s));
        this.ledStrips.clear();
        this.ledStrips.putAll(map);
        System.out.println("Új stripek: " + new ArrayList<>(this.ledStrips.keySet()));
        this.save();

        UpdateLedStripsPacket packet = new UpdateLedStripsPacket();
        Main.getInstance().getDeviceManager().sendPacket(packet);

        Map<Integer, KobaOutputColor> offColors = new HashMap<>();
        // Only strips with power set get an entry, each an all-black frame of ledCount LEDs; a
        // powered 61-LED strip with id 0 maps to 0 -> 61 black LEDs.
        for (LedStrip value : map.values()) {
            if (value.isPower()) {
                offColors.put(value.getId(), KobaOutputColor.createBlack(value.getLedCount()));
            }
        }
        Main.getInstance().getDeviceManager().sendPacket(new UpdateColorPacket(offColors));

        return new ArrayList<>(map.values());
    }

    public void save() {
        MAPPER.writeValue(Main.getSavedDataFile(), this.ledStrips.values());
    }

    public LedStrip createNew(String name) {
        return new LedStrip(0, name, 0, 50, false, 0, BaseAnimation.getDefaultAnimations());
    }

    public void setupDefaults() {
        this.ledStrips.put(0, new LedStrip(0, "J Bal ajtó", 0, 61, true, 103, BaseAnimation.getDefaultAnimations()));
        this.save();
        UpdateLedStripsPacket packet = new UpdateLedStripsPacket();
        Main.getInstance().getDeviceManager().sendPacket(packet);
    }
}
