/*
 * Declares a support-library FragmentActivity subclass with no overrides of its own.
 */
package com.prilarel.infinity999sdk.Page01;

import android.support.v4.app.FragmentActivity;

public class LoginActivity extends FragmentActivity {
}
