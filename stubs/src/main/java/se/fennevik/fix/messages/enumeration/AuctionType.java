// Stand-in for the maker's FIX message library: the AuctionType enumeration (the code names no constant).
package se.fennevik.fix.messages.enumeration;

public enum AuctionType {
}
