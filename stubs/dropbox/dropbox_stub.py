#!/usr/bin/env python3
"""Stand-in for Dropbox (api.dropboxapi.com, content.dropboxapi.com and the www.dropbox.com
sign-in page), serving a folder of this machine as the Dropbox account's files.

Replaces: pmtool dropbox-link and the core's Dropbox client (core/dropbox/Dropbox.kt).
Handles, computing every answer from the request and the folder:
  GET  /oauth2/authorize       client_id, response_type=code, code_challenge(+_method=S256)
                               -> a page showing a one-time code (the "Allow" is implied)
  POST /oauth2/token           grant_type=authorization_code (code, client_id, code_verifier
                               checked against the challenge, client_secret if the app has one)
                               -> refresh_token;  grant_type=refresh_token -> access_token
  POST /2/users/get_current_account          name, email, root_info (a personal account)
  POST /2/files/list_folder, /list_folder/continue (pages of --page entries; a finished cursor
       later lists what changed or went since, as "deleted" entries)
  POST /2/files/get_metadata, /delete_v2, /move_v2 (autorename), /search_v2 (folder names)
  POST /2/files/download (Dropbox-API-Arg path; Dropbox-API-Result metadata header)
  POST /2/files/upload   (Dropbox-API-Arg path, mode add|overwrite, autorename)
Paths are case-insensitive as on Dropbox; content_hash is Dropbox's block hash. Errors come as
Dropbox does: 400 text, 401 invalid_access_token, 409 {"error_summary": "path/not_found/..."}.
Tokens live in <folder>/../<folder name>.dropbox-stub.json, so they outlive a restart.

Start:  python3 stubs/dropbox/dropbox_stub.py --root /tmp/dropbox-files [--port 8702]
        [--name "Service Desk"] [--email desk@example.com] [--app-secret S]
Point pmtool at it (one address serves all three):
  export PMTOOL_DROPBOX_API_URL=http://127.0.0.1:8702
  export PMTOOL_DROPBOX_CONTENT_URL=http://127.0.0.1:8702
  export PMTOOL_DROPBOX_AUTH_URL=http://127.0.0.1:8702
then `pmtool dropbox-link <any app key>`, open the printed address (or curl it) and paste the code.
Python 3 standard library only; listens on 127.0.0.1.
"""
import argparse
import base64
import hashlib
import html
import json
import os
import secrets
import shutil
import threading
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

ARGS = None
LOCK = threading.Lock()
STATE = {"codes": {}, "refresh": {}, "access": {}}
SNAPSHOTS = {}


class ApiError(Exception):
    def __init__(self, code, summary, body=None):
        super().__init__(summary)
        self.code = code
        self.summary = summary
        self.body = body


# --------------------------------------------------------------------------- state

def state_file():
    root = os.path.abspath(ARGS.root)
    return os.path.join(os.path.dirname(root), os.path.basename(root) + ".dropbox-stub.json")


def load_state():
    try:
        with open(state_file()) as f:
            STATE.update(json.load(f))
    except (OSError, ValueError):
        pass


def save_state():
    with open(state_file(), "w") as f:
        json.dump(STATE, f, indent=1)


# --------------------------------------------------------------------------- paths

def norm(path: str) -> str:
    """A Dropbox path: "" for the root, else "/a/b" without a trailing slash."""
    if path is None:
        path = ""
    if path.startswith("id:") or path.startswith("ns:"):
        raise ApiError(409, "path/not_found/")
    p = "/" + path.strip("/") if path.strip("/") else ""
    if "//" in p or "\\" in p:
        raise ApiError(409, "path/malformed_path/")
    return p


def local(path: str, must_exist=True):
    """The local file or folder for a Dropbox path, matching each part without regard to case."""
    p = norm(path)
    cur = os.path.abspath(ARGS.root)
    parts = [x for x in p.split("/") if x]
    for i, part in enumerate(parts):
        if part in (".", ".."):
            raise ApiError(409, "path/malformed_path/")
        try:
            names = os.listdir(cur)
        except OSError:
            names = []
        hit = next((n for n in names if n.lower() == part.lower()), None)
        if hit is None:
            if must_exist:
                raise ApiError(409, "path/not_found/")
            return os.path.join(cur, *parts[i:])
        cur = os.path.join(cur, hit)
    return cur


def display_path(full: str) -> str:
    rel = os.path.relpath(full, os.path.abspath(ARGS.root))
    return "" if rel == "." else "/" + rel.replace(os.sep, "/")


def content_hash(full: str) -> str:
    outer = hashlib.sha256()
    with open(full, "rb") as f:
        while True:
            block = f.read(4 * 1024 * 1024)
            if not block:
                break
            outer.update(hashlib.sha256(block).digest())
    if os.path.getsize(full) == 0:
        outer.update(hashlib.sha256(b"").digest())
    return outer.hexdigest()


def iso(t: float) -> str:
    return datetime.fromtimestamp(int(t), timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def metadata(full: str) -> dict:
    dp = display_path(full)
    name = os.path.basename(full)
    ident = "id:" + base64.urlsafe_b64encode(hashlib.sha1(dp.lower().encode()).digest()[:12]).decode().rstrip("=")
    if os.path.isdir(full):
        return {".tag": "folder", "name": name, "path_lower": dp.lower(), "path_display": dp, "id": ident}
    st = os.stat(full)
    return {".tag": "file", "name": name, "path_lower": dp.lower(), "path_display": dp, "id": ident,
            "client_modified": iso(st.st_mtime), "server_modified": iso(st.st_mtime),
            "rev": "%015x" % int(st.st_mtime_ns // 1000), "size": st.st_size,
            "is_downloadable": True, "content_hash": content_hash(full)}


def walk(full: str, recursive: bool):
    """Metadata of what a folder holds (itself too when recursive, as Dropbox lists it)."""
    out = []
    if recursive and display_path(full):
        out.append(metadata(full))
    for dirpath, dirnames, filenames in os.walk(full):
        dirnames.sort()
        for n in sorted(dirnames) + sorted(filenames):
            out.append(metadata(os.path.join(dirpath, n)))
        if not recursive:
            break
    return out


def free_name(full: str) -> str:
    """full, or "name (1).ext", "name (2).ext"... when it is taken."""
    if not os.path.exists(full):
        return full
    base, ext = os.path.splitext(full)
    if os.path.isdir(full):
        base, ext = full, ""
    i = 1
    while os.path.exists(f"{base} ({i}){ext}"):
        i += 1
    return f"{base} ({i}){ext}"


# --------------------------------------------------------------------------- auth

def new_token(prefix):
    return prefix + secrets.token_urlsafe(32)


def authorize(query):
    client = query.get("client_id", [""])[0]
    if not client:
        raise ApiError(400, "missing client_id")
    if query.get("response_type", [""])[0] != "code":
        raise ApiError(400, "response_type must be code")
    challenge = query.get("code_challenge", [""])[0]
    method = query.get("code_challenge_method", ["plain"])[0]
    code = secrets.token_urlsafe(24)
    with LOCK:
        STATE["codes"][code] = {"client_id": client, "challenge": challenge, "method": method,
                                "offline": query.get("token_access_type", [""])[0] == "offline",
                                "expires": time.time() + 600}
        save_state()
    return code


def token(form):
    grant = form.get("grant_type", "")
    client = form.get("client_id", "")
    secret = ARGS.app_secret
    if secret and form.get("client_secret", "") not in ("", secret):
        raise ApiError(400, '{"error": "invalid_client"}')
    with LOCK:
        if grant == "authorization_code":
            c = STATE["codes"].pop(form.get("code", ""), None)
            save_state()
            if c is None or c["expires"] < time.time() or c["client_id"] != client:
                raise ApiError(400, '{"error": "invalid_grant", "error_description": "code doesn\'t exist or has expired"}')
            verifier = form.get("code_verifier", "")
            if c["challenge"]:
                want = c["challenge"]
                got = (base64.urlsafe_b64encode(hashlib.sha256(verifier.encode()).digest()).decode().rstrip("=")
                       if c["method"] == "S256" else verifier)
                if got != want:
                    raise ApiError(400, '{"error": "invalid_grant", "error_description": "invalid code verifier"}')
            elif secret and form.get("client_secret") != secret:
                raise ApiError(400, '{"error": "invalid_client"}')
            access = new_token("sl.")
            STATE["access"][access] = {"client_id": client, "expires": time.time() + 14400}
            reply = {"access_token": access, "token_type": "bearer", "expires_in": 14400,
                     "account_id": account_id(), "uid": "1", "scope": "files.content.write files.content.read"}
            if c["offline"]:
                refresh = new_token("r.")
                STATE["refresh"][refresh] = {"client_id": client}
                reply["refresh_token"] = refresh
            save_state()
            return reply
        if grant == "refresh_token":
            r = STATE["refresh"].get(form.get("refresh_token", ""))
            if r is None or r["client_id"] != client:
                raise ApiError(400, '{"error": "invalid_grant", "error_description": "refresh token is invalid or revoked"}')
            access = new_token("sl.")
            STATE["access"][access] = {"client_id": client, "expires": time.time() + 14400}
            save_state()
            return {"access_token": access, "token_type": "bearer", "expires_in": 14400}
    raise ApiError(400, '{"error": "unsupported_grant_type"}')


def check_bearer(header: str):
    t = header[7:].strip() if header.startswith("Bearer ") else ""
    a = STATE["access"].get(t)
    if a is None or a["expires"] < time.time():
        raise ApiError(401, "expired_access_token/" if a else "invalid_access_token/",
                       {"error_summary": "invalid_access_token/", "error": {".tag": "invalid_access_token"}})


def account_id():
    return "dbid:AA" + hashlib.sha1(ARGS.email.encode()).hexdigest()[:30]


# --------------------------------------------------------------------------- API calls

def current_account(_):
    given, _, surname = ARGS.name.partition(" ")
    return {"account_id": account_id(),
            "name": {"given_name": given, "surname": surname, "familiar_name": given,
                     "display_name": ARGS.name, "abbreviated_name": "".join(w[0] for w in ARGS.name.split())},
            "email": ARGS.email, "email_verified": True, "disabled": False, "locale": "en",
            "country": "US", "is_paired": False, "account_type": {".tag": "basic"},
            "root_info": {".tag": "user", "root_namespace_id": "1", "home_namespace_id": "1"}}


def page_of(entries, cursor_state):
    off = cursor_state["offset"]
    n = ARGS.page if not cursor_state.get("limit") else min(ARGS.page, cursor_state["limit"])
    chunk = entries[off:off + n]
    cursor_state = dict(cursor_state, offset=off + len(chunk))
    has_more = cursor_state["offset"] < len(entries)
    if has_more and "pending" not in cursor_state:
        # The rest of a list of changes is kept here for the next continue.
        cursor_state["pending"] = secrets.token_hex(8)
        SNAPSHOTS[cursor_state["pending"]] = entries
    if not has_more:
        cursor_state.pop("pending", None)
        # The finished cursor remembers what was there, so a later continue lists the changes.
        snap = secrets.token_hex(8)
        SNAPSHOTS[snap] = {e["path_lower"]: (e.get("rev"), e[".tag"]) for e in listing(cursor_state)}
        cursor_state["snapshot"] = snap
    cursor = base64.urlsafe_b64encode(json.dumps(cursor_state).encode()).decode()
    return {"entries": chunk, "cursor": cursor, "has_more": has_more}


def listing(cs):
    full = local(cs["path"])
    if not os.path.isdir(full):
        raise ApiError(409, "path/not_folder/")
    return walk(full, cs["recursive"])


def list_folder(a):
    cs = {"path": norm(a.get("path", "")), "recursive": bool(a.get("recursive", False)),
          "offset": 0, "limit": int(a.get("limit") or 0)}
    return page_of(listing(cs), cs)


def list_folder_continue(a):
    try:
        cs = json.loads(base64.urlsafe_b64decode(a.get("cursor", "").encode()))
    except ValueError:
        raise ApiError(409, "reset/")
    snap = cs.pop("snapshot", None)
    if snap is None:
        pending = SNAPSHOTS.get(cs.get("pending")) if cs.get("pending") else None
        return page_of(pending if pending is not None else listing(cs), cs)
    before = SNAPSHOTS.get(snap)
    if before is None:
        raise ApiError(409, "reset/")
    now = listing(cs)
    changed = [e for e in now if before.get(e["path_lower"]) != (e.get("rev"), e[".tag"])]
    here = {e["path_lower"] for e in now}
    gone = [{".tag": "deleted", "name": p.rsplit("/", 1)[-1], "path_lower": p, "path_display": p}
            for p in sorted(before) if p not in here]
    diff = gone + changed
    cs = dict(cs, offset=0)
    if len(diff) > ARGS.page:
        cs["pending"] = secrets.token_hex(8)
        SNAPSHOTS[cs["pending"]] = diff
    return page_of(diff, cs)


def get_metadata(a):
    full = local(a.get("path", ""))
    if not display_path(full):
        raise ApiError(400, "Error in call to API function \"files/get_metadata\": request body: path: The root folder is unsupported.")
    return metadata(full)


def delete(a):
    full = local(a.get("path", ""))
    if not display_path(full):
        raise ApiError(409, "path_lookup/not_found/")
    md = metadata(full)
    if os.path.isdir(full):
        shutil.rmtree(full)
    else:
        os.remove(full)
    return {"metadata": md}


def move(a):
    src = local(a.get("from_path", ""))
    dst = local(a.get("to_path", ""), must_exist=False)
    if not display_path(src):
        raise ApiError(409, "from_lookup/not_found/")
    if os.path.exists(dst) and os.path.normcase(dst) != os.path.normcase(src):
        if not a.get("autorename"):
            raise ApiError(409, "to/conflict/file/")
        dst = free_name(dst)
    os.makedirs(os.path.dirname(dst), exist_ok=True)
    os.replace(src, dst)
    return {"metadata": metadata(dst)}


def search(a):
    opts = a.get("options") or {}
    root = local(opts.get("path", ""))
    words = a.get("query", "").lower().split()
    limit = int(opts.get("max_results") or 100)
    matches = []
    for md in walk(root, True):
        if md["path_display"] and all(w in md["name"].lower() for w in words):
            matches.append({"match_type": {".tag": "filename"},
                            "metadata": {".tag": "metadata", "metadata": md}})
    return {"matches": matches[:limit], "has_more": len(matches) > limit}


RPC = {
    "users/get_current_account": current_account,
    "files/list_folder": list_folder,
    "files/list_folder/continue": list_folder_continue,
    "files/get_metadata": get_metadata,
    "files/delete_v2": delete,
    "files/move_v2": move,
    "files/search_v2": search,
}


# --------------------------------------------------------------------------- HTTP

def api_arg(headers) -> dict:
    """The Dropbox-API-Arg header's JSON; raw UTF-8 in it (not \\u-escaped) is accepted too."""
    raw = headers.get("Dropbox-API-Arg") or "{}"
    try:
        raw = raw.encode("latin-1").decode("utf-8")
    except (UnicodeEncodeError, UnicodeDecodeError):
        pass
    try:
        return json.loads(raw)
    except ValueError:
        raise ApiError(400, "Error in call to API function: could not decode Dropbox-API-Arg as JSON")

class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        u = urlparse(self.path)
        if u.path != "/oauth2/authorize":
            return self.reply(404, b"Not found", "text/plain")
        try:
            code = authorize(parse_qs(u.query))
        except ApiError as e:
            return self.reply(400, e.summary.encode(), "text/plain")
        page = ("<html><body><h1>Dropbox stand-in</h1><p>Signed in as %s. Access code:</p>"
                "<pre id=code>%s</pre></body></html>") % (html.escape(ARGS.email), code)
        self.reply(200, page.encode(), "text/html")

    def do_POST(self):
        u = urlparse(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            if u.path == "/oauth2/token":
                form = {k: v[0] for k, v in parse_qs(body.decode()).items()}
                return self.json(200, token(form))
            check_bearer(self.headers.get("Authorization", ""))
            name = u.path[len("/2/"):] if u.path.startswith("/2/") else None
            if name == "files/download":
                return self.download()
            if name == "files/upload":
                return self.json(200, self.upload(body))
            if name not in RPC:
                return self.reply(404, b"Unknown API function", "text/plain")
            text = body.decode() or "null"
            try:
                arg = json.loads(text)
            except ValueError:
                raise ApiError(400, "Error in call to API function \"%s\": request body: could not decode input as JSON" % name)
            with LOCK:
                self.json(200, RPC[name](arg or {}))
        except ApiError as e:
            self.error(e)

    def download(self):
        a = api_arg(self.headers)
        full = local(a.get("path", ""))
        if os.path.isdir(full):
            raise ApiError(409, "path/not_file/")
        with open(full, "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Dropbox-API-Result", json.dumps(metadata(full)))
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def upload(self, data):
        a = api_arg(self.headers)
        mode = a.get("mode", "add")
        mode = mode.get(".tag") if isinstance(mode, dict) else mode
        with LOCK:
            full = local(a.get("path", ""), must_exist=False)
            if not display_path(full):
                raise ApiError(400, "path: The root folder is unsupported.")
            if os.path.isdir(full):
                raise ApiError(409, "path/conflict/folder/")
            if os.path.exists(full) and mode != "overwrite":
                with open(full, "rb") as f:
                    same = f.read() == data
                if same:
                    return metadata(full)
                if not a.get("autorename"):
                    raise ApiError(409, "path/conflict/file/")
                full = free_name(full)
            os.makedirs(os.path.dirname(full), exist_ok=True)
            with open(full, "wb") as f:
                f.write(data)
            return metadata(full)

    def error(self, e):
        if e.code == 400:
            return self.reply(400, e.summary.encode(), "text/plain")
        tag = e.summary.split("/")[0]
        body = e.body or {"error_summary": e.summary + "..", "error": {".tag": tag}}
        self.json(e.code, body)

    def json(self, code, obj):
        self.reply(code, json.dumps(obj).encode(), "application/json")

    def reply(self, code, data, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    global ARGS
    ap = argparse.ArgumentParser(description="Dropbox stand-in serving a local folder")
    ap.add_argument("--root", required=True, help="the folder served as the account's files")
    ap.add_argument("--port", type=int, default=8702)
    ap.add_argument("--name", default="Service Desk")
    ap.add_argument("--email", default="service@example.com")
    ap.add_argument("--app-secret", default="", help="require this client_secret when one is sent")
    ap.add_argument("--page", type=int, default=2000, help="entries per list_folder page")
    ARGS = ap.parse_args()
    os.makedirs(ARGS.root, exist_ok=True)
    load_state()
    srv = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    print(f"Dropbox stand-in on http://127.0.0.1:{ARGS.port}, files in {os.path.abspath(ARGS.root)}", flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
