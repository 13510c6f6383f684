/*
 * Names three color roles, each written by Jackson as its lowercase name, such as main.
 */
package me.lorralin.led.model.colors;

import com.fasterxml.jackson.annotation.JsonValue;

public enum AnimationColorType {
    MAIN, FOREGROUND, BACKGROUND;


    @JsonValue
    public String getValue() {
        return this.name().toLowerCase();
    }
}
