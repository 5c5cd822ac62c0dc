/*
 * Callback interface whose single method hands an implementer a list of file strings.
 */
package com.dalvolor.osnativefuncs;

import java.util.ArrayList;

public interface PrintRangeSettingListener {
	public void callCaptureScreen(ArrayList<String> files);
}
