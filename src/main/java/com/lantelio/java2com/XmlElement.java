/*
 * Reads one XML element from a `PushbackReader` by recursive descent: tag name, attributes, all
 * text directly inside it, and child elements. Each child is read by a nested constructor on the
 * same reader. Parsing uses one character of lookahead: `advance` puts the next char in `current`,
 * and helpers push it back with `unread`. One entity is recognised and decoded to '<'. Any other
 * entity, a malformed token or end of input throws an exception.
 */
package com.lantelio.java2com;

import java.io.EOFException;
import java.io.IOException;
import java.io.PushbackReader;
import java.util.Hashtable;
import java.util.Vector;

class XmlElement {

	String tagName = "";
	String text = "";
	Hashtable attributes = new Hashtable();
	Vector children = new Vector();

	/**
	 * Shared with every child element and consumed strictly forward.
	 */
	PushbackReader reader;
	char current;
	boolean escaped;	// current was decoded from an entity

	/**
	 * Any read past end of input throws `EOFException`, so truncated input never yields a partial
	 * element.
	 */
	void advance() throws IOException {
		int i = reader.read();
		if (i == -1) {
			throw new EOFException();
		}
		current = (char) i;
		escaped = current == '&';
		if (escaped) {
			readEntity();
		}
	}
	/**
	 * Collects chars up to ';' as the entity name. Only one name is accepted.
	 */
	void readEntity() throws IOException {
		String entityName = "";
		int i = reader.read();
		if (i == -1) {
			throw new EOFException();
		}
		current = (char) i;
		while (current != ';') {
			entityName += current;
			i = reader.read();
			if (i == -1) {
				throw new EOFException();
			}
			current = (char) i;
		}
		if (entityName.equals(decode(""))) {
			current = '<';
		} else {
			throw new RuntimeException(
				Messages.translate(
					Messages.UNKNOWN_TH,
					entityName));
		}
	}
	/**
	 * Text from every gap between children is joined into one string. For "<a>x<b/>y</a>" the
	 * result is text "xy" with one child, `b`.
	 */
	XmlElement(PushbackReader reader) throws IOException {

		this.reader = reader;
		skipProlog();
		readAttributes();

		advance();
		// A '/' after the attributes marks a self-closing tag, so only '>' remains.
		if (current == '/') { // empty
			expect('>');
		} else { // we have text & children
			// Pushed back so `expect` can skip whitespace before reading '>'.
			reader.unread(current);
			expect('>');
			while (true) {
				advance();
				// An entity-decoded '<' is kept as text instead of starting a tag.
				while (current != '<' || escaped) {
					text += current;
					advance();
				}
				skipWhitespace();
				advance();
				if (current == '/') { // end tag
					readEndTag();
					break;
				} else { // another tag.
					// Pushes back two chars, so the reader's pushback buffer must hold at least
					// two.
					reader.unread(current);
					reader.unread('<');
					children.addElement(new XmlElement(reader));
				}
			}
		}

	}
	private void skipProlog() throws IOException {

		expect('<');
		// read prolog?
		advance();
		// Skips a "<?...?>" block, then recurses to read the next '<'. For "<?xml?><root>" the tag
		// name is "root".
		if (current == '?') {
			while (current != '>') {
				advance();
			}
			skipProlog();
		} else {
			reader.unread(current);
			// this is the tagname
			tagName = readName();
			skipWhitespace();
		}
	}
	private void readAttributes() throws IOException {

		skipWhitespace();
		advance();
		while (!(current == '/') && !(current == '>')) {
			reader.unread(current);
			String attName = readName();
			String attValue = "";
			expect('=');
			expect('"');
			advance();
			// The value is read up to the next '"'. A repeated attribute name keeps the last
			// value.
			while (current != '"') {
				attValue += current;
				advance();
			}
			attributes.put(attName, attValue);
			skipWhitespace();
			advance();
		}
		reader.unread(current);

	}
	void readEndTag() throws IOException {

		String endTagName = readName();
		// The error message reports both the closing name and the opening name.
		if (!endTagName.equals(tagName)) {
			throw new RuntimeException(
				Messages.translate(
					Messages.CLOSE_TAG_NAME_NOT_MATCHED,
					endTagName,
					tagName));
		}
		expect('>');
	}
	String readName() throws IOException {

		String name = "";
		// read tag
		advance();
		// Names may contain only letters, digits and '_', so reading "my-tag" stops at "my".
		while (Character.isLetterOrDigit(current) || current == '_') {
			name += current;
			advance();
		}
		if (current == -1) {
			throw new EOFException();
		}
		reader.unread(current);
		if (name.length() == 0) {
			throw new RuntimeException(Messages.NAME_EXPECTED);
		}
		return name;
	}
	/**
	 * The first non-whitespace char is pushed back, so the next `advance` returns it.
	 */
	void skipWhitespace() throws IOException {

		advance();
		while (current != -1 && Character.isWhitespace(current)) {
			advance();
		}
		reader.unread(current);

	}
	/**
	 * Whitespace before `c` is allowed. Any other char throws, naming `c`.
	 */
	void expect(char c) throws IOException {
		skipWhitespace();
		advance();
		if (current != c) {
			throw new RuntimeException(
				Messages.translate(
					Messages.CHAR_EXPECTED,
					new Character(c)));
		}
	}

	/**
	 * Per-index XOR, reversible by a second call; index 4 uses the default key 0x35.
	 */
	private static String decode(String s) {
		char[] a = s.toCharArray();
		int len = a.length;
		for (int i = 0; i < len; i++) {
			int key;
			switch (i % 5) {
				default : key = 0x35;
					break;
				case 0 : key = 0x2e;
					break;
				case 1 : key = 0x0c;
					break;
				case 2 : key = 0x7d;
					break;
				case 3 : key = 0x32;
					break;
			}
			a[i] = (char) (a[i] ^ key);
		}
		return new String(a);
	}
}
