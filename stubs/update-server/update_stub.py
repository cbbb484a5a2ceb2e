#!/usr/bin/env python3
"""Stand-in for the update server (https://updates-a.example/app/, https://updates-b.example/app/)
that pmtool asks at every interactive start and on `pmtool update`.

Replaces: SelfUpdate's HOSTS (002_desktop/.../SelfUpdate.kt). Serves a folder of builds:
  GET <any prefix>/version.json   built from the folder at each request:
      pmtool      the newest pmtool-<version>.zip (or any .zip holding a pmtool jar)
      pmtoolSize  its size in bytes
      versionName and pmtoolHash  read from the pmtool-build.properties inside the zip (directly,
                  or inside a .jar in it), else the version in the file name and no hash
      pmtoolExe / pmtoolExeSize   UPS-PM-Tool-<version>.exe of the same version, if there is one
                  (else the newest .exe)
  GET <any prefix>/<file name>    that file from the folder (no sub-folders), with its length
An empty folder gives {} (no update on offer). Answers carry Cache-Control: no-cache.

Start:  python3 stubs/update-server/update_stub.py --root /tmp/pmtool-builds [--port 8704]
        (put e.g. a built 002_desktop/target/pmtool.jar zipped as pmtool-1.0.1.zip there)
Point pmtool at it:
  export PMTOOL_UPDATE_URL=http://127.0.0.1:8704/app/
Python 3 standard library only; listens on 127.0.0.1.
"""
import argparse
import io
import json
import os
import re
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlparse

ARGS = None
VERSION_IN_NAME = re.compile(r"(\d+(?:\.\d+)*)")


def version_key(v: str):
    return [int(x) if x.isdigit() else 0 for x in v.split(".")]


def properties(text: str) -> dict:
    out = {}
    for line in text.splitlines():
        line = line.strip()
        if not line or line[0] in "#!":
            continue
        k, _, v = line.partition("=")
        out[k.strip()] = v.strip()
    return out


def build_info(path: str) -> dict:
    """version and hash from the pmtool-build.properties a zip carries, directly or in a jar."""
    try:
        with zipfile.ZipFile(path) as z:
            for name in z.namelist():
                if name.endswith("pmtool-build.properties"):
                    return properties(z.read(name).decode("utf-8", "replace"))
            for name in z.namelist():
                if name.endswith(".jar"):
                    with zipfile.ZipFile(io.BytesIO(z.read(name))) as j:
                        for inner in j.namelist():
                            if inner.endswith("pmtool-build.properties"):
                                return properties(j.read(inner).decode("utf-8", "replace"))
    except (OSError, zipfile.BadZipFile):
        pass
    return {}


def name_version(name: str) -> str:
    m = VERSION_IN_NAME.search(name)
    return m.group(1) if m else ""


def version_json() -> dict:
    files = sorted(f for f in os.listdir(ARGS.root) if os.path.isfile(os.path.join(ARGS.root, f)))
    zips = []
    for f in files:
        if f.lower().endswith(".zip"):
            info = build_info(os.path.join(ARGS.root, f))
            # A filtered-out placeholder (a build made without Maven) is no version.
            version = info.get("version", "")
            if not version or version.startswith("${"):
                version = name_version(f)
            hash_ = info.get("hash", "")
            if hash_.startswith("${"):
                hash_ = ""
            if version:
                zips.append((version_key(version), version, hash_, f))
    exes = [(version_key(name_version(f)), name_version(f), f) for f in files
            if f.lower().endswith(".exe") and name_version(f)]
    out = {}
    if zips:
        _, version, hash_, zname = max(zips)
        out.update(versionName=version, pmtoolHash=hash_, pmtool=zname,
                   pmtoolSize=os.path.getsize(os.path.join(ARGS.root, zname)))
    if exes:
        same = [e for e in exes if zips and e[1] == out["versionName"]]
        _, ev, ename = max(same or exes)
        out.setdefault("versionName", ev)
        out.update(pmtoolExe=ename, pmtoolExeSize=os.path.getsize(os.path.join(ARGS.root, ename)))
    return out


class Handler(BaseHTTPRequestHandler):
    def do_HEAD(self):
        self.do_GET(head=True)

    def do_GET(self, head=False):
        name = unquote(urlparse(self.path).path).rsplit("/", 1)[-1]
        if name == "version.json":
            return self.send(200, json.dumps(version_json(), indent=1).encode(), "application/json", head)
        full = os.path.join(ARGS.root, name)
        if not name or name.startswith(".") or "\\" in name or not os.path.isfile(full):
            return self.send(404, b"Not found", "text/plain", head)
        with open(full, "rb") as f:
            data = f.read()
        self.send(200, data, "application/octet-stream", head)

    def send(self, code, data, ctype, head=False):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        if not head:
            self.wfile.write(data)


def main():
    global ARGS
    ap = argparse.ArgumentParser(description="pmtool update server stand-in")
    ap.add_argument("--root", required=True, help="folder holding the published builds")
    ap.add_argument("--port", type=int, default=8704)
    ARGS = ap.parse_args()
    os.makedirs(ARGS.root, exist_ok=True)
    srv = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    print(f"Update server stand-in on http://127.0.0.1:{ARGS.port}/app/, builds in {os.path.abspath(ARGS.root)}", flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
