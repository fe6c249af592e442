/*
 * Wraps the HMSAgent game, payment and real-name certification calls for a Unity game, taking ids
 * and keys from manifest meta-data. Startup runs connect, then checkUpdate, then login and a scan
 * of pending orders, each step started from the previous step's callback. Each pay request id is
 * stored in a pending SharedPreferences file before payment. A verified result moves the id to a
 * success file or drops it, and getSucPayIds drains the success file. Product data is loaded once
 * from an asset into three static lists that share an index. onResume and onPause drive the
 * play-time checks for players under 18.
 */
package com.obvotor.gamecenter;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.CheckUpdateHandler;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.game.GameLoginSignUtil;
import com.huawei.android.hms.agent.game.handler.GetCertificationInfoHandler;
import com.huawei.android.hms.agent.game.handler.GetCertificationIntentHandler;
import com.huawei.android.hms.agent.game.handler.ICheckLoginSignHandler;
import com.huawei.android.hms.agent.game.handler.LoginHandler;
import com.huawei.android.hms.agent.pay.PaySignUtil;
import com.huawei.android.hms.agent.pay.handler.GetOrderHandler;
import com.huawei.android.hms.agent.pay.handler.PayHandler;
import com.huawei.hms.support.api.entity.game.GameUserData;
import com.huawei.hms.support.api.entity.pay.OrderRequest;
import com.huawei.hms.support.api.entity.pay.PayReq;
import com.huawei.hms.support.api.game.CertificateIntentResult;
import com.huawei.hms.support.api.game.PlayerCertificationInfo;
import com.huawei.hms.support.api.pay.OrderResult;
import com.huawei.hms.support.api.pay.PayResultInfo;
import com.unity3d.player.UnityPlayer;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * 华为服务游戏对接代码封装，使用meta-data参数配置，可直接被Unity代码调用
 */
public class GaUtils {

    /**
     * SharedPreferences file that maps each pay request id not yet confirmed to its product index;
     * checkUnSucPay scans it at startup to re-query orders whose outcome was never handled.
     */
    private static final String UNCHECK_PAYREQUESTID_FILE = "pay_request_ids";

    /**
     * File that maps confirmed request ids to product index; getPayDetail and
     * addSucRequestIdToCache fill it and getSucPayIds empties it.
     */
    private static final String CHECK_PAYREQUESTID_FILE = "pay_request_success_ids";

    /**
     * Parallel lists indexed by payId: entry i of names, descs and prices describes one product.
     * They stay null until initProducts succeeds.
     */
    private static ArrayList<String> PRODUCT_NAMES;

    private static ArrayList<String> PRODUCT_DESCS;

    private static ArrayList<String> PRODUCT_PRICES;

    /**
     * 游戏退出入口
     */
    public static void exit(Activity activity) {
        // localExit finishes the activity and ends this package's processes, so no code after this
        // call should be relied on.
        localExit(activity);
    }

    /**
     * 华为服务初始化
     */
    public static void initGame(Application application) {
        //fcm初始化
        FcmUtils.init(application);
        //HMS sdk初始化
        HMSAgent.init(application);
    }

    /**
     * 华为sdk连接，连接后检查更新
     */
    public static void connect(Activity activity){
        // The callback calls checkUpdate whatever rst is, so the startup chain continues even
        // after a failed connect; the code is only logged.
        HMSAgent.connect(activity, new ConnectHandler() {
            @Override
            public void onConnect(int rst) {
                LogUtil.i("connect result=" + rst);
                checkUpdate(activity);
            }
        });
    }

    /**
     * 华为sdk更新检查，完成后登录并检查未确认的订单
     */
    public static void checkUpdate(Activity activity) {
        HMSAgent.checkUpdate(activity, new CheckUpdateHandler() {
            @Override
            public void onResult(int rst) {
                // login and the pending-order scan both run regardless of the update result.
                LogUtil.i("checkUpdate result=" + rst);
                //登录
                login(activity);
                //检查未确认的支付订单
                checkUnSucPay(activity);
            }
        });
    }


    /**
     * 游戏登录，已认证的用户校验登录签名
     */
    public static void login(Activity activity) {
        HMSAgent.Game.login(new LoginHandler() {
            @Override
            public void onResult(int retCode, GameUserData data) {
                // Only a successful login with user data goes further; a user whose isAuth is not
                // 1 is neither checked nor logged.
                if (retCode == 0
                        && data != null) {
                    if (data.getIsAuth().intValue() == 1) {
                        // The login signature is checked with the app id, cp id and key pair from
                        // meta-data; the outcome is only logged and does not change the flow.
                        GameLoginSignUtil.checkLoginSign(getAppId(activity),
                                getCpId(activity), getPrivateKey(activity),
                                getPublicKey(activity), data,
                                new ICheckLoginSignHandler() {

                                    @Override
                                    public void onCheckResult(String retCode,
                                                              String resultDesc,
                                                              boolean checkSuccess) {
                                        LogUtil.i("game login check sign: onResult: retCode="
                                                + retCode
                                                + "  resultDesc="
                                                + resultDesc
                                                + "  isCheckSuccess="
                                                + checkSuccess);
                                    }
                                });
                    }
                } else {
                    LogUtil.i("game login: onResult: retCode=" + retCode);
                }
            }

            // On an account switch, login is re-entered so the new account passes through the same
            // check.
            @Override
            public void onChange() {
                //切换账号重新调用login
                login(activity);
            }
        }, 1);
    }

    /**
     * 从assets读取商品列表
     */
    public static void initProducts(Context context) {
        // Loads the "ggad_product" asset as Properties; each key holds a "###"-separated list. A
        // missing key yields "", which splits to one empty entry. On any exception the lists keep
        // their old values, which are null on a first call.
        Properties prop = new Properties();
        try {
            prop.load(context.getAssets().open("ggad_product"));
            PRODUCT_NAMES = splitProducts(prop.getProperty("PRODUCT_NAMES", ""));
            PRODUCT_DESCS = splitProducts(prop.getProperty("PRODUCT_DESCS", ""));
            PRODUCT_PRICES = splitProducts(prop.getProperty("PRODUCT_PRICES", ""));
        } catch (Exception e) {
            LogUtil.e("initProducts error");
        }
    }

    private static ArrayList<String> splitProducts(String strs) {
        ArrayList<String> ret = new ArrayList<>();
        // For example, "A###B###C" gives [A, B, C]. String.split drops trailing empty strings, so
        // "A###B###" gives [A, B].
        String[] items = strs.split("###");
        for (String s : items) {
            ret.add(s);
        }
        return ret;
    }

    /**
     * 支付接口
     */
    public static void pay(final Activity mActivity, final int payId) {
        if (PRODUCT_NAMES == null) {
            initProducts(mActivity);
        }
        // The valid range is 0 to names size minus 1. Prices and descs are read at the same index,
        // so all three lists must have matching lengths.
        if (payId >= PRODUCT_NAMES.size() || payId < 0) {
            LogUtil.e("payId error");
            return;
        }
        //实名及充值限额校验
        int result = FcmUtils.verifyMoney(mActivity, (int) Float.parseFloat(PRODUCT_PRICES.get(payId)) * 100);
        if (result == 1) {
            getCertificationInfo(mActivity);
            return;
        } else if (result == -1) {
            toast(mActivity, "支付已到限额，请尝试购买其他金额商品！");
            return;

        }
        //创建支付请求
        final PayReq payReq = createPayReq(mActivity, Float.parseFloat(PRODUCT_PRICES.get(payId)), PRODUCT_NAMES.get(payId), PRODUCT_DESCS.get(payId));
        final String requestId = payReq.requestId;
        //本地缓存未校验订单id
        addRequestIdToCache(mActivity, payId, requestId);
        HMSAgent.Pay.pay(payReq, new PayHandler() {
            @Override
            public void onResult(int retCode, PayResultInfo payInfo) {
              //校验订单是否正确
                if (retCode == 0
                        && payInfo != null) {
                    // Success needs retCode 0, a non-null info and a valid signature. A failed
                    // signature leaves the id pending, so checkUnSucPay queries it again later.
                    boolean checkRst = PaySignUtil.checkSign(payInfo, getPublicKey(mActivity));
                    if (checkRst) {
                        LogUtil.i("支付成功");
                        removeCacheRequestId(mActivity, requestId);
                        //记录fcm充值金额
                        FcmUtils.setCurPayCnt(mActivity, ((int) Float.parseFloat(PRODUCT_PRICES.get(payId))) * 100);
                        //发往Unity、外层的回调
                        //参数为购买的商品ID
                        UnityPlayer.UnitySendMessage(getUnityCallbackClassName(mActivity), "OnPaySuccess", "" + payId);
                    }
                } else if (retCode == -1005
                        || retCode == 30002 || retCode == 30005) {
                    //no thing to do
                } else {
                    // The three codes in the branch above leave the id pending for a later query.
                    // Every other code drops it and sends OnPayFail with the product index.
                    LogUtil.i("支付失败=" + retCode);
                    //支付失败
                    removeCacheRequestId(mActivity, requestId);
                    //发往Unity、外层的回调
                    //参数为购买的商品ID
                    UnityPlayer.UnitySendMessage(getUnityCallbackClassName(mActivity), "OnPayFail", "" + payId);
                }
            }
        });
    }

    /**
     * 检查本地缓存的未确认订单
     */
    private static void checkUnSucPay(Activity activity) {
        // Each Integer value is the product index stored by addRequestIdToCache, and its key is
        // the request id. getPayDetail answers asynchronously, and entries are removed in its
        // callback rather than here.
        SharedPreferences sp = activity.getSharedPreferences(
                UNCHECK_PAYREQUESTID_FILE, Context.MODE_PRIVATE);
        Map<String, ?> allUnCheckedPays = sp.getAll();
        Set<? extends Map.Entry<String, ?>> setAllUnChecked = allUnCheckedPays
                .entrySet();
        for (Map.Entry<String, ?> ele : setAllUnChecked) {
            if (ele == null) {
                continue;
            }
            Object valueObj = ele.getValue();
            if (valueObj != null && valueObj instanceof Integer) {
                int payId = (Integer) valueObj;
                String reqId = ele.getKey();
                getPayDetail(activity, payId, reqId);
            }
        }
    }

    /**
     * 获取成功支付的商品ID串，并清空缓存
     */
    public static String getSucPayIds(Activity activity) {
        // Builds a comma-terminated list; for example, entries with values 3 and 5 give "3,5," in
        // whatever order getAll's map yields them. An empty file gives "".
        String ret = "";
        SharedPreferences sp = activity.getSharedPreferences(
                CHECK_PAYREQUESTID_FILE, Context.MODE_PRIVATE);
        Map<String, ?> allSucPays = sp.getAll();
        Set<? extends Map.Entry<String, ?>> setAllSuc = allSucPays
                .entrySet();
        for (Map.Entry<String, ?> ele : setAllSuc) {
            if (ele == null) {
                continue;
            }
            Object valueObj = ele.getValue();
            if (valueObj != null && valueObj instanceof Integer) {
                int payId = (Integer) valueObj;
                ret += payId + ",";
            }
        }
        LogUtil.i("suc pay ids=" + ret);
        // The file is cleared after reading, so each successful id is reported once.
        sp.edit().clear().commit();
        return ret;
    }

    private static void addRequestIdToCache(Activity activity, int payId,
                                            String requestId) {
        SharedPreferences sp = activity.getSharedPreferences(
                UNCHECK_PAYREQUESTID_FILE, Context.MODE_PRIVATE);
        // The request id is the key, so reusing an id overwrites its product index. commit writes
        // synchronously before the pay call starts.
        sp.edit().putInt(requestId, payId).commit();
    }

    private static void removeCacheRequestId(Activity activity, String requestId) {
        SharedPreferences sp = activity.getSharedPreferences(
                UNCHECK_PAYREQUESTID_FILE, Context.MODE_PRIVATE);
        // Removing an absent key has no effect, so repeated removal is harmless.
        sp.edit().remove(requestId).commit();
    }

    /**
     * 添加成功支付订单进缓存
     */
    public static void addSucRequestIdToCache(Activity activity,
                                              String requestId, int payId) {
        // Public so callers outside the verified-order path, such as the test activity, can seed
        // entries.
        SharedPreferences sp = activity.getSharedPreferences(
                CHECK_PAYREQUESTID_FILE, Context.MODE_PRIVATE);
        sp.edit().putInt(requestId, payId).commit();
    }

    /**
     * Queries one pending order. The request carries the current time in milliseconds, key type
     * "1" and the cp id, and is signed with the private key over the string PaySignUtil builds
     * from these fields.
     */
    public static void getPayDetail(final Activity mActivity, final int payId, final String reqId) {
        LogUtil.i("dealFailOrder");
        // 构建订单查询对象需要的参数：订单单号requestId、时间、秘钥类型、商户号
        // 该类型可设置为1
        OrderRequest orderRequest = new OrderRequest();
        orderRequest.setRequestId(reqId);
        orderRequest.setTime(String.valueOf(System.currentTimeMillis()));
        orderRequest.setKeyType("1");
        orderRequest.setMerchantId(getCpId(mActivity));
        String signForOrder = PaySignUtil.getStringForSign(orderRequest);
        orderRequest.sign = PaySignUtil.rsaSign(signForOrder,
                getPrivateKey(mActivity));
        // 取订单详情。
        HMSAgent.Pay.getOrderDetail(orderRequest, new GetOrderHandler() {

            @Override
            public void onResult(int retCode,
                                 OrderResult checkPayResult) {
                // The result is used only when present and when its return code equals retCode;
                // otherwise nothing changes and the id stays pending.
                if (checkPayResult != null
                        && checkPayResult.getReturnCode() == retCode) {
                    if (retCode == 0) {
                        boolean checkRst = PaySignUtil.checkSign(
                                checkPayResult, getPublicKey(mActivity));
                        // A verified order moves from the pending file to the success file; a
                        // failed signature just drops it.
                        if (checkRst) {
                            // 签名校验成功，转入成功订单缓存
                            removeCacheRequestId(mActivity, reqId);
                            addSucRequestIdToCache(mActivity, reqId, payId);
                        } else {
                            removeCacheRequestId(mActivity, reqId);
                        }
                    } else if (retCode == 30012 || retCode == 30013
                            || retCode == 30002 || retCode == 30005) {
                        // These codes leave the id pending, so the next startup queries it again.
                        return;
                    } else {
                        // 订单状态已失效或订单详情校验失败，不需要后续操作，无需判断其他失败码
                        removeCacheRequestId(mActivity, reqId);
                    }
                }
            }
        });
    }

    private static PayReq createPayReq(Context context, float totalAmount,
                                       String productName, String productDesc) {
        PayReq payReq = new PayReq();
        // The timestamp pattern gives 17 digits. "hh" is the 12-hour clock, so morning and evening
        // times produce the same digits.
        DateFormat format = new SimpleDateFormat("yyyyMMddhhmmssSSS");
        SecureRandom random = new SecureRandom();
        // The remainder lies in -99999..99999, and negating makes it 0..99999 to fit %05d. For
        // example, rand 42 adds "00042", giving a 22-character id.
        int rand = random.nextInt() % 100000;
        rand = rand < 0 ? -rand : rand;
        String requestId = format.format(new Date());
        requestId = String.format("%s%05d", requestId, rand);
        payReq.productName = productName;
        payReq.productDesc = productDesc;
        payReq.merchantId = getCpId(context);
        payReq.applicationID = getAppId(context);
        // For example, 6.0f becomes "6.00".
        payReq.amount = String.format("%.2f", totalAmount);
        payReq.requestId = requestId;
        payReq.country = "CN";
        payReq.currency = "CNY";
        payReq.sdkChannel = 1;
        payReq.urlVer = "2";
        payReq.merchantName = getMerchantName(context);
        payReq.serviceCatalog = "X6";
        payReq.extReserved = "null";
        // The signature covers the fields set above, so it must be computed last; changing a field
        // afterwards would make it invalid.
        payReq.sign = PaySignUtil
                .rsaSign(PaySignUtil.getStringForSign(payReq),
                        getPrivateKey(context));
        return payReq;
    }

    public static void onResume(Activity activity) {
        // Time tracking and the time check apply only when the stored age is under 18.
        if (FcmUtils.getAge(activity) < 18) {
            FcmUtils.startCountTime(activity);
            verifyGameTime(activity);
        }

    }

    public static void onPause(Activity activity) {
        // Stops counting unconditionally, whatever the age.
        FcmUtils.endCountTime();
    }

    public static void verifyGameTime(Activity activity) {
        // Result 1 starts certification, -1 shows a toast and exits, and any other value keeps
        // playing.
        int result = FcmUtils.verifyTime(activity);
        if (result == 1) {
            getCertificationInfo(activity);
        } else if (result == -1) {
            toast(activity, "游戏时间已到限，强制退出游戏");
            exit(activity);
        }
    }

    public static void getCertificationInfo(final Activity activity) {
        HMSAgent.Game
                .getCertificationInfo(new GetCertificationInfoHandler() {

                    @Override
                    public void onResult(int resultCode,
                                         PlayerCertificationInfo info) {
                        if (resultCode == 0
                                && info != null) {
                            int statusCode = info.getStatus()
                                    .getStatusCode();
                            if (statusCode == 0) {
                                // -1 opens the certification screen. 1 stores age 30 and 0 stores
                                // age 16, which fall on either side of the under-18 test in
                                // onResume.
                                int adult = info.hasAdault();
                                if (adult == -1) {
                                    // gotoRealName
                                    getCertificationIntent(activity);

                                } else if (adult == 1) {
                                    FcmUtils.setAge(activity, 30);
                                } else if (adult == 0) {
                                    FcmUtils.setAge(activity, 16);
                                }
                            } else {
                                LogUtil.i("getCertificationInfo-statusCode="
                                        + statusCode);
                            }
                        } else {
                            LogUtil.i("getCertificationInfo-resultCode="
                                    + resultCode);
                        }
                    }

                });

    }

    public static void getCertificationIntent(final Activity activity) {
        HMSAgent.Game.getCertificationIntent(new GetCertificationIntentHandler() {

            @Override
            public void onResult(int resultCode,
                                 CertificateIntentResult intentResult) {
                if (resultCode == 0
                        && intentResult != null) {
                    int statusCode = intentResult.getStatus()
                            .getStatusCode();
                    if (statusCode == 0) {
                        // The certification outcome arrives in the activity's onActivityResult
                        // with request code 1000.
                        activity.startActivityForResult(
                                intentResult.getCertificationIntent(), 1000);
                    } else {
                        LogUtil.i("getCertificationIntent-statusCode="
                                + statusCode);
                    }
                } else {
                    LogUtil.i("getCertificationIntent-resultCode="
                            + resultCode);
                }
            }
        });
    }

    private static String getMerchantName(Context context) {
        String merchant_name = getMetaDataByName(context, "ga_merchant_name");
        // replace removes every occurrence of "GA_ID_"; for example, "GA_ID_12345" becomes
        // "12345". Missing meta-data yields "".
        return merchant_name.replace("GA_ID_", "");
    }

    private static String getCpId(Context context) {
        String cp_id = getMetaDataByName(context, "ga_cp_id");
        return cp_id.replace("GA_ID_", "");
    }

    private static String getAppId(Context context) {
        String app_id = getMetaDataByName(context, "ga_app_id");
        return app_id.replace("GA_ID_", "");
    }

    private static String getPrivateKey(Context context) {
        String private_key = getMetaDataByName(context, "ga_private_key");
        return private_key.replace("GA_ID_", "");
    }

    private static String getPublicKey(Context context) {
        String public_key = getMetaDataByName(context, "ga_public_key");
        return public_key.replace("GA_ID_", "");
    }

    public static String getUnityCallbackClassName(Context context) {
        // Used as is, without the prefix stripping.
        return getMetaDataByName(context, "unity_callback_class_name");
    }

    public static String getMetaDataByName(Context context, String name) {
        String value = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            // A manifest value stored as a number is not a String, so Bundle.getString returns
            // null for it. A missing metaData bundle throws and is caught.
            value = appInfo.metaData.getString(name);

        } catch (Exception e) {
            LogUtil.e("get metadata fail=" + name);
        }
        // Every failure path returns "", never null.
        if (value == null)
            value = "";
        LogUtil.i(name + "=" + value);
        return value;
    }

    public static void toast(final Context context, final String content) {
        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
    }

    public static void localExit(Context context) {
        try {
            List<Integer> list = new ArrayList<Integer>();
            // Collects the pid of every running process whose name equals the package name.
            Iterator<RunningAppProcessInfo> iterator = getRunningAppProcessInfo(context);
            if (iterator != null) {
                String packageName = context.getPackageName();
                while (iterator.hasNext()) {
                    RunningAppProcessInfo appProcess = iterator.next();
                    if (appProcess.processName.equals(packageName)) {
                        list.add(appProcess.pid);
                    }
                }
            }
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }

            Iterator<Integer> it = list.iterator();
            while (it.hasNext()) {
                int processId = it.next();
                if (processId != 0) {
                    // Skips pid 0. Killing this app's own process ends execution here, so
                    // System.exit runs only if that process was not in the list. Exceptions are
                    // ignored.
                    android.os.Process.killProcess(processId);
                }
            }
            System.exit(0);
        } catch (Exception e) {

        }
    }

    private static Iterator<RunningAppProcessInfo> getRunningAppProcessInfo(
            Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> lists = am.getRunningAppProcesses();
        Iterator<RunningAppProcessInfo> processList = null;
        // Returns null for a null or empty list; localExit checks for it.
        if (lists != null && !lists.isEmpty()) {
            processList = lists.iterator();
        }
        return processList;
    }

}
