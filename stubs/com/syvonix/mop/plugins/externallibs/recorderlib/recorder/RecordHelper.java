// Stand-in for the audio recorder library that the plug-ins import under their own package
// (externallibs.recorderlib), which no package registry serves: the recorder itself, on Android's
// AudioRecord. It writes PCM and WAV files; MP3 and AAC it cannot write (Android has no MP3
// encoder, and no AAC encoder path is built here), so a recording asked in either fails at start.
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.AudioDataListener;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.FrameListener;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordFinishListener;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordStateListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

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
        RecordConfig.AudioFormat format = config.getFormat();
        if (format != RecordConfig.AudioFormat.PCM && format != RecordConfig.AudioFormat.WAV) {
            post(() -> fail(format.name().toLowerCase() + " recording is not supported"));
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
        state = RecordState.RECORDING;
        post(() -> notifyState(RecordState.RECORDING));
        Thread thread = new Thread(() -> record(audioRecord, new File(filePath), config, Math.max(bufferSize, 1024)), "RecordHelper");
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

    private void record(AudioRecord audioRecord, File file, RecordConfig config, int bufferSize) {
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
                    out.write(buffer, 0, read);
                    dataSize += read;
                    byte[] frame = new byte[read];
                    System.arraycopy(buffer, 0, frame, 0, read);
                    post(() -> deliver(frame));
                    if (config.getDuration() > 0 && dataSize * 1000 / bytesPerSecond >= config.getDuration()) {
                        stop();
                    }
                }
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

    private void deliver(byte[] frame) {
        if (dataListener != null) {
            short[] samples = new short[frame.length / 2];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = (short) ((frame[2 * i] & 0xff) | (frame[2 * i + 1] << 8));
            }
            dataListener.onAudioData(samples, samples.length);
        }
        if (frameListener != null) {
            frameListener.onFrame(frame);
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
