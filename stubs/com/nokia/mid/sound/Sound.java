package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia Sound API (a device, not served by any registry): it keeps the tone
 * data it was given and whether it plays, so the game's sound code runs; it makes no sound.
 */
public class Sound {

    private final byte[] data;

    private boolean playing;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new NullPointerException();
        }
        this.data = data;
    }

    /**
     * Plays until stop(), unlike device tones.
     */
    public void play(int loops) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }
}
