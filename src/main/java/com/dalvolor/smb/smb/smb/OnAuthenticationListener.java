/*
 * Single-method callback that hands an SMBAccount to its listener.
 */
package com.dalvolor.smb.smb.smb;

import com.dalvolor.smb.smb.model.SMBAccount;

public interface OnAuthenticationListener {

  void authenticationListener(SMBAccount smbAccount);

}
