/*
 * Contract for reading character files by relative path: open a stream, list the entries under a
 * path, or get a file descriptor for one entry.
 */
package com.norlaren.android.advisor.character.filesystems;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

public interface IFileSystem {
    public InputStream openInputStream(String url) throws IOException;

    public String[] getAssetsList(String path) throws IOException;

    public AssetFileDescriptor getAssetFileDescriptor(String path) throws IOException;
}
