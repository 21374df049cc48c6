// server.js: a stand-in for Twitter's OAuth 1.0a sign-in and the REST API 1.1 calls the app makes
// through twitter4j 3.0.6 (helper/TwitterHelper), listening on 127.0.0.1:1345 (env TWITTER_PORT).
// Node.js only, no dependencies. twitter4j reaches it through src/test/resources/twitter4j.properties.
//
// Sign-in: POST /oauth/request_token (with oauth_callback) -> the browser opens
// /oauth/authenticate?oauth_token=... (a sign-in form; any screen name signs in, an account is made
// on first use) -> its POST sends the browser to the app's callback with oauth_token and
// oauth_verifier -> POST /oauth/access_token gives the account's access token.
// API, for a known access token: GET /1.1/account/verify_credentials.json, GET /1.1/users/show.json,
// POST /1.1/statuses/update.json and update_with_media.json. A status over 140 characters is
// refused as Twitter does (403, code 186). Each accepted photo is kept in the photos folder
// (env TWITTER_PHOTOS_DIR, default run/photos/) as <status id>.<png|jpg|gif|bin>, with
// <status id>.json beside it ({id, screen_name, text, media}).
// Accounts and tokens live in memory; request signatures are not checked.
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const port = Number(process.env.TWITTER_PORT || 1345);
const photosDir = process.env.TWITTER_PHOTOS_DIR || path.join(__dirname, 'run', 'photos');
fs.mkdirSync(photosDir, { recursive: true });

const requestTokens = new Map(); // token -> { secret, callback, verifier, account }
const accessTokens = new Map(); // token -> account
const accounts = new Map(); // screen_name (lower case) -> { id, screen_name, created, statuses }
let nextAccountId = 1000001;
let nextStatusId = Date.now() * 1000;

const random = () => crypto.randomBytes(16).toString('hex');

// Twitter's date form: "Wed Aug 27 13:08:45 +0000 2008".
function twitterDate(date) {
  const [day, dd, mon, yyyy, time] = date.toUTCString().replace(',', '').split(' ');
  return `${day} ${mon} ${dd} ${time} +0000 ${yyyy}`;
}

function userJson(account) {
  return {
    id: account.id, id_str: String(account.id), name: account.screen_name,
    screen_name: account.screen_name, location: '', description: '', url: null, protected: false,
    followers_count: 0, friends_count: 0, listed_count: 0, favourites_count: 0,
    statuses_count: account.statuses, created_at: twitterDate(account.created), lang: 'en',
    verified: false, geo_enabled: false,
  };
}

function send(res, status, body, type = 'application/json; charset=utf-8', headers = {}) {
  res.writeHead(status, { 'Content-Type': type, ...headers });
  res.end(typeof body === 'string' || Buffer.isBuffer(body) ? body : JSON.stringify(body));
}

const apiError = (res, status, code, message) => send(res, status, { errors: [{ code, message }] });

// OAuth parameters of the Authorization header, merged over the query and form parameters.
function oauthParams(req, url, form) {
  const params = { ...Object.fromEntries(url.searchParams), ...form };
  const header = req.headers.authorization || '';
  if (header.startsWith('OAuth ')) {
    for (const [, key, value] of header.slice(6).matchAll(/([\w]+)="([^"]*)"/g)) {
      params[decodeURIComponent(key)] = decodeURIComponent(value);
    }
  }
  return params;
}

function parseMultipart(body, contentType) {
  const boundary = /boundary=("?)([^";]+)\1/.exec(contentType)[2];
  const parts = {};
  const delimiter = Buffer.from('--' + boundary);
  let start = body.indexOf(delimiter);
  while (start >= 0) {
    const next = body.indexOf(delimiter, start + delimiter.length);
    if (next < 0) break;
    const part = body.subarray(start + delimiter.length + 2, next - 2); // drop CRLFs around it
    const split = part.indexOf('\r\n\r\n');
    const headers = part.subarray(0, split).toString();
    const name = /name="([^"]*)"/.exec(headers);
    if (name) parts[name[1]] = part.subarray(split + 4);
    start = next;
  }
  return parts;
}

function readForm(req, body) {
  const type = req.headers['content-type'] || '';
  if (type.startsWith('multipart/form-data')) return parseMultipart(body, type);
  return Object.fromEntries(new URLSearchParams(body.toString()));
}

function signInPage(token) {
  return `<!DOCTYPE html><html><head><title>Sign in to Twitter</title></head><body>
<h1>Authorize the app to use your account?</h1>
<form method="post" action="/oauth/authenticate">
<input type="hidden" name="oauth_token" value="${token}">
<label>Username <input type="text" name="screen_name"></label>
<input type="submit" value="Authorize app">
</form></body></html>`;
}

function mediaExtension(bytes) {
  if (bytes.subarray(0, 8).equals(Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]))) return 'png';
  if (bytes[0] === 0xff && bytes[1] === 0xd8) return 'jpg';
  if (bytes.subarray(0, 3).toString() === 'GIF') return 'gif';
  return 'bin';
}

function updateStatus(res, account, form) {
  const text = form.status === undefined ? '' : form.status.toString();
  if ([...text].length > 140) return apiError(res, 403, 186, 'Status is over 140 characters.');
  const media = form['media[]'] || form.media;
  const id = nextStatusId++;
  let mediaFile = null;
  if (media) {
    mediaFile = `${id}.${mediaExtension(media)}`;
    fs.writeFileSync(path.join(photosDir, mediaFile), media);
  }
  account.statuses++;
  fs.writeFileSync(path.join(photosDir, `${id}.json`),
    JSON.stringify({ id, screen_name: account.screen_name, text, media: mediaFile }));
  return send(res, 200, {
    id, id_str: String(id), text, created_at: twitterDate(new Date()), source: 'web',
    truncated: false, favorited: false, retweeted: false, user: userJson(account),
  });
}

function handle(req, res, body) {
  const url = new URL(req.url, `http://${req.headers.host}`);
  const route = `${req.method} ${url.pathname}`;
  const isForm = (req.headers['content-type'] || '').startsWith('application/x-www-form-urlencoded');
  const form = req.method === 'POST' ? readForm(req, body) : {};
  const oauth = oauthParams(req, url, isForm ? form : {});

  switch (route) {
    case 'GET /health':
      return send(res, 200, { status: 'ok' });

    case 'POST /oauth/request_token': {
      if (!oauth.oauth_consumer_key || !oauth.oauth_callback) {
        return send(res, 401, 'Failed to validate oauth signature and token', 'text/plain');
      }
      const token = random();
      const secret = random();
      requestTokens.set(token, { secret, callback: oauth.oauth_callback });
      return send(res, 200, `oauth_token=${token}&oauth_token_secret=${secret}&oauth_callback_confirmed=true`,
        'application/x-www-form-urlencoded');
    }

    case 'GET /oauth/authenticate': {
      const token = url.searchParams.get('oauth_token');
      if (!requestTokens.has(token)) return send(res, 401, 'Invalid request token.', 'text/plain');
      return send(res, 200, signInPage(token), 'text/html; charset=utf-8');
    }

    case 'POST /oauth/authenticate': {
      const request = requestTokens.get(form.oauth_token);
      const screenName = (form.screen_name || '').trim();
      if (!request || !screenName) return send(res, 401, 'Invalid request token or username.', 'text/plain');
      const key = screenName.toLowerCase();
      if (!accounts.has(key)) {
        accounts.set(key, { id: nextAccountId++, screen_name: screenName, created: new Date(), statuses: 0 });
      }
      request.account = accounts.get(key);
      request.verifier = random();
      const separator = request.callback.includes('?') ? '&' : '?';
      const location = `${request.callback}${separator}oauth_token=${form.oauth_token}&oauth_verifier=${request.verifier}`;
      return send(res, 302, '', 'text/plain', { Location: location });
    }

    case 'POST /oauth/access_token': {
      const request = requestTokens.get(oauth.oauth_token);
      if (!request || !request.verifier || request.verifier !== oauth.oauth_verifier) {
        return send(res, 401, 'Invalid request token or verifier.', 'text/plain');
      }
      requestTokens.delete(oauth.oauth_token);
      const token = `${request.account.id}-${random()}`;
      const secret = random();
      accessTokens.set(token, request.account);
      return send(res, 200, `oauth_token=${token}&oauth_token_secret=${secret}` +
        `&user_id=${request.account.id}&screen_name=${request.account.screen_name}`,
        'application/x-www-form-urlencoded');
    }
  }

  if (!url.pathname.startsWith('/1.1/')) return apiError(res, 404, 34, 'Sorry, that page does not exist.');
  const account = accessTokens.get(oauth.oauth_token);
  if (!account) return apiError(res, 401, 89, 'Invalid or expired token.');

  switch (route) {
    case 'GET /1.1/account/verify_credentials.json':
      return send(res, 200, userJson(account));

    case 'GET /1.1/users/show.json': {
      const id = url.searchParams.get('user_id');
      const name = (url.searchParams.get('screen_name') || '').toLowerCase();
      const user = [...accounts.values()].find((a) => String(a.id) === id || a.screen_name.toLowerCase() === name);
      return user ? send(res, 200, userJson(user)) : apiError(res, 404, 50, 'User not found.');
    }

    case 'POST /1.1/statuses/update.json':
    case 'POST /1.1/statuses/update_with_media.json':
      return updateStatus(res, account, form);
  }
  return apiError(res, 404, 34, 'Sorry, that page does not exist.');
}

http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (chunk) => chunks.push(chunk));
  req.on('end', () => {
    try {
      handle(req, res, Buffer.concat(chunks));
    } catch (e) {
      console.error(e);
      apiError(res, 500, 131, 'Internal error');
    }
  });
}).listen(port, '127.0.0.1', () => console.log(`twitter stand-in listening on http://127.0.0.1:${port}/`));
