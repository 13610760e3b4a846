package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the APK expansion library's ZipResourceFile (not served): the entries of one zip,
 * their input streams, and file descriptors of entries stored uncompressed, read with java.util.zip
 * and the zip's central directory.
 */
public class ZipResourceFile {
    private static final int END_OF_CENTRAL_DIRECTORY = 0x06054b50;
    private static final int CENTRAL_DIRECTORY_ENTRY = 0x02014b50;

    private final File file;
    private final ZipFile zipFile;
    private final Map<String, ZipEntryRO> entries = new LinkedHashMap<>();

    public ZipResourceFile(String zipFileName) throws IOException {
        file = new File(zipFileName);
        zipFile = new ZipFile(file);
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            readCentralDirectory(raf);
        }
    }

    public ZipEntryRO[] getAllEntries() {
        return entries.values().toArray(new ZipEntryRO[0]);
    }

    /** The entry's uncompressed data, or null when the zip has no such entry. */
    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntry entry = zipFile.getEntry(assetPath);
        return entry == null ? null : zipFile.getInputStream(entry);
    }

    /** A descriptor of the entry's bytes inside the zip, or null when it is missing or compressed. */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        ZipEntryRO entry = entries.get(assetPath);
        if (entry == null || entry.mMethod != ZipEntry.STORED) {
            return null;
        }
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, entry.mOffset, entry.mUncompressedLength);
        } catch (IOException e) {
            return null;
        }
    }

    private void readCentralDirectory(RandomAccessFile raf) throws IOException {
        long length = raf.length();
        long eocd = -1;
        for (long pos = length - 22; pos >= Math.max(0, length - 22 - 65535); pos--) {
            raf.seek(pos);
            if (readInt(raf) == END_OF_CENTRAL_DIRECTORY) {
                eocd = pos;
                break;
            }
        }
        if (eocd < 0) throw new IOException("Not a zip file: " + file);
        raf.seek(eocd + 10);
        int count = readShort(raf);
        raf.seek(eocd + 16);
        long pos = readInt(raf) & 0xffffffffL;
        for (int i = 0; i < count; i++) {
            raf.seek(pos);
            if (readInt(raf) != CENTRAL_DIRECTORY_ENTRY) throw new IOException("Bad central directory: " + file);
            raf.seek(pos + 10);
            int method = readShort(raf);
            raf.seek(pos + 24);
            long uncompressed = readInt(raf) & 0xffffffffL;
            int nameLength = readShort(raf);
            int extraLength = readShort(raf);
            int commentLength = readShort(raf);
            raf.seek(pos + 42);
            long localHeader = readInt(raf) & 0xffffffffL;
            byte[] name = new byte[nameLength];
            raf.readFully(name);

            ZipEntryRO entry = new ZipEntryRO();
            entry.mFileName = new String(name, "UTF-8");
            entry.mMethod = method;
            entry.mUncompressedLength = uncompressed;
            raf.seek(localHeader + 26);
            entry.mOffset = localHeader + 30 + readShort(raf) + readShort(raf);
            entries.put(entry.mFileName, entry);
            pos += 46 + nameLength + extraLength + commentLength;
        }
    }

    private static int readShort(RandomAccessFile raf) throws IOException {
        return raf.read() | (raf.read() << 8);
    }

    private static int readInt(RandomAccessFile raf) throws IOException {
        return readShort(raf) | (readShort(raf) << 16);
    }

    public static final class ZipEntryRO {
        public String mFileName;
        public int mMethod;
        public long mOffset;
        public long mUncompressedLength;
    }
}
