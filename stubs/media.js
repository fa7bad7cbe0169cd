// Stand-in for the LORROLIA app's backend, written from the app's calls (not from any real server).
// media.js: multipart uploads, media bytes with Range support, sticker/GIF lists and files, and
// small images/sounds generated in code (PNG, GIF, WAV) for static assets.
'use strict';
const zlib = require('node:zlib');
const L = require('./lib');
const { db, route, fail, str, nowIso, hex } = L;

db.uploads = new Map(); // uploadId -> upload
db.media = new Map(); // storageKey -> { storageKey, bytes, mime, name, size, ... }

// ---------------------------------------------------------------- generated files
const CRC_TABLE = (() => {
  const t = new Uint32Array(256);
  for (let n = 0; n < 256; n++) {
    let c = n;
    for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
    t[n] = c >>> 0;
  }
  return t;
})();
function crc32(buf) {
  let c = 0xffffffff;
  for (const b of buf) c = CRC_TABLE[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}
function pngChunk(type, data) {
  const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
  const td = Buffer.concat([Buffer.from(type, 'ascii'), data]);
  const crc = Buffer.alloc(4); crc.writeUInt32BE(crc32(td));
  return Buffer.concat([len, td, crc]);
}
// RGBA PNG of w x h; pixel(x, y) -> [r, g, b, a].
function makePng(w, h, pixel) {
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(w, 0); ihdr.writeUInt32BE(h, 4);
  ihdr[8] = 8; ihdr[9] = 6; ihdr[10] = 0; ihdr[11] = 0; ihdr[12] = 0;
  const raw = Buffer.alloc((w * 4 + 1) * h);
  for (let y = 0; y < h; y++) {
    raw[y * (w * 4 + 1)] = 0;
    for (let x = 0; x < w; x++) {
      const p = pixel(x, y);
      raw.set(p, y * (w * 4 + 1) + 1 + x * 4);
    }
  }
  return Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    pngChunk('IHDR', ihdr), pngChunk('IDAT', zlib.deflateSync(raw)), pngChunk('IEND', Buffer.alloc(0)),
  ]);
}
function hashBytes(s) {
  return L.crypto.createHash('sha256').update(String(s)).digest();
}
// A small two-colour gradient picture derived from a name (stickers, gift icons, covers...).
function namedPng(name, w = 64, h = 64) {
  const d = hashBytes(name);
  const a = [d[0], d[1], d[2]];
  const b = [d[3], d[4], d[5]];
  return makePng(w, h, (x, y) => {
    const t = (x + y) / (w + h - 2 || 1);
    return [0, 1, 2].map((i) => Math.round(a[i] * (1 - t) + b[i] * t)).concat([255]);
  });
}
// A 2x2 two-frame animated GIF with colours derived from the name.
function namedGif(name) {
  const d = hashBytes(name);
  const head = Buffer.from('GIF89a', 'ascii');
  const lsd = Buffer.from([2, 0, 2, 0, 0x81, 0, 0]); // 2x2, global colour table of 4 entries
  const gct = Buffer.from([d[0], d[1], d[2], d[3], d[4], d[5], 0, 0, 0, 255, 255, 255]);
  const loop = Buffer.from([0x21, 0xff, 0x0b, ...Buffer.from('NETSCAPE2.0'), 3, 1, 0, 0, 0]);
  const frame = (idx) => Buffer.concat([
    Buffer.from([0x21, 0xf9, 4, 0, 50, 0, 0, 0]), // 0.5 s delay
    Buffer.from([0x2c, 0, 0, 0, 0, 2, 0, 2, 0, 0]),
    // LZW min code size 2; codes: clear(4), idx x4, end(5) packed in 3-bit codes
    lzwTiny(idx),
  ]);
  return Buffer.concat([head, lsd, gct, loop, frame(0), frame(1), Buffer.from([0x3b])]);
}
function lzwTiny(idx) {
  // Emits CLEAR, then 4 pixels of colour idx with a fresh clear before each (keeps code size 3), then END.
  const codes = [4, idx, 4, idx, 4, idx, 4, idx, 5];
  let bits = 0; let nbits = 0; const out = [];
  for (const c of codes) {
    bits |= c << nbits; nbits += 3;
    while (nbits >= 8) { out.push(bits & 0xff); bits >>= 8; nbits -= 8; }
  }
  if (nbits) out.push(bits & 0xff);
  return Buffer.from([2, out.length, ...out, 0]);
}
// PCM WAV tone (8 kHz, 16 bit, mono).
function makeWav(freq, ms) {
  const rate = 8000;
  const n = Math.round((rate * ms) / 1000);
  const data = Buffer.alloc(n * 2);
  for (let i = 0; i < n; i++) {
    const env = Math.min(1, i / 400, (n - i) / 400);
    data.writeInt16LE(Math.round(Math.sin((2 * Math.PI * freq * i) / rate) * 8000 * env), i * 2);
  }
  const h = Buffer.alloc(44);
  h.write('RIFF', 0); h.writeUInt32LE(36 + data.length, 4); h.write('WAVE', 8);
  h.write('fmt ', 12); h.writeUInt32LE(16, 16); h.writeUInt16LE(1, 20); h.writeUInt16LE(1, 22);
  h.writeUInt32LE(rate, 24); h.writeUInt32LE(rate * 2, 28); h.writeUInt16LE(2, 32); h.writeUInt16LE(16, 34);
  h.write('data', 36); h.writeUInt32LE(data.length, 40);
  return Buffer.concat([h, data]);
}

// ---------------------------------------------------------------- serving bytes with Range
function serveBytes(ctx, bytes, mime, extraHeaders) {
  const { req, res } = ctx;
  const total = bytes.length;
  const headers = Object.assign({
    'Content-Type': mime || 'application/octet-stream',
    'Accept-Ranges': 'bytes',
    'Cache-Control': 'private, max-age=3600',
  }, extraHeaders || {});
  const range = req.headers.range;
  let start = 0; let end = total - 1; let status = 200;
  if (range) {
    const m = /^bytes=(\d*)-(\d*)$/.exec(String(range).trim());
    if (m && (m[1] !== '' || m[2] !== '')) {
      if (m[1] === '') { start = Math.max(0, total - Number(m[2])); }
      else { start = Number(m[1]); if (m[2] !== '') end = Math.min(total - 1, Number(m[2])); }
      if (start >= total || start > end) {
        res.writeHead(416, Object.assign(headers, { 'Content-Range': `bytes */${total}`, 'Content-Length': 0 }));
        return res.end();
      }
      status = 206;
      headers['Content-Range'] = `bytes ${start}-${end}/${total}`;
    }
  }
  headers['Content-Length'] = end - start + 1;
  res.writeHead(status, headers);
  if (req.method === 'HEAD') return res.end();
  res.end(bytes.subarray(start, end + 1));
}

// ---------------------------------------------------------------- uploads
const MIME_BY_EXT = {
  png: 'image/png', jpg: 'image/jpeg', jpeg: 'image/jpeg', gif: 'image/gif', webp: 'image/webp', heic: 'image/heic',
  mp4: 'video/mp4', webm: 'video/webm', mov: 'video/quicktime', '3gp': 'video/3gpp', mkv: 'video/x-matroska',
  mp3: 'audio/mpeg', m4a: 'audio/mp4', aac: 'audio/aac', ogg: 'audio/ogg', oga: 'audio/ogg', opus: 'audio/opus', wav: 'audio/wav', flac: 'audio/flac',
  pdf: 'application/pdf', txt: 'text/plain', zip: 'application/zip', json: 'application/json',
};
const MiB = 1024 * 1024;
// [level1, level2, premium]; nobody is premium here.
const LIMITS = { photo: [5, 8, 16], video: [25, 40, 48], audio: [15, 30, 48], other: [20, 48, 48] };
function limitClass(kind) {
  if (['photo', 'image'].includes(kind)) return 'photo';
  if (kind === 'video') return 'video';
  if (['music', 'audio', 'voice'].includes(kind)) return 'audio';
  return 'other';
}

function parseMultipart(buf, ctype) {
  const m = /boundary=(?:"([^"]+)"|([^;\s]+))/i.exec(ctype);
  if (!m) fail(400, 'BAD_MULTIPART');
  const delim = Buffer.from('--' + (m[1] || m[2]));
  const fields = {};
  const files = {};
  let pos = buf.indexOf(delim);
  if (pos < 0) fail(400, 'BAD_MULTIPART');
  for (;;) {
    pos += delim.length;
    if (buf[pos] === 0x2d && buf[pos + 1] === 0x2d) break; // closing --
    pos += 2; // CRLF
    const headEnd = buf.indexOf('\r\n\r\n', pos);
    if (headEnd < 0) fail(400, 'BAD_MULTIPART');
    const head = buf.subarray(pos, headEnd).toString('utf8');
    const next = buf.indexOf(Buffer.concat([Buffer.from('\r\n'), delim]), headEnd + 4);
    if (next < 0) fail(400, 'BAD_MULTIPART');
    const content = buf.subarray(headEnd + 4, next);
    const name = (/name="([^"]*)"/i.exec(head) || [])[1];
    const filename = (/filename\*?=(?:UTF-8'')?"?([^";\r\n]*)"?/i.exec(head) || [])[1];
    const type = (/content-type:\s*([^\r\n]+)/i.exec(head) || [])[1];
    if (name !== undefined) {
      if (filename !== undefined) files[name] = { filename: decodeURIComponentSafe(filename), type: type && type.trim(), bytes: Buffer.from(content) };
      else fields[name] = content.toString('utf8');
    }
    pos = next + 2;
  }
  return { fields, files };
}
function decodeURIComponentSafe(s) { try { return decodeURIComponent(s); } catch { return s; } }

function storeBytes({ bytes, mime, name, ownerId, kind, mediaKind, e2ee, extra }) {
  const ext = ((/\.([A-Za-z0-9]{1,8})$/.exec(name || '') || [])[1] || 'bin').toLowerCase();
  const storageKey = `${hex(16)}.${ext}`;
  const up = Object.assign({
    id: 'up' + hex(10), storageKey, bytes, mime, name, size: bytes.length, ownerId, kind, mediaKind, e2ee: !!e2ee,
    extension: ext, createdAt: nowIso(), refs: 0,
  }, extra || {});
  db.uploads.set(up.id, up);
  db.media.set(storageKey, up);
  return up;
}

function uploadHandler(ctx) {
  if (!ctx.ctype.startsWith('multipart/')) fail(400, 'Ожидается multipart/form-data', { code: 'BAD_CONTENT_TYPE' });
  const { fields, files } = parseMultipart(ctx.raw, ctx.ctype);
  const file = files.file || Object.values(files)[0];
  if (!file || !file.bytes.length) fail(400, 'Файл пустой', { code: 'EMPTY_FILE' });
  const kind = str(fields.kind).toLowerCase() || 'document';
  const mediaKind = str(fields.origMediaKind).toLowerCase() || kind;
  const e2ee = fields.e2eeEncrypted === '1' || fields.e2eeEncrypted === 'true';
  const lvl = ctx.me.level === '2' ? 1 : 0;
  const maxMiB = LIMITS[limitClass(mediaKind)][lvl];
  if (file.bytes.length > maxMiB * MiB) fail(413, `Файл больше ${maxMiB} МБ`, { code: 'FILE_TOO_LARGE', maxBytes: maxMiB * MiB });
  const name = str(fields.origFileName) || file.filename || 'file';
  const ext = ((/\.([A-Za-z0-9]{1,8})$/.exec(file.filename || name) || [])[1] || '').toLowerCase();
  let mime = e2ee ? 'application/octet-stream' : file.type && file.type !== 'application/octet-stream' ? file.type : MIME_BY_EXT[ext] || 'application/octet-stream';
  if (mime.length > 100) mime = 'application/octet-stream';
  const up = storeBytes({
    bytes: file.bytes, mime, name: file.filename || name, ownerId: ctx.me.id, kind, mediaKind, e2ee,
    extra: { origFileName: name, audioTitle: str(fields.audioTitle) || undefined, audioDescription: str(fields.audioDescription) || undefined },
  });
  return {
    ok: true, uploadId: up.id, storageKey: up.storageKey, mimeType: up.mime, fileName: up.name, size: up.size,
    kind: up.kind, mediaKind: up.mediaKind, extension: up.extension,
  };
}
route('POST', 'uploads', uploadHandler, { raw: true });

route('GET', 'media/:storageKey', (ctx) => {
  const key = ctx.params.storageKey;
  if (/[/\\]|\.\./.test(key)) fail(400, 'BAD_KEY');
  const up = db.media.get(key);
  if (!up) fail(404, 'MEDIA_NOT_FOUND');
  serveBytes(ctx, up.bytes, up.mime, { 'Content-Disposition': `inline; filename="${encodeURIComponent(up.name || key)}"` });
});

// ---------------------------------------------------------------- stickers and GIFs
// Everyone has the built-in pack; ids are lower-case as the client sends them.
const STICKER_PACKS = [
  { id: 'lorrolia-basic', title: 'LORROLIA', stickers: ['lr-hello', 'lr-love', 'lr-laugh', 'lr-sad', 'lr-ok', 'lr-party'] },
  { id: 'lorrolia-cats', title: 'Котики', stickers: ['cat-sleep', 'cat-wave', 'cat-angry', 'cat-heart'] },
];
const GIFS = ['gif-wave', 'gif-clap', 'gif-dance', 'gif-fire'];
const STICKER_IDS = new Set(STICKER_PACKS.flatMap((p) => p.stickers));
route('GET', 'stickers/my', () => ({ packs: STICKER_PACKS.map((p) => ({ id: p.id, title: p.title, stickers: p.stickers.map((id) => ({ id })) })) }));
route('GET', 'gifs/my', () => ({ gifs: GIFS.map((id) => ({ id })) }));
route('GET', 'stickers/file/:id', (ctx) => {
  const id = ctx.params.id.toLowerCase();
  if (!STICKER_IDS.has(id)) fail(404, 'STICKER_NOT_FOUND');
  serveBytes(ctx, namedPng('sticker:' + id, 128, 128), 'image/png');
});
route('GET', 'gifs/file/:id', (ctx) => {
  const id = ctx.params.id.toLowerCase();
  if (!GIFS.includes(id)) fail(404, 'GIF_NOT_FOUND');
  serveBytes(ctx, namedGif('gif:' + id), 'image/gif');
});

// Profile covers (static, public): the app has a built-in table of file names.
route('GET', 'assets/profile-covers/:file', (ctx) => {
  const f = ctx.params.file;
  if (!/^[a-z0-9-]{1,80}\.png$/.test(f)) fail(404, 'NOT_FOUND');
  serveBytes(ctx, namedPng('cover:' + f, 96, 48), 'image/png');
}, { auth: false });

module.exports = { makePng, namedPng, namedGif, makeWav, serveBytes, storeBytes, MIME_BY_EXT };
