/*
 * Finds the LED controller among the serial ports, keeps one open connection to it and writes
 * packets to it one at a time. Each port that is not a Bluetooth port is opened and sent a test
 * packet until one answers with a READY reply; that port is then reopened and given a data
 * listener. Outgoing packets wait in a queue that a single sender thread drains. Before each write
 * the sender takes the one-permit semaphore, and the listener gives it back when the device
 * replies, so normally a packet is written only after the previous one was answered.
 */
package me.lorralin.led.device;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import lombok.Getter;

import me.lorralin.led.Main;
import me.lorralin.led.device.packets.Packet;
import me.lorralin.led.device.packets.TestConnectionPacket;
import me.lorralin.led.device.packets.UpdateLedStripsPacket;

@Getter
public class DeviceManager {

    private final ExecutorService senderExecutor = Executors.newSingleThreadExecutor();
    private boolean connected = false; 
    /**
     * Single fair permit, held by the sender from a write until the device's reply arrives,
     * marking that an answer is still due.
     */
    private final Semaphore deviceBusy = new Semaphore(1, true);
    private SerialPort serialPort = null;
    private final BlockingQueue<Packet> packetQueue;

    // try to connect with the device
    public DeviceManager() {
        // findDevice closes the port it returns, so the port has to be opened again below before
        // the listener is attached.
        serialPort = findDevice();
        connected = serialPort != null;
        packetQueue = new LinkedBlockingQueue<>();
        if (connected) {
            if(openPort(serialPort)) {
                serialPort.addDataListener(new SerialPortListener());
                System.out.println("Device communication successfully started");
                startPacketLoop();
            } else {
                connected = false;
                Main.getLogger().error("Device (" + serialPort.getSystemPortName() + ") can't connected");
            }
        } else {
            Main.getLogger().error("Can't connect to device.");
        }
    }

     /**
     * Attempts to (re)connect to the device.
     */
    public boolean reconnect() {
        // An existing link is kept as it is, and no new port search or sender thread is started.
        if(connected){
            return true;
        }
        serialPort = findDevice();
        connected = serialPort != null;
        // Frees a permit still held from earlier, so the new sender thread is not blocked on its
        // first packet.
        if (deviceBusy.availablePermits() == 0)
            deviceBusy.release();
        if (connected) {
            if(openPort(serialPort)) {
                serialPort.addDataListener(new SerialPortListener());
                System.out.println("Device communication successfully started");
                startPacketLoop();
                return true;
            }
            connected = false;
        } else {
            Main.getLogger().error("Can't connect to device.");
        }
        return false;
    }	

    /**
     * Returns the first port that passes the handshake, or null when none does; every port it
     * opens is closed again in the finally block, including the one it returns.
     */
    public SerialPort findDevice() {
        for (SerialPort port : SerialPort.getCommPorts()) {
            if (isBluetoothPort(port))
                continue;

            if(!openPort(port))
                continue;

            try {
                if(testConnection(port)) {
                    System.out.println("Device (" + port.getSystemPortName()+ ") connected");
                    return port; // success
                }
            } catch (Exception e) {
                System.out.println("Device (" + port.getSystemPortName() + ") did not respond");
                e.printStackTrace();
            } finally {
                port.closePort();
            }
        }
        return null; // not found
    }

    public void sendPacket(Packet packet){
        if(!connected)
            return;
        // While anything is still waiting, only strip layout packets are queued; other packets,
        // such as colour updates, are dropped instead of piling up behind the device.
        if(!packetQueue.isEmpty() && !(packet instanceof UpdateLedStripsPacket)) {
            return;
        }
        packetQueue.offer(packet);
    }
    

    public void startPacketLoop() {
        // Queued before the sender starts, so the strip layout is the first packet written after
        // connecting.
        UpdateLedStripsPacket stripPacket = new UpdateLedStripsPacket();
        sendPacket(stripPacket);

        senderExecutor.submit(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Packet packet = packetQueue.take();
                    // Blocks until the listener releases the permit for the reply to the previous
                    // write.
                    deviceBusy.acquire();
                    if(serialPort == null){
                        deviceBusy.release();
                        Main.getLogger().error("Device disconnected runtime.");
                        Thread.currentThread().interrupt();
                        connected = false;
                        break;
                    }

                    byte[] data = packet.toBytes();
                    serialPort.writeBytes(data, data.length);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the while condition ends the loop.
                    Thread.currentThread().interrupt();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens and configures the serial port.
     */
    private boolean openPort(SerialPort port) {
        if (!port.openPort()) 
            return false;

        // 115200 baud, 8 data bits, 1 stop bit and no parity; the 250 passed below is the read
        // timeout in milliseconds that the handshake reads use.
        port.setComPortParameters(115200, 8, 1, SerialPort.NO_PARITY);
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_NONBLOCKING,
                250, 0);

        return true;
    }

    /**
     * Determines if a port is likely a Bluetooth virtual COM port.
     */
    private boolean isBluetoothPort(SerialPort p) {
        String desc = String.valueOf(p.getPortDescription()).toLowerCase();
        String dname = String.valueOf(p.getDescriptivePortName()).toLowerCase();
        return desc.contains("bluetooth") || dname.contains("bluetooth");
    }

    /**
     * Sends a test packet and expects a reply header with the magic and a little-endian length,
     * followed by a READY id and data byte 0x01; a wrong magic or any other reply gives false.
     */
    private boolean testConnection(SerialPort port) {
        byte[] writeBuffer = new TestConnectionPacket().toBytes();
        port.writeBytes(writeBuffer, writeBuffer.length);
        byte[] buffer = new byte[4];
        port.readBytes(buffer, buffer.length);
        ByteBuffer bb = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        short magic = bb.getShort();
        if (magic != Packet.MAGIC) 
            return false;
        short length = bb.getShort();
        buffer = new byte[length];
        port.readBytes(buffer, buffer.length);
        bb = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        byte packetId = bb.get();
        byte data = bb.get();
        if(packetId == Packet.PacketType.READY.getId() && data == 0x01)
            return true;

        System.out.println("Device (" + port.getSystemPortName() + ") did not respond correctly");
        return false;
    }
     
    public class SerialPortListener implements SerialPortDataListener {
        @Override
        public int getListeningEvents() {
            return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
        }

        /**
         * Reads one reply per data event, first the 4-byte header and then length bytes of body,
         * logs error or unknown ids, and releases the busy permit so the sender can write the next
         * packet.
         */
        @Override
        public void serialEvent(SerialPortEvent event) {
            if((event.getEventType() & SerialPort.LISTENING_EVENT_DATA_AVAILABLE) > 0) {
                // Leaves the bytes in the port and returns until the whole header has arrived.
                if(serialPort.bytesAvailable() < 4) // header not recived yet
                    return;
                byte[] buffer = new byte[4];
                serialPort.readBytes(buffer, buffer.length);
                ByteBuffer bb = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
                short magic = bb.getShort();
                // On a wrong magic the four bytes already read are dropped, and the permit is
                // still released so the sender does not stall.
                if (magic != Packet.MAGIC) {
                    if (deviceBusy.availablePermits() == 0)
                        deviceBusy.release();
                    return;
                }
                short length = bb.getShort(); 
                buffer = new byte[length]; // packet id + 1 data byte
                serialPort.readBytes(buffer, buffer.length);
                bb = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
                byte packetId = bb.get();
                byte data = bb.get();
                
                if(packetId == Packet.PacketType.ERROR.getId()) {
                    Main.getLogger().error("Device (" + serialPort.getSystemPortName() + ") responded with error: " + data);
                } else if (packetId != Packet.PacketType.READY.getId()) {
                    Main.getLogger().error("Device (" + serialPort.getSystemPortName() + ") responded with unknown packet ID: " + packetId);
                } 

                // just if no one release after a packet has been sent
                if (deviceBusy.availablePermits() == 0) {
                    deviceBusy.release();
                }
            }
        }
    }

}
