// Stand-in for DataFixerUpper's Type (only passed as null by the mod); the real library isn't served
// here.
package com.mojang.datafixers.types;

public abstract class Type<A> {}
