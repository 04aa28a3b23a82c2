/*
 * Stand-in for the Nokia UI API's Sound, which no package registry serves. It plays nothing: a
 * clip counts as playing for one millisecond per byte of its data, once per loop (loop 0 never
 * ends), and getState reports that with the API's own state values.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private byte[] data;
    private long endTime;
    private int state = SOUND_UNINITIALIZED;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        if (data == null)
            throw new NullPointerException();
        this.data = data;
        state = SOUND_STOPPED;
    }

    public void play(int loop) {
        if (data == null)
            throw new IllegalStateException();
        endTime = loop == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + (long) data.length * loop;
        state = SOUND_PLAYING;
    }

    public int getState() {
        if (state == SOUND_PLAYING && System.currentTimeMillis() >= endTime)
            state = SOUND_STOPPED;
        return state;
    }

    public void setGain(int gain) {
    }

    public void release() {
        data = null;
        state = SOUND_UNINITIALIZED;
    }
}
