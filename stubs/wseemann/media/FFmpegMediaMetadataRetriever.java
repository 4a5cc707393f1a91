// Stand-in for wseemann.media.FFmpegMediaMetadataRetriever (an FFmpeg-based metadata and frame
// retriever). Written from its caller, GalleryItemActivity: it hands on to
// android.media.MediaMetadataRetriever, with network urls opened as urls.
package wseemann.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Unlike the library, this offers no extractMetadata; file urls pass their decoded path and other
 * schemes open as urls without headers.
 */
public class FFmpegMediaMetadataRetriever {

    public static final int OPTION_CLOSEST_SYNC = MediaMetadataRetriever.OPTION_CLOSEST_SYNC;

    private final MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();

    public void setDataSource(String pPath) throws IllegalArgumentException {
        Uri uri = pPath == null ? null : Uri.parse(pPath);
        if (uri == null || uri.getScheme() == null) {
            mRetriever.setDataSource(pPath);
        } else if ("file".equals(uri.getScheme())) {
            mRetriever.setDataSource(uri.getPath());
        } else {
            mRetriever.setDataSource(pPath, new HashMap<String, String>());
        }
    }

    public Bitmap getFrameAtTime(long pTimeUs, int pOption) {
        return mRetriever.getFrameAtTime(pTimeUs, pOption);
    }

    public void release() {
        try {
            mRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
