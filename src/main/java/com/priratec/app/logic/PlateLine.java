/*
 * Mutable record of one line segment: endpoints, length, angle, coordinate sums and orientation.
 */
package com.priratec.app.logic;

import org.opencv.core.Point;

public class PlateLine {
    public double length;
    public double angle;
    public double sumX;
    public double sumY;
    public Point start;
    public Point end;
    public boolean isVertical;
    public static final int LEFT_LINE = 0;
    public static final int RIGHT_LINE = 1;
    public static final int TOP_LINE = 2;
    public static final int BOTTOM_LINE = 3;
    /**
     * Defaults to 0, which equals LEFT_LINE, until a caller assigns one of the four side
     * constants.
     */
    public int type;
}
