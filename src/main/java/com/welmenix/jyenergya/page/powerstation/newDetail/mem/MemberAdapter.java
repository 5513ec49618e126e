/*
 * Binds MemberBean records to rows built from item_member_list, showing nickname, company and an
 * avatar. The context passed in is kept so Glide can load avatars for each row. A member without a
 * photo gets the default icon, and one with a photo gets an authorized request for it. Both are
 * center-cropped with 30 px rounded corners. MemberActivity uses one instance for administrators
 * and another for ordinary members.
 */
package com.welmenix.jyenergya.page.powerstation.newDetail.mem;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppAdapter;
import com.welmenix.jyenergya.model.bean.MemberBean;
import com.welmenix.jyenergya.util.SafetyUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

public class MemberAdapter extends AppAdapter<MemberBean> {

    /**
     * Kept for Glide.with, which ties each avatar load to this context.
     */
    Context context;

    public MemberAdapter(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    @NonNull
    @Override
    public MemberAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder();
    }

    private final class ViewHolder extends AppAdapter<?>.ViewHolder {
        private ImageView ivheader1;
        private TextView tvName1;
        private TextView tvName2;

        private ViewHolder() {
            super(R.layout.item_member_list);
            ivheader1 = findViewById(R.id.ivheader1);
            tvName1 = findViewById(R.id.tvName1);
            tvName2 = findViewById(R.id.tvName2);
        }

        @Override
        public void onBindView(int position) {
            MemberBean item = getItem(position);
            tvName1.setText(item.NickName);
            tvName2.setText(item.Company);

            // An empty value from safeGet selects the default icon; otherwise the raw Photo field
            // is used as the image URL.
            String photo = SafetyUtils.safeGet(item.Photo);
            if (photo.isEmpty()) {
                Glide.with(context)
                        .load(R.mipmap.icon_default)  //代码里动态改
                        .transform(new MultiTransformation<>(
                                new CenterCrop(),
                                new RoundedCorners(30)))   //设置圆角为30px
                        .into(ivheader1);
            } else {

                // The header holds the token read at bind time, so a row bound after the token
                // changes uses the new one.
                GlideUrl photoUrl = new GlideUrl(
                        item.Photo,
                        new LazyHeaders.Builder()
                                .addHeader("Authorization", "Bearer " + DataCenter.accessToken)
                                .build()
                );
                // A new load into the same ImageView replaces any earlier request for that view,
                // so a recycled row does not end up with a previous member's photo.
                Glide.with(context)
                        .load(photoUrl)  //代码里动态改
                        .transform(new MultiTransformation<>(
                                new CenterCrop(),
                                new RoundedCorners(30)))   //设置圆角为30px
                        .into(ivheader1);

            }
        }
    }
}
