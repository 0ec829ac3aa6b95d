/*
 * A dialog button handler that gives the file at UpdateActivity's downloadedPath to the system
 * viewer as an Android package archive, so the platform installer can open it.
 */
package com.norsato.station.gtg.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the package installer on the downloaded update, as AbstractPayActivity does for its
 * plugin.
 */
final class InstallDialogListener implements DialogInterface.OnClickListener {

    final UpdateActivity activity;

    InstallDialogListener(UpdateActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // downloadedPath is read when the button is clicked, not when the listener is built, so a
        // path set after the dialog was created is used; the file: scheme is put in front, e.g.
        // /sdcard/a.apk gives file:/sdcard/a.apk.
        intent.setDataAndType(Uri.parse("file:" + activity.downloadedPath),
                "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }
}
