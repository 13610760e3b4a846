/*
 * Loads a list of supported language codes and a fallback code once from a raw XML resource, then
 * picks a language for the device locale. getInstance builds a single instance lazily and reuses
 * it afterwards. The constructor reads the root's "default" attribute and the text of each child
 * element. getDefaultLangCode upper-cases the device language and returns it when listed,
 * otherwise the fallback.
 */
package com.norlaren.android.advisor.utils;

import android.content.Context;

import com.norlaren.android.advisor.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LocaleSupport {

    private static LocaleSupport instance;
    private List<String> langCodes = new ArrayList<>();
    private String defaultLangCode;

    public static LocaleSupport getInstance(Context context) {
        if (instance == null) {
            instance = new LocaleSupport(context);
        }
        return instance;
    }

    private LocaleSupport(Context context) {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = null;
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            InputStream locales = context.getResources().openRawResource(R.raw.locales);
            Document xmlLocaleDoc;
            try {
                xmlLocaleDoc = documentBuilder.parse(locales);
            } finally {
                // The raw stream is closed even when parsing throws.
                locales.close();
            }
            Element root = xmlLocaleDoc.getDocumentElement();
            NodeList codes = root.getChildNodes();
            defaultLangCode = root.getAttribute("default");
            for (int i = 0; i < codes.getLength(); i++) {
                // Only element children are taken, so whitespace text nodes between elements are
                // not added as codes.
                if (codes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    langCodes.add(codes.item(i).getTextContent());
                }
            }
        } catch (Exception e) {
            // On any failure the stack trace is printed and the list keeps whatever was added so
            // far. If the failure came before the attribute was read, the fallback stays null.
            e.printStackTrace();
        }
    }

    public String getDefaultLangCode() {
        Locale locale = Locale.getDefault();
        // A device locale of en_US gives "EN", which is returned only if the XML lists "EN"
        // exactly. The match is case-sensitive, so lower-case codes in the file never match.
        String lang = locale.getLanguage().toUpperCase();
        return langCodes.contains(lang) ? lang : defaultLangCode;
    }
}
