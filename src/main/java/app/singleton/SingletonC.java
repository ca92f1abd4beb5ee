/*
 * Creates one shared instance when the class initializes and returns it from getInstance.
 */
package app.singleton;

import registry.OxygenBaseClient;

public class SingletonC extends OxygenBaseClient {
    public static final SingletonC inst = new SingletonC();

    public static SingletonC getInstance() {
        return inst;
    }
}
