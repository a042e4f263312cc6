/*
 * Asks the user for runtime Android permissions on behalf of the Unity game and reports grants
 * back to it through UnitySendMessage. A request from the game stores its dialog texts in a static
 * holder, then posts checkPermissions to the UI thread. That step either shows an explanation
 * dialog first or asks the system directly. When the activity forwards the system's answer to
 * onRequestPermissionsResult, a grant is sent to the "MainObject" game object. A denial that the
 * system will no longer ask about opens a dialog leading to the app's settings screen. The static
 * rationaleShowedFromCheck flag links the request step to the result step.
 */
package com.my.hustlecastle;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

public class Permissions {
    /**
     * Request code given to startActivityForResult when the settings dialog opens the app details
     * screen, so the activity can tell that result apart.
     */
    final static int OPEN_APPLICATION_SETTINGS_REQUEST_CODE = 124452;
    final static int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 2156342;
    private static final String TAG = Permissions.class.getSimpleName();
    /**
     * Set on every requestPermission call and read later by onRequestPermissionsResult, so the
     * settings dialog shown on the result path always uses the texts of the most recent request.
     */
    private static Localizations localizations;
    /**
     * True when the current request went through the explanation dialog;
     * onRequestPermissionsResult uses it to avoid following that dialog with the settings dialog.
     */
    private static boolean rationaleShowedFromCheck = false;

    /**
     * Holds the game-supplied dialog and toast texts. The "Settings" variants are used when
     * showRationaleWindow runs with a null permission, the others when it runs with a permission
     * to request.
     */
    private static class Localizations {
        String rationaleHeader;
        String rationaleDescription;
        String rationaleOkButton;
        String rationaleCanceledToast;
        String rationaleSettingsDescription;
        String rationaleSettingsOkButton;
        String rationaleSettingsCanceledToast;

        Localizations(String rationaleHeader, String rationaleDescription, String rationaleOkButton,
                      String rationaleCanceledToast, String rationaleSettingsDescription,
                      String rationaleSettingsOkButton, String rationaleSettingsCanceledToast) {
            this.rationaleHeader = rationaleHeader;
            this.rationaleDescription = rationaleDescription;
            this.rationaleOkButton = rationaleOkButton;
            this.rationaleCanceledToast = rationaleCanceledToast;
            this.rationaleSettingsDescription = rationaleSettingsDescription;
            this.rationaleSettingsOkButton = rationaleSettingsOkButton;
            this.rationaleSettingsCanceledToast = rationaleSettingsCanceledToast;
        }
    }

    /**
     * Only type 1 is known, mapped to GET_ACCOUNTS. Below Android 6 permissions are granted at
     * install time, so true is returned without checking; an unknown type logs an error and yields
     * false.
     */
    public static boolean hasPermission(int permissionType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        switch (permissionType) {
            case 1:
                return UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
            default:
                Log.e(TAG, "BattleCoreActivity.hasPermission unknown permissionType " + permissionType);
                break;
        }

        return false;
    }

    public static void requestPermission(int permissionType,
                                         String rationaleHeader,
                                         String rationaleDescription,
                                         String rationaleOkButton,
                                         String rationaleCanceledToast,
                                         String rationaleSettingsDescription,
                                         String rationaleSettingsOkButton,
                                         String rationaleSettingsCanceledToast) {
        // Runtime requests do not exist below Android 6, so nothing is shown and nothing is sent
        // back to the game.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.e(TAG, "requestPermission not supported on android version < 6");
            return;
        }
        try {
            // Stored before the type is checked, so even an unknown type replaces the texts used
            // by a later result callback.
            localizations = new Localizations(rationaleHeader, rationaleDescription, rationaleOkButton,
                    rationaleCanceledToast, rationaleSettingsDescription, rationaleSettingsOkButton,
                    rationaleSettingsCanceledToast);
            switch (permissionType) {
                case 1:
                    final String permission = Manifest.permission.GET_ACCOUNTS;
                    Log.d(TAG, "Request permissions: " + permission);
                    // checkPermissions may build and show a dialog, which must happen on the UI
                    // thread; the work is posted there and this method returns before it runs.
                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkPermissions(permission, localizations);
                        }
                    });
                    break;
                default:
                    Log.e(TAG, "BattleCoreActivity.requestPermission unknown permissionType " + permissionType);
                    break;
            }
        } catch (Exception err) {
            Log.e(TAG, "BattleCoreActivity.requestPermission error: " + err.toString());
        }
    }

    private static void checkPermissions(String permission, Localizations localizations) {
        try {
            // True after the user has denied once without choosing not to be asked again. In that
            // case the explanation dialog is shown instead of the system prompt, and the dialog's
            // OK button makes the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, permission)) {
                // Should we show an explanation?
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                rationaleShowedFromCheck = true;
                showRationaleWindow(permission, localizations);
            } else {
                // Cleared so that a denial from this direct request can lead to the settings
                // dialog in onRequestPermissionsResult.
                rationaleShowedFromCheck = false;
                // No explanation needed, we can request the permission.
                try {
                    ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
                            new String[]{permission}, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                } catch (Exception error) {
                    Log.e(TAG, "BattleCoreActivity.checkPermissions inner error: " + error.toString());
                }
            }
        } catch (Exception err) {
            Log.e(TAG, "BattleCoreActivity.checkPermissions error: " + err.toString());
        }
    }

    /**
     * Runs in one of two modes. With a permission, its OK button requests that permission. With
     * null, it shows the settings texts and its OK button opens the app details screen. Cancelling
     * in either mode only shows a toast.
     */
    private static void showRationaleWindow(final String permission, final Localizations localizations) {
        // The dialog uses the Material alert theme, which exists only from Lollipop on; on older
        // versions no dialog appears.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                UnityPlayer.currentActivity, android.R.style.Theme_Material_Light_Dialog_Alert));
        // Cancelable so the back key dismisses it, which runs the OnCancelListener below and shows
        // the same toast as the Cancel button.
        builder.setCancelable(true).setTitle(localizations.rationaleHeader)
                .setMessage(permission == null ? localizations.rationaleSettingsDescription : localizations.rationaleDescription)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(UnityPlayer.currentActivity, permission == null ?
                                        localizations.rationaleSettingsCanceledToast : localizations.rationaleCanceledToast, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Toast.makeText(UnityPlayer.currentActivity, permission == null ?
                        localizations.rationaleSettingsCanceledToast : localizations.rationaleCanceledToast, Toast.LENGTH_SHORT)
                        .show();
            }
        });

        // The null permission marks the settings mode used by onRequestPermissionsResult. The URI
        // "package:<own package name>" points the settings screen at this app.
        if (permission == null) {
            builder.setPositiveButton(localizations.rationaleSettingsOkButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
                    intent.setData(uri);
                    UnityPlayer.currentActivity.startActivityForResult(intent, OPEN_APPLICATION_SETTINGS_REQUEST_CODE);
                }
            });
        } else {
            // Failures are caught and logged here because this runs later from a click, outside
            // the try block of checkPermissions.
            builder.setPositiveButton(localizations.rationaleOkButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
                                new String[]{permission}, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                    } catch (Exception error) {
                        Log.e(TAG, "BattleCoreActivity.checkPermissions inner error: " + error.toString());
                    }
                }
            });
        }
        // Touching outside does not dismiss the dialog, so it only closes through a button or the
        // back key, and each of these ends in a request, the settings screen or a toast.
        final AlertDialog dialog = builder.create();
        // disable hiding by touching outside window
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Called by the activity with the system's answer. Only single-permission answers to
     * REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS are handled. A cancelled request has empty arrays and
     * fails the length check, so grantResults[0] is never read then.
     */
    static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                // Rationale window will be shown only if system settings will block access to permission request.
                if ((permissions.length == 1) && (grantResults[0] == PackageManager.PERMISSION_DENIED)) {
                    boolean showAgainRequest = ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity,
                            permissions[0]);
                    // Example: a first direct request denied with "don't ask again" shows the
                    // settings dialog. A request that went through the explanation dialog has the
                    // flag set, so it ends without a second dialog.
                    if (!showAgainRequest && !rationaleShowedFromCheck) {
                        showRationaleWindow(null, localizations);
                    }
                }
                // The granted permission's name string is passed as the message argument.
                if (permissions.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UnityPlayer.UnitySendMessage("MainObject", "PermissionsGranted", permissions[0]);
                }
            }
        }
    }
}
