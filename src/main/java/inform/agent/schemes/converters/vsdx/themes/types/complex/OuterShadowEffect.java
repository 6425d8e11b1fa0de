package inform.agent.schemes.converters.vsdx.themes.types.complex;

import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.themes.VsdxColorProperties;
import inform.agent.schemes.converters.vsdx.themes.types.simple.FixedAngle;
import inform.agent.schemes.converters.vsdx.themes.types.simple.Percentage;
import inform.agent.schemes.converters.vsdx.themes.types.simple.PositiveCoordinate;
import inform.agent.schemes.converters.vsdx.themes.types.simple.PositiveFixedAngle;
import inform.agent.schemes.converters.vsdx.themes.types.simple.RectAlignment;

/**
 * When present specifies an outer shadow effect. Its generation specifies a solid object colored with the shadow color which is then
 * skewed by the horizontal and vertical skew factors, scaled by the two scaling factors with the center of the skewed shape as the center of
 * scaling. The scaled object is then blurred to create the fuzzy edge for the shadow. The blurred object is then offset the specified
 * distance in the specified direction relative to the original object. The alignment location specifies the location of the original object
 * relative to the generated shadow. It also affects the skewing and shifting of the shadow
 */
public class OuterShadowEffect extends ColorEffect 
{
	private final RectAlignment shadowAlignment;
	private final PositiveFixedAngle shadowDirection;
	private final PositiveCoordinate shadowOffsetDistance;
	private final FixedAngle horizontalSkew;
	private final FixedAngle verticalSkew;
	private final Percentage horizontalScalingFactor;
	private final Percentage verticalScalingFactor;
	private final PositiveCoordinate blurRadius;
	private final boolean rotateWithShape;

	public OuterShadowEffect(RectAlignment shadowAlignment, PositiveFixedAngle shadowDirection, PositiveCoordinate shadowOffsetDistance
			, FixedAngle horizontalSkew, FixedAngle verticalSkew, Percentage horizontalScalingFactor, Percentage verticalScalingFactor
			, PositiveCoordinate blurRadius, boolean rotateWithShape,VsdxColorProperties shadowColor)
	{
		super(shadowColor);

		this.shadowAlignment = shadowAlignment;
		this.shadowDirection = shadowDirection;
		this.shadowOffsetDistance = shadowOffsetDistance;
		this.horizontalSkew = horizontalSkew;
		this.verticalSkew = verticalSkew;
		this.horizontalScalingFactor = horizontalScalingFactor;
		this.verticalScalingFactor = verticalScalingFactor;
		this.blurRadius = blurRadius;
		this.rotateWithShape = rotateWithShape;
	}

	/**
	 * A cell is set only while it holds "Themed", so values set on the shape itself always win
	 * over the theme.
	 */
	@Override
	public void applyToShape(VsdxShape shape, String resolvedColor)
	{
		if ("Themed".equals(shape.ShdwForegnd))
		{
			shape.ShdwForegnd = effectColor.mergeColorWithStyles(resolvedColor);
		}

		if ("Themed".equals(shape.ShdwForegndTrans))
		{
			shape.ShdwForegndTrans = String.valueOf(effectColor.getAlpha());
		}

		if ("Themed".equals(shape.ShapeShdwBlur))
		{
			shape.ShapeShdwBlur = String.valueOf(blurRadius.getInches());
		}

		if ("Themed".equals(shape.ShdwPattern))
		{
			shape.ShdwPattern = "1";
		}

		if ("Themed".equals(shape.ShapeShdwShow))
		{
			shape.ShapeShdwShow = "2";
		}

		// Type 1 without horizontal skew, 2 with it. The oblique angle and scale factor below
		// branch on the same test, so the three cells always agree.
		if ("Themed".equals(shape.ShapeShdwType))
		{
			if (horizontalSkew.isZeroAngle())
			{
				shape.ShapeShdwType = "1";
			}
			else
			{
				shape.ShapeShdwType = "2";
			}
		}

		if ("Themed".equals(shape.ShapeShdwObliqueAngle))
		{
			double rads;

			if (horizontalSkew.isZeroAngle())
			{
				shape.ShapeShdwObliqueAngle = "0";
			}
			else
			{
				// Skew is folded into an oblique angle. Example: a 45° skew with vertical scale
				// 0.5 gives tan 1 / 0.5 = 2, so atan(2) ≈ 1.107 and the angle is -1.107 rad.
				rads = -Math.atan(Math.tan(horizontalSkew.getRadians()) / verticalScalingFactor.getFraction());
				shape.ShapeShdwObliqueAngle = String.valueOf(rads);
			}
		}

		if ("Themed".equals(shape.ShapeShdwScaleFactor))
		{
			double rads;
			double scale;

			if (horizontalSkew.isZeroAngle())
			{
				shape.ShapeShdwScaleFactor = "1.0";
			}
			else
			{
				rads = -Math.atan(Math.tan(horizontalSkew.getRadians()) / verticalScalingFactor.getFraction());
				// Same angle as above. With the 45° and 0.5 example, 0.5 / cos(-1.107) ≈ 0.5 /
				// 0.447 ≈ 1.118.
				scale = verticalScalingFactor.getFraction() / Math.cos(rads);
				shape.ShapeShdwScaleFactor = String.valueOf(scale);
			}
		}

		if ("Themed".equals(shape.ShapeShdwOffsetX))
		{
			double distX;
			// The cosine of a right angle is zero in exact math but not in double arithmetic. The
			// literal keeps a tiny residue out of the cell.
			if (shadowDirection.isRightAngle())
			{
				shape.ShapeShdwOffsetX = "0";
			}
			else
			{
				// Example: a 60° direction at 0.1 in gives X = 0.05 and Y = -0.0866, because Y
				// takes the negated sine.
				distX = Math.cos(shadowDirection.getRadians()) * shadowOffsetDistance.getInches();
				shape.ShapeShdwOffsetX = String.valueOf(distX);
			}
		}

		if ("Themed".equals(shape.ShapeShdwOffsetY))
		{
			double distY;
			// A zero angle has zero sine, so the literal avoids writing "-0.0".
			if (shadowDirection.isZeroAngle())
			{
				shape.ShapeShdwOffsetY = "0";
			}
			else
			{
				distY = -Math.sin(shadowDirection.getRadians()) * shadowOffsetDistance.getInches();
				shape.ShapeShdwOffsetY = String.valueOf(distY);
			}
		}
	}
}
