// server.js: stand-in for the freegeoip JSON service at http://127.0.0.1:8089. The app's URL
// http://freegeoip.net/json/ reaches it as an HTTP proxy (JVM settings http.proxyHost=127.0.0.1,
// http.proxyPort=8089): GET .../json/ answers the caller's address placed where location.json says.
const http = require('http');
const location = require('./location.json');

http.createServer((req, res) => {
  if (req.method !== 'GET' || !new URL(req.url, 'http://freegeoip.net').pathname.endsWith('/json/')) {
    res.writeHead(404).end();
    return;
  }
  const ip = req.socket.remoteAddress.replace(/^::ffff:/, '');
  res.writeHead(200, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify({ ip, ...location }));
}).listen(8089, '127.0.0.1', () => console.log('geoip listening on http://127.0.0.1:8089'));
