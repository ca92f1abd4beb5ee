package registry;

/**
 * A component that a {@link Registry} holds under a tag. Its users call no members on it.
 */
public interface Component {
}
