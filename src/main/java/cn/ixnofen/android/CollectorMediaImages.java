/*
 * Decodes a thumbnail of a photo or video URI on the AsyncTask thread pool and posts the Bitmap to
 * a callback on the main thread. Photos are scaled to fit size on newer platforms, or subsampled
 * by powers of two on older ones. Videos use a frame scaled by the retriever or by hand.
 */
package cn.ixnofen.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

/** 缩略图解码放到主线程之外，结果回到主线程回调。 */
final class CollectorMediaImages {
    private CollectorMediaImages() {
    }

    static void read(Context context, Uri uri, boolean video, int size,
            Consumer<Bitmap> callback) {
        // If decoding throws an IOException or RuntimeException, null is posted instead of a
        // Bitmap.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = video ? videoFrame(context, uri, size) : photo(context, uri, size);
            } catch (IOException | RuntimeException ignored) {
            }
            // Copied into an effectively final local so the posted lambda can capture it.
            Bitmap result = bitmap;
            new Handler(Looper.getMainLooper()).post(() -> callback.accept(result));
        });
    }

    private static Bitmap photo(Context context, Uri uri, int size) throws IOException {
        if (Build.VERSION.SDK_INT >= 28) {
            ImageDecoder.Source source = ImageDecoder.createSource(context.getContentResolver(), uri);
            return ImageDecoder.decodeBitmap(source, (decoder, info, ignored) -> {
                int width = info.getSize().getWidth();
                int height = info.getSize().getHeight();
                // Capping the ratio at 1 prevents upscaling; e.g. 4000x3000 with size 400 gives
                // 0.1 and a 400x300 target, while 300x200 stays as is.
                float ratio = Math.min(1f, size / (float) Math.max(width, height));
                // Math.max(1, …) keeps a very thin image from rounding one side to zero.
                decoder.setTargetSize(Math.max(1, Math.round(width * ratio)),
                    Math.max(1, Math.round(height * ratio)));
            });
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This pass only reads dimensions. The pixel decode below opens a second stream because
        // this one has been consumed.
        bounds.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample while the longer side would still exceed twice size. For 4000 px and
        // size 400: 4000/4=1000>800, then 4000/8=500, so inSampleSize is 8.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > size * 2) {
            options.inSampleSize *= 2;
        }
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(input, null, options);
        }
    }

    private static Bitmap videoFrame(Context context, Uri uri, int size) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            if (Build.VERSION.SDK_INT >= 27) {
                // Time -1 asks the retriever for a representative frame, scaled to fit within size
                // by size.
                return retriever.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    size, size);
            }
            Bitmap frame = retriever.getFrameAtTime();
            // On older versions, a frame that already fits is returned unchanged, and a missing
            // frame is returned as null.
            if (frame == null || Math.max(frame.getWidth(), frame.getHeight()) <= size) return frame;
            float ratio = size / (float) Math.max(frame.getWidth(), frame.getHeight());
            Bitmap scaled = Bitmap.createScaledBitmap(frame,
                Math.max(1, Math.round(frame.getWidth() * ratio)),
                Math.max(1, Math.round(frame.getHeight() * ratio)), true);
            // The full-size frame is recycled once the smaller copy exists, freeing its memory
            // early.
            frame.recycle();
            return scaled;
        } finally {
            // Released on every path, including when setDataSource throws.
            retriever.release();
        }
    }
}
