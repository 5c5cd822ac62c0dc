/*
 * Callback that receives a resolved IP address string, or an empty string on failure or timeout.
 */
package com.dalvolor.mfp;

interface NBTResolverListener {
    void onNBTResolved(String result);
}
