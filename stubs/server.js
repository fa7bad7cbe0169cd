#!/usr/bin/env node
// Stand-in for the LORROLIA app's backend, written from the app's calls (not from any real server).
// server.js: entry point. `node stubs/server.js [--port N] [--verbose]` listens on 127.0.0.1 and
// prints `LISTENING <port>` once. One origin serves every placeholder host of the app; routes
// answer at /X and /api/X; repeated slashes are collapsed; socket.io lives at /socket.io/.
// E-mail codes are printed to stderr as `CODE <email> <code>`.
'use strict';
const http = require('node:http');
const { Server } = require('socket.io');
const lib = require('./lib');

// Areas register their routes and socket handlers on load.
require('./auth');
require('./dialogs');
require('./dm');
require('./e2ee');
require('./media');
require('./groups');
require('./groupmanage');
require('./voice');
require('./calls');
require('./channels');
require('./people');
require('./extras');

function argValue(name, dflt) {
  const i = process.argv.indexOf(name);
  if (i >= 0 && i + 1 < process.argv.length) return process.argv[i + 1];
  const eq = process.argv.find((a) => a.startsWith(name + '='));
  return eq ? eq.slice(name.length + 1) : dflt;
}
const port = parseInt(argValue('--port', process.env.PORT || '0'), 10) || 0;
const verbose = process.argv.includes('--verbose') || !!process.env.STUB_VERBOSE;
const MAX_BODY = 64 * 1024 * 1024;

function send(res, status, body, headers) {
  if (res.headersSent) return;
  const text = JSON.stringify(body === undefined ? { ok: true } : body);
  res.writeHead(status, Object.assign({
    'Content-Type': 'application/json; charset=utf-8',
    'Content-Length': Buffer.byteLength(text),
    'Cache-Control': 'no-store',
  }, headers || {}));
  res.end(text);
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    let size = 0;
    req.on('data', (c) => {
      size += c.length;
      if (size > MAX_BODY) {
        reject(new lib.HttpError(413, 'Файл слишком большой', { code: 'PAYLOAD_TOO_LARGE' }));
        req.destroy();
        return;
      }
      chunks.push(c);
    });
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

async function handle(req, res) {
  // Collapse repeated slashes first: '//me' would otherwise parse as a host name.
  const q = req.url.indexOf('?');
  const pathPart = (q < 0 ? req.url : req.url.slice(0, q)).replace(/\/{2,}/g, '/');
  const url = new URL(pathPart + (q < 0 ? '' : req.url.slice(q)), 'http://127.0.0.1');
  const segs = lib.normalizeSegments(url.pathname);
  const method = req.method.toUpperCase();
  if (verbose) process.stderr.write(`${method} /${segs.join('/')}${url.search}\n`);
  const { best, pathMatched } = lib.matchRoute(method, segs);
  if (!best) {
    const raw = await readBody(req).catch(() => null);
    void raw;
    return send(res, pathMatched ? 405 : 404, { ok: false, error: pathMatched ? 'METHOD_NOT_ALLOWED' : 'NOT_FOUND' });
  }
  const raw = await readBody(req);
  let body = {};
  const ctype = String(req.headers['content-type'] || '');
  if (raw.length && !best.r.raw && !ctype.startsWith('multipart/')) {
    const text = raw.toString('utf8').trim();
    if (text) {
      try { body = JSON.parse(text); } catch { return send(res, 400, { ok: false, error: 'BAD_JSON' }); }
      if (body === null || typeof body !== 'object') body = {};
    }
  }
  const query = {};
  for (const [k, v] of url.searchParams) query[k] = v;
  const session = lib.sessionFor(req);
  if (best.r.auth && !session) return send(res, 401, { ok: false, error: 'UNAUTHORIZED', code: 'UNAUTHORIZED' });
  const ctx = {
    req, res, method, params: best.params, query, body, raw, ctype,
    session, me: session ? lib.userById(session.userId) : null,
  };
  const out = await best.r.handler(ctx);
  if (res.headersSent || res.writableEnded) return;
  if (out && out.__status) {
    const { __status, ...rest } = out;
    return send(res, __status, rest);
  }
  send(res, 200, out === undefined ? { ok: true } : lib.strip(out));
}

const server = http.createServer((req, res) => {
  handle(req, res).catch((e) => {
    if (e instanceof lib.HttpError) return send(res, e.status, e.body);
    console.error('[http]', req.method, req.url, e);
    send(res, 500, { ok: false, error: 'SERVER_ERROR' });
  });
});

const io = new Server(server, { path: '/socket.io/', serveClient: false, maxHttpBufferSize: 8e6 });
lib.rt.io = io;
io.use((socket, next) => {
  const auth = socket.handshake.auth || {};
  const token = String(auth.token || '').trim();
  const session = token ? lib.sessionByToken(token) : null;
  if (!session) return next(new Error('unauthorized'));
  socket.data.session = session;
  socket.data.userId = session.userId;
  next();
});
io.on('connection', (socket) => {
  const session = socket.data.session;
  const user = lib.userById(session.userId);
  if (!user) return socket.disconnect(true);
  socket.join(lib.userRoom(user.id));
  socket.join('s:' + session.id);
  if (verbose) process.stderr.write(`socket connect ${user.id} ${socket.id}\n`);
  for (const fn of lib.rt.socketHandlers) fn(socket, user, session);
  socket.on('disconnect', () => {
    if (verbose) process.stderr.write(`socket disconnect ${user.id} ${socket.id}\n`);
    for (const fn of lib.rt.disconnectHandlers) {
      try { fn(socket, user, session); } catch (e) { console.error('[socket gone]', e); }
    }
  });
});

server.on('error', (e) => {
  process.stderr.write(`cannot listen on 127.0.0.1:${port}: ${e.message}\n`);
  process.exit(1);
});
server.listen(port, '127.0.0.1', () => {
  process.stdout.write(`LISTENING ${server.address().port}\n`);
});
for (const sig of ['SIGINT', 'SIGTERM']) process.on(sig, () => { io.close(); server.close(); process.exit(0); });
