// Stand-in for the 3D engine's Plane: a scratch plane that collision code allocates.
package com.dalrorix.jpct;

/**
 * A plane, created empty; the map code only allocates it.
 */
public class Plane {
}
