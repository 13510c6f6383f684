/*
 * Describes the strip layout to the device, listing every strip from the shared LedStripManager
 * with its id, pin and LED count.
 */
package me.lorralin.led.device.packets;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;

import me.lorralin.led.Main;
import me.lorralin.led.model.LedStrip;

public class UpdateLedStripsPacket extends Packet {

    @Override
    public byte getPacketId() {
        return PacketType.UPDATE_LEDSTRIPS.getId();
    }

    @Override
    protected byte[] getPayload() {
        // Strips are read when the bytes are built, so a queued packet sends the layout current at
        // write time; three strips give 1 + 3 × 4 = 13 bytes.
        Collection<LedStrip> strips= Main.getInstance().getLedStripManager().getLedStrips().values();
        // packet length: 1 (number), 4 per strip (strip id, pin num, short led count)
        ByteBuffer buffer = ByteBuffer.allocate(1 + strips.size() * 4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) strips.size());

        for(LedStrip strip : strips){
            buffer.put((byte) strip.getId());
            buffer.put((byte) strip.getPin());
            buffer.putShort((short) strip.getLedCount());
        }
        return buffer.array();
    }
}
