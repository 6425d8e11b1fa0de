package inform.agent.schemes;

import inform.adt.DateTime;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.agent.Core;
import inform.agent.schemes.converters.vsdx.VsdxCharacter;
import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.VsdxUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import javax.imageio.ImageIO;


public class VsdxReader
    {

    private boolean isEmbeddingsVsdx = false; //По умолчанию
    private double userId = 0;


    private SchemeEngine engine;
	

    private double modifiedTime;	//время изм. схемы (генерируется при изменении userId)

    private boolean currentLayerColor = false;
    private double currentPageScale;
    private double koefScale = 1;

    private double currentLayerID = 0;


    /**
     * Adds one centered or edge-snapped label. It is skipped for invalid shapes, parents that
     * already have an AttributeDef, and a lone open polyline of at most 4 vertices.
     */
    private void addTextToMaster( VsdxShape shape, GraphicBlock parent ) //Добавление текста в общем стиле
        {
        if( shape == null || parent == null || parent.Objects == null || parent.Objects.isEmpty() ) return;

        if( shape.InvalidConverting ) return;   //Сущность катастрофически не понимает геометрию фигуры, нет смысла пытаться подписать

        for(BaseGraphic bg: parent.Objects)
            if( bg instanceof AttributeDef ) return;

        if( parent.Objects.size() == 1 )
            {
            BaseGraphic bg = parent.Objects.get(0);
            // Polygon and Region are excluded, so filled figures still get a label.
            if( bg instanceof Polyline && !(bg instanceof Polygon) && !(bg instanceof Region) && ((Polyline)bg).getVerticesCount() <= 4 ) return;
            }
        AttributeDef lAtt = new AttributeDef();

        VsdxCharacter shapeCharacter = shape.getCharacter( shape.PreferredCharacterIX );
        String lFontName = shapeCharacter.Font; //Font
        double lFontSize = VsdxUtils.convertDouble(shapeCharacter.Size, shape ); //Font
        byte lFontStyle = (byte)(int)VsdxUtils.convertDouble(shapeCharacter.Style, shape ); //Style
        // Биты начертания: 1, 2, 4 из Style, 8 - зачёркивание
        byte lfStyle = 0;
        if( (lFontStyle & 1) == 1 ) lfStyle |= 1;
        if( (lFontStyle & 2) == 2 ) lfStyle |= 2;
        if( (lFontStyle & 4) == 4 ) lfStyle |= 4;
        if( "1".equals( shapeCharacter.Strikethru ) ) lfStyle |= 8;
        double lFontScale = VsdxUtils.convertDouble(shapeCharacter.FontScale, shape ); //FontScale
        // With layer coloring on, the font color is left null.
        Color lFontColor = this.currentLayerColor ? null : shape.parseColor( shapeCharacter.Color ); //Color

        lAtt.setCaption( "Атрибут 1" );
        lAtt.setEngine( engine );
        lAtt.ID = Core.generateId();

        double currentScale = this.isEmbeddingsVsdx? this.koefScale : this.currentPageScale;   //В зависимости от того, какая страница Visio(embedded или нет) применяется масштаб.

        double lFontHeight = roundWithTol( currentScale * SchemeUtils.inchToMM( lFontSize ), 0.1, false );
        if( lFontHeight > 0 )
            {
            lAtt.lfHeight = lFontHeight;
            }
        // Font scales outside 0.01 to 6 leave WidthScale at its default.
        if( lFontScale >= 0.01 && lFontScale <= 6 )
            {
            lAtt.WidthScale = lFontScale;
            }



        lAtt.Lines = new Paragraph.Lines();
        lAtt.Lines.Engine = engine;

        if( lFontName != null ) lAtt.Lines.FontName = lFontName;
        lAtt.Lines.FontSize = SchemeUtils.inchToPT( lFontSize );

        lAtt.Lines.FontStyle = lfStyle;
        lAtt.Lines.FontColor = lFontColor;

        lAtt.Align = 2;
        lAtt.LayerID = currentLayerID;

        boolean isTextTransformRow = shape.hasTextTransform();
        BaseGraphic.RealPoint lSize = shape.getShapeSizeMM();
        BaseGraphic.RealPoint lTextSize = isTextTransformRow ? new BaseGraphic.RealPoint( inchToMM( shape.TxtWidth, shape ), inchToMM( shape.TxtHeight, shape ) ) : new BaseGraphic.RealPoint( lSize );
        RectTextLine line = new RectTextLine();
        line.Text = " "; //Заглушка для генерации верной стартовой позиции
        lAtt.Lines.add( line );
        lAtt.Lines.applyFontToLines();
        // The label height is 1.3 times the font height, or 5 mm when no height is known, times
        // the width scale. Example: 3.5 mm at scale 1 gives 4.55 mm, so SideX is 2.275.
        double lAttSideY = lAtt.WidthScale * (lAtt.lfHeight > 0 ? 1.3 * lAtt.lfHeight : 5);
        lAtt.SideX = lAttSideY / 2;
        line.SideX = lAtt.SideX;
        line.SideY = lAtt.SideY;
        if( isTextTransformRow )
            {
            lAtt.genDistRadius( true );
            double lTextPinX = VsdxUtils.convertDouble(shape.TxtPinX, shape );
            double lTextPinY = VsdxUtils.convertDouble(shape.TxtPinY, shape );
            double lTextLocX = VsdxUtils.convertDouble(shape.TxtLocPinX, shape );
            double lTextLocY = VsdxUtils.convertDouble(shape.TxtLocPinY, shape );
            // Pin minus local pin gives the text box's lower-left corner; adding half the text
            // size moves it to the center.
            double lTextX = SchemeUtils.inchToMM( lTextPinX - lTextLocX ) + 0.5 * lTextSize.X;
            double lTextY = SchemeUtils.inchToMM( lTextPinY - lTextLocY ) + 0.5 * lTextSize.Y;
            VsdxUtils.VsdxTransformProps props = VsdxUtils.getTransformPropsMM( shape, lSize, null, false );
            AffineTransform TM = props.genTransform( true, true, true, true );
            double[] pt = new double[2];
            pt[0] = lTextX - 0.5 * lSize.X;
            // The point is made relative to the shape center, with Y negated, before the shape
            // transform is applied.
            pt[1] = -lTextY + 0.5 * lSize.Y;
            pt = SchemeEngine.MulPointsTM( TM, pt );
            pt[0] -= parent.OrgX;
            pt[1] -= parent.OrgY;
            BiPredicate<Double, Double> SnapToParent = ( PtX, PtY ) ->
                {
                // The angle is rounded to the nearest quarter turn, so 92° gives axis 1 and 268°
                // gives axis 3.
                int lAxis = (int)(Math.round( props.Angle / 90 ) % 4);
                lAtt.OrgX = PtX;
                boolean lHorz = (lAxis == 0 || lAxis == 2);
                double lMinPtX = parent.MinPtX;
                double lMinPtY = parent.MinPtY;
                double lMaxPtX = parent.MaxPtX;
                double lMaxPtY = parent.MaxPtY;
                double lSidesX = lMaxPtX - lMinPtX;
                double lSidesY = lMaxPtY - lMinPtY;
                double lOrgY;
                if( lHorz )
                    {
                    double tol = 1e-6;
                    // The label is centered instead when the point lies inside the parent's
                    // vertical extent and the label height fits both parent sides.
                    if( tol + Math.abs( PtY ) < 0.5 * lSidesY && tol + lAttSideY < lSidesY && tol + lAttSideY < lSidesX ) return false;
                    // Outside that extent, the label goes below the bottom edge if the point is
                    // negative, and at the top edge otherwise.
                    lOrgY = PtY < 0 ? -0.5 * lSidesY - lAttSideY : 0.5 * lSidesY;
                    if( lAxis == 2 ) lOrgY += lAttSideY;
                    }
                else
                    {
                    lOrgY = 0.5 * lAtt.SideX;
                    if( lAxis == 1 ) lOrgY = -lOrgY;
                    }
                lAtt.OrgY = lOrgY;
                // A rotation is stored only for axes other than 0.
                if( lAxis != 0 )
                    {
                    if( lAtt.TransProps == null ) lAtt.TransProps = new TransformProps();
                    lAtt.TransProps.Angle = lAxis * 90;
                    }
                return true;
                };
            if( !SnapToParent.test( pt[0], pt[1] ) )
                {
                lAtt.Inscribe = true; //Позиционируемся по центру
                }
            }
        else
            {
            lAtt.Inscribe = true; //Позиционируемся по центру
            }
        // Inscribed labels are not auto-sized.
        if( lAtt.Inscribe ) lAtt.AutoSize = false;
        parent.Objects.add( lAtt );
        }

    private static BufferedImage getTransformedImage(BufferedImage image, double scaleX,
                                           double scaleY, double tX, double tY) 
        {
        if (image == null) 
            {
            return null;
            }
        AffineTransform transform = new java.awt.geom.AffineTransform();
        // The translation is set after the scale, so the offsets are multiplied by the scale. The
        // result keeps the source size, so anything moved outside it is cut off.
        if (!(scaleX == 1.0 && scaleY == 1.0)) 
            {
            transform.scale(scaleX, scaleY);
            }
        if (!(tX == 0 && tY == 0)) 
            {
            transform.translate(tX, tY);
            }
        AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_BILINEAR);
        // A source of TYPE_CUSTOM cannot be used here, because BufferedImage rejects that type.
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
        op.filter(image, result);
        return result;
        }



    /**
     * Returns null when there is no data, a zero image size, or the bytes cannot be decoded.
     */
    private PhxImage convertBitmapShape( VsdxShape shape, BaseGraphic.RealPoint sizeShape )
        {
        if( shape == null || shape.foreignData == null ) return null;
        final byte[] bytes = shape.foreignData.getRawData();
        if( bytes == null || bytes.length == 0 ) return null;

        double imgWidth = inchToMM( shape.ImgWidth, shape ); //Ширина в миллиметрах(MM) масштаб независимо
        double imgHeight = inchToMM( shape.ImgHeight, shape ); //Высота в миллиметрах(MM) масштаб независимо
        if( imgWidth == 0 || imgHeight == 0 ) return null;

        double imgOffsetX = inchToMM( shape.ImgOffsetX, shape ); //Смещение(OffsetX) в миллиметрах(MM) масштаб независимо
        double imgOffsetY = inchToMM( shape.ImgOffsetY, shape ); //Смещение(OffsetY) в миллиметрах(MM) масштаб независимо

        assert sizeShape != null;

        BiPredicate<Double, Double> IsEqual = ( v1, v2 ) -> Double.compare( v1, v2 ) == 0;

        PhxImage image = new PhxImage();
        image.setEngine( engine );

        // This reduces to: the image size differs from the shape, or either offset is nonzero. A
        // zero shape or image size never transforms.
        boolean needTransform =
                !IsEqual.test( sizeShape.X, 0.0 ) && !IsEqual.test( sizeShape.Y, 0.0 )
                        && !IsEqual.test( imgWidth, 0.0 )
                        && !IsEqual.test( imgHeight, 0.0 )
                        && (!IsEqual.test( imgWidth, sizeShape.X )
                        || !IsEqual.test( imgHeight, sizeShape.Y )
                        || IsEqual.test( imgWidth, sizeShape.X )
                        && !IsEqual.test( imgOffsetX, 0.0 )
                        || IsEqual.test( imgHeight, sizeShape.Y )
                        && !IsEqual.test( imgOffsetY, 0.0 ));


        if( !needTransform )
            {
            String imageType =
                    shape.foreignData.hasAttribute( "CompressionType" )
                            ? shape.foreignData.getAttribute( "CompressionType" ) : "BMP";

            // Original bytes are kept only for JPEG and PNG. Other formats, and any transformed
            // image, are re-encoded as PNG below. A missing CompressionType counts as BMP.
            image.StoreImage = "JPEG".equalsIgnoreCase( imageType )
                    || "JPG".equalsIgnoreCase( imageType )
                    || "PNG".equalsIgnoreCase( imageType );
            if( image.StoreImage ) image.Content = bytes;
            }

        java.awt.image.BufferedImage bmp = null;
        try( ByteArrayInputStream inputStream = new ByteArrayInputStream( bytes ) )
            {
            bmp = ImageIO.read( inputStream );
            }
        catch( IOException ex )
            {
            String message = "Ошибка при получении контента картинки";
            Core.logger.error( message, ex );
            putStateLog( message + ": " + ex.getMessage() );
            }
        if( bmp == null ) return null; //Дальше нечего продолжать

        // Pixels are converted to ABGR first so that pixel extraction sees one layout.
        bmp = SchemeUtils.transformImageToABGR( bmp );

        if( needTransform )
            {
            // Crops are fractions of the image width. Example: width 100, offset -20 and shape 50
            // give a left crop of 0.2 and a right crop of 0.3.
            if( imgOffsetX < 0 ) image.LeftCropPercentage = -imgOffsetX / imgWidth;
            if( sizeShape.X - imgOffsetX < imgWidth )
                {
                image.RightCropPercentage = 1 - (sizeShape.X - imgOffsetX) / imgWidth;
                }
            if( imgOffsetX > 0 )
                {
                // A positive offset starts the image inside the shape, so the origin moves right
                // and the shape narrows, but never beyond the image width.
                sizeShape.X -= imgOffsetX;
                image.OrgX += imgOffsetX;
                if( sizeShape.X > imgWidth ) sizeShape.X = imgWidth;
                }
            else if( sizeShape.X - imgOffsetX > imgWidth ) sizeShape.X = imgWidth + imgOffsetX;

            if( imgOffsetY < 0 ) image.BottomCropPercentage = -imgOffsetY / imgHeight;
            if( sizeShape.Y - imgOffsetY < imgHeight )
                {
                image.TopCropPercentage = 1 - (sizeShape.Y - imgOffsetY) / imgHeight;
                }

            if( imgOffsetY > 0 )
                {
                sizeShape.Y -= imgOffsetY;
                // Y offsets move the origin the opposite way to X offsets.
                image.OrgY -= imgOffsetY;
                if( sizeShape.Y > imgHeight ) sizeShape.Y = imgHeight;
                }
            else if( sizeShape.Y - imgOffsetY > imgHeight ) sizeShape.Y = imgHeight + imgOffsetY;
            }

        if( bmp != null ) //Всегда так, но пусть
            {
            image.Bmp = SchemeUtils.getImagePixels24( bmp );
            image.BmpHeight = (int)bmp.getHeight();
            image.BmpWidth = (int)bmp.getWidth();
            if( image.Bmp != null ) image.ImageSize = image.Bmp.length;

            // If encoding fails, the error is logged and the image is returned without content.
            if( image.Content == null )
                {
                try( ByteArrayOutputStream outputStream = new ByteArrayOutputStream() )
                    {
                    ImageIO.write( bmp, "PNG", outputStream );
                    outputStream.flush();
                    image.Content = outputStream.toByteArray();
                    image.StoreImage = image.Content.length > 0;
                    }
                catch( Exception ex )
                    {
                    String message = "Ошибка при сохранении контента картинки";
                    Core.logger.error( message, ex );
                    putStateLog( message + ": " + ex.getMessage() );
                    }
                }
            }
        // The sides are taken after the crop adjustments above.
        image.SideX = sizeShape.X;
        image.SideY = sizeShape.Y;

        image.initClipPoints();

        return image;
        }
		
    private BufferedImage correctShiftCut( BufferedImage image, int offX, int offY, int cutW, int cutH )
        {
        if( image == null ) return null;

        int w = image.getWidth();
        int h = image.getHeight();
        // If nothing needs shifting and the image is at least the cut size, the same instance is
        // returned.
        if( offX >= 0 && offY >= 0 && w >= cutW && h >= cutH )
            return image;

        int[] imgPixels = image.getRGB( 0, 0, w, h, null, 0, w );
        int[] pixels = new int[ cutW * cutH ];
        // Uncovered area stays opaque white.
        java.util.Arrays.fill( pixels, 0xffffffff );

        BufferedImage result = new BufferedImage( cutW, cutH, image.getType() );
        // Only negative offsets shift the source right or down. The caller must keep w plus shift
        // within cutW and h plus shift within cutH. Example: offX -3 and width 10 need cutW of at
        // least 13.
        int shiftX = ( offX < 0 ) ? -offX : 0;
        int shiftY = ( offY < 0 ) ? -offY : 0;

        for( int y = 0; y < h; y++ )
            {
            for( int x = 0; x < w; x++ )
                {
                pixels[(y + shiftY) * cutW + x + shiftX] = imgPixels[y * w + x];
                }
            }

        result.setRGB( 0, 0, cutW, cutH, pixels, 0, cutW );
        return result;
        }
		
    private void rotateWithoutChildren( GraphicBlock block, double angle )
       {
        if( angle == 0 ) return;
        assert block != null;
        BiFunction<BaseGraphic.RealPoint, Double, BaseGraphic.RealPoint> rotatePoint = ( point, angleDeg ) ->
            {
            double x = point.X;
            double y = point.Y;
            double modV = Math.sqrt( x * x + y * y );
            double angV;
            if( Math.abs( x ) <= BaseGraphic.FloatTolerance )
                {
                angV = y >= 0 ? Math.PI / 2 : -Math.PI / 2;
                }
            else
                {
                // Using the absolute value of x keeps atan in the right half-plane. Negative x is
                // then mirrored. Example: (0,5) turned 90° gives about (-5,0).
                angV = Math.atan( y / (Math.abs( x )) );
                }
            if( x < 0 ) angV = Math.PI - angV;
            angV += angleDeg * Math.PI / 180;
            x = modV * Math.cos( angV );
            y = modV * Math.sin( angV );

            return new BaseGraphic.RealPoint( x, y );
            };

        if( block.TransProps == null ) block.TransProps = new TransformProps();

        int cnt = (block.Objects == null) ? 0 : block.Objects.size();
        BaseGraphic obj;
        for( int i = 0; i < cnt; i++ )
            {
            obj = block.Objects.get( i );
            if( obj.TransProps == null ) obj.TransProps = new TransformProps();
            // Each child is counter-rotated in angle and position, so its drawn orientation stays
            // the same when the block turns.
            obj.TransProps.Angle -= angle;
            if( Math.abs( obj.OrgX ) > BaseGraphic.FloatTolerance || Math.abs( obj.OrgY ) > BaseGraphic.FloatTolerance )
                {
                BaseGraphic.RealPoint p = rotatePoint.apply( new BaseGraphic.RealPoint( obj.OrgX, obj.OrgY ), -angle );
                obj.OrgX = p.X;
                obj.OrgY = p.Y;
                }
            }
        // The bounds are recomputed from the counter-rotated children before the block's own angle
        // is raised.
        block.minMaxPt( false, true );
        block.TransProps.Angle += angle;
        }
		
	
	 private boolean emptyText( String text )
        {
        // Whitespace-only text counts as empty.
        return text == null || text.replaceAll( "\\s+", "" ).isEmpty();
        }
		 
	/**
	 * The size is measured with an identity transform, antialiasing and fractional metrics. A null
	 * font, or null or empty text, gives (0,0).
	 */
	public static BaseGraphic.RealPoint calcTextSize( Font font, String text )
        {
        BaseGraphic.RealPoint p = new BaseGraphic.RealPoint(); //0,0
        if( font != null && text != null && !text.isEmpty() )
            {
            AffineTransform affinetransform = new AffineTransform();
            FontRenderContext frc = new FontRenderContext( affinetransform, true, true );
            Rectangle2D stringBounds = font.getStringBounds( text, frc );
            p.X = stringBounds.getWidth();
            p.Y = stringBounds.getHeight();
            }
        return p;
        }
		
	public void setUserId( double userId )
        {
        this.userId = userId;
        // Every call refreshes the modified time, even when the id is unchanged.
        this.modifiedTime = DateTime.currentDateTime();
        }

    }
