/*
 * Converts XML replies into app objects. Each method builds a DOM from the given stream, finds
 * every element with a fixed tag anywhere in the document, scans only that element's direct
 * element children of one expected name, and copies their attributes or text into new objects. A
 * parse or read error is printed and swallowed, so callers get whatever was collected before it,
 * possibly an empty list. The stream is closed only when parsing finishes. getPosInfo also writes
 * into the app's settings object: both its POS row vector and its per-column longest strings.
 */
package com.evvavio.common;

import android.annotation.SuppressLint;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParseXml {

	/**
	 * Builds one VigilDvr per root element, not one per dvr child. If a root holds several dvr
	 * elements, each overwrites the previous one's fields, so the last wins. A root with none
	 * still yields a DVR on which no setter was called. Missing attributes come back from
	 * getAttribute as empty strings rather than null.
	 */
	public static List<VigilDvr> getDvrListFromXml (VigilClientApp app, InputStream inStream) {
  		
        List<VigilDvr> lstDvrIpPort = new ArrayList<VigilDvr>();
        
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        Document doc = builder.parse(inStream);
	        NodeList items = doc.getElementsByTagName("root");
	        for (int i = 0; i < items.getLength(); i++) {
	        	VigilDvr dvr = new VigilDvr(app);
				Element listNode = (Element) items.item(i);
		        NodeList childNodes = listNode.getChildNodes();
			    for (int j = 0 ; j < childNodes.getLength(); j++) {
			    	Node node = childNodes.item(j);  
			    	if (node.getNodeType() == Node.ELEMENT_NODE) {  
			            Element childNode = (Element) node;  
			            if ("dvr".equals(childNode.getNodeName())) {
			            	dvr.setIP(childNode.getAttribute("external_ip"));
			            	dvr.setPort(childNode.getAttribute("port_out_httpd"));
			            	dvr.setDataPort(childNode.getAttribute("port_data"));
			            	dvr.setLivePort(childNode.getAttribute("port_live"));
			            	dvr.setPlaybackPort(childNode.getAttribute("port_playback"));
			            	dvr.setCameraControlPort(childNode.getAttribute("port_cameracontrol"));
			            	dvr.setSmartSearchPort(childNode.getAttribute("port_smartsearch"));
			            	dvr.setChatPort(childNode.getAttribute("port_chat"));
			            	dvr.setDstPort(childNode.getAttribute("dst_port"));
			            	dvr.setDstMac(childNode.getAttribute("dst_mac"));
			            }
			        }
			    }
			    lstDvrIpPort.add(dvr);
			}
	        inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		} 	    	
	    return lstDvrIpPort;
	}
	
	/**
	 * Returns an untyped vector whose positions callers must read by index: 0 camera list, 1 local
	 * time, 2 remote time, 3 POS flag, 4 data port, 5 live port, 6 playback port, 7 camera control
	 * port, 8 smart search port, 9 chat port, 10 service version. All eleven entries are added
	 * even after a parse failure, holding their defaults.
	 */
	@SuppressLint("DefaultLocale")
	public static Vector<Object> getCameraListFromXml (InputStream inStream) {
  		
		Vector<Object> vector = new Vector<Object>();
        // Kept only if parsing fails before the local clock is read below; otherwise it is
        // replaced with the current time.
        String timeCurrent = "OldVersion";
        String timeRemote = "";
        // Turns "1" as soon as any camera reports pos="1", and never goes back.
        String isPos = "0";
	    String dataPort = ""; 
		String livePort = ""; 
		String playbackPort  = ""; 
		String cameraControlPort = ""; 
		String smartSearchPort = ""; 
		String chatPort  = "";
		String version = "";
        List<Camera> cameraList = new ArrayList<Camera>();
        
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        Document doc = builder.parse(inStream);
	        
	        // get serviceversion and time attributes
	        Element xmlElm = doc.getDocumentElement();
	        if (xmlElm.getAttributes().getNamedItem("serviceversion") != null) {
	        	version = xmlElm.getAttributes().getNamedItem("serviceversion").getNodeValue();
	        }
            if (xmlElm.getAttributes().getNamedItem("time") != null) {
            	timeRemote = xmlElm.getAttributes().getNamedItem("time").getNodeValue();
            }
            Calendar c=Calendar.getInstance();
            // Each %t conversion consumes its own argument, hence the same Date passed six times.
            // The result is zero-padded year-month-day hour:minute:second in the default time
            // zone.
            timeCurrent = String.format("%tY-%tm-%td %tH:%tM:%tS",c.getTime(),c.getTime(),c.getTime(),c.getTime(),c.getTime(),c.getTime());
            
            // camera items
	        NodeList items = doc.getElementsByTagName("cameras");
	        for (int i = 0; i < items.getLength(); i++) {
				Element listNode = (Element) items.item(i);
		        NodeList childNodes = listNode.getChildNodes();
			    for (int j = 0 ; j < childNodes.getLength(); j++) {
			    	Node node = childNodes.item(j);  
			    	if (node.getNodeType() == Node.ELEMENT_NODE) {  
			            Element childNode = (Element) node;  
			            if ("camera".equals(childNode.getNodeName())) {
			            	Camera camera = new Camera();
			            	camera.setNumber(childNode.getAttribute("number"));
			            	camera.setName(childNode.getAttribute("name"));
			            	camera.setPosMap(childNode.getAttribute("pos_terminal2register_map"));
			            	// Each flag is true only for the exact string "1"; an absent attribute
			            	// gives "" and so false.
			            	camera.setPTZ(childNode.getAttribute("ptz").equals("1"));
			            	camera.setHeatmap(childNode.getAttribute("heatmap").equals("1"));
			            	camera.setIsSubstream(childNode.getAttribute("substream").equals("1"));
			            	camera.setIsRapidstream(childNode.getAttribute("rapaidstream").equals("1"));
			            	camera.setIsPos(childNode.getAttribute("pos").equals("1"));
			            	if (camera.isPos()) isPos = "1";
			            	
			            	cameraList.add(camera);
			            }
			        }
			    }
			}
 		    
            // port items
	        items = doc.getElementsByTagName("portsAA");
	        // Ports come from element text, not attributes. If several portsAA blocks or repeated
	        // tags exist, the last value read wins, and an absent tag leaves the empty default.
	        for (int i = 0; i < items.getLength(); i++) {
				Element portNode = (Element) items.item(i);
		        NodeList childNodes = portNode.getChildNodes();
			    for (int j = 0 ; j < childNodes.getLength(); j++) {
			    	Node node = childNodes.item(j);  
			    	if (node.getNodeType() == Node.ELEMENT_NODE) {  
			            Element childNode = (Element) node;  
			            if ("port_data".equals(childNode.getNodeName())) {
			            	dataPort = childNode.getTextContent();
			            } else if ("port_live".equals(childNode.getNodeName())) {
			            	livePort = childNode.getTextContent();
			            } else if ("port_playback".equals(childNode.getNodeName())) {
			            	playbackPort = childNode.getTextContent();
			            } else if ("port_remoteupdates".equals(childNode.getNodeName())) {
			            	// ignored
			            } else if ("port_cameracontrol".equals(childNode.getNodeName())) {
			            	cameraControlPort = childNode.getTextContent();
			            } else if ("port_remotereg".equals(childNode.getNodeName())) {
			            	// ignored
			            } else if ("port_smartsearch".equals(childNode.getNodeName())) {
			            	smartSearchPort = childNode.getTextContent();
			            } else if ("port_chat".equals(childNode.getNodeName())) {
			            	chatPort = childNode.getTextContent();
			            }
			        }
			    }
			}
		    
		    inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		} 	    	
	    
		// The order of these adds is the index contract described above the method; inserting or
		// reordering an entry shifts every later index.
		vector.add(cameraList);
		vector.add(timeCurrent);
		vector.add(timeRemote);
		vector.add(isPos);
		vector.add(dataPort);
		vector.add(livePort);
		vector.add(playbackPort);
		vector.add(cameraControlPort);
		vector.add(smartSearchPort);
		vector.add(chatPort);
		vector.add(version);
	    return vector;
	}
	
	/**
	 * Collects one Dio per item child of any DOs element, with enabled true only for "1".
	 */
	public static List<Dio> getDioListFromXml (InputStream inStream) {
  		
		List<Dio> dioList = new ArrayList<Dio>();
        
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        Document doc = builder.parse(inStream);
	        NodeList items = doc.getElementsByTagName("DOs");
	        for (int i = 0; i < items.getLength(); i++) {
				Element listNode = (Element) items.item(i);
		        NodeList childNodes = listNode.getChildNodes();
			    for (int j = 0 ; j < childNodes.getLength(); j++) {
			    	Node node = childNodes.item(j);  
			    	if (node.getNodeType() == Node.ELEMENT_NODE) {  
			            Element childNode = (Element) node;  
			            if ("item".equals(childNode.getNodeName())) {
			            	Dio dio = new Dio();
			            	dio.setNumber(childNode.getAttribute("number"));
			            	dio.setName(childNode.getAttribute("name"));
			            	dio.setCameras(childNode.getAttribute("cameras"));
			            	dio.setEnabled(childNode.getAttribute("enabled").equals("1"));
			            	
			            	dioList.add(dio);
			            }
			        }
			    }
			}
 		    
		    inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		} 	    	
	    return dioList;
	}
	

	/**
	 * Reads DVR entries under dvrs elements and tags each with the caller's cloudIndex. IDs
	 * restart at 0 on each call, so they are unique only within one returned list.
	 */
	public static List<VigilDvr> getDvrListFromCloud (VigilClientApp app, InputStream inStream, int cloudIndex) {
  		
        List<VigilDvr> lstDvrIpPort = new ArrayList<VigilDvr>();
        
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        Document doc = builder.parse(inStream);
	        NodeList items = doc.getElementsByTagName("dvrs");
	        for (int i = 0; i < items.getLength(); i++) {
				Element listNode = (Element) items.item(i);
		        NodeList childNodes = listNode.getChildNodes();
			    for (int j = 0 ; j < childNodes.getLength(); j++) {
			    	Node node = childNodes.item(j);  
			    	if (node.getNodeType() == Node.ELEMENT_NODE) {  
			            Element childNode = (Element) node;  
			            if ("dvr".equals(childNode.getNodeName())) {
			            	VigilDvr dvr = new VigilDvr(app);
			            	dvr.setIsVigilConnect("1".equals(childNode.getAttribute("is_vigil_connect")));
			            	dvr.setAlias(childNode.getAttribute("vigil_connect_by"));
			            	// The DVR's position in the list: whitespace between the elements is no DVR.
			            	dvr.setDvrID(lstDvrIpPort.size());
			            	dvr.setDvrName(childNode.getAttribute("description"));
			            	dvr.setIP(childNode.getAttribute("ip"));
			            	dvr.setPort(childNode.getAttribute("http_port"));
			            	dvr.setUserName(childNode.getAttribute("username"));
			            	dvr.setPassword(childNode.getAttribute("password"));
			            	dvr.setCloudIndex(cloudIndex);
			            	
			            	lstDvrIpPort.add(dvr);
			            }
			        }
			    }
			}
	        inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		} 	    	
	    return lstDvrIpPort;
	}

	/*
	 * 
	 * isForSearch = false -- for listview pos get
	 * isForSearch = true -- for search pos get large string len column for future listview fit
	 * 
	 */
	public static Vector<Vector<String> > getPosInfo (VigilClientApp app, InputStream inStream, boolean isForSearch, boolean isLive) {
	    
		// In search mode a fresh vector is returned and the longest-column strings are reset.
		// Otherwise rows go into the settings' shared vector, which is emptied first unless
		// isLive, so live calls append to the earlier rows.
		Vector<Vector<String> > vector;
		if (isForSearch) {
			vector = new Vector<Vector<String> >();
			for (int i = 0; i < app.getSettings()._posMaxLongColumn.length; i ++) {
				app.getSettings()._posMaxLongColumn[i] = "";
			}
		} else {
			vector = app.getSettings().getPosInfoVector();
			if (!isLive) vector.clear();
		}
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        Document doc = builder.parse(inStream);
	        NodeList items = doc.getElementsByTagName("POSs");
	        for (int i = 0; i < items.getLength(); i++) {
				Element listNode = (Element) items.item(i);
		        NodeList childNodes = listNode.getChildNodes();
		        // Non-search mode walks children from last to first, so rows are added in reverse
		        // document order; search mode walks forward. With no children, both loops end at
		        // once because begin already fails the bound.
		        int step = -1;
		        int begin = childNodes.getLength() - 1;
		        int end = 0;
		        if (isForSearch) {
		        	step = 1;
		        	begin = 0;
		        	end = childNodes.getLength() - 1;
		        }
			    for (int j = begin ; isForSearch ? j <= end : j >= end; j += step) {
			    	Node node = childNodes.item(j);  
			    	if (node.getNodeType() == Node.ELEMENT_NODE) {  
			            Element childNode = (Element) node;  
			            if ("POS".equals(childNode.getNodeName())) {
			            	Vector<String> subVector = new Vector<String>();
			            	// Adds one string per configured key, in key order, so column k of a
			            	// row always matches getPosInfoKey()[k]; missing attributes become
			            	// empty strings.
			            	for (int k = 0; k < app.getSettings().getPosInfoKey().length; k++) {
			            		String attributeName = app.getSettings().getPosInfoKey()[k];
			            		String tmp = childNode.getAttribute(attributeName);
			            		if ("item".equals(attributeName)) {
			            			// Item text is cut to getColumnWidth() characters; for
			            			// example, width 10 turns a 14-character name into its first
			            			// 10.
			            			if (tmp.length() > app.getSettings().getColumnWidth()) {
			            				tmp = tmp.substring(0, app.getSettings().getColumnWidth());
			            			}
			            		} else if ("quantity".equals(attributeName)) {
			            			// Zero quantities such as "0" or "0.00" are blanked. A
			            			// non-numeric value throws, which the outer catch turns into
			            			// an early stop with the rows read so far.
			            			if (!tmp.isEmpty() && Double.valueOf(tmp) == 0) tmp = "";
			            		} else if ("value_num".equals(attributeName)) {
		            				// Amounts are reformatted to two decimals, for example "12.5"
		            				// becomes "12.50"; empty or zero amounts are blanked.
		            				double amount = tmp.isEmpty() ? 0 : Double.valueOf(tmp);
		            				if (amount == 0)
		            					tmp = "";
		            				else {
		            					DecimalFormat df = new DecimalFormat("#0.00");
		                				tmp = df.format(amount);
			            			}
			            		}
			            		subVector.add(tmp);
			            		// Keeps the longest shown string for each column. In non-search
			            		// mode the stored values are not reset, so they only grow across
			            		// calls. _posMaxLongColumn must have at least as many entries as
			            		// there are keys.
			            		if (tmp.length() > app.getSettings()._posMaxLongColumn[k].length()) {
			            			app.getSettings()._posMaxLongColumn[k] = tmp;
			            		}
			            	}
			            	
					    	vector.add(subVector);
			            }
			        }
			    }
			}
 		    
		    inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		} 	    	
		return vector;
	}

}
