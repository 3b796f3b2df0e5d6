/*
 * Robolectric tests of XmlParserUtil for given circuit ids, run after CircuitServer.start(). They
 * check the shape points of circuit 1 and the empty shape of circuit 99. They also check the start
 * heading, which the second test sets up by filling the shapes list itself.
 */
package jp.tordenor.mapsgrandprix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.circuits.CircuitServer;

@RunWith(RobolectricTestRunner.class)
public class CircuitShapeTest {
    @Test
    public void theShapeIsReadInTrackOrderInDegrees() throws Exception {
        CircuitServer.start();
        XmlParserUtil util = new XmlParserUtil(1);
        // Circuit 1 gives 14 points, starting at 34.8431, 136.5408; the values match to 1e-9 of a
        // degree.
        assertEquals(14, util.getCircuitShape().size());
        assertPoint(34.843100, 136.540800, util.getStartLatLng());
        assertPoint(34.841265, 136.538924, util.getCircuitShape().get(1));
        assertPoint(34.844575, 136.541367, util.getCircuitShape().get(13));
        // A shape that breaks off is no shape.
        assertEquals(0, new XmlParserUtil(99).getCircuitShape().size());
    }

    @Test
    public void theStartHeadingFollowsTheQuadrantOfTheSecondPoint() throws Exception {
        CircuitServer.start();
        XmlParserUtil util = new XmlParserUtil(3);
        // For circuit 3 the start point is null and the heading is 0.
        assertNull(util.getStartLatLng());
        assertEquals(0, util.getStartDirection(), 0);
        assertEquals(45, heading(util, 1, 1), 1e-9);
        assertEquals(135, heading(util, -1, 1), 1e-9);
        assertEquals(225, heading(util, -1, -1), 1e-9);
        assertEquals(315, heading(util, 1, -1), 1e-9);
        assertEquals(90, heading(util, 0, 1), 1e-9);
        assertEquals(180, heading(util, -1, 0), 1e-9);
        assertEquals(270, heading(util, 0, -1), 1e-9);
        // After the last heading call the list holds two points; removing the second leaves one,
        // and a single point gives heading 0.
        util.shapes.remove(1);
        assertEquals(0, util.getStartDirection(), 0);
    }

    private static double heading(XmlParserUtil util, double north, double east) {
        util.shapes.clear();
        util.shapes.add(new LatLng(0, 0));
        // The second point is 0.001 degree north and east times the given signs; for example, (1,
        // -1) puts it to the north-west, which is expected as 315.
        util.shapes.add(new LatLng(north * 0.001, east * 0.001));
        return util.getStartDirection();
    }

    private static void assertPoint(double lat, double lon, LatLng point) {
        assertEquals(lat, point.latitude, 1e-9);
        assertEquals(lon, point.longitude, 1e-9);
    }
}
