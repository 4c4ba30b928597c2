package com.elrevik.chatapp.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ImagePicker {
    private static final String TAG = "ImagePicker";

    /**
     * Only FIXED_SIZE is scaled; any other value would return the bitmap at its cropped size.
     */
    public enum ResizeType {
        FIXED_SIZE
    }

    // Opens the gallery; the result comes back with requestCode Crop.REQUEST_PICK (9162).
    public static void pickImage(Activity activity) {
        Crop.pickImage(activity);
    }

    // Opens the gallery when the camera and storage permissions are granted; else asks for them when ask is set.
    public static void pickImageWithPermission(Activity activity, boolean ask) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            pickImage(activity);
        } else if (ask) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, AppConstants.REQUEST_CODE_CAMERA_PERMISSION);
        }
    }

    // Crops the picked image to a square; the result comes back with requestCode Crop.REQUEST_CROP (6709).
    public static void beginCrop(Activity activity, int resultCode, Intent data) {
        // Returns without starting the crop when picking was cancelled or gave no image URI, so a
        // back press from the gallery does nothing.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
        // The destination name is fixed, so each crop overwrites the previous one in the cache
        // folder.
        Uri destination = Uri.fromFile(new File(activity.getCacheDir(), "cropped"));
        Crop.of(data.getData(), destination).asSquare().start(activity);
    }

    // The cropped image scaled to size x size, or null when cropping was cancelled or failed.
    public static Bitmap getImageCropped(Activity activity, int resultCode, Intent data, ResizeType resizeType, int size) {
        // Checked before RESULT_OK because an error arrives as its own result code, with the cause
        // carried in data.
        if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(activity, Crop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
            return null;
        }
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        try {
            InputStream in = activity.getContentResolver().openInputStream(Crop.getOutput(data));
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            // decodeStream gives null for bytes that are not an image; that is reported like a
            // cancelled crop.
            if (bitmap == null) return null;
            if (resizeType == ResizeType.FIXED_SIZE) {
                // Both sides are set to size; the crop was made square, so the picture is not
                // stretched.
                bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
            }
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "crop result: " + e.getMessage());
            return null;
        }
    }

    // Saves the bitmap as a PNG in the cache folder and returns its path, or null on failure.
    public static String getFilePath(Context context, Bitmap bitmap) {
        // The fixed name means each call overwrites the last saved image, and a path handed out
        // earlier then points at the new one.
        File file = new File(context.getCacheDir(), "picked_image.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "save image: " + e.getMessage());
            return null;
        }
    }
}
