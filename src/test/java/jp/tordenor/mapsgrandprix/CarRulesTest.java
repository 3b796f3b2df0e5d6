/*
 * Checks CarPerformance's speed rules and CalcDistance's geometry as plain unit tests, without
 * Robolectric. The acceleration cases sit on both sides of each band edge at 30, 70, 200 and 300.
 * The pedal cases start from set speeds and weights, and the geometry cases use points one degree
 * apart.
 */
package jp.tordenor.mapsgrandprix;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

/** The speed and heading rules that the drive rests on. */
public class CarRulesTest {
    @Test
    public void accelerationFollowsTheSpeedBands() {
        // Each pair, such as 29 and 30, straddles a band edge, so a boundary moved by one changes
        // one of the two values.
        assertEquals(6.757, CarPerformance.calcAcceleration(29), 1e-9);
        assertEquals(7.0, CarPerformance.calcAcceleration(30), 1e-9);
        assertEquals(8.95, CarPerformance.calcAcceleration(69), 1e-9);
        assertEquals(9.0, CarPerformance.calcAcceleration(70), 1e-9);
        assertEquals(21.9, CarPerformance.calcAcceleration(199), 1e-9);
        assertEquals(22.0, CarPerformance.calcAcceleration(200), 1e-9);
        assertEquals(0.22, CarPerformance.calcAcceleration(299), 1e-9);
        assertEquals(0.0, CarPerformance.calcAcceleration(300), 1e-9);
    }

    @Test
    public void pedalsTakeAtLeastOneStepAndTheSpeedStaysAtOrAboveZero() {
        CarPerformance car = new CarPerformance();
        car.setWeightAccel(2);
        car.setWeightBrake(2);
        // With accel weight 2, a step from 0 still gives 1, while 100 gains 4 and 300 gains only
        // 1.
        car.velocityUp();
        assertEquals(1, car.getVelocity());
        car.setVelocity(100);
        car.velocityUp();
        assertEquals(104, car.getVelocity());
        car.setVelocity(300);
        car.velocityUp();
        assertEquals(301, car.getVelocity());
        car.setVelocity(100);
        // With brake weight 2, 100 drops to 96 and 2 goes to 0, not below; with weight 99, 5 still
        // leaves 4.
        car.velocityDown();
        assertEquals(96, car.getVelocity());
        car.setVelocity(2);
        car.velocityDown();
        assertEquals(0, car.getVelocity());
        car.setWeightBrake(99);
        car.setVelocity(5);
        car.velocityDown();
        assertEquals(4, car.getVelocity());

        car.setWeightEngineBrake(10);
        car.setVelocity(100);
        // With engine brake weight 10, 100 loses 18 and 5 goes to 0.
        car.engineBrake();
        assertEquals(82, car.getVelocity());
        car.setVelocity(5);
        car.engineBrake();
        assertEquals(0, car.getVelocity());
    }

    @Test
    public void distanceAndBearingBetweenTwoPoints() {
        // One degree of latitude at a fixed longitude comes to 111189.57 m, to within 1 cm.
        assertEquals(111189.57, CalcDistance.getDistance(new LatLng(35, 139), new LatLng(36, 139)), 0.01);
        // Here the cosine sum rounds to just above 1.
        assertEquals(0, CalcDistance.getDistance(new LatLng(30.105, 139), new LatLng(30.105, 139)), 0);
        LatLng origin = new LatLng(0, 0);
        // Bearings run clockwise from north, so each quadrant and each axis direction from the
        // origin has its own value between 0 and 360.
        assertEquals(45, CalcDistance.getDegree(origin, new LatLng(1, 1)), 1e-9);
        assertEquals(135, CalcDistance.getDegree(origin, new LatLng(-1, 1)), 1e-9);
        assertEquals(225, CalcDistance.getDegree(origin, new LatLng(-1, -1)), 1e-9);
        assertEquals(315, CalcDistance.getDegree(origin, new LatLng(1, -1)), 1e-9);
        assertEquals(90, CalcDistance.getDegree(origin, new LatLng(0, 1)), 1e-9);
        assertEquals(180, CalcDistance.getDegree(origin, new LatLng(-1, 0)), 1e-9);
        assertEquals(270, CalcDistance.getDegree(origin, new LatLng(0, -1)), 1e-9);
        // Away from the equator a degree east is shorter: cos(60) halves it.
        assertEquals(26.565, CalcDistance.getDegree(new LatLng(60, 0), new LatLng(61, 1)), 1e-3);
    }
}
