// Stand-in for the LORROLIA app's backend, written from the app's calls (not from any real server).
// extras.js: music library, sparks (catalog, daily reward, gifts, looks, static assets made in
// code), app update check and push-token registration. The update and push paths are inferred
// (AppUpdater and LorroliaPush are missing from the app) and kept here so they can be adjusted.
'use strict';
const fs = require('node:fs');
const L = require('./lib');
const { db, route, fail, str, nowIso, nextId } = L;
const media = require('./media');

// ---------------------------------------------------------------- music (level-2 accounts)
db.tracks = new Map(); // userId -> [track]
function requireMusic(u) {
  // Music comes with a level-2 (e-mail) account; premium is never granted here.
  if (u.level !== '2') fail(403, 'Музыкальная библиотека доступна аккаунтам с подтверждённым e-mail', { code: 'MUSIC_NOT_GRANTED' });
  if (!db.tracks.has(u.id)) db.tracks.set(u.id, []);
  return db.tracks.get(u.id);
}
route('GET', 'music/tracks', (ctx) => ({ tracks: requireMusic(ctx.me) }));
route('POST', 'music/tracks', (ctx) => {
  const list = requireMusic(ctx.me);
  const b = ctx.body;
  let storageKey = str(b.storageKey);
  if (b.uploadId) {
    const up = db.uploads.get(str(b.uploadId));
    if (!up || up.ownerId !== ctx.me.id) fail(400, 'Файл не найден, загрузите снова', { code: 'UPLOAD_NOT_FOUND' });
    if (storageKey && storageKey !== up.storageKey) fail(400, 'UPLOAD_MISMATCH');
    storageKey = up.storageKey;
  }
  const file = db.media.get(storageKey);
  if (!storageKey || !file) fail(400, 'Файл трека не найден', { code: 'MEDIA_NOT_FOUND' });
  const title = str(b.title) || str(b.name).replace(/\.[^.]+$/, '');
  if (!title || title.length > 200) fail(400, 'Название трека: от 1 до 200 символов', { code: 'BAD_TITLE' });
  if (list.some((t) => t.storageKey === storageKey)) fail(409, 'Этот трек уже в библиотеке', { code: 'DUPLICATE_TRACK' });
  if (list.length >= 1000) fail(409, 'В библиотеке не больше 1000 треков', { code: 'LIBRARY_FULL' });
  const dur = Number(b.durationMs);
  const track = L.strip({
    id: nextId(), storageKey, title, name: str(b.name) || file.name || undefined, artist: str(b.artist) || undefined, album: str(b.album) || undefined,
    durationMs: Number.isFinite(dur) && dur > 0 ? Math.round(dur) : undefined, coverKey: str(b.coverKey) || undefined,
    mime: str(b.mime) || file.mime, size: file.size, addedAt: nowIso(),
  });
  list.push(track);
  return { ok: true, track };
});
route('DELETE', 'music/tracks/:id', (ctx) => {
  const list = requireMusic(ctx.me);
  const i = list.findIndex((t) => t.id === ctx.params.id);
  if (i < 0) fail(404, 'Трек не найден', { code: 'TRACK_NOT_FOUND' });
  list.splice(i, 1);
  return { ok: true };
});

// ---------------------------------------------------------------- sparks
const CATALOG = {
  gifts: [
    { id: 'rose', name: 'Роза', icon: '🌹', rarity: 'common', price: 10, audio: '/assets/sparks/audio/rose.wav', reward: 'Ежедневная награда' },
    { id: 'cake', name: 'Торт', icon: '🎂', rarity: 'common', price: 25, audio: '/assets/sparks/audio/cake.wav' },
    { id: 'star', name: 'Звезда', icon: '⭐', rarity: 'rare', price: 60, limit: 5000, audio: '/assets/sparks/audio/star.wav', season: { name: 'Весна' } },
    { id: 'crown', name: 'Корона', icon: '👑', rarity: 'epic', price: 250, limit: 1000, premiumOnly: true, premiumDays: 30 },
    { id: 'dragon', name: 'Дракон', icon: '🐉', rarity: 'legendary', price: 1000, limit: 100 },
  ],
  onSale: { rose: true, cake: true, star: true, crown: true, dragon: false },
  seasonUntil: {},
  styles: [
    { id: 'solid', name: 'Цвет имени', hint: 'Один цвет', uses: 'colors', rarity: 'common', options: [{ days: 7, price: 30 }, { days: 30, price: 100 }] },
    { id: 'gradient', name: 'Градиент имени', hint: 'Переход цветов', uses: 'gradients', rarity: 'rare', options: [{ days: 7, price: 60 }, { days: 30, price: 200 }] },
  ],
  prefixes: [
    { id: 'spark', name: '✨', rarity: 'common', options: [{ days: 7, price: 20 }] },
    { id: 'fire', name: '🔥', rarity: 'rare', options: [{ days: 7, price: 40 }] },
  ],
  colors: [{ id: 'ruby', name: 'Рубин', value: '#E0115F' }, { id: 'sky', name: 'Небо', value: '#3AA0FF' }, { id: 'mint', name: 'Мята', value: '#3EB489' }],
  gradients: [{ id: 'sunset', name: 'Закат', from: '#FF7E5F', to: '#FEB47B' }, { id: 'ocean', name: 'Океан', from: '#2E3192', to: '#1BFFFF' }],
  cases: [{ id: 'starter', name: 'Стартовый кейс', icon: '🎁', price: 50, drops: [{ kind: 'gift', id: 'rose', chance: 0.7, title: 'Роза' }, { kind: 'gift', id: 'star', chance: 0.3, title: 'Звезда' }] }],
  messageMax: 120,
};
const GIFT_BY_ID = new Map(CATALOG.gifts.map((g) => [g.id, g]));
const TONES = { rose: 660, cake: 523, star: 880 };
route('GET', 'sparks/catalog', () => CATALOG);

db.userGifts = new Map(); // userId -> [gift row]
db.rewardClaims = new Map(); // userId -> 'YYYY-MM-DD'
function giftRow(row, viewerId) {
  const g = GIFT_BY_ID.get(row.giftId);
  return L.strip({
    id: row.id, giftId: row.giftId, name: g.name, icon: g.icon, rarity: g.rarity, serial: row.serial, limit: g.limit, message: row.message,
    from: { name: row.fromName }, anonymous: row.anonymous, sourceLabel: row.sourceLabel, hidden: row.hidden, receivedAt: row.at,
    voice: row.voice ? { url: `/sparks/gifts/${row.id}/voice`, durationMs: row.voice.durationMs } : undefined,
    own: viewerId === row.ownerId,
  });
}
// Once per UTC day the sign-in reward grants the reward gift.
route('POST', 'sparks/rewards/claim', (ctx) => {
  const today = new Date().toISOString().slice(0, 10);
  if (db.rewardClaims.get(ctx.me.id) === today) return { ok: true, claimed: false };
  db.rewardClaims.set(ctx.me.id, today);
  const reward = CATALOG.gifts.find((g) => g.reward);
  const rows = db.userGifts.get(ctx.me.id) || [];
  const serial = [...db.userGifts.values()].flat().filter((r) => r.giftId === reward.id).length + 1;
  const row = { id: nextId(), ownerId: ctx.me.id, giftId: reward.id, serial, message: reward.reward, fromName: 'LORROLIA', anonymous: false, sourceLabel: 'Награда', hidden: false, at: nowIso(), voice: null };
  rows.push(row);
  db.userGifts.set(ctx.me.id, rows);
  return { ok: true, claimed: true, gift: giftRow(row, ctx.me.id) };
});
route('GET', 'sparks/users/:userId/gifts', (ctx) => {
  const u = L.findUser(ctx.params.userId);
  if (!u) fail(404, 'Пользователь не найден', { code: 'USER_NOT_FOUND' });
  const own = u.id === ctx.me.id;
  const rows = (db.userGifts.get(u.id) || []).filter((r) => own || !r.hidden).slice().reverse();
  return { gifts: rows.map((r) => giftRow(r, ctx.me.id)) };
});
function myGiftRow(ctx) {
  const row = (db.userGifts.get(ctx.me.id) || []).find((r) => r.id === ctx.params.rowId);
  if (!row) fail(404, 'Подарок не найден', { code: 'GIFT_NOT_FOUND' });
  return row;
}
route('POST', 'sparks/gifts/:rowId/hidden', (ctx) => {
  const row = myGiftRow(ctx);
  row.hidden = L.bool(ctx.body.hidden);
  return { ok: true, hidden: row.hidden };
});
route('GET', 'sparks/gifts/:rowId/voice', (ctx) => {
  for (const rows of db.userGifts.values()) {
    const row = rows.find((r) => r.id === ctx.params.rowId);
    if (row && row.voice) return media.serveBytes(ctx, row.voice.bytes, row.voice.mime);
  }
  fail(404, 'VOICE_NOT_FOUND');
});
route('GET', 'sparks/looks', (ctx) => {
  const ids = str(ctx.query.ids).split(',').map((s) => s.trim()).filter(Boolean).slice(0, 200);
  const looks = {};
  for (const id of ids) {
    const u = L.userById(id);
    if (u && u.look) looks[id] = u.look; // set by the shop, which the app does not have
  }
  return { looks };
});

// Static sparks assets (public): pictures generated from the id, melodies generated as tones.
const pub = { auth: false };
route('GET', 'assets/sparks/gifts/:giftId', (ctx) => {
  const id = ctx.params.giftId.replace(/\.(png|webp)$/, '');
  if (!GIFT_BY_ID.has(id)) fail(404, 'NOT_FOUND');
  media.serveBytes(ctx, media.namedPng('gift:' + id, 96, 96), 'image/png');
}, pub);
route('GET', 'assets/sparks/cases/:caseId', (ctx) => {
  const id = ctx.params.caseId.replace(/\.(png|webp)$/, '');
  if (!CATALOG.cases.some((c) => c.id === id)) fail(404, 'NOT_FOUND');
  media.serveBytes(ctx, media.namedPng('case:' + id, 96, 96), 'image/png');
}, pub);
route('GET', 'assets/sparks/:file', (ctx) => {
  if (ctx.params.file !== 'olik-48.webp') fail(404, 'NOT_FOUND');
  // A PNG is served under the .webp name; image loaders sniff the bytes.
  media.serveBytes(ctx, media.namedPng('olik', 48, 48), 'image/png');
}, pub);
route('GET', 'assets/sparks/audio/:file', (ctx) => {
  const id = ctx.params.file.replace(/\.wav$/, '');
  if (!TONES[id]) fail(404, 'NOT_FOUND');
  media.serveBytes(ctx, media.makeWav(TONES[id], 600), 'audio/wav');
}, pub);

// ---------------------------------------------------------------- app update check [inferred]
// No newer release unless STUB_RELEASE_JSON='{"versionName":"…","versionCode":N,"notes":"…"}'
// (and optionally STUB_RELEASE_APK=/path/to.apk for the download).
function configuredRelease() {
  try { return process.env.STUB_RELEASE_JSON ? JSON.parse(process.env.STUB_RELEASE_JSON) : null; } catch { return null; }
}
function updateCheck(ctx) {
  const rel = configuredRelease();
  const current = Number(ctx.query.versionCode || ctx.query.currentVersionCode || ctx.query.build || 0);
  if (!rel || !(Number(rel.versionCode) > current)) return { ok: true, updateAvailable: false, hasUpdate: false };
  const apk = process.env.STUB_RELEASE_APK;
  const size = apk && fs.existsSync(apk) ? fs.statSync(apk).size : undefined;
  const release = L.strip({ versionName: String(rel.versionName || rel.versionCode), versionCode: Number(rel.versionCode), notes: rel.notes || '', url: size ? '/app/update/download' : undefined, size });
  return { ok: true, updateAvailable: true, hasUpdate: true, release, latest: release };
}
for (const p of ['app/update', 'app/update/check', 'app/latest', 'app/releases/latest', 'app/version', 'updates/android', 'android/update']) route('GET', p, updateCheck, pub);
route('GET', 'app/update/download', (ctx) => {
  const apk = process.env.STUB_RELEASE_APK;
  if (!configuredRelease() || !apk || !fs.existsSync(apk)) fail(404, 'NO_RELEASE');
  media.serveBytes(ctx, fs.readFileSync(apk), 'application/vnd.android.package-archive');
}, pub);

// ---------------------------------------------------------------- push registration [inferred]
function registerPush(ctx) {
  const token = str(ctx.body.token || ctx.body.fcmToken || ctx.body.pushToken);
  if (!token || token.length > 4096) fail(400, 'PUSH_TOKEN_REQUIRED');
  ctx.session.pushToken = token;
  ctx.session.pushPlatform = str(ctx.body.platform) || 'android';
  ctx.session.pushUpdatedAt = nowIso();
  return { ok: true, registered: true };
}
function unregisterPush(ctx) {
  ctx.session.pushToken = null;
  return { ok: true, registered: false };
}
for (const p of ['push/register', 'push/token', 'me/push-token', 'devices/push', 'me/push']) {
  route('POST', p, registerPush);
  route('PUT', p, registerPush);
  route('DELETE', p, unregisterPush);
  route('GET', p, (ctx) => ({ registered: !!ctx.session.pushToken, platform: ctx.session.pushPlatform || undefined }));
}
route('POST', 'push/unregister', unregisterPush);
