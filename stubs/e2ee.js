// Stand-in for the LORROLIA app's backend, written from the app's calls (not from any real server).
// e2ee.js: the E2EE device key directory and the history-transfer relay. No crypto here: keys and
// envelopes are stored and returned exactly as given.
'use strict';
const L = require('./lib');
const { db, route, fail, str, nowIso, hex } = L;

db.devices = new Map(); // userId -> Map(deviceId -> { deviceId, identityPublicKey, deviceName, createdAt, updatedAt })
db.transfers = new Map(); // sessionId -> history-transfer session

function b64len(s) {
  if (typeof s !== 'string' || !/^[A-Za-z0-9+/]+={0,2}$/.test(s.trim())) return -1;
  return Buffer.from(s.trim(), 'base64').length;
}
function devicesOf(userId) {
  const m = db.devices.get(userId);
  return m ? [...m.values()] : [];
}
const deviceDto = (d) => ({ deviceId: d.deviceId, identityPublicKey: d.identityPublicKey, deviceName: d.deviceName || undefined, updatedAt: d.updatedAt });

route('POST', 'me/e2ee/device', (ctx) => {
  const deviceId = str(ctx.body.deviceId);
  const key = str(ctx.body.identityPublicKey);
  if (!deviceId || deviceId.length > 128) fail(400, 'INVALID_DEVICE_ID');
  if (b64len(key) !== 32) fail(400, 'INVALID_IDENTITY_KEY');
  if (!db.devices.has(ctx.me.id)) db.devices.set(ctx.me.id, new Map());
  const mine = db.devices.get(ctx.me.id);
  const cur = mine.get(deviceId);
  if (cur && cur.identityPublicKey !== key) {
    return { __status: 409, ok: false, error: 'IDENTITY_MISMATCH', code: 'IDENTITY_MISMATCH' };
  }
  if (cur) {
    if (ctx.body.deviceName !== undefined) cur.deviceName = str(ctx.body.deviceName) || null;
  } else {
    if (mine.size >= 32) fail(409, 'Слишком много устройств', { code: 'TOO_MANY_DEVICES' });
    mine.set(deviceId, { deviceId, identityPublicKey: key, deviceName: str(ctx.body.deviceName) || null, createdAt: nowIso(), updatedAt: nowIso() });
  }
  return { ok: true, deviceId, e2eeVersion: 'nacl-box-v1-bundle' };
});

route('GET', 'e2ee/peer/:peerId/key', (ctx) => {
  const peer = L.findUser(ctx.params.peerId);
  if (!peer) fail(404, 'USER_NOT_FOUND');
  const list = devicesOf(peer.id).sort((a, b) => (a.createdAt < b.createdAt ? -1 : 1));
  const latest = list.reduce((acc, d) => (!acc || d.updatedAt > acc ? d.updatedAt : acc), null);
  return {
    registered: list.length > 0,
    identityPublicKey: list.length ? list[0].identityPublicKey : undefined,
    devices: list.map(deviceDto),
    updatedAt: latest || undefined,
  };
});

route('GET', 'users/:userId/e2ee/devices', (ctx) => {
  const u = L.findUser(ctx.params.userId);
  if (!u) fail(404, 'USER_NOT_FOUND');
  const list = devicesOf(u.id);
  return { registered: list.length > 0, devices: list.map(deviceDto) };
});

// ---------------------------------------------------------------- history transfer
// Android side: create / poll / consume. Exporter side (another client, not in this app; inferred):
// list pending sessions, approve, upload the payload.
const TRANSFER_TTL_MS = 10 * 60 * 1000;
function transferStatus(t) {
  if (t.status !== 'consumed' && Date.now() > t.expiresAtMs) t.status = 'expired';
  return t.status;
}
function transferView(t) {
  transferStatus(t);
  return {
    sessionId: t.id, transferVersion: t.transferVersion, status: t.status, expiresAt: new Date(t.expiresAtMs).toISOString(),
    androidDeviceName: t.androidDeviceName || undefined, androidTempPublicKey: t.androidTempPublicKey,
    androidCurrentDeviceId: t.androidCurrentDeviceId || undefined, hasPayload: !!t.payload,
  };
}
function myTransfer(ctx) {
  const t = db.transfers.get(ctx.params.sessionId);
  if (!t || t.userId !== ctx.me.id) fail(404, 'history_transfer_not_found', { code: 'history_transfer_not_found' });
  return t;
}

route('POST', 'me/e2ee/history-transfer/sessions', (ctx) => {
  const b = ctx.body;
  const key = str(b.androidTempPublicKey || b.tempPublicKey);
  if (b64len(key) !== 32) fail(400, 'history_transfer_bad_key', { code: 'history_transfer_bad_key' });
  const open = [...db.transfers.values()].filter((t) => t.userId === ctx.me.id && ['pending', 'approved', 'payload_ready'].includes(transferStatus(t)));
  if (open.length >= 3) fail(409, 'history_transfer_too_many_sessions', { code: 'history_transfer_too_many_sessions' });
  const t = {
    id: 'ht' + hex(12), userId: ctx.me.id, transferVersion: Number(b.transferVersion || b.protocolVersion || 1),
    androidTempPublicKey: key, androidDeviceName: str(b.androidDeviceName || b.deviceName) || null,
    androidCurrentDeviceId: str(b.androidCurrentDeviceId || b.currentDeviceId) || null,
    status: 'pending', expiresAtMs: Date.now() + TRANSFER_TTL_MS, payload: null, createdAt: nowIso(),
  };
  db.transfers.set(t.id, t);
  const v = transferView(t);
  return { sessionId: v.sessionId, expiresAt: v.expiresAt, transferVersion: v.transferVersion, status: v.status };
});

route('GET', 'me/e2ee/history-transfer/sessions', (ctx) => ({
  sessions: [...db.transfers.values()].filter((t) => t.userId === ctx.me.id).map(transferView),
}));

route('GET', 'me/e2ee/history-transfer/sessions/:sessionId', (ctx) => {
  const t = myTransfer(ctx);
  if (transferStatus(t) === 'expired') fail(410, 'history_transfer_expired', { code: 'history_transfer_expired' });
  return transferView(t);
});

route('POST', 'me/e2ee/history-transfer/sessions/:sessionId/approve', (ctx) => {
  const t = myTransfer(ctx);
  if (transferStatus(t) === 'expired') fail(410, 'history_transfer_expired', { code: 'history_transfer_expired' });
  if (t.status === 'pending') t.status = 'approved';
  return transferView(t);
});

route('POST', 'me/e2ee/history-transfer/sessions/:sessionId/payload', (ctx) => {
  const t = myTransfer(ctx);
  const st = transferStatus(t);
  if (st === 'expired') fail(410, 'history_transfer_expired', { code: 'history_transfer_expired' });
  if (st === 'consumed') fail(410, 'history_transfer_already_consumed', { code: 'history_transfer_already_consumed' });
  const b = ctx.body;
  if (!b.ciphertext || b64len(str(b.nonce)) !== 24 || b64len(str(b.ephemeralPublicKey)) !== 32) {
    fail(400, 'history_transfer_bad_payload', { code: 'history_transfer_bad_payload' });
  }
  t.payload = { exportVersion: Number(b.exportVersion || 1), ciphertext: String(b.ciphertext), nonce: str(b.nonce), ephemeralPublicKey: str(b.ephemeralPublicKey) };
  t.status = 'payload_ready';
  return transferView(t);
});

route('POST', 'me/e2ee/history-transfer/sessions/:sessionId/consume', (ctx) => {
  const t = myTransfer(ctx);
  const st = transferStatus(t);
  if (st === 'consumed') fail(410, 'history_transfer_already_consumed', { code: 'history_transfer_already_consumed' });
  if (st === 'expired') fail(410, 'history_transfer_expired', { code: 'history_transfer_expired' });
  if (st !== 'payload_ready' || !t.payload) fail(409, 'history_transfer_not_ready', { code: 'history_transfer_not_ready' });
  t.status = 'consumed';
  t.consumedAt = nowIso();
  const p = t.payload;
  t.payload = null; // one-time
  return { exportVersion: p.exportVersion, ciphertext: p.ciphertext, nonce: p.nonce, ephemeralPublicKey: p.ephemeralPublicKey, sessionId: t.id, consumedAt: t.consumedAt };
});

module.exports = { devicesOf };
