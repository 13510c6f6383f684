/*
 * Holds gradient stops sorted by position and turns them into one color per LED by baking the
 * whole strip through ClaudeOklchGradientUtils and caching the result. Jackson builds it from a
 * bare JSON list of stops and writes it back as the stored list.
 */
package me.lorralin.led.model.colors;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.ToString;

import me.lorralin.led.utils.gradient.ClaudeOklchGradientUtils;

@ToString
public class KobaGradient {
    @Getter
    private final List<GradientStop> stops;

    @Getter
    @JsonIgnore
    private KobaColor[] colorCache;

    /**
     * A null list gives no stops; the input is copied and every stop is rebuilt, so stops given at
     * 100 and 0 are stored as 0.0 then 1.0.
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public KobaGradient(List<GradientStop> gradientStops) {
        // positions come in as percentages and are stored as 0..1 fractions
        this.stops = Optional.ofNullable(gradientStops)
                .map(ArrayList::new)
                .orElseGet(ArrayList::new)
                .stream()
                .map(stop -> new GradientStop(
                        stop.id(),
                        stop.position() / 100,
                        stop.color()
                ))
                .sorted(Comparator.comparingDouble(GradientStop::position))
                .collect(Collectors.toList());
    }

    public KobaGradient() {
        // Passes 0 and 100, which the delegating constructor scales to 0.0 and 1.0.
        this(List.of(
                new GradientStop(0, 0, new KobaColor("#00FF00")),
                new GradientStop(1, 100, new KobaColor("#0000FF"))
        ));
    }

    public KobaColor getColor(int ledIndex, int ledCount) {
        // The cache is checked only by its length, so calls that switch between two ledCount
        // values rebake every time; ledIndex is used directly as the array index.
        if (this.colorCache == null || this.colorCache.length != ledCount) {
            this.colorCache = ClaudeOklchGradientUtils.bakeGradient(this, ledCount);
            System.out.println("Rebuilding color cache");
        }

        return this.colorCache[ledIndex];
    }

    @JsonValue
    public List<GradientStop> getStopsForJson() {
        return this.stops;
    }

    public record GradientStop(int id, double position, KobaColor color) { }
}
