package inform.agent.schemes;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

/**
 * A bitmap in the box: Bmp holds 24-bit pixels of BmpWidth by BmpHeight (rows bottom-up, each
 * padded to 4 bytes); Content holds the original JPEG or PNG, or a PNG of the pixels, when
 * StoreImage. The crops are fractions of the picture cut off at each side.
 */
public class PhxImage extends Image {

    static final int TAG_BMP_WIDTH = 50;
    static final int TAG_BMP_HEIGHT = 51;
    static final int TAG_BMP = 52;
    static final int TAG_CONTENT = 53;
    static final int TAG_LEFT_CROP = 54;
    static final int TAG_RIGHT_CROP = 55;
    static final int TAG_TOP_CROP = 56;
    static final int TAG_BOTTOM_CROP = 57;
    static final int TAG_CONTRAST = 58;
    static final int TAG_BRIGHTNESS = 59;
    static final int TAG_GAMMA = 60;

    public int BmpWidth = 0;
    public int BmpHeight = 0;
    public byte[] Bmp = null;
    public int ImageSize = 0;
    public boolean StoreImage = false;
    public byte[] Content = null;
    public double LeftCropPercentage = 0d;
    public double RightCropPercentage = 0d;
    public double TopCropPercentage = 0d;
    public double BottomCropPercentage = 0d;
    /** 0..100, 50 leaves the picture as it is */
    public double Contrast = 50d;
    public double Brightness = 50d;
    public double Gamma = 1d;
    /** the visible part of the picture in own coordinates: its four corners */
    public RealPoints ClipPoints = new RealPoints();

    @Override
    public int shapeType() {
        return 218;
    }

    /**
     * The visible part is the box; the crops say which part of the picture it shows.
     */
    public void initClipPoints() {
        ClipPoints = new RealPoints();
        for (int i = 0; i < 4; i++)
            ClipPoints.add(new RealPoint(getVertexX(i), getVertexY(i)));
    }

    @Override
    protected void writeExtraTagged(TaggedWriter w) throws IOException {
        super.writeExtraTagged(w);
        w.putInt32(TAG_BMP_WIDTH, BmpWidth);
        w.putInt32(TAG_BMP_HEIGHT, BmpHeight);
        if (StoreImage && Content != null)
            w.putRaw(TAG_CONTENT, Content);
        else if (Bmp != null)
            w.putRaw(TAG_BMP, Bmp);
        if (LeftCropPercentage != 0d)
            w.putDouble(TAG_LEFT_CROP, LeftCropPercentage);
        if (RightCropPercentage != 0d)
            w.putDouble(TAG_RIGHT_CROP, RightCropPercentage);
        if (TopCropPercentage != 0d)
            w.putDouble(TAG_TOP_CROP, TopCropPercentage);
        if (BottomCropPercentage != 0d)
            w.putDouble(TAG_BOTTOM_CROP, BottomCropPercentage);
        if (Contrast != 50d)
            w.putDouble(TAG_CONTRAST, Contrast);
        if (Brightness != 50d)
            w.putDouble(TAG_BRIGHTNESS, Brightness);
        if (Gamma != 1d)
            w.putDouble(TAG_GAMMA, Gamma);
    }

    @Override
    protected void readExtraTagged(SchemeParser parser, TaggedReader r, int tag) throws IOException {
        switch (tag) {
            case TAG_BMP_WIDTH:
                BmpWidth = r.getInt();
                break;
            case TAG_BMP_HEIGHT:
                BmpHeight = r.getInt();
                break;
            case TAG_BMP:
                Bmp = r.getRaw();
                ImageSize = Bmp.length;
                break;
            case TAG_CONTENT:
                Content = r.getRaw();
                StoreImage = true;
                break;
            case TAG_LEFT_CROP:
                LeftCropPercentage = r.getDouble();
                break;
            case TAG_RIGHT_CROP:
                RightCropPercentage = r.getDouble();
                break;
            case TAG_TOP_CROP:
                TopCropPercentage = r.getDouble();
                break;
            case TAG_BOTTOM_CROP:
                BottomCropPercentage = r.getDouble();
                break;
            case TAG_CONTRAST:
                Contrast = r.getDouble();
                break;
            case TAG_BRIGHTNESS:
                Brightness = r.getDouble();
                break;
            case TAG_GAMMA:
                Gamma = r.getDouble();
                break;
            default:
                super.readExtraTagged(parser, r, tag);
                break;
        }
    }

    @Override
    protected void afterParse() {
        super.afterParse();
        initClipPoints();
    }
}
