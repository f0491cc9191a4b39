/*
 * Runs the Xray core as a child process, or in TUN mode hands it to a service, to provide a proxy
 * session, probe bridges and switching of the active outbound. startInternal builds a config,
 * allocates ports and launches the core, waiting until its SOCKS port accepts connections. It then
 * either points the system proxy at the HTTP port or, with a TUN adapter, checks reachability and
 * engages routing. The mutex guards tunnel, sessionOpen and probeProcesses; coreFailure is
 * volatile so lastFailure can read it without the lock. Probe bridges are started only when no
 * session is open, and startInternal refuses to run while any remain.
 */
package xyz.obnorel.client.desktop.core

import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import xyz.obnorel.client.core.CoreFailure
import xyz.obnorel.client.core.CoreFailureKind
import xyz.obnorel.client.core.OutboundConfig
import xyz.obnorel.client.core.RuRouting
import xyz.obnorel.client.core.TunnelUnreachableException
import xyz.obnorel.client.core.VpnCore
import xyz.obnorel.client.core.XrayConfig
import xyz.obnorel.client.core.summarizeCoreOutput
import xyz.obnorel.client.desktop.platform.SystemProxy
import xyz.obnorel.client.desktop.platform.restrictToOwner
import xyz.obnorel.client.desktop.platform.runProcess
import xyz.obnorel.client.desktop.service.TunnelSpec

/**
 * xrayPath is called again on every launch or API switch. tunRequested is read on every start. A
 * non-null stablePorts fixes the HTTP and SOCKS ports. verifyReachable, when present, receives the
 * SOCKS port. coreJob enrolls the pid of every launched process.
 */
class DesktopVpnCore internal constructor(
    private val xrayPath: () -> Path,
    private val systemProxy: SystemProxy,
    private val runDir: Path,
    private val outputTo: File? = null,
    private val readyTimeoutMillis: Long = DEFAULT_READY_TIMEOUT_MILLIS,
    private val logLevel: String = "warning",
    private val tun: WindowsTunMode? = null,
    private val tunRequested: () -> Boolean = { false },
    private val stablePorts: (() -> StablePortOutcome)? = null,
    private val verifyReachable: (suspend (Int) -> Boolean)? = null,
    private val coreJob: CoreJob? = null,
) : VpnCore {

    // Held by start, stop, isRunning, switchActive and the probe methods; killTunnelProcess and
    // launchCore run only from inside that lock.
    private val mutex = Mutex()
    // Compact encoding for the config files written by launchCore; switchActiveLocally uses the
    // default Json instead.
    private val json = Json { prettyPrint = false }

    // Set on each failure path with a kind and detail, and reset to null only at the end of a
    // successful start.
    @Volatile
    private var coreFailure: CoreFailure? = null

    fun lastFailure(): CoreFailure? = coreFailure

    // Describes the running session; its process, config and output fields are null when a service
    // runs the core.
    private var tunnel: Tunnel? = null
    // Kept separately from tunnel: isRunning needs both the flag and a tunnel record.
    private var sessionOpen = false

    /**
     * Мосты замеров, открытые через [openProbeProxy] вне сессии:
     * порт → процесс ядра и его конфиг.
     */
    private val probeProcesses = mutableMapOf<Int, Pair<Process, Path>>()

    // Ordinary session: telegramOnly is false and the caller's routing is used.
    override suspend fun start(
        outbounds: List<OutboundConfig>,
        activeTag: String,
        routing: RuRouting,
    ) = startInternal(outbounds, activeTag, telegramOnly = false, routing = routing)

    /**
     * Как [start], но в режиме telegramOnly и с маршрутизацией по умолчанию.
     */
    suspend fun startTelegramOnly(
        outbounds: List<OutboundConfig>,
        activeTag: String,
    ) = startInternal(outbounds, activeTag, telegramOnly = true, routing = RuRouting())

    // Only after every check, launch and TUN step succeeds is tunnel recorded and sessionOpen set,
    // so a thrown exception leaves no session open.
    private suspend fun startInternal(
        outbounds: List<OutboundConfig>,
        activeTag: String,
        telegramOnly: Boolean,
        routing: RuRouting,
    ) = mutex.withLock {
        // Мосты замеров — отдельные ядра на своих портах; сессию поверх них не поднимаем.
        check(probeProcesses.isEmpty()) {
            "нельзя поднимать туннель, пока открыто ${probeProcesses.size} замеров"
        }
        // An empty list would leave no active outbound and no probe ports.
        require(outbounds.isNotEmpty()) { "start() без единого outbound" }
        // Tags key probePorts, so a duplicate would collapse two entries; for example, tags [a, a]
        // give a set of size 1, not 2, and fail here with IllegalArgumentException.
        require(outbounds.map { it.tag }.toSet().size == outbounds.size) {
            "теги outbound'ов обязаны быть уникальны"
        }
        // The active tag must be one of the outbounds, so config building never targets a missing
        // tag.
        requireKnownTag(outbounds, activeTag)

        // Старая сессия, если была, снимается до подъёма новой.
        withContext(Dispatchers.IO) { killTunnelProcess() }

        // Without a TUN mode the decision is FallBack(NOT_REQUESTED), so usingTun stays null and
        // the session uses the system proxy.
        val tunDecision = withContext(Dispatchers.IO) {
            tun?.prepare(tunRequested(), outbounds) ?: TunDecision.FallBack(TunRefusal.NOT_REQUESTED)
        }
        // Only a Use decision yields an adapter; every other decision means proxy mode.
        val usingTun = (tunDecision as? TunDecision.Use)?.adapter
        // A proxy session replaced by TUN would leave the system proxy on its dead port; disable()
        // does nothing when no proxy was set.
        if (usingTun != null) withContext(Dispatchers.IO) { runCatching { systemProxy.disable() } }
        // Фиксированные HTTP/SOCKS-порты, если заданы; иначе они берутся из пула.
        val basePorts = stablePorts?.invoke()

        // Пул: [HTTP, SOCKS,] по порту пробы на каждый outbound, последний — порт API.
        val needed = (if (basePorts == null) 2 + outbounds.size else outbounds.size) + 1
        // Example with three outbounds and no stable ports: needed = 2 + 3 + 1 = 6. port[0] is
        // HTTP, port[1] is SOCKS, port[2..4] are probes and port[5] is API. With stable ports,
        // needed = 3 + 1 = 4: probes take port[0..2] and API takes port[3].
        val port = Ports.allocate(needed)
        // Cursor into the allocated ports, so the order of the next four lines decides which port
        // gets which role.
        var i = 0
        val httpPort = basePorts?.httpPort ?: port[i++]
        val socksPort = basePorts?.socksPort ?: port[i++]
        // Ports are handed out in outbound order; tags were checked to be unique above.
        val probePorts = outbounds.associate { it.tag to port[i++] }
        val apiPort = port[i]

        // Built on both paths but read only by launchCore in the local branch; the service
        // receives the same parameters as a TunnelSpec.
        val config = DesktopXrayConfig.tunnelConfig(
            httpPort, socksPort, outbounds, activeTag, probePorts, logLevel, usingTun, telegramOnly,
            routing = routing,
            directInterface = tun?.physicalInterface,
            directRouteAvailable = tun?.routesKillSwitchEngaged != true,
            apiPort = apiPort,
        )

        // The service runs the core only when an adapter is in use and the TUN mode reports
        // usesService.
        val tunSvc = usingTun != null && tun?.usesService == true
        // Holds the locally launched process and files, or null when the service owns the core;
        // the teardown and the Tunnel record below handle that null.
        val started = if (tunSvc) {
            // Ядро за адаптером поднимает служба.
            val spec = TunnelSpec(
                outbounds, activeTag, httpPort, socksPort, probePorts,
                usingTun.name, usingTun.mtu, telegramOnly, routing,
                tun.physicalInterface, apiPort,
            )
            // startCoreViaService returns a Result. On failure the prepared TUN mode is aborted,
            // TUN_UNAVAILABLE is recorded and IllegalStateException is thrown.
            withContext(Dispatchers.IO) {
                tun.startCoreViaService(spec)
            }.onFailure { failure ->
                withContext(Dispatchers.IO) { tun.abort() }
                // A failure with a blank or missing message is described by its class name
                // instead.
                val detail = failure.message?.takeIf { it.isNotBlank() }
                    ?: failure::class.simpleName.orEmpty()
                coreFailure = CoreFailure(CoreFailureKind.TUN_UNAVAILABLE, detail)
                error(detail)
            }
            null
        } else {
            // Failures inside launchCore have already recorded coreFailure; this branch only
            // undoes the TUN preparation.
            try {
                withContext(Dispatchers.IO) {
                    // В режиме TUN окно готовности шире обычного.
                    launchCore(
                        config, "tunnel", socksPort,
                        if (usingTun != null) TUN_READY_TIMEOUT_MILLIS else readyTimeoutMillis,
                    )
                }
            } catch (throwable: Throwable) {
                // Ядро не поднялось — подготовленный режим TUN откатываем.
                withContext(Dispatchers.IO) { tun?.abort() }
                // The original exception propagates unchanged after the rollback.
                throw throwable
            }
        }

        // В режиме TUN системный прокси не включается; вместо этого проверяется
        // связь через туннель и маршрут по умолчанию.
        if (usingTun != null) {
            // Without a verifier the tunnel counts as reachable.
            val reachable = verifyReachable?.let { verify ->
                // A throwing check counts as unreachable, so the core and routes below are still undone.
                withContext(Dispatchers.IO) { runCatching { verify(socksPort) }.getOrDefault(false) }
            } ?: true
            // The teardown aborts TUN, then stops the local core and deletes its files; with the
            // service path started is null, so only abort runs. No tunnel is recorded.
            if (!reachable) {
                coreFailure = CoreFailure(
                    CoreFailureKind.TUNNEL_DEAD,
                    "узел не ответил через поднятый туннель",
                )
                withContext(Dispatchers.IO) {
                    tun?.abort()
                    started?.let {
                        terminate(it.process)
                        deleteQuietly(it.configFile)
                        it.outputFile?.let(::deleteQuietly)
                    }
                }
                throw TunnelUnreachableException("туннель не пропускает трафик")
            }
            // Routing is engaged only after traffic has been shown to pass; false leads to the
            // same teardown as an unreachable tunnel.
            val routed = withContext(Dispatchers.IO) { tun?.engage() ?: false }
            if (!routed) {
                coreFailure = CoreFailure(
                    CoreFailureKind.TUN_UNAVAILABLE,
                    "адаптер '${usingTun.name}' не появился или маршрут по умолчанию не завёлся",
                )
                withContext(Dispatchers.IO) {
                    tun?.abort()
                    started?.let {
                        terminate(it.process)
                        deleteQuietly(it.configFile)
                        it.outputFile?.let(::deleteQuietly)
                    }
                }
                error("режим TUN не удалось включить: ${coreFailure?.detail}")
            }
        }
        // Service-run sessions store null process and files here, which later teardown code skips.
        tunnel = Tunnel(
            started?.process, started?.configFile, started?.outputFile,
            httpPort, socksPort, probePorts, outbounds, usingTun, telegramOnly, routing, apiPort,
        )
        sessionOpen = true
        // A successful start clears any failure left by an earlier attempt.
        coreFailure = null
        // The proxy points at the local HTTP port only in proxy mode; TUN sessions disabled the
        // proxy earlier.
        if (usingTun == null) {
            systemProxy.enable("127.0.0.1:$httpPort")
        }
    }

    // Without an open session this does nothing, so calling it twice is harmless.
    override suspend fun stop() = mutex.withLock {
        if (!sessionOpen) return@withLock
        // The core is stopped before the proxy is disabled and TUN is released; a service-run core
        // has no process here, so only its record is dropped.
        withContext(Dispatchers.IO) {
            killTunnelProcess()
            // Оба снятия независимы: сбой одного не мешает другому.
            runCatching { systemProxy.disable() }
            runCatching { tun?.release() }
        }
        // The flag is cleared even when disable or release failed, since those failures were
        // caught.
        sessionOpen = false
    }

    /**
     * Проверяет связь через SOCKS-порт поднятой сессии. Без проверки или без
     * сессии — `true`. Сама проверка идёт уже без [mutex].
     */
    override suspend fun verifyReachable(timeoutMillis: Long): Boolean {
        // The lock is held only to read the SOCKS port, so a slow check cannot block start or
        // stop.
        val verify = verifyReachable ?: return true
        val socksPort = mutex.withLock {
            // Returns from the whole function, not just the lock block: no session counts as
            // reachable.
            if (!sessionOpen) return true
            tunnel?.socksPort
        } ?: return true
        // Any failure of the check counts as unreachable, and so does a check past timeoutMillis.
        return withTimeoutOrNull(timeoutMillis) {
            // A thrown check gives false, and a check past timeoutMillis makes withTimeoutOrNull
            // return null, which also gives false.
            withContext(Dispatchers.IO) { runCatching { verify(socksPort) }.getOrDefault(false) }
        } ?: false
    }

    /**
     * Живо ли ядро текущей сессии. Под тем же [mutex], что и [start]/[stop].
     */
    override suspend fun isRunning(): Boolean = mutex.withLock {
        // A service-run core has no process, so an open session with a tunnel record counts as
        // running.
        sessionOpen && tunnel?.let { t -> withContext(Dispatchers.IO) { t.process?.isAlive ?: true } } == true
    }

    /**
     * Переключает активный outbound: сначала через API живого ядра, при неудаче —
     * перезапуском ядра с новой конфигурацией.
     */
    override suspend fun switchActive(outboundTag: String) = mutex.withLock {
        // Both a session flag and a tunnel record are required, since they are checked separately.
        check(sessionOpen) { "switchActive() без поднятого туннеля" }
        val current = checkNotNull(tunnel) { "switchActive() без живого процесса ядра" }
        requireKnownTag(current.outbounds, outboundTag)

        // A null apiPort makes viaApi null, so the code goes straight to the relaunch below.
        val viaApi = current.apiPort?.let { api ->
            val alias = current.outbounds.first { it.tag == outboundTag }
            withContext(Dispatchers.IO) {
                // With a TUN adapter driven by the service, the switch goes through the service.
                if (current.adapter != null && tun?.usesService == true) {
                    tun.switchActiveViaService(alias)
                } else {
                    // In TUN mode the new alias is bound to the physical interface; otherwise no
                    // interface is passed.
                    switchActiveLocally(api, alias, if (current.adapter != null) tun?.physicalInterface else null)
                }
            }
        }
        // A failed API attempt is not thrown; the code falls through to the relaunch path. The
        // Tunnel record stays as it was.
        if (viaApi?.isSuccess == true) return@withLock

        // Запасной путь: перезапуск ядра на новой цели с режимом текущей сессии.
        val config = DesktopXrayConfig.tunnelConfig(
            current.httpPort, current.socksPort, current.outbounds, outboundTag,
            current.probePorts, logLevel, current.adapter, current.telegramOnly,
            routing = current.routing,
            directInterface = tun?.physicalInterface,
            directRouteAvailable = tun?.routesKillSwitchEngaged != true,
            apiPort = current.apiPort,
        )
        // Unlike start, a service failure here only throws; the TUN mode is not aborted and the
        // old record stays.
        val started = if (current.adapter != null && tun?.usesService == true) {
            val spec = TunnelSpec(
                current.outbounds, outboundTag, current.httpPort, current.socksPort,
                current.probePorts, current.adapter.name, current.adapter.mtu,
                current.telegramOnly, current.routing, tun.physicalInterface, current.apiPort,
            )
            withContext(Dispatchers.IO) {
                tun.startCoreViaService(spec)
            }.onFailure { failure ->
                val detail = failure.message?.takeIf { it.isNotBlank() }
                    ?: failure::class.simpleName.orEmpty()
                error("не удалось переключить узел на '$outboundTag': $detail")
            }
            null
        } else {
            // The old core must stop before the new one binds the same HTTP, SOCKS, probe and API
            // ports, so the system proxy and probe ports stay valid.
            withContext(Dispatchers.IO) {
                // Старое ядро снимается до запуска нового.
                killTunnelProcess()
                launchCore(
                    config, "tunnel", current.socksPort,
                    if (current.adapter != null) TUN_READY_TIMEOUT_MILLIS else readyTimeoutMillis,
                )
            }
        }
        // The new record keeps the session's ports, outbounds and mode; only the process and files
        // change.
        tunnel = Tunnel(
            started?.process, started?.configFile, started?.outputFile,
            current.httpPort, current.socksPort, current.probePorts, current.outbounds,
            current.adapter, current.telegramOnly, current.routing, current.apiPort,
        )
    }

    /**
     * Меняет выход на живом ядре командами `xray api` (rmo/ado) по порту API,
     * без перезапуска. Временный файл с новым outbound'ом удаляется в любом случае.
     */
    private fun switchActiveLocally(
        port: Int,
        alias: OutboundConfig,
        bindInterface: String? = null,
    ): Result<Unit> = runCatching {
        // runCatching turns a missing binary, an I/O error or a rejected outbound into a failed
        // Result rather than a throw.
        val binary = XrayBinary.require(xrayPath())
        // nanoTime in the name keeps temporary files from different switches apart.
        val file = runDir.resolve("switch-${System.nanoTime()}.json")
        Files.createDirectories(runDir)
        Files.writeString(
            file,
            Json.encodeToString(
                JsonObject.serializer(),
                buildJsonObject {
                    // The file holds {"outbounds":[alias]}, the shape the ado command reads.
                    putJsonArray("outbounds") { add(XrayConfig.activeAlias(alias.config, bindInterface)) }
                },
            ),
        )
        try {
            val server = "--server=127.0.0.1:$port"
            // The exit code of rmo is not checked, so ado runs even if no outbound tagged active
            // was removed.
            runProcess(listOf(binary.toString(), "api", "rmo", server, "active"), 10L)
            val added = runProcess(listOf(binary.toString(), "api", "ado", server, file.toString()), 10L)
            // Only a non-zero exit code of ado fails the switch; the message keeps at most 300
            // characters of combined output.
            check(added.exitCode == 0) {
                "ядро не приняло новый выход: " + (added.stdout + added.stderr).trim().take(300)
            }
        } finally {
            runCatching { Files.deleteIfExists(file) }
        }
    }

    // Inside a session no process is started: the tunnel's per-tag probe port is returned. A tag
    // not passed to start throws IllegalArgumentException.
    override suspend fun openProbeProxy(outbound: OutboundConfig): Int = mutex.withLock {
        // При поднятом туннеле проба идёт через его постоянный порт для этого outbound'а.
        val current = tunnel
        if (sessionOpen && current != null) {
            return@withLock requireNotNull(current.probePorts[outbound.tag]) {
                "openProbeProxy() с тегом '${outbound.tag}' при поднятом туннеле, но " +
                    "постоянного порта для него не заводили: их получают только " +
                    "outbound'ы из start()"
            }
        }
        // Each call outside a session starts a new core, even for an outbound that already has a
        // bridge.
        val port = Ports.allocate(1).first()
        val config = DesktopXrayConfig.probeConfig(port, outbound, logLevel)
        val started = withContext(Dispatchers.IO) { launchCore(config, "probe-$port", port) }
        // Registering the bridge is what makes startInternal refuse to start until the bridge is
        // closed.
        probeProcesses[port] = started.process to started.configFile
        port
    }

    // During a session the probe ports belong to the tunnel, so nothing is closed. An unknown or
    // already-closed port is ignored.
    override suspend fun closeProbeProxy(port: Int) = mutex.withLock {
        // Пока поднят туннель, ничего не закрываем.
        if (sessionOpen) return@withLock
        val current = probeProcesses.remove(port) ?: return@withLock
        withContext(Dispatchers.IO) {
            terminate(current.first)
            deleteQuietly(current.second)
        }
    }

    private fun requireKnownTag(
        outbounds: List<OutboundConfig>,
        tag: String,
    ) {
        // Shared by startInternal and switchActive; fails with IllegalArgumentException.
        require(outbounds.any { it.tag == tag }) {
            "тега '$tag' нет среди ${outbounds.size} outbound'ов, переданных в start()"
        }
    }

    /**
     * Запускает ядро и ждёт, пока [readyPort] начнёт принимать соединения, либо
     * пока ядро не упадёт во время старта. После таймаута делается ещё одна
     * попытка, после смерти процесса — нет.
     */
    private fun launchCore(
        config: JsonObject,
        name: String,
        readyPort: Int,
        timeoutMillis: Long = readyTimeoutMillis,
    ): Started {
        // The directory is restricted before the config is written, and the file itself right
        // after.
        Files.createDirectories(runDir)
        restrictToOwner(runDir)
        val configFile = runDir.resolve("$name.json")
        Files.write(
            configFile,
            json.encodeToString(JsonObject.serializer(), config).toByteArray(),
        )
        restrictToOwner(configFile)

        // Only IllegalStateException is mapped to BINARY_MISSING; the config written above is
        // removed first.
        val binary = try {
            XrayBinary.require(xrayPath())
        } catch (error: IllegalStateException) {
            deleteQuietly(configFile)
            coreFailure = CoreFailure(CoreFailureKind.BINARY_MISSING, error.message.orEmpty())
            throw error
        }

        // Без общего журнала [outputTo] вывод ядра пишется в собственный `.out`.
        val outputFile = if (outputTo != null) null else runDir.resolve("$name.out")
        // The !! holds because outputFile is non-null exactly when outputTo is null.
        val destination = outputTo ?: outputFile!!.toFile()

        // Example: a first attempt that times out is killed and retried. A second timeout fails as
        // NEVER_LISTENED. A process that dies on either attempt fails at once as CONFIG_REJECTED.
        var attempt = 1
        while (attempt <= MAX_LAUNCH_ATTEMPTS) {
            if (outputFile != null) {
                // A private log is cleared on each attempt so the failure tail shows only that
                // attempt; a shared outputTo log is never cleared.
                runCatching { Files.deleteIfExists(outputFile) }
            }
            val process = ProcessBuilder(binary.toString(), "run", "-c", configFile.toString())
                .directory(runDir.toFile())
                // Вывод ядра дописывается в конец журнала, а не перезаписывает его.
                .redirectOutput(ProcessBuilder.Redirect.appendTo(destination))
                .redirectError(ProcessBuilder.Redirect.appendTo(destination))
                .start()
            // The pid is enrolled before the readiness wait, so a process that hangs there is
            // already in the job.
            coreJob?.enroll(process.pid())
            if (outputFile != null) restrictToOwner(outputFile)

            // awaitReady receives the port check, liveness, clock and sleep as functions, followed
            // by the timeout.
            val outcome = awaitReady(
                { Ports.accepts(readyPort) },
                { process.isAlive },
                { System.currentTimeMillis() },
                { Thread.sleep(it) },
                timeoutMillis,
            )
            if (outcome == ReadyOutcome.READY) return Started(process, configFile, outputFile)
            if (outcome == ReadyOutcome.TIMED_OUT && attempt < MAX_LAUNCH_ATTEMPTS) {
                terminate(process)
                attempt++
                continue
            }
            // The exit code is read before terminate; a process still alive after a timeout has
            // none.
            val exit = if (process.isAlive) null else process.exitValue()
            terminate(process)
            // The log tail is read before the private output file is deleted.
            val detail = summarizeCoreOutput(tail(destination))
            deleteQuietly(configFile)
            if (outputFile != null) deleteQuietly(outputFile)
            val kind = when (outcome) {
                ReadyOutcome.PROCESS_DIED -> CoreFailureKind.CONFIG_REJECTED
                ReadyOutcome.TIMED_OUT -> CoreFailureKind.NEVER_LISTENED
                // READY cannot reach this point because it returned above; the branch keeps the
                // when exhaustive.
                ReadyOutcome.READY -> CoreFailureKind.UNKNOWN
            }
            coreFailure = CoreFailure(kind, detail)
            error(
                when (outcome) {
                    ReadyOutcome.PROCESS_DIED -> "ядро Xray завершилось, не начав слушать 127.0.0.1:$readyPort " +
                        "(код $exit): $detail"
                    ReadyOutcome.TIMED_OUT -> "ядро Xray не начало принимать соединения на 127.0.0.1:$readyPort " +
                        "за $timeoutMillis мс (после $attempt из 2 попыток): $detail"
                    ReadyOutcome.READY -> "недостижимо"
                },
            )
        }
        // Every loop pass returns, retries with a higher attempt or throws, so this line is never
        // reached.
        error("недостижимо: цикл попыток завершился без результата")
    }

    /**
     * Последние [maxBytes] байт журнала ядра; при ошибке чтения — пустая строка.
     */
    private fun tail(file: File, maxBytes: Long = TAIL_BYTES): String = runCatching {
        // Example: a 100 KiB log with the 64 KiB limit skips 36 KiB and decodes the rest, which
        // may start in the middle of a multibyte character.
        val size = file.length()
        if (size <= maxBytes) {
            file.readText()
        } else {
            FileInputStream(file).use { input ->
                input.skip(size - maxBytes)
                input.readBytes().decodeToString()
            }
        }
    }.getOrDefault("")

    /** Идемпотентно, под уже взятым [mutex]. */
    private fun killTunnelProcess() {
        // Clears the record even when there is no process or files, so later calls return at once.
        val tunnel = tunnel ?: return
        tunnel.process?.let(::terminate)
        tunnel.configFile?.let(::deleteQuietly)
        tunnel.outputFile?.let(::deleteQuietly)
        this.tunnel = null
    }

    /**
     * `destroy`, после паузы — `destroyForcibly`; сбой ожидания после добивания глотается.
     */
    private fun terminate(process: Process) {
        // Example: destroy, then wait up to 3 s; if the process is still alive, destroyForcibly
        // and wait up to 3 s more.
        if (!process.isAlive) return
        process.destroy()
        if (!process.waitFor(TERMINATE_GRACE_MILLIS, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            runCatching { process.waitFor(TERMINATE_GRACE_MILLIS, TimeUnit.MILLISECONDS) }
        }
    }

    // Missing files and I/O errors are both ignored.
    private fun deleteQuietly(path: Path) {
        runCatching { Files.deleteIfExists(path) }
    }

    // outputFile is null when output goes to the shared outputTo log.
    private class Started(val process: Process, val configFile: Path, val outputFile: Path?)

    // process, configFile and outputFile are null when a service runs the core; probePorts maps
    // outbound tags to ports.
    private class Tunnel(
        val process: Process?,
        val configFile: Path?,
        val outputFile: Path?,
        val httpPort: Int,
        val socksPort: Int,
        val probePorts: Map<String, Int>,
        val outbounds: List<OutboundConfig>,
        val adapter: TunAdapter?,
        val telegramOnly: Boolean = false,
        val routing: RuRouting = RuRouting(),
        val apiPort: Int? = null,
    )

    // Default readiness wait is 15 s and TUN wait is 60 s. Each termination step waits up to 3 s,
    // and failure details come from the last 64 KiB of the log.
    private companion object {
        // Повтор запуска — только после таймаута.
        const val MAX_LAUNCH_ATTEMPTS = 2

        const val DEFAULT_READY_TIMEOUT_MILLIS = 15_000L

        const val TUN_READY_TIMEOUT_MILLIS = 60_000L
        const val TERMINATE_GRACE_MILLIS = 3_000L
        const val TAIL_BYTES = 64 * 1024L
    }
}
