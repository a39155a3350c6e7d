#!/usr/bin/env python3
"""Stand-in for the Quick Accounting app's backend JSON API, for development and tests.

Everything (users, tokens, ledger entries, settings, assistant sessions, drafts, avatars) is
kept in memory while the process runs and is lost when it stops. Standard library only.

    python3 stubs/api_server.py [--port N] [--latest-version-code N] [--latest-version-name S]

The port defaults to $QA_API_PORT, else 8787 (0 picks a free port); it binds 127.0.0.1 only and
prints "listening on http://127.0.0.1:PORT" when ready. Verification codes are printed to stdout.
API paths are served at /api/v1/... and under any prefix (e.g. /quickaccounting/api/v1/...).
The assistant is a plain rule-based stand-in for the AI: it reads amounts from the text, answers
spending questions, builds day/week/month reports from the stored ledger and asks the app for the
client actions a message names (dark theme, settings, a tab, a ledger refresh). Planned budget
items generate their entries, tagged 计划支出, whenever the app changes one.
"""
import argparse
import base64
import binascii
import hashlib
import io
import json
import os
import re
import secrets
import struct
import sys
import threading
import traceback
import uuid
import zipfile
from datetime import date, datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

# Same ids/names/kinds as QuickAccountingContext.categories in the app.
CATEGORIES = [
    ("cat_food", "餐饮", "expense"), ("cat_daily", "日用品", "expense"), ("cat_transport", "交通", "expense"),
    ("cat_fruit", "水果", "expense"), ("cat_snack", "零食", "expense"), ("cat_mobile", "话费", "expense"),
    ("cat_internet", "网费", "expense"), ("cat_utility", "水电", "expense"), ("cat_drink", "饮料", "expense"),
    ("cat_rent", "房租", "expense"), ("cat_shopping", "购物", "expense"), ("cat_beauty", "护肤美妆", "expense"),
    ("cat_clothing", "服饰", "expense"), ("cat_sports", "运动", "expense"), ("cat_entertainment", "娱乐", "expense"),
    ("cat_pet", "宠物", "expense"), ("cat_study", "学习", "expense"), ("cat_ai", "AI", "expense"),
    ("cat_digital", "数码", "expense"), ("cat_medical", "医疗", "expense"), ("cat_gift", "礼物", "expense"),
    ("cat_alcohol", "酒水", "expense"), ("cat_tobacco", "烟", "expense"), ("cat_cash_gift", "礼金", "expense"),
    ("cat_travel", "旅行", "expense"), ("cat_other_expense", "其他支出", "expense"),
    ("cat_salary", "工资", "income"), ("cat_bonus", "奖金", "income"), ("cat_invest_income", "理财收益", "income"),
    ("cat_part_time", "兼职", "income"), ("cat_repayment", "还款", "repayment"), ("cat_transfer", "转账", "transfer"),
]
CATEGORY_BY_NAME = {name: (cid, kind) for cid, name, kind in CATEGORIES}
OTHER_EXPENSE = "其他支出"
# Keyword table for the stand-in classifier: first matching row wins.
KEYWORDS = [
    (("奶茶", "饮料", "可乐", "果汁", "矿泉水"), "饮料"),
    (("早餐", "午餐", "晚餐", "夜宵", "外卖", "饭", "餐", "面条", "咖啡"), "餐饮"),
    (("地铁", "公交", "打车", "滴滴", "出租车", "高铁", "火车", "加油", "停车"), "交通"),
    (("超市", "淘宝", "京东", "网购"), "购物"),
    (("水果", "苹果", "香蕉", "西瓜"), "水果"),
    (("零食", "薯片", "饼干"), "零食"),
    (("话费",), "话费"), (("宽带", "网费"), "网费"), (("水费", "电费", "燃气"), "水电"),
    (("房租", "租金"), "房租"), (("电影", "游戏", "KTV"), "娱乐"), (("医院", "药", "挂号"), "医疗"),
    (("纸巾", "洗衣液", "牙膏"), "日用品"), (("衣服", "裤子", "鞋"), "服饰"), (("书", "课程", "学费"), "学习"),
    (("健身", "球"), "运动"), (("猫", "狗", "宠物"), "宠物"), (("红包", "份子钱"), "礼金"),
    (("工资", "薪水"), "工资"), (("奖金", "年终奖"), "奖金"), (("兼职",), "兼职"),
    (("理财", "利息", "收益"), "理财收益"), (("还款", "信用卡"), "还款"), (("转账",), "转账"),
]
ENTRY_DEFAULTS = {
    "type": "expense", "transactionKind": "", "amount": 0.0, "item": "", "categoryId": "", "categoryName": "",
    "date": "", "time": "", "note": "", "rawText": "", "tagIds": [], "tagNames": [], "generatedPlanId": "",
    "generatedPlanOccurrence": "", "locked": False, "lockReason": "", "needsReview": False, "warnings": [],
    "confidence": "medium", "confidenceScore": 0,
}
AVATAR_TYPES = {"image/png": "png", "image/jpeg": "jpg", "image/webp": "webp"}
AVATAR_MIME = {ext: mime for mime, ext in AVATAR_TYPES.items()}
# A number that is an amount: not part of a longer number and not followed by a non-money unit.
AMOUNT_RE = re.compile(
    r"(?<![\d.A-Za-z:：])(\d+(?:\.\d+)?)(?![\d.])(?!\s*(?:秒|分钟|小时|天|次|个月|月|日|号|年|点|位|岁|%|[:：]|k?Hz|hz|ms))"
    r"\s*(?:块钱|块|元|rmb|RMB)?")
PERIOD_WORDS = [("今天", "今天"), ("今日", "今天"), ("昨天", "昨天"), ("本周", "本周"), ("这周", "本周"),
                ("这个月", "本月"), ("本月", "本月"), ("今年", "今年")]
STATE = {"users": {}, "emails": {}, "codes": {}, "tokens": {}, "entries": {}, "settings": {}, "sessions": {},
         "messages": {}, "drafts": {}, "avatars": {}}
LOCK = threading.RLock()
CONFIG = {"versionCode": 140, "versionName": "0.1.139", "apk": b""}
_tick = [0]
APP_ZONE = timezone(timedelta(hours=8))

class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message

def app_now():
    """Now in the app's zone, Asia/Shanghai (UTC+8, no summer time), whatever the machine's zone."""
    return datetime.now(APP_ZONE)

def now_iso():
    return app_now().isoformat(timespec="milliseconds")

def tick():
    _tick[0] += 1
    return _tick[0]

def public(obj):
    return {k: v for k, v in obj.items() if not k.startswith("_")}

def money(value):
    return f"¥{value:.2f}"

def hash_password(password):
    return hashlib.sha256(password.encode("utf-8")).hexdigest()

def user_json(user):
    return {k: user[k] for k in ("id", "email", "name", "avatarText", "avatarUrl")}

def issue_token(user):
    token = secrets.token_urlsafe(32)
    STATE["tokens"][token] = user["id"]
    return {"token": token, "user": user_json(user)}

def ledger(uid):
    entries = sorted(STATE["entries"].get(uid, []), key=lambda e: (e["date"], e["time"]), reverse=True)
    return {"bookkeepingEntries": [dict(e) for e in entries], "settings": STATE["settings"].get(uid, {})}

def to_amount(value):
    try:
        return float(value)
    except (TypeError, ValueError):
        raise ApiError(400, "金额格式不正确") from None

def normalize_entry(src, base=None):
    """Copies the known entry fields from src over base (or the defaults) with light type fixes."""
    if not isinstance(src, dict):
        raise ApiError(400, "记录格式不正确")
    entry = dict(base or ENTRY_DEFAULTS)
    for key, default in ENTRY_DEFAULTS.items():
        if key not in src or src[key] is None:
            continue
        value = src[key]
        if key == "amount":
            value = to_amount(value)
        elif isinstance(default, list):
            value = [str(v) for v in value] if isinstance(value, list) else []
        elif isinstance(default, bool):
            value = bool(value)
        elif key == "confidenceScore":
            value = int(to_amount(value))
        else:
            value = str(value)
        entry[key] = value
    entry["type"] = entry["type"] or "expense"
    entry["transactionKind"] = entry["transactionKind"] or entry["type"]
    if entry["categoryName"] and not entry["categoryId"] and entry["categoryName"] in CATEGORY_BY_NAME:
        entry["categoryId"] = CATEGORY_BY_NAME[entry["categoryName"]][0]
    entry["date"] = entry["date"] or app_now().date().isoformat()
    entry["time"] = entry["time"] or app_now().strftime("%H:%M")
    return entry

def add_entry(uid, src):
    entry = normalize_entry(src)
    if entry["amount"] <= 0:
        raise ApiError(400, "金额必须大于 0")
    entry["id"] = f"e-{uuid.uuid4()}"
    STATE["entries"].setdefault(uid, []).append(entry)
    return entry

def find_entry(uid, entry_id):
    for entry in STATE["entries"].get(uid, []):
        if entry["id"] == entry_id:
            return entry
    raise ApiError(404, "记录不存在")

# ---- stand-in assistant -------------------------------------------------------------------

def classify(text, candidates=None):
    for words, name in KEYWORDS:
        if any(w.lower() in text.lower() for w in words) and (candidates is None or name in candidates):
            return name
    return None

def entries_from_text(content):
    """Reads entries like "早餐 20，打车 35元" or "20块 午餐": one entry per amount found."""
    today, result = app_now().date(), []
    shifts = (("前天", 2), ("昨天", 1))
    content_day = next((today - timedelta(days=d) for w, d in shifts if w in content), today)
    for segment in re.split(r"[，,；;、。\n]+", content):
        day = next((today - timedelta(days=d) for w, d in shifts if w in segment), content_day)
        for word, _ in shifts:
            segment = segment.replace(word, " ")
        matches = list(AMOUNT_RE.finditer(segment))
        for i, m in enumerate(matches):
            item = segment[(matches[i - 1].end() if i else 0):m.start()]
            if not item.strip() and i == len(matches) - 1:
                item = segment[m.end():]
            item = re.sub(r"\d+月\d+[日号]|\d{1,2}[:：]\d{2}|\d{1,2}点(半|\d+分?)?", "", item)
            item = re.sub(r"^(今天|今日|花了|花(?=.)|买了|买|付了|用了|一共|共)+", "", item.strip())
            item = re.sub(r"(?<=.)(花了|花|用了|付了)$", "", item).strip()
            amount = float(m.group(1))
            name = classify(item)
            cid, kind = CATEGORY_BY_NAME[name or OTHER_EXPENSE]
            result.append(normalize_entry({
                "type": kind, "amount": amount,
                "item": item or "未命名", "categoryId": cid, "categoryName": name or OTHER_EXPENSE,
                "date": day.isoformat(), "time": app_now().strftime("%H:%M"), "rawText": content,
                "needsReview": name is None, "warnings": [] if name else ["未识别分类，请确认"],
                "confidence": "high" if name else "low", "confidenceScore": 90 if name else 40}))
    for e in result:
        e["id"] = f"de-{uuid.uuid4()}"
    return result

def period_range(text, default="本月"):
    label = next((lab for word, lab in PERIOD_WORDS if word in text), default)
    today = app_now().date()
    if label == "今天":
        return label, today, today, "day"
    if label == "昨天":
        return label, today - timedelta(days=1), today - timedelta(days=1), "day"
    if label == "本周":
        start = today - timedelta(days=today.weekday())
        return label, start, start + timedelta(days=6), "week"
    if label == "今年":
        return label, today.replace(month=1, day=1), today.replace(month=12, day=31), "year"
    start = today.replace(day=1)
    end = (start + timedelta(days=32)).replace(day=1) - timedelta(days=1)
    return label, start, end, "month"

def entries_between(uid, start, end, kind=None, category=None):
    s, e = start.isoformat(), end.isoformat()
    return [x for x in STATE["entries"].get(uid, []) if s <= x["date"] <= e
            and (kind is None or x["type"] == kind) and (category is None or x["categoryName"] == category)]

def spending_answer(uid, content):
    label, start, end, _ = period_range(content)
    category = next((n for _, n, _ in sorted(CATEGORIES, key=lambda c: -len(c[1])) if n in content), None)
    income = "收入" in content
    found = entries_between(uid, start, end, "income" if income else "expense", category)
    total = sum((x["amount"] for x in found), 0.0)
    return f"{label}{category or ''}{'收入' if income else '支出'} {money(total)}，共 {len(found)} 笔"

def build_report(uid, kind):
    rtype, title, period = {"日报": ("daily_report", "账本日报", "今天"), "周报": ("weekly_report", "账本周报", "本周"),
                            "月报": ("monthly_report", "账本月报", "本月")}[kind]
    _, start, end, unit = period_range(period, period)
    label = start.isoformat() if unit == "day" else (
        f"{start.isoformat()} 至 {end.isoformat()}" if unit == "week" else f"{start.year}年{start.month}月")
    expenses = entries_between(uid, start, end, "expense")
    incomes = entries_between(uid, start, end, "income")
    spent, earned = sum((x["amount"] for x in expenses), 0.0), sum((x["amount"] for x in incomes), 0.0)
    per_cat = {}
    for x in expenses:
        total, count = per_cat.get(x["categoryName"] or OTHER_EXPENSE, (0.0, 0))
        per_cat[x["categoryName"] or OTHER_EXPENSE] = (total + x["amount"], count + 1)
    cats = sorted(per_cat.items(), key=lambda kv: -kv[1][0])
    summary = f"{title}（{label}）：支出 {money(spent)}（{len(expenses)} 笔），收入 {money(earned)}（{len(incomes)} 笔）"
    if cats:
        summary += f"，支出最多的是{cats[0][0]} {money(cats[0][1][0])}"
    markdown = "\n".join([f"**{title}** {label}", f"- 支出 {money(spent)}（{len(expenses)} 笔）",
                          f"- 收入 {money(earned)}（{len(incomes)} 笔）"]
                         + [f"- {name}：{money(t)}（{c} 笔）" for name, (t, c) in cats])
    card = {
        "type": rtype, "title": title,
        "range": {"label": label, "startDate": start.isoformat(), "endDate": end.isoformat(), "unit": unit},
        "generatedAt": now_iso(),
        "sections": [
            {"type": "summary", "title": "概览", "items": [
                {"label": "支出", "amount": round(spent, 2), "count": len(expenses)},
                {"label": "收入", "amount": round(earned, 2), "count": len(incomes)}]},
            {"type": "categories", "title": "分类支出",
             "items": [{"label": n, "amount": round(t, 2), "count": c} for n, (t, c) in cats],
             "markdown": "" if cats else "暂无支出记录"}],
        "markdownFallback": markdown,
    }
    result = {"type": rtype, "ok": True, "status": "completed", "summary": summary, "message": summary,
              "nextActions": [], "artifacts": {"reportCard": card}}
    return summary, result

def new_message(session, role, content):
    msg = {"id": f"m-{uuid.uuid4()}", "sessionId": session["id"], "role": role, "messageType": "text",
           "content": content, "createdAt": now_iso()}
    STATE["messages"][session["id"]].append(msg)
    session["updatedAt"], session["_tick"] = msg["createdAt"], tick()
    return msg

def client_actions(content):
    """What a message asks the app itself to do (theme, settings, a tab, reload the ledger), with its wording."""
    found, settings = [], {}
    if "深色" in content or "浅色" in content:
        dark = "深色" in content and "关闭" not in content
        found.append(({"type": "set_dark_theme", "arguments": {"enabled": dark}}, "深色模式" if dark else "浅色模式"))
    budget = re.search(r"预算\D*?(\d+(?:\.\d+)?)", content)
    if budget:
        settings["monthlyBudget"] = float(budget.group(1))
    for word, key in (("保存前确认", "quickSaveNeedsReview"), ("总是用AI", "quickEntryAlwaysUseAi")):
        if word in content:
            settings[key] = not re.search(r"关闭|不要|取消", content)
    if settings:
        found.append(({"type": "update_settings", "arguments": settings}, "更新设置"))
    tab = re.search(r"(?:打开|切换到|去)(首页|日历|统计|我的)", content)
    if tab:
        found.append(({"type": "navigate", "arguments": {"tab": tab.group(1)}}, f"打开{tab.group(1)}"))
    if "刷新" in content:
        found.append(({"type": "refresh_ledger", "arguments": {}}, "刷新账本"))
    return found

def handle_message(uid, session, content, client_draft):
    if all(m["role"] != "user" for m in STATE["messages"][session["id"]]):
        session["title"] = content  # a session is named after its first user message
    user_msg = new_message(session, "user", content)
    draft, actions, results = None, [], []
    client = client_actions(content)
    if client:
        reply = "好的：" + "；".join(wording for _, wording in client)
    elif AMOUNT_RE.search(content):
        entries = [dict(normalize_entry(e), id=f"de-{uuid.uuid4()}") for e in client_draft] or entries_from_text(content)
        total = sum(e["amount"] for e in entries)
        reply = f"识别到 {len(entries)} 笔记录，合计 {money(total)}，请确认"
        if entries:
            reply += "：" + "；".join(f"{e['item']} {e['categoryName']} {money(e['amount'])}" for e in entries)
        actions = ["create_draft"]
    elif any(w in content for w in ("花了多少", "支出", "花费", "收入", "多少钱")):
        reply, actions = spending_answer(uid, content), ["query_summary"]
    elif any(w in content for w in ("日报", "周报", "月报")):
        kind = next(w for w in ("日报", "周报", "月报") if w in content)
        reply, result = build_report(uid, kind)
        actions, results = [result["type"]], [result]
    else:
        reply = ("我可以帮你：记账（带上金额，如“午餐 25，打车 18”）、查询花费（如“今天花了多少”“本月餐饮支出”）、"
                 "生成日报/周报/月报。")
    assistant_msg = new_message(session, "assistant", reply)
    if actions == ["create_draft"]:
        stamp = now_iso()
        draft = {"id": f"d-{uuid.uuid4()}", "sessionId": session["id"], "messageId": assistant_msg["id"],
                 "status": "pending", "draft": entries, "createdEntryIds": [], "createdAt": stamp,
                 "updatedAt": stamp, "_user": uid}
        STATE["drafts"][draft["id"]] = draft
    out = {"userMessage": user_msg, "assistantMessage": assistant_msg, "actions": actions,
           "clientActions": [action for action, _ in client], "serverActionResults": results}
    if draft:
        out["draft"] = public(draft)
    return out

def describe_audio(data, mime, declared_rate):
    if data[:4] == b"RIFF" and data[8:12] == b"WAVE":
        pos, channels, rate, bits, size = 12, 0, 0, 0, None
        while pos + 8 <= len(data):
            cid, clen = data[pos:pos + 4], struct.unpack("<I", data[pos + 4:pos + 8])[0]
            if cid == b"fmt " and clen >= 16:
                _, channels, rate, _, _, bits = struct.unpack("<HHIIHH", data[pos + 8:pos + 24])
            elif cid == b"data":
                size = min(clen, len(data) - pos - 8)
                break
            pos += 8 + clen + (clen & 1)
        if not (channels and rate and bits) or size is None:
            raise ApiError(400, "WAV 音频格式无法识别")
        seconds = size / (rate * channels * bits / 8)
        layout = {1: "单声道", 2: "双声道"}.get(channels, f"{channels} 声道")
        return f"语音 {seconds:.1f} 秒（audio/wav，{rate} Hz，{bits} 位，{layout}）"
    rate = f"，{declared_rate} Hz" if declared_rate else ""
    return f"语音 {len(data)} 字节（{mime or '未知格式'}{rate}）"

# ---- request handlers (each gets a Req and returns (status, json)) --------------------------

class Req:
    def __init__(self, body, query, args, uid=None, token=None):
        self.body, self.query, self.args, self.uid, self.token = body, query, args, uid, token

    def text(self, key):
        value = self.body.get(key)
        return value.strip() if isinstance(value, str) else ""

    def int_param(self, key, default):
        try:
            return max(0, int(self.query.get(key, [default])[0]))
        except ValueError:
            raise ApiError(400, f"参数 {key} 不正确") from None

def h_send_code(r):
    email = r.text("email").lower()
    if not re.fullmatch(r"[^@\s]+@[^@\s]+", email):
        raise ApiError(400, "邮箱格式不正确")
    code = f"{secrets.randbelow(10 ** 6):06d}"
    STATE["codes"][email] = code
    print(f"verification code for {email}: {code}", flush=True)
    return {"delivery": "console"}

def h_register(r):
    email, password = r.text("email").lower(), r.body.get("password")
    if STATE["codes"].get(email) != r.text("code"):
        raise ApiError(400, "验证码错误或已过期")
    if email in STATE["emails"]:
        raise ApiError(409, "该邮箱已注册")
    if not isinstance(password, str) or len(password) < 6:
        raise ApiError(400, "密码至少需要 6 位")
    name = r.text("name") or email.split("@")[0]
    user = {"id": f"u-{uuid.uuid4().hex[:12]}", "email": email, "name": name, "avatarText": name[0],
            "avatarUrl": "", "_hash": hash_password(password)}
    STATE["users"][user["id"]], STATE["emails"][email] = user, user["id"]
    del STATE["codes"][email]
    return issue_token(user)

def h_login(r):
    user = STATE["users"].get(STATE["emails"].get(r.text("email").lower(), ""))
    password = r.body.get("password")
    if not user or not isinstance(password, str) or hash_password(password) != user["_hash"]:
        raise ApiError(401, "邮箱或密码错误")
    return issue_token(user)

def h_session(r):
    return {"user": user_json(STATE["users"][r.uid])}

def h_logout(r):
    STATE["tokens"].pop(r.token, None)
    return {"ok": True}

def h_data(r):
    return ledger(r.uid)

def h_create_entry(r):
    add_entry(r.uid, r.body)
    return {"data": ledger(r.uid)}

def h_update_entry(r):
    entry = find_entry(r.uid, r.args[0])
    updated = normalize_entry(r.body, base=entry)
    if updated["amount"] <= 0:
        raise ApiError(400, "金额必须大于 0")
    entry.update(updated, id=entry["id"])
    return ledger(r.uid)

def h_delete_entry(r):
    STATE["entries"][r.uid].remove(find_entry(r.uid, r.args[0]))
    return ledger(r.uid)

def plan_entries(plan):
    """The entries of a planned item: one, or (kind other than one_time) `months` of them, intervalMonths apart."""
    year, month = (int(x) for x in str(plan.get("startMonth", "")).split("-")[:2])
    count = 1 if plan.get("kind", "one_time") == "one_time" else max(int(plan.get("months", 1)), 1)
    step = max(int(plan.get("intervalMonths", 1)), 1)
    for i in range(count):
        y, m = year + (month - 1 + i * step) // 12, (month - 1 + i * step) % 12 + 1
        last_day = ((date(y, m, 28) + timedelta(days=4)).replace(day=1) - timedelta(days=1)).day
        day = date(y, m, min(max(int(plan.get("dayOfMonth", 1)), 1), last_day))
        yield {"type": "expense", "amount": plan.get("amount"), "item": plan.get("name"),
               "categoryName": plan.get("categoryName") or OTHER_EXPENSE, "date": day.isoformat(),
               "time": plan.get("time"), "rawText": plan.get("name"), "tagIds": ["tag_planned"],
               "tagNames": ["计划支出"], "generatedPlanId": plan["id"], "generatedPlanOccurrence": f"{y:04d}-{m:02d}"}

def h_settings(r):
    settings = dict(r.body)
    mutation = settings.pop("_plannedBudgetMutation", None)
    STATE["settings"][r.uid] = settings
    if isinstance(mutation, dict) and mutation.get("planId"):
        # every mutation drops the plan's generated entries; unless deleted, an enabled plan gets them anew
        plan = str(mutation["planId"])
        STATE["entries"][r.uid] = [e for e in STATE["entries"].get(r.uid, []) if e["generatedPlanId"] != plan]
        item = next((p for p in settings.get("plannedBudgetItems") or [] if p.get("id") == plan), None)
        if mutation.get("mode") != "delete" and item and item.get("enabled", True):
            for src in plan_entries(item):
                add_entry(r.uid, src)
    return ledger(r.uid)

def h_profile(r):
    user = STATE["users"][r.uid]
    if "name" in r.body:
        if not r.text("name"):
            raise ApiError(400, "昵称不能为空")
        user["name"] = r.text("name")
    user["avatarText"] = r.text("avatarText") or user["name"][0]
    return {"user": user_json(user)}

def h_avatar(r):
    ext = AVATAR_TYPES.get(r.text("contentType").lower())
    if not ext:
        raise ApiError(400, "头像仅支持 PNG、JPG 或 WebP")
    try:
        data = base64.b64decode(r.text("base64"), validate=True)
    except (binascii.Error, ValueError):
        raise ApiError(400, "头像数据无效") from None
    if not data:
        raise ApiError(400, "头像数据为空")
    if len(data) > 10 * 1024 * 1024:
        raise ApiError(400, "头像不能超过 10MB")
    user = STATE["users"][r.uid]
    user["_avatars"] = user.get("_avatars", 0) + 1
    name = f"{user['id']}-{user['_avatars']}.{ext}"
    STATE["avatars"][name] = data
    user["avatarUrl"] = f"/avatars/{name}"
    return {"user": user_json(user)}

def get_session(r):
    session = STATE["sessions"].get(r.args[0])
    if not session or session["_user"] != r.uid:
        raise ApiError(404, "会话不存在")
    return session

def paged(items, r, default_limit):
    limit, offset = min(max(r.int_param("limit", default_limit), 1), 200), r.int_param("offset", 0)
    page = items[offset:offset + limit]
    return {"data": [public(x) for x in page],
            "meta": {"total": len(items), "limit": limit, "offset": offset, "hasMore": offset + len(page) < len(items)}}

def h_new_session(r):
    stamp = now_iso()
    session = {"id": f"s-{uuid.uuid4()}", "title": r.text("title") or "记账助手", "createdAt": stamp,
               "updatedAt": stamp, "_user": r.uid, "_tick": tick()}
    STATE["sessions"][session["id"]], STATE["messages"][session["id"]] = session, []
    return {"data": public(session)}

def h_list_sessions(r):
    mine = [s for s in STATE["sessions"].values() if s["_user"] == r.uid]
    return paged(sorted(mine, key=lambda s: s["_tick"], reverse=True), r, 20)

def h_list_messages(r):
    # offset 0 is the newest page; each page is in the order the chat shows (oldest first)
    page = paged(STATE["messages"][get_session(r)["id"]][::-1], r, 50)
    page["data"].reverse()
    return page

def h_send_message(r):
    session, content = get_session(r), r.text("content")
    if not content:
        raise ApiError(400, "消息内容为空")
    draft = r.body.get("draft")
    return {"data": handle_message(r.uid, session, content, draft if isinstance(draft, list) else [])}

def h_voice(r):
    session = get_session(r)
    try:
        audio = base64.b64decode(r.text("audioBase64"), validate=True)
    except (binascii.Error, ValueError):
        raise ApiError(400, "音频数据无效") from None
    if not audio:
        raise ApiError(400, "音频为空")
    transcript = describe_audio(audio, r.text("mimeType"), r.body.get("sampleRate"))
    return {"data": {"transcript": transcript, "provider": "stub",
                     "result": handle_message(r.uid, session, transcript, [])}}

def h_quick_draft(r):
    if not r.text("content"):
        raise ApiError(400, "内容为空")
    return {"data": {"draft": entries_from_text(r.text("content"))}}

def h_quick_category(r):
    raw = r.body.get("candidateCategories")
    cands = [c for c in (raw if isinstance(raw, list) else []) if isinstance(c, str) and c.strip()]
    if not cands:
        raise ApiError(400, "候选分类为空")
    choice = classify(r.text("item"), cands)
    if not choice:
        raise ApiError(400, "无法判断分类")
    return {"data": {"categoryName": choice}}

def get_draft(r):
    draft = STATE["drafts"].get(r.args[0])
    if not draft or draft["_user"] != r.uid:
        raise ApiError(404, "草稿不存在")
    return draft

def h_update_draft(r):
    draft = get_draft(r)
    if draft["status"] == "confirmed":
        raise ApiError(409, "草稿已确认，不能修改")
    status = r.text("status") or draft["status"]
    if status not in ("pending", "cancelled"):
        raise ApiError(400, "草稿状态不正确")
    if isinstance(r.body.get("draft"), list):
        draft["draft"] = [dict(normalize_entry(e), id=f"de-{uuid.uuid4()}") for e in r.body["draft"]]
    draft["status"], draft["updatedAt"] = status, now_iso()
    return {"data": public(draft)}

def h_confirm_draft(r):
    draft = get_draft(r)
    if draft["status"] != "pending":
        raise ApiError(409, "草稿已确认或已取消")
    created, failed = [], []
    for e in draft["draft"]:
        try:
            created.append(add_entry(r.uid, e)["id"])
        except ApiError:
            failed.append(e)
    draft.update(status="confirmed", createdEntryIds=created, updatedAt=now_iso())
    return {"data": {"draftId": draft["id"], "status": "confirmed", "createdEntryIds": created,
                     "failedCount": len(failed), "failedEntries": failed}}

def h_cancel_draft(r):
    draft = get_draft(r)
    if draft["status"] == "confirmed":
        raise ApiError(409, "草稿已确认，不能取消")
    draft.update(status="cancelled", updatedAt=now_iso())
    return {"data": public(draft)}

def h_latest(r):
    name = CONFIG["versionName"]
    return {"versionCode": CONFIG["versionCode"], "versionName": name, "apkUrl": f"/downloads/quickaccounting-{name}.apk"}

ROUTES = [(m, re.compile(p + "$"), fn, auth) for m, p, fn, auth in [
    ("POST", r"/api/v1/auth/verification-code", h_send_code, False),
    ("POST", r"/api/v1/auth/register", h_register, False),
    ("POST", r"/api/v1/auth/login", h_login, False),
    ("GET", r"/api/v1/auth/session", h_session, True),
    ("POST", r"/api/v1/auth/logout", h_logout, True),
    ("GET", r"/api/v1/data", h_data, True),
    ("POST", r"/api/v1/bookkeeping", h_create_entry, True),
    ("PATCH", r"/api/v1/bookkeeping/([^/]+)", h_update_entry, True),
    ("DELETE", r"/api/v1/bookkeeping/([^/]+)", h_delete_entry, True),
    ("PATCH", r"/api/v1/settings", h_settings, True),
    ("PATCH", r"/api/v1/users/me", h_profile, True),
    ("POST", r"/api/v1/users/me/avatar", h_avatar, True),
    ("POST", r"/api/v1/assistant/sessions", h_new_session, True),
    ("GET", r"/api/v1/assistant/sessions", h_list_sessions, True),
    ("GET", r"/api/v1/assistant/sessions/([^/]+)/messages", h_list_messages, True),
    ("POST", r"/api/v1/assistant/sessions/([^/]+)/messages", h_send_message, True),
    ("POST", r"/api/v1/assistant/sessions/([^/]+)/voice", h_voice, True),
    ("POST", r"/api/v1/assistant/quick-draft", h_quick_draft, True),
    ("POST", r"/api/v1/assistant/quick-category", h_quick_category, True),
    ("PATCH", r"/api/v1/assistant/drafts/([^/]+)", h_update_draft, True),
    ("POST", r"/api/v1/assistant/drafts/([^/]+)/confirm", h_confirm_draft, True),
    ("POST", r"/api/v1/assistant/drafts/([^/]+)/cancel", h_cancel_draft, True),
    ("GET", r"/api/v1/app/latest", h_latest, False),
]]

class Handler(BaseHTTPRequestHandler):
    server_version = "QuickAccountingStub/1.0"

    def send(self, status, payload, content_type="application/json; charset=utf-8"):
        data = payload if isinstance(payload, bytes) else json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        self.wfile.write(data)

    def read_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length > 0 else b""
        if not raw.strip():
            return {}
        try:
            body = json.loads(raw.decode("utf-8"))
        except (UnicodeDecodeError, json.JSONDecodeError):
            raise ApiError(400, "请求体不是有效的 JSON") from None
        if not isinstance(body, dict):
            raise ApiError(400, "请求体必须是 JSON 对象")
        return body

    def dispatch(self):
        parts = urlsplit(self.path)
        path = parts.path.rstrip("/") or "/"
        try:
            body = self.read_body()
            idx = path.find("/api/v1/")
            if idx < 0:
                return self.serve_file(path)
            api_path, matched = path[idx:], False
            for method, pattern, fn, auth in ROUTES:
                m = pattern.match(api_path)
                if not m:
                    continue
                matched = True
                if method != self.command:
                    continue
                with LOCK:
                    req = Req(body, parse_qs(parts.query), [unquote(a) for a in m.groups()])
                    if auth:
                        header = self.headers.get("Authorization", "")
                        req.token = header[7:].strip() if header.lower().startswith("bearer ") else ""
                        req.uid = STATE["tokens"].get(req.token)
                        if not req.uid:
                            raise ApiError(401, "登录状态已失效")
                    return self.send(200, fn(req))
            raise ApiError(405, "不支持的请求方法") if matched else ApiError(404, "接口不存在")
        except ApiError as err:
            self.send(err.status, {"message": err.message})
        except Exception:  # a bug in the stub itself
            traceback.print_exc()
            self.send(500, {"message": "服务器内部错误"})

    def serve_file(self, path):
        if self.command == "GET":
            m = re.search(r"/avatars/([\w.-]+)$", path)
            if m and m.group(1) in STATE["avatars"]:
                ext = m.group(1).rsplit(".", 1)[-1]
                return self.send(200, STATE["avatars"][m.group(1)], AVATAR_MIME[ext])
            if path.endswith(f"/downloads/quickaccounting-{CONFIG['versionName']}.apk"):
                return self.send(200, CONFIG["apk"], "application/vnd.android.package-archive")
        if re.search(r"/(avatars|downloads)/", path):
            raise ApiError(404, "文件不存在")
        raise ApiError(404, "接口不存在")

    do_GET = do_POST = do_PATCH = do_DELETE = dispatch

def make_apk(version_code, version_name):
    """A tiny zip (APKs are zips) standing in for the release package."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as zf:
        zf.writestr("README.txt", f"Quick Accounting stub package {version_name} ({version_code}). Not installable.\n")
    return buf.getvalue()

def main():
    parser = argparse.ArgumentParser(description="In-memory stand-in for the Quick Accounting backend API.")
    parser.add_argument("--port", type=int, default=int(os.environ.get("QA_API_PORT") or 8787))
    parser.add_argument("--latest-version-code", type=int, default=140)
    parser.add_argument("--latest-version-name", default="0.1.139")
    args = parser.parse_args()
    CONFIG.update(versionCode=args.latest_version_code, versionName=args.latest_version_name,
                  apk=make_apk(args.latest_version_code, args.latest_version_name))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print(f"listening on http://127.0.0.1:{server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()

if __name__ == "__main__":
    sys.exit(main())
