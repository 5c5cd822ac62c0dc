/*
 * Receives a resolved address, empty on failure or timeout, together with its host.
 */
package com.dalvolor.mfp;

interface DNSResolverListener {
	public void onDNSResolved(String ipAddr, String host);
}
