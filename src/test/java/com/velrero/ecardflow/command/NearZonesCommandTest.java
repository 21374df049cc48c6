/*
 * Saves three zones around a random spot and checks that the near-zones command returns those
 * within the queried distance, nearest first. The random spot keeps zones saved by earlier runs
 * out of the result.
 */
package com.velrero.ecardflow.command;

import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.velrero.ecardflow.AppTestCase;
import com.velrero.ecardflow.Commands;
import com.velrero.ecardflow.dto.Zone;

import org.junit.Test;

import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;

/** The geo query on Zone, which the Parse server answers with PostGIS. */
public class NearZonesCommandTest extends AppTestCase {

    private static void zone(double latitude, double longitude, int radius) throws Exception {
        ParseObject zone = new ParseObject("Zone");
        zone.put("location", new ParseGeoPoint(latitude, longitude));
        zone.put("radius", radius);
        zone.save();
    }

    @Test
    public void findsTheZonesWithinTheRadiusInKilometers() throws Exception {
        // A place of its own, far from other runs' zones: 0.1 degree of latitude is about 11 km.
        Random random = new Random();
        // Latitude stays within -60..60 and longitude within -170..170, so the +0.2 degree offset
        // below never reaches a pole or wraps around.
        double latitude = -60 + random.nextDouble() * 120;
        double longitude = -170 + random.nextDouble() * 340;
        // The zones sit at the spot, about 5.5 km north and about 22 km north.
        zone(latitude, longitude, 100);
        zone(latitude + 0.05, longitude, 200);
        zone(latitude + 0.2, longitude, 300);

        // With 10 km as the query's distance, the zone 0.05 degree away (about 5.5 km) is inside
        // and the one 0.2 degree away (about 22 km) is outside, leaving two results.
        List<Zone> near = Commands.run(new NearZonesCommand(), new Zone(null, latitude, longitude, 10, 0, 1));
        assertEquals(2, near.size());
        // Results come nearest first, so the radius-100 zone at the query point leads, with its
        // latitude unchanged.
        assertEquals(100, near.get(0).getRadius());
        assertEquals(latitude, near.get(0).getLatitude(), 1e-9);
        assertEquals(200, near.get(1).getRadius());
    }
}
