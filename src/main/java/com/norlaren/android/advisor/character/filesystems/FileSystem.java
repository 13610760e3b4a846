/*
 * Shared base for the asset and ZIP file systems; it adds only a log tag.
 */
package com.norlaren.android.advisor.character.filesystems;

public abstract class FileSystem implements IFileSystem {
    protected static final String TAG = "FileSystem";
}
