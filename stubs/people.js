// Stand-in for the LORROLIA app's backend, written from the app's calls (not from any real server).
// people.js: profiles and search by ID, friends and friend requests, reputation votes, thanks,
// reports, name badges, and blocking (block paths are inferred: the app's wrapper is missing).
'use strict';
const L = require('./lib');
const { db, route, fail, str, nowIso, nextId } = L;

db.friends = new Map(); // userId -> Set(userId)
db.friendRequests = new Map(); // `${from}|${to}` -> { fromId, toId, at }
db.votes = new Map(); // targetId -> Map(voterId -> 'up'|'down')
db.thanks = new Map(); // targetId -> Set(fromId)
db.reports = [];
db.searchHits = new Map(); // userId -> [timestamps]

const friendsOf = (id) => db.friends.get(id) || new Set();
const areFriends = (a, b) => friendsOf(a).has(b);
function addFriend(a, b) {
  for (const [x, y] of [[a, b], [b, a]]) {
    if (!db.friends.has(x)) db.friends.set(x, new Set());
    db.friends.get(x).add(y);
  }
  db.friendRequests.delete(`${a}|${b}`);
  db.friendRequests.delete(`${b}|${a}`);
}
function scoreOf(id) {
  let s = 0;
  for (const v of (db.votes.get(id) || new Map()).values()) s += v === 'up' ? 1 : -1;
  return s;
}

function statsOf(u) {
  const peers = new Set();
  let messages = 0; let media = 0;
  const days = new Set();
  for (const m of db.dms.values()) {
    if (m.deleted || m.messageType === 'call') continue;
    if (m.senderId === u.id || m.receiverId === u.id) peers.add(m.senderId === u.id ? m.receiverId : m.senderId);
    if (m.senderId !== u.id) continue;
    messages += 1;
    if (m.uploadIds.length) media += 1;
    days.add(m.createdAt.slice(0, 10));
  }
  for (const m of db.gcMessages ? db.gcMessages.values() : []) {
    if (m.deleted || m.isSystem || m.senderId !== u.id) continue;
    messages += 1;
    if (m.mediaItems.length) media += 1;
    days.add(m.createdAt.slice(0, 10));
  }
  // Streaks: consecutive UTC days with at least one sent message.
  const sorted = [...days].sort();
  let best = 0; let run = 0; let prev = null;
  for (const d of sorted) {
    run = prev && Date.parse(d) - Date.parse(prev) === 86400e3 ? run + 1 : 1;
    best = Math.max(best, run);
    prev = d;
  }
  const today = new Date().toISOString().slice(0, 10);
  const yesterday = new Date(Date.now() - 86400e3).toISOString().slice(0, 10);
  const current = prev === today || prev === yesterday ? run : 0;
  const channels = db.channels ? [...db.channels.values()].filter((c) => !c.deleted && c.ownerId === u.id).length : 0;
  return {
    dialogs: peers.size, channels, streakDays: current, streakBest: best, messages, media,
    daysInLorrolia: Math.floor((Date.now() - Date.parse(u.createdAt)) / 86400e3) + 1,
  };
}

function profileOf(u, viewer) {
  const own = viewer && viewer.id === u.id;
  const me = viewer ? viewer.id : null;
  const inPending = me ? db.friendRequests.has(`${u.id}|${me}`) : false;
  const outPending = me ? db.friendRequests.has(`${me}|${u.id}`) : false;
  const friends = me ? areFriends(me, u.id) : false;
  const blockedByMe = me && db.blocks && db.blocks.get(me) ? db.blocks.get(me).has(u.id) : false;
  const blockedMe = me && db.blocks && db.blocks.get(u.id) ? db.blocks.get(u.id).has(me) : false;
  const thanks = db.thanks.get(u.id) || new Set();
  const score = scoreOf(u.id);
  let hint;
  if (own) hint = 'Это вы';
  else if (friends) hint = 'Вы друзья';
  else if (outPending) hint = 'Заявка отправлена';
  else if (inPending) hint = 'Пользователь отправил вам заявку';
  else if (blockedMe || blockedByMe) hint = 'Недоступно';
  return L.strip({
    userInternalId: u.id, userId: u.id, displayId: u.displayId, nickname: u.nickname || undefined, level: u.level, isPremium: false,
    profileAvatarKey: u.avatarKey || undefined, avatarKey: u.avatarKey || undefined, online: L.isOnline(u.id),
    email: own ? u.email || undefined : undefined,
    statusMessage: u.statusMessage || undefined, profileBio: u.profileBio || undefined, profileCoverStyle: u.profileCoverStyle || undefined,
    profileAvatarFrame: u.profileAvatarFrame || undefined, nameBadge: u.nameBadge || undefined, chatBackgroundId: own ? u.chatBackgroundId || undefined : undefined,
    hasFriendship: friends, requestInPending: inPending, requestOutPending: outPending,
    canSendFriendRequest: !own && !friends && !outPending && !blockedMe && !blockedByMe, friendRequestHint: hint,
    isBlocked: blockedByMe || undefined,
    score, userVote: me && db.votes.get(u.id) ? db.votes.get(u.id).get(me) || undefined : undefined,
    stats: statsOf(u),
    thanks: { count: thanks.size, userThanked: me ? thanks.has(me) : false },
    reputation: { score, badges: [], warnings: [] },
    socialLinks: u.socialLinks || [],
    createdAt: u.createdAt,
  });
}

route('GET', 'users/:userId/profile', (ctx) => {
  const u = L.findUser(ctx.params.userId);
  if (!u) fail(404, 'Пользователь не найден', { code: 'USER_NOT_FOUND' });
  return { profile: profileOf(u, ctx.me) };
});
// Search tab: profile at top level (and under `profile`). 429 when searching too fast, 423 for a deleted ID.
route('GET', 'users/search/:id', (ctx) => {
  const hits = (db.searchHits.get(ctx.me.id) || []).filter((t) => t > Date.now() - 60e3);
  hits.push(Date.now());
  db.searchHits.set(ctx.me.id, hits);
  if (hits.length > 30) fail(429, 'Слишком много запросов, подождите минуту', { code: 'RATE_LIMITED', cooldownSec: 60 });
  const q = str(ctx.params.id).replace(/^@/, '');
  if (q.length < 2) fail(400, 'Введите хотя бы 2 символа', { code: 'QUERY_TOO_SHORT' });
  const raw = db.users.get(q) || [...db.users.values()].find((u) => u.displayId && u.displayId.toLowerCase() === q.toLowerCase());
  if (raw && raw.deleted) fail(423, 'Этот ID принадлежал удалённому аккаунту', { code: 'ID_LOCKED' });
  if (!raw) fail(404, 'Пользователь не найден', { code: 'USER_NOT_FOUND' });
  const p = profileOf(raw, ctx.me);
  return Object.assign({}, p, { profile: p });
});

// ---------------------------------------------------------------- friends
function friendRow(u) {
  return Object.assign(L.userCard(u), { userPicture: u.avatarKey || undefined });
}
route('GET', 'friends', (ctx) => ({
  friends: [...friendsOf(ctx.me.id)].map(L.userById).filter(Boolean).map(friendRow),
}));
route('GET', 'friends/requests', (ctx) => {
  const incoming = []; const outgoing = [];
  for (const r of db.friendRequests.values()) {
    if (r.toId === ctx.me.id) {
      const u = L.userById(r.fromId);
      if (u) incoming.push(Object.assign(friendRow(u), { fromId: u.id, at: r.at, profile: friendRow(u) }));
    } else if (r.fromId === ctx.me.id) {
      const u = L.userById(r.toId);
      if (u) outgoing.push(Object.assign(friendRow(u), { toId: u.id, at: r.at, profile: friendRow(u) }));
    }
  }
  return { incoming, outgoing };
});
route('POST', 'friends/request', (ctx) => {
  const t = L.findUser(ctx.body.targetId || ctx.body.userId);
  if (!t) fail(404, 'Пользователь не найден', { code: 'USER_NOT_FOUND' });
  const me = ctx.me.id;
  if (t.id === me) fail(400, 'Нельзя добавить себя в друзья', { code: 'SELF_REQUEST' });
  if (areFriends(me, t.id)) fail(409, 'Вы уже друзья', { code: 'ALREADY_FRIENDS' });
  const dm = require('./dm');
  if (dm.isBlocked(t.id, me) || dm.isBlocked(me, t.id)) fail(403, 'Заявка недоступна', { code: 'BLOCKED' });
  if (db.friendRequests.has(`${t.id}|${me}`)) { addFriend(me, t.id); return { ok: true, status: 'friends' }; }
  if (db.friendRequests.has(`${me}|${t.id}`)) fail(409, 'Заявка уже отправлена', { code: 'ALREADY_REQUESTED' });
  db.friendRequests.set(`${me}|${t.id}`, { fromId: me, toId: t.id, at: nowIso() });
  return { ok: true, status: 'pending' };
});
function decide(ctx, fromId, accept) {
  const from = str(fromId);
  const key = `${from}|${ctx.me.id}`;
  if (!db.friendRequests.has(key)) fail(404, 'Заявка не найдена', { code: 'REQUEST_NOT_FOUND' });
  if (accept) addFriend(ctx.me.id, from); else db.friendRequests.delete(key);
  return { ok: true, status: accept ? 'friends' : 'declined' };
}
route('POST', 'friends/accept', (ctx) => decide(ctx, ctx.body.fromId, true));
route('POST', 'friends/reject', (ctx) => decide(ctx, ctx.body.fromId, false));
route('POST', 'friends/requests/:fromId/accept', (ctx) => decide(ctx, ctx.params.fromId, true));
route('POST', 'friends/requests/:fromId/decline', (ctx) => decide(ctx, ctx.params.fromId, false));
route('DELETE', 'friends/:userId', (ctx) => { // [inferred] remove a friend or cancel my request
  const id = str(ctx.params.userId);
  const had = areFriends(ctx.me.id, id) || db.friendRequests.has(`${ctx.me.id}|${id}`);
  if (!had) fail(404, 'Не в друзьях', { code: 'NOT_FRIENDS' });
  friendsOf(ctx.me.id).delete(id);
  friendsOf(id).delete(ctx.me.id);
  db.friendRequests.delete(`${ctx.me.id}|${id}`);
  return { ok: true };
});

// ---------------------------------------------------------------- reputation, thanks, reports
route('POST', 'users/:userId/reputation', (ctx) => {
  const t = L.findUser(ctx.params.userId);
  if (!t) fail(404, 'Пользователь не найден', { code: 'USER_NOT_FOUND' });
  if (t.id === ctx.me.id) fail(400, 'Нельзя голосовать за себя', { code: 'SELF_VOTE' });
  const vote = str(ctx.body.vote);
  if (!['up', 'down', 'none', ''].includes(vote)) fail(400, 'BAD_VOTE');
  if (!db.votes.has(t.id)) db.votes.set(t.id, new Map());
  const m = db.votes.get(t.id);
  if (!vote || vote === 'none' || m.get(ctx.me.id) === vote) m.delete(ctx.me.id); else m.set(ctx.me.id, vote);
  return { ok: true, score: scoreOf(t.id), userVote: m.get(ctx.me.id) || null };
});
route('POST', 'users/:userId/thanks', (ctx) => {
  const t = L.findUser(ctx.params.userId);
  if (!t) fail(404, 'Пользователь не найден', { code: 'USER_NOT_FOUND' });
  if (t.id === ctx.me.id) fail(400, 'Нельзя поблагодарить себя', { code: 'SELF_THANKS' });
  if (!db.thanks.has(t.id)) db.thanks.set(t.id, new Set());
  const s = db.thanks.get(t.id);
  if (s.has(ctx.me.id)) fail(409, 'Вы уже поблагодарили этого пользователя', { code: 'ALREADY_THANKED' });
  s.add(ctx.me.id);
  return { ok: true, count: s.size, userThanked: true };
});
const RESTRICT_AFTER_REPORTS = 3;
const REASONS = ['spam', 'abuse', 'fraud', 'adult', 'violence', 'other'];
route('POST', 'reports/user', (ctx) => {
  const t = L.findUser(ctx.body.targetUserId);
  if (!t) fail(404, 'Пользователь не найден', { code: 'USER_NOT_FOUND' });
  if (!REASONS.includes(str(ctx.body.reasonCode))) fail(400, 'Выберите причину жалобы', { code: 'BAD_REASON' });
  if (t.id === ctx.me.id) fail(400, 'Нельзя пожаловаться на себя', { code: 'SELF_REPORT' });
  const r = { id: nextId(), reporterId: ctx.me.id, targetUserId: t.id, reasonCode: str(ctx.body.reasonCode), comment: str(ctx.body.comment) || undefined, at: nowIso() };
  db.reports.push(r);
  // Moderation: an account reported by RESTRICT_AFTER_REPORTS different users is restricted (GET me and login answer 403).
  if (new Set(db.reports.filter((x) => x.targetUserId === t.id).map((x) => x.reporterId)).size >= RESTRICT_AFTER_REPORTS) t.restricted = true;
  return { ok: true, reportId: r.id };
});
route('GET', 'name-badges', (ctx) => {
  const ids = str(ctx.query.ids).split(',').map((s) => s.trim()).filter(Boolean).slice(0, 200);
  const badges = {};
  for (const id of ids) {
    const u = L.userById(id);
    if (u && u.nameBadge) badges[id] = u.nameBadge;
  }
  return { badges };
});

// ---------------------------------------------------------------- blocking [inferred paths]
route('POST', 'users/:userId/block', (ctx) => {
  const t = L.findUser(ctx.params.userId);
  if (!t) fail(404, 'Пользователь не найден', { code: 'USER_NOT_FOUND' });
  if (t.id === ctx.me.id) fail(400, 'Нельзя заблокировать себя', { code: 'SELF_BLOCK' });
  if (!db.blocks.has(ctx.me.id)) db.blocks.set(ctx.me.id, new Set());
  db.blocks.get(ctx.me.id).add(t.id);
  friendsOf(ctx.me.id).delete(t.id);
  friendsOf(t.id).delete(ctx.me.id);
  db.friendRequests.delete(`${ctx.me.id}|${t.id}`);
  db.friendRequests.delete(`${t.id}|${ctx.me.id}`);
  return { ok: true, blocked: true };
});
route('DELETE', 'users/:userId/block', (ctx) => {
  const s = db.blocks.get(ctx.me.id);
  if (s) s.delete(str(ctx.params.userId));
  return { ok: true, blocked: false };
});
route('GET', 'me/blocked', (ctx) => ({
  users: [...(db.blocks.get(ctx.me.id) || [])].map(L.userById).filter(Boolean).map(L.userCard),
}));

module.exports = { profileOf, areFriends, statsOf };
