// Stand-in for the audio recorder library that the plug-ins import under their own package
// (externallibs.recorderlib), which no package registry serves: the recorder itself, on Android's
// AudioRecord. It writes PCM and WAV files as they are recorded, MP3 through jump3r (a pure-Java
// port of LAME) and AAC (ADTS frames) through Android's MediaCodec encoder where the host has one.
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.AudioDataListener;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.FrameListener;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordFinishListener;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordStateListener;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The one recorder of the process: records 16-bit samples from Android's {@link AudioRecord} on
 * its own thread into the file it is given, as the {@link RecordConfig} says, until it is stopped
 * or the config's duration is reached; it can be paused (what comes meanwhile is not kept) and
 * resumed. Its listeners are told on the main thread, in order: each state, the samples and frames
 * recorded, and at the end the file and how long it lasts. A finished recording leaves it IDLE.
 */
public class RecordHelper {

    /** The recorder's states: IDLE (none), RECORDING, PAUSE, STOP (stopping), FINISH (file done). */
    public enum RecordState {
        IDLE, RECORDING, PAUSE, STOP, FINISH
    }

    private static final RecordHelper INSTANCE = new RecordHelper();

    public static RecordHelper getInstance() {
        return INSTANCE;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile RecordState state = RecordState.IDLE;
    private RecordStateListener stateListener;
    private AudioDataListener dataListener;
    private FrameListener frameListener;
    private RecordFinishListener finishListener;

    private RecordHelper() {
    }

    public RecordState getState() {
        return state;
    }

    public void setRecordStateListener(RecordStateListener listener) {
        stateListener = listener;
    }

    public void setRecordDataListener(AudioDataListener listener) {
        dataListener = listener;
    }

    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    public void setRecordFinishListener(RecordFinishListener listener) {
        finishListener = listener;
    }

    /** Starts recording into [filePath] as [config] says; only an IDLE recorder starts. */
    @SuppressLint("MissingPermission")
    public void start(String filePath, RecordConfig config) {
        if (state != RecordState.IDLE) {
            return;
        }
        if (filePath == null) {
            post(() -> fail("record file path is null"));
            return;
        }
        int bufferSize = AudioRecord.getMinBufferSize(config.getSampleRate(), config.getChannelConfig(), AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord;
        try {
            audioRecord = new AudioRecord(config.getSource(), config.getSampleRate(), config.getChannelConfig(),
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 1024));
        } catch (RuntimeException e) {
            post(() -> fail("audio record init fail: " + e.getMessage()));
            return;
        }
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            post(() -> fail("audio record init fail"));
            return;
        }
        RecordConfig.AudioFormat format = config.getFormat();
        Encoder encoder;
        try {
            encoder = format == RecordConfig.AudioFormat.MP3 ? new Mp3Encoder(config)
                    : format == RecordConfig.AudioFormat.AAC ? new AacEncoder(config) : pcm -> pcm == null ? new byte[0] : pcm;
        } catch (IOException | RuntimeException e) {
            audioRecord.release();
            post(() -> fail(format.name().toLowerCase() + " recording is not supported"));
            return;
        }
        state = RecordState.RECORDING;
        post(() -> notifyState(RecordState.RECORDING));
        Thread thread = new Thread(() -> record(audioRecord, encoder, new File(filePath), config, Math.max(bufferSize, 1024)), "RecordHelper");
        thread.start();
    }

    /** A RECORDING recorder pauses: what comes until [resume] is not kept. */
    public void pause() {
        if (state == RecordState.RECORDING) {
            state = RecordState.PAUSE;
            post(() -> notifyState(RecordState.PAUSE));
        }
    }

    /** A paused recorder records on. */
    public void resume() {
        if (state == RecordState.PAUSE) {
            state = RecordState.RECORDING;
            post(() -> notifyState(RecordState.RECORDING));
        }
    }

    /** A recording or paused recorder stops; its file is finished on the recording thread. */
    public void stop() {
        if (state == RecordState.RECORDING || state == RecordState.PAUSE) {
            state = RecordState.STOP;
            post(() -> notifyState(RecordState.STOP));
        }
    }

    private void record(AudioRecord audioRecord, Encoder encoder, File file, RecordConfig config, int bufferSize) {
        boolean wav = config.getFormat() == RecordConfig.AudioFormat.WAV;
        int bytesPerSecond = config.getSampleRate() * config.getChannelCount() * 2;
        long dataSize = 0;
        byte[] buffer = new byte[bufferSize];
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                if (wav) {
                    out.write(new byte[44]);
                }
                audioRecord.startRecording();
                while (state == RecordState.RECORDING || state == RecordState.PAUSE) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read <= 0 || state != RecordState.RECORDING) {
                        continue;
                    }
                    byte[] pcm = Arrays.copyOf(buffer, read);
                    byte[] frame = encoder.encode(pcm);
                    out.write(frame);
                    dataSize += read;
                    post(() -> deliver(pcm, frame));
                    if (config.getDuration() > 0 && dataSize * 1000 / bytesPerSecond >= config.getDuration()) {
                        stop();
                    }
                }
                byte[] rest = encoder.encode(null);
                out.write(rest);
                post(() -> deliver(null, rest));
            }
            if (wav) {
                writeWavHeader(file, dataSize, config.getSampleRate(), config.getChannelCount());
            }
        } catch (IOException | RuntimeException e) {
            audioRecord.release();
            post(() -> fail("record fail: " + e.getMessage()));
            return;
        }
        try {
            audioRecord.stop();
        } catch (IllegalStateException ignored) {
            // A record that never started has nothing to stop.
        }
        audioRecord.release();
        long duration = dataSize * 1000 / bytesPerSecond;
        post(() -> {
            state = RecordState.FINISH;
            notifyState(RecordState.FINISH);
            if (finishListener != null) {
                finishListener.onFinish(file, duration);
            }
            state = RecordState.IDLE;
            notifyState(RecordState.IDLE);
        });
    }

    private void deliver(byte[] pcm, byte[] frame) {
        if (dataListener != null && pcm != null) {
            short[] samples = new short[pcm.length / 2];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            }
            dataListener.onAudioData(samples, samples.length);
        }
        if (frameListener != null && frame.length > 0) {
            frameListener.onFrame(frame);
        }
    }

    /** A constant bitrate suiting the sample rate and channels, in kbps: 16 for 8 kHz mono. */
    private static int bitRate(RecordConfig config) {
        return Math.min(320, config.getSampleRate() * config.getChannelCount() / 500);
    }

    /** Turns 16-bit PCM into the bytes of the file's format; null PCM: what it still holds, at the end. */
    private interface Encoder {
        byte[] encode(byte[] pcm) throws IOException;
    }

    /** MP3 by jump3r's LAME (its LameEncoder takes javax.sound formats, which Android lacks). */
    private static final class Mp3Encoder implements Encoder {
        private final Lame lame = new Lame();
        private final LameGlobalFlags flags;
        private final int channels;

        Mp3Encoder(RecordConfig config) {
            // LAME's parts, wired to each other as jump3r's LameEncoder wires them.
            GainAnalysis ga = new GainAnalysis();
            BitStream bs = new BitStream();
            Presets presets = new Presets();
            QuantizePVT qupvt = new QuantizePVT();
            Quantize qu = new Quantize();
            VBRTag vbr = new VBRTag();
            Version version = new Version();
            ID3Tag id3 = new ID3Tag();
            Reservoir rv = new Reservoir();
            Takehiro tak = new Takehiro();
            MPGLib mpg = new MPGLib();
            lame.setModules(ga, bs, presets, qupvt, qu, vbr, version, id3, mpg);
            bs.setModules(ga, mpg, version, vbr);
            id3.setModules(bs, version);
            presets.setModules(lame);
            qu.setModules(bs, rv, qupvt, tak);
            qupvt.setModules(tak, rv, lame.enc.psy);
            rv.setModules(bs);
            tak.setModules(qupvt);
            vbr.setModules(lame, bs, version);
            channels = config.getChannelCount();
            flags = lame.lame_init();
            flags.num_channels = channels;
            flags.in_samplerate = config.getSampleRate();
            flags.out_samplerate = config.getSampleRate();
            flags.brate = bitRate(config);
            flags.bWriteVbrTag = false;
            id3.id3tag_init(flags);
            flags.write_id3tag_automatic = false;
            if (lame.lame_init_params(flags) < 0) {
                throw new IllegalArgumentException("mp3 parameters not supported");
            }
        }

        @Override
        public byte[] encode(byte[] pcm) {
            if (pcm == null) {
                byte[] mp3 = new byte[7200];
                int size = lame.lame_encode_flush(flags, mp3, 0, mp3.length);
                lame.lame_close(flags);
                return Arrays.copyOf(mp3, size);
            }
            int samples = pcm.length / 2 / channels;
            int[][] pcmIn = new int[2][samples];
            for (int i = 0; i < samples * channels; i++) {
                pcmIn[i % channels][i / channels] = ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)) << 16;
            }
            byte[] mp3 = new byte[samples * 5 / 4 + 7200];
            int size = lame.lame_encode_buffer_int(flags, pcmIn[0], channels == 1 ? pcmIn[0] : pcmIn[1], samples, mp3, 0, mp3.length);
            if (size < 0) {
                throw new IllegalStateException("mp3 encode error " + size);
            }
            return Arrays.copyOf(mp3, size);
        }
    }

    /** AAC-LC by the host's MediaCodec encoder, each frame behind its ADTS header. */
    private static final class AacEncoder implements Encoder {
        private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        private final MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        private final RecordConfig config;
        private long samples;

        AacEncoder(RecordConfig config) throws IOException {
            this.config = config;
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, config.getSampleRate(), config.getChannelCount());
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate(config) * 1000);
            try {
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();
            } catch (RuntimeException e) {
                codec.release();
                throw e;
            }
        }

        @Override
        public byte[] encode(byte[] pcm) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int offset = 0;
            int index;
            do {
                index = codec.dequeueInputBuffer(10_000);
                if (index >= 0) {
                    ByteBuffer input = codec.getInputBuffer(index);
                    int size = pcm == null ? 0 : Math.min(input.remaining(), pcm.length - offset);
                    if (pcm != null) {
                        input.put(pcm, offset, size);
                    }
                    codec.queueInputBuffer(index, 0, size, samples * 1_000_000 / config.getSampleRate(),
                            pcm == null ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    offset += size;
                    samples += size / 2 / config.getChannelCount();
                }
                drain(out, pcm == null && index >= 0);
            } while (pcm == null ? index < 0 : offset < pcm.length);
            if (pcm == null) {
                codec.stop();
                codec.release();
            }
            return out.toByteArray();
        }

        /** Writes the encoded frames out; at the end, waits for the last of them. */
        private void drain(ByteArrayOutputStream out, boolean end) {
            int index;
            while ((index = codec.dequeueOutputBuffer(info, end ? 100_000 : 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (index < 0) {
                    continue;
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    int length = info.size + 7;
                    int rate = 0;
                    while (rate < RATES.length - 1 && RATES[rate] != config.getSampleRate()) {
                        rate++;
                    }
                    int channels = config.getChannelCount();
                    out.write(new byte[]{(byte) 0xFF, (byte) 0xF1, (byte) (0x40 | rate << 2 | channels >> 2),
                            (byte) ((channels & 3) << 6 | length >> 11), (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC}, 0, 7);
                    ByteBuffer output = codec.getOutputBuffer(index);
                    byte[] data = new byte[info.size];
                    output.position(info.offset);
                    output.get(data);
                    out.write(data, 0, data.length);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /** The 44-byte RIFF header of 16-bit PCM data of [dataSize] bytes. */
    private static void writeWavHeader(File file, long dataSize, int sampleRate, int channels) throws IOException {
        int byteRate = sampleRate * channels * 2;
        byte[] header = new byte[44];
        putAscii(header, 0, "RIFF");
        putInt(header, 4, (int) (dataSize + 36));
        putAscii(header, 8, "WAVEfmt ");
        putInt(header, 16, 16);
        putShort(header, 20, 1);
        putShort(header, 22, channels);
        putInt(header, 24, sampleRate);
        putInt(header, 28, byteRate);
        putShort(header, 32, channels * 2);
        putShort(header, 34, 16);
        putAscii(header, 36, "data");
        putInt(header, 40, (int) dataSize);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(0);
            raf.write(header);
        }
    }

    private static void putAscii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    private static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    private void fail(String error) {
        state = RecordState.IDLE;
        if (stateListener != null) {
            stateListener.onError(error);
        }
    }

    private void notifyState(RecordState newState) {
        if (stateListener != null) {
            stateListener.onStateChange(newState);
        }
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
