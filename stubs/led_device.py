#!/usr/bin/env python3
"""Stand-in for the serial LED controller (a device: not rebuilt here).

Opens a pseudo-terminal in raw mode and links its slave into /dev (default /dev/ttyLED0),
where jSerialComm lists it as a port. It answers every packet of the server's protocol with
READY and prints what it decoded: the strip list and every colour frame.

Packet: <magic 0xABCD, 2 bytes LE><length, 2 bytes LE><packet id><payload>, length = 1 + payload.
Usage (as root): python3 stubs/led_device.py [--link /dev/ttyLED0]
"""
import argparse
import os
import pty
import signal
import struct
import sys
import tty

MAGIC = 0xABCD
TEST_CONNECTION, READY, UPDATE_LEDSTRIPS, ERROR, UPDATE_COLORS = 0, 1, 2, 3, 4
READY_PACKET = struct.pack("<HHBB", MAGIC, 2, READY, 0x01)


def describe(packet_id, payload):
    if packet_id == TEST_CONNECTION:
        return "TEST_CONNECTION"
    if packet_id == UPDATE_LEDSTRIPS:
        strips = [struct.unpack_from("<BBH", payload, 1 + 4 * i) for i in range(payload[0])]
        return "LEDSTRIPS " + ", ".join(f"id={s} pin={p} leds={n}" for s, p, n in strips)
    if packet_id == UPDATE_COLORS:
        lines, off = [], 1
        for _ in range(payload[0]):
            strip_id, count = struct.unpack_from("<BH", payload, off)
            off += 3
            leds = []
            for _ in range(count):
                index, r, g, b, a = struct.unpack_from("<HBBBB", payload, off)
                off += 6
                leds.append(f"{index}:#{r:02X}{g:02X}{b:02X}{a:02X}")
            lines.append(f"COLORS strip={strip_id} leds={count} " + " ".join(leds))
        return "\n".join(lines)
    return f"packet {packet_id} ({len(payload)} bytes)"


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--link", default="/dev/ttyLED0")
    args = parser.parse_args()

    master, slave = pty.openpty()  # the slave stays open, so the master never sees a hang-up
    tty.setraw(slave)
    if os.path.lexists(args.link):
        os.remove(args.link)
    os.symlink(os.ttyname(slave), args.link)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print(f"LED device stand-in on {args.link} -> {os.ttyname(slave)}", flush=True)

    buf = b""
    try:
        while True:
            buf += os.read(master, 65536)
            while len(buf) >= 4:
                magic, length = struct.unpack_from("<HH", buf)
                if magic != MAGIC:
                    buf = buf[1:]  # resync on the next magic
                    continue
                if len(buf) < 4 + length:
                    break
                packet_id, payload = buf[4], buf[5:4 + length]
                buf = buf[4 + length:]
                print(describe(packet_id, payload), flush=True)
                os.write(master, READY_PACKET)
    except KeyboardInterrupt:
        pass
    finally:
        os.remove(args.link)


if __name__ == "__main__":
    main()
