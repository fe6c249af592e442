/*
 * Stand-in for the pay sign utility of Huawei's HMS Agent, which no registry here serves, doing the real
 * work: the content to sign is key=value of each field that is set, sorted by key and joined by '&',
 * with sign left out; signs are SHA256withRSA in base64.
 */
package com.huawei.android.hms.agent.pay;

import com.huawei.hms.support.api.pay.OrderResult;
import com.huawei.hms.support.api.pay.PayResultInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

public class PaySignUtil {

    private static final String ALGORITHM = "SHA256withRSA";

    public static String getStringForSign(Object data) {
        Map<String, Object> fields = new TreeMap<>();
        try {
            for (Field field : data.getClass().getFields()) {
                Object value = field.get(data);
                if (!Modifier.isStatic(field.getModifiers()) && !"sign".equals(field.getName()) && value != null) {
                    fields.put(field.getName(), value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            content.append(content.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(field.getValue());
        }
        return content.toString();
    }

    /** Answers null when the key is unusable. */
    public static String rsaSign(String content, String privateKey) {
        try {
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initSign(KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean checkSign(PayResultInfo result, String publicKey) {
        return verify(getStringForSign(result), result.sign, publicKey);
    }

    public static boolean checkSign(OrderResult result, String publicKey) {
        return verify(getStringForSign(result), result.sign, publicKey);
    }

    private static boolean verify(String content, String sign, String publicKey) {
        try {
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(sign));
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }
}
