/*
 * Unchecked exception with no constructors or state of its own, so it is created only through the
 * implicit no-argument constructor.
 */
package neutron.shaded.asm.tree;

/**
 * Thrown if the class version read from bytecode, or requested to be written, is unsupported.
 */
public class UnsupportedClassVersionException extends RuntimeException {

  private static final long serialVersionUID = -3502347765891805831L;
}
