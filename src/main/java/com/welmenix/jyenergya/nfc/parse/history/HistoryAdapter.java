/*
 * Shows each NFCMessage as a row with its name in the device language and one SettingBar per var,
 * pairing the var's description with its current value. The list is held by reference, so changes
 * the activity makes to its own historyList appear once it calls a notify method. A tap on a row's
 * refresh icon passes the message and position to the listener and turns the icon 180 degrees over
 * 100 ms.
 */
package com.welmenix.jyenergya.nfc.parse.history;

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

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.MessageViewHolder> {

    /**
     * The constructor replaces this empty list with the caller's list.
     */
    private List<NFCMessage> messageList = new ArrayList<>();
    private OnMessageClickListener listener;

    public interface OnMessageClickListener {
        void onMessageClick(NFCMessage message, int position);
    }

    /**
     * Keeps the given list itself, so later changes to it by the caller show up here.
     */
    public HistoryAdapter(List<NFCMessage> messageList) {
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
        if (Utils.isSimplifiedChinese()) {
            holder.messageName.setText(message.name);
        } else {
            holder.messageName.setText(message.nameEn);
        }

        // The position is captured at bind time, so the listener gets the position the row had
        // when it was last bound.
        holder.ivReFresh.setOnClickListener(v -> {
            if (listener != null) {
                listener.onMessageClick(message, position);
            }
            ObjectAnimator rotation = ObjectAnimator.ofFloat(holder.ivReFresh, "rotation", 0f, 180f);
            rotation.setDuration(100);
            rotation.start();
        });

        // Holders are recycled, so old SettingBars are removed before the vars are added again,
        // and vars of type 11 are never shown.
        holder.varContainer.removeAllViews();
        for (NFCVar var : message.vars) {
            if (var.dataType == 11) {
                continue;
            }
            SettingBar settingBar = new SettingBar(holder.itemView.getContext());
            if (Utils.isSimplifiedChinese()) {
                settingBar.setLeftText(var.desc);
            } else {
                settingBar.setLeftText(var.descEn);
            }

            settingBar.setRightText(var.value);
            holder.varContainer.addView(settingBar);
        }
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

    /**
     * Replaces the item and rebinds only that row. The position must be inside the list.
     */
    public void updateSingleMessage(int position, NFCMessage message) {
        messageList.set(position, message);
        notifyItemChanged(position);
    }

    /**
     * Copies newList into the held list, which is the caller's own list when the constructor
     * argument was kept.
     */
    public void updateData(List<NFCMessage> newList) {
        messageList.clear();
        messageList.addAll(newList);
        notifyDataSetChanged();
    }

}
