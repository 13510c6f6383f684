package me.lorralin.led.model.colors;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import me.lorralin.led.utils.ColorConstants;
import me.lorralin.led.utils.ColorUtils;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class KobaColor implements Cloneable {
    /**
     * Holds only the color part; getHex below appends the alpha.
     */
    private String hex;
    private int alpha;

    /**
     * Parses a color string into its RGB part and alpha value.
     *
     * @param hex Color string
     */
    public KobaColor(String hex) {
        this.hex = ColorUtils.getHex(hex);
        this.alpha = ColorUtils.getAlphaFromHex(hex);
    }

    public KobaColor() {
        this.hex = ColorConstants.DEFAULT_COLOR;
        this.alpha = 255;
    }

    /**
     * Returns the color as #RRGGBBAA string.
     */
    public String getHex() {
        // Expects alpha in 0..255 so the suffix stays two digits. Example: hex "#FF8000" with
        // alpha 128 gives "#FF800080".
        return this.hex + String.format("%02X", this.alpha);
    }

    /**
     * Returns the color as RRGGBBAA integer (0xRRGGBBAA).
     */
    public int getHexInt() {
        String cleanHex = this.hex.replace("#", "");
        int rgb = Integer.parseInt(cleanHex, 16);
        // Example: "#FF8000" with alpha 128 gives 0xFF800080. Any red value of 0x80 or more comes
        // out as a negative int. Alpha is not masked, so values above 255 spill into the blue
        // byte.
        return (rgb << 8) | this.alpha;
    }

    /**
     * Creates a new KobaColor with the same RGB and a different alpha value.
     */
    public KobaColor withAlpha(int alpha) {
        // Uses the raw field rather than getHex, so the old alpha is not carried into the new
        // color.
        return new KobaColor(hex, alpha);
    }

    @JsonValue
    public String toJson() {
        // The JSON form includes the alpha; fromJson splits it off again.
        return this.getHex();
    }

    @JsonCreator
    public static KobaColor fromJson(String value) {
        String hex = ColorUtils.getHex(value);
        int alpha = ColorUtils.getAlphaFromHex(value);
        return new KobaColor(hex, alpha);
    }

    public boolean isEquals(KobaColor other) {
        // Compares hex case-sensitively. equals is not overridden, so maps and sets still use
        // identity.
        return hex.equals(other.hex) && alpha == other.alpha;
    }

    @Override
    public KobaColor clone() {
        try {
            // A shallow copy is enough because both fields are a String and an int.
            return (KobaColor) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }
}
