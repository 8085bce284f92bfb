/*
 * Stand-in for a contactless EMV payment card (a device, not to be had here). It answers the APDUs
 * of a contactless read (SELECT PPSE, SELECT application, GET PROCESSING OPTIONS, READ RECORD) for
 * the PAN and expiry it is given; anything else gets the status words a card gives for it.
 * tag() hands the Tag a reader discovers; IsoDep links to that tag reach this card through
 * CardIsoDepShadow (use @Config(shadows = CardIsoDepShadow.class)).
 */
package stubs.nfc;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ContactlessCard {
    private static final Map<String, ContactlessCard> ON_READER = new ConcurrentHashMap<>();
    private static final byte[] PPSE = "2PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] NOT_FOUND = {0x6A, (byte) 0x82};
    private static final byte[] NO_RECORD = {0x6A, (byte) 0x83};
    private static final byte[] NO_DATA = {0x6A, (byte) 0x88};
    private static final byte[] NO_INS = {0x6D, 0x00};
    private static final int SFI = 1;

    private final String pan;
    private final int month;
    private final int year;
    private final byte[] aid;
    private final String label;
    private boolean selected;

    /** A card with this PAN (digits) expiring at the end of month/year (four-digit year). */
    public ContactlessCard(String pan, int month, int year) {
        if (!pan.matches("\\d{12,19}") || month < 1 || month > 12) throw new IllegalArgumentException(pan + " " + month);
        this.pan = pan;
        this.month = month;
        this.year = year;
        boolean mastercard = pan.startsWith("5") || pan.startsWith("2");
        this.aid = hex(mastercard ? "A0000000041010" : "A0000000031010");
        this.label = mastercard ? "MASTERCARD" : "VISA";
    }

    /** The tag a reader discovers when this card is held to it (ISO-DEP only). */
    public Tag tag() {
        byte[] id = hex(String.format("%08X", System.identityHashCode(this)));
        ON_READER.put(bytes(id), this);
        return Tag.createMockTag(id, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0L);
    }

    /** The card behind a discovered tag, or null. */
    static ContactlessCard of(Tag tag) {
        return tag == null ? null : ON_READER.get(bytes(tag.getId()));
    }

    /** The response (data and status words) to one command APDU. */
    public synchronized byte[] answer(byte[] apdu) {
        if (apdu.length < 4) return new byte[] {0x67, 0x00};
        int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF))) : new byte[0];
        if (cla == 0x00 && ins == 0xA4 && p1 == 0x04) {
            if (Arrays.equals(data, PPSE)) {
                selected = false;
                byte[] entry = tlv("61", tlv("4F", aid), tlv("50", ascii(label)), tlv("87", new byte[] {1}));
                return ok(tlv("6F", tlv("84", PPSE), tlv("A5", tlv("BF0C", entry))));
            }
            if (Arrays.equals(data, aid)) {
                selected = true;
                return ok(tlv("6F", tlv("84", aid), tlv("A5", tlv("50", ascii(label)), tlv("87", new byte[] {1}))));
            }
            selected = false;
            return NOT_FOUND;
        }
        if (cla == 0x80 && ins == 0xA8) {
            if (!selected) return new byte[] {0x69, (byte) 0x85};
            // format 2: application interchange profile, then the file locator (SFI 1, record 1 to 1)
            return ok(tlv("77", tlv("82", new byte[] {0x19, (byte) 0x80}), tlv("94", new byte[] {(byte) (SFI << 3), 1, 1, 0})));
        }
        if (cla == 0x00 && ins == 0xB2) {
            if (!selected || (p2 & 0x07) != 0x04 || (p2 >> 3) != SFI || p1 != 1) return NO_RECORD;
            String yymm = String.format("%02d%02d", year % 100, month);
            String track2 = pan + "D" + yymm + "2010000000000";
            if (track2.length() % 2 == 1) track2 += "F";
            String panField = pan.length() % 2 == 1 ? pan + "F" : pan;
            return ok(tlv("70", tlv("57", hex(track2)), tlv("5A", hex(panField)), tlv("5F24", hex(yymm + "31"))));
        }
        if (cla == 0x80 && ins == 0xCA) return NO_DATA;
        return NO_INS;
    }

    private static byte[] ok(byte[] data) {
        return concat(data, OK);
    }

    private static byte[] tlv(String tag, byte[]... values) {
        byte[] value = concat(values);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(hex(tag));
        if (value.length > 0x7F) out.write(0x81);
        out.write(value.length);
        out.writeBytes(value);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static String bytes(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }
}
