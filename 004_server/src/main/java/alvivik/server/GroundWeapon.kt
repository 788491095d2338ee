/*
 * A Weapon lying at a fixed position in the world.
 */
package alvivik.server

import alvivik.shared.combat.Weapon

class GroundWeapon(val weapon: Weapon, val x: Float, val y: Float)
