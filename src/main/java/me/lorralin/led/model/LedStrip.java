/*
 * Describes one LED strip, with its id, pin, LED count and power flag, together with its
 * animations and the id of the chosen one, and keeps selectedAnimation in step with those two. The
 * full constructor and both JSON setters resolve the selection, so once both values are set it
 * holds the matching animation whatever order Jackson applies them in.
 */
package me.lorralin.led.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import me.lorralin.led.animations.BaseAnimation;

@Getter
@Setter
@ToString
public class LedStrip {
    private int id;
    private String name;
    private int pin;
    private int ledCount;
    private boolean power;

    private int animation;
    private List<BaseAnimation> animations;

    /**
     * Derived and never written to JSON; null when no animation has the chosen id.
     */
    @JsonIgnore
    private BaseAnimation selectedAnimation;

    public LedStrip() {
    }

    public LedStrip(int id, String name, int pin, int ledCount, boolean power, int animation, List<BaseAnimation> animations) {
        this.id = id;
        this.name = name;
        this.pin = pin;
        this.ledCount = ledCount;
        this.power = power;
        this.animation = animation;
        this.animations = animations;
        // Needs a non-null animations list, since the stream is opened on it directly.
        this.selectedAnimation = this.animations.stream().filter(a -> a.getId() == this.animation).findFirst().orElse(null);
    }

    @JsonSetter("animations")
    public void setAnimations(List<BaseAnimation> animations) {
        this.animations = animations;
        this.selectedAnimation = updateSelectedAnimation();
    }

    @JsonSetter("animation")
    public void setAnimation(int animation) {
        this.animation = animation;
        this.selectedAnimation = updateSelectedAnimation();
    }

    private BaseAnimation updateSelectedAnimation() {
        // A null or empty list, a negative id or no matching id all give null; with ids [0, 2, 2]
        // and animation 2, the first entry with id 2 is chosen.
        if (this.animations != null && !this.animations.isEmpty() && this.animation >= 0 && this.animations.stream().anyMatch(a -> a.getId() == this.animation)) {
            return this.animations.stream().filter(a -> a.getId() == this.animation).findFirst().get();
        }
        return null;
    }
}
