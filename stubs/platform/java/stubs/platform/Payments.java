/*
 * Stand-in for the payment platform, for local runs and tests (not the real service).
 * Decides payments from the request's own content: the form token's DNA, the public key and the
 * entered card, the test-card file and a small table of foreign-currency cards. Keeps only the
 * pending strong-authentication / currency-choice steps, keyed by ecsPaymentId.
 */
package stubs.platform;

import com.google.gson.*;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Payments {
    /** serializeNulls: answers carry explicit nulls (errorCode null on success). */
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final Pattern PUBLIC_KEY = Pattern.compile("^\\d{8}:(test)?publickey_.+");
    private static final Pattern EXPIRY = Pattern.compile("(\\d{1,2})/(\\d{2}|\\d{4})");

    /** Foreign-currency cards (PAN -> card currency): these get the currency-choice page first. */
    static final Map<String, String> DCC_CARDS = Map.of(
        "4012840000000015", "USD",
        "5200826000000021", "GBP",
        "4500986000000031", "BRL");
    /** Units of each currency for one EUR. */
    static final Map<String, BigDecimal> EUR_RATES = Map.of(
        "EUR", BigDecimal.ONE, "USD", new BigDecimal("1.0850"),
        "GBP", new BigDecimal("0.8600"), "BRL", new BigDecimal("5.4000"));

    static final String MINIMAL_CARD_DNA = "{\"amount\":1000,\"currency\":\"EUR\",\"mode\":\"TEST\",\"version\":4,"
        + "\"shopName\":\"Shop\",\"country\":\"FR\",\"categories\":{\"debitCreditCards\":{\"appId\":\"card\","
        + "\"param\":[\"VISA\",\"MASTERCARD\"]}},\"cards\":{\"DEFAULT\":{\"fields\":{\"pan\":{\"required\":true,"
        + "\"hidden\":false,\"clearOnError\":false,\"sensitive\":true,\"validators\":[\"NUMERIC\",\"LUHN\"]},"
        + "\"expiryDate\":{\"required\":true,\"hidden\":false,\"clearOnError\":false,\"sensitive\":true},"
        + "\"securityCode\":{\"required\":true,\"hidden\":false,\"clearOnError\":true,\"sensitive\":true,"
        + "\"minLength\":3,\"maxLength\":4}}},\"VISA\":{\"copyFrom\":\"cards.DEFAULT\"},"
        + "\"MASTERCARD\":{\"copyFrom\":\"cards.DEFAULT\"}}}";

    /** One payment attempt as read from a ProcessPayment request. */
    static final class Attempt {
        JsonObject dna;
        JsonObject form;
        String formToken, publicKey;
        String key;                 // identifies the card across resubmissions
        String kind = "CARD";       // CARD, TOKEN or WALLET
        String brand, maskedPan, usedToken;
        Integer expiryMonth, expiryYear;
        String status = "accepted"; // test-card status names
        String refusal, refusalMessage;
        String cardCurrency;        // set for cards in DCC_CARDS
    }

    /** A payment waiting for the payer on the currency-choice or authentication page. */
    static final class Session {
        final String id = hex();
        final Attempt attempt;
        volatile String stage;      // DCC or AUTH
        volatile String dccCurrency, dccNonce, authNonce;
        volatile Boolean authApproved;

        Session(Attempt attempt, String stage) {
            this.attempt = attempt;
            this.stage = stage;
        }
    }

    record Reply(String body, String ecsPaymentId) {}

    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Path projectDir;

    Payments(Path projectDir) {
        this.projectDir = projectDir;
    }

    // ---- ProcessPayment -------------------------------------------------------------------

    Reply process(String body, String jsessionId, String ecsPaymentId) {
        try {
            JsonObject request = parseObject(body);
            String publicKey = checkKey(str(request, "publicKey"));
            String formToken = str(request, "formToken");
            JsonObject dna = FormToken.decode(formToken);
            String expectedSession = str(dna, "jSessionId") == null ? "" : str(dna, "jSessionId");
            if (!expectedSession.equals(jsessionId == null ? "" : jsessionId)) {
                throw new ApiError("INT_905", "invalid formToken", "SESSION_MISMATCH", "jsessionid in the URL does not match the formToken");
            }
            checkKeyMatches(publicKey, dna);
            JsonObject form = obj(request, "paymentForm");
            if (form == null) throw ApiError.badField("paymentForm");
            Attempt a = read(dna, form);
            a.formToken = formToken;
            a.publicKey = publicKey;
            JsonObject redirectData = obj(request, "redirectRequestData");
            JsonObject instructionResult = obj(request, "instructionResult");
            if (redirectData != null || instructionResult != null) {
                return resume(a, ecsPaymentId, redirectData, instructionResult);
            }
            if (ecsPaymentId != null) sessions.remove(ecsPaymentId); // an abandoned step, started over
            return begin(a);
        } catch (ApiError e) {
            return new Reply(GSON.toJson(envelope(e.toAnswer())), null);
        } catch (RuntimeException e) {
            ApiError error = new ApiError("INT_999", "internal error", "UNEXPECTED", String.valueOf(e));
            return new Reply(GSON.toJson(envelope(error.toAnswer())), null);
        }
    }

    private Attempt read(JsonObject dna, JsonObject form) throws ApiError {
        Attempt a = new Attempt();
        a.dna = dna;
        a.form = form;
        if (form.has("walletPayload")) readWallet(a);
        else if (str(form, "paymentMethodToken") != null) readSavedToken(a);
        else readCard(a);
        return a;
    }

    private void readCard(Attempt a) throws ApiError {
        JsonObject form = a.form;
        String pan = str(form, "pan");
        pan = pan == null ? "" : pan.replaceAll("\\s", "");
        if (!pan.matches("\\d{12,19}")) throw ApiError.badField("pan");
        int[] expiry = expiry(str(form, "expiryDate"));
        if (expiry == null) throw ApiError.badField("expiryDate");
        checkSecurityCode(form);
        String mail = str(form, "cardHolderMail");
        if (mail != null && !mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw ApiError.badField("cardHolderMail");
        JsonObject testCard = testCard(pan);
        a.brand = firstNonBlank(str(form, "brand"), testCard == null ? null : str(testCard, "brand"), brandOf(pan));
        checkBrand(a.dna, a.brand);
        checkRequiredFields(a.dna, a.brand, form);
        a.key = pan;
        a.maskedPan = mask(pan);
        a.expiryMonth = expiry[0];
        a.expiryYear = expiry[1];
        if (!luhn(pan)) refuse(a, "14", "invalid card number");
        else if (YearMonth.of(expiry[1], expiry[0]).isBefore(YearMonth.now(ZoneOffset.UTC))) refuse(a, "54", "expired card");
        else if (testCard != null && str(testCard, "status") != null) a.status = str(testCard, "status");
        else a.cardCurrency = DCC_CARDS.get(pan);
    }

    private void readSavedToken(Attempt a) throws ApiError {
        checkSecurityCode(a.form);
        a.kind = "TOKEN";
        a.usedToken = str(a.form, "paymentMethodToken");
        a.key = "token:" + a.usedToken;
        a.brand = str(a.form, "brand");
        JsonObject saved = null;
        JsonArray cards = arr(obj(a.dna, "tokens"), "cards");
        for (int i = 0; cards != null && i < cards.size(); i++) {
            JsonObject c = cards.get(i).isJsonObject() ? cards.get(i).getAsJsonObject() : null;
            if (c != null && a.usedToken.equals(str(c, "token"))) saved = c;
        }
        if (saved == null) {
            refuse(a, "TOKEN_UNKNOWN", "payment method token not held by this form token");
            return;
        }
        JsonObject fields = obj(saved, "fields");
        String pan = str(obj(fields, "pan"), "value");
        a.brand = firstNonBlank(str(saved, "brand"), a.brand);
        a.maskedPan = pan != null && pan.matches("\\d{12,19}") ? mask(pan) : pan;
        int[] expiry = expiry(str(obj(fields, "expiryDate"), "value"));
        if (expiry != null) {
            a.expiryMonth = expiry[0];
            a.expiryYear = expiry[1];
            if (YearMonth.of(expiry[1], expiry[0]).isBefore(YearMonth.now(ZoneOffset.UTC))) refuse(a, "54", "expired card");
        }
    }

    private void readWallet(Attempt a) throws ApiError {
        JsonObject payload;
        try {
            payload = JsonParser.parseString(str(a.form, "walletPayload")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw ApiError.badField("walletPayload");
        }
        JsonObject methodData = obj(payload, "paymentMethodData");
        JsonObject info = obj(methodData, "info");
        String token = str(obj(methodData, "tokenizationData"), "token");
        if (info == null || token == null) throw ApiError.badField("walletPayload");
        a.kind = "WALLET";
        a.key = "wallet:" + token;
        a.brand = walletBrand(str(info, "cardNetwork"));
        String last4 = str(info, "cardDetails");
        a.maskedPan = "XXXXXXXXXXXX" + (last4 == null ? "XXXX" : last4);
        String merchant = str(obj(obj(obj(a.dna, "smartForm"), "GOOGLEPAY"), "metadata"), "gatewayMerchantId");
        String named;  // the token's gatewayMerchantId when it is JSON, else the whole token text
        try {
            named = str(JsonParser.parseString(token).getAsJsonObject(), "gatewayMerchantId");
        } catch (RuntimeException e) {
            named = token.contains(String.valueOf(merchant)) ? merchant : null;
        }
        if (merchant == null || merchant.isBlank() || !merchant.equals(named)) {
            refuse(a, "WALLET_TOKEN_INVALID", "wallet token was not issued for this merchant");
        }
    }

    private Reply begin(Attempt a) {
        if (a.refusal == null && needsCurrencyChoice(a)) {
            Session s = newSession(a, "DCC");
            String url = StubPlatform.BASE_URL + "/stub/dcc?id=" + s.id;
            return new Reply(GSON.toJson(envelope(o("_type", "V4/RedirectRequest", "redirectUrl", url))), s.id);
        }
        if (a.refusal == null && a.status.endsWith("WithStrongAuthentication")) {
            return authenticate(newSession(a, "AUTH"));
        }
        return finish(a, null);
    }

    private Reply resume(Attempt a, String ecsPaymentId, JsonObject redirectData, JsonObject instructionResult) throws ApiError {
        Session s = ecsPaymentId == null ? null : sessions.get(ecsPaymentId);
        if (s == null) throw sessionError("SESSION_UNKNOWN", "no pending payment for ecsPaymentId " + ecsPaymentId);
        if (!s.attempt.formToken.equals(a.formToken) || !s.attempt.key.equals(a.key)) {
            throw sessionError("SESSION_MISMATCH", "formToken or card differs from the pending payment");
        }
        if (instructionResult != null) {
            if (!"AUTH".equals(s.stage) || s.authNonce == null || !s.authNonce.equals(str(instructionResult, "value"))) {
                throw sessionError("AUTHENTICATION_RESULT_INVALID", "instructionResult does not match the authentication page's result");
            }
            sessions.remove(s.id);
            return finish(a, s);
        }
        if (!"DCC".equals(s.stage) || s.dccNonce == null || !s.dccNonce.equals(str(redirectData, "token"))
            || !s.dccCurrency.equals(str(redirectData, "currency"))) {
            throw sessionError("REDIRECT_DATA_INVALID", "redirectRequestData does not match the currency page's result");
        }
        if (a.refusal == null && a.status.endsWith("WithStrongAuthentication")) {
            s.stage = "AUTH";
            return authenticate(s);
        }
        sessions.remove(s.id);
        return finish(a, s);
    }

    /** AuthenticationResponseData: the instruction 3ds.html follows (value.target, value.http.url). */
    private Reply authenticate(Session s) {
        Attempt a = s.attempt;
        JsonObject value = o("_type", "V4/Charge/Authenticate/AuthenticationInstruction",
            "instructionType", "CHALLENGE", "name", "CHALLENGE",
            "protocol", o("name", "THREEDS", "version", "2.2.0", "network", a.brand),
            "target", o("element", "IFRAME", "visible", true, "width", 390, "height", 600),
            "http", o("method", "GET", "url", StubPlatform.BASE_URL + "/stub/3ds?id=" + s.id, "headers", o(), "body", o()),
            "timeout", 600);
        JsonObject answer = o("_type", "V4/AuthenticationResponseData", "id", s.id,
            "isTesting", "TEST".equals(str(a.dna, "mode")), "value", value);
        return new Reply(GSON.toJson(envelope(answer)), s.id);
    }

    /** The ProcessPaymentAnswer: PAID, or UNPAID with the refusal in transactions[0]. */
    private Reply finish(Attempt a, Session s) {
        String code = a.refusal, message = a.refusalMessage;
        if (code == null && s != null && Boolean.FALSE.equals(s.authApproved)) {
            code = "AUTHENTICATION_FAILED";
            message = "payer authentication failed";
        } else if (code == null && a.status != null && a.status.startsWith("refused")) {
            code = "05";
            message = "refused by the card issuer";
        }
        boolean paid = code == null;
        long amount = a.dna.get("amount").getAsLong();
        String currency = str(a.dna, "currency"), shopId = a.publicKey.substring(0, 8);
        String now = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).toString();

        JsonObject card = o("pan", a.maskedPan, "effectiveBrand", a.brand, "expiryMonth", a.expiryMonth, "expiryYear", a.expiryYear);
        for (String f : new String[] {"installmentNumber", "firstInstallmentDelay"}) {
            if (a.form.has(f)) card.add(f, a.form.get(f));
        }
        JsonObject details = o("cardDetails", card);
        if ("WALLET".equals(a.kind)) details.addProperty("wallet", "GOOGLEPAY");
        if (s != null && s.dccCurrency != null && !s.dccCurrency.equals(currency)) {
            details.add("dccDetails", o("currency", s.dccCurrency, "amount", convert(amount, currency, s.dccCurrency),
                "rate", rate(currency, s.dccCurrency).toPlainString()));
        }
        boolean register = paid && "CARD".equals(a.kind) && "true".equalsIgnoreCase(str(a.form, "doRegister"));
        JsonObject tx = o("shopId", shopId, "uuid", hex(), "amount", amount, "currency", currency,
            "paymentMethodType", "CARD", "paymentMethodToken", register ? hex() : a.usedToken,
            "status", paid ? "PAID" : "UNPAID", "detailedStatus", paid ? "AUTHORISED" : "REFUSED",
            "operationType", "DEBIT",
            "effectiveStrongAuthentication", s != null && s.authApproved != null ? "ENABLED" : "DISABLED",
            "creationDate", now, "errorCode", paid ? null : "ACQ_001", "errorMessage", paid ? null : "payment refused",
            "detailedErrorCode", code, "detailedErrorMessage", message,
            "transactionDetails", details, "_type", "V4/PaymentTransaction");
        JsonArray transactions = new JsonArray();
        transactions.add(tx);
        JsonObject clientAnswer = o("shopId", shopId, "orderCycle", paid ? "CLOSED" : "OPEN",
            "orderStatus", paid ? "PAID" : "UNPAID", "serverDate", now,
            "orderDetails", o("orderTotalAmount", amount, "orderEffectiveAmount", amount, "orderCurrency", currency,
                "mode", str(a.dna, "mode"), "orderId", str(a.dna, "orderId"), "_type", "V4/OrderDetails"),
            "transactions", transactions, "_type", "V4/Payment");
        JsonObject root = envelope(o("_type", "V4/Charge/ProcessPaymentAnswer", "shopId", shopId,
            "hash", hash(a.publicKey, krAnswer(clientAnswer)), "hashAlgorithm", "sha256_hmac",
            "clientAnswer", clientAnswer));
        JsonElement receipt = a.dna.get("receipt");
        if (paid && receipt != null && receipt.isJsonPrimitive() && receipt.getAsBoolean()) {
            JsonObject r = o("shopName", str(a.dna, "shopName"), "orderId", str(a.dna, "orderId"),
                "amount", Pages.money(amount, currency), "card", a.brand + " " + a.maskedPan,
                "transaction", tx.get("uuid").getAsString(), "date", now);
            String d = Base64.getUrlEncoder().withoutPadding().encodeToString(GSON.toJson(r).getBytes(StandardCharsets.UTF_8));
            String url = StubPlatform.BASE_URL + "/stub/receipt?d=" + d;
            root.add("_reserved", o("receipt", o("display", true, "url", url)));
        }
        return new Reply(GSON.toJson(root), null);
    }

    // ---- steps the payer completes on the stand-in's pages ---------------------------------

    /** Body {"id", "approve"}: records the outcome; the JSON returned is the page's instructionResult. */
    String authenticationResult(String body) throws ApiError {
        JsonObject request = parseObject(body);
        Session s = sessions.get(String.valueOf(str(request, "id")));
        if (s == null || !"AUTH".equals(s.stage)) throw sessionError("SESSION_UNKNOWN", "no authentication pending");
        s.authApproved = "true".equals(str(request, "approve"));
        s.authNonce = hex();
        return GSON.toJson(o("id", s.id, "name", "CHALLENGE", "value", s.authNonce,
            "status", s.authApproved ? "SUCCESS" : "FAILED", "protocol", o("name", "THREEDS", "version", "2.2.0")));
    }

    /** Body {"id", "choice": "CARD"|"ORDER"}: the JSON returned is the page's redirectRequestData. */
    String currencyChoice(String body) throws ApiError {
        JsonObject request = parseObject(body);
        Session s = sessions.get(String.valueOf(str(request, "id")));
        if (s == null || !"DCC".equals(s.stage)) throw sessionError("SESSION_UNKNOWN", "no currency choice pending");
        String orderCurrency = str(s.attempt.dna, "currency");
        s.dccCurrency = "CARD".equals(str(request, "choice")) ? s.attempt.cardCurrency : orderCurrency;
        s.dccNonce = hex();
        long amount = s.attempt.dna.get("amount").getAsLong();
        return GSON.toJson(o("id", s.id, "currency", s.dccCurrency, "amount", convert(amount, orderCurrency, s.dccCurrency),
            "rate", rate(orderCurrency, s.dccCurrency).toPlainString(), "token", s.dccNonce));
    }

    // ---- GetPayloadInfos and CreatePayment -------------------------------------------------

    String payloadInfos(String body) {
        try {
            JsonObject request = parseObject(body);
            checkKey(str(request, "publicKey"));
            if (!"GOOGLEPAY".equals(str(request, "payloadType"))) throw ApiError.badField("payloadType");
            String agreement = str(request, "agreementUuid");
            if (agreement == null || agreement.isBlank()) throw ApiError.badField("agreementUuid");
            JsonElement p = request.get("payload");
            JsonObject payload = p == null ? null : p.isJsonObject() ? p.getAsJsonObject()
                : p.isJsonPrimitive() ? JsonParser.parseString(p.getAsString()).getAsJsonObject() : null;
            String network = str(obj(obj(payload, "paymentMethodData"), "info"), "cardNetwork");
            if (network == null) throw ApiError.badField("payload");
            JsonArray brands = new JsonArray();
            brands.add(walletBrand(network));
            return GSON.toJson(envelope(o("_type", "V4/Charge/PayloadInfos", "brands", brands)));
        } catch (ApiError e) {
            return GSON.toJson(envelope(e.toAnswer()));
        } catch (RuntimeException e) {
            return GSON.toJson(envelope(ApiError.badField("payload").toAnswer()));
        }
    }

    /** {amount, currency, orderId?, mode?, receipt?, shopId?, dna?} -> {"status","answer":{"formToken"}}. */
    String createPayment(String body) {
        try {
            JsonObject request = parseObject(body), dna = JsonParser.parseString(MINIMAL_CARD_DNA).getAsJsonObject();
            String amount = str(request, "amount"), currency = str(request, "currency"), mode = str(request, "mode");
            if (amount == null || !amount.matches("\\d+")) throw badRequest("AMOUNT_INVALID", "amount: whole minor units >= 0");
            if (currency == null || Currency.getAvailableCurrencies().stream().noneMatch(c -> c.getCurrencyCode().equals(currency))) {
                throw badRequest("CURRENCY_INVALID", "currency: an ISO 4217 code");
            }
            if (mode != null && !mode.equals("TEST") && !mode.equals("PRODUCTION")) throw badRequest("MODE_INVALID", "mode: TEST or PRODUCTION");
            merge(dna, o("amount", Long.parseLong(amount), "currency", currency, "mode", mode == null ? "TEST" : mode));
            for (String key : new String[] {"orderId", "shopId"}) if (str(request, key) != null) dna.addProperty(key, str(request, key));
            if ("true".equals(str(request, "receipt"))) dna.addProperty("receipt", true);
            if (obj(request, "dna") != null) merge(dna, obj(request, "dna"));
            String formToken = FormToken.build(StubPlatform.PLATFORM_ID, GSON.toJson(dna));
            FormToken.decode(formToken);
            return GSON.toJson(o("status", "SUCCESS", "answer", o("_type", "V4/Charge/PaymentForm", "formToken", formToken)));
        } catch (ApiError e) {
            return GSON.toJson(o("status", "ERROR", "answer", e.toAnswer()));
        }
    }

    private static ApiError badRequest(String detailedCode, String message) {
        return new ApiError("INT_902", "invalid request", detailedCode, message);
    }

    // ---- checks and helpers ------------------------------------------------------------------

    static String checkKey(String publicKey) throws ApiError {
        if (publicKey == null || !PUBLIC_KEY.matcher(publicKey).matches()) {
            throw new ApiError("INT_903", "invalid public key", "PUBLIC_KEY_INVALID", "publicKey must look like 12345678:testpublickey_xxx");
        }
        return publicKey;
    }

    /** A test key pays TEST tokens only, a production key PRODUCTION ones; a DNA shopId must match. */
    private static void checkKeyMatches(String publicKey, JsonObject dna) throws ApiError {
        boolean testKey = publicKey.contains(":testpublickey_");
        if (testKey != "TEST".equals(str(dna, "mode"))) {
            throw new ApiError("INT_906", "public key does not match the formToken", "PUBLIC_KEY_MODE_MISMATCH",
                "a test public key pays TEST formTokens, a production key PRODUCTION ones");
        }
        String shopId = str(dna, "shopId");
        if (shopId != null && !publicKey.startsWith(shopId + ":")) {
            throw new ApiError("INT_906", "public key does not match the formToken", "PUBLIC_KEY_SHOP_MISMATCH",
                "the public key belongs to another shop");
        }
    }

    private static void checkSecurityCode(JsonObject form) throws ApiError {
        String cvv = str(form, "securityCode");
        if (cvv != null && !cvv.matches("\\d{3,4}")) throw ApiError.badField("securityCode");
    }

    /** PSP_610 when the brand is none of the DNA's cards. */
    private static void checkBrand(JsonObject dna, String brand) throws ApiError {
        JsonObject cards = obj(dna, "cards");
        if (brand != null && cards != null && !brand.equals("DEFAULT") && !cards.has(brand)) {
            throw new ApiError("PSP_610", "card brand not accepted", "BRAND_NOT_SUPPORTED", "brand " + brand + " is not among the formToken's cards");
        }
    }

    /** PSP_002 for a visible required field (DEFAULT's, overridden by the brand's card) left empty. */
    private static void checkRequiredFields(JsonObject dna, String brand, JsonObject form) throws ApiError {
        JsonObject cards = obj(dna, "cards");
        JsonObject fields = obj(obj(cards, "DEFAULT"), "fields");
        fields = fields == null ? new JsonObject() : fields.deepCopy();
        JsonObject own = brand == null ? null : obj(obj(cards, brand), "fields");
        if (own != null) merge(fields, own);
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            String name = e.getKey();
            if (!e.getValue().isJsonObject() || name.equals("pan") || name.equals("expiryDate") || name.equals("doRegister")) continue;
            JsonObject f = e.getValue().getAsJsonObject();
            boolean required = "true".equals(str(f, "required")), hidden = "true".equals(str(f, "hidden"));
            String value = str(form, name);
            if (required && !hidden && (value == null || value.isBlank())) throw ApiError.badField(name);
        }
    }

    /** The entry of src/main/assets/TestCardsFile.json for this PAN (with its group's brand), or null. */
    JsonObject testCard(String pan) {
        Path file = projectDir.resolve("src/main/assets/TestCardsFile.json");
        try {
            JsonArray groups = JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonArray("cards");
            for (JsonElement g : groups) {
                for (JsonElement c : g.getAsJsonObject().getAsJsonArray("cards")) {
                    JsonObject card = c.getAsJsonObject();
                    String cardPan = str(card, "pan");
                    if (cardPan != null && cardPan.replaceAll("\\s", "").equals(pan)) {
                        JsonObject found = card.deepCopy();
                        found.addProperty("brand", str(g.getAsJsonObject(), "brand"));
                        return found;
                    }
                }
            }
        } catch (Exception e) {
            // no readable test-card file: no test cards
        }
        return null;
    }

    private boolean needsCurrencyChoice(Attempt a) {
        String orderCurrency = str(a.dna, "currency");
        return a.cardCurrency != null && !a.cardCurrency.equals(orderCurrency)
            && EUR_RATES.containsKey(a.cardCurrency) && EUR_RATES.containsKey(orderCurrency);
    }

    static BigDecimal rate(String from, String to) {
        return EUR_RATES.get(to).divide(EUR_RATES.get(from), 4, RoundingMode.HALF_UP);
    }

    static long convert(long minorUnits, String from, String to) {
        BigDecimal amount = BigDecimal.valueOf(minorUnits, Currency.getInstance(from).getDefaultFractionDigits());
        return amount.multiply(rate(from, to)).setScale(Currency.getInstance(to).getDefaultFractionDigits(), RoundingMode.HALF_UP)
            .unscaledValue().longValue();
    }

    private Session newSession(Attempt a, String stage) {
        if (sessions.size() > 1000) sessions.clear();
        Session s = new Session(a, stage);
        sessions.put(s.id, s);
        return s;
    }

    private static void refuse(Attempt a, String detailedCode, String message) {
        a.refusal = detailedCode;
        a.refusalMessage = message;
    }

    private static ApiError sessionError(String detailedCode, String message) {
        return new ApiError("INT_907", "invalid payment session", detailedCode, message);
    }

    /** The kr-answer string as the library rebuilds it (org.json escapes '/'), which the hash covers. */
    static String krAnswer(JsonObject clientAnswer) {
        return GSON.toJson(clientAnswer).replace("/", "\\/");
    }

    static String hmacKey(String publicKey) {
        return publicKey.substring(0, 8) + (publicKey.contains(":testpublickey_") ? ":testhmackey" : ":prodhmackey");
    }

    static String hash(String publicKey, String krAnswer) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(hmacKey(publicKey).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(krAnswer.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** {month, year} from MM/yyyy (or MM/yy), or null. */
    static int[] expiry(String text) {
        Matcher m = text == null ? null : EXPIRY.matcher(text.trim());
        if (m == null || !m.matches()) return null;
        int month = Integer.parseInt(m.group(1)), year = Integer.parseInt(m.group(2));
        if (month < 1 || month > 12) return null;
        return new int[] {month, year < 100 ? 2000 + year : year};
    }

    static String mask(String pan) {
        return pan.substring(0, 6) + "XXXXXX" + pan.substring(pan.length() - 4);
    }

    private static String brandOf(String pan) {
        if (pan.startsWith("4")) return "VISA";
        if (pan.matches("5[1-5].*|2[2-7].*")) return "MASTERCARD";
        if (pan.matches("3[47].*")) return "AMEX";
        return null;
    }

    private static String walletBrand(String network) {
        String n = network == null ? "" : network.toUpperCase();
        return n.equals("ELECTRON") ? "VISA_ELECTRON" : n;
    }

    private static String firstNonBlank(String... values) {
        for (String v : values) if (v != null && !v.isBlank()) return v;
        return null;
    }

    static JsonObject envelope(JsonObject answer) {
        return o("answer", answer);
    }

    /** A JSON object from key/value pairs (String, Number, Boolean, JsonElement or null). */
    static JsonObject o(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            String k = (String) keyValues[i];
            Object v = keyValues[i + 1];
            if (v == null) o.add(k, JsonNull.INSTANCE);
            else if (v instanceof JsonElement e) o.add(k, e);
            else if (v instanceof Number n) o.addProperty(k, n);
            else if (v instanceof Boolean b) o.addProperty(k, b);
            else o.addProperty(k, v.toString());
        }
        return o;
    }

    private static String hex() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static JsonObject parseObject(String body) throws ApiError {
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError("INT_908", "invalid request", "JSON_INVALID", "the request body is not a JSON object");
        }
    }

    /** Objects merge key by key; a JSON null removes the key; anything else replaces it. */
    static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            JsonElement old = into.get(e.getKey());
            if (e.getValue().isJsonNull()) into.remove(e.getKey());
            else if (old != null && old.isJsonObject() && e.getValue().isJsonObject()) merge(old.getAsJsonObject(), e.getValue().getAsJsonObject());
            else into.add(e.getKey(), e.getValue().deepCopy());
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }
}
