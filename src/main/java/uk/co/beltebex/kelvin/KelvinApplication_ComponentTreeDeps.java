/*
 * Declares an empty final class with no fields, methods or state.
 */
package uk.co.beltebex.kelvin;

public final class KelvinApplication_ComponentTreeDeps {
}
