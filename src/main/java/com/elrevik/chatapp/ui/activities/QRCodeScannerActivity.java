/*
 * Scans a QR code with the camera and returns its text to the calling activity as the userName
 * extra with RESULT_OK. Camera permission is requested in onCreate. The camera is started in
 * onResume only while that permission is held, and stopped in onPause.
 */
package com.elrevik.chatapp.ui.activities;

import com.elrevik.chatapp.utils.AppConstants;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.elrevik.chatapp.R;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRCodeScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView scannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_scanner);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_scan_qr_code));
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.back_arrow));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        scannerView = (ZXingScannerView) findViewById(R.id.scanner_view);
        // Here the permission is only requested. The scanner starts in onResume, which runs again
        // after the permission dialog closes.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, AppConstants.REQUEST_CODE_CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // The handler is set before the camera starts so that a code read right away already
            // has a receiver.
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, whether or not onResume started the camera.
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        // The QR code holds the user name as plain text (QRCodeUtil.createQrCode)
        Intent data = new Intent();
        data.putExtra("userName", result.getText());
        setResult(RESULT_OK, data);
        // Finishing right after the first result means each launch returns at most one scanned
        // code.
        finish();
    }
}
