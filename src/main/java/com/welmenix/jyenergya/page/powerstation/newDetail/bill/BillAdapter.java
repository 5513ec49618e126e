/*
 * Binds MonthDataBean rows to item_bill views. Each row shows a month name and a date range from
 * DateTimeExample.getMonthInfo, the consumption value and, when a price is set, the cost. The
 * adapter keeps the list it is given rather than a copy, so the owner's in-place changes followed
 * by a notify call are what refresh it.
 */
package com.welmenix.jyenergya.page.powerstation.newDetail.bill;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.model.bean.MonthDataBean;
import com.welmenix.jyenergya.model.bean.MonthInfo;
import com.welmenix.jyenergya.util.DateTimeExample;

import java.text.DecimalFormat;
import java.util.List;

public class BillAdapter extends RecyclerView.Adapter<BillAdapter.BillViewHolder> {
    private List<MonthDataBean> billList;

    public BillAdapter(List<MonthDataBean> billList) {
        this.billList = billList;
    }

    @NonNull
    @Override
    public BillViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bill, parent, false);
        return new BillViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BillViewHolder holder, int position) {
        MonthDataBean monthData = billList.get(position);

        // The year comes from the first four characters of Year, which must be digits or parseInt
        // throws; BillActivity fills Year with the queried date string.
        MonthInfo monthInfo = DateTimeExample.getMonthInfo(Integer.parseInt(monthData.Year.substring(0,4)), monthData.Month);

        holder.tv_month.setText(monthInfo.getMonthInEnglish());
        holder.tv_date_range.setText(monthInfo.getDateRange());

        // Pattern "0.00" always prints two decimals and at least one integer digit: 0.5 gives
        // "0.50" and 3 gives "3.00".
        DecimalFormat decimalFormat = new DecimalFormat("0.00");

        holder.tv_consumption.setText(decimalFormat.format(monthData.value));
        // Cost is shown only when price is above 0.01, for example price 0.5 and value 120 give
        // "60.00". Otherwise tv_cost is emptied, as a reused row may show another month's cost.
        if(monthData.price > 0.01)
        holder.tv_cost.setText(decimalFormat.format(monthData.price * monthData.value));
        else
        holder.tv_cost.setText("");
    }

    @Override
    public int getItemCount() {
        return billList.size();
    }

    /**
     * Looks the four text views up once per inflated row, so binding only sets text.
     */
    public static class BillViewHolder extends RecyclerView.ViewHolder {
        TextView tv_month;
        TextView tv_date_range;
        TextView tv_cost;
        TextView tv_consumption;

        public BillViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_month = itemView.findViewById(R.id.tv_month);
            tv_date_range = itemView.findViewById(R.id.tv_date_range);
            tv_cost = itemView.findViewById(R.id.tv_cost);
            tv_consumption = itemView.findViewById(R.id.tv_consumption);
        }
    }
}
