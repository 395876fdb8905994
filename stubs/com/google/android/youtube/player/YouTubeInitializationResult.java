// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no registry
// serves: why a player could not be initialized.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

public enum YouTubeInitializationResult {
    /** The YouTube app, which plays the videos, is not on the device: the user can install it. */
    SERVICE_MISSING,
    /** The API key given is empty. */
    DEVELOPER_KEY_INVALID;

    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING;
    }

    /** A dialog that offers to install the YouTube app; its result comes back with requestCode. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Install the YouTube app to play this video.")
                .setPositiveButton("Install", (dialog, which) -> activity.startActivityForResult(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + YouTubePlayerSupportFragment.YOUTUBE_PACKAGE)), requestCode))
                .create();
    }
}
