// Stand-in for the host (REI): not the real REI.
package me.shedaniel.math;

public record Point(int x, int y) {
}
