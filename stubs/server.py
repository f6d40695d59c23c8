# A stand-in for the app's API server, for tests and tries, serving on 127.0.0.1 only. Every reply is
# computed from in-memory state loaded from seed.json at start and on POST /stub/reset (see GET /stub/state).
# Usage: python3 stubs/server.py [--port N]   (N=0, the default: a free port; prints "listening on URL")
import calendar, datetime as dt, json, os, re, secrets, sys, threading, time, traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

SEED = os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json")
LOCK = threading.Lock()
S, R, A = {}, [], "/api/v1"
LABELS = {"address": "Home address", "mobile": "Mobile number",
          "telephone": "Telephone number", "email": "Email address"}
BROKE = "The server could not load this. Try again."

class Err(Exception):  # (status, code, message): becomes the JSON error reply
    pass

def now(): return dt.datetime.now(dt.timezone.utc)
def iso(t): return t.strftime("%Y-%m-%dT%H:%M:%SZ")
def pick(d, keys): return {k: d.get(k) for k in keys.split()}

def reset(over):
    st = {"outbox": [], "codes": [], "tokens": {}, "pushTokens": {}, "fail": []}
    with open(SEED) as f: st.update(json.load(f))
    st.update(over)
    t = now()
    for p in st["seafarers"]:  # day offsets become dates, so statuses stay stable over time
        for d, k in [(p, "nextJoining")] + [(d, "expires") for d in p.get("documents", [])]:
            if k + "InDays" in d:
                d[k] = (t.date() + dt.timedelta(days=d[k + "InDays"])).isoformat()
        for n in p.get("notices", []):
            if "daysAgo" in n:
                n["createdUtc"] = iso(t - dt.timedelta(days=n["daysAgo"]))
    st.setdefault("nextRequestId", max([r["requestId"] for r in st["requests"]], default=0) + 1)
    S.clear()
    S.update(st)

def route(method, pattern, auth=None):
    return lambda f: R.append((method, re.compile(("" if pattern[:5] == "/stub" else A) + pattern + "$"), auth, f))

def text(b, k):
    if type(b.get(k)) is not str: raise Err(400, "bad_request", "The request lacks %s." % k)
    return b[k]

def password_problem(pw, user):  # the same rule as passwordProblem in Api.kt
    if len(pw) < 8: return "Use at least 8 characters."
    if not any(c.islower() for c in pw): return "Add a lower-case letter."
    if not any(c.isupper() for c in pw): return "Add an upper-case letter."
    if not any(c.isdecimal() for c in pw): return "Add a digit."
    if user.strip() and user.strip().lower() in pw.lower(): return "Do not use your username in the password."

def check_new(new, user):
    why = password_problem(new, user or "")
    if why: raise Err(400, "weak_password", why)

def consent(b):
    if b.get("consent") is not True or str(b.get("consentVersion")) != str(S["config"]["consentVersion"]):
        raise Err(400, "consent_required", "Please accept the privacy notice to continue.")

def birth(p, b):
    if text(b, "birthDate").strip() != p.get("birthDate"):
        raise Err(400, "birth_date_mismatch", "The birth date does not match our records.")

def cred(users, b):
    u, pw = text(b, "username").strip().lower(), text(b, "password")
    for p in users:
        if (p.get("username") or "").lower() == u and p.get("password") is not None and p["password"] == pw: return p
    raise Err(401, "invalid_credentials", "The username or password is wrong.")

def issue(p, b, staff=False):
    tok = secrets.token_urlsafe(24)
    S["tokens"][tok] = {"subjectId": p["subjectId"], "staff": staff, "device": b.get("device")}
    return 200, {"accessToken": tok, "profile": pick(p, "subjectId username")}

def by_email(email):
    return next((p for p in S["seafarers"] if email and (p.get("email") or "").lower() == email), None)

def docs(p):
    today, soon = now().date().isoformat(), (now().date() + dt.timedelta(days=90)).isoformat()
    return [dict(pick(d, "id name number expires"), status="valid" if not d.get("expires") else
                 "expired" if d["expires"] < today else "soon" if d["expires"] <= soon else "valid")
            for d in p.get("documents", [])]

def notices(p):
    read = set(S["read"].get(str(p["subjectId"]), []))
    items = sorted((dict(pick(n, "id kind title body createdUtc"), read=n["id"] in read) for n in p.get("notices", [])),
                   key=lambda n: n["createdUtc"], reverse=True)
    return {"unread": sum(not n["read"] for n in items), "items": items}

def find(items, key, value, what):
    for x in items:
        if str(x.get(key)) == str(value): return x
    raise Err(404, "not_found", "There is no such %s." % what)

def pdf(pages):  # a small valid PDF, one page per list of lines (the first line is the heading)
    def esc(s): return str(s).encode("latin-1", "replace").decode("latin-1").translate({40: "\\(", 41: "\\)", 92: "\\\\"})
    n = len(pages)
    objs = ["<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [%s] /Count %d >>" % (" ".join("%d 0 R" % (4 + 2 * i) for i in range(n)), n),
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    for i, lines in enumerate(pages):
        s = "BT /F1 16 Tf 20 TL 56 780 Td (%s) Tj T* /F1 11 Tf 16 TL " % esc(lines[0])
        s += " ".join("(%s) Tj T*" % esc(x) for x in lines[1:]) + " ET"
        objs += ["<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources "
                 "<< /Font << /F1 3 0 R >> >> /Contents %d 0 R >>" % (5 + 2 * i),
                 "<< /Length %d >>\nstream\n%s\nendstream" % (len(s), s)]
    out, offs = b"%PDF-1.4\n", []
    for i, o in enumerate(objs, 1):
        offs.append(len(out))
        out += ("%d 0 obj\n%s\nendobj\n" % (i, o)).encode("latin-1")
    xref = "xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1) + "".join("%010d 00000 n \n" % o for o in offs)
    return out + (xref + "trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, len(out))).encode()

# ---- sign-in doors ----

@route("GET", "/config")
def config(b, u): return 200, pick(S["config"], "consentVersion enabled")

@route("POST", "/auth/seafarer/code")
def send_code(b, u):
    email = text(b, "email").strip().lower()
    p = by_email(email)
    if p:
        code = "%06d" % secrets.randbelow(10 ** 6)
        S["codes"].append({"email": email, "code": code, "expires": time.time() + 600})
        S["outbox"].append({"to": p["email"], "code": code, "sentUtc": iso(now())})
    return 200, {"sent": True}  # the same either way: no telling who is on file

@route("POST", "/auth/seafarer/verify")
def verify(b, u):
    email = text(b, "email").strip().lower()
    p = by_email(email)
    live = [c for c in S["codes"] if c["email"] == email and c["expires"] > time.time()]
    if not p or not live or live[-1]["code"] != text(b, "code").strip():
        raise Err(400, "invalid_code", "That code is wrong or has expired.")
    birth(p, b)
    consent(b)
    S["codes"].remove(live[-1])
    return issue(p, b)

@route("POST", "/auth/seafarer/invite")
def invite(b, u):
    inv = text(b, "invite").strip().upper()
    p = next((p for p in S["seafarers"] if inv and (p.get("invite") or "").upper() == inv and not p.get("inviteUsed")), None)
    if not p: raise Err(400, "invalid_invite", "That invite code is wrong or has already been used.")
    birth(p, b)
    consent(b)
    p["inviteUsed"] = True
    return issue(p, b)

@route("POST", "/auth/seafarer/sign-in")
def seafarer_sign_in(b, u):
    p = cred(S["seafarers"], b)
    consent(b)
    if p.get("temporary"):
        raise Err(403, "password_change_required", "Your password is temporary. Choose a new one to continue.")
    return issue(p, b)

@route("POST", "/auth/seafarer/change-password")
def change_temporary(b, u):
    p = cred(S["seafarers"], b)
    consent(b)
    new = text(b, "newPassword")
    check_new(new, p.get("username"))
    if new == p["password"]: raise Err(400, "same_password", "Choose a password different from the temporary one.")
    p["password"], p["temporary"] = new, False
    return issue(p, b)

@route("POST", "/auth/sign-in")
def staff_sign_in(b, u): return issue(cred(S["staff"], b), b, staff=True)

@route("POST", "/auth/logout", "any")
def logout(b, u):
    S["tokens"].pop(u["token"])
    return 204, None

# ---- seafarer portal ----

@route("GET", "/seafarer/home", "sea")
def home(b, p):
    return 200, dict(pick(p, "name rank vessel status nextJoining"), unreadNotices=notices(p)["unread"],
                     documentsExpiring=sum(d["status"] != "valid" for d in docs(p)))

@route("GET", "/seafarer/documents", "sea")
def documents(b, p): return 200, docs(p)

@route("GET", "/seafarer/notices", "sea")
def notice_list(b, p): return 200, notices(p)

@route("GET", "/seafarer/profile", "sea")
def profile(b, p):
    return 200, pick(p, "name rank crewNo birthDate nationality passportEnding seamanBookEnding address mobile telephone email")

for name, keys in {"payslips": "id month year vessel rank allottees", "contracts": "serviceId vessel rank signOn signOff documents",
                   "allottees": "id name relationship bank accountEnding monthlyAmount currency isDefault"}.items():
    route("GET", "/seafarer/" + name, "sea")(lambda b, p, n=name, k=keys: (200, [pick(x, k) for x in p.get(n, [])]))

@route("GET", r"/seafarer/payslips/(\d+)/pdf", "sea")
def payslip_pdf(b, p, pid):
    x = find(p.get("payslips", []), "id", pid, "payslip")
    cur, lines = x.get("currency", ""), x.get("lines") or []
    body = ["%s: %s %s" % (k, cur, format(v, ",.2f")) for k, v in lines]
    if lines: body.append("Net pay: %s %s" % (cur, format(sum(v for _, v in lines), ",.2f")))
    return 200, pdf([["Payslip - %s %d" % (calendar.month_name[x["month"]], x["year"]), "%s (%s)" % (p["name"], p.get("crewNo")),
                      "Vessel: " + x["vessel"], "Rank: " + x["rank"]] + body + ["Allottees: %d" % x.get("allottees", 0)]])

@route("GET", r"/seafarer/contracts/(\d+)/([\w-]+)/pdf", "sea")
def contract_pdf(b, p, sid, key):
    c = find(p.get("contracts", []), "serviceId", sid, "contract")
    title, end = c["documents"].get(key), c.get("signOff") or "not yet signed off"
    if not title: raise Err(404, "not_found", "There is no such contract document.")
    return 200, pdf([[title, "Seafarer: %s (%s)" % (p["name"], p.get("crewNo")), "Vessel: " + c["vessel"], "Rank: " + c["rank"],
                      "Sign-on: " + c["signOn"], "Sign-off: " + end, "Service no. %d" % c["serviceId"], "Page 1 of 2"],
                     [title + " - terms", "%s serves as %s aboard %s," % (p["name"], c["rank"], c["vessel"]),
                      "from %s to %s." % (c["signOn"], end), "Page 2 of 2"]])

@route("POST", "/seafarer/notices/read", "sea")
def mark_read(b, p):  # ids null or missing: all of them
    ids, own, key = b.get("ids"), {n["id"] for n in p.get("notices", [])}, str(p["subjectId"])
    if ids is not None and not (isinstance(ids, list) and all(type(i) is int for i in ids)):
        raise Err(400, "bad_request", "ids must be a list of ids.")
    S["read"][key] = sorted(set(S["read"].get(key, [])) | (own if ids is None else own & set(ids)))
    return 200, {}

def mine(p): return [r for r in S["requests"] if r["subjectId"] == p["subjectId"]]
def pub(r): return {k: v for k, v in r.items() if k != "subjectId"}

@route("GET", "/seafarer/change-requests", "sea")
def change_requests(b, p):
    return 200, [pub(r) for r in sorted(mine(p), key=lambda r: -r["requestId"])]

@route("POST", "/seafarer/change-requests", "sea")
def new_request(b, p):
    field, value = text(b, "field"), text(b, "value").strip()
    if field not in LABELS: raise Err(400, "bad_field", "That detail cannot be changed here.")
    if not value: raise Err(400, "empty_value", "Enter the new value.")
    if field == "email" and not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s.]{2,}", value):
        raise Err(400, "bad_email", "That is not a valid e-mail address.")
    if field in ("mobile", "telephone") and not (re.fullmatch(r"\+?[\d -]+", value) and 7 <= sum(c.isdigit() for c in value) <= 15):
        raise Err(400, "bad_phone", "That is not a valid phone number.")
    if any(r["field"] == field and r["status"] == "Pending" for r in mine(p)):
        raise Err(409, "already_pending", "A change of this detail is already waiting for review.")
    r = {"requestId": S["nextRequestId"], "subjectId": p["subjectId"], "field": field, "label": LABELS[field],
         "newValue": value, "status": "Pending", "createdUtc": iso(now()), "decisionNote": None}
    S["nextRequestId"] += 1
    S["requests"].append(r)
    return 201, pub(r)

@route("DELETE", r"/seafarer/change-requests/(\d+)", "sea")
def withdraw(b, p, rid):
    r = find(mine(p), "requestId", rid, "change request")
    if r["status"] != "Pending": raise Err(409, "not_pending", "Only a pending request can be withdrawn.")
    S["requests"].remove(r)
    return 204, None

@route("PUT", "/me/password", "sea")
def own_password(b, p):
    new = text(b, "newPassword")
    if p.get("password") is None or text(b, "currentPassword") != p["password"]:
        raise Err(400, "wrong_password", "Your current password is wrong.")
    check_new(new, p.get("username"))
    p["password"], p["temporary"] = new, False
    return 200, {}

@route("DELETE", "/me", "sea")
def delete_me(b, p):
    sid = p["subjectId"]
    S["seafarers"].remove(p)
    S["tokens"] = {k: t for k, t in S["tokens"].items() if t["staff"] or t["subjectId"] != sid}
    S["requests"] = [r for r in S["requests"] if r["subjectId"] != sid]
    for k in "pushTokens", "read": S[k].pop(str(sid), None)
    return 204, None

@route("PUT", "/me/push-token", "any")
def push_token(b, u):
    if not text(b, "token").strip(): raise Err(400, "empty_value", "The push token is empty.")
    S["pushTokens"][str(u["subjectId"])] = b["token"].strip()
    return 200, {}

# ---- test hooks ----

@route("GET", "/stub/state")
def state(b, u): return 200, S

@route("POST", "/stub/reset")  # body: top-level keys to replace after the reset, e.g. {"fail": [path, ...]}
def stub_reset(b, u): return reset(b) or (200, S)

def handle(method, path, auth, raw):
    if path in S["fail"]:  # a failure a test asked for: once, then gone
        S["fail"].remove(path)
        raise Err(500, "server_error", BROKE)
    for meth, rx, need, f in R:
        m = rx.match(path)
        if not m or meth != method: continue
        who = None
        if need:  # "any": a valid token; "sea": a valid token of a seafarer still on file
            tok = auth[7:].strip() if auth.startswith("Bearer ") else ""
            if tok not in S["tokens"]: raise Err(401, "unauthorized", "Your session has ended. Please sign in again.")
            who = dict(S["tokens"][tok], token=tok)
            if need == "sea":
                who = next((p for p in S["seafarers"] if not who["staff"] and p["subjectId"] == who["subjectId"]), None)
                if not who: raise Err(403, "forbidden", "This account has no seafarer portal.")
        try:
            b = json.loads(raw.strip() or b"{}")
            assert isinstance(b, dict)
        except (ValueError, AssertionError):
            raise Err(400, "bad_json", "The request could not be read.")
        return f(b, who, *m.groups())
    raise Err(404, "not_found", "There is nothing at this address.")

class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args): pass

    def serve(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n > 0 else b""
        with LOCK:
            try:
                status, out = handle(self.command, urlsplit(self.path).path, self.headers.get("Authorization", ""), raw)
            except Err as e:
                status, out = e.args[0], {"code": e.args[1], "message": e.args[2]}
            except Exception:
                traceback.print_exc()
                status, out = 500, {"code": "server_error", "message": BROKE}
            is_pdf = isinstance(out, bytes)
            data = out if is_pdf else b"" if out is None else json.dumps(out).encode()
        self.send_response(status)
        if status != 204:
            self.send_header("Content-Type", "application/pdf" if is_pdf else "application/json")
            self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = serve

if __name__ == "__main__":
    port = int(sys.argv[sys.argv.index("--port") + 1]) if "--port" in sys.argv else 0
    reset({})
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("listening on http://127.0.0.1:%d" % server.server_port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
