/*
 * Geometry helpers for map code. They project a point onto a segment using raw longitude/latitude
 * degrees as flat coordinates, measure distance in whole meters with Android's
 * Location.distanceBetween, and step back from a segment's end in integer tile coordinates.
 */
package com.dorbevan.carrobot.amap.geometry;

import android.location.Location;

import com.dorbevan.ailbs.bean.GeoPoint;
import com.dorbevan.ailbs.bean.TilePoint;

public class GeoUtils {

    // 求点tp在线段sp-ep上的最近点
    public static GeoPoint nearestPointOnSegment(GeoPoint sp,GeoPoint ep,GeoPoint tp) {
        GeoPoint ret = null;
        double dx=ep.getLongitude()-sp.getLongitude();
        double dy=ep.getLatitude()-sp.getLatitude();
        // r is the dot product of (tp − sp) and (ep − sp); e.g. sp=(0,0), ep=(10,0), tp=(4,3)
        // gives r=40 against a squared length of 100, so the result is (4,0).
        double r=-(dy*(sp.getLatitude()-tp.getLatitude())+dx*(sp.getLongitude()-tp.getLongitude()));
        // This branch also catches sp equal to ep, where r is 0, so the division below never sees
        // a zero length.
        if(r<=0)
        {
            double x=sp.getLongitude();
            double y=sp.getLatitude();
            ret = new GeoPoint(x,y);
        }
        else if(r>=(dy*dy+dx*dx))
        {
            double x=ep.getLongitude();
            double y=ep.getLatitude();
            ret = new GeoPoint(x,y);
        }
        else
        {
            double x=sp.getLongitude()+r*dx/(dy*dy+dx*dx);
            double y=sp.getLatitude()+r*dy/(dy*dy+dx*dx);
            ret = new GeoPoint(x,y);
        }

        return ret;
    }

    /**
     * 根据经纬度计算的两点距离，单位为米
     */
    public static int distanceMeters(GeoPoint pt1, GeoPoint pt2){
        double lon1 = pt1.getLongitude();
        double lat1 = pt1.getLatitude();
        double lon2 = pt2.getLongitude();
        double lat2 = pt2.getLatitude();
        // results[0] holds the distance in meters; the cast drops the fraction.
        float[] results = new float[2];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return (int) results[0];
    }

    public static int distanceMeters(double lat1, double lon1,double lat2, double lon2) {
        float[] results = new float[2];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return (int) results[0];
    }

    /**
     * 从终点沿线段向起点方向后退distance得到的点，起点与终点重合时返回null
     */
    public static TilePoint retreatPoint(int startx, int starty, int endx, int endy, int distance) {
        TilePoint ptr = null;
        // The first factor is cast to double so the squared length is multiplied in double, not
        // int.
        double bc = (double) (endx - startx) * (endx - startx) + (double) (endy - starty) * (endy - starty);
        if (bc == 0) {
            ptr = null;
        } else {
            // Unit direction times distance; e.g. (0,0)→(3,4) with distance 5 gives offset (3,4)
            // and point (0,0), and a distance longer than the segment goes past the start.
            double X = (endx - startx) * distance / Math.sqrt(bc);// 偏移量
            double Y = (endy - starty) * distance / Math.sqrt(bc);// 偏移量
            int sx = (int) (endx - X);
            int sy = (int) (endy - Y);
            ptr = new TilePoint(sx, sy);
        }
        return ptr;
    }
}
