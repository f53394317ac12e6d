package se.fennevik.cf.fms.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EnumSet;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import se.fennevik.marketmodel.OrderRestriction;
import se.fennevik.marketmodel.PrivateQuote;

class EditableQuoteWrapTest {

	@Test
	void setRestrictionsWritesThroughToTheQuote() {
		PrivateQuote quote = new PrivateQuote("SEC1");
		new EditableQuoteWrap(QuoteKey.generateNewQuoteKey(), quote).setRestrictions(new HashSet<OrderRestriction>());
		assertEquals(EnumSet.noneOf(OrderRestriction.class), quote.getRestrictions());
	}
}
