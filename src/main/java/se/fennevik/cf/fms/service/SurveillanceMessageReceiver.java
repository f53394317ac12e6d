/*
 * Routes incoming surveillance FIX messages by class to handlers, applies each one to the shared
 * surveillance model and then passes the outcome to the listeners registered for the channel the
 * message arrived on. The constructor registers one handler per message class with the base
 * receiver. Each handler reads the request id and reject status, calls an update method on the
 * model and picks one notify method. Most handlers follow one of three shapes: snapshot fragments
 * with a last flag, update responses tied to a request id, and unsolicited update reports without
 * one. Listeners are kept per channel in a ListenerMap and looked up on every notification.
 */
package se.fennevik.cf.fms.service;

import java.util.List;
import java.util.Set;

import se.fennevik.cf.fms.common.FIXField;
import se.fennevik.cf.fms.common.OrderUpdateOp;
import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.fix.messages.ExecutionReport;
import se.fennevik.fix.messages.ExternalPriceDefinitionReport;
import se.fennevik.fix.messages.ExternalPriceReport;
import se.fennevik.fix.messages.FullCorporateActionUpdateReport;
import se.fennevik.fix.messages.FullMarketDefinition;
import se.fennevik.fix.messages.FullMarketDefinitionUpdateReport;
import se.fennevik.fix.messages.FullMarketDefinitionUpdateResponse;
import se.fennevik.fix.messages.FullRelatedSym;
import se.fennevik.fix.messages.FullSecurityDefinition;
import se.fennevik.fix.messages.FullSecurityList;
import se.fennevik.fix.messages.FullSecurityStatus;
import se.fennevik.fix.messages.FullTradingSessionStatus;
import se.fennevik.fix.messages.KillSwitchReport;
import se.fennevik.fix.messages.OrderAdminUpdateReport;
import se.fennevik.fix.messages.QuoteAdminDeleteReport;
import se.fennevik.fix.messages.QuoteStatusReport;
import se.fennevik.fix.messages.SecurityExtraReport;
import se.fennevik.fix.messages.SecurityStatusUpdateReport;
import se.fennevik.fix.messages.TradeAdminDeleteReport;
import se.fennevik.fix.messages.TradeCaptureReport;
import se.fennevik.fix.messages.TraderGroupInfoImpl;
import se.fennevik.fix.messages.TraderGroupSnapshot;
import se.fennevik.fix.messages.TraderGroupUpdateReport;
import se.fennevik.fix.messages.TraderGroupUpdateResponse;
import se.fennevik.fix.messages.TradingSessionEventInfo;
import se.fennevik.fix.messages.TradingSessionEventSnapshot;
import se.fennevik.fix.messages.TradingSessionEventUpdateReport;
import se.fennevik.fix.messages.TradingSessionEventUpdateResponse;
import se.fennevik.fix.messages.UserInfoImpl;
import se.fennevik.fix.messages.UserSnapshot;
import se.fennevik.fix.messages.UserUpdateReport;
import se.fennevik.fix.messages.UserUpdateResponse;
import se.fennevik.fix.messages.enumeration.ActionResult;
import se.fennevik.fix.messages.enumeration.KSActionResult;
import se.fennevik.fix.messages.enumeration.LastMessage;
import se.fennevik.marketmodel.PrivateTrade;
import se.fennevik.marketmodel.builder.PrivateOrderBuilder;
import se.fennevik.marketmodel.builder.PrivateQuoteBuilder;
import se.fennevik.marketmodel.builder.PrivateTradeBuilder;
import se.fennevik.marketmodel.builder.SecurityBuilder;

/**
 * Extends the structure receiver, whose inherited helpers handle market segment snapshots, segment
 * updates and corporate actions. This subclass adds the surveillance-only message types and
 * supplies the per-channel listener lookup.
 */
class SurveillanceMessageReceiver extends StructureMessageReceiver
{
	/**
	 * Same object as the one passed to the base constructor, kept here with its surveillance type
	 * so handlers can call the surveillance-specific update methods.
	 */
	private SurveillanceModel surveillanceModel;
	/**
	 * Listeners keyed by channel. Every notify method reads it through getListeners, so a message
	 * reaches only the listeners of the channel it arrived on.
	 */
	private ListenerMap<SurveillanceUpdateListener> updateListeners = new ListenerMap<SurveillanceUpdateListener>();

	public SurveillanceMessageReceiver(SurveillanceModel model)
	{
		super(model);
		this.surveillanceModel = model;

		// Each message class is mapped to one handler. The handlers are inner classes, so they
		// share surveillanceModel and the notify methods of this instance.
		add(TradingSessionEventSnapshot.class, new TradingSessionEventSnapshotHandler());
		add(TradingSessionEventUpdateResponse.class, new TradingSessionEventUpdateResponseHandler());
		add(TradingSessionEventUpdateReport.class, new TradingSessionEventUpdateReportHandler());
		add(FullMarketDefinition.class, new FullMarketDefinitionHandler());
		add(FullMarketDefinitionUpdateResponse.class, new FullMarketDefinitionUpdateResponseHandler());
		add(FullMarketDefinitionUpdateReport.class, new FullMarketDefinitionUpdateReportHandler());
		add(FullSecurityList.class, new FullSecurityListHandler());
		add(FullSecurityDefinition.class, new FullSecurityDefinitionHandler());
		add(SecurityStatusUpdateReport.class, new SecurityStatusUpdateReportHandler());
		add(FullSecurityStatus.class, new FullSecurityStatusHandler());
		add(SecurityExtraReport.class, new SecurityExtraReportHandler());
		add(TraderGroupSnapshot.class, new TraderGroupSnapshotHandler());
		add(TraderGroupUpdateResponse.class, new TraderGroupUpdateResponseHandler());
		add(TraderGroupUpdateReport.class, new TraderGroupUpdateReportHandler());
		add(UserSnapshot.class, new UserSnapshotHandler());
		add(UserUpdateResponse.class, new UserUpdateResponseHandler());
		add(UserUpdateReport.class, new UserUpdateReportHandler());
		add(OrderAdminUpdateReport.class, new OrderAdminUpdateReportHandler());
		add(TradeAdminDeleteReport.class, new TradeAdminDeleteReportHandler());
		add(QuoteAdminDeleteReport.class, new QuoteAdminDeleteReportHandler());
		add(FullCorporateActionUpdateReport.class, new FullCorporateActionUpdateReportHandler());
		add(ExecutionReport.class, new ExecutionReportHandler());
		add(TradeCaptureReport.class, new TradeCaptureReportHandler());
		add(QuoteStatusReport.class, new QuoteStatusReportHandler());
		add(ExternalPriceReport.class, new ExternalPriceReportHandler());
		add(ExternalPriceDefinitionReport.class, new ExternalPriceDefinitionReportHandler());
		add(KillSwitchReport.class, new KillSwitchReportHandler());
		add(FullTradingSessionStatus.class, new FullTradingSessionStatusHandler());
	}

	/**
	 * Registers the same listener under every channel in the set.
	 */
	void addUpdateListener(Set<String> channels, SurveillanceUpdateListener listener)
	{
		updateListeners.add(channels, listener);
	}

	void addUpdateListener(String channel, SurveillanceUpdateListener listener)
	{
		updateListeners.add(channel, listener);
	}

	void removeUpdateListener(String channel, SurveillanceUpdateListener listener)
	{
		updateListeners.remove(channel, listener);
	}

	/**
	 * Drops every listener on every channel; the model itself is left untouched.
	 */
	void removeUpdateListeners()
	{
		updateListeners.clear();
	}

	/**
	 * Supplies the listener lookup the base class declares; every notify method below iterates
	 * over its result.
	 */
	@Override
	protected List<SurveillanceUpdateListener> getListeners(String channel)
	{
		return updateListeners.get(channel);
	}

	private class FullMarketDefinitionHandler implements MessageHandler<FullMarketDefinition>
	{
		@Override
		public void received(FullMarketDefinition msg, String channel)
		{
			// The last-report flag and the market request id go to the inherited snapshot
			// handling, which matches this fragment to its request.
			handleMarketSegmentSnapshot(msg, msg.getLastRptRequestedValue(), channel, msg.getMarketReqID());
		}
	}

	private class FullMarketDefinitionUpdateReportHandler implements MessageHandler<FullMarketDefinitionUpdateReport>
	{
		@Override
		public void received(FullMarketDefinitionUpdateReport msg, String channel)
		{
			// Passes null as the request id, unlike the response handler below, which passes the
			// market request id of the request it answers.
			handleMarketSegmentUpdate(null, msg, msg.getMarketUpdateActionValue(), channel);
		}
	}

	private class FullMarketDefinitionUpdateResponseHandler implements MessageHandler<FullMarketDefinitionUpdateResponse>
	{
		@Override
		public void received(FullMarketDefinitionUpdateResponse msg, String channel)
		{
			String reqId = msg.getMarketReqID();
			// Rejected responses skip the model entirely; only the request id and reject text
			// reach listeners.
			if (!FIXField.isRejected(msg))
			{
				handleMarketSegmentUpdate(reqId, msg, msg.getMarketUpdateActionValue(), channel);
			}
			else
			{
				String text = msg.getText();
				notifyMarketSegmentUpdateReject(reqId, text, channel);
			}
		}
	}

	private class TradingSessionEventSnapshotHandler implements MessageHandler<TradingSessionEventSnapshot>
	{
		@Override
		public void received(TradingSessionEventSnapshot msg, String channel)
		{
			// Each event in the fragment is added to the model before listeners hear about the
			// fragment, so a listener reacting to the response can already find these entries.
			for (TradingSessionEventInfo fixInfo : msg.getTradingSessionEventInfos())
			{
				surveillanceModel.updateEventInfo(fixInfo, UpdateOp.ADD, channel);
			}

			// Listeners get the entry count of this fragment, not a running total. For example, a
			// snapshot sent as fragments of 3 and 2 entries gives two calls with sizes 3 and 2,
			// and last is true only on the second.
			int size = msg.getTradingSessionEventInfos().size();
			boolean last = FIXField.isLast(msg.getLastFragmentValue());
			String reqId = msg.getTradingSessionEventSnapshotReqID();
			notifyTradingSessionEventSnapshotResponse(reqId, size, last, channel);
		}
	}

	private class TradingSessionEventUpdateResponseHandler implements MessageHandler<TradingSessionEventUpdateResponse>
	{
		@Override
		public void received(TradingSessionEventUpdateResponse msg, String channel)
		{
			// The action code is converted before the reject check, so one op value serves both
			// the model update and the response.
			UpdateOp op = FIXField.toUpdateOp(msg.getTradingSessionEventUpdateActionValue());
			String reqId = msg.getTradingSessionEventUpdateRequestID();
			if (!FIXField.isRejected(msg))
			{
				// Only accepted responses touch the model. The wrapper it returns is what
				// listeners receive, and a null result suppresses the response.
				EventInfoWrap info = surveillanceModel.updateEventInfo(msg, op, channel);
				notifyTradingSessionEventUpdateResponse(reqId, info, op, channel);
			}
			else
			{
				notifyTradingSessionEventUpdateReject(reqId, msg.getText(), channel);
			}
		}
	}

	private class TradingSessionEventUpdateReportHandler implements MessageHandler<TradingSessionEventUpdateReport>
	{
		@Override
		public void received(TradingSessionEventUpdateReport msg, String channel)
		{
			UpdateOp op = FIXField.toUpdateOp(msg.getTradingSessionEventUpdateActionValue());
			// Reports carry no request id and have no reject branch, so the model is always
			// updated.
			EventInfoWrap info = surveillanceModel.updateEventInfo(msg, op, channel);
			notfiyTradingSessionEventUpdateReport(info, op, channel);
		}
	}

	private class FullSecurityListHandler implements MessageHandler<FullSecurityList>
	{
		@Override
		public void received(FullSecurityList msg, String channel)
		{
			List<FullRelatedSym> syms = msg.getRelatedSym();
			for (FullRelatedSym sym : syms)
			{
				// Every listed instrument is added with ADD, whatever else the message holds. The
				// fragment size and last flag are then reported as for event snapshots.
				surveillanceModel.updateFullInstrument(sym, UpdateOp.ADD, channel);
			}
			int size = syms.size();
			boolean last = FIXField.isLast(msg.getLastFragmentValue());
			String reqId = msg.getSecurityReqID();
			notifyFullInstrumentSnapshotResponse(reqId, size, last, channel);
		}
	}

	private class FullSecurityDefinitionHandler implements MessageHandler<FullSecurityDefinition>
	{
		@Override
		public void received(FullSecurityDefinition msg, String channel)
		{
			// One message type carries both replies and unsolicited changes. A non-empty request
			// id marks a reply to a request, while a null or empty one is sent on as an update
			// report.
			String reqId = msg.getSecurityReqID();
			if (!FIXField.isRejected(msg))
			{
				// The op comes from the message's update action, not fixed to ADD as in the list
				// snapshot.
				UpdateOp op = FIXField.toUpdateOp(msg.getSecurityUpdateActionValue());
				FullInstrumentWrap instrument = surveillanceModel.updateFullInstrument(msg, op, channel);
				if (reqId != null && reqId.length() > 0)
				{
					notifyFullInstrumentUpdateResponse(reqId, instrument, op, channel);
				}
				else
				{
					notifyFullInstrumentUpdateReport(instrument, op, channel);
				}
			}
			else
			{
				notifyFullInstrumentUpdateReject(reqId, msg.getText(), channel);
			}
		}
	}

	private class SecurityStatusUpdateReportHandler implements MessageHandler<SecurityStatusUpdateReport>
	{
		@Override
		public void received(SecurityStatusUpdateReport msg, String channel)
		{
			String reqId = msg.getSecurityStatusReqID();
			if (!FIXField.isRejected(msg))
			{
				// No model change happens here: accepted status updates are only acknowledged with
				// the security id, and the notifier sends nothing when that id is null.
				String securityId = msg.getSecurityID();
				notifyFullInstrumentStatusUpdateResponse(reqId, securityId, channel);
			}
			else
			{
				notifyFullInstrumentStatusUpdateReject(reqId, msg.getText(), channel);
			}
		}
	}

	private class FullSecurityStatusHandler implements MessageHandler<FullSecurityStatus>
	{
		@Override
		public void received(FullSecurityStatus msg, String channel)
		{
			String reqId = msg.getSecurityStatusReqID();
			if (!FIXField.isRejected(msg))
			{
				FullInstrumentWrap instrument = null;
				// Dummy messages carry no instrument, so instrument stays null and only the
				// request handling below runs.
				if (!SecurityBuilder.isDummy(msg))
				{
					instrument = surveillanceModel.updateFullSecurityStatus(msg);
				}

				// A non-empty request id means a snapshot reply. A dummy with the last flag set
				// still reaches listeners as request id, null instrument and last true, while an
				// update report with a null instrument is dropped by its notifier.
				if (reqId != null && reqId.length() > 0)
				{
					boolean last = FIXField.isLast(msg.getLastRptRequestedValue());
					notifyFullInstrumentStatusSnapshotResponse(reqId, instrument, last, channel);
				}
				else
				{
					notifyFullInstrumentStatusUpdateReport(instrument, channel);
				}
			}
			else
			{
				// This reject passes no text, unlike the other reject notifications.
				notifyFullInstrumentStatusSnapshotReject(reqId, channel);
			}
		}
	}

	private class TraderGroupSnapshotHandler implements MessageHandler<TraderGroupSnapshot>
	{
		@Override
		public void received(TraderGroupSnapshot msg, String channel)
		{
			// Same fragment pattern as the event snapshot: add each group, then report this
			// fragment's count and last flag.
			List<TraderGroupInfoImpl> infos = msg.getTraderGroupInfos();
			for (TraderGroupInfoImpl info : infos)
			{
				surveillanceModel.updateTraderGroup(info, UpdateOp.ADD, channel);
			}
			boolean last = FIXField.isLast(msg.getLastFragmentValue());
			String reqId = msg.getTraderGroupSnapshotReqID();
			notifyTraderGroupSnapshotResponse(reqId, infos.size(), last, channel);
		}
	}

	private class TraderGroupUpdateResponseHandler implements MessageHandler<TraderGroupUpdateResponse>
	{
		@Override
		public void received(TraderGroupUpdateResponse msg, String channel)
		{
			Integer action = msg.getTraderGroupUpdateActionValue();
			String reqId = msg.getTraderGroupUpdateRequestID();
			if (!FIXField.isRejected(msg))
			{
				// The action is only converted once the response is known to be accepted.
				UpdateOp op = FIXField.toUpdateOp(action);
				TraderGroupInfoWrap tg = surveillanceModel.updateTraderGroup(msg, op, channel);
				notifyTraderGroupUpdateResponse(reqId, tg, op, channel);
			}
			else
			{
				notifyTraderGroupUpdateReject(reqId, msg.getText(), channel);
			}
		}
	}

	private class TraderGroupUpdateReportHandler implements MessageHandler<TraderGroupUpdateReport>
	{
		@Override
		public void received(TraderGroupUpdateReport msg, String channel)
		{
			Integer action = msg.getTraderGroupUpdateActionValue();
			UpdateOp op = FIXField.toUpdateOp(action);
			// Unsolicited report: the model is updated with the converted action, and listeners
			// hear of it only if a group wrapper comes back.
			TraderGroupInfoWrap tg = surveillanceModel.updateTraderGroup(msg, op, channel);
			notifyTraderGroupUpdateReport(tg, op, channel);
		}
	}

	private class UserSnapshotHandler implements MessageHandler<UserSnapshot>
	{
		@Override
		public void received(UserSnapshot msg, String channel)
		{
			// Same fragment pattern as the trader group snapshot, applied to users.
			List<UserInfoImpl> infos = msg.getUserInfos();
			for (UserInfoImpl info : infos)
			{
				surveillanceModel.updateUser(info, UpdateOp.ADD, channel);
			}
			boolean last = FIXField.isLast(msg.getLastFragmentValue());
			String reqId = msg.getUserSnapshotReqID();
			notifyUserSnapshotResponse(reqId, infos.size(), last, channel);
		}
	}

	private class UserUpdateResponseHandler implements MessageHandler<UserUpdateResponse>
	{
		@Override
		public void received(UserUpdateResponse msg, String channel)
		{
			Integer action = msg.getUserUpdateActionValue();
			String reqId = msg.getUserUpdateRequestID();
			if (!FIXField.isRejected(msg))
			{
				UpdateOp op = FIXField.toUpdateOp(action);
				// Listeners receive the wrapper returned by the model; a null wrapper means
				// neither a response nor a reject is sent for this request.
				UserInfoWrap user = surveillanceModel.updateUser(msg, op, channel);
				notifyUserUpdateResponse(reqId, user, op, channel);
			}
			else
			{
				notifyUserUpdateReject(reqId, msg.getText(), channel);
			}
		}
	}

	private class UserUpdateReportHandler implements MessageHandler<UserUpdateReport>
	{
		@Override
		public void received(UserUpdateReport msg, String channel)
		{
			Integer action = msg.getUserUpdateActionValue();
			UpdateOp op = FIXField.toUpdateOp(action);
			// No reject check for reports; the model update always runs.
			UserInfoWrap user = surveillanceModel.updateUser(msg, op, channel);
			notifyUserUpdateReport(user, op, channel);
		}
	}

	private class OrderAdminUpdateReportHandler implements MessageHandler<OrderAdminUpdateReport>
	{
		@Override
		public void received(OrderAdminUpdateReport msg, String channel)
		{
			String reqId = msg.getOrderRequestID();
			if (!FIXField.isRejected(msg))
			{
				String orderId = msg.getOrderID();
				// The op is derived from the admin action status. The model is updated with it
				// even when it is null, but the notifier below then sends nothing.
				OrderUpdateOp op = FIXField.toOrderUpdateOp(msg.getAdminActionStatus());
				surveillanceModel.updateOrderStatus(orderId, op);
				notifyOrderAdminUpdateReport(reqId, orderId, op, channel);
			}
			else
			{
				notifyOrderAdminUpdateReject(reqId, msg.getText(), channel);
			}
		}
	}

	private class TradeAdminDeleteReportHandler implements MessageHandler<TradeAdminDeleteReport>
	{
		@Override
		public void received(TradeAdminDeleteReport msg, String channel)
		{
			String reqId = msg.getTradeRequestID();
			if (!FIXField.isRejected(msg))
			{
				String tradeId = msg.getTradeID();
				// A deleted trade is not removed from the model but marked CANCELLED, so it stays
				// in the model with that state.
				surveillanceModel.updateTradeStatus(tradeId, PrivateTrade.TradeState.CANCELLED);
				notifyTradeAdminDeleteReport(reqId, tradeId, channel);
			}
			else
			{
				notifyTradeAdminDeleteReject(reqId, msg.getText(), channel);
			}
		}
	}

	private class QuoteAdminDeleteReportHandler implements MessageHandler<QuoteAdminDeleteReport>
	{
		@Override
		public void received(QuoteAdminDeleteReport msg, String channel)
		{
			String reqId = msg.getQuoteRequestID();
			if (!FIXField.isRejected(msg))
			{
				String quoteId = msg.getQuoteID();
				// Quote deletions only notify listeners; the model's quotes are not changed here.
				notifyQuoteAdminDeleteReport(reqId, quoteId, channel);
			}
			else
			{
				notifyQuoteAdminDeleteReject(reqId, msg.getText(), channel);
			}
		}
	}

	private class FullCorporateActionUpdateReportHandler implements MessageHandler<FullCorporateActionUpdateReport>
	{
		@Override
		public void received(FullCorporateActionUpdateReport msg, String channel)
		{
			// Prefers the snapshot request id and falls back to the update request id when that is
			// null.
			String reqId = msg.getCorpActionReqID() != null ? msg.getCorpActionReqID() : msg.getCorpActionUpdateReqID();
			boolean rejected = FIXField.isRejected(msg);
			boolean last = FIXField.isLast(msg.getLastRptRequestedValue());
			String ref = msg.getSecurityID();
			int revision = msg.getRevision();
			String text = msg.getText();

			// Rejection is passed as a flag rather than branched on here; the inherited handler
			// receives every extracted field at once.
			handleCorporateActionUpdate(reqId, rejected, msg, revision, ref, msg.getCorpUpdateActionValue(), last, text, channel);
		}
	}

	private class ExternalPriceReportHandler implements MessageHandler<ExternalPriceReport>
	{
		@Override
		public void received(ExternalPriceReport msg, String channel)
		{
			// A snapshot id marks this message as part of a snapshot reply, answered under the
			// external price request id; otherwise the update request id is used.
			String reqId = (msg.getSnapshotID() != null) ? msg.getExternalPriceRequestID() : msg.getExternalPriceUpdateRequestID();

			// Only InvalidRequest counts as a reject; every other result updates the model.
			if(msg.getActionResult() == ActionResult.InvalidRequest)
			{
				notifyExternalPriceReject(reqId, msg.getText(), channel);
			}
			else
			{
				surveillanceModel.updateExternalPrices(msg, channel);

				if(msg.getSnapshotID() != null)
				{
					// The last flag is true only when the last-report field equals LastMessage.
					notifyExternalPriceSnapshotResponse(reqId, channel, (msg.getLastRptRequested() == LastMessage.LastMessage));
				}
				else
				{
					// Plain updates notify with no request id and no data, only the fact that
					// prices changed on this channel.
					notifyExternalPriceUpdate(channel);
				}
			}
		}
	}

	private class ExternalPriceDefinitionReportHandler implements MessageHandler<ExternalPriceDefinitionReport>
	{
		@Override
		public void received(ExternalPriceDefinitionReport msg, String channel)
		{
			// Chooses the request id the same way as the external price handler, by whether a
			// snapshot id is present.
			String reqId = (msg.getSnapshotID() != null) ? msg.getExternalPriceDefinitionRequestID() : msg.getExternalPriceDefinitionUpdateRequestID();

			if(msg.getActionResult() == ActionResult.InvalidRequest)
			{
				notifyExternalPriceDefinitionReject(reqId, msg.getText(), channel);
			}
			else
			{
				// Definitions are stored through the same updateExternalPrices call as prices.
				surveillanceModel.updateExternalPrices(msg, channel);

				if(msg.getSnapshotID() != null)
				{
					notifyExternalPriceDefinitionSnapshotResponse(reqId, channel, (msg.getLastRptRequested() == LastMessage.LastMessage));
				}
				else
				{
					notifyExternalPriceDefinitionUpdate(channel);
				}
			}

		}
	}

	private class SecurityExtraReportHandler implements MessageHandler<SecurityExtraReport>
	{
		@Override
		public void received(SecurityExtraReport msg, String channel)
		{
			// Unlike the external price handlers, the request id is chosen by which id field is
			// set, while the snapshot-or-update choice below still depends on the snapshot id.
			String reqId = (msg.getSecurityExtraRequestID() != null) ? msg.getSecurityExtraRequestID() : msg.getSecurityExtraUpdateRequestID();

			if(msg.getActionResult() == ActionResult.InvalidRequest)
			{
				notifyInstrumentExtraReject(reqId, msg.getText(), channel);
			}
			else
			{
				// Unlike most model updates here, this one takes no channel.
				surveillanceModel.updateInstrumentExtra(msg);

				// Instrument extra snapshots carry no last flag, so each snapshot message gives a
				// single response notification.
				if(msg.getSnapshotID() != null)
					notifyInstrumentExtraSnapshotResponse(reqId, channel);
				else
					notifyInstrumentExtraUpdate(channel);
			}
		}
	}

	private class KillSwitchReportHandler implements MessageHandler<KillSwitchReport>
	{
		@Override
		public void received(KillSwitchReport msg, String channel)
		{
			// If the id is a null reference, String.valueOf yields the text "null", which is what
			// the checks below look for.
			String reqId = String.valueOf(msg.getKillSwitchId());

			if (msg.getKillSwitchActionResult() != KSActionResult.InvalidRequest)
			{
				// The model is only updated when a kill switch id is present.
				if ((reqId != null) && (!reqId.equals("null")))
				{
					// Actions other than Add and Delete leave the op as REJECT, and the model
					// still receives the message with that op.
					UpdateOp operation = UpdateOp.REJECT;
					switch (msg.getKillSwitchUpdateAction())
					{
						case Add:
							operation = UpdateOp.ADD;
							break;
						case Delete:
							operation = UpdateOp.DELETE;
							break;
						default:
							break;
					}
					surveillanceModel.updateKillSwitch(msg, operation, channel);
				}
				// Listeners are notified for every report that is not an invalid request, even
				// when no id was present and the model was left alone.
				notifyKillSwitchSnapshotResponse(reqId, channel);
			}
			else
			{
				// Rejects report the update request id in place of a missing kill switch id.
				notifyKillSwitchReject((reqId.equals("null") ? msg.getKillSwitchUpdateRequestID() : reqId), msg.getText(), channel);
			}
		}
	}

	private class ExecutionReportHandler implements MessageHandler<ExecutionReport>
	{
		@Override
		public void received(ExecutionReport msg, String channel)
		{
			// A mass status request id marks the report as a snapshot reply; without one the
			// report is a live order update.
			String reqId = msg.getMassStatusReqID();

			if (reqId != null)
			{
				if (!PrivateOrderBuilder.isRejected(msg))
				{
					SurveillanceOrderWrap order = null;
					// Only return valid orders in snapshot
					if (!PrivateOrderBuilder.isDummy(msg))
					{
						order = surveillanceModel.updateOrder(msg, UpdateOp.ADD, channel);
					}
					// The last flag is read even when the order was a dummy, so an empty final
					// report can still close the snapshot.
					boolean last = FIXField.isLast(msg.getLastRptRequestedValue());
					notifyOrderSnapshotResponse(reqId, order, last, channel);
				}
				else
				{
					// When the report carries no reject reason, the generic other code is used so
					// listeners always get a reason.
					Integer reason = msg.getOrdRejReasonValue() != null ? msg.getOrdRejReasonValue() : FIXField.CODE_REJECT_REASON_OTHER;
					String text = msg.getText();
					notifyOrderSnapshotReject(reqId, reason, text, channel);
				}
			}
			else
			{
				SurveillanceOrderWrap order = null;
				if (!PrivateOrderBuilder.isDummy(msg))
				{
					// The live path also stores the order with ADD; dummy reports leave order
					// null.
					order = surveillanceModel.updateOrder(msg, UpdateOp.ADD, channel);
				}
				// The op sent to listeners is derived from the message, apart from the ADD used
				// for the model. The report goes out whenever that op is non-null, so a dummy
				// report can reach listeners with a null order.
				UpdateOp op = FIXField.extractUpdateOp(msg);
				notifyOrderUpdateReport(order, op, channel);
			}
		}
	}

	private class TradeCaptureReportHandler implements MessageHandler<TradeCaptureReport>
	{
		@Override
		public void received(TradeCaptureReport msg, String channel)
		{
			SurveillanceTradeWrap trade = null;
			if (!PrivateTradeBuilder.isDummy(msg))
			{
				// The model is updated before the snapshot-or-update decision, so both paths store
				// the trade.
				trade = surveillanceModel.updateTrade(msg, UpdateOp.ADD, channel);
			}
			String reqId = msg.getTradeRequestID();
			// A request id means a snapshot reply. Without one it is a live trade update, which
			// its notifier drops when the message was a dummy.
			if (reqId != null)
			{
				boolean last = FIXField.isLast(msg.getLastRptRequestedValue());
				notifyTradeSnapshotResponse(reqId, trade, last, channel);
			}
			else
			{
				notifyTradeUpdateReport(trade, channel);
			}
		}
	}

	private class QuoteStatusReportHandler implements MessageHandler<QuoteStatusReport>
	{
		@Override
		public void received(QuoteStatusReport msg, String channel)
		{
			String reqId = msg.getQuoteStatusReqID();
			// Reports without a quote status request id are ignored entirely: no model update and
			// no notification.
			if (reqId != null)
			{
				if (!FIXField.isRejected(msg))
				{
					SurveillanceQuoteWrap quote = null;
					// Only return valid quotes in snapshot
					if (!PrivateQuoteBuilder.isDummy(msg))
					{
						// Only non-dummy quotes are stored; dummies leave quote null for the
						// snapshot notifier.
						quote = surveillanceModel.updateQuote(msg, UpdateOp.ADD, channel);
					}
					boolean last = FIXField.isLast(msg.getLastRptRequestedValue());
					notifyQuoteSnapshotResponse(reqId, quote, last, channel);
				}
				else
				{
					// The reject reason is read straight from the message, with no default as the
					// order path has.
					int reason = msg.getQuoteRejectReasonValue();
					String text = msg.getText();
					notifyQuoteSnapshotReject(reqId, reason, text, channel);
				}
			}
		}
	}

	private class FullTradingSessionStatusHandler implements MessageHandler<FullTradingSessionStatus>
	{
		@Override
		public void received(FullTradingSessionStatus msg, String channel)
		{
			String reqId = msg.getTradSesReqID();
			if (!FIXField.isRejected(msg))
			{
				// Stores through model rather than surveillanceModel. As in the full security
				// status handler, a non-empty request id makes this a snapshot reply, otherwise an
				// update report.
				SegmentWrap segment = model.updateTradingSessionStatus(msg);
				if (reqId != null && reqId.length() > 0)
				{
					boolean last = FIXField.isLast(msg.getLastRptRequestedValue());
					notifyMarketSegmentStatusSnapshotResponse(reqId, segment, last, channel);
				}
				else
				{
					notifyMarketSegmentStatusUpdateReport(segment, channel);
				}
			}
			else
			{
				notifyMarketSegmentStatusSnapshotReject(reqId, msg.getText(), channel);
			}
		}
	}

	private void notifyMarketSegmentStatusUpdateReport(SegmentWrap segment, String channel)
	{
		// Update reports are skipped when the model returned no segment.
		if (segment != null)
		{
			for (SurveillanceUpdateListener listener : getListeners(channel))
			{
				listener.gotMarketSegmentStatusUpdateReport(segment);
			}
		}
	}

	private void notifyMarketSegmentStatusSnapshotReject(String reqId, String text, String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotMarketSegmentStatusSnapshotReject(reqId, text);
		}
	}

	private void notifyMarketSegmentStatusSnapshotResponse(String reqId, SegmentWrap segment, boolean last, String channel)
	{
		// Snapshot notifiers pass when there is an item or this is the last message. For example,
		// a null segment with last false sends nothing, and a null segment with last true sends
		// one call with a null segment.
		if (segment != null || last)
		{
			for (SurveillanceUpdateListener listener : getListeners(channel))
			{
				listener.gotMarketSegmentStatusSnapshotResponse(reqId, segment, last);
			}
		}
	}

	/**
	 * Override of a base class hook; skips the call when the update produced no segment.
	 */
	@Override
	protected void notifyMarketSegmentUpdateResponse(String reqId, SegmentWrap seg, UpdateOp op, String channel)
	{
		if (seg != null)
		{
			for (SurveillanceUpdateListener listener : getListeners(channel))
			{
				listener.gotMarketSegmentUpdateResponse(reqId, seg, op);
			}
		}
	}

	@Override
	protected void notifyCorporateActionUpdateResponse(String reqId, CorporateActionWrap ca, UpdateOp op, String channel)
	{
		// Override of a base class hook; a null corporate action wrapper means no response is
		// sent.
		if (ca != null)
		{
			for (SurveillanceUpdateListener listener : getListeners(channel))
			{
				listener.gotCorporateActionUpdateResponse(reqId, ca, op);
			}
		}
	}

	/**
	 * Rejects have no payload to check and always go to every listener of the channel.
	 */
	@Override
	protected void notifyCorporateActionUpdateReject(String reqId, String text, String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotCorporateActionUpdateReject(reqId, text);
		}
	}

	private void notifyMarketSegmentUpdateReject(String reqId, String text, String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotMarketSegmentUpdateReject(reqId, text);
		}
	}

	/**
	 * Sent for every fragment, including empty ones; only counts are passed, so there is nothing
	 * to null-check.
	 */
	private void notifyTradingSessionEventSnapshotResponse(String reqId, int size, boolean last, String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotTradingSessionEventSnapshotResponse(reqId, size, last);
		}
	}

	private void notifyTradingSessionEventUpdateResponse(String reqId, EventInfoWrap info, UpdateOp op, String channel)
	{
		if (info != null)
		{
			for (SurveillanceUpdateListener listener : getListeners(channel))
			{
				listener.gotTradingSessionEventUpdateResponse(reqId, info, op);
			}
		}
	}

	private void notifyTradingSessionEventUpdateReject(String reqId, String text, String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotTradingSessionEventUpdateReject(reqId, text);
		}
	}

	private void notfiyTradingSessionEventUpdateReport(EventInfoWrap info, UpdateOp op, String channel)
	{
		if (info != null)
		{
			for (SurveillanceUpdateListener listener : getListeners(channel))
			{
				listener.gotTradingSessionEventUpdateReport(info, op);
			}
		}
	}

	/**
	 * Called once per instrument list fragment, with that fragment's count and last flag.
	 */
	private void notifyFullInstrumentSnapshotResponse(String reqId, int size, boolean last, String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotFullInstrumentSnapshotResponse(reqId, size, last);
		}
	}

	private void notifyFullInstrumentUpdateResponse(String reqId, FullInstrumentWrap instrument, UpdateOp op, String channel)
	{
		if (instrument != null)
		{
			for (SurveillanceUpdateListener listener : getListeners(channel))
			{
				listener.gotFullInstrumentUpdateResponse(reqId, instrument, op);
			}
		}
	}

	private void notifyFullInstrumentUpdateReject(String reqId, String text, String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotFullInstrumentUpdateReject(reqId, text);
		}
	}

	private void notifyFullInstrumentUpdateReport(FullInstrumentWrap instrument, UpdateOp op, String channel)
	{
		if (instrument != null)
		{
			for (SurveillanceUpdateListener listener : getListeners(channel))
			{
				listener.gotFullInstrumentUpdateReport(instrument, op);
			}
		}
	}

	/**
	 * Keyed on the security id alone, since this acknowledgement has no model object.
	 */
	private void notifyFullInstrumentStatusUpdateResponse(String reqId, String securityId, String channel)
	{
		if (securityId != null)
		{
			for (SurveillanceUpdateListener listener : getListeners(channel))
			{
				listener.gotFullInstrumentStatusUpdateResponse(reqId, securityId);
			}
		}
	}

	private void notifyFullInstrumentStatusUpdateReject(String reqId, String text, String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotFullInstrumentStatusUpdateReject(reqId, text);
		}
	}

	private void notifyFullInstrumentStatusSnapshotResponse(String reqId, FullInstrumentWrap instrument, boolean last, String channel)
	{
		// Lets a final message with a null instrument through so listeners learn the status
		// snapshot has ended.
		if (instrument != null || last)
		{
			for (SurveillanceUpdateListener listener : getListeners(channel))
			{
				listener.gotFullInstrumentStatusSnapshotResponse(reqId, instrument, last);
			}
		}
	}

	private void notifyFullInstrumentStatusUpdateReport(FullInstrumentWrap instrument, String channel)
	{
		if (instrument != null)
		{
			for (SurveillanceUpdateListener listener : getListeners(channel))
			{
				listener.gotFullInstrumentStatusUpdateReport(instrument);
			}
		}
	}

	private void notifyFullInstrumentStatusSnapshotReject(String reqId, String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotFullInstrumentStatusSnapshotReject(reqId);
		}
	}

	private void notifyTraderGroupSnapshotResponse(String reqId, int size, boolean last, String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotTraderGroupSnapshotResponse(reqId, size, last);
		}
	}

	private void notifyTraderGroupUpdateResponse(String reqId, TraderGroupInfoWrap tg, UpdateOp op, String channel)
	{
		if (tg != null)
		{
			for (SurveillanceUpdateListener listener : getListeners(channel))
			{
				listener.gotTraderGroupUpdateResponse(reqId, tg, op);
			}
		}
	}

	private void notifyTraderGroupUpdateReject(String reqId, String text, String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotTraderGroupUpdateReject(reqId, text);
		}
	}

	private void notifyTraderGroupUpdateReport(TraderGroupInfoWrap tg, UpdateOp op, String channel)
	{
		if (tg != null)
		{
			for (SurveillanceUpdateListener listener : getListeners(channel))
			{
				listener.gotTraderGroupUpdateReport(tg, op);
			}
		}
	}

	private void notifyUserSnapshotResponse(String reqId, int size, boolean last, String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotUserSnapshotResponse(reqId, size, last);
		}
	}

	private void notifyUserUpdateResponse(String reqId, UserInfoWrap user, UpdateOp op, String channel)
	{
		if (user != null)
		{
			for (SurveillanceUpdateListener listener : getListeners(channel))
			{
				listener.gotUserUpdateResponse(reqId, user, op);
			}
		}
	}

	private void notifyUserUpdateReject(String reqId, String text, String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotUserUpdateReject(reqId, text);
		}
	}

	private void notifyUserUpdateReport(UserInfoWrap user, UpdateOp op, String channel)
	{
		if (user != null)
		{
			for (SurveillanceUpdateListener listener : getListeners(channel))
			{
				listener.gotUserUpdateReport(user, op);
			}
		}
	}

	/**
	 * Guards on op, not on wrap, so listeners must accept a null order.
	 */
	private void notifyOrderUpdateReport(SurveillanceOrderWrap wrap, UpdateOp op, String channel)
	{
		if (op != null)
		{
			for (SurveillanceUpdateListener listener : getListeners(channel))
			{
				listener.gotOrderUpdateReport(wrap, op);
			}
		}
	}

	private void notifyOrderAdminUpdateReport(String reqId, String orderId, OrderUpdateOp op, String channel)
	{
		// Guards on op only; orderId is passed on unchecked.
		if (op != null)
		{
			for (SurveillanceUpdateListener listener : getListeners(channel))
			{
				listener.gotOrderAdminUpdateReport(reqId, orderId, op);
			}
		}
	}

	private void notifyOrderAdminUpdateReject(String reqId, String text, String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotOrderAdminUpdateReject(reqId, text);
		}
	}

	/**
	 * Sent with no checks; tradeId is passed on as read from the message.
	 */
	private void notifyTradeAdminDeleteReport(String reqId, String tradeId, String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotTradeAdminDeleteReport(reqId, tradeId);
		}
	}

	private void notifyTradeAdminDeleteReject(String reqId, String text, String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotTradeAdminDeleteReject(reqId, text);
		}
	}

	private void notifyQuoteAdminDeleteReport(String reqId, String quoteId, String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotQuoteAdminDeleteReport(reqId, quoteId);
		}
	}

	private void notifyQuoteAdminDeleteReject(String reqId, String text, String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotQuoteAdminDeleteReject(reqId, text);
		}
	}

	private void notifyOrderSnapshotResponse(String reqId, SurveillanceOrderWrap order, boolean last, String channel)
	{
		// Same rule as the other snapshot notifiers: an order or the last flag is needed, so an
		// empty final report still reaches listeners.
		if (order != null || last)
		{
			for (SurveillanceUpdateListener listener : getListeners(channel))
			{
				listener.gotOrderSnapshotResponse(reqId, order, last);
			}
		}
	}

	/**
	 * The order handler replaces a missing reason with a default code before calling.
	 */
	private void notifyOrderSnapshotReject(String reqId, int reason, String text, String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotOrderSnapshotReject(reqId, reason, text);
		}
	}

	private void notifyTradeSnapshotResponse(String reqId, SurveillanceTradeWrap trade, boolean last, String channel)
	{
		if (trade != null || last)
		{
			for (SurveillanceUpdateListener listener : getListeners(channel))
			{
				listener.gotTradeSnapshotResponse(reqId, trade, last);
			}
		}
	}

	/**
	 * Live trade updates need a trade; dummy reports give null and are dropped here.
	 */
	private void notifyTradeUpdateReport(SurveillanceTradeWrap trade, String channel)
	{
		if (trade != null)
		{
			for (SurveillanceUpdateListener listener : getListeners(channel))
			{
				listener.gotTradeUpdatedReport(trade);
			}
		}
	}

	private void notifyQuoteSnapshotResponse(String reqId, SurveillanceQuoteWrap quote, boolean last, String channel)
	{
		if (quote != null || last)
		{
			for (SurveillanceUpdateListener listener : getListeners(channel))
			{
				listener.gotQuoteSnapshotResponse(reqId, quote, last);
			}
		}
	}

	private void notifyQuoteSnapshotReject(String reqId, int reason, String text, String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotQuoteSnapshotReject(reqId, reason, text);
		}
	}

	/**
	 * Channel comes before the last flag here, unlike in the other snapshot notifiers.
	 */
	private void notifyExternalPriceSnapshotResponse(String reqId, String channel, boolean lastMsg)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotExternalPriceSnapshotResponse(reqId, lastMsg);
		}
	}

	private void notifyExternalPriceUpdate(String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotExternalPriceUpdatedReport();
		}
	}

	private void notifyExternalPriceReject(String reqId, String text, String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotExternalPriceReject(reqId, text);
		}
	}

	private void notifyExternalPriceDefinitionSnapshotResponse(String reqId, String channel, boolean lastMsg)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotExternalPriceDefinitionSnapshotResponse(reqId, lastMsg);
		}
	}

	private void notifyExternalPriceDefinitionUpdate(String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotExternalPriceDefinitionUpdatedReport();
		}
	}

	private void notifyExternalPriceDefinitionReject(String reqId, String text, String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotExternalPriceDefinitionReject(reqId, text);
		}
	}

	private void notifyInstrumentExtraReject(String reqId, String text, String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotInstrumentExtraReject(reqId, text);
		}
	}

	/**
	 * Passes the channel to listeners as well as the request id, unlike the other snapshot
	 * responses.
	 */
	private void notifyInstrumentExtraSnapshotResponse(String reqId, String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotInstrumentExtraSnapshotResponse(reqId, channel);
		}
	}

	private void notifyInstrumentExtraUpdate(String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotInstrumentExtraUpdate();
		}
	}

	/**
	 * The id argument is the kill switch id text, which may be "null" when the report carried
	 * none.
	 */
	private void notifyKillSwitchSnapshotResponse(String killSwitchId, String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotKillSwitchSnapshotResponse(killSwitchId);
		}
	}

	/**
	 * The request id may be either the kill switch id or the update request id, as chosen by the
	 * handler.
	 */
	private void notifyKillSwitchReject(String reqId, String text, String channel)
	{
		for (SurveillanceUpdateListener listener : getListeners(channel))
		{
			listener.gotKillSwitchReject(reqId, text);
		}
	}
}
