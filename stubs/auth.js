// Stand-in for the LORROLIA app's backend, written from the app's calls (not from any real server).
// auth.js: accounts, passwords (scrypt), session tokens, e-mail codes (printed to stderr as
// `CODE <email> <code>`), GET me and the account settings under me/*.
'use strict';
const L = require('./lib');
const { db, route, fail, str, crypto, nowIso, hex } = L;

db.challenges = new Map(); // challenge id -> { kind, email, code, userId, expiresAt, attempts, ... }
db.pendingRegistrations = new Map(); // email -> { email, pw, code, expiresAt, attempts }

const CODE_TTL_MS = 10 * 60 * 1000;
const MAX_ATTEMPTS = 5;
// Step-up login code for e-mail accounts: 'auto' (when rememberComputer is not true), 'always', 'never'.
const LOGIN_CODE_MODE = (() => {
  const i = process.argv.indexOf('--login-code');
  return (i >= 0 ? process.argv[i + 1] : process.env.STUB_LOGIN_CODE) || 'auto';
})();

// ---------------------------------------------------------------- passwords and codes
function hashPassword(password) {
  const salt = crypto.randomBytes(16);
  const hash = crypto.scryptSync(String(password), salt, 32);
  return { salt: salt.toString('hex'), hash: hash.toString('hex') };
}
function checkPassword(pw, password) {
  if (!pw) return false;
  const hash = crypto.scryptSync(String(password), Buffer.from(pw.salt, 'hex'), 32);
  return crypto.timingSafeEqual(hash, Buffer.from(pw.hash, 'hex'));
}
function validatePassword(p) {
  if (typeof p !== 'string' || p.length < 8 || p.length > 128) {
    fail(400, 'Пароль должен быть от 8 до 128 символов', { code: 'INVALID_PASSWORD' });
  }
}
function newCode(email) {
  const code = String(crypto.randomInt(0, 1000000)).padStart(6, '0');
  // There is no mail: the code goes to stderr for the tester.
  process.stderr.write(`CODE ${email} ${code}\n`);
  return code;
}
function maskEmail(email) {
  const [name, domain] = String(email).split('@');
  return `${name.slice(0, 1)}***@${domain || ''}`;
}
const EMAIL_RE = /^[^\s@]+@[^\s@]+\.[^\s@]+$/;
function normEmail(e) { return str(e).toLowerCase(); }
function userByEmail(email) {
  const e = normEmail(email);
  for (const u of db.users.values()) if (!u.deleted && u.email === e) return u;
  return null;
}

function startChallenge(kind, email, extra) {
  const id = hex(16);
  const ch = Object.assign({ id, kind, email, code: newCode(email), expiresAt: Date.now() + CODE_TTL_MS, attempts: 0 }, extra);
  db.challenges.set(id, ch);
  return ch;
}
// Checks a code against a stored { code, expiresAt, attempts } record; throws the right error.
function checkCode(rec, code) {
  if (!rec) fail(401, 'Код недействителен, запросите новый', { code: 'CHALLENGE_NOT_FOUND' });
  if (Date.now() > rec.expiresAt) fail(401, 'Код истёк, запросите новый', { code: 'CODE_EXPIRED' });
  if (rec.attempts >= MAX_ATTEMPTS) fail(429, 'Слишком много попыток, запросите новый код', { code: 'TOO_MANY_ATTEMPTS', cooldownSec: 60 });
  rec.attempts += 1;
  if (str(code) !== rec.code) fail(401, 'Неверный код', { code: 'WRONG_CODE' });
}
function takeChallenge(id, kind) {
  const ch = db.challenges.get(str(id));
  return ch && ch.kind === kind ? ch : null;
}

// ---------------------------------------------------------------- users and sessions
function newUserId() {
  for (;;) {
    const id = String(crypto.randomInt(100000000, 1000000000));
    if (!db.users.has(id)) return id;
  }
}
function createUser({ password, pwHash, email }) {
  const id = newUserId();
  const u = {
    id,
    displayId: 'lr' + id,
    nickname: null,
    email: email || null,
    level: email ? '2' : '1',
    pw: pwHash || hashPassword(password),
    createdAt: nowIso(),
    avatarKey: null,
    statusMessage: null,
    profileBio: null,
    profileCoverStyle: null,
    profileAvatarFrame: null,
    chatBackgroundId: null,
    nameBadge: null,
    socialLinks: [],
    deleted: false,
  };
  db.users.set(id, u);
  return u;
}
function createSession(user, req, remember) {
  const token = hex(32);
  const s = {
    id: 'sess' + hex(6), token, userId: user.id, createdAt: nowIso(), lastActiveAt: nowIso(),
    userAgent: req ? String(req.headers['user-agent'] || '') : '', remember: !!remember, pushToken: null,
  };
  db.sessions.set(token, s);
  return s;
}
function dropSessions(userId, keepToken) {
  for (const [t, s] of db.sessions) {
    if (s.userId === userId && t !== keepToken) {
      db.sessions.delete(t);
      if (L.rt.io) L.rt.io.in('s:' + s.id).disconnectSockets(true);
    }
  }
}
// AuthUserDto plus the settings fields the settings screen reads from `user`.
function authUser(u) {
  return {
    userInternalId: u.id,
    level: u.level,
    isPremium: false, // premium is a purchase; nobody here has paid
    displayId: u.displayId,
    nickname: u.nickname || undefined,
    email: u.email || undefined,
    chatBackgroundId: u.chatBackgroundId || undefined,
    nameBadge: u.nameBadge || undefined,
    profileAvatarKey: u.avatarKey || undefined,
    statusMessage: u.statusMessage || undefined,
    profileBio: u.profileBio || undefined,
    profileCoverStyle: u.profileCoverStyle || undefined,
    profileAvatarFrame: u.profileAvatarFrame || undefined,
    createdAt: u.createdAt,
  };
}
const loginPayload = (u, s) => ({ ok: true, token: s.token, user: authUser(u) });

// ---------------------------------------------------------------- auth routes (public)
const pub = { auth: false };

route('POST', 'auth/register-level1', (ctx) => {
  validatePassword(ctx.body.password);
  const u = createUser({ password: ctx.body.password });
  return loginPayload(u, createSession(u, ctx.req, true));
}, pub);

route('POST', 'auth/register-level2', (ctx) => {
  const email = normEmail(ctx.body.email);
  if (!EMAIL_RE.test(email)) fail(400, 'Введите корректный e-mail', { code: 'INVALID_EMAIL' });
  validatePassword(ctx.body.password);
  if (userByEmail(email)) fail(409, 'Этот e-mail уже зарегистрирован', { code: 'EMAIL_TAKEN' });
  db.pendingRegistrations.set(email, {
    email, pwHash: hashPassword(ctx.body.password), code: newCode(email), expiresAt: Date.now() + CODE_TTL_MS, attempts: 0,
  });
  return { ok: true, next: 'verify_email_code', message: `Код отправлен на ${maskEmail(email)}` };
}, pub);

route('POST', 'auth/register-level2/verify', (ctx) => {
  const email = normEmail(ctx.body.email);
  const rec = db.pendingRegistrations.get(email);
  checkCode(rec, ctx.body.code);
  if (userByEmail(email)) fail(409, 'Этот e-mail уже зарегистрирован', { code: 'EMAIL_TAKEN' });
  db.pendingRegistrations.delete(email);
  const u = createUser({ pwHash: rec.pwHash, email });
  return loginPayload(u, createSession(u, ctx.req, true));
}, pub);

route('POST', 'auth/login', (ctx) => {
  const login = str(ctx.body.userInternalId || ctx.body.login || ctx.body.email);
  const password = ctx.body.password;
  if (!login || typeof password !== 'string' || !password) fail(400, 'Введите логин и пароль', { code: 'MISSING_CREDENTIALS' });
  const u = login.includes('@') ? userByEmail(login) : L.findUser(login);
  if (!u || !checkPassword(u.pw, password)) fail(401, 'Неверный логин или пароль', { code: 'INVALID_CREDENTIALS' });
  if (u.restricted) fail(403, RESTRICTED, { code: 'ACCOUNT_RESTRICTED' });
  const remember = ctx.body.rememberComputer === true;
  const needCode = u.email && (LOGIN_CODE_MODE === 'always' || (LOGIN_CODE_MODE === 'auto' && !remember));
  if (needCode) {
    const ch = startChallenge('login', u.email, { userId: u.id, remember });
    return { ok: true, next: 'verify_login_code', challenge: ch.id, emailHint: maskEmail(u.email) };
  }
  return loginPayload(u, createSession(u, ctx.req, remember));
}, pub);

route('POST', 'auth/login/verify', (ctx) => {
  const ch = takeChallenge(ctx.body.challenge, 'login');
  checkCode(ch, ctx.body.code);
  db.challenges.delete(ch.id);
  const u = L.userById(ch.userId);
  if (!u) fail(401, 'Аккаунт не найден', { code: 'USER_GONE' });
  return loginPayload(u, createSession(u, ctx.req, ctx.body.rememberComputer === true || ch.remember));
}, pub);

route('POST', 'auth/forgot-password/start', (ctx) => {
  const email = normEmail(ctx.body.email);
  if (!EMAIL_RE.test(email)) fail(400, 'Введите корректный e-mail', { code: 'INVALID_EMAIL' });
  const u = userByEmail(email);
  if (!u) fail(404, 'Аккаунт с таким e-mail не найден', { code: 'EMAIL_NOT_FOUND' });
  const ch = startChallenge('reset', email, { userId: u.id });
  return { ok: true, success: true, challenge: ch.id, emailHint: maskEmail(email), maskedEmail: maskEmail(email) };
}, pub);

route('POST', 'auth/forgot-password/verify', (ctx) => {
  const ch = takeChallenge(ctx.body.challenge, 'reset');
  checkCode(ch, ctx.body.code);
  ch.resetToken = hex(24);
  ch.verified = true;
  return { ok: true, success: true, resetToken: ch.resetToken };
}, pub);

route('POST', 'auth/forgot-password/confirm', (ctx) => {
  const ch = takeChallenge(ctx.body.challenge, 'reset');
  if (!ch || !ch.verified || str(ctx.body.resetToken) !== ch.resetToken || Date.now() > ch.expiresAt) {
    fail(401, 'Ссылка для сброса недействительна, начните заново', { code: 'RESET_TOKEN_INVALID' });
  }
  validatePassword(ctx.body.newPassword);
  if (ctx.body.passwordConfirm !== undefined && ctx.body.passwordConfirm !== ctx.body.newPassword) {
    fail(400, 'Пароли не совпадают', { code: 'PASSWORD_MISMATCH' });
  }
  const u = L.userById(ch.userId);
  if (!u) fail(404, 'Аккаунт не найден', { code: 'USER_GONE' });
  u.pw = hashPassword(ctx.body.newPassword);
  db.challenges.delete(ch.id);
  dropSessions(u.id, null);
  return { ok: true, success: true };
}, pub);

route('POST', 'auth/logout', (ctx) => {
  const h = String(ctx.req.headers.authorization || '');
  const token = h.replace(/^Bearer\s+/i, '').trim();
  const s = db.sessions.get(token);
  if (s) {
    db.sessions.delete(token);
    if (L.rt.io) L.rt.io.in('s:' + s.id).disconnectSockets(true);
  }
  return { ok: true };
}, pub);

// ---------------------------------------------------------------- me
const RESTRICTED = 'Аккаунт ограничен по жалобам пользователей';
route('GET', 'me', (ctx) => {
  if (ctx.me.restricted) fail(403, RESTRICTED, { code: 'ACCOUNT_RESTRICTED' });
  return { user: authUser(ctx.me) };
});

const ID_RE = /^[A-Za-z0-9_.]{3,32}$/;
// Name badges (NameBadges.catalog): the seasonal one from 15 October to 15 November, the merit one after a
// 100-day streak, every other one with Premium, which nobody has here.
function checkNameBadge(u, badge) {
  if (!badge) return;
  if (badge === 'pumpkin') {
    const day = new Date().toISOString().slice(5, 10);
    if (day < '10-15' || day > '11-15') fail(403, 'Этот значок доступен с 15 октября по 15 ноября', { code: 'BADGE_OUT_OF_SEASON' });
  } else if (badge === 'blue-flame') {
    if (require('./people').statsOf(u).streakBest < 100) fail(403, 'Этот значок даётся за серию 100 дней подряд', { code: 'BADGE_NOT_EARNED' });
  } else {
    fail(403, 'Этот значок доступен с Premium', { code: 'PREMIUM_REQUIRED' });
  }
}
function applyProfileFields(u, b) {
  if (b.nameBadge !== undefined) checkNameBadge(u, b.nameBadge === null ? '' : String(b.nameBadge).trim());
  const texts = { statusMessage: 140, profileBio: 500, profileCoverStyle: 80, profileAvatarFrame: 80, chatBackgroundId: 80, nameBadge: 80 };
  for (const [k, max] of Object.entries(texts)) {
    if (b[k] === undefined) continue;
    const v = b[k] === null ? null : String(b[k]).trim();
    if (v && v.length > max) fail(400, 'Слишком длинное значение', { code: 'TOO_LONG', field: k });
    u[k] = v || null;
  }
  if (b.nickname !== undefined) {
    const n = b.nickname === null ? '' : String(b.nickname).trim();
    if (n.length > 32) fail(400, 'Имя не длиннее 32 символов', { code: 'TOO_LONG' });
    u.nickname = n || null;
  }
  if (b.displayId !== undefined) {
    const d = str(b.displayId).replace(/^@/, '');
    if (!ID_RE.test(d)) fail(400, 'ID: 3–32 символа, латиница, цифры, точка и подчёркивание', { code: 'INVALID_DISPLAY_ID' });
    const other = L.findUser(d);
    if (other && other.id !== u.id) fail(409, 'Этот ID уже занят', { code: 'DISPLAY_ID_TAKEN' });
    u.displayId = d;
  }
  if (Array.isArray(b.socialLinks)) {
    u.socialLinks = b.socialLinks.slice(0, 10).filter((x) => x && typeof x === 'object')
      .map((x) => ({ label: str(x.label), platform: str(x.platform), type: str(x.type), url: str(x.url) }));
  }
  const avatarUpload = b.avatarUploadId || b.profileAvatarUploadId;
  if (avatarUpload) {
    const up = db.uploads && db.uploads.get(String(avatarUpload));
    if (!up || up.ownerId !== u.id) fail(400, 'Файл не найден, загрузите снова', { code: 'UPLOAD_NOT_FOUND' });
    u.avatarKey = up.storageKey;
  }
  if (b.profileAvatarKey !== undefined || b.avatarStorageKey !== undefined) {
    const key = b.profileAvatarKey !== undefined ? b.profileAvatarKey : b.avatarStorageKey;
    if (key && !(db.media && db.media.has(String(key)))) fail(400, 'Файл не найден', { code: 'MEDIA_NOT_FOUND' });
    u.avatarKey = key || null;
  }
  if (b.email !== undefined && normEmail(b.email) !== (u.email || '')) {
    fail(409, 'Смена e-mail здесь недоступна', { code: 'EMAIL_CHANGE_UNSUPPORTED' });
  }
}
route('PATCH', 'me', (ctx) => { applyProfileFields(ctx.me, ctx.body); return { ok: true, user: authUser(ctx.me) }; });
route('PATCH', 'me/profile', (ctx) => {
  applyProfileFields(ctx.me, ctx.body);
  return { ok: true, user: authUser(ctx.me), profile: require('./people').profileOf(ctx.me, ctx.me) };
});

route('POST', 'me/password', (ctx) => {
  const u = ctx.me;
  if (!checkPassword(u.pw, ctx.body.currentPassword || '')) fail(401, 'Неверный текущий пароль', { code: 'WRONG_PASSWORD' });
  if (u.email) fail(409, 'Подтвердите смену пароля кодом из письма', { code: 'EMAIL_CODE_REQUIRED' });
  validatePassword(ctx.body.newPassword);
  u.pw = hashPassword(ctx.body.newPassword);
  dropSessions(u.id, ctx.session.token);
  return { ok: true };
});
route('POST', 'me/password-change/start', (ctx) => {
  const u = ctx.me;
  if (!checkPassword(u.pw, ctx.body.currentPassword || '')) fail(401, 'Неверный текущий пароль', { code: 'WRONG_PASSWORD' });
  validatePassword(ctx.body.newPassword);
  if (!u.email) fail(409, 'У аккаунта нет e-mail', { code: 'NO_EMAIL' });
  const ch = startChallenge('pwchange', u.email, { userId: u.id });
  return { ok: true, challenge: ch.id, emailHint: maskEmail(u.email) };
});
route('POST', 'me/password-change/confirm', (ctx) => {
  const u = ctx.me;
  const ch = takeChallenge(ctx.body.challenge, 'pwchange');
  if (ch && ch.userId !== u.id) fail(401, 'Код недействителен', { code: 'CHALLENGE_NOT_FOUND' });
  checkCode(ch, ctx.body.code);
  if (!checkPassword(u.pw, ctx.body.currentPassword || '')) fail(401, 'Неверный текущий пароль', { code: 'WRONG_PASSWORD' });
  validatePassword(ctx.body.newPassword);
  u.pw = hashPassword(ctx.body.newPassword);
  db.challenges.delete(ch.id);
  dropSessions(u.id, ctx.session.token);
  return { ok: true };
});

route('POST', 'me/delete', (ctx) => {
  if (str(ctx.body.confirmText) !== 'УДАЛИТЬ') fail(400, 'Введите «УДАЛИТЬ», чтобы подтвердить', { code: 'CONFIRM_MISMATCH' });
  ctx.me.deleted = true;
  ctx.me.deletedAt = nowIso();
  dropSessions(ctx.me.id, null);
  return { ok: true };
});

// Session list is inferred (its screen is missing from the app).
route('GET', 'me/sessions', (ctx) => ({
  sessions: [...db.sessions.values()].filter((s) => s.userId === ctx.me.id).map((s) => ({
    id: s.id, current: s.id === ctx.session.id, createdAt: s.createdAt, lastActiveAt: s.lastActiveAt, userAgent: s.userAgent,
  })),
}));
route('POST', 'me/sessions/revoke-others', (ctx) => { dropSessions(ctx.me.id, ctx.session.token); return { ok: true }; });
route('DELETE', 'me/sessions/:sessionId', (ctx) => {
  for (const [t, s] of db.sessions) {
    if (s.userId === ctx.me.id && s.id === ctx.params.sessionId) {
      db.sessions.delete(t);
      if (L.rt.io) L.rt.io.in('s:' + s.id).disconnectSockets(true);
      return { ok: true };
    }
  }
  fail(404, 'Сессия не найдена', { code: 'SESSION_NOT_FOUND' });
});

module.exports = { authUser, userByEmail, maskEmail };
