// schema.js: the app's Parse classes and fields, passed to parse-server's `schema.definitions`.
// Names follow src/main/java/com/velrero/ecardflow/cloud/ParseSchema.java and its Java callers.
// Every field is declared: clients cannot add fields, and PostgreSQL needs the columns to exist.
const S = { type: 'String' };
const N = { type: 'Number' };
const B = { type: 'Boolean' };
const D = { type: 'Date' };
const F = { type: 'File' };
const P = (targetClass) => ({ type: 'Pointer', targetClass });

// Plain public read/write on every class.
const all = { '*': true };
const classLevelPermissions = {
  find: all, count: all, get: all, create: all, update: all, delete: all, protectedFields: {},
};

const classes = {
  _User: { name: S, additional: S },
  _Installation: { user: P('_User') },
  Card: {
    user: P('_User'), status: S, email: S, phone: S, picture: F, logo: F,
    CustomTemplate: P('CustomTemplates'), address: S, company: S, name: S, profession: S,
    role: S, template: S, website: S, facebook: S, twitter: S, updatedBy: S,
  },
  Activity: {
    content: P('Card'), fromUser: P('_User'), toUser: P('_User'), status: S, type: S, updatedBy: S,
  },
  Latency: { content: P('Card'), fromUser: P('_User'), toUser: S },
  CurrentShared: { content: P('Card'), fromUser: P('_User'), fromName: S, fromCompany: S, key: S },
  CustomTemplates: { name: S, fontName: S, fontColor: S, file: F, user: P('_User'), company: S },
  DefaultTemplates: { name: S, package: F, description: S, md5: S },
  GCMInstallation: { installationId: S, regKey: S, state: S, userLogged: P('_User') },
  Zone: { location: { type: 'GeoPoint' }, radius: N },
  Coupons: {
    Category: P('CouponCategory'), zone: P('Zone'), template: F, CouponCategory: P('CouponCategory'),
    Company: P('_User'), codigo: S, title: S, terms: S, date_start: D, date_end: D, deletedState: B,
  },
  CouponReceived: { coupon: P('Coupons'), user: P('_User') },
  CouponCategory: { name: S, CouponCategoryParent: P('CouponCategory'), deletedState: B },
  Templates: { Name: S, bg_image: F },
  MobileLog: { phone_model: S, os_version: S, exception: S },
};

module.exports = Object.entries(classes).map(([className, fields]) => ({
  className, fields, classLevelPermissions,
}));
