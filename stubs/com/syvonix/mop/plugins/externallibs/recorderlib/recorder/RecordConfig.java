// Stand-in for the audio recorder library that the plug-ins import under their own package
// (externallibs.recorderlib), which no package registry serves: how a recording is made.
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder;

/**
 * What a recording is made of: Android's audio source, sample rate and channel configuration
 * (16-bit samples), the folder of its file, the file's format and the longest it may last.
 */
public class RecordConfig {

    /** The file formats a recording may be asked in, each with its file name extension. */
    public enum AudioFormat {
        PCM(".pcm"), WAV(".wav"), MP3(".mp3"), AAC(".aac");

        private final String extension;

        AudioFormat(String extension) {
            this.extension = extension;
        }

        public String getExtension() {
            return extension;
        }
    }

    private AudioFormat format = AudioFormat.WAV;
    private int sampleRate = 16000;
    private int channelConfig = android.media.AudioFormat.CHANNEL_IN_MONO;
    private int source = android.media.MediaRecorder.AudioSource.MIC;
    private String recordDir;
    /** The longest the recording may last, in milliseconds; 0 or less: no limit. */
    private long duration;

    public AudioFormat getFormat() {
        return format;
    }

    public void setFormat(AudioFormat format) {
        this.format = format;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getChannelConfig() {
        return channelConfig;
    }

    public void setChannelConfig(int channelConfig) {
        this.channelConfig = channelConfig;
    }

    /** 1 for a mono channel configuration, else 2. */
    public int getChannelCount() {
        return channelConfig == android.media.AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public String getRecordDir() {
        return recordDir;
    }

    public void setRecordDir(String recordDir) {
        this.recordDir = recordDir;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** The same limit as {@link #setDuration}, under the name the other callers use. */
    public void setMaxDuration(long maxDuration) {
        this.duration = maxDuration;
    }
}
