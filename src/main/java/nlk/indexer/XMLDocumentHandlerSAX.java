/*
 * Parses the file in the constructor, with this object as SAX handler, gathering attribute values
 * and character data into one buffer. It then adds the buffer, lowercased, as a stored, tokenized
 * "words" field.
 */
package nlk.indexer;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Adds the text and attribute values of an XML file to a document's "words". */
public class XMLDocumentHandlerSAX extends DefaultHandler {

    private final Document _doc;
    private final StringBuffer _text = new StringBuffer();

    public XMLDocumentHandlerSAX(File file, Document doc) throws IOException, ParserConfigurationException,
            SAXException {
        _doc = doc;
        SAXParserFactory.newInstance().newSAXParser().parse(file, this);
        _doc.add(new Field("words", _text.toString().toLowerCase(), Field.Store.YES, Field.Index.TOKENIZED));
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) {
        // Attribute values are kept but element names are not: <a x="Hi">Bob</a> yields " Hi Bob",
        // stored as " hi bob".
        for (int i = 0; i < atts.getLength(); i++)
            _text.append(' ').append(atts.getValue(i));
    }

    public void characters(char[] ch, int start, int length) {
        _text.append(' ').append(ch, start, length);
    }

    public Document getDocument() {
        return _doc;
    }
}
