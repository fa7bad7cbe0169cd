// Stand-in for the LORROLIA app's backend, written from the app's calls (not from any real server).
// lib.js: shared in-memory state, the tiny router, HTTP helpers and socket.io helpers.
'use strict';
const crypto = require('node:crypto');

// ---------------------------------------------------------------- state (all in memory)
const db = {
  users: new Map(), // userInternalId -> user
  sessions: new Map(), // token -> session
  seq: 1000,
};

function nextId() {
  db.seq += 1;
  return String(db.seq);
}
const nowIso = () => new Date().toISOString();
const hex = (n) => crypto.randomBytes(n).toString('hex');

// ---------------------------------------------------------------- errors
class HttpError extends Error {
  constructor(status, error, extra) {
    super(error);
    this.status = status;
    this.body = Object.assign({ ok: false, error }, extra || {});
  }
}
// `error` is shown to the user only when it has no '_' (see the map §0.1): pass Russian text for
// visible errors and CODES for silent ones.
const fail = (status, error, extra) => { throw new HttpError(status, error, extra); };
const notFound = (what) => fail(404, what || 'NOT_FOUND');
const forbidden = (text, extra) => fail(403, text || 'FORBIDDEN', extra);
const badRequest = (text, extra) => fail(400, text || 'BAD_REQUEST', extra);

// ---------------------------------------------------------------- router
const routes = [];
// pattern like 'group-chats/:chatId/members/:userId/role'; opts.auth=false for public routes.
function route(method, pattern, handler, opts) {
  const parts = pattern.split('/').filter(Boolean);
  routes.push({ method, parts, handler, auth: !(opts && opts.auth === false), raw: !!(opts && opts.raw) });
}

function normalizeSegments(pathname) {
  const segs = pathname.split('/').filter(Boolean).map((s) => {
    try { return decodeURIComponent(s); } catch { return s; }
  });
  if (segs[0] === 'api') segs.shift();
  return segs;
}

// Literal segments beat parameters, position by position.
function rank(r) {
  return r.parts.map((p) => (p.startsWith(':') ? '0' : '1')).join('');
}

function matchRoute(method, segs) {
  let best = null;
  let pathMatched = false;
  for (const r of routes) {
    if (r.parts.length !== segs.length) continue;
    const params = {};
    let ok = true;
    for (let i = 0; i < segs.length; i++) {
      const p = r.parts[i];
      if (p.startsWith(':')) params[p.slice(1)] = segs[i];
      else if (p !== segs[i]) { ok = false; break; }
    }
    if (!ok) continue;
    pathMatched = true;
    const m = method === 'HEAD' ? 'GET' : method;
    if (r.method !== m) continue;
    if (!best || rank(r) > rank(best.r)) best = { r, params };
  }
  return { best, pathMatched };
}

// ---------------------------------------------------------------- sessions and users
function sessionFor(req) {
  const h = req.headers.authorization || '';
  const m = /^Bearer\s+(.+)$/i.exec(h.trim());
  if (!m) return null;
  return sessionByToken(m[1].trim());
}
function sessionByToken(token) {
  const s = db.sessions.get(token);
  if (!s) return null;
  const u = db.users.get(s.userId);
  if (!u || u.deleted) return null;
  s.lastActiveAt = nowIso();
  return s;
}
function userById(id) {
  const u = db.users.get(String(id));
  return u && !u.deleted ? u : null;
}
// Resolves a userInternalId or a displayId (case-insensitive), as the search-by-ID box needs.
function findUser(idOrDisplay) {
  if (idOrDisplay == null) return null;
  const q = String(idOrDisplay).trim().replace(/^@/, '');
  const direct = userById(q);
  if (direct) return direct;
  const low = q.toLowerCase();
  for (const u of db.users.values()) {
    if (!u.deleted && u.displayId && u.displayId.toLowerCase() === low) return u;
  }
  return null;
}
function requireUser(id) {
  const u = findUser(id);
  if (!u) fail(404, 'Пользователь не найден');
  return u;
}

// Small public card used inside lists (members, friends, participants...).
function userCard(u) {
  if (!u) return undefined;
  return {
    userId: u.id,
    userInternalId: u.id,
    displayId: u.displayId,
    nickname: u.nickname || undefined,
    level: u.level,
    isPremium: false,
    profileAvatarKey: u.avatarKey || undefined,
    avatarKey: u.avatarKey || undefined,
    online: isOnline(u.id),
  };
}
// Name shown to other people: nickname only for premium (nobody here), else displayId.
const displayName = (u) => (u ? u.displayId || u.id : 'Пользователь');

// ---------------------------------------------------------------- realtime helpers
const rt = { io: null, socketHandlers: [], disconnectHandlers: [] };
// Cross-area hooks filled in by the area modules (e.g. group-message pin/reaction via the DM paths).
const hooks = {};
const userRoom = (id) => 'u:' + id;
function isOnline(userId) {
  if (!rt.io) return false;
  const room = rt.io.sockets.adapter.rooms.get(userRoom(userId));
  return !!(room && room.size);
}
function toUsers(ids, event, payload) {
  if (!rt.io) return;
  const rooms = [...new Set(ids.filter(Boolean).map((id) => userRoom(id)))];
  if (rooms.length) rt.io.to(rooms).emit(event, payload);
}
function toRooms(rooms, event, payload) {
  if (!rt.io || !rooms.length) return;
  rt.io.to([...new Set(rooms)]).emit(event, payload);
}
// Register per-socket handlers: fn(socket, user, session).
const onSocket = (fn) => rt.socketHandlers.push(fn);
const onSocketGone = (fn) => rt.disconnectHandlers.push(fn);

// socket.io payload may come as an object or as a JSON string.
function payloadOf(p) {
  if (typeof p === 'string') {
    try { return JSON.parse(p) || {}; } catch { return {}; }
  }
  return p && typeof p === 'object' ? p : {};
}
// Wraps a socket handler: normalizes the payload, finds the ack, turns thrown HttpErrors into
// {ok:false,error,code} acks.
function sock(socket, event, fn) {
  socket.on(event, async (...args) => {
    const ack = typeof args[args.length - 1] === 'function' ? args.pop() : null;
    const p = payloadOf(args[0]);
    try {
      const res = await fn(p);
      if (ack) ack(res === undefined ? { ok: true } : res);
    } catch (e) {
      const body = e instanceof HttpError ? e.body : { ok: false, error: 'SERVER_ERROR' };
      if (!(e instanceof HttpError)) console.error('[socket]', event, e);
      if (ack) ack(Object.assign({ ok: false, code: body.code || body.error }, body));
    }
  });
}

// ---------------------------------------------------------------- small utils
const str = (v) => (v === undefined || v === null ? '' : String(v)).trim();
const bool = (v) => v === true || v === 'true' || v === 1 || v === '1';
function clampInt(v, lo, hi, dflt) {
  const n = parseInt(v, 10);
  if (!Number.isFinite(n)) return dflt;
  return Math.min(hi, Math.max(lo, n));
}
// Pages a list sorted oldest -> newest by numeric id: newest `limit` items before `before`.
function page(list, before, limit) {
  let items = list;
  if (before) {
    const b = Number(before);
    items = items.filter((m) => Number(m.id) < b);
  }
  const hasMore = items.length > limit;
  return { items: items.slice(Math.max(0, items.length - limit)), hasMore };
}
// Drops undefined; JSON.stringify does the rest. Lists must never be null in Retrofit DTOs.
const strip = (o) => JSON.parse(JSON.stringify(o));

function reactionSummary(reactionsMap, viewerId) {
  // reactionsMap: userId -> emoji
  const counts = new Map();
  for (const e of reactionsMap.values()) counts.set(e, (counts.get(e) || 0) + 1);
  return {
    reactions: [...counts.entries()].map(([emoji, count]) => ({ emoji, count })),
    myReaction: (viewerId && reactionsMap.get(viewerId)) || null,
  };
}

// Per-user badge counters on dialog rows: key like 'dm:<peerId>' / 'gc:<chatId>' / 'ch:<id>'.
db.marks = new Map(); // userId -> Map(key -> { reactions, mentions })
function bumpMark(userId, key, field) {
  if (!db.marks.has(userId)) db.marks.set(userId, new Map());
  const m = db.marks.get(userId);
  const rec = m.get(key) || { reactions: 0, mentions: 0 };
  rec[field] += 1;
  m.set(key, rec);
}

// ICE servers handed to calls and voice rooms: none unless STUB_ICE_SERVERS holds a JSON array
// (nothing here may reach outside addresses; the app falls back to its defaults).
function iceServers() {
  try {
    const v = JSON.parse(process.env.STUB_ICE_SERVERS || '[]');
    return Array.isArray(v) ? v : [];
  } catch { return []; }
}

module.exports = {
  bumpMark, iceServers,
  crypto, db, nextId, nowIso, hex,
  HttpError, fail, notFound, forbidden, badRequest,
  routes, route, normalizeSegments, matchRoute,
  sessionFor, sessionByToken, userById, findUser, requireUser, userCard, displayName,
  rt, hooks, userRoom, isOnline, toUsers, toRooms, onSocket, onSocketGone, sock, payloadOf,
  str, bool, clampInt, page, strip, reactionSummary,
};
