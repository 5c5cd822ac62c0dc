package dalvolor.printingframework;

import com.dalvolor.mfp.DeviceManager;
import com.dalvolor.mfp.Mfp;

/**
 * Holds shared, lazily created library objects.
 */
public class Proxy {
	
	/**
	 * Shared DeviceManager, created on first use.
	 */
	private static DeviceManager deviceManager;

	/**
	 * Shared Mfp, created on first use.
	 */
	private static Mfp mfp;

	/**
	 * Gets the DeviceManager.
	 * 
	 * @return the DeviceManager.
	 */
	public static DeviceManager getDeviceManager() {
		// Created on the first call; every later caller, including each SearchJob, gets the same
		// instance.
		if (null == deviceManager) {
			deviceManager = new DeviceManager();
		}
		return deviceManager;
	}

	/**
	 * Gets the Mfp.
	 * 
	 * @return the Mfp.
	 */
	public static Mfp getMfp() {
		if (null == mfp) {
			mfp = new Mfp();
		}
		return mfp;
	}
}
