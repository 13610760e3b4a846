/*
 * Reads character files from the app's bundled assets under a fixed base folder. Each relative
 * path passed in is joined to that folder with File.separator before AssetManager lists it, opens
 * it as a stream or opens a file descriptor for it.
 */
package com.norlaren.android.advisor.character.filesystems;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AssetsFileSystem extends FileSystem {

    private Context context;
    private String path;

    public AssetsFileSystem(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    private String processPath(String url) {
        return path + File.separator + url;
    }

    @Override
    public String[] getAssetsList(String path) throws IOException {
        String fullPath = processPath(path);
        String[] assets = context.getAssets().list(fullPath);
        if (assets == null) {
            return null;
        }
        for (int i = 0; i < assets.length; i++) {
            // AssetManager lists bare names, so each one is prefixed with the requested relative
            // path rather than the base folder; for example, path chars and entry a.png give
            // chars/a.png.
            assets[i] = path + "/" + assets[i];
        }
        return assets;
    }

    @Override
    public InputStream openInputStream(String path) throws IOException {
        String fullPath = processPath(path);
        return context.getAssets().open(fullPath);
    }

    @Override
    public AssetFileDescriptor getAssetFileDescriptor(String path) throws IOException {
        String fullPath = processPath(path);
        return context.getAssets().openFd(fullPath);
    }
}
