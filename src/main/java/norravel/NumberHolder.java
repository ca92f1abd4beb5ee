/*
 * A contract for objects that report an associated integer through getNumber.
 */
package norravel;

public interface NumberHolder {

    int getNumber();

}
