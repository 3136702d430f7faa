/*
 * Command-line tool that writes a jbsdiff binary patch turning one file into another. It takes the
 * old file, the new file and the patch path as its first three arguments and ignores any further
 * ones. Both inputs are read fully into memory before the diff is streamed to the output. Any
 * failure prints a stack trace and exits with status 1.
 */
package com.zentaria.f914.util;

import io.sigpipe.jbsdiff.Diff;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class DiffTool {

    /**
     * 核心功能：根据新旧文件生成差量补丁文件（增量包）。
     * 使用 jbsdiff 算法。
     */
    public static void main(String[] args) {
        if (args.length < 3) {
            System.err.println("Usage: java com.zentaria.f914.util.DiffTool <old-file> <new-file> <patch-output>");
            System.exit(1);
        }

        File oldFile = new File(args[0]);
        File newFile = new File(args[1]);
        File patchFile = new File(args[2]);

        try {
            System.out.println("Generating binary patch:");
            System.out.println("  Old:   " + oldFile.getAbsolutePath());
            System.out.println("  New:   " + newFile.getAbsolutePath());
            System.out.println("  Patch: " + patchFile.getAbsolutePath());

            // A directory passes this exists check, but readAllBytes then throws, and that
            // exception is caught below.
            if (!oldFile.exists()) throw new IOException("Old file not found");
            if (!newFile.exists()) throw new IOException("New file not found");

            // Read existing bytes
            byte[] oldBytes = Files.readAllBytes(oldFile.toPath());
            byte[] newBytes = Files.readAllBytes(newFile.toPath());

            // Generate diff
            try (FileOutputStream out = new FileOutputStream(patchFile)) {
                Diff.diff(oldBytes, newBytes, out);
            }

            System.out.println("Success: Patch generated successfully.");
        } catch (Exception e) {
            System.err.println("Error: Failed to generate patch.");
            e.printStackTrace();
            System.exit(1);
        }
    }
}
