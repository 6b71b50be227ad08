/*
 * Shows a list of Bill items, one row per item, inflated from the layout given to the constructor.
 * Each row writes the bill's order number and phone, after their labels, into two text views.
 */
package cn.ixrivel.lgyxscanner.view;

import android.content.Context;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.ixrivel.lgyxscanner.R;
import cn.ixrivel.lgyxscanner.entity.Bill;

import java.util.List;

public class BillAdapter extends ArrayAdapter
{
    private final int resourceId;

    public BillAdapter(@NonNull Context context, int textViewResourceId, @NonNull List<Bill> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The adapter is raw, so getItem returns Object and is cast here; the list must hold only
        // Bill objects or this throws ClassCastException.
        Bill bill = (Bill) getItem(position);

        View view = LayoutInflater.from(getContext()).inflate(resourceId, null);
        TextView billOrderNo = view.findViewById(R.id.bill_order_no);
        TextView billPhone = view.findViewById(R.id.bill_phone);

        // A null order number or phone shows as the word null after the label, because string
        // concatenation turns null into that text.
        billOrderNo.setText("单号：" + bill.getOrderNo());
        billPhone.setText("手机：" + bill.getPhone());

        return view;
    }
}
