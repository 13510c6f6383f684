package me.lorralin.led.utils;

import java.io.File;
import java.io.IOException;

public class Utils {
    // létrehozza a fájlt (és a mappáit), ha még nem létezik
    public static File getFile(File file) {
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            file.createNewFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file;
    }
}
