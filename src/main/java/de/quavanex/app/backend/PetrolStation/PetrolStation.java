/*
 * A Gson-mapped petrol station record that holds opening hours as raw strings, with two slots per
 * weekday and for public holidays, plus coordinates, address fields and the most recent price.
 * Display strings are built on demand and cached in private fields. Opening state comes from an
 * OpeningTimes object that is created lazily from this station. Distance, cost and sort values
 * read the road distance stored by setRoadDistance, so that call must come first or the air
 * distance (or 0) is used. Equality and hashing rest only on the station ID.
 */
package de.quavanex.app.backend.PetrolStation;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.SphericalUtil;

import de.quavanex.app.R;
import de.quavanex.app.backend.Price;
import de.quavanex.app.backend.Utils;
import de.quavanex.app.backend.network.DistanceFetcher;
import de.quavanex.app.backend.network.pojo.places.Result;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

public class PetrolStation implements Serializable
{
	/**
	 * The fuel type codes are distinct powers of two and are passed to Price.get, hasPrice,
	 * fuelTypeToString and the sort methods.
	 */
	public static final int E5 = 1;
	public static final int E10 = 2;
	public static final int DIESEL = 4;
	/**
	 * Measured in metres, like SphericalUtil.computeDistanceBetween: a stored road distance counts
	 * only while its start point lies within 150 m of the queried location.
	 */
	private static final int MAX_ACCEPTABLE_DISTANCE = 150;

	/**
	 * Each day has two start/end pairs, so a day can have a break; SerializedName maps the
	 * snake_case JSON keys onto these fields.
	 */
	@SerializedName("monday_start_1")
	@Expose
	public String mondayStart1;
	@SerializedName("monday_end_1")
	@Expose
	public String mondayEnd1;
	@SerializedName("monday_start_2")
	@Expose
	public String mondayStart2;
	@SerializedName("monday_end_2")
	@Expose
	public String mondayEnd2;

	@SerializedName("tuesday_start_1")
	@Expose
	public String tuesdayStart1;
	@SerializedName("tuesday_end_1")
	@Expose
	public String tuesdayEnd1;
	@SerializedName("tuesday_start_2")
	@Expose
	public String tuesdayStart2;
	@SerializedName("tuesday_end_2")
	@Expose
	public String tuesdayEnd2;

	@SerializedName("wednesday_start_1")
	@Expose
	public String wednesdayStart1;
	@SerializedName("wednesday_end_1")
	@Expose
	public String wednesdayEnd1;
	@SerializedName("wednesday_start_2")
	@Expose
	public String wednesdayStart2;
	@SerializedName("wednesday_end_2")
	@Expose
	public String wednesdayEnd2;

	@SerializedName("thursday_start_1")
	@Expose
	public String thursdayStart1;
	@SerializedName("thursday_end_1")
	@Expose
	public String thursdayEnd1;
	@SerializedName("thursday_start_2")
	@Expose
	public String thursdayStart2;
	@SerializedName("thursday_end_2")
	@Expose
	public String thursdayEnd2;

	@SerializedName("friday_start_1")
	@Expose
	public String fridayStart1;
	@SerializedName("friday_end_1")
	@Expose
	public String fridayEnd1;
	@SerializedName("friday_start_2")
	@Expose
	public String fridayStart2;
	@SerializedName("friday_end_2")
	@Expose
	public String fridayEnd2;

	@SerializedName("saturday_start_1")
	@Expose
	public String saturdayStart1;
	@SerializedName("saturday_end_1")
	@Expose
	public String saturdayEnd1;
	@SerializedName("saturday_start_2")
	@Expose
	public String saturdayStart2;
	@SerializedName("saturday_end_2")
	@Expose
	public String saturdayEnd2;

	@SerializedName("sunday_start_1")
	@Expose
	public String sundayStart1;
	@SerializedName("sunday_end_1")
	@Expose
	public String sundayEnd1;
	@SerializedName("sunday_start_2")
	@Expose
	public String sundayStart2;
	@SerializedName("sunday_end_2")
	@Expose
	public String sundayEnd2;

	/**
	 * These holiday slots go with petrolStationPublicHolidayIdentifier, which isOpenAt and the
	 * sort methods pass to OpeningTimes.isOpen.
	 */
	@SerializedName("publicHoliday_start_1")
	@Expose
	public String publicHolidayStart1;
	@SerializedName("publicHoliday_end_1")
	@Expose
	public String publicHolidayEnd1;
	@SerializedName("publicHoliday_start_2")
	@Expose
	public String publicHolidayStart2;
	@SerializedName("publicHoliday_end_2")
	@Expose
	public String publicHolidayEnd2;

	@Expose
	public double longitude;
	@Expose
	public double latitude;

	@Expose
	public String                         petrolStationHouseNumber;
	/**
	 * A post code of 0 is treated as missing by getFormattedPostCode.
	 */
	@Expose
	public int                            petrolStationPostCode;
	@Expose
	public String                         petrolStationPlace;
	@Expose
	public String                         petrolStationName;
	@Expose
	public String                         petrolStationStreet;
	@Expose
	public String                         petrolStationID;
	@Expose
	public String                         petrolStationBrand;
	@Expose
	public String                         petrolStationPublicHolidayIdentifier;
	@Expose
	public String                         tstamp;
	/**
	 * The most recent known price
	 */
	public Price mostRecentPrice;

	/**
	 * These fields carry no Expose annotation; roadDistance is in km (getEconValue multiplies it
	 * by 1000), and the start coordinates record where it was measured from.
	 */
	private double drivingTime, roadDistance, roadDistanceStartLatitude, roadDistanceStartLongitude;

	/**
	 * Built on first use by getOpeningTimes and then reused.
	 */
	private OpeningTimes openingTimes;
	public Result placesResult;

	/**
	 * These caches count as unset while null or empty, so a value that formats to "" is worked out
	 * again on every call.
	 */
	private String cachedPostCode;
	private String cachedStreet;
	private String cachedHouseNumber;
	private String cachedPlace;
	private String cachedName;

	/**
	 * Two stations are equal when their IDs are equal, which matches hashCode, so sets and maps
	 * treat duplicate IDs as one station.
	 */
	@Override
	public boolean equals(Object other)
	{
		return other != null &&
			   (other == this ||
				(other instanceof PetrolStation &&
				 ((PetrolStation)other).getId().equals(getId())));
	}

	@Override
	public int hashCode()
	{
		return getId().hashCode();
	}

	public String getId()
	{
		return petrolStationID;
	}

	public boolean isOpenAt(long timePoint)
	{
		return getOpeningTimes().isOpen(timePoint, getHolidayIdentifier());
	}

	public OpeningTimes getOpeningTimes()
	{
		if (openingTimes == null)
			openingTimes = new OpeningTimes(this);
		return openingTimes;
	}

	public String getHolidayIdentifier()
	{
		return petrolStationPublicHolidayIdentifier;
	}

	public boolean hasPrice(int fuelType)
	{
		Price price = getMostRecentPrice();
		// A price of 0 for the fuel type means no known price; the null check never fails, because
		// getMostRecentPrice creates a Price when none is set.
		return price != null && price.get(fuelType) != 0;

	}

	public LatLng getLatLng()
	{
		return new LatLng(latitude, longitude);
	}

	public Price getMostRecentPrice()
	{
		// The zero-filled Price is stored, so callers never get null and later calls return the
		// same object until setMostRecentPrice replaces it.
		if(mostRecentPrice == null)
			mostRecentPrice = new Price(0, 0, 0);
		return mostRecentPrice;
	}

	public void setMostRecentPrice(Price mostRecentPrice)
	{
		this.mostRecentPrice = mostRecentPrice;
	}

	public boolean hasRoadDistanceFromAround(LatLng around)
	{
		// Both conditions must hold. If setRoadDistance was never called, the start is (0,0) and
		// the distance 0, so the result is false. Example: start 120 m from around with distance
		// 3.4 gives true; 200 m away gives false.
		return SphericalUtil.computeDistanceBetween(getRoadDistanceStart(), around) <= MAX_ACCEPTABLE_DISTANCE &&
			   getRoadDistance() != 0;
	}

	public double getRoadDistance()
	{
		return roadDistance;
	}

	public LatLng getRoadDistanceStart()
	{
		return new LatLng(roadDistanceStartLatitude, roadDistanceStartLongitude);
	}

	public double getDrivingTime()
	{
		return drivingTime;
	}

	public void setRoadDistance(LatLng from, double distance)
	{
		// The start point is stored with the distance so hasRoadDistanceFromAround can later
		// decide whether the distance still applies.
		roadDistanceStartLatitude = from.latitude;
		roadDistanceStartLongitude = from.longitude;
		roadDistance = distance;
	}

	public void setDrivingTime(double drivingTime)
	{
		this.drivingTime = drivingTime;
	}

	public String getFormattedName()
	{
		if(StringUtils.isEmpty(cachedName))
		{
			String petrolStationName = this.petrolStationName;
			// The brand is preferred unless it is empty or the literal text "null"; in that case
			// the station name is used.
			if(StringUtils.isEmpty(this.petrolStationBrand) || this.petrolStationBrand.equalsIgnoreCase("null"))
				petrolStationName = this.petrolStationName;
			else
				petrolStationName = this.petrolStationBrand;

			// capitalizeFully lowercases everything and then capitalises after each space, slash
			// or hyphen, so "SHELL-STATION" becomes "Shell-Station".
			cachedName = WordUtils.capitalizeFully(petrolStationName, ' ', '/', '-');

			cachedName = cachedName.replace("\n", "").replace("\r", "");
			cachedName = cachedName.trim();
		}
		return cachedName;
	}

	public String getFormattedAddress(String lineAndStreetSeparator)
	{
		return getFormattedStreetAndNumber(" ") +
			   lineAndStreetSeparator +
			   getFormattedPostCodeAndPlace(" ");
	}

	public String getFormattedStreetAndNumber(String streetAndNumberSeparator)
	{
		String street = getFormattedStreet();
		String houseNumber = getFormattedHouseNumber();

		// The separator is added only when there is a house number, so "Hauptstr." with no number
		// stays "Hauptstr." and does not get a trailing space.
		return street + (houseNumber.length() > 0 ?
						 streetAndNumberSeparator + houseNumber :
						 "");
	}

	public String getFormattedPostCodeAndPlace(String postCodeAndPlaceSeparator)
	{
		String postCode = getFormattedPostCode();
		String place = getFormattedPlace();

		// In the same way, the place and its separator are left out when the place is empty, so
		// only the post code remains.
		return postCode + (place.length() > 0 ?
						   postCodeAndPlaceSeparator + place :
						   "");
	}

	public String getFormattedHouseNumber()
	{
		if(StringUtils.isEmpty(cachedHouseNumber))
		{
			// Missing or "null" house numbers return "" without caching.
			if(StringUtils.isEmpty(this.petrolStationHouseNumber) || this.petrolStationHouseNumber.equalsIgnoreCase("null"))
				return "";
			cachedHouseNumber = petrolStationHouseNumber.trim();
		}
		return cachedHouseNumber;
	}

	public String getFormattedStreet()
	{
		if(StringUtils.isEmpty(cachedStreet))
		{
			if(StringUtils.isEmpty(this.petrolStationStreet) || this.petrolStationStreet.equalsIgnoreCase("null"))
				return "";
			// After capitalizeFully, "HAUPTSTRASSE" is "Hauptstrasse", which the first check
			// shortens to "Hauptstr."; "BAHNHOF STRASSE" is "Bahnhof Strasse", which the second
			// check turns into "Bahnhof Str.".
			String s = WordUtils.capitalizeFully(this.petrolStationStreet, ' ', '/', '-');
			if(StringUtils.endsWith(s, "strasse"))
			{
				// The cut is made at the first occurrence of the suffix text in the string.
				int strIndex = s.indexOf("strasse");
				s = s.substring(0, strIndex);
				s += "str.";
			}
			if(StringUtils.endsWith(s, "Strasse"))
			{
				int strIndex = s.indexOf("Strasse");
				s = s.substring(0, strIndex);
				s += "Str.";
			}
			cachedStreet = s.trim();
		}
		return cachedStreet;
	}

	public String getFormattedPostCode()
	{
		if(StringUtils.isEmpty(cachedPostCode))
		{
			if(this.petrolStationPostCode == 0)
				return "";
			cachedPostCode = String.valueOf(this.petrolStationPostCode);
		}
		return cachedPostCode;
	}

	public String getFormattedPlace()
	{
		if(StringUtils.isEmpty(cachedPlace))
		{
			if(StringUtils.isEmpty(this.petrolStationPlace) || this.petrolStationPlace.equalsIgnoreCase("null"))
				return "";
			cachedPlace = WordUtils.capitalizeFully(this.petrolStationPlace, ' ', '/', '-');
		}
		return cachedPlace;
	}

	public int logoFromBrand(String brand)
	{
		// The checks run in order and the first substring found wins, so "ESSO STAR" maps to the
		// star logo because STAR is tested before ESSO; an unmatched brand keeps the generic logo.
		brand = brand.toUpperCase();
		int	logo	= R.drawable.logo_generic_36;

			if (brand.contains("SHELL"))
				logo = R.drawable.logo_shell_36;
			else if (brand.contains("ARAL"))
				logo = R.drawable.logo_aral_36;
			else if (brand.contains("JET"))
				logo = R.drawable.logo_jet_36;
			else if (brand.contains("STAR"))
				logo = R.drawable.logo_star_36;
			else if (brand.contains("ESSO"))
				logo = R.drawable.logo_esso_36;
			else if (brand.contains("AVIA"))
				logo = R.drawable.logo_avia_36;
			else if (brand.contains("OIL!"))
				logo = R.drawable.logo_oil_36;
			else if (brand.contains("TOTAL"))
				logo = R.drawable.logo_total_36;

		return logo;
	}

	/**
	 * The result is in metres, while getRoadDistance is in km.
	 */
	public double getAirDistanceTo(LatLng here)
	{
		return SphericalUtil.computeDistanceBetween(new LatLng(latitude, longitude), here);
	}

	public String fuelTypeToString(int fuelType)
	{
		// Any code other than E5 or DIESEL, unknown values included, is reported as "E10".
		switch(fuelType)
		{
			case PetrolStation.E5:
				return "E5";
			case PetrolStation.DIESEL:
				return "Diesel";
			default:
				return "E10";
		}
	}

	public double getEconValue(LatLng from, int avgPrice)
	{
		boolean hasRoadDistance = false;
		double distance;
		// The from point is used only when no road distance is stored; the air distance in metres
		// is then scaled by DistanceFetcher.AIR_TO_ROAD_RATIO below, and the road distance in km
		// is converted to metres.
		if(roadDistance == 0)
			distance = SphericalUtil.computeDistanceBetween(from, new LatLng(latitude, longitude));
		else
		{
			hasRoadDistance = true;
			distance = roadDistance * 1000;
		}

		double kostenAnfahrt;

		// avgPrice is divided by 1000.0. Example: road distance 5 km and avgPrice 1500 give 5 × 2
		// × 0.08 × 1.5 = 1.2, plus 1.5 × 50 = 75, for 76.2.
		if(hasRoadDistance)
			kostenAnfahrt = ((distance / 1000.0) * 2      * 0.08   * (avgPrice/1000.0));
		else
			kostenAnfahrt = ((distance / 1000.0) * 2 * DistanceFetcher.AIR_TO_ROAD_RATIO * 0.08   * (avgPrice/1000.0));

		double kostenTankfuellung = (avgPrice/1000.0) * 50;

		return kostenAnfahrt + kostenTankfuellung;
	}


	public int getPrimaryColor(Context ctx)
	{
		// The brand is matched as a substring of the formatted name, which is the brand when one
		// is set. The order matters, and "oil" matches without the "!" that logoFromBrand needs.
		String lowerCasePetrolStationName = getFormattedName().toLowerCase();
		if(lowerCasePetrolStationName.contains("shell"))
			return ctx.getResources().getColor(R.color.shell_primary);
		if(lowerCasePetrolStationName.contains("aral"))
			return ctx.getResources().getColor(R.color.aral_primary);
		if(lowerCasePetrolStationName.contains("jet"))
			return ctx.getResources().getColor(R.color.jet_primary);
		if(lowerCasePetrolStationName.contains("star"))
			return ctx.getResources().getColor(R.color.star_primary);
		if(lowerCasePetrolStationName.contains("total"))
			return ctx.getResources().getColor(R.color.total_primary);
		if(lowerCasePetrolStationName.contains("esso"))
			return ctx.getResources().getColor(R.color.esso_primary);
		if(lowerCasePetrolStationName.contains("avia"))
			return ctx.getResources().getColor(R.color.avia_primary);
		if(lowerCasePetrolStationName.contains("oil"))
			return ctx.getResources().getColor(R.color.oil_primary);
		return ctx.getResources().getColor(R.color.dark_primary);
	}

	public int getSecondaryColor(Context ctx)
	{
		// This uses the same matching order as getPrimaryColor but a different fallback colour.
		String lowerCasePetrolStationName = getFormattedName().toLowerCase();
		if(lowerCasePetrolStationName.contains("shell"))
			return ctx.getResources().getColor(R.color.shell_secondary);
		if(lowerCasePetrolStationName.contains("aral"))
			return ctx.getResources().getColor(R.color.aral_secondary);
		if(lowerCasePetrolStationName.contains("jet"))
			return ctx.getResources().getColor(R.color.jet_secondary);
		if(lowerCasePetrolStationName.contains("star"))
			return ctx.getResources().getColor(R.color.star_secondary);
		if(lowerCasePetrolStationName.contains("total"))
			return ctx.getResources().getColor(R.color.total_secondary);
		if(lowerCasePetrolStationName.contains("esso"))
			return ctx.getResources().getColor(R.color.esso_secondary);
		if(lowerCasePetrolStationName.contains("avia"))
			return ctx.getResources().getColor(R.color.avia_secondary);
		if(lowerCasePetrolStationName.contains("oil"))
			return ctx.getResources().getColor(R.color.oil_secondary);
		return ctx.getResources().getColor(R.color.dark_text_primary);
	}


	public int getFullSortValue(LatLng from, int fuelType)
	{
		double dist;
		// Road distance is stored in km, so it is turned into metres like the SphericalUtil fallback.
		if(this.getRoadDistance() > 0)
			dist = this.getRoadDistance() * 1000; // Fahrtstrecke
		else
			dist = getAirDistanceTo(from); // Luftlinie

		Price mostRecentPrice = getMostRecentPrice();
		// The state is read at the current time on each call, so the same station can sort
		// differently as time passes.
		boolean openNow = getOpeningTimes().isOpen(System.currentTimeMillis(), this.petrolStationPublicHolidayIdentifier);

		Utils.v("SortTes", "Sort distance " + dist);
		// An open station with a valid price sorts by price first and distance second. For
		// example, a price value of 1459 at 2000 m gives 145,900,000 + 2000 = 145,902,000.
		if(openNow && mostRecentPrice != null && mostRecentPrice.isValid(fuelType))
		{
			// Preis ist bekannt
			return (int) (mostRecentPrice.get(fuelType) * 100000.0 + dist);
		}
		else
		{
			// Preis nicht bekannt
			double factor = 1;
			// Stations without a usable price sit above 9E08, and closed ones above 1.8E9. Closed
			// stations farther than about 347 km exceed the int range, and the double-to-int cast
			// then saturates at Integer.MAX_VALUE.
			if(!openNow)
				factor = 2;

			return (int) (factor * 9E08 + dist);
		}
	}

	/**
	 * A debug text of the two inputs that decide getFullSortValue.
	 */
	public String printSortStatus(int fuelType)
	{
		boolean openNow = getOpeningTimes().isOpen(System.currentTimeMillis(), this.petrolStationPublicHolidayIdentifier);
		Price   preis   = getMostRecentPrice();
		return  "isOpen " + openNow + ", Preis " + preis.get(fuelType);
	}

	public static PetrolStation generateFake(double latitude, double longitude)
	{
		PetrolStation fake	= new PetrolStation();
		// The ID is a random integer from 0 to 99999, so two generated stations can share an ID
		// and then count as equal.
		fake.petrolStationID			= String.valueOf((int)(Math.random() * 100000));
		fake.petrolStationName			= "Le Dickbutt Station";
		fake.petrolStationBrand			= "Le Dickbutt Brand";
		fake.petrolStationStreet		= "Anus Avenue";
		fake.petrolStationHouseNumber	= "666";
		fake.petrolStationPlace			= "Penisland";
		fake.petrolStationPostCode		= 12345;
		fake.setMostRecentPrice(new Price(1109, 1249, 1349));
		fake.latitude = latitude;
		fake.longitude = longitude;
		return fake;
	}

	public Uri getNavigationUri()
	{
		// The log shows the query before encoding; Uri.encode then escapes the spaces and commas
		// so the whole address forms one query value.
		Utils.v("Navigation", "Search string: google.navigation:q=" + getFormattedName() + ", " + getFormattedStreetAndNumber(" ") + ", " + getFormattedPostCode() + " " + getFormattedPlace());
		return Uri.parse("google.navigation:q=" + Uri.encode(getFormattedName() + ", " + getFormattedStreetAndNumber(" ") + ", " + getFormattedPostCode() + " " + getFormattedPlace()));
	}

	public Uri getNavigationUriLatLng()
	{
		Utils.v("Navigation", "Search string: google.navigation:q=" + this.latitude + "," + this.longitude);
		// This variant searches by raw coordinates instead of the formatted address.
		return Uri.parse("google.navigation:q=" + this.latitude + "," + this.longitude);
	}
}
