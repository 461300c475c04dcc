#!/usr/bin/env python3
"""Writes the app's sounds of src/main/res/raw (R.raw) as plain placeholder tones: one sine tone
each, 16 kHz mono 16-bit PCM WAV, told apart by pitch and length. No recorded sound.

    python3 stubs/tones.py
"""
import math
import os
import struct
import wave

RATE = 16000
# name: (Hz, ms)
TONES = {
    "beep_03": (600, 120),           # WeChat tip
    "beep_04": (880, 150),           # listening starts
    "beep_05": (660, 150),           # end of speech
    "beep_07": (1000, 100),          # global command
    "beep_09": (1200, 100),          # call
    "navi_warning": (1500, 300),     # e-dog camera, important navigation prompt
    "no_input": (400, 250),
    "qrcode_completed": (1320, 200),
    "rebind_alert": (500, 400),
    "sent_message": (1100, 180),
    "success": (990, 220),
    "wakeup": (750, 200),
    "weather_tip": (520, 350),       # weather card
}


def write(path, hz, ms):
    n = RATE * ms // 1000
    fade = RATE * 5 // 1000
    frames = bytearray()
    for i in range(n):
        gain = min(1.0, i / fade, (n - 1 - i) / fade)
        frames += struct.pack("<h", int(12000 * gain * math.sin(2 * math.pi * hz * i / RATE)))
    with wave.open(path, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(RATE)
        w.writeframes(bytes(frames))


if __name__ == "__main__":
    out = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "res", "raw")
    os.makedirs(out, exist_ok=True)
    for name, (hz, ms) in TONES.items():
        write(os.path.join(out, name + ".wav"), hz, ms)
