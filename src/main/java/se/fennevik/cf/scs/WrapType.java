/*
 * Names the kinds of market-model wraps and maps a wrap instance to its kind by runtime type.
 */
package se.fennevik.cf.scs;

import se.fennevik.cf.fms.service.InstrumentWrap;
import se.fennevik.cf.fms.service.MarketModelWrap;
import se.fennevik.cf.fms.service.PrivateOrderWrap;
import se.fennevik.cf.fms.service.PrivateQuoteWrap;
import se.fennevik.cf.fms.service.PrivateTradeWrap;
import se.fennevik.cf.fms.service.SegmentWrap;

public enum WrapType {
  ORDER,
  TRADE,
  TRADE_REPORT,
  INSTRUMENT,
  SEGMENT,
  QUOTE;
  
  /**
   * Tests types in a fixed order and returns at the first match. Private trades split into TRADE
   * when marketplace related and TRADE_REPORT otherwise. Any other wrap throws
   * UnsupportedOperationException, and a null argument fails every instanceof test and then throws
   * NullPointerException at obj.getClass().
   */
  public static WrapType typeForClass(MarketModelWrap obj) {
    if(obj instanceof PrivateOrderWrap) {
      return WrapType.ORDER;
    }
    if(obj instanceof PrivateTradeWrap) {
      if(((PrivateTradeWrap)obj).isMarketplaceRelated()) {
        return WrapType.TRADE;  
      } else {
        return WrapType.TRADE_REPORT;
      }
    }
    if(obj instanceof InstrumentWrap) {
      return WrapType.INSTRUMENT;
    }
    if(obj instanceof SegmentWrap) {
      return WrapType.SEGMENT;
    }
    if(obj instanceof PrivateQuoteWrap) {
      return WrapType.QUOTE;
    }
    throw new UnsupportedOperationException("No ObjectType defined for MarketModel " + obj.getClass());
  }
}
