/*
 * Records 16-bit signed little-endian mono PCM from a microphone on one daemon worker and writes
 * it to a uniquely named WAV under the user directory's audio folder. start sets the recording
 * flag and queues runCapture, whose loop buffers audio in memory until stop clears the flag, a
 * newer start is queued, or 60 seconds pass. The listener gets onStarted, then onFinished or
 * onFailure, and always onStopped, all on the worker thread. pendingStarts counts queued captures
 * so a newer start ends the current loop and releaseRecording leaves the flag set for the queued
 * one.
 */
package com.zentaria.f914.util.audio;

import com.zentaria.f914.manager.BelieveManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public class VoiceMessageRecorder {

    private static final int SAMPLE_BITS = 16;
    private static final int CHANNELS = 1;
    private static final int BUFFER_MS = 80;
    private static final long MAX_RECORDING_MS = 60_000L;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "voice-message-recorder");
        thread.setDaemon(true);
        return thread;
    });

    private final AtomicBoolean recording = new AtomicBoolean(false);
    private volatile TargetDataLine activeLine;
    /**
     * Only changed under this object's lock, in start and at the top of runCapture, but read
     * without it in the capture loop, hence volatile.
     */
    private volatile int pendingStarts;

    public interface Listener {
        void onStarted();
        void onFinished(Result result);
        void onFailure(Exception exception);
        void onStopped();
    }

    public record Result(Path file, long durationMs, long fileSize) {
    }

    public boolean isRecording() {
        return recording.get();
    }

    /**
     * False for a null listener or while a recording is flagged; true only means a capture was
     * queued, not that a microphone opened.
     */
    public synchronized boolean start(Listener listener) {
        if (listener == null || !recording.compareAndSet(false, true)) {
            return false;
        }
        // Counted before submit so a capture loop still running sees a non-zero count and exits.
        pendingStarts++;
        executor.submit(() -> runCapture(listener));
        return true;
    }

    /**
     * Not synchronized; stopping and flushing the line makes a blocked read return so the loop can
     * notice the cleared flag.
     */
    public void stop() {
        recording.set(false);
        TargetDataLine line = activeLine;
        if (line != null) {
            try {
                line.stop();
            } catch (Exception ignored) {
            }
            try {
                line.flush();
            } catch (Exception ignored) {
            }
        }
    }

    private void runCapture(Listener listener) {
        TargetDataLine line = null;
        AudioFormat format = null;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        long startedAt = 0;
        synchronized (this) {
            // This capture is no longer pending once the worker begins it.
            pendingStarts--;
        }
        try {
            LineContext context = openLine();
            line = context.line;
            format = context.format;
            activeLine = line;
            startedAt = System.currentTimeMillis();
            listener.onStarted();
            line.start();

            // At 16000 Hz with 2-byte frames: 16000 * 2 * 80 / 1000 = 2560 bytes per read; never
            // below 512.
            int bufferSize = Math.max((int) (format.getSampleRate() * format.getFrameSize() * BUFFER_MS / 1000.0), 512);
            byte[] buffer = new byte[bufferSize];
            while (recording.get() && pendingStarts == 0 && System.currentTimeMillis() - startedAt < MAX_RECORDING_MS) {
                int read = line.read(buffer, 0, buffer.length);
                if (read > 0) {
                    pcm.write(buffer, 0, read);
                }
            }

            // Clearing the flag before the WAV is written lets start accept a new recording
            // meanwhile; it queues behind this one on the single worker.
            releaseRecording();
            closeLine(line);
            activeLine = null;

            long durationMs = Math.max(0L, System.currentTimeMillis() - startedAt);
            // An empty capture still produces a WAV with zero frames.
            Path wavFile = writeWav(pcm.toByteArray(), format);
            listener.onFinished(new Result(wavFile, durationMs, Files.size(wavFile)));
        } catch (Exception ex) {
            // releaseRecording keeps the flag set if another start is already pending.
            if (recording.get()) {
                releaseRecording();
            }
            listener.onFailure(ex);
        } finally {
            // Repeats the cleanup from the success path; a null line is skipped and errors from an
            // already closed line are swallowed.
            closeLine(line);
            activeLine = null;
            releaseRecording();
            // Runs last on every path, including after onFailure.
            listener.onStopped();
        }
    }

    private synchronized void releaseRecording() {
        if (pendingStarts == 0) {
            recording.set(false);
        }
    }

    private LineContext openLine() throws LineUnavailableException {
        LineUnavailableException last = null;
        // Sample rates are tried in this order and the first line that opens is used.
        for (float sampleRate : List.of(16000f, 8000f, 44100f)) {
            AudioFormat format = new AudioFormat(sampleRate, SAMPLE_BITS, CHANNELS, true, false);
            try {
                TargetDataLine line = AudioSystem.getTargetDataLine(format);
                line.open(format);
                return new LineContext(line, format);
            } catch (LineUnavailableException ex) {
                last = ex;
            } catch (IllegalArgumentException ex) {
                // No line supports this format; try the next sample rate.
            }
        }
        // If every rate failed with IllegalArgumentException there is no saved exception, so a
        // generic one is thrown.
        throw last == null ? new LineUnavailableException("No microphone input line available") : last;
    }

    private Path writeWav(byte[] pcmBytes, AudioFormat format) throws IOException {
        Path audioDir = BelieveManager.getUserDirectory().toPath().resolve("audio");
        Files.createDirectories(audioDir);
        Path target = audioDir.resolve("voice_" + UUID.randomUUID() + ".wav");
        // Frames = bytes / frame size, e.g. 2560 bytes of 2-byte frames gives 1280; a non-positive
        // frame size gives 0.
        long frameLength = format.getFrameSize() <= 0 ? 0 : pcmBytes.length / format.getFrameSize();
        try (AudioInputStream audioStream = new AudioInputStream(new ByteArrayInputStream(pcmBytes), format, frameLength)) {
            AudioSystem.write(audioStream, AudioFileFormat.Type.WAVE, target.toFile());
        }
        return target.toAbsolutePath();
    }

    /**
     * Each step swallows its own exception so close still runs if stop fails.
     */
    private void closeLine(TargetDataLine line) {
        if (line == null) {
            return;
        }
        try {
            line.stop();
        } catch (Exception ignored) {
        }
        try {
            line.close();
        } catch (Exception ignored) {
        }
    }

    private record LineContext(TargetDataLine line, AudioFormat format) {
    }
}
