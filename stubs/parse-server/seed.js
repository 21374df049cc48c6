// seed.js: seeds the running local parse-server (run by start.sh). Idempotent: does nothing when a
// DefaultTemplates row exists. Otherwise zips meta.json plus the SVGs in templates/, uploads the zip
// as a Parse File and saves one DefaultTemplates row {name, description, md5, package}.
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const AdmZip = require('adm-zip');

const serverURL = 'http://127.0.0.1:1337/parse';
const headers = {
  'X-Parse-Application-Id': 'ecardflow',
  'X-Parse-Master-Key': 'ecardflow-master-key',
};

// Bound by the app with Gson; zip entry names equal templateName.
const meta = {
  templates: [
    { name: 'Gray', templateName: 'gray_template_15.svg', font: 'Roboto-Medium.ttf', fontColor: '#222222' },
    { name: 'Blue', templateName: 'blue_template_01.svg', font: 'Roboto-Medium.ttf', fontColor: '#FFFFFF' },
    { name: 'Green', templateName: 'green_template_02.svg', font: 'Roboto-Medium.ttf', fontColor: '#FFFFFF' },
  ],
};

async function call(method, url, body, contentType = 'application/json') {
  const res = await fetch(serverURL + url, {
    method, body, headers: { ...headers, 'Content-Type': contentType },
  });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${url}: ${res.status} ${JSON.stringify(json)}`);
  return json;
}

(async () => {
  const existing = await call('GET', '/classes/DefaultTemplates?limit=1');
  if (existing.results.length > 0) {
    console.log('seed: DefaultTemplates already present, nothing to do');
    return;
  }
  const zip = new AdmZip();
  zip.addFile('meta.json', Buffer.from(JSON.stringify(meta)));
  for (const t of meta.templates) {
    zip.addFile(t.templateName, fs.readFileSync(path.join(__dirname, 'templates', t.templateName)));
  }
  const bytes = zip.toBuffer();
  const md5 = crypto.createHash('md5').update(bytes).digest('hex');

  const file = await call('POST', '/files/default_templates.zip', bytes, 'application/zip');
  const row = await call('POST', '/classes/DefaultTemplates', JSON.stringify({
    name: 'default',
    description: 'Default card templates: Gray, Blue, Green',
    md5,
    package: { __type: 'File', name: file.name, url: file.url },
  }));
  console.log(`seed: DefaultTemplates ${row.objectId} md5 ${md5} package ${file.url}`);
})().catch((e) => {
  console.error('seed failed:', e.message);
  process.exit(1);
});
