// cloud/main.js: cloud functions called by the app's sync adapter (CardSyncAdapter, SYNCHRONIZE_CHECK).
//   allmycards      {userKey}  -> [cardObjectId, ...]  the user's own cards and the cards sent to
//                                 them (Activity.toUser), both without status "deleted"
//   synchronization {cardKeys: "id1;id2;..."} -> [{objectId, data, img1, img2}, ...]
// The hashes mirror dto/CardState.java: lowercase hex MD5 (UTF-8 for text); data hashes the trimmed
// text fields joined with no separator; img1/img2 hash the picture/logo file bytes, "" when absent.
const crypto = require('crypto');

const md5 = (value) => crypto.createHash('md5').update(value).digest('hex');

// Java's String.trim(): strips characters <= U+0020 at both ends.
const javaTrim = (s) => s.replace(/^[\u0000-\u0020]+|[\u0000-\u0020]+$/g, '');

// Same fields, same order as CardState.makeDataString.
const DATA_FIELDS = ['address', 'email', 'name', 'phone', 'profession', 'role', 'template',
  'status', 'website', 'facebook', 'twitter'];

const LIMIT = 10000;

Parse.Cloud.define('allmycards', async (req) => {
  const user = Parse.User.createWithoutData(req.params.userKey);

  const own = await new Parse.Query('Card')
    .equalTo('user', user)
    .notEqualTo('status', 'deleted')
    .select('objectId')
    .limit(LIMIT)
    .find({ useMasterKey: true });

  const received = await new Parse.Query('Activity')
    .equalTo('toUser', user)
    .include('content')
    .limit(LIMIT)
    .find({ useMasterKey: true });

  const ids = own.map((card) => card.id);
  for (const activity of received) {
    const card = activity.get('content');
    if (card && card.get('status') !== 'deleted') ids.push(card.id);
  }
  return [...new Set(ids)];
});

async function fileHash(file) {
  if (!file) return '';
  const response = await fetch(file.url());
  if (!response.ok) throw new Error(`cannot read ${file.url()}: ${response.status}`);
  return md5(Buffer.from(await response.arrayBuffer()));
}

Parse.Cloud.define('synchronization', async (req) => {
  const keys = String(req.params.cardKeys || '').split(';').filter((k) => k);
  const cards = await new Parse.Query('Card')
    .containedIn('objectId', keys)
    .limit(LIMIT)
    .find({ useMasterKey: true });

  return Promise.all(cards.map(async (card) => {
    const text = DATA_FIELDS.map((f) => {
      const v = card.get(f);
      return v == null ? '' : javaTrim(String(v));
    }).join('');
    return {
      objectId: card.id,
      data: md5(Buffer.from(text, 'utf8')),
      img1: await fileHash(card.get('picture')),
      img2: await fileHash(card.get('logo')),
    };
  }));
});
