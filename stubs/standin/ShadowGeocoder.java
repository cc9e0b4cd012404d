// Stand-in for the geocoding service behind android.location.Geocoder: a Robolectric shadow that
// looks the typed name up in the place list /standin/places.json. Register it with
// @Config(shadows = ShadowGeocoder.class).
package standin;

import android.location.Address;
import android.location.Geocoder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoder {

    @Implementation
    protected static boolean isPresent() {
        // Always reports a geocoder as present, whereas Android returns false on devices without a
        // geocoding backend.
        return true;
    }

    /** Places whose locality contains the typed name, or is contained in it, ignoring case. */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        if (locationName == null) throw new IllegalArgumentException("locationName == null");
        String typed = locationName.trim().toLowerCase(Locale.ROOT);
        List<Address> out = new ArrayList<>();
        if (typed.isEmpty()) return out;
        try (Reader r = new InputStreamReader(ShadowGeocoder.class.getResourceAsStream("/standin/places.json"), StandardCharsets.UTF_8)) {
            for (JsonElement e : new JsonParser().parse(r).getAsJsonArray()) {
                JsonObject p = e.getAsJsonObject();
                String locality = p.get("locality").getAsString();
                String l = locality.toLowerCase(Locale.ROOT);
                if (out.size() >= maxResults || !(l.contains(typed) || typed.contains(l))) continue;
                // Addresses always get the German locale here, while Geocoder uses the locale it
                // was constructed with.
                Address a = new Address(Locale.GERMANY);
                a.setCountryCode(p.get("cc").getAsString());
                a.setCountryName(p.get("country").getAsString());
                a.setLocality(locality);
                a.setFeatureName(locality);
                JsonArray lines = p.getAsJsonArray("lines");
                for (int i = 0; i < lines.size(); i++)
                    a.setAddressLine(i, lines.get(i).getAsString());
                a.setLatitude(p.get("lat").getAsDouble());
                a.setLongitude(p.get("lng").getAsDouble());
                out.add(a);
            }
        }
        return out;
    }
}
