// Stand-in for the LORROLIA app's backend, written from the app's calls (not from any real server).
// groups.js: group chats: list/search/create, detail, join (open, by invite, by request), topics,
// messages (send/edit/delete/read/reactions/pins), read receipts,
// reaction settings, and the groupchat:* socket events. Management lives in groupmanage.js.
'use strict';
const L = require('./lib');
const { db, route, fail, str, nowIso, nextId, hex, bool } = L;
const dm = require('./dm');

db.groups = new Map(); // chatId -> chat
db.gcMessages = new Map(); // messageId -> message

const PERM_KEYS = ['sendMessages', 'reactions', 'media', 'links', 'voice', 'manageTopics', 'manageMembers', 'muteMembers', 'kickMembers', 'banMembers', 'manageInvites'];
const allPerms = (v) => Object.fromEntries(PERM_KEYS.map((k) => [k, v]));
function defaultRoles() {
  const base = { sendMessages: true, reactions: true, media: true, links: true, voice: true };
  return [
    { id: 'admin', name: 'Администратор', type: 'system', permissions: Object.assign(allPerms(true)) },
    { id: 'moderator', name: 'Модератор', type: 'system', permissions: Object.assign(allPerms(false), base, { muteMembers: true, kickMembers: true }) },
    { id: 'member', name: 'Участник', type: 'system', permissions: Object.assign(allPerms(false), base) },
  ];
}
const RANK = { owner: 4, admin: 3, moderator: 2 };
const rankOf = (role) => RANK[role] || 1;

// ---------------------------------------------------------------- lookups and permissions
function getChat(id) {
  const c = db.groups.get(str(id));
  return c && !c.deleted ? c : null;
}
function requireChat(id) {
  const c = getChat(id);
  if (!c) fail(404, 'Чат не найден', { code: 'CHAT_NOT_FOUND' });
  return c;
}
const memberOf = (chat, userId) => chat.members.get(userId) || null;
function isMutedMember(mem) {
  if (!mem || !mem.mutedUntil) return false;
  if (mem.mutedUntil === 'forever') return true;
  if (Date.parse(mem.mutedUntil) > Date.now()) return true;
  mem.mutedUntil = null;
  return false;
}
function permsOf(chat, userId) {
  const mem = memberOf(chat, userId);
  if (!mem) return allPerms(false);
  if (mem.role === 'owner') return allPerms(true);
  const role = chat.settings.roles.find((r) => r.id === mem.role) || chat.settings.roles.find((r) => r.id === 'member');
  const p = Object.assign(allPerms(false), role ? role.permissions : {});
  if (mem.role === 'admin' && role && role.permissions.manageTopics === undefined) p.manageTopics = true;
  return p;
}
function requireMember(chat, userId) {
  const mem = memberOf(chat, userId);
  if (!mem) {
    if (chat.bans.has(userId)) fail(403, 'Вы заблокированы в этом чате', { code: 'USER_BANNED' });
    fail(403, 'Вы не участник этого чата', { code: 'NOT_MEMBER' });
  }
  return mem;
}
function requirePerm(chat, userId, perm) {
  requireMember(chat, userId);
  if (!permsOf(chat, userId)[perm]) fail(403, 'Недостаточно прав', { code: 'PERMISSION_DENIED', permission: perm });
}
const isStaff = (chat, userId) => rankOf((memberOf(chat, userId) || {}).role) >= 2;
function audit(chat, actorId, action, targetId, details) {
  chat.audit.push({
    id: nextId(), action, actorId, actorName: L.displayName(L.userById(actorId)), targetId: targetId || undefined,
    targetName: targetId ? L.displayName(L.userById(targetId)) : undefined, at: nowIso(), createdAt: nowIso(), details: details || undefined,
  });
  if (chat.audit.length > 500) chat.audit.shift();
}

// Rooms: the chat room (sockets that opened it) plus every member's user room.
const chatRooms = (chat) => ['gc:' + chat.id, ...[...chat.members.keys()].map(L.userRoom)];
function tick(chat, event, extra) {
  L.toRooms(chatRooms(chat), event, Object.assign({ chatId: chat.id }, extra || {}));
}

// ---------------------------------------------------------------- views
function topicRoster(chat, topicId) {
  return L.hooks.voiceRoster ? L.hooks.voiceRoster(chat.id, topicId) : [];
}
function topicView(chat, t, viewerId) {
  const msgs = chat.messages.filter((m) => !m.deleted && m.topicId === t.id);
  const last = msgs[msgs.length - 1];
  const mem = memberOf(chat, viewerId);
  const roster = t.topicType === 'voice' ? topicRoster(chat, t.id) : [];
  return L.strip({
    id: t.id, chatId: chat.id, title: t.title, slug: t.slug, sortOrder: t.sortOrder, isPinned: t.isPinned, isArchived: t.isArchived,
    isDefault: t.isDefault, iconEmoji: t.iconEmoji || undefined, topicType: t.topicType, writeMode: t.writeMode,
    createdAt: t.createdAt, updatedAt: t.updatedAt,
    unreadCount: mem ? msgs.filter((m) => m.senderId !== viewerId && Number(m.id) > Number(mem.lastReadId || 0)).length : 0,
    messageCount: msgs.length,
    lastMessage: last ? { id: last.id, text: last.text || undefined, senderId: last.senderId, createdAt: last.createdAt } : undefined,
    voiceMemberCount: roster.length, participantCount: roster.length,
    voiceParticipantsPreview: roster.slice(0, 8).map((p) => ({
      userId: p.userId, displayId: p.displayId, nickname: p.nickname, isPremium: false, profileAvatarKey: p.profileAvatarKey, avatarKey: p.profileAvatarKey,
    })),
    settings: { voiceUserLimit: t.voiceUserLimit || 0 },
  });
}
function msgView(chat, m, viewerId) {
  const s = L.userById(m.senderId);
  const r = L.reactionSummary(m.reactions, viewerId);
  const memberCount = chat.members.size;
  return L.strip({
    id: m.id, chatId: chat.id, topicId: m.topicId || undefined, senderId: m.senderId, text: m.text || undefined,
    createdAt: m.createdAt, deliveredAt: m.createdAt, updatedAt: m.updatedAt,
    isSystem: m.isSystem || undefined, systemKind: m.systemKind, moderationAction: m.moderationAction,
    replyToGcMessageId: m.replyToGcMessageId, replyToMessageId: m.replyToGcMessageId, replySnapshot: m.replySnapshot,
    forwardPost: m.forwardPost, mediaItems: m.mediaItems, mediaLayout: m.mediaLayout, mediaSpoiler: m.mediaSpoiler, poll: m.poll,
    reactions: r.reactions, myReaction: r.myReaction || undefined,
    groupMemberCount: memberCount, expectedReaders: Math.max(0, memberCount - 1), readCount: m.readBy.size,
    senderDisplayName: s ? L.displayName(s) : undefined, senderNickname: s && s.nickname ? s.nickname : undefined,
    senderAvatarKey: s && s.avatarKey ? s.avatarKey : undefined, senderLevel: s ? s.level : undefined, senderIsPremium: false,
    clientMessageId: m.clientMessageId,
  });
}
function chatDto(chat, viewerId) {
  const mem = memberOf(chat, viewerId);
  const visible = chat.messages.filter((m) => !m.deleted);
  const last = visible[visible.length - 1];
  return L.strip({
    id: chat.id, ownerId: chat.ownerId, title: chat.title, slug: chat.slug, description: chat.description || undefined,
    inviteToken: mem && permsOf(chat, viewerId).manageInvites ? chat.inviteToken : undefined,
    avatarStorageKey: chat.avatarKey || undefined, isAdvanced: chat.isAdvanced, accessType: chat.accessType,
    createdAt: chat.createdAt, lastActivityAt: last ? last.createdAt : chat.createdAt,
    lastActivityPreview: last ? previewOf(last) : undefined,
    unreadCount: mem ? visible.filter((m) => m.senderId !== viewerId && Number(m.id) > Number(mem.lastReadId || 0)).length : undefined,
    isMember: !!mem, role: mem ? mem.role : undefined, memberCount: chat.members.size, membersCount: chat.members.size,
    muted: mem && L.hooks.isMuted ? L.hooks.isMuted(viewerId, 'gc:' + chat.id) : undefined,
  });
}
function previewOf(m) {
  const s = L.userById(m.senderId);
  const body = m.text || (m.mediaItems.length ? 'Вложение' : m.poll ? 'Опрос' : 'Сообщение');
  return m.isSystem ? body : `${L.displayName(s)}: ${body}`.slice(0, 140);
}
function detailView(chat, viewerId) {
  const mem = memberOf(chat, viewerId);
  const perms = permsOf(chat, viewerId);
  const adminIds = [...chat.members].filter(([, m]) => m.role === 'admin').map(([id]) => id);
  const moderatorIds = [...chat.members].filter(([, m]) => m.role === 'moderator').map(([id]) => id);
  const st = chat.settings;
  const rolePermissions = { sendMessages: perms.sendMessages, reactions: perms.reactions, media: perms.media, links: perms.links, voice: perms.voice, manageTopics: perms.manageTopics };
  const muted = isMutedMember(mem);
  const banned = chat.bans.has(viewerId);
  return L.strip({
    chat: Object.assign(chatDto(chat, viewerId), {
      settings: { blockLinks: st.blockLinks, blockInvites: st.blockInvites, showModerationEvents: st.showModerationEvents, roles: st.roles, moderation: st.moderation },
      blockLinks: st.blockLinks, blockInvites: st.blockInvites, showModerationEvents: st.showModerationEvents,
      adminIds, moderatorIds,
    }),
    role: mem ? mem.role : undefined,
    access: {
      canReadMessages: !!mem, canSendMessages: !!mem && perms.sendMessages && !muted, canSendMedia: !!mem && perms.media && !muted,
      canSendVoice: !!mem && perms.voice && !muted, canSendReactions: !!mem && perms.reactions, canSendLinks: !!mem && perms.links && !(st.blockLinks && rankOf(mem.role) < 2),
      isMember: !!mem, isMuted: muted, isBanned: banned, isOwner: !!mem && mem.role === 'owner', memberRole: mem ? mem.role : undefined,
      canManageTopics: !!mem && perms.manageTopics, canManageInvites: !!mem && perms.manageInvites, rolePermissions,
    },
    isMuted: muted, adminIds, moderatorIds, rolePermissions, preview: !mem, memberCount: chat.members.size,
  });
}

// ---------------------------------------------------------------- membership changes
function addMember(chat, userId, role, via) {
  if (chat.members.has(userId)) return false;
  chat.members.set(userId, { role: role || 'member', joinedAt: nowIso(), mutedUntil: null, lastReadId: lastId(chat) });
  for (const [rid, r] of chat.joinRequests) if (r.userId === userId) chat.joinRequests.delete(rid);
  if (role !== 'owner') {
    audit(chat, userId, 'member_join', userId, via ? { via } : undefined);
    systemMessage(chat, 'member_joined', `${L.displayName(L.userById(userId))} вступил(а) в чат`, null);
  }
  tick(chat, 'groupchat:members-changed');
  return true;
}
function removeMember(chat, userId, { banned, actorId, action }) {
  if (!chat.members.delete(userId)) return;
  if (L.hooks.voiceDrop) L.hooks.voiceDrop(chat.id, userId, banned);
  if (L.rt.io) L.rt.io.in(L.userRoom(userId)).socketsLeave('gc:' + chat.id);
  L.toUsers([userId], 'groupchat:removed', { chatId: chat.id, banned: !!banned });
  const name = L.displayName(L.userById(userId));
  const text = action === 'leave' ? `${name} покинул(а) чат` : banned ? `${name} заблокирован(а)` : `${name} удалён(а) из чата`;
  systemMessage(chat, action === 'leave' ? 'member_left' : banned ? 'member_banned' : 'member_kicked', text, action === 'leave' ? null : banned ? 'ban' : 'kick');
  if (action !== 'leave') audit(chat, actorId, banned ? 'member_ban' : 'member_kick', userId);
  else audit(chat, userId, 'member_leave', userId);
  tick(chat, 'groupchat:members-changed');
}
function lastId(chat) {
  const m = chat.messages[chat.messages.length - 1];
  return m ? m.id : '0';
}

// ---------------------------------------------------------------- messages
const LINK_RE = /(https?:\/\/|www\.)\S+/i;
const INVITE_RE = /\/invite\?token=[A-Za-z0-9_-]{8,}/i;
function defaultTopic(chat) {
  return [...chat.topics.values()].find((t) => t.isDefault) || null;
}
function newMessage(chat, fields) {
  const m = Object.assign({
    id: nextId(), chatId: chat.id, topicId: undefined, senderId: null, text: null, createdAt: nowIso(), updatedAt: undefined,
    mediaItems: [], reactions: new Map(), readBy: new Set(), deleted: false,
  }, fields);
  chat.messages.push(m);
  db.gcMessages.set(m.id, m);
  return m;
}
function broadcastMessage(chat, m, event) {
  L.toRooms(chatRooms(chat), event || 'groupchat:message', { chatId: chat.id, topicId: m.topicId || undefined, message: msgView(chat, m, null) });
}
function systemMessage(chat, kind, text, moderationAction) {
  if (!chat.settings.showModerationEvents && moderationAction) return null;
  const t = chat.isAdvanced ? defaultTopic(chat) : null;
  const m = newMessage(chat, { senderId: chat.ownerId, isSystem: true, systemKind: kind, moderationAction: moderationAction || undefined, text, topicId: t ? t.id : undefined });
  broadcastMessage(chat, m);
  return m;
}
function wordsOf(mod) {
  if (!mod) return [];
  const raw = mod.bannedWords || mod.words || mod.stopWords;
  const list = Array.isArray(raw) ? raw : typeof raw === 'string' ? raw.split(',') : [];
  return list.map((w) => String(w).trim().toLowerCase()).filter(Boolean);
}

function sendMessage(ctx, chat) {
  const me = ctx.me.id;
  const b = ctx.body;
  const mem = requireMember(chat, me);
  const perms = permsOf(chat, me);
  if (isMutedMember(mem)) fail(403, 'Вам временно запрещено писать в этом чате', { code: 'MUTED', permission: 'sendMessages', until: mem.mutedUntil });
  if (!perms.sendMessages) fail(403, 'Недостаточно прав для отправки сообщений', { code: 'PERMISSION_DENIED', permission: 'sendMessages' });
  const clientMessageId = str(b.clientMessageId);
  if (clientMessageId) {
    const dup = chat.messages.find((x) => x.senderId === me && x.clientMessageId === clientMessageId && !x.deleted);
    if (dup) return { message: msgView(chat, dup, me), topicId: dup.topicId };
  }
  const text = str(b.text);
  if (text.length > 2000) fail(400, 'Сообщение длиннее 2000 символов', { code: 'TEXT_TOO_LONG' });
  const uploads = dm.mediaFromUploads(me, dm.uploadIdsOf(b));
  if (!text && !uploads.length) fail(400, 'Пустое сообщение', { code: 'EMPTY_MESSAGE' });
  const staff = rankOf(mem.role) >= 2;
  if (uploads.length) {
    const voice = uploads.some((u) => u.mediaKind === 'voice');
    if (voice && !perms.voice) fail(403, 'Голосовые сообщения запрещены', { code: 'PERMISSION_DENIED', permission: 'voice' });
    if (uploads.some((u) => u.mediaKind !== 'voice') && !perms.media) fail(403, 'Медиа запрещены', { code: 'PERMISSION_DENIED', permission: 'media' });
  }
  if (text && LINK_RE.test(text) && (!perms.links || (chat.settings.blockLinks && !staff))) {
    fail(403, 'Ссылки в этом чате запрещены', { code: 'PERMISSION_DENIED', permission: 'links' });
  }
  if (text && INVITE_RE.test(text) && chat.settings.blockInvites && !staff) {
    fail(403, 'Приглашения в этом чате запрещены', { code: 'PERMISSION_DENIED', permission: 'invites' });
  }
  const low = text.toLowerCase();
  if (!staff && wordsOf(chat.settings.moderation).some((w) => low.includes(w))) {
    fail(403, 'Сообщение содержит запрещённые слова', { code: 'BANNED_WORDS' });
  }
  let topicId;
  if (chat.isAdvanced) {
    const t = b.topicId ? chat.topics.get(str(b.topicId)) : defaultTopic(chat);
    if (!t || t.deleted) fail(404, 'Тема не найдена', { code: 'TOPIC_NOT_FOUND' });
    if (t.writeMode && t.writeMode !== 'all' && !staff) fail(403, 'В этой теме пишут только модераторы', { code: 'PERMISSION_DENIED', permission: 'sendMessages' });
    topicId = t.id;
  }
  const replyId = str(b.replyToGcMessageId || b.replyToMessageId);
  const orig = replyId ? db.gcMessages.get(replyId) : null;
  const replySnapshot = orig && orig.chatId === chat.id && !orig.deleted ? {
    senderId: orig.senderId, senderName: L.displayName(L.userById(orig.senderId)), text: orig.text || '', createdAt: orig.createdAt, hasMedia: orig.mediaItems.length > 0,
  } : undefined;
  const m = newMessage(chat, {
    senderId: me, text: text || null, topicId,
    mediaItems: uploads.map(dm.mediaItemOf), uploadIds: uploads.map((u) => u.id),
    mediaLayout: str(b.mediaLayout) || undefined, mediaSpoiler: b.mediaSpoiler === true ? true : undefined,
    replyToGcMessageId: replySnapshot ? orig.id : undefined, replySnapshot,
    forwardPost: b.forwardPost && typeof b.forwardPost === 'object' ? b.forwardPost : undefined,
    clientMessageId: clientMessageId || undefined,
  });
  m.readBy.add(me);
  mem.lastReadId = m.id;
  broadcastMessage(chat, m);
  notifyMentions(chat, m);
  return { message: msgView(chat, m, me), topicId };
}
function notifyMentions(chat, m) {
  if (!m.text) return;
  const names = new Set([...m.text.matchAll(/@([A-Za-z0-9_.]{2,32})/g)].map((x) => x[1].toLowerCase()));
  if (!names.size) return;
  for (const uid of chat.members.keys()) {
    if (uid === m.senderId) continue;
    const u = L.userById(uid);
    if (!u) continue;
    const hit = names.has('all') || names.has(String(u.displayId).toLowerCase()) || (u.nickname && names.has(u.nickname.toLowerCase())) || names.has(u.id);
    if (!hit) continue;
    L.bumpMark(uid, 'gc:' + chat.id, 'mentions');
    L.toUsers([uid], 'mention:new', {
      chatId: chat.id, topicId: m.topicId || undefined, messageId: m.id, chatTitle: chat.title,
      fromName: L.displayName(L.userById(m.senderId)), preview: m.text.slice(0, 140),
    });
  }
}
function deleteMessage(chat, m, actorId) {
  const own = m.senderId === actorId;
  if (!own && !isStaff(chat, actorId)) fail(403, 'Можно удалить только своё сообщение', { code: 'PERMISSION_DENIED' });
  m.deleted = true;
  chat.pins = chat.pins.filter((id) => id !== m.id);
  if (!own) audit(chat, actorId, 'message_delete', m.senderId, { messageId: m.id });
  L.toRooms(chatRooms(chat), 'groupchat:deleted', { chatId: chat.id, messageId: m.id, topicId: m.topicId || undefined });
}

// ---------------------------------------------------------------- routes: list, create, detail
route('GET', 'group-chats', (ctx) => {
  const me = ctx.me.id;
  const q = str(ctx.query.q).toLowerCase();
  let list = [...db.groups.values()].filter((c) => !c.deleted);
  if (q) {
    list = list.filter((c) => (c.accessType !== 'private' || c.members.has(me)) && (
      c.title.toLowerCase().includes(q) || c.slug.includes(q) || (c.description || '').toLowerCase().includes(q) || c.id === q));
    list = list.slice(0, 50);
  } else {
    list = list.filter((c) => c.members.has(me));
  }
  const rows = list.map((c) => chatDto(c, me));
  rows.sort((a, b) => (a.lastActivityAt < b.lastActivityAt ? 1 : -1));
  return { chats: rows };
});

function slugify(title, id) {
  const base = title.toLowerCase().replace(/[^a-z0-9]+/g, '-').replace(/^-|-$/g, '').slice(0, 40);
  return (base ? base + '-' : 'chat-') + id;
}
route('POST', 'group-chats', (ctx) => {
  const b = ctx.body;
  const title = str(b.title);
  if (!title || title.length > 64) fail(400, 'Название: от 1 до 64 символов', { code: 'BAD_TITLE' });
  const description = str(b.description);
  if (description.length > 500) fail(400, 'Описание не длиннее 500 символов', { code: 'BAD_DESCRIPTION' });
  const accessType = ['public', 'private', 'closed'].includes(str(b.accessType)) ? str(b.accessType) : 'private';
  const id = nextId();
  const chat = {
    id, ownerId: ctx.me.id, title, slug: slugify(title, id), description: description || null, accessType, isAdvanced: bool(b.isAdvanced),
    avatarKey: null, createdAt: nowIso(), inviteToken: hex(16),
    settings: { blockLinks: false, blockInvites: false, showModerationEvents: true, roles: defaultRoles(), moderation: {} },
    reactionsAllowed: null, members: new Map(), bans: new Map(), joinRequests: new Map(), invites: new Map(),
    topics: new Map(), messages: [], pins: [], audit: [], deleted: false,
  };
  db.groups.set(id, chat);
  if (chat.isAdvanced) {
    const t = makeTopic(chat, { title: 'Общий', topicType: 'chat', isDefault: true, iconEmoji: '💬' });
    chat.topics.set(t.id, t);
  }
  addMember(chat, ctx.me.id, 'owner');
  audit(chat, ctx.me.id, 'chat_create');
  L.toUsers([ctx.me.id], 'rail:activity', {});
  return { ok: true, chat: chatDto(chat, ctx.me.id) };
});

// Invite preview and join-by-invite must be declared with literal segments (they beat :chatId).
function findInvite(token) {
  const t = str(token).toLowerCase();
  if (!t) return null;
  for (const c of db.groups.values()) {
    if (c.deleted) continue;
    if (c.inviteToken === t) return { chat: c, invite: null };
    for (const inv of c.invites.values()) if (inv.token === t) return { chat: c, invite: inv };
  }
  return null;
}
function inviteUsable(inv) {
  if (!inv) return true;
  if (inv.revoked) return false;
  if (inv.expiresAt && Date.parse(inv.expiresAt) < Date.now()) return false;
  if (inv.maxUses && inv.uses >= inv.maxUses) return false;
  return true;
}
route('GET', 'group-chats/invite-preview', (ctx) => {
  const token = str(ctx.query.token);
  const found = findInvite(token);
  if (!found || !inviteUsable(found.invite)) {
    const ch = L.hooks.channelInvitePreview ? L.hooks.channelInvitePreview(token, ctx.me.id) : null;
    if (ch) return ch;
    fail(404, 'Приглашение недействительно', { code: 'INVITE_NOT_FOUND' });
  }
  const c = found.chat;
  const mem = memberOf(c, ctx.me.id);
  return {
    targetType: 'groupchat', inviteType: 'groupchat', chatId: c.id, id: c.id, title: c.title, description: c.description || undefined,
    avatarStorageKey: c.avatarKey || undefined, isAdvanced: c.isAdvanced, access: { isPrivate: c.accessType !== 'public' },
    membership: { isMember: !!mem, isOwner: !!mem && mem.role === 'owner' }, membersCount: c.members.size,
  };
});
route('POST', 'group-chats/join', (ctx) => {
  const found = findInvite(ctx.body.inviteToken || ctx.body.token);
  if (!found) fail(404, 'Приглашение недействительно', { code: 'INVITE_NOT_FOUND' });
  const { chat, invite } = found;
  if (chat.bans.has(ctx.me.id)) fail(403, 'Вы заблокированы в этом чате', { code: 'USER_BANNED' });
  if (!chat.members.has(ctx.me.id)) {
    if (!inviteUsable(invite)) fail(410, 'Ссылка-приглашение больше не действует', { code: 'INVITE_EXPIRED' });
    if (invite) invite.uses += 1;
    addMember(chat, ctx.me.id, 'member', invite ? 'invite:' + invite.id : 'invite');
  }
  L.toUsers([ctx.me.id], 'rail:activity', {});
  return { ok: true, chat: { id: chat.id, title: chat.title, isAdvanced: chat.isAdvanced } };
});

route('GET', 'group-chats/:chatId', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  if (!chat.members.has(ctx.me.id) && chat.accessType === 'private') fail(403, 'Это закрытый чат', { code: 'PRIVATE_CHAT' });
  return detailView(chat, ctx.me.id);
});

route('POST', 'group-chats/:chatId/join', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  const me = ctx.me.id;
  if (chat.members.has(me)) return { ok: true, joined: true };
  if (chat.bans.has(me)) fail(403, 'USER_BANNED', { code: 'USER_BANNED' });
  if (chat.accessType === 'public') {
    addMember(chat, me, 'member', 'open');
    L.toUsers([me], 'rail:activity', {});
    return { ok: true, joined: true };
  }
  if (chat.accessType === 'closed') {
    const existing = [...chat.joinRequests.values()].find((r) => r.userId === me);
    if (!existing) {
      const r = { id: nextId(), userId: me, at: nowIso() };
      chat.joinRequests.set(r.id, r);
      const staff = [...chat.members].filter(([uid]) => permsOf(chat, uid).manageInvites).map(([uid]) => uid);
      L.toUsers(staff, 'groupchat:members-changed', { chatId: chat.id });
    }
    return { ok: true, joined: false, requested: true };
  }
  fail(403, 'Вступить можно только по приглашению', { code: 'INVITE_ONLY' });
});

// ---------------------------------------------------------------- messages
route('GET', 'group-chats/:chatId/messages', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  const mem = memberOf(chat, ctx.me.id);
  if (!mem) {
    return { __status: 403, chatId: chat.id, messages: [], hasMore: false, preview: true, error: 'Вступите в чат, чтобы читать сообщения', code: chat.bans.has(ctx.me.id) ? 'USER_BANNED' : 'NOT_MEMBER' };
  }
  const limit = L.clampInt(ctx.query.limit, 1, 100, 50);
  let topicId = str(ctx.query.topicId) || null;
  if (chat.isAdvanced && !topicId) { const t = defaultTopic(chat); topicId = t ? t.id : null; }
  if (topicId && !chat.topics.has(topicId)) fail(404, 'Тема не найдена', { code: 'TOPIC_NOT_FOUND' });
  const list = chat.messages.filter((m) => !m.deleted && (!topicId || m.topicId === topicId) && Number(m.id) > Number(mem.clearedId || 0));
  const { items, hasMore } = L.page(list, str(ctx.query.before), limit);
  return { chatId: chat.id, topicId: topicId || undefined, messages: items.map((m) => msgView(chat, m, ctx.me.id)), hasMore, pageSize: limit, preview: false };
});
route('POST', 'group-chats/:chatId/messages', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  return Object.assign({ ok: true }, sendMessage(ctx, chat));
});
route('PATCH', 'group-chats/:chatId/messages/:messageId', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  requireMember(chat, ctx.me.id);
  const m = db.gcMessages.get(ctx.params.messageId);
  if (!m || m.deleted || m.chatId !== chat.id) fail(404, 'Сообщение не найдено', { code: 'MESSAGE_NOT_FOUND' });
  if (m.senderId !== ctx.me.id || m.isSystem) fail(403, 'Можно изменить только своё сообщение', { code: 'NOT_OWNER' });
  const text = str(ctx.body.text);
  if (text.length > 2000) fail(400, 'Сообщение длиннее 2000 символов', { code: 'TEXT_TOO_LONG' });
  if (!text && !m.mediaItems.length) fail(400, 'Пустое сообщение', { code: 'EMPTY_MESSAGE' });
  m.text = text || null;
  m.updatedAt = nowIso();
  broadcastMessage(chat, m, 'groupchat:message-updated');
  return { ok: true, message: msgView(chat, m, ctx.me.id) };
});
route('DELETE', 'group-chats/:chatId/messages/:messageId', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  requireMember(chat, ctx.me.id);
  const m = db.gcMessages.get(ctx.params.messageId);
  if (!m || m.deleted || m.chatId !== chat.id) fail(404, 'Сообщение не найдено', { code: 'MESSAGE_NOT_FOUND' });
  deleteMessage(chat, m, ctx.me.id);
  return { ok: true };
});

// Group pins and reactions reach us through the DM paths messages/{id}/pin|reactions (hooks).
function gcMessageFor(ctx) {
  const m = db.gcMessages.get(str(ctx.params.messageId));
  if (!m || m.deleted) fail(404, 'Сообщение не найдено', { code: 'MESSAGE_NOT_FOUND' });
  const chat = requireChat(m.chatId);
  requireMember(chat, ctx.me.id);
  return { chat, m };
}
L.hooks.gcPin = (ctx, pin) => {
  const { chat, m } = gcMessageFor(ctx);
  if (!isStaff(chat, ctx.me.id)) fail(403, 'Закреплять сообщения могут модераторы', { code: 'PERMISSION_DENIED' });
  chat.pins = chat.pins.filter((id) => id !== m.id);
  if (pin) chat.pins.unshift(m.id);
  audit(chat, ctx.me.id, pin ? 'message_pin' : 'message_unpin', m.senderId, { messageId: m.id });
  tick(chat, 'pinned:updated', { scope: 'gc', messageId: m.id, pinned: pin, topicId: m.topicId || undefined });
  return { ok: true, pinned: pin, messageId: m.id };
};
L.hooks.gcReact = (ctx, emoji) => {
  const { chat, m } = gcMessageFor(ctx);
  if (emoji) {
    if (!permsOf(chat, ctx.me.id).reactions) fail(403, 'Реакции запрещены', { code: 'PERMISSION_DENIED', permission: 'reactions' });
    if (Array.isArray(chat.reactionsAllowed) && !chat.reactionsAllowed.includes(emoji)) fail(403, 'Эта реакция недоступна в чате', { code: 'REACTION_NOT_ALLOWED' });
    m.reactions.set(ctx.me.id, emoji);
    if (m.senderId !== ctx.me.id && !m.isSystem) L.bumpMark(m.senderId, 'gc:' + chat.id, 'reactions');
  } else {
    m.reactions.delete(ctx.me.id);
  }
  for (const uid of chat.members.keys()) {
    const r = L.reactionSummary(m.reactions, uid);
    L.toUsers([uid], 'groupchat:message:reaction', { chatId: chat.id, messageId: m.id, gcMessageId: m.id, topicId: m.topicId || undefined, reactions: r.reactions, myReaction: r.myReaction });
  }
  const r = L.reactionSummary(m.reactions, ctx.me.id);
  return { ok: true, messageId: m.id, reactions: r.reactions, myReaction: r.myReaction };
};
route('GET', 'group-chats/:chatId/pinned-messages', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  requireMember(chat, ctx.me.id);
  const rows = chat.pins.map((id) => db.gcMessages.get(id)).filter((m) => m && !m.deleted)
    .filter((m) => !ctx.query.topicId || m.topicId === ctx.query.topicId)
    .map((m) => ({ messageId: m.id, id: m.id, snippet: previewOf(m), topicId: m.topicId || undefined, createdAt: m.createdAt }));
  return { pinnedMessages: rows, pinned: rows };
});

route('GET', 'group-chats/:chatId/reactions-settings', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  requireMember(chat, ctx.me.id);
  return { allowed: chat.reactionsAllowed };
});
route('PUT', 'group-chats/:chatId/reactions-settings', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  requirePerm(chat, ctx.me.id, 'manageMembers');
  const a = ctx.body.allowed;
  if (a !== null && a !== undefined && !Array.isArray(a)) fail(400, 'BAD_ALLOWED');
  chat.reactionsAllowed = Array.isArray(a) ? [...new Set(a.map(String))].slice(0, 100) : null;
  audit(chat, ctx.me.id, 'reactions_settings');
  tick(chat, 'groupchat:settings-updated');
  return { ok: true, allowed: chat.reactionsAllowed };
});

// ---------------------------------------------------------------- topics
function makeTopic(chat, b) {
  const id = nextId();
  return {
    id, chatId: chat.id, title: b.title, slug: str(b.slug) || 'topic-' + id, sortOrder: Number.isFinite(b.sortOrder) ? b.sortOrder : chat.topics.size,
    isPinned: !!b.isPinned, isArchived: false, isDefault: !!b.isDefault, iconEmoji: b.iconEmoji || null,
    topicType: b.topicType === 'voice' ? 'voice' : 'chat', writeMode: 'all', createdAt: nowIso(), updatedAt: nowIso(), voiceUserLimit: 0,
    voicePermissions: { whoCanSpeak: 'all', whoCanPtt: 'all', whoCanCamera: 'all', whoCanScreenShare: 'all', showVoiceEvents: true },
  };
}
function requireTopic(chat, topicId) {
  const t = chat.topics.get(str(topicId));
  if (!t) fail(404, 'Тема не найдена', { code: 'TOPIC_NOT_FOUND' });
  return t;
}
route('GET', 'group-chats/:chatId/topics', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  if (!memberOf(chat, ctx.me.id)) return { __status: 403, chatId: chat.id, topics: [], error: 'Вы не участник этого чата', code: 'NOT_MEMBER' };
  const withArchived = bool(ctx.query.includeArchived);
  const topics = [...chat.topics.values()].filter((t) => withArchived || !t.isArchived)
    .sort((a, b) => (b.isPinned - a.isPinned) || (a.sortOrder - b.sortOrder) || (Number(a.id) - Number(b.id)))
    .map((t) => topicView(chat, t, ctx.me.id));
  return { chatId: chat.id, topics };
});
route('POST', 'group-chats/:chatId/topics', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  requirePerm(chat, ctx.me.id, 'manageTopics');
  if (!chat.isAdvanced) fail(400, 'Темы есть только в расширенных чатах', { code: 'NOT_ADVANCED' });
  const title = str(ctx.body.title);
  if (!title || title.length > 120) fail(400, 'Название темы: от 1 до 120 символов', { code: 'BAD_TITLE' });
  if (chat.topics.size >= 100) fail(409, 'Слишком много тем', { code: 'TOO_MANY_TOPICS' });
  const t = makeTopic(chat, {
    title, topicType: str(ctx.body.topicType) || 'chat', slug: ctx.body.slug, sortOrder: ctx.body.sortOrder, isPinned: ctx.body.isPinned, iconEmoji: str(ctx.body.iconEmoji) || null,
  });
  chat.topics.set(t.id, t);
  audit(chat, ctx.me.id, 'topic_create', null, { topicId: t.id, title });
  tick(chat, 'groupchat:topics-updated');
  return { ok: true, topic: topicView(chat, t, ctx.me.id) };
});
route('PATCH', 'group-chats/:chatId/topics/:topicId', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  requirePerm(chat, ctx.me.id, 'manageTopics');
  const t = requireTopic(chat, ctx.params.topicId);
  const b = ctx.body;
  if (b.title !== undefined) {
    const title = str(b.title);
    if (!title || title.length > 120) fail(400, 'Название темы: от 1 до 120 символов', { code: 'BAD_TITLE' });
    t.title = title;
  }
  if (b.iconEmoji !== undefined) t.iconEmoji = str(b.iconEmoji) || null;
  if (b.isPinned !== undefined) t.isPinned = bool(b.isPinned);
  if (b.isArchived !== undefined && !t.isDefault) t.isArchived = bool(b.isArchived);
  if (b.sortOrder !== undefined && Number.isFinite(Number(b.sortOrder))) t.sortOrder = Number(b.sortOrder);
  if (b.writeMode !== undefined) t.writeMode = str(b.writeMode) === 'mods' ? 'mods' : 'all';
  const s = b.settings || {};
  const lim = s.voiceUserLimit !== undefined ? s.voiceUserLimit : s.userLimit;
  if (lim !== undefined && lim !== null) {
    const n = Number(lim);
    if (!Number.isInteger(n) || n < 0 || n > 99) fail(400, 'Лимит участников: от 0 до 99', { code: 'BAD_LIMIT' });
    t.voiceUserLimit = n;
  }
  t.updatedAt = nowIso();
  tick(chat, 'groupchat:topics-updated');
  return { ok: true, topic: topicView(chat, t, ctx.me.id) };
});
route('DELETE', 'group-chats/:chatId/topics/:topicId', (ctx) => {
  const chat = requireChat(ctx.params.chatId);
  requirePerm(chat, ctx.me.id, 'manageTopics');
  const t = requireTopic(chat, ctx.params.topicId);
  if (t.isDefault) fail(400, 'Основную тему нельзя удалить', { code: 'DEFAULT_TOPIC' });
  if (L.hooks.voiceCloseRoom) L.hooks.voiceCloseRoom(chat.id, t.id);
  chat.topics.delete(t.id);
  for (const m of chat.messages) if (m.topicId === t.id) m.deleted = true;
  audit(chat, ctx.me.id, 'topic_delete', null, { topicId: t.id, title: t.title });
  tick(chat, 'groupchat:topics-updated');
  return { ok: true };
});

// ---------------------------------------------------------------- socket
L.onSocket((socket, user) => {
  const me = user.id;
  L.sock(socket, 'groupchat:join', (p) => {
    const chat = getChat(p.chatId);
    if (!chat) L.fail(404, 'Чат не найден', { code: 'CHAT_NOT_FOUND' });
    if (!chat.members.has(me)) L.fail(403, chat.bans.has(me) ? 'Вы заблокированы в этом чате' : 'Вы не участник этого чата', { code: chat.bans.has(me) ? 'USER_BANNED' : 'NOT_MEMBER' });
    socket.join('gc:' + chat.id);
    return { ok: true, chatId: chat.id };
  });
  L.sock(socket, 'groupchat:leave', (p) => { socket.leave('gc:' + str(p.chatId)); });
  L.sock(socket, 'groupchat:read', (p) => {
    const chat = getChat(p.chatId);
    const mem = chat && memberOf(chat, me);
    if (!mem) return { ok: false, code: 'NOT_MEMBER' };
    const through = Number(str(p.throughMessageId)) || 0;
    const topicId = str(p.topicId) || null;
    const ids = [];
    for (const m of chat.messages) {
      if (Number(m.id) > through) break;
      if (m.deleted || m.senderId === me || m.readBy.has(me) || (topicId && m.topicId !== topicId)) continue;
      m.readBy.add(me);
      ids.push(m.id);
    }
    if (through > Number(mem.lastReadId || 0)) mem.lastReadId = String(through);
    if (ids.length) tick(chat, 'groupchat:read-receipt', { readerId: me, messageIds: ids, topicId: topicId || undefined });
    L.toUsers([me], 'rail:activity', {});
  });
  L.sock(socket, 'groupchat:delete', (p) => {
    const m = db.gcMessages.get(str(p.messageId));
    if (!m || m.deleted) L.fail(404, 'Сообщение не найдено', { code: 'MESSAGE_NOT_FOUND' });
    const chat = getChat(m.chatId);
    if (!chat) L.fail(404, 'Чат не найден', { code: 'CHAT_NOT_FOUND' });
    requireMember(chat, me);
    deleteMessage(chat, m, me);
    return { ok: true };
  });
});

module.exports = {
  getChat, requireChat, memberOf, permsOf, requirePerm, isStaff, rankOf, requireMember, isMutedMember, audit, tick, chatRooms, requireTopic,
  systemMessage, chatDto, defaultRoles, PERM_KEYS, addMember, removeMember, deleteMessage, inviteUsable,
};
