/*
 * Binds each NFCMessage to a row that shows its localized name, a refresh icon and one SettingBar
 * per var with the var's description and decoded value. Tapping the icon passes the message and
 * its position to the OnMessageClickListener, then turns the icon half a turn. The list is held by
 * reference, so updateSingleMessage and updateData also change the caller's list.
 */
package com.welmenix.jyenergya.nfc.parse.monitor;

import android.animation.ObjectAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.nfc.bean.NFCMessage;
import com.welmenix.jyenergya.nfc.bean.NFCVar;
import com.welmenix.jyenergya.util.Utils;
import com.hjq.widget.layout.SettingBar;

import java.util.ArrayList;
import java.util.List;

public class MonitorAdapter extends RecyclerView.Adapter<MonitorAdapter.MessageViewHolder> {
    private List<NFCMessage> messageList;
    private List<View> allView = new ArrayList<>();
    private OnMessageClickListener listener;

    public interface OnMessageClickListener {
        void onMessageClick(NFCMessage message, int position);
    }

    public MonitorAdapter(List<NFCMessage> messageList) {
        this.messageList = messageList;
    }

    public void setOnMessageClickListener(OnMessageClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_monitor, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        NFCMessage message = messageList.get(position);
        holder.messageName.setText(Utils.isSimplifiedChinese() ?message.name : message.nameEn);

        // The click reports the position captured at bind time, which the activity stores as
        // lastCommandId before sending.
        holder.ivReFresh.setOnClickListener(v -> {
            if (listener != null) {
                listener.onMessageClick(message, position);
            }
            ObjectAnimator rotation = ObjectAnimator.ofFloat(holder.ivReFresh, "rotation", 0f, 180f);
            rotation.setDuration(100);
            rotation.start();
        });

        // 动态添加 varSection 的内容
        holder.varContainer.removeAllViews(); // 清空容器中的现有内容
        // Clearing first matters because a recycled holder still has the bars of the message it
        // showed before. Vars of dataType 11 get no row, but the activity still consumes their
        // bytes when decoding.
        for (NFCVar var : message.vars) {
            if (var.dataType != 11) {
                // 创建 SettingBar 并添加到 LinearLayout 中
                SettingBar settingBar=new SettingBar(holder.itemView.getContext());
                settingBar.setLeftText(Utils.isSimplifiedChinese() ? var.desc : var.descEn);
                settingBar.setRightText(var.value);
                holder.varContainer.addView(settingBar);
            }
        }
    }

    /**
     * Replaces the entry and rebinds only that row. The activity passes the object already at this
     * index, so the rebind shows its new values.
     */
    public void updateSingleMessage(int index, NFCMessage message) {
        messageList.set(index, message);
        notifyItemChanged(index);
    }

    /**
     * Clears and refills the shared list in place, then redraws every row.
     */
    public void updateData(List<NFCMessage> newMessages) {
        messageList.clear();
        messageList.addAll(newMessages);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }


    static class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView messageName;
        ImageView ivReFresh;
        LinearLayout varContainer;

        MessageViewHolder(@NonNull View itemView) {
            super(itemView);
            messageName = itemView.findViewById(R.id.messageName);
            ivReFresh = itemView.findViewById(R.id.ivReFresh);
            varContainer = itemView.findViewById(R.id.varContainer);
        }
    }
}
