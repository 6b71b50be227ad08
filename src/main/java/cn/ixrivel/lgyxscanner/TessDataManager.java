/*
 * Copies the English trained data from assets to files/tesseract/tessdata on first use and
 * remembers the tesseract folder for Tesseract's init. initTessTrainedData must run before
 * getTesseractFolder, which returns null until then.
 */
package cn.ixrivel.lgyxscanner;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 把 assets 里的 Tesseract 训练数据复制到应用文件目录下的 tesseract/tessdata，只复制一次。
 */
public class TessDataManager {
    private static final String TRAINED_DATA = "tessdata/eng.traineddata";
    private static String sTesseractFolder;

    public static void initTessTrainedData(Context context) {
        File folder = new File(context.getFilesDir(), "tesseract");
        // The path is recorded before any copying, so it is set even when the file already exists
        // or the copy fails.
        sTesseractFolder = folder.getAbsolutePath();
        File trainedData = new File(folder, TRAINED_DATA);
        // Only presence is checked. An existing file is kept whatever its size, so the copy runs
        // once per install.
        if (trainedData.exists()) {
            return;
        }
        // Creates tesseract/tessdata when missing. The copy itself reports any failure here as an
        // IOException.
        trainedData.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(TRAINED_DATA);
             OutputStream out = new FileOutputStream(trainedData)) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // 不留下半个文件，下次重新复制
            trainedData.delete();
        }
    }

    /**
     * TessBaseAPI.init 的数据路径，其下是 tessdata 目录。
     */
    public static String getTesseractFolder() {
        return sTesseractFolder;
    }
}
