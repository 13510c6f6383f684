/*
 * Answers GET /api/health with the plain text ok, for simple liveness checks.
 */
package me.lorralin.led.controller;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class HealthController {
    @GetMapping("/api/health")
    public String health() {
        return "ok";
    }
}
