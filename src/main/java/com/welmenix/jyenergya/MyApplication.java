/*
 * Sets up process-wide services at start: title bar and pull-to-refresh defaults, toasts, activity
 * tracking, the saved login, MMKV, logging, the HTTP client, Gson type-error reporting and the Ble
 * library. The order in onCreate matters. instance is set before any refresh view can call the
 * creators that use it, and ActivityManager is initialised before DataCenter.load() reads storage
 * through it. Every HTTP request reads its bearer token from DataCenter.accessToken when it is
 * sent. Low-memory and trim callbacks are forwarded to Glide.
 */
package com.welmenix.jyenergya;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.BleLog;
import cn.com.heaton.blelibrary.ble.model.BleFactory;
import cn.com.heaton.blelibrary.ble.utils.UuidUtils;

import com.welmenix.jyenergya.http.model.RequestHandler;
import com.welmenix.jyenergya.http.model.RequestServer;
import com.welmenix.jyenergya.manager.ActivityManager;
import com.welmenix.jyenergya.model.bean.BleRssiDevice;
import com.welmenix.jyenergya.other.DebugLoggerTree;
import com.welmenix.jyenergya.other.MaterialHeader;
import com.welmenix.jyenergya.other.SmartBallPulseFooter;
import com.welmenix.jyenergya.other.TitleBarStyle;
import com.welmenix.jyenergya.page.bind.config.MyBleWrapperCallback;
import com.bumptech.glide.Glide;
import com.hjq.bar.TitleBar;
import com.hjq.gson.factory.GsonFactory;
import com.hjq.http.EasyConfig;
import com.hjq.toast.Toaster;
import com.hjq.toast.style.WhiteToastStyle;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mmkv.MMKV;

import java.util.UUID;

import okhttp3.OkHttpClient;

import timber.log.Timber;

public class MyApplication extends Application {
    private static MyApplication instance;
    /**
     * Both accessors return the same field, which is null until onCreate has run.
     */
    public static  Application getInstance() {
        return instance;
    }

    public static  MyApplication getMyInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // app强制浅色模式
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // The refresh creators below hand instance, not the context they receive, to the header
        // and footer.
        instance = this;

        TitleBar.setDefaultStyle(new TitleBarStyle());

        // 设置全局的 Header 构建器
        SmartRefreshLayout.setDefaultRefreshHeaderCreator((context, layout) -> new MaterialHeader(instance)
                .setColorSchemeColors(ContextCompat.getColor(instance, R.color.common_accent_color)));

        // 设置全局的 Footer 构建器
        SmartRefreshLayout.setDefaultRefreshFooterCreator((context, layout) -> new SmartBallPulseFooter(instance));

        // 设置全局初始化器
        SmartRefreshLayout.setDefaultRefreshInitializer((context, layout) -> layout.setEnableHeaderTranslationContent(true)
                .setEnableFooterTranslationContent(true)
                .setEnableFooterFollowWhenNoMoreData(true)
                .setEnableLoadMoreWhenContentNotFull(false)
                .setEnableOverScrollDrag(false));

        Toaster.init(this, new WhiteToastStyle());

        // activity管理器
        ActivityManager.getInstance().init(this);

        // The login saved last time; HomeActivity renews it.
        DataCenter.load();

        // 初始化MMKV
        MMKV.initialize(this);

        // 日志输出
        Timber.plant(new DebugLoggerTree());

        {
            // 网络请求框架初始化
            EasyConfig.with(new OkHttpClient.Builder()
                    .build()
            )
                    .setLogEnabled(true)
                    // 设置服务器配置
                    .setServer(new RequestServer())
                    // 设置请求处理策略
                    .setHandler(new RequestHandler(this))
                    // 设置请求重试次数
                    .setRetryCount(1)
                    .setInterceptor((api, params, headers) -> {
                        // Read per request, so a refreshed token is used at once and an empty
                        // accessToken sends "Bearer " with nothing after it.
                        headers.put("Authorization", "Bearer " + DataCenter.accessToken);
                        headers.put("Content-Type", "application/json; charset=utf-8");
                    })
                    .into();
        }
        {
            // A JSON value whose type does not match the model is reported to Bugly as a caught
            // exception, naming the type, the field and the token received.
            GsonFactory.setJsonCallback((typeToken, fieldName, jsonToken) -> {
                // 上报到 Bugly 错误日志
                CrashReport.postCatchedException(new IllegalArgumentException("类型解析异常：" + typeToken + "#" + fieldName + "，后台返回的类型为：" + jsonToken));
            });
        }

        // Runs last, after the HTTP setup; the service and write UUIDs it sets are what BleManager
        // reads for every write.
        initBlueTooth();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this).onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get(this).onTrimMemory(level);
    }

    public void changeRootServer(Application application) {
        // Rebuilds the whole HTTP setup on a fresh OkHttpClient. Unlike onCreate, this interceptor
        // sets only Authorization, not Content-Type, and the handler gets the application passed
        // in.
        EasyConfig.with(new OkHttpClient())
                .setLogEnabled(true)
                // 设置服务器配置
                .setServer(new RequestServer())
                // 设置请求处理策略
                .setHandler(new RequestHandler(application))
                // 设置请求重试次数
                .setRetryCount(1)
                // 添加全局请求头: the token is read at each request, so a refreshed one is sent
                .setInterceptor((api, params, headers) -> headers.put("Authorization", "Bearer " + DataCenter.accessToken))
                // 启用配置
                .into();
    }

    /**
     * 初始化蓝牙
     */
    public void initBlueTooth() {
        // The 16-bit ids are expanded to full UUIDs by UuidUtils.uuid16To128. Read and notify
        // share one characteristic, and at most one device is connected at a time.
        Ble.options()
                .setLogBleEnable(true)//设置是否输出打印蓝牙日志
                .setThrowBleException(true)//设置是否抛出蓝牙异常
                .setAutoConnect(true)//设置是否自动连接
                .setIgnoreRepeat(false)//设置是否过滤扫描到的设备(已扫描到的不会再次扫描)
                .setConnectTimeout(20 * 1000)//设置连接超时时长
                .setMaxConnectNum(1)//最大连接数量
                .setScanPeriod(12 * 1000)//设置扫描时长
                .setUuidService(UUID.fromString(UuidUtils.uuid16To128("f100")))//设置主服务的uuid
                .setUuidWriteCha(UUID.fromString(UuidUtils.uuid16To128("f101")))//设置可写特征值的uuid
                .setUuidReadCha(UUID.fromString(UuidUtils.uuid16To128("f102")))//设置可读特征值的uuid
                .setUuidNotifyCha(UUID.fromString(UuidUtils.uuid16To128("f102")))//设置可通知特征值的uuid
                .setBleWrapperCallback(new MyBleWrapperCallback())//设置蓝牙底层回调
                .setFactory(new BleFactory<BleRssiDevice>() {//自定义BleDevice
                    @Override
                    public BleRssiDevice create(String address, String name) {
                        // Scanned devices are created as BleRssiDevice instances instead of plain
                        // BleDevice.
                        return new BleRssiDevice(address, name);
                    }
                })
                .create(this, new Ble.InitCallback() {
                    @Override
                    public void success() {
                        BleLog.e("MainApplication", "初始化成功");
                    }

                    @Override
                    public void failed(int failedCode) {
                        // The init result is only logged; a failure code does not stop the rest of
                        // startup.
                        BleLog.e("MainApplication", "初始化失败：" + failedCode);
                    }
                });
    }
}
