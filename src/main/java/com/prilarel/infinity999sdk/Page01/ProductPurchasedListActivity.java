/*
 * Declares an Activity subclass with no overrides, so base Activity behavior applies.
 */
package com.prilarel.infinity999sdk.Page01;

import android.app.Activity;

public class ProductPurchasedListActivity extends Activity {
}
