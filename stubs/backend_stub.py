#!/usr/bin/env python3
"""Stand-in for the mobile backend's analytics endpoint (the real backend can't be had here).

Listens on loopback on the port of the shipped config's baseUrl and serves
POST /mobile/platform/analytics/events: 401 when the application-key or Authorization header
differs from the shipped config's values, 400 when the body is not a JSON array, else 202, and
prints each accepted body. Stopped, it leaves the backend host unreachable.
"""
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse

CONFIG = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets",
                      "mobile_backend_config.json")

with open(CONFIG, encoding="utf-8") as f:
    config = json.load(f)


class AnalyticsHandler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.path != "/mobile/platform/analytics/events":
            return self.answer(404)
        if (self.headers.get("Oracle-Mobile-APPLICATION-KEY") != config["applicationKey"]
                or self.headers.get("Authorization") != "Basic " + config["anonymousKey"]):
            return self.answer(401)
        try:
            events = json.loads(body)
        except ValueError:
            events = None
        if not isinstance(events, list):
            return self.answer(400)
        print(json.dumps(events, indent=1), flush=True)
        self.answer(202)

    def answer(self, status):
        self.send_response(status)
        self.send_header("Content-Length", "0")
        self.end_headers()


if __name__ == "__main__":
    port = urlparse(config["baseUrl"]).port
    print("analytics stand-in on 127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), AnalyticsHandler).serve_forever()
