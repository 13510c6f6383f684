#!/usr/bin/env python3
"""Stand-in for the LED simulator (a renderer: not rebuilt here).

An HTTP server on 127.0.0.1:8001 that takes POST /colors, a JSON object of
{"ledIndex": 0xRRGGBBAA as an int}, answers 200 and prints how many LEDs came and the first few.
Usage: python3 stubs/led_simulator.py [--port 8001]
"""
import argparse
import json
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.path != "/colors":
            self.send_error(404)
            return
        colors = json.loads(body or b"{}")
        first = " ".join(f"{i}:#{c & 0xFFFFFFFF:08X}" for i, c in list(colors.items())[:5])
        print(f"frame: {len(colors)} LEDs {first}", flush=True)
        self.send_response(200)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def log_message(self, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8001)
    port = parser.parse_args().port
    print(f"LED simulator stand-in on http://127.0.0.1:{port}/colors", flush=True)
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()


if __name__ == "__main__":
    main()
