/*
 * Plays one sound at a time across all SoundPlayer instances, because the static current field is
 * shared: a play on any instance stops what another one started. Players are built from assets on
 * first use and reused after a pause and a seek to the start. They are freed only by release, and
 * a play after release builds them again.
 */
package com.jalrorel.game.zumzumia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays the game's sounds, one at a time, with Android's MediaPlayer on the asset files. A sound's
 * player is made on its first play and kept until release.
 */
final class SoundPlayer {
    /** The sound option: nothing plays while it is off. */
    static boolean enabled = true;

    /** The player started last, or null. */
    private static MediaPlayer current;

    private final String[] files;
    private final MediaPlayer[] players;
    /** The files' extension; null when type names no format that ships, so nothing plays. */
    private final String ext;

    /**
     * files are resource names such as "/shot". type picks their format: 0 is ".wav", the one
     * that ships.
     */
    SoundPlayer(final String[] files, final int type) {
        this.files = files;
        players = new MediaPlayer[files.length];
        // Any type other than 0 makes every play do nothing, rather than fail.
        ext = type == 0 ? ".wav" : null;
    }

    static boolean isPlaying() {
        return current != null && current.isPlaying();
    }

    /**
     * Stops the current sound and plays sound index from its start: for ever when loops is -1,
     * else once. A sound that cannot be loaded throws and is tried again on its next play.
     */
    void play(final int index, final int loops) throws IOException {
        // stop runs before the enabled check, so a play made while the option is off still
        // silences the sound in progress.
        stop();
        if (!enabled || ext == null) return;
        if (players[index] == null) {
            final String file = files[index];
            // Asset paths are relative, so the leading slash is dropped: "/shot" with type 0 opens
            // "shot.wav". If load throws, the slot stays null, which is why the next play tries
            // again.
            players[index] = load((file.startsWith("/") ? file.substring(1) : file) + ext);
        }
        final MediaPlayer p = players[index];
        p.setLooping(loops == -1);
        p.start();
        current = p;
    }

    private static MediaPlayer load(final String asset) throws IOException {
        final MediaPlayer p = new MediaPlayer();
        try {
            final AssetFileDescriptor fd = AppCtrl.context.getAssets().openFd(asset);
            try {
                p.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
            p.prepare();
        } catch (IOException | RuntimeException e) {
            p.release();
            throw e;
        }
        return p;
    }

    /** Stops the current sound; its player stays ready to play again from the start. */
    void stop() {
        final MediaPlayer p = current;
        current = null;
        if (p != null) {
            // pause plus seekTo(0) keeps the player prepared, where MediaPlayer.stop would need
            // prepare again before the next start.
            p.pause();
            p.seekTo(0);
        }
    }

    /** Stops and frees every player. */
    void release() {
        stop();
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) players[i].release();
            players[i] = null;
        }
    }
}
