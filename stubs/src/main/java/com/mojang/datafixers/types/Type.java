// Stand-in for DataFixerUpper (not the real library): a data type marker; only passed as null.
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
