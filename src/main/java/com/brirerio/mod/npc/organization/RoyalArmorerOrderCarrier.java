/*
 * Lets an object report its royal armorer order as an int ordinal.
 */
package com.brirerio.mod.npc.organization;

public interface RoyalArmorerOrderCarrier {
    int brireRio$getRoyalArmorerOrderOrdinal();
}
