/*
 * Declares a support-library Fragment subclass with no overrides of its own.
 */
package com.prilarel.infinity999sdk.Page01;

import android.support.v4.app.Fragment;

public class LoginFragment extends Fragment {
}
