/*
 * Kinds of figure geometry, from polylines and splines to images.
 */
package inform.agent.schemes.converters.odg.content;

public enum FigureType {

    POLYLINE, POLYGON, SPLINE, REGION, RECTANGLE, PARAGRAPH, ELLIPSE, IMAGE
}
