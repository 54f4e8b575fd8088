'use strict';
// Turns microphone input into 16-bit mono PCM at 16 kHz and posts it in 640-byte chunks.
class Pcm extends AudioWorkletProcessor {
  constructor() { super(); this.chunk = new Int16Array(320); this.size = 0; this.step = 0; }
  process(inputs) {
    for (const value of inputs[0][0] || []) {
      this.step += 16000 / sampleRate;
      if (this.step < 1) continue;
      this.step -= 1;
      this.chunk[this.size++] = Math.max(-1, Math.min(1, value)) * 32767;
      if (this.size === 320) {
        this.port.postMessage(this.chunk.buffer, [this.chunk.buffer]);
        this.chunk = new Int16Array(320); this.size = 0;
      }
    }
    return true;
  }
}
registerProcessor('pcm', Pcm);
