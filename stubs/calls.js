// Stand-in for the LORROLIA app's backend, written from the app's calls (not from any real server).
// calls.js: 1:1 call signalling (dm-call:*): ringing, accept/decline/cancel/end, relay of
// offers/answers/ICE/media updates between the two parties' sockets, connected detection,
// reconnect grace, and call-log DMs (messageType "call"). Plus GET webrtc/ice-servers.
'use strict';
const L = require('./lib');
const { db, route, fail, str, nowIso, hex } = L;
const dm = require('./dm');

db.calls = new Map(); // callSessionId -> call
const RING_MS = Number(process.env.STUB_RING_TIMEOUT_MS || 45000);
const GRACE_MS = Number(process.env.STUB_CALL_RECONNECT_MS || 20000);

route('GET', 'webrtc/ice-servers', () => ({ iceServers: L.iceServers() }));

const dialogIdOf = (a, b) => 'dm_' + [a, b].sort().join('_');
function activeCallOf(userId) {
  for (const c of db.calls.values()) if (c.state !== 'ended' && (c.callerId === userId || c.calleeId === userId)) return c;
  return null;
}
const otherOf = (c, uid) => (c.callerId === uid ? c.calleeId : c.callerId);
function socketOf(c, uid) { return uid === c.callerId ? c.callerSocket : c.calleeSocket; }
function toParty(c, uid, event, payload) {
  const sid = socketOf(c, uid);
  if (sid && L.rt.io) L.rt.io.to(sid).emit(event, payload);
  else L.toUsers([uid], event, payload);
}

function logCall(c, result) {
  const durationSeconds = c.connectedAt ? Math.max(0, Math.round((Date.parse(c.endedAt) - Date.parse(c.connectedAt)) / 1000)) : 0;
  const m = dm.createDm(c.callerId, c.calleeId, {
    messageType: 'call',
    call: L.strip({
      callSessionId: c.id, clientRequestId: c.clientRequestId || undefined, callMessageKey: 'call:' + c.id, callMode: c.mode,
      result, durationSeconds, startedAt: c.createdAt, connectedAt: c.connectedAt, endedAt: c.endedAt, endedByUserId: c.endedBy,
      callerUserId: c.callerId, calleeUserId: c.calleeId, endReason: result, reason: result,
    }),
  });
  dm.deliverNew(m, null);
}
function endCall(c, reason, byUserId) {
  if (c.state === 'ended') return;
  const wasConnected = !!c.connectedAt;
  c.state = 'ended';
  c.endedAt = nowIso();
  c.endedBy = byUserId || undefined;
  clearTimeout(c.ringTimer);
  clearTimeout(c.graceTimer);
  const result = reason === 'ended' ? (wasConnected ? 'completed' : 'cancelled') : reason;
  const payload = { callSessionId: c.id, dialogId: c.dialogId, reason: result, endReason: result, endedByUserId: byUserId || undefined };
  // Every session of both users hears it, except the socket of the one who ended it.
  for (const uid of [c.callerId, c.calleeId]) {
    const skip = uid === byUserId && socketOf(c, uid) ? [socketOf(c, uid)] : [];
    if (L.rt.io) L.rt.io.to(L.userRoom(uid)).except(skip).emit('dm-call:ended', payload);
  }
  logCall(c, result);
}

L.onSocket((socket, user) => {
  const me = user.id;
  function myCall(p) {
    const c = db.calls.get(str(p.callSessionId));
    if (!c || (c.callerId !== me && c.calleeId !== me)) fail(404, 'Звонок не найден', { code: 'CALL_NOT_FOUND', reason: 'failed' });
    // A party that comes back on a new socket during the grace period takes the call over.
    if (c.state === 'active' && socketOf(c, me) !== socket.id && c.reconnecting === me) {
      if (me === c.callerId) c.callerSocket = socket.id; else c.calleeSocket = socket.id;
      c.reconnecting = null;
      clearTimeout(c.graceTimer);
      for (const uid of [c.callerId, c.calleeId]) toParty(c, uid, 'dm-call:resumed', { callSessionId: c.id });
    }
    return c;
  }

  L.sock(socket, 'dm-call:start', (p) => {
    const target = L.findUser(p.targetUserId);
    if (!target) fail(404, 'Пользователь не найден', { code: 'USER_NOT_FOUND', reason: 'failed' });
    if (target.id === me) fail(400, 'Нельзя позвонить самому себе', { code: 'SELF_CALL', reason: 'failed' });
    if (dm.isBlocked(target.id, me)) fail(403, 'Пользователь ограничил звонки', { code: 'BLOCKED', reason: 'failed' });
    const crid = str(p.clientRequestId);
    const mineNow = activeCallOf(me);
    if (mineNow) {
      if (crid && mineNow.clientRequestId === crid && mineNow.callerId === me) {
        return { ok: true, callSessionId: mineNow.id, dialogId: mineNow.dialogId, data: { dialogId: mineNow.dialogId } };
      }
      fail(409, 'Вы уже в звонке', { code: 'ALREADY_IN_CALL', reason: 'busy' });
    }
    const c = {
      id: 'call' + hex(10), callerId: me, calleeId: target.id, dialogId: dialogIdOf(me, target.id), clientRequestId: crid || null,
      mode: str(p.callMode || p.mode) || 'audio', state: 'ringing', createdAt: nowIso(), callerSocket: socket.id, calleeSocket: null,
      connectedBy: new Set(), reconnecting: null,
    };
    db.calls.set(c.id, c);
    if (activeCallOf(target.id) !== c) {
      c.state = 'ended'; c.endedAt = nowIso();
      logCall(c, 'busy');
      fail(409, 'Абонент занят', { code: 'BUSY', reason: 'busy' });
    }
    c.ringTimer = setTimeout(() => endCall(c, 'no_answer', null), RING_MS);
    L.toUsers([target.id], 'dm-call:incoming', {
      callSessionId: c.id, dialogId: c.dialogId, callerUserId: me, callMode: c.mode,
      caller: L.strip({ nickname: user.nickname || undefined, displayName: L.displayName(user), displayId: user.displayId, profileAvatarKey: user.avatarKey || undefined }),
    });
    return { ok: true, callSessionId: c.id, dialogId: c.dialogId, data: { dialogId: c.dialogId } };
  });

  L.sock(socket, 'dm-call:accept', (p) => {
    const c = myCall(p);
    if (c.calleeId !== me) fail(403, 'Это не ваш входящий звонок', { code: 'NOT_CALLEE', reason: 'failed' });
    if (c.state !== 'ringing') fail(409, c.state === 'active' ? 'Звонок уже принят на другом устройстве' : 'Звонок завершён', { code: 'CALL_NOT_RINGING', reason: 'failed' });
    clearTimeout(c.ringTimer);
    c.state = 'active';
    c.acceptedAt = nowIso();
    c.calleeSocket = socket.id;
    const payload = { callSessionId: c.id, dialogId: c.dialogId };
    toParty(c, c.callerId, 'dm-call:accepted', payload);
    socket.emit('dm-call:accepted', payload);
    L.rt.io.to(L.userRoom(me)).except(socket.id).emit('dm-call:taken', { callSessionId: c.id });
    return { ok: true, callSessionId: c.id, dialogId: c.dialogId };
  });

  L.sock(socket, 'dm-call:decline', (p) => {
    const c = myCall(p);
    if (c.state !== 'ringing') return { ok: true };
    if (c.calleeId !== me) fail(403, 'NOT_CALLEE');
    c.calleeSocket = socket.id;
    endCall(c, 'declined', me);
  });
  L.sock(socket, 'dm-call:cancel', (p) => {
    const c = myCall(p);
    if (c.state === 'ended') return { ok: true };
    endCall(c, c.state === 'ringing' ? 'cancelled' : 'ended', me);
  });
  L.sock(socket, 'dm-call:end', (p) => {
    const c = myCall(p);
    if (c.state === 'ended') return { ok: true };
    endCall(c, c.state === 'ringing' ? (c.callerId === me ? 'cancelled' : 'declined') : 'ended', me);
  });

  for (const ev of ['dm-call:offer', 'dm-call:answer', 'dm-call:ice', 'dm-call:media-update']) {
    L.sock(socket, ev, (p) => {
      const c = myCall(p);
      if (c.state !== 'active') fail(409, 'Звонок не активен', { code: 'CALL_NOT_ACTIVE' });
      if (socketOf(c, me) !== socket.id) fail(409, 'Звонок идёт на другом устройстве', { code: 'OTHER_DEVICE' });
      if ((ev === 'dm-call:offer' || ev === 'dm-call:answer') && (!p.description || !p.description.sdp)) fail(400, 'BAD_SDP');
      const other = otherOf(c, me);
      const out = Object.assign({}, p, { callSessionId: c.id, dialogId: c.dialogId, fromUserId: me, targetUserId: other });
      if (ev === 'dm-call:ice' && p.candidate === undefined) out.candidate = null;
      toParty(c, other, ev, out);
    });
  }

  L.sock(socket, 'dm-call:media-state', (p) => {
    const c = myCall(p);
    if (c.state !== 'active') return { ok: false, code: 'CALL_NOT_ACTIVE' };
    if (str(p.state) === 'connected') {
      c.connectedBy.add(me);
      if (c.connectedBy.size === 2 && !c.connectedAt) {
        c.connectedAt = nowIso();
        for (const uid of [c.callerId, c.calleeId]) toParty(c, uid, 'dm-call:connected', { callSessionId: c.id, connectedAt: c.connectedAt });
      }
    }
  });
});

L.onSocketGone((socket, user) => {
  for (const c of db.calls.values()) {
    if (c.state === 'ended' || socketOf(c, user.id) !== socket.id) continue;
    if (c.state === 'ringing') { endCall(c, c.callerId === user.id ? 'cancelled' : 'no_answer', user.id); continue; }
    c.reconnecting = user.id;
    toParty(c, otherOf(c, user.id), 'dm-call:peer-reconnecting', { callSessionId: c.id });
    c.graceTimer = setTimeout(() => endCall(c, 'connection_lost', user.id), GRACE_MS);
  }
});
