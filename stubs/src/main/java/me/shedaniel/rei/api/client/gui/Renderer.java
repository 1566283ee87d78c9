// Stand-in for the host (REI): not the real REI.
package me.shedaniel.rei.api.client.gui;

public interface Renderer {
}
