// Stand-in for the LORROLIA app's backend, written from the app's calls (not from any real server).
// groupmanage.js: group management under group-chats/{id}: edit, settings and roles, member roles,
// mute/kick/ban, leave, delete, banned list, audit log, invite links, join requests.
'use strict';
const L = require('./lib');
const { db, route, fail, str, nowIso, nextId, hex, bool } = L;
const G = require('./groups');
const { durationMs } = require('./dialogs');
const {
  requireChat, requireMember, memberOf, requirePerm, isStaff, rankOf, audit, tick, chatDto, defaultRoles, PERM_KEYS,
  addMember, removeMember, deleteMessage, inviteUsable, isMutedMember, systemMessage,
} = G;

// ---------------------------------------------------------------- management (base = group-chats/{id})
function requireOwnerOrAdmin(chat, userId) {
  const mem = requireMember(chat, userId);
  if (rankOf(mem.role) < 3) fail(403, 'Это могут только владелец и администраторы', { code: 'PERMISSION_DENIED' });
}
route('PATCH', 'group-chats/:chatId', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  requireOwnerOrAdmin(chat, ctx.me.id);
  const b = ctx.body;
  const changed = [];
  if (b.title !== undefined) {
    const t = str(b.title);
    if (!t || t.length > 64) fail(400, 'Название: от 1 до 64 символов', { code: 'BAD_TITLE' });
    chat.title = t; changed.push('title');
  }
  if (b.description !== undefined) {
    const d = str(b.description);
    if (d.length > 500) fail(400, 'Описание не длиннее 500 символов', { code: 'BAD_DESCRIPTION' });
    chat.description = d || null; changed.push('description');
  }
  if (b.accessType !== undefined) {
    if (!['public', 'private', 'closed'].includes(str(b.accessType))) fail(400, 'BAD_ACCESS_TYPE');
    chat.accessType = str(b.accessType); changed.push('accessType');
    tick(chat, 'groupchat:access-changed');
  }
  if (b.avatarUploadId) {
    const up = db.uploads.get(str(b.avatarUploadId));
    if (!up || up.ownerId !== ctx.me.id) fail(400, 'Файл не найден, загрузите снова', { code: 'UPLOAD_NOT_FOUND' });
    chat.avatarKey = up.storageKey; changed.push('avatar');
  }
  if (b.avatarStorageKey === null) { chat.avatarKey = null; changed.push('avatar'); }
  audit(chat, ctx.me.id, 'chat_update', null, { fields: changed });
  tick(chat, 'groupchat:settings-updated');
  return { ok: true, chat: chatDto(chat, ctx.me.id) };
});
route('PATCH', 'group-chats/:chatId/settings', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  requireOwnerOrAdmin(chat, ctx.me.id);
  const b = ctx.body;
  const st = chat.settings;
  for (const k of ['blockLinks', 'blockInvites', 'showModerationEvents']) if (b[k] !== undefined) st[k] = bool(b[k]);
  if (b.moderation !== undefined) {
    if (!b.moderation || typeof b.moderation !== 'object') fail(400, 'BAD_MODERATION');
    st.moderation = b.moderation;
  }
  if (b.roles !== undefined) {
    if (!Array.isArray(b.roles)) fail(400, 'BAD_ROLES');
    const roles = [];
    for (const r of b.roles) {
      const id = str(r && r.id);
      const name = str(r && r.name);
      if (!id || id === 'owner' || !name || name.length > 40) fail(400, 'Название роли: от 1 до 40 символов', { code: 'BAD_ROLE' });
      const perms = {};
      for (const k of PERM_KEYS) if (r.permissions && r.permissions[k] !== undefined) perms[k] = bool(r.permissions[k]);
      if (id === 'admin' && perms.manageTopics === undefined) perms.manageTopics = true;
      roles.push({ id, name, type: ['admin', 'moderator', 'member'].includes(id) ? 'system' : 'custom', permissions: perms });
    }
    for (const sys of defaultRoles()) if (!roles.find((r) => r.id === sys.id)) roles.push(sys);
    st.roles = roles;
    for (const mem of chat.members.values()) if (!['owner'].includes(mem.role) && !roles.find((r) => r.id === mem.role)) mem.role = 'member';
    tick(chat, 'groupchat:permissions-updated');
  }
  audit(chat, ctx.me.id, 'settings_update', null, { keys: Object.keys(b) });
  tick(chat, 'groupchat:settings-updated');
  return { ok: true, settings: st };
});

route('GET', 'group-chats/:chatId/members', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  requireMember(chat, ctx.me.id);
  const members = [...chat.members].map(([uid, mem]) => {
    const u = L.userById(uid);
    if (!u) return null;
    return Object.assign(L.userCard(u), { role: mem.role, muted: isMutedMember(mem), mutedUntil: mem.mutedUntil || undefined, banned: false, removed: false, joinedAt: mem.joinedAt });
  }).filter(Boolean);
  members.sort((a, b) => rankOf(b.role) - rankOf(a.role));
  return { members };
});

// Actor may act on target only if strictly higher in rank (owner beats all).
function requireOver(chat, actorId, targetId, perm) {
  requirePerm(chat, actorId, perm);
  const a = memberOf(chat, actorId);
  const t = memberOf(chat, targetId);
  if (actorId === targetId) fail(400, 'Нельзя применить к себе', { code: 'SELF_ACTION' });
  if (t && rankOf(t.role) >= rankOf(a.role)) fail(403, 'Недостаточно прав для действия с этим участником', { code: 'PERMISSION_DENIED' });
  return t;
}
const memberPath = 'group-chats/:chatId/members/:userId';
route('PUT', memberPath + '/role', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  const role = str(ctx.body.role) || 'member';
  const t = requireOver(chat, ctx.me.id, ctx.params.userId, 'manageMembers');
  if (!t) fail(404, 'Участник не найден', { code: 'MEMBER_NOT_FOUND' });
  if (role === 'owner' || !chat.settings.roles.find((r) => r.id === role)) fail(400, 'Неизвестная роль', { code: 'BAD_ROLE' });
  if (rankOf(role) >= rankOf(memberOf(chat, ctx.me.id).role)) fail(403, 'Нельзя выдать роль не ниже своей', { code: 'PERMISSION_DENIED' });
  t.role = role;
  audit(chat, ctx.me.id, 'member_role', ctx.params.userId, { role });
  tick(chat, 'groupchat:member-updated', { userId: ctx.params.userId });
  L.toUsers([ctx.params.userId], 'groupchat:permissions-updated', { chatId: chat.id });
  return { ok: true, role };
});
route('POST', memberPath + '/kick', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  const t = requireOver(chat, ctx.me.id, ctx.params.userId, 'kickMembers');
  if (!t) fail(404, 'Участник не найден', { code: 'MEMBER_NOT_FOUND' });
  removeMember(chat, ctx.params.userId, { banned: false, actorId: ctx.me.id, action: 'kick' });
  return { ok: true };
});
route('POST', memberPath + '/mute', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  const t = requireOver(chat, ctx.me.id, ctx.params.userId, 'muteMembers');
  if (!t) fail(404, 'Участник не найден', { code: 'MEMBER_NOT_FOUND' });
  const ms = durationMs(ctx.body.duration);
  if (ms === null) fail(400, 'Неизвестная длительность', { code: 'BAD_DURATION' });
  t.mutedUntil = ms === Infinity ? 'forever' : new Date(Date.now() + ms).toISOString();
  t.muteReason = str(ctx.body.reason) || null;
  audit(chat, ctx.me.id, 'member_mute', ctx.params.userId, { until: t.mutedUntil, reason: t.muteReason || undefined });
  systemMessage(chat, 'member_muted', `${L.displayName(L.userById(ctx.params.userId))}: запрет на сообщения`, 'mute');
  if (L.hooks.voiceForceMute) L.hooks.voiceForceMute(chat.id, ctx.params.userId);
  tick(chat, 'groupchat:member-updated', { userId: ctx.params.userId });
  return { ok: true, mutedUntil: t.mutedUntil };
});
route('DELETE', memberPath + '/mute', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  const t = requireOver(chat, ctx.me.id, ctx.params.userId, 'muteMembers');
  if (!t) fail(404, 'Участник не найден', { code: 'MEMBER_NOT_FOUND' });
  t.mutedUntil = null;
  audit(chat, ctx.me.id, 'member_unmute', ctx.params.userId);
  tick(chat, 'groupchat:member-updated', { userId: ctx.params.userId });
  return { ok: true };
});
route('POST', memberPath + '/ban', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  const uid = ctx.params.userId;
  if (!L.userById(uid)) fail(404, 'Пользователь не найден', { code: 'USER_NOT_FOUND' });
  requireOver(chat, ctx.me.id, uid, 'banMembers');
  const ms = durationMs(ctx.body.duration);
  if (ms === null) fail(400, 'Неизвестная длительность', { code: 'BAD_DURATION' });
  chat.bans.set(uid, { until: ms === Infinity ? null : new Date(Date.now() + ms).toISOString(), reason: str(ctx.body.reason) || null, at: nowIso(), by: ctx.me.id });
  if (bool(ctx.body.deleteMessages)) {
    for (const m of chat.messages) if (m.senderId === uid && !m.deleted) deleteMessage(chat, m, ctx.me.id);
  }
  removeMember(chat, uid, { banned: true, actorId: ctx.me.id, action: 'ban' });
  return { ok: true };
});
route('DELETE', memberPath + '/ban', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  requirePerm(chat, ctx.me.id, 'banMembers');
  if (!chat.bans.delete(ctx.params.userId)) fail(404, 'Пользователь не заблокирован', { code: 'NOT_BANNED' });
  audit(chat, ctx.me.id, 'member_unban', ctx.params.userId);
  return { ok: true };
});
// Leave (target = me) or remove someone (needs kick rights).
route('DELETE', memberPath, (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  const uid = ctx.params.userId;
  if (uid !== ctx.me.id) {
    requireOver(chat, ctx.me.id, uid, 'kickMembers');
    removeMember(chat, uid, { banned: false, actorId: ctx.me.id, action: 'kick' });
    return { ok: true };
  }
  const mem = requireMember(chat, uid);
  if (mem.role === 'owner') {
    const heir = [...chat.members].filter(([id]) => id !== uid).sort((a, b) => rankOf(b[1].role) - rankOf(a[1].role))[0];
    if (!heir) return deleteChat(chat, uid);
    heir[1].role = 'owner';
    chat.ownerId = heir[0];
    audit(chat, uid, 'owner_transfer', heir[0]);
  }
  removeMember(chat, uid, { banned: false, actorId: uid, action: 'leave' });
  L.toUsers([uid], 'rail:activity', {});
  return { ok: true };
});
function deleteChat(chat, actorId) {
  const members = [...chat.members.keys()];
  if (L.hooks.voiceCloseChat) L.hooks.voiceCloseChat(chat.id);
  chat.deleted = true;
  audit(chat, actorId, 'chat_delete');
  L.toUsers(members, 'groupchat:removed', { chatId: chat.id, banned: false, deleted: true });
  L.toUsers(members, 'rail:activity', {});
  if (L.rt.io) L.rt.io.socketsLeave('gc:' + chat.id);
  return { ok: true };
}
route('POST', 'group-chats/:chatId/delete', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  const mem = requireMember(chat, ctx.me.id);
  if (mem.role !== 'owner') fail(403, 'Удалить чат может только владелец', { code: 'PERMISSION_DENIED' });
  return deleteChat(chat, ctx.me.id);
});

route('GET', 'group-chats/:chatId/banned-users', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  requirePerm(chat, ctx.me.id, 'banMembers');
  const users = [];
  for (const [uid, b] of chat.bans) {
    if (b.until && Date.parse(b.until) < Date.now()) { chat.bans.delete(uid); continue; }
    const u = L.userById(uid);
    if (u) users.push(Object.assign(L.userCard(u), { until: b.until || undefined, reason: b.reason || undefined, bannedAt: b.at }));
  }
  return { users };
});
route('GET', 'group-chats/:chatId/audit-log', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  if (!isStaff(chat, ctx.me.id)) fail(403, 'Журнал доступен модераторам', { code: 'PERMISSION_DENIED' });
  return { entries: chat.audit.slice().reverse() };
});

// Invites
route('POST', 'group-chats/:chatId/invite', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  requirePerm(chat, ctx.me.id, 'manageInvites');
  chat.inviteToken = hex(16);
  audit(chat, ctx.me.id, 'invite_reset');
  tick(chat, 'groupchat:settings-updated');
  return { ok: true, inviteToken: chat.inviteToken, token: chat.inviteToken };
});
const INVITE_TTL = { '1h': 3600e3, '1d': 86400e3, '24h': 86400e3, '7d': 7 * 86400e3, '1w': 7 * 86400e3, '30d': 30 * 86400e3 };
function inviteView(inv) {
  return { id: inv.id, token: inv.token, maxUses: inv.maxUses, uses: inv.uses, label: inv.label || undefined, expiresAt: inv.expiresAt || undefined, revoked: inv.revoked, isActive: inviteUsable(inv), createdAt: inv.createdAt };
}
route('POST', 'group-chats/:chatId/invite/one-time', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  requirePerm(chat, ctx.me.id, 'manageInvites');
  const maxUses = L.clampInt(ctx.body.maxUses, 1, 100000, 1);
  let expiresAt = null;
  if (ctx.body.expiresIn !== undefined && str(ctx.body.expiresIn) !== 'forever') {
    const ms = INVITE_TTL[str(ctx.body.expiresIn)] || durationMs(ctx.body.expiresIn);
    if (!ms) fail(400, 'Неизвестный срок действия', { code: 'BAD_EXPIRES' });
    if (ms !== Infinity) expiresAt = new Date(Date.now() + ms).toISOString();
  }
  const inv = { id: nextId(), token: hex(16), maxUses, uses: 0, label: str(ctx.body.label).slice(0, 64) || null, expiresAt, revoked: false, createdAt: nowIso(), createdBy: ctx.me.id };
  chat.invites.set(inv.id, inv);
  audit(chat, ctx.me.id, 'invite_create', null, { inviteId: inv.id });
  return { ok: true, token: inv.token, invite: inviteView(inv) };
});
route('GET', 'group-chats/:chatId/invites', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  requirePerm(chat, ctx.me.id, 'manageInvites');
  return { invites: [...chat.invites.values()].map(inviteView) };
});
route('POST', 'group-chats/:chatId/invites/:inviteId/revoke', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  requirePerm(chat, ctx.me.id, 'manageInvites');
  const inv = chat.invites.get(ctx.params.inviteId);
  if (!inv) fail(404, 'Приглашение не найдено', { code: 'INVITE_NOT_FOUND' });
  inv.revoked = true;
  audit(chat, ctx.me.id, 'invite_revoke', null, { inviteId: inv.id });
  return { ok: true };
});

// Join requests (closed chats). Two path variants are served.
route('GET', 'group-chats/:chatId/join-requests', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  requirePerm(chat, ctx.me.id, 'manageInvites');
  return {
    requests: [...chat.joinRequests.values()].map((r) => {
      const u = L.userById(r.userId);
      return u ? Object.assign(L.userCard(u), { id: r.id, requestedAt: r.at }) : null;
    }).filter(Boolean),
  };
});
function decideRequest(ctx, approve) {
  const chat = requireChat(ctx.params.chatId);
  requirePerm(chat, ctx.me.id, 'manageInvites');
  const r = chat.joinRequests.get(ctx.params.rid) || [...chat.joinRequests.values()].find((x) => x.userId === ctx.params.rid);
  if (!r) fail(404, 'Заявка не найдена', { code: 'REQUEST_NOT_FOUND' });
  chat.joinRequests.delete(r.id);
  if (approve && !chat.bans.has(r.userId)) addMember(chat, r.userId, 'member', 'request');
  audit(chat, ctx.me.id, approve ? 'request_approve' : 'request_reject', r.userId);
  L.toUsers([r.userId], 'rail:activity', {});
  return { ok: true };
}
route('POST', 'group-chats/:chatId/join-requests/:rid/approve', (ctx) => decideRequest(ctx, true));
route('POST', 'group-chats/:chatId/join-requests/:rid/reject', (ctx) => decideRequest(ctx, false));
route('POST', 'group-chats/:chatId/requests/:rid/approve', (ctx) => decideRequest(ctx, true));
route('POST', 'group-chats/:chatId/requests/:rid/decline', (ctx) => decideRequest(ctx, false));

