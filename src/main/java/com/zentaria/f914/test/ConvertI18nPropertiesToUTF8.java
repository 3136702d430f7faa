/*
 * Rewrites every .properties file in one fixed folder as a UTF-8 copy placed beside it. Each file
 * is read as ISO-8859-1 and its loaded keys are written back out. Files are handled one at a time,
 * and an IOException in any file ends the run, leaving copies already written in place.
 */
package com.zentaria.f914.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class ConvertI18nPropertiesToUTF8 {
    public static void main(String[] args) throws IOException {
        File folder = new File("D:\\devuser\\Code\\2025\\believedestop\\src\\main\\resources\\i18n\\");
        if (!folder.exists() || !folder.isDirectory()) {
            System.err.println("找不到資料夾: " + folder.getAbsolutePath());
            return;
        }

        // The filter also matches earlier outputs, so on a rerun "x_utf8.properties" becomes
        // "x_utf8_utf8.properties". A null from listFiles is treated like an empty folder.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".properties"));
        if (files == null || files.length == 0) {
            System.out.println("資料夾內沒有 .properties 檔案");
            return;
        }

        for (File file : files) {
            convertFile(file);
        }

        System.out.println("✅ 全部轉換完成！");
    }

    private static void convertFile(File inputFile) throws IOException {
        Properties props = new Properties();
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(inputFile), StandardCharsets.ISO_8859_1)) {
            props.load(reader);
        }

        // 輸出檔名：例如 chinese.properties → chinese_utf8.properties
        String outputName = inputFile.getName().replace(".properties", "_utf8.properties");
        // The copy is written to the source file's own folder.
        File outputFile = new File(inputFile.getParent(), outputName);

        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(outputFile), StandardCharsets.UTF_8)) {
            // Writing to a Writer keeps non-ASCII values as real characters instead of escapes.
            // store adds this comment and a date line, drops the source file's comments, and
            // orders keys by the Properties table, not by the source file.
            props.store(writer, "Converted to UTF-8 by ConvertI18nPropertiesToUTF8");
        }

        System.out.println("轉換完成: " + inputFile.getName() + " → " + outputFile.getName());
    }
}
