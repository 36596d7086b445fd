// Stand-in for the RemoteLink relay server and its Google sign-in. Start: node server.js <key> [port]
const http = require('http'), crypto = require('crypto'), { WebSocketServer } = require('ws');
const KEY = process.argv[2], PORT = +(process.argv[3] || 8787);
if (!KEY) throw 'usage: node server.js <key> [port]';
const tokens = new Map(), polls = new Map(), devices = new Map(), sessions = new Map();
const rnd = () => crypto.randomBytes(16).toString('hex');
const login = account => { const token = rnd(); tokens.set(token, account); return { token, account }; };
const reply = (res, code, body, type = 'application/json') => { res.writeHead(code, { 'Content-Type': type + '; charset=utf-8' }); res.end(typeof body == 'string' ? body : JSON.stringify(body)); };

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://' + req.headers.host), q = url.searchParams, poll = q.get('poll');
  if (url.pathname == '/login') {
    if (polls.has(poll) && q.get('account')) { polls.set(poll, login(q.get('account'))); return reply(res, 200, 'Вход выполнен, вернитесь в приложение', 'text/plain'); }
    return reply(res, 200, `<form>Google (заглушка): <input type="hidden" name="poll" value="${poll}"><input name="account"><button>Войти</button></form>`, 'text/html');
  }
  let data = '';
  req.on('data', c => data += c).on('end', () => {
    let b = {}; try { b = JSON.parse(data || '{}'); } catch {}
    if (url.pathname == '/pair') reply(res, b.key === KEY ? 200 : 403, b.key === KEY ? login('Ключ сервера') : { error: 'Неверный ключ сервера' });
    else if (url.pathname == '/auth/start') { const p = rnd(); polls.set(p, null); reply(res, 200, { poll: p, login_url: `http://${req.headers.host}/login?poll=${p}` }); }
    else if (url.pathname == '/auth/poll' && polls.has(b.poll)) reply(res, 200, polls.get(b.poll) || {});
    else reply(res, 404, { error: 'Не найдено' });
  });
});

const wss = new WebSocketServer({ noServer: true });
server.on('upgrade', (req, socket, head) => {
  const account = tokens.get((req.headers.authorization || '').slice(7));
  if (!account || !req.url.startsWith('/ws')) return socket.end('HTTP/1.1 401 Unauthorized\r\n\r\n');
  wss.handleUpgrade(req, socket, head, ws => { ws.account = account; ws.on('message', m => { try { handle(ws, JSON.parse(m)); } catch (e) { send(ws, { type: 'error', message: e.message }); } }); ws.on('close', () => gone(ws)); });
});
const send = (ws, m) => ws && ws.readyState == 1 && ws.send(JSON.stringify(m));
const mates = ws => [...devices.values()].filter(d => d.ws.account == ws.account);
const list = ws => ({ type: 'devices', devices: mates(ws).map(({ id, name, platform, sharing }) => ({ id, name, platform, sharing })) });
const changed = ws => mates(ws).forEach(d => send(d.ws, list(ws)));
const end = (sid, reason) => { const s = sessions.get(sid); if (s) { sessions.delete(sid); [s.viewer, s.host].forEach(w => send(w, { type: 'ended', session: sid, reason })); } };
function handle(ws, m) {
  const me = ws.device, s = sessions.get(m.session) || {};
  if (m.type == 'hello') { ws.device = { id: String(m.id), name: m.name, platform: m.platform, sharing: !!m.sharing, ws }; devices.set(ws.device.id, ws.device); changed(ws); }
  else if (!me) throw new Error('Сначала hello');
  else if (m.type == 'list') send(ws, list(ws));
  else if (m.type == 'sharing') { me.sharing = !!m.enabled; changed(ws); }
  else if (m.type == 'request') {
    const t = devices.get(m.target), sid = rnd();
    if (!t || t.ws.account != ws.account || !t.sharing) throw new Error('Устройство не принимает запросы');
    sessions.set(sid, { viewer: ws, host: t.ws }); send(ws, { type: 'waiting', session: sid }); send(t.ws, { type: 'request', session: sid, name: me.name });
  }
  else if (m.type == 'answer' && s.host == ws) m.accept ? send(s.viewer, { type: 'accepted', session: m.session }) : end(m.session, m.reason);
  else if (m.type == 'frame' && s.host == ws) send(s.viewer, m);
  else if (m.type == 'control' && s.viewer == ws) send(s.host, m);
  else if (m.type == 'end' && (s.host == ws || s.viewer == ws)) end(m.session, 'ended');
}
function gone(ws) {
  for (const [sid, s] of sessions) if (s.viewer == ws || s.host == ws) end(sid, 'disconnected');
  if (ws.device && devices.get(ws.device.id) == ws.device) { devices.delete(ws.device.id); changed(ws); }
}
server.listen(PORT, () => console.log(`RemoteLink server stand-in on port ${PORT}`));
