package alvivik.client

/** Los códigos de tecla legibles, para no ir cargando números cabalísticos. */
object KeyNames {
    /**
     * These are engine key codes, since keyName passes them to Input.Keys.toString.
     */
    const val NUM_1 = 8
    const val NUM_2 = 9
    const val NUM_3 = 10
    const val NUM_4 = 11
    const val W = 51
    const val A = 29
    const val S = 47
    const val D = 32
    const val Q = 45
    const val E = 33
    const val R = 46
    const val F = 34
    const val SPACE = 62
    const val SHIFT_LEFT = 59
    const val F8 = 138
}
