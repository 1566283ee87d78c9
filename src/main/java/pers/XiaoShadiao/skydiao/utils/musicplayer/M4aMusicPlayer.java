/*
 * Plays an M4A file through an Mp4Audio instance and blocks in play() until playback ends. It
 * polls every 100 ms, and each pass reapplies the configured music volume. The loop ends when the
 * player is stopped, when the audio finishes, closes or fails, or when
 * PlayerThread.switchMusicFlag is set. The volume percent is mapped to decibels and then to a
 * linear factor for the audio.
 */
package pers.XiaoShadiao.skydiao.utils.musicplayer;

import java.io.File;

import pers.XiaoShadiao.skydiao.config.ConfigManager;
import pers.XiaoShadiao.skydiao.utils.video.Mp4Audio;

/**
 * M4A 播放器，基于 {@link Mp4Audio}。
 */
final class M4aMusicPlayer {

    private final Mp4Audio audio;
    private volatile boolean stopped;

    M4aMusicPlayer(File file) {
        this.audio = new Mp4Audio(file.toPath(), false);
    }

    /** 阻塞播放至播完 / 失败 / 切曲 / 被 stop / 被 close。 */
    void play() {
        audio.awaitReady(2000);
        // The switch flag is shared with PlayerThread, so this loop also ends when another song is
        // requested.
        while (!stopped && !audio.isFinished() && !audio.isClosed() && !audio.isFailed()
                && !PlayerThread.switchMusicFlag) {
            applyVolume();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
        // Clearing the flag here consumes the switch request, so the next song's loop does not
        // exit at once.
        if (PlayerThread.switchMusicFlag) {
            PlayerThread.switchMusicFlag = false;
        }
    }

    private void applyVolume() {
        int percent = ConfigManager.xsdmusicvolume.getValue().intValue();
        float gain;
        // A volume of 0 gives -80 dB, which setGainDb treats as full silence.
        if (percent == 0) {
            gain = -80f;
        } else {
            // Maps the volume percent linearly from -35 dB: 100 gives -15 dB and 50 gives -25 dB.
            gain = (float) (percent * 0.2 - 35.0);
        }
        setGainDb(gain);
    }

    /** 立即停止。 */
    void stop() {
        stopped = true;
        audio.close();
    }

    /** 立即终止并释放音频。 */
    void close() {
        stopped = true;
        audio.close();
    }

    double currentPlayTime() {
        return audio.positionMillis() / 1000.0;
    }

    float lengthMilliseconds() {
        return audio.durationMillis();
    }

    boolean isFinished() {
        return stopped || audio.isFinished() || audio.isClosed();
    }

    void setGainDb(float db) {
        // Converts decibels to amplitude: -15 dB becomes 10^(-0.75), about 0.178.
        float linear = (db <= -80f) ? 0f : (float) Math.pow(10.0, db / 20.0);
        audio.setVolume(linear);
    }
}
