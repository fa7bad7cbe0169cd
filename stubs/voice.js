// Stand-in for the LORROLIA app's backend, written from the app's calls (not from any real server).
// voice.js: voice rooms (voice topics of advanced group chats): roster, mute/deafen/speaking/media
// state, moderation, room permissions and event log, and the WebRTC signalling relay
// (voice:offer/answer/ice-candidate/renegotiate-request) between participants' sockets.
'use strict';
const L = require('./lib');
const { db, route, fail, str, nowIso, nextId } = L;
const G = require('./groups');

db.voiceRooms = new Map(); // `${chatId}:${topicId}` -> { chatId, topicId, participants: Map(userId -> p), bans: Map, events: [] }

const roomKey = (c, t) => `${c}:${t}`;
const roomName = (c, t) => `voice:${c}:${t}`;
function roomOf(chatId, topicId, create) {
  const k = roomKey(chatId, topicId);
  if (!db.voiceRooms.has(k) && create) db.voiceRooms.set(k, { chatId, topicId, participants: new Map(), bans: new Map(), events: [] });
  return db.voiceRooms.get(k) || null;
}
function participantView(room, p) {
  const u = L.userById(p.userId);
  const chat = G.getChat(room.chatId);
  const mem = chat ? G.memberOf(chat, p.userId) : null;
  return L.strip({
    userId: p.userId, clientId: p.clientId, socketId: p.socketId, topicId: room.topicId, muted: p.muted, deafened: p.deafened,
    lockedMuted: p.lockedMuted, lockedDeafened: p.lockedDeafened, speaking: p.speaking, webcamOn: p.webcamOn, screenSharing: p.screenSharing,
    watchingUserId: p.watchingUserId || undefined, webcamMid: p.webcamMid, screenMid: p.screenMid,
    displayId: u ? u.displayId : undefined, nickname: u && u.nickname ? u.nickname : undefined, isPremium: false,
    isOwner: !!mem && mem.role === 'owner', role: mem ? mem.role : undefined,
    profileAvatarKey: u && u.avatarKey ? u.avatarKey : undefined, avatarKey: u && u.avatarKey ? u.avatarKey : undefined,
  });
}
function roster(room) {
  return [...room.participants.values()].map((p) => participantView(room, p));
}
function broadcastRoster(room) {
  const chat = G.getChat(room.chatId);
  const participants = roster(room);
  const payload = {
    chatId: room.chatId, topicId: room.topicId, participants, memberCount: participants.length,
    sessionCount: participants.length, uniqueUserCount: new Set(participants.map((p) => p.userId)).size,
  };
  const rooms = [roomName(room.chatId, room.topicId)].concat(chat ? G.chatRooms(chat) : []);
  L.toRooms(rooms, 'voice:updated', payload);
}
function logEvent(room, text) {
  const chat = G.getChat(room.chatId);
  const topic = chat && chat.topics.get(room.topicId);
  const ev = { id: nextId(), text, at: nowIso() };
  room.events.push(ev);
  if (room.events.length > 100) room.events.shift();
  if (topic && topic.voicePermissions.showVoiceEvents === false) return;
  L.toRooms([roomName(room.chatId, room.topicId)], 'voice:event', { chatId: room.chatId, topicId: room.topicId, event: ev });
}
const nameOf = (uid) => L.displayName(L.userById(uid));
function toSocket(socketId, event, payload) {
  if (L.rt.io && socketId) L.rt.io.to(socketId).emit(event, payload);
}
function dropParticipant(room, userId, opts) {
  const p = room.participants.get(userId);
  if (!p) return;
  room.participants.delete(userId);
  const s = L.rt.io && L.rt.io.sockets.sockets.get(p.socketId);
  if (s) s.leave(roomName(room.chatId, room.topicId));
  if (opts && opts.kicked) toSocket(p.socketId, 'voice:kicked', { chatId: room.chatId, topicId: room.topicId, by: opts.by, banned: !!opts.banned });
  if (opts && opts.replaced) toSocket(p.socketId, 'voice:session-replaced', { chatId: room.chatId, topicId: room.topicId, reason: 'replaced', code: 'VOICE_SESSION_REPLACED' });
  logEvent(room, opts && opts.kicked ? `${nameOf(userId)} ${opts.banned ? 'заблокирован(а)' : 'исключён(а)'}` : `${nameOf(userId)} вышел(а)`);
  broadcastRoster(room);
}
function permsFor(topic) {
  return Object.assign({ whoCanSpeak: 'all', whoCanPtt: 'all', whoCanCamera: 'all', whoCanScreenShare: 'all', showVoiceEvents: true }, topic.voicePermissions);
}
function allowed(chat, topic, userId, key) {
  return permsFor(topic)[key] !== 'mods' || G.isStaff(chat, userId);
}
function voiceContext(p, userId) {
  const chat = G.getChat(p.chatId);
  if (!chat) fail(404, 'Чат не найден', { code: 'CHAT_NOT_FOUND' });
  G.requireMember(chat, userId);
  const topicId = str(p.topicId || p.voiceTopicId);
  const topic = chat.topics.get(topicId);
  if (!topic) fail(404, 'Комната не найдена', { code: 'TOPIC_NOT_FOUND' });
  return { chat, topic, room: roomOf(chat.id, topic.id, true) };
}

// Hooks used by groups.js
L.hooks.voiceRoster = (chatId, topicId) => {
  const room = roomOf(chatId, topicId, false);
  return room ? roster(room) : [];
};
L.hooks.voiceDrop = (chatId, userId, banned) => {
  for (const room of db.voiceRooms.values()) if (room.chatId === chatId) dropParticipant(room, userId, { kicked: true, banned });
};
L.hooks.voiceForceMute = (chatId, userId) => {
  for (const room of db.voiceRooms.values()) {
    const p = room.chatId === chatId && room.participants.get(userId);
    if (!p) continue;
    p.muted = true; p.lockedMuted = true;
    toSocket(p.socketId, 'voice:force-state', { chatId, topicId: room.topicId, muted: true, deafened: p.deafened, reason: 'chat_mute' });
    broadcastRoster(room);
  }
};
L.hooks.voiceCloseRoom = (chatId, topicId) => {
  const room = roomOf(chatId, topicId, false);
  if (!room) return;
  for (const uid of [...room.participants.keys()]) dropParticipant(room, uid, { kicked: true, banned: false });
  db.voiceRooms.delete(roomKey(chatId, topicId));
};
L.hooks.voiceCloseChat = (chatId) => {
  for (const room of [...db.voiceRooms.values()]) if (room.chatId === chatId) L.hooks.voiceCloseRoom(chatId, room.topicId);
};

// ---------------------------------------------------------------- REST
route('GET', 'group-chats/:chatId/topics/:topicId/voice', (ctx) => {
  const chat = G.requireChat(ctx.params.chatId);
  const mem = G.requireMember(chat, ctx.me.id);
  const topic = G.requireTopic(chat, ctx.params.topicId);
  const room = roomOf(chat.id, topic.id, false);
  const perms = G.permsOf(chat, ctx.me.id);
  const staff = G.isStaff(chat, ctx.me.id);
  return {
    myRole: mem.role, canModerate: staff, canMuteKick: staff, canManageTopics: perms.manageTopics,
    canSpeak: allowed(chat, topic, ctx.me.id, 'whoCanSpeak') && perms.voice, canPtt: allowed(chat, topic, ctx.me.id, 'whoCanPtt') && perms.voice,
    permissions: permsFor(topic), events: room ? room.events.slice(-50) : [],
    participants: room ? roster(room) : [], userLimit: topic.voiceUserLimit || 0,
  };
});
route('PUT', 'group-chats/:chatId/topics/:topicId/voice/permissions', (ctx) => {
  const chat = G.requireChat(ctx.params.chatId);
  const mem = G.requireMember(chat, ctx.me.id);
  if (mem.role !== 'owner' && !G.permsOf(chat, ctx.me.id).manageTopics) fail(403, 'PERMISSION_DENIED', { code: 'PERMISSION_DENIED' });
  const topic = G.requireTopic(chat, ctx.params.topicId);
  const b = ctx.body;
  const next = {};
  // Missing keys mean the defaults ('all' / true): the client omits default values.
  for (const k of ['whoCanSpeak', 'whoCanPtt', 'whoCanCamera', 'whoCanScreenShare']) {
    const v = str(b[k]) || 'all';
    if (!['all', 'mods'].includes(v)) fail(400, 'BAD_PERMISSION_VALUE');
    next[k] = v;
  }
  next.showVoiceEvents = b.showVoiceEvents === undefined ? true : L.bool(b.showVoiceEvents);
  topic.voicePermissions = next;
  const room = roomOf(chat.id, topic.id, false);
  const payload = { chatId: chat.id, topicId: topic.id, permissions: next };
  L.toRooms([roomName(chat.id, topic.id), 'gc:' + chat.id], 'voice:permissions', payload);
  if (room) {
    for (const p of room.participants.values()) {
      if (next.whoCanSpeak === 'mods' && !G.isStaff(chat, p.userId) && !p.muted) {
        p.muted = true;
        toSocket(p.socketId, 'voice:force-state', { chatId: chat.id, topicId: topic.id, muted: true, deafened: p.deafened });
      }
    }
    broadcastRoster(room);
  }
  G.audit(chat, ctx.me.id, 'voice_permissions', null, { topicId: topic.id });
  return { ok: true, permissions: next };
});

// ---------------------------------------------------------------- socket
L.onSocket((socket, user) => {
  const me = user.id;
  function inRoom(p) {
    const { chat, topic, room } = voiceContext(p, me);
    const part = room.participants.get(me);
    if (!part || part.socketId !== socket.id) fail(409, 'Вы не в голосовой комнате', { code: 'NOT_IN_VOICE' });
    return { chat, topic, room, part };
  }

  L.sock(socket, 'voice:join', (p) => {
    const { chat, topic, room } = voiceContext(p, me);
    if (topic.topicType !== 'voice') fail(400, 'Это не голосовая комната', { code: 'NOT_VOICE_TOPIC' });
    if (!G.permsOf(chat, me).voice) fail(403, 'Голосовые комнаты вам недоступны', { code: 'PERMISSION_DENIED' });
    if (room.bans.has(me)) fail(403, 'Вы заблокированы в этой комнате', { code: 'PERMISSION_DENIED' });
    let replaced = false;
    // One voice session per user across all rooms.
    for (const other of db.voiceRooms.values()) {
      const cur = other.participants.get(me);
      if (!cur) continue;
      if (cur.socketId === socket.id) { if (other !== room) dropParticipant(other, me); continue; }
      if (p.replaceExisting !== true) fail(409, 'Вы уже в голосовой комнате на другом устройстве', { code: 'VOICE_ACTIVE_ON_OTHER_CLIENT' });
      dropParticipant(other, me, { replaced: true });
      replaced = true;
    }
    const already = room.participants.get(me);
    if (!already && topic.voiceUserLimit && room.participants.size >= topic.voiceUserLimit) fail(409, 'Комната заполнена', { code: 'VOICE_ROOM_FULL' });
    const mem = G.memberOf(chat, me);
    const forcedMute = G.isMutedMember(mem) || !allowed(chat, topic, me, 'whoCanSpeak');
    const part = already || {
      userId: me, socketId: socket.id, clientId: socket.id, sessionId: 'vs' + nextId(), muted: forcedMute, deafened: false,
      lockedMuted: G.isMutedMember(mem), lockedDeafened: false, speaking: false, webcamOn: false, screenSharing: false,
      watchingUserId: null, joinedAt: nowIso(), lastActivity: Date.now(),
    };
    room.participants.set(me, part);
    socket.join(roomName(chat.id, topic.id));
    socket.join('gc:' + chat.id);
    if (!already) logEvent(room, `${nameOf(me)} зашёл(а)`);
    broadcastRoster(room);
    return {
      ok: true, sessionId: part.sessionId, clientId: part.clientId,
      myState: { clientId: part.clientId, muted: part.muted, deafened: part.deafened, speaking: false },
      replaced, iceServers: L.iceServers(), iceTransportPolicy: 'all', participants: roster(room), permissions: permsFor(topic),
    };
  });

  L.sock(socket, 'voice:leave', (p) => {
    const room = roomOf(str(p.chatId), str(p.topicId || p.voiceTopicId), false);
    const part = room && room.participants.get(me);
    if (part && part.socketId === socket.id) dropParticipant(room, me);
    return { ok: true };
  });

  L.sock(socket, 'voice:mute', (p) => {
    const { chat, topic, room, part } = inRoom(p);
    const muted = p.muted !== undefined ? L.bool(p.muted) : p.micOn !== undefined ? !L.bool(p.micOn) : true;
    if (!muted && (part.lockedMuted || !allowed(chat, topic, me, 'whoCanSpeak'))) fail(403, 'Вам нельзя включить микрофон', { code: 'PERMISSION_DENIED' });
    part.muted = muted;
    if (muted) part.speaking = false;
    broadcastRoster(room);
  });
  L.sock(socket, 'voice:deafen', (p) => {
    const { room, part } = inRoom(p);
    const deafened = L.bool(p.deafened);
    if (!deafened && part.lockedDeafened) fail(403, 'Звук отключён модератором', { code: 'PERMISSION_DENIED' });
    part.deafened = deafened;
    broadcastRoster(room);
  });
  L.sock(socket, 'voice:speaking', (p) => {
    const { room, part } = inRoom(p);
    const speaking = L.bool(p.speaking) && !part.muted;
    if (part.speaking !== speaking) { part.speaking = speaking; broadcastRoster(room); }
  });
  L.sock(socket, 'voice:activity', (p) => { const { part } = inRoom(p); part.lastActivity = Date.now(); });
  L.sock(socket, 'voice:watch', (p) => {
    const { room, part } = inRoom(p);
    part.watchingUserId = str(p.sharerId) || null;
    broadcastRoster(room);
  });
  L.sock(socket, 'voice:media-state', (p) => {
    const { chat, topic, room, part } = inRoom(p);
    if (p.webcamOn === true && !allowed(chat, topic, me, 'whoCanCamera')) fail(403, 'Камера запрещена', { code: 'VOICE_CAMERA_DENIED' });
    if (p.screenSharing === true && !allowed(chat, topic, me, 'whoCanScreenShare')) fail(403, 'Демонстрация экрана запрещена', { code: 'VOICE_SCREEN_DENIED' });
    for (const k of ['webcamOn', 'screenSharing']) if (p[k] !== undefined && p[k] !== null) part[k] = L.bool(p[k]);
    for (const k of ['webcamMid', 'screenMid']) if (p[k] !== undefined) part[k] = str(p[k]) || undefined;
    L.rt.io.to(roomName(chat.id, topic.id)).except(socket.id).emit('voice:media-state', L.strip({
      chatId: chat.id, topicId: topic.id, userId: me, webcamOn: part.webcamOn, screenSharing: part.screenSharing, webcamMid: part.webcamMid, screenMid: part.screenMid,
    }));
    broadcastRoster(room);
  });

  // Signalling relay to the target participant's socket, with fromUserId added.
  for (const ev of ['voice:offer', 'voice:answer', 'voice:ice-candidate', 'voice:renegotiate-request']) {
    L.sock(socket, ev, (p) => {
      const { chat, topic, room } = inRoom(p);
      const target = room.participants.get(str(p.targetUserId));
      if (!target) fail(404, 'Участник не в комнате', { code: 'TARGET_NOT_IN_ROOM' });
      if ((ev === 'voice:offer' || ev === 'voice:answer') && (!p.sdp || typeof p.sdp !== 'object' || !p.sdp.sdp)) fail(400, 'BAD_SDP');
      const out = Object.assign({}, p, { chatId: chat.id, topicId: topic.id, fromUserId: me, targetUserId: target.userId });
      if (ev === 'voice:ice-candidate' && p.candidate === undefined) out.candidate = null;
      toSocket(target.socketId, ev, out);
    });
  }

  // Moderation
  const modActions = {
    'voice:force-mute': (t) => { t.muted = true; t.lockedMuted = true; t.speaking = false; return { muted: true, deafened: t.deafened }; },
    'voice:force-unmute': (t) => { t.lockedMuted = false; return { muted: t.muted, deafened: t.deafened, released: 'unmute' }; },
    'voice:force-deafen': (t) => { t.deafened = true; t.lockedDeafened = true; return { muted: t.muted, deafened: true }; },
    'voice:force-undeafen': (t) => { t.lockedDeafened = false; return { muted: t.muted, deafened: t.deafened, released: 'undeafen' }; },
    'voice:force-webcam-off': (t) => { t.webcamOn = false; return { muted: t.muted, deafened: t.deafened, webcamOn: false }; },
  };
  const LABEL = { 'voice:force-mute': 'выключил(а) микрофон', 'voice:force-unmute': 'разрешил(а) микрофон', 'voice:force-deafen': 'выключил(а) звук', 'voice:force-undeafen': 'вернул(а) звук', 'voice:force-webcam-off': 'выключил(а) камеру' };
  function modTarget(p) {
    const { chat, topic, room } = voiceContext(p, me);
    if (!G.isStaff(chat, me)) fail(403, 'Недостаточно прав', { code: 'PERMISSION_DENIED' });
    const tid = str(p.targetUserId);
    if (tid === me) fail(400, 'Нельзя применить к себе', { code: 'SELF_ACTION' });
    const tm = G.memberOf(chat, tid);
    if (tm && G.rankOf(tm.role) >= G.rankOf(G.memberOf(chat, me).role)) fail(403, 'Недостаточно прав', { code: 'PERMISSION_DENIED' });
    return { chat, topic, room, tid };
  }
  for (const [ev, apply] of Object.entries(modActions)) {
    L.sock(socket, ev, (p) => {
      const { chat, topic, room, tid } = modTarget(p);
      const t = room.participants.get(tid);
      if (!t) fail(404, 'Участник не в комнате', { code: 'TARGET_NOT_IN_ROOM' });
      const state = apply(t);
      toSocket(t.socketId, 'voice:force-state', Object.assign({ chatId: chat.id, topicId: topic.id }, state));
      if (ev === 'voice:force-webcam-off') L.toRooms([roomName(chat.id, topic.id)], 'voice:media-state', { chatId: chat.id, topicId: topic.id, userId: tid, webcamOn: false });
      logEvent(room, `${nameOf(me)} ${LABEL[ev]}: ${nameOf(tid)}`);
      broadcastRoster(room);
    });
  }
  L.sock(socket, 'voice:kick', (p) => {
    const { room, tid } = modTarget(p);
    if (!room.participants.has(tid)) fail(404, 'Участник не в комнате', { code: 'TARGET_NOT_IN_ROOM' });
    dropParticipant(room, tid, { kicked: true, by: me, banned: false });
  });
  L.sock(socket, 'voice:ban', (p) => {
    const { room, tid } = modTarget(p);
    if (!L.userById(tid)) fail(404, 'Пользователь не найден', { code: 'USER_NOT_FOUND' });
    room.bans.set(tid, { at: nowIso(), by: me });
    if (room.participants.has(tid)) dropParticipant(room, tid, { kicked: true, by: me, banned: true });
    else logEvent(room, `${nameOf(tid)} заблокирован(а)`);
  });
  L.sock(socket, 'voice:bans', (p) => {
    const { chat, room } = voiceContext(p, me);
    if (!G.isStaff(chat, me)) fail(403, 'Недостаточно прав', { code: 'PERMISSION_DENIED' });
    return { ok: true, bans: [...room.bans.keys()].map((uid) => ({ userId: uid, name: nameOf(uid) })) };
  });
  L.sock(socket, 'voice:unban', (p) => {
    const { chat, room } = voiceContext(p, me);
    if (!G.isStaff(chat, me)) fail(403, 'Недостаточно прав', { code: 'PERMISSION_DENIED' });
    return { ok: room.bans.delete(str(p.targetUserId)) };
  });

});

L.onSocketGone((socket, user) => {
  for (const room of db.voiceRooms.values()) {
    const p = room.participants.get(user.id);
    if (p && p.socketId === socket.id) dropParticipant(room, user.id);
  }
});

module.exports = { roomOf, roster };
