/*
 * Shows a Dialog built elsewhere: setDialog stores it and onCreateDialog returns it, so setDialog
 * has to be called before the fragment is shown, or null is returned.
 */
package ralbelor.aayla.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ErrorDialogFragment extends DialogFragment {
    private Dialog mDialog = null;

    public ErrorDialogFragment () {
        super();
    }

    public void setDialog(Dialog dialog) {
        mDialog = dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return mDialog;
    }
}
