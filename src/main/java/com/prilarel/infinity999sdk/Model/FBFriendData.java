/*
 * Holds a friend's invite token, name parts and profile image URL as public strings, and toString
 * prints every field in declaration order.
 */
package com.prilarel.infinity999sdk.Model;

import android.annotation.SuppressLint;

public class FBFriendData {
    public String inviteToken;
    public String name;
    public String firstName;
    public String middleName;
    public String lastName;
    public String profileImageUrl;

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        return String.format("FBFriendData{inviteToken=%s, name=%s, firstName=%s, middleName=%s, lastName=%s, profileImageUrl=%s}",
                inviteToken, name, firstName, middleName, lastName, profileImageUrl);
    }
}
