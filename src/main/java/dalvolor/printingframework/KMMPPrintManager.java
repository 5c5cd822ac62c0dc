/*
 * Process-wide holder that lets other code reach the print service currently connected and the
 * discovery session it last created. The single instance is built on the first getInstance call.
 * Both references start null and change only through their setters.
 */
package dalvolor.printingframework;

public class KMMPPrintManager {
    private KMMPPrintService mKMMPPrintService;
    private static KMMPPrintManager _KMMPPrintManagerInstance;
    private KMMPPrinterDiscoverySession mKMMPPrinterDiscoverySession;

    public static KMMPPrintManager getInstance() {
        if (_KMMPPrintManagerInstance == null) {
            synchronized (KMMPPrintManager.class) {
                _KMMPPrintManagerInstance = new KMMPPrintManager();
            }
        }

        return _KMMPPrintManagerInstance;
    }

    private KMMPPrintManager() {

    }

    public void setCurrentKMMPPrintService(KMMPPrintService kmmpPrintService) {
        mKMMPPrintService = kmmpPrintService;
    }

    public KMMPPrintService getKMMPPrintService() {
        return mKMMPPrintService;
    }

    public KMMPPrinterDiscoverySession getKMMPPrinterDiscoverySession() {
        return mKMMPPrinterDiscoverySession;
    }

    public void setKMMPPrinterDiscoverySession(KMMPPrinterDiscoverySession session) {
        mKMMPPrinterDiscoverySession = session;
    }
}
