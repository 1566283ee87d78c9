/*
 * Implements the JLayer AudioDevice by streaming decoded 16-bit PCM into one OpenAL source through
 * a fixed ring of buffers. The OpenAL objects are created lazily on the first write, which needs
 * an OpenAL context to be current. The sample format comes from the decoder when open(Decoder) was
 * used, and otherwise from the constructor arguments. Each write can pass the samples through a
 * CaveReverb, depending on the config. It then copies them into a direct byte buffer, queues them,
 * and restarts the source if it is not playing. The gain applied to the source is a decibel
 * setting multiplied by a volume between 0 and 1.
 */
package pers.XiaoShadiao.skydiao.utils.musicplayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.AudioDevice;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;

import pers.XiaoShadiao.skydiao.config.ConfigManager;

public class OpenAlAudioDevice implements AudioDevice {

    /**
     * Once all eight buffers are queued, write waits up to WAIT_TIMEOUT_MS for one of them to be
     * processed. If none is processed by then, that chunk of samples is dropped.
     */
    private static final int QUEUE_SIZE = 8;
    private static final long WAIT_TIMEOUT_MS = 300L;

    private Decoder decoder;
    private volatile boolean open;
    private volatile boolean inited;

    private int source = -1;
    private int[] buffers;
    private int bufferCursor;
    private int format;
    private int sampleRate;
    private int channels;
    /**
     * Counts the frames (samples per channel) queued so far; getPosition is derived from this
     * count.
     */
    private int framesWritten;
    /**
     * Starts at -35 dB when the decoder path is used; the explicit-format constructor sets it to 0
     * dB.
     */
    private volatile float gainDb = -35f;
    private volatile float volume = 1f;
    private int explicitSampleRate;
    private int explicitChannels;
    private ByteBuffer pcm;
    private CaveReverb reverb;
    private boolean soundEffectEnabled;

    public OpenAlAudioDevice() {
    }

    public OpenAlAudioDevice(int sampleRate, int channels) {
        this.explicitSampleRate = sampleRate;
        this.explicitChannels = channels;
        this.gainDb = 0f;
    }

    public void open() {
        this.open = true;
    }

    @Override
    public void open(Decoder decoder) {
        this.decoder = decoder;
        this.open = true;
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public void write(short[] samples, int off, int len) throws JavaLayerException {
        if (!open || len <= 0) {
            return;
        }
        if (!inited) {
            init();
        }
        boolean enableSoundEffect = Boolean.TRUE.equals(ConfigManager.enablemusicplayersoundeffect.getValue());
        // A new CaveReverb is built whenever the effect switches from off to on, so reverb starts
        // with a fresh object.
        if (enableSoundEffect) {
            if (!this.soundEffectEnabled) {
                this.reverb = new CaveReverb(this.sampleRate, this.channels);
            }
            this.reverb.process(samples, off, len, this.channels, this.sampleRate);
        }
        this.soundEffectEnabled = enableSoundEffect;

        int buffer = acquireBuffer();
        // No buffer came free within the timeout, so these samples are skipped.
        if (buffer == AL10.AL_NONE) {
            return;
        }

        // Each short needs two bytes, so len samples need len*2 bytes; the buffer only ever grows.
        if (pcm.capacity() < len * 2) {
            pcm = ByteBuffer.allocateDirect(len * 2).order(ByteOrder.nativeOrder());
        }
        pcm.clear();
        // The short view writes into the byte buffer without moving its position, so position and
        // limit are set by hand for alBufferData.
        pcm.asShortBuffer().put(samples, off, len);
        pcm.position(0).limit(len * 2);

        AL10.alBufferData(buffer, format, pcm, sampleRate);
        AL10.alSourceQueueBuffers(source, buffer);

        // Restarts the source if it has not started yet or has stopped after running out of queued
        // data.
        if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) {
            AL10.alSourcePlay(source);
        }
        // For example, 2304 interleaved stereo shorts add 1152 frames.
        framesWritten += len / channels;
    }

    @Override
    public void flush() {
        if (!inited) {
            return;
        }
        try {
            // Polls every 5 ms and unqueues processed buffers until none remain queued. It stops
            // early if unqueueing fails or the source is no longer playing.
            while (true) {
                int queued = AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED);
                if (queued <= 0) {
                    break;
                }
                int processed = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED);
                if (processed > 0) {
                    if (AL10.alSourceUnqueueBuffers(source) == AL10.AL_NONE) {
                        break;
                    }
                    continue;
                }
                if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) {
                    break;
                }
                Thread.sleep(5);
            }
        } catch (InterruptedException e) {
            // Keeps the interrupt status set for the caller.
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
        }
    }

    public void pauseAndClear() {
        if (!inited || source == -1) {
            return;
        }
        try {
            stopAndClear();
        } catch (Throwable t) {
        }
    }

    @Override
    public void close() {
        open = false;
        if (!inited) {
            return;
        }
        inited = false;
        try {
            stopAndClear();
            AL10.alDeleteBuffers(buffers);
            AL10.alDeleteSources(source);
        } catch (Throwable t) {
        } finally {
            source = -1;
            buffers = null;
            reverb = null;
        }
    }

    /** The written audio's length in milliseconds. */
    @Override
    public int getPosition() {
        // The multiply is done in long to avoid int overflow; for example, 88200 frames at 44100
        // Hz gives 2000 ms.
        return sampleRate > 0 ? (int) (framesWritten * 1000L / sampleRate) : 0;
    }

    public void setGainDb(float db) {
        this.gainDb = db;
        applyGain();
    }

    public void setVolume(float volume) {
        this.volume = Math.max(0f, Math.min(1f, volume));
        applyGain();
    }

    public float getVolume() {
        return this.volume;
    }

    private void applyGain() {
        // Before init, the values are only stored; init applies them to the source when it is
        // created.
        if (!inited || source == -1) {
            return;
        }
        try {
            AL10.alSourcef(source, AL10.AL_GAIN, effectiveGain());
        } catch (Throwable t) {
        }
    }

    private float effectiveGain() {
        return dbToLinear(gainDb) * volume;
    }

    private void init() throws JavaLayerException {
        try {
            // A current context is required, and the ALC and AL capabilities are created for it if
            // this thread has none yet.
            long context = ALC10.alcGetCurrentContext();
            if (context == 0L) {
                throw new JavaLayerException("Cannot create AudioDevice: OpenAL 上下文尚未就绪");
            }
            ALCCapabilities alcCaps;
            try {
                alcCaps = ALC.getCapabilities();
            } catch (IllegalStateException e) {
                long device = ALC10.alcGetContextsDevice(context);
                alcCaps = ALC.createCapabilities(device);
            }
            try {
                AL.getCapabilities();
            } catch (IllegalStateException e) {
                AL.createCapabilities(alcCaps);
            }

            this.channels = decoder != null ? decoder.getOutputChannels() : explicitChannels;
            this.sampleRate = decoder != null ? decoder.getOutputFrequency() : explicitSampleRate;
            // Only mono or stereo 16-bit output with a positive sample rate is accepted, to match
            // the two OpenAL formats chosen below.
            if ((channels != 1 && channels != 2) || sampleRate <= 0) {
                throw new JavaLayerException("Cannot create AudioDevice: 解码器输出格式无效");
            }
            this.format = (channels == 1) ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
            this.reverb = new CaveReverb(this.sampleRate, this.channels);
            this.soundEffectEnabled = Boolean.TRUE.equals(ConfigManager.enablemusicplayersoundeffect.getValue());

            this.source = AL10.alGenSources();
            this.buffers = new int[QUEUE_SIZE];
            AL10.alGenBuffers(buffers);
            // Failure is checked after both the source and the buffers have been generated,
            // through the source name and alGetError.
            if (source == 0 || AL10.alGetError() != AL10.AL_NO_ERROR) {
                throw new JavaLayerException("Cannot create AudioDevice: OpenAL 资源创建失败");
            }

            // Detaches any static buffer so the source can take a buffer queue.
            AL10.alSourcei(source, AL10.AL_BUFFER, 0);
            AL10.alSourcef(source, AL10.AL_GAIN, effectiveGain());

            // The initial size fits 1152 samples per channel at 2 bytes each; write enlarges it
            // for longer chunks.
            this.pcm = ByteBuffer.allocateDirect(1152 * channels * 2).order(ByteOrder.nativeOrder());
            this.inited = true;
        } catch (JavaLayerException e) {
            throw e;
        } catch (Throwable t) {
            throw new JavaLayerException("Cannot create AudioDevice", t);
        }
    }

    private int acquireBuffer() {
        // While fewer than QUEUE_SIZE buffers are queued, buffers are handed out round robin by
        // bufferCursor. After that, only buffers the source has already processed are reused.
        if (AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED) < QUEUE_SIZE) {
            int buffer = buffers[bufferCursor];
            bufferCursor = (bufferCursor + 1) % QUEUE_SIZE;
            return buffer;
        }
        long deadline = System.currentTimeMillis() + WAIT_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            if (AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED) > 0) {
                // alSourceUnqueueBuffers returns the name of the unqueued buffer, which is then
                // filled again.
                return AL10.alSourceUnqueueBuffers(source);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return AL10.AL_NONE;
            }
        }
        return AL10.AL_NONE;
    }

    private void stopAndClear() {
        if (source == -1) {
            return;
        }
        // Stopping the source marks all of its queued buffers as processed, which lets the loop
        // below unqueue each of them.
        AL10.alSourceStop(source);
        int queued = AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED);
        while (queued-- > 0) {
            if (AL10.alSourceUnqueueBuffers(source) == AL10.AL_NONE) {
                break;
            }
        }
    }

    private static float dbToLinear(float db) {
        // Anything at or below -80 dB is treated as silence; otherwise the gain is 10^(db/20), so
        // -35 dB is about 0.0178 and 0 dB is 1.
        if (db <= -80f) {
            return 0f;
        }
        return (float) Math.pow(10.0, db / 20.0);
    }
}
