#!/usr/bin/env python3
"""Stand-in for the CS141 UPS network card's Modbus/TCP service (port 502 on the card).

Replaces: the card on the site LAN that Cs141.read talks to (ModbusTcp, function 03).
It serves the holding registers it is given, on 127.0.0.1 only, with real MBAP framing:
each request is answered with the same transaction id and unit id, and a read of any
register it was not given is answered with Modbus exception 2 (illegal data address),
an unsupported function with exception 1, a bad count with exception 3.

Start it:
    python3 stubs/modbus-responder/modbus_responder.py --port 1502 --file regs.txt
    python3 stubs/modbus-responder/modbus_responder.py --port 1502 --reg 100=230 --reg 101=231
    python3 stubs/modbus-responder/modbus_responder.py --port 1502 --span 100:57:0 --reg 109=42
Then point the code at it: Cs141.read("127.0.0.1", port = 1502).

Registers:
    --file F         lines "ADDR=VALUE" or "ADDR VALUE" ('#' starts a comment); VALUE may be
                     negative (stored as 16-bit two's complement) or 0x hex
    --reg ADDR=VALUE one register (repeatable; applied after --file)
    --span START:COUNT:VALUE  COUNT registers from START all set to VALUE (applied first)
    --unit N         answer only unit id N (others get exception 11); default: any unit
    --port P         TCP port on 127.0.0.1 (default 1502; 0 picks a free one, printed)
It prints "listening on 127.0.0.1:PORT" once ready and logs each request to stderr.
"""
import argparse
import socket
import socketserver
import struct
import sys
import threading

REGS = {}
UNIT = None


def parse_value(text):
    v = int(text, 0)
    if v < -32768 or v > 65535:
        raise ValueError("register value out of range: %s" % text)
    return v & 0xFFFF


def load_file(path):
    with open(path) as f:
        for n, line in enumerate(f, 1):
            line = line.split("#", 1)[0].strip()
            if not line:
                continue
            parts = line.replace("=", " ").split()
            if len(parts) != 2:
                raise ValueError("%s:%d: expected ADDR=VALUE" % (path, n))
            REGS[int(parts[0], 0)] = parse_value(parts[1])


def read_exact(sock, n):
    buf = b""
    while len(buf) < n:
        chunk = sock.recv(n - len(buf))
        if not chunk:
            return None
        buf += chunk
    return buf


def answer(unit, pdu):
    """The response PDU for one request PDU."""
    fn = pdu[0]
    if UNIT is not None and unit != UNIT:
        return bytes([fn | 0x80, 11])
    if fn != 3:
        return bytes([fn | 0x80, 1])
    if len(pdu) != 5:
        return bytes([fn | 0x80, 3])
    start, count = struct.unpack(">HH", pdu[1:5])
    if count < 1 or count > 125:
        return bytes([fn | 0x80, 3])
    addrs = range(start, start + count)
    if any(a not in REGS for a in addrs):
        return bytes([fn | 0x80, 2])
    data = b"".join(struct.pack(">H", REGS[a]) for a in addrs)
    return bytes([3, len(data)]) + data


class Handler(socketserver.BaseRequestHandler):
    def handle(self):
        s = self.request
        while True:
            head = read_exact(s, 7)
            if head is None:
                return
            tid, proto, length, unit = struct.unpack(">HHHB", head)
            if length < 2 or length > 254:
                return  # not Modbus; drop the connection
            pdu = read_exact(s, length - 1)
            if pdu is None:
                return
            if proto != 0:
                continue  # not Modbus; a real device ignores it
            out = answer(unit, pdu)
            if len(pdu) >= 5:
                start, count = struct.unpack(">HH", pdu[1:5])
                what = "fn %d start %d count %d" % (pdu[0], start, count)
            else:
                what = "fn %d" % pdu[0]
            result = "exception %d" % out[1] if out[0] & 0x80 else "ok"
            print("tid %d unit %d %s -> %s" % (tid, unit, what, result), file=sys.stderr, flush=True)
            s.sendall(struct.pack(">HHHB", tid, 0, len(out) + 1, unit) + out)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def main():
    global UNIT
    ap = argparse.ArgumentParser(description="Modbus/TCP holding-register responder (stand-in for the CS141 card)")
    ap.add_argument("--port", type=int, default=1502)
    ap.add_argument("--file")
    ap.add_argument("--reg", action="append", default=[])
    ap.add_argument("--span", action="append", default=[])
    ap.add_argument("--unit", type=int)
    a = ap.parse_args()
    UNIT = a.unit
    for sp in a.span:
        start, count, value = sp.split(":")
        for addr in range(int(start, 0), int(start, 0) + int(count, 0)):
            REGS[addr] = parse_value(value)
    if a.file:
        load_file(a.file)
    for r in a.reg:
        addr, value = r.split("=", 1)
        REGS[int(addr, 0)] = parse_value(value)
    srv = Server(("127.0.0.1", a.port), Handler)
    print("listening on 127.0.0.1:%d (%d registers)" % (srv.server_address[1], len(REGS)), flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
