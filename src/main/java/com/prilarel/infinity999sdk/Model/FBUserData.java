/*
 * Holds a user's ID, name parts, gender and profile image URL as public strings, and toString
 * prints all seven fields in declaration order.
 */
package com.prilarel.infinity999sdk.Model;

import android.annotation.SuppressLint;

public class FBUserData {
    public String facebookID;
    public String name;
    public String firstName;
    public String middleName;
    public String lastName;
    public String gender;
    public String profileImageUrl;

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        return String.format("FBUserData{facebookID=%s, name=%s, firstName=%s, middleName=%s, lastName=%s, gender=%s, profileImageUrl=%s}",
                facebookID, name, firstName, middleName, lastName, gender, profileImageUrl);
    }
}
