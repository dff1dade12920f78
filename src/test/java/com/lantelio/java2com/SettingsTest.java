/*
 * Checks that XmlElement parses a prolog, attributes, text and nested children, and that
 * MappingSettings reads named sections from a parsed element. The parse helper is the only way
 * each test builds elements, so every input goes through the same PushbackReader setup. The
 * MappingSettings test builds one shared run of sections and parses it twice: once ending right
 * after the last required section, and once with an extra element appended.
 */
package com.lantelio.java2com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.StringReader;

import org.junit.Test;

public class SettingsTest {
    private static XmlElement parse(String xml) throws IOException {
        // The pushback buffer of 2 limits how many characters XmlElement can unread while it looks
        // ahead, for example to tell a tag from the prolog.
        return new XmlElement(new PushbackReader(new StringReader(xml), 2));
    }

    @Test
    public void parsesPrologAttributesTextAndNestedChildren() throws IOException {
        // The XML declaration and newline come before the root, yet the root's tag is expected to
        // be settings, so the parser has to skip the prolog.
        XmlElement root = parse("<?xml version=\"1.0\"?>\n<settings a=\"1\" b=\"x y\">"
                + "<item>some text</item><group><leaf c=\"3\"/></group></settings>");
        assertEquals("settings", root.tagName);
        assertEquals("1", root.attributes.get("a"));
        assertEquals("x y", root.attributes.get("b"));
        // Only direct children count: leaf sits inside group, so root has exactly item and group.
        assertEquals(2, root.children.size());
        XmlElement item = (XmlElement)root.children.elementAt(0);
        assertEquals("item", item.tagName);
        assertEquals("some text", item.text);
        XmlElement group = (XmlElement)root.children.elementAt(1);
        XmlElement leaf = (XmlElement)group.children.elementAt(0);
        assertEquals("3", leaf.attributes.get("c"));
        // A self-closing tag yields an element with attributes but an empty child list.
        assertEquals(0, leaf.children.size());
    }

    @Test
    public void readsSectionsInOrderWithOptionalExtra() throws IOException {
        // The sections appear in order name, description, guid, names, changes, and each one is
        // read into its own field of MappingSettings.
        String sections = "<s><name>a.B c.D</name><description x=\"1\"/><guid/><names/>"
                + "<changes><entry/></changes>";
        MappingSettings settings = new MappingSettings(parse(sections + "</s>"));
        assertEquals("a.B c.D", settings.name.text);
        assertEquals("1", settings.description.attributes.get("x"));
        assertEquals("guid", settings.guid.tagName);
        // An empty names element gives no class renames.
        assertEquals(0, settings.classRenames.size());
        // each member entry becomes the three UUID strings of the wrapper cache
        assertEquals(1, settings.wrapperCache.size());
        assertEquals(3, ((String[])settings.wrapperCache.values().iterator().next()).length);
        // With nothing after changes, the optional section stays null rather than holding an empty
        // element.
        assertNull(settings.extraSection);

        // Appending extra after the fixed sections fills extraSection with that element, whose
        // text is kept as written.
        settings = new MappingSettings(parse(sections + "<extra>lib/a.jar</extra></s>"));
        assertEquals("lib/a.jar", settings.extraSection.text);
    }

    @Test
    public void escapedLessThanInTextStaysText() throws IOException {
        // the one entity the parser knows decodes to '<' and must not start a tag
        XmlElement root = parse("<s><item>a &; b</item><next/></s>");
        XmlElement item = (XmlElement)root.children.elementAt(0);
        assertEquals("a < b", item.text);
        assertEquals(0, item.children.size());
        assertEquals("next", ((XmlElement)root.children.elementAt(1)).tagName);
    }
}
