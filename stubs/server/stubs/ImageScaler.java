// Stand-in image scaler, written from its callers (HubsWebImageView, TdiWebImageView):
// /imagescaler.php?src=<image URL>&w=<width>&h=<height>. The src URL is read from the stand-in
// files, stubs/data/<host>/<path>, and the image is resized to the size asked, keeping its aspect
// when only one side is given. TdiWebImageView puts its width inside src ("...png?w=300"); a size
// in src's own query is used when the scaler's query gives none.
package stubs;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

final class ImageScaler {

    private ImageScaler() {
    }

    static StandIns.Answer answer(Path data, String rawQuery) throws IOException {
        if (rawQuery == null || !rawQuery.startsWith("src=")) {
            return StandIns.Answer.text(400, "text/plain; charset=utf-8", "src missing");
        }
        // src runs to the first '&'; what follows are the scaler's own parameters.
        int amp = rawQuery.indexOf('&');
        String src = URLDecoder.decode(amp < 0 ? rawQuery.substring(4) : rawQuery.substring(4, amp),
                StandardCharsets.UTF_8);
        String params = amp < 0 ? "" : rawQuery.substring(amp + 1);
        if (src.startsWith("//")) {
            src = "http:" + src;
        }
        URI uri;
        try {
            uri = new URI(src.replace(" ", "%20"));
        } catch (Exception e) {
            return StandIns.Answer.text(400, "text/plain; charset=utf-8", "bad src");
        }
        if (uri.getHost() == null || uri.getPath() == null) {
            return StandIns.Answer.text(400, "text/plain; charset=utf-8", "bad src");
        }
        Path file = StandIns.inside(data.resolve(uri.getHost().toLowerCase()), uri.getPath());
        if (file == null || !Files.isRegularFile(file)) {
            return StandIns.Answer.notFound();
        }
        byte[] bytes = Files.readAllBytes(file);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        if (img == null) {
            return StandIns.Answer.text(415, "text/plain; charset=utf-8", "not an image");
        }

        int w = param(params, "w");
        int h = param(params, "h");
        if (w <= 0 && h <= 0 && uri.getRawQuery() != null) {
            w = param(uri.getRawQuery(), "w");
            h = param(uri.getRawQuery(), "h");
        }
        if (w <= 0 && h <= 0) {
            w = img.getWidth();
            h = img.getHeight();
        } else if (w <= 0) {
            w = Math.max(1, Math.round((float) img.getWidth() * h / img.getHeight()));
        } else if (h <= 0) {
            h = Math.max(1, Math.round((float) img.getHeight() * w / img.getWidth()));
        }

        boolean jpeg = file.getFileName().toString().toLowerCase().matches(".*\\.jpe?g");
        BufferedImage out = new BufferedImage(w, h, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ImageIO.write(out, jpeg ? "jpg" : "png", buf);
        return new StandIns.Answer(200, jpeg ? "image/jpeg" : "image/png", buf.toByteArray());
    }

    /** A whole-number parameter from a query, or 0 when absent or not a number. */
    private static int param(String query, String name) {
        for (String p : query.split("&")) {
            if (p.startsWith(name + "=")) {
                try {
                    return Integer.parseInt(p.substring(name.length() + 1).trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }
}
