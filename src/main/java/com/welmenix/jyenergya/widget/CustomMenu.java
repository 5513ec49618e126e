/*
 * Builds a dropdown menu of icon-and-label rows in a PopupWindow near the top right of the screen,
 * with a full-screen mask popup behind it. Tapping a row closes both popups and reports the row's
 * position to the listener. showMenu toggles: it dismisses a showing menu, otherwise it shows both
 * popups. The popups are built on the first show and reused afterwards, so options and icons are
 * read only then. The menu's dismiss listener dismisses the mask as well, keeping the two in step.
 */
package com.welmenix.jyenergya.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welmenix.jyenergya.R;

public class CustomMenu {
    private Context context;
    private String[] options;
    /**
     * Paired with options by index and read for every option, so it needs at least as many entries
     * as options.
     */
    private int[] imageResources;
    private OnMenuItemClickListener listener;
    private PopupWindow menuPopup;
    private PopupWindow maskPopup;

    public CustomMenu(Context context, String[] options, int[] imageResources, OnMenuItemClickListener listener) {
        this.context = context;
        this.options = options;
        this.imageResources = imageResources;
        this.listener = listener;
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position);
    }

    public void showMenu(View anchorView) {
        if (menuPopup != null && menuPopup.isShowing()) {
            menuPopup.dismiss();
            if (maskPopup != null) {
                maskPopup.dismiss();
            }
        } else {
            createAndShowMenu(anchorView);
        }
    }

    private void createAndShowMenu(View anchorView) {
        if (menuPopup == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentView = inflater.inflate(R.layout.menu_item, null);
            // Focusable, so the menu takes touch focus; together with the background and
            // outside-touchable flag, a tap outside the menu dismisses it.
            menuPopup = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);

            menuPopup.setBackgroundDrawable(context.getDrawable(R.drawable.bg_white_shape));
            menuPopup.setOutsideTouchable(true);
            menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (maskPopup != null) {
                        maskPopup.dismiss();
                    }
                }
            });

            // The root of menu_item is cast to a LinearLayout, and one row per option is appended
            // to it in array order.
            LinearLayout menuLayout = (LinearLayout) contentView;

            for (int i = 0; i < options.length; i++) {
                LinearLayout itemLayout = new LinearLayout(context);
                itemLayout.setOrientation(LinearLayout.HORIZONTAL);
                itemLayout.setPadding(30, 60, 30, 40);

                ImageView imageView = new ImageView(context);
                imageView.setImageResource(imageResources[i]);
                LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                imgLayoutParams.setMargins(0, 0, 20, 0);
                imageView.setLayoutParams(imgLayoutParams);
                itemLayout.addView(imageView);

                TextView menuItem = new TextView(context);
                menuItem.setText(options[i]);
                menuItem.setTextSize(16);
                // The tag carries the row's position to the click handler below.
                menuItem.setTag(i);
                itemLayout.addView(menuItem);

                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = (int) menuItem.getTag();
                        // Both popups close before the listener is called, so the listener runs
                        // with the menu already hidden.
                        menuPopup.dismiss();
                        if (maskPopup != null) {
                            maskPopup.dismiss();
                        }
                        listener.onMenuItemClick(index);
                    }
                });

                menuLayout.addView(itemLayout);
            }

            View maskView = inflater.inflate(R.layout.background_mask, null);
            maskView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menuPopup != null) {
                        menuPopup.dismiss();
                    }
                    if (maskPopup != null) {
                        maskPopup.dismiss();
                    }
                }
            });

            // Not focusable, so the menu above keeps focus; it fills the screen, and tapping it
            // closes both popups.
            maskPopup = new PopupWindow(maskView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, false);
        }


        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;

            // The mask is shown first so that it sits beneath the menu. The menu is first placed
            // 150 dp left of the right edge, because its width is unknown until it is laid out.
            maskPopup.showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
            menuPopup.showAtLocation(anchorView, Gravity.NO_GRAVITY, screenWidth - dpToPx(150), dpToPx(100));


            // reposition once the content width is known
            menuPopup.getContentView().post(new Runnable() {
            @Override
            public void run() {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // Right-aligns the menu with a 20 dp margin; for example, a 1080 px screen, a 40
                // px margin and a 400 px wide menu give x = 640.
                int x = size.x - dpToPx(20) - menuPopup.getContentView().getWidth();
                int y = dpToPx(100);
                menuPopup.update(x, y, menuPopup.getWidth(), menuPopup.getHeight());
            }
        });
    }


    private int dpToPx(int dp) {
        // The scale comes from the horizontal dpi over the 160 dpi baseline; for example, an xdpi
        // of 320 gives 2.0, so 20 dp becomes 40 px.
        float density = context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
        return Math.round(dp * density);
    }

}
