/*
 * Runs the authoritative simulation of one room on a fixed 60 Hz step. Peers queue commands with
 * send, and advance turns wall time into whole ticks. Each fixedStep applies the queued input,
 * then moves players, projectiles, flasks, enemies, enemy shots and barrels, runs the chemistry
 * grid, deals tile and spike damage, removes the dead and spawns new enemies and objects.
 * Everything mutates the shared World in that fixed order. Effects for clients pile up as
 * GameEvent records until drainEvents hands them out, and while progression reports a card choice,
 * steps only apply commands.
 */
package alvivik.server

import java.io.File
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

import alvivik.shared.combat.Fuser
import alvivik.shared.combat.Weapon
import alvivik.shared.combat.WeaponGenerator
import alvivik.shared.content.Content
import alvivik.shared.content.ContentLoader
import alvivik.shared.content.RulesDef

/**
 * The authoritative game: state, fixed-timestep simulation, combat, chemistry,
 * enemies, chaos.
 */
class GameServer(
    val content: Content,
    val seed: Long = 1L,
    width: Int = content.room.width,
    height: Int = content.room.height,
) {
    /**
     * Holds every entity, the chemistry grid, the chaos meter and the random generator that every
     * roll in this class draws from.
     */
    val world = World(content, seed, width, height)

    // Turning these off leaves the room without new enemies or objects.
    var spawnEnemies: Boolean = true
    /**
     * Also changes weapon drops: with this off, dropWeapon hands out a plain weapon from the mod
     * instead of a generated one.
     */
    var spawnObjects: Boolean = true
    /**
     * Lowest health that damage can push the hero to; health that is already
     * below it stays where it is.
     */
    var minHealth: Float = 0f

    /**
     * Counts completed steps. It does not advance while a card choice pauses the world, and
     * chemistry runs only on every sixth value.
     */
    var tick: Long = 0
        private set

    /**
     * Commands wait here between send and the next step, so input that arrives at any moment
     * between ticks is applied at one point, in arrival order.
     */
    private val pending = ArrayDeque<Command>()
    /**
     * Events gather here across ticks until drainEvents moves them out.
     */
    private val outgoingEvents = ArrayList<GameEvent>()

    /**
     * Leftover wall time smaller than one step. It is carried between advance calls so fractional
     * frames add up, and alpha reads it for interpolation.
     */
    private var accumulator = 0f
    /**
     * Seconds until the next wave. Starting at 2 leaves two seconds before the first group
     * appears; after that spawnPace sets the interval.
     */
    private var waveTimer = 2.0f
    /**
     * Counts down to the next barrel or object spawn and is reset to the room's period each time
     * it fires.
     */
    private var interactableTimer = content.room.interactableSpawnEvery
    /**
     * Index into content.difficulty.phases of the phase already announced. checkPhase only ever
     * moves it forward.
     */
    private var phaseIndex = 0

    /** The tunable numbers, from the mod. */
    private val rules: RulesDef = content.rules
    /** Indices of the elements that count as burnable. */
    private val flammables: IntArray = rules.flammables.mapNotNull { content.indexOrNull(it) }.toIntArray()
    /** Element left by an explosion, if the mod declares one. */
    private val explosionElement: Int? = content.indexOrNull(rules.explosionElement)
    /**
     * Element indices looked up by name. Each is null when the content has no element by that
     * name, and the code that uses it then skips the effect.
     */
    private val oil: Int? = content.indexOrNull("aceite")
    private val electricity: Int? = content.indexOrNull("electricidad")
    private val fireIndex: Int? = content.indexOrNull("fuego")

    /** Crystals, shield recharge and card choices. */
    val progression = Progression(world) { type, x, y, text -> event(type, x, y, text) }

    /** Adds a player to the world. */
    fun connect(player: Int): Player = world.addPlayer(player)

    /** Queues input from any peer; applied at the next fixed step, in order. */
    fun send(command: Command) {
        pending.addLast(command)
    }

    /** Advances the simulation to catch up to wall time. Returns how many ticks ran. */
    fun advance(delta: Float): Int {
        // The delta is capped at MAX_DELTA, so a long stall runs at most 15 steps at once (0.25 /
        // (1/60)) and the rest of the stall is dropped.
        accumulator += delta.coerceAtMost(MAX_DELTA)
        var steps = 0
        // Each pass takes one DT out. A 0.04 s frame on an empty accumulator runs two steps and
        // leaves about 0.0067 s for the next call.
        while (accumulator >= DT) {
            accumulator -= DT
            fixedStep()
            steps++
        }
        return steps
    }

    /**
     * Hands over every event produced since the last drain and then empties the list, so each
     * event reaches one caller once.
     */
    fun drainEvents(destination: MutableList<GameEvent>) {
        destination.addAll(outgoingEvents)
        outgoingEvents.clear()
    }

    /** Emits an event from outside the simulation loop. */
    fun sendEvent(type: String, x: Float, y: Float, text: String? = null) = event(type, x, y, text)

    /** Render interpolation factor between the two last states. */
    fun alpha(): Float = accumulator / DT

    fun fixedStep() {
        // Commands are applied even while a card choice pauses the world, which lets a ChooseCard
        // command end the pause.
        applyCommands()
        // Enquanto o héroe escolle, o mundo pausa: ningunha máquina avanza.
        if (progression.choosing) return
        // The early return above skips everything below, including tick++, so paused steps advance
        // neither world time nor the tick.
        world.time += DT
        checkPhase()

        // Players act before projectiles move, so a shot fired this step already travels one DT in
        // moveProjectiles.
        for (player in world.players.values) {
            if (!player.alive) continue
            updatePlayer(player)
        }

        moveProjectiles()
        moveFlasks()
        moveEnemies()
        moveEnemyProjectiles()
        moveBarrels()
        // Chemistry runs on one tick in six, ten times a second. Tile damage is still applied
        // every tick from whatever the grid last held.
        if (tick % TICKS_PER_CHEMISTRY == 0L) chemistryStep()
        applyChemistryDamage()
        applySpikes()
        // collectDead runs after every damage source of the step, so bodies killed by any of them
        // are removed, rewarded and exploded in this same step.
        collectDead()
        spawnWaves()
        spawnInteractables()
        // Time-based flask recharge. Kill-based recharge happens inside collectDead, with fromKill
        // set.
        rechargeFlasks(DT, fromKill = false)
        progression.moveCrystals(DT)
        progression.rechargeShield(DT)

        // The value returned by chaos.update is passed to notifyComboLost as the multiplier lost;
        // values below 2 are not announced.
        val lost = world.chaos.update(DT)
        if (lost >= 2) notifyComboLost(lost)

        tick++
    }

    // ---- commands -------------------------------------------------------

    private fun applyCommands() {
        // Drains the whole queue each step. Commands naming an unknown player id are skipped by
        // the continue inside the when.
        while (pending.isNotEmpty()) {
            when (val command = pending.removeFirst()) {
                is Command.PlayerInput -> {
                    val player = world.players[command.player] ?: continue
                    // Movement longer than 1 is scaled down to length 1 and shorter input is kept.
                    // (1, 1) becomes about (0.707, 0.707), while (0.5, 0) stays, so diagonals are
                    // not faster and analog sticks keep partial speed.
                    val length = sqrt(command.dx * command.dx + command.dy * command.dy)
                    player.dx = if (length > 1f) command.dx / length else command.dx
                    player.dy = if (length > 1f) command.dy / length else command.dy
                    // Aim and trigger state are overwritten by the latest command, while the
                    // one-shot actions below are accumulated.
                    player.aimX = command.aimX
                    player.aimY = command.aimY
                    player.firing = command.firing
                    // One-shot requests are OR-ed in, so a press is not lost when a later command
                    // in the same step has the flag off. updatePlayer clears them after acting.
                    player.wantsDodge = player.wantsDodge || command.dodge
                    player.wantsKick = player.wantsKick || command.kick
                    player.wantsInteract = player.wantsInteract || command.interact
                    player.wantsPrevious = player.wantsPrevious || command.previousWeapon
                    player.wantsNext = player.wantsNext || command.nextWeapon
                    player.wantsThrow = player.wantsThrow || command.throwFlask
                    // An out-of-range flask index leaves the current selection unchanged.
                    if (command.selectFlask in content.flaskTypes.indices) {
                        player.selectedFlask = command.selectFlask
                    }
                }
                is Command.ChooseCard -> {
                    val player = world.players[command.player] ?: continue
                    progression.choose(player, command.index)
                }
                is Command.ApplyElement -> {
                    // Only element names the content knows are applied; unknown names are dropped
                    // without an event.
                    if (world.content.indexOrNull(command.element) != null) {
                        world.chemistry.addElement(command.x, command.y, command.element, true)
                    }
                }
            }
        }
    }

    // ---- player ---------------------------------------------------------

    private fun updatePlayer(player: Player) {
        // Weapons fire from the *active* slot, so the cooldown is shared.
        player.fireCooldown -= DT
        // Timers count down past zero. The checks below test for values at or below zero, so a
        // negative value simply means ready.
        player.invulnerableLeft -= DT

        // Dodging recharges on its own clock, independent of any flask.
        player.sinceDodge += DT
        // Dodge charges are fractional and refill only outside a dodge. With dodgeRecharge 2 s and
        // a dodgeCooldownCut of 0.25, dodgeWait is 1.5 s, so each tick adds (1/60)/1.5 ≈ 0.011
        // charge, capped at maxDodgeCharges.
        val maxCharges = maxDodgeCharges(player)
        if (player.dodging <= 0f && player.dodgeCharges < maxCharges) {
            player.dodgeCharges =
                (player.dodgeCharges + DT / dodgeWait(player)).coerceAtMost(maxCharges)
        }
        player.kickCooldown -= DT
        player.lastKick -= DT
        player.flash -= DT

        // Dodging: short burst in the movement direction, with invulnerability.
        if (player.wantsDodge && player.dodgeCharges >= 1f && player.dodging <= 0f) {
            // The dodge heads along the movement input; with no input it falls back to the
            // direction of the aim point.
            var rx = player.dx
            var ry = player.dy
            if (rx == 0f && ry == 0f) {
                rx = player.aimX - player.x
                ry = player.aimY - player.y
            }
            val len = sqrt(rx * rx + ry * ry)
            // A near-zero vector, such as standing still while aiming at one's own position, is
            // divided by 1 instead, so the dodge has no direction and happens in place.
            val u = if (len > 0.001f) len else 1f
            player.dodgeX = rx / u
            player.dodgeY = ry / u
            player.dodging = rules.dodgeDuration
            // Invulnerability never outlasts the dodge itself, whatever the two rules say.
            player.invulnerableLeft =
                rules.dodgeInvulnerability.coerceAtMost(rules.dodgeDuration)
            player.dodgeCharges -= 1f
            player.sinceDodge = 0f
            // Per-dodge flags are reset here, so the perfect-dodge bonus, the kill refund and the
            // push list each apply once per dodge.
            player.dodgedThisRoll = false
            player.refundedThisDodge = false
            player.pushedThisDodge.clear()
            event("rodar", player.x, player.y)
        }

        // One-shot actions run in this order, and the latches are cleared just after. A kick
        // requested while on cooldown is therefore discarded rather than kept for later.
        if (player.wantsKick && player.kickCooldown <= 0f) kick(player)
        if (player.wantsPrevious) switchWeapon(player, -1)
        if (player.wantsNext) switchWeapon(player, 1)
        if (player.wantsInteract) interact(player)
        if (player.wantsThrow) throwFlask(player)

        player.wantsDodge = false
        player.wantsKick = false
        player.wantsInteract = false
        player.wantsPrevious = false
        player.wantsNext = false
        player.wantsThrow = false

        // Walking speed multiplies rules, chaos tier and upgrades: 5 × 1.2 × (1 + 0.1) gives 6.6
        // units per second.
        val speed = rules.playerSpeed * world.chaos.tier.playerSpeed * (1f + player.upgrades.speed)
        // During a dodge the direction locked at its start is used at 2.4 times walking speed, and
        // movement input is ignored until the dodge ends.
        val direction = if (player.dodging > 0f) {
            dodgeEffects(player)
            player.dodging -= DT
            // Durante a esquiva hai velocidade fixa e dirección bloqueada.
            val dodgeSpeed = speed * 2.4f
            // Upgrade: dejar aceite debaixo ao rodar.
            if (player.upgrades.dodgeOil) {
                oil?.let { world.chemistry.addElement(player.x.toInt(), player.y.toInt(), it, true) }
            }
            floatArrayOf(player.dodgeX, player.dodgeY, dodgeSpeed)
        } else {
            floatArrayOf(player.dx, player.dy, speed)
        }
        // Knockback velocity in vx, vy adds to the walking motion and then decays in brake.
        player.x += (direction[0] * direction[2] + player.vx) * DT
        player.y += (direction[1] * direction[2] + player.vy) * DT

        // Friction 10 keeps 1 − 10/60 ≈ 0.83 of the knockback velocity each tick.
        brake(player, 10f)
        clamp(player)

        // Firing comes after moving, so shots start from the new position.
        updateFiring(player)
    }

    private fun updateFiring(player: Player) {
        // Without a weapon, any held charge is dropped.
        val weapon = player.weapon ?: run {
            player.chargeTime = 0f
            return
        }
        // No shot is fired during a dodge or while the shared cooldown runs.
        val canShoot = player.dodging <= 0f && player.fireCooldown <= 0f
        val charge = weapon.trigger.chargeTime

        // Weapons without a charge time fire on every tick the trigger is held and the cooldown
        // allows.
        if (charge <= 0f) {
            if (player.firing && canShoot) fire(player)
            return
        }

        // Charge builds while the trigger is held and shooting is allowed, capped at the weapon's
        // charge time.
        if (player.firing && canShoot) {
            player.chargeTime = (player.chargeTime + DT).coerceAtMost(charge)
        } else if (player.chargeTime > 0f && player.dodging <= 0f) {
            // Daño de 1x a 2.5x segundo o tempo que se cargou.
            val ratio = player.chargeTime / charge
            // Outside a dodge, any other case releases the held charge. With a 1 s charge time
            // held for 0.5 s, ratio 0.5 gives force 1.75; a full charge gives 2.5. A charge held
            // through a dodge is kept and released once the dodge ends.
            player.chargeTime = 0f
            fire(player, force = 1f + ratio * 1.5f)
        }
    }

    private fun fire(player: Player, force: Float = 1f) {
        val weapon = player.weapon ?: return
        val trigger = weapon.trigger
        // The cooldown is the inverse of the boosted fire rate: rate 4 with a 0.25 upgrade gives 1
        // / 5 = 0.2 s between shots.
        player.fireCooldown = 1f / (weapon.fireRate * (1f + player.upgrades.fireRate))
        // Angle from the player to the aim point. Every projectile of the shot and the recoil are
        // based on it.
        val baseAngle = atan2(player.aimY - player.y, player.aimX - player.x)
        // Elements the shot leaves behind, from the weapon's parts.
        val types = weapon.elements.mapNotNull { it.leaves?.let(content::index) }.toIntArray()
        // The charge force multiplies damage on top of the chaos tier and the damage upgrade.
        val damage = weapon.damage * damageMultiplier() * (1f + player.upgrades.damage) * force
        // Unha carga grande fai a bola maior, non só máis forte.
        val radius = weapon.radius * (1f + (force - 1f) * 0.6f)
        // Arc weapons fly for as long as it takes to land on the aimed point.
        val aimDistance = sqrt(player.distance2(player.aimX, player.aimY))

        // One projectile per pellet, each with its own spread and speed roll.
        repeat(weapon.projectilesPerShot) { index ->
            val angle = baseAngle + Math.toRadians(((world.rng.nextFloat() - 0.5f) * weapon.spread).toDouble()).toFloat()
            // Speed varies by ±10% around the weapon speed.
            val speed = weapon.speed * (0.9f + world.rng.nextFloat() * 0.2f)
            val lifetime = when {
                // An arc shot lives for the time needed to cover the aim distance, clamped between
                // 1.5 units and 1.5 times its normal range, and is never shorter than 0.15 s. For
                // example, speed 10, health 1 and an aim point 8 units away give 0.8 s. Orbiting
                // and returning shots get 3× and 2× the base lifetime.
                trigger.arc -> (aimDistance.coerceIn(1.5f, speed * weapon.health * 1.5f) / speed)
                    .coerceAtLeast(0.15f)
                weapon.orbits -> weapon.health * 3f
                weapon.returns -> weapon.health * 2f
                else -> weapon.health
            }
            val projectile = Projectile(
                x = player.x + cos(angle) * 0.5f,
                y = player.y + sin(angle) * 0.5f,
                vx = cos(angle) * speed,
                vy = sin(angle) * speed,
                weapon = weapon,
                damage = damage,
                health = lifetime,
                bounces = weapon.bounces,
                pierce = weapon.pierce,
                leaves = types,
                owner = player.id,
                radius = radius,
            )
            // Airborne shots skip collisions while flying and act only when they end, in finish.
            projectile.airborne = trigger.arc
            // As que orbitan van repartidas, non amoreadas sobre o xogador.
            projectile.orbitAngle = baseAngle + index * (6.2831855f / weapon.projectilesPerShot)
            world.projectiles.add(projectile)
        }

        // Recoil grows with the number of projectiles.
        player.vx -= cos(baseAngle) * 0.6f * weapon.projectilesPerShot
        player.vy -= sin(baseAngle) * 0.6f * weapon.projectilesPerShot
        // The event carries the trigger id, so clients can tell trigger kinds apart.
        event("disparo", player.x, player.y, trigger.id)
    }

    private fun switchWeapon(player: Player, step: Int) {
        val max = player.weapons.size
        for (offset in 1 until max) {
            // Searches the other slots in the step's direction, wrapping with floorMod. With two
            // slots and slot 1 active, step +1 checks (1 + 1) mod 2 = 0. If every other slot is
            // empty, nothing changes.
            val candidate = Math.floorMod(player.activeSlot + step * offset, max)
            if (player.weapons[candidate] != null) {
                player.activeSlot = candidate
                player.chargeTime = 0f   // mudar de arma perde a carga
                return
            }
        }
    }

    /** Throws the selected flask if the player carries it and it has a charge. */
    private fun throwFlask(player: Player) {
        val defs = content.flaskTypes
        if (defs.isEmpty()) return
        // The selection is clamped before use. The player must carry that flask type and hold a
        // whole charge, checked in that order.
        val index = player.selectedFlask.coerceIn(defs.indices)
        val def = defs[index]
        if (index !in player.flasks) return
        // A partial charge does not throw; an event tells the client the flask is empty.
        if (player.charges[index] < 1f) {
            event("sin_carga", player.x, player.y, def.name)
            return
        }
        player.charges[index] -= 1f

        var dx = player.aimX - player.x
        var dy = player.aimY - player.y
        val length = sqrt(dx * dx + dy * dy)
        val safeLength = if (length > 0.001f) length else 1f
        dx /= safeLength
        dy /= safeLength
        // The throw aims to land at the aim point, kept between 1.5 units and THROW_RANGE: aiming
        // 20 units away throws 12. Flight time is distance divided by the flask's speed.
        val distance = safeLength.coerceIn(1.5f, THROW_RANGE)

        world.flasks.add(
            Flask(
                x = player.x,
                y = player.y,
                vx = dx * def.speed,
                vy = dy * def.speed,
                flightTime = distance / def.speed,
                index = index,
            ),
        )
        event("lanzar", player.x, player.y, def.id)
    }

    /** Flasks fly straight and spill their element when they land. */
    private fun moveFlasks() {
        val iterator = world.flasks.iterator()
        while (iterator.hasNext()) {
            val flask = iterator.next()
            // The position is clamped every tick, so a flask never leaves the room.
            flask.x = (flask.x + flask.vx * DT).coerceIn(0f, world.width - 0.01f)
            flask.y = (flask.y + flask.vy * DT).coerceIn(0f, world.height - 0.01f)
            flask.health -= DT
            if (flask.health <= 0f) {
                val def = content.flaskTypes[flask.index]
                // Landing spills the flask's element as player-caused, at the clamped landing
                // point.
                spill(flask.x, flask.y, def.radius, content.index(def.element), player = true)
                event("frasco", flask.x, flask.y, def.id)
                iterator.remove()
            }
        }
    }

    /** Recharges each flask over time, or per kill. */
    private fun rechargeFlasks(dt: Float, fromKill: Boolean) {
        val defs = content.flaskTypes
        for (player in world.players.values) {
            if (!player.alive) continue
            for (index in defs.indices) {
                val def = defs[index]
                // Time-based recharge adds dt / recharge per tick: a 10 s recharge with no upgrade
                // gives 1/600 per tick and fills in 10 s. A kill gives FRENZY_CHARGE during
                // frenzy, otherwise the flask's own fromKill amount, all capped by
                // progression.maxCharges.
                val amount = when {
                    // In frenzy every kill gives a fixed charge.
                    !fromKill -> dt / def.recharge * (1f + player.upgrades.recharge)
                    world.chaos.inFrenzy -> FRENZY_CHARGE
                    else -> def.fromKill
                }
                player.charges[index] = (player.charges[index] + amount)
                    .coerceAtMost(progression.maxCharges(player, index))
            }
            // Frenzy kills also refill dodge charges.
            if (fromKill && world.chaos.inFrenzy) {
                // Frenzy kills also top up dodge charges, under the same maximum as time-based
                // recharge.
                player.dodgeCharges = (player.dodgeCharges + rules.dodgePerFrenzyKill)
                    .coerceAtMost(maxDodgeCharges(player))
            }
        }
    }

    /** Maximum dodge charges: one plus the upgrades. */
    fun maxDodgeCharges(player: Player): Float =
        1f + player.upgrades.extraDodges

    /** Seconds to recover one dodge charge, with upgrades applied. */
    private fun dodgeWait(player: Player): Float =
        rules.dodgeRecharge * (1f - player.upgrades.dodgeCooldownCut)

    /** Efectos que ocorren mentres está rodando. */
    private fun dodgeEffects(player: Player) {
        // Repele os que teña enriba.
        if (player.upgrades.dodgePush <= 0f) return
        // Each enemy is pushed at most once per dodge, tracked by id in pushedThisDodge, which is
        // emptied when a dodge starts.
        for (enemy in world.enemies) {
            if (!enemy.alive || enemy.id in player.pushedThisDodge) continue
            // The 0.25 margin lets the push catch enemies slightly beyond touching distance.
            val reach = enemy.radius + player.radius + 0.25f
            if (enemy.distance2(player.x, player.y) < reach * reach) {
                enemy.push(player.x, player.y, player.upgrades.dodgePush)
                player.pushedThisDodge.add(enemy.id)
            }
        }
    }

    private fun kick(player: Player) {
        // The kick always goes on cooldown, even when it hits nothing.
        player.kickCooldown = rules.kickCooldown
        player.lastKick = 0.15f
        var dx = player.aimX - player.x
        var dy = player.aimY - player.y
        val length = sqrt(dx * dx + dy * dy)
        // Same normalisation as throwFlask: aiming at oneself leaves a zero direction, and only
        // bodies almost on the player can be reached.
        val safeLength = if (length > 0.001f) length else 1f
        dx /= safeLength
        dy /= safeLength

        // Whether the kick reaches a body in front of the player.
        fun reaches(body: Body): Boolean {
            val ox = body.x - player.x
            val oy = body.y - player.y
            val d = sqrt(ox * ox + oy * oy)
            // A body is reached when it lies within KICK_REACH plus the upgrade plus its own
            // radius, and the cosine between the aim and the body's direction exceeds 0.3, a cone
            // of about 72.5° either side. A body almost exactly on the player always counts.
            return d < KICK_REACH + player.upgrades.kickReach + body.radius &&
                (d < 0.01f || (ox * dx + oy * dy) / d > 0.3f)
        }

        var hits = 0
        var barrelKicked = false
        for (barrel in world.barrels) {
            // Pushable barrels are launched at speed 17 along the aim and marked player-touched,
            // so their later breaking earns chaos; the kick itself does not damage them.
            if (barrel.def.pushable && reaches(barrel)) {
                barrel.vx = dx * 17f
                barrel.vy = dy * 17f
                barrel.flash = 0.1f
                barrel.touchedByPlayer = true
                hits++
                barrelKicked = true
            }
        }
        // Enemies in reach get 13 units of knockback and 6 damage each.
        for (enemy in world.enemies) {
            if (reaches(enemy)) {
                enemy.vx += dx * 13f
                enemy.vy += dy * 13f
                hurt(enemy, 6f)
                hits++
            }
        }
        // Each body hit is worth 0.5 chaos, with no points popup.
        if (hits > 0) addChaos(0.5f * hits, player.x + dx, player.y + dy, display = false)
        // The event text tells clients whether a barrel, only enemies or nothing was hit.
        event("patada", player.x + dx * 0.8f, player.y + dy * 0.8f,
            if (barrelKicked) "barril" else if (hits > 0) "golpe" else null)
    }

    /**
     * Fuses both held weapons at a nearby altar; otherwise picks up the nearest
     * ground weapon within reach.
     */
    private fun interact(player: Player) {
        // Fusion needs an altar within 1.8 units and a weapon in both hands; otherwise the call
        // falls through to picking up.
        val altar = world.altars.firstOrNull { player.distance2(it.x, it.y) < 1.8f * 1.8f }
        val heldA = player.weapons[0]
        val heldB = player.weapons[1]
        if (altar != null && heldA != null && heldB != null) {
            // The active weapon is the main input to the fusion. The result goes to slot 0, slot 1
            // is emptied and slot 0 becomes active.
            val main = player.weapons[player.activeSlot]!!
            val offhand = player.weapons[1 - player.activeSlot]!!
            val fused = Fuser.fuse(main, offhand, content)
            player.weapons[0] = fused    // el resultado va a la mano principal
            player.weapons[1] = null
            player.activeSlot = 0
            world.compendium.add(fused.name)
            event("fusion", altar.x, altar.y, fused.name)
            return
        }
        // Only the single nearest ground weapon is considered, and only if it lies within 1.3
        // units.
        val ground = world.groundWeapons.minByOrNull { player.distance2(it.x, it.y) }
        if (ground != null && player.distance2(ground.x, ground.y) < 1.3f * 1.3f) {
            world.groundWeapons.remove(ground)
            // Uses the first empty slot if there is one; the dropped weapon in the else branch
            // lands 0.6 units above the player.
            val free = player.weapons.indexOfFirst { it == null }
            if (free >= 0) {
                // Free hand: take it and make it active.
                player.weapons[free] = ground.weapon
                player.activeSlot = free
            } else {
                // Hands full: drop the active weapon and take the new one.
                world.groundWeapons.add(
                    GroundWeapon(player.weapons[player.activeSlot]!!, player.x, player.y - 0.6f),
                )
                player.weapons[player.activeSlot] = ground.weapon
            }
            event("recoger", player.x, player.y, ground.weapon.name)
            return
        }
    }

    // ---- projectiles ----------------------------------------------------

    private fun moveProjectiles() {
        // Split shards are collected here and added after the loop, because the list cannot grow
        // while it is being iterated. They first move on the next step.
        val born = ArrayList<Projectile>()

        val iterator = world.projectiles.iterator()
        while (iterator.hasNext()) {
            val projectile = iterator.next()
            projectile.health -= DT

            when {
                projectile.airborne -> {
                    // Arcing shots fly over everything and only act where they land.
                    projectile.x += projectile.vx * DT
                    projectile.y += projectile.vy * DT
                }
                // Split children of orbiting weapons do not orbit; they fall through to normal
                // flight.
                projectile.weapon.orbits && !projectile.child -> orbit(projectile)
                else -> {
                    if (projectile.weapon.homing > 0f) steer(projectile)
                    if (projectile.weapon.returns) returnToOwner(projectile)
                    projectile.x += projectile.vx * DT
                    projectile.y += projectile.vy * DT
                    bounceOffEdges(projectile)
                }
            }

            // Collisions are tested after moving, and airborne shots never collide.
            if (projectile.alive && !projectile.airborne) hitWith(projectile)

            // A shot ends when a hit or a wall kills it or when its lifetime runs out, and finish
            // runs before removal so its effects still happen.
            if (!projectile.alive || projectile.health <= 0f) {
                finish(projectile, born)
                iterator.remove()
            }
        }
        world.projectiles.addAll(born)
    }

    /** Circles around the owner; dies if the owner is gone or dead. */
    private fun orbit(p: Projectile) {
        // With its owner gone or dead, the orbiting shot ends and finish spills or splits it as
        // usual.
        val owner = world.players[p.owner]
        if (owner == null || !owner.alive) {
            p.alive = false
            return
        }
        // Angular speed is the weapon speed over the orbit radius, scaled by 0.45: speed 8 gives 8
        // / 1.6 × 0.45 = 2.25 rad/s.
        p.orbitAngle += p.weapon.speed / ORBIT_RADIUS * 0.45f * DT
        val nx = owner.x + cos(p.orbitAngle) * ORBIT_RADIUS
        val ny = owner.y + sin(p.orbitAngle) * ORBIT_RADIUS
        // Velocity is kept for knockback and for the heading of splits.
        p.vx = (nx - p.x) / DT
        p.vy = (ny - p.y) / DT
        p.x = nx
        p.y = ny
        // Every 30 ticks it may hit the same enemies again.
        if (tick % 30L == 0L) p.hitEnemies.clear()
    }

    /** Boomerangs fly back to their owner. */
    private fun returnToOwner(p: Projectile) {
        // Without an owner, a boomerang keeps flying straight.
        val owner = world.players[p.owner] ?: return

        // Dálle un pouco de percorrido antes de velo voar cara ao xogador.
        if (!p.returning && p.progress >= 0.4f) {
            p.returning = true
            p.hitEnemies.clear()       // pode pegar de novo ao voltar
        }
        if (!p.returning) return

        // Once returning, it is steered straight at the owner every tick, so it follows a moving
        // player.
        val dx = owner.x - p.x
        val dy = owner.y - p.y
        val distance = sqrt(dx * dx + dy * dy)

        // Within 0.6 units of the owner the shot counts as caught, and finish skips all its
        // effects.
        if (distance < 0.6f) {
            // Caught: it vanishes without leaving anything.
            p.caught = true
            p.alive = false
            return
        }
        // Its speed never drops below the weapon speed on the way back.
        val speed = sqrt(p.vx * p.vx + p.vy * p.vy).coerceAtLeast(p.weapon.speed)
        p.vx = dx / distance * speed
        p.vy = dy / distance * speed
    }

    /** When a projectile ends it spills its elements, explodes and splits. */
    private fun finish(p: Projectile, born: MutableList<Projectile>) {
        if (p.caught) return   // volveu á man: non deixa nada
        // Effects are placed at a clamped point, so shots ending just outside the room act on its
        // edge.
        val x = p.x.coerceIn(0f, world.width - 0.01f)
        val y = p.y.coerceIn(0f, world.height - 0.01f)

        if (p.leaves.isNotEmpty()) {
            // Shards spill over 60% of the splash radius.
            val radius = if (p.child) p.weapon.splash * 0.6f else p.weapon.splash
            for (element in p.leaves) spill(x, y, radius, element, player = true)
        }
        // Projectile explosions never hurt players; they use explosionRadius, which grows with
        // charged shots.
        if (p.weapon.explodes > 0f) explode(x, y, explosionRadius(p), p.damage, player = true, hurtsPlayer = false)

        val splits = p.weapon.splitsInto
        // Only parent shots split, so shards never split again.
        if (splits > 0 && !p.child) {
            val heading = if (p.vx == 0f && p.vy == 0f) 0f else atan2(p.vy, p.vx)
            for (i in 0 until splits) {
                // Shards fan out symmetrically around the heading: 3 splits give −0.55, 0 and 0.55
                // rad, and 2 give ±0.275 rad.
                val deflection = (i - (splits - 1) / 2f) * 0.55f
                val angle = heading + deflection
                val shard = Projectile(
                    x = x,
                    y = y,
                    vx = cos(angle) * p.weapon.speed,
                    vy = sin(angle) * p.weapon.speed,
                    weapon = p.weapon,
                    damage = p.damage * 0.5f,
                    health = 0.5f,
                    bounces = p.weapon.bounces,
                    pierce = 0,
                    leaves = p.leaves,
                    owner = p.owner,
                    radius = p.radius * 0.7f,
                    child = true,
                )
                // Shards inherit the hit list, so they do not strike again the body the parent
                // just hit.
                shard.hitEnemies.addAll(p.hitEnemies)
                born.add(shard)
            }
        }
    }

    /** Proporcional á bóla: unha carga forte estoupa maior. */
    private fun explosionRadius(p: Projectile): Float {
        // A full charge makes the radius 1.9× the weapon's, so the blast grows by √1.9 ≈ 1.38.
        // Growth is clamped to 0.5–2, and children get 0.6 of the result.
        val growth = sqrt(p.radius / p.weapon.radius).coerceIn(0.5f, 2f)
        return p.weapon.explodes * growth * (if (p.child) 0.6f else 1f)
    }

    private fun explode(
        x: Float,
        y: Float,
        radius: Float,
        damage: Float,
        player: Boolean,
        hurtsPlayer: Boolean,
        cause: String = "una explosión",
    ) {
        // Covers players, enemies and barrels. A body is caught when its edge reaches the blast
        // circle.
        for (body in bodies()) {
            if (!body.alive) continue
            val reach = radius + body.radius
            if (body.distance2(x, y) > reach * reach) continue
            when (body) {
                is Player -> {
                    // Players are always pushed, but are only hurt, for 60% of the damage, when
                    // hurtsPlayer is set and they are not invulnerable.
                    body.push(x, y, 9f)
                    if (hurtsPlayer && !body.invulnerable) hurtPlayer(body, damage * 0.6f, cause)
                }
                is Barrel -> {
                    // Pushable barrels fly off; every barrel takes heavy damage.
                    if (body.def.pushable) body.push(x, y, 9f)
                    // Only player-caused blasts mark barrels, which decides whether their breaking
                    // earns chaos.
                    if (player) body.touchedByPlayer = true
                    hurt(body, 100f)
                }
                else -> {
                    // Enemies take the blast damage plus a flat 6.
                    body.push(x, y, 9f)
                    hurt(body, damage + 6f)
                }
            }
        }
        // Explosions leave their element on tiles holding something flammable.
        explosionElement?.let { element ->
            val minX = (x - radius).toInt(); val maxX = (x + radius).toInt()
            // Scans the blast's bounding square and keeps tiles whose centre lies inside the
            // radius.
            val minY = (y - radius).toInt(); val maxY = (y + radius).toInt()
            for (py in minY..maxY) for (px in minX..maxX) {
                if (!world.chemistry.inside(px, py)) continue
                val dx = px + 0.5f - x; val dy = py + 0.5f - y
                if (dx * dx + dy * dy > radius * radius) continue
                // The explosion element appears only where some flammable element already lies.
                if (flammables.any { world.chemistry.has(px, py, it) }) {
                    world.chemistry.addElement(px, py, element, player)
                }
            }
        }
        // The radius goes out as text, so clients can size the effect.
        event("estallido", x, y, radius.toString())
    }

    /** Spills an element in a disc. A radius of 0 or less means one tile. */
    private fun spill(x: Float, y: Float, radius: Float, element: Int, player: Boolean) {
        // A radius at or below zero drops the element on the single tile under the truncated
        // position.
        if (radius <= 0f) {
            world.chemistry.addElement(x.toInt(), y.toInt(), element, player)
            return
        }
        val minX = (x - radius).toInt(); val maxX = (x + radius).toInt()
        val minY = (y - radius).toInt(); val maxY = (y + radius).toInt()
        // Tiles are kept when their centre lies within the radius. Radius 1 at (5.5, 5.5) covers
        // the centre tile and its four neighbours, 5 tiles, while diagonals at √2 are left out.
        for (py in minY..maxY) for (px in minX..maxX) {
            val dx = px + 0.5f - x
            val dy = py + 0.5f - y
            if (dx * dx + dy * dy <= radius * radius) world.chemistry.addElement(px, py, element, player)
        }
    }

    private fun steer(p: Projectile) {
        // Targets the nearest living enemy not yet hit by this shot, ignoring any farther than 7
        // units.
        val target = world.enemies
            .filter { it.alive && it !in p.hitEnemies }
            .minByOrNull { it.distance2(p.x, p.y) }
            ?.takeIf { it.distance2(p.x, p.y) < 7f * 7f } ?: return

        val heading = atan2(p.vy, p.vx)
        val desired = atan2(target.y - p.y, target.x - p.x)
        // The angle difference is wrapped into −π..π, so the shot turns the short way round.
        var delta = desired - heading
        while (delta > Math.PI) delta -= (2 * Math.PI).toFloat()
        while (delta < -Math.PI) delta += (2 * Math.PI).toFloat()
        // The turn per tick is limited to homing × DT: homing 3 rad/s allows 0.05 rad per tick.
        val turn = delta.coerceIn(-p.weapon.homing * DT, p.weapon.homing * DT)

        // Only the direction changes; the speed is kept.
        val speed = sqrt(p.vx * p.vx + p.vy * p.vy)
        p.vx = cos(heading + turn) * speed
        p.vy = sin(heading + turn) * speed
    }

    private fun bounceOffEdges(p: Projectile) {
        // The room edges are the walls; a shot past any edge counts as a wall hit.
        val hitX = p.x < 0f || p.x > world.width
        val hitY = p.y < 0f || p.y > world.height
        if (!hitX && !hitY) return

        // With no bounces left the shot dies, and it is pulled back inside so finish acts within
        // the room.
        if (p.bounces <= 0) {
            p.alive = false
            p.x = p.x.coerceIn(0f, world.width - 0.01f)
            p.y = p.y.coerceIn(0f, world.height - 0.01f)
            return
        }
        p.bounces--
        if (p.weapon.explodes > 0f) {
            explode(p.x.coerceIn(0f, world.width.toFloat()), p.y.coerceIn(0f, world.height.toFloat()),
                explosionRadius(p) * 0.7f, p.damage * 0.6f, player = true, hurtsPlayer = false)
        }
        // Only the axis that crossed a wall is reflected, so a corner hit flips both.
        if (hitX) { p.vx = -p.vx; p.x = p.x.coerceIn(0f, world.width.toFloat()) }
        if (hitY) { p.vy = -p.vy; p.y = p.y.coerceIn(0f, world.height.toFloat()) }
    }

    private fun hitWith(p: Projectile) {
        // Enemies and barrels share hitEnemies, so each body is struck at most once per shot,
        // until orbit or returning clears the list.
        for (body in world.enemies.asSequence() + world.barrels.asSequence()) {
            if (!body.alive) continue
            if (body in p.hitEnemies) continue
            // Indestructible barrels are not hit.
            if (body is Barrel && body.def.indestructible) continue
            val reach = body.radius + p.radius
            // A hit needs the two circles to overlap.
            if (body.distance2(p.x, p.y) > reach * reach) continue

            p.hitEnemies.add(body)
            hurt(body, p.damage)
            if (body is Barrel) body.touchedByPlayer = true
            // Knockback; fixed barrels don't move.
            val owner = world.players[p.owner]
            // Knockback is a share of the projectile's velocity: a shot moving at 20 with no
            // upgrade adds 0.12 × 20 = 2.4.
            val power = 0.12f * (1f + (owner?.upgrades?.knockback ?: 0f))
            if (body !is Barrel || body.def.pushable) {
                body.vx += p.vx * power
                body.vy += p.vy * power
            }

            // On-hit upgrades apply only to enemies, and only while the owner is still in the
            // world.
            if (body is Enemy) owner?.let { onHit(it, body, p.damage) }

            // Pierce lets the shot go on to other bodies in the same tick. With pierce 2 it ends
            // on its third hit.
            if (p.pierce > 0) {
                p.pierce--
                continue
            }
            p.alive = false
            return
        }
    }

    /** On-hit effects from the owner's upgrades. */
    private fun onHit(owner: Player, target: Enemy, damage: Float) {
        val upgrades = owner.upgrades
        val rng = world.rng
        // Each effect is rolled on its own, with the upgrade value as the chance: 0.25 means 25%.
        if (upgrades.electrocute > 0f && rng.nextFloat() < upgrades.electrocute) {
            // Bolt damage is 60% of the hit plus 4, so a 20-damage shot arcs for 16.
            bolt(target, jumps = 1 + upgrades.boltJumps, damage = damage * 0.6f + 4f)
        }
        if (upgrades.slow > 0f && rng.nextFloat() < upgrades.slow) target.slowed = SLOWED_DURATION
        if (upgrades.freeze > 0f && rng.nextFloat() < upgrades.freeze) target.frozen = FROZEN_DURATION
        if (upgrades.burn > 0f && rng.nextFloat() < upgrades.burn) target.burning = BURN_DURATION
    }

    /** Rayo: salta ao máis próximo que aínda non recibiu. */
    private fun bolt(origin: Enemy, jumps: Int, damage: Float) {
        // Squared reach, compared with distance2, which is squared too.
        val jumpRadius = BOLT_JUMP * BOLT_JUMP
        // The origin counts as struck, so the chain never returns to it. It is electrocuted but
        // takes no bolt damage, since the shot already hit it.
        val struck = hashSetOf<Enemy>(origin)
        electrocute(origin)
        var current = origin
        repeat(jumps) {
            val next = world.enemies
                .filter { it.alive && it !in struck && it.distance2(current.x, current.y) < jumpRadius }
                .minByOrNull { it.distance2(current.x, current.y) } ?: return
            // The event text carries the next target's coordinates, so clients can draw the arc
            // between the two.
            event("rayo", current.x, current.y, "${next.x};${next.y}")
            hurt(next, damage)
            electrocute(next)
            struck.add(next)
            current = next
        }
    }

    private fun electrocute(enemy: Enemy) {
        // Marks the enemy for half a second.
        enemy.electrocuted = ELECTROCUTED_DURATION
        // Leaves electricity on the enemy's tile.
        electricity?.let { world.chemistry.addElement(enemy.x.toInt(), enemy.y.toInt(), it, true) }
    }

    private fun onKill(enemy: Enemy) {
        // Each living player applies their own upgrades, so with several players one kill can heal
        // several and detonate more than once.
        for (player in world.players.values) {
            if (!player.alive) continue
            val upgrades = player.upgrades
            if (upgrades.lifeSteal > 0f) {
                // Life steal is a flat amount of health per kill, capped at maximum health.
                player.health = (player.health + upgrades.lifeSteal).coerceAtMost(player.maxHealth)
            }
            if (upgrades.explodeOnKill > 0f && world.rng.nextFloat() < upgrades.explodeOnKill) {
                // The detonation deals 20 plus 30% of the dead enemy's maximum health: an enemy
                // with 100 gives 50.
                explode(enemy.x, enemy.y, DETONATOR_RADIUS, 20f + enemy.maxHealth * 0.3f, player = true, hurtsPlayer = false)
            }
        }
    }

    /** Pushes back and hurts the enemies around the player. */
    private fun wave(player: Player, radius: Float) {
        // Every living enemy within the radius is pushed with force 16 and takes 25 damage.
        for (enemy in world.enemies) {
            if (!enemy.alive) continue
            if (enemy.distance2(player.x, player.y) > radius * radius) continue
            enemy.push(player.x, player.y, 16f)
            hurt(enemy, 25f)
        }
        waveShake(player, radius)
    }

    private fun waveShake(player: Player, radius: Float) {
        event("onda", player.x, player.y, radius.toString())
    }

    // ---- enemies --------------------------------------------------------

    private fun moveEnemies() {
        // Phase and chaos tier scale every enemy's speed together.
        val phaseSpeed = world.phase.speed * world.chaos.tier.enemySpeed
        for (enemy in world.enemies) {
            if (!enemy.alive) continue
            // These timers count down past zero; checks elsewhere test for positive values.
            enemy.flash -= DT
            enemy.attackCooldown -= DT
            enemy.electrocuted -= DT
            enemy.slowed -= DT
            enemy.frozen -= DT
            // Burning deals BURN_DAMAGE per second directly, without the hit flash and regardless
            // of immunities.
            if (enemy.burning > 0f) {
                enemy.burning -= DT
                enemy.health -= BURN_DAMAGE * DT
            }

            // Chase the nearest living player.
            val target = world.players.values.filter { it.alive }
                .minByOrNull { it.distance2(enemy.x, enemy.y) }

            // The movement direction starts at zero, so a slowed or targetless enemy only drifts
            // with separation and knockback.
            var mx = 0f
            var my = 0f

            // Enemies whose slowFactor is 0.2 or less neither chase, attack nor shoot.
            if (target != null && enemy.slowFactor > 0.2f) {
                val dx = target.x - enemy.x
                val dy = target.y - enemy.y
                val length = sqrt(dx * dx + dy * dy)
                if (length > 0.01f) { mx = dx / length; my = dy / length }

                // Enemies with a preferred distance close in, back off or circle, and shoot.
                val keep = enemy.def.distance
                // Enemies with a preferred distance hold a band of ±1.5 units around it. With keep
                // 6 they approach beyond 7.5, back off under 4.5, and between those they strafe at
                // 60% speed, turning one way or the other by id parity.
                if (keep > 0f && length > 0.01f) {
                    if (length > keep + 1.5f) {
                        // máis lonxe do que lles convén: acércanse como sempre
                    } else if (length < keep - 1.5f) {
                        mx = -mx; my = -my            // demasiado preto: afástanse
                    } else {
                        // at the right distance: strafe sideways
                        val side = if (enemy.id % 2 == 0) 1f else -1f
                        val px = -my * side
                        val py = mx * side
                        mx = px * 0.6f
                        my = py * 0.6f
                    }
                    // Only enemies with a preferred distance can shoot, and they try on every tick
                    // they have a target.
                    spit(enemy, target, length)
                }

                val reach = enemy.radius + target.radius + 0.1f
                // Contact means the circles overlap within 0.1. An invulnerable target is not
                // attacked, so a dodge avoids melee entirely.
                if (length < reach && enemy.attackCooldown <= 0f && !target.invulnerable) {
                    // Exploding enemies blow up on contact.
                    if (enemy.def.explodesOnDeath > 0f) {
                        // Self-destruct sets health to zero and skips trail, separation and
                        // movement this tick. collectDead then explodes it with hurtsPlayer set
                        // but gives no kill rewards.
                        enemy.selfDestroyed = true
                        enemy.health = 0f      // morre do mesmo xeito, e estoupa na morte
                        continue
                    }
                    if (enemy.def.damage > 0f) {
                        // A melee hit puts the enemy on a 0.8 s attack cooldown.
                        enemy.attackCooldown = 0.8f
                        event("ataque", enemy.x, enemy.y, enemy.id.toString())
                        hurtPlayer(target, enemy.def.damage * enemy.damageMult, source = enemy.def.name)
                        // Melee knockback.
                        target.push(enemy.x, enemy.y, 6f)
                    }
                }
            }

            // Algúns inimigos deixan rastro.
            enemy.def.trailElement?.let { element ->
                enemy.pendingTrail -= DT
                // A trail tile is dropped every 0.1 s, without the player flag.
                if (enemy.pendingTrail <= 0f) {
                    enemy.pendingTrail = 0.1f
                    world.chemistry.addElement(enemy.x.toInt(), enemy.y.toInt(), content.index(element))
                }
            }

            // Separation from neighbours.
            for (other in world.enemies) {
                // Every pair of living enemies is checked, so the cost grows with the square of
                // their count. Exact overlaps are skipped to avoid dividing by zero.
                if (other === enemy || !other.alive) continue
                val minimum = enemy.radius + other.radius
                val distance = enemy.distance2(other.x, other.y)
                if (distance < minimum * minimum && distance > 0.0001f) {
                    val length = sqrt(distance)
                    mx += (enemy.x - other.x) / length * 0.8f
                    my += (enemy.y - other.y) / length * 0.8f
                }
            }

            // Separation adds 0.8 per overlapping neighbour on top of the chase direction, then
            // knockback velocity is added.
            enemy.x += (mx * enemy.def.speed * phaseSpeed * enemy.slowFactor + enemy.vx) * DT
            enemy.y += (my * enemy.def.speed * phaseSpeed * enemy.slowFactor + enemy.vy) * DT
            brake(enemy, 8f)
            clamp(enemy)
        }
    }

    /** Fires a shot at the player when it is ready and the player is in range. */
    private fun spit(enemy: Enemy, target: Player, distance: Float) {
        // Only enemies whose definition has a shot can fire.
        val shot = enemy.def.shot ?: return
        // The cooldown counts down only on ticks when spit is called.
        enemy.fireCooldown -= DT
        // Fires only when the target is within range and the enemy's slowFactor is at least 0.5.
        if (enemy.fireCooldown > 0f || distance > shot.range || enemy.slowFactor < 0.5f) return
        enemy.fireCooldown = shot.every

        val ux = (target.x - enemy.x) / distance
        val uy = (target.y - enemy.y) / distance
        // Escolle aleatoriamente un dos elementos listados.
        val element = shot.elements.takeIf { it.isNotEmpty() }?.let {
            // Picks one listed element uniformly. The cap guards the index from reaching the list
            // size, and -1 means the shot carries none.
            content.index(it[(world.rng.nextFloat() * it.size).toInt().coerceAtMost(it.size - 1)])
        } ?: -1

        // The shot lives exactly long enough to reach where the target stood: 6 units at speed 12
        // gives 0.5 s, so a missed shot splashes there.
        world.enemyProjectiles.add(
            EnemyProjectile(
                x = enemy.x + ux * enemy.radius,
                y = enemy.y + uy * enemy.radius,
                vx = ux * shot.speed,
                vy = uy * shot.speed,
                health = distance / shot.speed,
                damage = shot.damage * enemy.damageMult,
                radius = shot.radius,
                color = shot.color,
                element = element,
                splash = shot.splash,
                cause = enemy.def.name,
            ),
        )
        event("escupe", enemy.x, enemy.y, enemy.id.toString())
    }

    private fun moveEnemyProjectiles() {
        val iterator = world.enemyProjectiles.iterator()
        while (iterator.hasNext()) {
            val shot = iterator.next()
            shot.x += shot.vx * DT
            shot.y += shot.vy * DT
            shot.health -= DT

            // Only living, non-invulnerable players can be hit; the first one that overlaps is
            // taken.
            val target = world.players.values.firstOrNull {
                it.alive && !it.invulnerable &&
                    it.distance2(shot.x, shot.y) < (it.radius + shot.radius) * (it.radius + shot.radius)
            }

            // A shot passing close during a dodge counts as a perfect dodge.
            for (player in world.players.values) {
                // A perfect dodge needs an invulnerable player with the upgrade who has not yet
                // earned one during this roll.
                if (!player.alive || !player.invulnerable || player.dodgedThisRoll) continue
                if (player.upgrades.perfectDodge <= 0f) continue
                val near = player.radius + shot.radius + 0.2f
                if (player.distance2(shot.x, shot.y) < near * near) {
                    player.dodgedThisRoll = true
                    // It extends invulnerability by 0.1 s and adds chaos equal to the upgrade
                    // value.
                    player.invulnerableLeft += PERFECT_DODGE_EXTRA
                    addChaos(player.upgrades.perfectDodge, player.x, player.y)
                    event("esquiva", player.x, player.y)
                }
            }

            if (target != null) hurtPlayer(target, shot.damage, shot.cause)

            // A shot ends on a hit or when its lifetime runs out. Its splash is not player-caused.
            if (target != null || shot.health <= 0f) {
                if (shot.element >= 0) spill(shot.x, shot.y, shot.splash, shot.element, player = false)
                event("salpica", shot.x, shot.y, shot.color)
                iterator.remove()
            }
        }
    }

    private fun moveBarrels() {
        for (barrel in world.barrels) {
            // Dead barrels are left for collectDead to break, launch or restore.
            if (!barrel.alive) continue
            barrel.flash -= DT
            // Emission runs before the movement rules, so fixed obstacles emit too.
            emit(barrel)

            // Fixed obstacles never move.
            if (!barrel.def.pushable) {
                // Fixed obstacles drop any velocity they were given.
                barrel.vx = 0f
                barrel.vy = 0f
                continue
            }

            // A launched rocket follows its own flight rules instead of rolling.
            if (barrel.flying) {
                flyRocket(barrel)
                continue
            }

            // Speed is measured before moving and bouncing and is used only for the ram test
            // below.
            val speed2 = barrel.vx * barrel.vx + barrel.vy * barrel.vy
            barrel.x += barrel.vx * DT
            barrel.y += barrel.vy * DT
            // Walls reflect a rolling barrel at 60% of its speed.
            if (barrel.x < barrel.radius || barrel.x > world.width - barrel.radius) barrel.vx = -barrel.vx * 0.6f
            if (barrel.y < barrel.radius || barrel.y > world.height - barrel.radius) barrel.vy = -barrel.vy * 0.6f
            clamp(barrel)

            // A rolling barrel leaves its trail element.
            if (barrel.vx * barrel.vx + barrel.vy * barrel.vy > 9f) {
                // A trail is laid only while the barrel moves faster than 3 units per second.
                barrel.def.trailElement?.let {
                    world.chemistry.addElement(barrel.x.toInt(), barrel.y.toInt(), content.index(it), barrel.touchedByPlayer)
                }
            }

            // A fast barrel rams the first enemy it touches.
            if (speed2 > 16f) {
                // Above 4 units per second the barrel rams only the first enemy it touches. That
                // enemy takes 25 damage and most of the barrel's velocity, while the barrel takes
                // 12 damage and keeps 30% of its speed.
                for (enemy in world.enemies) {
                    if (!enemy.alive) continue
                    val reach = enemy.radius + barrel.radius
                    if (enemy.distance2(barrel.x, barrel.y) < reach * reach) {
                        hurt(enemy, 25f)
                        enemy.vx += barrel.vx * 0.7f
                        enemy.vy += barrel.vy * 0.7f
                        hurt(barrel, 12f)
                        barrel.vx *= 0.3f
                        barrel.vy *= 0.3f
                        event("impacto", barrel.x, barrel.y)
                        break
                    }
                }
            }

            // Rolling friction is gentler than for players and enemies.
            brake(barrel, 3.5f)
        }
    }

    /**
     * Periodically emits the barrel's element in a disc around it, only over
     * tiles holding the required element if one is set.
     */
    private fun emit(barrel: Barrel) {
        // Barrels without an emitted element skip this.
        val emits = barrel.def.emits ?: return
        barrel.pendingEmission -= DT
        if (barrel.pendingEmission > 0f) return
        // The timer resets even if no tile gets the element.
        barrel.pendingEmission = barrel.def.every

        val element = content.index(emits)
        // When over is set, only tiles already holding that element receive the emission.
        val requires = barrel.def.over?.let(content::index)
        val reach = barrel.def.emissionRadius
        var deposited = false

        val minX = (barrel.x - reach).toInt(); val maxX = (barrel.x + reach).toInt()
        val minY = (barrel.y - reach).toInt(); val maxY = (barrel.y + reach).toInt()
        for (py in minY..maxY) for (px in minX..maxX) {
            if (!world.chemistry.inside(px, py)) continue
            val dx = px + 0.5f - barrel.x
            val dy = py + 0.5f - barrel.y
            if (dx * dx + dy * dy > reach * reach) continue
            if (requires != null && !world.chemistry.has(px, py, requires)) continue
            world.chemistry.addElement(px, py, element)
            deposited = true
        }
        // The event fires only when at least one tile received the element.
        if (deposited) event("emite", barrel.x, barrel.y, barrel.def.id)
    }

    /** A launched rocket flies until it hits a wall or an enemy, or its flight time ends. */
    private fun flyRocket(barrel: Barrel) {
        // Rockets fly at their launch velocity, without braking.
        barrel.x += barrel.vx * DT
        barrel.y += barrel.vy * DT

        // Leaves its trail element behind.
        barrel.def.trailElement?.let {
            world.chemistry.addElement(barrel.x.toInt(), barrel.y.toInt(), content.index(it), barrel.touchedByPlayer)
        }
        // Flight time accumulates until ROCKET_FLIGHT.
        barrel.flight += DT

        val hitWall = barrel.x < barrel.radius || barrel.x > world.width - barrel.radius ||
            barrel.y < barrel.radius || barrel.y > world.height - barrel.radius
        val hitEnemy = world.enemies.any { enemy ->
            enemy.alive && enemy.distance2(barrel.x, barrel.y) <
                (enemy.radius + barrel.radius) * (enemy.radius + barrel.radius)
        }
        // Clamping comes after the wall test, so the test still sees the overshoot.
        clamp(barrel)

        // Zero health ends the flight. Since flying is already set, collectDead breaks the rocket
        // normally instead of launching it again.
        if (hitWall || hitEnemy || barrel.flight > ROCKET_FLIGHT) barrel.health = 0f
    }

    private fun chemistryStep() {
        // The event list is reused each chemistry step and holds only this step's reactions.
        world.chemistryEvents.clear()
        // The grid's step returns the chaos it produced, and the points are shown at the grid's
        // focus tile.
        val chemistryChaos = world.chemistry.step(world.chemistryEvents)
        addChaos(
            chemistryChaos,
            world.chemistry.focusX + 0.5f,
            world.chemistry.focusY + 0.5f,
            display = world.chemistry.playerChaos >= 1f,
        )
        // Chemical explosions push and hurt every body close to them, once each.
        val caught = HashSet<Body>()
        // caught is shared by every explosion in this chemistry step, so a body near two blasts is
        // hurt once.
        for (ev in world.chemistryEvents) {
            val x = ev.x + 0.5f
            val y = ev.y + 0.5f
            event(ev.event, x, y)
            // Reactions other than explosions are only forwarded as events.
            if (ev.event != "explosion") continue
            for (body in bodies()) {
                if (!body.alive || body in caught) continue
                if (body.distance2(x, y) > EXPLOSION_RADIUS * EXPLOSION_RADIUS) continue
                caught.add(body)
                when (body) {
                    is Player -> {
                        body.push(x, y, 11f)
                        // Chemical explosions deal a fixed 30 to players who are not invulnerable,
                        // after pushing them with force 11.
                        if (!body.invulnerable) hurtPlayer(body, 30f, "una explosión")
                    }
                    is Barrel -> {
                        if (body.def.pushable) body.push(x, y, 11f)
                        if (ev.playerCaused) body.touchedByPlayer = true
                        hurt(body, 100f)
                    }
                    else -> {
                        body.push(x, y, 11f)
                        hurt(body, 30f)
                    }
                }
            }
        }
    }

    /** Bodies on a damaging tile take that element's damage, by their immunities. */
    private fun applyChemistryDamage() {
        // Every element with positive damage hurts whatever stands on its tile.
        val elements = world.content.elements
        for (body in bodies()) {
            if (!body.alive) continue
            // Indestructible barrels never take tile damage.
            if (body is Barrel && body.def.indestructible) continue
            val x = body.x.toInt()
            val y = body.y.toInt()
            // Bodies off the grid take nothing.
            if (!world.chemistry.inside(x, y)) continue
            for (element in elements.indices) {
                val def = elements[element]
                // Element damage is per second: 12 becomes 0.2 per tick, and several damaging
                // elements on one tile add up.
                if (def.damage <= 0f || !world.chemistry.has(x, y, element)) continue
                when (body) {
                    is Player -> if (!body.invulnerable) hurtPlayer(body, def.damage * DT, source = def.id)
                    is Enemy -> {
                        // Enemies are immune by element id; the damage skips hurt, so it causes no
                        // flash.
                        if (def.id !in body.def.immune) body.health -= def.damage * DT
                    }
                    else -> body.health -= def.damage * DT
                }
            }
        }
    }

    /** Spiked barrels hurt the enemies and players touching them. */
    private fun applySpikes() {
        // Only barrels with positive spikes hurt anything.
        for (barrel in world.barrels) {
            val spikes = barrel.def.spikes
            if (spikes <= 0f) continue
            for (enemy in world.enemies) {
                val reach = enemy.radius + barrel.radius
                if (enemy.alive && enemy.distance2(barrel.x, barrel.y) < reach * reach) {
                    // Spike damage is per second and ignores immunities.
                    enemy.health -= spikes * DT
                    enemy.flash = 0.05f
                }
            }
            for (player in world.players.values) {
                val reach = player.radius + barrel.radius
                if (player.alive && player.distance2(barrel.x, barrel.y) < reach * reach) {
                    // Players go through hurtPlayer, so invulnerability, shields and minHealth
                    // still apply.
                    hurtPlayer(player, spikes * DT, source = barrel.def.name)
                }
            }
        }
    }

    // ---- death ----------------------------------------------------------

    private fun collectDead() {
        // Dead enemies are removed first, then processed one by one.
        val deadEnemies = world.enemies.filter { !it.alive }
        world.enemies.removeAll(deadEnemies.toSet())
        for (enemy in deadEnemies) {
            // Self-destroyed enemies give no chaos, flask charge, crystal or kill effects.
            if (!enemy.selfDestroyed) {
                addChaos(enemy.def.chaos, enemy.x, enemy.y)
                // Kills recharge flasks.
                rechargeFlasks(0f, fromKill = true)
                progression.dropCrystal(enemy.x, enemy.y, enemy.def.experience)
                onKill(enemy)
                // A kill shortly after a dodge refunds a dodge charge.
                for (hero in world.players.values) {
                    // The refund comes once per dodge, for a kill within the dodge plus
                    // ROLL_KILL_WINDOW: with a 0.3 s dodge, the kill must come within 0.9 s of its
                    // start.
                    if (!hero.upgrades.dodgeOnKill || hero.refundedThisDodge) continue
                    if (hero.sinceDodge > rules.dodgeDuration + ROLL_KILL_WINDOW) continue
                    hero.refundedThisDodge = true
                    hero.dodgeCharges = (hero.dodgeCharges + 1f).coerceAtMost(maxDodgeCharges(hero))
                }
            }
            event("muerte", enemy.x, enemy.y, enemy.def.name)

            // Death explosion.
            if (enemy.def.explodesOnDeath > 0f) {
                // The death blast counts as player-caused only when the enemy did not
                // self-destruct, and it can hurt players.
                explode(enemy.x, enemy.y, enemy.def.explodesOnDeath, enemy.def.explosionDamage * enemy.damageMult, player = !enemy.selfDestroyed, hurtsPlayer = true, cause = enemy.def.name)
            }

            // Every dead enemy, self-destroyed or not, gets a chance to drop a weapon.
            dropWeapon(enemy)
        }

        val deadBarrels = world.barrels.filter { !it.alive }
        for (barrel in deadBarrels) {
            // Indestructibles are restored instead of breaking.
            if (barrel.def.indestructible) { barrel.health = barrel.def.health; continue }
            // A rocket barrel takes off instead of breaking.
            if (barrel.def.rocket && !barrel.flying) {
                // A rocket barrel's first death launches it instead; its next death, with flying
                // set, breaks it normally.
                launchRocket(barrel)
                continue
            }
            // The barrel is removed before its spill and blast, so its own explosion does not hit
            // it again.
            world.barrels.remove(barrel)
            // The spill carries the barrel's player flag, so chemistry from it can count as
            // player-caused.
            barrel.def.spills?.let { spill(barrel.x, barrel.y, barrel.def.spillRadius, content.index(it), barrel.touchedByPlayer) }
            barrel.def.explodes.takeIf { it > 0f }?.let {
                // A breaking barrel's blast can hurt players.
                explode(barrel.x, barrel.y, it, barrel.def.explosionDamage, barrel.touchedByPlayer, hurtsPlayer = true, cause = barrel.def.name)
            }
            // Chaos is earned by what the player caused; organic barrels and
            // enemy-triggered chains are the room's doing.
            if (barrel.touchedByPlayer) addChaos(barrel.def.chaos, barrel.x, barrel.y)
            event("barril", barrel.x, barrel.y, barrel.def.name)
        }

        for (player in world.players.values) {
            // Health is set to −1000, which this test then excludes, so the death event fires once
            // per death.
            if (!player.alive && player.health > -1000f) {
                player.health = -1000f
                event("jugador_muerto", player.x, player.y, player.cause)
            }
        }
    }

    private fun dropWeapon(enemy: Enemy) {
        // Nothing drops once MAX_GROUND_WEAPONS lie on the ground.
        if (world.groundWeapons.size >= MAX_GROUND_WEAPONS) return
        // dropsWeapon is the chance: 0.1 drops in about one kill in ten.
        if (world.rng.nextFloat() >= enemy.def.dropsWeapon) return

        val weapons = content.weapons.values.toList()
        if (weapons.isEmpty()) return
        // With object spawning off, the drop is a plain weapon from the mod.
        val generated = if (spawnObjects) {
            // The generator gets the current phase's index; a phase not found in the list (−1)
            // counts as 0.
            WeaponGenerator.generate(content, world.rng, content.difficulty.phases.indexOf(world.phase).coerceAtLeast(0))
        } else {
            // The random index is capped so it never reaches the list size.
            Weapon.from(weapons[(world.rng.nextFloat() * weapons.size).toInt().coerceAtMost(weapons.size - 1)], content)
        }
        world.groundWeapons.add(GroundWeapon(generated, enemy.x, enemy.y))
        event("suelta", enemy.x, enemy.y, generated.name)
    }

    /**
     * Launches a rocket barrel along its current velocity, or in a random
     * direction if it is barely moving.
     */
    private fun launchRocket(barrel: Barrel) {
        // flying marks the launch, so the barrel's next death breaks it.
        barrel.flying = true
        // Health is set back above zero, so the launched rocket survives until its flight ends.
        barrel.health = 1f
        var dx = barrel.vx
        var dy = barrel.vy
        // A barely moving barrel gets a random direction.
        if (dx * dx + dy * dy < 0.01f) {
            val angle = world.rng.nextFloat() * 6.283f
            dx = cos(angle); dy = sin(angle)
        }
        val length = sqrt(dx * dx + dy * dy)
        // Launch speed is always ROCKET_SPEED, whatever the barrel's speed was.
        barrel.vx = dx / length * ROCKET_SPEED
        barrel.vy = dy / length * ROCKET_SPEED
        event("cohete", barrel.x, barrel.y, barrel.def.name)
    }

    // ---- waves & objects ------------------------------------------------

    data class SpawnPace(
        val interval: Float,
        val maximum: Int,
        val group: Int,
    )

    /** Wave interval, enemy cap and group size for the current tier and phase. */
    fun spawnPace(): SpawnPace {
        /**
         * Tier and phase are read fresh on each call, so the pace follows chaos and time.
         */
        val tier = world.chaos.tier
        val phase = world.phase
        /**
         * Phase quantity is scaled by a per-level factor that World computes.
         */
        val quantity = phase.quantity * world.perLevel(content.difficulty.quantityPerLevel)
        /**
         * For example, a tier interval of 3 with phase pace 0.5 gives 1.5 s; a cap of 20 with
         * quantity 1.25 gives 25 enemies; a group of 3 gives 3.75, rounded to 4. The group is
         * never below 1.
         */
        return SpawnPace(
            interval = tier.waveInterval * phase.pace,
            maximum = (tier.maxEnemies * quantity).roundToInt(),
            group = (tier.group * quantity).roundToInt().coerceAtLeast(1),
        )
    }

    private fun spawnWaves() {
        // With spawning off, the wave timer does not run either.
        if (!spawnEnemies) return
        waveTimer -= DT
        if (waveTimer > 0f) return
        val pace = spawnPace()
        // The timer resets before the cap check, so a full room waits a whole interval before
        // trying again.
        waveTimer = pace.interval
        val maximum = pace.maximum

        val enemies = world.enemies
        if (enemies.size >= maximum) return
        // The group is cut to the free places under the cap; since the room is below the cap here,
        // it is at least 1.
        val group = pace.group.coerceIn(1, maximum - enemies.size)
        val rng = world.rng

        // The group spawns scattered around a single point.
        val (cx, cy) = spawnPoint()
        repeat(group) {
            // Each enemy lands within ±1 unit of the group's point, then is clamped inside the
            // room.
            val ox = (rng.nextFloat() - 0.5f) * 2f
            val oy = (rng.nextFloat() - 0.5f) * 2f
            val definition = world.randomEnemy()
            val enemy = world.addEnemy(definition, cx + ox, cy + oy)
            clamp(enemy)
        }
    }

    /**
     * A point on a ring around the first living player, kept inside the room;
     * up to 12 tries to find one far enough from the player.
     */
    private fun spawnPoint(): Pair<Float, Float> {
        val rng = world.rng
        // With no living player, the point is anywhere in the room.
        val anchor = world.players.values.firstOrNull { it.alive }
            ?: return rng.nextFloat() * world.width to rng.nextFloat() * world.height

        var best = 0.6f to 0.6f
        // Tries up to 12 points on a 15–21 unit ring around the player, clamped 0.6 from the
        // walls. A try is accepted at squared distance 180 (about 13.4 units), which fails only
        // when clamping pulls the point in; after 12 failures the last try is used.
        repeat(12) {
            val angle = rng.nextFloat() * 6.283f
            val depth = SPAWN_MIN + rng.nextFloat() * (SPAWN_MAX - SPAWN_MIN)
            val x = (anchor.x + cos(angle) * depth).coerceIn(0.6f, world.width - 0.6f)
            val y = (anchor.y + sin(angle) * depth).coerceIn(0.6f, world.height - 0.6f)
            best = x to y
            if (anchor.distance2(x, y) >= 180f) return best
        }
        return best
    }

    /** Moves to the latest phase reached and announces its new enemies. */
    private fun checkPhase() {
        val phases = content.difficulty.phases
        var index = 0
        // Picks the last phase whose start time has passed; phases are scanned in list order.
        for (i in phases.indices) if (world.time >= phases[i].from) index = i
        // Phases only move forward, and a phase already announced is not repeated.
        if (index <= phaseIndex) return
        // Only enemy types absent from the previous phase are announced.
        val entered = phases[index].enemies.keys - phases[phaseIndex].enemies.keys
        phaseIndex = index
        val names = entered.mapNotNull { content.enemies[it]?.name }.joinToString(", ")
        // The event has no place in the room, so it is sent at (0, 0).
        event("etapa", 0f, 0f, names)
    }

    private fun spawnInteractables() {
        val room = content.room
        // A spawn period of zero or less turns object spawning off.
        if (!spawnObjects || room.interactableSpawnEvery <= 0f) return
        interactableTimer -= DT
        if (interactableTimer > 0f) return
        // The timer resets before the cap check, so a full room waits a whole period.
        interactableTimer = room.interactableSpawnEvery
        // No new object while the room holds the maximum number of barrels.
        if (world.barrels.size >= room.maxInteractables) return

        // Stay clear of players while spawning.
        val avoid = (world.barrels.map { it.x to it.y } + world.players.values.map { it.x to it.y }).toMutableList()
        // Up to 20 tries; return@repeat moves to the next try, while the plain return ends the
        // function after one spawn.
        repeat(20) {
            // freePosition is given every barrel and player position to keep away from.
            val (x, y) = world.freePosition(avoid, 0f, false)
            // A spot within 3 units of any player is rejected.
            if (world.players.values.any { it.distance2(x, y) < 3f * 3f }) return@repeat
            val barrel = world.addBarrel(world.randomInteractable(), x, y)
            event("aparece", x, y, barrel.def.name)
            return
        }
    }

    // ---- helpers --------------------------------------------------------

    private fun bodies(): Sequence<Body> =
        world.players.values.asSequence() + world.enemies.asSequence() + world.barrels.asSequence()

    /**
     * Outgoing player damage scales with the chaos tier.
     */
    private fun damageMultiplier(): Float = world.chaos.tier.damage

    /** Damages a body; indestructible barrels ignore it. */
    private fun hurt(body: Body, damage: Float) {
        // Indestructible barrels take no damage and do not flash.
        if (body is Barrel && body.def.indestructible) return
        body.health -= damage
        // flash marks the hit for 0.1 s, counted down in each body's update.
        body.flash = 0.1f
    }

    private fun hurtPlayer(player: Player, damage: Float, source: String) {
        // Invulnerable or dead players take nothing, so every caller may call this freely.
        if (player.invulnerable || !player.alive) return
        // A shield absorbs one big hit.
        if (damage >= content.chaos.damageToLose && player.shield > 0) {
            player.shield -= 1
            player.flash = 0.15f
            event("escudo", player.x, player.y)
            return
        }
        // Health never drops below minHealth, unless it already was.
        player.health = (player.health - damage).coerceAtLeast(minOf(minHealth, player.health))
        player.cause = source
        // Hits below 1, such as per-tick tile damage, do not flash.
        if (damage >= 1f) player.flash = 0.15f
        // Big hits break the combo.
        if (damage >= content.chaos.damageToLose && world.chaos.enabled) {
            val lost = world.chaos.lose()
            if (lost >= 2) notifyComboLost(lost)
        }
    }

    /** Engade os seus puntos e anuncia onde estoupa o multiplicador novo. */
    private fun addChaos(points: Float, x: Float, y: Float, display: Boolean = true) {
        // chaos.add returns the points to show, and tierUp reports a tier crossed by this
        // addition.
        val chaos = world.chaos
        val gained = chaos.add(points)
        // display = false still counts the points but shows no popup.
        if (gained > 0 && display) event("puntos", x, y, gained.toString())
        // A tier change announces the new multiplier, and frenzy is announced with it.
        if (chaos.tierUp) {
            event("tramo", x, y, chaos.multiplier.toString())
            if (chaos.inFrenzy) event("frenesi", x, y)
        }
    }

    /** Announces a lost combo. */
    private fun notifyComboLost(multiplier: Int) {
        // The announcement and the wave use the first player in the map, whoever that is.
        val player = world.players.values.firstOrNull()
        event("combo_perdido", player?.x ?: 0f, player?.y ?: 0f, multiplier.toString())
        // The wave-on-loss upgrade pushes nearby enemies away.
        if (player != null && player.alive && player.upgrades.waveOnLoss > 0f) {
            wave(player, player.upgrades.waveOnLoss)
        }
    }

    private fun brake(body: Body, friction: Float) {
        // Each tick keeps 1 − friction × DT of the velocity, never below zero: friction 8 keeps
        // about 0.87.
        val damp = (1f - friction * DT).coerceAtLeast(0f)
        body.vx *= damp
        body.vy *= damp
    }

    private fun clamp(body: Body) {
        // Keeps the whole body inside the room, not just its centre.
        body.x = body.x.coerceIn(body.radius, world.width - body.radius)
        body.y = body.y.coerceIn(body.radius, world.height - body.radius)
    }

    private fun event(type: String, x: Float, y: Float, text: String? = null) {
        // Events only queue here; drainEvents is what delivers them.
        outgoingEvents.add(GameEvent(type, x, y, text))
    }

    companion object {
        /**
         * Every duration and rate in this class assumes this step rate through DT.
         */
        const val TICKS_PER_SECOND = 60

        /** Flask charge given per kill during frenzy. */
        const val FRENZY_CHARGE = 0.5f

        /** Extra invulnerability after a perfect dodge. */
        const val PERFECT_DODGE_EXTRA = 0.1f

        /** Time after a dodge ends in which a kill refunds the dodge. */
        const val ROLL_KILL_WINDOW = 0.6f

        /**
         * One step is 1/60 s, about 0.0167 s.
         */
        const val DT = 1f / TICKS_PER_SECOND

        /** Chemistry advances on a grid and does not need 60 Hz. */
        const val TICKS_PER_CHEMISTRY = 6L

        /** Base kick reach. */
        const val KICK_REACH = 1.3f

        /** Reach of chemical explosions. */
        const val EXPLOSION_RADIUS = 1.9f

        /** Cap on weapons lying on the ground. */
        const val MAX_GROUND_WEAPONS = 8

        /** Maximum flask throw distance. */
        const val THROW_RANGE = 12f

        /**
         * Rocket speed is in units per second, and flight time in seconds.
         */
        const val ROCKET_SPEED = 14f
        const val ROCKET_FLIGHT = 1.6f

        /**
         * Status durations are in seconds, set afresh on each trigger rather than added.
         */
        const val ELECTROCUTED_DURATION = 0.5f
        const val SLOWED_DURATION = 2f
        const val FROZEN_DURATION = 1.2f
        const val BURN_DURATION = 3f

        /** Burn damage per second. */
        const val BURN_DAMAGE = 6f

        const val BOLT_JUMP = 3.5f
        const val DETONATOR_RADIUS = 1.5f

        const val SPAWN_MIN = 15f
        const val SPAWN_MAX = 21f

        const val ORBIT_RADIUS = 1.6f

        /**
         * Caps one advance call at 15 steps.
         */
        private const val MAX_DELTA = 0.25f

        /**
         * The mods folder: the system property if set, else ./mods, else a mods
         * folder two levels above the running jar, else ./mods.
         */
        fun modsFolder(): File {
            // The system property wins even if the folder it names does not exist.
            System.getProperty("alvivik.mods")?.let { return File(it) }
            val work = File("mods")
            if (work.isDirectory) return work
            // Locating the running code can fail, for example without a code source, and then
            // yields null.
            val jar = runCatching {
                File(GameServer::class.java.protectionDomain.codeSource.location.toURI())
            }.getOrNull()
            // The jar's grandparent folder is used only if it holds a mods directory; otherwise
            // ./mods is returned even when it is missing.
            return jar?.parentFile?.parentFile?.let { File(it, "mods") }?.takeIf { it.isDirectory } ?: work
        }

        /** Loads the mods and starts a local game. */
        fun local(seed: Long = System.nanoTime()): GameServer =
            GameServer(ContentLoader.load(modsFolder()), seed)

        /** Loads the mods and starts a local game in a room of the given size. */
        fun local(seed: Long, width: Int, height: Int): GameServer =
            GameServer(ContentLoader.load(modsFolder()), seed, width, height)
    }
}
