/*
 * Robolectric shadow of IsoDep that carries each command to the ContactlessCard behind the tag,
 * in place of ShadowIsoDep's canned responses. A tag of no known card is a lost tag.
 */
package stubs.nfc;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class CardIsoDepShadow extends ShadowIsoDep {
    private ContactlessCard card;

    @Implementation
    @Override
    protected void __constructor__(Tag tag) {
        card = ContactlessCard.of(tag);
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] command) throws IOException {
        if (card == null) throw new TagLostException("no card on the reader");
        return card.answer(command);
    }
}
