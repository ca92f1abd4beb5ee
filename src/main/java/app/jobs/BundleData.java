/*
 * Converts between an android.os.Bundle and a list of key, type and value string triples that Gson
 * can serialize under the names in the @SerializedName annotations. fromBundle records each
 * value's runtime class name and its text form, and toBundle switches on that class name to parse
 * the text back with the matching put method. Only Integer, Boolean, Long, Double and String
 * values survive the round trip, because fromBundle drops every other type and toBundle ignores
 * any other type name.
 */
package app.jobs;

import android.os.Bundle;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import logging.Logger;

public class BundleData {

    @SerializedName("key")
    private String key;

    @SerializedName("type")
    private String type;

    @SerializedName("value")
    private String value;

    public BundleData(String key, String type, String value) {
        this.key = key;
        this.type = type;
        this.value = value;
    }

    /**
     * Used by fromBundle, which fills the private fields directly.
     */
    public BundleData() {
    }

    /**
     * Convert List<BundleData> to android.os.Bundle. As type is saved in BundleData so Bundle
     * can save the values in proper form without knowing the class type.
     */
    public static Bundle toBundle(List<BundleData> bundleDataList) {

        Bundle bundle = new Bundle();
        for (BundleData e : bundleDataList) {

            String key = e.key;
            String value = e.value;
            // The case labels match the names that fromBundle stores. For example, ("count",
            // "java.lang.Integer", "42") becomes putInt("count", 42).
            switch (e.type) {

                case "java.lang.Double":
                    // Double.parseDouble throws NumberFormatException for text that is not a
                    // number, and so do the Integer and Long parsers below.
                    bundle.putDouble(key, Double.parseDouble(value));
                    break;

                case "java.lang.Integer":
                    bundle.putInt(key, Integer.parseInt(value));
                    break;

                case "java.lang.Boolean":
                    // Boolean.parseBoolean returns true only for "true", ignoring case, and false
                    // for any other text.
                    bundle.putBoolean(key, Boolean.parseBoolean(value));
                    break;
                case "java.lang.String":
                    bundle.putString(key, value);
                    break;


                case "java.lang.Long":

                    bundle.putLong(key, Long.parseLong(value));
                    break;

                // Entries with an unknown type name are skipped silently, so they are missing from
                // the result.
                default:
                    break;
            }
        }

        // If two entries share a key, the later one overwrites the earlier one in the bundle.
        return bundle;
    }

    /**
     * Convert android.os.Bundle to a list of BundleData. Only Integer, Boolean, Long, Double
     * and String values are kept.
     */
    public static List<BundleData> fromBundle(Bundle bundle) {
        Set<String> keySet = bundle.keySet();
        List<BundleData> bundleDataList = new ArrayList<>();

        for (String bundleKey : keySet) {
            Object value = bundle.get(bundleKey);
            // A null value has no class name to record, so its key is left out of the list.
            if (value == null)
                continue;
            String className = value.getClass().getName();

            Logger.log("BundleData", "class name : " + className);

            String bundleValue = null;
            switch (className) {
                case "java.lang.Integer":
                case "java.lang.Boolean":
                case "java.lang.Long":
                case "java.lang.Double":
                    // The toString form is the text that the matching parse method in toBundle
                    // reads back, for example "12345" for a Long.
                    bundleValue = value.toString();
                    break;

                case "java.lang.String":
                    bundleValue = (String) value;
                    break;

            }

            // Any other type, such as an array or a nested Bundle, leaves bundleValue null and is
            // dropped here.
            if (bundleValue != null) {
                BundleData bundleData = new BundleData();
                bundleData.key = bundleKey;
                bundleData.type = className;
                bundleData.value = bundleValue;

                Logger.log("BundleData", "From Bundle - key : " + bundleKey + " type : " + value.getClass().getName() + " value : " + bundleValue);
                bundleDataList.add(bundleData);
            }
        }
        return bundleDataList;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
