#!/usr/bin/env python3
"""Stand-in for YouTube's channel feed endpoint, on 127.0.0.1:18080.

GET /feeds/videos.xml?channel_id=ID answers with the Atom feed kept in feeds/ID.xml beside this
file (404 when there is none); GET /vi/VIDEO/hqdefault.jpg answers with the placeholder
thumbnail feeds/thumb.png. Edit a feed file to change what the channel lists.
"""
import os
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

FEEDS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "feeds")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        channel = parse_qs(url.query).get("channel_id", [""])[0]
        if url.path == "/feeds/videos.xml" and re.fullmatch(r"[\w-]+", channel):
            self.send_file(channel + ".xml", "application/atom+xml; charset=UTF-8")
        elif re.fullmatch(r"/vi/[\w-]+/hqdefault\.jpg", url.path):
            self.send_file("thumb.png", "image/png")
        else:
            self.send_error(404)

    def send_file(self, name, content_type):
        path = os.path.join(FEEDS, name)
        if not os.path.isfile(path):
            self.send_error(404)
            return
        with open(path, "rb") as f:
            body = f.read()
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", 18080), Handler).serve_forever()
