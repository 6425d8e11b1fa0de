package inform.agent.schemes.converters.vsdx.themes.types.complex;

import inform.agent.schemes.converters.vsdx.VsdxShape;
import inform.agent.schemes.converters.vsdx.themes.types.simple.FixedAngle;
import inform.agent.schemes.converters.vsdx.themes.types.simple.Percentage;
import inform.agent.schemes.converters.vsdx.themes.types.simple.PositiveCoordinate;
import inform.agent.schemes.converters.vsdx.themes.types.simple.PositiveFixedAngle;
import inform.agent.schemes.converters.vsdx.themes.types.simple.PositiveFixedPercentage;
import inform.agent.schemes.converters.vsdx.themes.types.simple.RectAlignment;

/**
 * When present specifies an reflection effect for a given shape. Specifies a repeat of a shape’s image or fill, where the repeat flips
 * (reflects) the image or fill about the edge of its shape of origin. The size and opacity of the repeat is determined by the starting
 * position and opacity, and its ending position and opacity. The distance of the repeat from the replaced shape and its blur level
 * relative to the size of the reflection can also be specified.
 */
public class ReflectionEffect implements Effect 
{
	/**
	 * Only blur, distance, start opacity and end position reach the shape. The other fields are
	 * only kept.
	 */
	private final RectAlignment reflectionAlignment;
	private final PositiveCoordinate blurRadius;
	private final PositiveFixedAngle direction;
	private final PositiveCoordinate distance;
	private final PositiveFixedAngle fadeDirection;
	private final PositiveFixedPercentage startOpacity;
	private final PositiveFixedPercentage startPosition;
	private final PositiveFixedPercentage endOpacity;
	private final PositiveFixedPercentage endPosition;
	private final boolean rotateWithShape;
	private final FixedAngle horizontalSkew;
	private final FixedAngle verticalSkew;
	private final Percentage horizontalRatio;
	private final Percentage verticalRatio;

	public ReflectionEffect(RectAlignment reflectionAlignment, PositiveCoordinate blurRadius, PositiveFixedAngle direction
			, PositiveCoordinate distance, PositiveFixedAngle fadeDirection, PositiveFixedPercentage startOpacity
			, PositiveFixedPercentage startPosition, PositiveFixedPercentage endOpacity, PositiveFixedPercentage endPosition
			, boolean rotateWithShape, FixedAngle horizontalSkew, FixedAngle verticalSkew, Percentage horizontalRatio, Percentage verticalRatio)
	{
		this.reflectionAlignment = reflectionAlignment;
		this.blurRadius = blurRadius;
		this.direction = direction;
		this.distance = distance;
		this.fadeDirection = fadeDirection;
		this.startOpacity = startOpacity;
		this.startPosition = startPosition;
		this.endOpacity = endOpacity;
		this.endPosition = endPosition;
		this.rotateWithShape = rotateWithShape;
		this.horizontalSkew = horizontalSkew;
		this.verticalSkew = verticalSkew;
		this.horizontalRatio = horizontalRatio;
		this.verticalRatio = verticalRatio;
	}

	/**
	 * A cell is filled only while it holds "Themed". This effect has no color, so unlike
	 * ColorEffect no resolved color is passed in.
	 */
	@Override
	public void applyToShape(VsdxShape shape)
	{
		if ("Themed".equals(shape.ReflectionTrans))
			shape.ReflectionTrans = String.valueOf((1.0 - startOpacity.getFraction()));

		if ("Themed".equals(shape.ReflectionBlur))
			shape.ReflectionBlur = String.valueOf(blurRadius.getInches());

		if ("Themed".equals(shape.ReflectionSize))
			shape.ReflectionSize = String.valueOf(endPosition.getFraction());

		if ("Themed".equals(shape.ReflectionDist))
			shape.ReflectionDist = String.valueOf(distance.getInches());
	}
}
