// Stand-in for the LORROLIA app's backend, written from the app's calls (not from any real server).
// dm.js: direct messages. History paging, pins, reactions over REST; send/edit/delete, delivered,
// read and typing over socket.io (chat:*). E2EE envelopes are stored and returned verbatim.
'use strict';
const L = require('./lib');
const { db, route, fail, str, nowIso, nextId } = L;

db.dms = new Map(); // id -> message
db.dmByPair = new Map(); // pairKey -> [message] oldest -> newest
db.dmPins = new Map(); // pairKey -> [messageId] newest pin first
db.dmCut = new Map(); // `${userId}|${peerId}` -> id; messages with id <= cut are hidden for userId
db.blocks = new Map(); // userId -> Set(blocked userIds)

const pairKey = (a, b) => [String(a), String(b)].sort().join('|');
const cutOf = (userId, peerId) => Number(db.dmCut.get(`${userId}|${peerId}`) || 0);
function visibleFor(userId, m) {
  const peer = m.senderId === userId ? m.receiverId : m.senderId;
  return !m.deleted && Number(m.id) > cutOf(userId, peer);
}
function pairMessages(a, b) {
  return db.dmByPair.get(pairKey(a, b)) || [];
}
function isBlocked(byUserId, userId) {
  const s = db.blocks.get(byUserId);
  return !!(s && s.has(userId));
}

const E2EE_SNIPPET = '🔒 Зашифрованное сообщение';
function snippetOf(m) {
  if (m.messageType === 'call') return 'Звонок';
  if (m.messageType === 'gift') return 'Подарок';
  if (m.e2ee) return E2EE_SNIPPET;
  if (m.text) return m.text.slice(0, 120);
  return m.mediaItems.length || m.uploadIds.length ? 'Вложение' : 'Сообщение';
}

// DmMessageDto as seen by `viewerId` (myReaction is per viewer).
function dmView(m, viewerId) {
  const r = L.reactionSummary(m.reactions, viewerId);
  return L.strip({
    id: m.id,
    senderId: m.senderId,
    receiverId: m.receiverId,
    text: m.e2ee ? undefined : m.text || undefined,
    e2ee: m.e2ee,
    e2eeVersion: m.e2ee ? m.e2eeVersion : undefined,
    ciphertext: m.ciphertext,
    nonce: m.nonce,
    ephemeralPublicKey: m.ephemeralPublicKey,
    deviceBundle: m.deviceBundle,
    createdAt: m.createdAt,
    updatedAt: m.updatedAt,
    deliveredAt: m.deliveredAt,
    readAt: m.readAt,
    mediaItems: m.mediaItems,
    mediaLayout: m.mediaLayout,
    mediaSpoiler: m.mediaSpoiler,
    replyToMessageId: m.replyToMessageId,
    replySnapshot: m.replySnapshot,
    forwardPost: m.forwardPost,
    messageType: m.messageType,
    call: m.call,
    gift: m.gift,
    reactions: r.reactions,
    myReaction: r.myReaction || undefined,
  });
}

// Envelope fields of a chat:send / chat:update payload, validated.
function envelopeOf(p) {
  const e2ee = p.e2ee === true || p.e2ee === 'true' || !!p.deviceBundle;
  const out = { e2ee, text: null, e2eeVersion: null, ciphertext: undefined, nonce: undefined, ephemeralPublicKey: undefined, deviceBundle: undefined };
  if (e2ee) {
    out.e2eeVersion = str(p.e2eeVersion) || (p.deviceBundle ? 'nacl-box-v1-bundle' : 'nacl-box-v1');
    if (p.deviceBundle !== undefined && p.deviceBundle !== null) {
      const b = p.deviceBundle;
      if (typeof b !== 'object' || Array.isArray(b)) fail(400, 'BAD_DEVICE_BUNDLE');
      const ids = Object.keys(b);
      if (!ids.length || ids.length > 32) fail(400, 'BAD_DEVICE_BUNDLE');
      for (const id of ids) {
        const env = b[id];
        if (!env || typeof env !== 'object' || !env.ciphertext || !env.nonce || !env.ephemeralPublicKey) fail(400, 'BAD_DEVICE_BUNDLE');
      }
      out.deviceBundle = b;
    }
    if (p.ciphertext !== undefined && p.ciphertext !== null) out.ciphertext = String(p.ciphertext);
    if (p.nonce) out.nonce = String(p.nonce);
    if (p.ephemeralPublicKey) out.ephemeralPublicKey = String(p.ephemeralPublicKey);
    if (!out.deviceBundle && !out.ciphertext) fail(400, 'MISSING_CIPHERTEXT');
  } else {
    const t = str(p.text);
    if (t.length > 2000) fail(400, 'Сообщение длиннее 2000 символов', { code: 'TEXT_TOO_LONG' });
    out.text = t || null;
  }
  return out;
}

function uploadIdsOf(p) {
  let ids = [];
  if (Array.isArray(p.uploadIds)) ids = p.uploadIds.map(String);
  else if (typeof p.uploadIds === 'string') ids = p.uploadIds.split(',');
  if (!ids.length && typeof p.uploadIdsCsv === 'string') ids = p.uploadIdsCsv.split(',');
  if (!ids.length && p.uploadId) ids = String(p.uploadId).split(',');
  ids = [...new Set(ids.map((s) => s.trim()).filter(Boolean))];
  if (ids.length > 10) fail(400, 'Не больше 10 вложений', { code: 'TOO_MANY_ATTACHMENTS' });
  return ids;
}
// Resolves upload ids owned by userId into media items (shared with group chats and channels).
function mediaFromUploads(userId, ids) {
  return ids.map((id) => {
    const up = db.uploads && db.uploads.get(id);
    if (!up || up.ownerId !== userId) fail(400, 'Вложение не найдено, загрузите снова', { code: 'UPLOAD_NOT_FOUND' });
    return up;
  });
}
function mediaItemOf(up) {
  return L.strip({
    storageKey: up.storageKey,
    kind: up.mediaKind,
    mime: up.mime,
    name: up.name,
    size: up.size,
    audio: up.audioTitle ? { title: up.audioTitle } : undefined,
  });
}

// Creates and stores a DM (also used by calls.js for call-log cards).
function createDm(senderId, receiverId, fields) {
  const m = Object.assign({
    id: nextId(), senderId, receiverId, createdAt: nowIso(), updatedAt: undefined, deliveredAt: undefined, readAt: undefined,
    e2ee: false, e2eeVersion: null, text: null, mediaItems: [], uploadIds: [], reactions: new Map(), deleted: false,
  }, fields);
  db.dms.set(m.id, m);
  const k = pairKey(senderId, receiverId);
  if (!db.dmByPair.has(k)) db.dmByPair.set(k, []);
  db.dmByPair.get(k).push(m);
  return m;
}
// Sends a DM event to both parties, each with their own view; `exceptSocket` skips the emitter.
function emitDm(event, m, exceptSocket) {
  if (!L.rt.io) return;
  for (const uid of new Set([m.senderId, m.receiverId])) {
    let target = L.rt.io.to(L.userRoom(uid));
    if (exceptSocket) target = target.except(exceptSocket.id);
    target.emit(event, dmView(m, uid));
  }
  L.toUsers([m.senderId, m.receiverId], 'rail:activity', {});
}
function deliverNew(m, exceptSocket) {
  emitDm('chat:receive', m, exceptSocket);
}

function getDm(id, userId) {
  const m = db.dms.get(str(id));
  if (!m || m.deleted || (m.senderId !== userId && m.receiverId !== userId)) return null;
  return m;
}

// ---------------------------------------------------------------- REST
route('GET', 'messages/:peerId', (ctx) => {
  const peer = L.findUser(ctx.params.peerId);
  if (!peer) fail(404, 'Пользователь не найден', { code: 'USER_NOT_FOUND' });
  const limit = L.clampInt(ctx.query.limit, 1, 100, 50);
  const list = pairMessages(ctx.me.id, peer.id).filter((m) => visibleFor(ctx.me.id, m));
  const { items, hasMore } = L.page(list, str(ctx.query.before), limit);
  return { messages: items.map((m) => dmView(m, ctx.me.id)), hasMore, pageSize: limit };
});

route('GET', 'messages/:peerId/pinned-messages', (ctx) => {
  const peer = L.findUser(ctx.params.peerId);
  if (!peer) fail(404, 'Пользователь не найден', { code: 'USER_NOT_FOUND' });
  const ids = db.dmPins.get(pairKey(ctx.me.id, peer.id)) || [];
  const rows = ids.map((id) => db.dms.get(id)).filter((m) => m && visibleFor(ctx.me.id, m)).map((m) => ({
    messageId: m.id, id: m.id, snippet: snippetOf(m), senderId: m.senderId, createdAt: m.createdAt, e2ee: m.e2ee,
  }));
  return { pinnedMessages: rows, pinned: rows };
});

function pinAction(ctx, pin) {
  const m = getDm(ctx.params.messageId, ctx.me.id);
  if (!m) {
    if (L.hooks.gcPin) return L.hooks.gcPin(ctx, pin);
    fail(404, 'Сообщение не найдено', { code: 'MESSAGE_NOT_FOUND' });
  }
  const k = pairKey(m.senderId, m.receiverId);
  const list = (db.dmPins.get(k) || []).filter((id) => id !== m.id);
  if (pin) list.unshift(m.id);
  db.dmPins.set(k, list);
  L.toUsers([m.senderId, m.receiverId], 'pinned:updated', { scope: 'dm', messageId: m.id, pinned: pin });
  return { ok: true, pinned: pin, messageId: m.id };
}
route('POST', 'messages/:messageId/pin', (ctx) => pinAction(ctx, true));
route('POST', 'messages/:messageId/unpin', (ctx) => pinAction(ctx, false));

function reactAction(ctx, emoji) {
  const m = getDm(ctx.params.messageId, ctx.me.id);
  if (!m) {
    if (L.hooks.gcReact) return L.hooks.gcReact(ctx, emoji);
    fail(404, 'Сообщение не найдено', { code: 'MESSAGE_NOT_FOUND' });
  }
  if (m.messageType === 'call') fail(400, 'На звонок нельзя реагировать', { code: 'NOT_REACTABLE' });
  if (emoji) {
    if (emoji.length > 16) fail(400, 'BAD_EMOJI');
    m.reactions.set(ctx.me.id, emoji);
    const owner = m.senderId;
    if (owner !== ctx.me.id) L.bumpMark(owner, 'dm:' + ctx.me.id, 'reactions');
  } else {
    m.reactions.delete(ctx.me.id);
  }
  for (const uid of new Set([m.senderId, m.receiverId])) {
    const r = L.reactionSummary(m.reactions, uid);
    L.toUsers([uid], 'message:reaction', { messageId: m.id, reactions: r.reactions, myReaction: r.myReaction });
  }
  const r = L.reactionSummary(m.reactions, ctx.me.id);
  return { ok: true, messageId: m.id, reactions: r.reactions, myReaction: r.myReaction };
}
route('POST', 'messages/:messageId/reactions', (ctx) => {
  const emoji = str(ctx.body.emoji);
  const action = str(ctx.body.action);
  if (action === 'delete' || !emoji) return reactAction(ctx, null);
  return reactAction(ctx, emoji);
});
route('DELETE', 'messages/:messageId/reactions', (ctx) => reactAction(ctx, null));

// ---------------------------------------------------------------- socket
L.onSocket((socket, user) => {
  const me = user.id;

  L.sock(socket, 'chat:send', (p) => {
    const peer = L.findUser(p.receiverId || p.peerId);
    if (!peer) L.fail(404, 'Пользователь не найден', { code: 'USER_NOT_FOUND' });
    if (isBlocked(peer.id, me)) L.fail(403, 'Пользователь ограничил входящие сообщения', { code: 'BLOCKED' });
    const env = envelopeOf(p);
    const uploads = mediaFromUploads(me, uploadIdsOf(p));
    if (!env.e2ee && !env.text && !uploads.length && !p.forwardPost) L.fail(400, 'Пустое сообщение', { code: 'EMPTY_MESSAGE' });
    let replySnapshot;
    const replyTo = str(p.replyToMessageId);
    const orig = replyTo ? getDm(replyTo, me) : null;
    if (orig) {
      replySnapshot = {
        senderId: orig.senderId,
        senderName: L.displayName(L.userById(orig.senderId)),
        text: orig.e2ee ? '[E2EE]' : orig.text || '',
        createdAt: orig.createdAt,
        hasMedia: orig.uploadIds.length > 0 || orig.mediaItems.length > 0,
      };
    }
    const m = createDm(me, peer.id, Object.assign(env, {
      uploadIds: uploads.map((u) => u.id),
      // For E2EE messages the attachment metadata lives inside the ciphertext.
      mediaItems: env.e2ee ? [] : uploads.map(mediaItemOf),
      mediaLayout: str(p.mediaLayout) || undefined,
      mediaSpoiler: p.mediaSpoiler === true ? true : undefined,
      replyToMessageId: orig ? orig.id : undefined,
      replySnapshot,
      forwardPost: p.forwardPost && typeof p.forwardPost === 'object' ? p.forwardPost : undefined,
      clientMessageId: str(p.clientMessageId) || undefined,
    }));
    for (const up of uploads) up.refs = (up.refs || 0) + 1;
    deliverNew(m, socket);
    return { ok: true, message: dmView(m, me) };
  });

  L.sock(socket, 'chat:update', (p) => {
    const m = getDm(p.messageId, me);
    if (!m) L.fail(404, 'Сообщение не найдено', { code: 'MESSAGE_NOT_FOUND' });
    if (m.senderId !== me) L.fail(403, 'Можно изменить только своё сообщение', { code: 'NOT_OWNER' });
    if (m.messageType === 'call' || m.messageType === 'gift') L.fail(400, 'Это сообщение нельзя изменить', { code: 'NOT_EDITABLE' });
    const env = envelopeOf(p);
    if (!env.e2ee && !env.text && !m.uploadIds.length) L.fail(400, 'Пустое сообщение', { code: 'EMPTY_MESSAGE' });
    Object.assign(m, env, { updatedAt: nowIso() });
    emitDm('chat:updated', m, socket);
    return { ok: true, message: dmView(m, me) };
  });

  L.sock(socket, 'chat:delete', (p) => {
    const m = getDm(p.messageId || p.id, me);
    if (!m) L.fail(404, 'Сообщение не найдено', { code: 'MESSAGE_NOT_FOUND' });
    m.deleted = true;
    const k = pairKey(m.senderId, m.receiverId);
    db.dmPins.set(k, (db.dmPins.get(k) || []).filter((id) => id !== m.id));
    L.rt.io.to([L.userRoom(m.senderId), L.userRoom(m.receiverId)]).except(socket.id)
      .emit('chat:deleted', { id: m.id, messageId: m.id, peerIds: [m.senderId, m.receiverId] });
    L.toUsers([m.senderId, m.receiverId], 'rail:activity', {});
    return { ok: true, id: m.id };
  });

  L.sock(socket, 'chat:read', (p) => {
    const partner = str(p.partnerId);
    const through = Number(str(p.throughMessageId)) || Infinity;
    const now = nowIso();
    const ids = [];
    for (const m of pairMessages(me, partner)) {
      if (m.senderId === partner && m.receiverId === me && !m.deleted && !m.readAt && Number(m.id) <= through) {
        m.readAt = now;
        if (!m.deliveredAt) m.deliveredAt = now;
        ids.push(m.id);
      }
    }
    if (ids.length) {
      L.toUsers([partner], 'chat:receipt', { type: 'read', messageIds: ids, readAt: now, readerId: me });
      L.toUsers([me], 'rail:activity', {});
    }
  });

  L.sock(socket, 'chat:delivered-sync', (p) => {
    const partner = str(p.partnerId);
    const now = nowIso();
    const ids = [];
    for (const m of pairMessages(me, partner)) {
      if (m.senderId === partner && m.receiverId === me && !m.deleted && !m.deliveredAt) {
        m.deliveredAt = now;
        ids.push(m.id);
      }
    }
    if (ids.length) L.toUsers([partner], 'chat:receipt', { type: 'delivered', messageIds: ids, deliveredAt: now });
  });

  for (const [ev, active] of [['chat:typing-start', true], ['chat:typing-stop', false]]) {
    L.sock(socket, ev, (p) => {
      const partner = str(p.partnerId);
      if (partner && partner !== me && L.userById(partner)) L.toUsers([partner], 'chat:typing', { fromId: me, active });
    });
  }
});

module.exports = {
  pairKey, pairMessages, visibleFor, cutOf, dmView, snippetOf, createDm, deliverNew, emitDm, isBlocked,
  uploadIdsOf, mediaFromUploads, mediaItemOf, E2EE_SNIPPET,
};
