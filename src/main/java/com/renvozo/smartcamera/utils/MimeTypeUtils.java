package com.renvozo.smartcamera.utils;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * The MIME type of a file, from its extension.
 */
public class MimeTypeUtils {

    /**
     * The type the system knows for the file's extension; the camera's own photo and video
     * formats are known here too. Any other file gets the type that matches any file.
     */
    public static String getMimeType(String pFilePath) {
        String extension = "";
        // A null path gives an empty extension.
        int dot = pFilePath == null ? -1 : pFilePath.lastIndexOf('.');
        // The dot must come after the last '/', so a dot in a folder name gives no extension:
        // "/a.b/file" has none.
        if (dot >= 0 && dot > pFilePath.lastIndexOf('/')) {
            extension = pFilePath.substring(dot + 1).toLowerCase(Locale.US);
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type != null) {
            return type;
        }
        // Reached only when the system has no type for the extension.
        if ("jpg".equals(extension) || "jpeg".equals(extension)) {
            return "image/jpeg";
        } else if ("mp4".equals(extension)) {
            return "video/mp4";
        } else if ("mov".equals(extension)) {
            return "video/quicktime";
        }
        return "*/*";
    }
}
