/*
 * Adds to BaseAnimation a map from color role, such as foreground or background, to
 * AnimationColor.
 */
package me.lorralin.led.animations;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import me.lorralin.led.model.colors.AnimationColor;
import me.lorralin.led.model.colors.AnimationColorType;

@Setter
@Getter
@ToString
public abstract class ColoredAnimation extends BaseAnimation {
    protected Map<AnimationColorType, AnimationColor> colors;

    public ColoredAnimation(int id) {
        super(id);
        this.colors = new HashMap<>();
    }

    public ColoredAnimation(int id, Map<AnimationColorType, AnimationColor> colors) {
        super(id);
        // The map is stored as given, not copied.
        this.colors = colors;
    }

    /**
     * A missing role yields a new default AnimationColor, which is not put in the map.
     */
    public AnimationColor getColor(AnimationColorType key) {
        return colors.getOrDefault(key, new AnimationColor());
    }
}
