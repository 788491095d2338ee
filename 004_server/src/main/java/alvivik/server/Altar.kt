package alvivik.server

/** A fusion altar: a place where two held weapons are fused. */
class Altar(val x: Float, val y: Float)
