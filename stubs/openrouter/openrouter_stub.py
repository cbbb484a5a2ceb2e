#!/usr/bin/env python3
"""Stand-in for OpenRouter's chat completions (https://openrouter.ai/api/v1/chat/completions).

Replaces: the AI calls of pmtool read-photo, generex-read and narrative --ai, and the core's
other AI helpers (core/ai/OpenRouter.kt). No model runs here: every answer is built from what
the request carries.

  - A message with a picture: the answer is the text the picture carries (picture.py: the
    file's comment, else a grid code in its pixels; make_photo.py makes such pictures), as
      * the display-reading reply (DisplayReader) when the prompt lists "Known field ids":
        each  id=value  line whose id the prompt asks for becomes a reading (m### ids too when
        the prompt says the display has numbered menu items); kind=, notes=, event=<summary>,
        events=<when>|<text>, jar.<string>.<n>=<milliohm>/<volts> and test.<field>=<value>
        fill the other keys; ids the prompt does not ask for are named in "notes";
      * a line  json=<object>  (or a comment that is itself a JSON object) is the answer as is,
        for readers whose reply shape the picture's author knows (e.g. generex-read);
      * otherwise a JSON object of the picture's key=value lines; a picture with no text gets
        the reply shape its prompt shows ("in this shape: {...}"), emptied: nothing read.
        (generex-read: put the whole reply in json=; leave out the strings' "box" so no
        enlarged tiles, new pictures without the text, are asked for.)
  - Text only: a polish. The last JSON object of strings in the prompt before its "Reply with
    JSON" instructions (the sections it was given) comes back with the same keys, each text tidied (spaces collapsed, first letter
    capitalised, a closing full stop). A prompt with no such object gets its own last paragraph
    back.
  - The reply is cut to max_tokens (about 4 characters a token): a longer answer comes back
    empty with finish_reason "length", as a model that ran out of budget does.
  - No "Authorization: Bearer <key>" -> 401; no model or messages -> 400; both in OpenRouter's
    error envelope. usage carries prompt/completion token estimates and cost 0.

Start:  python3 stubs/openrouter/openrouter_stub.py [--port 8701]
Point pmtool at it:
  export OPENROUTER_API_KEY=any-key
  export PMTOOL_OPENROUTER_URL=http://127.0.0.1:8701/api/v1/chat/completions
Python 3 standard library only; listens on 127.0.0.1.
"""
import argparse
import base64
import json
import os
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import picture  # noqa: E402


def tokens(text: str) -> int:
    return max(1, len(text) // 4)


# --------------------------------------------------------------------------- pictures

def key_values(text: str):
    """(key, value) for each key=value line, in order."""
    out = []
    for line in text.splitlines():
        if "=" not in line:
            continue
        k, _, v = line.partition("=")
        if k.strip():
            out.append((k.strip(), v.strip()))
    return out


def asked_ids(prompt: str):
    """The field ids (and their labels) a display-reading prompt lists under "Known field ids"."""
    ids = {}
    block = prompt.split("Known field ids:", 1)
    if len(block) < 2:
        return ids
    for line in block[1].splitlines()[1:]:
        m = re.match(r"^- ([A-Za-z0-9_]+): (.*?) \(", line)
        if m:
            ids[m.group(1).lower()] = m.group(2)
        elif line.strip() == "":
            break
    return ids


def number(s: str):
    try:
        return float(re.sub(r"[^0-9.\-]", "", s))
    except ValueError:
        return None


def display_reply(prompt: str, text: str) -> dict:
    ids = asked_ids(prompt)
    menu = "numbered menu items" in prompt
    readings, events, jars, test, skipped = [], [], [], {}, []
    kind, notes = "", []
    for k, v in key_values(text):
        low = k.lower()
        if low == "kind":
            kind = v
        elif low == "notes":
            notes.append(v)
        elif low == "event":
            readings.append({"id": "event", "value": v, "confidence": "high", "label": "Event log"})
        elif low == "events":
            when, _, what = v.partition("|")
            events.append({"when": when.strip(), "text": what.strip()} if what else {"when": "", "text": when.strip()})
        elif low.startswith("jar."):
            parts = k.split(".")
            imp, _, volts = v.partition("/")
            if len(parts) == 3 and parts[2].isdigit():
                jars.append({"string": parts[1], "jar": int(parts[2]),
                             "impedanceMilliOhm": number(imp), "voltage": number(volts) if volts else None})
        elif low.startswith("test."):
            field = k.split(".", 1)[1]
            test[field] = number(v) if field in ("minutes", "loadPercent", "startVolts", "endVolts") else v
        elif low in ids or (menu and re.fullmatch(r"m\d{3}", low)):
            readings.append({"id": low, "value": v, "confidence": "high", "label": ids.get(low, k)})
        else:
            skipped.append(k)
    if skipped:
        notes.append("not asked for on this layout: " + ", ".join(skipped))
    if not text:
        notes.append("nothing readable in the picture (no id=value comment or grid code)")
    return {"readings": readings, "events": events, "batteryTest": test or None, "jars": jars,
            "notes": "; ".join(notes), "kind": kind or ("display" if readings else "other")}


def picture_answer(prompt: str, images) -> str:
    texts = [picture.text_of(img) for img in images]
    text = "\n".join(t for t in texts if t)
    stripped = text.strip()
    if stripped.startswith("{"):
        try:
            return json.dumps(json.loads(stripped))
        except ValueError:
            pass
    for k, v in key_values(text):
        if k == "json":
            return v
    if "Known field ids:" in prompt:
        return json.dumps(display_reply(prompt, text))
    if not key_values(text):
        return json.dumps(empty_shape(prompt))
    return json.dumps(dict(key_values(text)))


def blank(v):
    if isinstance(v, dict):
        return {k: blank(x) for k, x in v.items()}
    if isinstance(v, list):
        return []
    if isinstance(v, str):
        return ""
    return None


def empty_shape(prompt: str) -> dict:
    """Nothing read, in the reply shape the prompt shows ("...in this shape: {...}")."""
    at = prompt.find("in this shape")
    shapes = json_objects(prompt[at:]) if at >= 0 else []
    return blank(shapes[0]) if shapes else {}


# --------------------------------------------------------------------------- polish

def json_objects(text: str):
    """Every JSON object embedded in the text, in order."""
    dec = json.JSONDecoder()
    out = []
    i = text.find("{")
    while i >= 0:
        try:
            obj, end = dec.raw_decode(text, i)
            if isinstance(obj, dict):
                out.append(obj)
                i = text.find("{", end)
                continue
        except ValueError:
            pass
        i = text.find("{", i + 1)
    return out


def tidy(s: str) -> str:
    t = re.sub(r"\s+", " ", s).strip()
    if not t:
        return t
    t = t[0].upper() + t[1:]
    if t[-1] not in ".!?:":
        t += "."
    return t


def polish_answer(prompt: str) -> str:
    # The sections stand before the reply instructions; examples after them are not sections.
    cut = prompt.rfind("Reply with JSON")
    given = prompt[:cut] if cut > 0 else prompt
    sections = [o for o in json_objects(given) if o and all(isinstance(v, str) for v in o.values())]
    if sections:
        return json.dumps({k: tidy(v) for k, v in sections[-1].items()})
    paragraphs = [p for p in re.split(r"\n\s*\n", prompt) if p.strip()]
    return tidy(paragraphs[-1]) if paragraphs else ""


# --------------------------------------------------------------------------- HTTP

def error(code: int, message: str):
    return code, {"error": {"code": code, "message": message, "metadata": {"provider_name": "stand-in"}}}


def answer(req: dict, auth: str):
    if not auth.startswith("Bearer ") or not auth[7:].strip():
        return error(401, "No auth credentials found")
    model = req.get("model")
    messages = req.get("messages")
    if not model or not isinstance(messages, list) or not messages:
        return error(400, "model and messages are required")
    prompt_parts, images = [], []
    for m in messages:
        c = m.get("content")
        if isinstance(c, str):
            prompt_parts.append(c)
        elif isinstance(c, list):
            for part in c:
                if part.get("type") == "text":
                    prompt_parts.append(part.get("text", ""))
                elif part.get("type") == "image_url":
                    url = (part.get("image_url") or {}).get("url", "")
                    head, _, b64 = url.partition(",")
                    if not head.startswith("data:") or ";base64" not in head:
                        return error(400, "image_url must be a base64 data URI")
                    try:
                        images.append(base64.b64decode(b64))
                    except ValueError:
                        return error(400, "image data is not base64")
    prompt = "\n".join(prompt_parts)
    content = picture_answer(prompt, images) if images else polish_answer(prompt)
    max_tokens = int(req.get("max_tokens") or 4096)
    finish = "stop"
    if tokens(content) > max_tokens:
        content, finish = "", "length"
    return 200, {
        "id": "gen-stand-in-%d" % int(time.time() * 1000),
        "object": "chat.completion",
        "created": int(time.time()),
        "model": model,
        "provider": "stand-in",
        "choices": [{"index": 0, "finish_reason": finish,
                     "message": {"role": "assistant", "content": content, "refusal": None}}],
        "usage": {"prompt_tokens": tokens(prompt) + 258 * len(images),
                  "completion_tokens": tokens(content) if content else max_tokens,
                  "total_tokens": tokens(prompt) + tokens(content), "cost": 0},
    }


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if not self.path.rstrip("/").endswith("/chat/completions"):
            return self.send(404, {"error": {"code": 404, "message": "No endpoints found for " + self.path}})
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            req = json.loads(body)
        except ValueError:
            return self.send(*error(400, "body is not JSON"))
        self.send(*answer(req, self.headers.get("Authorization", "")))

    def send(self, code, obj):
        data = json.dumps(obj).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    ap = argparse.ArgumentParser(description="OpenRouter stand-in")
    ap.add_argument("--port", type=int, default=8701)
    a = ap.parse_args()
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print(f"OpenRouter stand-in on http://127.0.0.1:{a.port}/api/v1/chat/completions", flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
