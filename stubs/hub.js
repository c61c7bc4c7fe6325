// Stand-in for the collection hub (an outside server that can't be had here): a small working hub
// on Node's built-in http module, with all state in memory. It serves its catalog (catalog.json
// beside it) as /index.json with media files it makes itself (WAV tones), each linked user's feed,
// pairing and email codes (printed here, not mailed), tokens, collections, Community, reports,
// /api/my/add and /api/ask. Usage: node stubs/hub.js PORT   (loopback only; not 8787)
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');

const port = Number(process.argv[2]);
if (!port || port === 8787) { console.error('usage: node hub.js PORT (not 8787)'); process.exit(2); }
const catalog = JSON.parse(fs.readFileSync(path.join(__dirname, 'catalog.json'), 'utf8'));
const CATEGORIES = [['film', 'Film & TV'], ['music', 'Music'], ['nature', 'Nature'], ['learning', 'Learning'], ['other', 'Other']];
const MEDIA = /\.(mp4|webm|mkv|mov|m3u8|mpd|mp3|m4a|wav|ogg)(\?|$)/i;

const users = new Map();   // email -> {id, name, email, lists: [{id, title, items: []}]}
const tokens = new Map();  // token -> user
const pairCodes = new Map(); // code -> user
const mailCodes = new Map(); // email -> code
const reports = [];
let seq = 0;
const next = (p) => `${p}${++seq}`;
const code = () => String(100000 + Math.floor(Math.random() * 900000));

function user(email, name) {
  if (!users.has(email)) users.set(email, { id: next('u'), name, email, lists: [{ id: 'my', title: 'My videos', items: [] }] });
  return users.get(email);
}
function newPairCode() {
  const c = code();
  pairCodes.set(c, user('demo@hub.local', 'Demo'));
  console.log(`pairing code for Demo: ${c}`);
}

// A mono 8-bit WAV tone whose pitch comes from the name, 20 seconds long.
function tone(name) {
  const rate = 8000, n = rate * 20, f = 220 + [...name].reduce((a, c) => a + c.charCodeAt(0), 0) % 440;
  const b = Buffer.alloc(44 + n);
  b.write('RIFF', 0); b.writeUInt32LE(36 + n, 4); b.write('WAVEfmt ', 8); b.writeUInt32LE(16, 16);
  b.writeUInt16LE(1, 20); b.writeUInt16LE(1, 22); b.writeUInt32LE(rate, 24); b.writeUInt32LE(rate, 28);
  b.writeUInt16LE(1, 32); b.writeUInt16LE(8, 34); b.write('data', 36); b.writeUInt32LE(n, 40);
  for (let i = 0; i < n; i++) b[44 + i] = 128 + Math.round(60 * Math.sin(2 * Math.PI * f * i / rate));
  return b;
}

const withBase = (base, v) => JSON.parse(JSON.stringify(v).split('{hub}').join(base));
const catalogItem = (id) => catalog.items.find((i) => i.id === id);
const webItem = (it, u) => ({ ...it, by: u.name, shares: 1 + copiesOf(it.id), public: !!it.public });
function copiesOf(id) {
  let n = 0;
  for (const u of users.values()) for (const l of u.lists) n += l.items.filter((i) => i.from_community === id).length;
  return n;
}
function publicItems() {
  const all = [];
  for (const u of users.values()) for (const l of u.lists) for (const it of l.items) if (it.public && !it.hidden_from_community) all.push(webItem(it, u));
  return all;
}
const words = (s) => s.toLowerCase().split(/[^\p{L}\p{N}]+/u).filter((w) => w.length >= 2);
function matches(it, q) {
  const text = `${it.title} ${it.desc || ''}`.toLowerCase();
  return words(q).every((w) => text.includes(w));
}
function copy(it, extra) {
  const { id, title, desc, poster, duration, kind = 'clip', sources = [] } = it;
  return { id: next('i'), title, desc, poster, duration, kind, sources, origin: extra.origin, public: false, ...extra };
}

function feed(u, base) {
  const lists = u.lists.map((l) => ({ id: l.id, title: { en: l.title }, items: l.items.map((i) => i.id) }));
  return { spec: catalog.spec, name: `${u.name}'s collections`, updated: new Date().toISOString().slice(0, 10),
    collections: lists, items: u.lists.flatMap((l) => l.items.map(({ id, title, desc, poster, duration, kind, sources }) => ({ id, title, desc, poster, duration, kind, sources }))) };
}

function ask(q) {
  const text = q.toLowerCase();
  let rest = text;
  const tags = [];
  for (const f of catalog.facets) for (const v of f.values) {
    const hit = [v.id, ...Object.values(v.label || {}), ...(v.aliases || [])].map((t) => t.toLowerCase()).find((t) => t.length >= 2 && text.includes(t));
    if (hit) { tags.push(`${f.id}:${v.id}`); rest = rest.split(hit).join(' '); }
  }
  const stop = new Set(['play', 'watch', 'some', 'the', 'me', 'want', 'to', 'show', 'something', 'a', 'an', 'and', 'for', 'with']);
  const keywords = words(rest).filter((w) => !stop.has(w));
  const reply = tags.length || keywords.length ? `Looking for ${[...tags, ...keywords].join(', ')}.` : "Didn't catch that. Try other words?";
  return { tags, keywords, reply };
}

function addLinks(u, text) {
  const list = u.lists[0];
  const added = [], problems = [];
  for (const link of text.match(/https?:\/\/\S+/g) || []) {
    const known = catalog.items.find((i) => (i.sources || []).some((s) => s.url.split('{hub}').join('') === link.replace(/^https?:\/\/[^/]+/, '') || s.url === link));
    if (known) { const c = copy(known, { from_public: known.id }); list.items.push(c); added.push({ id: c.id, title: c.title }); }
    else if (MEDIA.test(link)) {
      const name = decodeURIComponent(link.split(/[?#]/)[0].split('/').pop());
      const c = copy({ title: name, sources: [{ url: link }] }, { origin: link });
      list.items.push(c); added.push({ id: c.id, title: c.title });
    } else problems.push(`No playable video at ${link}`);
  }
  if (!added.length && !problems.length) problems.push('No link found in the text.');
  return { added, problems };
}

async function route(req, res, body, base) {
  const url = new URL(req.url, base);
  const p = url.pathname, m = req.method;
  const send = (status, v) => { res.writeHead(status, { 'content-type': 'application/json' }); res.end(JSON.stringify(v)); };
  const fail = (status, error) => send(status, { error });
  let seg;
  if (m === 'GET' && p === '/index.json') return send(200, withBase(base, catalog));
  if (m === 'GET' && (seg = p.match(/^\/media\/(\w+)\.wav$/))) { res.writeHead(200, { 'content-type': 'audio/wav' }); return res.end(tone(seg[1])); }
  if (m === 'GET' && (seg = p.match(/^\/watch\/(\w+)$/))) { res.writeHead(200, { 'content-type': 'text/html' }); return res.end(`<video data-src="${base}/media/${seg[1]}.wav"></video>`); }
  if (m === 'GET' && (seg = p.match(/^\/feed\/(\w+)\.json$/))) {
    const u = [...users.values()].find((x) => x.id === seg[1]);
    return u ? send(200, feed(u, base)) : fail(404, 'No such feed');
  }
  const link = (u, device) => {
    const token = next('t') + Math.random().toString(36).slice(2);
    tokens.set(token, u);
    console.log(`linked ${device || 'a device'} to ${u.name}`);
    return { token, feed: `${base}/feed/${u.id}.json`, name: u.name };
  };
  if (m === 'POST' && p === '/api/pair') {
    const u = pairCodes.get(String(body.code || '').trim());
    if (!u) return fail(400, 'That pairing code is not valid.');
    pairCodes.delete(String(body.code).trim()); newPairCode();
    return send(200, link(u, body.device));
  }
  if (m === 'POST' && p === '/api/auth/email') {
    if (!/\S+@\S+/.test(body.email || '')) return fail(400, 'Enter an email address.');
    const c = code(); mailCodes.set(body.email, c);
    console.log(`code mailed to ${body.email}: ${c}`);
    return send(200, {});
  }
  if (m === 'POST' && p === '/api/auth/device') {
    if (!body.email || mailCodes.get(body.email) !== String(body.code || '').trim()) return fail(400, 'That code is not right.');
    mailCodes.delete(body.email);
    return send(200, link(user(body.email, body.email.split('@')[0]), body.device));
  }
  if (m === 'POST' && p === '/api/ask') return send(200, ask(String(body.q || '')));
  if (!p.startsWith('/api/')) return fail(404, 'Not found');

  const u = tokens.get((req.headers.authorization || '').replace(/^Bearer /, ''));
  if (!u) return fail(401, 'Unknown token');
  if (m === 'POST' && p === '/api/my/add') return send(200, addLinks(u, String(body.text || '')));
  if (m === 'GET' && p === '/api/community/categories') {
    const pub = publicItems();
    return send(200, CATEGORIES.map(([id, label]) => ({ id, label, count: pub.filter((i) => i.category === id).length })));
  }
  if (m === 'GET' && p === '/api/community') {
    const pub = publicItems();
    const cat = url.searchParams.get('category'), q = url.searchParams.get('q') || '';
    const items = pub.filter((i) => (!cat || i.category === cat) && matches(i, q)).slice(0, Number(url.searchParams.get('limit')) || 120);
    const categories = CATEGORIES.map(([id, label]) => ({ id, label, count: pub.filter((i) => i.category === id).length }));
    return send(200, { total: items.length, items, categories });
  }
  if (m === 'POST' && (seg = p.match(/^\/api\/community\/(\w+)\/report$/))) {
    if (!publicItems().some((i) => i.id === seg[1])) return fail(404, 'No such video in Community');
    reports.push({ id: seg[1], reason: body.reason, by: u.name });
    console.log(`report on ${seg[1]}: ${body.reason}`);
    return send(200, {});
  }
  const meta = (l) => ({ id: l.id, title: l.title, items: l.items.length });
  if (m === 'GET' && p === '/api/lists') return send(200, u.lists.map(meta));
  if (m === 'POST' && p === '/api/lists') {
    const title = String(body.title || '').trim();
    if (!title) return fail(400, 'Give the collection a name.');
    const l = { id: next('my-'), title, items: [] };
    u.lists.push(l);
    return send(200, meta(l));
  }
  if (!(seg = p.match(/^\/api\/lists\/([\w-]+)(?:\/items(?:\/(\w+))?)?$/))) return fail(404, 'Not found');
  const l = u.lists.find((x) => x.id === seg[1]);
  if (!l) return fail(404, 'List not found');
  const items = p.includes('/items');
  if (!items && m === 'GET') return send(200, { id: l.id, title: l.title, items: l.items.map((i) => webItem(i, u)) });
  if (!items && m === 'PATCH') { l.title = String(body.title || l.title).trim(); return send(200, meta(l)); }
  if (!items && m === 'DELETE') {
    if (u.lists.length === 1) return fail(400, 'Keep at least one collection.');
    u.lists.splice(u.lists.indexOf(l), 1);
    return send(200, {});
  }
  if (items && !seg[2] && m === 'POST') {
    if (body.public_id) {
      const it = catalogItem(body.public_id);
      if (!it) return send(200, { added: [], problems: [`No video ${body.public_id} in Discover`] });
      const c = copy(withBase(base, it), { from_public: it.id }); l.items.push(c);
      return send(200, { added: [{ id: c.id, title: c.title }], problems: [] });
    }
    const it = publicItems().find((i) => i.id === body.community_id);
    if (!it) return send(200, { added: [], problems: [`No video ${body.community_id} in Community`] });
    const c = copy(it, { from_community: it.id }); l.items.push(c);
    return send(200, { added: [{ id: c.id, title: c.title }], problems: [] });
  }
  const it = l.items.find((i) => i.id === seg[2]);
  if (!it) return fail(404, 'Item not found');
  if (m === 'PATCH') {
    if ('public' in body) {
      if (body.public && (it.from_public || it.from_community)) return fail(400, 'Only videos you added yourself can be shared.');
      it.public = !!body.public;
    }
    if ('category' in body) it.category = body.category || undefined;
    if (it.public && !it.category) it.category = 'other';
    return send(200, webItem(it, u));
  }
  if (m === 'DELETE') { l.items.splice(l.items.indexOf(it), 1); return send(200, {}); }
  return fail(405, 'Method not allowed');
}

http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    let body = {};
    try { body = chunks.length ? JSON.parse(Buffer.concat(chunks).toString('utf8')) : {}; } catch (e) { body = {}; }
    route(req, res, body, `http://${req.headers.host}`).catch((e) => { res.writeHead(500); res.end(JSON.stringify({ error: e.message })); });
  });
}).listen(port, '127.0.0.1', () => { console.log(`hub stand-in on http://127.0.0.1:${port}`); newPairCode(); });
