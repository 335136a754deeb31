package unnamed;

/**
 * The type of NeutronMP.getNone(), which has no extension to give.
 */
public interface Extension {
}
