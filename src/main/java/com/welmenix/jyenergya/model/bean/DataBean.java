/*
 * Items for an image-and-title list, each built from either a drawable resource id or an image
 * URL. Static factories build the fixed guide and logged-out lists and produce random hex colour
 * strings for test data.
 */
package com.welmenix.jyenergya.model.bean;

import android.content.Context;

import com.welmenix.jyenergya.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DataBean {

    public Integer imageRes;
    public String title; //名字
    public int viewType; //1为图标+文字
    public String imageUrl; //图片



    /**
     * Leaves imageUrl null; the other constructor leaves imageRes null, so readers must check
     * which one is set.
     */
    public DataBean(Integer imageRes, String title, int viewType) {
        this.imageRes = imageRes;
        this.title = title;
        this.viewType = viewType;
    }

    public DataBean(String imageUrl, String title, int viewType) {
        this.imageUrl = imageUrl;
        this.title = title;
        this.viewType = viewType;
    }

    public static List<DataBean> getGuideData(final Context context) {
        List<DataBean> data = new ArrayList<>();
        data.add(new DataBean(R.mipmap.ldj, context.getString(R.string.spring_guide), 1));
        data.add(new DataBean(R.mipmap.ldj, context.getString(R.string.tips_plant), 1));


        return data;
    }

    public static List<DataBean> getUnLoginData() {
        List<DataBean> data = new ArrayList<>();
        // The message is a literal, not a string resource, so it is not localized.
        data.add(new DataBean(R.mipmap.ldj, "Please register or login first", 1));
        return data;
    }

    /**
     * 生成测试用的随机颜色值的集合
     */
    public static List<String> getColors(int count) {
        // A count of zero or less yields an empty list.
        List<String> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(getRandColor());
        }
        return list;
    }

    /**
     * 随机生成RGB颜色
     */
    public static String getRandColor() {
        Random random = new Random();
        String R, G, B;
        R = Integer.toHexString(random.nextInt(256)).toUpperCase();
        G = Integer.toHexString(random.nextInt(256)).toUpperCase();
        B = Integer.toHexString(random.nextInt(256)).toUpperCase();

        // Pads single hex digits, e.g. 10 gives "A" then "0A", so every colour is #RRGGBB with
        // seven characters.
        R = R.length() == 1 ? "0" + R : R;
        G = G.length() == 1 ? "0" + G : G;
        B = B.length() == 1 ? "0" + B : B;

        return "#" + R + G + B;
    }



}
