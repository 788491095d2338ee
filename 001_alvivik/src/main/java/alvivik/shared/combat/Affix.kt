package alvivik.shared.combat

import alvivik.shared.content.AffixDef

/** Un afijo de arma con su cantidad. */
data class Affix(val def: AffixDef, val amount: Float)
