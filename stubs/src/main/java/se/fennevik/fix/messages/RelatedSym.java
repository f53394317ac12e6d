// Stand-in for the maker's FIX message library: an instrument entry of the SecurityList message.
package se.fennevik.fix.messages;

public class RelatedSym extends Security {

}
