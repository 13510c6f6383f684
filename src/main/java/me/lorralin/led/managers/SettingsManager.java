/*
 * Holds the current Settings in memory, reading them from settings.json in load and writing them
 * back in save; update only swaps the in-memory object, so a change reaches the file only after
 * save is called.
 */
package me.lorralin.led.managers;

import java.io.File;

import lombok.Getter;

import me.lorralin.led.model.Settings;
import me.lorralin.led.utils.Utils;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

@Getter
public class SettingsManager {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final File file = Utils.getFile(new File("settings.json"));

    private Settings settings = new Settings();

    public void load() {
        // An existing empty file keeps the default Settings built by the field initializer.
        if (file.exists() && file.length() == 0) return;

        this.settings = MAPPER.readValue(file, new TypeReference<Settings>() {});
        System.out.println("Loaded settings: " + this.settings);
    }

    public Settings update(Settings settings) {
        System.out.println("Update settings: " + settings);
        this.settings = settings;
        return this.settings;
    }

    public void save() {
        System.out.println("Saving " + this.settings);
        MAPPER.writeValue(file, this.settings);
    }
}
