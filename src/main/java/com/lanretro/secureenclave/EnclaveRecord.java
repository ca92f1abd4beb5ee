/*
 * Mutable record of five text fields, an enabled flag and two counters, with plain getters and
 * setters and no validation. The fields are public, so callers may bypass the accessors.
 */
package com.lanretro.secureenclave;

public class EnclaveRecord {

    public String owner;
    public String subject;
    public String title;
    public String summary;
    public String detail;

    /**
     * Defaults to false until setEnabled is called.
     */
    public boolean enabled;
    /**
     * Has a setter but no getter, so it is read through the public field. Both ints default to 0
     * and nothing bounds them.
     */
    public int retries;
    public int count;

    public String getOwner() {
        return owner;
    }

    public String getSummary() {
        return summary;
    }

    public String getDetail() {
        return detail;
    }

    public String getTitle() {
        return title;
    }

    public String getSubject() {
        return subject;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public int getCount() {
        return count;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
