/*
 * Decrypts a downloaded attachment on disk and gives it a usable file name. decryptDownloadedFile
 * reads the whole file and decrypts it with AES-CBC under a key derived from
 * ConfigSetJni.getAESKEY(). It writes the result under a name chosen by resolveOutputPath and
 * deletes the encrypted file if that name differs. decryptDownloadedFileOrKeepOriginal wraps this
 * so that, when asked, a file that fails to decrypt is simply moved to the output name. Output
 * names avoid existing files by adding a numbered suffix.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.util.tools.ConfigSetJni;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptedAttachmentCodec {
    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Fixed IV of 16 zero bytes, used for every decryption.
     */
    private static final byte[] ZERO_IV = new byte[16];

    private EncryptedAttachmentCodec() {
    }

    /**
     * The plaintext is written before the encrypted file is deleted, so a failed write leaves the
     * source on disk. A null path is rejected up front with IOException.
     */
    public static Path decryptDownloadedFile(Path downloadedFile, String requestedFileName) throws Exception {
        if (downloadedFile == null) {
            throw new IOException("Encrypted file path is missing");
        }

        byte[] encryptedBytes = Files.readAllBytes(downloadedFile);
        byte[] plainBytes = aesCryptDecrypt(encryptedBytes, ConfigSetJni.getAESKEY());
        Path target = resolveOutputPath(downloadedFile, requestedFileName);

        Files.write(target, plainBytes);
        if (!target.equals(downloadedFile)) {
            Files.deleteIfExists(downloadedFile);
        }
        return target;
    }

    /**
     * Only padding and block-size failures are caught; read errors and other exceptions always
     * propagate. With the flag set, the raw bytes are moved unchanged to the name
     * resolveOutputPath picks, replacing any file there.
     */
    public static Path decryptDownloadedFileOrKeepOriginal(Path downloadedFile,
                                                           String requestedFileName,
                                                           boolean keepOriginalOnDecryptFailure) throws Exception {
        try {
            return decryptDownloadedFile(downloadedFile, requestedFileName);
        } catch (BadPaddingException | IllegalBlockSizeException decryptionFailure) {
            if (!keepOriginalOnDecryptFailure) {
                throw decryptionFailure;
            }

            Path target = resolveOutputPath(downloadedFile, requestedFileName);
            if (!target.equals(downloadedFile)) {
                Files.move(downloadedFile, target, StandardCopyOption.REPLACE_EXISTING);
            }
            return target;
        }
    }

    /**
     * Hashes the UTF-8 key text with SHA-256, and the 32-byte digest becomes an AES-256 key.
     * doFinal throws BadPaddingException or IllegalBlockSizeException when the input length or
     * padding does not fit.
     */
    static byte[] aesCryptDecrypt(byte[] in, String keyText) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] key = new byte[32];
        byte[] input = digest.digest(keyText.getBytes(StandardCharsets.UTF_8));
        System.arraycopy(input, 0, key, 0, key.length);
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ZERO_IV));
        return cipher.doFinal(in);
    }

    /**
     * Drops the last char when the extension is longer than one char and ends in 'e':
     * "report.pdfe" becomes "report.pdf". "a.e", "notes." and "README" come back unchanged, and
     * null or blank gives "attachment".
     */
    static String removeEncryptionExtension(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return "attachment";
        }

        int extensionIndex = fileName.lastIndexOf('.');
        if (extensionIndex < 0 || extensionIndex == fileName.length() - 1) {
            return fileName;
        }

        String extension = fileName.substring(extensionIndex + 1);
        if (extension.endsWith("e") && extension.length() > 1) {
            return fileName.substring(0, fileName.length() - 1);
        }
        return fileName;
    }

    /**
     * A non-blank requested name wins; otherwise the downloaded file's name is used with its
     * trailing 'e' removed. If the name is taken, a counter goes before the extension, so
     * "photo.jpg" becomes "photo (1).jpg", then "photo (2).jpg". A leading dot is not an
     * extension, so ".env" becomes ".env (1)". The loop also stops when the candidate equals the
     * downloaded file.
     */
    private static Path resolveOutputPath(Path downloadedFile, String requestedFileName) throws IOException {
        Path parent = downloadedFile.toAbsolutePath().normalize().getParent();
        String candidateName = requestedFileName;
        if (candidateName == null || candidateName.isBlank()) {
            candidateName = removeEncryptionExtension(downloadedFile.getFileName().toString());
        }

        candidateName = sanitizeFileName(candidateName);
        Path candidate = parent.resolve(candidateName).normalize();

        String base = candidateName;
        String extension = "";
        int extensionIndex = candidateName.lastIndexOf('.');
        if (extensionIndex > 0 && extensionIndex < candidateName.length() - 1) {
            base = candidateName.substring(0, extensionIndex);
            extension = candidateName.substring(extensionIndex);
        }

        int counter = 1;
        while (Files.exists(candidate) && !candidate.equals(downloadedFile)) {
            candidate = parent.resolve(base + " (" + counter + ")" + extension).normalize();
            counter++;
        }
        return candidate;
    }

    /**
     * Replaces \ / : * ? " < > | with '_' and trims, so "a/b?.txt" becomes "a_b_.txt".
     */
    private static String sanitizeFileName(String fileName) {
        return fileName.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    }
}
