// push-adapter.js: stand-in push adapter for the local parse-server.
// Appends each push (body and target installations) as one JSON line to run/pushes.log
// and reports it as delivered to every installation.
const fs = require('fs');
const path = require('path');

const logFile = path.join(__dirname, 'run', 'pushes.log');

module.exports = {
  getValidPushTypes() {
    return ['android', 'ios'];
  },
  send(body, installations) {
    const targets = installations.map((i) => ({
      objectId: i.objectId, deviceType: i.deviceType, deviceToken: i.deviceToken,
    }));
    fs.appendFileSync(logFile, JSON.stringify({ at: new Date().toISOString(), body, installations: targets }) + '\n');
    return Promise.resolve(installations.map((i) => ({
      device: { deviceType: i.deviceType, deviceToken: i.deviceToken },
      transmitted: true,
    })));
  },
};
