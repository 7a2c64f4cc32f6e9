#!/usr/bin/env python3
"""Stand-in for the remote hosts the app's playlists name (Python 3 standard library only).

It plays the part of a podcast host, an audio file host and a SHOUTcast v1 radio station:
  /<file>   the files in stubs/media/ (remote.wav, podcast.xml and the episodes it encloses)
  /stream   a live stream: a WAV header, then silence sent at its real rate for as long as the
            client listens; open connections are counted
  /7.html   the SHOUTcast v1 status page of that stream:
            <html><body>current,status,peak,max,unique,bitrate,songtitle</body></html>
            computed from the open /stream connections

Usage: python3 stubs/server.py [--port 8765]
"""
import argparse
import html
import os
import struct
import threading
import time
from functools import partial
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

MEDIA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "media")
RATE = 8000  # samples per second, 8-bit mono: 8000 bytes per second
BITRATE = RATE * 8 // 1000  # kbit/s
MAX_LISTENERS = 32
SONG_TITLE = "Stub radio - silence"

lock = threading.Lock()
listeners = {}  # open /stream connection id -> client address
peak = 0


def wav_header():
    # A data size of 0xFFFFFFFF stands for "no end" in a stream.
    return (b"RIFF" + struct.pack("<I", 0xFFFFFFFF) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE, 1, 8)
            + b"data" + struct.pack("<I", 0xFFFFFFFF))


class Handler(SimpleHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        if path == "/stream":
            self.send_stream()
        elif path == "/7.html":
            self.send_status()
        else:
            super().do_GET()

    def send_stream(self):
        global peak
        key = object()
        with lock:
            listeners[key] = self.client_address[0]
            peak = max(peak, len(listeners))
        try:
            self.send_response(200)
            self.send_header("Content-Type", "audio/wav")
            self.end_headers()
            self.wfile.write(wav_header())
            chunk = b"\x80" * (RATE // 10)
            while True:
                self.wfile.write(chunk)
                self.wfile.flush()
                time.sleep(0.1)
        except OSError:
            pass  # the listener went away
        finally:
            with lock:
                del listeners[key]

    def send_status(self):
        with lock:
            current = len(listeners)
            unique = len(set(listeners.values()))
            top = peak
        line = "%d,1,%d,%d,%d,%d,%s" % (current, top, MAX_LISTENERS, unique, BITRATE, html.escape(SONG_TITLE))
        body = ("<html><body>%s</body></html>" % line).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/html")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("localhost", args.port), partial(Handler, directory=MEDIA))
    server.daemon_threads = True
    print("serving %s on localhost:%d" % (MEDIA, args.port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
