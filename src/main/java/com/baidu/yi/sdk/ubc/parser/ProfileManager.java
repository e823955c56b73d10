/*
 * Keeps the sampling profile that decides which metric ids are recorded, with their weight and
 * item limit, plus a flow threshold. On construction it copies a bundled asset to profile.xml in
 * app-private storage when that file is absent, then parses the file into the current profile.
 * parseResponse takes a server XML reply, reads the global settings and Task elements, and queues
 * each task's ResponseType. For type 3 it builds a new profile from the task body. That profile is
 * swapped in under a lock, storage capacities and stored settings are updated, and profile.xml is
 * rewritten through a temporary file.
 */
package com.baidu.yi.sdk.ubc.parser;

import android.content.Context;

import com.baidu.yi.sdk.ubc.bean.Metric;
import com.baidu.yi.sdk.ubc.storage.StorageManager;
import com.baidu.yi.sdk.ubc.util.Configuration;
import com.calvilor.appdeliversdk.web.internal.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 动态取样策略管理
 * 通过遍历TASK，调用服务器相应命令完成取样策略的更新操作
 *
 */
public class ProfileManager {
	
	public static final String VER_DTD_VAL = "1.0";
	public static final String VER_DTD_TAG = "VerDTD";
	private static final String PROFILE = "profile.xml";
	
	private static final String TAG = ProfileManager.class.getSimpleName();
	
	/**
	 * Single shared instance, created by the first getInstance call.
	 */
	private static ProfileManager instance = null;
	
	private Context mContext;
	/**
	 * ResponseType values from the last parsed response, in document order; null before the first
	 * successful parseResponse and after a failed one.
	 */
	private Queue<Integer> mTaskQ = null;
	
	/**
	 * DOM parser over the response being handled; parseGlobalSettings and getResponseList read
	 * from it, so parseResponse must set it before calling them.
	 */
	private XmlParser mParser = null;
	/**
	 * Held while mProfile is replaced, persisted and its version recorded.
	 */
	private Object mProfileMutex = new Object();
	/**
	 * Profile consulted by isValidMetric and written by storeProfile; null until a profile file or
	 * an update response has parsed.
	 */
	private UBCProfile mProfile = null;
	
	/**
	 * Settings store; an update writes the scaled threshold under "mft" and the profile version
	 * under "pv".
	 */
	private Configuration mRegistry = null;
	private StorageManager mStorageManager = null;
	
	/**
	 * Constructor
	 * @param context: context
	 * @param confInstance: configuration instance
	 * @param storageManagerInstance: storage manager instance
	 */
	private ProfileManager(Context context, Configuration confInstance, StorageManager storageManagerInstance) {
		// The profile is loaded only when a context is given; an IOException while copying or
		// opening the file is logged and leaves mProfile null.
		mContext = context;
		mRegistry = confInstance;
		mStorageManager = storageManagerInstance;
		try {
			if(mContext != null){
				loadPreconfigProfile();
			}else{
				Logger.e(TAG, "Cannot get server context");
			}
		} catch (IOException e) {
			Logger.d(TAG, "IOException" + e.getMessage());
		}
		
		Logger.d(TAG, "ProfileManager created");
	}
	
	/**
	 * ProfileManager get instance
	 * @param context: context
	 * @param confInstance: configuration instance
	 * @param storageManagerInstance: storage manager instance
	 * @return ProfileManager instance
	 */
	public static ProfileManager getInstance(Context context, Configuration confInstance, StorageManager storageManagerInstance){
		// Later calls return the existing instance and ignore their arguments.
		if(instance == null){
			instance = new ProfileManager(context, confInstance, storageManagerInstance);
		}
		
		return instance;
	}
	
	/**
	 * Get task list
	 * @param none
	 * @return task queue
	 */
	public Queue<Integer> getTaskQueue(){
		// A null queue is only logged and still returned, so callers must handle null.
		if(mTaskQ == null){
			Logger.d(TAG, "no task");
		}
		return mTaskQ;
	}
	
	/**
	 * Get profile instance
	 * 
	 * @param none
	 * @return mProfile
	 */
	public UBCProfile getProfile(){
		return mProfile;
	}
	
	/**
	 * 从输入流解析Profile配置
	 * @param is profile xml数据流
	 * @return From inputstream to UBCProfile instance, 解析失败返回null
	 */
	public UBCProfile parseProfile(InputStream is){		
		// Reads only the direct children of the Profile element: Settings supplies FlowThreshold,
		// EnableFlag the on/off state, each Metric one entry, and other children are skipped. A
		// missing Profile element or a parser, SAX or I/O failure gives null, while a non-numeric
		// FlowThreshold throws NumberFormatException to the caller.
		UBCProfile profile = new UBCProfile();
		
		try {
			XmlParser parser = new XmlParser(is);
			Node root = parser.getNodeByTagName("Profile");
			if(root == null){
				Logger.e(TAG, "<Profile> not found");
				return null;
			}
			
			NodeList topNodeList = root.getChildNodes();
			if(topNodeList == null){
				Logger.e(TAG, "<Profile> has no child nodes");	
				return null;
			}
			
			for(int i = 0; i < topNodeList.getLength(); i++){
				Node node = topNodeList.item(i);
				String nodeName = getNodeName(node);
				if(nodeName == null){
					continue;
				}
				
				if(nodeName.equalsIgnoreCase("Settings")){
					String ft = parser.getTextContentsByTagName(node, "FlowThreshold");
					// An absent or empty FlowThreshold leaves the profile's default of 1024.
					if(ft == null || ft.isEmpty()){
						continue;
					}
					profile.setThroughputThreshold(Integer.parseInt(ft));
				}else if(nodeName.equalsIgnoreCase("EnableFlag")){
					String flag = getNodeValue(node);
					if(flag == null || flag.isEmpty()){
						continue;
					}
					// Boolean.parseBoolean is true only for "true" in any case, so a value such as
					// "yes" disables the profile.
					profile.enable(Boolean.parseBoolean(flag));
				}else if(nodeName.equalsIgnoreCase("Metric")){
					Metric metric = parseMetric(node);
					if(metric != null){
						profile.addMetric(metric);
					}
				}else{
					continue;
				}
			}
		} catch (ParserConfigurationException e) {
			Logger.e(TAG, "<<< ParserConfigurationException >>>");
			return null;
		} catch (SAXException e) {
			Logger.e(TAG, "<<< SAXException >>>");
			return null;
		} catch (IOException e) {
			Logger.e(TAG, "<<< IOException >>>");
			return null;
		}

		return profile;		
	}
	
	/**
	 * When receive the server send parameter, start to handle the received parameter
	 * @param InputStream: server response stream
	 * @return true if the response was parsed, false otherwise
	 */
	public boolean parseResponse(InputStream is){
		
		// Returns false on null input or on any exception while parsing, so a caller can rely on
		// getTaskQueue only after a true result.
		boolean ret = false;
		if(is == null){
			Logger.e(TAG, "parameter is null");
			return ret;
		}
		
		if(mParser != null){
			mParser = null;
		}
		
		// The previous response's queue is dropped first so that a failed parse leaves
		// getTaskQueue returning null rather than stale types.
		if(mTaskQ != null){
			mTaskQ.clear();
			mTaskQ = null;
		}
		
		try {
			// The stream is consumed here; the two steps below read from mParser and use their
			// stream argument only for a null check.
			mParser = new XmlParser(is);
						
			// Header/Global Settings			
			parseGlobalSettings(is);
						
			// Tasks
			Queue<Node> respQ = getResponseList(is); // throw exception
			mTaskQ = getTaskList(respQ);
			Logger.d(TAG, "how many responses in task = " + mTaskQ.size());
			
			ret = true;
		} catch (Exception e) {
			Logger.d(TAG, e.getMessage());
		}					
		
		return ret;
	}
	
	/**
	 * 判定一个指定的metric是否是一个有效的metric
	 * 如果profile没有初始化或者被禁用，认为无效
	 * 如果传入的metric id在profile的metric列表中，那么是一个合法的id
	 * 
	 * @param long metric id
	 * @return 有效返回true，无效返回false
	 */	
	public boolean isValidMetric(long id){
		
		// False when no profile is loaded, when it is disabled, or when the id is not a key of its
		// metric map.
		boolean ret = false;
		
		Logger.d(TAG, "isValidMetric(" + String.format("0x%08x", id) + ")?");
		
		if(mProfile == null){
			Logger.e(TAG, "cannot get profile instance");
			return ret;
		}
		
		if(!mProfile.isEnabled()){
			Logger.d(TAG, "profile is disabled now");			
			return ret;
		}
			
		HashMap<Long, Metric> metricsMap = mProfile.getMetricsMap();
		if(metricsMap == null){
			Logger.e(TAG, "cannot get metrics map");
			return ret;
		}

		// Keys come from parseMetric masked to an unsigned 32-bit value, so an id such as
		// 0xFFFFFFFF must be passed as 4294967295L; passing -1 does not match.
		if(metricsMap.containsKey(id)){
			Logger.d(TAG, "valid metric");
			ret = true;
		}else{
			Logger.d(TAG, "invalid metric");
			ret = false;
		}				

		return ret;
	}
	
	/**
	 * 解析GlobalSettings/Register部分内容
	 * 
	 * @param InputStream: response message stream
	 * @return none
	 */
	private void parseGlobalSettings(InputStream is){
		
		Logger.d(TAG, "enter parseGlobalSettings");
		
		if(is == null){
			Logger.e(TAG, "parameter is null");
			return;
		}
		
		// Only the first GlobalSettings element is read; any further ones are ignored.
		NodeList nodeList = mParser.getNodeListByTagName("GlobalSettings");
		if(nodeList == null){
			Logger.d(TAG, "no global settings at this time");
			return;
		}
		
		Logger.d(TAG, "" + nodeList.getLength() + " items in " + "GlobalSettings");
		if(nodeList.getLength() == 0){
			Logger.d(TAG, "no GlobalSettings in this response");
			return;
		}
		
		Node node = nodeList.item(0);
		NodeList childNodeList = node.getChildNodes();
		if (childNodeList == null) {
			Logger.e(TAG, "no settings in <GlobalSettings>");
			return;
		}
		
		for (int i = 0; i < childNodeList.getLength(); i++) {
			node = childNodeList.item(i);
			String nodeName = getNodeName(node);
			if (nodeName == null){
				continue;
			}
			
			// Register is parsed and logged only; a non-numeric value throws NumberFormatException
			// out to parseResponse.
			if(nodeName.equalsIgnoreCase("Register")){
				String status = getNodeValue(node);
				if(status == null){
					continue;
				}
				
				int value = Integer.parseInt(status);
				Logger.d(TAG, "Register status: " + value);
			}
		}
		
		Logger.d(TAG, "leave parseGlobalSettings");
	}
	
	/**
	 * 解析响应的xml文件,获得<Task></Task>子树的序列(可能多个Task)
	 * 返回的是<Task>数组：
	 * ------
	 * <Task>
	 *     <Header>
	 *     </Header>
	 *     <Body n=1>
	 *     </Body>
	 * </Task>
	 * <Task>
	 * ...
	 * </Task>
	 * ------
	 * @param InputStream: 服务器响应数据流
	 * @return Queue<Node> 返回向量队列
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */		
	private Queue<Node> getResponseList(InputStream is) throws ParserConfigurationException, SAXException, IOException{
		
		// Returns an empty queue, not null, when no Task element exists, so getTaskList then
		// yields an empty type queue.
		Queue<Node> rspQ = new LinkedList<Node>();
				
		NodeList nodeList = mParser.getNodeListByTagName("Task");
		if(nodeList == null){
			Logger.e(TAG, "<Task> not found");
			return rspQ;
		}

		Logger.d(TAG, "task number of xml is " + nodeList.getLength());
		if(nodeList.getLength() <= 0){
			return rspQ;
		}
				
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			String nodeName = getNodeName(node);
			if(nodeName == null){
				continue;
			}else if(nodeName.equalsIgnoreCase("Task")){
				// Nodes are queued in document order, and getTaskList processes them in that
				// order.
				rspQ.offer(node);
			}
		}
		
		return rspQ;
	}

	/**
	 * 解析Task中的Header信息并完成相应操作, update profile
	 * @param rspQ task节点队列
	 * @return 各Task的ResponseType队列
	 */
	private Queue<Integer> getTaskList(Queue<Node> rspQ) {
		
		// Polls and thereby empties the given queue. For each Task it scans Header children,
		// queues every ResponseType found and acts on it at once, so the returned queue mirrors
		// the response types in order even for unsupported types.
		Queue<Integer> tuQ = new LinkedList<Integer>();
		
		Node nodeTask;
		while ((nodeTask = rspQ.poll()) != null) {
			NodeList taskList = nodeTask.getChildNodes();
			if (taskList == null) {
				Logger.e(TAG, "node list is null");
				continue;
			}
			
			for (int i = 0; i < taskList.getLength(); i++) {
				Node nodeRsp = taskList.item(i);
				String nodeName = getNodeName(nodeRsp);
				if (nodeName == null){
					continue;
				}else if(nodeName.equalsIgnoreCase("Header")){
					NodeList headerList = nodeRsp.getChildNodes();
					if(headerList == null){
						Logger.e(TAG, "node list is null");
						continue;
					}
					
					for(int j = 0; j < headerList.getLength(); j++){
						Node header = headerList.item(j);
						
						String headerName = getNodeName(header);
						if(headerName == null){
							continue;
						}
						
						if(headerName.equalsIgnoreCase("ResponseType")) {
							String type = getNodeValue(header);
							if(type == null){
								continue;
							}
							
							// A non-numeric ResponseType throws NumberFormatException, aborting
							// the remaining tasks back in parseResponse.
							int value = Integer.parseInt(type);
							Logger.d(TAG, "ResponseType = " + value);
							tuQ.offer(value);
							
							switch(value){
							case 3: // update profile
								// The whole Task node is passed, because the update's Body is a
								// sibling of Header inside the Task.
								parseUpdateProfileResponse(nodeTask);
								Logger.d(TAG, "parseUpdateProfileResponse()");
								break;
							default:
								Logger.e(TAG, "Invalid task type - " + value);
								break;
							}
						}
					}
				}
			}
		}
		
		return tuQ;
	}
	
	/**
	 * 接受并响应客户端profile更新操作
	 * 
	 * <Response>
	 *   <Header>
	 *     <VerDTD>0</VerDTD>
	 *     <ResponseType>3</ResponseType>
	 *   </Header>
	 *   <Body >
	 *    <Settings>
	 *     <FlowThreshold>10</FlowThreshold>
	 *   </Settings>
	 *   <Metric>
	 *     <MetricId>0x00001000</MetricId>
	 *     <Weight>100</Weight>
	 *     <MaxItem>5</MaxItem>
	 *   </Metric>
	 *   <Metric>
	 *     <MetricId>0x00002000</MetricId>
	 *     <Weight>100</Weight>
	 *     <MaxItem>5</MaxItem>
	 *   </Metric>
	 *   </Body>
	 * </Response> 
	 * @return boolean true - sucess, false - failure
	 */	
	private boolean parseUpdateProfileResponse(Node node){
		
		// Builds a fresh profile from the Body children ProfileVersion, Settings/FlowThreshold and
		// Metric, then swaps it in; false only when the node or its child list is null.
		if(node == null){
			Logger.e(TAG, "parameter is null");
			return false;
		}
		
		UBCProfile newProfile = new UBCProfile();
		// Stays 0 when ProfileVersion is missing or non-numeric, and that 0 is still saved under
		// "pv".
		int profileVersion = 0;
		
		NodeList respNodeList = node.getChildNodes();
		if(respNodeList == null){
			Logger.e(TAG, "node list is null");
			return false;
		}
		
		for(int i = 0; i < respNodeList.getLength(); i++){
			Node respNode = respNodeList.item(i);
			String respNodeName = getNodeName(respNode);
			if(respNodeName == null){
				continue;
			}
			
			if(respNodeName.equalsIgnoreCase("Body")){				
				// Body
				NodeList updateNodeList = respNode.getChildNodes();
				if(updateNodeList == null){
					Logger.e(TAG, "node list is null");
					continue;
				}
				
				for(int j = 0; j < updateNodeList.getLength(); j++){
					Node updateNode = updateNodeList.item(j);
					String updateNodeName = getNodeName(updateNode);
					if(updateNodeName == null){
						continue;
					}

					// ProfileVersion
					if(updateNodeName.equalsIgnoreCase("ProfileVersion")){
						if(updateNode.hasChildNodes()){
							String val = updateNode.getFirstChild().getNodeValue();
							if(val != null){

								try {
								    String ns = val;
									// Unlike FlowThreshold below, a bad version is caught here and
									// does not abort the update.
									profileVersion = Integer.parseInt(ns);
									Logger.d(TAG, "profile version is " + val);
								} catch (NumberFormatException e) {
									Logger.d(TAG, "profile version is eorro!" + val);
								}

							}
						}

					}
					
					// Settings
					else if(updateNodeName.equalsIgnoreCase("Settings")){
						NodeList gNodeList = updateNode.getChildNodes();
						if(gNodeList == null){
							Logger.e(TAG, "node list is null");
							continue;
						}
						
						for(int k = 0; k < gNodeList.getLength(); k++){
							Node gNode = gNodeList.item(k);
							String gNodeName = getNodeName(gNode);
							if(gNodeName == null){
								continue;
							}
							
							if(gNodeName.equalsIgnoreCase("FlowThreshold")){
								String tp = getNodeValue(gNode);
								if(tp == null){
									continue;
								}
								
								// A non-numeric FlowThreshold throws NumberFormatException, and
								// the update is then not applied.
								newProfile.setThroughputThreshold(Integer.parseInt(tp));							
							}
						}
					}
					
					// Metric
					else if(updateNodeName.equalsIgnoreCase("Metric")){
						Metric metric = parseMetric(updateNode);
						if(metric != null){
							Logger.d(TAG, "add metric " + String.format("0x%08x", metric.id));
							newProfile.addMetric(metric);
						}else{
							Logger.e(TAG, "<Metric/> found");
						}
					}
				}
			}
		}

		// re-organize metric items
		synchronized (mProfileMutex) {
			Logger.d(TAG, "start to re-organize metric items");
			// Must run before the old profile is cleared, since the storage manager receives the
			// old profile with its metrics still present.
			onUpdateProfile(mProfile, newProfile);
			
			if(mProfile != null){
				// Clearing empties the old map, so any holder of the old instance now gets the
				// default capacity of 1000 from getCapacity.
				mProfile.clear();
			}
			
			mProfile = newProfile;
			// A server update always enables the profile; no EnableFlag is read from the update
			// body.
			mProfile.enable(true);
			
			// generate profile.xml
			Logger.d(TAG, "start to save updated profile");
			// storeProfile writes mProfile, so it must follow the assignment above.
			storeProfile();
			mRegistry.setInt("pv", profileVersion);
			
			return true;
		}
	}

	/**
	 * 解析Metric配置项
	 * 
	 * Metric tag describe as follow:
	 * ---------
	 * <Metric>
	 *   <MetricId>0x00003000</MetricId>
	 *   <Weight>100</Weight>
	 *   <MaxItem>100</MaxItem>
	 * </Metric>
	 * --------- 
	 * 
	 * @param Node: node of metric sub tree
	 * @return Metric instance 
	 */
	private Metric parseMetric(Node node){
		
		// A Metric with none of the three tags still yields a metric with default field values,
		// which the callers add to the profile.
		if(node == null){
			Logger.d(TAG, "parameter is null");
			return null;
		}
		
		Metric metric = new Metric();
		
		NodeList metricList = node.getChildNodes();
		if(metricList == null){
			Logger.e(TAG, "node list is null");
			return metric;
		}
		
		for(int i = 0; i < metricList.getLength(); i++){
			Node tagNode = metricList.item(i);
			String tagName = getNodeName(tagNode);
			// Node type 3 is the DOM text node type, so whitespace between tags is skipped.
			if(tagName == null || tagNode.getNodeType() == 3){
				continue;
			}
			
			if(tagName.equalsIgnoreCase("MetricId")){
				String vs = getNodeValue(tagNode);
				if(vs == null){
					continue;
				}
				
				// "0x00001000" loses its x and parses as hex 4096; "0xFFFFFFFF" wraps to -1 as an
				// int, and the mask turns it back into 4294967295.
				metric.id = toDecNumber(vs, 16) & 0xFFFFFFFFL;						
			}					

			else if(tagName.equalsIgnoreCase("Weight")){
				String vs = getNodeValue(tagNode);
				if(vs == null){
					continue;
				}
				
				metric.weight = toDecNumber(vs, 10);

			}
			
			else if(tagName.equalsIgnoreCase("MaxItem")){
				String vs = getNodeValue(tagNode);
				if(vs == null){
					continue;
				}
				
				metric.maxItem = toDecNumber(vs, 10);
				// A zero or negative MaxItem means no limit here, and getCapacity later caps it at
				// 1000.
				if(metric.maxItem <= 0){
					metric.maxItem = Integer.MAX_VALUE;	
				}
			}					
		}
		
		return metric;
	}
	
	/**
	 * 支持存储profile到文件
	 * 当需要更新当前配置信息时，使用临时文件形式响应更改
	 * 这样做的好处是在更新的同时保证能够正确响应当前采样工作
	 * @return boolean: true-successful/ false-failure  
	 */
	private boolean storeProfile(){

		// Builds a Profile document with Settings/FlowThreshold, one Metric per map entry and
		// EnableFlag last. MetricType is written, but parseMetric does not read it back. Returns
		// false when no profile exists or the document cannot be built or transformed.
		if(mProfile == null){
			Logger.d(TAG, "profile instance is empty");
			return false;
		}
		
		Document doc;
		try {
			doc = XmlParser.createDocument();
			Element profile = XmlParser.createElement(doc, "Profile");
			
			Element settings = XmlParser.createElement(doc, "Settings");
			XmlParser.appendChild(settings, "FlowThreshold", String.valueOf(mProfile.getThroughputThreshold()), doc);
			XmlParser.appendChild(profile, settings);
			
			HashMap<Long, Metric> metricsMap = mProfile.getMetricsMap();
			for(Metric metric : metricsMap.values()){
				Element metricItem = XmlParser.createElement(doc, "Metric");
				XmlParser.appendChild(metricItem, "MetricId", String.format("0x%08x", metric.id), doc);
				XmlParser.appendChild(metricItem, "MetricType", String.valueOf(metric.type), doc);						
				XmlParser.appendChild(metricItem, "Weight", String.valueOf(metric.weight), doc);
				XmlParser.appendChild(metricItem, "MaxItem", String.valueOf(metric.maxItem), doc);
				XmlParser.appendChild(profile, metricItem);
			}
							
			// add enable flag
			XmlParser.appendChild(profile, "EnableFlag", mProfile.isEnabled() ? "true" : "false", doc);
			
			XmlParser.appendChild(doc, profile);				
		} catch (ParserConfigurationException e) {
			Logger.d(TAG, "ParserConfigurationException" + e.getMessage());
			return false;
		}

		if(doc != null){
			try {				
				// The document is fully written to the temporary file before the rename, so a
				// failed transform leaves the previous profile.xml untouched.
				File tmpfile = mContext.getFileStreamPath("tmp_" + PROFILE);
				XmlParser.transformToFile(tmpfile, doc);
				File file = mContext.getFileStreamPath(PROFILE);				
				boolean ret = tmpfile.renameTo(file);
				if(ret == false){
					Logger.e(TAG, "Could not rename " + tmpfile.getName() + " to " + file.getName() + "!!!");
				}				
				// Removes the temporary file when the rename did not move it, keeping the old
				// profile.xml in place.
				if(tmpfile.exists()){
					tmpfile.delete();
				}
			} catch (TransformerException e) {
				Logger.d(TAG, "TransformerException" + e.getMessage());
				return false;
			}
		}		
		return true;
	}
	
	/**
	 * load and parse preconfig profile 
	 * @return none
	 */
	private void loadPreconfigProfile() throws IOException{

		// When no profile.xml exists yet, the bundled asset is copied first, so the file opened
		// below always exists unless the copy threw.
		File file = mContext.getFileStreamPath(PROFILE);
		if(file.exists() == false){
			populatePreconfigProfile();
		}
		
		InputStream is = new FileInputStream(mContext.getFileStreamPath(PROFILE));
		UBCProfile profile = parseProfile(is);
		if(profile != null){
			Logger.d(TAG, "preconfig profile loaded successfully");
			if(mProfile != null){
				mProfile.clear();
			}
			mProfile = profile;
		}else{
			Logger.e(TAG, "preconfig profile loaded failed!!");
		}
	}
	
	/**
	 * 将assets中的ubcprofile.xml复制为本地profile.xml
	 */
	private void populatePreconfigProfile() throws IOException {
		// Copies the asset in 512-byte chunks until read returns -1, and closes every opened
		// stream in finally even when a read or write fails.
		final int BUFLEN = 512;
		byte[] buf = new byte[BUFLEN];
	
		InputStream is = null;
		BufferedInputStream bis = null;
	
		FileOutputStream fos = null;
	
		try {
			is = mContext.getAssets().open("ubcprofile.xml");
			bis = new BufferedInputStream(is);
			File ubcprofile = mContext.getFileStreamPath(PROFILE);
	
			fos = new FileOutputStream(ubcprofile);
			while (true) {
				int n = bis.read(buf);
				if (n == -1) {
					break;
				}
				fos.write(buf, 0, n);
			}
			fos.flush();
		} finally {
			if (fos != null) {
				fos.close();
			}
			if (bis != null) {
				bis.close();
			}
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * Returns 0 for a null value or a radix other than 10 or 16; radix 10 throws
	 * NumberFormatException on non-numeric text.
	 */
	private static int toDecNumber(String val, int radix){
		
		int number = 0;
		
		if(val != null){
			
			if(10 == radix){
				number = Integer.parseInt(val);	
			}
			
			else if(16 == radix){
				// strip everything that is not a hex digit (e.g. the "0x" prefix)
				String num = val.replaceAll("[\\D&&[^a-fA-F]]", "");							
				// Parsing as long and then casting lets values above Integer.MAX_VALUE wrap rather
				// than throw, e.g. "FFFFFFFF" becomes -1.
				number = (int) Long.parseLong(num, radix);
			}
		}
		
		return number;
	}
	
	/**
	 * Logs the old profile's metric ids, lets the storage manager adjust capacities from old to
	 * new, then updates the stored threshold; with no old profile only the threshold step runs.
	 */
	private void onUpdateProfile(UBCProfile oldProfile, UBCProfile newProfile){

		if(newProfile == null){
			Logger.e(TAG, "newProfile is null");
			return;
		}
		
		if(oldProfile != null){

			Logger.d(TAG, "current profile contains:");

			HashMap<Long, Metric> metricsMap = oldProfile.getMetricsMap();
			Iterator<Long> iter = metricsMap.keySet().iterator();
			while(iter.hasNext()){
				long metric = iter.next();
				Logger.d(TAG, String.format("metric : 0x%08x", metric));
			}
			
			mStorageManager.setCapacitys(oldProfile, newProfile);
		}

		int threshold = mRegistry.getInt("mft");
		if(threshold != newProfile.getThroughputThreshold()){
			// The stored value is the profile threshold times 1024, e.g. a FlowThreshold of 10 is
			// stored under "mft" as 10240.
			mRegistry.setInt("mft", newProfile.getThroughputThreshold()*1024);
			Logger.d(TAG, "update net throughput threshold " + newProfile.getThroughputThreshold()*1024);
		}
	}
	
	/**
	 * 获得指定节点的名字
	 * @param node 指定节点
	 * @return	node name
	 */
	private String getNodeName(Node node){
		if(node == null){
			Logger.e(TAG, "node is null");
		}
		
		// Text nodes return "#text", which the callers' tag comparisons never match, so they are
		// skipped.
		String name = node.getNodeName();
		if(name == null){
			Logger.e(TAG, "node name is null");
		}
		
		return name;
	}
	
	/**
	 * 获得指定节点的值（第一个子节点的值)
	 * @param node 指定节点
	 * @return	node value
	 */
	private String getNodeValue(Node node){
		
		// Returns the value of the first child: <Weight>100</Weight> gives "100", while an empty
		// element or one whose first child is an element gives null.
		String nodeVal = null;
		
		String nodeName = node.getNodeName();
		if(node.hasChildNodes() == false){
			Logger.d(TAG, String.format("<%s/> found", nodeName));
		}else{
			nodeVal = node.getFirstChild().getNodeValue();
			if(nodeVal == null){
				Logger.d(TAG, String.format("<%s/> found", nodeName));
			}
		}
		
		return nodeVal;
	}
}
