package com.welmenix.jyenergya;

import com.welmenix.jyenergya.manager.ActivityManager;
import com.welmenix.jyenergya.model.bean.UpdateBean;
import com.welmenix.jyenergya.model.output.UserInfo;
import com.welmenix.jyenergya.util.SPUtils;

public class DataCenter {
    // 是否登录了
    public static boolean isLogin;

    // 用户信息
    public static UserInfo userInfo = new UserInfo();

    // 首页是否需要刷新
    public static boolean homePageNeedRefresh = false;

    public static String accessToken = "";

    public static String refreshToken = "";

    public static String username = "";

    public static String password = "";

    // 版本更新对象
    public static UpdateBean updateBean;

    public static void clear() {
        DataCenter.isLogin = false;
        DataCenter.accessToken = "";
        DataCenter.refreshToken = "";
        DataCenter.username = "";
        DataCenter.password = "";
        CalcCenter.numberOfPlant = 0;
        CalcCenter.capacity = 0F;
        CalcCenter.pvGenETotl = 0F;
        CalcCenter.amount = 0F;
        CalcCenter.currency = "NGN";
        CalcCenter.onlyCurrency = true;
        save();
    }

    public static void save() {
        SPUtils.put(ActivityManager.getInstance().getApplication(), Constants.SP_Username, username);
        SPUtils.put(ActivityManager.getInstance().getApplication(), Constants.SP_Password, password);
        SPUtils.put(ActivityManager.getInstance().getApplication(), Constants.SP_AppAccessToken, accessToken);
        SPUtils.put(ActivityManager.getInstance().getApplication(), Constants.SP_RefreshToken, refreshToken);
    }

    public static void load() {
        username = (String) SPUtils.get(ActivityManager.getInstance().getApplication(), Constants.SP_Username, "");
        password = (String) SPUtils.get(ActivityManager.getInstance().getApplication(), Constants.SP_Password, "");
        accessToken = (String) SPUtils.get(ActivityManager.getInstance().getApplication(), Constants.SP_AppAccessToken, "");
        refreshToken = (String) SPUtils.get(ActivityManager.getInstance().getApplication(), Constants.SP_RefreshToken, "");
    }

    public static void saveLoginInfo(UserInfo loginInfo, String username, String password) {
        DataCenter.isLogin = true;
        DataCenter.username = username;
        DataCenter.password = password;
        DataCenter.accessToken = loginInfo.accessToken;
        DataCenter.refreshToken = loginInfo.refreshToken;
        DataCenter.userInfo = loginInfo;

        save();
    }


    public static void saveLoginInfo(UserInfo loginInfo) {
        saveLoginInfo(loginInfo, username, password);
    }

    public static void saveUserInfo(UserInfo userInfo) {
        DataCenter.userInfo = userInfo;
    }
}
