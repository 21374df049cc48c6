// mail-adapter.js: stand-in email adapter for the local parse-server.
// Writes each mail (password reset, verification, ...) as one JSON file {to, subject, text}
// into ./mail/ beside this file instead of sending it.
const fs = require('fs');
const path = require('path');

const mailDir = path.join(__dirname, 'mail');
let counter = 0;

module.exports = {
  sendMail({ to, subject, text }) {
    fs.mkdirSync(mailDir, { recursive: true });
    const file = path.join(mailDir, `${Date.now()}-${process.pid}-${counter++}.json`);
    fs.writeFileSync(file, JSON.stringify({ to, subject, text }, null, 2) + '\n');
    return Promise.resolve();
  },
};
