/*
 * Declares an interface with no members, so implementing it requires nothing.
 */
package com.prilarel.infinity999sdk.Callback01;

public interface MemberCallback {
}
