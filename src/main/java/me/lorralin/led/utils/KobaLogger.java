/*
 * Appends timestamped lines to log.txt, resolved through Utils.getFile, and echoes each one to
 * standard output; it can also read the file back or empty it. One BufferedWriter, opened in
 * append mode at construction, stays open across calls. clear() truncates the file and then opens
 * a fresh writer, while getMessages() reads the file separately from that writer.
 */
package me.lorralin.led.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class KobaLogger {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");
    private final File file = Utils.getFile(new File("log.txt"));
    private BufferedWriter writer;

    public KobaLogger() {
        try {
            // Append mode keeps lines from earlier runs. A file that cannot be opened makes the
            // constructor throw unchecked.
            this.writer = new BufferedWriter(new FileWriter(file, true), 8192);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void info(String message) {
        System.out.println(message);
        try {
            writer.write("[" + FORMAT.format(LocalDateTime.now()) + "] ");
            writer.write(message);
            writer.newLine();
            // Flushing after every line puts the entry in the file at once, so getMessages() sees
            // it right away.
            writer.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void error(String message) {
        System.out.println("[ERR] " + message);
        try {
            writer.write("[" + FORMAT.format(LocalDateTime.now()) + "] [ERR] ");
            writer.write(message);
            writer.newLine();
            writer.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void clear() {
        try {
            writer.close();
            // Opening in non-append mode and closing at once cuts the file to zero length before
            // the append writer is reopened.
            new FileWriter(file, false).close(); // azonnal nullázza
            writer = new BufferedWriter(new FileWriter(file, true), 8192); // újra nyitjuk
        } catch (IOException ignored) {
        }
    }

    public List<String> getMessages() {
        List<String> messages = new ArrayList<>();
        // Lines come back exactly as written, such as "[12:05:33] [ERR] text". A read failure
        // prints the stack trace and returns an empty list.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                messages.add(line);
            }
            return messages;
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }
}
