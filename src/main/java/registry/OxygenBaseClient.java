package registry;

/**
 * Abstract base for registry components.
 */
public abstract class OxygenBaseClient implements Component {
}
