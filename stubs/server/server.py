#!/usr/bin/env python3
"""Replacement for the app's own server and for PubNub's network, on this machine.

Serves HTTPS on 127.0.0.1:443 for every host name in stubs/server/hosts (the JVM reaches it through
jdk.net.hosts.file and the trust store that cert.sh makes). Data lives in SQLite, seeded from
seed.json. Start it with `python3 stubs/server/server.py` (root, for port 443).

- The app's endpoints (the .php paths the code names) take the form fields the app posts and answer
  the JSON fields it reads. All but sign.php, rate.php and error.php check uid and token.
- Two helper-side endpoints stand for the helper app: /app/helper/gps.php stores a helper's position
  for a work, /app/helper/state.php moves a work to a new state and tells the client on PubNub.
- PubNub: publish, subscribe (long poll), leave and time, as the PubNub SDK 4 speaks them.
- /picture/<uid>.png and /map.png answer plain PNG images (helper pictures and work maps).
"""
import argparse, json, os, secrets, sqlite3, ssl, struct, subprocess, threading, time, zlib
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(os.path.dirname(HERE))
TLS = os.path.join(ROOT, "target", "tls")
SEED = json.load(open(os.path.join(HERE, "seed.json"), encoding="utf-8"))
BASE = "https://app-server.example"
ACTIVE = (0, 2, 3, 4, 7)
STATE_TEXT = {0: "Buscando helper", 1: "Cancelado", 2: "Aceptado", 3: "En camino", 4: "Servicio en curso",
              5: "Trabajo finalizado", 6: "Trabajo finalizado", 7: "Pago rechazado"}

SCHEMA = """
CREATE TABLE IF NOT EXISTS user (uid INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, social_id TEXT,
  first_name TEXT, last_name TEXT, email TEXT, token TEXT, UNIQUE(type, social_id));
CREATE TABLE IF NOT EXISTS helper (uid TEXT PRIMARY KEY, name TEXT, color TEXT, services TEXT);
CREATE TABLE IF NOT EXISTS setting (name TEXT PRIMARY KEY, value TEXT);
CREATE TABLE IF NOT EXISTS work (code TEXT PRIMARY KEY, uid TEXT, helper TEXT, service TEXT, location TEXT,
  detail TEXT, duration TEXT, date TEXT, time TEXT, pay TEXT, state INTEGER, candidate INTEGER, score INTEGER);
CREATE TABLE IF NOT EXISTS gps (code TEXT, uid TEXT, lat REAL, lng REAL, bearing REAL, PRIMARY KEY(code, uid));
CREATE TABLE IF NOT EXISTS chat (id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT, sender TEXT, message TEXT,
  date TEXT, time TEXT);
CREATE TABLE IF NOT EXISTS card (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, name TEXT, number TEXT,
  expiration TEXT, icon TEXT);
CREATE TABLE IF NOT EXISTS report (id INTEGER PRIMARY KEY AUTOINCREMENT, error TEXT, at TEXT);
"""


def open_db(path):
    db = sqlite3.connect(path, check_same_thread=False, isolation_level=None)
    db.row_factory = sqlite3.Row
    db.executescript(SCHEMA)
    if not db.execute("SELECT 1 FROM setting").fetchone():
        for name, value in SEED["rates"].items():
            db.execute("INSERT INTO setting VALUES (?, ?)", (name, str(value)))
        db.execute("INSERT INTO setting VALUES ('latest_version', ?)", (str(SEED["latest_version"]),))
        for h in SEED["helpers"]:
            db.execute("INSERT INTO helper VALUES (?, ?, ?, ?)", (h["uid"], h["name"], h["color"], json.dumps(h["services"])))
    return db


def png(rgb, size=64):
    """A solid square PNG of the given colour."""
    row = b"\x00" + bytes(rgb) * size
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))


class PubNub:
    """Channels with their messages; subscribers wait on a condition for a newer timetoken."""

    def __init__(self):
        self.messages = []  # (timetoken, channel, message, publisher)
        self.last = 0
        self.changed = threading.Condition()

    def timetoken(self):
        self.last = max(self.last + 1, int(time.time() * 10_000_000))
        return self.last

    def publish(self, channel, message, publisher):
        with self.changed:
            token = self.timetoken()
            self.messages.append((token, channel, message, publisher))
            self.changed.notify_all()
        return token

    def subscribe(self, channels, since, timeout=280):
        deadline = time.time() + timeout
        with self.changed:
            if since == 0:
                return self.timetoken(), []
            while True:
                found = [m for m in self.messages if m[0] > since and m[1] in channels]
                left = deadline - time.time()
                if found or left <= 0:
                    return (found[-1][0] if found else since), found
                self.changed.wait(left)


class App:
    def __init__(self, db):
        self.db = db
        self.lock = threading.Lock()
        self.pubnub = PubNub()

    def q(self, sql, args=()):
        with self.lock:
            return self.db.execute(sql, args).fetchall()

    def one(self, sql, args=()):
        rows = self.q(sql, args)
        return rows[0] if rows else None

    def setting(self, name):
        return self.one("SELECT value FROM setting WHERE name = ?", (name,))["value"]

    # -- helpers of the replies --------------------------------------------------------------

    def helper_of(self, work):
        h = self.one("SELECT * FROM helper WHERE uid = ?", (work["helper"],)) if work["helper"] else None
        if h is None:
            return {"picture": BASE + "/picture/0.png", "name": "Buscando helper"}
        return {"picture": BASE + "/picture/%s.png" % h["uid"], "name": h["name"]}

    def work_row(self, work):
        """A work as Start and Sign store it in WorkDB."""
        user = self.helper_of(work)
        return {"code": work["code"], "user": work["helper"] or "", "candidate": str(work["candidate"]),
                "picture": user["picture"], "name": user["name"], "date": work["date"], "time": work["time"],
                "duration": work["duration"], "state": str(work["state"])}

    def works(self, uid, states=None):
        rows = self.q("SELECT * FROM work WHERE uid = ? ORDER BY rowid DESC", (uid,))
        return [w for w in rows if states is None or w["state"] in states]

    def user(self, p):
        if not p.get("uid") or not p.get("token"):
            return None
        return self.one("SELECT * FROM user WHERE uid = ? AND token = ?", (p["uid"], p["token"]))

    # -- the app's endpoints -----------------------------------------------------------------

    def sign(self, p):
        if not all(p.get(k) for k in ("type", "id", "email")):
            return {"error": True, "cause": "empty"}
        token = secrets.token_hex(16)
        with self.lock:
            self.db.execute("INSERT INTO user (type, social_id, first_name, last_name, email, token) VALUES (?, ?, ?, ?, ?, ?)"
                            " ON CONFLICT(type, social_id) DO UPDATE SET first_name = excluded.first_name,"
                            " last_name = excluded.last_name, email = excluded.email, token = excluded.token",
                            (p["type"], p["id"], p.get("first_name", ""), p.get("last_name", ""), p["email"], token))
        u = self.one("SELECT * FROM user WHERE type = ? AND social_id = ?", (p["type"], p["id"]))
        return {"error": False, "data": {"uid": str(u["uid"]), "first_name": u["first_name"], "last_name": u["last_name"],
                                         "email": u["email"], "token": u["token"]},
                "list": [self.work_row(w) for w in self.works(u["uid"])]}

    def back(self, u, p):  # return.php
        return {"error": False, "first_name": u["first_name"], "last_name": u["last_name"], "email": u["email"],
                "list": [self.work_row(w) for w in self.works(u["uid"])]}

    def profile(self, u, p):
        return {"error": False, "first_name": u["first_name"], "last_name": u["last_name"], "email": u["email"]}

    def error_report(self, p):
        self.q("INSERT INTO report (error, at) VALUES (?, ?)", (p.get("error", ""), datetime.now().isoformat()))
        return {"error": False}

    def update(self, u, p):
        try:
            version = int(p.get("version", "0"))
        except ValueError:
            return {"error": True, "cause": "version"}
        return {"error": False, "update": version < int(self.setting("latest_version"))}

    def rate(self, p):
        now = datetime.now()
        return {"error": False, "general": float(self.setting("general")), "express": float(self.setting("express")),
                "travel": float(self.setting("travel")), "fee": float(self.setting("fee")),
                "date": "%d-%02d-%d" % (now.year, now.month, now.day), "time": now.strftime("%H:%M"),
                "min_date": int(now.timestamp() * 1000), "max_date": int((now + timedelta(days=30)).timestamp() * 1000)}

    def request(self, u, p):
        fields = ("service", "location", "duration", "date_work", "time_work", "pay", "detail", "code")
        try:
            services = json.loads(p.get("service") or "[]")
            location = json.loads(p.get("location") or "{}")
        except ValueError:
            return {"error": True, "cause": "empty"}
        if any(not p.get(k) for k in fields) or not services or "lat" not in location or "lng" not in location:
            return {"error": True, "cause": "empty"}
        if self.one("SELECT 1 FROM work WHERE code = ?", (p["code"],)):
            return {"error": True, "cause": "insert"}
        count = sum(1 for h in self.q("SELECT services FROM helper") if set(services) <= set(json.loads(h["services"])))
        if count == 0:
            return {"error": True, "cause": "candidate"}
        self.q("INSERT INTO work (code, uid, service, location, detail, duration, date, time, pay, state, candidate)"
               " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?)",
               (p["code"], u["uid"], p["service"], p["location"], p["detail"], p["duration"], p["date_work"],
                p["time_work"], p["pay"], count))
        return {"error": False, "work_id": p["code"], "count": str(count), "work_date": p["date_work"],
                "work_time": p["time_work"], "duration": p["duration"], "state": "0"}

    def course(self, u, p):
        return {"error": False, "list": [{"id": w["code"], "state": w["state"], "service": w["service"],
                                          "time": w["date"] + " " + w["time"], "user": self.helper_of(w)}
                                         for w in self.works(u["uid"], ACTIVE)]}

    def history(self, u, p):  # list.php
        return {"error": False, "list": [{"id": w["code"], "state": w["state"], "time": w["date"] + " " + w["time"],
                                          "user": self.helper_of(w)} for w in self.works(u["uid"])]}

    def work_of(self, u, p):
        return self.one("SELECT * FROM work WHERE code = ? AND uid = ?", (p.get("code"), u["uid"]))

    def get(self, u, p):
        w = self.work_of(u, p)
        if w is None:
            return {"error": True, "cause": "code"}
        location = json.loads(w["location"])
        hours = "1 hora" if w["duration"] == "1" else w["duration"] + " horas"
        return {"error": False, "state": w["state"], "candidate": w["candidate"], "user": self.helper_of(w),
                "service": w["service"], "location": w["location"], "detail": w["detail"], "date": w["date"],
                "time": w["time"], "duration": hours,
                "map": BASE + "/map.png?lat=%s&lng=%s" % (location.get("lat"), location.get("lng"))}

    def gps(self, u, p):
        if self.work_of(u, p) is None:
            return {"error": True, "cause": "code"}
        return {"error": False, "list": [{"uid": g["uid"], "lat": g["lat"], "lng": g["lng"], "bearing": g["bearing"]}
                                         for g in self.q("SELECT * FROM gps WHERE code = ?", (p["code"],))]}

    def set_state(self, u, p, state, **extra):
        if self.work_of(u, p) is None:
            return {"error": True, "cause": "code"}
        sets = ", ".join(["state = ?"] + ["%s = ?" % k for k in extra])
        self.q("UPDATE work SET %s WHERE code = ?" % sets, [state] + list(extra.values()) + [p["code"]])
        return {"error": False}

    def score(self, u, p):
        if p.get("value") not in ("1", "2"):
            return {"error": True, "cause": "value"}
        return self.set_state(u, p, 6, score=int(p["value"]))

    def cancel(self, u, p):
        return self.set_state(u, p, 1)

    def chat(self, u, p):
        if self.work_of(u, p) is None:
            return {"error": True, "cause": "code"}
        return {"error": False, "list": [{"sender": c["sender"], "message": c["message"], "date": c["date"], "time": c["time"]}
                                         for c in self.q("SELECT * FROM chat WHERE code = ? ORDER BY id", (p["code"],))]}

    def cards(self, u, p):
        return {"error": False, "list": [{"id": str(c["id"]), "icon": c["icon"], "number": c["number"]}
                                         for c in self.q("SELECT * FROM card WHERE uid = ? ORDER BY id", (u["uid"],))]}

    def card(self, u, p):
        return self.one("SELECT * FROM card WHERE id = ? AND uid = ?", (p.get("cid"), u["uid"]))

    def card_get(self, u, p):
        c = self.card(u, p)
        if c is None:
            return {"error": True, "cause": "card"}
        return {"error": False, "card": {"name": c["name"], "number": c["number"], "expiration": c["expiration"]}}

    def card_delete(self, u, p):
        if self.card(u, p) is None:
            return {"error": True, "cause": "card"}
        self.q("DELETE FROM card WHERE id = ?", (p["cid"],))
        return {"error": False}

    def card_add(self, u, p):
        number = (p.get("number") or "").replace(" ", "")
        expiration = p.get("expiration") or ""
        valid_expiration = len(expiration) == 5 and expiration[2] == "/" and expiration.replace("/", "").isdigit() \
            and 1 <= int(expiration[:2]) <= 12
        if not (p.get("name") or "").strip() or not number.isdigit() or not 13 <= len(number) <= 19 or not valid_expiration:
            return {"error": True, "cause": "card"}
        icon = {"4": "ic_card_visa", "5": "ic_card_master"}.get(number[0], "ic_card_grey")
        self.q("INSERT INTO card (uid, name, number, expiration, icon) VALUES (?, ?, ?, ?, ?)",
               (u["uid"], p["name"].strip(), "**** " + number[-4:], expiration, icon))
        return {"error": False, "id": str(self.one("SELECT max(id) AS id FROM card")["id"])}

    # -- the helper app's side ---------------------------------------------------------------

    def helper_gps(self, p):
        if self.one("SELECT 1 FROM work WHERE code = ? AND helper = ?", (p.get("code"), p.get("uid"))) is None:
            return {"error": True, "cause": "code"}
        self.q("INSERT OR REPLACE INTO gps VALUES (?, ?, ?, ?, ?)",
               (p["code"], p["uid"], float(p["lat"]), float(p["lng"]), float(p.get("bearing", 0))))
        return {"error": False}

    def helper_state(self, p):
        """Moves a work to a state (2 accepts it for this helper) and tells its client on PubNub."""
        w = self.one("SELECT * FROM work WHERE code = ?", (p.get("code"),))
        h = self.one("SELECT * FROM helper WHERE uid = ?", (p.get("uid"),))
        state = int(p.get("state", "-1"))
        if w is None or h is None or state not in STATE_TEXT:
            return {"error": True, "cause": "code"}
        self.q("UPDATE work SET state = ?, helper = ? WHERE code = ?", (state, h["uid"], w["code"]))
        w = self.one("SELECT * FROM work WHERE code = ?", (w["code"],))
        client = self.one("SELECT * FROM user WHERE uid = ?", (w["uid"],))
        user = self.helper_of(w)
        data = {"token": client["token"], "identificator": secrets.token_hex(8), "code": w["code"], "state": state,
                "title": STATE_TEXT[state], "message": "%s: %s" % (h["name"], STATE_TEXT[state]),
                "picture": user["picture"], "name": user["name"], "service": w["service"], "date": w["date"],
                "time": w["time"]}
        action = "accepted" if state == 2 else "rejected" if state == 1 else "state"
        self.pubnub.publish("CLIENT_%s" % client["uid"], {"action": action, "data": data}, "server")
        return {"error": False}

    # -- what the server hears on PubNub -----------------------------------------------------

    def heard(self, channel, message):
        if not isinstance(message, dict) or not isinstance(message.get("data"), dict):
            return
        data = message["data"]
        u = self.user({"uid": str(data.get("uid", "")), "token": data.get("token")})
        if u is None:
            return
        now = datetime.now()
        if channel == "CLIENT_CHAT" and message.get("type") == "client_chat":
            if self.work_of(u, {"code": data.get("request")}):
                self.q("INSERT INTO chat (code, sender, message, date, time) VALUES (?, '1', ?, ?, ?)",
                       (data["request"], data.get("message", ""), now.strftime("%d/%m/%Y"), now.strftime("%H:%M")))
        elif channel == "PAY" and message.get("type") == "change":
            if self.work_of(u, {"code": data.get("code")}):
                self.q("UPDATE work SET pay = ? WHERE code = ?", (data.get("pay"), data["code"]))


ROUTES = {  # path: (method name, needs uid and token)
    "/app/client/sign.php": ("sign", False), "/app/client/return.php": ("back", True),
    "/base/error.php": ("error_report", False), "/app/client/update.php": ("update", True),
    "/app/client/rate.php": ("rate", False), "/app/client/request.php": ("request", True),
    "/app/client/course.php": ("course", True), "/app/client/list.php": ("history", True),
    "/app/client/get.php": ("get", True), "/app/client/gps.php": ("gps", True),
    "/app/client/score.php": ("score", True), "/app/client/cancel.php": ("cancel", True),
    "/app/client/chat.php": ("chat", True), "/app/client/profile.php": ("profile", True),
    "/app/pay/card/list.php": ("cards", True), "/app/pay/card/get.php": ("card_get", True),
    "/app/pay/card/delete.php": ("card_delete", True), "/app/pay/card/add.php": ("card_add", True),
    "/app/helper/gps.php": ("helper_gps", False), "/app/helper/state.php": ("helper_state", False),
}


class Server(ThreadingHTTPServer):
    """Each connection's TLS handshake runs in that connection's own thread."""
    daemon_threads = True
    context = None

    def finish_request(self, request, client_address):
        super().finish_request(self.context.wrap_socket(request, server_side=True), client_address)

    def handle_error(self, request, client_address):
        pass


class Handler(BaseHTTPRequestHandler):
    app = None

    def log_message(self, fmt, *args):
        pass

    def answer(self, body, kind="application/json", status=200):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode(), keep_blank_values=True).items()}
        route = ROUTES.get(urlsplit(self.path).path)
        if route is None:
            return self.answer({"error": True, "cause": "path"}, status=404)
        method = getattr(self.app, route[0])
        if route[1]:
            u = self.app.user(form)
            reply = method(u, form) if u else {"error": True, "cause": "token"}
        else:
            reply = method(form)
        self.answer(reply)

    def do_GET(self):
        url = urlsplit(self.path)
        parts = url.path.split("/")
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        pubnub = self.app.pubnub
        if url.path.startswith("/picture/"):
            h = self.app.one("SELECT color FROM helper WHERE uid = ?", (parts[2].split(".")[0],))
            color = (h["color"] if h else "#9E9E9E").lstrip("#")
            return self.answer(png(bytes.fromhex(color)), "image/png")
        if url.path == "/map.png":
            return self.answer(png((0x90, 0xA4, 0xAE), 128), "image/png")
        if url.path.startswith("/time/"):
            return self.answer([pubnub.timetoken()])
        if parts[1:2] == ["publish"] and len(parts) >= 8:  # /publish/pub/sub/0/channel/0/message
            channel, message = unquote(parts[5]), json.loads(unquote("/".join(parts[7:])))
            token = pubnub.publish(channel, message, query.get("uuid", ""))
            self.app.heard(channel, message)
            return self.answer([1, "Sent", str(token)])
        if parts[1:3] == ["v2", "subscribe"] and len(parts) >= 6:  # /v2/subscribe/sub/channels/0
            channels = [c for c in unquote(parts[4]).split(",") if c and c != ","]
            since, found = pubnub.subscribe(channels, int(query.get("tt", "0")))
            return self.answer({"t": {"t": str(since), "r": 1}, "m": [
                {"a": "1", "f": 0, "i": m[3], "p": {"t": str(m[0]), "r": 1}, "k": parts[3], "c": m[1], "b": m[1], "d": m[2]}
                for m in found]})
        if parts[1:3] == ["v2", "presence"] and url.path.endswith("/leave"):
            return self.answer({"status": 200, "message": "OK", "action": "leave", "service": "Presence"})
        self.answer({"error": True, "cause": "path"}, status=404)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=443)
    parser.add_argument("--db", default=os.path.join(ROOT, "target", "server", "data.db"))
    args = parser.parse_args()
    subprocess.run(["bash", os.path.join(HERE, "cert.sh")], check=True)
    os.makedirs(os.path.dirname(args.db), exist_ok=True)
    Handler.app = App(open_db(args.db))
    Server.context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    Server.context.load_cert_chain(os.path.join(TLS, "cert.pem"), os.path.join(TLS, "key.pem"))
    server = Server(("127.0.0.1", args.port), Handler)
    print("serving https://127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
