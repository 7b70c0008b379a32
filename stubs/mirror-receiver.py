#!/usr/bin/env python3
# Stand-in of the TV's screen-mirroring receiver, written for this project (Python 3 stdlib only).
# A websocket server (RFC 6455) on ports 20098 and 20100 of the renderers' address: it accepts
# any websocket (CheckIpValid's probe), and keeps what MirClient streams: each binary message is
# a frame; the last one is written to DIR/last-frame.jpg and the count of frames to DIR/frames.
# SIGUSR1 closes the open connections (the receiver ending a mirror session); SIGTERM stops it.
#
#   mirror-receiver.py [--host 127.0.1.1] [--dir /tmp/mirror-receiver]
#   (MIRROR_RECEIVER_DIR sets the default folder.) DIR/pid holds the process id.

import argparse
import base64
import hashlib
import os
import signal
import socket
import socketserver
import struct
import sys
import threading

PORTS = (20098, 20100)
GUID = b"258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

lock = threading.Lock()
frames = 0
conns = set()
out_dir = None


def write_file(name, data):
    tmp = os.path.join(out_dir, name + ".tmp")
    with open(tmp, "wb") as f:
        f.write(data)
    os.replace(tmp, os.path.join(out_dir, name))


def send_frame(sock, opcode, payload=b""):
    n = len(payload)
    if n < 126:
        head = struct.pack("!BB", 0x80 | opcode, n)
    elif n < 65536:
        head = struct.pack("!BBH", 0x80 | opcode, 126, n)
    else:
        head = struct.pack("!BBQ", 0x80 | opcode, 127, n)
    sock.sendall(head + payload)


def read_exact(f, n):
    data = f.read(n)
    if data is None or len(data) < n:
        raise EOFError()
    return data


def read_frame(f):
    b0, b1 = read_exact(f, 2)
    n = b1 & 0x7F
    if n == 126:
        n = struct.unpack("!H", read_exact(f, 2))[0]
    elif n == 127:
        n = struct.unpack("!Q", read_exact(f, 8))[0]
    mask = read_exact(f, 4) if b1 & 0x80 else None
    data = read_exact(f, n)
    if mask and n:
        key = (mask * (n // 4 + 1))[:n]
        data = (int.from_bytes(data, "big") ^ int.from_bytes(key, "big")).to_bytes(n, "big")
    return b0 & 0x80, b0 & 0x0F, data


class Handler(socketserver.StreamRequestHandler):
    def handshake(self):
        headers = {}
        line = self.rfile.readline(8192)
        if not line.startswith(b"GET "):
            return False
        while True:
            line = self.rfile.readline(8192)
            if line in (b"\r\n", b"\n", b""):
                break
            k, _, v = line.decode("latin-1").partition(":")
            headers[k.strip().lower()] = v.strip()
        key = headers.get("sec-websocket-key")
        if not key:
            self.wfile.write(b"HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n")
            return False
        accept = base64.b64encode(hashlib.sha1(key.encode() + GUID).digest()).decode()
        self.wfile.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
                          "Connection: Upgrade\r\nSec-WebSocket-Accept: %s\r\n\r\n" % accept).encode())
        return True

    def handle(self):
        global frames
        if not self.handshake():
            return
        port = self.server.server_address[1]
        print("mirror-receiver: %d open from %s" % (port, self.client_address[0]), flush=True)
        with lock:
            conns.add(self.request)
        message, kind = b"", 0
        try:
            while True:
                fin, opcode, data = read_frame(self.rfile)
                if opcode == 0x8:
                    send_frame(self.request, 0x8, data[:2])
                    break
                if opcode == 0x9:
                    send_frame(self.request, 0xA, data)
                    continue
                if opcode in (0x1, 0x2):
                    message, kind = data, opcode
                elif opcode == 0x0:
                    message += data
                else:
                    continue
                if fin and kind == 0x2:
                    with lock:
                        frames += 1
                        write_file("last-frame.jpg", message)
                        write_file("frames", b"%d\n" % frames)
        except (EOFError, OSError):
            pass
        finally:
            with lock:
                conns.discard(self.request)
            print("mirror-receiver: %d closed" % port, flush=True)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def close_all(signum, frame):
    with lock:
        open_conns = list(conns)
    for s in open_conns:
        try:
            send_frame(s, 0x8, struct.pack("!H", 1001))
            s.shutdown(socket.SHUT_RDWR)
        except OSError:
            pass


def main():
    global out_dir
    p = argparse.ArgumentParser(description="stand-in of the TV's mirroring receiver")
    p.add_argument("--host", default="127.0.1.1")
    p.add_argument("--dir", default=os.environ.get("MIRROR_RECEIVER_DIR", "/tmp/mirror-receiver"))
    a = p.parse_args()
    out_dir = a.dir
    os.makedirs(out_dir, exist_ok=True)
    servers = [Server((a.host, port), Handler) for port in PORTS]
    write_file("frames", b"0\n")
    if os.path.exists(os.path.join(out_dir, "last-frame.jpg")):
        os.remove(os.path.join(out_dir, "last-frame.jpg"))
    write_file("pid", b"%d\n" % os.getpid())
    signal.signal(signal.SIGUSR1, close_all)
    signal.signal(signal.SIGTERM, lambda s, f: sys.exit(0))
    for s in servers[1:]:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print("mirror-receiver: listening on %s:%s, folder %s" % (a.host, PORTS, out_dir), flush=True)
    try:
        servers[0].serve_forever()
    finally:
        try:
            os.remove(os.path.join(out_dir, "pid"))
        except OSError:
            pass


if __name__ == "__main__":
    main()
