/*
 * Creates one shared instance when the class initializes and returns it from getInstance.
 */
package app.singleton;

import registry.OxygenBaseClient;

public class SingletonA extends OxygenBaseClient {
    public static final SingletonA inst = new SingletonA();

    public static SingletonA getInstance() {
        return inst;
    }
}
