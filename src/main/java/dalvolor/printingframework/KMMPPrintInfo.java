/*
 * Carries one saved printer's id, name and IP as a plain data holder, with no checks on its
 * values.
 */
package dalvolor.printingframework;

/**
 * One printer saved by hand: a row of the PrinterInfo table (printerid, printername, printerip).
 */
public class KMMPPrintInfo {
    private int id;
    private String printerName;
    private String printerIp;

    /**
     * Leaves id at 0 and both strings null, to be filled through the setters.
     */
    public KMMPPrintInfo() {
    }

    public KMMPPrintInfo(int id, String printerName, String printerIp) {
        this.id = id;
        this.printerName = printerName;
        this.printerIp = printerIp;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPrinterName() {
        return printerName;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public String getPrinterIp() {
        return printerIp;
    }

    public void setPrinterIp(String printerIp) {
        this.printerIp = printerIp;
    }
}
