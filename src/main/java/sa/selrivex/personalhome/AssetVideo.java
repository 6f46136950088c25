/*
 * Serves one bundled MP4 asset to a web view request and answers both plain GETs and GETs for a
 * single byte range. response checks the URL, reads the asset's length and parses any Range
 * header. It then skips the stream to the start offset and wraps it in Limited, so exactly the
 * requested number of bytes is sent. Refusals and errors become empty 416 or 404 responses built
 * by empty.
 */
package sa.selrivex.personalhome;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AssetVideo {
  /**
   * Accepts only one explicit range that has a start, like bytes=200- or bytes=200-499; suffix
   * forms such as bytes=-500 and multiple ranges do not match.
   */
  private static final Pattern RANGE =
      Pattern.compile("bytes=([0-9]+)-([0-9]*)");

  static WebResourceResponse response(Context context, WebResourceRequest request) {
    try {
      String path = request.getUrl().getPath();
      // A request that fails the scheme, host or path check yields null, which leaves it to the
      // caller.
      if (!"https".equals(request.getUrl().getScheme())) return null;
      if (!"home.local".equals(request.getUrl().getHost())) return null;
      if (path == null || !path.matches("/motion53-rain[.]mp4")) return null;
      String assetPath = path.substring(1);
      long length;
      // openFd supplies the total length; it fails for compressed assets, and that failure, like
      // any other, ends in the 404 catch.
      try (AssetFileDescriptor descriptor = context.getAssets().openFd(assetPath)) {
        length = descriptor.getLength();
      }
      long start = 0;
      long end = length - 1;
      String ranged = request.getRequestHeaders().get("Range");
      // Both spellings are tried because the header map is looked up by exact key.
      if (ranged == null) ranged = request.getRequestHeaders().get("range");
      if (ranged != null) {
        Matcher match = RANGE.matcher(ranged);
        if (!match.matches()) return empty(416, "Range Not Satisfiable");
        start = Long.parseLong(match.group(1));
        if (!match.group(2).isEmpty()) end = Math.min(end, Long.parseLong(match.group(2)));
        // With length 1000: bytes=200- gives 200–999, bytes=900-5000 clamps the end to 999, and
        // bytes=1000- or bytes=500-100 is refused with 416; a start too large for a long throws
        // and becomes 404.
        if (start > end || start >= length) return empty(416, "Range Not Satisfiable");
      }
      InputStream input = context.getAssets().open(assetPath, AssetManager.ACCESS_STREAMING);
      long skipped = 0;
      // skip may move fewer bytes than asked, so it loops; a zero or negative step means the start
      // cannot be reached.
      while (skipped < start) {
        long result = input.skip(start - skipped);
        if (result <= 0) {
          input.close();
          return empty(416, "Range Not Satisfiable");
        }
        skipped += result;
      }
      long contentLength = end - start + 1;
      var headers = new HashMap<String, String>();
      headers.put("Accept-Ranges", "bytes");
      headers.put("Content-Length", Long.toString(contentLength));
      headers.put("Cache-Control", "private, max-age=86400");
      // For 200–999 of 1000 this reads bytes 200-999/1000, alongside Content-Length 800.
      if (ranged != null) headers.put("Content-Range", "bytes " + start + "-" + end + "/" + length);
      return new WebResourceResponse(
          "video/mp4",
          null,
          ranged != null ? 206 : 200,
          ranged != null ? "Partial Content" : "OK",
          headers,
          new Limited(input, contentLength));
    } catch (Exception error) {
      return empty(404, "Not Found");
    }
  }

  /**
   * Response with no headers and a zero-length body, used for every refusal.
   */
  static WebResourceResponse empty(int status, String reason) {
    return new WebResourceResponse(
        "text/plain",
        "UTF-8",
        status,
        reason,
        new HashMap<>(),
        new ByteArrayInputStream(new byte[0]));
  }

  /**
   * Caps reads at remaining so the body ends at the range end even though the asset stream goes
   * on; closing it closes the wrapped asset stream.
   */
  static final class Limited extends FilterInputStream {
    long remaining;

    Limited(InputStream input, long remaining) {
      super(input);
      this.remaining = remaining;
    }

    @Override
    public int read() throws IOException {
      if (remaining <= 0) return -1;
      int value = super.read();
      if (value >= 0) remaining--;
      return value;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
      if (remaining <= 0) return -1;
      // The request size is clamped to remaining; the int cast cannot overflow because the minimum
      // never exceeds count.
      int read = super.read(buffer, offset, (int) Math.min(count, remaining));
      if (read > 0) remaining -= read;
      return read;
    }
  }
}
