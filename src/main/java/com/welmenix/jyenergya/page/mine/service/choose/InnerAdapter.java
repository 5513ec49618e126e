/*
 * Lists a station's devices with name, type, serial line and an online or offline icon, and
 * reports a tapped device to an optional listener. The click handler is set once per holder and
 * looks up the item by its binding position when clicked. This way it follows rebinding without
 * being reset in onBindView.
 */
package com.welmenix.jyenergya.page.mine.service.choose;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppAdapter;

public class InnerAdapter extends AppAdapter<ServiceDevice> {
    private OnInnerItemClickListener listener;


    /**
     * With this constructor no listener is set, so taps on devices are ignored.
     */
    public InnerAdapter(@NonNull Context context) {
        super(context);
    }

    public InnerAdapter(@NonNull Context context, OnInnerItemClickListener listener) {
        super(context);
        this.listener = listener;

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder();
    }

    private final class ViewHolder extends AppAdapter<?>.ViewHolder {

        @NonNull
        TextView nameLabel = findViewById(R.id.nameLabel);
        @NonNull
        TextView typeLabel = findViewById(R.id.typeLabel);

        @NonNull
        ImageView ivStatus = findViewById(R.id.ivStatus);

        @NonNull
        TextView snLabel = itemView.findViewById(R.id.snLabel);

        private ViewHolder() {
            super(R.layout.item_service);
            itemView.setOnClickListener(view -> {
                // NO_POSITION is returned while the holder is not bound to an adapter position,
                // so such clicks are dropped.
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onInnerItemClick(getItem(position));
                }
            });
        }

        @Override
        public void onBindView(int position) {
            ServiceDevice item = getItem(position);
            nameLabel.setText(item.Name);
            typeLabel.setText(item.Type);
            snLabel.setText("SN：" + item.ResourceId);
            // Only the exact string offline shows the offline icon. Any other state value shows
            // the online icon.
            if (item.State.equals("offline")) {
                ivStatus.setImageResource(R.mipmap.icon_offline);
            } else {
                ivStatus.setImageResource(R.mipmap.icon_online);
            }
        }
    }

    public interface OnInnerItemClickListener {
        void onInnerItemClick(ServiceDevice bean);
    }
}
