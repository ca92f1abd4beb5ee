package com.lanretro.mobile.idsc.shared.util;

/**
 * Ordered by name only, so two countries with the same name and different codes compare as equal.
 */
public class Country implements Comparable<Country>{
    public String code;
    public String name;

    public Country(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     *
     * @return the code
     */
    public String getCode() {
        return code;
    }

    /**
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     *
     * @param code
     *            the code to set
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     *
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int compareTo(Country a) {
        // A null name on either side throws NullPointerException.
        return name.compareTo(a.name);
    }

}
