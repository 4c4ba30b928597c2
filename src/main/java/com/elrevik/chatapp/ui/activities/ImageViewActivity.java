/*
 * Shows either the user's QR code or a profile picture at full size, chosen by the isQrCode extra,
 * and when isEdit is set lets the user replace the picture. Replacing goes pick, crop, upload.
 * ImagePicker starts the pick. onActivityResult passes the picked image to cropping and passes the
 * cropped bitmap to uploadImage. The upload's reply carries the new URL, which is saved to
 * LocalDB. The shown image changes only after the server answers with that URL, so a failed upload
 * leaves the old picture in view.
 */
package com.elrevik.chatapp.ui.activities;

import com.elrevik.chatapp.utils.AppConstants;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.task.UploadProfilePic;
import com.elrevik.chatapp.utils.AppDialogs;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.ImagePicker;
import com.elrevik.chatapp.utils.LocalDB;
import com.elrevik.chatapp.utils.QRCodeUtil;
import com.soundcloud.android.crop.Crop;

import org.json.JSONObject;

import java.io.File;

public class ImageViewActivity extends AppCompatActivity {

    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        // Both flags default to false, so an intent without extras shows a read-only profile
        // picture.
        boolean isEdit = getIntent().getBooleanExtra("isEdit", false);
        boolean isQrCode = getIntent().getBooleanExtra("isQrCode", false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(isQrCode ? R.string.title_my_qr_code : R.string.title_profile_picture));
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.back_arrow));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        imageView = (ImageView) findViewById(R.id.imageView);
        TextView text_edit = (TextView) findViewById(R.id.text_edit);
        text_edit.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        if (isQrCode) {
            // ParseUserData makes the file at login; it is made again if it could not be written then
            if (!new File(QRCodeUtil.QR_CODE_PATH).exists()) {
                try {
                    QRCodeUtil.getInstance().createQrCode(LocalDB.getInstance().getUserName(this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // BitmapFactory.decodeFile returns null when the file is still missing or cannot be
            // decoded, which leaves the view empty instead of throwing.
            imageView.setImageBitmap(BitmapFactory.decodeFile(QRCodeUtil.QR_CODE_PATH));
        } else {
            String url = getIntent().getStringExtra("url");
            // A null or empty url falls back to the bundled avatar image.
            if (url != null && !url.isEmpty()) {
                AppUtils.loadUserImage(this, imageView, url);
            } else {
                imageView.setImageResource(R.mipmap.avatar_contact);
            }
        }

        if (isEdit) {
            text_edit.setVisibility(View.VISIBLE);
            text_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImagePicker.pickImageWithPermission(ImageViewActivity.this, true);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Once the camera permission answer arrives, picking is started again with false as the
        // second argument; the answer itself is not checked here.
        if (requestCode == AppConstants.REQUEST_CODE_CAMERA_PERMISSION) {
            ImagePicker.pickImageWithPermission(this, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A pick is passed on only with RESULT_OK. The crop result is handed to getImageCropped
        // for any result code, and a null bitmap from it skips the upload.
        if (resultCode == RESULT_OK && requestCode == Crop.REQUEST_PICK) {
            ImagePicker.beginCrop(this, resultCode, data);
        } else if (requestCode == Crop.REQUEST_CROP) {
            // The crop is resized with FIXED_SIZE and 400. getFilePath then gives the path that
            // the upload task sends.
            Bitmap bitmap = ImagePicker.getImageCropped(this, resultCode, data, ImagePicker.ResizeType.FIXED_SIZE, 400);
            if (bitmap != null) {
                uploadImage(bitmap, ImagePicker.getFilePath(this, bitmap));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * bitmap is final so the success callback can show the new picture once the server confirms
     * it; only imagePath is sent.
     */
    private void uploadImage(final Bitmap bitmap, String imagePath) {
        if (AppUtils.isInternetAvailable(this)) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.show();

            // The introducer flag and auth value from LocalDB are handed to the upload task along
            // with the endpoint and file path.
            new UploadProfilePic(LocalDB.getInstance().getUserHasIntroducer(this), LocalDB.getInstance().getUserAuth(this), AppConstants.EDIT_USER_PIC_URL, imagePath, new UploadProfilePic.CallApiListener() {
                @Override
                public void onFinish(String result) {
                    progressDialog.dismiss();
                    try {
                        // The new URL is read from data.profileImageUrl. A missing field or a
                        // non-JSON body throws into the catch, which shows the no-response alert,
                        // saves nothing and keeps the old picture.
                        String url = new JSONObject(result).getJSONObject("data").getString("profileImageUrl");
                        LocalDB.getInstance().saveProfilePicUrl(ImageViewActivity.this, url);
                        imageView.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppDialogs.getInstance().displayAlert(ImageViewActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
                    }
                }

                @Override
                public void onException(int responseCode, Exception e) {
                    progressDialog.dismiss();
                    AppDialogs.getInstance().displayAlert(ImageViewActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            AppDialogs.getInstance().displayAlert(this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));
        }
    }
}
