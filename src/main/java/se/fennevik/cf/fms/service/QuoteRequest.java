/*
 * Sends quote messages as a Request whose id uses the group scheme (IdType.GROUP) rather than the
 * session one. The response level picks the reply flags: anything other than AcknowledgeAllQuotes
 * turns on auto reply, and AcknowledgeErroneousQuotes also delays it. send records the request id
 * against the quote key in the model. reply feeds the sent message back into the private receiver.
 * confirmed masks responses to mass quote cancels.
 */
package se.fennevik.cf.fms.service;

import se.fennevik.cf.fms.common.FMSException;
import se.fennevik.fix.messages.QuoteCancel;
import se.fennevik.fix.messages.StandardHeader;
import se.fennevik.fix.messages.enumeration.QuoteCancelType;
import se.fennevik.fix.messages.enumeration.QuoteResponseLevel;

class QuoteRequest extends Request {

	private final TraderService traderService;
	private final QuoteKey quoteKey;
	private StandardHeader sentMsg;
	
	QuoteRequest(TraderService traderService, PrivateQuoteWrap quote, MessageSender sender) {
		// Special id scheme with group scope!
		super(null, sender, IdType.GROUP);
		
		this.traderService = traderService;
		this.quoteKey = quote.getQuoteKey();
		
		if (quote.getQuoteResponseLevel() != QuoteResponseLevel.AcknowledgeAllQuotes) {
			setAutoReply(true);
			
			if (quote.getQuoteResponseLevel() == QuoteResponseLevel.AcknowledgeErroneousQuotes) {
				setDelayReply(true);
			}
		}
	}

	@Override
	void setMessage(StandardHeader aMsg) {
		super.setMessage(aMsg);
		// A private copy is needed because Request.send nulls its own message after sending, and
		// reply and confirmed still read it afterwards.
		sentMsg = aMsg;
	}

	@Override
	public void send(String channel) throws FMSException {
		super.send(channel);
		
		// Runs only after super.send returns, so a failed send leaves the model's send keys
		// untouched; the dummy key is never recorded.
		if (!QuoteKey.DUMMY_QUOTE_KYE.equals(quoteKey)) {
			traderService.getModel().updateQuoteSendKeys(quoteKey, this.id);
		}
	}

	@Override
	public void reply(String channel) throws FMSException {
		// The confirmed method did not handle the reply, resend the message to the receiver
		traderService.getPrivateMessageReceiver().incoming(sentMsg, channel);
	}

	@Override
	public boolean confirmed(MarketModelWrap response, String channel) {
		// Applies only with auto reply off (AcknowledgeAllQuotes) and a QuoteCancel; single-quote
		// cancels and all other messages fall through to true.
		if (!getAutoReply() && sentMsg instanceof QuoteCancel) {
			QuoteCancel cancelMsg = (QuoteCancel) sentMsg;
			// Mask incoming QuoteCancel
			if (cancelMsg.getQuoteCancelType() != QuoteCancelType.CancelSingleQuote) {
				if (response != null)
					// false: Do not forward exec report for mass quote cancel!
					return false;
				else {
					// Exec report
					this.sentMsg = null;
					// sentMsg was cleared just before, so a later reply() passes null instead of
					// forwarding this cancel a second time.
					traderService.getPrivateMessageReceiver().incoming(cancelMsg, channel);
				}
			}
		}
		return true;
	}
	
}
