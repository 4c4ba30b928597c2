/*
 * Lets the user write a new wall post, or edit the one passed in the "wall" extra, with text and
 * an optional image that is picked and cropped through ImagePicker. On post, a newly picked image
 * is uploaded first and the returned URL goes into the wall JSON; otherwise the existing image
 * URL, or an empty string, is sent. A new wall is sent by POST to GET_WALLS and an edit by PUT to
 * GET_WALLS plus "/" and the wall id. After success the edited wall replaces its entry in
 * DataHolder's walls list, a broadcast goes out and the activity finishes.
 */
package com.elrevik.chatapp.ui.activities;

import com.elrevik.chatapp.utils.AppConstants;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.model.Walls;
import com.elrevik.chatapp.task.CallApiPost;
import com.elrevik.chatapp.task.CallApiPut;
import com.elrevik.chatapp.task.UploadProfilePic;
import com.elrevik.chatapp.utils.AppDialogs;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.CleverTapUtils;
import com.elrevik.chatapp.utils.DataHolder;
import com.elrevik.chatapp.utils.ImagePicker;
import com.elrevik.chatapp.utils.LocalDB;
import com.soundcloud.android.crop.Crop;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class AddWallActivity extends AppCompatActivity {

    private EditText edit_wall_text;
    private ImageView image_wall;
    private ProgressDialog progressDialog;
    /**
     * Null means this screen adds a wall, non-null means it edits this one; it is set once in
     * onCreate and picks the title, the prefilled fields and POST versus PUT.
     */
    private Walls wall;
    /**
     * Path of the latest cropped image file; it stays null until a crop gives a bitmap, and a
     * non-null value makes post() upload before saving the wall.
     */
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_wall);

        // A missing extra gives null here, so the screen is in add mode.
        wall = (Walls) getIntent().getSerializableExtra("wall");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(wall == null ? R.string.title_add_wall : R.string.title_edit_wall));
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.back_arrow));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the back key does not hide it while a request is running; every
        // finish and failure path below dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));

        edit_wall_text = (EditText) findViewById(R.id.edit_wall_text);
        image_wall = (ImageView) findViewById(R.id.image_wall);
        TextView text_add_image = (TextView) findViewById(R.id.text_add_image);
        Button btn_post = (Button) findViewById(R.id.btn_post);
        edit_wall_text.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        text_add_image.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        btn_post.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        if (wall != null) {
            edit_wall_text.setText(wall.getText());
            // The image is loaded only for a non-empty URL; otherwise the view keeps its layout
            // content.
            if (wall.getImage() != null && !wall.getImage().isEmpty()) {
                AppUtils.loadImage(this, image_wall, wall.getImage());
            }
        }

        // One listener for both the image and the "add image" text, so a tap on either opens the
        // picker.
        View.OnClickListener pickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagePicker.pickImageWithPermission(AddWallActivity.this, true);
            }
        };
        image_wall.setOnClickListener(pickListener);
        text_add_image.setOnClickListener(pickListener);

        btn_post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera permission request code is handled; the pick is started again with false
        // as its second argument, and grantResults is not read here.
        if (requestCode == AppConstants.REQUEST_CODE_CAMERA_PERMISSION) {
            ImagePicker.pickImageWithPermission(this, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The pick result goes on to cropping only with RESULT_OK, while the crop result is handed
        // to getImageCropped with whatever result code it has; the null check below covers a crop
        // that yields no bitmap, and other request codes go to the superclass.
        if (resultCode == RESULT_OK && requestCode == Crop.REQUEST_PICK) {
            ImagePicker.beginCrop(this, resultCode, data);
        } else if (requestCode == Crop.REQUEST_CROP) {
            Bitmap bitmap = ImagePicker.getImageCropped(this, resultCode, data, ImagePicker.ResizeType.FIXED_SIZE, 400);
            if (bitmap != null) {
                // The bitmap is written to a file and its path kept; a later crop overwrites
                // imagePath, so only the latest image is uploaded.
                imagePath = ImagePicker.getFilePath(this, bitmap);
                image_wall.setImageBitmap(bitmap);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void post() {
        // Trimmed, so text made only of spaces counts as empty.
        final String text = edit_wall_text.getText().toString().trim();
        // Never null: an add, or an edited wall without an image, gives "", which is what postWall
        // sends as "image".
        String oldImage = wall != null && wall.getImage() != null ? wall.getImage() : "";
        // A post needs text, a new image or an old one; for example, editing a wall with an image
        // and clearing its text still posts, with text "" and the old URL.
        if (text.isEmpty() && imagePath == null && oldImage.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.please_write_some_text), Toast.LENGTH_SHORT).show();
        } else if (!AppUtils.isInternetAvailable(this)) {
            AppDialogs.getInstance().displayAlert(this, getResources().getString(R.string.no_internet_title), getResources().getString(R.string.no_internet_message));
        } else if (imagePath != null) {
            progressDialog.show();
            new UploadProfilePic(LocalDB.getInstance().getUserHasIntroducer(this), LocalDB.getInstance().getUserAuth(this), AppConstants.UPLOAD_WALL_IMAGE, imagePath, new UploadProfilePic.CallApiListener() {
                @Override
                public void onFinish(String result) {
                    String url = null;
                    try {
                        // The URL is read from data.url in the response; a parse error or a
                        // missing key leaves url null.
                        url = new JSONObject(result).getJSONObject("data").getString("url");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (url != null) {
                        postWall(text, url);
                    } else {
                        // A response without a URL is handled like a failed call, so the dialog is
                        // dismissed and the alert shown.
                        onException(0, null);
                    }
                }

                @Override
                public void onException(int responseCode, Exception e) {
                    progressDialog.dismiss();
                    AppDialogs.getInstance().displayAlert(AddWallActivity.this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Without a new image the old URL, or "", is posted as it is.
            progressDialog.show();
            postWall(text, oldImage);
        }
    }

    /**
     * Builds the {"text", "image"} body and sends it by POST for a new wall or by PUT to the
     * wall's own path for an edit; the progress dialog shown by post() is dismissed in every
     * callback.
     */
    private void postWall(final String text, final String image) {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("text", text);
            jObj.put("image", image);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (wall == null) {
            new CallApiPost(this, AppConstants.GET_WALLS, jObj.toString(), new CallApiPost.CallApiListener() {
                @Override
                public void onFinish(String result) {
                    progressDialog.dismiss();
                    CleverTapUtils.pushEvent(AddWallActivity.this, "Wall Posted");
                    // Tells receivers of "newwalladded" that a wall was created; no wall object is
                    // passed, only the action.
                    sendBroadcast(new Intent("newwalladded"));
                    finish();
                }

                @Override
                public void onException(int responseCode, Exception e) {
                    showError();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new CallApiPut(this, AppConstants.GET_WALLS + "/" + wall.getId(), jObj.toString(), new CallApiPut.CallApiListener() {
                @Override
                public void onFinish(String result) {
                    progressDialog.dismiss();
                    CleverTapUtils.pushEvent(AddWallActivity.this, "Wall Edited");
                    // The feed shows the walls held in DataHolder, so the edited one is replaced there
                    Walls edited = new Walls(wall.getId(), text, image, wall.getNoOfLikes(), wall.getNoOfDislikes(), wall.getNoOfComments(),
                            wall.getUser(), wall.getDate(), wall.isLiked(), wall.isDisliked());
                    // The constructor takes no comments, so the old wall's comments are carried
                    // over to keep them in the shown feed.
                    edited.setComments(wall.getComments());
                    ArrayList<Walls> walls = DataHolder.getInstance().getWallsList();
                    // The loop does not stop at the first match, so every entry with this id is
                    // replaced; no match leaves the list as it was.
                    for (int i = 0; i < walls.size(); i++) {
                        if (wall.getId().equals(walls.get(i).getId())) {
                            walls.set(i, edited);
                        }
                    }
                    sendBroadcast(new Intent("wallupdated"));
                    finish();
                }

                @Override
                public void onException(int responseCode, Exception e) {
                    showError();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Shared failure path of both the POST and the PUT call.
     */
    private void showError() {
        progressDialog.dismiss();
        AppDialogs.getInstance().displayAlert(this, getResources().getString(R.string.no_response_title), getResources().getString(R.string.no_response_message));
    }
}
