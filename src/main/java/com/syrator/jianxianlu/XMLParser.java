/*
 * Parses downloaded XML streams into PatchFileInfo and VersionInfo objects with DOM. Each method
 * builds a fresh factory, refuses DTDs through disallowDoctype, parses, then collects elements
 * anywhere below the root by tag name. Parser and I/O exceptions are printed rather than thrown.
 * The caller then receives the object with whatever was filled in before the failure.
 */
package com.syrator.jianxianlu;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLParser {
	// Refuses DTDs where the platform parser supports it, so downloaded files cannot pull in external entities
	private static void disallowDoctype(DocumentBuilderFactory dbf) {
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// Fallback for parsers lacking that feature, which leaves entity references
			// unexpanded.
			dbf.setExpandEntityReferences(false);
		}
	}

	public static PatchFileInfo parserPatchFile(InputStream isFile) {
		PatchFileInfo patchFileInfo = new PatchFileInfo();
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		disallowDoctype(dbf);
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
			Document dom = db.parse(isFile);
			Element docEle = dom.getDocumentElement();
			// getElementsByTagName searches all descendants, so Patch and Server elements at any
			// depth are collected in document order.
			NodeList patchNodeList = docEle.getElementsByTagName("Patch");
			NodeList serverNodeList = docEle.getElementsByTagName("Server");
			for(int i = 0; i < patchNodeList.getLength(); i++) {
				PatchElemInfo elem = new PatchElemInfo();
				Element ele = (Element)patchNodeList.item(i);
				try {
					// A missing or non-numeric version becomes 0 rather than aborting the whole
					// parse.
					elem.version = Integer.parseInt(ele.getAttribute("version"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					elem.version = 0;
				}
				elem.url = ele.getAttribute("url");
				try {
					// Size falls back to 0.0f the same way, so a bad attribute affects only that
					// field.
					elem.size = Float.parseFloat(ele.getAttribute("size"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					elem.size = 0.0f;
				}
				elem.md5 = ele.getAttribute("md5");
				elem.patchMd5 = ele.getAttribute("patchmd5");
				
				patchFileInfo.patchElemList.add(elem);
			}
			
			for(int i = 0; i < serverNodeList.getLength(); i++) {
				ServerElem elem = new ServerElem();
				Element ele = (Element)serverNodeList.item(i);
				// The address is the value of the element's first child node, which is its text
				// when the element holds only text.
				elem.ip = ele.getFirstChild().getNodeValue();
				
				patchFileInfo.serverElemList.add(elem);
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return patchFileInfo;
	}
	
	public static VersionInfo parserVersionFile(InputStream isFile) {
		VersionInfo versionInfo = new VersionInfo();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		disallowDoctype(dbf);
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
			Document dom = db.parse(isFile);
			Element element = dom.getDocumentElement();
			NodeList versionNodeList = element.getElementsByTagName("Version");
			NodeList soMd5NodeList = element.getElementsByTagName("SoMd5");
			// Anything other than exactly one Version and one SoMd5 element returns the defaults.
			// For example, two Version elements give version 0 and an empty soMd5.
			if(versionNodeList.getLength() != 1 || soMd5NodeList.getLength() != 1) {
				versionInfo.version = 0;
				versionInfo.soMd5 = "";
				return versionInfo;
			}
			// If parseInt throws here, soMd5 has not been set yet, so both fields keep their
			// defaults.
			versionInfo.version = Integer.parseInt(versionNodeList.item(0).getFirstChild().getNodeValue());
			versionInfo.soMd5 = soMd5NodeList.item(0).getFirstChild().getNodeValue();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return versionInfo;
	}
}
