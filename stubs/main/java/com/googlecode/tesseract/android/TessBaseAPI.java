/*
 * Stand-in for tess-two's TessBaseAPI, whose native libraries are Android's and don't load on the
 * JVM. It keeps only the members ZXingView calls and hands each image on to Debian's tesseract
 * command (package tesseract-ocr) with the data path, language, page mode and character lists it
 * was given, returning the text that tesseract read.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TessBaseAPI {
    public static final String VAR_CHAR_WHITELIST = "tessedit_char_whitelist";
    public static final String VAR_CHAR_BLACKLIST = "tessedit_char_blacklist";

    public static final class PageSegMode {
        public static final int PSM_AUTO_OSD = 1;
    }

    private final Map<String, String> variables = new LinkedHashMap<>();
    private int pageSegMode = PageSegMode.PSM_AUTO_OSD;
    private String tessdataDir;
    private String language;
    private File image;

    /**
     * This stub ignores the flag, whereas tess-two passes it on to the native engine.
     */
    public void setDebug(boolean enabled) {
    }

    public void setPageSegMode(int mode) {
        pageSegMode = mode;
    }

    /** dataPath holds the tessdata folder with the language's trained data. */
    public boolean init(String dataPath, String language) {
        File tessdata = new File(dataPath, "tessdata");
        if (!new File(tessdata, language + ".traineddata").isFile()) {
            throw new IllegalArgumentException("Data file not found at " + tessdata);
        }
        this.tessdataDir = tessdata.getAbsolutePath();
        this.language = language;
        return true;
    }

    /**
     * This stub always returns true. tess-two returns whether the engine accepted the variable.
     */
    public boolean setVariable(String var, String value) {
        variables.put(var, value);
        return true;
    }

    public void setImage(Bitmap bitmap) {
        clear();
        try {
            image = File.createTempFile("tess", ".png");
            try (OutputStream out = new FileOutputStream(image)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String getUTF8Text() {
        List<String> command = new ArrayList<>();
        command.add("tesseract");
        command.add(image.getAbsolutePath());
        command.add("stdout");
        command.add("-l");
        command.add(language);
        command.add("--psm");
        command.add(String.valueOf(pageSegMode));
        command.add("--tessdata-dir");
        command.add(tessdataDir);
        for (Map.Entry<String, String> variable : variables.entrySet()) {
            command.add("-c");
            command.add(variable.getKey() + "=" + variable.getValue());
        }
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(text);
            }
            process.waitFor();
            return text.toString(StandardCharsets.UTF_8.name()).trim();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * This stub only deletes the temporary image. In tess-two, end() frees the native engine,
     * after which the object cannot be used again.
     */
    public void end() {
        clear();
    }

    public void clear() {
        if (image != null) {
            image.delete();
            image = null;
        }
    }
}
