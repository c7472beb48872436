/*
 * Looks up neutral ids in one target namespace. has lets a caller test an id before asking for its
 * class, owner, member or descriptor name.
 */
package neutron.spi;

/** Resolves neutral names to the target namespace's class, member, descriptor, and owner names. */
public interface NameResolver {

  String namespace();

  /** Whether a neutral name is known. */
  boolean has(String id);

  String className(String id);

  String owner(String id);

  String memberName(String id);

  String descriptor(String id);
}
