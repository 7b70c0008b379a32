#!/usr/bin/env python3
# Stand-in of the app's update server, written for this project.
# Serves a folder over HTTP on 127.0.0.1; a test or a run writes the version
# file there (version.txt, JSON: {"versionCode":2,"versionName":"1.1",
# "url":"http://.../icast.apk"}) that UpdateManager reads from the manifest's
# meta-data "update_url" (http://127.0.0.1:18765/version.txt).
# Usage: update-server.py [folder] [port]   (defaults: current folder, 18765)
import functools
import http.server
import sys

folder = sys.argv[1] if len(sys.argv) > 1 else "."
port = int(sys.argv[2]) if len(sys.argv) > 2 else 18765
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=folder)
http.server.ThreadingHTTPServer.allow_reuse_address = True
server = http.server.ThreadingHTTPServer(("127.0.0.1", port), handler)
print("update server on 127.0.0.1:%d serving %s" % (port, folder), flush=True)
server.serve_forever()
