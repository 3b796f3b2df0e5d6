package jp.tordenor.mapsgrandprix;

import com.google.android.gms.maps.model.LatLng;

/**
 * Converts between latitude/longitude pairs in degrees and ground distance in metres or compass
 * bearing in degrees.
 */
public class CalcDistance {
    // 赤道半径[m]
    static final long RR = 6378137 ;

    /**
     * ２点間の距離を求める
     * @param ido1 １つ目の緯度
     * @param keido1 １つ目の経度
     * @param ido2 ２つ目の緯度
     * @param keido2 ２つ目の経度
     * @return 距離[m]
     */
    public static double getDistance(double ido1, double keido1, double ido2, double keido2) {
        double theta = keido1 - keido2;
        double dist = Math.sin(deg2rad(ido1))
                * Math.sin(deg2rad(ido2))
                + Math.cos(deg2rad(ido1))
                * Math.cos(deg2rad(ido2))
                * Math.cos(deg2rad(theta));

        // acos gives the central angle in radians, and converting it to degrees lets the next line
        // scale by arc degrees.
        // Rounding can lift the sum just above 1 for equal points, where acos would give NaN.
        dist = rad2deg(Math.acos(Math.min(dist, 1.0)));
        // One degree of arc counts as 60 nautical miles, which is 60 * 1.1515 statute miles, times
        // 1609.344 m per mile, so 1 degree comes to about 111,190 m.
        dist = dist * 60 * 1.1515 * 1609.344;
        return dist;
    }

    /**
     * ２点間の距離を求める
     * @param p1 位置情報１
     * @param p2 位置情報２
     * @return 距離[m]
     */
    public static double getDistance(LatLng p1, LatLng p2) {
        return getDistance(p1.latitude, p1.longitude, p2.latitude, p2.longitude);
    }

    /**
     * ２点間の角度を求める
     * @param p1 位置情報１
     * @param p2 位置情報２
     * @return 方位角[度]
     */
    public static double getDegree(LatLng p1, LatLng p2) {
        double deg = 0.0;
        double x = 0.0;
        double y = 0.0;
        double dx = p2.longitude - p1.longitude;
        double dy = p2.latitude - p1.latitude;

        // x is the east-west span, shrunk by cos(latitude) because meridians converge, and y is
        // the north-south span. Absolute deltas keep atan within 0 to 90 degrees.
        x = RR * Math.cos(deg2rad(p1.latitude)) * deg2rad(Math.abs(dx));
        y = RR * deg2rad(Math.abs(dy));

        if (x != 0.0)
            deg = rad2deg(Math.atan(x/y));

        // The signs of dx and dy move the 0 to 90 result into a 0 to 360 bearing clockwise from
        // north; a step along an axis gives 0, 90, 180 or 270.
        if (dx >= 0.0 && dy < 0.0)
            deg = 180.0 - deg;
        else if (dx < 0.0 && dy <= 0.0)
            deg = deg + 180.0;
        else if (dx < 0.0 && dy > 0.0)
            deg =  360.0 - deg;

        return deg;
    }

    /**
     * ラジアンを度に変換
     * @param radian ラジアン
     * @return 度
     */
    private static double rad2deg(double radian) {
        return ((180 / Math.PI) * radian);
    }

    /**
     * 度をラジアンに変換
     * @param degrees 度
     * @return ラジアン
     */
    public static double deg2rad(double degrees) {
        return ((Math.PI / 180) * degrees);
    }
}
