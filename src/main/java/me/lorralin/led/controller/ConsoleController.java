/*
 * Serves the shared logger's messages over HTTP: GET /api/console returns them as a list, and POST
 * /api/console/clear empties them and answers with a JSON confirmation.
 */
package me.lorralin.led.controller;

import java.util.List;

import me.lorralin.led.Main;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/console")
public class ConsoleController {
    /**
     * Wraps the confirmation text so it is sent as a JSON object with a single message field.
     */
    public record MessageResponse(String message) {}
    
    @GetMapping
    public List<String> getMessages() {
        return Main.getLogger().getMessages();
    }

    @PostMapping("/clear")
    public ResponseEntity<MessageResponse> clear() {
        Main.getLogger().clear();
        return ResponseEntity.ok()
            .contentType(MediaType.APPLICATION_JSON)
            .body(new MessageResponse("Console cleared"));
    }
}
