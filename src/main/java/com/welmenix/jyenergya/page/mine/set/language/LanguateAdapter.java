/*
 * Binds LanguageItem rows into item_choose_list views. The selected row gets a visible
 * accent-coloured icon-font glyph and accent text; the other rows hide the glyph and show grey
 * text.
 */
package com.welmenix.jyenergya.page.mine.set.language;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppAdapter;
import com.hjq.base.BaseAdapter;

public class LanguateAdapter extends AppAdapter<LanguageItem> {

    public LanguateAdapter(Context context) {
        super(context);
    }

    @Override
    public LanguateAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LanguateAdapter.ViewHolder();
    }

    private final class ViewHolder extends BaseAdapter.ViewHolder {
        private TextView nameLabel;
        private TextView tagImageView;

        private ViewHolder() {
            super(R.layout.item_choose_list);
            nameLabel = findViewById(R.id.nameLabel);
            tagImageView = findViewById(R.id.tagImageView);

            // The icon font is loaded from assets for every new holder; glyph, size and colour are
            // fixed here, so binding only has to toggle visibility and text colour.
            Typeface iconfont = Typeface.createFromAsset(getContext().getAssets(), "iconfont.ttf");
            tagImageView.setTypeface(iconfont);
            tagImageView.setText("\ue6a4");
            tagImageView.setTextSize(12);
            tagImageView.setTextColor(getColor(R.color.colorAccent));
        }

        @Override
        public void onBindView(int position) {
            //拿到item所属的实体类
            LanguageItem item=getItem(position);
            nameLabel.setText(item.getContent());
            // Both branches set visibility and colour because holders are reused across positions;
            // INVISIBLE rather than GONE keeps the glyph's space in the row.
            if(item.isSelected()) {
                tagImageView.setVisibility(View.VISIBLE);
                nameLabel.setTextColor(getColor(R.color.colorAccent));
            }else {
                tagImageView.setVisibility(View.INVISIBLE);
                nameLabel.setTextColor(Color.parseColor("#999999"));
            }
        }
    }
}
