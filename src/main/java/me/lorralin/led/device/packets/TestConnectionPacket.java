/*
 * Builds the handshake probe: packet id TEST_CONNECTION with the single payload byte 0x01.
 */
package me.lorralin.led.device.packets;

public class TestConnectionPacket extends Packet {
    @Override
    public byte getPacketId() {
        return PacketType.TEST_CONNECTION.getId();
    }

    @Override
    protected byte[] getPayload() {
        return new byte[]{ 0x01 };
    }
    
}
