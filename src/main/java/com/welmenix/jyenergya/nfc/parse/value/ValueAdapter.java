/*
 * Shows each variable of an NFC message as a RecyclerView row, filling its text from the
 * variable's fields and picking Chinese or English labels by the device language. Each row's read
 * button passes the variable and its row index straight to the listener. The write button first
 * checks the typed text, and calls the listener only with a number inside the variable's min..max
 * range. The first entry of the variable's table decides whether the remark and the write controls
 * appear. The adapter keeps no copy of the variables, so any edit it makes to them is seen by
 * whoever holds the message.
 */
package com.welmenix.jyenergya.nfc.parse.value;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.nfc.bean.NFCMessage;
import com.welmenix.jyenergya.nfc.bean.NFCVar;
import com.welmenix.jyenergya.util.KeyboardUtils;
import com.welmenix.jyenergya.util.Utils;
import com.hjq.toast.Toaster;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValueAdapter extends RecyclerView.Adapter<ValueAdapter.ViewHolder>
{
    /**
     * The message's own list; both the row count and every bound row come from it.
     */
    private List<NFCVar> varList;
    private OnButtonClickListener listener;
    private Map<Integer, Integer> indexMap;
    private Context context;

    public void setIndexMap(Map<Integer, Integer> indexMap) {
        this.indexMap = indexMap;
    }

    public Map<Integer, Integer> getIndexMap() {
        return indexMap;
    }
    public ValueAdapter(Context context, NFCMessage msg, OnButtonClickListener listener) {
        this.context = context;
        this.varList = msg.vars;
        this.listener = listener;
        this.indexMap = new HashMap<>();
    }
    @Override
     public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_value, parent, false);
        return new ViewHolder(view);
    }

    @Override
     public void onBindViewHolder(ViewHolder holder, int position) {
        final NFCVar var = varList.get(position);

        holder.tvDefault.setText(var.range);

        // A missing or empty value is replaced in the variable itself, not just on screen, so
        // later binds and the caller also see "******".
        if(var.value == null || var.value.isEmpty())
        {
            var.value = "******";
        }
        holder.tvCurrentValue.setText(var.value);
        // The name here and the remark below choose between the Chinese and English fields with
        // the same check.
        if ( Utils.isSimplifiedChinese()) {
            holder.tvName.setText(var.desc);
        }else {
            holder.tvName.setText(var.descEn);
        }
        holder.tvName9.setText(var.defaultValue);
        // Restores the text last submitted through this row's write button, because a recycled row
        // would otherwise keep another variable's input.
        holder.editTextText.setText(var.unknown);
        // The lambda captures the position at bind time, and that is the index the listener
        // receives.
        holder.btnCurrent.setOnClickListener(view -> {
            if (listener != null) {
                listener.onCurrentButtonClick(var, position);
            }
        });

        // Each branch below sets every visibility explicitly, because a recycled row may still
        // carry the state left by another variable.
        if(var.table == null || var.table.size() == 0)
        {
            // No table: no remark, and nothing to write with.
            holder.tvReMark.setVisibility(View.GONE);
            holder.tvName11.setVisibility(View.GONE);
            holder.editTextText.setVisibility(View.GONE);
            holder.btnNew.setVisibility(View.GONE);
        }
        else {
            // Only the first table entry decides the remark and the write controls; no other entry
            // is read here.
            if(var.table.get(0).remark != null){
                if(var.table.get(0).remark.isEmpty())
                {
                    holder.tvReMark.setVisibility(View.GONE);
                    holder.tvReMark.setText("");
                }
                else
                {
                    holder.tvReMark.setVisibility(View.VISIBLE);
                    if ( Utils.isSimplifiedChinese()){
                        holder.tvReMark.setText(var.table.get(0).remark);
                    }else {
                        holder.tvReMark.setText(var.table.get(0).remarkEn);
                    }
                }
            }
            else
            {
                holder.tvReMark.setVisibility(View.GONE);
            }
            // An empty write memo hides the label, the input field and the write button together,
            // leaving only the read button.
            if(var.table.get(0).writeMemo.isEmpty()) {
                holder.tvName11.setVisibility(View.GONE);
                holder.editTextText.setVisibility(View.GONE);
                holder.btnNew.setVisibility(View.GONE);
            }else {
                holder.tvName11.setVisibility(View.VISIBLE);
                holder.editTextText.setVisibility(View.VISIBLE);
                holder.btnNew.setVisibility(View.VISIBLE);
            }
        }
        holder.btnNew.setOnClickListener(view -> {
            String inputText = holder.editTextText.getText().toString().trim(); // 获取输入框的值
            if (inputText.isEmpty()) {
                // 检查输入内容是否为空
                Toaster.show(R.string.cannot_empty);
                return;
            }
            // The text is stored before parsing and the range check, so even rejected input shows
            // again when the row is rebound.
            var.unknown = inputText;
            float input;
            try {
                // parseFloat also accepts forms such as "1e2" (giving 100) and "NaN"; NaN then
                // fails both comparisons below and gets the range message.
                input = Float.parseFloat(inputText);
            } catch (NumberFormatException e) {
                // Text that is no number (a lone "-" or ".") is no settable value either.
                Toaster.show(R.string.the_range_can_be_set);
                return;
            }
            KeyboardUtils.hideKeyboard(holder.editTextText);
            // Both bounds are inclusive: with min 0 and max 100, "100" is passed on and "100.5" is
            // rejected.
            if(input >= var.min && input <= var.max){
                if (listener != null) {
                    listener.onNewButtonClick(var, position, input);
                }
            }else {
                Toaster.show(R.string.the_range_can_be_set);
            }
        });
    }

    @Override
    public int getItemCount() {
        return varList.size();
    }


    /**
     * Looks up the row's views once, so binding does not search the layout each time.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView btnCurrent, btnNew, tvDefault, tvName, tvCurrentValue, tvName9, tvName11,tvReMark;
        public EditText editTextText;
        public ViewHolder(View itemView) {
            super(itemView);
            btnCurrent = itemView.findViewById(R.id.btnCurrent);
            btnNew = itemView.findViewById(R.id.btnNew);
            tvDefault = itemView.findViewById(R.id.tvDefault);
            tvName = itemView.findViewById(R.id.tvName);
            tvCurrentValue = itemView.findViewById(R.id.tvCurrentValue);
            editTextText = itemView.findViewById(R.id.editTextText);
            tvName9 = itemView.findViewById(R.id.tvName9);
            tvReMark = itemView.findViewById(R.id.tvReMark);
            tvName11 = itemView.findViewById(R.id.tvName11);
        }
    }

    /**
     * The read callback gets the variable and its row index; the write callback also gets the
     * parsed value, already checked against the range.
     */
    public interface OnButtonClickListener {
        void onCurrentButtonClick(NFCVar var, int index);
        void onNewButtonClick(NFCVar var, int index, float input);
    }
}
