/*
 * Gets the device position once through the location SDK client and reports it to the forum
 * server, and only does so for a logged-in user. startLocationService either starts a location
 * request or, when a fix is already stored in the shared Datas.mBDLocation, sends the report
 * straight away. In the first case the listener stores the fix, unregisters itself, stops the
 * client and then sends the report. The report is a query request carrying longitude, latitude,
 * address text and the access token, and its response is ignored. One lazily created instance
 * keeps the client, listener and HTTP helper between calls.
 */
package com.allebex.forum.service;

import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.allebex.forum.BaseApplication;
import com.allebex.forum.Constants;
import com.allebex.forum.Datas;

/**
 * 百度定位服务类。
 */
public class BDLocationService {

    /**
     * Lazily created shared instance returned by getInstance; because it outlives each call, the
     * client and listener created on the first request are reused by later ones.
     */
    private static BDLocationService single = null;

    /**
     * 定位服务对象
     */
    private LocationClient mLocationClient = null;

    /**
     * 定位监听器
     */
    private BDLocationListener myListener;

    /**
     * Set on every startLocationService call and read later by AsyncRequestData for the login
     * check and the token, so startLocationService must run before any report can be sent.
     */
    private BaseApplication mApp;

    /**
     * HttpUtils
     */
    private HttpUtils http;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static BDLocationService getInstance() {
        if (single == null) {
            single = new BDLocationService();
        }
        return single;
    }

    /**
     * 启动定位服务。
     * 
     * @param app {@link BaseApplication}实例
     */
    public void startLocationService(BaseApplication app) {
        mApp = app;
        // For a logged-out user nothing happens at all: no position is requested and nothing is
        // reported.
        if (mApp.getAccessTokenManager().isLogin()) {
            // A fix stored by an earlier run skips the SDK entirely, and the stored position is
            // reported again instead of a new one being requested.
            if (Datas.mBDLocation == null) {
                if (mLocationClient == null) {
                    mLocationClient = new LocationClient(mApp);
                }
                if (myListener == null) {
                    myListener = new MyLocationListener();
                }
                // The listener is registered before start so the first fix reaches it; the
                // listener unregisters itself and stops the client after that one result.
                mLocationClient.registerLocationListener(myListener);

                // The options have to be set before start for this request to use them.
                initLocation();

                mLocationClient.start();
            } else {
                AsyncRequestData();
            }
        }
    }

    /**
     * Builds the request options: high-accuracy mode with GPS on, with address, description and
     * point-of-interest data requested and simulated positions rejected. mLocationClient must
     * already exist.
     */
    private void initLocation() {
        LocationClientOption option = new LocationClientOption();
        /*
         * 高精度定位模式：这种定位模式下，会同时使用网络定位和GPS定位，优先返回最高精度的定位结果；
         * 低功耗定位模式：这种定位模式下，不会使用GPS，只会使用网络定位（Wi-Fi和基站定位）；
         * 仅用设备定位模式：这种定位模式下，不需要连接网络，只使用GPS进行定位，这种模式下不支持室内环境的定位。
         */
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        /*
         * 是否返回地址信息
         */
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        /*
         * GPS有效时通知定位结果
         */
        option.setLocationNotify(true);
        /**
         * 位置语义化信息
         */
        option.setIsNeedLocationDescribe(true);
        /**
         * POI数据
         */
        option.setIsNeedLocationPoiList(true);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        /*
         * 不允许模拟位置
         */
        option.setEnableSimulateGps(false);
        mLocationClient.setLocOption(option);
    }

    /**
     * 异步请求定位数据
     */
    private void AsyncRequestData() {
        // Both preconditions are checked here as well because this method is reached from the
        // listener callback as well as from startLocationService.
        if (mApp.getAccessTokenManager().isLogin() && (Datas.mBDLocation != null)) {
            if (http == null) {
                http = new HttpUtils();
            }
            RequestParams params = new RequestParams();
            params.addQueryStringParameter("mzid", "0071");
            params.addQueryStringParameter("longitude",
                    String.valueOf(Datas.mBDLocation.getLongitude()));
            params.addQueryStringParameter("latitude",
                    String.valueOf(Datas.mBDLocation.getLatitude()));
            // A null or empty address becomes an empty string, so the location parameter is always
            // sent.
            params.addQueryStringParameter("location", TextUtils.isEmpty(Datas.mBDLocation
                    .getAddrStr()) ? "" : Datas.mBDLocation.getAddrStr());

            if (mApp.getAccessTokenManager().isLogin()) {
                params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
            }

            // Every callback is empty, so neither success nor failure of the report is acted on.
            http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/app/index.php", params,
                    new RequestCallBack<String>() {

                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onLoading(long total, long current, boolean isUploading) {
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                        }
                    });
        }
    }

    /**
     * 定位监听器
     */
    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {

            // Storing the fix first means later startLocationService calls take the report-only
            // branch.
            Datas.mBDLocation = location;

            // 获取到定位信息后取消注册
            mLocationClient.unRegisterLocationListener(myListener);
            // Stopping after the first result makes this a one-shot request rather than continuous
            // tracking.
            mLocationClient.stop();

            // 获取到定位信息后，请求数据。
            AsyncRequestData();

        }
    }

}
