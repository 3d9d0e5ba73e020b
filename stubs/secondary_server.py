#!/usr/bin/env python3
"""Stand-in for an input's secondary server, which cannot be had here: listens on 127.0.0.1:8000.

POST /getInputStatus takes {"path", "protocol", "udp"} and answers true or false on one line, by
handing PROTOCOL and INPUT_URL to the analyse_input stand-in beside this file.
POST /StreamExtracter takes a bare input URL and answers ffprobe's program JSON on one line, or
nothing when ffprobe cannot read the input.
Start it with: python3 stubs/secondary_server.py
"""
import json
import os
import subprocess
from http.server import BaseHTTPRequestHandler, HTTPServer

ANALYSE_INPUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "analyse_input")


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        if self.path == "/getInputStatus":
            request = json.loads(body)
            protocol, udp = request["protocol"], request["udp"]
            url = udp if protocol == "http" else udp[6:]
            env = dict(os.environ, PROTOCOL=protocol, INPUT_URL=url)
            found = subprocess.run(["bash", ANALYSE_INPUT], env=env).returncode == 0
            answer = "true" if found else "false"
        elif self.path == "/StreamExtracter":
            probe = subprocess.run(["timeout", "30s", "ffprobe", "-v", "quiet", "-print_format", "json",
                                    "-show_programs", body], capture_output=True, text=True)
            answer = json.dumps(json.loads(probe.stdout)) if probe.returncode == 0 else ""
        else:
            self.send_error(404)
            return
        data = answer.encode()
        self.send_response(200)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", 8000), Handler).serve_forever()
