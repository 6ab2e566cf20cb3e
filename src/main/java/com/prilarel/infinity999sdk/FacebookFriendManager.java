/*
 * Fetches a user's invitable or friend-list entries from the Facebook Graph API and opens the game
 * request dialog to invite friends. Each fetch first checks the current access token for both
 * public_profile and user_friends. If a permission is missing or there is no token, it starts a
 * login that asks for both and resumes the fetch from the login callback. The first page comes
 * from a GraphRequest. Later pages are read over plain HTTP from the paging next URL on a new
 * thread and appended to one list until no next URL remains. All login and dialog callbacks depend
 * on the host activity forwarding onActivityResult into this object.
 */
package com.prilarel.infinity999sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.prilarel.infinity999sdk.Model.FBFriendData;
import com.prilarel.infinity999sdk.Utility.JSONParserUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendManager {

    /**
     * Activity that launches the login screen and the game request dialog.
     */
    private Activity myActivity;
    /**
     * Created once per manager and shared by every login and dialog callback registered here; it
     * only receives results passed in through onActivityResult.
     */
    private CallbackManager fbCallbackManager;

    public FacebookFriendManager(final Activity activity) {
        this.myActivity = activity;
        this.fbCallbackManager = CallbackManager.Factory.create();
    }

    /**
     * The host activity must call this from its own onActivityResult; otherwise no login or dialog
     * callback registered by this class ever runs.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if(this.fbCallbackManager != null) {
            this.fbCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reports only through the listener and never returns data directly. With a token holding both
     * permissions the fetch starts at once. Otherwise the user goes through login, and the
     * listener may get a cancel. It may also get a failure with a null list if login errors or a
     * permission is still not granted.
     */
    public void getInvitableFriendList(final FacebookFriendModel.OnInfinity999GetInvitableFacebookFriendListener listener) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken != null) {
            // A token that lacks either permission takes the same login path as having no token at
            // all.
            if (accessToken.getPermissions().contains("public_profile") &&
                    accessToken.getPermissions().contains("user_friends")) {
                this.requestInvitableFriendList(listener);
            } else {
                // The callback is registered on the shared LoginManager before login starts, so
                // the login result routed through fbCallbackManager reaches it.
                LoginManager.getInstance().registerCallback(this.fbCallbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                // get friend list
                                if(loginResult.getRecentlyGrantedPermissions().contains("public_profile") &&
                                        loginResult.getRecentlyGrantedPermissions().contains("user_friends")) {
                                    requestInvitableFriendList(listener);
                                } else {
                                    // can't get friend list because a required permission was not granted
                                    if (listener != null) {
                                        // A permission refusal is reported as a failure with a
                                        // null list, not as a cancel.
                                        Exception exception = new Exception("missing some facebook permissions");
                                        listener.onRequestInvitableFriendFailure(null, exception);
                                    }
                                }
                            }

                            @Override
                            public void onCancel() {
                                if (listener != null) {
                                    listener.onRequestInvitableFriendCancel();
                                }
                            }

                            @Override
                            public void onError(FacebookException e) {
                                if (listener != null) {
                                    listener.onRequestInvitableFriendFailure(null, e);
                                }
                            }
                        });

                // The login result arrives later through onActivityResult, so this method returns
                // before any listener call.
                LoginManager.getInstance().logInWithReadPermissions(this.myActivity, Arrays.asList("public_profile", "user_friends"));
            }
        } else {
            // No token at all: the same login-then-fetch flow as the branch above.
            LoginManager.getInstance().registerCallback(this.fbCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            // get friend list
                            if(loginResult.getRecentlyGrantedPermissions().contains("public_profile") &&
                                    loginResult.getRecentlyGrantedPermissions().contains("user_friends")) {
                                requestInvitableFriendList(listener);
                            } else {
                                // can't get friend list because a required permission was not granted
                                if (listener != null) {
                                    Exception exception = new Exception("missing some facebook permissions");
                                    listener.onRequestInvitableFriendFailure(null, exception);
                                }
                            }
                        }

                        @Override
                        public void onCancel() {
                            if (listener != null) {
                                listener.onRequestInvitableFriendCancel();
                            }
                        }

                        @Override
                        public void onError(FacebookException e) {
                            if (listener != null) {
                                listener.onRequestInvitableFriendFailure(null, e);
                            }
                        }
                    });

            LoginManager.getInstance().logInWithReadPermissions(this.myActivity, Arrays.asList("public_profile", "user_friends"));
        }
    }

    /**
     * Each call makes its own friend_list, so separate fetches never mix items. The first page is
     * requested from /me/invitable_friends with the token current at call time. Its items are
     * appended, then requestNextInvitableFriendListIfExisted decides whether more pages follow.
     */
    private void requestInvitableFriendList(final FacebookFriendModel.OnInfinity999GetInvitableFacebookFriendListener listener) {
        final ArrayList<JSONObject> friend_list = new ArrayList<>();

        GraphRequest request = GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/invitable_friends",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // A Graph error reports a null list with the error's exception. A JSON
                        // error reports the items gathered so far.
                        if(response.getError() == null) {
                            try {
                                // The raw body is parsed into a JSONObject so both its data array
                                // and its paging block can be read.
                                JSONObject json_root = new JSONObject(response.getRawResponse());
                                JSONArray json_data_array = json_root.getJSONArray("data");

                                for (int i = 0; i < json_data_array.length(); i++) {
                                    JSONObject data_item = json_data_array.getJSONObject(i);
                                    friend_list.add(data_item);
                                }

                                // Paging and the final listener call are handed to the page
                                // follower, which owns the rest of this fetch.
                                requestNextInvitableFriendListIfExisted(json_root, friend_list, listener);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (listener != null) {
                                    listener.onRequestInvitableFriendFailure(convertFriendJSONArrayToFriendDataList(friend_list), e);
                                }
                            }
                        } else {
                            if(listener != null) {
                                listener.onRequestInvitableFriendFailure(null, response.getError().getException());
                            }
                        }
                    }
                });

        Bundle parameters = new Bundle();
        // Requests the name fields and a 200 by 200 picture. Conversion reads picture.data.url, so
        // without picture every conversion stops at the first item.
        parameters.putString("fields", "id,name,first_name,last_name,middle_name,picture.width(200).height(200)");
        request.setParameters(parameters);
        // Returns immediately; onCompleted runs later, when the Graph response arrives.
        request.executeAsync();
    }

    /**
     * Page follower that reports success when json_root has no paging block or paging has an empty
     * next value. Otherwise it downloads the next URL, appends that page's data items to the same
     * friend_list, and calls itself with the new page. Example: pages of 25, 25 and 10 items,
     * where only the first two carry a next URL, give three passes and a success list of 60.
     */
    private void requestNextInvitableFriendListIfExisted(final JSONObject json_root, final ArrayList<JSONObject> friend_list, final FacebookFriendModel.OnInfinity999GetInvitableFacebookFriendListener listener) {
        try {
            // No paging block means this was the last page, so the collected list is final.
            if (json_root.has("paging") == false) {
                if(listener != null) {
                    listener.onRequestInvitableFriendSuccess(convertFriendJSONArrayToFriendDataList(friend_list));
                }
            } else {
                JSONObject json_paging = json_root.getJSONObject("paging");
                String next_url_string = JSONParserUtil.getString(json_paging, "next");
                // An empty or null next value ends paging with success, just as a missing paging
                // block does.
                if(!TextUtils.isEmpty(next_url_string)) {
                    // The next page is read with a plain URL connection, not a GraphRequest. The
                    // callbacks below run on that worker thread, so the listener is called off the
                    // thread that started the fetch.
                    this.getUrlContents(next_url_string,
                            new OnConnectionListener() {
                                @Override
                                public void onSuccess(String content) {
                                    try {
                                        // Shadows the outer json_root with the page just
                                        // downloaded, so the recursive call inspects that page's
                                        // paging block.
                                        JSONObject json_root = new JSONObject(content);
                                        JSONArray json_data_array = json_root.getJSONArray("data");

                                        for(int i=0; i<json_data_array.length(); i++) {
                                            JSONObject data_item = json_data_array.getJSONObject(i);
                                            friend_list.add(data_item);
                                        }

                                        requestNextInvitableFriendListIfExisted(json_root, friend_list, listener);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        if(listener != null) {
                                            // A page that fails to parse reports failure along
                                            // with the converted items from all earlier pages.
                                            listener.onRequestInvitableFriendFailure(convertFriendJSONArrayToFriendDataList(friend_list), e);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    if(listener != null) {
                                        // A failed download likewise reports the items gathered
                                        // before it.
                                        listener.onRequestInvitableFriendFailure(convertFriendJSONArrayToFriendDataList(friend_list), e);
                                    }
                                }
                            });
                } else {
                    if(listener != null) {
                        listener.onRequestInvitableFriendSuccess(convertFriendJSONArrayToFriendDataList(friend_list));
                    }
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
            if(listener != null) {
                listener.onRequestInvitableFriendFailure(convertFriendJSONArrayToFriendDataList(friend_list), e);
            }
        }
    }

    /**
     * Same permission check and login flow as getInvitableFriendList, but it reports through the
     * installed-friend listener and finishes in requestInstalledFriendList.
     */
    public void getInstalledFriendList(final FacebookFriendModel.OnInfinity999GetInstalledFacebookFriendListener listener) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken != null) {
            if (accessToken.getPermissions().contains("public_profile") &&
                    accessToken.getPermissions().contains("user_friends")) {
                this.requestInstalledFriendList(listener);
            } else {
                LoginManager.getInstance().registerCallback(this.fbCallbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                // get friend list
                                if(loginResult.getRecentlyGrantedPermissions().contains("public_profile") &&
                                        loginResult.getRecentlyGrantedPermissions().contains("user_friends")) {
                                    requestInstalledFriendList(listener);
                                } else {
                                    // can't get friend list because a required permission was not granted
                                    if (listener != null) {
                                        Exception exception = new Exception("missing some facebook permissions");
                                        listener.onRequestInstalledFriendFailure(null, exception);
                                    }
                                }
                            }

                            @Override
                            public void onCancel() {
                                if (listener != null) {
                                    listener.onRequestInstalledFriendCancel();
                                }
                            }

                            @Override
                            public void onError(FacebookException e) {
                                if (listener != null) {
                                    listener.onRequestInstalledFriendFailure(null, e);
                                }
                            }
                        });

                LoginManager.getInstance().logInWithReadPermissions(this.myActivity, Arrays.asList("public_profile", "user_friends"));
            }
        } else {
            LoginManager.getInstance().registerCallback(this.fbCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            // get friend list
                            if(loginResult.getRecentlyGrantedPermissions().contains("public_profile") &&
                                    loginResult.getRecentlyGrantedPermissions().contains("user_friends")) {
                                requestInstalledFriendList(listener);
                            } else {
                                // can't get friend list because a required permission was not granted
                                if (listener != null) {
                                    Exception exception = new Exception("missing some facebook permissions");
                                    listener.onRequestInstalledFriendFailure(null, exception);
                                }
                            }
                        }

                        @Override
                        public void onCancel() {
                            if (listener != null) {
                                listener.onRequestInstalledFriendCancel();
                            }
                        }

                        @Override
                        public void onError(FacebookException e) {
                            if (listener != null) {
                                listener.onRequestInstalledFriendFailure(null, e);
                            }
                        }
                    });

            LoginManager.getInstance().logInWithReadPermissions(this.myActivity, Arrays.asList("public_profile", "user_friends"));
        }
    }

    /**
     * Same page-collection scheme as the invitable fetch, but the first page comes from
     * newMyFriendsRequest. The jsonArray argument is ignored and the raw body is parsed, so the
     * paging block can be read.
     */
    private void requestInstalledFriendList(final FacebookFriendModel.OnInfinity999GetInstalledFacebookFriendListener listener) {
        final ArrayList<JSONObject> friend_list = new ArrayList<>();

        GraphRequest request = GraphRequest.newMyFriendsRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(JSONArray jsonArray, GraphResponse response) {
                        // A Graph error gives a null list; a JSON error gives the items collected
                        // so far.
                        if(response.getError() == null) {
                            try {
                                JSONObject json_root = new JSONObject(response.getRawResponse());
                                JSONArray json_data_array = json_root.getJSONArray("data");

                                for (int i = 0; i < json_data_array.length(); i++) {
                                    JSONObject data_item = json_data_array.getJSONObject(i);
                                    friend_list.add(data_item);
                                }

                                requestNextInstalledFriendListIfExisted(json_root, friend_list, listener);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (listener != null) {
                                    listener.onRequestInstalledFriendFailure(convertFriendJSONArrayToFriendDataList(friend_list), e);
                                }
                            }
                        } else {
                            if(listener != null) {
                                listener.onRequestInstalledFriendFailure(null, response.getError().getException());
                            }
                        }
                    }
                });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,first_name,last_name,middle_name,picture.width(200).height(200)");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Same page-following rules as requestNextInvitableFriendListIfExisted, reporting through the
     * installed-friend listener.
     */
    private void requestNextInstalledFriendListIfExisted(final JSONObject json_root, final ArrayList<JSONObject> friend_list, final FacebookFriendModel.OnInfinity999GetInstalledFacebookFriendListener listener) {
        try {
            if (json_root.has("paging") == false) {
                if(listener != null) {
                    listener.onRequestInstalledFriendSuccess(convertFriendJSONArrayToFriendDataList(friend_list));
                }
            } else {
                JSONObject json_paging = json_root.getJSONObject("paging");
                String next_url_string = JSONParserUtil.getString(json_paging, "next");
                if(!TextUtils.isEmpty(next_url_string)) {
                    this.getUrlContents(next_url_string,
                            new OnConnectionListener() {
                                @Override
                                public void onSuccess(String content) {
                                    try {
                                        // Replaces json_root with the downloaded page before
                                        // recursing.
                                        JSONObject json_root = new JSONObject(content);
                                        JSONArray json_data_array = json_root.getJSONArray("data");

                                        for(int i=0; i<json_data_array.length(); i++) {
                                            JSONObject data_item = json_data_array.getJSONObject(i);
                                            friend_list.add(data_item);
                                        }

                                        requestNextInstalledFriendListIfExisted(json_root, friend_list, listener);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        if(listener != null) {
                                            listener.onRequestInstalledFriendFailure(convertFriendJSONArrayToFriendDataList(friend_list), e);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    if(listener != null) {
                                        listener.onRequestInstalledFriendFailure(convertFriendJSONArrayToFriendDataList(friend_list), e);
                                    }
                                }
                            });
                } else {
                    if(listener != null) {
                        listener.onRequestInstalledFriendSuccess(convertFriendJSONArrayToFriendDataList(friend_list));
                    }
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
            if(listener != null) {
                listener.onRequestInstalledFriendFailure(convertFriendJSONArrayToFriendDataList(friend_list), e);
            }
        }
    }

    /**
     * Builds one FBFriendData per JSON item, in list order. A JSONException from an item without
     * picture.data ends the loop, so the result holds only the items before it. The returned list
     * is never null, and empty input gives an empty list.
     */
    private ArrayList<FBFriendData> convertFriendJSONArrayToFriendDataList(final ArrayList<JSONObject> json_friend_list) {
        ArrayList<FBFriendData> friend_items = new ArrayList<>();
        try {
            for (int i = 0; i < json_friend_list.size(); i++) {
                JSONObject data_item = json_friend_list.get(i);
                // Read before any field is set, so an item missing picture or picture.data adds
                // nothing.
                JSONObject tmp_data = data_item.getJSONObject("picture").getJSONObject("data");

                FBFriendData item = new FBFriendData();
                // The Graph id is stored as inviteToken.
                item.inviteToken = JSONParserUtil.getString(data_item, "id");
                item.name = JSONParserUtil.getString(data_item, "name");
                item.firstName = JSONParserUtil.getString(data_item, "first_name");
                item.middleName = JSONParserUtil.getString(data_item, "middle_name");
                item.lastName = JSONParserUtil.getString(data_item, "last_name");
                item.profileImageUrl = JSONParserUtil.getString(tmp_data, "url");
                friend_items.add(item);
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }

        return friend_items;
    }

    /**
     * Opens the dialog with no preset recipients, leaving the recipient choice to the dialog.
     */
    public void inviteFriend(final String title, final String message, final FacebookFriendModel.OnInfinity999InviteFriendListener listener) {
        this.inviteFriend(title, message, null, listener);
    }

    /**
     * Opens the game request dialog and reports its outcome through the listener once the activity
     * result reaches onActivityResult.
     */
    public void inviteFriend(final String title, final String message, final ArrayList<String> recipient_invite_tokens, final FacebookFriendModel.OnInfinity999InviteFriendListener listener) {
        // set to invite friends

        String recipient_append_string = null;
        // Joins the tokens with commas; for example [a, b, c] becomes a,b,c. A null or empty list
        // leaves the string null, so setTo gets null.
        if(recipient_invite_tokens != null) {
            for(int i=0; i<recipient_invite_tokens.size(); i++) {
                if(i == 0) {
                    recipient_append_string = recipient_invite_tokens.get(i);
                } else {
                    recipient_append_string += "," + recipient_invite_tokens.get(i);
                }
            }
        }

        GameRequestDialog requestDialog = new GameRequestDialog(this.myActivity);
        // A new dialog and callback are created on each call, both tied to the shared
        // fbCallbackManager.
        requestDialog.registerCallback(this.fbCallbackManager,
                new FacebookCallback<GameRequestDialog.Result>() {
                    @Override
                    public void onSuccess(GameRequestDialog.Result result) {
                        if(listener != null) {
                            listener.onInviteFriendSuccess(result);
                        }
                    }

                    @Override
                    public void onError(FacebookException error) {
                        if(listener != null) {
                            listener.onInviteFriendFailure(error);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if(listener != null) {
                            listener.onInviteFriendCancel();
                        }
                    }
                });

        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(message)
                .setTitle(title)
                .setTo(recipient_append_string)
                .build();
        requestDialog.show(content);
    }

    /**
     * Reads the whole body on a new thread and appends a newline after every line, so two lines x
     * and y give "x\ny\n". It passes the text to onSuccess on that same thread. Any exception from
     * building the URL, connecting or reading goes to onFailure.
     */
    private void getUrlContents(final String theUrl, final OnConnectionListener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder content = new StringBuilder();
                BufferedReader bufferedReader = null;

                try {
                    URL url = new URL(theUrl);
                    URLConnection urlConnection = url.openConnection();
                    bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        content.append(line + "\n");
                    }
                    // Closed here after a full read; the finally block closes it again, which has
                    // no effect on an already closed reader.
                    bufferedReader.close();

                    // onSuccess runs inside the try, so an unchecked exception thrown by it is
                    // caught and then also delivered to onFailure.
                    if(listener != null) {
                        listener.onSuccess(content.toString());
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    if(listener != null) {
                        listener.onFailure(e);
                    }
                } finally {
                    // a failed read leaves the reader open
                    try {
                        if(bufferedReader != null) {
                            bufferedReader.close();
                        }
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Starts the read and returns right away; results arrive only through the listener.
        thread.start();
    }

    /**
     * Callback pair for getUrlContents: onSuccess gets the full body text, and onFailure gets the
     * exception that stopped the fetch.
     */
    private interface OnConnectionListener
    {
        void onSuccess(String message);
        void onFailure(Exception exception);
    }


}
