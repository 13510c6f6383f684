/*
 * Abstract base for strip animations, holding an id plus two runtime color buffers that are kept
 * out of JSON. Both getColors overloads return null here, which Main treats as nothing to send.
 * Jackson picks the concrete subclass from the animationTypeId property through AnimationResolver.
 */
package me.lorralin.led.animations;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.Setter;

import me.lorralin.led.audio.AudioProcessor;
import me.lorralin.led.model.LedStrip;
import me.lorralin.led.model.colors.KobaOutputColor;
import me.lorralin.led.utils.AnimationResolver;

import tools.jackson.databind.annotation.JsonTypeIdResolver;

@Setter
@Getter
@JsonTypeInfo(
        use = JsonTypeInfo.Id.CUSTOM,
        include = JsonTypeInfo.As.PROPERTY,
        property = "animationTypeId",
        visible = true
)
@JsonTypeIdResolver(AnimationResolver.class)
@JsonPropertyOrder({"id", "animationTypeId"})
public abstract class BaseAnimation {
    // Written first in JSON, before animationTypeId, per the property order.
    protected int id;
    // Last frame's colors; subclasses diff the new frame against it.
    @JsonIgnore
    protected KobaOutputColor previousColors;
    @JsonIgnore
    protected KobaOutputColor outputColors;


    // Suppliers in registration order; a subclass appears only after its static initializer has
    // run.
    private static final List<Supplier<BaseAnimation>> REGISTRY = new ArrayList<>();

    public BaseAnimation(int id) {
        this.id = id;
        this.previousColors = new KobaOutputColor();
        this.outputColors = new KobaOutputColor();
    }

    public KobaOutputColor getColors(LedStrip ledStrip) {
        return null;
    }

    public KobaOutputColor getColors(LedStrip ledStrip, AudioProcessor.AudioState audioState) {
        return null;
    }

    protected static void register(Supplier<BaseAnimation> supplier) {
        REGISTRY.add(supplier);
    }

    // Calls every supplier, so each call returns new instances, in an unmodifiable list.
    public static List<BaseAnimation> getDefaultAnimations() {
        return REGISTRY.stream()
                .map(Supplier::get)
                .toList();
    }
}
