/*
 * Renders text as a 512x512 QR code and writes it as a PNG to one fixed path under the app's chat
 * folder. The ZXing bit matrix is mapped cell by cell to black or white ARGB pixels, turned into a
 * Bitmap and compressed losslessly, so each call overwrites the same file.
 */
package com.elrevik.chatapp.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class QRCodeUtil {
    public static final String QR_CODE_PATH = AppConstants.ALL_CHAT_FOLDER_PATH + "/qrcode.png";
    private static final int SIZE = 512;
    /**
     * Created on the first getInstance call; the class keeps only static fields.
     */
    private static QRCodeUtil instance;

    /**
     * synchronized so that two threads cannot both see null and build two instances.
     */
    public static synchronized QRCodeUtil getInstance() {
        if (instance == null) instance = new QRCodeUtil();
        return instance;
    }

    // Encodes the text (the user name) as a QR code and saves it as a PNG at QR_CODE_PATH.
    public void createQrCode(String text) throws WriterException, IOException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major index: with width 512, the point (3, 2) goes to 2*512+3 = 1027.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        File file = new File(QR_CODE_PATH);
        // The result of mkdirs is not checked; if the folder still cannot be made, the
        // FileOutputStream constructor throws instead.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
