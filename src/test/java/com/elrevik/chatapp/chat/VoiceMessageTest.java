/*
 * Tests voice notes in a one-to-one chat, from recording through S3 upload and message sending, to
 * the receiving side's download and playback. Bo's recording is faked: the test reads the file
 * name the chat picked and writes text into that file, so contents can be compared after a round
 * trip through the bucket. Ana's side is played by OtherPhone plus direct transfers through the
 * app's S3 transfer utility. Row state is read from the stored media status and from the control
 * icon's drawable resource. The second test forces a failed download and an offline upload, then
 * checks that tapping the row's control retries each.
 */
package com.elrevik.chatapp.chat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.elrevik.chatapp.R;
import com.elrevik.chatapp.TestEnv;
import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.json.JSONParser;
import com.elrevik.chatapp.model.Message;
import com.elrevik.chatapp.task.DownloadMediaFromS3;
import com.elrevik.chatapp.ui.activities.ChatActivity;
import com.elrevik.chatapp.utils.AmazonS3Utils;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class VoiceMessageTest extends ChatTestCase {

    /**
     * Creates missing parent folders first, since the voice folders may not exist yet, and writes
     * the text as UTF-8.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Waits for a transfer of the app's S3 client, as the other phone's app makes them. */
    private static void transfer(TransferObserver observer) {
        // The listener ignores every event; completion is detected by polling the observer's
        // state.
        observer.setTransferListener(new TransferListener() {
            public void onStateChanged(int id, TransferState state) {
            }

            public void onProgressChanged(int id, long current, long total) {
            }

            public void onError(int id, Exception ex) {
            }
        });
        // Waiting ends on COMPLETED or FAILED, and anything but COMPLETED then fails the test, so
        // a failed transfer does not leave the wait polling.
        TestEnv.waitUntil("the S3 transfer", () -> observer.getState() == TransferState.COMPLETED || observer.getState() == TransferState.FAILED);
        assertEquals(TransferState.COMPLETED, observer.getState());
    }

    /**
     * Returns the media file status of the stored message with this id, or null when the channel
     * has no such message yet.
     */
    private String stored(String messageId, String channelId) {
        for (Message m : DataBaseHelper.getInstance(app).getChatList(channelId)) {
            if (messageId.equals(m.getMessageId())) return m.getMediaFileStatus();
        }
        return null;
    }

    /** The row of the open chat showing the message, as the list draws it now. */
    private static View row(ChatActivity chat, String messageId) {
        ListView list = (ListView) chat.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (messageId.equals(((Message) list.getAdapter().getItem(i)).getMessageId())) return list.getAdapter().getView(i, null, list);
        }
        return null;
    }

    private static int icon(View row) {
        // Gives the resource id the control icon's drawable was created from, or 0 without a row,
        // so waits keep polling until the row exists.
        return row == null ? 0 : shadowOf(((ImageView) row.findViewById(R.id.image_media_ctrl)).getDrawable()).getCreatedFromResId();
    }

    /** Records a voice note in the chat as the user taps record and stop; returns its file name. */
    private static String record(ChatActivity chat, String voice) throws Exception {
        TextView record = (TextView) chat.findViewById(R.id.text_record);
        // The first click starts recording, and the button then reads stop.
        record.performClick();
        assertEquals(chat.getString(R.string.stop), record.getText().toString());
        // On a device MediaRecorder writes the recording to the file the app named
        Field name = ChatActivity.class.getDeclaredField("recordFileName");
        name.setAccessible(true);
        String fileName = (String) name.get(chat);
        write(new File(AppConstants.SENT_VOICE_FOLDER_PATH + fileName), voice);
        // The second click stops recording; the fake recording must already be in the sent-voice
        // folder.
        record.performClick();
        return fileName;
    }

    @Test
    public void voiceMessageIsUploadedAndSentThenDownloadedAndPlayedByTheReceiver() throws Exception {
        String ana = newUserName("ana"), bo = newUserName("bo");
        String[] ids = friends(ana, bo);
        String channelId = AppUtils.creatChannelId(ids[0], ids[1]);
        try (OtherPhone anaPhone = new OtherPhone(ids[0])) {
            ChatActivity chat = openFromContacts(loginConnected(bo), ids[0]).get();
            String fileName = record(chat, "Bo's voice");

            // Ana's phone gets the voice message, whose body contains the voice_message text.
            TestEnv.waitUntil("Ana to get the voice message", () -> anaPhone.bodyWithText(chat.getString(R.string.voice_message)) != null);
            JSONObject got = anaPhone.bodyWithText(chat.getString(R.string.voice_message));
            assertEquals(AppConstants.MESSAGE_TYPE_NEW_VOICE_MESSAGE_O2O, got.getString("messageType"));
            assertEquals(fileName, got.getString("voiceMessageFileName"));
            // Bo's stored copy is marked uploaded, and the bucket object under that file name
            // holds the recorded text.
            assertEquals(AppConstants.MEDIA_FILE_UPLOAD_STATUS_UPLOADED, stored(got.getString("msgId"), channelId));
            File fromStore = File.createTempFile("voice", ".m4a");
            transfer(AmazonS3Utils.getTransferUtility(app).download(AppConstants.AMAZON_S3_BUCKET_NAME, fileName, fromStore));
            assertEquals("Bo's voice", read(fromStore));

            // Ana's phone uploads her recording and sends the message; Bo's open chat fetches it into the voice folder
            File anaFile = File.createTempFile("ana", ".m4a");
            write(anaFile, "Ana's voice");
            // A nanoTime-based key keeps objects from separate runs apart in the shared bucket.
            String key = "ana" + System.nanoTime() + ".m4a";
            transfer(AmazonS3Utils.getTransferUtility(app).upload(AppConstants.AMAZON_S3_BUCKET_NAME, key, anaFile));
            JSONObject voice = anaPhone.message(ids[1], "Voice message", channelId, false, null, null, AppConstants.MESSAGE_TYPE_NEW_VOICE_MESSAGE_O2O, key);
            anaPhone.sendTo(ids[1], voice);
            String id = voice.getString("msgId");
            // Bo's open chat downloads the file into the received-voice folder under the same key
            // and marks the message downloaded.
            TestEnv.waitUntil("the download", () -> AppConstants.MEDIA_FILE_UPLOAD_STATUS_DOWNLOADED.equals(stored(id, channelId)));
            String path = AppConstants.REC_VOICE_FOLDER_PATH + key;
            assertEquals("Ana's voice", read(new File(path)));
            String[] done = {null};
            // Running DownloadMediaFromS3 again on the parsed message must report the same local
            // path through its callback.
            new DownloadMediaFromS3(app, JSONParser.parseMessage(voice.toString(), false), (k, p) -> done[0] = p).execute();
            TestEnv.waitUntil("the download task to tell where the file is", () -> path.equals(done[0]));
            TestEnv.waitUntil("the play button", () -> icon(row(chat, id)) == R.mipmap.play_icon);

            // Before the player knows the file it can't play it: the row keeps its play button, and the next tap plays
            row(chat, id).findViewById(R.id.image_media_ctrl).performClick();
            assertEquals(R.mipmap.play_icon, icon(row(chat, id)));
            // Registering a 2000 ms duration with no preparation delay for the file lets the
            // shadow player play it, so the next tap switches to the pause icon.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
            row(chat, id).findViewById(R.id.image_media_ctrl).performClick();
            assertEquals(R.mipmap.pause_icon, icon(row(chat, id)));
        }
    }

    @Test
    public void failedVoiceDownloadAndUploadAreRetriedFromTheirRows() throws Exception {
        String ana = newUserName("ana"), bo = newUserName("bo");
        String[] ids = friends(ana, bo);
        String channelId = AppUtils.creatChannelId(ids[0], ids[1]);
        try (OtherPhone anaPhone = new OtherPhone(ids[0])) {
            ChatActivity chat = openFromContacts(loginConnected(bo), ids[0]).get();

            // Ana's message names a file not yet in the store: the download fails and offers a retry
            String key = "ana" + System.nanoTime() + ".m4a";
            JSONObject voice = anaPhone.message(ids[1], "Voice message", channelId, false, null, null, AppConstants.MESSAGE_TYPE_NEW_VOICE_MESSAGE_O2O, key);
            anaPhone.sendTo(ids[1], voice);
            String id = voice.getString("msgId");
            // The named object is not in the bucket yet, so the download fails and the row shows
            // the download retry icon.
            TestEnv.waitUntil("the download to fail", () -> AppConstants.MEDIA_FILE_UPLOAD_STATUS_DOWNLOAD_FAIL.equals(stored(id, channelId)));
            TestEnv.waitUntil("the retry button", () -> icon(row(chat, id)) == R.mipmap.download);
            File anaFile = File.createTempFile("ana", ".m4a");
            write(anaFile, "Ana's voice");
            // The object is uploaded before the tap, so the retried download can succeed.
            transfer(AmazonS3Utils.getTransferUtility(app).upload(AppConstants.AMAZON_S3_BUCKET_NAME, key, anaFile));
            row(chat, id).findViewById(R.id.image_media_ctrl).performClick();
            TestEnv.waitUntil("the download", () -> AppConstants.MEDIA_FILE_UPLOAD_STATUS_DOWNLOADED.equals(stored(id, channelId)));
            assertEquals("Ana's voice", read(new File(AppConstants.REC_VOICE_FOLDER_PATH + key)));

            // Bo records with no network: the upload can't start, so the row offers the retry, which sends it once online
            ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo online = network.getActiveNetworkInfo();
            // With no active network the upload cannot start and the row shows the upload icon.
            shadowOf(network).setActiveNetworkInfo(null);
            String fileName = record(chat, "Bo's voice");
            Message failed = null;
            // The message is found by its voice file name, the last match winning.
            for (Message m : DataBaseHelper.getInstance(app).getChatList(channelId)) if (fileName.equals(m.getVoiceMessageFileName())) failed = m;
            String failedId = failed.getMessageId();
            TestEnv.waitUntil("the upload retry button", () -> icon(row(chat, failedId)) == R.mipmap.upload);
            shadowOf(network).setActiveNetworkInfo(online);
            // Tapping after the network is back retries the upload; the message is then marked
            // uploaded and reaches Ana.
            row(chat, failedId).findViewById(R.id.image_media_ctrl).performClick();
            TestEnv.waitUntil("the upload", () -> AppConstants.MEDIA_FILE_UPLOAD_STATUS_UPLOADED.equals(stored(failedId, channelId)));
            TestEnv.waitUntil("Ana to get the voice message", () -> anaPhone.bodyWithText(chat.getString(R.string.voice_message)) != null);
            assertEquals(fileName, anaPhone.bodyWithText(chat.getString(R.string.voice_message)).getString("voiceMessageFileName"));
            File fromStore = File.createTempFile("voice", ".m4a");
            transfer(AmazonS3Utils.getTransferUtility(app).download(AppConstants.AMAZON_S3_BUCKET_NAME, fileName, fromStore));
            assertEquals("Bo's voice", read(fromStore));
        }
    }
}
