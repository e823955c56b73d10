/*
 * Loads, parses, stores and updates the UBC metrics profile: an XML document that lists valid
 * metric ids with a weight and an item cap, plus a network throughput threshold. On construction
 * the app-private profile file is read into mProfile through parseProfile. If that file is absent,
 * it is first copied from the bundled asset. parseResponse later takes a server response and
 * records each Task's ResponseType in mTaskQ. For type 3 it builds a fresh UBCProfile, swaps it in
 * under mProfileMutex, pushes capacity and threshold changes to StorageManager and Configuration,
 * and writes it back in the same XML shape parseProfile reads. isValidMetric answers id lookups
 * against whichever profile is current.
 */
package com.calvilor.appdeliversdk.web.internal.ubc.parser;

import android.content.Context;

import com.baidu.yi.sdk.ubc.bean.Metric;
import com.calvilor.appdeliversdk.web.internal.ubc.storage.StorageManager;
import com.calvilor.appdeliversdk.web.internal.ubc.util.Configuration;
import com.calvilor.appdeliversdk.web.internal.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ProfileManager {

    private static final String TAG = ProfileManager.class.getSimpleName();

    /**
     * Created by the first getInstance call and then kept; nothing in this class resets it.
     */
    private static ProfileManager instance = null;

    private Queue<Integer> mTaskQ = null; // task queue (task list)
    private XmlParser mParser = null; // parser instance of the last response
    /**
     * Guards the sequence in parseUpdateProfileResponse that hands the old profile on, clears it,
     * installs the new one, stores it and records its version.
     */
    private Object mProfileMutex = new Object();
    /**
     * Null until a profile parses successfully; this class replaces it as a whole and only ever
     * calls clear() on the outgoing instance.
     */
    private UBCProfile mProfile = null; // profile instance which is parsed
    // from xml doc
    private Configuration mRegistry = null;
    /**
     * Given the old and new profile through setCapacitys whenever a loaded profile is replaced.
     */
    private StorageManager mStorageManager;

    /**
     * Used for app-private file paths and the asset manager; when it is null no profile is loaded
     * at all.
     */
    private Context mContext;

    private static final String PROFILE = "profile";

    public static final String VER_DTD_TAG = "VerDTD";

    public static final String VER_DTD_VAL = "1.0";


    /**
     * Loading happens here, so an IOException leaves mProfile null after only a log line.
     * isValidMetric then answers false for every id until an update profile arrives.
     */
    private ProfileManager(Context context, Configuration registry, StorageManager dbMananger) {
        mContext = context;
        mRegistry = registry;
        mStorageManager = dbMananger;
        try {
            if (mContext != null){
                // load the stored profile, copying it from assets if it does not exist yet
                loadPreconfigProfile();
            } else {
                Logger.e(TAG, "Cannot get server context");
            }
        } catch (IOException e) {
            Logger.d(TAG, "IOException" + e.getMessage());
        }

        Logger.d(TAG, "ProfileManager created");
    }

    /**
     * Only the first call's arguments are used; later calls return the existing instance even if
     * they pass a different context, registry or storage manager.
     */
    public static ProfileManager getInstance(Context context, Configuration registry, StorageManager dbMananger) {
        if (null == instance) {
            instance = new ProfileManager(context, registry, dbMananger);
        }
        return instance;
    }

    // Get the task list which is relevant to parsed xml doc.
    public Queue<Integer> getTaskQueue() {
        // Null before the first parseResponse and after any parseResponse that failed, because the
        // old queue is dropped before parsing starts.
        if (mTaskQ == null) {
            Logger.d(TAG, "no task");
        }
        return mTaskQ;
    }

    // Get the profile instance which is parsed from xml doc.
    public UBCProfile getProfile() {
        // Callers get the live instance. When an update replaces it, the old one is cleared, so a
        // reference held from before then reports an empty metrics map.
        return mProfile;
    }

    /**
     * Builds a profile from a document shaped as storeProfile writes it: a <Profile> element whose
     * children are a Settings block, any number of Metric blocks and an EnableFlag. Returns null
     * when <Profile> is missing or the XML cannot be parsed. A non-numeric FlowThreshold, Weight
     * or MaxItem is not caught here and throws NumberFormatException to the caller.
     */
    public UBCProfile parseProfile(InputStream in) {
        UBCProfile uProfile = new UBCProfile();
        try {
            XmlParser parser = new XmlParser(in);
            Node profile = parser.getNodeByTagName("Profile");
            if (profile == null) {
                Logger.e(TAG, "<Profile> not found");
                uProfile = null;
                return uProfile;
            }

            NodeList topNL = profile.getChildNodes();
            if (topNL == null) {
                Logger.e(TAG, "<Profile> has no child nodes");
                uProfile = null;
                return uProfile;
            }

            // walk the child nodes of <Profile>
            for (int i = 0; i < topNL.getLength(); i++) {
                Node node = topNL.item(i);
                String name = getNodeName(node);
                if (name == null) {
                    continue;
                }

                // Unknown tags, including whitespace text nodes, match no branch and are ignored.
                // A later duplicate overwrites an earlier value, and a later Metric with the same
                // id replaces the earlier one in the map.
                if (name.equalsIgnoreCase("Settings")) {
                    String flowThreshold = parser.getTextContentsByTagName(node,
                            "FlowThreshold");
                    if (flowThreshold == null || flowThreshold.isEmpty()) {
                        continue;
                    }

                    uProfile.setThroughputThreshold(Integer
                            .parseInt(flowThreshold));
                } else if (name.equalsIgnoreCase("EnableFlag")) {
                    String val = getNodeValue(node);
                    if (val == null || val.isEmpty()) {
                        continue;
                    }

                    // Boolean.parseBoolean gives true only for "true" in any letter case, so text
                    // such as "1" or "yes" disables the profile.
                    uProfile.enable(Boolean.parseBoolean(val));
                } else if (name.equalsIgnoreCase("Metric")) {
                    Metric m = parseMetric(node);
                    if (m != null) {
                        uProfile.addMetric(m);
                    }
                }
            }
        } catch (ParserConfigurationException e) {
            Logger.e(TAG, "<<< ParserConfigurationException >>>");
            uProfile = null;
        } catch (SAXException e) {
            Logger.e(TAG, "<<< SAXException >>>");
            uProfile = null;
        } catch (IOException e) {
            Logger.e(TAG, "<<< IOException >>>");
            uProfile = null;
        }
        
        return uProfile;
    }

    // Get the task list from a response xml doc
    public boolean parseResponse(InputStream in) {
        boolean ret = false;

        if (in == null) {
            Logger.e(TAG, "parameter is null");
            return ret;
        }

        // Reset so that a failure while building the new parser does not leave the previous
        // response's tree in use.
        if (mParser != null) {
            mParser = null; // clear parser while repeat to get task list
        }

        if (mTaskQ != null) {
            mTaskQ.clear();
            mTaskQ = null;
        }

        try {
            // Parse xml doc and create each task instance
            mParser = new XmlParser(in);
            // Both helpers read from mParser. The stream argument is only null-checked in
            // parseGlobalSettings and is not read by getResponseList. Global settings are handled
            // before the tasks.
            parseGlobalSettings(in);
            Queue<Node> responses = getResponseList(in);
            // A ResponseType is queued for every Task header, including types other than 3 that
            // are only logged as invalid.
            mTaskQ = getTaskList(responses);
            Logger.d(TAG, "how many responses in task = " + mTaskQ.size());
            ret = true;
        } catch (Exception e) {
            Logger.d(TAG, e.getMessage());
        }

        return ret;
    }

    // Judge whether the specified metrics id is valid or not
    public boolean isValidMetric(long id) {
        boolean ret = false;
        Logger.d(TAG, "isValidMetric(" + String.format("0x%08x", id) + ")?");
        if (mProfile == null) {
            Logger.e(TAG, "cannot get profile instance");
            return ret;
        }

        if (!mProfile.isEnabled()) {
            Logger.d(TAG, "profile is disabled now");
            return ret;
        }

        HashMap<Long, Metric> idMap = mProfile.getMetricsMap();
        if (idMap == null) {
            Logger.e(TAG, "cannot get metrics map");
            return ret;
        }

        if (idMap.containsKey(id)) {
            Logger.d(TAG, "valid metric");
            ret = true;
        } else {
            Logger.d(TAG, "invalid metric");
        }

        return ret;
    }

    // Parse node tree of <GlobalSettings>.
    private void parseGlobalSettings(InputStream in) {

        Logger.d(TAG, "enter parseGlobalSettings");

        if (in == null) {
            Logger.e(TAG, "parameter is null");
            return;
        }

        NodeList globalSettings = mParser
                .getNodeListByTagName("GlobalSettings");
        if (globalSettings == null) {
            Logger.d(TAG, "no global settings at this time");
            return;
        }

        Logger.d(TAG, globalSettings.getLength() + " items in GlobalSettings");
        if (globalSettings.getLength() == 0) {
            Logger.d(TAG, "no GlobalSettings in this response");
            return;
        }

        Node globalSetting = globalSettings.item(0);
        NodeList settings = globalSetting.getChildNodes();
        if (settings == null) {
            Logger.e(TAG, "no settings in <GlobalSettings>");
            return;
        }

        for (int i = 0; i < settings.getLength(); i++) {
            Node node = settings.item(i);
            String name = getNodeName(node);
            if (name == null) {
                continue;
            }

            if (name.equalsIgnoreCase("Register")) {
                String val = getNodeValue(node);
                if (val == null) {
                    continue;
                }

                int status = Integer.parseInt(val);
                Logger.d(TAG, "Register status: " + status);
            }
        }

        Logger.d(TAG, "leave parseGlobalSettings");

    }

    // Get response tree node list from xml doc node tree
    private Queue<Node> getResponseList(InputStream is)
            throws ParserConfigurationException, SAXException, IOException {
        Queue<Node> rList = new LinkedList<Node>();
        NodeList taskList = mParser.getNodeListByTagName("Task");
        if (taskList == null) {
            Logger.e(TAG, "<Task> not found");
            return rList;
        }

        // get response lists from the response
        Logger.d(TAG, "task number of xml is " + taskList.getLength());
        if (taskList.getLength() > 0) {
            for (int i = 0; i < taskList.getLength(); i++) {
                Node response = taskList.item(i);
                String name = getNodeName(response);
                if (name == null)
                    continue;
                if (name.equalsIgnoreCase("Task")) {
                    rList.offer(response);
                }
            }
        }

        return rList;
    }

    /**
     * Consumes rList fully, polling until it is empty. For each Task it scans the Header children
     * for ResponseType and passes the whole Task node, not just the Header, to the handler,
     * because the update Body sits beside the Header.
     */
    private Queue<Integer> getTaskList(Queue<Node> rList) {
        Queue<Integer> tasks = new LinkedList<Integer>();

        while (true) {
            Node response = rList.poll();
            if (response == null) {
                break;
            }

            NodeList props = response.getChildNodes();
            if (props == null) {
                Logger.e(TAG, "node list is null");
                continue;
            }

            // walk the child nodes of the task
            for (int i = 0; i < props.getLength(); i++) {
                Node rItem = props.item(i);
                String rName = getNodeName(rItem);
                if (rName == null) {
                    continue;
                }

                if (rName.equalsIgnoreCase("Header")) {
                    NodeList nl = rItem.getChildNodes();
                    if (nl == null) {
                        Logger.e(TAG, "node list is null");
                        continue;
                    }

                    for (int j = 0; j < nl.getLength(); j++) {
                        Node hItem = nl.item(j);
                        String hName = getNodeName(hItem);
                        if (hName == null) {
                            continue;
                        }

                        if (hName.equalsIgnoreCase("ResponseType")) {
                            String val = getNodeValue(hItem);
                            if (val == null) {
                                continue;
                            }

                            // Non-numeric text throws NumberFormatException, which ends the whole
                            // parse in parseResponse.
                            int taskType = Integer.parseInt(val);
                            Logger.d(TAG, "ResponseType = " + taskType);
                            tasks.offer(taskType);

                            // determine which task needed to be done
                            // according to the response type
                            switch (taskType) {
                                case 3: // update profile
                                    parseUpdateProfileResponse(response);
                                    Logger.d(TAG, "parseUpdateProfileResponse()");
                                    // This continue moves on to the next Header child, so a Header
                                    // with two ResponseType elements queues and handles both.
                                    continue;

                                default:
                                    Logger.e(TAG, "Invalid task type - " + taskType);
                                    continue;
                            }
                        }
                    }
                }
            }
        }

        return tasks;
    }

    // Parse an update-profile task and replace the current profile with it.
    private boolean parseUpdateProfileResponse(Node tree) {

        boolean ret = false;

        if (tree == null) {
            Logger.e(TAG, "parameter is null");
            return ret;
        }

        UBCProfile newProfile = new UBCProfile();

        NodeList nl = tree.getChildNodes();
        if (nl == null) {
            Logger.e(TAG, "node list is null");
            return ret;
        }

        // Stays 0 when ProfileVersion is missing or not a number, and that 0 is then written as
        // "pv".
        int profileVer = 0;
        // walk the child nodes of the task
        for (int i = 0; i < nl.getLength(); i++) {
            Node item = nl.item(i);

            String name = getNodeName(item);
            if (name == null) {
                continue;
            }

            if (name.equalsIgnoreCase("Body")) {
                NodeList bnl = item.getChildNodes();
                if (bnl == null) {
                    Logger.e(TAG, "node list is null");
                    continue;
                }

                for (int j = 0; j < bnl.getLength(); j++) {
                    Node bItem = bnl.item(j);

                    String bName = getNodeName(bItem);

                    if (bName == null)
                        continue;
                    if (bName.equalsIgnoreCase("ProfileVersion")) {

                        String version = null;
                        // get the value of tagname
                        if (bItem.hasChildNodes()) {
                            // Only the first child's text is read and Integer.parseInt does not
                            // trim, so <ProfileVersion> 7 </ProfileVersion> fails and the version
                            // stays 0.
                            version = bItem.getFirstChild().getNodeValue();
                            if (null != version) {
                                try {
                                    profileVer = Integer.parseInt(version);
                                    Logger.d(TAG, "profile version is " + version);
                                } catch (NumberFormatException numberFormatExceptione) {
                                    Logger.d(TAG, "profile version is eorro!" + version);
                                }
                            }
                        }
                    } else if (bName.equalsIgnoreCase("Settings")) {
                        NodeList gnl = bItem.getChildNodes();
                        if (gnl == null) {
                            Logger.e(TAG, "node list is null");
                            continue;
                        }

                        for (int k = 0; k < gnl.getLength(); k++) {
                            Node gItem = gnl.item(k);
                            String gName = getNodeName(gItem);
                            if (gName == null) {
                                continue;
                            }

                            if (gName.equalsIgnoreCase("FlowThreshold")) {
                                String val = getNodeValue(gItem);
                                if (val == null) {
                                    continue;
                                }

                                // Unlike ProfileVersion, a bad FlowThreshold is not caught here.
                                // It aborts the update before the swap, so the old profile stays
                                // in place.
                                int iVal = Integer.parseInt(val);
                                newProfile.setThroughputThreshold(iVal);
                            }
                        }
                    } else if (bName.equalsIgnoreCase("Metric")) {
                        Metric m = parseMetric(bItem);

                        if (m != null) {
                            Logger.d(TAG, "add metric "
                                    + String.format("0x%08x", m.id));
                            newProfile.addMetric(m);
                        } else {
                            Logger.e(TAG, "<Metric/> found");
                        }
                    }
                }
            }

        }

        // Order matters: onUpdateProfile reads the old profile's metric ids and hands it to
        // StorageManager, so it must run before clear() empties that map. The new profile is
        // installed and written to disk, and only then is the version recorded.
        synchronized (mProfileMutex) {
            Logger.d(TAG, "start to re-organize metric items");
            onUpdateProfile(mProfile, newProfile);
            if (mProfile != null)
                mProfile.clear();
            mProfile = newProfile;
            mProfile.enable(true);
            Logger.d(TAG, "start to save updated profile");
            // A failed store is only logged inside storeProfile; the in-memory swap and the
            // version write still happen, and ret is still true.
            storeProfile();
            mRegistry.setInt("pv", profileVer);
            ret = true;
        }

        return ret;
    }

    // Metric format:
    // /item:Metric/child:MetricId/text:0x11111111/parent:Metric/child:Weight/text:1/parent:Metric
    private Metric parseMetric(Node node) {
        if (node == null) {
            Logger.d(TAG, "parameter is null");
            return null;
        }

        Metric m = new Metric();
        NodeList nl = node.getChildNodes();
        if (nl == null) {
            Logger.e(TAG, "node list is null");
            return m;
        }

        for (int i = 0; i < nl.getLength(); i++) {
            Node item = nl.item(i);
            String name = getNodeName(item);
            if (name == null)
                continue;
            // Whitespace between elements arrives as text nodes whose name is non-null, so they
            // are skipped here by node type.
            if (item.getNodeType() == Node.TEXT_NODE)
                continue;

            if (name.equalsIgnoreCase("MetricId")) {
                String val = getNodeValue(item);
                if (val == null) {
                    continue;
                }
                // toDecNumber returns an int, and the mask widens it to an unsigned 32-bit value.
                // For example, "0xFFFFFFFF" filters to "0FFFFFFFF", parses to 4294967295, casts to
                // -1, and the mask restores 4294967295.
                m.id = toDecNumber(val, 16) & 0xFFFFFFFFL;

            } else if (name.equalsIgnoreCase("Weight")) {
                String val = getNodeValue(item);
                if (val == null) {
                    continue;
                }
                m.weight = toDecNumber(val, 10);
            } else if (name.equalsIgnoreCase("MaxItem")) {
                String val = getNodeValue(item);
                if (val == null) {
                    continue;
                }
                // A zero or negative cap is stored as Integer.MAX_VALUE; UBCProfile.getCapacity
                // still caps what it returns at 1000.
                m.maxItem = toDecNumber(val, 10);
                if (m.maxItem <= 0)
                    m.maxItem = Integer.MAX_VALUE;
            }
        }

        return m;
    }

    // Save the current profile to local storage.
    private boolean storeProfile() {
        if (mProfile == null) {
            Logger.d(TAG, "profile instance is empty");
            return false;
        }

        // create a xml doc
        Document doc = null;
        try {
            doc = XmlParser.createDocument();
            Element requestElement = XmlParser.createElement(doc, "Profile");

            // Settings
            Element settingsNode = XmlParser.createElement(doc, "Settings");
            XmlParser.appendChild(settingsNode, "FlowThreshold",
                    String.valueOf(mProfile.getThroughputThreshold()), doc);
            XmlParser.appendChild(requestElement, settingsNode);

            // Metrics
            for (Metric metric : mProfile.getMetricsMap().values()) {
                Element metricItem = XmlParser.createElement(doc, "Metric");
                XmlParser.appendChild(metricItem, "MetricId",
                        String.format("0x%08x", metric.id), doc);
                XmlParser.appendChild(metricItem, "MetricType",
                        String.valueOf(metric.type), doc);
                XmlParser.appendChild(metricItem, "Weight",
                        String.valueOf(metric.weight), doc);
                XmlParser.appendChild(metricItem, "MaxItem",
                        String.valueOf(metric.maxItem), doc);

                XmlParser.appendChild(requestElement, metricItem);
            }

            // EnableFlag
            XmlParser.appendChild(requestElement, "EnableFlag", (mProfile.isEnabled()) ? "true" : "false", doc);

            // append the request element to root
            XmlParser.appendChild(doc, requestElement);

        } catch (ParserConfigurationException e) {
            Logger.d(TAG, "ParserConfigurationException" + e.getMessage());
            return false;
        }

        if (null != doc) {
            try {
                String profieName = "profile53248.xml";

                // Writes to tmp_profile53248.xml first and renames it over profile53248.xml, so a
                // failed transform leaves the previous file untouched.
                final File tmpFile = mContext.getFileStreamPath("tmp_" + profieName);
                XmlParser.transformToFile(tmpFile, doc);

                final File currFile = mContext.getFileStreamPath(profieName);
                boolean isOK = tmpFile.renameTo(currFile);
                if (!isOK) {
                    Logger.e(TAG, "Could not rename " + tmpFile.getName() + " to " + currFile.getName() + "!!!");
                }

                // The file still exists only if the rename failed. It is removed then, the old
                // profile file stays as it was, and the method still returns true.
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
            } catch (TransformerException e) {
                Logger.d(TAG, "TransformerException" + e.getMessage());
                return false;
            }
        }

        return true;
    }

    // Load the local profile when ProfileManager is initialized; it is copied from assets first if missing.
    private void loadPreconfigProfile() throws IOException {
        String profieName = "profile53248.xml";

        final File currentProfile = mContext.getFileStreamPath(profieName);
        if (!currentProfile.exists()) {
            populatePreconfigProfile();
        }

        InputStream profileStream = new FileInputStream(
                mContext.getFileStreamPath(profieName));
        UBCProfile uProfile = parseProfile(profileStream);
        if (uProfile != null) {
            Logger.d(TAG, "preconfig profile loaded successfully");
            if (mProfile != null) {
                mProfile.clear();
            }
            mProfile = uProfile;
        } else {
            Logger.e(TAG, "preconfig profile loaded failed!!");
        }
    }
    
    /**
     * Copies the asset byte for byte in 512-byte chunks. A missing asset makes open throw
     * IOException, which reaches the constructor. The finally block closes the output stream
     * first, then the two input streams.
     */
    private void populatePreconfigProfile() throws IOException {
        Context context = mContext;
        final String confName = "ubcprofile.xml";
        InputStream assetFile = null;
        BufferedInputStream fileStream = null;
        FileOutputStream os = null;
        try {
            assetFile = context.getAssets().open(confName);
            fileStream = new BufferedInputStream(assetFile);
            String profieName = "profile53248.xml";

            final File profileF = context.getFileStreamPath(profieName);
            os = new FileOutputStream(profileF);
            final byte[] buffer = new byte[512];
            int len = 0;
            while ((len = fileStream.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }

            os.flush();
        } finally {
            if (os != null)
                os.close();

            if (fileStream != null)
                fileStream.close();

            if (assetFile != null)
                assetFile.close();
        }
    }

    // Convert a decimal or hexadecimal string to an int
    private static int toDecNumber(String hexStr, int base) {
        int out = 0;

        if (hexStr != null) {
            if (10 == base) {
                out = Integer.parseInt(hexStr);
            } else if (16 == base) {
                String filteredHexStr = hexStr.replaceAll("[\\D&&[^a-fA-F]]",
                        "");
                out = (int) Long.parseLong(filteredHexStr, 16);
            }
        }

        return out;
    }

    // update storage capacities and the throughput threshold for the new profile
    private void onUpdateProfile(UBCProfile oldProfile, UBCProfile newProfile) {
        if (newProfile == null) {
            Logger.e(TAG, "newProfile is null");
            return;
        }

        if (oldProfile != null) {
            Logger.d(TAG, "current profile contains:");
            Set<Long> keysSet = oldProfile.getMetricsMap().keySet();
            for (Long metricId : keysSet) {
                Logger.d(TAG, String.format("metric : 0x%08x", metricId));
            }
            
            mStorageManager.setCapacitys(oldProfile, newProfile);
        }

        int curThreshold = mRegistry.getInt("mft");
        if (curThreshold != newProfile.getThroughputThreshold()) {
            mRegistry.setInt("mft", newProfile.getThroughputThreshold() * 1024);
            Logger.d(TAG, "update net throughput threshold "
                    + newProfile.getThroughputThreshold() * 1024);
        }
    }

    /**
     * Callers treat a null name as a signal to skip that child.
     */
    private String getNodeName(Node node) {
        if (node == null) {
            Logger.e(TAG, "node is null");
        }

        String name = node.getNodeName();
        if (name == null) {
            Logger.e(TAG, "node name is null");
        }

        return name;
    }

    /**
     * Returns the text of the first child only, so <Weight>5</Weight> gives "5", while an empty
     * element, or one whose first child is an element, gives null.
     */
    private String getNodeValue(Node node) {
        String valStr = null;
        String nodeName = node.getNodeName();
        if (!node.hasChildNodes()) {
            Logger.d(TAG, String.format("<%s/> found", nodeName));
        } else {
            valStr = node.getFirstChild().getNodeValue();
            if (valStr == null) {
                Logger.d(TAG, String.format("<%s/> found", nodeName));
            }
        }

        return valStr;
    }
}
