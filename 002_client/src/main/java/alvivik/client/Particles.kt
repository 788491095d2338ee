package alvivik.client

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.MathUtils.random
import kotlin.math.ceil

/**
 * Partículas vivas: nacen muchas a la vez desde un punto, se frenan, se apagan y desaparecen.
 *
 * Solo cuadrados (el “px” de la paleta) y, para lo que debe resplandecer, la textura
 * difuminada de “glow” (o el cuadrado si no hay glow).
 *
 * El [factor] recorta cuántas nacen en cada emisión.
 */
class Particles(
  private val glow: TextureRegion?,
  private val pixel: TextureRegion,
) {
  /** Fracción de partículas que realmente nacen. */
  var factor: Float = 1f

  /**
   * Each instance is reused through the free pool, so emit must overwrite every field it relies
   * on.
   */
  private class Particle {
    var x = 0f
    var y = 0f
    var vx = 0f
    var vy = 0f
    var health = 0f
    var duration = 1f
    var size = .2f   // tamaño (diámetro) al nacer; a veces crece
    var grows = 0f        // cuánto crece por segundo
    var drag = 0f         // frenado por segundo
    var rise = 0f         // tirón hacia arriba (humo/fuego)
    val color = Color()
    var bright = false    // se dibuja con glow en vez de cuadrado
  }

  /**
   * A particle is always in exactly one of liveParticles or free; update and cleanUp only move it
   * between the two.
   */
  private val liveParticles = ArrayList<Particle>()
  private val free = ArrayList<Particle>()
  private val tint = Color()
  val count get() = liveParticles.size

  // Con [MAXIMUM] partículas vivas no nace ninguna más hasta que se apaguen unas cuantas.
  fun emit(
    x: Float, y: Float, color: Color,
    n: Int,
    speed: Float = 3f, duration: Float = .5f, size: Float = .15f,
    bright: Boolean = false,
    grows: Float = 0f, drag: Float = 3f, rise: Float = 0f,
    spread: Float = .10f,
  ) {
    // When factor is below 1, ceil keeps a small emission alive: n=5 and factor=.3 give
    // ceil(1.5)=2. A factor of 0 or less gives a count that repeat runs zero times.
    val many = if (factor >= 1f) n else ceil(n * factor).toInt().coerceAtMost(n)
    repeat(many) {
      // This return leaves emit itself, so the rest of this emission is dropped, not just this
      // particle.
      if (liveParticles.size >= MAXIMUM) return
      // Taking from the end of the pool avoids shifting the list.
      val p = if (free.isEmpty()) Particle() else free.removeAt(free.size - 1)
      val a = random(0f, MathUtils.PI2)
      val v = speed * random(.4f, 1f)
      p.x = x + random(-spread, spread)
      p.y = y + random(-spread, spread)
      p.vx = MathUtils.cos(a) * v
      p.vy = MathUtils.sin(a) * v
      p.duration = duration * random(.7f, 1.3f)
      // Health starts equal to duration, so health/duration fades from 1 to 0.
      p.health = p.duration
      p.size = size * random(.7f, 1.3f)
      p.grows = grows
      p.drag = drag
      p.rise = rise
      p.color.set(color)
      p.bright = bright
      liveParticles.add(p)
    }
  }

  fun update(dt: Float) {
    val it = liveParticles.iterator()
    while (it.hasNext()) {
      val p = it.next()
      p.health -= dt
      if (p.health <= 0f) {
        it.remove()
        free.add(p)
        continue
      }
      // Clamping at 0 stops a large step from reversing velocity: drag 3 with dt .5 would give
      // -0.5.
      val damp = (1f - p.drag * dt).coerceAtLeast(0f)
      p.vx *= damp
      // Rise is added after damping, so this step's pull is not braked.
      p.vy = p.vy * damp + p.rise * dt
      p.x += p.vx * dt
      p.y += p.vy * dt
      p.size += p.grows * dt
    }
  }

  /** Pasada 1: cuadrados de las partículas no brillantes, que se apagan según la vida restante. */
  fun drawNormal(batch: SpriteBatch) {
    for (p in liveParticles) {
      if (p.bright) continue
      tint.set(p.color).a = p.color.a * (p.health / p.duration).coerceIn(0f, 1f)
      batch.color = tint
      val d = p.size
      batch.draw(pixel, p.x - d / 2, p.y - d / 2, d, d)
    }
    // Reset so later draws in the same batch are not tinted.
    batch.color = Color.WHITE
  }

  /** Pasada 2: partículas brillantes con glow, al triple de tamaño. */
  fun drawBright(batch: SpriteBatch) {
    val g = glow ?: pixel
    for (p in liveParticles) {
      if (!p.bright) continue
      tint.set(p.color).a = p.color.a * (p.health / p.duration).coerceIn(0f, 1f)
      batch.color = tint
      val d = p.size * 3f
      batch.draw(g, p.x - d / 2, p.y - d / 2, d, d)
    }
    batch.color = Color.WHITE
  }

  fun cleanUp() {
    free.addAll(liveParticles)
    liveParticles.clear()
  }

  private companion object {
    // Techo de partículas vivas (ver nota en [emit]).
    const val MAXIMUM = 900
  }
}
