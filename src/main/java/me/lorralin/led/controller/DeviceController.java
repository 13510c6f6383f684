/*
 * Reports and restores the serial device link over HTTP, wrapping the shared DeviceManager's
 * connected flag in a small JSON record for both endpoints.
 */
package me.lorralin.led.controller;

import me.lorralin.led.Main;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/device")
public class DeviceController {
    public record Device(boolean connected)  {};

    @GetMapping("/status")
    public Device getStatus() {
        return new Device(Main.getInstance().getDeviceManager().isConnected());
    }

    @PostMapping("/reconnect")
    public Device reconnect() {
        // Answers true at once when a link already exists, without searching the ports again.
        return new Device(Main.getInstance().getDeviceManager().reconnect());
    }
}
