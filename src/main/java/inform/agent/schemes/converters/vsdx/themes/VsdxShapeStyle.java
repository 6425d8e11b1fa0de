/*
 * Holds the style values resolved for one shape: fill, line, arrow, gradient and font settings,
 * mostly as strings. Each color string sits beside its VsdxColorProperties. Two lists collect the
 * color-bearing and plain effects that later get applied to the shape.
 */
package inform.agent.schemes.converters.vsdx.themes;

import inform.agent.schemes.converters.vsdx.themes.types.complex.ColorEffect;
import inform.agent.schemes.converters.vsdx.themes.types.complex.Effect;

import java.util.ArrayList;
import java.util.List;

public class VsdxShapeStyle
{
	public VsdxColorProperties FillForegroundProperties;
	public String FillForegroundColor;

	public VsdxColorProperties FillBackgroundProperties;
	public String FillBackgroundColor;

	public String FillPattern;

	public VsdxColorProperties LineProperties;
	public String LineColor;

	public String LineWeight;
	public String LineCap;
	public String LineCompoundType;
	public String Rounding;

	public String BeginArrow;
	public String BeginArrowSize;

	public String EndArrow;
	public String EndArrowSize;

	public String LinePattern;

	/**
	 * Unlike the effect lists below, the gradient lists start as null and stay so until someone
	 * assigns them.
	 */
	public List<VsdxColorProperties> gradientStopsProperties;
	public List<String> gradientStopColors;

	public String FillGradientDir;
	public String FillGradientAngle;
	public String FillGradientEnabled;

	public VsdxColorProperties FontProperties;
	public String FontColor;

	/**
	 * Both effect lists start empty, so effects can be added without a null check.
	 */
	public List<ColorEffect> colorEffects = new ArrayList<ColorEffect>();
	public List<Effect> effects = new ArrayList<Effect>();
}
