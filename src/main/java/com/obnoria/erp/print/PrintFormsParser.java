package com.obnoria.erp.print;

import android.content.Context;

import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.PositionalXMLReader;
import com.obnoria.erp.helpers.XMLHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PrintFormsParser {

    public static final String FILE_NAME = "print_forms.xml";

    public static List<PrintForm> parsePrintForms(Context context) throws IOException, SAXException {
        List<PrintForm> printForms = new ArrayList<>();
        File file = new File(context.getFilesDir(), FILE_NAME);
        Document document = PositionalXMLReader.readXML(file);
        Element root = document.getDocumentElement();
        // getElementsByTagName matches descendants at any depth, not only direct children.
        NodeList documentNodes = root.getElementsByTagName("document");
        for (int i = 0; i < documentNodes.getLength(); i++) {
            Element documentItem = (Element) documentNodes.item(i);
            String documentName = XMLHelper.getAttributeOrThrow(documentItem, "name");
            NodeList formNodes = documentItem.getElementsByTagName("form");
            for (int f = 0; f < formNodes.getLength(); f++) {
                Element form = (Element) formNodes.item(f);
                String fileName = XMLHelper.getFirstElementOrThrow(form, "file").getTextContent();
                // The file name is resolved relative to the files directory, e.g. "invoice.xml"
                // becomes <filesDir>/invoice.xml; whether it exists is not checked here.
                File printForm = new File(context.getFilesDir(), fileName);
                String presentation = XMLHelper.getFirstElementOrThrow(form, "presentation").getTextContent();
                // The stored document is the value the name-aliases map holds for the name
                // attribute, not the raw attribute itself.
                printForms.add(new PrintForm(LiteErp.getNameAliases().get(documentName), printForm, presentation));
            }
        }
        return printForms;
    }

}
