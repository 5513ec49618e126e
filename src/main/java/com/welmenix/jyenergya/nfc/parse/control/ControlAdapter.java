/*
 * Shows the variables of one NFCMessage as a list of rows. Each row has the variable's description
 * and one button for each of its table entries, laid out in a FlexboxLayout. Tapping a button
 * passes that entry's text and memo to the OnButtonClickListener given at construction.
 */
package com.welmenix.jyenergya.nfc.parse.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.nfc.bean.NFCMessage;
import com.welmenix.jyenergya.nfc.bean.NFCVar;
import com.welmenix.jyenergya.util.Utils;
import com.google.android.flexbox.FlexboxLayout;

import java.util.List;

public class ControlAdapter extends RecyclerView.Adapter<ControlAdapter.NFCViewHolder> {
    /**
     * Holds the list taken from message.vars; getItemCount and onBindViewHolder read it directly,
     * so each row position is an index into it.
     */
    private List<NFCVar> varList;
    private OnButtonClickListener listener;
    private Context context;
    /**
     * The text argument is always entry.value from the tapped entry, even when the English valueEn
     * is the label on the button.
     */
    public interface OnButtonClickListener {
        void onButtonClick(String text, String memo);
    }

    public ControlAdapter(Context context,NFCMessage message,OnButtonClickListener listener) {
        this.context = context;
        this.varList = message.vars;
        this.listener = listener;
    }

    @NonNull
    @Override
    public NFCViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_control, parent, false);
        return new NFCViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NFCViewHolder holder, int position) {
        // The Simplified Chinese check runs on every bind, so a language change shows up the next
        // time a row is rebound.
        NFCVar var = varList.get(position);
        if (Utils.isSimplifiedChinese()) {
            holder.descTextView.setText(var.desc);
        } else {
            holder.descTextView.setText(var.descEn);
        }
        // Holders are recycled, so the buttons of the previously bound variable must be cleared
        // here; without this, buttons from several variables would pile up in one row.
        holder.buttonContainer.removeAllViews();

        // Adds one button per table entry in list order; an empty table leaves the row with only
        // its description.
        var.table.forEach( entry -> {
            Button button = new Button(context);
            if (Utils.isSimplifiedChinese()) {
                button.setText(entry.value);
            } else {
                button.setText(entry.valueEn);
            }
            button.setAllCaps(false); // Disable all caps for button text
            // Set LayoutParams to add margins
            FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(
                    FlexboxLayout.LayoutParams.WRAP_CONTENT,
                    FlexboxLayout.LayoutParams.WRAP_CONTENT
            );

            // Add left and right margins
            params.setMargins(16, 16, 8, 8); // 16px left margin, 8px right margin
            // The margins are raw pixels in left, top, right, bottom order, so they are not scaled
            // for screen density.
            button.setLayoutParams(params);

            // Set internal padding for better aesthetics
            button.setPadding(30, 8, 30, 8);

            // Set click listener
            button.setOnClickListener(view -> {
                // A null listener is allowed; the buttons are still drawn but tapping them does
                // nothing.
                if (listener != null) {
                    listener.onButtonClick(entry.value, entry.memo);
                }
            });

            // Add button to the FlexboxLayout
            holder.buttonContainer.addView(button);

        });
    }

    @Override
    public int getItemCount() {
        return varList.size();
    }

    static class NFCViewHolder extends RecyclerView.ViewHolder {
        TextView descTextView;
        FlexboxLayout buttonContainer;

        NFCViewHolder(@NonNull View itemView) {
            super(itemView);
            descTextView = itemView.findViewById(R.id.descTextView);
            buttonContainer = itemView.findViewById(R.id.buttonContainer);
        }
    }
}
