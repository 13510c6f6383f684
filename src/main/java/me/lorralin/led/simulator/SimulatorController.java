/*
 * Exposes a JSON POST endpoint at /api/simulator/update that hands the received strip list to the
 * application's strip manager and returns whatever list that manager gives back.
 */
package me.lorralin.led.simulator;

import java.io.IOException;
import java.util.List;

import me.lorralin.led.Main;
import me.lorralin.led.model.LedStrip;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/simulator")
public class SimulatorController {

    @PostMapping("/update")
    public List<LedStrip> update(@RequestBody List<LedStrip> strips) throws IOException {
        System.out.println("Bejött strippek: " + strips);
        // Relies on the Main singleton already holding a strip manager by the time a request
        // arrives.
        return Main.getInstance().getLedStripManager().update(strips);
    }
}
