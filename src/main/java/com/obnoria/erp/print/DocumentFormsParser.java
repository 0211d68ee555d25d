/*
 * Reads a forms config XML from the app's files directory and turns each form entry into a
 * caller-built object. It walks only direct children: root, then document elements with a name,
 * then forms, then form elements with file and presentation children and an optional lang
 * attribute. Document names are mapped through the app's name aliases, and file names are resolved
 * against the files directory.
 */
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final class DocumentFormsParser {
  private static final String TAG_DOCUMENT = "document";
  private static final String TAG_FORMS = "forms";
  private static final String TAG_FORM = "form";
  private static final String ATTR_LANGUAGE = "lang";

  private DocumentFormsParser() {
  }

  public static <T> List<T> parseForms(Context context, String configFileName, Factory<T> factory)
      throws IOException, SAXException {
    List<T> forms = new ArrayList<>();
    File file = new File(context.getFilesDir(), configFileName);
    Document xmlDocument = PositionalXMLReader.readXML(file);
    Element rootElement = xmlDocument.getDocumentElement();

    // Elements nested any deeper, or under other tags, are ignored, and the order in the file is
    // kept.
    for (Element docElement : getDirectChildren(rootElement, TAG_DOCUMENT)) {
      String document = XMLHelper.getAttributeOrThrow(docElement, "name");
      // Forms carry this looked-up alias rather than the raw name from the file.
      String translatedDoc = LiteErp.getNameAliases().get(document);

      for (Element formsElement : getDirectChildren(docElement, TAG_FORMS)) {
        for (Element formElement : getDirectChildren(formsElement, TAG_FORM)) {
          String fileName = XMLHelper.getFirstElementOrThrow(formElement, "file").getTextContent();
          forms.add(
              factory.create(
                  translatedDoc,
                  new File(context.getFilesDir(), fileName),
                  XMLHelper.getFirstElementOrThrow(formElement, "presentation").getTextContent(),
                  XMLHelper.getAttribute(formElement, ATTR_LANGUAGE, null)));
        }
      }
    }

    return forms;
  }

  private static List<Element> getDirectChildren(Element element, String tagName) {
    List<Element> children = new ArrayList<>();
    NodeList childNodes = element.getChildNodes();
    for (int i = 0; i < childNodes.getLength(); i++) {
      Node node = childNodes.item(i);
      if (node instanceof Element) {
        Element childElement = (Element) node;
        if (tagName.equals(childElement.getTagName())) {
          children.add(childElement);
        }
      }
    }
    return children;
  }

  /**
   * Lets the caller add fields the file lacks, such as the output type.
   */
  interface Factory<T> {
    T create(String document, File file, String presentation, String language);
  }
}
