/*
 * Builds a cancellable dialog that offers six ways to attach media and starts the matching picker
 * or recorder with startActivityForResult on the given activity. The clicked index selects one
 * private helper, and each helper uses its own request code from 101 to 106 so the activity can
 * tell the results apart. The two capture helpers first create a target file through
 * createImageFile, which also stores the file's path in the MainPref preferences under
 * mCurrentPhotoPath. Every helper catches its own exceptions and logs them through AppLog instead
 * of letting them reach the dialog.
 */
package ru.zenvotia.safecallpro.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.zenvotia.safecallpro.AppLog;
import ru.zenvotia.safecallpro.R;

public class AttachmentDialogBuilder extends AlertDialog.Builder {

    Context context;
    Activity activity;
    SharedPreferences prefs;
    /**
     * Editor kept for the builder's lifetime; createImageFile writes the photo path through it.
     */
    SharedPreferences.Editor prefsEditor;

    public AttachmentDialogBuilder(Context context, final Activity activity) {
        // The dialog is built with the platform Theme_Black style.
        super(context, android.R.style.Theme_Black);
        this.activity = activity;
        this.context = context;
        prefs = this.context.getSharedPreferences("MainPref", context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        setCancelable(true);
        setTitle(this.context.getResources().getString(R.string.add_attachment));
        String[] items;
        String apicture = this.context.getResources().getString(R.string.add_picture);
        String tphoto = this.context.getResources().getString(R.string.take_photo);
        String avideo = this.context.getResources().getString(R.string.add_video);
        String rvideo = this.context.getResources().getString(R.string.record_video);
        String asound = this.context.getResources().getString(R.string.add_sound);
        String recsound = this.context.getResources().getString(R.string.record_sound);
        String shloc = this.context.getResources().getString(R.string.share_location);
        String sendcont = this.context.getResources().getString(R.string.send_contacts);

        // The order here fixes the click index: entry n of this array is handled by case n in the
        // listener below, so reordering one without the other sends clicks to the wrong action.
        items = new String[]{apicture, tphoto, avideo, rvideo, asound, recsound};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                context,
                android.R.layout.simple_list_item_activated_1,
                items);

        setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Indices outside 0 to 5 match no case and do nothing.
                switch (which) {
                    case 0: // pick image
                        pickImage();
                        break;
                    case 1: // take photo
                        captureImage();
                        break;
                    case 2: // pick video
                        pickVideo();
                        break;
                    case 3: // record video
                        recordVideo();
                        break;
                    case 4: // pick audio
                        pickAudio();
                        break;
                    case 5: // record audio
                        recordAudio();
                        break;
                }
            }
        });
    }

    private void pickImage() {
        try {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK);
            pickPhoto.setType("image/*");
            // Request code 101 marks an image pick when the result comes back to the activity.
            activity.startActivityForResult(pickPhoto, 101);
        } catch (Exception e) {
            AppLog.logException(e.getMessage(), e.getCause());
        }
    }

    private void captureImage() {
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Proceeds only when some installed activity can handle image capture; otherwise the
            // tap does nothing.
            if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException e) {
                    AppLog.logError(e.getMessage());
                    Toast.makeText(context, context.getResources().getString(R.string.cannot_save_file_in_external), Toast.LENGTH_LONG).show();
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                    activity.startActivityForResult(takePictureIntent, 102);
                } else {
                    if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivityForResult(takePictureIntent, 102);
                    }
                }
            }
        } catch (Exception e)
        {
            AppLog.logException(e.getMessage(), e.getCause());
        }
    }

    private void pickVideo() {
        try {
            Intent pickVideo = new Intent(Intent.ACTION_PICK);
            pickVideo.setType("video/*");
            activity.startActivityForResult(pickVideo, 103);
        } catch (Exception e) {
            AppLog.logException(e.getMessage(), e.getCause());
        }
    }

    private void recordVideo() {
        try {
            // Unlike captureImage, the file is created before any check that a recorder exists;
            // the resolve check guards only the branch without a file.
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // Create the File where the video should go
            File videoFile = null;
            try {
                videoFile = createImageFile();
            } catch (IOException e) {
                AppLog.logError(e.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.cannot_save_file_in_external), Toast.LENGTH_LONG).show();
            }
            // Continue only if the File was successfully created
            if (videoFile != null) {
                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(videoFile));
                activity.startActivityForResult(takeVideoIntent, 104);
            } else {
                if (takeVideoIntent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivityForResult(takeVideoIntent, 104);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e.getMessage(), e.getCause());
        }
    }

    private void pickAudio() {
        try {
            // Picks from the external audio collection by its content URI instead of by a MIME
            // type.
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            activity.startActivityForResult(intent, 105);
        } catch (Exception e) {
            AppLog.logException(e.getMessage(), e.getCause());
        }
    }

    private void recordAudio() {
        try {
            // RECORD_SOUND_ACTION hands recording to whichever app handles it; the result arrives
            // under request code 106.
            Intent intent = new Intent(android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION);
            activity.startActivityForResult(intent, 106);
        } catch (Exception e) {
            AppLog.logException(e.getMessage(), e.getCause());
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // Files go to the shared public Pictures directory; if it cannot be written,
        // createTempFile throws IOException and both capture helpers fall back to starting without
        // a file.
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        // The path is saved before the file is returned, so it is already in preferences when the
        // capture activity starts; apply() writes it asynchronously.
        prefsEditor.putString("mCurrentPhotoPath", image.getAbsolutePath());
        prefsEditor.apply();
        return image;
    }
}
