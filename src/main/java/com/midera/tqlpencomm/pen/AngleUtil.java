/*
 * Static helpers that shift pen dot coordinates according to the pen's tilt angle, and compute
 * angles from point coordinates. angleCheckX and angleCheckY change the Dot they are given: they
 * adjust its fractional part fx or fy and carry any overflow into the integer x or y. Both record
 * the angle of each PEN_DOWN dot in one static field, and angleCheckY applies that angle to every
 * later dot, so dots must arrive in stroke order. The AngleToOffset methods turn an angle into X/Y
 * offsets using cos or sin scaled by PenUtils constants.
 */
package com.midera.tqlpencomm.pen;

import android.util.Log;

import com.midera.tqlpencomm.bean.Dot;

public class AngleUtil {
	/**
	 * Static, so one value is shared by every caller and every stroke. It is 0 until the first
	 * PEN_DOWN dot is seen.
	 */
	private static int LastAngle=0;
	/**
	 * fx is shifted by 0, so only the carry happens. For example, angle 180 with fx -5 gives x-1
	 * and fx 95.
	 */
	public static Dot angleCheckX(Dot dot){ //X方向，左右纠偏
		if (dot.type == Dot.DotType.PEN_DOWN){
			LastAngle = dot.angle;
		}
		if (dot.angle>90 && dot.angle<=270)
		{
			dot.fx+=0;
			if (dot.fx<0){
				dot.x--;
				dot.fx+=100;
			}
		}else{
			dot.fx+=0;
			if (dot.fx>100){
				dot.x++;
				dot.fx-=100;
			}
		}
		return dot;
	}
	public static Dot angleCheckY(Dot dot){ //Y方向，前后纠偏
		if (dot.type == Dot.DotType.PEN_DOWN){
			LastAngle = dot.angle;
		}
		// Every dot after the stroke's PEN_DOWN takes that dot's angle, so the correction stays
		// the same across the whole stroke.
		if (LastAngle != dot.angle)
			dot.angle = LastAngle;
		if (dot.angle>=0 && dot.angle<90){
			if (dot.angle==0){
				dot.angle=1;
			}
			// Example: angle 45 gives (int)(3*13.333) = 39. With fy 20, fy becomes -19, which
			// borrows to y-1 and fy 81. At angle 1 the shift truncates to 0.
			dot.fy-=(int)((dot.angle/15f)*13.333333f);
			if (dot.fy<0){
				dot.y--;
				dot.fy+=100;
			}
		}else if(dot.angle>=90 && dot.angle<180){
			dot.fy-=(int)(((180-dot.angle)/15f)*13.333333f);
			if (dot.fy<0){
				dot.y--;
				dot.fy+=100;
			}
		}else if(dot.angle>=180 && dot.angle<270){
			// Example: angle 180 adds (int)(6*5) = 30. With fy 80, fy becomes 110, which carries
			// to y+1 and fy 10.
			dot.fy+=(int)(((270-dot.angle)/15f)*5f);
			if (dot.fy>100){
				dot.y++;
				dot.fy-=100;
			}
		}else {
			// Handles angles from 270 upward, and any angle outside 0..359.
			dot.fy+=(int)(((360-dot.angle)/15f)*5f);
			if (dot.fy>100){
				dot.y++;
				dot.fy-=100;
			}
		}
		return dot;
	}

	//角度转换横坐标补偿
	public static double AngleToOffsetX(int angle,int lensLength) {
		// lensLength is added to the angle in degrees before the cosine is taken.
		double offsetx = PenUtils.PENLEN_DISTANCE * Math.cos(((angle + lensLength) * Math.PI) / 180)/PenUtils.XDIST_PERUNIT;
		return offsetx;
	}
	public static double AngleToOffsetX(int angle)
	{
		Log.i("TAG", "PENLEN_DISTANCEX:" + PenUtils.PENLEN_DISTANCE);
		// Java's % keeps the sign, so a negative sum stays negative. cos and sin still accept it.
		double offsetx = PenUtils.PENLEN_DISTANCE * Math.cos((((angle+PenUtils.ANGLEOFFSET)%360) * Math.PI) / 180) / PenUtils.XDIST_PERUNIT;
		return offsetx;
	}

	public static double AngleToOffsetX(int angle,double lenlength)
	{
		double offsetx = lenlength * Math.cos((((angle+PenUtils.ANGLEOFFSET)%360) * Math.PI) / 180) / PenUtils.XDIST_PERUNIT;
		return offsetx;
	}

	//角度转换纵坐标补偿
	public static double AngleToOffsetY(int angle,int lensLength) {
		// The sine term is negated, so a positive sine gives a negative Y offset.
		double offsety = (-1.0) * (PenUtils.PENLEN_DISTANCE * Math.sin(((angle + lensLength) * Math.PI) / 180))/PenUtils.YDIST_PERUNIT;
		return offsety;
	}
	public static double AngleToOffsetY(int angle)
	{
		Log.i("TAG", "PENLEN_DISTANCEY:" + PenUtils.PENLEN_DISTANCE);
		double offsety = (-1.0) * (PenUtils.PENLEN_DISTANCE * Math.sin((((angle+PenUtils.ANGLEOFFSET)%360) * Math.PI) / 180)) / PenUtils.YDIST_PERUNIT;
		return offsety;
	}

	public static double AngleToOffsetY(int angle,double lenlength)
	{
		double offsety = (-1.0) * (lenlength * Math.sin((((angle+PenUtils.ANGLEOFFSET)%360) * Math.PI) / 180)) / PenUtils.YDIST_PERUNIT;
		return offsety;
	}

	public static double AngleToOffsetNewX(int angle) {
		Log.i("TAG", "PENLEN_DISTANCEX:" + PenUtils.PENLEN_DISTANCEX);
		double offsetx = PenUtils.PENLEN_DISTANCEX * Math.cos((((angle+PenUtils.ANGLEOFFSET)%360) * Math.PI) / 180)/PenUtils.XDIST_PERUNIT;
		return offsetx;
	}
	public static double AngleToOffsetNewY(int angle)
	{
		Log.i("TAG", "PENLEN_DISTANCEY:" + PenUtils.PENLEN_DISTANCEY);
		double offsety = (-1.0) * (PenUtils.PENLEN_DISTANCEY * Math.sin((((angle+PenUtils.ANGLEOFFSET)%360)* Math.PI) / 180))/PenUtils.YDIST_PERUNIT;
		return offsety;
	}

	/**
	 * Shortest separation around the circle: 350 and 10 differ by 340, which becomes 20.
	 */
	public static int AngleDifferent(int preAngle,int curAngle)
	{
		int different = Math.abs(preAngle - curAngle);
		if(different > 180)
			different = 360 - different;
		return different;
	}

	public static double getAngle(float x0, float y0, float x1, float y1, float x2, float y2) {
		double cita = 0;
		double dsx2 = Math.pow(x0 - x1, 2) + Math.pow(y0 - y1, 2);
		double dsy2 = Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2);
		double dsz2 = Math.pow(x0 - x2, 2) + Math.pow(y0 - y2, 2);
		double m = (Math.sqrt(dsx2) + Math.sqrt(dsy2) + Math.sqrt(dsz2)) / 2;
		// Heron's formula gives the triangle area s. 2s divided by the two sides meeting at
		// (x1,y1) is the sine of the angle there, so asin returns 0..90 degrees. Coincident points
		// give NaN, and Math.round turns that into 0.
		double s = Math.sqrt(m * (m - Math.sqrt(dsx2)) * (m - Math.sqrt(dsy2)) * (m - Math.sqrt(dsz2)));
		cita = Math.asin(2 * s / (Math.sqrt(dsx2) * Math.sqrt(dsy2)));
		cita = Math.round(cita * 180 / 3.14);
		return cita;
	}

	public static float AngleDifferentNew(float preAngle,float curAngle)
	{
		// Plain absolute difference with no wrap-around, unlike AngleDifferent.
		float different = Math.abs(preAngle - curAngle);
		return different;
	}


	public static int PointsAngle(float x1, float y1, float x2, float y2)
	{
		// atan2 gives a direction in -180..180 degrees, truncated toward zero.
		return (int)((Math.atan2(y2 - y1, x2 - x1) / Math.PI) * 180);
	}

	public static float PointsAngleNew(float x1, float y1, float x2, float y2)
	{
		float fx = x2 - x1;
		float fy = y2 - y1;
		// Replaces a zero dx so the slope can be computed. A vertical segment then gives about 90.
		if (fx == 0)
			fx = 0.001f;
		float f1 = fy / fx;
		return (float)(Math.abs((Math.atan(f1)/Math.PI*180)));//0-90度，上下均有
}

	//计算夹角
	public static double getAngleAMB(double x1, double y1, double x2, double y2)
	{
		// Angle between the two vectors, from their dot product, in 0..180 degrees. A zero vector
		// gives NaN.
		double angleA = Math.acos((x1*x2+y1*y2)/(Math.sqrt(x1*x1+y1*y1)*Math.sqrt(x2*x2+y2*y2)))*180/Math.PI;
		return angleA;
	}

	/**
	 * The vertex is (curX,curY). For example, last (1,0), cur (0,0) and more (0,1) give 90.
	 */
	public static double GetAngleAMB(double lastX,double lastY,double curX,double curY,double moreX, double moreY)
	{
		double k1X = lastX - curX;
		double k1Y = lastY - curY;
		double k2X = moreX - curX;
		double k2Y = moreY - curY;

		double angleA = Math.acos((k1X*k2X+k1Y*k2Y)/(Math.sqrt(k1X*k1X+k1Y*k1Y)*Math.sqrt(k2X*k2X+k2Y*k2Y)))*180/Math.PI;
		return angleA;
	}

}
