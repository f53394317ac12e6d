// Stand-in for the maker's FIX message library: the FullCorporateActionUpdateRequest message.
package se.fennevik.fix.messages;

public class FullCorporateActionUpdateRequest extends CorpAction {

}
