/*
 * Binds each grid label string to an item_parse view. It shows the text in nameLabel and attaches
 * the press animation from AnimationUtil, and it holds no state beyond the adapter's data.
 */
package com.welmenix.jyenergya.nfc.parse;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.welmenix.animation.listener.AnimationUtil;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppAdapter;
import com.hjq.base.BaseAdapter;

public class ParseAdapter extends AppAdapter<String> {

    public ParseAdapter(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder();
    }

    private final class ViewHolder extends BaseAdapter.ViewHolder {

        TextView nameLabel;

        private ViewHolder() {
            super(R.layout.item_parse);
            nameLabel = findViewById(R.id.nameLabel);
        }
        @SuppressLint("SetTextI18n")
        @Override
        public void onBindView(int position) {
            String type = getItem(position);
            nameLabel.setText(type);
            // The animation is attached on every bind, because RecyclerView rebinds recycled views
            // to new positions.
            AnimationUtil.setNoStrokeButtonAnimation(getContext(),itemView);
        }

    }
}
