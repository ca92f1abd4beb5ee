/*
 * Creates one shared instance when the class initializes and returns it from getInstance.
 */
package app.singleton;

import registry.OxygenBaseClient;

public class SingletonB extends OxygenBaseClient {
    public static final SingletonB inst = new SingletonB();

    public static SingletonB getInstance() {
        return inst;
    }
}
