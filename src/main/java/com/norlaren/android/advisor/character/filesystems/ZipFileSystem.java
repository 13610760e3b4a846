/*
 * Reads character files from an expansion ZIP through ZipResourceFile, which the constructor opens
 * once. Stream and descriptor lookups first try the path as given. If nothing is found, they retry
 * with every forward slash turned into a backslash, so entries stored with either separator are
 * found.
 */
package com.norlaren.android.advisor.character.filesystems;

import android.content.res.AssetFileDescriptor;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.norlaren.android.advisor.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ZipFileSystem extends FileSystem {
    private ZipResourceFile zipResourceFile;

    public ZipFileSystem(String obbPath) throws IOException {
        Log.i(TAG, "Opening ZIP Filesystem: " + obbPath);
        zipResourceFile = new ZipResourceFile(obbPath);
    }

    @Override
    public String[] getAssetsList(String path) {
        if (zipResourceFile == null) {
            return null;
        }
        List<String> assetList = new ArrayList<>();
        for (ZipResourceFile.ZipEntryRO entry : zipResourceFile.getAllEntries()) {
            // This is a plain prefix match on the full entry name, so it also lists entries in
            // nested folders and entries whose names only begin with the same text, such as
            // charsX/a.png for path chars.
            if (entry.mFileName.startsWith(path)) {
                assetList.add(entry.mFileName);
            }
        }
        String[] result = new String[assetList.size()];
        for (int i = 0; i < assetList.size(); i++) {
            result[i] = assetList.get(i);
        }
        return result;
    }

    @Override
    public InputStream openInputStream(String path) throws IOException {
        if (zipResourceFile != null) {
            InputStream inputStream = zipResourceFile.getInputStream(path);
            if (inputStream != null) {
                return inputStream;
            } else {
                // The retry uses backslashes in place of slashes; a null from the retry is passed
                // straight back to the caller.
                return zipResourceFile.getInputStream(path.replace('/', '\\'));
            }
        }

        return null;
    }

    @Override
    public AssetFileDescriptor getAssetFileDescriptor(String path) {
        if (zipResourceFile != null) {
            AssetFileDescriptor descriptor = zipResourceFile.getAssetFileDescriptor(path);
            if (descriptor != null) {
                return descriptor;
            }

            path = path.replace('/', '\\');
            return zipResourceFile.getAssetFileDescriptor(path);
        }

        return null;
    }
}
