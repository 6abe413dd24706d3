package src;

/**
 * CICA Config info - entity class: the map of config attributes plus the link.
 */
public class CicaConfigEntry extends CaConfigEntry {

	public CicaConfigEntry() {
		super("CICA");
	}
}
