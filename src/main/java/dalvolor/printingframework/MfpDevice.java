/*
 * Holds what a search reports for one device: three JSON strings and a local id. The discovery
 * session reads only mibInfoJsonString and localId.
 */
package dalvolor.printingframework;

public class MfpDevice {

    String mibInfoJsonString;
    String localId;
    String mfpInfoJsonString;
    String deviceCapabilityJsonString;

    MfpDevice(String mibInfoJsonString, String mfpInfoJsonString, String deviceCapabilityJsonString, String localID){
        this.mibInfoJsonString = mibInfoJsonString;
        this.localId = localID;
        this.mfpInfoJsonString = mfpInfoJsonString;
        this.deviceCapabilityJsonString = deviceCapabilityJsonString;
    }

}
