/*
 * Tells which zone a point lies in. The zones are polygons of latitude/longitude points, read once
 * from the zones.json asset; the first polygon that holds the point wins. 0 means outside every
 * zone and -1 (ZoneService's "no zone known yet") is answered too, both in a neutral grey.
 */
package com.norlelix.uktaxizonemap;

import android.content.Context;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ZoneChecker {

    private static final int GREY = Color.rgb(107, 114, 128);

    private static class Zone {
        int number;
        String label, shortLabel;
        int colour;
        double[] lats, lons;
    }

    private final List<Zone> zones = new ArrayList<>();

    public ZoneChecker(Context context) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = context.getAssets().open("zones.json")) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        JSONArray list = new JSONObject(out.toString("UTF-8")).getJSONArray("zones");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Zone z = new Zone();
            z.number = o.getInt("number");
            z.label = o.getString("label");
            z.shortLabel = o.getString("short");
            z.colour = Color.parseColor(o.getString("colour"));
            JSONArray points = o.getJSONArray("boundary");
            z.lats = new double[points.length()];
            z.lons = new double[points.length()];
            for (int p = 0; p < points.length(); p++) {
                z.lats[p] = points.getJSONArray(p).getDouble(0);
                z.lons[p] = points.getJSONArray(p).getDouble(1);
            }
            zones.add(z);
        }
    }

    /** The number of the first zone whose boundary holds the point, or 0 outside every zone. */
    public int zoneAt(double lat, double lon) {
        for (Zone z : zones) {
            // Even-odd rule: count the edges that a ray from the point towards east crosses.
            boolean inside = false;
            for (int i = 0, j = z.lats.length - 1; i < z.lats.length; j = i++) {
                if ((z.lats[i] > lat) != (z.lats[j] > lat)
                        && lon < z.lons[j] + (lat - z.lats[j]) * (z.lons[i] - z.lons[j]) / (z.lats[i] - z.lats[j])) {
                    inside = !inside;
                }
            }
            if (inside) return z.number;
        }
        return 0;
    }

    private Zone find(int zone) {
        for (Zone z : zones) if (z.number == zone) return z;
        return null;
    }

    public String label(int zone) {
        Zone z = find(zone);
        if (z != null) return z.label;
        return (zone == 0) ? "no zone" : "an unknown zone";
    }

    public String shortLabel(int zone) {
        Zone z = find(zone);
        if (z != null) return z.shortLabel;
        return (zone == 0) ? "No zone" : "…";
    }

    public int colour(int zone) {
        Zone z = find(zone);
        return (z != null) ? z.colour : GREY;
    }

    /** Black text where the colour is so light that white text would be hard to read. */
    public boolean darkText(int zone) {
        int c = colour(zone);
        double lightness = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        return lightness > 0.6;
    }
}
