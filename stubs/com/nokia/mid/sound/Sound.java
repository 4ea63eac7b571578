/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves: a ring tone player
 * that keeps its state but makes no sound, since the phone's tone device is
 * not here. Only the members the game calls are here; getState follows play, stop and release.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
        if (state != SOUND_UNINITIALIZED) {
            state = SOUND_PLAYING;
        }
    }

    public void stop() {
        if (state == SOUND_PLAYING) {
            state = SOUND_STOPPED;
        }
    }

    public void release() {
        state = SOUND_UNINITIALIZED;
    }

    public int getState() {
        return state;
    }
}
