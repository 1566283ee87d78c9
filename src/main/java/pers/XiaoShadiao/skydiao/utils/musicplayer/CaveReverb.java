package pers.XiaoShadiao.skydiao.utils.musicplayer;

// TODO(issue): skeleton
public final class CaveReverb {
    public CaveReverb(int sampleRate, int channels) {
    }

    /** Applies the reverb in place. */
    public void process(short[] samples, int off, int len, int channels, int sampleRate) {
    }
}
