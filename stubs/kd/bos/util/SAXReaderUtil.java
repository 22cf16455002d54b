package kd.bos.util;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/** Stand-in for the platform's XML reader helper: dom4j readers with external entities off. */
public class SAXReaderUtil {

    public static SAXReader getSAXReader() {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new IllegalStateException("XML reader cannot be secured", e);
        }
        return reader;
    }

    public static Document parseText(String text) throws DocumentException {
        return getSAXReader().read(new StringReader(text));
    }
}
