/*
 * Lists the time-slot rows of one outer entry, each with a start field and an end field that open
 * hour-and-minute picker dialogs. Each view holder builds its two pickers once, when it is
 * created, and reuses them across binds. onBindView fills the label and both fields from the row
 * and tags both containers with the row position. When a time is picked, the picker writes HH:mm
 * text into its field and packs the time as hour*256+minute. It then reports that value to the
 * shared listener, together with the outer position, the tagged row position and a start/end flag.
 */
package com.welmenix.jyenergya.nfc.parse.time;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppAdapter;
import com.welmenix.jyenergya.nfc.bean.NFCVar;
import com.welmenix.jyenergya.util.Utils;
import com.hjq.base.BaseAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class InnerTimeSetAdapter extends AppAdapter<NFCVar.TableEntry> {
    private Context context;
    /**
     * Receives every picked time; when null, a pick only updates the field text.
     */
    private TimesetAdapter.OnTimeSelectedListener timeSelectedListener;
    /**
     * Index of the outer item this inner list belongs to; it is fixed for the adapter's lifetime
     * and sent back with every selection.
     */
    private int outerPosition;

    public InnerTimeSetAdapter(Context context, int outerPosition, TimesetAdapter.OnTimeSelectedListener listener) {
        super(context);
        this.context = context;
        this.timeSelectedListener = listener;
        this.outerPosition = outerPosition;  // 保存外层数据位置索引
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each call makes a fresh holder with its own pair of picker dialogs.
        return new ViewHolder();
    }

    private final class ViewHolder extends BaseAdapter.ViewHolder {
        public TextView timeLabel;
        public EditText etStart;
        public EditText etEnd;
        public ConstraintLayout startView;
        public ConstraintLayout endView;
        private TimePickerView pvStart;
        private TimePickerView pvEnd;

        public ViewHolder() {
            super(R.layout.item_time_type2);
            timeLabel = findViewById(R.id.timeLabel);
            etStart = findViewById(R.id.etStart);
            etEnd = findViewById(R.id.etEnd);
            startView = findViewById(R.id.startView);
            endView = findViewById(R.id.endView);
            // Pickers are built here rather than in onBindView, so rebinding a recycled holder
            // reuses the same two dialogs instead of creating new ones.
            initStartTimePicker();
            initEndTimePicker();
        }

        private void initStartTimePicker() {
            pvStart = new TimePickerBuilder(getContext(), new OnTimeSelectListener() {
                        @Override
                        public void onTimeSelect(Date date, View v) {//选中事件回调
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                            etStart.setText(sdf.format(date));
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);
                            int hour = calendar.get(Calendar.HOUR_OF_DAY);
                            int minute = calendar.get(Calendar.MINUTE);
                            // 高字节为小时，低字节为分钟
                            int res = hour * 256 + minute;
                            if(timeSelectedListener != null){
                                // 编号用于标识操作的哪个子项
                                int selectedIndex = (int)startView.getTag();
                                timeSelectedListener.onTimeSelected(outerPosition, selectedIndex, true, res);
                            }
                        }
                    })
                    .setType(new boolean[]{false, false, false, true, true, false})
                    .isDialog(true)
                    .setSubmitColor(Color.parseColor("#24AD9D"))
                    .setCancelColor(Color.parseColor("#24AD9D"))
                    .setItemVisibleCount(7)
                    .setLineSpacingMultiplier(2.0f)
                    .isAlphaGradient(true)
                    .build();
        }

        private void initEndTimePicker() {
            pvEnd = new TimePickerBuilder(getContext(), new OnTimeSelectListener() {
                        @Override
                        public void onTimeSelect(Date date, View v) {//选中事件回调
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                            etEnd.setText(sdf.format(date));
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);
                            int hour = calendar.get(Calendar.HOUR_OF_DAY);
                            int minute = calendar.get(Calendar.MINUTE);
                            // 高字节为小时，低字节为分钟
                            int res = hour * 256 + minute;
                            if(timeSelectedListener != null){
                                // 编号用于标识操作的哪个子项
                                int selectedIndex = (int)endView.getTag();
                                // The false flag marks this as the end value, which tells the
                                // listener it is not the start picker's report.
                                timeSelectedListener.onTimeSelected(outerPosition, selectedIndex, false, res);
                            }
                        }
                    })
                    .setType(new boolean[]{false, false, false, true, true, false})
                    .isDialog(true)
                    .setSubmitColor(Color.parseColor("#24AD9D"))
                    .setCancelColor(Color.parseColor("#24AD9D"))
                    .setItemVisibleCount(7)
                    .setLineSpacingMultiplier(2.0f)
                    .isAlphaGradient(true)
                    .build();
        }

        @Override
        public void onBindView(int position) {
            NFCVar.TableEntry rowData = getItem(position);
            // Chooses between the Chinese remark and the English remark depending on the language
            // check.
            if (Utils.isSimplifiedChinese()) {
                timeLabel.setText(rowData.remark);
            }else {
                timeLabel.setText(rowData.remarkEn);
            }
            // Zero is shown as an empty field; a packed 00:00 is also zero, so it appears blank
            // rather than as a time.
            if(rowData.beginValue == 0){
                etStart.setText("");
            }else {
                etStart.setText(Utils.convertToTimeFormat(rowData.beginValue));
            }
            if(rowData.endValue == 0){
                etEnd.setText("");
            }else {
                etEnd.setText(Utils.convertToTimeFormat(rowData.endValue));
            }
            // Both containers carry the row position so the picker callbacks can tell which row
            // they serve.
            startView.setTag(position);
            endView.setTag(position);
            // Click listeners are replaced on every bind; they only open the holder's existing
            // dialog, whose callback reads the fresh tag.
            startView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pvStart != null)
                        pvStart.show();
                }
            });
            endView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pvEnd != null)
                        pvEnd.show();
                }
            });
        }
    }
}
