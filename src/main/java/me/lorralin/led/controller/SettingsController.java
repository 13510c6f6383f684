/*
 * Reads and replaces the application settings over HTTP by delegating to the shared
 * SettingsManager held by the Main instance.
 */
package me.lorralin.led.controller;

import java.io.IOException;

import me.lorralin.led.Main;
import me.lorralin.led.model.Settings;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/settings")
public class SettingsController {
    @GetMapping
    public Settings get() {
        return Main.getInstance().getSettingsManager().getSettings();
    }

    /**
     * Returns whatever the manager's update gives back; an IOException from it is not caught here
     * and fails the request.
     */
    @PostMapping("/update")
    public Settings update(@RequestBody Settings settings) throws IOException {
        return Main.getInstance().getSettingsManager().update(settings);
    }
}
