/*
 * Writes a KobaGradient as a JSON array of stop objects. Each holds its id, its position scaled to
 * a whole percentage, and its colour written by that colour type's own serializer.
 */
package me.lorralin.led.utils.serializer;

import me.lorralin.led.model.colors.KobaGradient;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

public class KobaGradientSerializer extends StdSerializer<KobaGradient> {

    public KobaGradientSerializer() {
        super(KobaGradient.class);
    }

    @Override
    public void serialize(KobaGradient value, JsonGenerator gen, SerializationContext provider) throws JacksonException {
        gen.writeStartArray();
        for (KobaGradient.GradientStop stop : value.getStops()) {
            gen.writeStartObject();
            gen.writeNumberProperty("id", stop.id());
            // The cast truncates, so a position of 0.257 is written as 25, not 26.
            gen.writeNumberProperty("position", (int) (stop.position() * 100.0));
            gen.writePOJOProperty("color", stop.color());
            gen.writeEndObject();
        }
        gen.writeEndArray();
    }
}
