/*
 * Stand-in for the payment platform, for local runs and tests (not the real service).
 * The plain HTML pages it serves: payer authentication, currency choice and receipt. Each posts
 * its outcome to the page that framed it (window.parent.postMessage), which is one of the
 * library's asset pages (3ds.html, redirect.html, receipt.html); that page then calls `sdk`.
 * Messages: {source:"authentication", result|error}, {source:"dcc", action:"choice"|"cancel"|"error",
 * data}, {source:"receipt", action:"close"}.
 */
package stubs.platform;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.util.Currency;

final class Pages {
    private Pages() {}

    /** Default Gson escapes <, >, & and quotes, so its strings are safe inside a script block. */
    private static final Gson SCRIPT_SAFE = new Gson();

    private static final String HEAD = "<!doctype html><html><head><meta charset=\"utf-8\">"
        + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>{{TITLE}}</title>"
        + "<style>body{font-family:sans-serif;margin:16px}button{display:block;width:100%;margin:8px 0;"
        + "padding:12px;font-size:16px}</style></head><body><h3>{{TITLE}}</h3>\n";

    private static final String SEND = "function send(msg) { if (window.parent !== window) window.parent.postMessage(msg, '*'); }\n"
        + "function status(text) { document.getElementById('status').textContent = text; }\n"
        + "function post(path, body) {\n"
        + "  return fetch(path, {method: 'POST', headers: {'Content-Type': 'application/json'}, body: JSON.stringify(body)})\n"
        + "    .then(function (r) { if (!r.ok) throw new Error('HTTP ' + r.status); return r.json(); });\n"
        + "}\n";

    static String authentication(Payments.Session s) {
        Payments.Attempt a = s.attempt;
        return head("Card authentication")
            + "<p>Merchant: " + esc(Payments.str(a.dna, "shopName")) + "<br>Amount: "
            + esc(money(a.dna.get("amount").getAsLong(), Payments.str(a.dna, "currency")))
            + "<br>Card: " + esc(a.brand + " " + a.maskedPan) + "</p>\n"
            + "<button id=\"approve\" onclick=\"answer(true)\">Authenticate</button>\n"
            + "<button id=\"decline\" onclick=\"answer(false)\">Fail authentication</button>\n"
            + "<p id=\"status\"></p>\n<script>\nvar ID = " + SCRIPT_SAFE.toJson(s.id) + ";\n" + SEND
            + "function answer(approve) {\n  status('Sending...');\n"
            + "  post('/stub/3ds/result', {id: ID, approve: approve})\n"
            + "    .then(function (result) { status('Done'); send({source: 'authentication', result: result}); })\n"
            + "    .catch(function (e) { status(String(e)); send({source: 'authentication', error: String(e)}); });\n"
            + "}\n</script></body></html>\n";
    }

    static String currencyChoice(Payments.Session s) {
        Payments.Attempt a = s.attempt;
        long amount = a.dna.get("amount").getAsLong();
        String order = Payments.str(a.dna, "currency"), card = a.cardCurrency;
        return head("Choose the payment currency")
            + "<p>Merchant: " + esc(Payments.str(a.dna, "shopName")) + "<br>Card: " + esc(a.brand + " " + a.maskedPan) + "</p>\n"
            + "<button id=\"order\" onclick=\"choose('ORDER')\">Pay " + esc(money(amount, order)) + "</button>\n"
            + "<button id=\"card\" onclick=\"choose('CARD')\">Pay " + esc(money(Payments.convert(amount, order, card), card))
            + " (1 " + esc(order) + " = " + Payments.rate(order, card).toPlainString() + " " + esc(card) + ")</button>\n"
            + "<button id=\"cancel\" onclick=\"send({source: 'dcc', action: 'cancel'})\">Cancel</button>\n"
            + "<p id=\"status\"></p>\n<script>\nvar ID = " + SCRIPT_SAFE.toJson(s.id) + ";\n" + SEND
            + "function choose(choice) {\n  status('Sending...');\n"
            + "  post('/stub/dcc/result', {id: ID, choice: choice})\n"
            + "    .then(function (data) { status('Done'); send({source: 'dcc', action: 'choice', data: data}); })\n"
            + "    .catch(function (e) { status(String(e)); send({source: 'dcc', action: 'error', error: String(e)}); });\n"
            + "}\n</script></body></html>\n";
    }

    static String receipt(JsonObject r) {
        StringBuilder rows = new StringBuilder();
        for (String key : new String[] {"shopName", "orderId", "amount", "card", "transaction", "date"}) {
            rows.append("<tr><th align=\"left\">").append(key).append("</th><td>")
                .append(esc(Payments.str(r, key))).append("</td></tr>\n");
        }
        return head("Payment receipt") + "<p>Payment accepted.</p>\n<table>\n" + rows + "</table>\n"
            + "<button id=\"close\" onclick=\"send({source: 'receipt', action: 'close'})\">Close</button>\n"
            + "<script>\n" + SEND + "</script></body></html>\n";
    }

    static String money(long minorUnits, String currency) {
        int digits = Math.max(0, Currency.getInstance(currency).getDefaultFractionDigits());
        return BigDecimal.valueOf(minorUnits, digits).toPlainString() + " " + currency;
    }

    private static String head(String title) {
        return HEAD.replace("{{TITLE}}", esc(title));
    }

    static String esc(String text) {
        if (text == null) return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
