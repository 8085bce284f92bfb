/*
 * Stand-in for the payment platform, for local runs and tests (not the real service).
 * Builds and checks form tokens with the layout the library decodes (manager/dna/DNAGenerator.kt):
 * T[0,2) platform id, T[2,27) filler, T[27,L-4) DNA JSON in Base64, T[L-4,L-2) lowercase hex
 * crc8 of T[0,L-4), T[L-2,L) two free characters.
 */
package stubs.platform;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

final class FormToken {
    private FormToken() {}

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALPHANUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /** Same table and algorithm as the library's crc8 (register starts at 0xFF, final XOR 0xFF). */
    private static final int[] TABLE = {
        0x00, 0x3E, 0x7C, 0x42, 0xF8, 0xC6, 0x84, 0xBA, 0x95, 0xAB, 0xE9, 0xD7, 0x6D, 0x53, 0x11, 0x2F,
        0x4F, 0x71, 0x33, 0x0D, 0xB7, 0x89, 0xCB, 0xF5, 0xDA, 0xE4, 0xA6, 0x98, 0x22, 0x1C, 0x5E, 0x60,
        0x9E, 0xA0, 0xE2, 0xDC, 0x66, 0x58, 0x1A, 0x24, 0x0B, 0x35, 0x77, 0x49, 0xF3, 0xCD, 0x8F, 0xB1,
        0xD1, 0xEF, 0xAD, 0x93, 0x29, 0x17, 0x55, 0x6B, 0x44, 0x7A, 0x38, 0x06, 0xBC, 0x82, 0xC0, 0xFE,
        0x59, 0x67, 0x25, 0x1B, 0xA1, 0x9F, 0xDD, 0xE3, 0xCC, 0xF2, 0xB0, 0x8E, 0x34, 0x0A, 0x48, 0x76,
        0x16, 0x28, 0x6A, 0x54, 0xEE, 0xD0, 0x92, 0xAC, 0x83, 0xBD, 0xFF, 0xC1, 0x7B, 0x45, 0x07, 0x39,
        0xC7, 0xF9, 0xBB, 0x85, 0x3F, 0x01, 0x43, 0x7D, 0x52, 0x6C, 0x2E, 0x10, 0xAA, 0x94, 0xD6, 0xE8,
        0x88, 0xB6, 0xF4, 0xCA, 0x70, 0x4E, 0x0C, 0x32, 0x1D, 0x23, 0x61, 0x5F, 0xE5, 0xDB, 0x99, 0xA7,
        0xB2, 0x8C, 0xCE, 0xF0, 0x4A, 0x74, 0x36, 0x08, 0x27, 0x19, 0x5B, 0x65, 0xDF, 0xE1, 0xA3, 0x9D,
        0xFD, 0xC3, 0x81, 0xBF, 0x05, 0x3B, 0x79, 0x47, 0x68, 0x56, 0x14, 0x2A, 0x90, 0xAE, 0xEC, 0xD2,
        0x2C, 0x12, 0x50, 0x6E, 0xD4, 0xEA, 0xA8, 0x96, 0xB9, 0x87, 0xC5, 0xFB, 0x41, 0x7F, 0x3D, 0x03,
        0x63, 0x5D, 0x1F, 0x21, 0x9B, 0xA5, 0xE7, 0xD9, 0xF6, 0xC8, 0x8A, 0xB4, 0x0E, 0x30, 0x72, 0x4C,
        0xEB, 0xD5, 0x97, 0xA9, 0x13, 0x2D, 0x6F, 0x51, 0x7E, 0x40, 0x02, 0x3C, 0x86, 0xB8, 0xFA, 0xC4,
        0xA4, 0x9A, 0xD8, 0xE6, 0x5C, 0x62, 0x20, 0x1E, 0x31, 0x0F, 0x4D, 0x73, 0xC9, 0xF7, 0xB5, 0x8B,
        0x75, 0x4B, 0x09, 0x37, 0x8D, 0xB3, 0xF1, 0xCF, 0xE0, 0xDE, 0x9C, 0xA2, 0x18, 0x26, 0x64, 0x5A,
        0x3A, 0x04, 0x46, 0x78, 0xC2, 0xFC, 0xBE, 0x80, 0xAF, 0x91, 0xD3, 0xED, 0x57, 0x69, 0x2B, 0x15,
    };

    static String crc8(String input) {
        int crc = 0xFF;
        for (byte b : input.getBytes(StandardCharsets.UTF_8)) crc = TABLE[(crc ^ b) & 0xFF];
        String hex = Integer.toHexString(crc ^ 0xFF);
        return hex.length() < 2 ? "0" + hex : hex;
    }

    static String random(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(ALPHANUM.charAt(RANDOM.nextInt(ALPHANUM.length())));
        return sb.toString();
    }

    /** A token for the given DNA (checked to be a JSON object), issued by platform {@code platformId}. */
    static String build(String platformId, String dnaJson) {
        JsonParser.parseString(dnaJson).getAsJsonObject();
        String head = platformId + random(25)
            + Base64.getEncoder().encodeToString(dnaJson.getBytes(StandardCharsets.UTF_8));
        return head + crc8(head) + random(2);
    }

    /** The DNA a token carries, or an INT_905 error saying which check failed. */
    static JsonObject decode(String token) throws ApiError {
        if (token == null || token.length() < 32) throw invalid("FORMTOKEN_MALFORMED", "formToken is missing or too short");
        if (!token.chars().allMatch(c -> c > 32 && c < 127)) throw invalid("CHECKSUM_INVALID", "formToken holds non-ASCII characters");
        int l = token.length();
        if (!crc8(token.substring(0, l - 4)).equals(token.substring(l - 4, l - 2))) {
            throw invalid("CHECKSUM_INVALID", "formToken checksum does not match");
        }
        String dnaText;
        try {
            String b64 = token.substring(27, l - 4).replace('-', '+').replace('_', '/');
            dnaText = new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw invalid("DNA_BASE64", "formToken DNA is not Base64: " + e.getMessage());
        }
        JsonObject dna;
        try {
            dna = JsonParser.parseString(dnaText).getAsJsonObject();
        } catch (RuntimeException e) {
            throw invalid("INVALID_JSON", "formToken DNA is not a JSON object");
        }
        for (String key : new String[] {"amount", "currency", "mode", "version", "cards", "shopName"}) {
            if (!dna.has(key)) throw invalid("INVALID_JSON", "formToken DNA lacks " + key);
        }
        try {
            if (dna.get("version").getAsInt() < 4) throw invalid("INVALID_FORMTOKEN_VERSION", "formToken DNA version below 4");
            if (dna.get("amount").getAsLong() < 0) throw invalid("INVALID_JSON", "formToken DNA amount is negative");
        } catch (RuntimeException e) {
            throw invalid("INVALID_JSON", "formToken DNA version or amount is not a number");
        }
        return dna;
    }

    private static ApiError invalid(String detailCode, String detail) {
        return new ApiError("INT_905", "invalid formToken", detailCode, detail);
    }
}
