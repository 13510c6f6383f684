/*
 * Maps LED indexes to KobaColor values for one strip frame and converts the frame into packed
 * RRGGBBAA integers for sending. Callers build a frame with fill, set or add, copy one frame into
 * another with set, and compare frames value by value with isEquals.
 */
package me.lorralin.led.model.colors;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.ToString;

import me.lorralin.led.utils.ColorConstants;

@ToString
public class KobaOutputColor {
    private final Map<Integer, KobaColor> colors;

    public KobaOutputColor() {
        this.colors = new HashMap<>();
    }

    /**
     * Keeps the given map itself rather than a copy, so later changes made through either
     * reference are shared.
     */
    public KobaOutputColor(Map<Integer, KobaColor> colors) {
        this.colors = colors;
    }

    public Map<Integer, Integer> getIntegerColors() {
        Map<Integer, Integer> integerColors = new LinkedHashMap<>();
        for (Map.Entry<Integer, KobaColor> entry : this.colors.entrySet()) {
            // Each color is packed by getHexInt, and the LinkedHashMap keeps the order in which
            // the source map is iterated.
            integerColors.put(entry.getKey(), entry.getValue().getHexInt());
        }

        return integerColors;
    }

    public void fill(int ledCount, KobaColor color) {
        // Writes the same instance to indexes 0 to ledCount-1 and leaves any higher indexes in
        // place.
        for (int i = 0; i < ledCount; i++) {
            this.colors.put(i, color);
        }
    }

    public void fill(List<KobaColor> colors) {
        int counter = 0;
        for (KobaColor color : colors) {
            this.colors.put(counter, color);
            counter++;
        }
    }

    public KobaColor set(int index, KobaColor color) {
        this.colors.put(index, color);

        return color;
    }

    public void add(KobaColor color) {
        // Uses the current size as the next index, which appends only while the keys run 0 to n-1;
        // with keys {0, 1, 5} the new color lands at 3.
        this.colors.put(this.colors.size(), color);
    }

    public void set(KobaOutputColor colors) {
        this.colors.clear();
        this.colors.putAll(colors.colors);
    }

    public boolean isEmpty() {
        return this.colors.isEmpty();
    }

    public void clear() {
        this.colors.clear();
    }

    public synchronized Map<Integer, KobaColor> getColors() {
        return this.colors;
    }

    public boolean isEquals(KobaOutputColor other) {
        if (other == null) return false;

        // Sizes must match, and every key must map to a color with equal hex and alpha; a null
        // color in other counts as a difference.
        if (this.colors.size() != other.colors.size()) return false;

        for (Map.Entry<Integer, KobaColor> entry : this.colors.entrySet()) {
            Integer key = entry.getKey();
            KobaColor thisColor = entry.getValue();

            if (!other.colors.containsKey(key)) return false;

            KobaColor otherColor = other.colors.get(key);
            if (otherColor == null) return false;

            if (!thisColor.isEquals(otherColor)) return false;
        }

        return true;
    }

    // Each call gives its own instance
    public static KobaOutputColor createBlack(int ledCount) {
        KobaOutputColor offColors = new KobaOutputColor();
        // All entries share ColorConstants.OFF, and a ledCount of 0 gives an empty frame.
        offColors.fill(ledCount, ColorConstants.OFF);
        return offColors;
    }
}
