/*
 * Turns XML strings into JAXB objects after cleaning the payload, and provides helpers for
 * cleaning XML text and embedding text in CDATA. convertXmlToObject runs sanitizeXmlPayload first,
 * then unmarshals through a SAX reader with external entities and external DTD loading turned off.
 * Each failure is logged with a short snippet and reported as null.
 */
package com.zentaria.f914.util;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

public class XMLUtils {

    private static final Logger logger = LoggerFactory.getLogger(XMLUtils.class);

    public static <T> T convertXmlToObject(String xml, Class<T> clazz) {
        if (xml == null || clazz == null) {
            return null;
        }
        xml = sanitizeXmlPayload(xml);
        // Sanitizing has already removed leading whitespace and byte order marks, so anything not
        // starting with a tag, including an empty string, is treated as not XML.
        if (!xml.startsWith("<")) {
            return null;
        }
        try (StringReader reader = new StringReader(xml)) {
            JAXBContext context = JAXBContext.newInstance(clazz);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            // Parse without resolving external entities or DTDs
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXSource source = new SAXSource(parserFactory.newSAXParser().getXMLReader(), new InputSource(reader));
            Object result = unmarshaller.unmarshal(source);
            // unmarshal can return a wrapper such as JAXBElement instead of the requested type;
            // that case yields null rather than a ClassCastException.
            return clazz.isInstance(result) ? clazz.cast(result) : null;
        } catch (JAXBException e) {
            logger.warn("convertXmlToObject failed for {} rootSnippet={}", clazz.getSimpleName(), safeSnippet(xml), e);
            return null;
        } catch (Exception e) {
            logger.warn("convertXmlToObject unexpected failure for {} rootSnippet={}", clazz.getSimpleName(), safeSnippet(xml), e);
            return null;
        }
    }

    private static String safeSnippet(String xml) {
        if (xml == null) {
            return "";
        }
        String normalized = xml.replaceAll("\\s+", " ").trim();
        // Whitespace runs collapse to one space and the result is cut to 160 characters plus an
        // ellipsis, so a 200-character payload logs 163 characters.
        return normalized.length() <= 160 ? normalized : normalized.substring(0, 160) + "...";
    }

    public static String sanitizeXmlPayload(String xml) {
        if (xml == null) {
            return null;
        }
        String normalized = xml.replace("\uFEFF", "");
        // This undoes one level of double escaping, for example "&amp;lt;" back to "&lt;". The
        // ordering keeps "]]&amp;gt;" from being left as "]]&gt;".
        normalized = normalized.replace("]]&amp;gt;", "]]>")
                .replace("]]&gt;", "]]>")
                .replace("&amp;lt;", "&lt;")
                .replace("&amp;gt;", "&gt;")
                .replace("&amp;quot;", "&quot;")
                .replace("&amp;apos;", "&apos;");
        StringBuilder sanitized = new StringBuilder(normalized.length());
        // Iterating by code point keeps surrogate pairs together; an unpaired surrogate comes back
        // as its own char value, falls outside every valid range and is dropped.
        for (int i = 0; i < normalized.length();) {
            int codePoint = normalized.codePointAt(i);
            if (isValidXmlCodePoint(codePoint)) {
                sanitized.appendCodePoint(codePoint);
            }
            i += Character.charCount(codePoint);
        }
        return sanitized.toString().trim();
    }

    public static String escapeForCData(String value) {
        if (value == null) {
            return "";
        }
        // The caller must already be inside a CDATA section. The replacement closes it after "]]"
        // and reopens it before ">", so "a]]>b" parses back as "a]]>b".
        return value.replace("]]>", "]]]]><![CDATA[>");
    }

    private static boolean isValidXmlCodePoint(int codePoint) {
        // These are the XML 1.0 character ranges; other C0 controls, surrogates and U+FFFE/U+FFFF
        // are rejected.
        return codePoint == 0x9
                || codePoint == 0xA
                || codePoint == 0xD
                || (codePoint >= 0x20 && codePoint <= 0xD7FF)
                || (codePoint >= 0xE000 && codePoint <= 0xFFFD)
                || (codePoint >= 0x10000 && codePoint <= 0x10FFFF);
    }
}
