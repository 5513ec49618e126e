/*
 * Binds a list of NFCVar items, one row each, with a title in simplified Chinese or English, an
 * on/off switch tied to the item's value ("1" means on), and a nested list of time ranges taken
 * from the item's table. Flipping the switch writes "1" or "0" back into the item, recolors the
 * inner time fields and reports the row position to the switch listener. Time edits from the
 * nested list are passed through to the time listener with the row's position. Either listener may
 * be null, and then its callbacks are dropped.
 */
package com.welmenix.jyenergya.nfc.parse.time;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppAdapter;
import com.welmenix.jyenergya.nfc.bean.NFCVar;
import com.welmenix.jyenergya.util.Utils;
import com.hjq.base.BaseAdapter;

public class TimesetAdapter extends AppAdapter<NFCVar> {
    Context context;
    private OnTimeSelectedListener timeSelectedListener;
    /**
     * Both listeners stay null when the single-argument constructor is used, so each is
     * null-checked before every call.
     */
    private OnSwitchStateChangedListener switchStateChangedListener;

    public interface OnSwitchStateChangedListener {
        /**
         * 开关状态改变回调
         * @param position 当前位置
         * @param isChecked 开关状态
         */
        void onSwitchStateChanged(int position, boolean isChecked);
    }


    public interface OnTimeSelectedListener {
        /**
         * 时间参数更新
         * @param outerPosition 修改的位置
         * @param innerPosition x轴位置
         * @param isStart 开始时间还是结束时间
         * @param value 修改的值
         */
        void onTimeSelected(int outerPosition, int innerPosition, boolean isStart, int value);
    }


    /**
     * With no listeners, toggles and time edits still change the bound item and the field colors,
     * but nobody is notified.
     */
    public TimesetAdapter(Context context) {
        super(context);
        this.context = context;
    }

    public TimesetAdapter(Context context, OnTimeSelectedListener listener, OnSwitchStateChangedListener switchStateChangedListener) {
        super(context);
        this.context = context;
        this.timeSelectedListener = listener;
        this.switchStateChangedListener = switchStateChangedListener;
    }

    @NonNull
    @Override
    public TimesetAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // viewType is ignored: every row inflates item_time_list in the ViewHolder constructor.
        return new ViewHolder();
    }

    private final class ViewHolder extends BaseAdapter<?>.ViewHolder {

        private Switch timeSwitch; // 开关
        private TextView tvTitle;
        RecyclerView nestedRecyclerView;

        private ViewHolder() {
            super(R.layout.item_time_list);
            timeSwitch = findViewById(R.id.timeSwitch);
            tvTitle = findViewById(R.id.nameLabel);
             nestedRecyclerView = findViewById(R.id.deviceRecyclerView);
        }


        @Override
        public void onBindView(int position) {
            NFCVar item = getItem(position);
            if (Utils.isSimplifiedChinese()) {
                tvTitle.setText(item.desc);
            } else {
                tvTitle.setText(item.descEn);
            }
            // 确保清除之前的监听器
            timeSwitch.setOnCheckedChangeListener(null);
            // 设置开关状态，假设value为"1"表示开，其他表示关
            timeSwitch.setChecked("1".equals(item.value));
            // Posted so it runs after this bind, once the inner adapter set below has laid out its
            // rows, since only attached child views get recolored.
            nestedRecyclerView.post(() -> updateInputFieldState(nestedRecyclerView, "1".equals(item.value)));
            // 设置点击监听器，处理开关状态改变
            timeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // 标签“1”代表开启，“0”代表关闭
                item.value = isChecked ? "1" : "0";
                updateInputFieldState(nestedRecyclerView, isChecked);
                if (switchStateChangedListener != null) {
                    // The position is the one captured when this row was bound, not read again at
                    // toggle time.
                    switchStateChangedListener.onSwitchStateChanged(position, isChecked);
                }
            });

            // A new inner adapter is built on every bind; it receives this row's position, which
            // comes back as outerPosition in time callbacks.
            InnerTimeSetAdapter innerTimeSetAdapter = new InnerTimeSetAdapter(context, position, (outerPosition, innerPosition, isStart, value) -> {
                // 内层嵌套表格修改回调
                if (timeSelectedListener != null) {
                    timeSelectedListener.onTimeSelected(outerPosition, innerPosition, isStart, value);
                }
            });
            // The layout manager and inner adapter are both replaced on every bind, so the nested
            // list rebuilds its rows from item.table each time.
            nestedRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            innerTimeSetAdapter.setData(item.table);
            nestedRecyclerView.setAdapter(innerTimeSetAdapter);
        }
    }

    /**
     * Changes text color only, black when enabled and gray otherwise; the fields stay editable,
     * and it walks only the child views attached right now, so rows not yet created are left as
     * they are.
     */
    private void updateInputFieldState(RecyclerView recyclerView, boolean isEnabled) {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child != null) {
                EditText etStart = child.findViewById(R.id.etStart);
                EditText etEnd = child.findViewById(R.id.etEnd);
                etStart.setTextColor(isEnabled ? Color.BLACK : Color.GRAY);
                etEnd.setTextColor(isEnabled ? Color.BLACK : Color.GRAY);
            }
        }
    }

}
