/*
 * Server-side barrel body whose radius and starting health both come from its BarrelDef.
 */
package alvivik.server

import alvivik.shared.content.BarrelDef

class Barrel(val id: Int, val def: BarrelDef, x: Float, y: Float) : Body(x, y, def.radius) {
    var touchedByPlayer = false
    var flying = false
    var flight = 0f
    var pendingEmission = def.every

    init {
        health = def.health
    }
}
