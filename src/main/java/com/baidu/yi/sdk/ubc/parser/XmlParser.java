/*
 * Parses an XML document from a stream or byte array into a DOM held by the instance, then answers
 * tag-name lookups and extracts the direct text of nodes; parseUploadDataResponse reads that DOM
 * to decide whether an upload reply reports success. The static helpers work on any Document: they
 * create an empty one, create and attach elements and text children, and serialize it to a string
 * or a file. Instance lookups depend on a constructor having parsed successfully, since each one
 * reads mDocument, which init sets once.
 */
package com.baidu.yi.sdk.ubc.parser;

import com.calvilor.appdeliversdk.web.internal.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlParser {
    private static final String VERSION = "1.0";
    private static final String TAG = XmlParser.class.getSimpleName();

    private DocumentBuilderFactory mFactory = null;
    private DocumentBuilder mBuilder = null;
    /**
     * Parsed tree read by every instance lookup; assigned only in init, so it is non-null once a
     * constructor returns.
     */
    private Document mDocument = null;

    public XmlParser(InputStream is) throws ParserConfigurationException, SAXException, IOException {
        init(is);
        Logger.d(TAG, "XmlParser created successfully");
    }

    /**
     * Wraps the bytes in a stream and parses them the same way as the stream constructor; a null
     * array fails with NullPointerException.
     */
    public XmlParser(byte[] xml) throws ParserConfigurationException, SAXException, IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(xml);
        init(bais);
    }

    public String getTextContents(Node node) {
        if (null == node) {
            Logger.d(TAG, "invalid parameter");
            return null;
        }
        // Collects only direct TEXT_NODE children, so text inside nested elements and CDATA
        // sections is skipped, and a node with no text children yields an empty string, not null.
        // Example: for <a>x<b>y</b>z</a> the result is "xz".
        StringBuffer contents = new StringBuffer();
        NodeList childNodes = node.getChildNodes();

        // 遍历所有子节点，将其中的文本内容取出来，添加到内容字符串里
        for (int i = 0; i < childNodes.getLength(); i++) {
            if (childNodes.item(i).getNodeType() == Node.TEXT_NODE) {
                contents.append(childNodes.item(i).getNodeValue());
                Logger.d(TAG, childNodes.item(i).getNodeValue() + " [+]");
            }
        }
        return contents.toString();
    }

    public String getTextContentsByTagName(Node node, String tag) {
        if (node == null || tag == null) {
            Logger.d(TAG, "invalid parameter");
            return null;
        }
        // The cast throws ClassCastException when the node is not an Element. getElementsByTagName
        // searches all descendants and only the first match in document order is read; when none
        // matches, item(0) is null and so is the result.
        Element element = (Element) node;
        String textContents = null;
        textContents = getTextContents(element.getElementsByTagName(tag).item(0));
        return textContents;
    }

    public Node getNodeByTagName(String tag) {
        // Searches the whole parsed document in document order.
        NodeList nodeList = mDocument.getElementsByTagName(tag);
        // null means can't find
        return nodeList.getLength() == 0 ? null : nodeList.item(0);
    }

    public NodeList getNodeListByTagName(String tag) {
        return mDocument.getElementsByTagName(tag);
    }

    public static String DomToString(Document document) {
        String result = null;
        // Serializes only the root element, UTF-8 encoded and indented; returns null for a null
        // document or when any transformer step throws.
        if (document != null) {
            StringWriter strWtr = new StringWriter();
            StreamResult strResult = new StreamResult(strWtr);
            TransformerFactory tfac = TransformerFactory.newInstance();
            try {
                Transformer t = tfac.newTransformer();
                t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                t.setOutputProperty(OutputKeys.INDENT, "yes");
                t.setOutputProperty(OutputKeys.METHOD, "xml"); // xml, html
                // Sets the indent width to four spaces through a property in the Apache XSLT
                // namespace.
                t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
                t.transform(new DOMSource(document.getDocumentElement()), strResult);
            } catch (Exception e) {
                System.err.println("XML.toString(Document): " + e);
                return null;
            }
            result = strResult.getWriter().toString();
        }
        return result;
    }

    /**
     * Builds an empty Document from a default factory with its XML version set to VERSION; throws
     * if no builder can be configured.
     */
    public static Document createDocument() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        builder = factory.newDocumentBuilder();
        Document document = builder.newDocument();
        document.setXmlVersion(VERSION);
        return document;
    }

    public static Element createElement(Document document, String tag) {
        Element element = null;
        if (document == null || tag == null || tag.isEmpty()) {
            Logger.e(TAG, "parameter is null");
        } else {
            element = document.createElement(tag);
        }
        return element;
    }

    /**
     * Each appendChild overload only logs when an argument is null, and returns its first argument
     * so calls can be chained.
     */
    public static Document appendChild(Document document, Element child) {
        if (document == null || child == null) {
            Logger.e(TAG, "one of parameters is null (ignore)");
        } else {
            document.appendChild(child);
        }
        return document;
    }

    public static Element appendChild(Element parent, Element child) {
        if (parent == null || child == null) {
            Logger.e(TAG, "one of parameters is null");
        } else {
            parent.appendChild(child);
        }
        return parent;
    }

    /**
     * Creates <tag>data</tag> as the last child of element; element must belong to document, since
     * DOM rejects a child owned by another document. Example: appendChild(root, "Status", "1",
     * doc) adds <Status>1</Status> under root.
     */
    public static Element appendChild(Element element, String tag, String data, Document document) {
        if (document == null || element == null || tag == null || tag.isEmpty()) {
            Logger.e(TAG, "one of parameters is null (ignore)");
            return element;
        }
        Element child = document.createElement(tag);
        Text value = document.createTextNode(data);
        if (child == null || value == null) {
            Logger.e(TAG, "cannot append child due to unknown error.");
        } else {
            child.appendChild(value);
            element.appendChild(child);
        }
        return element;
    }

    /**
     * Writes the whole document, not just its root, with the transformer's default output
     * settings, so no indentation is requested; a null argument is only logged and nothing is
     * written.
     */
    public static void transformToFile(File file, Document document) throws TransformerException {
        if (document == null || file == null) {
            Logger.e(TAG, "one of parameter is null");
        } else {
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();
            DOMSource source = new DOMSource(document);
            StreamResult result = new StreamResult(file);
            transformer.transform(source, result);
        }
    }

    private void init(InputStream is) throws ParserConfigurationException, SAXException, IOException {
        mFactory = DocumentBuilderFactory.newInstance();
        mBuilder = mFactory.newDocumentBuilder();
        // external entities and DTDs are never fetched
        mBuilder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        mDocument = mBuilder.parse(is);
        // Merges adjacent text nodes, so getFirstChild in parseUploadDataResponse sees a whole
        // value rather than a fragment.
        mDocument.normalize();
    }

    /**
     * Examines only the first Response element and walks its direct children in document order;
     * names match ignoring case, and whitespace text nodes, named "#text", fall through. A
     * ResponseType other than 6 returns false at once, and the first Status under a Body decides
     * the result, true only for 1. Since children are visited in order, a Body placed before
     * Header decides before ResponseType is checked. Example:
     * <Response><Header><ResponseType>6</ResponseType></Header><Body><Status>1</Status></Body></Response>
     * returns true.
     */
    public boolean parseUploadDataResponse() {
        NodeList responses = getNodeListByTagName("Response");
        NodeList response, nl;
        Node node, bnode, hnode;
        String name, sval;
        int version;
        if (responses != null && responses.getLength() > 0) {
            response = responses.item(0).getChildNodes();

            for (int i = 0; i < response.getLength(); i++) {
                node = response.item(i);
                name = node.getNodeName();
                if (name.equalsIgnoreCase("Header")) {
                    nl = node.getChildNodes();
                    for (int index = 0; index < nl.getLength(); index++) {
                        hnode = nl.item(index);
                        String hname = hnode.getNodeName();
                        if (hname.equalsIgnoreCase("ResponseType")) {
                            // An empty ResponseType throws NullPointerException and non-numeric
                            // text throws NumberFormatException out of this method; Status below
                            // is read the same way.
                            sval = hnode.getFirstChild().getNodeValue();
                            version = Integer.parseInt(sval);
                            if (6 != version) {
                                Logger.d(TAG, "upload faile, ResponseType is not 6!!");
                                return false;
                            }
                        }
                    }
                } else if (name.equalsIgnoreCase("Body")) {
                    nl = node.getChildNodes();
                    for (int index = 0; index < nl.getLength(); index++) {
                        bnode = nl.item(index);
                        name = bnode.getNodeName();
                        if (name.equalsIgnoreCase("Status")) {
                            sval = bnode.getFirstChild().getNodeValue();
                            int status = Integer.parseInt(sval);
                            if (1 == status) {
                                Logger.d(TAG, "upload success, response status is 1");
                                return true;
                            } else {
                                Logger.d(TAG, "upload failed, response status is not 1");
                                return false;
                            }
                        }
                    }
                }
            }
            // Reached when no Status element was found under any Body.
            return false;
        } else {
            // failed, no response
            Logger.d(TAG, "upload faile, no Response node!");
            return false;
        }
    }

}
