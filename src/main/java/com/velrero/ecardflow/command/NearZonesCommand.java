/*
 * Finds cloud "Zone" rows whose location lies within the given zone's radius of its center and
 * converts each one to a Zone carrying its stored radius, a fixed TTL and weight 1. It returns an
 * empty list when nothing matches and null when the query fails, so callers must tell those two
 * cases apart.
 */
package com.velrero.ecardflow.command;

import com.soltevex.command.NetCommand;
import com.soltevex.logger.Log;
import com.velrero.ecardflow.dto.Zone;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class NearZonesCommand extends NetCommand<Zone,List<Zone>> {

    private static final String TAG = NearZonesCommand.class.getName();

    public NearZonesCommand() {
        name = "NearZonesCommand";
    }

    @Override
    public List<Zone> execute(Zone params) {
        Log.d(TAG, "NearZonesCommand:init->execute");
        List<Zone> results = new ArrayList<Zone>();
        ParseGeoPoint point = new ParseGeoPoint();
        point.setLatitude(params.getLatitude());
        point.setLongitude(params.getLongitude());

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Zone");
        // The radius from params is read as kilometres.
        query.whereWithinKilometers("location",point, params.getRadius());
        // Drops any cached result for this query, so the lookup is not answered from stale data.
        query.clearCachedResult();
        try {
            List<ParseObject> list = query.find();

            if (list!=null && list.size()>0) {
                for (ParseObject parseObject : list) {
                    // If a row has no location, p is null and the next line throws; the catch then
                    // discards the whole result.
                    ParseGeoPoint p = parseObject.getParseGeoPoint("location");
                    int r = parseObject.getInt("radius");
                    // The TTL below works out as 180 × 24 × 3600 × 1000 = 15,552,000,000 ms.
                    String id = parseObject.getObjectId();

                    // TTL of 180 days in milliseconds, weight 1
                    Zone zone = new Zone(id, p.getLatitude(), p.getLongitude(), r, 15552000000L, 1);
                    results.add(zone);
                }
            }
        }
        catch (Exception exception) {
            Log.e(TAG, exception.getMessage(),exception);
            // A failure discards any zones already collected, not just the bad row.
            results = null;
        }

        return results;
    }

}
