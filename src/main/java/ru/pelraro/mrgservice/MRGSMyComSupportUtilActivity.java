/*
 * Works as a chain of system results. onCreate leads to a permission request, and
 * onRequestPermissionsResult leads to the picker or a settings dialog. onActivityResult then
 * either uploads the picked file or reopens the picker after a return from settings. upload takes
 * responseCallback and clears it, so the caller must set the callback before starting this
 * activity, and each callback serves one upload. The activity finishes as soon as the upload
 * starts, and the post carries on in the background.
 */
package ru.pelraro.mrgservice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mrgservice.utils.MRGSStreamUtils;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * No-UI step of the support page's file upload: asks for the read permission (with the rationale
 * and settings dialogs the intent gives), lets the user pick a file and posts it with the intent's
 * "postParams" as multipart form data to UPLOAD_URL. responseCallback hears the start and the
 * server's answer (null on failure).
 */
public class MRGSMyComSupportUtilActivity extends Activity {
    private static final String PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final int PERMISSION_REQUEST = 1;
    private static final int PICK_REQUEST = 2;
    private static final int SETTINGS_REQUEST = 3;

    /**
     * A cancelled pick, a denial or a missing picker leaves this set and never calls it.
     */
    static OnUploadResponseCallback responseCallback;

    interface OnUploadResponseCallback {
        void onUploadStart();

        void onUploadFinished(String responseJson);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity does not restart the flow; the pending permission or picker result
        // still comes back to it.
        if (savedInstanceState != null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            pickFile();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION)) {
            // This dialog has only an OK button, which asks again; cancelling it finishes the
            // activity through the cancel listener.
            dialog("dialogTheme", "dialogHeader", "dialogText").setPositiveButton(android.R.string.ok,
                    (d, which) -> ActivityCompat.requestPermissions(this, new String[]{PERMISSION}, PERMISSION_REQUEST)).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{PERMISSION}, PERMISSION_REQUEST);
        }
    }

    private AlertDialog.Builder dialog(String theme, String header, String text) {
        // Theme, header and text are intent extras named by the arguments; a missing theme gives
        // 0, the default dialog theme.
        return new AlertDialog.Builder(this, getIntent().getIntExtra(theme, 0))
                .setTitle(getIntent().getStringExtra(header))
                .setMessage(getIntent().getStringExtra(text))
                .setOnCancelListener(d -> finish());
    }

    private String extra(String name, String byDefault) {
        String value = getIntent().getStringExtra(name);
        // A missing or empty extra falls back to byDefault; with no "settingsDialogOk", for
        // example, the button reads "Settings".
        return MRGSStringUtils.isEmpty(value) ? byDefault : value;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickFile();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION)) {
            // The system would still show a rationale, so the user only declined this time and the
            // activity just finishes.
            finish();
        } else {
            // denied for good: only the app's settings can grant it now
            dialog("settingsDialogTheme", "settingsDialogHeader", "settingsDialogText")
                    .setPositiveButton(extra("settingsDialogOk", "Settings"), (d, which) -> startActivityForResult(
                            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)),
                            SETTINGS_REQUEST))
                    .setNegativeButton(extra("settingsDialogCancel", "Cancel"), (d, which) -> {
                        String toast = getIntent().getStringExtra("settingsDialogToast");
                        if (!MRGSStringUtils.isEmpty(toast)) {
                            Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
                        }
                        finish();
                    }).show();
        }
    }

    private void pickFile() {
        // Any MIME type is allowed, limited to content that opens as a stream, which upload reads
        // through openInputStream.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(pick, PICK_REQUEST);
        } catch (Exception e) {
            // Without an app that handles ACTION_GET_CONTENT, startActivityForResult throws; the
            // activity then finishes and the callback is not called.
            MRGSLog.error("MRGSMyComSupportUtilActivity no file picker", e);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A return from settings with the permission granted opens the picker and keeps the
        // activity alive. Without the grant, control falls through to finish, because
        // SETTINGS_REQUEST never passes the pick check.
        if (requestCode == SETTINGS_REQUEST
                && ContextCompat.checkSelfPermission(this, PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            pickFile();
            return;
        }
        if (requestCode == PICK_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            upload(data.getData());
        }
        // Finishing here while the post is still running is why upload resolves the file through
        // the application context, which outlives this activity.
        finish();
    }

    @SuppressWarnings("unchecked")
    private void upload(final Uri file) {
        final OnUploadResponseCallback callback = responseCallback;
        responseCallback = null;
        // A missing "postParams" extra leaves this null; post then throws on it, and that
        // exception is caught and reported as a null answer.
        final Map<String, String> postParams = (HashMap<String, String>) getIntent().getSerializableExtra("postParams");
        final String name = fileName(file);
        final ContentResolver resolver = getApplicationContext().getContentResolver();
        if (callback != null) {
            // onUploadStart runs on the main thread before the background task starts.
            callback.onUploadStart();
        }
        MRGSThreadUtil.invokeInBackground(() -> {
            String answer = null;
            try (InputStream in = resolver.openInputStream(file)) {
                answer = post(postParams, name, in);
            } catch (Exception e) {
                MRGSLog.error("MRGSMyComSupportUtilActivity upload failed", e);
            }
            if (callback != null) {
                // onUploadFinished runs on the background thread, with null after any failure.
                callback.onUploadFinished(answer);
            }
        });
    }

    private String fileName(Uri file) {
        // The provider's display name is used first; when there is no row or the query fails, the
        // URI's last path segment is used instead.
        try (Cursor cursor = getContentResolver().query(file, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            MRGSLog.v("MRGSMyComSupportUtilActivity no display name for " + file);
        }
        return file.getLastPathSegment();
    }

    private static String post(Map<String, String> fields, String fileName, InputStream file) throws Exception {
        String boundary = "MRGSBoundary" + System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) new URL(MRGSSupportDefine.UPLOAD_URL).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = connection.getOutputStream()) {
                StringBuilder head = new StringBuilder();
                // Each field is its own part. With boundary B and fields {a=1}, the body is "--B",
                // a form-data line naming a, a blank line and "1". Then comes a "--B" file part
                // with the filename, followed by the raw bytes, and "--B--" ends the body.
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                            .append(field.getKey()).append("\"\r\n\r\n").append(field.getValue()).append("\r\n");
                }
                head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                        .append(fileName).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                MRGSStreamUtils.copy(file, out);
                out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // The answer is read only after the request body is closed; an HTTP error status makes
            // getInputStream throw.
            return MRGSStreamUtils.streamToString(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}
