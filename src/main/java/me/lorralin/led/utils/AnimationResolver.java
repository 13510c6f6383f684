/*
 * Lets Jackson choose an animation class from a numeric type id. On write the id is the
 * animation's own getId(); on read the text is parsed as an int and looked up in a fixed table,
 * with 0 to 2 for the idle classes and 100 to 103 for the audio.bass classes. getAnimationById
 * exposes the same table outside Jackson.
 */
package me.lorralin.led.utils;

import static java.util.Map.entry;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;

import me.lorralin.led.animations.BaseAnimation;
import me.lorralin.led.animations.audio.bass.BassAnimation;
import me.lorralin.led.animations.audio.bass.BassTrebleAnimation;
import me.lorralin.led.animations.audio.bass.OuterWaveBassAnimation;
import me.lorralin.led.animations.audio.bass.RangeFlashAnimation;
import me.lorralin.led.animations.idle.RainbowAnimation;
import me.lorralin.led.animations.idle.SolidAnimation;
import me.lorralin.led.animations.idle.WaveAnimation;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DatabindContext;
import tools.jackson.databind.JavaType;
import tools.jackson.databind.jsontype.impl.TypeIdResolverBase;

public class AnimationResolver extends TypeIdResolverBase {

    private static final Map<Integer, Class<? extends BaseAnimation>> TYPES = Map.ofEntries(
            entry(0, SolidAnimation.class),
            entry(1, WaveAnimation.class),
            entry(2, RainbowAnimation.class),
            entry(100, BassAnimation.class),
            entry(101, OuterWaveBassAnimation.class),
            entry(102, RangeFlashAnimation.class),
            entry(103, BassTrebleAnimation.class)
    );

    @Override
    public String idFromValue(DatabindContext ctxt, Object value) throws JacksonException {
        // Casts without checking, so only BaseAnimation values may reach this resolver. getId()
        // must equal the class's key in TYPES for a value to read back as the same type.
        return String.valueOf(((BaseAnimation) value).getId());
    }

    @Override
    public String idFromValueAndType(DatabindContext ctxt, Object value, Class<?> suggestedType) throws JacksonException {
        return idFromValue(ctxt, value);
    }

    @Override
    public JavaType typeFromId(DatabindContext context, String id) {
        try {
            // Whitespace is trimmed, so " 101 " resolves to OuterWaveBassAnimation. Text such as
            // "abc" is reported as a bad format, and a parsed but unlisted id like 5 is reported
            // as unknown.
            int typeId = Integer.parseInt(id.trim());
            Class<? extends BaseAnimation> clazz = TYPES.get(typeId);
            if (clazz == null) {
                throw new IllegalArgumentException("Unknown animation id: " + typeId);
            }
            return context.constructType(clazz);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid animation id format: '" + id + "'", e);
        }
    }

    @Override
    public JsonTypeInfo.Id getMechanism() {
        return null;
    }

    /**
     * Yields null for an unlisted id instead of throwing.
     */
    public static Class<? extends BaseAnimation> getAnimationById(int id) {
        return TYPES.get(id);
    }
}
