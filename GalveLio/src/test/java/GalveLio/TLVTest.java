/*
 * Round-trips a basic and a non-basic attribute through GetTlv and SetTlv, and checks that a
 * stream whose length field runs past its end is refused.
 */
package GalveLio;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class TLVTest {
	@Test
	public void basicAndNonBasicAttributesRoundTrip() {
		TLV tlv = new TLV();
		tlv.AddAttribute(new TLV.BasicTLV((short) 7, (short) 42));
		tlv.AddAttribute(new TLV.NonBasicTLV((short) 9, "value".getBytes()));
		TLV read = new TLV();
		read.SetTlv(tlv.GetTlv());
		assertArrayEquals(new byte[] { 0, 42 }, read.GetInfoByType((short) 7));
		assertArrayEquals("value".getBytes(), read.GetInfoByType((short) 9));
		assertArrayEquals(tlv.GetTlv(), read.GetTlv());
	}

	@Test(expected = IllegalArgumentException.class)
	public void streamShorterThanItsLengthFieldIsRefused() {
		// Type 9 and length 10, yet only two value bytes follow.
		new TLV().SetTlv(new byte[] { 0, 9, 0, 10, 1, 2 });
	}
}
