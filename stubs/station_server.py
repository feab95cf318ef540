#!/usr/bin/env python3
"""Stand-in for the radio stations' Shoutcast v1 servers, which cannot be had here.

Each port is one station: GET / streams a WAV file in a loop at its real rate, and GET /7.html
answers the Shoutcast v1 status line
    <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>
counted from the station's own listeners: current = open streams, peak = most open at once,
max = --max-listeners (a stream beyond it is refused), unique = distinct client addresses among
the open streams, bitrate of the stream in kbps, song title = the streamed file's name.
Without a file argument each station streams a tone generated here.

    python3 stubs/station_server.py [FILE.wav] [--host 127.0.0.1] [--ports 18001 18002 18003]
"""
import argparse
import http.server
import math
import os
import struct
import threading
import time
import urllib.parse
import wave

CHUNK_SECONDS = 0.25


def tone(frequency, rate=11025, seconds=2):
    """Mono 16-bit PCM of a sine tone, a whole number of periods long so that it loops cleanly."""
    count = int(rate * seconds)
    return b"".join(struct.pack("<h", int(12000 * math.sin(2 * math.pi * frequency * i / rate)))
                    for i in range(count))


class Station:
    def __init__(self, title, channels, width, rate, frames, max_listeners):
        self.title = title
        self.channels, self.width, self.rate = channels, width, rate
        self.frames = frames
        self.max_listeners = max_listeners
        self.byte_rate = channels * width * rate
        self.bitrate = self.byte_rate * 8 // 1000
        self.lock = threading.Lock()
        self.listeners = {}  # stream id -> client address
        self.next_id = 0
        self.peak = 0

    def join(self, address):
        with self.lock:
            if len(self.listeners) >= self.max_listeners:
                return None
            self.next_id += 1
            self.listeners[self.next_id] = address
            self.peak = max(self.peak, len(self.listeners))
            return self.next_id

    def leave(self, stream_id):
        with self.lock:
            del self.listeners[stream_id]

    def status_line(self):
        with self.lock:
            current, unique = len(self.listeners), len(set(self.listeners.values()))
            return "%d,1,%d,%d,%d,%d,%s" % (current, self.peak, self.max_listeners, unique,
                                            self.bitrate, self.title)

    def wav_header(self):
        # An endless stream has no length: both sizes are set to the largest value.
        fmt = struct.pack("<HHIIHH", 1, self.channels, self.rate, self.byte_rate,
                          self.channels * self.width, self.width * 8)
        return (b"RIFF" + struct.pack("<I", 0xFFFFFFFF) + b"WAVEfmt " + struct.pack("<I", 16) + fmt
                + b"data" + struct.pack("<I", 0xFFFFFFFF))


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def do_GET(self):
        station = self.server.station
        path = urllib.parse.urlsplit(self.path).path
        if path == "/7.html":
            body = ("<html><body>%s</body></html>" % station.status_line()).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "text/html; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)
        elif path == "/":
            self.stream(station)
        else:
            self.send_error(404)

    def stream(self, station):
        stream_id = station.join(self.client_address[0])
        if stream_id is None:
            self.send_error(503, "Server full")
            return
        try:
            self.send_response(200)
            self.send_header("Content-Type", "audio/wav")
            self.send_header("icy-name", station.title)
            self.send_header("icy-br", str(station.bitrate))
            self.end_headers()
            self.wfile.write(station.wav_header())
            chunk = max(1, int(station.byte_rate * CHUNK_SECONDS)) // (station.channels * station.width) \
                * station.channels * station.width
            data, position, sent, start = station.frames, 0, 0, time.monotonic()
            while True:
                piece = data[position:position + chunk]
                if len(piece) < chunk:
                    piece += data[:chunk - len(piece)]
                position = (position + chunk) % len(data)
                self.wfile.write(piece)
                sent += len(piece)
                # Sent no faster than it plays, as a live station does.
                delay = start + sent / station.byte_rate - time.monotonic() - CHUNK_SECONDS
                if delay > 0:
                    time.sleep(delay)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            station.leave(stream_id)

    def log_message(self, format, *args):
        pass


def load(path, index, max_listeners):
    if path is None:
        frequency = 440 + 110 * index
        return Station("Tone %d Hz" % frequency, 1, 2, 11025, tone(frequency), max_listeners)
    with wave.open(path, "rb") as audio:
        frames = audio.readframes(audio.getnframes())
        return Station(os.path.splitext(os.path.basename(path))[0], audio.getnchannels(),
                       audio.getsampwidth(), audio.getframerate(), frames, max_listeners)


def main():
    parser = argparse.ArgumentParser(description="Shoutcast v1 stand-in stations")
    parser.add_argument("file", nargs="?", help="WAV file to stream (default: a generated tone)")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--ports", type=int, nargs="+", default=[18001, 18002, 18003])
    parser.add_argument("--max-listeners", type=int, default=32)
    args = parser.parse_args()
    servers = []
    for index, port in enumerate(args.ports):
        server = http.server.ThreadingHTTPServer((args.host, port), Handler)
        server.daemon_threads = True
        server.station = load(args.file, index, args.max_listeners)
        servers.append(server)
        threading.Thread(target=server.serve_forever, daemon=True).start()
        print("station '%s' on http://%s:%d/" % (server.station.title, args.host, port), flush=True)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        for server in servers:
            server.shutdown()


if __name__ == "__main__":
    main()
