/*
 * Models the vendor configuration JSON as nested public fields, which Gson fills by reflection in
 * fromJson. SerializedName maps lowercase JSON keys such as bookingsystem and navigationbar onto
 * these fields.
 */
package ch.landerel.carsharing.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Holds the configuration for the vendor.
 */
@SuppressWarnings("unused")
public class Config {
    public Vendor vendor;

    public Style style;

    @SerializedName("bookingsystem")
    public BookingSystem bookingSystem;

    /**
     * Builds a new Gson for each call. It returns null for null or empty input, so callers must
     * handle a null Config.
     */
    public static Config fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, Config.class);
    }

    @SuppressWarnings({"MemberMayBeStatic", "unused"})
    public class Vendor {
        public Logo logo;
        public String name;

        public class Logo {
            public String url;
        }
    }

    @SuppressWarnings("unused")
    public class Style {
        public class Color {
            /**
             * The JSON key is just "primary".
             */
            @SerializedName("primary")
            public String primaryColor;

            @SerializedName("primaryTextColor")
            public String primaryTextColor;
        }

        public Color color;

        @SerializedName("navigationbar")
        public NavigationBar navigationBar;

        @SuppressWarnings("UnusedDeclaration")
        class NavigationBar {
            /**
             * The JSON key is all lowercase, "textcolor".
             */
            @SerializedName("textcolor")
            String textColor;
        }
    }

    public class BookingSystem {
        public String url;
        public String name;
    }
}
