#!/usr/bin/env python3
"""Stand-in for the travel router's JSON-RPC interface (POST /rpc on the router).

Replaces: the router on the site LAN whose LAN settings GlInet reads and changes
(challenge, login, call system get_info, lan get_config_list, lan set_config, network
get_arp_list, clients get_list). Listens on 127.0.0.1 only.

The login is checked for real: challenge hands out a fresh nonce and a random salt; login
must send hash = md5 (or sha256, see --hash) of "user:crypt(password, $alg$salt):nonce",
where crypt is the system's crypt(3) in the chosen algorithm (1 = MD5-crypt, 5 = SHA-256-
crypt, 6 = SHA-512-crypt), computed here from the configured password. A wrong hash gets
error -32000 "Access denied"; a call with an unknown sid gets -32000 too. A nonce is good
for one login only. lan set_config keeps what was sent, so a later get_config_list
shows it.

Start it:
    python3 stubs/glinet-responder/glinet_responder.py --port 8080 --password goodlinux
Options: --user root, --alg 1|5|6 (default 1), --hash md5|sha256 (default md5),
--lan-ip 192.168.8.1 --netmask 255.255.255.0 --start 192.168.8.100 --end 192.168.8.249,
--model mt300n-v2 --firmware 4.3.7 --drop-set (accept set_config but never answer, as
a router does when its own address moves). Then: GlInet(CardHttp.Jvm(), "127.0.0.1", 8080).
It prints "listening on 127.0.0.1:PORT" once ready.
"""
import argparse
import hashlib
import json
import secrets
import string
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SALT_CHARS = string.ascii_letters + string.digits + "./"
B64 = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"

STATE = {"nonces": {}, "sids": set(), "lan": {}, "lock": threading.Lock()}
ARGS = None


def _b64_from_24bit(b2, b1, b0, n):
    w = (b2 << 16) | (b1 << 8) | b0
    out = ""
    for _ in range(n):
        out += B64[w & 0x3F]
        w >>= 6
    return out


def md5_crypt(password, salt):
    """MD5-crypt ($1$), as crypt(3) computes it."""
    pw = password.encode()
    salt = salt[:8]
    s = salt.encode()
    magic = b"$1$"
    alt = hashlib.md5(pw + s + pw).digest()
    ctx = pw + magic + s
    n = len(pw)
    while n > 0:
        ctx += alt[:min(16, n)]
        n -= 16
    i = len(pw)
    while i:
        ctx += b"\0" if i & 1 else pw[:1]
        i >>= 1
    final = hashlib.md5(ctx).digest()
    for i in range(1000):
        c = b""
        c += pw if i & 1 else final
        if i % 3:
            c += s
        if i % 7:
            c += pw
        c += final if i & 1 else pw
        final = hashlib.md5(c).digest()
    f = final
    out = (_b64_from_24bit(f[0], f[6], f[12], 4) + _b64_from_24bit(f[1], f[7], f[13], 4) +
           _b64_from_24bit(f[2], f[8], f[14], 4) + _b64_from_24bit(f[3], f[9], f[15], 4) +
           _b64_from_24bit(f[4], f[10], f[5], 4) + _b64_from_24bit(0, 0, f[11], 2))
    return "$1$" + salt + "$" + out


def sha_crypt(password, salt, alg):
    """SHA-256-crypt ($5$) or SHA-512-crypt ($6$) with the default 5000 rounds."""
    h = hashlib.sha256 if alg == 5 else hashlib.sha512
    size = 32 if alg == 5 else 64
    pw = password.encode()
    salt = salt[:16]
    s = salt.encode()
    b = h(pw + s + pw).digest()
    a = pw + s
    n = len(pw)
    while n > size:
        a += b
        n -= size
    a += b[:n]
    i = len(pw)
    while i:
        a += b if i & 1 else pw
        i >>= 1
    a = h(a).digest()
    dp = h(pw * len(pw)).digest()
    p = (dp * (len(pw) // size + 1))[:len(pw)]
    ds = h(s * (16 + a[0])).digest()
    sb = (ds * (len(s) // size + 1))[:len(s)]
    c = a
    for r in range(5000):
        x = p if r & 1 else c
        if r % 3:
            x += sb
        if r % 7:
            x += p
        x += c if r & 1 else p
        c = h(x).digest()
    if alg == 5:
        order = [(0, 10, 20), (21, 1, 11), (12, 22, 2), (3, 13, 23), (24, 4, 14),
                 (15, 25, 5), (6, 16, 26), (27, 7, 17), (18, 28, 8), (9, 19, 29)]
        out = "".join(_b64_from_24bit(c[x], c[y], c[z], 4) for x, y, z in order)
        out += _b64_from_24bit(0, c[31], c[30], 3)
    else:
        order = [(0, 21, 42), (22, 43, 1), (44, 2, 23), (3, 24, 45), (25, 46, 4),
                 (47, 5, 26), (6, 27, 48), (28, 49, 7), (50, 8, 29), (9, 30, 51),
                 (31, 52, 10), (53, 11, 32), (12, 33, 54), (34, 55, 13), (56, 14, 35),
                 (15, 36, 57), (37, 58, 16), (59, 17, 38), (18, 39, 60), (40, 61, 19),
                 (62, 20, 41)]
        out = "".join(_b64_from_24bit(c[x], c[y], c[z], 4) for x, y, z in order)
        out += _b64_from_24bit(0, 0, c[63], 2)
    return "$%d$%s$%s" % (alg, salt, out)


def crypt(password, alg, salt):
    return md5_crypt(password, salt) if alg == 1 else sha_crypt(password, salt, alg)


def login_hash(user, cipher, nonce, method):
    h = hashlib.sha256 if method == "sha256" else hashlib.md5
    return h(("%s:%s:%s" % (user, cipher, nonce)).encode()).hexdigest()


class RpcError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code
        self.message = message


def lan_interface():
    return dict(STATE["lan"])


def handle_call(params):
    if not isinstance(params, list) or len(params) < 3:
        raise RpcError(-32602, "Invalid params")
    sid, module, function = params[0], params[1], params[2]
    data = params[3] if len(params) > 3 else {}
    with STATE["lock"]:
        if sid not in STATE["sids"]:
            raise RpcError(-32000, "Access denied")
    if (module, function) == ("system", "get_info"):
        return {"model": ARGS.model, "firmware_version": ARGS.firmware, "vendor": "GL.iNet",
                "mac": "94:83:c4:00:00:01"}
    if (module, function) == ("lan", "get_config_list"):
        return {"interfaces": [lan_interface()]}
    if (module, function) == ("lan", "set_config"):
        if not isinstance(data, dict) or not data.get("ip") or not data.get("netmask"):
            raise RpcError(-32602, "Invalid params")
        with STATE["lock"]:
            STATE["lan"].update({k: v for k, v in data.items()})
        print("lan set to %s" % json.dumps(lan_interface()), file=sys.stderr, flush=True)
        if ARGS.drop_set:
            return None
        return {}
    if (module, function) == ("network", "get_arp_list"):
        return {"entries": [{"ip": "10.10.10.10", "mac": "00:03:05:0e:00:01"}]}
    if (module, function) == ("clients", "get_list"):
        return {"clients": [{"ip": "192.168.8.120", "mac": "aa:bb:cc:00:00:02"}]}
    raise RpcError(-32601, "Method not found")


def handle(req):
    method = req.get("method")
    params = req.get("params")
    if method == "challenge":
        user = (params or {}).get("username", "")
        if user != ARGS.user:
            raise RpcError(-32000, "Access denied")
        nonce = secrets.token_hex(16)
        salt = "".join(secrets.choice(SALT_CHARS) for _ in range(8))
        with STATE["lock"]:
            STATE["nonces"][nonce] = salt
        return {"alg": ARGS.alg, "salt": salt, "nonce": nonce, "hash-method": ARGS.hash}
    if method == "login":
        user = (params or {}).get("username", "")
        got = (params or {}).get("hash", "")
        with STATE["lock"]:
            pending = list(STATE["nonces"].items())
        for nonce, salt in pending:
            want = login_hash(user, crypt(ARGS.password, ARGS.alg, salt), nonce, ARGS.hash)
            if user == ARGS.user and got == want:
                with STATE["lock"]:
                    STATE["nonces"].pop(nonce, None)
                    sid = secrets.token_hex(16)
                    STATE["sids"].add(sid)
                return {"username": user, "sid": sid}
        raise RpcError(-32000, "Access denied")
    if method == "call":
        return handle_call(params)
    raise RpcError(-32601, "Method not found")


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/rpc":
            self.send_error(404)
            return
        n = int(self.headers.get("Content-Length") or 0)
        try:
            req = json.loads(self.rfile.read(n) or b"{}")
        except ValueError:
            self.reply({"jsonrpc": "2.0", "id": None, "error": {"code": -32700, "message": "Parse error"}})
            return
        rid = req.get("id")
        try:
            result = handle(req)
            if result is None and ARGS.drop_set:
                # The router moved to its new address: the answer never comes back.
                self.close_connection = True
                return
            self.reply({"jsonrpc": "2.0", "id": rid, "result": result})
        except RpcError as e:
            self.reply({"jsonrpc": "2.0", "id": rid, "error": {"code": e.code, "message": e.message}})

    def reply(self, obj):
        body = json.dumps(obj).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        print("%s %s" % (self.address_string(), fmt % args), file=sys.stderr, flush=True)


def main():
    global ARGS
    ap = argparse.ArgumentParser(description="JSON-RPC router responder (stand-in for the router's /rpc)")
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--user", default="root")
    ap.add_argument("--password", required=True)
    ap.add_argument("--alg", type=int, choices=[1, 5, 6], default=1)
    ap.add_argument("--hash", choices=["md5", "sha256"], default="md5")
    ap.add_argument("--model", default="mt300n-v2")
    ap.add_argument("--firmware", default="4.3.7")
    ap.add_argument("--lan-ip", default="192.168.8.1")
    ap.add_argument("--netmask", default="255.255.255.0")
    ap.add_argument("--start", default="192.168.8.100")
    ap.add_argument("--end", default="192.168.8.249")
    ap.add_argument("--drop-set", action="store_true")
    ARGS = ap.parse_args()
    STATE["lan"] = {"interface": "lan", "ip": ARGS.lan_ip, "netmask": ARGS.netmask,
                    "start": ARGS.start, "end": ARGS.end, "proto": "static"}
    srv = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    print("listening on 127.0.0.1:%d" % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
