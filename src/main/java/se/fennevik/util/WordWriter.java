/*
 * Writes text to a PrintStream, wrapping at textWidth and starting each line with indent spaces.
 * print splits text into words and hands each word to printWord, which uses textLen to decide
 * whether the word fits on the current line; println ends the line.
 */
package se.fennevik.util;

import java.io.PrintStream;

public class WordWriter {
	private final PrintStream out;

	private final int indent;

	private final int textWidth;

	/**
	 * -1 means the line has no output yet and still needs its indent; otherwise it counts the word
	 * characters and joining spaces on the line, not the indent.
	 */
	private int textLen = -1;

	public WordWriter(PrintStream out, int indent, int textWidth) {
		this.out = out;
		this.indent = indent;
		this.textWidth = textWidth;
	}

	/**
	 * Marks the line as started without printing the indent.
	 */
	public void noIndent() {
		if (textLen == -1) {
			textLen = 0;
		}
	}

	public void indent(int count) {
		if (count <= 0) {
			println();
		} else {
			for (int i = 0; i < count; i++) {
				out.print(' ');
			}
			noIndent();
		}
	}

	public void println(CharSequence text) {
		print(text);
		println();
	}

	public void print(CharSequence text) {
		StringBuilder buf = new StringBuilder();
		boolean newWord = false;
		for (int i = 0; i < text.length(); i++) {
			final char ch = text.charAt(i);
			if (ch == ' ' || ch == '\t') {
				newWord = true;
			} else if (ch == '\n') {
				if (buf.length() > 0) {
					printWord(buf);
					buf.delete(0, buf.length());
				}
				println();
				newWord = true;
			} else {
				if (newWord && buf.length() > 0) {
					printWord(buf);
					buf.delete(0, buf.length());
				}
				buf.append(ch);
				newWord = false;
			}
		}
		if (buf.length() > 0) {
			printWord(buf);
			buf.delete(0, buf.length());
		}
	}

	public void printWord(CharSequence word) {
		if (textLen == -1) {
			for (int i = 0; i < indent; i++) {
				out.print(" ");
			}
			textLen = 0;
		}
		if (textLen == 0) {
			out.print(word);
			textLen += word.length();
		} else if (textLen + 1 + word.length() > textWidth) {
			out.println();
			for (int i = 0; i < indent; i++) {
				out.print(' ');
			}
			out.print(word);
			textLen = word.length();
		} else {
			out.print(' ');
			out.print(word);
			textLen += 1 + word.length();
		}
	}

	public void println() {
		out.println();
		textLen = -1; // The next word is indented.
	}
}
