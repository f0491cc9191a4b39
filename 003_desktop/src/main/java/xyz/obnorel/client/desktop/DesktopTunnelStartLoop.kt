package xyz.obnorel.client.desktop

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import xyz.obnorel.client.desktop.core.ServiceUnavailableException
import xyz.obnorel.client.desktop.core.TunDecision
import xyz.obnorel.client.desktop.service.KillSwitchLayer
import xyz.obnorel.client.state.AppState

/** Тело цикла `startLoop`: kill-switch, встроенный замер и watchdog. */
internal suspend fun DesktopTunnel.runStartLoop(
    scope: CoroutineScope,
    routesHeld: Boolean,
    wfpHeld: Boolean,
) {
        // Начальное предположение о гардах — прошлая сессия ещё стоит (держали),
        // иначе false.
        var routesEngaged = routesHeld
        // Unlike routes and WFP, the firewall layer is never assumed held from a previous session.
        var firewallEngaged = false
        var wfpEngaged = wfpHeld
        // Возможность WFP: если в сессии вскрылось, что слой недоступен, план
        // строится без него.
        var wfpWorks = !routesHeld
        var proxyUnprotectedLogged = false  // «защиты нет» в прокси-режиме залогирована за сессию
        var serviceGoneLogged = false       // «служба недоступна» залогирована; сброс при успешном взводе WFP
        var wasReconnecting = false         // на прошлом тике состояние было Reconnecting
        var enabledBefore: Boolean? = null  // предыдущее значение тумблера (дифф для WFP)
        val checkAlive: suspend () -> Unit = { runCatching { graph.coordinator.checkTunnelAlive() } }
        // Первый тик проверяет туннель после kill-switch, остальные — в начале тика.
        var firstTick = true
        while (scope.isActive) {
            val first = firstTick
            firstTick = false
            if (!first) checkAlive()
            val reconnecting = graph.coordinator.state.value is AppState.Reconnecting
            // getAndSet clears the drop flag, so each drop feeds the belief update on exactly one
            // tick.
            val dropped = dropSeen.getAndSet(false)
            routesEngaged = killSwitchBeliefAfterTick(routesEngaged, reconnecting, wasReconnecting, dropped)
            firewallEngaged = killSwitchBeliefAfterTick(firewallEngaged, reconnecting, wasReconnecting, dropped)
            wfpEngaged = killSwitchBeliefAfterTick(wfpEngaged, reconnecting, wasReconnecting, dropped)
            wasReconnecting = reconnecting
            // Kill-switch: план слоёв по состоянию и тумблеру; сбой тика цикл не останавливает.
            runCatching {
                val enabled = graph.settings.killSwitchEnabled()
                wfpEngaged = wfpBeliefBeforePlan(wfpEngaged, enabledBefore, enabled)
                // The routes belief follows the toggle only once WFP is unusable, because
                // otherwise WFP is the layer tied to the toggle.
                if (!wfpWorks) routesEngaged = beliefBeforePlan(routesEngaged, enabledBefore, enabled)
                enabledBefore = enabled

                val tunActive = graph.tunMode.lastDecision is TunDecision.Use
                val plan = killSwitchPlanFor(
                    graph.coordinator.state.value, enabled,
                    routesEngaged, firewallEngaged, wfpEngaged,
                    wfpWorks, tunActive,
                )
                // Snapshot taken before applying WFP, so a failure in this tick can be detected
                // and the plan rebuilt below.
                val plannedWfpWorks = wfpWorks
                // В режиме прокси без WFP запасного слоя нет — сообщаем один раз за сессию.
                if (enabled && !wfpWorks && !tunActive && !proxyUnprotectedLogged &&
                    killSwitchActionFor(graph.coordinator.state.value, enabled, false) == KillSwitchAction.ENGAGE
                ) {
                    proxyUnprotectedLogged = true
                    graph.log.append("защита от утечки в режиме прокси без фильтров WFP невозможна: " +
                        "запасной слой маршрутов отрезал бы само ядро — не ставлю")
                }
                if (plan.wfp == KillSwitchAction.ENGAGE) {
                    val outcome = graph.tunMode.killSwitch(KillSwitchLayer.WFP, true)
                    val failure = outcome.exceptionOrNull()
                    if (outcome.isSuccess) {
                        wfpEngaged = true
                        // Resetting the flag means a later service outage gets logged again.
                        serviceGoneLogged = false
                        graph.log.append("защита от утечки (WFP) поставлена — режим " +
                            if (tunActive) "TUN" else "прокси")
                    } else if (failure is ServiceUnavailableException) {
                        // Служба недоступна — возможность WFP не снимаем, повторим на следующем тике.
                        if (!serviceGoneLogged) {
                            serviceGoneLogged = true
                            graph.log.append("защита от утечки не поставлена: служба недоступна — повторю")
                        }
                    } else {
                        // Иная ошибка — WFP в этой сессии считается недоступным.
                        wfpWorks = false
                        graph.log.append(
                            (if (tunActive) {
                                "фильтры WFP недоступны, защита переходит на маршруты — "
                            } else {
                                "фильтры WFP недоступны; в режиме прокси другой защиты нет — "
                            }) + (failure?.message ?: "причина неизвестна")
                        )
                    }
                } else {
                    applyLayer(KillSwitchLayer.WFP, plan.wfp) { wfpEngaged = it }
                }
                // Возможность WFP сменилась в этом тике — маршруты и фаервол по новому плану.
                val layers = if (wfpWorks == plannedWfpWorks) plan
                else killSwitchPlanFor(
                    graph.coordinator.state.value, enabled,
                    routesEngaged, firewallEngaged, wfpEngaged,
                    wfpWorks, tunActive,
                )
                applyLayer(KillSwitchLayer.ROUTES, layers.routes) { routesEngaged = it }
                applyLayer(KillSwitchLayer.FIREWALL, layers.firewall) { firewallEngaged = it }
                graph.tunMode.noteRoutesKillSwitch(routesEngaged)
            }
            // Published even when the tick body failed, using whatever beliefs were updated before
            // the failure.
            wfpBelieved = wfpEngaged
            routesBelieved = routesEngaged

            if (first) {
                checkAlive()
                // Uses get rather than getAndSet, so the next tick still sees the drop. Skipping
                // the probe lets the next tick re-plan right away without waiting.
                if (dropSeen.get() || graph.coordinator.state.value !is AppState.Connected) continue
            }

            // Шаг цикла по состоянию: замер, пауза или конец сессии.
            when (loopStepFor(graph.coordinator.state.value)) {
                LoopStep.HOLD -> delay(15_000)
                LoopStep.END_SESSION -> break
                LoopStep.PROBE -> {
                    try {
                        val before = graph.coordinator.activeOutboundTag()
                        graph.coordinator.runProbeRound()
                        val after = graph.coordinator.activeOutboundTag()
                        // A switch is logged only when both tags are known, so a round that starts
                        // or ends with no tag stays silent.
                        if (before != null && after != null && before != after) {
                            val note = graph.coordinator.lastSwitchNote?.let { " ($it)" } ?: ""
                            graph.log.append("switched — $before → $after$note")
                        }
                    } catch (e: CancellationException) {
                        // Rethrown so cancelling the scope ends the loop instead of being logged
                        // as a failed round.
                        throw e
                    } catch (e: Exception) {
                        // Неудавшийся круг не останавливает цикл.
                        System.err.println("круг замеров не удался: $e")
                    }
                    // Watchdog: до следующего круга туннель проверяется каждые 3 с.
                    var tick = 0
                    // Five checks at 3 s each gives about 15 s between probe rounds, the same as
                    // the HOLD pause. The lower bound guarantees at least one check.
                    while (tick < 5.coerceAtLeast(1)) {
                        kotlinx.coroutines.delay(3_000)
                        runCatching { graph.coordinator.checkTunnelAlive() }
                        tick++
                    }
                }
            }
        }
}
