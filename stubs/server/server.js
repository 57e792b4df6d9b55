// Plain stand-in for the Oscar server. The real server commands the Oscar tablets; this one only
// answers the phone app for tests and the launcher: socket.io 0.9 and plain HTTP on one port,
// state in memory, loaded from seed.json beside this file. Oscars never connect here: the server
// answers for them from their stored state and their `online` flag.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const PORT = Number(process.env.PORT) || 80;
const HOST = process.env.HOST || '127.0.0.1';
const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
const clone = (x) => JSON.parse(JSON.stringify(x));
const S = clone(seed);
const BUCKET = S.config.bucketHost;
const bucketUrl = 'http://' + BUCKET + (PORT === 80 ? '' : ':' + PORT);

// ---- state ---------------------------------------------------------------------------------
const who = Object.create(null); // id -> user or Oscar
S.users.forEach((u) => { who[u.id] = u; });
S.oscars.forEach((o) => { o.oscar = true; who[o.id] = o; });
const history = Object.assign(Object.create(null), S.history); // id -> [{timestamp, event, detail?}]
const chats = []; // {sender, receiver, message, timestamp}
const pictures = []; // {sender, receiver, filename, description, received}, newest first
const files = Object.create(null); // "/<sender>/<filename>" -> {type, data}
const uploads = new Set(); // PUT paths handed out by get:s3url
let seq = 0;
const newId = (prefix) => prefix + (++seq) + '-' + crypto.randomBytes(4).toString('hex');

const name = (id) => (who[id] ? who[id].first + ' ' + who[id].second : String(id));
const oscar = (id) => (who[id] && who[id].oscar ? who[id] : null);
const seedOscar = (id) => seed.oscars.find((o) => o.id === id);
const between = (a, b) => (x) => (x.sender === a && x.receiver === b) || (x.sender === b && x.receiver === a);

function log(id, event, detail) {
  if (!who[id]) return;
  const h = { timestamp: new Date().toISOString(), event: event };
  if (detail) h.detail = detail;
  (history[id] = history[id] || []).push(h);
}

function link(a, b) {
  if (!who[a].contacts.includes(b)) who[a].contacts.push(b);
  if (!who[b].contacts.includes(a)) who[b].contacts.push(a);
}
function unlink(a, b) {
  who[a].contacts = who[a].contacts.filter((x) => x !== b);
  who[b].contacts = who[b].contacts.filter((x) => x !== a);
}

// ---- socket.io helpers ---------------------------------------------------------------------
let io;
const socketsOf = (id) => (id ? io.sockets.clients().filter((s) => s.uid === id) : []);
const send = (id, ev, data) => socketsOf(id).forEach((s) => s.emit(ev, data));
const active = (id) => (who[id].oscar ? !!who[id].online : socketsOf(id).length > 0);
const contactEntry = (me, id) => ({
  user: id, first: who[id].first, second: who[id].second, active: active(id),
  oscar: !!who[id].oscar, my: !!(who[id].oscar && who[id].owner === me),
});
const contactsOf = (me) => who[me].contacts.filter((id) => who[id]).map((id) => contactEntry(me, id));
const tellStatus = (id, status) => S.users
  .filter((u) => u.id !== id && u.contacts.includes(id))
  .forEach((u) => send(u.id, 'set:status', { id: id, status: status }));

function loginOk(socket, u) {
  const wasOnline = active(u.id);
  socket.uid = u.id;
  socket.emit('mobile:login:success', {
    id: u.id, first: u.first, second: u.second, email: u.email, contacts: contactsOf(u.id),
  });
  if (u.promoCodes && u.promoCodes.length) socket.emit('promo:codes', { codes: u.promoCodes });
  log(u.id, 'log.web.login');
  if (!wasOnline) tellStatus(u.id, true);
}

function loginService(socket, d) {
  const email = String(d.email || '').toLowerCase();
  let u = S.users.find((x) => x.email.toLowerCase() === email);
  if (!u) {
    let n = S.users.length + 1;
    while (who['u' + n]) n++;
    u = { id: 'u' + n, email: String(d.email || ''), password: null, first: String(d.first || ''), second: String(d.second || ''), promoCodes: [], contacts: [] };
    S.users.push(u);
    who[u.id] = u;
    log(u.id, 'log.web.register');
  }
  loginOk(socket, u);
}

function startCall(caller, callee, video) {
  const session = newId('session-');
  send(caller, 'call:accept', { from: callee, video: video, session: session, token: newId('token-'), opentok: true });
  send(callee, 'call:answer', { to: caller, video: video, session: session, token: newId('token-'), opentok: true });
  log(caller, 'log.call.started', { to: name(callee), video: video });
  log(callee, 'log.call.answered', { from: name(caller), video: video });
}

// Oscar settings: event -> [payload field, settings field]
const SETTERS = {
  'set:voice': ['voice', 'voice'], 'set:volume': ['volume', 'volume'],
  'set:brightness': ['brightness', 'brightness'], 'set:screentimeout': ['screenTimeout', 'screenTimeout'],
  'set:locale': ['locale', 'locale'], 'set:icons': ['icons', 'icons'],
  'set:icons:animation': ['animate', 'animate'], 'set:template': ['temp', 'template'],
  'set:unlockpwd': ['pwd', 'unlockPassword'],
};
const LOADED_SETTINGS = ['voice', 'volume', 'brightness', 'screenTimeout', 'template', 'icons', 'animate', 'locale', 'unlockPassword'];

function bookFromUrl(url) {
  const base = decodeURIComponent(String(url).split(/[?#]/)[0].split('/').pop() || '').replace(/\.[^.]*$/, '');
  const words = base.split(/[-_\s]+/).filter(Boolean).map((w) => w[0].toUpperCase() + w.slice(1));
  return { author: words[0] || 'Unknown', title: words.slice(1).join(' ') || words[0] || 'Untitled' };
}

function onConnection(socket) {
  // Handlers run only for a logged-in socket, except the login events (open = true).
  const on = (ev, fn, open) => socket.on(ev, (d, ack) => {
    if (!socket.uid && !open) return;
    try { fn(d || {}, socket.uid, ack); } catch (e) { console.error(ev, e); }
  });

  on('mobile:login', (d) => {
    const u = S.users.find((x) => x.email.toLowerCase() === String(d.email || '').toLowerCase());
    if (!u) return socket.emit('mobile:login:failure', { type: 'email' });
    if (u.password !== d.password) return socket.emit('mobile:login:failure', { type: 'password' });
    loginOk(socket, u);
  }, true);
  on('mobile:login:facebook', (d) => loginService(socket, d), true);
  on('mobile:login:google', (d) => loginService(socket, d), true);

  on('oscar:registrations', (d) => {
    const u = S.users.find((x) => x.email.toLowerCase() === String(d.email || '').toLowerCase());
    const owned = u ? S.oscars.filter((o) => o.owner === u.id) : [];
    if (owned.length) socket.emit('oscar:registrations', owned.map((o) => ({ id: o.id, first: o.first, second: o.second })));
    else socket.emit('oscar:no:registration', { email: d.email });
  });
  on('get:opentok', () => socket.emit('get:opentok', { key: S.config.opentokKey }));

  // contacts
  on('mobile:friends:load', (d, me) => socket.emit('mobile:friends:add', contactsOf(me)));
  on('friend:add', (d, me) => {
    if (!who[d.id] || d.id === me) return;
    link(me, d.id);
    socket.emit('mobile:friend:new', contactEntry(me, d.id));
  });
  on('search:contact', (d) => {
    const q = String(d.query || '').toLowerCase();
    socket.emit('search:contact:result', Object.values(who)
      .filter((w) => w.id !== d.id && name(w.id).toLowerCase().includes(q))
      .map((w) => ({ id: w.id, first: w.first, second: w.second, oscar: !!w.oscar })));
  });
  on('add:contact', (d) => { if (oscar(d.oscarId) && who[d.contactId] && d.oscarId !== d.contactId) link(d.oscarId, d.contactId); });
  on('remove:contact', (d) => { if (oscar(d.oscarId) && who[d.contactId]) unlink(d.oscarId, d.contactId); });

  // chat
  on('mobile:chat:load', (d, me) => socket.emit('mobile:chat:load', chats.filter(between(me, d.bid))));
  on('chat:message', (d, me) => {
    if (!who[d.id]) return;
    const m = { sender: me, receiver: d.id, message: String(d.message), timestamp: new Date().toISOString() };
    chats.push(m);
    send(d.id, 'chat:message', { sender: me, message: m.message });
    log(me, 'log.message.sent', { to: name(d.id) });
    log(d.id, 'log.message.received', { from: name(me) });
  });

  // pictures
  on('get:s3url', (d, me) => {
    const p = '/' + me + '/' + path.basename(String(d.filename));
    uploads.add(p);
    socket.emit('get:s3url', { url: bucketUrl + p });
  });
  on('picture:send', (d, me) => {
    const sender = me; // the app sends its own id as `sender`; the socket's login decides
    if (!who[d.receiver]) return;
    const pic = { sender: sender, receiver: d.receiver, filename: String(d.filename), description: d.description || '' };
    pictures.unshift(pic);
    send(d.receiver, 'picture:send', { sender: sender, filename: pic.filename, description: pic.description });
    log(sender, 'log.picture.sent', { to: name(d.receiver) });
    log(d.receiver, 'log.picture.received', { from: name(sender) });
  });
  on('picture:received', (d, me) => pictures
    .filter((p) => p.receiver === me && p.filename === d.filename).forEach((p) => { p.received = true; }));
  on('mobile:picture:load', (d, me) => socket.emit('mobile:picture:load', pictures.filter(between(me, d.id))
    .map((p) => ({ path: bucketUrl + '/' + p.sender + '/' + p.filename, description: p.description }))));
  on('picture:delete', (list, me) => {
    if (!Array.isArray(list)) return;
    const others = new Set();
    list.forEach((e) => {
      for (let i = pictures.length - 1; i >= 0; i--) {
        const p = pictures[i];
        if (p.sender !== e.sender || p.filename !== e.filename || (p.sender !== me && p.receiver !== me)) continue;
        pictures.splice(i, 1);
        others.add(p.sender === me ? p.receiver : p.sender);
        if (!pictures.some((q) => q.sender === p.sender && q.filename === p.filename)) delete files['/' + p.sender + '/' + p.filename];
      }
    });
    socket.emit('tablet:picture:delete', list);
    others.forEach((id) => { if (id !== me) send(id, 'tablet:picture:delete', list); });
  });

  // calls
  on('call:invite', (d, me) => {
    const to = d.to, video = !!d.video;
    if (oscar(to) && oscar(to).online) return startCall(me, to, video); // the Oscar accepts at once
    if (who[to] && !who[to].oscar && socketsOf(to).length) return send(to, 'call:invite', { from: me, video: video });
    log(me, 'log.call.attempted', { to: name(to), video: video });
    socket.emit('call:reject', { video: video });
  });
  on('call:answer', (d, me) => { if (who[d.from]) startCall(d.from, me, !!d.video); });
  on('call:reject', (d, me) => {
    if (!who[d.from]) return;
    send(d.from, 'call:reject', { video: !!d.video });
    log(d.from, 'log.call.attempted', { to: name(me), video: !!d.video });
  });
  on('call:hangup', (d, me) => send(d.id, 'call:hangup', { id: me }));

  // Oscar management
  on('mobile:settings:load', (d) => {
    const o = oscar(d.id);
    if (!o) return;
    const out = {};
    LOADED_SETTINGS.forEach((k) => { out[k] = o.settings[k]; });
    socket.emit('mobile:settings:load', out);
  });
  Object.keys(SETTERS).forEach((ev) => on(ev, (d) => {
    const o = oscar(d.id), f = SETTERS[ev];
    if (o && d[f[0]] !== undefined) o.settings[f[1]] = d[f[0]];
  }));
  on('set:apps', (d) => {
    const o = oscar(d.id);
    if (o && Array.isArray(d.apps) && d.apps.length === 4) o.apps = d.apps.map(String);
  });
  new Set([].concat(...S.oscars.map((o) => o.available))).forEach((appid) => on('set:app:' + appid, (d) => {
    const o = oscar(d.id);
    if (o && d.prefs && typeof d.prefs === 'object') o.prefs[appid] = d.prefs;
  }));
  const ackOnline = (ev, then) => on(ev, (d, me, ack) => {
    const o = oscar(d.id), ok = !!(o && o.online);
    if (ok && then) then(o);
    if (typeof ack === 'function') ack(ok ? 'OK' : 'ERR');
  });
  ackOnline('tablet:restart');
  ackOnline('tablet:reset', (o) => { o.settings = clone(seedOscar(o.id).settings); });
  on('location:get', (d) => {
    const o = oscar(d.id);
    if (o && o.online) socket.emit('location:results', { api: o.location.api, lat: o.location.lat, lon: o.location.lon, acc: o.location.acc });
    else socket.emit('location:offline', { id: d.id });
  });
  [['book', 'books', 'bookurl'], ['audiobook', 'audiobooks', 'audiobookurl']].forEach((k) => {
    on(k[0] + ':upload', (d) => {
      const o = oscar(d.id);
      if (!o || !o.online || !d[k[2]]) return socket.emit(k[0] + ':uploaded', 'ERR');
      const b = bookFromUrl(d[k[2]]);
      if (!o[k[1]].some((x) => x.author === b.author && x.title === b.title)) o[k[1]].push(b);
      socket.emit(k[0] + ':uploaded', 'OK');
    });
    on(k[0] + ':list', (d) => {
      const o = oscar(d.id);
      if (o && o.online) socket.emit(k[0] + ':list:results', o[k[1]]);
      else socket.emit(k[0] + ':list:fail', { id: d.id });
    });
  });

  // Oscar tasks (time in seconds)
  on('load:tasks:all', (d) => { const o = oscar(d.user); if (o) socket.emit('load:tasks:all', o.tasks); });
  on('add:task', (d) => {
    const o = oscar(d.user);
    if (!o) return;
    const t = { _id: newId('task-'), desc: String(d.desc), time: Number(d.time), repeat: Number(d.repeat) || 0 };
    o.tasks.push(t);
    socket.emit('task:added', { fk: t._id, position: d.position });
  });
  on('edit:task', (d) => {
    const o = oscar(d.user), t = o && o.tasks.find((x) => x._id === d._id);
    if (t) Object.assign(t, { desc: String(d.desc), time: Number(d.time), repeat: Number(d.repeat) || 0 });
  });
  on('delete:task', (d) => { const o = oscar(d.user); if (o) o.tasks = o.tasks.filter((x) => x._id !== d.id); });

  socket.on('disconnect', () => {
    const me = socket.uid;
    if (!me || socketsOf(me).some((s) => s !== socket)) return;
    socket.uid = null;
    log(me, 'log.web.logout');
    tellStatus(me, false);
  });
}

// ---- HTTP ----------------------------------------------------------------------------------
const ROUTES = {
  '/settings/contacts/mobile': (b) => ({
    friends: (who[b.id] ? who[b.id].contacts : []).filter((id) => who[id])
      .map((id) => ({ id: id, first: who[id].first, second: who[id].second, oscar: !!who[id].oscar })),
  }),
  '/settings/apps/mobile': (b) => {
    const o = oscar(b.id);
    return o && { apps: o.apps, available: o.available.filter((a) => !o.apps.includes(a)) };
  },
  '/settings/app/mobile': (b) => {
    const o = oscar(b.id);
    return o && Object.prototype.hasOwnProperty.call(o.prefs, b.appid) && { prefs: o.prefs[b.appid] };
  },
  '/loadhistory/mobile': (b) => {
    const all = (history[b.id] || []).slice().reverse() // ties: later logged first
      .filter((h) => !b.filter || h.event.startsWith(b.filter))
      .sort((x, y) => (x.timestamp < y.timestamp ? 1 : x.timestamp > y.timestamp ? -1 : 0));
    const offset = Math.max(0, parseInt(b.offset, 10) || 0);
    return { history: all.slice(offset, offset + 20), lastResults: offset + 20 >= all.length };
  },
};

function reply(res, code, obj) {
  const body = JSON.stringify(obj);
  res.writeHead(code, { 'Content-Type': 'application/json', 'Content-Length': Buffer.byteLength(body) });
  res.end(body);
}

function readBody(req, cb) {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => cb(Buffer.concat(chunks)));
}

function handler(req, res) {
  const host = String(req.headers.host || '').split(':')[0].toLowerCase();
  const url = req.url.split('?')[0];
  if (req.method === 'HEAD' && url === '/') {
    res.writeHead(200, { 'Set-Cookie': 'sid=' + newId('') + '; Path=/; HttpOnly' });
    return res.end();
  }
  if (host === BUCKET) {
    if (req.method === 'PUT' && uploads.has(url)) {
      return readBody(req, (data) => {
        files[url] = { type: req.headers['content-type'] || 'application/octet-stream', data: data };
        res.writeHead(200, { 'Content-Length': 0 });
        res.end();
      });
    }
    const f = files[url];
    if ((req.method === 'GET' || req.method === 'HEAD') && f) {
      res.writeHead(200, { 'Content-Type': f.type, 'Content-Length': f.data.length });
      return res.end(req.method === 'GET' ? f.data : undefined);
    }
    return reply(res, req.method === 'PUT' ? 403 : 404, { error: 'no such picture' });
  }
  const route = ROUTES[url];
  if (req.method !== 'POST' || !route) return reply(res, 404, { error: 'not found' });
  readBody(req, (data) => {
    let body;
    try { body = JSON.parse(data.toString('utf8') || '{}'); } catch (e) { return reply(res, 400, { error: 'bad JSON' }); }
    let out;
    try { out = route(body || {}); } catch (e) { return reply(res, 500, { error: String(e) }); }
    if (out) reply(res, 200, out);
    else reply(res, 404, { error: 'unknown id' });
  });
}

// socket.io 0.9 takes over the server's 'request' listeners and hands on what is not /socket.io/.
const server = http.createServer(handler);
// A client that goes away mid-write (EPIPE/ECONNRESET on a websocket) must not stop the server.
server.on('connection', (s) => s.on('error', () => {}));
// The app's socket.io client reads frames only once its websocket is attached, which it announces
// with a heartbeat; a connect packet that comes earlier is lost and the login never starts. So on
// a new websocket everything after the 101 response waits for the client's first packet. (Added
// before socket.io's own 'upgrade' listener, so it runs first.)
server.on('upgrade', (req, sock) => {
  const write = sock.write, held = [];
  let headers = true;
  sock.write = (...args) => {
    if (headers) { headers = false; return write.apply(sock, args); }
    held.push(args);
    return true;
  };
  sock.once('data', () => { sock.write = write; held.forEach((a) => write.apply(sock, a)); });
});
io = require('socket.io').listen(server, { log: false });
io.sockets.on('connection', onConnection);
server.listen(PORT, HOST, () => console.log('Oscar stand-in server on http://' + HOST + ':' + PORT));
