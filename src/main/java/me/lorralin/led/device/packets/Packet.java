package me.lorralin.led.device.packets;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Frame: magic (2 bytes), length (2 bytes), packet id (1 byte), then payload. Everything is
 * little-endian, and length counts the id and the payload.
 */
public abstract class Packet {
    public static final short MAGIC = (short) 0xABCD;

    public static final byte[] MAGIC_REVERSED = {(byte) 0xDC, (byte) 0xBA};

    /**
     * The ids are the wire values the device checks. Each must fit in one byte.
     */
    @AllArgsConstructor
    public enum PacketType {
        READY(1),
        ERROR(3), 

        TEST_CONNECTION(0),  
        UPDATE_LEDSTRIPS(2),  
        UPDATE_COLORS(4); 


        @Getter
        private final byte id;

        private PacketType(int id) {
            this.id = (byte) id;
        }
    }

    public abstract byte getPacketId();


    /**
     * Returns the packet's payload, written after the header and the packet id.
     * 
     * Header:
     * <Magic_number (2 Byte)><Length (2 Byte)>
     */
    protected abstract byte[] getPayload();

    public byte[] toBytes() {
        byte[] payload = getPayload();
        // A 1-byte payload gives length 2 and a 6-byte frame.
        short length = (short) (1 + payload.length); // packetId + size of payload
        ByteBuffer buffer = ByteBuffer.allocate(4 + length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(MAGIC);               // 2 byte
        buffer.putShort(length);              // 2 byte, already little-endian due to ByteBuffer.order
        buffer.put(getPacketId());            // 1 byte
        buffer.put(payload);
        return buffer.array();
    }
}
