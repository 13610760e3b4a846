/*
 * Holds one locale's name, short description and long description, taken from the text content of
 * the first name, short and desc child elements of a text node; ExternalCharacterData builds one
 * per text element and stores it under that element's locale attribute.
 */
package com.norlaren.android.advisor.character.data;

import org.w3c.dom.Element;

public class CharacterText {
    private String name;
    private String description;
    private String shortDescription;

    public CharacterText(Element textNode) {
        name = textNode.getElementsByTagName("name")
                .item(0)
                .getTextContent();
        shortDescription = textNode.getElementsByTagName("short")
                .item(0)
                .getTextContent();
        description = textNode.getElementsByTagName("desc")
                .item(0)
                .getTextContent();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getShortDescription() {
        return shortDescription;
    }
}
