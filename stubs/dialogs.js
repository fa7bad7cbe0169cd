// Stand-in for the LORROLIA app's backend, written from the app's calls (not from any real server).
// dialogs.js: the DM dialog list and the dialog-row actions (delete, mute, chat pins, badge marks).
// The app's DialogsApi interface is missing, so these paths are inferred; they are kept here, in
// one place, so they can be adjusted: GET dialogs, GET/PUT me/mutes, GET/PUT chat-pins,
// GET me/chat-marks (+ the confirmed POST dialogs/delete and POST me/chat-marks/clear).
'use strict';
const L = require('./lib');
const { db, route, fail, str, nowIso } = L;
const dm = require('./dm');

db.mutes = new Map(); // userId -> Map(key -> { key, kind, id, until|null })
db.chatPins = new Map(); // userId -> [{ kind, id }]

function lastMessageDto(m) {
  return L.strip({
    id: m.id, text: m.e2ee ? undefined : m.text || undefined, createdAt: m.createdAt, senderId: m.senderId, receiverId: m.receiverId,
    e2ee: m.e2ee, e2eeVersion: m.e2ee ? m.e2eeVersion : undefined,
    // The preview has no deviceBundle: the bundle JSON travels in `ciphertext` (map §6).
    ciphertext: m.ciphertext !== undefined ? m.ciphertext : m.deviceBundle ? JSON.stringify(m.deviceBundle) : undefined,
    nonce: m.nonce, ephemeralPublicKey: m.ephemeralPublicKey,
    messageType: m.messageType || (m.uploadIds.length ? 'media' : undefined),
  });
}

function dmDialogsFor(userId) {
  const rows = [];
  for (const [k, list] of db.dmByPair) {
    const [a, b] = k.split('|');
    if (a !== userId && b !== userId) continue;
    const peerId = a === userId ? b : a;
    const peer = L.userById(peerId);
    if (!peer) continue;
    const visible = list.filter((m) => dm.visibleFor(userId, m));
    if (!visible.length) continue;
    const last = visible[visible.length - 1];
    const unread = visible.filter((m) => m.receiverId === userId && m.senderId === peerId && !m.readAt).length;
    const devices = db.devices ? db.devices.get(peerId) : null;
    rows.push({
      peerId,
      peerLevel: peer.level,
      peerDisplayId: peer.displayId,
      peerNickname: peer.nickname || undefined,
      peerAvatarKey: peer.avatarKey || undefined,
      peerE2eeRegistered: !!(devices && devices.size),
      peerOnline: L.isOnline(peerId),
      unreadCount: unread,
      muted: isMuted(userId, 'dm:' + peerId),
      lastMessage: lastMessageDto(last),
      _sort: Number(last.id),
    });
  }
  rows.sort((x, y) => y._sort - x._sort);
  return rows.map(({ _sort, ...r }) => r);
}
route('GET', 'dialogs', (ctx) => ({ dialogs: dmDialogsFor(ctx.me.id) }));

// "Delete dialog" hides the history before now for me only; a new message brings the row back.
route('POST', 'dialogs/delete', (ctx) => {
  const peer = L.findUser(ctx.body.peerId);
  if (!peer) fail(404, 'Диалог не найден', { code: 'DIALOG_NOT_FOUND' });
  const list = dm.pairMessages(ctx.me.id, peer.id);
  const lastId = list.length ? list[list.length - 1].id : '0';
  db.dmCut.set(`${ctx.me.id}|${peer.id}`, lastId);
  const marks = db.marks.get(ctx.me.id);
  if (marks) marks.delete('dm:' + peer.id);
  L.toUsers([ctx.me.id], 'rail:activity', {});
  return { ok: true };
});

// ---------------------------------------------------------------- mutes
const KIND_ALIASES = { dm: 'dm', direct: 'dm', user: 'dm', peer: 'dm', gc: 'gc', group: 'gc', groupchat: 'gc', 'group-chat': 'gc', chat: 'gc', ch: 'ch', channel: 'ch' };
const DURATIONS = { '15m': 15 * 60e3, '30m': 30 * 60e3, '1h': 3600e3, '8h': 8 * 3600e3, '12h': 12 * 3600e3, '1d': 86400e3, '24h': 86400e3, '2d': 2 * 86400e3, '3d': 3 * 86400e3, '7d': 7 * 86400e3, '1w': 7 * 86400e3, '30d': 30 * 86400e3 };
// Parses a duration code: 'off', 'forever'/'always'/'inf', the table above, or '<n>m|h|d|w'.
function durationMs(code) {
  const c = str(code).toLowerCase();
  if (!c || ['forever', 'always', 'inf', 'infinite', 'permanent', 'on', 'true'].includes(c)) return Infinity;
  if (DURATIONS[c]) return DURATIONS[c];
  const m = /^(\d{1,4})\s*(m|min|h|d|w)$/.exec(c);
  if (m) return Number(m[1]) * { m: 60e3, min: 60e3, h: 3600e3, d: 86400e3, w: 7 * 86400e3 }[m[2]];
  if (/^\d+$/.test(c)) return Number(c) * 1000; // seconds
  return null;
}
function muteKeyOf(b) {
  if (b.key && String(b.key).includes(':')) {
    const [k, ...rest] = String(b.key).split(':');
    return { kind: KIND_ALIASES[k] || k, id: rest.join(':') };
  }
  const kind = KIND_ALIASES[str(b.kind || b.scope || b.type || b.targetType).toLowerCase()] ||
    (b.peerId ? 'dm' : b.chatId ? 'gc' : b.channelId ? 'ch' : 'dm');
  const id = str(b.id || b.targetId || b.peerId || b.chatId || b.channelId || b.dialogId);
  return { kind, id };
}
function isMuted(userId, key) {
  const m = db.mutes.get(userId);
  const rec = m && m.get(key);
  if (!rec) return false;
  if (rec.until && Date.parse(rec.until) < Date.now()) { m.delete(key); return false; }
  return true;
}
function mutesView(userId) {
  const m = db.mutes.get(userId) || new Map();
  const list = [...m.keys()].filter((k) => isMuted(userId, k)).map((k) => m.get(k));
  return { mutes: list, keys: list.map((r) => r.key) };
}
route('GET', 'me/mutes', (ctx) => mutesView(ctx.me.id));
route('PUT', 'me/mutes', (ctx) => {
  const b = ctx.body;
  const { kind, id } = muteKeyOf(b);
  if (!id) fail(400, 'MUTE_TARGET_REQUIRED');
  const key = `${kind}:${id}`;
  if (!db.mutes.has(ctx.me.id)) db.mutes.set(ctx.me.id, new Map());
  const m = db.mutes.get(ctx.me.id);
  const code = b.code !== undefined ? b.code : b.duration !== undefined ? b.duration : b.muted === false ? 'off' : b.until ? null : 'forever';
  if (str(code).toLowerCase() === 'off' || b.muted === false) {
    m.delete(key);
  } else {
    let until = null;
    if (b.until && !Number.isNaN(Date.parse(b.until))) until = new Date(Date.parse(b.until)).toISOString();
    else {
      const ms = durationMs(code);
      if (ms === null) fail(400, 'Неизвестная длительность', { code: 'BAD_DURATION' });
      until = ms === Infinity ? null : new Date(Date.now() + ms).toISOString();
    }
    m.set(key, { key, kind, id, until, code: str(code) || undefined, mutedAt: nowIso() });
  }
  return Object.assign({ ok: true }, mutesView(ctx.me.id));
});

// ---------------------------------------------------------------- chat pins (max 5)
route('GET', 'chat-pins', (ctx) => ({ pins: db.chatPins.get(ctx.me.id) || [] }));
route('PUT', 'chat-pins', (ctx) => {
  const raw = Array.isArray(ctx.body) ? ctx.body : ctx.body.pins;
  if (!Array.isArray(raw)) fail(400, 'PINS_REQUIRED');
  const pins = [];
  const seen = new Set();
  for (const p of raw) {
    const kind = str(p && p.kind);
    const id = str(p && p.id);
    if (!['dm', 'groupchat', 'channel'].includes(kind) || !id) fail(400, 'BAD_PIN');
    if (seen.has(kind + ':' + id)) continue;
    seen.add(kind + ':' + id);
    pins.push({ kind, id });
  }
  if (pins.length > 5) fail(400, 'Можно закрепить не больше 5 чатов', { code: 'TOO_MANY_PINS' });
  db.chatPins.set(ctx.me.id, pins);
  return { ok: true, pins };
});

// ---------------------------------------------------------------- badge marks
route('GET', 'me/chat-marks', (ctx) => {
  const marks = {};
  for (const [k, v] of db.marks.get(ctx.me.id) || []) marks[k] = v;
  return { marks };
});
route('POST', 'me/chat-marks/clear', (ctx) => {
  const scope = KIND_ALIASES[str(ctx.body.scope).toLowerCase()] || str(ctx.body.scope);
  const id = str(ctx.body.id);
  const m = db.marks.get(ctx.me.id);
  if (m) m.delete(`${scope}:${id}`);
  return { ok: true };
});

L.hooks.isMuted = isMuted;

module.exports = { dmDialogsFor, isMuted, durationMs };
