/*
 * Holder for one list entry's title, subtitle, label, data type and the selected and enabled
 * flags, ordered by title and then by subtitle.
 */
package com.lanretro.helper;

public class VaultEntry implements Comparable<Object> {

    public boolean selected = false;
    public boolean enabled = false;

    public String title;
    public String subtitle;
    public String label;
    public VaultsLoader.VaultDataType dataType;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Returns 0 for a null or foreign argument or a null title on either side; otherwise titles
     * compare ignoring case, and subtitles decide only when titles tie and both are non-null, e.g.
     * ("Bank", "b") against ("bank", "A") is positive.
     */
    @Override
    public int compareTo(Object other) {
        if ((other == null) || (!(other instanceof VaultEntry))) {
            return 0;
        }

        VaultEntry that = (VaultEntry) other;

        String titleThat = that.title;
        String subtitleThat = that.subtitle;
        if ((title == null) || (titleThat == null)) {
            return 0;
        }
        int titleCompare = title.compareToIgnoreCase(titleThat);
        if ((titleCompare != 0) || (subtitle == null) || (subtitleThat == null)) {
            return titleCompare;
        }
        return subtitle.compareToIgnoreCase(subtitleThat);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDataType(VaultsLoader.VaultDataType type) {
        this.dataType = type;
    }
}
