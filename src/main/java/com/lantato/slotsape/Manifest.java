/*
 * Exposes one permission name string as a constant nested under permission.
 */
package com.lantato.slotsape;

public final class Manifest
{
	public static final class permission
    {
        public static final String C2D_MESSAGE = "com.lantato.slotsape.permission.C2D_MESSAGE";
    }
}
