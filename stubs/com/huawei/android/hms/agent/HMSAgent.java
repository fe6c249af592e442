/*
 * Stand-in for Huawei's HMS Agent, which no registry here serves. Connect, update, sign-in, certification
 * and billing are services that are not rebuilt: each call answers at once, on the calling thread.
 * Sign-in answers not signed in, certification not certified and billing unpaid; only a test's own call
 * sets another answer, for the next call alone (for an order detail, for that order).
 */
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.huawei.android.hms.agent.common.handler.CheckUpdateHandler;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.game.handler.GetCertificationInfoHandler;
import com.huawei.android.hms.agent.game.handler.GetCertificationIntentHandler;
import com.huawei.android.hms.agent.game.handler.LoginHandler;
import com.huawei.android.hms.agent.pay.handler.GetOrderHandler;
import com.huawei.android.hms.agent.pay.handler.PayHandler;
import com.huawei.hms.support.api.entity.game.GameUserData;
import com.huawei.hms.support.api.entity.pay.OrderRequest;
import com.huawei.hms.support.api.entity.pay.PayReq;
import com.huawei.hms.support.api.game.CertificateIntentResult;
import com.huawei.hms.support.api.game.PlayerCertificationInfo;
import com.huawei.hms.support.api.game.Status;
import com.huawei.hms.support.api.pay.OrderResult;
import com.huawei.hms.support.api.pay.PayResultInfo;

import java.util.HashMap;
import java.util.Map;

public final class HMSAgent {

    private static final String TAG = "HMSAgent";

    public static void init(Application application) {
        Log.i(TAG, "init " + application.getPackageName());
    }

    public static void connect(Activity activity, ConnectHandler handler) {
        Log.i(TAG, "connect");
        handler.onConnect(0);
    }

    public static void checkUpdate(Activity activity, CheckUpdateHandler handler) {
        Log.i(TAG, "checkUpdate");
        handler.onResult(0);
    }

    public static void destroy() {
        Log.i(TAG, "destroy");
    }

    public static final class Game {

        public static final int NOT_SIGNED_IN = -1;

        private static GameUserData player;

        private static int adult = -1;

        /** A test's own call: the next login answers this player. */
        public static void signIn(GameUserData data) {
            player = data;
        }

        /** A test's own call: the next certification answers adult (1) or minor (0). */
        public static void certify(int adultOrMinor) {
            adult = adultOrMinor;
        }

        public static void login(LoginHandler handler, int forceLogin) {
            GameUserData data = player;
            player = null;
            Log.i(TAG, "login: " + (data == null ? "not signed in" : "signed in"));
            handler.onResult(data == null ? NOT_SIGNED_IN : 0, data);
        }

        public static void getCertificationInfo(GetCertificationInfoHandler handler) {
            int answer = adult;
            adult = -1;
            Log.i(TAG, "getCertificationInfo: adult=" + answer);
            handler.onResult(0, new PlayerCertificationInfo(new Status(0), answer));
        }

        public static void getCertificationIntent(GetCertificationIntentHandler handler) {
            handler.onResult(0, new CertificateIntentResult(new Status(0), new Intent("hms.game.CERTIFICATION")));
        }

        public static void showFloatWindow(Activity activity) {
            Log.i(TAG, "showFloatWindow");
        }

        public static void hideFloatWindow(Activity activity) {
            Log.i(TAG, "hideFloatWindow");
        }
    }

    public static final class Pay {

        public static final int NOT_PAID = -1;

        /** the last pay request that was sent */
        public static PayReq lastRequest;

        private static PayResultInfo paidResult;

        private static final Map<String, OrderResult> paidOrders = new HashMap<>();

        /** A test's own call: the next pay is paid with this result. */
        public static void paid(PayResultInfo result) {
            paidResult = result;
        }

        /** A test's own call: the order of result.requestId is paid with this detail. */
        public static void paid(OrderResult result) {
            paidOrders.put(result.requestId, result);
        }

        public static void pay(PayReq request, PayHandler handler) {
            lastRequest = request;
            PayResultInfo result = paidResult;
            paidResult = null;
            Log.i(TAG, "pay " + request.requestId + " amount=" + request.amount + (result == null ? ": unpaid" : ": paid"));
            handler.onResult(result == null ? NOT_PAID : 0, result);
        }

        public static void getOrderDetail(OrderRequest request, GetOrderHandler handler) {
            OrderResult result = paidOrders.remove(request.requestId);
            if (result == null) {
                result = new OrderResult();
                result.returnCode = NOT_PAID;
            }
            Log.i(TAG, "getOrderDetail " + request.requestId + ": returnCode=" + result.returnCode);
            handler.onResult(result.returnCode, result);
        }
    }
}
