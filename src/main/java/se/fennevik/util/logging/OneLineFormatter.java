/*
 * Formats java.util.logging records as one line each, driven by a pattern. The constructor parses
 * the pattern once into an array of instructions, which are literal text or record fields. format
 * runs them in order for each record, adds any thrown stack trace on the following lines, and ends
 * with a newline. The default constructor reads the pattern, timestamp format and country from
 * system properties.
 */
package se.fennevik.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OneLineFormatter extends Formatter {

    /**
     * Returns the first available locale whose country code equals s, for example "US". If none
     * matches, it falls back to the JVM default locale.
     */
    private static Locale getLocale(String s) {
        for (Locale loc : Locale.getAvailableLocales()) {
            if (loc.getCountry().equals(s)) {
                return loc;
            }
        }
        return Locale.getDefault();
    }

    public OneLineFormatter() {
        this(System.getProperty("se.fennevik.util.logging.fmt", "%t %l %L: %M"),
                System.getProperty("se.fennevik.util.logging.tsfmt", "yyyy-MM-dd HH:mm:ss.SSS z"),
                getLocale(System.getProperty("se.fennevik.util.logging.locale", "US")));
    }

    public OneLineFormatter(String format, String dateformat, Locale locale) {
        this.sdf = new SimpleDateFormat(dateformat, locale);

        // A token is % followed by one of the listed characters. A % followed by anything else
        // stays part of the literal text.
        Pattern p = Pattern.compile("%[tslcmLMTe%]");
        Matcher m = p.matcher(format);
        ArrayList<Instruction> instrList = new ArrayList<>();
        // end marks where the previous token finished; text from there to the next match becomes a
        // TextInstr. For example, "%t %L: %M" yields Timestamp, Text " ", Level, Text ": " and
        // Message.
        int end = 0;
        while (m.find()) {
            if (m.start() > end) {
                instrList.add(new TextInstr(format.substring(end, m.start())));
            }
            end = m.end();
            switch (m.group().charAt(1)) {
            case 't':
                instrList.add(new TimestampInstr());
                break;
            case 's':
                instrList.add(new SequenceInstr());
                break;
            case 'l':
                instrList.add(new LoggerInstr());
                break;
            case 'c':
                instrList.add(new ClassInstr());
                break;
            case 'm':
                instrList.add(new MethodInstr());
                break;
            case 'L':
                instrList.add(new LevelInstr());
                break;
            case 'M':
                instrList.add(new MessageInstr());
                break;
            case 'T':
                instrList.add(new ThreadInstr());
                break;
            // "%%" yields a single literal percent sign.
            case '%':
                instrList.add(new TextInstr("%"));
                break;
            }
        }
        // Keeps any text after the last token.
        if (end < format.length()) {
            instrList.add(new TextInstr(format.substring(end)));
        }
        instructions = instrList.toArray(new Instruction[instrList.size()]);
    }

    @Override
    public String format(LogRecord record) {
        StringBuilder str = new StringBuilder();
        for (Instruction instr : instructions) {
            instr.append(record, str);
        }
        // The stack trace starts on a new line after the formatted fields; the final newline then
        // ends the whole record.
        Throwable t = record.getThrown();
        if (t != null) {
            str.append('\n');
            StringWriter swriter = new StringWriter();
            PrintWriter writer = new PrintWriter(swriter);
            t.printStackTrace(writer);
            writer.flush();
            str.append(swriter.toString());
        }
        str.append('\n');
        return str.toString();
    }

    /**
     * Null logger, class or method names print as nothing, rather than the "null" that
     * StringBuilder would append.
     */
    private String filterNull(String s) {
        if (s == null) {
            return "";
        }
        return s;
    }

    /**
     * Inner, non-static classes, so subclasses can use the enclosing formatter's sdf, filterNull
     * and formatMessage.
     */
    abstract private class Instruction {
        abstract void append(LogRecord record, StringBuilder str);
    }
    private class TextInstr extends Instruction {
        public TextInstr(String text) {
            this.text = text;
        }
        final String text;
        @Override
        void append(LogRecord record, StringBuilder str) {
            str.append(text);
        }
    }
    private class TimestampInstr extends Instruction {
        @Override
        void append(LogRecord record, StringBuilder str) {
            // Formats the record's millisecond time with the pattern and locale given at
            // construction.
            str.append(sdf.format(new Date(record.getMillis())));
        }
    }
    private class SequenceInstr extends Instruction {
        @Override
        void append(LogRecord record, StringBuilder str) {
            str.append(record.getSequenceNumber());
        }
    }
    private class LoggerInstr extends Instruction {
        @Override
        void append(LogRecord record, StringBuilder str) {
            str.append(filterNull(record.getLoggerName()));
        }
    }
    private class ClassInstr extends Instruction {
        @Override
        void append(LogRecord record, StringBuilder str) {
            str.append(filterNull(record.getSourceClassName()));
        }
    }
    private class MethodInstr extends Instruction {
        @Override
        void append(LogRecord record, StringBuilder str) {
            str.append(filterNull(record.getSourceMethodName()));
        }
    }
    private class LevelInstr extends Instruction {
        @Override
        void append(LogRecord record, StringBuilder str) {
            str.append(record.getLevel().getName());
        }
    }
    private class MessageInstr extends Instruction {
        @Override
        void append(LogRecord record, StringBuilder str) {
            // Formatter.formatMessage localises the message and fills in the record's parameters
            // before it is appended.
            str.append(filterNull(formatMessage(record)));
        }
    }
    private class ThreadInstr extends Instruction {
        @Override
        void append(LogRecord record, StringBuilder str) {
            // Appends the numeric thread ID, not the thread name.
            str.append(record.getThreadID());
        }
    }

    private final SimpleDateFormat sdf;
    private final Instruction[] instructions;
}
