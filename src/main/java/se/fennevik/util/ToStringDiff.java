package se.fennevik.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Utility class which helps comparing automatically generated toString() methods.
 * It parses class-attributes into a map, with name and value.
 * It is possible to get the names of modified or added attributes.
 *
 */
public class ToStringDiff {
	private enum State {
		CLASS_NAME,
		FIELD_NAME,
		VALUE,
		NESTED_VALUE,
		SKIP_SPACE,
		SKIP_DELIMITER,
		XML_VALUE,
		XML_MAIN_ELEMENT,
		XML_FIND_CLOSING_TAG;
	}

	/**
	 * Parses a toString() string into a map with attributemname, attributevalue pairs.
	 * @param text string to parse
	 * @return map with name / value pairs.
	 */
	public static Map<String, String> toMap(String text) {
		Map<String, String> map = new LinkedHashMap<>();

		ArrayList<Character> fieldName = new ArrayList<>();
		ArrayList<Character> value = new ArrayList<>();
		/**
		 * Used for XML.
		 */
		ArrayList<Character> element = new ArrayList<>();
		/**
		 * Used for XML.
		 */
		ArrayList<Character> closingElement = new ArrayList<>();

		State state = State.CLASS_NAME;
		int pos = 0;
		/**
		 * Used for finding start of nested value. '[' or '{' or '<'
		 */
		char openCharacter = ' ';
		/**
		 * Used for finding end of nested value. ']' or '}' or '>'
		 */
		char closeCharacter = ' ';

		while (pos < text.length()) {
			switch (state) {
			case CLASS_NAME:
				for (char ch; pos < text.length() && (ch = text.charAt(pos++)) != '['; /** Skip class name.  */);
				state = State.FIELD_NAME;
				break;
			case FIELD_NAME:
				fieldName.clear();
				for (char ch; pos < text.length(); /* Accumulate. */) {
					ch = text.charAt(pos++);
					if (ch != '=') {
						fieldName.add(ch);
						continue;
					}
					state = State.VALUE;
					break;
				}
				break;
			case VALUE:
				value.clear();
				for (char ch; pos < text.length(); /* Accumulate. */) {
					ch = text.charAt(pos++);
					if (ch == ',' || ch == ']') {
						state = State.SKIP_DELIMITER;
						map.put(charArrayListToString(fieldName), charArrayListToString(value));
						break;
					} else {
						value.add(ch);
						
						if (value.size() == 1 && value.get(0) == '[') {
							state = State.NESTED_VALUE;
							openCharacter = '[';
							closeCharacter = ']';
							break;
						} else if (value.size() == 1 && value.get(0) == '{') {
							state = State.NESTED_VALUE;
							openCharacter = '{';
							closeCharacter = '}';
							break;
						} else if (value.size() == 6 && value.get(0) == '<' && value.get(1) == '?' && value.get(2) == 'x' && value.get(3) == 'm' && value.get(4) == 'l' && value.get(5) == ' ') {
							state = State.XML_VALUE;
							openCharacter = '<';
							closeCharacter = '>';
							break;							
						}
					}
				}
				break;
				
			case NESTED_VALUE:
				int nestingLevel = 1;
				for (char ch; pos < text.length(); /* Accumulate. */) {
					ch = text.charAt(pos++);
					value.add(ch);
					if (ch == openCharacter) {
						nestingLevel++;
					} else if (ch == closeCharacter) {
						nestingLevel--;
						if (nestingLevel == 0) {
							map.put(charArrayListToString(fieldName), charArrayListToString(value));
							state = State.SKIP_DELIMITER;
							break;
						}
					}
				}				
				break;
			case SKIP_DELIMITER:
				for ( ; pos < text.length(); pos++ ) {
					char ch = text.charAt(pos);
					if (ch == ' ' || ch == ',' || ch == ']') {
						continue;
					}
					state = State.FIELD_NAME;
					break;
				}
				break;
				
			case XML_VALUE:
				for (char ch; pos < text.length(); /* Accumulate. */) {
					ch = text.charAt(pos++);
					value.add(ch);
					if (ch == closeCharacter) {
						state = State.XML_MAIN_ELEMENT;
						break;
					}
				}
				break;
			case XML_MAIN_ELEMENT:
				element.clear();
				for (char ch; pos < text.length(); /* Accumulate. */) {
					ch = text.charAt(pos++);
					value.add(ch);
					if (ch == '<') {
						continue;
					}
					if (ch == ' ' || ch == '>') {
						state = State.XML_FIND_CLOSING_TAG;
						break;
					}
					element.add(ch);
				}
				break;				
			case XML_FIND_CLOSING_TAG:
				closingElement.clear();
				closingElement.add('<');
				closingElement.add('/');
				closingElement.addAll(element);
				closingElement.add('>');

				for (char ch; pos < text.length(); /* Accumulate. */) {
					ch = text.charAt(pos++);
					value.add(ch);
					boolean match = false;
					// Compare the tail of the value with the closing tag.
					for (int valuePos = value.size() - closingElement.size(), closingElementPos = 0;
						 valuePos < value.size(); 
						 valuePos++, closingElementPos++) {
						match = value.get(valuePos).charValue() == closingElement.get(closingElementPos).charValue();
						if (!match) {
							break;
						}
					}
					
					if (match) {
						map.put(charArrayListToString(fieldName), charArrayListToString(value));
						state = State.SKIP_DELIMITER;
						break;
					}
				}				
				break;			
			default:
				break;
			}
		}
		return map;
	}

	public static String charArrayListToString(ArrayList<Character> list) {
		StringBuilder sb = new StringBuilder(list.size());
		for (Character ch : list) {
			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * Gets fieldnames for modified values or fields which does not exist in the old string.
	 * @param stringOld the old toString() string.
	 * @param stringNew the new toString() string.
	 * @return the fieldnames.
	 */
	public static Set<String> getModKeysInNew(String stringOld, String stringNew) {
		Set<String> set = new HashSet<>();
		Map<String, String> mDataOld = toMap(stringOld);
		Map<String, String> mDataNew = toMap(stringNew);

		for (Map.Entry<String, String> entry : mDataNew.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (mDataOld.containsKey(key)) {
				String oldValue = mDataOld.get(key);
				if (!value.equals(oldValue)) {
					set.add(key);
				}
			} else {
				set.add(key);
			}
		}
		
		return set;
	}
}
