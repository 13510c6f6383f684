/*
 * Posts a map of integer keys to integer colours as JSON to the URL set by simulator.url.
 */
package me.lorralin.led.simulator;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
public class SimulatorService {
    private final WebClient webClient;
    @Value("${simulator.url}")
    private String url;

    public SimulatorService(WebClient webClient) {
        this.webClient = webClient;
    }

    public void sendColors(Map<Integer, Integer> colors) {
        // subscribe() starts the request without blocking. The response body is ignored, and
        // onErrorResume turns any failure into an empty result, so callers never learn of errors.
        webClient.post()
                .uri(url)
                .bodyValue(colors)
                .retrieve()
                .bodyToMono(String.class)
                .onErrorResume(e -> Mono.empty())
                .subscribe();
    }
}
