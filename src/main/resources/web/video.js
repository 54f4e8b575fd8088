'use strict';
// Camera, microphone and call media: liveness frames, guard frames, link video, PCM audio,
// the incoming stream and WebRTC signalling.
let call = null, answered = '';

function post(path, body) { return fetch(path, { method: 'POST', body }).catch(() => {}); }

function jpeg(c, quality) {
  return new Promise(done => {
    const canvas = c.canvas;
    canvas.getContext('2d').drawImage($('local'), 0, 0, canvas.width, canvas.height);
    canvas.toBlob(blob => done(blob && blob.size < 48 * 1024 - 1 ? blob : null), 'image/jpeg', quality);
  });
}

async function start(s) {
  const c = call = { session: s.session, canvas: document.createElement('canvas'), tick: 0, chunks: [] };
  c.canvas.width = 320; c.canvas.height = 240;
  c.camera = await navigator.mediaDevices.getUserMedia({ video: { width: 640, height: 480 }, audio: true })
    .catch(() => null);
  if (call !== c) return stop(c);
  if (!c.camera) { text('failed', 'Allow camera and microphone access.'); return; }
  $('local').srcObject = c.camera;
  c.timer = setInterval(() => frame(c), 125);
}

// Every 125 ms: a liveness frame while verifying; once live, a guard frame every 250 ms and link
// video whenever the guard lets this side transmit.
async function frame(c) {
  const s = state, tick = c.tick++;
  if (!s || s.session !== c.session || !$('local').videoWidth) return;
  if (s.phase === 'verify') { const blob = await jpeg(c, 0.7); if (blob) post('verify/' + c.session, blob); }
  if (s.phase !== 'live') return;
  if (!c.live) live(c, s);
  if (tick % 2 === 0) { const blob = await jpeg(c, 0.7); if (blob) post('img/' + c.session, blob); }
  if (s.video && !s.rtc && s.outbound) {
    const blob = await jpeg(c, s.adapt ? 0.4 : 0.6);
    if (blob) post('encoded/' + c.session, new Blob([new Uint8Array([0]), blob]));
  }
}

async function live(c, s) {
  c.live = true;
  c.audio = new AudioContext(); c.audio.resume(); c.at = 0;
  await c.audio.audioWorklet.addModule('aw.js');
  c.mic = new AudioWorkletNode(c.audio, 'pcm');
  c.audio.createMediaStreamSource(c.camera).connect(c.mic);
  c.mic.connect(c.audio.destination);
  c.mic.port.onmessage = e => {
    c.chunks.push(new Uint8Array(e.data));
    if (c.chunks.length >= 2 && state && state.guardReady) post('pcm/' + c.session, new Blob(c.chunks.splice(0, 5)));
    else if (c.chunks.length > 5) c.chunks.shift();
  };
  if (s.rtc) c.peer = rtc(c, answered !== c.session);
  read(c);
}

// Reads records of one kind byte, a big-endian length and the payload until the call ends.
async function read(c) {
  const response = await fetch('stream/' + c.session).catch(() => null);
  if (!response || !response.ok) return;
  const reader = response.body.getReader();
  let data = new Uint8Array(0);
  while (call === c) {
    const part = await reader.read().catch(() => ({ done: true }));
    if (part.done) break;
    const joined = new Uint8Array(data.length + part.value.length);
    joined.set(data); joined.set(part.value, data.length); data = joined;
    while (data.length >= 5) {
      const size = new DataView(data.buffer, data.byteOffset + 1, 4).getInt32(0);
      if (data.length < 5 + size) break;
      record(c, data[0], data.slice(5, 5 + size));
      data = data.subarray(5 + size);
    }
  }
  reader.cancel().catch(() => {});
}

function record(c, kind, data) {
  if (kind === 1 && data.length === 640) {
    const pcm = new Int16Array(data.buffer), buffer = c.audio.createBuffer(1, 320, 16000);
    buffer.getChannelData(0).set(Array.from(pcm, v => v / 32768));
    const source = c.audio.createBufferSource();
    source.buffer = buffer; source.connect(c.audio.destination);
    c.at = Math.max(c.at, c.audio.currentTime + 0.06); source.start(c.at); c.at += 0.02;
  } else if (kind === 2 && data[0] < 4) {
    const old = $('remote').src;
    $('remote').src = URL.createObjectURL(new Blob([data.subarray(1)], { type: 'image/jpeg' }));
    if (old) URL.revokeObjectURL(old);
  } else if (kind === 11 && c.peer) c.peer.then(pc => signalled(c, pc, data));
}

// The caller offers; the answering side waits for the offer. Media goes only through TURN relays:
// the paired loopback relay in direct mode, otherwise the relay named by the ticket.
async function rtc(c, offer) {
  const grant = (await fetch('turn/' + c.session).then(r => r.text()).catch(() => '')).split('|');
  const server = grant.length >= 6
    ? { urls: 'turn:127.0.0.1:' + grant[3] + '?transport=udp', username: grant[4], credential: grant[5] }
    : { urls: 'turn:' + grant[0] + '?transport=udp', username: grant[1], credential: grant[2] };
  const pc = new RTCPeerConnection({ iceServers: [server], iceTransportPolicy: 'relay' });
  pc.onicecandidate = e => { if (e.candidate) post('signal/' + c.session, JSON.stringify({ candidate: e.candidate })); };
  pc.ontrack = e => { $('remoteRtc').srcObject = e.streams[0] || new MediaStream([e.track]); };
  c.sent = c.camera.getVideoTracks()[0].clone();
  pc.addTrack(c.sent, new MediaStream([c.sent]));
  if (offer) setTimeout(async () => {
    await pc.setLocalDescription();
    post('signal/' + c.session, JSON.stringify({ description: pc.localDescription }));
  }, 2000);
  return pc;
}

async function signalled(c, pc, data) {
  const message = JSON.parse(new TextDecoder().decode(data));
  if (message.candidate) return pc.addIceCandidate(message.candidate).catch(() => {});
  await pc.setRemoteDescription(message.description);
  if (message.description.type === 'offer') {
    await pc.setLocalDescription();
    post('signal/' + c.session, JSON.stringify({ description: pc.localDescription }));
  }
}

function stop(c) {
  if (!c) return;
  clearInterval(c.timer);
  if (c.camera) c.camera.getTracks().forEach(t => t.stop());
  if (c.sent) c.sent.stop();
  if (c.peer) c.peer.then(pc => pc.close());
  if (c.audio) c.audio.close();
  $('local').srcObject = null; $('remoteRtc').srcObject = null;
  if ($('remote').src) URL.revokeObjectURL($('remote').src);
  $('remote').removeAttribute('src');
}

window.media = s => {
  if (s.phase === 'incoming') answered = s.session;
  const media = s.phase === 'verify' || s.phase === 'live';
  if (call && (!media || call.session !== s.session)) { const old = call; call = null; stop(old); }
  if (media && !call) start(s);
  show('remote', s.phase === 'live' && s.video && !s.rtc && s.guardVideo);
  show('remoteRtc', s.phase === 'live' && s.rtc && s.guardVideo);
  if (call && call.sent) call.sent.enabled = s.outbound;
};
