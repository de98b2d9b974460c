/*
 * Adds a hotfix item to the updates XML of each instance named in a comma-separated list on
 * install, and removes that item on uninstall. In the J2EE installer type, instance roots come
 * from a one-entry map of the default instance. Otherwise they come from InstanceList. In each
 * path variable, the default instance root is replaced with the instance's own root. Install
 * splices the item template text right after the opening <updates> tag, fills its placeholders,
 * rewrites the file and then records the update level. Uninstall parses the file as DOM, drops the
 * matching item and writes the file back through writeXmlFile.
 */
package com.adobe.utils;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLUpdate extends CustomCodeAction {

	/**
	 * These three values are resolved once, when the action object is built, and are shared by
	 * install and uninstall; hotfixID serves as both the duplicate check and the removal key.
	 */
	String itemXML = installerProxy.substitute("$UPDATEITEM_XML$");
	String hotfixID =installerProxy.substitute("$HOTFIX_NAME$");
	String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");

	@Override
	public String getInstallStatusMessage() {
		return null;
	}

	@Override
	public String getUninstallStatusMessage() {
		return null;
	}

	@Override
	public void install(InstallerProxy installerProxy) throws InstallException {
		String cfVersion = installerProxy.substitute("$COLDFUSION_VERSION$");
		String hfShortUIName = installerProxy.substitute("$HOTFIX_UI_NAME$");
		String installTimeDate = installerProxy.substitute("$INSTALL_TIMEDATE$");
		String hotfixUpdateLevel =installerProxy.substitute("$HOTFIX_UPDATELEVEL$");
		String buildNumber = installerProxy.substitute("$BUILD_NUMBER$");
		String hotfixTechnoteUrl = installerProxy.substitute("$HOTFIX_TECHNOTE_URL$");
		String hotfixType = installerProxy.substitute("$HOTFIX_TYPE$");
		String hotfixDescription = installerProxy.substitute("$HOTFIX_DESCRIPTION$");

		Map instMap=null;
		String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
		String j2eeConst = installerProxy.substitute("$J2EE_CONST$");
		String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");
		String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
		String installStatus = installerProxy.substitute("$INSTALL_SUCCESS$");
		// A null status or FATAL_ERROR leaves every instance's updates file untouched.
		if (installStatus==null || installStatus.equals("FATAL_ERROR")){
			return;
		}
		// In the J2EE case the only known instance is the default one, mapped to the default root.
		if (j2eeConst.equals(installerType)) {
			instMap = new HashMap();
			instMap.put(defaultInstName, cfInstRoot);
		} else {
			instMap=InstanceList.getInst(servInstXML);
		}
		String instList = installerProxy.substitute("$INSTANCE_LIST$");
		StringTokenizer instTokens = new StringTokenizer(instList,",");
		while (instTokens.hasMoreTokens()) {
			// These are read again on each pass so that every instance starts from the template
			// path, not from the previous instance's rewritten one.
			String updatesXML = installerProxy.substitute("$UPDATES_XML$");
			String installLogDir = installerProxy.substitute("$INSTALL_LOG_DIR$");
			String instanceName = instTokens.nextToken();
			String currentInstRoot = (String)instMap.get(instanceName);
			// For example, with default root /x/cfusion and instance root /x/inst1, the path
			// /x/cfusion/u.xml becomes /x/inst1/u.xml.
			updatesXML = updatesXML.replace(cfInstRoot, currentInstRoot);
			installLogDir = installLogDir.replace(cfInstRoot, currentInstRoot);
	        	File file = new File(updatesXML);
			File item = new File(itemXML);
			StringBuffer sb = null;
			BufferedReader buff = null;
			try
			{
				FileReader filereader = new FileReader(file);
				buff = new BufferedReader(filereader);
			}
			catch(IOException e)
			{
				// An instance without a readable updates file is left untouched.
				e.printStackTrace();
				continue;
			}
			sb = new StringBuffer();
			String line = null;
			while(true)
			{
				try
				{
					if(buff != null)
						line = buff.readLine();
				}
				catch(IOException e)
				{
					// A file that cannot be read whole is not rewritten.
					e.printStackTrace();
					break;
				}
				// Each line is kept with "\n"; end of file (null) triggers the merge and write
				// below, after which the loop exits.
				if(line != null)
					sb.append(line + "\n");
				else
					try
					{
						buff.close();
						FileReader itemreader = new FileReader(item);
						BufferedReader itembuff = new BufferedReader(itemreader);
						StringBuffer itemsb = new StringBuffer();
						while(true)
						{
							String line1 = itembuff.readLine();
							if(line1 != null)
								itemsb.append(line1 + "\n");
							else
							{
								itembuff.close();
								// insert the item right after the opening <updates> tag
								if(!sb.toString().contains(hotfixID)) {
									// The offset 9 is the length of "<updates>"; if the tag is
									// missing, indexOf gives -1 and the text goes in at offset 8.
									sb.insert(sb.indexOf("<updates>") + 9, itemsb.toString());
								}
								String xml = sb.toString();
								// Placeholders are replaced across the whole file, not only in the
								// newly inserted item.
								xml = xml.replace("$COLDFUSION_VERSION$",cfVersion);
								xml = xml.replace("$HOTFIX_UI_NAME$",hfShortUIName);
								xml = xml.replace("$HOTFIX_NAME$",hotfixID);
								xml = xml.replace("$HOTFIX_UPDATELEVEL$",hotfixUpdateLevel);
								xml = xml.replace("$BUILD_NUMBER$",buildNumber);
								xml = xml.replace("$HOTFIX_TECHNOTE_URL$",hotfixTechnoteUrl);
								xml = xml.replace("$HOTFIX_TYPE$",hotfixType);
								xml = xml.replace("$HOTFIX_DESCRIPTION$",hotfixDescription);
								xml = xml.replace("$INSTALL_TIMEDATE$",installTimeDate);
								xml = xml.replace("$INSTALL_LOG_DIR$",installLogDir);
								// Opening the writer truncates the updates file, so it is opened
								// only once the whole new content is in xml.
								FileWriter fstream = new FileWriter(file);
								BufferedWriter outobj = new BufferedWriter(fstream);
								outobj.write(xml);
								outobj.close();
								// The update level is passed to CopyUtils.updateProperty for
								// server_hotfix_updatelevel in installedBundles.txt, in a lib
								// folder beside the updates file's folder.
								CopyUtils.updateProperty(file.getParent()+"/../lib/installedBundles.txt", "server_hotfix_updatelevel", hotfixUpdateLevel);
								break;
							}
						}
						// This leaves the outer read loop once the merge is done, and processing
						// moves on to the next instance.
						break;
					}
					catch(Exception e)
					{
						// Any failure during merge or write is printed, and the loop then moves on
						// to the next instance.
						System.err.println("Error: " + e.getMessage());
						break;
					}
			}
		}
	}

	@Override
	public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException {
		Map instMap=null;
		String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
		String j2eeConst = installerProxy.substitute("$J2EE_CONST$");
		String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");
		String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
		if (j2eeConst.equals(installerType)) {
			instMap = new HashMap();
			instMap.put(defaultInstName, cfInstRoot);
		} else {
			instMap=InstanceList.getInst(servInstXML);
		}
		String instList = installerProxy.substitute("$INSTANCE_LIST$");
		StringTokenizer instTokens = new StringTokenizer(instList,",");
		while (instTokens.hasMoreTokens()) {
			String updatesXML = installerProxy.substitute("$UPDATES_XML$");
			String instanceName = instTokens.nextToken();
			String currentInstRoot = (String)instMap.get(instanceName);
			updatesXML = updatesXML.replace(cfInstRoot, currentInstRoot);

			try {
				File fXmlFile = new File(updatesXML);
				DocumentBuilderFactory dbFactory = XMLUtils.createSecureDocumentBuilderFactory();
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(fXmlFile);
				doc.getDocumentElement().normalize();
				NodeList itemlists = doc.getElementsByTagName("item");
				Element eElement = null;
				Node nNode = null;
				boolean hasNode = false;
				// Only the first item whose cfhf_id equals hotfixID is taken; nNode keeps that
				// item after the break.
				for (int temp = 0; temp < itemlists.getLength(); temp++) {
					nNode = itemlists.item(temp);
					eElement = (Element) nNode;
					String chf_id = getTagValue("cfhf_id",eElement);
					if (chf_id != null && chf_id.equals(hotfixID)) {
						hasNode = true;
						break;
					}
				}
		 		if (hasNode) {
					// The item is removed from the document element, so it must be a direct child
					// of that element, and the whole document is then written back over the same
					// path.
					doc.getDocumentElement().removeChild(nNode);
					writeXmlFile(doc, updatesXML);
				}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Serializes the whole DOM to filename with a default Transformer, overwriting the file;
	 * errors are printed rather than thrown.
	 */
	public static void writeXmlFile(Document doc, String filename) {
		try {
			Source source = new DOMSource(doc);
			File file = new File(filename);
			Result result = new StreamResult(file);
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(source, result);
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
			}

	}

	/**
	 * Returns the value of the first child node of the first sTag element under eElement; for
	 * example, <cfhf_id>hf1</cfhf_id> gives "hf1".
	 */
	private static String getTagValue(String sTag, Element eElement) {
	 	NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
	        Node nValue = nlList.item(0);
	 	return nValue.getNodeValue();
	}
}
