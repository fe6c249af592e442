/*
 * Tests of the pay flow and its signatures: a fresh RSA key pair signs the results the stub
 * returns. Only a test that calls trustServiceKeyInThisTest puts that public key into the
 * ga_public_key meta-data, so in other tests a signed result fails the app's check. Orders not yet
 * confirmed are the entries of the pay_request_ids preferences. Each test starts with an adult
 * player, so age rules neither refuse a pay nor open certification. The app signs its own requests
 * with the private key in its ga_private_key meta-data, which one test checks independently.
 */
package com.obvotor.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.pay.PaySignUtil;
import com.huawei.hms.support.api.entity.pay.PayReq;
import com.huawei.hms.support.api.pay.OrderResult;
import com.huawei.hms.support.api.pay.PayResultInfo;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

public class PayTest extends AppTest {

    /** stands for the payment service's key, which signs its results */
    private static KeyPair serviceKey;

    @BeforeClass
    public static void serviceKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // Generated once for the class and shared by all its tests.
        serviceKey = generator.generateKeyPair();
    }

    @Before
    public void adultPlayer() {
        FcmUtils.setAge(app, 30);
    }

    private void trustServiceKeyInThisTest() {
        // getEncoded gives the X.509 form that the public-key check decodes, base64 as meta-data
        // needs.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("ga_public_key", Base64.getEncoder().encodeToString(serviceKey.getPublic().getEncoded()));
    }

    private static String signedByService(Object result) {
        // The private key goes in PKCS#8 base64, the form rsaSign decodes.
        return PaySignUtil.rsaSign(PaySignUtil.getStringForSign(result),
                Base64.getEncoder().encodeToString(serviceKey.getPrivate().getEncoded()));
    }

    private static PayResultInfo paidResult() {
        PayResultInfo result = new PayResultInfo();
        result.orderID = "HW0001";
        result.amount = "30.00";
        // Signed after every other field is set, because the signed content covers all set fields
        // except sign.
        result.sign = signedByService(result);
        return result;
    }

    private int unconfirmedOrders() {
        // Every stored key counts, whatever its value.
        return app.getSharedPreferences("pay_request_ids", 0).getAll().size();
    }

    @Test
    public void unpaidPayFailsToUnityWithASignedRequest() throws Exception {
        createActivity().pay(1);
        assertTrue(logs().contains("Unity: GameCenterCallback.OnPayFail(1)"));
        // An unpaid result leaves no order waiting to be confirmed.
        assertEquals(0, unconfirmedOrders());

        PayReq request = HMSAgent.Pay.lastRequest;
        assertEquals("30.00", request.amount);
        // The private key holds the modulus and public exponent, so the matching public key is
        // rebuilt from it.
        RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getDecoder().decode(GaUtils.getMetaDataByName(app, "ga_private_key"))));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent())));
        signature.update(PaySignUtil.getStringForSign(request).getBytes(StandardCharsets.UTF_8));
        // Proves the request sign is SHA256withRSA over its own content, made with that meta-data
        // key.
        assertTrue(signature.verify(Base64.getDecoder().decode(request.sign)));
    }

    @Test
    public void paidPayWithServiceSignReachesUnityAndPayCounters() {
        trustServiceKeyInThisTest();
        HMSAgent.Pay.paid(paidResult());
        createActivity().pay(1);
        assertTrue(logs().contains("Unity: GameCenterCallback.OnPaySuccess(1)"));
        // Pay id 1 costs 30.00, counted as 3000 in both the day and the month total.
        assertEquals(3000, app.getSharedPreferences("gamefcm", 0).getInt("payday_" + now("yyyyMMdd"), 0));
        assertEquals(3000, app.getSharedPreferences("gamefcm", 0).getInt("paymonth_" + now("yyyyMM"), 0));
        assertEquals(0, unconfirmedOrders());
    }

    @Test
    public void paidResultWhoseSignFailsIsNoSuccessAndStaysUnconfirmed() {
        // The key is not trusted, so the signed result fails the check and its order stays stored.
        HMSAgent.Pay.paid(paidResult());
        createActivity().pay(1);
        assertFalse(logs().contains("OnPaySuccess"));
        assertEquals(1, unconfirmedOrders());
    }

    @Test
    public void payIdOutOfRangeSendsNothing() {
        TestActivity activity = createActivity();
        activity.pay(4);
        // Both ids are refused before any Unity message or pay request.
        activity.pay(-1);
        assertFalse(logs().contains("Unity:"));
        assertFalse(logs().contains("HMSAgent: pay"));
    }

    @Test
    public void recheckMovesConfirmedOrderToSuccessIdsAndDropsUnpaid() {
        // Two leftover orders: the stub gets a signed detail only for paid-order and answers not
        // paid for the other.
        app.getSharedPreferences("pay_request_ids", 0).edit().putInt("paid-order", 2).putInt("unpaid-order", 3).commit();
        trustServiceKeyInThisTest();
        OrderResult detail = new OrderResult();
        detail.requestId = "paid-order";
        detail.orderID = "HW0002";
        detail.sign = signedByService(detail);
        HMSAgent.Pay.paid(detail);

        TestActivity activity = createActivity();
        // Creating the activity rechecks both orders and removes each, paid or not.
        assertEquals(0, unconfirmedOrders());
        Set<String> ids = new HashSet<>(Arrays.asList(activity.getSucPayIds().split(",")));
        // The success ids hold 2 from the paid order beside 18, as in StartTest, and not 3 from
        // the unpaid one.
        assertEquals(new HashSet<>(Arrays.asList("18", "2")), ids);
    }
}
