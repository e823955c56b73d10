/*
 * Builds the check-in request XML through XmlParser and turns an upload response document into one
 * of the RESP_RESULT_* codes. composeCheckinContent always asks for INQUIRE_TACTICS with the given
 * profile version. parseUploadDataResponse walks the children of the first Response element,
 * checks the Header's ResponseType and maps the Body's Status. No state is kept between calls.
 */
package com.baidu.yi.sdk.ubc.bean;

import com.baidu.yi.sdk.ubc.parser.XmlParser;
import com.calvilor.appdeliversdk.web.internal.util.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Composes the check-in request and parses the data upload response.
 *
 *   check-in request =
<Request>
    <Header>
        <VerDTD>1.0</VerDTD>
        <RequestType>0</RequestType> //INQUIRE TACTICS:0 //REPORT STATUS 4 //PURGE REPORT 5
    </Header>
    <Body>
        <ProfileVersion></ProfileVersion>
    </Body>
</Request>
 *
 *
 *   data upload response:
<Response>
    <Header>
        <ResponseType>6</ResponseType>
    </Header>
    <Body>
        <TotalChunk>1</TotalChunk>
        <Status>1</Status>
    </Body>
</Response>
 *
 */

public class MessageFactory {
	private final static String TAG = MessageFactory.class.getSimpleName();
	
	/**
	 * Of these codes, parseUploadDataResponse only ever returns WRONG_BODY,
	 * TRANS_CURRENT_CHUNK_AGAIN or TRANS_COMPLETED.
	 */
	public final static int RESP_RESULT_OK = 0;
	public final static int RESP_RESULT_WRONG_BODY = 1;
	public final static int RESP_RESULT_SERVER_OVERLOADED = 2;
	public final static int RESP_RESULT_TRANS_NEXT_CHUNK = 3;
	public final static int RESP_RESULT_TRANS_CURRENT_CHUNK_AGAIN = 4;
	public final static int RESP_RESULT_INVALID_CHUNK_INDEX = 5;
	public final static int RESP_RESULT_TRANS_COMPLETED = 6;
	
	/**
	 * Returns null when a DOM builder cannot be created, so callers must handle a null string.
	 * pl_ver becomes the text of Body/ProfileVersion.
	 */
	public static String composeCheckinContent(String pl_ver) {
		Document doc = null;
		String result = null;
		try {
			doc = XmlParser.createDocument();
			Element request = XmlParser.createElement(doc, "Request");
			{
				Element header = XmlParser.createElement(doc, "Header");
				XmlParser.appendChild(header, "VerDTD", "1.0", doc);
				XmlParser.appendChild(header, "RequestType", String.valueOf(RequestType.INQUIRE_TACTICS), doc);
				// The header is appended before the body, so Header precedes Body in the output.
				XmlParser.appendChild(request, header);
				
				Element body = XmlParser.createElement(doc, "Body");
                XmlParser.appendChild(body, "ProfileVersion", pl_ver, doc);
				XmlParser.appendChild(request, body);
			}
			// The root is attached to the document only after its subtree is complete; DomToString
			// then serialises the whole document.
			XmlParser.appendChild(doc, request);
			result = XmlParser.DomToString(doc);
		} catch (ParserConfigurationException e) {
			Logger.d(TAG, "ParserConfigurationException" + e.getMessage());
		}
		return result;
	}

    /**
     * Children are checked in document order and the first Status found decides the result. If
     * Body came before Header, the ResponseType check would never run. TotalChunk is only logged.
     * Non-numeric ResponseType or Status text throws NumberFormatException out to the caller.
     */
    public static int parseUploadDataResponse(XmlParser parser) {
	    if (parser==null) {
            Logger.e(TAG, "parameter is null");
            return RESP_RESULT_WRONG_BODY;
        }
        NodeList nl = parser.getNodeListByTagName("Response");
        if (nl != null) {
            Node elementResponse = nl.item(0);
            NodeList children = elementResponse.getChildNodes();
            for (int i=0; i<children.getLength(); i++) {
                Node node = children.item(i);
                String nodeName = node.getNodeName();
                if (nodeName.equalsIgnoreCase("Header")) {
                    NodeList hnl = node.getChildNodes();
                    for (int j=0; j<hnl.getLength(); j++) {
                        Node hnode = hnl.item(j);
                        String hNodeName = hnode.getNodeName();
                        if (hNodeName.equalsIgnoreCase("ResponseType")) {
                            String sval = hnode.getFirstChild().getNodeValue();
                            int val = Integer.parseInt(sval);
                            // For example, a ResponseType of 3 (UPDATE_PROFILE) returns WRONG_BODY
                            // at once, before any Body is read.
                            if (ResponseType.TRANSFER_DATA != val) {
                                Logger.e(TAG, "wrong ResponseType in UploadDataResponse xml - "
                                        +val);
                                return RESP_RESULT_WRONG_BODY;
                            }
                        }
                    }
                }
                else if (nodeName.equalsIgnoreCase("Body")) {
                    NodeList bnl = node.getChildNodes();
                    for (int j=0; j<bnl.getLength(); j++) {
                        Node bnode = bnl.item(j);
                        String bNodeName = bnode.getNodeName();
                        if (bNodeName.equalsIgnoreCase("TotalChunk")) {
                            String sval = bnode.getFirstChild().getNodeValue();
                            Logger.d(TAG, "total chunk "+sval);
                        }
                        else if (bNodeName.equalsIgnoreCase("Status")) {
                            String sval = bnode.getFirstChild().getNodeValue();
                                int val = Integer.parseInt(sval);
                            // A Status of 1 means the upload finished. Any other integer, such as
                            // 0, asks for the current chunk to be sent again.
                            if (1 == val) {
                                return RESP_RESULT_TRANS_COMPLETED;
                            }
                            else {
                                Logger.d(TAG, "resend current chunk");
                                return RESP_RESULT_TRANS_CURRENT_CHUNK_AGAIN;
                            }
                        }
                    }
                }
            }
        }
        else {
            Logger.e(TAG, "cannot find <Response> tag");
            return RESP_RESULT_WRONG_BODY;
        }
	    // Reached when the Response has no Body/Status element.
	    return RESP_RESULT_WRONG_BODY;
    }


}
