/*
 * Describes a key/value table by its name and its key and value columns, which the settings
 * queries build their SQL from.
 */
package app.security2;

public interface TableDescriptor {
	String getKeyColumn();
	String getValueColumn();
	String getName();
}
