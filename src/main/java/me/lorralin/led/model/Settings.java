/*
 * Holds the device's Wi-Fi credentials and Bluetooth name; the no-arg constructors fill in default
 * values, which SettingsManager keeps when its file is empty.
 */
package me.lorralin.led.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class Settings {
    private Wifi wifi;
    private String bluetoothName;

    public Settings() {
        this.wifi = new Wifi();
        this.bluetoothName = "Lumi-BT";
    }

    public Settings(Wifi wifi, String bluetoothName) {
        this.wifi = wifi;
        this.bluetoothName = bluetoothName;
    }

    @Getter
    @Setter
    @ToString
    public static class Wifi {
        private String name;
        /**
         * Left out of toString, so the settings that SettingsManager prints to standard output
         * never show the password.
         */
        @ToString.Exclude
        private String password;

        public Wifi() {
            this.name = "Nova-AP";
            this.password = "12345678";
        }

        public Wifi(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }
}
