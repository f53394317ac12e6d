/*
 * Lists the financial statuses a user security can have. Each carries a numeric code, a short
 * string form, a display name and the matching financial status update type.
 */
package se.fennevik.cf.scs;

import se.fennevik.fix.messages.enumeration.FinancialStatusUpdateType;

/**
 * Financial status of a user security, with its matching
 * FinancialStatusUpdateType (none for REGULAR).
 */
public enum UserSecurityFinancialStatus {
  /**
   * REGULAR is the only constant with no update type, so getFinancialStatusUpdateType returns null
   * for it.
   */
  REGULAR          (0, "Regular", "Regular", null),
  KNOCK            (1, "Knock", "Knock Out", FinancialStatusUpdateType.Knock),
  SOFT_KNOCK       (2, "SoftKnock", "Knock Out Soft", FinancialStatusUpdateType.SoftKnock),
  BUYBACK          (3, "BuyBack", "Buy back", FinancialStatusUpdateType.Buyback),
  DISTRIBUTION     (4, "Distribution", "Distribution", FinancialStatusUpdateType.Distribution),
  PROTECTION       (5, "Protection", "Protection", FinancialStatusUpdateType.Protection);
  ;
  
  private final int numberValue;
  private final String stringValue;
  /**
   * toString returns this display name, e.g. "Knock Out" for KNOCK, while the final Enum.name()
   * still returns the constant name.
   */
  private final String name;
  private final FinancialStatusUpdateType updateType;
  
  private UserSecurityFinancialStatus(int numberValue, String stringValue, String name, FinancialStatusUpdateType updateType) {
    this.numberValue = numberValue;
    this.stringValue = stringValue;
    this.name = name;
    this.updateType = updateType;
  }

  /**
   * The codes 0 to 5 equal the ordinals as declared; reordering the constants would make the two
   * differ.
   */
  public int getNumberValue() {
    return numberValue;
  }
  public String getStringValue() {
    return stringValue;
  }
  public String getName() {
    return name;
  }
  public FinancialStatusUpdateType getFinancialStatusUpdateType() {
    return updateType;
  }
  public String toString() {
    return this.name;
  }
  
  
}
