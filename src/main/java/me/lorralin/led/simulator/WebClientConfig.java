/*
 * Registers one default-built WebClient as a Spring bean, which the simulator service receives
 * through its constructor.
 */
package me.lorralin.led.simulator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;

@Configuration
public class WebClientConfig {

    @Bean
    public WebClient webClient() {
        return WebClient.builder().build();
    }
}
