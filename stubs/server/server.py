#!/usr/bin/env python3
"""Stand-in backend for the app (a stub: this is not the product's server).

One process, Python 3.11 standard library only. It listens on 127.0.0.1:
  * http  on 3001 (API.DEV_URL)  and  https on 443 (every URL without a port),
and answers every URL the app's code calls, whatever host name it used (stubs/server/hosts maps
those names to 127.0.0.1 for the app's JVM):
  * POST /api                      the JSON API of testMaxAPI.API: {requestID, params, action} ->
                                   {requestID, success, error, jsonResponse}; jsonResponse is a JSON
                                   string {"success", "error", "value"} (API.ValueResponse)
  * POST /api?action=20            profile image upload (multipart, field "file")
  * .../userRegistration_6-0ANDROID.php, userLogin_6-0.php, accountDeactivation3-0.php,
    passwordReset3-0.php           sign-in (form posts)
  * .../validateVideo3-1.php       video/audio lesson check -> {success, video_url | reason}
  * .../purchaseContent3-0.php, outOfDate4-0.php, startPurchase.php (web page)
                                   billing: always unpaid, nothing is ever marked paid
  * POST /api/markAsComplete, /api/updateSuperProp   the two calls of api.RetrofitProvider
  * GET media (/lectures/...), images (Office Hours / CoursePromo thumbnails, profile photos),
    study calendars (/lsat/calendars/...), referral pages
  * GET /stub/health, GET /stub/codes?email=...   debug: the phone / password-reset codes "sent"
  * GET /stub/progress?email=...   debug: the progress the user's devices pushed, by kind

State (users, devices, codes, message-board posts, synced progress, settings...) lives in
run/state.json; it is written after every change and re-read when another process (a test)
edits it (write it atomically). Start fresh with --fresh or STUB_FRESH=1, or delete the file.
Billing is always unpaid: the only way to give a user a purchase is for test code to write it
into that file ("users" -> email -> "purchases": [package ids]); no request can do it.
Tutoring works the same way: the minutes a user has bought are "users" -> email -> "tutor_minutes"
(TutorGetHours answers them, TutorLogHours books a session of at least 60 minutes out of them,
TutorPurchase is always declined, error 10). Stripe's token endpoint is not served: its host does
not resolve, so a card never becomes a token.

Content comes from the JSON files in data/. Every data/<kind>*.json is read (a list of rows), so
content is added by editing a file or dropping in another one (e.g. questions-more.json). Keys are
the app's column names (util/database/*DbUtil, the models' Gson names); ids follow the bundled
database (question id = category id * 100 + n, answer ids question*10+1..5 for A..E, correct
letter "ABCDE"[question id % 5], passage id = category id * 10 + 1; as src/main/db/testmax2.sql expects):
  categories     id, name, status, section_type, section_num, total_questions
  questions      id, cat_id, qnum, question, correctval, reading_id (null = none), page, solution_info,
                 answers: [{id, letter, answer, explanation, takers (earlier takers who chose it)}]
  passages       id, cat_id, passage (HTML; question rows: a leading span, which the player skips,
                 then one <span class='bline'> per line, joined by newlines), setup_info (lecture rows:
                 the audio file name)
  flashcards     id, category (category NAME), qtext, atext, course_id
  packages       id, name, type, description, price, free, categories (sections it sells: sent by
                 ContentDownload, and kept out of ContentUpdate), flashcard_categories, media
  media          name, kind (video | lecture | realtime | office_hours), free, length (s),
                 description, chapters [{time (s), title}]   -> mediaDesc, mediaTOC, lecture_files
  office_hours   oh_session_id, oh_name, oh_url, is_free, oh_session_date, oh_session_time,
                 duration, thumbnail_url, view_count, up_votes, dn_votes, tags [..], courses [..]
  testdates, study_cal (+ the files in data/calendars/), promos, alerts (with texts [..]),
  message_board  {"authors": {...}, "message_board": [threads with comments]}
Rows may carry "updated" ("yyyy-MM-dd HH:mm:ss"); otherwise the file's modification time counts
(ContentUpdate sends what changed since the app's update_ts). Dates written as "+7d" / "-3d"
(optionally followed by a time) are relative to today.
Media files are generated: silent WAV audio of the length the catalogue gives (also for the
.m4v/.mp4 names: players sniff the content), sent in 4000-byte pieces 15 ms apart (a network's
pace, so a download's progress is seen step by step), and solid-colour PNG thumbnails.
"""
import argparse
import base64
import datetime as dt
import email.parser
import email.policy
import glob
import hashlib
import http.server
import json
import os
import random
import re
import shutil
import socket
import ssl
import struct
import subprocess
import sys
import threading
import time
import urllib.parse
import zlib
from pathlib import Path

HERE = Path(__file__).resolve().parent
DATA = HERE / 'data'
RUN = Path(os.environ.get('STUB_RUN_DIR', str(HERE / 'run')))
ADDR = os.environ.get('STUB_ADDR', '127.0.0.1')  # another loopback address lets two checkouts run side by side
STORE_PASS = 'changeit'
MEDIA_HOST = 'https://media.example/lectures/'
ASSETS_HOST = 'https://assets.example/'
REFERRAL_HOST = 'https://store.example/referral/'
# Constants.paidPackageIds: owning one of these makes a full-course student.
FULL_COURSE_PACKAGES = {1, 5, 10, 20, 11, 12, 13, 14}
DEVICE_TAKEN = ('This device has already been associated with another account.  '
                'Please contact support@helpdesk.example for assistance.')
# API.ErrorType codes
NO_ACTION, INVALID_PARAM, NO_USER, USER_BLOCKED, GENERIC = 1, 3, 4, 5, 6
NON_FULL_STUDENT, MISSING_USERNAME, DUPLICATE_ECONOMIST, NO_PURCHASE = 11, 13, 14, 16
DURATION, CARD_DECLINED = 7, 10
TUTOR_MIN_MINUTES = 60    # shortest tutoring session booked (the app offers whole-hour minimums)

LOCK = threading.RLock()


def log(*a):
    print('[stub]', *a, flush=True)


# ---------------------------------------------------------------- time formats
def now():
    return dt.datetime.now(dt.timezone.utc).replace(tzinfo=None, microsecond=0)


def fmt_sync(t):      # sync rows and watermarks: "yyyy MM dd HH:mm:ss" (GMT)
    return t.strftime('%Y %m %d %H:%M:%S')


def fmt_content(t):   # ContentUpdate update_ts / final_update_ts
    return t.strftime('%Y-%m-%d %H:%M:%S')


def fmt_iso(t):       # message board: "yyyy-MM-ddTHH:mm:ss.SSSZ"
    return t.strftime('%Y-%m-%dT%H:%M:%S.000Z')


def parse_ts(s, default=dt.datetime(1970, 1, 1)):
    for f in ('%Y-%m-%d %H:%M:%S', '%Y %m %d %H:%M:%S', '%Y-%m-%dT%H:%M:%S', '%Y-%m-%d'):
        try:
            return dt.datetime.strptime(str(s)[:19], f)
        except (ValueError, TypeError):
            pass
    return default


def rel_date(v, fmt='%Y-%m-%d'):
    """'+7d' / '-3d' (optionally followed by a time) -> a date relative to today."""
    m = re.fullmatch(r'([+-]\d+)d(.*)', str(v)) if isinstance(v, str) else None
    if not m:
        return v
    return (now() + dt.timedelta(days=int(m.group(1)))).strftime(fmt) + m.group(2)


def to_int(v, default=None):
    try:
        return int(float(v))
    except (TypeError, ValueError):
        return default


def int_list(v):
    if isinstance(v, str):
        try:
            v = json.loads(v)
        except ValueError:
            v = v.split(',')
    return {i for i in (to_int(x) for x in (v or [])) if i is not None}


# ---------------------------------------------------------------- state
class State:
    def __init__(self, path, fresh):
        self.path = path
        self.mtime = None
        if fresh and path.exists():
            path.unlink()
        self.data = self.blank()
        self.reload()

    @staticmethod
    def blank():
        return {'next_user_id': 1001, 'next_topic_id': 20001, 'users': {}, 'devices': {},
                'threads': [], 'replies': {}, 'office_hours': {}, 'purchase_attempts': []}

    def reload(self):
        """Picks up edits that another process (a test) wrote into the file; a deleted file
        means starting over."""
        if not self.path.exists() and self.mtime is not None:
            self.data, self.mtime = self.blank(), None
        elif self.path.exists() and self.stamp() != self.mtime:
            with open(self.path) as f:
                self.data = {**self.blank(), **json.load(f)}
            self.mtime = self.stamp()

    def stamp(self):
        """The file's mtime and inode: an atomic replace gives a new inode even within one clock tick."""
        s = self.path.stat()
        return s.st_mtime_ns, s.st_ino

    def save(self):
        tmp = self.path.with_suffix('.tmp')
        with open(tmp, 'w') as f:
            json.dump(self.data, f, indent=1)
        os.replace(tmp, self.path)
        self.mtime = self.stamp()

    def user(self, email):
        return self.data['users'].get((email or '').strip().lower())

    def user_by_id(self, uid):
        return next((u for u in self.data['users'].values() if u['user_id'] == uid), None)


STATE = None


# ---------------------------------------------------------------- content (data/*.json)
class Content:
    def __init__(self):
        self.cache = {}

    def rows(self, kind):
        """Every row of data/<kind>*.json, each with '_updated' (datetime)."""
        files = sorted(glob.glob(str(DATA / f'{kind}*.json')))
        key = (now().date(),) + tuple((f, os.stat(f).st_mtime_ns) for f in files)
        hit = self.cache.get(kind)
        if hit and hit[0] == key:
            return hit[1]
        out = []
        for f in files:
            mtime = dt.datetime.utcfromtimestamp(int(os.stat(f).st_mtime))
            with open(f) as fh:
                doc = json.load(fh)
            for r in (doc if isinstance(doc, list) else doc.get(kind, [])):
                r = dict(r)
                r['_updated'] = parse_ts(r['updated'], mtime) if 'updated' in r else mtime
                if any(isinstance(v, str) and re.fullmatch(r'[+-]\d+d.*', v) for v in r.values()):
                    # relative dates move every day, so such rows count as changed at midnight
                    r['_updated'] = max(r['_updated'], now().replace(hour=0, minute=0, second=0))
                out.append(r)
        self.cache[kind] = (key, out)
        return out

    def doc(self, kind):
        """The non-list parts of data/<kind>*.json merged (e.g. message_board authors)."""
        out = {}
        for f in sorted(glob.glob(str(DATA / f'{kind}*.json'))):
            with open(f) as fh:
                d = json.load(fh)
            if isinstance(d, dict):
                for k, v in d.items():
                    if isinstance(v, dict):
                        out.setdefault(k, {}).update(v)
        return out

    def by_id(self, kind, key='id'):
        return {r[key]: r for r in self.rows(kind)}

    def packaged(self, field='categories'):
        """Category ids (or flashcard category names) that some package sells."""
        return {c for p in self.rows('packages') for c in p.get(field, [])}


CONTENT = Content()


def clean(r, keys=None):
    return {k: v for k, v in r.items() if not k.startswith('_') and (keys is None or k in keys)}


def question_rows(q):
    return clean(q, ('id', 'question', 'correctval', 'bank', 'reading_id', 'page', 'solution_info'))


def answer_rows(q, perc):
    return [{'id': a['id'], 'answer': a['answer'], 'status': a.get('status', 0), 'letter': a['letter'],
             'question': q['id'], 'chosen_perc': perc.get(a['id'], -1.0)} for a in q.get('answers', [])]


def explanation_rows(q):
    return [{'id': a['id'], 'explanation': a['explanation'], 'type': 'answer'}
            for a in q.get('answers', []) if a.get('explanation')]


def chosen_percentages():
    """Share (0..1) of takers who picked each answer: the earlier takers the data files count
    ("takers") plus every answer the users have pushed."""
    live = {}
    for u in STATE.data['users'].values():
        for r in u.get('progress', {}).get('answered', []):
            live[r.get('answer_id')] = live.get(r.get('answer_id'), 0) + 1
    out = {}
    for q in CONTENT.rows('questions'):
        counts = {a['id']: a.get('takers', 0) + live.get(a['id'], 0) for a in q.get('answers', [])}
        total = sum(counts.values())
        out.update({a: round(n / total, 3) if total else -1.0 for a, n in counts.items()})
    return out


def free_package(p):
    return bool(p.get('free')) or not p.get('price')


def is_full_course(user):
    return bool(user and FULL_COURSE_PACKAGES & set(user.get('purchases', [])))


# ---------------------------------------------------------------- generated media
def wav_bytes(seconds):
    rate = 8000
    n = int(rate * max(1, min(float(seconds), 30)))
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' +
            struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8) + b'data' + struct.pack('<I', n) + b'\x80' * n)


def png_bytes(seed, w=64, h=36):
    d = hashlib.md5(seed.encode()).digest()
    row = b'\x00' + bytes(d[:3]) * w

    def chunk(t, b):
        return struct.pack('>I', len(b)) + t + b + struct.pack('>I', zlib.crc32(t + b) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def media_url(name, realtime=False):
    return MEDIA_HOST + ('realtime/' if realtime else '') + urllib.parse.quote(name)


# ---------------------------------------------------------------- the JSON API
class ApiError(Exception):
    def __init__(self, code, refused_inside=False):
        self.code = code
        self.refused_inside = refused_inside   # see envelope()


class Ctx:
    def __init__(self, params):
        self.p = params
        self.udid = str(params.get('udid') or '')
        with LOCK:
            self.user = STATE.user(params.get('email'))
            if self.user is None and to_int(params.get('user_id'), -1) > 0:
                self.user = STATE.user_by_id(to_int(params.get('user_id')))

    def need_user(self):
        if not self.user:
            raise ApiError(NO_USER)
        if self.user.get('blocked'):
            raise ApiError(USER_BLOCKED)
        return self.user


ACTIONS = {}


def action(code):
    def reg(f):
        ACTIONS[code] = f
        return f
    return reg


def since_param(c, fmt_default):
    return parse_ts(c.p.get('update_ts') or fmt_default)


@action(6)   # ContentUpdate (ContentUpdateManager)
def a_content_update(c):
    since = since_param(c, '2020-11-19 00:30:40')
    have_q, have_r, have_f = (int_list(c.p.get(k)) for k in ('questionIDs', 'readingIDs', 'flashcardIDs'))
    in_pkg, fc_pkg = CONTENT.packaged(), CONTENT.packaged('flashcard_categories')
    perc = chosen_percentages()
    out = {k: [] for k in ('questions', 'answers', 'explanations', 'reading', 'flashcards')}

    def wanted(row, have, cat, sold=in_pkg):
        # changed rows the app already holds, and rows it lacks that no package sells
        # (package content arrives through ContentDownload)
        return (row['id'] in have and row['_updated'] > since) or (row['id'] not in have and cat not in sold)

    for q in CONTENT.rows('questions'):
        if wanted(q, have_q, q.get('cat_id')):
            out['questions'].append(question_rows(q))
            out['answers'] += answer_rows(q, perc)
            out['explanations'] += explanation_rows(q)
    for r in CONTENT.rows('passages'):
        if wanted(r, have_r, r.get('cat_id')):
            out['reading'].append(clean(r, ('id', 'passage', 'setup_info', 'cat_id')))
    for f in CONTENT.rows('flashcards'):
        if wanted(f, have_f, f.get('category'), fc_pkg):
            out['flashcards'].append(clean(f, ('id', 'qtext', 'atext', 'category', 'course_id')))

    oh_state = STATE.data['office_hours']
    sessions = [r for r in CONTENT.rows('office_hours')
                if r['_updated'] > since or parse_ts(oh_state.get(str(r['oh_session_id']), {}).get('updated')) > since]
    out['office_hours'] = [oh_session(r) for r in sessions]
    out['oh_tags'] = [dict(oh_session_id=r['oh_session_id'], oh_tag=t, oh_active=1,
                           oh_tag_ts=fmt_content(r['_updated'])) for r in sessions for t in r.get('tags', [])]
    out['oh_course'] = [dict(oh_session_id=r['oh_session_id'], course_id=cid, ohc_active=1,
                             ohc_ts=fmt_content(r['_updated'])) for r in sessions for cid in r.get('courses', [10])]
    out['new_testdates'] = [dict(clean(r, ('id', 'details', 'notes', 'course_id', 'testdate_active')),
                                 testdate=rel_date(r['testdate']),
                                 testdate_ts=rel_date(r.get('testdate_ts', r['testdate']), '%Y-%m-%d %H:%M:%S'))
                            for r in CONTENT.rows('testdates') if r['_updated'] > since]
    out['packages'] = [clean(r, ('id', 'name', 'type', 'description', 'price')) for r in CONTENT.rows('packages') if r['_updated'] > since]
    media = CONTENT.rows('media')
    fresh_media = [m for m in media if m['_updated'] > since]
    out['mediaDesc'] = [dict(name=m['name'], description=m.get('description', ''), length=str(m.get('length', 0)))
                        for m in fresh_media]
    out['mediaTOC'] = [dict(name=m['name'], time=str(ch['time']), title=ch['title'])
                       for m in fresh_media for ch in m.get('chapters', [])]
    if fresh_media:
        out['lecture_files'] = [m['name'] for m in media if m.get('kind') == 'lecture']
    cals = CONTENT.rows('study_cal')
    if any(r['_updated'] > since for r in cals):
        out['study_cal'] = [clean(r, ('cal_id', 'title', 'cal_url')) for r in cals]
    out = {k: v for k, v in out.items() if v}
    out['updateSize'] = sum(len(v) for v in out.values())
    out['final_update_ts'] = fmt_content(now())
    return out


def oh_session(r):
    s = STATE.data['office_hours'].get(str(r['oh_session_id']), {})
    return dict(oh_session_id=r['oh_session_id'], oh_name=r['oh_name'], oh_url=r['oh_url'],
                is_free=int(r.get('is_free', 0)), oh_session_date=rel_date(r['oh_session_date']),
                oh_created_at=rel_date(r.get('oh_created_at', r['oh_session_date'])),
                thumbnail_url=r.get('thumbnail_url', ''), duration=float(r.get('duration', 0)),
                view_count=r.get('view_count', 0) + s.get('views', 0),
                up_votes=r.get('up_votes', 0) + s.get('up', 0), dn_votes=r.get('dn_votes', 0) + s.get('dn', 0),
                oh_session_active=int(r.get('oh_session_active', 1)),
                oh_session_deleted=int(r.get('oh_session_deleted', 0)),
                **({'oh_session_time': r['oh_session_time']} if r.get('oh_session_time') else {}))


PROGRESS = {  # kind -> (push param, key fields, timestamp field)
    'answered': ('answered_array', ('session_id', 'q_id', 'cat_id'), 'timestamp'),
    'flashcards': ('flashcard_array', ('id', 'timestamp'), 'timestamp'),
    'lectures': ('updated_lectures', ('lecture_name', 'course_id'), 'updated_ts'),
    'flagged': ('flagged_q', ('cat_id', 'session_id', 'q_id'), 'ts'),
    'times': ('mc_time', ('cat_id', 'session_id', 'q_id'), 'timestamp'),
    'highlights': (None, ('highlight_id', 'highlight_order'), 'ts'),
    'bridges': (None, ('highlight_id',), 'ts'),
}
PUSH_TS_KEY = {'answered': 'answer_timestamp', 'flashcards': 'flash_timestamp', 'lectures': 'lecture_timestamp',
               'flagged': 'flag_timestamp', 'times': 'mc_timestamp', 'highlights': 'hl_timestamp',
               'bridges': 'hl_timestamp'}


def store_rows(user, kind, rows, udid):
    """Replaces rows with the same key; returns the newest row timestamp of the batch."""
    _, key, tsf = PROGRESS[kind]
    table = user.setdefault('progress', {}).setdefault(kind, [])
    index = {tuple(str(r.get(k)) for k in key): i for i, r in enumerate(table)}
    newest = None
    for r in rows or []:
        if not isinstance(r, dict):
            continue
        r = dict(r, _srv=fmt_sync(now()), _dev=udid)
        if kind == 'lectures':
            r['course_id'] = to_int(r.get('course_id'), 10)
        k = tuple(str(r.get(f)) for f in key)
        if k in index:
            table[index[k]] = r
        else:
            index[k] = len(table)
            table.append(r)
        if r.get(tsf) and (newest is None or parse_ts(r[tsf]) > parse_ts(newest)):
            newest = r[tsf]
    return newest


@action(8)   # ContentSyncPush (ContentSyncManager.pushUserContent, McqServerSyncUtility)
def a_sync_push(c):
    u = c.need_user()
    out = {}
    hl = c.p.get('updated_mchighlights') or {}
    batches = {kind: c.p.get(param) for kind, (param, _, _) in PROGRESS.items() if param}
    batches['highlights'], batches['bridges'] = hl.get('h'), hl.get('b')
    for kind, rows in batches.items():
        newest = store_rows(u, kind, rows, c.udid)
        key = PUSH_TS_KEY[kind]
        if newest and (key not in out or parse_ts(newest) > parse_ts(out[key])):
            out[key] = newest
    return out


def progress_out(kind, r):
    if kind == 'answered':
        return {k: r[k] for k in ('answer_id', 'cat_id', 'q_id', 'session_id', 'timestamp')}
    if kind == 'flashcards':
        return {'fc_id': r['id'], 'answer': r['answer'], 'timestamp': r['timestamp']}
    if kind == 'lectures':
        return {k: r[k] for k in ('lecture_name', 'course_id', 'duration', 'progress', 'updated_ts')}
    if kind in ('flagged',):
        return {k: r[k] for k in ('cat_id', 'session_id', 'q_id', 'flagged', 'ts')}
    if kind == 'times':
        return {k: r[k] for k in ('cat_id', 'session_id', 'q_id', 'time', 'timestamp')}
    if kind == 'highlights':
        return {k: r[k] for k in ('highlight_id', 'start', 'length', 'highlight_type', 'highlight_order', 'ts')}
    return {k: r[k] for k in ('highlight_id', 'cat_id', 'content_type', 'content_id', 'session_id', 'ts')}


def photo_url(u):
    return ASSETS_HOST + 'profile_photos/' + u['photo'] if u.get('photo') else ''


@action(7)   # ContentSyncGet (ContentSyncManager.getUserContent)
def a_sync_get(c):
    u = c.need_user()
    since = since_param(c, '1970 01 01 01:01:01')
    out, newest = {}, None
    names = {'answered': 'mc_answered', 'flashcards': 'fc_answered', 'lectures': 'lecture_items',
             'flagged': 'flagged_q', 'times': 'mc_times', 'highlights': 'mc_highlights',
             'bridges': 'mc_highlights_bridge'}
    for kind, name in names.items():
        tsf = PROGRESS[kind][2]
        # what other devices pushed since the app's newest watermark
        rows = [r for r in u.get('progress', {}).get(kind, [])
                if parse_ts(r['_srv']) > since and r.get('_dev') != c.udid]
        if rows:
            out[name] = [progress_out(kind, r) for r in rows]
            for r in rows:
                if newest is None or parse_ts(r[tsf]) > parse_ts(newest):
                    newest = r[tsf]
    if newest:
        out['user_content_ts'] = newest
    out['purchases'] = sorted(u.get('purchases', []))
    out['expired_packages'] = u.get('expired_packages', [])
    if u.get('expiration_timestamp'):
        out['expiration_timestamp'] = u['expiration_timestamp']
    out['notif_settings'] = sorted(u.get('notif_disabled', []))
    out['dd_complete'] = sorted(u.get('dd_complete', []), key=lambda d: d['day'])
    out['action_complete'] = sorted(u.get('action_complete', []))
    out['active_messages'] = active_messages(u)
    out['referral_link'] = REFERRAL_HOST + str(u['user_id'])
    out['featureFlags'] = {'new_course_ui': u.get('ui_v', 1)}
    out['reg_ts'] = str(u['created'])
    if u.get('photo'):
        out['profile_photo_file_name'] = photo_url(u)
    out['updateSize'] = sum(len(out.get(name, [])) for name in names.values())
    return out


@action(9)   # ResetProgress: 10 answered, 11 flashcards, 12 lectures
def a_reset(c):
    u = c.need_user()
    kind = {10: 'answered', 11: 'flashcards', 12: 'lectures'}.get(to_int(c.p.get('reset_type')))
    if not kind:
        raise ApiError(INVALID_PARAM)
    upto = parse_ts(c.p.get('reset_timestamp'), now())
    tsf = PROGRESS[kind][2]
    rows = u.setdefault('progress', {}).get(kind, [])
    u['progress'][kind] = [r for r in rows if parse_ts(r.get(tsf)) > upto]
    return 'Progress reset'


@action(51)  # UpdateStarred
def a_starred(c):
    u = c.need_user()
    qid = to_int(c.p.get('question_id'))
    if qid is None:
        raise ApiError(INVALID_PARAM)
    starred = set(u.get('starred', []))
    (starred.add if to_int(c.p.get('starred')) == 1 else starred.discard)(qid)
    u['starred'] = sorted(starred)
    return 'Saved'


@action(10)  # Log (APILogManager): time in app, UI version, thread reads, errors...
def a_log(c):
    code, obj = to_int(c.p.get('action')), c.p.get('obj')
    try:
        props = json.loads(obj) if isinstance(obj, str) else obj
    except ValueError:
        props = obj
    if c.user:
        u = c.user
        if code == 4 and isinstance(props, dict) and props.get('type') == 'app_wide':
            u['time_in_app'] = u.get('time_in_app', 0) + (to_int(props.get('time'), 0) or 0)
        elif code == 14 and isinstance(props, dict):
            u['ui_v'] = to_int(props.get('ui_version'), 1)
        elif code == 6 and props is not None:
            u.setdefault('threads_read', {})[str(props)] = fmt_iso(now())
        logs = u.setdefault('logs', [])
        logs.append({'action': code, 'obj': props, 'at': fmt_content(now())})
        del logs[:-200]
    return 'Logged'


# -------------------------------------------------- message board
def mb_authors():
    return CONTENT.doc('message_board').get('authors', {})


def all_threads():
    """Seeded threads from data/ and the users' threads; replies from state appended."""
    out = []
    for t in CONTENT.rows('message_board'):
        out.append(dict(clean(t), topic_id=str(t['topic_id']), comments=list(t.get('comments', []))))
    out += [dict(t, comments=list(t.get('comments', []))) for t in STATE.data['threads']]
    for t in out:
        t['comments'] += STATE.data['replies'].get(t['topic_id'], [])
    return out


def author_view(author):
    u = STATE.user(author)
    if u:
        return str(u['user_id']), u.get('username') or u['first_name'], photo_url(u), False
    a = mb_authors().get(author, {})
    return author, a.get('displayName', author), a.get('displayPhoto', ''), bool(a.get('instructor'))


def thread_out(t):
    aid, name, photo, _ = author_view(t['author'])
    comments = []
    for cm in t['comments']:
        cid, cname, cphoto, instr = author_view(cm['author'])
        comments.append(dict(authorId=cid, displayName=cname, displayPhoto=cphoto, defaultPhoto=0,
                             instructor=instr, message=cm['message'], timestamp=rel_iso(cm['timestamp'])))
    return dict(topicId=t['topic_id'], questionId=str(t['item_id']), authorId=aid, displayName=name,
                displayPhoto=photo, defaultPhoto=0, subject=t.get('subject', ''), message=t['message'],
                timestamp=rel_iso(t['timestamp']), comments=comments)


def rel_iso(v):
    """'-3d 10:15' style seed timestamps -> ISO; ISO stays as it is."""
    if isinstance(v, str) and v[:1] in '+-':
        return rel_date(v, '%Y-%m-%d').replace(' ', 'T') + (':00.000Z' if ' ' in v else 'T12:00:00.000Z')
    return v


def last_activity(t):
    return max([rel_iso(t['timestamp'])] + [rel_iso(cm['timestamp']) for cm in t['comments']])


def inbox_threads(u):
    me, name = u['email'], (u.get('username') or '').lower()
    return [t for t in all_threads()
            if t['author'] == me or any(cm['author'] == me for cm in t['comments'])
            or (name and ('@' + name) in (t['message'] + ' '.join(cm['message'] for cm in t['comments'])).lower())]


def active_messages(u):
    """Inbox threads whose newest post is someone else's and is newer than the user's last read."""
    read = u.get('threads_read', {})
    n = 0
    for t in inbox_threads(u):
        posts = [(rel_iso(t['timestamp']), t['author'])] + [(rel_iso(cm['timestamp']), cm['author']) for cm in t['comments']]
        ts, who = max(posts)
        if who != u['email'] and ts > read.get(t['topic_id'], ''):
            n += 1
    return n


@action(11)  # MessageBoardFetch: mb_type 10 question, 11 video lecture, 12 inbox
def a_mb_fetch(c):
    mb_type = str(c.p.get('mb_type'))
    if mb_type == '12':
        threads = inbox_threads(c.need_user())
    else:
        item = str(c.p.get('item_id'))
        threads = [t for t in all_threads() if str(t['mb_type']) == mb_type and str(t['item_id']) == item]
    threads.sort(key=last_activity, reverse=True)
    return [thread_out(t) for t in threads]


@action(12)  # MessageBoardPost: new thread (sbj, item_id) or reply (topic_id)
def a_mb_post(c):
    u = c.need_user()
    if not u.get('username'):
        raise ApiError(MISSING_USERNAME)
    if not is_full_course(u):
        raise ApiError(NON_FULL_STUDENT)
    msg = (c.p.get('msg') or '').strip()
    if not msg:
        raise ApiError(INVALID_PARAM)
    st, ts = STATE.data, fmt_iso(now())
    if c.p.get('topic_id'):
        topic = str(c.p['topic_id'])
        if not any(t['topic_id'] == topic for t in all_threads()):
            raise ApiError(INVALID_PARAM)
        replies = st['replies'].setdefault(topic, [])
        replies.append({'author': u['email'], 'message': msg, 'timestamp': ts})
        return float(len(replies))
    if not c.p.get('item_id') or not (c.p.get('sbj') or '').strip():
        raise ApiError(INVALID_PARAM)
    topic = st['next_topic_id']
    st['next_topic_id'] += 1
    st['threads'].append({'topic_id': str(topic), 'mb_type': str(c.p.get('mb_type')), 'item_id': str(c.p['item_id']),
                          'cat_id': str(c.p.get('cat_id') or ''), 'author': u['email'],
                          'subject': c.p['sbj'].strip(), 'message': msg, 'timestamp': ts})
    return float(topic)


@action(13)  # MessageBoardUsername: action 1 retrieve, 2 update (obj)
def a_mb_username(c):
    u = c.need_user()
    if to_int(c.p.get('action')) == 2:
        name = str(c.p.get('obj') or '').strip()
        taken = {(x.get('username') or '').lower() for x in STATE.data['users'].values() if x is not u}
        taken |= {a.get('displayName', '').lower() for a in mb_authors().values()}
        if not re.fullmatch(r'[A-Za-z0-9_.-]{3,30}', name) or name.lower() in taken:
            raise ApiError(INVALID_PARAM, refused_inside=True)   # where the profile reads it
        u['username'] = name
        return name
    if not u.get('username'):
        raise ApiError(MISSING_USERNAME)
    return u['username']


@action(14)  # MessageBoardStatus: thread counts per question (10) and per video lecture (11)
def a_mb_status(c):
    out = {'question': {}, 'reading': {}}
    for t in all_threads():
        box = {'10': 'question', '11': 'reading'}.get(str(t['mb_type']))
        if box:
            out[box][str(t['item_id'])] = out[box].get(str(t['item_id']), 0) + 1
    return out


@action(15)  # MessageBoardQuestionFetch: the questions of a section
def a_mb_questions(c):
    cat = to_int(c.p.get('cat_id'))
    qs = sorted((q for q in CONTENT.rows('questions') if q.get('cat_id') == cat),
                key=lambda q: (q.get('reading_id') or 0, q.get('qnum', 0)))
    return [{'id': q['id'], 'question': q['question'], 'reading_id': q.get('reading_id') or -1} for q in qs]


# -------------------------------------------------- office hours
def oh_find(sid):
    return next((r for r in CONTENT.rows('office_hours') if r['oh_session_id'] == sid), None)


@action(16)  # OfficeHoursView
def a_oh_view(c):
    sid = to_int(c.p.get('oh_id'))
    if not oh_find(sid):
        raise ApiError(INVALID_PARAM)
    s = STATE.data['office_hours'].setdefault(str(sid), {})
    s['views'] = s.get('views', 0) + 1
    s['updated'] = fmt_content(now())
    if c.user:
        c.user.setdefault('oh_viewed', {})[str(sid)] = to_int(c.p.get('oh_time'), 0)
    return 'Saved'


@action(17)  # OfficeHoursRate: oh_vt 1 up / -1 down, cmnt
def a_oh_rate(c):
    u = c.need_user()
    sid, vote = to_int(c.p.get('oh_id')), to_int(c.p.get('oh_vt'))
    if not oh_find(sid) or vote not in (1, -1):
        raise ApiError(INVALID_PARAM)
    s = STATE.data['office_hours'].setdefault(str(sid), {})
    old = u.setdefault('oh_votes', {}).get(str(sid))
    if old:
        s['up' if old == 1 else 'dn'] -= 1
    s['up' if vote == 1 else 'dn'] = s.get('up' if vote == 1 else 'dn', 0) + 1
    s.setdefault('comments', []).append({'user': u['user_id'], 'vote': vote, 'comment': c.p.get('cmnt'),
                                         'at': fmt_content(now())})
    s['updated'] = fmt_content(now())
    u['oh_votes'][str(sid)] = vote
    return 'Saved'


@action(53)  # GetMissingContent: action 1 office-hours session, 2 weekly stats
def a_missing(c):
    kind, ident = to_int(c.p.get('action')), to_int(c.p.get('id'))
    if kind == 1:
        r = oh_find(ident)
        if not r:
            raise ApiError(INVALID_PARAM)
        return json.dumps(oh_session(r))
    if kind == 2:
        return json.dumps(weekly_stats(c.need_user(), ident))
    raise ApiError(INVALID_PARAM)


def weekly_stats(u, report_id):
    """The 7 days up to the report's date, computed from the progress the user pushed."""
    reports = u.setdefault('weekly_reports', {})
    date = reports.setdefault(str(report_id), now().strftime('%Y-%m-%d'))
    end = parse_ts(date) + dt.timedelta(days=1)
    start = end - dt.timedelta(days=7)
    prog = u.get('progress', {})

    def in_week(ts):
        return start <= parse_ts(ts) < end
    questions = CONTENT.by_id('questions')
    cats = CONTENT.by_id('categories')
    acat = {'Logic Games': 1, 'Logical Reasoning': 2, 'Reading Comp': 3}
    mc_ans = mc_ok = 0
    per = {}
    for r in prog.get('answered', []):
        q = questions.get(r.get('q_id'))
        if not in_week(r.get('timestamp')) or not q or r.get('answer_id', -99) <= 0:
            continue
        letter = next((a['letter'] for a in q.get('answers', []) if a['id'] == r['answer_id']), None)
        ok = int(letter == q.get('correctval'))
        mc_ans, mc_ok = mc_ans + 1, mc_ok + ok
        a = acat.get(cats.get(q.get('cat_id'), {}).get('section_type'))
        if a:
            s = per.setdefault(a, {'acat_id': a, 'ans': 0, 'correct': 0})
            s['ans'], s['correct'] = s['ans'] + 1, s['correct'] + ok
    fcs = [r for r in prog.get('flashcards', []) if in_week(r.get('timestamp'))]
    return {'schedule_date': date, 'mc_ans': mc_ans, 'mc_correct': mc_ok, 'fc_ans': len(fcs),
            'fc_correct': sum(1 for r in fcs if str(r.get('answer')).lower() == 'correct'),
            'views_lc': sum(1 for r in prog.get('lectures', []) if in_week(r.get('updated_ts'))),
            'analytics': [], 'acat_stats': list(per.values())}


# -------------------------------------------------- profile, settings, misc
@action(18)  # EconomistSubmit (error 14 on a second submission)
def a_economist(c):
    u = c.need_user()
    fields = ('fn', 'ln', 'strt', 'apt_num', 'city', 'state', 'zip', 'cntry')
    form = {k: str(c.p.get(k) or '').strip() for k in fields}
    if any(not form[k] for k in fields if k != 'apt_num'):
        raise ApiError(INVALID_PARAM)
    if u.get('economist'):
        raise ApiError(DUPLICATE_ECONOMIST)
    u['economist'] = dict(form, at=fmt_content(now()))
    return 'Submitted'


# -------------------------------------------------- tutoring (minutes of tutoring bought)
@action(2)   # TutorGetHours: the minutes of tutoring the user has left
def a_tutor_hours(c):
    return c.need_user().get('tutor_minutes', 0)


@action(3)   # TutorLogHours: books tutor_session {status, sessionID, startDate (UTC), duration}
def a_tutor_log(c):
    u = c.need_user()
    try:
        s = json.loads(c.p.get('tutor_session') or '')
        start = dt.datetime.strptime(s['startDate'], '%Y-%m-%d %H:%M')
        minutes = int(s['duration'])
    except (ValueError, TypeError, KeyError):
        raise ApiError(INVALID_PARAM)
    if minutes < TUTOR_MIN_MINUTES:
        raise ApiError(DURATION)
    left = u.get('tutor_minutes', 0)
    if minutes > left:
        raise ApiError(NO_PURCHASE)
    sessions = u.setdefault('tutor_sessions', [])
    sessions.append({'sessionID': len(sessions) + 1, 'startDate': start.strftime('%Y-%m-%d %H:%M'),
                     'duration': minutes, 'status': s.get('status'), 'at': fmt_content(now())})
    u['tutor_minutes'] = left - minutes
    return u['tutor_minutes']


@action(4)   # TutorPurchase: no card can be charged here, so every purchase is declined
def a_tutor_purchase(c):
    u = c.need_user()
    u.setdefault('tutor_purchase_attempts', []).append(
        {k: c.p.get(k) for k in ('amount', 'minutes', 'tutor_session')} | {'at': fmt_content(now())})
    STATE.save()    # the attempt is kept although the answer is an error
    raise ApiError(CARD_DECLINED)


@action(19)  # IntercomTag
def a_tags(c):
    u = c.need_user()
    tags = c.p.get('tag_list') or []
    u['tags'] = sorted(set(u.get('tags', [])) | {str(t) for t in (tags if isinstance(tags, list) else [tags])})
    return 'Tagged'


@action(21)  # UpdateUserProfileSettings: {"1": mb notifications bool, "2": test date}
def a_settings(c):
    u = c.need_user()
    try:
        s = json.loads(c.p.get('settings') or '')
    except (ValueError, TypeError):
        raise ApiError(INVALID_PARAM)
    if not isinstance(s, dict) or not set(s) <= {'1', '2'}:
        raise ApiError(INVALID_PARAM)
    names = {'1': 'mb_notifications', '2': 'test_date'}
    u.setdefault('settings', {}).update({names[k]: v for k, v in s.items()})
    return 'Saved'


@action(22)  # HighlightTrack (lecture highlights / notes)
def a_highlight(c):
    u = c.need_user()
    try:
        obj = json.loads(c.p.get('obj') or 'null')
    except ValueError:
        raise ApiError(INVALID_PARAM)
    u.setdefault('highlight_track', []).append({'obj': obj, 'at': fmt_content(now())})
    return 'Saved'


@action(24)  # SonarEventTrigger: 1 phone number input, 2 user paid
def a_sonar(c):
    u = c.need_user()
    u.setdefault('events', []).append({'event': to_int(c.p.get('action')), 'at': fmt_content(now())})
    return 'Saved'


@action(25)  # ContentDownload: a package's content (free packages, or ones the user owns)
def a_download(c):
    pid = to_int(c.p.get('package_id'))
    pkg = CONTENT.by_id('packages').get(pid)
    if not pkg:
        raise ApiError(INVALID_PARAM)
    u = c.user
    if u and u.get('blocked'):
        raise ApiError(USER_BLOCKED)
    cats = set(pkg.get('categories', []))
    # packages the user owns that hold this one's content (the package itself or a bundle)
    owned = [p['id'] for p in CONTENT.rows('packages') if u and p['id'] in u.get('purchases', [])
             and (p['id'] == pid or (cats and cats <= set(p.get('categories', []))))]
    if not (free_package(pkg) or owned):
        raise ApiError(NO_PURCHASE)
    perc = chosen_percentages()
    qs = [q for q in CONTENT.rows('questions') if q.get('cat_id') in cats]
    reading_ids = {q.get('reading_id') for q in qs}
    out = {
        'categories': [clean(r, ('id', 'name', 'status', 'section_type', 'section_num', 'total_questions'))
                       for r in CONTENT.rows('categories') if r['id'] in cats],
        'questions': [question_rows(q) for q in qs],
        'question_type': [{'q_id': q['id'], 'cat_id': q['cat_id'], 'qnum': q.get('qnum', 0)} for q in qs],
        'answers': [a for q in qs for a in answer_rows(q, perc)],
        'passages': [clean(r, ('id', 'passage', 'setup_info', 'cat_id')) for r in CONTENT.rows('passages')
                     if r['id'] in reading_ids or r.get('cat_id') in cats],
        'explanations': [e for q in qs for e in explanation_rows(q)],
        'flashcards': [clean(f, ('id', 'qtext', 'atext', 'category', 'course_id')) for f in CONTENT.rows('flashcards')
                       if f.get('category') in pkg.get('flashcard_categories', [])],
    }
    size = sum(len(v) for v in out.values())
    out = {k: {'content': v} for k, v in out.items() if v}
    out['updateSize'] = size
    out['inserted_packs'] = owned
    if u:
        u.setdefault('downloads', []).append({'package_id': pid, 'price': c.p.get('purchase_price'),
                                              'at': fmt_content(now())})
    return out


@action(30)  # ValidationPhone: "number" sends a code, "code" checks it
def a_phone(c):
    u = c.need_user()
    if c.p.get('number') is not None:
        number = re.sub(r'[\s()-]', '', str(c.p['number']))
        if not re.fullmatch(r'\+\d{8,15}', number):
            raise ApiError(GENERIC)
        code = '%04d' % random.randint(0, 9999)
        u['phone_pending'] = {'number': number, 'code': code, 'at': fmt_content(now())}
        log(f'phone verification code for {u["email"]} ({number}): {code}')
        return 'Code sent'
    pending = u.get('phone_pending')
    if not pending or str(c.p.get('code') or '').strip() != pending['code']:
        raise ApiError(GENERIC)
    u['phone'] = pending['number']
    u.pop('phone_pending')
    return 'Verified'


@action(41)  # DailyDrillsCompleted
def a_dd_done(c):
    u = c.need_user()
    day = to_int(c.p.get('day_complete'))
    if day is None:
        raise ApiError(INVALID_PARAM)
    days = [d for d in u.get('dd_complete', []) if d['day'] != day]
    u['dd_complete'] = days + [{'day': day, 'date': str(c.p.get('date') or fmt_sync(now()))}]
    return 'Saved'


@action(42)  # DailyDrillsReset: the drills done, and their answers (as DailyDrillsDbUtil.clearHistory on the device)
def a_dd_reset(c):
    u = c.need_user()
    u['dd_complete'] = []
    drills = {str(r['id']) for r in CONTENT.rows('categories') if re.search(r'daily.*drills', r.get('name', ''), re.I)}
    prog = u.setdefault('progress', {})
    prog['answered'] = [r for r in prog.get('answered', []) if str(r.get('cat_id')) not in drills]
    return 'Reset'


@action(50)  # UserPreferences: settings = {"notif": {"<type id>": enabled}}
def a_prefs(c):
    u = c.need_user()
    try:
        notif = json.loads(c.p.get('settings') or '')['notif']
    except (ValueError, TypeError, KeyError):
        raise ApiError(-3)
    disabled = set(u.get('notif_disabled', []))
    for k, on in notif.items():
        (disabled.discard if on else disabled.add)(to_int(k))
    u['notif_disabled'] = sorted(x for x in disabled if x is not None)
    return True


@action(54)  # NewCourseUI: promos, alerts and their texts
def a_new_ui(c):
    promos = [dict(clean(r, ('promo_id', 'title', 'subtitle', 'priority', 'student_type', 'theme',
                             'promo_action', 'action_url', 'img'))) for r in CONTENT.rows('promos')]
    alerts, texts = [], []
    for r in CONTENT.rows('alerts'):
        alerts.append(clean(r, ('alert_id', 'segment_id', 'alert_type', 'day_position', 'dismissable', 'student_type')))
        texts += [dict(alert_id=r['alert_id'], alert_text=t['alert_text'], style=t.get('style', 'reg'),
                       text_order=i) for i, t in enumerate(r.get('texts', []))]
    return {'course_promos': promos, 'in_course_alerts': alerts, 'in_course_texts': texts}


def api_call(body):
    try:
        req = json.loads(body or b'{}')
        params = req.get('params') or {}
        rid, code = req.get('requestID'), to_int(req.get('action'))
    except (ValueError, AttributeError):
        return envelope(None, INVALID_PARAM)
    fn = ACTIONS.get(code)
    if not fn:
        return envelope(rid, NO_ACTION)
    with LOCK:
        STATE.reload()
        try:
            value = fn(Ctx(params))
        except ApiError as e:
            log(f'action {code} -> error {e.code}')
            return envelope(rid, e.code, refused_inside=e.refused_inside)
        STATE.save()
    log(f'action {code} ({fn.__name__}) ok for {params.get("email") or "-"}')
    return envelope(rid, 0, value)


def envelope(rid, error, value=None, refused_inside=False):
    ok = error == 0
    inner = json.dumps({'success': ok, 'error': error, 'value': value})
    if refused_inside:   # the envelope a success, the refusal only in jsonResponse
        return {'requestID': rid, 'success': True, 'error': 0, 'jsonResponse': inner}
    return {'requestID': rid, 'success': ok, 'error': error, 'jsonResponse': inner}


def upload_image(ctype, body):
    """POST /api?action=20: multipart field "file" named "<userId>--<email>--lsatmax"."""
    msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b'Content-Type: ' + ctype.encode() + b'\r\n\r\n' + body)
    part = next((p for p in msg.iter_parts() if p.get_param('name', header='content-disposition') == 'file'), None)
    if part is None:
        return envelope(None, INVALID_PARAM)
    data, fname = part.get_payload(decode=True) or b'', part.get_filename() or ''
    with LOCK:
        STATE.reload()
        bits = fname.split('--')
        u = STATE.user(bits[1]) if len(bits) > 1 else None
        if not u or not data:
            return envelope(None, NO_USER if not u else INVALID_PARAM)
        name = f'{u["user_id"]}-{int(time.time() * 1000)}.png'
        (RUN / 'uploads').mkdir(exist_ok=True)
        (RUN / 'uploads' / name).write_bytes(data)
        u['photo'] = name
        STATE.save()
        return envelope(None, 0, {'photo_name': photo_url(u)})


# ---------------------------------------------------------------- form endpoints (sign-in...)
def mcrypt_decrypt(hex_text):
    """Reverses util/MCrypt.encrypt + bytesToHex (see the comment at MCRYPT below)."""
    if not MCRYPT or not hex_text:
        return None
    cmd = ['openssl', 'enc', '-d', MCRYPT['cipher'], '-K', MCRYPT['key'].hex()]
    if MCRYPT.get('iv') is not None:
        cmd += ['-iv', MCRYPT['iv'].hex()]
    if not MCRYPT.get('padding', True):
        cmd.append('-nopad')
    try:
        out = subprocess.run(cmd, input=bytes.fromhex(hex_text), capture_output=True, check=True).stdout
    except (subprocess.CalledProcessError, ValueError):
        return None
    return out.rstrip(b'\0').decode('utf-8', 'replace')


# The scheme of src/main/java/com/daldevel/util/MCrypt.java (this project's own): read from that
# file at start. None when the file does not exist yet; then a login password cannot be checked.
MCRYPT = None


def load_mcrypt():
    """Reads KEY, IV and the cipher transform of util/MCrypt.java (AES, key and IV as ASCII text)."""
    global MCRYPT
    f = HERE.parent.parent / 'src/main/java/com/daldevel/util/MCrypt.java'
    if not f.exists():
        log('util/MCrypt.java not found: encrypted passwords cannot be checked')
        return
    src = f.read_text()
    key = re.search(r'\bKEY\s*=\s*"([^"]*)"', src)
    iv = re.search(r'\bIV\s*=\s*"([^"]*)"', src)
    transform = re.search(r'getInstance\(\s*"(AES[^"]*)"', src)
    if not key or not transform:
        log('util/MCrypt.java: no KEY or cipher found')
        return
    mode = (transform[1].split('/') + ['ECB'])[1]
    MCRYPT = {'cipher': f'-aes-{len(key[1]) * 8}-{mode.lower()}', 'key': key[1].encode(),
              'iv': iv[1].encode() if iv and mode != 'ECB' else None, 'padding': 'NoPadding' not in transform[1]}
    log(f'passwords: {transform[1]} with the key of util/MCrypt.java')


def password_ok(user, hex_text):
    plain = mcrypt_decrypt(hex_text)
    return plain is not None and plain == user['password']


def udid_of(form):
    return form.get('udid') or ''


def bind_device(udid, email_):
    """A device serves one account; returns False when it is bound to another one."""
    if not udid:
        return True
    owner = STATE.data['devices'].get(udid)
    if owner and owner != email_:
        return False
    STATE.data['devices'][udid] = email_
    return True


def login_payload(u):
    prog = u.get('progress', {})
    stamp = fmt_sync(now())
    return {
        'success': True, 'user_id': u['user_id'], 'first_name': u['first_name'], 'last_name': u['last_name'],
        'username': u.get('username') or '', 'course_id': 10, 'subscribed': u.get('subscribed', True),
        'profile_photo_file_name': photo_url(u), 'needs_pnum': not u.get('phone'), 'deactivate': False,
        'ui_v': u.get('ui_v', 1), 'time_in_app': u.get('time_in_app', 0),
        'expired_packages': [e['pkgID'] for e in u.get('expired_packages', [])],
        'mc_answered': {'mc_answered': [progress_out('answered', r) for r in prog.get('answered', [])],
                        'mc_timestamp': stamp if prog.get('answered') else ''},
        'fc_answered': {'fc_answered': [progress_out('flashcards', r) for r in prog.get('flashcards', [])],
                        'fc_timestamp': stamp if prog.get('flashcards') else ''},
        'lecture_answered': {'lecture_items': [progress_out('lectures', r) for r in prog.get('lectures', [])],
                             'lecture_timestamp': stamp if prog.get('lectures') else ''},
        'dd-days-complete': sorted(u.get('dd_complete', []), key=lambda d: d['day']),
        'date': now().strftime('%Y-%m-%d'),
    }


def fail(reason, **kw):
    return dict(success=False, reason=reason, **kw)


def f_register(form):
    email_ = (form.get('email') or '').strip().lower()
    first, last, pw = form.get('first_name', '').strip(), form.get('last_name', '').strip(), form.get('password', '')
    if not re.fullmatch(r'[^@\s]+@[^@\s]+\.[^@\s]+', email_) or not first or len(pw) < 5:
        return fail('Please enter your full name, a valid email address and a password of 5 or more characters.')
    if STATE.user(email_):
        return fail('An account with this email address already exists. Please log in instead.')
    if not bind_device(udid_of(form), email_):
        return fail(DEVICE_TAKEN, deactivate=True)
    st = STATE.data
    u = {'user_id': st['next_user_id'], 'email': email_, 'first_name': first, 'last_name': last, 'password': pw,
         'created': int(time.time()), 'subscribed': form.get('dont_email', 'false') != 'true',
         'ui_v': to_int(form.get('ui_v'), 1), 'purchases': [], 'progress': {}}
    st['next_user_id'] += 1
    st['users'][email_] = u
    return {'success': True, 'user_id': u['user_id'], 'first_name': first, 'last_name': last, 'email': email_}


def f_login(form):
    u = STATE.user(form.get('email'))
    if not u:
        return fail('No account was found for this email address.')
    if u.get('blocked'):
        return fail('This account has been blocked. Please contact support@helpdesk.example for assistance.')
    if not password_ok(u, form.get('password', '')):
        return fail('The password you entered is incorrect.')
    if not bind_device(udid_of(form), u['email']):
        return fail(DEVICE_TAKEN, deactivate=True)
    if form.get('ui_v'):
        u.setdefault('ui_v', to_int(form['ui_v'], 1))
    u.setdefault('logins', {})[udid_of(form) or '-'] = fmt_content(now())
    return login_payload(u)


def f_deactivate(form):
    udid = udid_of(form)
    owner = STATE.data['devices'].get(udid)
    if not udid or not owner:
        return fail('This device is not associated with any account.')
    del STATE.data['devices'][udid]
    log(f'device {udid} released from {owner} (requested for {form.get("email")})')
    return {'success': True}


def f_password_reset(form):
    u = STATE.user(form.get('email'))
    if not u:
        return fail('No account was found for this email address.')
    if form.get('action_type') == 'generate':
        code = '%06d' % random.randint(0, 999999)
        u['reset_code'] = code
        log(f'password reset code for {u["email"]}: {code}')
        return {'success': True}
    if form.get('action_type') != 'reset':
        return fail('Unknown request.')
    if not u.get('reset_code') or form.get('code', '').strip() != u['reset_code']:
        return fail('The code you entered is incorrect.')
    plain = mcrypt_decrypt(form.get('password', ''))
    if not plain or len(plain) < 5:
        return fail('Please choose a password of 5 or more characters.')
    u['password'] = plain
    del u['reset_code']
    return {'success': True}


def media_catalog():
    return {m['name']: m for m in CONTENT.rows('media')}


def may_play(u, m):
    if m.get('free'):
        return True
    owned = set(u.get('purchases', []))
    return is_full_course(u) or any(p['id'] in owned and m['name'] in p.get('media', []) for p in CONTENT.rows('packages'))


def f_validate_video(form):
    u = STATE.user(form.get('email'))
    if not u:
        return fail('Please log in to watch this lesson.')
    m = media_catalog().get(form.get('lesson_name', ''))
    if not m:
        return fail('This lesson could not be found.')
    if not may_play(u, m):
        return fail('This lesson is part of the full course. Visit the store to unlock it.')
    u.setdefault('videos_opened', {})[m['name']] = fmt_content(now())
    return {'success': True, 'video_url': media_url(m['name']), 'lesson_name': m['name']}


def f_purchase_content(form):
    """Amazon IAP receipts: nothing can be verified here, so nothing is unlocked."""
    STATE.data['purchase_attempts'].append({k: form.get(k) for k in ('email', 'package_id', 'purchase_price',
                                                                      'amazon_info')} | {'at': fmt_content(now())})
    return fail('The purchase could not be verified, so no content was unlocked. '
                'Please contact support@helpdesk.example for assistance.')


def f_out_of_date(form):
    u = STATE.user(form.get('email'))
    if not u:
        return fail('No account was found for this email address.')
    return {'success': True, 'purchases': sorted(u.get('purchases', [])),
            'expired_packages': u.get('expired_packages', [])}


def f_mark_complete(form):   # api.RetrofitProvider.markAsComplete
    u = STATE.user(form.get('email'))
    sub = to_int(form.get('subcat_id'))
    if not u or sub is None:
        return fail('Unknown user or item.')
    done = set(u.get('action_complete', []))
    (done.add if str(form.get('complete', '1')) == '1' else done.discard)(sub)
    u['action_complete'] = sorted(done)
    return {'success': True}


def f_super_prop(form):      # api.RetrofitProvider.updateBarMaxSuperProp
    u = STATE.user(form.get('email'))
    if not u:
        return fail('Unknown user.')
    try:
        u['super_props'] = json.loads(form.get('props') or '{}')
    except ValueError:
        return fail('Bad properties.')
    return {'success': True}


FORMS = {  # last path segment -> handler (the form's fields arrive as a dict)
    'userRegistration_6-0ANDROID.php': f_register,
    'userLogin_6-0.php': f_login,
    'accountDeactivation3-0.php': f_deactivate,
    'passwordReset3-0.php': f_password_reset,
    'validateVideo3-1.php': f_validate_video,
    'purchaseContent3-0.php': f_purchase_content,
    'outOfDate4-0.php': f_out_of_date,
    'markAsComplete': f_mark_complete,
    'updateSuperProp': f_super_prop,
}


def purchase_page(query, form=None):
    pkg = CONTENT.by_id('packages').get(to_int((query.get('packageID') or [''])[0]))
    email_ = (query.get('userEmail') or [''])[0]
    title = f'{pkg["name"]} - ${pkg.get("price", 0):.2f}' if pkg else 'Unknown package'
    if form is None:
        body = (f'<h2>{title}</h2><p>Account: {email_}</p><form method="post">'
                '<input name="card" placeholder="Card number"><button type="submit">Pay</button></form>')
    else:
        result = json.dumps({'success': False, 'reason': 'No payment can be taken here; the package stays locked.'})
        body = (f'<h2>{title}</h2><p>Payment not completed: no payment can be taken here.</p>'
                f'<script>if (window.Android) Android.transactionResponse({json.dumps(result)});</script>')
    return ('<!doctype html><html><head><meta name="viewport" content="width=device-width">'
            f'<title>Store</title></head><body>{body}</body></html>').encode()


# ---------------------------------------------------------------- HTTP
class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    server_version = 'StandInBackend/1'
    timeout = 120   # idle keep-alive connections are closed after this many seconds

    def setup(self):
        super().setup()
        if isinstance(self.connection, ssl.SSLSocket):
            self.connection.do_handshake()

    def log_message(self, fmt, *args):
        log(f'{self.headers.get("Host", "-") if hasattr(self, "headers") else "-"} {fmt % args}')

    def send(self, status, body, ctype='application/json; charset=utf-8', extra=None, pace=False):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        elif isinstance(body, str):
            body = body.encode()
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD' and pace:
            for i in range(0, len(body), 4000):   # media at a network's pace: a download shows its progress
                self.wfile.write(body[i:i + 4000])
                self.wfile.flush()
                time.sleep(0.015)
        elif self.command != 'HEAD':
            self.wfile.write(body)

    def send_media(self, data, ctype, pace=False):
        rng = re.fullmatch(r'bytes=(\d*)-(\d*)', self.headers.get('Range', ''))
        if rng and (rng.group(1) or rng.group(2)):
            a = int(rng.group(1) or 0)
            b = min(int(rng.group(2) or len(data) - 1), len(data) - 1)
            return self.send(206, data[a:b + 1], ctype, {'Content-Range': f'bytes {a}-{b}/{len(data)}',
                                                        'Accept-Ranges': 'bytes'}, pace)
        self.send(200, data, ctype, {'Accept-Ranges': 'bytes'}, pace)

    def body(self):
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def route(self):
        url = urllib.parse.urlsplit(self.path)
        path, query = urllib.parse.unquote(url.path), urllib.parse.parse_qs(url.query)
        return path, query, path.rstrip('/').rsplit('/', 1)[-1]

    def do_POST(self):
        self.guarded(self.post)

    def do_GET(self):
        self.guarded(self.get)

    def guarded(self, fn):
        try:
            fn()
        except Exception as e:   # answer instead of dropping the connection
            import traceback
            traceback.print_exc()
            self.send(500, {'success': False, 'reason': f'stand-in backend error: {e}'})

    def post(self):
        path, query, last = self.route()
        raw = self.body()
        if path.rstrip('/').endswith('/api'):
            if (query.get('action') or [''])[0] == '20':
                return self.send(200, upload_image(self.headers.get('Content-Type', ''), raw))
            return self.send(200, api_call(raw))
        if last == 'startPurchase.php':
            return self.send(200, purchase_page(query, urllib.parse.parse_qs(raw.decode())), 'text/html; charset=utf-8')
        if last in FORMS:
            form = self.form(raw)
            with LOCK:
                STATE.reload()
                out = FORMS[last](form)
                STATE.save()
            log(f'{last}: {"ok" if out.get("success") else out.get("reason")}')
            return self.send(200, out)
        self.send(404, {'success': False, 'reason': 'Not found'})

    def form(self, raw):
        ctype = self.headers.get('Content-Type', '')
        if 'json' in ctype:
            try:
                return {k: (v if isinstance(v, str) else json.dumps(v)) for k, v in json.loads(raw).items()}
            except (ValueError, AttributeError):
                return {}
        if 'multipart' in ctype:
            msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                b'Content-Type: ' + ctype.encode() + b'\r\n\r\n' + raw)
            return {p.get_param('name', header='content-disposition'): p.get_content() for p in msg.iter_parts()}
        fields = dict(urllib.parse.parse_qsl(raw.decode('utf-8', 'replace'), keep_blank_values=True))
        fields.update({k: v[0] for k, v in urllib.parse.parse_qs(urllib.parse.urlsplit(self.path).query).items()})
        return fields

    def do_HEAD(self):
        self.do_GET()

    def get(self):
        path, query, last = self.route()
        if path == '/stub/health':
            return self.send(200, {'ok': True})
        if path == '/stub/codes':
            with LOCK:
                STATE.reload()
                u = STATE.user((query.get('email') or [''])[0])
            if not u:
                return self.send(404, {'error': 'unknown user'})
            return self.send(200, {'phone_code': (u.get('phone_pending') or {}).get('code'),
                                   'phone_number': (u.get('phone_pending') or {}).get('number'),
                                   'reset_code': u.get('reset_code')})
        if path == '/stub/progress':   # debug: what the user's devices pushed (ContentSyncPush)
            with LOCK:
                STATE.reload()
                u = STATE.user((query.get('email') or [''])[0])
            if not u:
                return self.send(404, {'error': 'unknown user'})
            return self.send(200, {kind: [progress_out(kind, r) for r in rows]
                                   for kind, rows in u.get('progress', {}).items()})
        if last == 'startPurchase.php':
            return self.send(200, purchase_page(query), 'text/html; charset=utf-8')
        if last in FORMS:   # the same forms, fields in the query
            return self.post()
        m = re.fullmatch(r'/lectures/(realtime/)?(.+)', path)
        if m:
            item = media_catalog().get(m.group(2))
            if item and bool(m.group(1)) == (item.get('kind') == 'realtime'):
                return self.send_media(wav_bytes(item.get('length', 5)), 'audio/wav', pace=True)
        m = re.fullmatch(r'/[^/]+/(Office Hours/[^/]+|CoursePromo)/(.+)\.png', path)
        if m:
            names = {r.get('thumbnail_url') for r in CONTENT.rows('office_hours')} if m.group(1) != 'CoursePromo' \
                else {r.get('img') for r in CONTENT.rows('promos')}
            if m.group(2) in names:
                return self.send_media(png_bytes(m.group(2)), 'image/png')
        m = re.fullmatch(r'/profile_photos/([\w.-]+)', path)
        if m and (RUN / 'uploads' / m.group(1)).is_file():
            return self.send_media((RUN / 'uploads' / m.group(1)).read_bytes(), 'image/png')
        m = re.fullmatch(r'/lsat/calendars/(.+)', path)
        if m and (DATA / 'calendars' / Path(m.group(1)).name).is_file():
            f = DATA / 'calendars' / Path(m.group(1)).name
            ctype = {'.html': 'text/html; charset=utf-8', '.pdf': 'application/pdf'}.get(f.suffix, 'text/plain')
            return self.send_media(f.read_bytes(), ctype)
        m = re.fullmatch(r'/referral/(\d+)', path)
        if m:
            with LOCK:
                u = STATE.user_by_id(int(m.group(1)))
            if u:
                return self.send(200, f'<html><body><h2>{u["first_name"]} invited you to study with us.</h2>'
                                      '</body></html>', 'text/html; charset=utf-8')
        self.send(404, {'success': False, 'reason': 'Not found'})


class Server(http.server.ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True


# ---------------------------------------------------------------- certificate, trust store, hosts
def host_names():
    names = []
    for line in (HERE / 'hosts').read_text().splitlines():
        parts = line.split('#')[0].split()
        names += parts[1:]
    return names


def machine_names():
    return sorted({n for n in (socket.gethostname(), socket.getfqdn()) if n and n != 'localhost'})


def write_hosts():
    names = host_names() + [n for n in machine_names() if n not in host_names()]
    (RUN / 'hosts').write_text((HERE / 'hosts').read_text().replace('127.0.0.1 ', ADDR + ' ') +
                               ''.join(f'{ADDR} {n}\n' for n in machine_names() if n not in host_names()))
    return names


def make_certificate(names):
    """Self-signed certificate made with the JDK's keytool; PEM for Python, JKS trust store for the JVM."""
    san = ','.join([f'dns:{n}' for n in names] + [f'ip:{ADDR}'])
    p12, pem, cert, trust = (RUN / n for n in ('server.p12', 'server.pem', 'cert.pem', 'truststore.jks'))
    if all(f.exists() for f in (pem, cert, trust)) and (RUN / 'san.txt').exists() and (RUN / 'san.txt').read_text() == san:
        return
    for f in (p12, pem, cert, trust):
        f.unlink(missing_ok=True)
    kt = shutil.which('keytool') or 'keytool'
    run = lambda *cmd: subprocess.run(cmd, check=True, capture_output=True)
    run(kt, '-genkeypair', '-alias', 'stub', '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650',
        '-dname', 'CN=stand-in backend', '-ext', 'SAN=' + san, '-keystore', str(p12), '-storetype', 'PKCS12',
        '-storepass', STORE_PASS, '-keypass', STORE_PASS)
    run(kt, '-exportcert', '-rfc', '-alias', 'stub', '-keystore', str(p12), '-storepass', STORE_PASS, '-file', str(cert))
    run('openssl', 'pkcs12', '-in', str(p12), '-nodes', '-passin', 'pass:' + STORE_PASS, '-out', str(pem))
    run(kt, '-importcert', '-noprompt', '-alias', 'stub', '-file', str(cert), '-keystore', str(trust),
        '-storetype', 'JKS', '-storepass', STORE_PASS)
    (RUN / 'san.txt').write_text(san)
    log('made certificate and trust store for', ', '.join(names))


def jvm_flags():
    return (f'-Djdk.net.hosts.file={RUN / "hosts"} -Djavax.net.ssl.trustStore={RUN / "truststore.jks"} '
            f'-Djavax.net.ssl.trustStorePassword={STORE_PASS}')


def main():
    global STATE
    ap = argparse.ArgumentParser(description='Stand-in backend')
    ap.add_argument('--fresh', action='store_true', default=os.environ.get('STUB_FRESH') == '1',
                    help='forget the stored state (users, posts, progress...)')
    ap.add_argument('--http-port', type=int, default=int(os.environ.get('STUB_HTTP_PORT', 3001)))
    ap.add_argument('--https-port', type=int, default=int(os.environ.get('STUB_HTTPS_PORT', 443)))
    ap.add_argument('--setup-only', action='store_true', help='write hosts, certificate and trust store, then exit')
    args = ap.parse_args()
    RUN.mkdir(parents=True, exist_ok=True)
    names = write_hosts()
    make_certificate(names)
    if args.setup_only:
        print(jvm_flags())
        return
    load_mcrypt()
    STATE = State(RUN / 'state.json', args.fresh)
    STATE.save()
    plain = Server((ADDR, args.http_port), Handler)
    tls = Server((ADDR, args.https_port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(RUN / 'server.pem')
    tls.socket = ctx.wrap_socket(tls.socket, server_side=True, do_handshake_on_connect=False)
    for s in (plain, tls):
        threading.Thread(target=s.serve_forever, daemon=True).start()
    log(f'listening on http://{ADDR}:{args.http_port} and https://{ADDR}:{args.https_port}; state {STATE.path}')
    log('JVM flags:', jvm_flags())
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
