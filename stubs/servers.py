#!/usr/bin/env python3
"""Stand-in for the two servers that LicenseManager reaches and no machine here can.

The licence page: a plain stand-in that always refuses. A GET of any path that does not end in .json
answers an HTML page that lists no licence (no element with data-code), so every run stays on the trial.

The usage records: a small working replacement of the JSON store spoken to over REST, kept in memory.
GET /a/b.json answers the JSON value stored at a/b, or null where there is none; PATCH /a.json with a
JSON object sets each of its members under a, replacing what was there, whatever Content-Type it names.

Usage: python3 stubs/servers.py PORT
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

store = {}


def segments(path):
    return [part for part in unquote(path)[:-len(".json")].split("/") if part]


class Handler(BaseHTTPRequestHandler):
    def answer(self, body, content_type):
        data = body.encode()
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = urlsplit(self.path).path
        if not path.endswith(".json"):
            self.answer("<html><body><p>No licence is listed here.</p></body></html>", "text/html")
            return
        value = store
        for part in segments(path):
            value = value.get(part) if isinstance(value, dict) else None
        self.answer(json.dumps(value), "application/json")

    def do_PATCH(self):
        members = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        node = store
        for part in segments(urlsplit(self.path).path):
            if not isinstance(node.get(part), dict):
                node[part] = {}
            node = node[part]
        node.update(members)
        self.answer(json.dumps(members), "application/json")

    def log_message(self, format, *args):
        pass


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
