/*
 * Plain holder of three public strings, tag, label and note, with matching getters and setters
 * that neither validate nor copy anything.
 */
package com.lanretro.secureenclave;

public class LabeledStrings {

    public String tag;
    public String label;
    public String note;

    public String getTag() {
        return tag;
    }

    public String getNote() {
        return note;
    }

    public String getLabel() {
        return label;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
