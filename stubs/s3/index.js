// index.js: the local S3 (s3rver) that serves the app's card templates at http://127.0.0.1:4568,
// path-style (S3Manager's default endpoint; the system property "s3.endpoint" points elsewhere).
// It accepts requests signed with the key pair the app uses, then seeds the bucket "ecardflow":
// each SVG of templates/ under background/default/ with its x-amz-meta-desc, -font, -color and
// -legacy metadata. The files' names start with "card", so the app's listing
// "?prefix=background/default/card&delimiter=/" returns them.
const fs = require('fs');
const path = require('path');
const S3rver = require('s3rver');
const AWSAccount = require('s3rver/lib/models/account');
const S3Object = require('s3rver/lib/models/object');

const BUCKET = 'ecardflow';
const FOLDER = 'background/default/';

// The placeholders in CardTemplateS3GetterCommand and com.soltevex.ExampleActivity.
AWSAccount.DUMMY_ACCOUNT.createKeyPair('YOUR_AWS_ACCESS_KEY_ID', 'YOUR_AWS_SECRET_ACCESS_KEY');

const templates = [
  { file: 'card_orange_03.svg', desc: 'Orange', font: 'Roboto-Medium.ttf', color: '#FFFFFF', legacy: 'template3.png' },
  { file: 'card_purple_04.svg', desc: 'Purple', font: 'Roboto-Medium.ttf', color: '#FFFFFF', legacy: 'template4.png' },
  { file: 'card_white_05.svg', desc: 'White', font: 'Roboto-Medium.ttf', color: '#222222' },
];

const server = new S3rver({
  address: '127.0.0.1',
  port: 4568,
  silent: true,
  directory: path.join(__dirname, 'run', 'data'),
  configureBuckets: [{ name: BUCKET }],
});

(async () => {
  await server.run();
  for (const t of templates) {
    const metadata = {
      'content-type': 'image/svg+xml',
      'x-amz-meta-desc': t.desc,
      'x-amz-meta-font': t.font,
      'x-amz-meta-color': t.color,
    };
    if (t.legacy) metadata['x-amz-meta-legacy'] = t.legacy;
    const content = fs.readFileSync(path.join(__dirname, 'templates', t.file));
    await server.store.putObject(new S3Object(BUCKET, FOLDER + t.file, content, metadata));
  }
  console.log(`s3 listening on http://127.0.0.1:4568, bucket ${BUCKET}: ${templates.length} templates`);
})().catch((e) => {
  console.error(e);
  process.exit(1);
});
