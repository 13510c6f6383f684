/*
 * Lists, replaces and creates LED strips under /api/ledstrips, with each endpoint delegating to
 * the LedStripManager held by the Main instance, so every response comes from that shared store.
 */
package me.lorralin.led.controller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.lorralin.led.Main;
import me.lorralin.led.model.LedStrip;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/ledstrips")
public class LedStripController {
    @GetMapping
    public List<LedStrip> getAll() {
        System.out.println("Kimenő ledstiprke: "+Main.getInstance().getLedStripManager().getLedStrips().values());
        // Copies the manager's map values into a new list so the response is a plain JSON array.
        return new ArrayList<>(Main.getInstance().getLedStripManager().getLedStrips().values());
    }

    @PostMapping("/update")
    public List<LedStrip> update(@RequestBody List<LedStrip> strips) throws IOException {
        return Main.getInstance().getLedStripManager().update(strips);
    }

    /**
     * The name query parameter is required, so Spring rejects a request without it before this
     * method runs.
     */
    @GetMapping("/new")
    public LedStrip createNew(@RequestParam String name) {
        return Main.getInstance().getLedStripManager().createNew(name);
    }
}
