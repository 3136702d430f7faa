/*
 * Converts an AAC file into a 44.1 kHz stereo WAV by running an external ffmpeg process as a
 * JavaFX Task, and returns an existing non-empty WAV without converting. call() builds the
 * command, starts the process with stderr merged into stdout, drains that output on a daemon
 * thread and waits with a timeout. On interruption, cancellation, timeout or a non-zero exit it
 * removes the partial WAV, killing the process first where it may still be running. The
 * cancelled() and failed() callbacks also kill the process, sharing the ffmpegProcess field with
 * call().
 */
package com.zentaria.f914.util.audio;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioConvertTask extends Task<Path> {

    private static final Logger logger = LoggerFactory.getLogger(AudioConvertTask.class);
    private static final long CONVERT_TIMEOUT_SECONDS = 60;

    // ffmpeg audio filter: boost the volume and compress the dynamic range.
    private static final String WINDOWS_AUDIO_GAIN =
            "volume=8.0," +
                    "acompressor=threshold=-18dB:ratio=4:attack=5:release=50:makeup=8";

    /**
     * Read once when call() builds the command, so a later setFfmpegPath has no effect on a
     * conversion already started.
     */
    private volatile Path ffmpegPath;
    private final Path aacPath;
    private final Path wavPath;
    /**
     * Assigned in call() and read by destroyProcess from the cancelled/failed callbacks, so
     * volatile lets those callbacks see the started process.
     */
    private volatile Process ffmpegProcess;

    public AudioConvertTask(Path ffmpegPath, Path aacPath, Path wavPath) {
        this.ffmpegPath = ffmpegPath;
        this.aacPath = aacPath;
        this.wavPath = wavPath;
    }

    public void setFfmpegPath(Path ffmpegPath) {
        this.ffmpegPath = ffmpegPath;
    }

    @Override
    protected Path call() throws Exception {
        // Any non-empty file at wavPath counts as a finished conversion; failed runs delete their
        // output so they are not reused here.
        if (Files.exists(wavPath) && Files.size(wavPath) > 0) {
            return wavPath;
        }

        Files.createDirectories(wavPath.getParent());

        // -y lets ffmpeg overwrite an existing empty or stale WAV at the target path.
        List<String> command = Arrays.asList(
                ffmpegPath.toString(),
                "-y",
                "-i", aacPath.toString(),
                "-filter:a", WINDOWS_AUDIO_GAIN,
                "-ar", "44100",
                "-ac", "2",
                "-f", "wav",
                wavPath.toString()
        );
        ProcessBuilder pb = new ProcessBuilder(command);
        // With stderr merged, one drain thread empties both streams; if nothing read the pipe,
        // ffmpeg could block on a full buffer until the timeout.
        pb.redirectErrorStream(true);
        ffmpegProcess = pb.start();

        Thread drainThread = new Thread(() -> {
            try {
                ffmpegProcess.getInputStream().transferTo(OutputStream.nullOutputStream());
            } catch (IOException ignored) {
            }
        }, "ffmpeg-stdout-drain");
        // Daemon so it cannot keep the JVM alive; it ends when the stream closes at process exit.
        drainThread.setDaemon(true);
        drainThread.start();

        boolean finished;
        try {
            // Returns false if ffmpeg is still running after 60 seconds.
            finished = ffmpegProcess.waitFor(CONVERT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            destroyProcess();
            deletePartialOutput();
            throw e;
        }

        // Checked before the timeout and exit code so a cancelled task ends with null rather than
        // an exception.
        if (isCancelled()) {
            destroyProcess();
            deletePartialOutput();
            return null;
        }

        if (!finished) {
            destroyProcess();
            deletePartialOutput();
            throw new IOException("ffmpeg convert timeout after " + CONVERT_TIMEOUT_SECONDS + "s");
        }

        int exitCode = ffmpegProcess.exitValue();
        if (exitCode != 0) {
            // No destroyProcess here: exitValue only returns once the process has exited.
            deletePartialOutput();
            throw new IOException("ffmpeg exited with code " + exitCode);
        }

        // Catches a zero exit that still produced no usable output.
        if (!Files.exists(wavPath) || Files.size(wavPath) == 0) {
            throw new IOException("ffmpeg output WAV is empty or missing: " + wavPath);
        }

        return wavPath;
    }

    @Override
    protected void cancelled() {
        super.cancelled();
        // May run on another thread while call() is waiting; destroyProcess only acts on a live
        // process, so a repeat kill is skipped.
        destroyProcess();
    }

    @Override
    protected void failed() {
        super.failed();
        destroyProcess();
    }

    private void destroyProcess() {
        // Copies the field once so the null check and the kill use the same process.
        Process p = ffmpegProcess;
        if (p != null && p.isAlive()) {
            p.destroyForcibly();
            logger.warn("[BelieveTrace][AudioConvertTask] ffmpeg process force-killed");
        }
    }

    /**
     * Waits for the process to exit so the file is released, then removes any incomplete WAV.
     */
    private void deletePartialOutput() {
        Process p = ffmpegProcess;
        if (p != null) {
            p.onExit().join();
        }
        try {
            // A failed delete is only logged, so call() still throws its own error or returns
            // null.
            Files.deleteIfExists(wavPath);
        } catch (IOException e) {
            logger.warn("[BelieveTrace][AudioConvertTask] could not delete incomplete WAV: {}", wavPath, e);
        }
    }
}
