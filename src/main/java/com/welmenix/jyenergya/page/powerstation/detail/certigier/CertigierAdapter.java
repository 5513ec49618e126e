/*
 * Draws each CertigierItem as a row with a title, a description and a tag glyph that is visible
 * only on the selected item. Each ViewHolder inflates item_certigier_list and sets up the glyph
 * once, when it is created. onBindView then fills in the texts and switches the glyph's visibility
 * from isSelected. Clicks are reported to the listener that the activity sets on the adapter.
 */
package com.welmenix.jyenergya.page.powerstation.detail.certigier;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppAdapter;
import com.hjq.base.BaseAdapter;

public class CertigierAdapter extends AppAdapter<CertigierItem> {

    public CertigierAdapter(Context context) {
        super(context);
    }

    @Override
    public CertigierAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder();
    }

    private final class ViewHolder extends BaseAdapter.ViewHolder {
        private TextView nameLabel;
        private TextView contentLabel;
        /**
         * A TextView rather than an image: it draws one character from an icon font.
         */
        private TextView tagImageView;

        private ViewHolder() {
            super(R.layout.item_certigier_list);

            nameLabel = findViewById(R.id.nameLabel);
            contentLabel = findViewById(R.id.contentLabel);
            tagImageView = findViewById(R.id.tagImageView);

            // The typeface is built from the iconfont.ttf asset for every holder the list creates.
            // The glyph's text, size and accent color are then fixed for the life of the holder.
            Typeface iconFont = Typeface.createFromAsset(getContext().getAssets(), "iconfont.ttf");
            tagImageView.setTypeface(iconFont);
            tagImageView.setText("\ue6a4");
            tagImageView.setTextSize(12);

            tagImageView.setTextColor(getColor(R.color.colorAccent));
        }

        @Override
        public void onBindView(int position) {
            CertigierItem certigierItem = getItem(position);
            nameLabel.setText(certigierItem.getTitle());
            contentLabel.setText(certigierItem.getContent());
            if (certigierItem.isSelected()) {
                tagImageView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the glyph's space, so the row layout does not
                // shift when the selection moves.
                tagImageView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
