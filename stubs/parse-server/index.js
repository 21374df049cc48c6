// index.js: config and entry point of the local parse-server for the eCardFlow app.
// Listens on 127.0.0.1:1337, mount path /parse, data in the local PostgreSQL (see start.sh).
const path = require('path');
const fs = require('fs');

// Runtime data (uploaded files, winston logs, push log) lives in run/: the fs files adapter writes
// under ./files and parse-server logs under ./logs of the working directory, so move there first.
const runDir = path.join(__dirname, 'run');
fs.mkdirSync(runDir, { recursive: true });
process.chdir(runDir);

const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const mailAdapter = require('./mail-adapter');
const pushAdapter = require('./push-adapter');
const definitions = require('./schema');

const serverURL = 'http://127.0.0.1:1337/parse';

ParseServer.startApp({
  host: '127.0.0.1',
  port: 1337,
  mountPath: '/parse',
  appId: 'ecardflow',
  clientKey: 'ecardflow-client-key',
  masterKey: 'ecardflow-master-key',
  appName: 'eCardFlow',
  databaseURI: process.env.DATABASE_URI || 'postgres://ecardflow:ecardflow@127.0.0.1:5432/ecardflow',
  serverURL,
  publicServerURL: serverURL,
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  filesAdapter: new FSFilesAdapter(),
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  enableAnonymousUsers: true,
  // The app looks other users up by email/phone and reads their email: users are publicly readable.
  enforcePrivateUsers: false,
  protectedFields: { _User: { '*': [] } },
  protectedFieldsOwnerExempt: false,
  allowClientClassCreation: false,
  emailAdapter: mailAdapter,
  push: { adapter: pushAdapter },
  // Client push, as the hosted Parse's app setting "client push enabled" allowed: the app sends
  // its pushes from the device (cloud/PushHelper, ParsePush), and parse-server takes /push with
  // the master key only, which a request with the client key is given here.
  middleware: (req, res, next) => {
    if (req.method === 'POST' && req.path === '/parse/push' && req.get('X-Parse-Client-Key') === 'ecardflow-client-key') {
      req.headers['x-parse-master-key'] = 'ecardflow-master-key';
    }
    next();
  },
  schema: { definitions, lockSchemas: false, strict: false },
}).then(
  () => console.log('parse-server listening on ' + serverURL),
  (e) => { console.error(e); process.exit(1); }
);

