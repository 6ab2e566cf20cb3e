/*
 * Holds the listener interfaces FacebookFriendManager uses to report friend-list fetches and
 * invitations, each with success, cancel and failure callbacks. A list failure may carry null when
 * login or the first Graph request fails, or the friends gathered before a later error.
 */
package com.prilarel.infinity999sdk;

import com.facebook.share.widget.GameRequestDialog;
import com.prilarel.infinity999sdk.Model.FBFriendData;

import java.util.ArrayList;

public class FacebookFriendModel {

    public interface OnInfinity999GetInvitableFacebookFriendListener {
        void onRequestInvitableFriendSuccess(final ArrayList<FBFriendData> friend_list);
        void onRequestInvitableFriendCancel();
        void onRequestInvitableFriendFailure(final ArrayList<FBFriendData> friend_list, final Exception e);
    }

    public interface OnInfinity999GetInstalledFacebookFriendListener {
        void onRequestInstalledFriendSuccess(final ArrayList<FBFriendData> friend_list);
        void onRequestInstalledFriendCancel();
        void onRequestInstalledFriendFailure(final ArrayList<FBFriendData> friend_list, final Exception e);
    }

    public interface OnInfinity999InviteFriendListener {
        /**
         * Receives the SDK's dialog result unchanged.
         */
        void onInviteFriendSuccess(final GameRequestDialog.Result result);
        void onInviteFriendCancel();
        void onInviteFriendFailure(final Exception e);
    }

}
