// Stand-in for Forge 47's IModBusEvent (marker of events posted on a mod's bus), written from the mod's callers.
package net.minecraftforge.fml.event;

public interface IModBusEvent {}
