package com.elrevik.chatapp.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.elrevik.chatapp.model.Message;
import com.elrevik.chatapp.utils.AmazonS3Utils;
import com.elrevik.chatapp.utils.AppConstants;

import java.io.File;
import java.io.IOException;

public class DownloadMediaFromS3 extends AsyncTask<Void, Void, Void> {

    private Context context;
    private Message message;
    private DownloadMediaFromS3Listener listener;
    private boolean started;

    public DownloadMediaFromS3(Context context, Message message, DownloadMediaFromS3Listener listener) {

        this.context = context;
        this.message = message;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {

        // Only the voice message file name is used as the key. A null key skips the download;
        // onPostExecute then tells the listener.
        String key = message.getVoiceMessageFileName();
        downloadFileFromS3(key);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // A download that was not started ends here, with no file path
        if (!started && listener != null) {
            listener.onFinish(message.getVoiceMessageFileName(), null);
        }
    }

    /**
     * This method is used to download file from amazon s3
     *
     * @param key : file key which to download
     */
    private void downloadFileFromS3(final String key) {

        if (key != null) {

            File dirFile = new File(AppConstants.REC_VOICE_FOLDER_PATH);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            TransferUtility transferUtility = AmazonS3Utils.getTransferUtility(context);


            // The key is appended straight to the folder path, so that path must end with a
            // separator for the file to land inside the folder.
            final File file = new File(AppConstants.REC_VOICE_FOLDER_PATH + key);
            // The key comes from a message, so the canonical path is checked against the folder.
            // This rejects keys such as "../x" that would write outside it.
            if (!isInsideFolder(dirFile, file)) {
                Log.d("download onError", "invalid file name : " + key);
                return;
            }

            // The transfer runs asynchronously after doInBackground has returned. onFinish gets
            // the file path once it is completed, or no path if it failed.
            TransferObserver observer = transferUtility.download(
                    AppConstants.AMAZON_S3_BUCKET_NAME, key, file);
            started = true;

            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    Log.d("download onStateChanged", id + " : " + state) ;
                    if (listener != null && (state == TransferState.COMPLETED || state == TransferState.FAILED)) {
                        listener.onFinish(key, state == TransferState.COMPLETED ? file.getPath() : null);
                    }

                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    Log.d("down onProgressChanged", id + " : " + bytesCurrent + " : " + bytesTotal) ;

                }

                @Override
                public void onError(int id, Exception ex) {
                    Log.d("download onError", id + " : " + ex);

                }
            });
        }


    }


    private static boolean isInsideFolder(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            // The trailing separator stops a sibling folder whose name shares the prefix, such as
            // "voice2" next to "voice", from passing the check.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // If either path cannot be resolved, the file is treated as outside the folder.
            return false;
        }
    }


    public interface DownloadMediaFromS3Listener {
        void onFinish(String key, String filePath);
    }


}
