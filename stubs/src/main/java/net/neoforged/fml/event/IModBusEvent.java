// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.fml.event;

/** Marks events that are posted on a mod's own bus. */
public interface IModBusEvent {
}
