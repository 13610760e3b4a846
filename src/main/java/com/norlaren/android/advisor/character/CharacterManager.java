/*
 * Keeps track of the selected advisor character and serves its files through one shared
 * IFileSystem: the built-in character comes from app assets, any other from the highest-revision
 * "char.<revision>.<code>.obb" archive in the package directory. openPackage must succeed before
 * the IFileSystem methods are used, since they delegate to the opened file system. A separate
 * CharacterData list, started by createCharacterDataList and filled by loadCharactersList, gets
 * its states from the current selection and the archives on disk. selectCharacter switches
 * packages, stores the choice in default shared preferences, clears bitmap and animation caches
 * and reloads the engine.
 */
package com.norlaren.android.advisor.character;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.norlaren.android.advisor.AdvisorApplication;
import com.norlaren.android.advisor.animations.AnimationBase;
import com.norlaren.android.advisor.animations.BitmapLoader;
import com.norlaren.android.advisor.character.data.BuiltinCharacterData;
import com.norlaren.android.advisor.character.data.CharacterData;
import com.norlaren.android.advisor.character.data.ExternalCharacterData;
import com.norlaren.android.advisor.character.filesystems.AssetsFileSystem;
import com.norlaren.android.advisor.character.filesystems.FileSystem;
import com.norlaren.android.advisor.character.filesystems.IFileSystem;
import com.norlaren.android.advisor.character.filesystems.ZipFileSystem;
import com.norlaren.android.advisor.service.EngineService;
import com.norlaren.android.advisor.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Manages all advisor packages: loads data from xml list, reads package directory, opens packages
 * 
 * @see {@link FileSystem}
 * 
 */
public class CharacterManager implements IFileSystem {
  /**
   * States given to CharacterData entries by updateCharacterListStates; STATE_DOWNLOADING is not
   * set anywhere in this class.
   */
  public static final int STATE_ACTIVE = 0;
  public static final int STATE_READY = 1;
  public static final int STATE_NOT_READY = 2;
  public static final int STATE_OUTDATED = 3;
  public static final int STATE_DOWNLOADING = 4;

  private static final String TAG = "CharacterManager";

  /**
   * getCharactersListUrl appends CHARACTERS_FILE with no separator, so this default and any value
   * stored under PREF_STORE_URL must end with "/".
   */
  public static final String STORE_URL = "https://s3.amazonaws.com/com.advisor.advisor.advisor/";
  public static final String PREF_STORE_URL = "pref_store_url";

  public static final String STORAGE_PATH = File.separator + "Android" + File.separator + "obb"
      + File.separator;

  /**
   * Archive names are FILENAME_PREFIX + revision + "." + code + FILENAME_POSTFIX; both parsers cut
   * the code at length minus 4, the length of FILENAME_POSTFIX.
   */
  public static final String FILENAME_PREFIX = "char.";
  public static final String FILENAME_POSTFIX = ".obb";

  /**
   * The built-in character, always opened from assets and used as the fallback when the selected
   * package cannot be opened.
   */
  public static final String DEFAULT_CHARACTER_ID = "com.advisor.advisor.advisor";

  public static final String CHARACTERS_FILE = "characters.xml";
  public static final String PREFS = "pref_character";

  private Context context;

  /**
   * Created lazily by getInstance with the application context, so the singleton does not hold on
   * to the caller's activity.
   */
  private static CharacterManager instance = null;

  // для получения файлов из zip или assets
  private FileSystem fileSystem;

  private String currentCharacter;
  /**
   * Null until createCharacterDataList runs and again after destroyCharacterDataList;
   * loadCharactersList, updateCharacterListStates and the getters need it non-null.
   */
  private List<CharacterData> characterDataList;

  public static CharacterManager getInstance(Context context) {
    if (instance == null) {
      instance = new CharacterManager(context.getApplicationContext());
    }
    return instance;
  }

  public CharacterManager(Context context) {
    this.context = context;

    // name of currently selected package
    currentCharacter =
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(
            PREFS, DEFAULT_CHARACTER_ID);
  }

  /**
   * Opens the package only once; later calls return true at once. If the selected package fails,
   * the default becomes current in memory only, and the stored preference keeps the old code.
   */
  public boolean openPackage() {
    if (fileSystem != null) {
      return true;
    }

    if (!openPackage(currentCharacter)) {
      Log.w(TAG, "Failed to open character " + currentCharacter);
      // falling back to default character
      currentCharacter = DEFAULT_CHARACTER_ID;
      return openPackage(DEFAULT_CHARACTER_ID);
    }

    return true;

  }

  /**
   * Assigns fileSystem only on success, so on a missing archive or an IOException the previously
   * opened file system stays in place and selectCharacter can fail without losing it.
   */
  private boolean openPackage(String characterCode) {
    if (DEFAULT_CHARACTER_ID.equals(characterCode)) {
      Log.d(TAG, "Opening default character");
      fileSystem = new AssetsFileSystem(context, characterCode);
    }

    else // external package: opening from obb file
    {
      String filename = findTopRevisionFilename(characterCode);
      if (filename == null) {
        Log.w(TAG, "Failed to find package for code " + characterCode);
        return false;
      }

      String path = getSaveFilePath(context) + File.separator + filename;
      try {
        fileSystem = new ZipFileSystem(path);
        Log.d(TAG, "Character package file opened: " + path);
      } catch (IOException e) {
        Log.e(TAG, "Failed to open package: " + path);
        e.printStackTrace();
        return false;
      }
    }

    return true;
  }

  /**
   * Search for top revision filename for specified character code
   * 
   * @param characterCode
   * @return Filename for specified character code or null if no filenames found
   */
  private String findTopRevisionFilename(String characterCode) {
    // Any revision of 0 or more replaces the starting -1.
    String characterFilename = null;
    int topRevision = -1;

    File dir = new File(getSaveFilePath(context));
    // list returns null when the directory is missing or unreadable, which means no package.
    String[] files = dir.list();
    if (files == null) {
      return null;
    }

    /*
     * Searching through each file. Preparing the file name to be parsed: separation of the
     * prefix/revision/code/filename. Example: "char.1.com.advisor.advisor.advisor.obb"
     */
    for (String filename : files) {
      // prefix stated, postfix ended?
      if (filename.startsWith(FILENAME_PREFIX) && filename.endsWith(FILENAME_POSTFIX)) {

        // For "char.1.com.advisor.advisor.advisor.obb" the scan stops at index 6, so the revision
        // is the substring 5..6, "1", and the code runs from 7 to length minus 4,
        // "com.advisor.advisor.advisor".
        int revisionEndsAt = FILENAME_PREFIX.length();
        while (filename.charAt(revisionEndsAt) != '.') {
          revisionEndsAt++;
        }

        int rev = -1;
        String code = null;
        try {
          // parsing revision
          rev =
              Integer.parseInt(filename.substring(FILENAME_PREFIX.length(), revisionEndsAt));
          code = filename.substring(revisionEndsAt + 1, filename.length() - 4);

        } catch (NumberFormatException e) {
          // An empty, non-numeric or out-of-int-range revision skips the file.
          continue;
        }
        Log.d(TAG, "File: " + filename + " revision found: " + rev + " code found: " + code);

        if (characterCode.equals(code) == false) {
          continue;
        }

        // Strict comparison keeps the first file listed among equal revisions, and dir.list gives
        // no guaranteed order.
        if (topRevision < rev) {
          topRevision = rev;
          characterFilename = filename;
        }
      }
    }

    return characterFilename;
  }

  /**
   * Returns false with no effect when the code is already current or its package cannot be opened.
   * The new package is open before the caches are cleared and engine.reloadCore runs; apply writes
   * the preference asynchronously.
   */
  public boolean selectCharacter(String characterCode, EngineService engine) {
    Log.d(TAG, "Selecting character: " + characterCode);
    if (characterCode.equals(currentCharacter)) {
      return false;
    }

    if (openPackage(characterCode) == false) {
      return false;
    }

    currentCharacter = characterCode;

    // keeping in prefs
    SharedPreferences.Editor editor =
        PreferenceManager.getDefaultSharedPreferences(engine).edit();
    editor.putString(PREFS, currentCharacter);
    editor.apply();

    // Cached bitmaps and animations from the previous package are dropped before the reload.
    BitmapLoader.releaseCache();
    AnimationBase.cleanupCache();

    engine.reloadCore();
    return true;
  }

  /**
   * Init created characters data list to operate with characters data
   */
  public void createCharacterDataList() // NO_UCD
  {
    // The built-in character is always entry 0 and must exist before loadCharactersList appends
    // external ones.
    characterDataList = new ArrayList<>();
    CharacterData data = new BuiltinCharacterData();
    characterDataList.add(data);
  }

  public void destroyCharacterDataList() // NO_UCD
  {
    characterDataList = null;
  }

  /**
   * Load list of available characters from xml node list, prepare each character's data and
   * update their states
   * 
   * @param charactersNode
   * @param context
   */
  public void loadCharactersList(Element charactersNode, Context context) {

    NodeList nodeList = charactersNode.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node node = nodeList.item(i);
      // Whitespace text and comments between tags are skipped; only elements become
      // ExternalCharacterData.
      if (node.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }

      characterDataList.add(new ExternalCharacterData((Element) nodeList.item(i)));
    }

    // A failing prepare is logged and its entry stays in the list with its earlier state.
    for (CharacterData data : characterDataList) {
      try {
        data.prepare(context);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    updateCharacterListStates();
  }

  /**
   * Marks the current character active and resets the others, then raises states from the archives
   * on disk. For an entry with revision 3, "char.2.<code>.obb" gives OUTDATED even if active, and
   * "char.3.<code>.obb" gives READY if not active. Archives matching no entry are ignored, and
   * with several archives for one code the last listed decides.
   */
  public void updateCharacterListStates() {

    Log.d(TAG, "Updating character list... Current character: " + currentCharacter);

    // current character is active, the others get their states reset
    for (CharacterData data : characterDataList) {
      if (data.getUid().equals(currentCharacter)) {
        data.setState(STATE_ACTIVE);
      } else {
        data.resetState();
      }
    }

    // directory may not exist
    File dir = new File(getSaveFilePath(context));
    String[] files = dir.list();
    if (files == null) {
      return;
    }

    for (String filename : files) {
      // prefix stated, postfix ended?
      if (filename.startsWith(FILENAME_PREFIX) && filename.endsWith(FILENAME_POSTFIX)) {

        int revisionEndsAt = FILENAME_PREFIX.length();
        while (filename.charAt(revisionEndsAt) != '.') {
          revisionEndsAt++;
        }

        int rev = -1;
        String code = null;
        try {
          // parsing revision
          rev =
              Integer.parseInt(filename.substring(FILENAME_PREFIX.length(), revisionEndsAt));
          code = filename.substring(revisionEndsAt + 1, filename.length() - 4);

        } catch (NumberFormatException e) {
          continue;
        }
        Log.d(TAG, "File: " + filename + " revision found: " + rev + " code found: " + code);

        final CharacterData data = getCharacterData(code);
        if (data != null) {
          if (rev < data.getRevision()) {
            data.setState(STATE_OUTDATED);
          } else if (data.getState() != STATE_ACTIVE) {
            data.setState(STATE_READY);
          }
        }
      }
    }
  }


  public int getCharacterDataCount() {
    return characterDataList.size();
  }

  public CharacterData getCharacterData(int index) {
    return characterDataList.get(index);
  }

  /**
   * Linear search; returns null when no uid matches, and uid must be non-null.
   */
  public CharacterData getCharacterData(String uid) {
    for (int i = 0; i < characterDataList.size(); i++) {
      if (uid.equals(characterDataList.get(i).getUid())) {
        return characterDataList.get(i);
      }
    }
    return null;
  }

  /**
   * Get the path to the stored files
   * 
   * @param context
   * @return path of the package directory on external storage
   */
  static public String getSaveFilePath(Context context) { // NO_UCD (use default)
    // External storage root + "/Android/obb/" + package name, with no trailing separator, so
    // callers add File.separator before a file name.
    return Environment.getExternalStorageDirectory().toString() + STORAGE_PATH
        + context.getPackageName();
  }

  // - IFileSystem methods:
  @Override
  public String[] getAssetsList(String path) throws IOException {
    return fileSystem.getAssetsList(path);
  }

  @Override
  public InputStream openInputStream(String path) throws IOException {
    return fileSystem.openInputStream(path);
  }

  @Override
  public AssetFileDescriptor getAssetFileDescriptor(String path) throws IOException {
    return fileSystem.getAssetFileDescriptor(path);
  }

  public static String getCharactersListUrl() {
    return getStoreUrl() + CHARACTERS_FILE;
  }

  /**
   * The store address: the setting PREF_STORE_URL, by default STORE_URL.
   */
  public static String getStoreUrl() {
    return PreferenceManager.getDefaultSharedPreferences(AdvisorApplication.getInstance())
        .getString(PREF_STORE_URL, STORE_URL);
  }

}
