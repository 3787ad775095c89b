// Stand-in for the recorder a browser tab runs in its page (loaded by the attach.mjs stand-in). It
// speaks the recorder's side of the collector protocol: a hello (kind browser, the page's URL, this
// process's pid), a producer line for the tab, the page's source manifest, and while control says
// record, a batch per frame of the page's render: an enter, a visit of each line of the page and a
// return; the final batch when recording stops. The tab closes when the collector does.
'use strict';
const net = require('net');
const crypto = require('crypto');

const FRAME_MS = 100;

function record({ url, text, addr, token }) {
  const colon = addr.lastIndexOf(':');
  const socket = net.connect(Number(addr.slice(colon + 1)), addr.slice(0, colon));
  const send = (message) => socket.write(JSON.stringify(message) + '\n');
  const producer = `tab-${process.pid}`;
  const title = (/<title>([^<]*)<\/title>/i.exec(text) || [])[1] || url;
  const lines = text.split('\n').length;
  const started = Date.now();
  const clock = () => ({ monotonic: Date.now() - started, wall: Date.now() });
  let session = null;
  let epoch = 0;
  let seq = 0;
  let call = 0;
  let frames = null;
  let described = false;

  const probes = [1, -1, 2, 0];
  for (let line = 1; line <= lines; line++) probes.push(line, -1, 1, 0);
  const manifest = {
    source: 1,
    key: url,
    path: new URL(url).pathname.replace(/^\//, '') || 'index.html',
    hash: crypto.createHash('sha256').update(text).digest('hex'),
    language: 'html',
    probes,
    functions: [{ name: 'render', line: 1, endLine: lines }],
    unsupported: [],
  };

  const batch = (events, final) => {
    const at = seq;
    seq += events.length / 6;
    send({
      type: 'batch', session, epoch, producer, generation: 1, clock: clock(),
      lanes: [{ lane: 1, name: 'main' }],
      segments: events.length ? [{ lane: 1, seq: at, events }] : [],
      lost: [], next: [{ lane: 1, seq }], final,
    });
  };

  const render = () => {
    if (!described) {
      send({ type: 'sources', sources: [manifest] });
      described = true;
    }
    const id = ++call;
    const t = Date.now() - started;
    const events = [1, 1, 0, id, 0, t];
    for (let line = 1; line <= lines; line++) events.push(2, 1, line, id, 0, t);
    events.push(3, 1, 0, id, 0, t);
    batch(events, false);
  };

  const control = (message) => {
    const on = message.recording === true && (message.all === true || (message.producers || []).includes(producer));
    if (message.session !== session || message.epoch !== epoch) {
      session = message.session;
      epoch = message.epoch;
      seq = 0;
    }
    if (on && !frames) {
      frames = setInterval(render, FRAME_MS);
    } else if (!on && frames) {
      clearInterval(frames);
      frames = null;
      batch([], true);
    }
  };

  let buffered = '';
  socket.on('connect', () => send({
    type: 'hello', protocol: 1, token, kind: 'browser', connection: crypto.randomUUID(), name: title,
    root: process.cwd(), urls: [url], pid: process.pid, version: '0.1.0', runtime: 'browser (stand-in)',
    capabilities: ['ORDERED_EVENTS', 'LINE_EVENTS'],
  }));
  socket.on('data', (data) => {
    buffered += data;
    let end;
    while ((end = buffered.indexOf('\n')) >= 0) {
      const message = JSON.parse(buffered.slice(0, end));
      buffered = buffered.slice(end + 1);
      if (message.type === 'welcome') {
        send({ type: 'producer', producer, generation: 1, state: 'connected', title, url, clock: clock() });
      } else if (message.type === 'control') {
        control(message);
      } else if (message.type === 'refused') {
        console.error(`[browser stand-in] the collector refused the recorder: ${message.message}`);
      }
    }
  });
  socket.on('close', () => process.exit(0));
  socket.on('error', (error) => {
    console.error(`[browser stand-in] ${error.message}`);
    process.exit(1);
  });
}

module.exports = { record };
