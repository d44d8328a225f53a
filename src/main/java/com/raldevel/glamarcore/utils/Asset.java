/*
 * Describes one downloadable item by its URL and a type tag; plain files also carry a name and
 * suffix. The two-argument constructor leaves those two fields null, while the three-argument one
 * sets them and fixes the type to FILE.
 */
package com.raldevel.glamarcore.utils;

public class Asset {
    String url;
    String fileName;
    String fileSuffix;
    private String libraryName;
    Type assetType;

    public enum Type {
        IMAGE, LIBRARY, FILE
    }

    public Asset(String url, Type assetType) {
        this.url = url;
        this.assetType = assetType;
    }

    public Asset(String url, String fileName, String fileSuffix) {
        this.url = url;
        this.fileName = fileName;
        this.fileSuffix = fileSuffix;
        this.assetType = Type.FILE;
    }

    public Type getAssetType() {
        return assetType;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileSuffix() {
        return fileSuffix;
    }

    public String getLibraryName() {
        return libraryName;
    }
}
