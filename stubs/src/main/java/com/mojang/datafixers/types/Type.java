// Stand-in for DataFixerUpper (not served here): only the members this mod calls.
package com.mojang.datafixers.types;

/** A data-fixer type; block entity types are built with none (null) here. */
public abstract class Type<A> {
}
