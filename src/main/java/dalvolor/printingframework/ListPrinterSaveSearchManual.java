/*
 * An adapter that shows each saved printer as one row with its name and IP, read from the given
 * KMMPPrintInfo list, which is also passed to the superclass.
 */
package dalvolor.printingframework;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalvolor.mobileprint.R;

import java.util.List;

public class ListPrinterSaveSearchManual extends ArrayAdapter<KMMPPrintInfo> {


    public final Activity mcontext;
    public List<KMMPPrintInfo> printerInfoList;
    public ListPrinterSaveSearchManual(Activity context, List<KMMPPrintInfo> printerInfoList) {
        super(context, R.layout.item_printer_add_manual, printerInfoList);
        mcontext = context;
        this.printerInfoList = printerInfoList;
    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = mcontext.getLayoutInflater();
        // A new row is inflated on every call; the view passed in for reuse is not used.
        View rowView = inflater.inflate(R.layout.item_printer_add_manual, null, true);

        TextView printerNameText = rowView.findViewById(R.id.list_name_printer_save);
        TextView printerIpText = rowView.findViewById(R.id.list_ip_printer_save);

        printerNameText.setText(printerInfoList.get(position).getPrinterName());
        printerIpText.setText(printerInfoList.get(position).getPrinterIp());

        return rowView;
    }

    @Override
    public int getCount() {
        // The count comes from the held list, so it follows changes to that list.
        return printerInfoList.size();
    }



}
