// Stand-in for the LORROLIA app's backend, written from the app's calls (not from any real server).
// channels.js: channels (list/search/create/subscribe/manage), posts (paging, create, edit,
// delete, reactions, polls, giveaways, scheduled posts), comments, invites, subscribers, tools
// settings, stats, and the channel:* socket events. Paths the app's missing screens would call
// (channel detail, post create, reactions, poll vote, comment list, invite list, subscriber list,
// reactions-settings) are inferred and marked so below.
'use strict';
const L = require('./lib');
const { db, route, fail, str, nowIso, nextId, hex, bool } = L;
const dm = require('./dm');

db.channels = new Map(); // id -> channel
db.posts = new Map(); // postId -> post

const ROLE_RANK = { owner: 4, admin: 3, publisher: 2, subscriber: 1 };
function getChannel(id) {
  const c = db.channels.get(str(id));
  return c && !c.deleted ? c : null;
}
function requireChannel(id) {
  const c = getChannel(id);
  if (!c) fail(404, 'Канал не найден', { code: 'CHANNEL_NOT_FOUND' });
  return c;
}
const subOf = (c, uid) => c.subscribers.get(uid) || null;
const roleOf = (c, uid) => (subOf(c, uid) || {}).role || null;
const rank = (c, uid) => ROLE_RANK[roleOf(c, uid)] || 0;
function canRead(c, uid) { return c.accessType === 'public' || !!subOf(c, uid); }
function requireRead(c, uid) { if (!canRead(c, uid)) fail(403, 'Канал закрытый', { code: 'PRIVATE_CHANNEL' }); }
function requireRank(c, uid, min, text) { if (rank(c, uid) < min) fail(403, text || 'Недостаточно прав', { code: 'PERMISSION_DENIED' }); }
const rooms = (c) => ['ch:' + c.id, ...[...c.subscribers.keys()].map(L.userRoom)];

function livePosts(c) { return c.posts.filter((p) => !p.deleted); }
function channelDto(c, uid) {
  const sub = subOf(c, uid);
  const posts = livePosts(c);
  const last = posts[posts.length - 1];
  return L.strip({
    id: c.id, ownerId: c.ownerId, title: c.title, slug: c.slug, description: c.description || undefined, isPrivate: c.accessType !== 'public',
    avatarStorageKey: c.avatarKey || undefined, createdAt: c.createdAt, lastActivityAt: last ? last.createdAt : c.createdAt,
    lastActivityPreview: last ? snippet(last) : undefined,
    unreadCount: sub ? posts.filter((p) => Number(p.id) > Number(sub.lastReadId || 0) && p.authorId !== uid).length : undefined,
    membership: sub ? (sub.role === 'owner' ? 'owner' : 'subscriber') : undefined, role: sub ? sub.role : undefined,
    isSubscribed: !!sub, subscriberCount: c.subscribers.size, accessType: c.accessType,
    muted: sub && L.hooks.isMuted ? L.hooks.isMuted(uid, 'ch:' + c.id) : undefined,
  });
}
function snippet(p) {
  return (p.text || (p.mediaItems.length ? 'Медиа' : p.poll ? 'Опрос' : p.giveaway ? 'Розыгрыш' : 'Пост')).slice(0, 140);
}
function pollView(poll, uid) {
  if (!poll) return undefined;
  const votes = poll.options.map(() => 0);
  for (const idx of poll.votes.values()) for (const i of idx) votes[i] += 1;
  return L.strip({
    question: poll.question, multiple: poll.multiple, options: poll.options.map((text, i) => ({ index: i, text, votes: votes[i] })),
    totalVoters: poll.votes.size, myOptionIndices: uid && poll.votes.has(uid) ? poll.votes.get(uid) : uid ? [] : undefined,
  });
}
function giveawayView(g, uid) {
  if (!g) return undefined;
  return L.strip({
    title: g.title, winnersCount: g.winnersCount, participantCount: g.participants.size, entered: uid ? g.participants.has(uid) : undefined,
    status: g.winners ? 'finished' : 'active', endsAt: g.endsAt || undefined,
    winners: g.winners ? g.winners.map((id) => ({ userId: id, name: L.displayName(L.userById(id)) })) : undefined,
    isWinner: uid && g.winners ? g.winners.includes(uid) : undefined,
  });
}
function postView(c, p, uid) {
  const r = L.reactionSummary(p.reactions, uid);
  const a = L.userById(p.authorId);
  return L.strip({
    id: p.id, channelId: c.id, authorId: c.tools.signPosts ? p.authorId : undefined, authorName: c.tools.signPosts && a ? L.displayName(a) : undefined,
    text: p.text || undefined, mediaItems: p.mediaItems, mediaLayout: p.mediaLayout, mediaSpoiler: p.mediaSpoiler || undefined, spoiler: p.mediaSpoiler || undefined,
    createdAt: p.createdAt, updatedAt: p.updatedAt, reactions: r.reactions, myReaction: uid ? r.myReaction : undefined,
    commentCount: p.comments.filter((x) => !x.deleted).length, views: p.views.size,
    poll: pollView(p.poll, uid), giveaway: giveawayView(p.giveaway, uid),
  });
}

// ---------------------------------------------------------------- list, create, detail
route('GET', 'channels', (ctx) => {
  const me = ctx.me.id;
  const q = str(ctx.query.q).toLowerCase();
  let list = [...db.channels.values()].filter((c) => !c.deleted);
  if (q) {
    list = list.filter((c) => (c.accessType === 'public' || c.subscribers.has(me)) &&
      (c.title.toLowerCase().includes(q) || c.slug.includes(q) || (c.description || '').toLowerCase().includes(q) || c.id === q)).slice(0, 50);
  } else {
    list = list.filter((c) => c.subscribers.has(me));
  }
  const rows = list.map((c) => channelDto(c, me));
  rows.sort((a, b) => (a.lastActivityAt < b.lastActivityAt ? 1 : -1));
  return { channels: rows };
});
route('POST', 'channels', (ctx) => {
  const b = ctx.body;
  const title = str(b.title);
  if (!title || title.length > 64) fail(400, 'Название: от 1 до 64 символов', { code: 'BAD_TITLE' });
  const description = str(b.description);
  if (description.length > 500) fail(400, 'Описание не длиннее 500 символов', { code: 'BAD_DESCRIPTION' });
  const id = nextId();
  const slugBase = str(b.slug).toLowerCase().replace(/[^a-z0-9-]+/g, '-').replace(/^-|-$/g, '') || title.toLowerCase().replace(/[^a-z0-9]+/g, '-').replace(/^-|-$/g, '').slice(0, 40);
  let slug = slugBase || 'channel-' + id;
  if ([...db.channels.values()].some((c) => c.slug === slug)) slug = `${slug}-${id}`;
  const c = {
    id, ownerId: ctx.me.id, title, slug, description: description || null,
    accessType: ['public', 'private', 'closed'].includes(str(b.accessType)) ? str(b.accessType) : 'public',
    avatarKey: null, createdAt: nowIso(), subscribers: new Map(), blocked: new Set(), invites: new Map(), posts: [], scheduled: new Map(),
    tools: { signPosts: false, commentsEnabled: true, reactionsEnabled: true, profanityFilter: false }, reactionsAllowed: null, deleted: false,
    subscribeLog: [],
  };
  c.subscribers.set(ctx.me.id, { role: 'owner', at: nowIso(), lastReadId: '0' });
  db.channels.set(id, c);
  L.toUsers([ctx.me.id], 'rail:activity', {});
  return { ok: true, channel: channelDto(c, ctx.me.id) };
});
route('GET', 'channels/by-slug/:slug', (ctx) => {
  const slug = ctx.params.slug.toLowerCase();
  const c = [...db.channels.values()].find((x) => !x.deleted && x.slug === slug);
  if (!c) fail(404, 'Канал не найден', { code: 'CHANNEL_NOT_FOUND' });
  requireRead(c, ctx.me.id);
  return { channel: channelDto(c, ctx.me.id) };
});
// [inferred] channel detail
route('GET', 'channels/:id', (ctx) => {
  const c = requireChannel(ctx.params.id);
  requireRead(c, ctx.me.id);
  const role = roleOf(c, ctx.me.id);
  return {
    channel: channelDto(c, ctx.me.id), membership: role ? (role === 'owner' ? 'owner' : 'subscriber') : null, role,
    canPost: rank(c, ctx.me.id) >= 2, canEdit: rank(c, ctx.me.id) >= 3, settings: c.tools,
  };
});

// ---------------------------------------------------------------- subscribe
route('POST', 'channels/:id/subscribe', (ctx) => {
  const c = requireChannel(ctx.params.id);
  const me = ctx.me.id;
  if (c.subscribers.has(me)) return { ok: true, subscribed: true };
  if (c.blocked.has(me)) fail(403, 'Вы заблокированы в этом канале', { code: 'USER_BANNED' });
  if (c.accessType !== 'public') {
    const inv = [...c.invites.values()].find((i) => i.token === str(ctx.body.inviteToken).toLowerCase());
    if (!inv || !inv.isActive) fail(403, 'Канал закрытый, нужна ссылка-приглашение', { code: 'INVITE_REQUIRED' });
    inv.uses += 1;
  }
  const posts = livePosts(c);
  c.subscribers.set(me, { role: 'subscriber', at: nowIso(), lastReadId: posts.length ? posts[posts.length - 1].id : '0' });
  c.subscribeLog.push({ userId: me, at: Date.now(), kind: 'sub' });
  L.toUsers([me], 'rail:activity', {});
  return { ok: true, subscribed: true };
});
route('DELETE', 'channels/:id/subscribe', (ctx) => {
  const c = requireChannel(ctx.params.id);
  const sub = subOf(c, ctx.me.id);
  if (!sub) return { ok: true, subscribed: false };
  if (sub.role === 'owner') fail(400, 'Владелец не может отписаться от своего канала', { code: 'OWNER_CANNOT_LEAVE' });
  c.subscribers.delete(ctx.me.id);
  c.subscribeLog.push({ userId: ctx.me.id, at: Date.now(), kind: 'unsub' });
  if (L.rt.io) L.rt.io.in(L.userRoom(ctx.me.id)).socketsLeave('ch:' + c.id);
  L.toUsers([ctx.me.id], 'rail:activity', {});
  return { ok: true, subscribed: false };
});

// ---------------------------------------------------------------- posts
route('GET', 'channels/:id/posts', (ctx) => {
  const c = requireChannel(ctx.params.id);
  requireRead(c, ctx.me.id);
  const limit = L.clampInt(ctx.query.limit, 1, 100, 30);
  const before = str(ctx.query.before);
  const { items, hasMore } = L.page(livePosts(c), before, limit);
  for (const p of items) p.views.add(ctx.me.id);
  const sub = subOf(c, ctx.me.id);
  if (sub && !before && items.length) sub.lastReadId = items[items.length - 1].id;
  return { posts: items.map((p) => postView(c, p, ctx.me.id)), hasMore };
});

const BAD_WORDS = ['блять', 'сука', 'хуй', 'пизд', 'fuck'];
function buildPost(ctx, c, b) {
  const text = str(b.text);
  if (text.length > 4000) fail(400, 'Пост длиннее 4000 символов', { code: 'TEXT_TOO_LONG' });
  if (c.tools.profanityFilter && BAD_WORDS.some((w) => text.toLowerCase().includes(w))) fail(400, 'Пост не прошёл фильтр ненормативной лексики', { code: 'PROFANITY' });
  const uploads = dm.mediaFromUploads(ctx.me.id, dm.uploadIdsOf(b));
  let poll = null;
  if (b.poll) {
    const opts = Array.isArray(b.poll.options) ? b.poll.options.map((o) => str(typeof o === 'object' && o ? o.text : o)).filter(Boolean) : [];
    if (!str(b.poll.question) || opts.length < 2 || opts.length > 10) fail(400, 'Опрос: вопрос и от 2 до 10 вариантов', { code: 'BAD_POLL' });
    poll = { question: str(b.poll.question), options: opts, multiple: bool(b.poll.multiple || b.poll.multipleChoice), votes: new Map() };
  }
  let giveaway = null;
  if (b.giveaway) {
    giveaway = { title: str(b.giveaway.title) || 'Розыгрыш', winnersCount: L.clampInt(b.giveaway.winnersCount || b.giveaway.winners, 1, 100, 1), endsAt: str(b.giveaway.endsAt) || null, participants: new Set(), winners: null };
  }
  if (!text && !uploads.length && !poll && !giveaway) fail(400, 'Пустой пост', { code: 'EMPTY_POST' });
  return {
    id: nextId(), channelId: c.id, authorId: ctx.me.id, text: text || null, mediaItems: uploads.map(dm.mediaItemOf),
    mediaLayout: str(b.mediaLayout) || undefined, mediaSpoiler: bool(b.mediaSpoiler || b.spoiler), createdAt: nowIso(), updatedAt: undefined,
    reactions: new Map(), comments: [], views: new Set(), poll, giveaway, deleted: false,
  };
}
function publish(c, p) {
  p.id = nextId(); // keeps ids in publish order for paging
  p.createdAt = nowIso();
  c.posts.push(p);
  db.posts.set(p.id, p);
  L.toRooms(rooms(c), 'channel:post', { channelId: c.id, post: postView(c, p, null) });
  L.toRooms([...c.subscribers.keys()].map(L.userRoom), 'rail:activity', {});
}
// [inferred] create a post (text/media/poll/giveaway), or schedule it with publishAt
route('POST', 'channels/:id/posts', (ctx) => {
  const c = requireChannel(ctx.params.id);
  requireRank(c, ctx.me.id, 2, 'Публиковать могут владелец, администраторы и авторы');
  const p = buildPost(ctx, c, ctx.body);
  const at = Date.parse(str(ctx.body.publishAt || ctx.body.scheduledAt));
  if (Number.isFinite(at) && at > Date.now() + 1000) {
    const s = { id: nextId(), post: p, publishAt: new Date(at).toISOString(), authorId: ctx.me.id, status: 'scheduled', error: null };
    c.scheduled.set(s.id, s);
    return { ok: true, scheduled: true, scheduledPost: scheduledView(s) };
  }
  publish(c, p);
  return { ok: true, post: postView(c, p, ctx.me.id) };
});
function scheduledView(s) {
  return { id: s.id, publishAt: s.publishAt, authorName: L.displayName(L.userById(s.authorId)), status: s.status, preview: snippet(s.post), error: s.error || undefined };
}
const timer = setInterval(() => {
  for (const c of db.channels.values()) {
    if (c.deleted) continue;
    for (const [sid, s] of c.scheduled) {
      if (Date.parse(s.publishAt) <= Date.now()) { c.scheduled.delete(sid); publish(c, s.post); }
    }
  }
}, 1000);
timer.unref();

function postFor(ctx) {
  const p = db.posts.get(str(ctx.params.postId));
  if (!p || p.deleted) fail(404, 'Пост не найден', { code: 'POST_NOT_FOUND' });
  const c = requireChannel(p.channelId);
  requireRead(c, ctx.me.id);
  return { c, p };
}
route('PATCH', 'channel-posts/:postId', (ctx) => {
  const { c, p } = postFor(ctx);
  if (p.authorId !== ctx.me.id && rank(c, ctx.me.id) < 3) fail(403, 'Недостаточно прав', { code: 'PERMISSION_DENIED' });
  const text = str(ctx.body.text);
  if (text.length > 4000) fail(400, 'Пост длиннее 4000 символов', { code: 'TEXT_TOO_LONG' });
  if (!text && !p.mediaItems.length && !p.poll && !p.giveaway) fail(400, 'Пустой пост', { code: 'EMPTY_POST' });
  p.text = text || null;
  p.updatedAt = nowIso();
  L.toRooms(rooms(c), 'channel:post:updated', { channelId: c.id, postId: p.id, text: p.text || '', post: postView(c, p, null) });
  return { ok: true, post: postView(c, p, ctx.me.id) };
});
route('POST', 'channel-posts/:postId/delete', (ctx) => {
  const { c, p } = postFor(ctx);
  if (p.authorId !== ctx.me.id && rank(c, ctx.me.id) < 3) fail(403, 'Недостаточно прав', { code: 'PERMISSION_DENIED' });
  p.deleted = true;
  L.toRooms(rooms(c), 'channel:post:deleted', { channelId: c.id, postId: p.id, id: p.id });
  return { ok: true };
});
// [inferred] reactions on posts
function reactPost(ctx, emoji) {
  const { c, p } = postFor(ctx);
  if (emoji) {
    if (!c.tools.reactionsEnabled) fail(403, 'Реакции в канале отключены', { code: 'REACTIONS_DISABLED' });
    if (Array.isArray(c.reactionsAllowed) && !c.reactionsAllowed.includes(emoji)) fail(403, 'Эта реакция недоступна', { code: 'REACTION_NOT_ALLOWED' });
    p.reactions.set(ctx.me.id, emoji);
  } else p.reactions.delete(ctx.me.id);
  const all = L.reactionSummary(p.reactions, null);
  L.toRooms(rooms(c), 'channel:post:reaction', { channelId: c.id, postId: p.id, reactions: all.reactions });
  const r = L.reactionSummary(p.reactions, ctx.me.id);
  return { ok: true, reactions: r.reactions, myReaction: r.myReaction };
}
route('POST', 'channel-posts/:postId/reactions', (ctx) => reactPost(ctx, str(ctx.body.emoji) || null));
route('DELETE', 'channel-posts/:postId/reactions', (ctx) => reactPost(ctx, null));
// [inferred] poll vote: { optionIndices:[..] } or { optionIndex }; an empty list retracts
route('POST', 'channel-posts/:postId/poll/vote', (ctx) => {
  const { c, p } = postFor(ctx);
  if (!p.poll) fail(400, 'В посте нет опроса', { code: 'NO_POLL' });
  let idx = Array.isArray(ctx.body.optionIndices) ? ctx.body.optionIndices : ctx.body.optionIndex !== undefined ? [ctx.body.optionIndex] : [];
  idx = [...new Set(idx.map(Number))];
  if (idx.some((i) => !Number.isInteger(i) || i < 0 || i >= p.poll.options.length)) fail(400, 'Неверный вариант', { code: 'BAD_OPTION' });
  if (idx.length > 1 && !p.poll.multiple) fail(400, 'Можно выбрать один вариант', { code: 'SINGLE_CHOICE' });
  if (idx.length) p.poll.votes.set(ctx.me.id, idx); else p.poll.votes.delete(ctx.me.id);
  L.toRooms(rooms(c), 'poll:updated', { channelId: c.id, postId: p.id, poll: pollView(p.poll, null) });
  return { ok: true, poll: pollView(p.poll, ctx.me.id) };
});

// Giveaways: enter, and draw (owner/admin; 'draw' | 'finish' | 'pick' accepted)
route('POST', 'channel-posts/:postId/:action', (ctx) => {
  const m = /^giveaway-(enter|leave|draw|finish|pick|draw-winners)$/.exec(ctx.params.action);
  if (!m) fail(404, 'NOT_FOUND');
  const { c, p } = postFor(ctx);
  const g = p.giveaway;
  if (!g) fail(400, 'В посте нет розыгрыша', { code: 'NO_GIVEAWAY' });
  if (m[1] === 'enter') {
    if (g.winners) fail(409, 'Розыгрыш завершён', { code: 'GIVEAWAY_FINISHED' });
    if (!subOf(c, ctx.me.id)) fail(403, 'Подпишитесь на канал, чтобы участвовать', { code: 'NOT_SUBSCRIBED' });
    g.participants.add(ctx.me.id);
  } else if (m[1] === 'leave') {
    if (!g.winners) g.participants.delete(ctx.me.id);
  } else {
    requireRank(c, ctx.me.id, 3);
    if (g.winners) fail(409, 'Розыгрыш уже завершён', { code: 'GIVEAWAY_FINISHED' });
    const pool = [...g.participants];
    for (let i = pool.length - 1; i > 0; i--) { const j = L.crypto.randomInt(0, i + 1); [pool[i], pool[j]] = [pool[j], pool[i]]; }
    g.winners = pool.slice(0, g.winnersCount);
    L.toRooms(rooms(c), 'channel:post:updated', { channelId: c.id, postId: p.id, post: postView(c, p, null) });
  }
  return { ok: true, giveaway: giveawayView(g, ctx.me.id) };
});

// Comments
function commentView(cm) {
  const u = L.userById(cm.userId);
  return L.strip({
    id: cm.id, userId: cm.userId, text: cm.text, createdAt: cm.createdAt, authorNickname: u && u.nickname ? u.nickname : undefined,
    authorDisplayId: u ? u.displayId : undefined, authorAvatarKey: u && u.avatarKey ? u.avatarKey : undefined, profileAvatarKey: u && u.avatarKey ? u.avatarKey : undefined,
  });
}
// [inferred] comment list
route('GET', 'channel-posts/:postId/comments', (ctx) => {
  const { p } = postFor(ctx);
  return { comments: p.comments.filter((x) => !x.deleted).map(commentView) };
});
route('POST', 'channel-posts/:postId/comments', (ctx) => {
  const { c, p } = postFor(ctx);
  if (!c.tools.commentsEnabled) fail(403, 'Комментарии отключены', { code: 'COMMENTS_DISABLED' });
  if (c.blocked.has(ctx.me.id)) fail(403, 'Вы заблокированы в этом канале', { code: 'USER_BANNED' });
  const text = str(ctx.body.text);
  if (!text || text.length > 1000) fail(400, 'Комментарий: от 1 до 1000 символов', { code: 'BAD_TEXT' });
  if (c.tools.profanityFilter && BAD_WORDS.some((w) => text.toLowerCase().includes(w))) fail(400, 'Комментарий не прошёл фильтр', { code: 'PROFANITY' });
  const cm = { id: nextId(), userId: ctx.me.id, text, createdAt: nowIso(), deleted: false };
  p.comments.push(cm);
  const count = p.comments.filter((x) => !x.deleted).length;
  L.toRooms(rooms(c), 'channel:comment', { channelId: c.id, postId: p.id, commentCount: count, comment: commentView(cm) });
  return { ok: true, comment: commentView(cm), commentCount: count };
});
route('DELETE', 'channel-posts/:postId/comments/:commentId', (ctx) => {
  const { c, p } = postFor(ctx);
  const cm = p.comments.find((x) => x.id === ctx.params.commentId && !x.deleted);
  if (!cm) fail(404, 'Комментарий не найден', { code: 'COMMENT_NOT_FOUND' });
  if (cm.userId !== ctx.me.id && rank(c, ctx.me.id) < 3) fail(403, 'Недостаточно прав', { code: 'PERMISSION_DENIED' });
  cm.deleted = true;
  L.toRooms(rooms(c), 'channel:comment', { channelId: c.id, postId: p.id, commentCount: p.comments.filter((x) => !x.deleted).length });
  return { ok: true };
});

// ---------------------------------------------------------------- management (base = channels/{id})
route('PATCH', 'channels/:id', (ctx) => {
  const c = requireChannel(ctx.params.id);
  requireRank(c, ctx.me.id, 3);
  const b = ctx.body;
  if (b.title !== undefined) { const t = str(b.title); if (!t || t.length > 64) fail(400, 'Название: от 1 до 64 символов', { code: 'BAD_TITLE' }); c.title = t; }
  if (b.description !== undefined) { const d = str(b.description); if (d.length > 500) fail(400, 'Описание не длиннее 500 символов', { code: 'BAD_DESCRIPTION' }); c.description = d || null; }
  if (b.accessType !== undefined) { if (!['public', 'private', 'closed'].includes(str(b.accessType))) fail(400, 'BAD_ACCESS_TYPE'); c.accessType = str(b.accessType); }
  if (b.avatarUploadId) {
    const up = db.uploads.get(str(b.avatarUploadId));
    if (!up || up.ownerId !== ctx.me.id) fail(400, 'Файл не найден, загрузите снова', { code: 'UPLOAD_NOT_FOUND' });
    c.avatarKey = up.storageKey;
  }
  L.toRooms(rooms(c), 'channel:post:updated', { channelId: c.id });
  return { ok: true, channel: channelDto(c, ctx.me.id) };
});
route('POST', 'channels/:id/delete', (ctx) => {
  const c = requireChannel(ctx.params.id);
  requireRank(c, ctx.me.id, 4, 'Удалить канал может только владелец');
  const subs = [...c.subscribers.keys()];
  c.deleted = true;
  L.toUsers(subs, 'rail:activity', {});
  return { ok: true };
});

function inviteView(c, i) { return { id: i.id, token: i.token, isActive: i.isActive, uses: i.uses, createdAt: i.createdAt, link: `/invite?token=${i.token}` }; }
route('GET', 'channels/:id/invites', (ctx) => { // [inferred]
  const c = requireChannel(ctx.params.id);
  requireRank(c, ctx.me.id, 3);
  return { invites: [...c.invites.values()].map((i) => inviteView(c, i)) };
});
route('POST', 'channels/:id/invites', (ctx) => {
  const c = requireChannel(ctx.params.id);
  requireRank(c, ctx.me.id, 3);
  const i = { id: nextId(), token: hex(16), isActive: true, uses: 0, createdAt: nowIso() };
  c.invites.set(i.id, i);
  return { ok: true, invite: inviteView(c, i), token: i.token };
});
route('PATCH', 'channels/:id/invites/:inviteId', (ctx) => {
  const c = requireChannel(ctx.params.id);
  requireRank(c, ctx.me.id, 3);
  const i = c.invites.get(ctx.params.inviteId);
  if (!i) fail(404, 'Приглашение не найдено', { code: 'INVITE_NOT_FOUND' });
  if (ctx.body.isActive !== undefined) i.isActive = bool(ctx.body.isActive);
  return { ok: true, invite: inviteView(c, i) };
});
route('DELETE', 'channels/:id/invites/:inviteId', (ctx) => {
  const c = requireChannel(ctx.params.id);
  requireRank(c, ctx.me.id, 3);
  if (!c.invites.delete(ctx.params.inviteId)) fail(404, 'Приглашение не найдено', { code: 'INVITE_NOT_FOUND' });
  return { ok: true };
});
L.hooks.channelInvitePreview = (token, uid) => {
  const t = str(token).toLowerCase();
  for (const c of db.channels.values()) {
    if (c.deleted) continue;
    const i = [...c.invites.values()].find((x) => x.token === t && x.isActive);
    if (!i) continue;
    const sub = subOf(c, uid);
    return {
      targetType: 'channel', inviteType: 'channel', channel: { id: c.id, title: c.title, isPrivate: c.accessType !== 'public', subscriberCount: c.subscribers.size, avatarStorageKey: c.avatarKey || undefined },
      membership: { isSubscribed: !!sub, isMember: !!sub, isOwner: !!sub && sub.role === 'owner' },
    };
  }
  return null;
};

route('GET', 'channels/:id/subscribers', (ctx) => { // [inferred]
  const c = requireChannel(ctx.params.id);
  requireRank(c, ctx.me.id, 3);
  return {
    subscribers: [...c.subscribers].map(([uid, s]) => { const u = L.userById(uid); return u ? Object.assign(L.userCard(u), { role: s.role, subscribedAt: s.at }) : null; }).filter(Boolean),
  };
});
route('PUT', 'channels/:id/members/:userId/role', (ctx) => {
  const c = requireChannel(ctx.params.id);
  requireRank(c, ctx.me.id, 3);
  const sub = subOf(c, ctx.params.userId);
  if (!sub) fail(404, 'Подписчик не найден', { code: 'SUBSCRIBER_NOT_FOUND' });
  if (sub.role === 'owner') fail(403, 'Нельзя изменить роль владельца', { code: 'PERMISSION_DENIED' });
  const role = ctx.body.role === null || ctx.body.role === undefined || str(ctx.body.role) === '' ? 'subscriber' : str(ctx.body.role);
  if (!['admin', 'publisher', 'subscriber'].includes(role)) fail(400, 'Неизвестная роль', { code: 'BAD_ROLE' });
  if (ROLE_RANK[role] >= rank(c, ctx.me.id) || ROLE_RANK[sub.role] >= rank(c, ctx.me.id)) fail(403, 'Недостаточно прав', { code: 'PERMISSION_DENIED' });
  sub.role = role;
  return { ok: true, role: role === 'subscriber' ? null : role };
});
function removeSubscriber(ctx, block) {
  const c = requireChannel(ctx.params.id);
  requireRank(c, ctx.me.id, 3);
  const uid = ctx.params.userId;
  const sub = subOf(c, uid);
  if (sub && ROLE_RANK[sub.role] >= rank(c, ctx.me.id)) fail(403, 'Недостаточно прав', { code: 'PERMISSION_DENIED' });
  if (!sub && !block) fail(404, 'Подписчик не найден', { code: 'SUBSCRIBER_NOT_FOUND' });
  c.subscribers.delete(uid);
  if (block) c.blocked.add(uid);
  if (L.rt.io) L.rt.io.in(L.userRoom(uid)).socketsLeave('ch:' + c.id);
  L.toUsers([uid], 'rail:activity', {});
  return { ok: true };
}
route('POST', 'channels/:id/subscribers/:userId/block', (ctx) => removeSubscriber(ctx, true));
route('DELETE', 'channels/:id/subscribers/:userId/block', (ctx) => { // [inferred] unblock
  const c = requireChannel(ctx.params.id);
  requireRank(c, ctx.me.id, 3);
  c.blocked.delete(ctx.params.userId);
  return { ok: true };
});
route('DELETE', 'channels/:id/subscribers/:userId', (ctx) => removeSubscriber(ctx, false));

route('GET', 'channels/:id/tools-settings', (ctx) => {
  const c = requireChannel(ctx.params.id);
  requireRead(c, ctx.me.id);
  return { settings: c.tools, canEdit: rank(c, ctx.me.id) >= 3 };
});
route('PATCH', 'channels/:id/tools-settings', (ctx) => {
  const c = requireChannel(ctx.params.id);
  requireRank(c, ctx.me.id, 3);
  for (const k of Object.keys(c.tools)) if (ctx.body[k] !== undefined) c.tools[k] = bool(ctx.body[k]);
  return { ok: true, settings: c.tools };
});
route('GET', 'channels/:id/reactions-settings', (ctx) => { // [inferred]
  const c = requireChannel(ctx.params.id);
  requireRead(c, ctx.me.id);
  return { allowed: c.reactionsAllowed };
});
route('PUT', 'channels/:id/reactions-settings', (ctx) => { // [inferred]
  const c = requireChannel(ctx.params.id);
  requireRank(c, ctx.me.id, 3);
  const a = ctx.body.allowed;
  c.reactionsAllowed = Array.isArray(a) ? [...new Set(a.map(String))] : null;
  return { ok: true, allowed: c.reactionsAllowed };
});

route('GET', 'channels/:id/scheduled-posts', (ctx) => {
  const c = requireChannel(ctx.params.id);
  requireRank(c, ctx.me.id, 2);
  return { posts: [...c.scheduled.values()].sort((a, b) => (a.publishAt < b.publishAt ? -1 : 1)).map(scheduledView) };
});
function scheduledFor(ctx) {
  const c = requireChannel(ctx.params.id);
  requireRank(c, ctx.me.id, 2);
  const s = c.scheduled.get(ctx.params.sid);
  if (!s) fail(404, 'Запланированный пост не найден', { code: 'SCHEDULED_NOT_FOUND' });
  return { c, s };
}
route('POST', 'channels/:id/scheduled-posts/:sid/publish', (ctx) => {
  const { c, s } = scheduledFor(ctx);
  c.scheduled.delete(s.id);
  publish(c, s.post);
  return { ok: true, post: postView(c, s.post, ctx.me.id) };
});
route('PATCH', 'channels/:id/scheduled-posts/:sid', (ctx) => {
  const { c, s } = scheduledFor(ctx);
  if (bool(ctx.body.publishNow)) {
    c.scheduled.delete(s.id);
    publish(c, s.post);
    return { ok: true, post: postView(c, s.post, ctx.me.id) };
  }
  if (ctx.body.publishAt !== undefined) {
    const at = Date.parse(str(ctx.body.publishAt));
    if (!Number.isFinite(at)) fail(400, 'Неверная дата', { code: 'BAD_DATE' });
    s.publishAt = new Date(at).toISOString();
  }
  if (ctx.body.text !== undefined) s.post.text = str(ctx.body.text) || null;
  return { ok: true, scheduledPost: scheduledView(s) };
});
route('DELETE', 'channels/:id/scheduled-posts/:sid', (ctx) => {
  const { c, s } = scheduledFor(ctx);
  c.scheduled.delete(s.id);
  return { ok: true };
});

route('GET', 'channels/:id/stats', (ctx) => {
  const c = requireChannel(ctx.params.id);
  requireRank(c, ctx.me.id, 3);
  const days = [7, 30, 90].includes(Number(ctx.query.days)) ? Number(ctx.query.days) : 7;
  const since = Date.now() - days * 86400e3;
  const posts = livePosts(c).filter((p) => Date.parse(p.createdAt) >= since);
  const totalViews = posts.reduce((s, p) => s + p.views.size, 0);
  const viewsByDay = [];
  for (let d = days - 1; d >= 0; d--) {
    const start = new Date(Date.now() - d * 86400e3); start.setUTCHours(0, 0, 0, 0);
    const end = start.getTime() + 86400e3;
    viewsByDay.push({ date: start.toISOString().slice(0, 10), count: posts.filter((p) => Date.parse(p.createdAt) >= start.getTime() && Date.parse(p.createdAt) < end).reduce((s, p) => s + p.views.size, 0) });
  }
  return {
    subscribers: c.subscribers.size, newSubscribers: c.subscribeLog.filter((e) => e.kind === 'sub' && e.at >= since).length,
    totalViews, avgViews: posts.length ? Math.round(totalViews / posts.length) : 0, postCount: posts.length,
    totalReactions: posts.reduce((s, p) => s + p.reactions.size, 0), totalComments: posts.reduce((s, p) => s + p.comments.filter((x) => !x.deleted).length, 0),
    viewsByDay,
    posts: posts.slice(-20).reverse().map((p) => ({ id: p.id, text: snippet(p), mediaKind: p.mediaItems[0] ? p.mediaItems[0].kind : undefined, views: p.views.size, reactions: p.reactions.size, comments: p.comments.filter((x) => !x.deleted).length })),
  };
});

// ---------------------------------------------------------------- socket
L.onSocket((socket, user) => {
  L.sock(socket, 'channel:join', (p) => {
    const c = getChannel(p.channelId);
    if (!c) L.fail(404, 'Канал не найден', { code: 'CHANNEL_NOT_FOUND' });
    if (!canRead(c, user.id)) L.fail(403, 'Канал закрытый', { code: 'PRIVATE_CHANNEL' });
    socket.join('ch:' + c.id);
  });
  L.sock(socket, 'channel:leave', (p) => { socket.leave('ch:' + str(p.channelId)); });
});

module.exports = { getChannel };
