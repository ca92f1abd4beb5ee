/*
 * Pairs a mutable name with an on/off flag that starts disabled.
 */
package app.model2;

public class NamedFlag {
    public String name;
    public boolean enabled = false;

    public NamedFlag(String name) {
        this.name = name;
    }
}
