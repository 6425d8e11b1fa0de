/*
 * Turns EMF or WMF bytes into a PhxImage. isEmf and isWmf test the header so a caller can choose
 * parseEmfImage or parseWmfImage. Both parse the bytes with Apache POI and pass the picture's size
 * and its draw method to render. render sizes a white ARGB bitmap through pixels and draws the
 * picture into it, then stores the result twice: as 24-bit pixel data and as PNG content. The
 * engine given to the constructor is set on every image produced.
 */
package inform.agent.schemes.converters.vsdx;

import inform.adt.LittleEndian;
import inform.agent.schemes.PhxImage;
import inform.agent.schemes.SchemeEngine;
import inform.agent.schemes.SchemeUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.poi.hemf.usermodel.HemfPicture;
import org.apache.poi.hwmf.usermodel.HwmfPicture;

/**
 * Reads an EMF or WMF picture into an image holding its rendered bitmap. The metafile is drawn by
 * Apache POI at its own size (96 dots per inch); a picture without a size takes the extent given.
 */
public class EmfReader {
    /**
     * DEFAULT_PIXELS is the extent every EMF gets and the fallback when neither a size nor an
     * extent is known. MAX_PIXELS caps each side, so one bitmap holds at most 4096 x 4096 ARGB
     * pixels, about 64 MiB.
     */
    public static final int DEFAULT_PIXELS = 256;
    private static final int MAX_PIXELS = 4096;

    private final SchemeEngine engine;

    public EmfReader(SchemeEngine engine) {
        this.engine = engine;
    }

    /**
     * An EMR_HEADER record with the " EMF" signature.
     */
    public static boolean isEmf(byte[] bytes) {
        // 44 bytes are needed because the signature is read at offset 40; the first int must be
        // record type 1.
        return bytes != null && bytes.length >= 44 && LittleEndian.getInt(bytes, 0) == 1
            && LittleEndian.getInt(bytes, 40) == 0x464D4520;
    }

    /**
     * A placeable header, or a standard header of a memory or disk metafile.
     */
    public static boolean isWmf(byte[] bytes) {
        if (bytes == null || bytes.length < 18) {
            return false;
        }
        // A match on the first four bytes alone is enough to accept the bytes.
        if (LittleEndian.getInt(bytes, 0) == 0x9AC6CDD7) {
            return true;
        }
        // Three little-endian 16-bit words are built by hand from offsets 0, 2 and 4; the 18-byte
        // minimum above covers them and the placeable check.
        int type = (bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8;
        int headerSize = (bytes[2] & 0xFF) | (bytes[3] & 0xFF) << 8;
        int version = (bytes[4] & 0xFF) | (bytes[5] & 0xFF) << 8;
        return (type == 1 || type == 2) && headerSize == 9 && (version == 0x0100 || version == 0x0300);
    }

    public PhxImage parseEmfImage(byte[] bytes) throws IOException {
        HemfPicture picture = new HemfPicture(new ByteArrayInputStream(bytes));
        // EMF always passes DEFAULT_PIXELS, so an EMF without a usable size becomes a 256 x 256
        // bitmap.
        return render(picture.getSize(), DEFAULT_PIXELS, DEFAULT_PIXELS, picture::draw);
    }

    public PhxImage parseWmfImage(byte[] bytes, int extentX, int extentY) throws IOException {
        HwmfPicture picture = new HwmfPicture(new ByteArrayInputStream(bytes));
        // The caller's extent is used only when the picture has no size or one under a pixel.
        return render(picture.getSize(), extentX, extentY, picture::draw);
    }

    /**
     * Lets the draw methods of both POI picture types be passed as method references.
     */
    private interface Drawing {
        void draw(Graphics2D g, Rectangle2D bounds);
    }

    private PhxImage render(Dimension2D size, int extentX, int extentY, Drawing drawing) throws IOException {
        // A null size becomes 0 points, which pixels then replaces with the extent.
        int width = pixels(size == null ? 0 : size.getWidth(), extentX);
        int height = pixels(size == null ? 0 : size.getHeight(), extentY);
        BufferedImage bmp = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bmp.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The white fill comes first so areas the metafile leaves unpainted are white, not
            // transparent, in both outputs.
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            // The bounds cover the whole bitmap, so the picture is scaled to fill it.
            drawing.draw(g, new Rectangle2D.Double(0, 0, width, height));
        } finally {
            // Disposing in finally releases the graphics even when drawing throws.
            g.dispose();
        }
        PhxImage image = new PhxImage();
        image.setEngine(engine);
        image.Bmp = SchemeUtils.getImagePixels24(SchemeUtils.transformImageToABGR(bmp));
        image.BmpWidth = width;
        image.BmpHeight = height;
        // ImageSize stays 0 when no pixel data was produced.
        image.ImageSize = image.Bmp == null ? 0 : image.Bmp.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The PNG is encoded from the same ARGB bitmap; StoreImage is set only when encoding gave
        // bytes.
        ImageIO.write(bmp, "PNG", out);
        image.Content = out.toByteArray();
        image.StoreImage = image.Content.length > 0;
        return image;
    }

    /**
     * Points to pixels at 96 dots per inch; without a size the extent, or the default.
     */
    private static int pixels(double points, int extent) {
        // 96 pixels per 72 points: 72 pt gives 96 px, 595.3 pt gives 793.7, rounded to 794.
        double px = points * 96 / 72;
        // The negated test also catches NaN, not only values under one pixel.
        if (!(px >= 1)) {
            px = extent > 0 ? extent : DEFAULT_PIXELS;
        }
        // Clamped to 1..MAX_PIXELS; for example a 10000 px side becomes 4096.
        return (int) Math.max(1, Math.min(MAX_PIXELS, Math.round(px)));
    }
}
