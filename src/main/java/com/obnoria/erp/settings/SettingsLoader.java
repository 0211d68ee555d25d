package com.obnoria.erp.settings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Installs a settings file received from the office (preferences.xml). The file holds sections of
 * named values:
 * <pre>
 * &lt;preferences&gt;
 *     &lt;section name="references"&gt;
 *         &lt;setting name="view-type" value="1"/&gt;
 *         &lt;setting name="back-hierarchy-up" value="true"/&gt;
 *     &lt;/section&gt;
 * &lt;/preferences&gt;
 * </pre>
 * Each section is handed to {@link #setSettings(String, List)} with its pairs in file order; a
 * configuration's loader overrides it for the sections it knows.
 */
public class SettingsLoader {
    private static final Logger logger = LoggerFactory.getLogger(SettingsLoader.class);

    public static final String ELEMENT_SECTION = "section";
    public static final String ELEMENT_SETTING = "setting";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_VALUE = "value";

    /**
     * Parses the whole file first, so a malformed file changes no settings.
     */
    public void installSettings(InputStream inputStream) throws IOException, SAXException, ParserConfigurationException {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);

        List<String> sectionNames = new ArrayList<>();
        List<List<BasicNameValuePair>> sections = new ArrayList<>();
        NodeList sectionNodes = document.getElementsByTagName(ELEMENT_SECTION);
        for (int i = 0; i < sectionNodes.getLength(); i++) {
            Element section = (Element) sectionNodes.item(i);
            String sectionName = section.getAttribute(ATTR_NAME).trim();
            if (sectionName.isEmpty()) {
                throw new SAXException("Settings section without a name");
            }
            List<BasicNameValuePair> pairs = new ArrayList<>();
            NodeList settingNodes = section.getElementsByTagName(ELEMENT_SETTING);
            for (int j = 0; j < settingNodes.getLength(); j++) {
                Element setting = (Element) settingNodes.item(j);
                String name = setting.getAttribute(ATTR_NAME).trim();
                if (name.isEmpty()) {
                    throw new SAXException("Setting without a name in section " + sectionName);
                }
                pairs.add(new BasicNameValuePair(name, setting.getAttribute(ATTR_VALUE)));
            }
            sectionNames.add(sectionName);
            sections.add(pairs);
        }

        for (int i = 0; i < sectionNames.size(); i++) {
            setSettings(sectionNames.get(i), sections.get(i));
        }
    }

    /**
     * Applies one section. The base loader knows no section, so it only reports it.
     */
    protected void setSettings(String section, List<BasicNameValuePair> settings) {
        logger.warn("Unknown settings section {} with {} values is ignored", section, settings.size());
    }
}
