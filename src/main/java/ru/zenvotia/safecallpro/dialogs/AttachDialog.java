/*
 * Builds a cancelable list dialog with six media actions, and turns the tapped row into a system
 * intent that the given activity starts for a result. Each action has its own request code, 101 to
 * 106, so the activity's onActivityResult must tell the results apart by those codes. Both capture
 * actions first create an empty file through createImageFile and pass its Uri as the output
 * target. That same call stores the file's absolute path in the MainPref preferences under
 * mCurrentPhotoPath, so the path is kept outside this builder. Any failure while starting an
 * intent is caught and logged, never rethrown.
 */
package ru.zenvotia.safecallpro.dialogs;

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

import ru.zenvotia.safecallpro.Logger;
import ru.zenvotia.safecallpro.R;

/**
 * Extends the builder, not a dialog, so callers call create() or show() on an instance; the
 * constructor sets the title, the rows and the click handling.
 */
public class AttachDialog extends AlertDialog.Builder {

    /**
     * The preferences and one editor are made once in the constructor; each later createImageFile
     * call reuses this editor to store a path.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Every startActivityForResult call goes through this activity, so the results arrive there
     * and not at context.
     */
    Activity activity;
    Context context;

    public AttachDialog(Context context, final Activity activity) {
        super(context, android.R.style.Theme_Black);

        this.activity = activity;
        this.context = context;

        prefs = context.getSharedPreferences("MainPref", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        setCancelable(true);

        setTitle(context.getResources().getString(R.string.add_attach));

        String str1 = context.getResources().getString(R.string.stockphoto);
        String str2 = context.getResources().getString(R.string.makephoto);
        String str3 = context.getResources().getString(R.string.stockvideo);
        String str4 = context.getResources().getString(R.string.makevideo);
        String str5 = context.getResources().getString(R.string.stockaudio);
        String str6 = context.getResources().getString(R.string.recordaudio);
        context.getResources().getString(2131165649);
        context.getResources().getString(2131165650);

        // The order here fixes the positions the click handler switches on: picks sit at 0, 2 and
        // 4, and capture or recording at 1, 3 and 5. Reordering this array means changing the
        // switch below to match.
        String[] fileType = new String[]{str1, str2, str3, str4, str5, str6};

        ArrayAdapter arrayAdapter = new ArrayAdapter(context, android.R.layout.simple_list_item_activated_1, fileType);

        setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row index in fileType; there is no default branch, so an
                // index outside 0 to 5 does nothing.
                switch (which) {
                    case 0:
                        pickImage();
                        break;
                    case 1:
                        captureImage();
                        break;
                    case 2:
                        pickVideo();
                        break;
                    case 3:
                        captureVideo();
                        break;
                    case 4:
                        pickAudio();
                        break;
                    case 5:
                        recordSound();
                        break;
                }
            }
        });
    }


    // Выбор изображения
    final void pickImage() {

        try {

            // ACTION_PICK with an image MIME type lets a gallery-style app answer; the choice
            // comes back under request code 101.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");

            activity.startActivityForResult(intent, 101);

        } catch (Exception e) {
            Logger.logException(e.getMessage(), e.getCause());
        }

    }

    // Сделать и выбрать изображение
    final void captureImage() {

        try {

            Intent takePictureIntent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);

            // The code goes on only when some installed app can handle image capture; otherwise no
            // file is created and nothing is started.
            if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                File photoFile = null;

                // If the file can't be created, the error is logged and shown as a toast, and the
                // camera is then still launched below, without EXTRA_OUTPUT.
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    Logger.logError(ex.getMessage());
                    Toast.makeText(context, context.getResources().getString(R.string.cannot_create_new_file), Toast.LENGTH_LONG).show();
                }
                if (photoFile != null) {
                    // With EXTRA_OUTPUT set, the capture app is asked to write into the prepared
                    // file, whose path createImageFile has already saved.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    activity.startActivityForResult(takePictureIntent, 102);
                } else {
                    if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivityForResult(takePictureIntent, 102);
                    }
                }
            }

        } catch (Exception e) {
            Logger.logException(e.getMessage(), e.getCause());
        }

    }


    // Выбор видео
    final void pickVideo() {

        try {

            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("video/*");

            activity.startActivityForResult(intent, 103);

        } catch (Exception e) {
            Logger.logException(e.getMessage(), e.getCause());
        }

    }

    // Сделать и выбрать видео
    final void captureVideo() {

        try {
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

            // The output file also comes from createImageFile, so this path too replaces
            // mCurrentPhotoPath in MainPref.
            File photoFile = null;

            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Logger.logError(ex.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.cannot_create_new_file), Toast.LENGTH_LONG).show();
            }
            if (photoFile != null) {
                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                activity.startActivityForResult(takeVideoIntent, 104);
            } else {
                if (takeVideoIntent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivityForResult(takeVideoIntent, 104);
                }
            }

        } catch (Exception e) {
            Logger.logException(e.getMessage(), e.getCause());
        }
    }

    // Выбрать аудио
    final void pickAudio() {

        try {
            // Picks from the shared-storage audio collection by content URI rather than by MIME
            // type; the result comes back under code 105.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            activity.startActivityForResult(intent, 105);
        } catch (Exception e) {
            Logger.logException(e.getMessage(), e.getCause());
        }

    }

    // Записать аудио
    final void recordSound() {
        try {
            // The action is given as a literal string; if no app handles it,
            // startActivityForResult throws ActivityNotFoundException, which the catch logs.
            Intent intent = new Intent("android.provider.MediaStore.RECORD_SOUND");
            activity.startActivityForResult(intent, 106);
        } catch (Exception e) {
            Logger.logException(e.getMessage(), e.getCause());
        }

    }

    // Создаем имя фото и путь к нему
    private File createImageFile() throws IOException {

        // The timestamp has second resolution in the default locale; two calls in the same second
        // still get different files, because createTempFile adds its own unique part between
        // prefix and suffix.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // This is the public Pictures directory on external storage; createTempFile throws
        // IOException if the file can't be created there, and both capture methods catch it.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,   //prefix
                ".jpg",      //suffix
                storageDir      //directory
        );

        // добавим в SharedPreferences полный путь к изображению
        prefsEditor.putString("mCurrentPhotoPath", image.getAbsolutePath());
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so readers of MainPref see the new path straight away.
        prefsEditor.apply();

        return image;
    }

}
