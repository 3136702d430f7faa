package com.zentaria.f914.util.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioConvertTaskTest {

    @TempDir
    Path dir;

    @Test
    void aFailedConversionLeavesNoPartialWavForTheNextRun() throws Exception {
        Path aac = Files.writeString(dir.resolve("voice.aac"), "aac");
        Path wav = dir.resolve("out/voice.wav");
        // Each stand-in ffmpeg writes its text to the last argument, the output path.
        Path broken = ffmpeg("broken", "partial", 1);
        Path working = ffmpeg("working", "complete", 0);

        // The failed run has already written "partial", so the next run returning "complete" shows
        // that file was not left behind for reuse.
        assertThrows(IOException.class, () -> new AudioConvertTask(broken, aac, wav).call());
        Path result = new AudioConvertTask(working, aac, wav).call();
        assertEquals("complete", Files.readString(result));
    }

    private Path ffmpeg(String name, String output, int exitCode) throws IOException {
        Path script = dir.resolve(name + ".sh");
        // printf gets the text unquoted as its format, so it must be one word without % or
        // backslashes.
        Files.writeString(script, "#!/bin/sh\nfor a; do out=\"$a\"; done\nprintf " + output
                + " > \"$out\"\nexit " + exitCode + "\n");
        // Setting POSIX permissions throws UnsupportedOperationException on a file system without
        // them, so this test needs a POSIX system.
        Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwxr-xr-x"));
        return script;
    }
}
