/*
 * Feeds a RecyclerView from a list of bills that the activity also holds, and binds each bill to
 * one row showing order number, phone, sequence and counter. Tapping a row's delete icon asks
 * ScanAllActivity to show a confirmation. Confirming removes that bill from the shared list,
 * refreshes the rows and then tells the activity to refresh its bill count. refreshData lets the
 * activity redraw after it has changed the list itself.
 */
package cn.ixrivel.lgyxscanner.view;

import android.content.DialogInterface;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixrivel.lgyxscanner.R;
import cn.ixrivel.lgyxscanner.ScanAllActivity;
import cn.ixrivel.lgyxscanner.entity.Bill;
import cn.ixrivel.lgyxscanner.entity.Condition;

import java.util.List;

public class BillRecycleViewAdapter extends RecyclerView.Adapter<BillRecycleViewAdapter.ViewHolder>
{
    /**
     * This is the caller's list reference, so removals made here are visible to ScanAllActivity,
     * and changes made there need refreshData.
     */
    private List<Bill> mBillList;
    private Condition mCondition;

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView txtOrderNo;
        TextView txtPhone;
        TextView txtSequence;
        TextView txtCounter;
        ImageView ivDelete;

        public ViewHolder(View view)
        {
            super(view);
            txtOrderNo = view.findViewById(R.id.tvBillCode);
            txtPhone = view.findViewById(R.id.tvReceiverPhone);
            // The sequence is shown in the view with id tvReceiverName, and the counter in
            // tvCustomCode.
            txtSequence = view.findViewById(R.id.tvReceiverName);
            txtCounter = view.findViewById(R.id.tvCustomCode);
            ivDelete = view.findViewById(R.id.ivDelete);
        }
    }

    private ScanAllActivity mScanAllActivity;

    public BillRecycleViewAdapter(List<Bill> billList, Condition condition, ScanAllActivity scanAllActivity)
    {
        mBillList = billList;
        mCondition = condition;
        mScanAllActivity = scanAllActivity;
    }

    public void refreshData()
    {
        // Rebinds every row, because the adapter cannot tell which entries the activity changed.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bill_item1, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position)
    {
        Bill bill = mBillList.get(position);
        holder.txtOrderNo.setText(bill.getOrderNo());

        holder.txtPhone.setText(bill.getPhone());
        // The sequence is prefixed with its label only when present.
        if ( bill.getSequence() != null && bill.getSequence().length() > 0 )
        {
            holder.txtSequence.setText("序号：" + bill.getSequence());
        }
        else
        {
            // A recycled holder still carries the previous row's text, so an empty value must be
            // written explicitly.
            holder.txtSequence.setText("");
        }

        if ( bill.getCounter() != null && bill.getCounter().length() > 0 )
        {
            // The counter is prefixed with its label only when present, and cleared otherwise for
            // the same reason as the sequence.
            holder.txtCounter.setText("货柜号：" + bill.getCounter());
        }
        else
        {
            holder.txtCounter.setText("");
        }

        final String orderNo = bill.getOrderNo();

        holder.ivDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The bill itself is removed, so a second confirm for the same row removes
                        // nothing. The full notifyDataSetChanged rebinds every row so the later
                        // rows capture their new positions. The activity's count is refreshed
                        // after the list has changed.
                        mBillList.remove(bill);
                        BillRecycleViewAdapter.this.notifyItemRemoved(position);
                        BillRecycleViewAdapter.this.notifyDataSetChanged();
                        mScanAllActivity.refreshBillListCount();
                        dialog.dismiss();
                    }
                };

                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                };

                // The order number in the confirmation text is read from the list at click time,
                // using the position captured when the row was bound.
                String currentNo = mBillList.get(position).getOrderNo();
                mScanAllActivity.showConfirmlAlertDialog("是否删除单号" + currentNo + "？",
                        "警告", confirmListener, cancelListener);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        // The row count follows the shared list directly, so removing a bill shrinks it
        // immediately.
        return mBillList.size();
    }
}
