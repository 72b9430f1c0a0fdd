#!/usr/bin/env python3
"""Stand-in for the shop portal's PHP API and the vendor's update server, which can't be had here.

Usage: python3 stubs/portal.py PORT [DATA_FILE]
Listens on 127.0.0.1:PORT. Its state (users, sessions by PHPSESSID, orders with their agent and
pending location request, notifications, the update on offer) is loaded from stubs/portal.json;
it answers from that state, changes it as the app's calls ask, and prints each change.
"""
import json
import os
import sys
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
PORTAL = "https://www.shop-portal.example/"

with open(sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "portal.json")) as f:
    state = json.load(f)
users = {u["id"]: u for u in state["users"]}
orders = {o["id"]: o for o in state["orders"]}
notifications = {n["id"]: n for n in state["notifications"]}


def pending_request(user):
    """(order id, agent name) of this customer's first order with a pending location request."""
    order = next((o for o in orders.values()
                  if user and o["customer_id"] == user["id"] and o["pending_location_request"]), None)
    return (str(order["id"]), users[order["agent_id"]]["name"]) if order else (None, None)


class Handler(BaseHTTPRequestHandler):

    def session(self):
        cookie = SimpleCookie(self.headers.get("Cookie", ""))
        sid = cookie["PHPSESSID"].value if "PHPSESSID" in cookie else None
        return sid, users.get(state["sessions"].get(sid))

    def send(self, status, body, content_type="application/json", headers=()):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()

    def do_GET(self):
        path = urlsplit(self.path).path
        sid, user = self.session()
        if path == "/api/check_user_state.php":
            if not user:
                return self.send(200, {"logged_in": False, "has_pending_gps": False})
            order_id, agent_name = pending_request(user)
            self.send(200, {
                "logged_in": True, "user_id": user["id"], "role": user["role"], "name": user["name"],
                "target_url": f"{PORTAL}{user['role']}/dashboard.php",
                "has_pending_gps": order_id is not None,
                "pending_order_id": order_id, "agent_name": agent_name,
            }, headers=[("Set-Cookie", f"PHPSESSID={sid}; Path=/")])
        elif path == "/api/check_pending_location_request.php":
            order_id, agent_name = pending_request(user)
            self.send(200, {"has_pending": order_id is not None, "order_id": order_id, "agent_name": agent_name})
        elif path == "/api/version.json":
            self.send(200, {k: v for k, v in state["update"].items() if k != "apk"})
        elif path == "/downloads/app_update.apk":
            with open(os.path.join(HERE, state["update"]["apk"]), "rb") as apk:
                self.send(200, apk.read(), "application/vnd.android.package-archive")
        else:
            self.send(404, {"error": "not found"})

    def do_POST(self):
        url = urlsplit(self.path)
        _, user = self.session()
        if url.path == "/includes/notifications_ajax.php":
            return self.notifications(parse_qs(url.query).get("action", [""])[0], parse_qs(self.body()), user)
        if url.path not in ("/api/respond_location_request.php", "/api/update_location.php", "/api/agent_arrived.php"):
            return self.send(404, {"error": "not found"})
        payload = json.loads(self.body() or "{}")
        order = orders.get(int(payload.get("order_id", 0)))
        if not order:
            return self.send(404, {"error": "unknown order"})
        if url.path == "/api/respond_location_request.php":
            order["location_response"] = {k: payload.get(k) for k in ("status", "lat", "lng")}
            order["pending_location_request"] = False
            print(f"order {order['id']}: location request {payload.get('status')} "
                  f"(lat {payload.get('lat')}, lng {payload.get('lng')}); no longer pending", flush=True)
        elif url.path == "/api/update_location.php":
            order["agent_location"] = {k: payload.get(k) for k in ("lat", "lng", "timestamp")}
            print(f"order {order['id']}: agent at lat {payload.get('lat')}, lng {payload.get('lng')}", flush=True)
        else:
            order["agent_arrived"] = True
            print(f"order {order['id']}: agent arrived", flush=True)
        self.send(200, {"success": True})

    def notifications(self, action, form, user):
        if action == "mark_read":
            notification = notifications.get(int(form.get("notification_id", ["0"])[0]))
            if not notification or not user or notification["user_id"] != user["id"]:
                return self.send(404, {"error": "unknown notification"})
            notification["read"] = True
            print(f"notification {notification['id']} of user {user['id']}: read", flush=True)
        elif action == "register_fcm_token":
            target = users.get(int(form.get("user_id", ["0"])[0]))
            if not target:
                return self.send(404, {"error": "unknown user"})
            target["fcm_token"] = form.get("token", [""])[0]
            print(f"user {target['id']}: FCM token {target['fcm_token']} registered", flush=True)
        else:
            return self.send(400, {"error": f"unknown action {action!r}"})
        self.send(200, {"success": True})

    def log_message(self, format, *args):
        print(f"{self.command} {self.path} -> {args[1] if len(args) > 1 else ''}", flush=True)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(f"stub portal and update server on http://127.0.0.1:{sys.argv[1]}/", flush=True)
    server.serve_forever()
