'use strict';
// Polls state, shows it, and sends every user action as "name\nvalue" to the action endpoint.
const $ = id => document.getElementById(id);
let state = null, shown = {};

function text(id, value) { $(id).textContent = value == null ? '' : String(value); }
function show(id, on) { $(id).hidden = !on; }

async function act(name, value) {
  const reply = await fetch('action', { method: 'POST', body: name + '\n' + (value || '') })
    .then(r => r.json()).catch(() => ({ msg: 'The app is not responding.' }));
  text('msg', reply.msg);
  const words = reply.words || reply.ibrWords;
  show('words', !!words);
  text('words', words ? 'Write down these recovery words: ' + words : '');
  poll();
  return reply;
}

// Rebuilds a list only when its data changed, so buttons in it keep working between polls.
function list(id, items, line) {
  const key = JSON.stringify(items);
  if (shown[id] === key) return;
  shown[id] = key;
  $(id).replaceChildren(...items.map(item => {
    const li = document.createElement('li');
    for (const part of line(item)) li.append(part);
    return li;
  }));
}

function button(label, name, value) {
  const b = document.createElement('button');
  b.textContent = label;
  b.addEventListener('click', () => act(name, value));
  return b;
}

function pick(id, value) { if (document.activeElement !== $(id)) $(id).value = value; }

function render(s) {
  const has = s.has, idle = s.phase === 'idle';
  text('status', s.status); text('problem', s.problem);
  show('setup', !has); show('wallet', has); show('calls', has); show('people', has); show('leave', has);
  text('number', s.n ? '+00 ' + s.n : 'No number yet');
  text('pending', s.pending ? 'Request pending confirmation.' : '');
  text('trial', s.trial ? 'Trial until ' + new Date(s.trialUntil).toLocaleString() : '');
  text('address', s.address); text('validation', s.validation); text('shield', s.shield);
  show('register', has && !s.n && !s.pending);
  if ($('free').options.length !== s.free.length)
    $('free').replaceChildren(...s.free.map(n => new Option(n, n)));
  const ibr = s.ibr || {};
  text('ibr', ibr.address ? ibr.address + ' · ' + (ibr.balance ? ibr.balance + ' IBR · ' : '') + ibr.status
    + (ibr.until ? ' · until ' + new Date(ibr.until).toLocaleDateString() : '') : '');
  show('renew', !!ibr.ready);
  list('contacts', s.contacts, c => [c.name + ' · ' + c.n + ' ', button('Remove', 'contact', c.n + '\n')]);
  list('blocked', s.blocked, n => [n + ' ', button('Unblock', 'unblock', n)]);
  list('history', s.history, h => [(h.incoming ? 'From ' : 'To ') + h.n + (h.video ? ' · video · ' : ' · audio · ')
    + new Date(h.at).toLocaleString() + ' · ' + h.duration + ' s ', button('Clear', 'clear', String(h.at))]);
  pick('privacy', s.only ? 'only' : 'all');
  text('readable', s.readable ? '' : 'Private data unreadable. Calls are paused.');
  pick('relay', s.relay);
  text('relayStatus', s.relayStatus + (s.relayOnline ? ' · online' : ''));
  text('torStatus', s.torStatus || 'Off');
  pick('transport', s.direct ? 'confirm-direct' : s.rtc ? 'turn' : 'tor');
  if (!shown.labels) {
    shown.labels = true;
    $('categories').replaceChildren(...s.labels.map((label, i) => {
      const l = document.createElement('label'), box = document.createElement('input');
      box.type = 'checkbox'; box.value = 1 << i; box.checked = (s.categories & (1 << i)) !== 0;
      l.append(box, ' ' + label + ' ');
      return l;
    }));
    $('domain').value = s.domain; $('notify').checked = s.notifyUpdates;
  }
  text('version', s.version); text('aiVersion', s.aiVersion);
  const release = s.appRelease;
  text('updateStatus', (s.updating ? 'Working… ' : '') + s.updateStatus
    + (release ? ' Version ' + release.version + ', ' + release.size + ' bytes.' : ''));
  show('download', !!release && !s.updating);
  show('call', !idle);
  text('phase', { calling: 'Calling', incoming: 'Incoming call from', verify: 'Verifying', live: 'In call with' }[s.phase]);
  text('peer', s.peer); text('duration', s.phase === 'live' ? s.duration + ' s' : '');
  text('prompt', s.phase === 'verify' ? s.prompt + ' ' + Math.ceil(s.remaining / 1000) + ' s' : '');
  text('guard', s.guardNote); text('warning', s.warningText);
  show('answer', s.phase === 'incoming'); show('blockCaller', s.phase === 'incoming');
  text('failed', idle ? s.failedMessage : '');
}

async function poll() {
  try {
    state = await fetch('state').then(r => r.json());
    render(state);
    if (window.media) window.media(state);
  } catch (e) { text('status', 'The app has closed.'); }
}

document.querySelectorAll('[data-act]').forEach(b => b.addEventListener('click', () => act(b.dataset.act, '')));
$('restore').addEventListener('click', () => act('restore', $('restoreWords').value));
$('reserved').addEventListener('click', () =>
  act('register', 'confirm-reserved\n' + $('free').value + '\n' + $('code').value));
$('renew').addEventListener('click', () => act('ibrRenew', state.ibr.token));
$('audio').addEventListener('click', () => act('audio', $('callNumber').value));
$('video').addEventListener('click', () => act('video', $('callNumber').value));
$('answer').addEventListener('click', () => act('answer', ''));
$('blockCaller').addEventListener('click', () => act('blockIncoming', state.session));
$('contact').addEventListener('click', () => act('contact', $('contactNumber').value + '\n' + $('contactName').value));
$('block').addEventListener('click', () => act('block', $('blockNumber').value));
$('privacy').addEventListener('change', e => act('privacy', e.target.value));
$('relay').addEventListener('change', e => act('relay', e.target.value));
$('transport').addEventListener('change', e => act('transport', e.target.value));
$('saveCategories').addEventListener('click', () => {
  let mask = 0;
  $('categories').querySelectorAll('input').forEach(box => { if (box.checked) mask |= Number(box.value); });
  act('categories', String(mask));
});
$('saveUpdates').addEventListener('click', () =>
  act('updateSettings', ($('notify').checked ? '1' : '0') + '\n' + $('domain').value));
$('download').addEventListener('click', () => act('download', 'app/' + state.appRelease.sha256));

poll();
setInterval(poll, 700);
