/*
 * Stand-in for Google App Invites (not served): reads the ids of the invitations sent from the
 * result of the invite screen, which lists them as a String[] extra.
 */
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

public final class AppInviteInvitation {
    private static final String EXTRA_INVITATION_IDS =
            "com.google.android.gms.invites.RESULT_INVITATION_IDS";

    private AppInviteInvitation() {
    }

    public static String[] getInvitationIds(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return new String[0];
        }
        String[] ids = data.getStringArrayExtra(EXTRA_INVITATION_IDS);
        return ids != null ? ids : new String[0];
    }
}
