#!/usr/bin/env python3
"""A plain stand-in for the ad server that FrameLoader calls, which can't be had here.

Run as `python3 stubs/ad_server.py PORT`; it listens on 127.0.0.1 and takes its frames from
frames.json beside it: frame id to creative markup, or to null for a frame with no ad in stock.
  GET /ga/reward/v1?frameid=ID  200 {"ad": markup}, 200 {"noad": report URL}, or 400 for an unknown id
  GET /noad                     prints the no-ads report it got and answers 200
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, quote, urlsplit

PORT = int(sys.argv[1])
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "frames.json")) as f:
    FRAMES = json.load(f)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/noad":
            print("no-ads report: " + url.query, flush=True)
            self.answer(200, {})
        elif url.path == "/ga/reward/v1":
            frame = parse_qs(url.query).get("frameid", [None])[0]
            if frame not in FRAMES:
                self.answer(400, {"error": "unknown frameid"})
            elif FRAMES[frame] is None:
                self.answer(200, {"noad": "http://127.0.0.1:%d/noad?frameid=%s" % (PORT, quote(frame))})
            else:
                self.answer(200, {"ad": FRAMES[frame]})
        else:
            self.answer(404, {})

    def answer(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


HTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
