/*
 * Checks the exact bytes of the connection test packet and the colour update packet, comparing
 * their upper-case hex against fixed strings.
 */
package me.lorralin.led.device;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HexFormat;
import java.util.Map;

import me.lorralin.led.device.packets.TestConnectionPacket;
import me.lorralin.led.device.packets.UpdateColorPacket;
import me.lorralin.led.model.colors.KobaColor;
import me.lorralin.led.model.colors.KobaOutputColor;

import org.junit.jupiter.api.Test;

class PacketTest {
    @Test
    void packetsAreMagicLengthIdAndPayload() {
        assertEquals("CDAB02000001", hex(new TestConnectionPacket().toBytes()));
        // One strip, id 3, with a single LED at index 5 coloured 11223344.
        KobaOutputColor colors = new KobaOutputColor(Map.of(5, new KobaColor("#11223344")));
        // strips, strip id, LEDs (short), LED index (short), R G B A
        assertEquals("CDAB0B00" + "04" + "01" + "03" + "0100" + "0500" + "11223344",
                hex(new UpdateColorPacket(Map.of(3, colors)).toBytes()));
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }
}
