/*
 * Describes a downloadable character parsed from an XML element. The constructor reads the uid,
 * revision, archive path, image path, size and one CharacterText per locale. prepare downloads and
 * decodes the picture, and the IDownloadable methods supply the download address, size and target
 * file name. Texts are resolved lazily for the engine's current locale and cached. resetState sets
 * the state to 2, and onDownloadComplete sets it to 1, the value the builtin character resets to.
 */
package com.norlaren.android.advisor.character.data;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.norlaren.android.advisor.character.CharacterManager;
import com.norlaren.android.advisor.character.IDownloadable;
import com.norlaren.android.advisor.service.EngineService;
import com.norlaren.android.advisor.utils.Log;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExternalCharacterData
        extends CharacterData
        implements IDownloadable {
    private static final String TAG = "Character";

    private String uid;
    private int revision;
    private String url;
    private String imageUrl;
    private int size;
    private Map<String, CharacterText> texts = new HashMap<>();
    private CharacterText text;
    private Context context;

    /**
     * Each of these tags must be present; when one is missing, item(0) is null and the call
     * throws, and a non-numeric revision or size throws NumberFormatException.
     */
    public ExternalCharacterData(Element xmlElement) {
        uid = xmlElement.getElementsByTagName("uid")
                .item(0)
                .getTextContent();
        revision = Integer.parseInt(xmlElement.getElementsByTagName("revision")
                .item(0)
                .getTextContent());
        url = xmlElement.getElementsByTagName("url")
                .item(0)
                .getTextContent();
        imageUrl = xmlElement.getElementsByTagName("image")
                .item(0)
                .getTextContent();
        size = Integer.parseInt(xmlElement.getElementsByTagName("size")
                .item(0)
                .getTextContent());

        NodeList textNodes = xmlElement.getElementsByTagName("text");
        for (int i = 0; i < textNodes.getLength(); i++) {
            // If two text elements share a locale, the later one replaces the earlier one in the
            // map.
            texts.put(((Element) textNodes.item(i)).getAttribute("locale"),
                    new CharacterText((Element) textNodes.item(i)));
        }
    }

    @Override
    public void resetState() {
        state = 2;
    }

    @Override
    public void prepare(Context context) throws Exception {
        this.context = context;

        // Relative image paths are resolved against the character storage
        String url = imageUrl;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = CharacterManager.getStoreUrl() + url;
        }

        URL myUrl;
        InputStream inputStream;

        myUrl = new URL(url);
        long start = System.currentTimeMillis();

        Log.d(TAG, "Downloading: " + url);

        // This is a blocking network read on the calling thread, so prepare cannot run on
        // Android's main thread; I/O failures propagate to the caller.
        URLConnection connection = myUrl.openConnection();
        connection.connect();
        inputStream = connection.getInputStream();
        // decodeStream returns null for data it cannot decode, which leaves image null for getIcon
        // and getView.
        image = BitmapFactory.decodeStream(inputStream);
        inputStream.close();

        Log.d(TAG, "Downloaded in " + (System.currentTimeMillis() - start) + " ms");
    }

    /**
     * The first text resolved is cached, so a locale change after the first call is not picked up.
     * An unknown locale falls back to the EN entry, and if neither exists the method returns null.
     */
    private CharacterText getCharacterText() {
        if (text != null)
            return text;

        String locale = EngineService.getInstance().getCurrentLocale();
        text = texts.get(locale);

        if (text == null)
            text = texts.get("EN");

        return text;
    }

    @Override
    public String getName() {
        return getCharacterText().getName();
    }

    @Override
    public String getShortDescription() {
        return getCharacterText().getShortDescription();
    }

    @Override
    public String getDescription() {
        return getCharacterText().getDescription();
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public String getUrl() {
        // Unlike the image path, the archive path is always prefixed with the store URL.
        return CharacterManager.getStoreUrl() + url;
    }

    @Override
    public String getFilename() {
        // Example: revision 3 and uid abc give FILENAME_PREFIX + "3.abc" + FILENAME_POSTFIX, so
        // each revision gets a distinct file name.
        return CharacterManager.FILENAME_PREFIX + revision + "." + uid + CharacterManager.FILENAME_POSTFIX;
    }

    @Override
    public int getRevision() {
        return revision;
    }

    @Override
    public void onDownloadComplete() {
        state = 1;
    }
}
