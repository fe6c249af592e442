/*
 * Enforces play-time and spending limits for minors, using the private "gamefcm" SharedPreferences
 * file to hold the entered age, a per-day minute counter and per-day and per-month payment totals.
 * The counter and totals are keyed by the current date string, so they restart when the date
 * changes. init fetches three comma-separated switches on a background thread, and until that
 * reply arrives the login and pay switches stay "0", so both checks pass. startCountTime adds one
 * minute per minute until endCountTime, verifyTime weighs that counter and the hour, and
 * verifyMoney adds a proposed amount to totals kept by setCurPayCnt.
 */
package com.obvotor.gamecenter;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class FcmUtils {

    private static final String GAME_CODE = "200569";// 游戏编码
    private static final String CHANNEL_CODE = "201002";// 渠道编码

    private static final String SP_FCM = "gamefcm";
    private static final String SP_AGE = "age";
    private static final String SP_GAME_TIME_KEY = "gametime_";
    private static final String SP_PAY_DAY_KEY = "payday_";
    private static final String SP_PAY_MONTH_KEY = "paymonth_";

    /**
     * Shared by startCountTime and endCountTime; null means no counting is running.
     */
    private static Timer mTimer;
    private static TimerTask mTimerTask;

    /**
     * Raw fields of the last non-empty server reply, read by index through getMSwitch.
     */
    private static String[] mswitchs;
    /**
     * These three flags are written by the thread started in initSwitchs and read by the verify
     * methods; any value other than "0" turns the login check on.
     */
    private static String isValidLoginGame = "0";// 是否开启验证  0关闭  1开启
    private static String isValidPayGame = "0";// 是否开启验证  0关闭  1开启
    private static String isHoliday = "0";// 是否是节假日  0否  1是
    private static final int HEART_BEAT = 1;

    public static void init(Context context) {
        initSwitchs(context);
    }

    /**
     * 检测游戏在线时长
     *
     * @param context
     * @return 0  识别成年人游戏可以不限时  -1 识别未成年人游戏已超时  1信息未上传
     */
    public static int verifyTime(Context context) {
        int age = getAge(context);
        // An unset age reads as 0, which is below 18, so with the switch on it still reaches the
        // time checks.
        if ("0".equals(isValidLoginGame) || age >= 18) {
            LogUtil.i("不校验时间");
            return 0;
        }

        // Hour of day from the device clock in 24-hour form, so 21:30 gives 21 and passes, while
        // 22:00 gives 22 and is refused.
        int curhh = Integer.parseInt(getCurDayStr("HH"));
        if (curhh < 8 || curhh >= 22) {
            LogUtil.i("未成年人8:00-22:00不能游戏");
            // Age 0 means no age was stored, so the caller is told the information is missing (1)
            // rather than that time ran out (-1).
            if (age == 0) {
                return 1;
            } else {
                return -1;
            }
        }

        int gametime = getCurDayGameTime(context);
        // Example: on a non-holiday with 95 minutes counted, a stored age of 15 returns -1 and an
        // unset age returns 1; on a holiday the same 95 minutes passes because the cap there is
        // 180.
        if ("0".equals(isHoliday) && gametime > 90) {// 非节假日1.5小时
            LogUtil.i("未成年人平时游戏时间不能超过1.5小时");
            if (age == 0) {
                return 1;
            } else {
                return -1;
            }
        } else if ("1".equals(isHoliday) && gametime > 180) {// 节假日3小时
            LogUtil.i("未成年人节假日游戏时间不能超过3小时");
            if (age == 0) {
                return 1;
            } else {
                return -1;
            }
        }

        return 0;
    }


    /**
     * 检测支付剩余额度
     *
     * @param context
     * @param money   本次充值金额
     * @return 0  识别成年人支付可以不限次数可能识别其他(无法判断)  -1 支付总金额将超出限制 1信息未上传
     */
    public static int verifyMoney(Context context, int money) {
        int age = getAge(context);
        if ("0".equals(isValidPayGame) || age >= 18) {
            LogUtil.i("不校验支付");
            return 0;//18岁以上成年人或防沉迷开关关闭，不做限制
        } else if (age == 0) {
            return 1;
        } else if (age < 8) {
            return -1;
        }

        int dayraw = getCurDayPayCnt(context);
        int monthraw = getCurMonthPayCnt(context);

        // Example: age 12, 4000 already paid today and 1500 requested gives 5500, above the 5000
        // daily cap, so -1 is returned even if the month total is low.
        int dayCnt = dayraw + money;//当天充值额度+本次充值额度
        int monthCnt = monthraw + money;//当月充值额度+本次充值额度
        // Bands are 8 to 15 (5000 per day, 20000 per month) and 16 to 17 (10000 per day, 40000 per
        // month); the amount is in whatever unit callers pass.
        if (age >= 8 && age < 16) {
            if (dayCnt > 5000 || monthCnt > 20000) {
                LogUtil.i("8-16岁超日月限");
                return -1;//支付总金额将超出限制
            }
        } else if (age >= 16 && age < 18) {
            if (dayCnt > 10000 || monthCnt > 40000) {
                LogUtil.i("16-18岁超日月限");
                return -1;//支付总金额将超出限制
            }
        }

        return 0;
    }

    public static void setCurPayCnt(Context context, int payCnt) {
        // Both the day and month totals are increased and written in one commit, so they stay
        // consistent with what verifyMoney reads.
        String key = SP_PAY_DAY_KEY + getCurDayStr("yyyyMMdd");
        SharedPreferences sp = context.getSharedPreferences(SP_FCM, Context.MODE_PRIVATE);
        int daypaycnt = sp.getInt(key, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, daypaycnt + payCnt);

        key = SP_PAY_MONTH_KEY + getCurDayStr("yyyyMM");
        int monthpaycnt = sp.getInt(key, 0);
        editor.putInt(key, monthpaycnt + payCnt);

        editor.commit();
        LogUtil.i("curpay:" + (monthpaycnt + payCnt));

    }

    public static void startCountTime(final Context context) {
        // The task captures the context from the first call and is reused until endCountTime
        // clears it.
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    setCurDayGameTime(context);
                }
            };
        }

        // A second call while a timer exists schedules nothing; the first tick comes after one
        // full minute, so sessions shorter than a minute add nothing.
        if (mTimer == null) {
            mTimer = new Timer();
            int time = 1000 * 60;
            mTimer.schedule(mTimerTask, time, time);
        }
    }

    public static void endCountTime() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            // A cancelled TimerTask cannot be scheduled again, so it is cleared to make the next
            // startCountTime build a fresh one.
            mTimerTask = null;
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * @param context
     * @return 0 未填写  大于0 已填写
     */
    public static int getAge(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_FCM, Context.MODE_PRIVATE);
        // Returns 0 when setAge has never been called.
        return sp.getInt(SP_AGE, 0);
    }

    public static void setAge(Context context, int age) {
        SharedPreferences sp = context.getSharedPreferences(SP_FCM, Context.MODE_PRIVATE);
        sp.edit().putInt(SP_AGE, age).commit();
    }

    private static void setCurDayGameTime(Context context) {
        // The key carries today's date, so each day starts again from 0 minutes; one tick adds one
        // minute.
        String key = SP_GAME_TIME_KEY + getCurDayStr("yyyyMMdd");
        SharedPreferences sp = context.getSharedPreferences(SP_FCM, Context.MODE_PRIVATE);
        int time = sp.getInt(key, 0);
        SharedPreferences.Editor editor = sp.edit();
        // 1分钟
        editor.putInt(key, time + 1);
        editor.commit();
        LogUtil.i(key + ":" + (time + 1));
    }

    private static String getCurDayStr(String fmt) {
        // Uses the device's default time zone, which decides when the day and month keys roll
        // over.
        SimpleDateFormat formatter = new SimpleDateFormat(fmt);
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        return formatter.format(curDate);
    }

    private static int getCurDayPayCnt(Context context) {
        String key = SP_PAY_DAY_KEY + getCurDayStr("yyyyMMdd");
        SharedPreferences sp = context.getSharedPreferences(SP_FCM, Context.MODE_PRIVATE);
        return sp.getInt(key, 0);
    }

    private static int getCurMonthPayCnt(Context context) {
        String key = SP_PAY_MONTH_KEY + getCurDayStr("yyyyMM");
        SharedPreferences sp = context.getSharedPreferences(SP_FCM, Context.MODE_PRIVATE);
        return sp.getInt(key, 0);
    }

    private static int getCurDayGameTime(Context context) {
        String key = SP_GAME_TIME_KEY + getCurDayStr("yyyyMMdd");
        SharedPreferences sp = context.getSharedPreferences(SP_FCM, Context.MODE_PRIVATE);
        return sp.getInt(key, 0);
    }

    public static String getResp(String url) {
        // Stays null when the status is not 200 or when connecting or reading throws, including
        // after the 3-second timeouts.
        String ret = null;
        try {
            URL domainUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) domainUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                ByteArrayOutputStream saveStream = new ByteArrayOutputStream();
                byte[] recvBuffer = new byte[8 * 1024];
                int len = 0;
                // Reads in 8 KB chunks until end of stream, then decodes the whole body as UTF-8
                // and trims surrounding whitespace.
                while ((len = inputStream.read(recvBuffer)) != -1) {
                    saveStream.write(recvBuffer, 0, len);
                }

                byte[] responseBuff = saveStream.toByteArray();
                ret = new String(responseBuff, "utf-8").trim();
                saveStream.close();
                inputStream.close();
            }
        } catch (Exception e) {
            LogUtil.w(e);
        }

        return ret;
    }

    private static void initSwitchs(final Context context) {
        // Runs on its own thread because Android refuses network access on the main thread; init
        // returns before the switches are known.
        new Thread() {
            @Override
            public void run() {
                String params = getCommonParams(context);
                try {
                    // The host can be overridden through the "fcm.switch.host" system property;
                    // the pipe-separated parameters are URL-encoded into p.
                    String url = "http://" + System.getProperty("fcm.switch.host", "203.0.113.10") + "/osdk/gi.do?sw=1&p=" + URLEncoder.encode(params, "UTF-8");
                    LogUtil.i("verify-url:" + url);
                    String ret = getResp(url);
                    LogUtil.i("verify-resp:" + ret);
                    // A null or empty reply leaves the flags at their previous values.
                    if (!TextUtils.isEmpty(ret)) {
                        mswitchs = ret.split(",");
                        // Field 0 is the login switch, field 1 the pay switch and field 2 the
                        // holiday flag.
                        isValidLoginGame = getMSwitch(0);
                        isValidPayGame = getMSwitch(1);
                        isHoliday = getMSwitch(2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private static String getMSwitch(int index) {
        // Example: reply "1,0" splits into two fields, so index 2 returns "" and isHoliday becomes
        // "", which matches neither holiday branch in verifyTime.
        if (mswitchs != null && mswitchs.length >= index + 1) {
            return mswitchs[index];
        } else {
            return "";
        }
    }

    private static String getCommonParams(Context context) {
        String imei = getIMEI(context);//终端imei
        String imsi = getIMSI(context);//sim的imsi
        String verName = getVersionName(context);

        // Five fields joined by "|": game code, channel code, IMEI, IMSI and version name, with
        // missing device values sent as empty strings.
        String pattern = "{0}|{1}|{2}|{3}|{4}";
        return MessageFormat.format(pattern,
                GAME_CODE,// 游戏号
                CHANNEL_CODE,// 渠道号
                imei,// 终端IMEI
                imsi,// SIM的IMSI
                verName// 游戏版本号
        );
    }

    private static final String getIMEI(Context context) {
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String IMEI = null;
            // Without READ_PHONE_STATE the device ID is not requested and "" is returned.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                IMEI = telephonyManager.getDeviceId();
            }
            if (IMEI == null) {
                IMEI = "";
            }
            return IMEI;//终端IMEI
        } catch (Exception e) {
            return "";
        }
    }

    private static String getIMSI(Context context) {
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String IMSI = null;
            // Same permission check as getIMEI; a denied permission, a null ID or any exception
            // all yield "".
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                IMSI = telephonyManager.getSubscriberId();
            }
            if (IMSI == null) {
                IMSI = "";
            }
            return IMSI;
        } catch (Exception e) {
            return "";
        }
    }

    private static String getVersionName(Context context) {
        // Stays "" if the package lookup throws.
        String verName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            verName = packInfo.versionName;
        } catch (Exception ex) {
        }
        return verName;
    }
}
