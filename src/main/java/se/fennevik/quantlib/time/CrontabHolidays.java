/*
 * Builds a Holidays check from crontab-like text rules and answers whether a given date is a
 * holiday. Parsing splits the text into lines, strips comments and whitespace, and sends each line
 * to one of two handlers: '@' rules produce EasterHoliday objects, and all other lines are field
 * rules that become pairs of longs through DateRangeBuilder. Both kinds of result collect in one
 * HolidayParseResults, and the private constructor freezes them into arrays. isHoliday tests the
 * packed pairs with one bit mask, then asks each other Holiday in turn; toString turns the pairs
 * back into rule text.
 */
package se.fennevik.quantlib.time;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CrontabHolidays implements Holidays {
	  
	  /* Format: each entry consists of 2 longs
	   * {holiday bitfield
	   *   [0, 6] days of week 
	   *   [8, 38] days of month 
	   *   [40, 51] months 
	   *   (in the above bit intervals 0 refers to the LSB of the word 
	   *   and bit max refers to the MSB of the word)
	   * year interval 
	   *   (high word start year, low word end year)}
	   */
	
	private final long[] rangeHolidayArray;
	/**
	 * Holidays that are not packed into bit pairs (in the shown parser only EasterHoliday
	 * objects), asked in array order after the range pairs.
	 */
	private final Holiday[] otherHolidayArray;
	
	/**
	 * Copies both lists into arrays, unboxing the range longs. The range list arrives with an even
	 * length because parseCrontabRule appends each bitfield together with its year word, and every
	 * loop over the array steps by two on that basis.
	 */
	private CrontabHolidays(List<Long> rangeHolidayList, List<Holiday> otherHolidayList) {
	  this.otherHolidayArray = new Holiday[otherHolidayList.size()];
    for (int i = 0; i < otherHolidayArray.length; ++i) {
      otherHolidayArray[i] = otherHolidayList.get(i); 
    }

    this.rangeHolidayArray = new long[rangeHolidayList.size()];
	  for (int i = 0; i < rangeHolidayArray.length; ++i) {
      rangeHolidayArray[i] = rangeHolidayList.get(i); 
    }
	}
  
  /**
   * Parses crontab rule strings, e.g. "* * * *\n@e".
   * @param rules String containing crontab rule lines seperated by "\n". 
   * @return Holidays object.
   * @throws ParseException If parsing failed.
   */
  public static CrontabHolidays parse(String rules) throws ParseException {
    // The pattern matches a newline; a Windows line ending leaves a carriage return on each line,
    // which sanitizeRuleString removes when it collapses and trims whitespace. Blank lines are
    // skipped in parseRule.
    String[] rulesArray = rules.split("\\n");
    return parse(rulesArray);
  }

  /**
   * Parses crontab rule strings, e.g. "* * * *", "@e".
   * @param rules Strings each containing a crontab rule line. 
   * @return Holidays object.
   * @throws ParseException If parsing failed.
   */
  public static CrontabHolidays parse(String[] rules) throws ParseException {
    // One accumulator is shared by all lines, so the result holds the rules of every line; a
    // ParseException on any line aborts the whole parse.
    HolidayParseResults holidayParseResults = new HolidayParseResults();
    holidayParseResults.rangeHolidayList =  new ArrayList<Long>();
    holidayParseResults.otherHolidayList = new ArrayList<Holiday>();
    
    for (String rule : rules) {
      parseRule(rule, holidayParseResults);
    }
    
    return new CrontabHolidays(holidayParseResults.rangeHolidayList, holidayParseResults.otherHolidayList);
  }
  
  @Override
  public boolean isHoliday(LocalDate date) {
	  int month = date.getMonthValue();
	  int day = date.getDayOfMonth();
	  // getValue numbers Monday as 1 through Sunday as 7, the same numbering the parser produces,
	  // so weekday k maps to day-of-week bit k-1.
	  int dayOfWeek = date.getDayOfWeek().getValue();
	  int year = date.getYear();
	  
	  // Sets exactly one bit in each of the month, day-of-month and weekday fields. For Monday 25
	  // December the bits are MONTH_OFFSET+11, DAY_OFFSET+24 and DAYOFWEEK_OFFSET+0. A stored rule
	  // matches only if all three bits are set in its bitfield, which the AND-equals test below
	  // checks.
	  long crossBitRepresentation = ((long)1 << (DateRangeBuilder.MONTH_OFFSET + month - 1))
        | ((long)1 << (DateRangeBuilder.DAY_OFFSET + day - 1))
	      | ((long)1 << (DateRangeBuilder.DAYOFWEEK_OFFSET + dayOfWeek - 1));
	  
	  // Even slots hold bitfields and odd slots hold their year words, hence the step of two.
	  for (int i = 0; i < rangeHolidayArray.length; i += 2) {
	    if ( (rangeHolidayArray[i] & crossBitRepresentation) == crossBitRepresentation) {
	      // Takes the start year from the high 32 bits and the end year from the low 32 bits; the
	      // comparison below treats -1 in either half as no bound.
	      int startYear = (int)(rangeHolidayArray[i+1] >> 32L);
	      int endYear = (int)(rangeHolidayArray[i+1] & 0xffffffffL);

	      if ( (year >= startYear || startYear == -1) && (year <= endYear || endYear == -1)) {
	        return true;
	      }
	    }
	  }
	  
	  // Only reached when no range pair matched; the first other holiday that claims the date ends
	  // the search.
	  for (int i = 0; i < otherHolidayArray.length; ++i) {
	    if (otherHolidayArray[i].isHoliday(date)) {
	      return true;
	    }
	  }
	  
	  return false;
	}
  
  @Override
  public boolean equals(Object object) {
    if (object == null) {
      return false;
    }
    // Uses an exact class comparison rather than instanceof, so a subclass instance never equals a
    // CrontabHolidays.
    if (object.getClass() != getClass()) {
      return false;
    }
    CrontabHolidays crontabHolidaysObject = (CrontabHolidays)object;
    
    // The comparison is element by element and in order, so the same rules given in a different
    // line order produce unequal objects. Other holidays are compared with their own equals.
    if (!Arrays.equals(crontabHolidaysObject.rangeHolidayArray, rangeHolidayArray)) {
      return false;
    }
    if (!Arrays.equals(crontabHolidaysObject.otherHolidayArray, otherHolidayArray)) {
      return false;
    }
    return true;
  }
  
  @Override
  public int hashCode() {
    // Combines the same two arrays that equals compares, so equal objects hash alike.
    return 31 * Arrays.hashCode(rangeHolidayArray) + Arrays.hashCode(otherHolidayArray);
  }
  
  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    // Other holidays come first and range rules after them, so the text does not keep the input
    // line order. Each rule ends with a newline, including the last one.
    String[] ruleStrings = getRuleStrings(); 
    for (String ruleString: ruleStrings) {
      stringBuilder.append(ruleString).append("\n");
    }
    return stringBuilder.toString();
  }
  
  private String[] getRuleStrings() {
    List<String> rules = new ArrayList<String>();
    for (Holiday holiday: otherHolidayArray) {
      rules.add(holiday.toString());
    }
    for (int i = 0; i < rangeHolidayArray.length; i += 2) {
      rules.add(getRuleString(rangeHolidayArray[i], rangeHolidayArray[i + 1]));
    }
    
    String[] ruleArray = new String[rules.size()];
    return rules.toArray(ruleArray);
  }
  
  /**
   * Rebuilds a four-field rule 'days months weekdays years' from one pair. Each field is scanned
   * for runs of set bits. A run is written when the next clear bit ends it. A run still open at
   * the last position is written after the loop, as '*' if it covers the whole field. With day
   * bits 1 to 5, 10 and 28 to 31 set, the field reads '1-5,10,28-31'. A field with no bits set
   * writes nothing, which leaves two spaces in a row.
   */
  private String getRuleString(long rangeBitRepresentation, long yearInterval) {
    int startYear, endYear, intervalsAdded;
    long months, days, daysOfWeek;
    int startIndex, endIndex;
    String ruleString;
    
    // The int cast keeps the low 32 bits, so the shifted value gives the start year and the plain
    // cast gives the end year.
    startYear = (int)(yearInterval >>> 32L);
    endYear = (int)(yearInterval);
    
    // Each shift brings its field down to bit 0; higher fields remain above it, but the scans only
    // read as many bits as the field has (31, 12 and 7).
    months = rangeBitRepresentation >>> DateRangeBuilder.MONTH_OFFSET;
    days = rangeBitRepresentation >>> DateRangeBuilder.DAY_OFFSET;
    daysOfWeek = rangeBitRepresentation >>> DateRangeBuilder.DAYOFWEEK_OFFSET;
    
    ruleString = "";
    
    startIndex = -1;
    endIndex = -1;
    intervalsAdded = 0;
    for (int i = 1; i <= 31; ++i) {
      if (((days >> (i - 1)) & 1) == 1) {
        if (startIndex == -1) {
          startIndex = i;
        }
        endIndex = i;
      } else {
        if (startIndex != -1) {
          if (startIndex == endIndex) {
            ruleString += (intervalsAdded > 0 ? "," : "") + startIndex;
          } else {
            ruleString += (intervalsAdded > 0 ? "," : "") + startIndex + "-" + endIndex;
          }
          ++intervalsAdded;
          startIndex = -1;
          endIndex = -1;
        }
      }
    }
    // A run ending at bit 31 was never closed inside the loop, since no clear bit followed it. If
    // it also started at 1, no earlier run can exist, so the whole field is written as '*'.
    if (endIndex == 31) {
      if (startIndex == 1) {
        ruleString += "*";
      } else {
        if (endIndex == startIndex) {
          ruleString += (intervalsAdded > 0 ? "," : "") + startIndex;
        } else {
          ruleString += (intervalsAdded > 0 ? "," : "") + startIndex + "-" + endIndex;
        }
      }
    }
    ruleString += " ";
    
    startIndex = -1;
    endIndex = -1;
    intervalsAdded = 0;
    // Uses the same run scan as for days, but writes months by name; for example, bits 1 to 3 and
    // 12 give 'JAN-MAR,DEC'.
    for (int i = 1; i <= 12; ++i) {
      if (((months >> (i - 1)) & 1) == 1) {
        if (startIndex == -1) {
          startIndex = i;
        }
        endIndex = i;
      } else {
        if (startIndex != -1) {
          if (startIndex == endIndex) {
            ruleString += (intervalsAdded > 0 ? "," : "") + getMonthString(startIndex);
          } else {
            ruleString += (intervalsAdded > 0 ? "," : "") + getMonthString(startIndex) + "-" + getMonthString(endIndex);
          }
          ++intervalsAdded;
          startIndex = -1;
          endIndex = -1;
        }
      }
    }
    if (endIndex == 12) {
      if (startIndex == 1) {
        ruleString += "*";
      } else {
        if (endIndex == startIndex) {
          ruleString += (intervalsAdded > 0 ? "," : "") + getMonthString(startIndex);
        } else {
          ruleString += (intervalsAdded > 0 ? "," : "") + getMonthString(startIndex) + "-" + getMonthString(endIndex);
        }
      }
    }
    ruleString += " ";

    startIndex = -1;
    endIndex = -1;
    intervalsAdded = 0;
    // Weekdays run from Monday 1 to Sunday 7, so a rule parsed as SUN-TUE comes back as
    // 'MON-TUE,SUN'.
    for (int i = 1; i <= 7; ++i) {
      if (((daysOfWeek >> (i - 1)) & 1) == 1) {
        if (startIndex == -1) {
          startIndex = i;
        }
        endIndex = i;
      } else {
        if (startIndex != -1) {
          if (startIndex == endIndex) {
            ruleString += (intervalsAdded > 0 ? "," : "") + getDayOfWeekString(startIndex);
          } else {
            ruleString += (intervalsAdded > 0 ? "," : "") + getDayOfWeekString(startIndex) + "-" + getDayOfWeekString(endIndex);
          }
          ++intervalsAdded;
          startIndex = -1;
          endIndex = -1;
        }
      }
    }
    if (endIndex == 7) {
      if (startIndex == 1) {
        ruleString += "*";
      } else {
        if (endIndex == startIndex) {
          ruleString += (intervalsAdded > 0 ? "," : "") + getDayOfWeekString(startIndex);
        } else {
          ruleString += (intervalsAdded > 0 ? "," : "") + getDayOfWeekString(startIndex) + "-" + getDayOfWeekString(endIndex);
        }
      }
    }
    ruleString += " ";
    
    // Year bounds of 0 and Integer.MAX_VALUE are the open ends set by parseCrontabRule. Together
    // they print as '*'; on their own they print as an empty side, so 2000 to MAX_VALUE gives
    // '2000-'.
    if (startYear == endYear) {
      ruleString += startYear;
    } else {
      if (startYear == 0 && endYear == Integer.MAX_VALUE) {
        ruleString += "*";
      } else {
        ruleString += (startYear != 0 ? startYear : "") + "-" + (endYear != Integer.MAX_VALUE ? endYear : "");
      }
    }
    
    return ruleString;
  }
  
  private static void parseRule(String rule, HolidayParseResults holidayParseResults) throws ParseException {
    
    // Sanitizing first means a line holding only a comment or whitespace becomes empty and is
    // ignored.
    String sanitizedRule = sanitizeRuleString(rule);
    
    if (sanitizedRule.equals("")) {
      return;
    }
    
    try {
      // A leading '@' selects a built-in rule; anything else is read as day, month, weekday and
      // year fields.
      if (sanitizedRule.startsWith("@")) {
        parseBuiltInRule(sanitizedRule, holidayParseResults);
      }else{
        parseCrontabRule(sanitizedRule, holidayParseResults);
      }
    } catch (ParseException e) {
      // Rewraps any field error with the raw line as it was before sanitizing, so the message
      // shows what the user wrote; the error offset is always 0.
      throw new ParseException("Illegal HollidayRules; " + e.getMessage() + " in line: " + rule, 0);
    }
  }
  
  private static void parseBuiltInRule(String rule, HolidayParseResults holidayParseResults) throws ParseException {
    List<Tuple<Integer>> yearIntervals;

    // The rule is already sanitized, so fields are separated by exactly one space. The first field
    // is the '@' token and the optional second is the year list.
    String[] args = rule.split(" ");  // split() on empty strings return 1-element array.
    
    if (args.length == 0) {
      throw new IllegalArgumentException("Invalid rule string");
    }

    yearIntervals = new ArrayList<Tuple<Integer>>();
    if (args.length > 1) {
      parseYearIntervals(args[1], yearIntervals);      
    }
    // With no year field the rule applies to every year, marked by the pair (-1, -1), which is
    // passed on unchanged to EasterHoliday.
    if (yearIntervals.size() == 0) {
      yearIntervals.add(new Tuple<Integer>(-1, -1));
    }
    
    // Arguments are taken only from a well-formed parenthesis pair after the name; for '@e(-2)'
    // the name is 'e' and the argument list is '-2'. Without such a pair, the whole remainder
    // after '@', brackets included, becomes the name and is rejected below.
    int builtInArgsStart = args[0].indexOf("(");
    int builtInArgsEnd = args[0].lastIndexOf(")");
    String builtInRule = args[0].substring(1);
    String[] builtInArgs = new String[0];

    if (builtInArgsStart > 0 && builtInArgsEnd > builtInArgsStart) {
      builtInArgs = args[0].substring(builtInArgsStart + 1, builtInArgsEnd).split(",");
      builtInRule = args[0].substring(1, builtInArgsStart);
    }

    // Only the names 'easter' and 'e' are known; any other name fails as an unparsable token.
    if (builtInRule.equals("easter") || builtInRule.equals("e")) {
      parseEasterRule(args[0], builtInArgs, yearIntervals, holidayParseResults);
    }else {
      tokenParseError(builtInRule);
    }
    
  }
  
  private static void parseEasterRule(String easterToken, String[] easterArgs, List<Tuple<Integer>> yearIntervals,
      HolidayParseResults holidayParseResults) throws ParseException {
    int offset;

    // At most one argument, the offset, is allowed. An empty list such as '@e()' splits into a
    // single empty string, which fails integer parsing and is reported as an error.
    if (easterArgs.length >= 2) {
      tokenParseError(easterToken);
    }

    offset = 0;
    if (easterArgs.length > 0) {
      try {
        offset = Integer.parseInt(easterArgs[0]);
      } catch (NumberFormatException e) {
        tokenParseError(easterToken);
      }
    }

    // Adds one EasterHoliday per year interval, each with the same offset. A reversed interval
    // such as 2010-2000 is rejected unless its end is the open marker -1.
    for (Tuple<Integer> yearInterval : yearIntervals) {
      if (yearInterval.first > yearInterval.second && yearInterval.second != -1) {
        tokenValueError(yearInterval.first + "-" + yearInterval.second);
      }

      Holiday easterHoliday = new EasterHoliday(offset, yearInterval.first, yearInterval.second);
      holidayParseResults.otherHolidayList.add(easterHoliday);
    }
  }
  
  private static void parseCrontabRule(String rule, HolidayParseResults holidayParseResults) throws ParseException {

    // The fields in order are day of month, month, weekday and year. Missing trailing fields and
    // '*' both become the pair (-1, -1), which the loops below widen to the field's full range.
    String[] args = rule.split(" ");  // split() on empty strings return 1-element array.
    
    int currentParsedPart;

    if (args.length == 0) {
      tokenParseError(rule);
    }

    List<Tuple<Integer>> dayIntervals = new ArrayList<Tuple<Integer>>();
    List<Tuple<Integer>> monthIntervals = new ArrayList<Tuple<Integer>>();
    List<Tuple<Integer>> dayOfWeekIntervals = new ArrayList<Tuple<Integer>>();
    List<Tuple<Integer>> yearIntervals = new ArrayList<Tuple<Integer>>();

    if (args.length > 0) {
      parseDayIntervals(args[0], dayIntervals);
    }
    if (dayIntervals.size() == 0) {
      dayIntervals.add(new Tuple<Integer>(-1, -1));
    }

    if (args.length > 1) {
      parseMonthIntervals(args[1], monthIntervals);
    }
    if (monthIntervals.size() == 0) {
      monthIntervals.add(new Tuple<Integer>(-1, -1));
    }

    if (args.length > 2) {
      parseDayOfWeekIntervals(args[2], dayOfWeekIntervals);
    }
    if (dayOfWeekIntervals.size() == 0) {
      dayOfWeekIntervals.add(new Tuple<Integer>(-1, -1));
    }

    if (args.length > 3) {
      parseYearIntervals(args[3], yearIntervals);
    }
    if (yearIntervals.size() == 0) {
      yearIntervals.add(new Tuple<Integer>(-1, -1));
    }

    // One builder gathers every day, month and weekday interval of the rule; it is copied once per
    // year interval further down.
    DateRangeBuilder dateRangeBuilder = new DateRangeBuilder();

    // Tracks which args entry is being applied, so an IllegalArgumentException from the builder is
    // reported with the offending token.
    currentParsedPart = 0;

    try {
      // Set the day(s) for this rule to be valid
      for (Tuple<Integer> dayInterval : dayIntervals) {
        // An open start becomes 1 and an open end becomes 31, so '15-' covers days 15 to 31 and
        // '-10' covers days 1 to 10. A single day uses the one-argument setter.
        if (dayInterval.first == -1) {
          dayInterval.first = 1;
        }
        if (dayInterval.second == -1) {
          dayInterval.second = 31;
        }
        if (dayInterval.first == dayInterval.second) {
          dateRangeBuilder.setDay(dayInterval.first);
        } else {
          dateRangeBuilder.setDay(dayInterval.first, dayInterval.second);
        }
      }
    } catch (IllegalArgumentException e) {
      tokenValueError(args[currentParsedPart]);
    }

    try {
      ++currentParsedPart;

      // Set the month(s) for this rule to be valid
      for (Tuple<Integer> monthInterval : monthIntervals) {
        if (monthInterval.first == -1) {
          monthInterval.first = 1;
        }
        if (monthInterval.second == -1) {
          monthInterval.second = 12;
        }
        if (monthInterval.first == monthInterval.second) {
          dateRangeBuilder.setMonth(monthInterval.first);
        } else {
          dateRangeBuilder.setMonth(monthInterval.first, monthInterval.second);
        }
      }
    } catch (IllegalArgumentException e) {
      tokenValueError(args[currentParsedPart]);
    }

    try {
      ++currentParsedPart;
      for (Tuple<Integer> dayOfWeekInterval : dayOfWeekIntervals) {
        if (dayOfWeekInterval.first == -1) {
          dayOfWeekInterval.first = 1;
        }
        if (dayOfWeekInterval.second == -1) {
          dayOfWeekInterval.second = 7;
        }
        // Weekday 0 has already become 7 in parseDayOfWeek, so '0-3' and 'SUN-WED' both take the
        // wrap-around branch below and set Sunday plus Monday to Wednesday.
        if (dayOfWeekInterval.first == dayOfWeekInterval.second) {
          dateRangeBuilder.setDayOfWeek(dayOfWeekInterval.first);
        } else {
          // A range starting on Sunday wraps around to Monday
          if (dayOfWeekInterval.first == 7) {
            // Set Sunday if range encapsulates Sunday (i.e. Sunday - xy-day)
            dateRangeBuilder.setDayOfWeek(7);
            // Set range Monday [1] to rule range max (i.e. x-day_of_rule)
            dateRangeBuilder.setDayOfWeek(1,dayOfWeekInterval.second);
          } else {
            dateRangeBuilder.setDayOfWeek(dayOfWeekInterval.first, dayOfWeekInterval.second);
          }
        }
      }
    } catch (IllegalArgumentException e) {
      tokenValueError(args[currentParsedPart]);
    }

    ++currentParsedPart;
    // Each year interval gets its own copy of the shared builder, so 'x x x 2000,2005-2010' yields
    // two pairs with identical bitfields and different year words.
    for (Tuple<Integer> yearInterval : yearIntervals) {
      try {
        // Create and set up a new DateRangeBuilder based on created day-key
        DateRangeBuilder newDateRangeBuilder = new DateRangeBuilder(dateRangeBuilder);
        // Set the year(s) range for this rule to be valid
        if (yearInterval.second == -1) {
          // Open year ends become Integer.MAX_VALUE and 0, the values that getRuleString prints
          // back as '*' or as an empty side.
          yearInterval.second = Integer.MAX_VALUE;
        }
        if (yearInterval.first == -1) {
          yearInterval.first = 0;
        }
        newDateRangeBuilder.setYear(yearInterval.first, yearInterval.second);
        // The bitfield and its year word are appended one after the other, keeping the even/odd
        // pairing that isHoliday and getRuleString read.
        holidayParseResults.rangeHolidayList.add(newDateRangeBuilder.getRangeBitRepresentation());
        holidayParseResults.rangeHolidayList.add(newDateRangeBuilder.getYearBitRepresentation());
      } catch (IllegalArgumentException e) {
        tokenValueError(yearInterval.first + "-" + yearInterval.second);
      }
    }
  }
  
  private static void parseDayIntervals(String dayRule, List<Tuple<Integer>> dayIntervals) throws ParseException {
    // Each comma-separated entry becomes its own interval, and all of them are applied to the
    // rule, so '1,15-20' gives two intervals.
    String[] intervals = dayRule.split(",");

    for (String interval : intervals) {
      dayIntervals.add(parseDayInterval(interval));
    }
  }

  private static Tuple<Integer> parseDayInterval(String dayInterval) throws ParseException {
    int day;
    
    // matches requires the whole string to be a single '*'. A wildcard mixed with other text, as
    // in '*-5', falls through to the number parser and fails.
    if (dayInterval.matches("\\*")) {
      return new Tuple<Integer>(-1, -1);
    }else if (dayInterval.contains("-")) {
      // Padding each '-' with spaces keeps both halves non-empty, because split discards trailing
      // empty strings. Without the padding, '15-' would split into one element and days[1] would
      // be out of bounds. Text after a second '-' is ignored.
      String[] days = dayInterval.replaceAll("-", " - ").split("-");
      return new Tuple<Integer>(parseDay(days[0].trim()), parseDay(days[1].trim()));
    }else {
      day = parseDay(dayInterval);
      return new Tuple<Integer>(day, day);
    }
  }

  private static void parseMonthIntervals(String monthRule, List<Tuple<Integer>> monthIntervals) throws ParseException {
    String[] intervals = monthRule.split(",");

    for (String interval : intervals) {
      monthIntervals.add(parseMonthInterval(interval));
    }
  }
  
  /**
   * Same shape as parseDayInterval, with months accepted as numbers or names.
   */
  private static Tuple<Integer> parseMonthInterval(String monthInterval) throws ParseException {
    int month;
    
    if (monthInterval.matches("\\*")) {
      return new Tuple<Integer>(-1, -1);
    }else if (monthInterval.contains("-")) {
      String[] months = monthInterval.replaceAll("-", " - ").split("-");
      return new Tuple<Integer>(parseMonth(months[0].trim()), parseMonth(months[1].trim()));
    }else {
      month = parseMonth(monthInterval);
      return new Tuple<Integer>(month, month);
    }
  }
  
  private static void parseDayOfWeekIntervals(String dayOfWeekRule, List<Tuple<Integer>> dayOfWeekIntervals) throws ParseException {
    String[] intervals = dayOfWeekRule.split(",");

    for (String interval : intervals) {
      dayOfWeekIntervals.add(parseDayOfWeekInterval(interval));
    }
  }
  
  private static Tuple<Integer> parseDayOfWeekInterval(String dayOfWeekInterval) throws ParseException {
    int dayOfWeek;
    
    if (dayOfWeekInterval.matches("\\*")) {
      return new Tuple<Integer>(-1, -1);
    }else if (dayOfWeekInterval.contains("-")) {
      String[] dayOfWeeks = dayOfWeekInterval.replaceAll("-", " - ").split("-");
      return new Tuple<Integer>(parseDayOfWeek(dayOfWeeks[0].trim()), parseDayOfWeek(dayOfWeeks[1].trim()));
    }else {
      dayOfWeek = parseDayOfWeek(dayOfWeekInterval);
      return new Tuple<Integer>(dayOfWeek, dayOfWeek);
    }
  }
  
  private static void parseYearIntervals(String yearRule, List<Tuple<Integer>> yearIntervals) throws ParseException {
    String[] intervals = yearRule.split(",");

    for (String interval : intervals) {
      yearIntervals.add(parseYearInterval(interval));
    }
  }
  
  private static Tuple<Integer> parseYearInterval(String yearInterval) throws ParseException {
    int year;
    
    if (yearInterval.matches("\\*")) {
      return new Tuple<Integer>(-1, -1);
    }else if (yearInterval.contains("-")) {
      String[] years = yearInterval.replaceAll("-", " - ").split("-");
      return new Tuple<Integer>(parseYear(years[0].trim()), parseYear(years[1].trim()));
    }else{
      year = parseYear(yearInterval);
      return new Tuple<Integer>(year, year);
    }
  }
  
  /**
   * An empty string means an open range end and returns -1. No range check is made here; bounds
   * are left to DateRangeBuilder.
   */
  private static int parseDay(String dayString) throws ParseException {
    try {
      if (dayString == null || dayString.equals("")) {
        return -1;
      }else {
        return Integer.parseInt(dayString);
      }
    }catch (NumberFormatException e) {
      // tokenParseError always throws, so the return that follows only satisfies Java's
      // definite-return rule.
      tokenParseError(dayString);
      return -1;
    }
  }
  
  private static int parseMonth(String monthString) throws ParseException {
    try {
      if (monthString == null || monthString.equals("")) {
        return -1;
      } else if (monthString.matches("\\d+")) {
        return Integer.parseInt(monthString);
      } else {
        // Names must be exactly the upper-case three-letter forms, so 'jan' or 'January' is
        // rejected.
        switch (monthString) {
          case "JAN":
            return 1;
          case "FEB":
            return 2;
          case "MAR":
            return 3;
          case "APR":
            return 4;
          case "MAY":
            return 5;
          case "JUN":
            return 6;
          case "JUL":
            return 7;
          case "AUG":
            return 8;
          case "SEP":
            return 9;
          case "OCT":
            return 10;
          case "NOV":
            return 11;
          case "DEC":
            return 12;
        }
        tokenParseError(monthString);
      }
    } catch (NumberFormatException e) {
      tokenParseError(monthString);
    }
    return -1;
  }
  
  private static int parseDayOfWeek(String dayOfWeekString) throws ParseException {
    try {
      if (dayOfWeekString == null || dayOfWeekString.equals("")) {
        return -1;
      } else if (dayOfWeekString.matches("\\d+")) {
        int dayOfWeekValue = Integer.parseInt(dayOfWeekString);
        // 0 is Sunday when specified as integer
        if (dayOfWeekValue == 0) {
          dayOfWeekValue = 7;
        }
        return dayOfWeekValue;
      } else {
        // Names are upper-case only and map Monday to 1 through Sunday to 7, matching LocalDate's
        // numbering.
        switch (dayOfWeekString) {
          case "MON":
            return 1;
          case "TUE":
            return 2;
          case "WED":
            return 3;
          case "THU":
            return 4;
          case "FRI":
            return 5;
          case "SAT":
            return 6;
          case "SUN":
            return 7;
        }
        tokenParseError(dayOfWeekString);
      }
    }catch (NumberFormatException e) {
      tokenParseError(dayOfWeekString);
    }
    return -1;
  }
  
  private static int parseYear(String yearString) throws ParseException {
    try {
      if (yearString == null || yearString.equals("")) {
        return -1;
      }else {
        return Integer.parseInt(yearString);
      }
    }catch (NumberFormatException e) {
      tokenParseError(yearString);
      return -1;
    }
  }
  
  /**
   * Drops everything from the first '#', turns each whitespace run (tabs, carriage returns) into
   * one space, and trims, so fields can later be split on a single space.
   */
  private static String sanitizeRuleString(String rule) {
    int commentStartIndex;
    String sanitizedRule = rule;
    
    commentStartIndex = rule.indexOf("#");
    if (commentStartIndex >= 0) {
      sanitizedRule = rule.substring(0, commentStartIndex);
    }     
    sanitizedRule = sanitizedRule.replaceAll("\\s+"," ");   // Change all whitespaces to single spaces
    sanitizedRule = sanitizedRule.trim();                   // Remove any leading or trailing whitespaces
    
    return sanitizedRule;
  }
  
  /**
   * Both error helpers always throw; callers still follow them with return statements to meet
   * Java's definite-return rule.
   */
  private static void tokenParseError(String token) throws ParseException {
    throw new ParseException("Could not parse token \"" + token + "\"", 0);
  }
  
  private static void tokenValueError(String token) throws ParseException {
    throw new ParseException("Illegal value of token \"" +  token + "\"", 0);
  }
  
  /**
   * Index 0 is MON, so weekday k maps to entry k-1, the inverse of the names that parseDayOfWeek
   * accepts.
   */
  private static final String[] DAY_OF_WEEK_CONVERTER = {"MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"};
  private static String getDayOfWeekString(int dayOfWeekInt) throws IllegalArgumentException {
    if (dayOfWeekInt < 1 || dayOfWeekInt > 7) {
      throw new IllegalArgumentException();
    }
    return DAY_OF_WEEK_CONVERTER[dayOfWeekInt - 1];
  }
  
  private static final String[] MONTH_CONVERTER = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
  /**
   * Values outside 1 to 12 cannot be named and throw; getRuleString only passes indices from its 1
   * to 12 scan.
   */
  private static String getMonthString(int monthInt) throws IllegalArgumentException {
    if (monthInt < 1 || monthInt > 12) {
      throw new IllegalArgumentException();
    }
    return MONTH_CONVERTER[monthInt - 1];
  }
  
  /**
   * Mutable pair; the parse methods overwrite the -1 placeholders in place with concrete bounds.
   */
  private static class Tuple<T> {
    T first;
    T second;
    
    Tuple(T first, T second) {
      this.first = first;
      this.second = second;
    }
  }
  
  /**
   * Accumulator shared by every line of one parse call: the range list holds bitfield and
   * year-word pairs, and the other list holds the EasterHoliday entries.
   */
  private static class HolidayParseResults {
    List<Long> rangeHolidayList;
    List<Holiday> otherHolidayList;
  }
}
