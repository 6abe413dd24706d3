/*
 * Two-value switch with only ON and OFF.
 */
package cgn.cbadmin.util;

public enum State {
	ON,
	OFF,
}
