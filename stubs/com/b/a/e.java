// Stand-in for the cross-promotion library's dialog (obfuscated com.b.a.e), which is not served here.
// No list of promoted apps can be fetched here: the dialog says so; its first button calls the listener,
// its second only closes it.
package com.b.a;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class e extends DialogFragment {

    public interface d {
        void a();
    }

    private d listener;

    public static void a(Context context) {
        // prefetch of the promoted apps: there is no promotion server to fetch them from
    }

    public e a(d listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage("No promoted apps are available.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.a();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
