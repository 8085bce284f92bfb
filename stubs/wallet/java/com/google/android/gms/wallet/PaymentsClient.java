// Stand-in for Google Play services' wallet API (not served by the registry); only the members this library calls.
package com.google.android.gms.wallet;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the library's Google Pay calls from the request JSON it is given. There is no payment
 * sheet here: loadPaymentData answers as a payer who picks a card of the request's first allowed
 * network (or cancels, see payerCancels). The payer's own details come from the static fields
 * below, which tests may set; resetPayer() restores them.
 */
public class PaymentsClient {

    /** Test hook: when true, loadPaymentData fails with ApiException(CommonStatusCodes.CANCELED). */
    public static volatile boolean payerCancels;
    /** Test hook: the payer's card number; null makes one of the first allowed network. */
    public static volatile String payerCardNumber;
    /** Test hook: payer details, given only when the request asks for them. */
    public static volatile String payerName;
    public static volatile String payerEmail;
    public static volatile String payerAddress1;
    public static volatile String payerLocality;
    public static volatile String payerPostalCode;

    static {
        resetPayer();
    }

    /** Test hook: back to a payer who pays, with the default details. */
    public static void resetPayer() {
        payerCancels = false;
        payerCardNumber = null;
        payerName = "Test Payer";
        payerEmail = "payer@example.com";
        payerAddress1 = "1 Test Street";
        payerLocality = "Testville";
        payerPostalCode = "75001";
    }

    // Networks a card can be made for: name shown, number prefix, number length.
    private static final String[][] NETWORKS = {
            {"VISA", "Visa", "4", "16"},
            {"MASTERCARD", "Mastercard", "5", "16"},
            {"AMEX", "Amex", "37", "15"},
            {"DISCOVER", "Discover", "6011", "16"},
            {"JCB", "JCB", "3528", "16"},
            {"INTERAC", "Interac", "4506", "16"},
    };

    private static final String ACTION_CARD_RECOGNITION =
            "com.google.android.gms.wallet.stub.ACTION_PAYMENT_CARD_RECOGNITION";

    private final Context context;
    private final int environment;

    PaymentsClient(Context context, int environment) {
        this.context = context;
        this.environment = environment;
    }

    /** True when the request allows a CARD payment method with at least one known card network. */
    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        try {
            JSONObject json = new JSONObject(request.toJson());
            return Tasks.forResult(findCardMethod(json) != null);
        } catch (JSONException e) {
            return failure(CommonStatusCodes.DEVELOPER_ERROR, "Invalid isReadyToPay request: " + e.getMessage());
        }
    }

    /** The payer's answer to request, or a failed task (DEVELOPER_ERROR for a bad request, CANCELED). */
    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        JSONObject answer;
        try {
            answer = answer(new JSONObject(request.toJson()));
        } catch (JSONException e) {
            return failure(CommonStatusCodes.DEVELOPER_ERROR, "Invalid payment data request: " + e.getMessage());
        }
        if (answer == null) {
            return failure(CommonStatusCodes.DEVELOPER_ERROR,
                    "Payment data request allows no CARD method with a known card network");
        }
        if (payerCancels) {
            return failure(CommonStatusCodes.CANCELED, "Payer closed the payment sheet");
        }
        return Tasks.forResult(PaymentData.fromJson(answer.toString()));
    }

    /** A PendingIntent that starts card recognition; its result is read by PaymentCardRecognitionResult.getFromIntent. */
    public Task<PaymentCardRecognitionIntentResponse> getPaymentCardRecognitionIntent(
            PaymentCardRecognitionIntentRequest request) {
        if (request == null) {
            throw new NullPointerException("request");
        }
        Intent intent = new Intent(ACTION_CARD_RECOGNITION).setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forResult(new PaymentCardRecognitionIntentResponse(pendingIntent));
    }

    private static <T> Task<T> failure(int statusCode, String message) {
        return Tasks.forException(new ApiException(new Status(statusCode, message)));
    }

    /** The first CARD method whose allowedCardNetworks holds a known network, or null. */
    private static JSONObject findCardMethod(JSONObject request) throws JSONException {
        JSONArray methods = request.getJSONArray("allowedPaymentMethods");
        for (int i = 0; i < methods.length(); i++) {
            JSONObject method = methods.getJSONObject(i);
            if ("CARD".equals(method.optString("type")) && firstNetwork(method) != null) {
                return method;
            }
        }
        return null;
    }

    private static String[] firstNetwork(JSONObject method) {
        JSONObject parameters = method.optJSONObject("parameters");
        JSONArray networks = parameters == null ? null : parameters.optJSONArray("allowedCardNetworks");
        if (networks == null) {
            return null;
        }
        for (int i = 0; i < networks.length(); i++) {
            for (String[] network : NETWORKS) {
                if (network[0].equals(networks.optString(i))) {
                    return network;
                }
            }
        }
        return null;
    }

    /** The PaymentData JSON for request, or null when it allows no usable card method. */
    private JSONObject answer(JSONObject request) throws JSONException {
        JSONObject method = findCardMethod(request);
        if (method == null) {
            return null;
        }
        JSONObject parameters = method.getJSONObject("parameters");
        JSONObject tokenization = method.getJSONObject("tokenizationSpecification");
        String tokenizationType = tokenization.getString("type");
        JSONObject tokenizationParameters = tokenization.getJSONObject("parameters");
        if ("PAYMENT_GATEWAY".equals(tokenizationType)) {
            tokenizationParameters.getString("gateway");
        }
        JSONObject transaction = request.getJSONObject("transactionInfo");
        String currencyCode = transaction.getString("currencyCode");
        String countryCode = transaction.optString("countryCode", "");

        String[] network = firstNetwork(method);
        String pan = payerCardNumber != null ? payerCardNumber.replaceAll("\\s", "")
                : cardNumber(network[2], Integer.parseInt(network[3]));
        String last4 = pan.substring(Math.max(0, pan.length() - 4));
        JSONArray authMethods = parameters.optJSONArray("allowedAuthMethods");
        String authMethod = authMethods != null && authMethods.length() > 0
                ? authMethods.getString(0) : "PAN_ONLY";

        JSONObject token = new JSONObject();
        for (java.util.Iterator<String> keys = tokenizationParameters.keys(); keys.hasNext(); ) {
            String key = keys.next();
            token.put(key, tokenizationParameters.get(key));
        }
        token.put("cardNetwork", network[0])
                .put("cardLast4", last4)
                .put("authMethod", authMethod)
                .put("totalPrice", transaction.optString("totalPrice", ""))
                .put("currencyCode", currencyCode)
                .put("environment", environment == WalletConstants.ENVIRONMENT_PRODUCTION ? "PRODUCTION" : "TEST");

        JSONObject info = new JSONObject()
                .put("cardNetwork", network[0])
                .put("cardDetails", last4);
        if (parameters.optBoolean("billingAddressRequired", false)) {
            JSONObject billingParameters = parameters.optJSONObject("billingAddressParameters");
            boolean full = billingParameters != null && "FULL".equals(billingParameters.optString("format"));
            info.put("billingAddress", address(countryCode, full));
        }

        JSONObject paymentMethodData = new JSONObject()
                .put("type", "CARD")
                .put("description", network[1] + " \u2022\u2022\u2022\u2022 " + last4)
                .put("info", info)
                .put("tokenizationData", new JSONObject()
                        .put("type", tokenizationType)
                        .put("token", token.toString()));

        JSONObject answer = new JSONObject()
                .put("apiVersion", request.optInt("apiVersion", 2))
                .put("apiVersionMinor", request.optInt("apiVersionMinor", 0))
                .put("paymentMethodData", paymentMethodData);
        if (request.optBoolean("emailRequired", false)) {
            answer.put("email", payerEmail);
        }
        if (request.optBoolean("shippingAddressRequired", false)) {
            answer.put("shippingAddress", address(countryCode, true));
        }
        return answer;
    }

    private static JSONObject address(String countryCode, boolean full) throws JSONException {
        JSONObject address = new JSONObject()
                .put("name", payerName)
                .put("postalCode", payerPostalCode)
                .put("countryCode", countryCode);
        if (full) {
            address.put("address1", payerAddress1)
                    .put("locality", payerLocality);
        }
        return address;
    }

    /** A Luhn-valid card number: prefix, then ones, then the check digit. */
    private static String cardNumber(String prefix, int length) {
        StringBuilder digits = new StringBuilder(prefix);
        while (digits.length() < length - 1) {
            digits.append('1');
        }
        int sum = 0;
        for (int i = digits.length() - 1, doubled = 1; i >= 0; i--, doubled ^= 1) {
            int d = digits.charAt(i) - '0';
            if (doubled == 1) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
        }
        return digits.append((10 - sum % 10) % 10).toString();
    }
}
