/*
 * Encodes per-LED colours for several strips into one UPDATE_COLORS packet. The constructor turns
 * each strip's colour object into a map from LED id to packed int. getPayload then writes the
 * strip count, then for each strip its id and LED count, then each LED's id and four colour bytes.
 */
package me.lorralin.led.device.packets;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import me.lorralin.led.model.colors.KobaOutputColor;

public class UpdateColorPacket extends Packet {
    private final Map<Integer, Map<Integer, Integer>> colorData; 

    @Override
    public byte getPacketId() {
        return PacketType.UPDATE_COLORS.getId();
    }

    public UpdateColorPacket(Map<Integer, KobaOutputColor> colorData) {
        Map<Integer, Map<Integer, Integer>> intColors = new HashMap<>();
        for(Map.Entry<Integer, KobaOutputColor> entry : colorData.entrySet()) {
            intColors.put(entry.getKey(), entry.getValue().getIntegerColors());
        }
        this.colorData = intColors;   
    }

    @Override
    protected byte[] getPayload() {
        // One byte for the strip count, plus 3 per strip (id and LED count) and 6 per LED (id and
        // four colour bytes); two strips of 10 and 5 LEDs need 1 + 63 + 33 = 97 bytes.
        int byteCount = 1; 
        for (Map.Entry<Integer, Map<Integer, Integer>> ledStripColors : colorData.entrySet()) {
            byteCount += 3 + ledStripColors.getValue().size() * 6; 
        }
        ByteBuffer buffer = ByteBuffer.allocate(byteCount).order(ByteOrder.LITTLE_ENDIAN);
        
        // number of led strips
        buffer.put((byte) colorData.size()); 
        
        // Strips and LEDs come out in HashMap iteration order, and each entry carries its own id.
        for(Map.Entry<Integer, Map<Integer, Integer>> ledStrip : colorData.entrySet()) {
            // put led strip id
            buffer.put(ledStrip.getKey().byteValue());
            
            // put number of leds for this strip
            buffer.putShort((short) ledStrip.getValue().size());

            for(Map.Entry<Integer, Integer> color : ledStrip.getValue().entrySet()) {
                int rgba = color.getValue();
                
                // put led id
                buffer.putShort(color.getKey().shortValue());
                // put r g b a
                buffer.put((byte) ((rgba >>> 24) & 0xFF)); 
                buffer.put((byte) ((rgba >>> 16) & 0xFF)); 
                buffer.put((byte) ((rgba >>> 8) & 0xFF)); 
                buffer.put((byte) (rgba & 0xFF)); 
            }
        }
        
        return buffer.array();
    }
    
}
