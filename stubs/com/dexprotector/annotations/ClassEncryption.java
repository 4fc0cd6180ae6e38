package com.dexprotector.annotations;

/**
 * Stand-in for the class-protection tool's marker annotation. The protection itself is done by a
 * build-time tool that is not rebuilt here; this annotation only lets the marked classes compile.
 */
public @interface ClassEncryption {
}
