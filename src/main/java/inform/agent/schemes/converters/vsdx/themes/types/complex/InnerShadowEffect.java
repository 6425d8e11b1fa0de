/*
 * Applies an inner shadow from a theme to a shape's shadow cells. Only cells whose value is
 * exactly "Themed" get overwritten, so values set on the shape itself win. Color, transparency and
 * blur come from the effect's color and blur radius. Pattern, visibility, type, oblique angle,
 * scale and offsets get fixed constants.
 */
package inform.agent.schemes.converters.vsdx.themes.types.complex;

import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.themes.VsdxColorProperties;
import inform.agent.schemes.converters.vsdx.themes.types.simple.PositiveCoordinate;
import inform.agent.schemes.converters.vsdx.themes.types.simple.PositiveFixedAngle;

/**
 * When present specifies an inner shadow effect. This effect is the same as the outer shadow effect, except there is little to no drop shadow,
 * so the shadow is confined to the edges of the shape
 */
public class InnerShadowEffect extends ColorEffect
{
	private final PositiveFixedAngle shadowDirection;
	private final PositiveCoordinate shadowOffsetDistance;
	private final PositiveCoordinate blurRadius;

	public InnerShadowEffect(PositiveFixedAngle shadowDirection, PositiveCoordinate shadowOffsetDistance, PositiveCoordinate blurRadius
			,VsdxColorProperties shadowColor)
	{
		super(shadowColor);

		this.shadowDirection = shadowDirection;
		this.shadowOffsetDistance = shadowOffsetDistance;
		this.blurRadius = blurRadius;
	}

	@Override
	public void applyToShape(VsdxShape shape, String resolvedColor)
	{
		// The equals call on the literal means a null cell is simply skipped rather than throwing.
		if ("Themed".equals(shape.ShdwForegnd))
		{
			// effectColor is inherited from ColorEffect; it merges the caller's resolved color
			// with its own color styles.
			shape.ShdwForegnd = effectColor.mergeColorWithStyles(resolvedColor);
		}

		if ("Themed".equals(shape.ShdwForegndTrans))
			shape.ShdwForegndTrans = String.valueOf(effectColor.getAlpha());

		// The blur radius is written in inches, as a decimal string.
		if ("Themed".equals(shape.ShapeShdwBlur))
			shape.ShapeShdwBlur = String.valueOf(blurRadius.getInches());

		if ("Themed".equals(shape.ShdwPattern))
			shape.ShdwPattern = "1";

		if ("Themed".equals(shape.ShapeShdwShow))
			shape.ShapeShdwShow = "2";

		if ("Themed".equals(shape.ShapeShdwType))
			shape.ShapeShdwType = "3";

		if ("Themed".equals(shape.ShapeShdwObliqueAngle))
			shape.ShapeShdwObliqueAngle = "0";

		// Unlike the outer shadow, the scale factor here is the fixed string "0.0", not one
		// computed from skew.
		if ("Themed".equals(shape.ShapeShdwScaleFactor))
			shape.ShapeShdwScaleFactor = "0.0";

		// Both offsets are zero, so the shadow stays at the shape's own edges rather than being
		// shifted.
		if ("Themed".equals(shape.ShapeShdwOffsetX))
			shape.ShapeShdwOffsetX = "0";

		if ("Themed".equals(shape.ShapeShdwOffsetY))
			shape.ShapeShdwOffsetY = "0";
	}
}
