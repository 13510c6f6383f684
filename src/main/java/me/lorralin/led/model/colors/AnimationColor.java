/*
 * Describes an animation's color as either one solid KobaColor or a KobaGradient, chosen by type,
 * and turns it into per-LED colors. The gradient path goes through KobaGradient.getColor, whose
 * cache is sized by ledCount, so both getColor overloads reuse one baked array while ledCount
 * stays the same.
 */
package me.lorralin.led.model.colors;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

import me.lorralin.led.utils.serializer.KobaGradientSerializer;

import tools.jackson.databind.annotation.JsonSerialize;

@Getter
@ToString
@AllArgsConstructor
public class AnimationColor {
    private ColorType type;

    private KobaColor color;

    @JsonProperty("gradient")
    @JsonSerialize(using = KobaGradientSerializer.class)
    private KobaGradient gradient;

    /**
     * Starts as SOLID with a default KobaColor but also holds a default gradient, so a later
     * switch to GRADIENT has stops to draw from.
     */
    public AnimationColor() {
        this.type = ColorType.SOLID;
        this.color = new KobaColor();
        this.gradient = new KobaGradient();
    }

    public AnimationColor type(ColorType type) {
        this.type = type;
        return this;
    }

    public KobaColor getColor(int ledIndex, int ledCount) {
        return switch (this.type) {
            case SOLID -> this.color;
            case GRADIENT -> this.gradient.getColor(ledIndex, ledCount);
        };
    }

    public List<KobaColor> getColor(int ledCount) {
        return switch (this.type) {
            // Adds the same KobaColor instance ledCount times, so every entry is shared; a
            // ledCount of 0 or less gives an empty list.
            case SOLID -> {
                List<KobaColor> colors = new ArrayList<>();
                for (int i = 0; i < ledCount; i++) {
                    colors.add(this.color);
                }

                yield colors;
            }
            case GRADIENT -> {
                List<KobaColor> colors = new ArrayList<>();
                for (int i = 0; i < ledCount; i++) {
                    colors.add(this.gradient.getColor(i, ledCount));
                }

                yield colors;
            }
        };
    }

    public enum ColorType {
        SOLID,
        GRADIENT;

        /**
         * Written as lowercase text, so GRADIENT appears as gradient.
         */
        @JsonValue
        public String getValue() {
            return this.name().toLowerCase();
        }
    }
}
