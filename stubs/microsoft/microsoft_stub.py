#!/usr/bin/env python3
"""Stand-in for Microsoft sign-in (login.microsoftonline.com, the OAuth2 device-code flow) and
Microsoft Graph's /me (graph.microsoft.com).

Replaces: pmtool ms-link and core.ms.MicrosoftGraph. Handles:
  POST /{tenant}/oauth2/v2.0/devicecode   client_id, scope -> device_code, user_code,
                                          verification_uri (this stand-in's /devicelogin),
                                          expires_in, interval, message
  GET  /devicelogin                       a form: the code and the name to sign in as
  POST /devicelogin                       user_code, name, email, decline=1 to refuse
                                          (curl -d user_code=ABCD1234 http://127.0.0.1:8703/devicelogin)
  POST /{tenant}/oauth2/v2.0/token        grant_type=urn:ietf:params:oauth:grant-type:device_code:
                                          authorization_pending until signed in, slow_down when
                                          polled faster than the interval, authorization_declined,
                                          expired_token, bad_verification_code; then access and
                                          refresh tokens (offline_access asked -> refresh token).
                                          grant_type=refresh_token: new tokens, the old refresh
                                          token kept valid (client_id and tenant must match)
  GET  /v1.0/me                           Bearer token -> the signed-in account: displayName,
                                          mail, userPrincipalName, id
Refresh tokens (with their account) are also written to --state (default ./microsoft-stub.json),
so a linked refresh token outlives a restart.

Start:  python3 stubs/microsoft/microsoft_stub.py [--port 8703] [--interval 5]
        [--approve-after SECONDS --name "Service Desk" --email desk@example.com]
  (--approve-after signs the newest code in as --name/--email after that many seconds, for runs
   with nobody at a browser)
Point pmtool at it:
  export PMTOOL_MS_LOGIN_URL=http://127.0.0.1:8703
  export PMTOOL_MS_GRAPH_URL=http://127.0.0.1:8703
Python 3 standard library only; listens on 127.0.0.1.
"""
import argparse
import hashlib
import html
import json
import os
import secrets
import string
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

ARGS = None
LOCK = threading.Lock()
# device codes: device_code -> {...}; refresh/access tokens -> {client_id, tenant, account}
STATE = {"devices": {}, "refresh": {}, "access": {}}
DEVICE_GRANT = "urn:ietf:params:oauth:grant-type:device_code"


def save():
    with open(ARGS.state, "w") as f:
        json.dump({"refresh": STATE["refresh"]}, f, indent=1)


def load():
    try:
        with open(ARGS.state) as f:
            STATE["refresh"].update(json.load(f).get("refresh", {}))
    except (OSError, ValueError):
        pass


def oauth_error(code, description, status=400):
    return status, {"error": code, "error_description": "AADSTS-stand-in: " + description,
                    "error_codes": [status], "timestamp": time.strftime("%Y-%m-%d %H:%M:%SZ", time.gmtime())}


def user_code():
    alphabet = string.ascii_uppercase + string.digits
    return "".join(secrets.choice(alphabet) for _ in range(8))


def base_url(handler):
    return "http://%s" % (handler.headers.get("Host") or "127.0.0.1:%d" % ARGS.port)


def account(name, email):
    return {"displayName": name, "mail": email, "userPrincipalName": email,
            "id": hashlib.sha1(email.lower().encode()).hexdigest()[:8] + "-stand-in",
            "givenName": name.split(" ")[0], "surname": " ".join(name.split(" ")[1:])}


def device_code(tenant, form, handler):
    client = form.get("client_id", "")
    if not client:
        return oauth_error("invalid_request", "The request body must contain client_id.")
    scope = form.get("scope", "")
    if not scope:
        return oauth_error("invalid_request", "The request body must contain scope.")
    dc = secrets.token_urlsafe(32)
    uc = user_code()
    uri = base_url(handler) + "/devicelogin"
    with LOCK:
        STATE["devices"][dc] = {"client_id": client, "tenant": tenant, "scope": scope, "user_code": uc,
                                "expires": time.time() + ARGS.expires, "status": "pending",
                                "last_poll": 0.0, "account": None}
    if ARGS.approve_after is not None:
        def approve():
            time.sleep(ARGS.approve_after)
            with LOCK:
                d = STATE["devices"].get(dc)
                if d and d["status"] == "pending":
                    d["status"] = "approved"
                    d["account"] = account(ARGS.name, ARGS.email)
        threading.Thread(target=approve, daemon=True).start()
    return 200, {"device_code": dc, "user_code": uc, "verification_uri": uri,
                 "expires_in": ARGS.expires, "interval": ARGS.interval,
                 "message": "To sign in, use a web browser to open the page %s and enter the code %s to authenticate." % (uri, uc)}


def issue(client, tenant, scope, acct):
    access = secrets.token_urlsafe(40)
    STATE["access"][access] = {"client_id": client, "tenant": tenant, "account": acct,
                               "expires": time.time() + 3600}
    reply = {"token_type": "Bearer", "scope": scope, "expires_in": 3600, "ext_expires_in": 3600,
             "access_token": access}
    if "offline_access" in scope.split():
        refresh = secrets.token_urlsafe(48)
        STATE["refresh"][refresh] = {"client_id": client, "tenant": tenant, "account": acct, "scope": scope}
        reply["refresh_token"] = refresh
        save()
    return reply


def token(tenant, form):
    grant = form.get("grant_type", "")
    client = form.get("client_id", "")
    with LOCK:
        if grant == DEVICE_GRANT:
            d = STATE["devices"].get(form.get("device_code", ""))
            if d is None or d["client_id"] != client or d["tenant"] != tenant:
                return oauth_error("bad_verification_code", "The device code was not recognised.")
            now = time.time()
            if now > d["expires"]:
                return oauth_error("expired_token", "The device code has expired.")
            too_soon = now - d["last_poll"] < ARGS.interval - 0.5
            d["last_poll"] = now
            if d["status"] == "declined":
                return oauth_error("authorization_declined", "The user declined the sign-in.")
            if d["status"] == "redeemed":
                return oauth_error("invalid_grant", "The device code was already redeemed.")
            if d["status"] == "pending":
                if too_soon:
                    return oauth_error("slow_down", "Polled faster than the interval.")
                return oauth_error("authorization_pending", "The user has not yet finished signing in.")
            d["status"] = "redeemed"
            return 200, issue(client, tenant, d["scope"], d["account"])
        if grant == "refresh_token":
            r = STATE["refresh"].get(form.get("refresh_token", ""))
            if r is None or r["client_id"] != client or r["tenant"] != tenant:
                return oauth_error("invalid_grant", "The refresh token is not valid for this client and tenant.")
            return 200, issue(client, tenant, form.get("scope") or r["scope"], r["account"])
    return oauth_error("unsupported_grant_type", "grant_type %r is not supported." % grant)


def sign_in(form):
    uc = form.get("user_code", "").strip().upper()
    with LOCK:
        d = next((d for d in STATE["devices"].values() if d["user_code"] == uc), None)
        if d is None or time.time() > d["expires"] or d["status"] != "pending":
            return 400, "That code didn't work. Check the code and try again."
        if form.get("decline"):
            d["status"] = "declined"
            return 200, "Sign-in declined."
        d["status"] = "approved"
        d["account"] = account(form.get("name") or ARGS.name, form.get("email") or ARGS.email)
        return 200, "Signed in as %s. You can close this page." % d["account"]["mail"]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        u = urlparse(self.path)
        if u.path == "/devicelogin":
            page = ("<html><body><h1>Microsoft sign-in stand-in</h1><form method=post>"
                    "Code <input name=user_code> Name <input name=name value='%s'> "
                    "E-mail <input name=email value='%s'> <button>Sign in</button></form></body></html>"
                    % (html.escape(ARGS.name), html.escape(ARGS.email)))
            return self.send(200, page.encode(), "text/html")
        if u.path in ("/v1.0/me", "/beta/me"):
            auth = self.headers.get("Authorization", "")
            a = STATE["access"].get(auth[7:].strip()) if auth.startswith("Bearer ") else None
            if a is None or a["expires"] < time.time():
                return self.json(401, {"error": {"code": "InvalidAuthenticationToken",
                                                 "message": "Access token is empty or not valid."}})
            me = dict(a["account"])
            me["@odata.context"] = "https://graph.microsoft.com/v1.0/$metadata#users/$entity"
            return self.json(200, me)
        self.json(404, {"error": {"code": "NotFound", "message": "No route for " + u.path}})

    def do_POST(self):
        u = urlparse(self.path)
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()).items()}
        if u.path == "/devicelogin":
            code, text = sign_in(form)
            return self.send(code, text.encode(), "text/plain")
        parts = u.path.strip("/").split("/")
        if len(parts) == 4 and parts[1:3] == ["oauth2", "v2.0"]:
            tenant = parts[0]
            if parts[3] == "devicecode":
                return self.json(*device_code(tenant, form, self))
            if parts[3] == "token":
                return self.json(*token(tenant, form))
        self.json(404, {"error": "not_found", "error_description": "No route for " + u.path})

    def json(self, code, obj):
        self.send(code, json.dumps(obj).encode(), "application/json")

    def send(self, code, data, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    global ARGS
    ap = argparse.ArgumentParser(description="Microsoft sign-in and Graph /me stand-in")
    ap.add_argument("--port", type=int, default=8703)
    ap.add_argument("--interval", type=int, default=5, help="seconds between polls the client is told")
    ap.add_argument("--expires", type=int, default=900, help="device code lifetime in seconds")
    ap.add_argument("--approve-after", type=float, default=None)
    ap.add_argument("--name", default="Service Desk")
    ap.add_argument("--email", default="service@example.onmicrosoft.com")
    ap.add_argument("--state", default=os.path.join(os.getcwd(), "microsoft-stub.json"))
    ARGS = ap.parse_args()
    load()
    srv = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    print(f"Microsoft sign-in stand-in on http://127.0.0.1:{ARGS.port}", flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
