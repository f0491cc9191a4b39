package xyz.obnorel.client.desktop.service

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import xyz.obnorel.client.core.OutboundConfig
import xyz.obnorel.client.core.XrayConfig
import xyz.obnorel.client.core.summarizeCoreOutput
import xyz.obnorel.client.desktop.core.DesktopXrayConfig
import xyz.obnorel.client.desktop.core.Ports
import xyz.obnorel.client.desktop.core.TunAdapter
import xyz.obnorel.client.desktop.core.TunAdapterInfo
import xyz.obnorel.client.desktop.core.XrayBinary
import xyz.obnorel.client.desktop.core.adapterNameTaken
import xyz.obnorel.client.desktop.core.describeInterfaces
import xyz.obnorel.client.desktop.core.findTunAdapter
import xyz.obnorel.client.desktop.core.nextAdapterName
import xyz.obnorel.client.desktop.platform.DefaultRoute
import xyz.obnorel.client.desktop.platform.Ipv4DefaultRoute
import xyz.obnorel.client.desktop.platform.Ipv6Routes
import xyz.obnorel.client.desktop.platform.KillSwitchRoutes
import xyz.obnorel.client.desktop.platform.TUN_SUBNET_CANDIDATES
import xyz.obnorel.client.desktop.platform.WfpKillSwitch
import xyz.obnorel.client.desktop.platform.WindowsFirewall
import xyz.obnorel.client.desktop.platform.WindowsRouteManager
import xyz.obnorel.client.desktop.platform.chooseFreeAdapterName
import xyz.obnorel.client.desktop.platform.adapterLuidByIndex
import xyz.obnorel.client.desktop.platform.connectionNamesCommand
import xyz.obnorel.client.desktop.platform.dnsServerAddress
import xyz.obnorel.client.desktop.platform.occupiedPrefixes
import xyz.obnorel.client.desktop.platform.parseConnectionNames
import xyz.obnorel.client.desktop.platform.parseIpv4DefaultRoutes
import xyz.obnorel.client.desktop.platform.parseIpv6DefaultRoutes
import xyz.obnorel.client.desktop.platform.pickTunSubnet
import xyz.obnorel.client.desktop.platform.restrictToOwner
import xyz.obnorel.client.desktop.platform.runProcess
import xyz.obnorel.client.desktop.platform.setTunAddressCommand
import xyz.obnorel.client.desktop.platform.setTunDnsCommand
import xyz.obnorel.client.desktop.platform.addTunDnsCommand
import xyz.obnorel.client.desktop.platform.showIpv4RoutesCommand
import xyz.obnorel.client.desktop.platform.showIpv6RoutesCommand

/**
 * Windows implementation of [PrivilegedOps]: runs the xray core with its TUN adapter,
 * configures the adapter and routes, and drives the kill-switch layers.
 */
internal class WindowsPrivilegedOps(
    private val installDir: Path = ServiceInstallation.imageDir(),
    private val dataDir: Path = ServiceInstallation.dataDir(),
    private val log: (String) -> Unit = {},
) : PrivilegedOps {

    private val json = Json { prettyPrint = false }
    private val routes = WindowsRouteManager(dataDir.resolve("routes.state"))

    @Volatile private var core: Process? = null
    @Volatile private var configFile: Path? = null
    @Volatile private var adapter: TunAdapter? = null

    /**
     * Kill-switch layer 3: WFP filters. Protected executables and the tunnel adapter
     * (by its LUID) are exempt; both are resolved lazily when the filters are built.
     */
    private val wfp = WfpKillSwitch(
        { protectedAppPaths() },
        { resolveTunnelLuid() },
        { log(it) },
    )

    /** API port of the running core; `switchActive` uses it to swap the active outbound without a restart. */
    @Volatile private var apiPort: Int? = null

    /** Direct interface from the spec; `switchActive` binds the new active outbound to it. */
    @Volatile private var boundInterface: String? = null

    @Volatile private var leakGuardWatch: Thread? = null
    private var wfpWatch: Thread? = null
    private var gateway: String? = null
    private var bypassed = emptyList<String>()

    /** Kill-switch layer 1: removes the IPv4 default routes. */
    private val killSwitchRoutes = KillSwitchRoutes(dataDir.resolve("killswitch.state"))

    /** IPv6 default routes removed while the tunnel is up; the snapshot on disk lets a later run restore them. */
    private val ipv6Routes = Ipv6Routes(dataDir.resolve("ipv6.state"))

    /**
     * Cleans up what a previous run of the service left behind: stray cores, kill-switch layers,
     * removed IPv6 routes, old core configs and routes. Returns the result of the route cleanup.
     */
    fun cleanupLeftovers(): Int {
        // Each step is guarded separately, so one failure does not stop the remaining cleanup.
        val killed = runCatching { killStrayCores() }.getOrDefault(0)
        if (killed > 0) log("снято $killed осиротевшее(их) ядро(ер) от прошлого запуска")
        // Kill-switch state survives a crash of the service; release every layer.
        runCatching { killSwitchOffAllLayers() }
        runCatching { ipv6Routes.release() }
        val stale = runCatching { deleteStaleConfigs() }.getOrDefault(0)
        if (stale > 0) log("удалено $stale конфиг(ов) ядра от прошлых запусков")
        return runCatching { routes.cleanupLeftovers() }.getOrDefault(0)
    }

    /** Deletes tunnel configs left in the run directory, except the current one. */
    private fun deleteStaleConfigs(): Int {
        val dir = runDir()
        if (!Files.isDirectory(dir)) return 0
        val keep = configFile
        var removed = 0
        // `use` closes the directory stream even if a filter or delete throws.
        Files.list(dir).use { files ->
            files.filter { it.fileName.toString().let { n -> n.startsWith("tunnel-") && n.endsWith(".json") } }
                .filter { it != keep }
                .forEach { if (runCatching { Files.deleteIfExists(it) }.getOrDefault(false)) removed++ }
        }
        return removed
    }

    /**
     * Kills core processes started from our xray binary, except our own core.
     * Returns how many were found.
     */
    fun killStrayCores(): Int {
        // Without the xray binary there is nothing to match against, so 0 is returned.
        val binary = runCatching { XrayBinary.require(xrayPath()) }.getOrNull() ?: return 0
        // Null when no core runs, and then every match counts as a stray.
        val own = core?.pid()
        val cores = ProcessHandle.allProcesses()
            .toList()
            .map { CoreProcess(it.pid(), it.info().command().orElse(null)) }
        val strays = strayCorePids(binary.toString(), cores, own)
        strays.forEach { pid ->
            ProcessHandle.of(pid).ifPresent { h ->
                runCatching {
                    h.destroyForcibly()
                    // On timeout, `join` throws and `runCatching` swallows it. The pid still
                    // counts in the returned number.
                    h.onExit().orTimeout(TERMINATE_MILLIS, TimeUnit.MILLISECONDS).join()
                }
            }
        }
        // This is the number of strays found, not the number confirmed dead.
        return strays.size
    }

    override fun routesBypass(addresses: List<String>): Result<Unit> = runCatching {
        // Bypass goes via the live default route; if the leak guard has removed it,
        // via the default route it remembered.
        val (via, iface) = routes.readDefaultRoute()
            ?: rememberedDefaultRoute(killSwitchRoutes.saved())?.also {
                log("маршрута по умолчанию нет — защита от утечки стоит; обход через её запомненный шлюз ${it.first.gateway}")
            }
            ?: error("не удалось прочитать действующий маршрут по умолчанию")
        log("обход: ${addresses.size} адрес(ов) через ${via.gateway}")
        routes.addBypass(addresses, via, iface)
        // Updated only after `addBypass` succeeds; `firewallLayerOn` allows these addresses.
        bypassed = addresses
    }

    override fun tunnelUp(spec: TunnelSpec): Result<String> = runCatching {
        val binary = XrayBinary.require(xrayPath())
        // Validates the requested adapter settings before anything is touched.
        TunAdapter(spec.adapterName, spec.mtu)
        // Default half-routes through the old adapter have to be moved to the new one.
        val hadDefaultRoutes = adapter != null && routes.hasDefaultViaTunnel()
        // Runs before `killStrayCores`, so `core` is null by then and no running process is exempt
        // from the stray sweep.
        killCore()
        // A core left from an earlier run of the service would keep the port busy.
        val orphans = runCatching { killStrayCores() }.getOrDefault(0)
        if (orphans > 0) log("снято $orphans осиротевшее(их) ядро(ер) перед запуском")
        runCatching { deleteStaleConfigs() }
        // The requested name may still be held by an adapter from a previous run.
        var freeName = freeAdapterName(spec.adapterName)
        if (freeName != spec.adapterName) {
            log("имя '${spec.adapterName}' ещё занято прошлым запуском — беру '$freeName'")
        }
        // If the core reports that the adapter name is taken, retry with the next name.
        var bound: TunAdapter? = null
        var lastOutput = ""
        for (attempt in 1..ADAPTER_NAME_ATTEMPTS) {
            val current = TunAdapter(freeName, spec.mtu)
            val cfg = configForSpec(spec, current)
            Files.createDirectories(runDir())
            // `nanoTime` gives each attempt its own file. Leftovers match the `tunnel-*.json`
            // pattern that `deleteStaleConfigs` removes.
            val cfgFile = runDir().resolve("tunnel-${System.nanoTime()}.json")
            Files.writeString(cfgFile, json.encodeToString(cfg))
            restrictToOwner(cfgFile)
            // Set before the core starts, so `deleteConfig` in the retry path or in `onFailure`
            // removes this attempt's file. `deleteStaleConfigs` also keeps it.
            configFile = cfgFile

            val outFile = runDir().resolve("core.out")
            val process = ProcessBuilder(binary.toString(), "run", "-c", cfgFile.toString())
                .directory(binary.parent?.toFile())
                .redirectErrorStream(true)
                .redirectOutput(outFile.toFile())
                .start()
            runCatching { restrictToOwner(outFile) }
            core = process
            adapter = current
            // If WFP filters are engaged, rebuild them for the new adapter; a failure is only logged.
            wfp.reengageIfEngaged()?.let {
                it.exceptionOrNull()?.let { e ->
                    log("фильтры WFP не пересобраны под новый адаптер: ${e.message}")
                }
                if (it.isSuccess) log("фильтры WFP пересобраны под новый адаптер ${current.name}")
            }

            apiPort = spec.apiPort
            boundInterface = spec.directInterface
            // Short-circuit order: the adapter is configured only once the core listens and is
            // still alive. `configureAdapter` sets `gateway` only on success.
            if (awaitPort(spec.socksPort, process) && process.isAlive && configureAdapter(freeName)) {
                log("туннель поднят: порт ${spec.socksPort}, адаптер '$freeName'")
                reassertLeakGuard("после настройки адаптера")
                bound = current
                break
            }
            // Read before the next attempt starts, because every attempt redirects into the same
            // `core.out` and starting a process truncates it. `lastOutput` therefore holds only
            // the last attempt's text.
            val out = runCatching { Files.readString(outFile) }.getOrDefault("")
            lastOutput = out
            killCore()
            deleteConfig()
            // Only a taken adapter name is retried; other failures end the attempts.
            if (!adapterNameTaken(out)) break
            freeName = nextAdapterName(freeName)
            log("имя адаптера занято записью от прошлого запуска — пробую '$freeName'")
        }
        if (bound == null) {
            val tail = runCatching { summarizeCoreOutput(lastOutput) }.getOrDefault("").ifBlank { "ядро не сказало ничего" }
            error("ядро не начало слушать порт ${spec.socksPort}: $tail")
        }
        if (hadDefaultRoutes) restoreDefaultRoutes(bound.name)
        // The returned name can differ from `spec.adapterName` when the requested name was taken.
        bound.name
    }.onFailure {
        // A failed tunnelUp must not leave its core or config behind.
        runCatching { killCore() }
        runCatching { deleteConfig() }
    }

    /**
     * Turns on one kill-switch layer: [KillSwitchLayer.ROUTES] removes the default routes,
     * [KillSwitchLayer.FIREWALL] adds the firewall rule, [KillSwitchLayer.WFP] engages WFP filters.
     */
    override fun killSwitchOn(layer: KillSwitchLayer): Result<Unit> = runCatching {
        when (layer) {
            KillSwitchLayer.ROUTES -> routesLayerOn()
            KillSwitchLayer.FIREWALL -> firewallLayerOn()
            KillSwitchLayer.WFP -> {
                wfp.engage().getOrThrow()
                ensureWfpWatch() // rebuilds the filters when the tunnel adapter changes
            }
        }
    }

    override fun killSwitchOff(layer: KillSwitchLayer): Result<Unit> = runCatching {
        when (layer) {
            KillSwitchLayer.ROUTES -> routesLayerOff()
            KillSwitchLayer.FIREWALL -> firewallLayerOff()
            KillSwitchLayer.WFP -> wfp.release().getOrThrow()
        }
    }

    private fun routesLayerOn() {
        val defaults = parseIpv4DefaultRoutes(runProcess(showIpv4RoutesCommand()).stdout)
        // No default routes and the guard already engaged: nothing left to remove.
        if (defaults.isEmpty() && killSwitchRoutes.engaged()) {
            log("защита от утечки уже стоит")
            ensureLeakGuardWatch()
            return
        }
        val removed = killSwitchRoutes.engage(defaults)
        // An empty route list with the guard not yet engaged yields 0 removed and no error. With 2
        // defaults and 0 removed, the call fails.
        if (defaults.isNotEmpty() && removed == 0) {
            error("не удалось снять ни одного маршрута по умолчанию")
        }
        log("защита от утечки включена: снято $removed маршрут(ов) по умолчанию")
        // The system may put a default route back while the guard is on.
        ensureLeakGuardWatch()
    }

    private fun firewallLayerOn() {
        runCatching {
            // Any earlier rule is removed first, so the new rule set reflects the current
            // `bypassed` list.
            runProcess(WindowsFirewall.releaseCommand())
            WindowsFirewall.engageCommands(bypassed).forEach { runProcess(it) }
        }.onFailure { log("правило брандмауэра не поставлено: $it") }
            .onSuccess { log("защита от утечки: правило брандмауэра поставлено на время обрыва (узлов разрешено: ${bypassed.size})") }
    }

    /** Removes default routes again if the system has put any back while the guard is engaged. */
    private fun reassertLeakGuard(moment: String) {
        if (!killSwitchRoutes.engaged()) return
        runCatching {
            val killed = killSwitchRoutes.reassert { parseIpv4DefaultRoutes(runProcess(showIpv4RoutesCommand()).stdout) }
            if (killed > 0) log("защита от утечки: система вернула маршрут по умолчанию $moment — снят снова ($killed)")
        }.onFailure { log("защита от утечки: повторное снятие $moment не удалось: $it") }
    }

    /**
     * Executables exempt from the WFP filters: the xray core, the JVM of this process and,
     * if present, the service executable three levels above the core.
     */
    private fun protectedAppPaths(): List<Path> {
        val out = mutableListOf<Path>()
        runCatching { xrayPath() }.getOrNull()?.let { out.add(it) }
        runCatching { ProcessHandle.current().info().command().orElse(null) }
            .getOrNull()
            ?.let { out.add(Paths.get(it)) }
        // The path is only added if the file exists; a missing parent makes `runCatching` yield
        // null.
        runCatching { xrayPath().parent.parent.parent.resolve("OpenDoorVPNService.exe") }
            .getOrNull()
            ?.takeIf { Files.isRegularFile(it) }
            ?.let { out.add(it) }
        // `distinct` drops a path listed twice, for example when the JVM path repeats.
        return out.distinct()
    }

    /**
     * LUID of the current tunnel adapter, used to exempt its traffic from the WFP filters.
     * The adapter may not be visible yet, so it is polled a few times; null if it never appears.
     */
    private fun resolveTunnelLuid(): Long? {
        val name = adapter?.name ?: return null
        // Up to 6 lookups with 5 sleeps of 500 ms between them, about 2.5 s of waiting; there is
        // no sleep after the last try.
        repeat(TUNNEL_LUID_ATTEMPTS) { attempt ->
            val luid = runCatching { routes.interfaceIndexOf(name) }.getOrNull()
                ?.let { adapterLuidByIndex(it) }
            if (luid != null) return luid
            if (attempt < TUNNEL_LUID_ATTEMPTS - 1) Thread.sleep(TUNNEL_LUID_WAIT_MILLIS)
        }
        log("LUID адаптера туннеля '$name' не получен — фильтры встанут без разрешения на туннель")
        return null
    }

    /** Single daemon thread that rebuilds the WFP filters when the adapter changes, while WFP is engaged. */
    private fun ensureWfpWatch() {
        // The check and the start happen under one lock, so concurrent engages start only one
        // watch thread.
        synchronized(this) {
            if (this.wfpWatch?.isAlive == true) return
            val watch = Thread {
                // The loop ends once WFP is released. The dead thread then fails the `isAlive`
                // check, so the next engage starts a fresh one.
                while (wfp.engaged()) {
                    runCatching { wfp.refreshIfAdapterChanged() }
                    Thread.sleep(LEAK_GUARD_WATCH_MILLIS)
                }
            }.apply { isDaemon = true; name = "opendoor-wfp-guard" }
            watch.start()
            this.wfpWatch = watch
        }
    }

    /** Single daemon thread that reasserts the leak guard while it is engaged. */
    private fun ensureLeakGuardWatch() {
        synchronized(this) {
            if (this.leakGuardWatch?.isAlive == true) return
            val watch = Thread {
                // The loop ends once the route guard is released; a later engage starts a new
                // watch.
                while (killSwitchRoutes.engaged()) {
                    reassertLeakGuard("сторожем")
                    Thread.sleep(LEAK_GUARD_WATCH_MILLIS)
                }
            }.apply { isDaemon = true; name = "opendoor-leak-guard" }
            watch.start()
            this.leakGuardWatch = watch
        }
    }

    /** Restores the removed default routes; fails if not all of them could be returned. */
    private fun routesLayerOff() {
        val wasEngaged = killSwitchRoutes.engaged()
        // `wasEngaged` is captured first because `release` clears the engaged state.
        val released = killSwitchRoutes.release()
        if (!released) error("не все маршруты по умолчанию удалось вернуть")
        log(routesLayerOffLine(wasEngaged))
    }

    /** Removes the firewall rule; the log line depends on whether the rule was present. */
    private fun firewallLayerOff() {
        log(firewallLayerOffLine(firewallRulePresent()))
    }

    /**
     * Checks for the firewall rule, then releases it: `true` if `show` exited with 0,
     * `false` if it exited with 1, `null` otherwise.
     */
    private fun firewallRulePresent(): Boolean? {
        // `show` must run before the release; afterwards the rule would always look absent. Either
        // call may fail without throwing.
        val shown = runCatching { runProcess(WindowsFirewall.showCommand()) }.getOrNull()
        runCatching { runProcess(WindowsFirewall.releaseCommand()) }
        return when (shown?.exitCode) {
            0 -> true
            1 -> false
            else -> null
        }
    }

    /**
     * Releases every kill-switch layer; the WFP, firewall and IPv6 steps are best-effort,
     * and a failure to restore the IPv4 routes is reported at the end.
     */
    private fun killSwitchOffAllLayers() {
        // Read before `release`, which changes the engaged state that the log line reports.
        val routesWereEngaged = killSwitchRoutes.engaged()
        val routesReleased = killSwitchRoutes.release()
        runCatching { wfp.release() }
        runCatching { runProcess(WindowsFirewall.releaseCommand()) }
        runCatching { ipv6Routes.release() }
        // The IPv4 failure is raised only after the other layers have had their release attempt.
        if (!routesReleased) error("не все маршруты по умолчанию удалось вернуть")
        log(allLayersOffLine(routesWereEngaged))
    }

    override fun killSwitchOffAll(): Result<Unit> = runCatching { killSwitchOffAllLayers() }

    /** Moves the default half-routes onto the new adapter through the tunnel gateway. */
    private fun restoreDefaultRoutes(adapterName: String) {
        val adapterRoute = awaitAdapter(adapterName)
            ?: error("адаптер '$adapterName' не появился — половинки маршрута не перенесены")
        val viaGateway = gateway
            ?: error("шлюз туннеля неизвестен — половинки маршрута не перенесены")
        routes.moveDefaultViaTunnel(viaGateway, adapterRoute.index)
        log("половинки маршрута перенесены на новый адаптер '$adapterName' (интерфейс ${adapterRoute.index})")
    }

    override fun routesDefault(): Result<Unit> = runCatching {
        val adapterName = adapter?.name
            ?: error("половинки без поднятого туннеля")
        val adapterRoute = awaitAdapter(adapterName)
            ?: error("адаптер '$adapterName' так и не появился; система показывает: ${describeInterfaces()}")
        val viaGateway = gateway
            ?: error("шлюз туннеля неизвестен: адаптер не был настроен")
        log("половинки маршрута по умолчанию через $viaGateway (интерфейс ${adapterRoute.index})")
        routes.addDefaultViaTunnel(viaGateway, adapterRoute.index)
        reassertLeakGuard("после половинок")
        // With the half-routes in place, remove the IPv6 default routes so traffic cannot bypass the tunnel.
        runCatching {
            val killedV6 = ipv6Routes.engage(parseIpv6DefaultRoutes(runProcess(showIpv6RoutesCommand()).stdout))
            if (killedV6 > 0) log("снято $killedV6 маршрут(ов) IPv6 по умолчанию: трафик не уйдёт мимо туннеля")
        }
    }

    /**
     * Switches the node on the running core through its API (`rmo` then `ado`),
     * without restarting the core.
     */
    override fun switchActive(outbound: OutboundConfig): Result<Unit> = runCatching {
        // `apiPort` comes from the spec in `tunnelUp` and is null when the core has no API.
        val port = apiPort ?: error("ядро поднято без API — смена узла только перезапуском")
        val core = core ?: error("ядро не запущено")
        if (!core.isAlive) error("ядро мертво")
        val binary = XrayBinary.require(xrayPath())

        // The new active outbound is bound to the same interface the core was started with.
        val activeFile = runDir().resolve("switch-${System.nanoTime()}.json")
        val activeJson = buildJsonObject {
            putJsonArray("outbounds") { add(XrayConfig.activeAlias(outbound.config, boundInterface)) }
        }
        Files.writeString(activeFile, json.encodeToString(activeJson))
        restrictToOwner(activeFile)
        try {
            val server = "--server=127.0.0.1:$port"
            // The exit code of `rmo` is not checked, so the `ado` below runs even if no `active`
            // outbound was removed. Only `ado` decides success.
            runProcess(listOf(binary.toString(), "api", "rmo", server, "active"), 10)
            val added = runProcess(
                listOf(binary.toString(), "api", "ado", server, activeFile.toString()),
                10,
            )
            if (added.exitCode != 0) {
                // The core's output is capped at 300 characters to keep the error short.
                error("ядро не приняло новый выход: ${(added.stdout + added.stderr).trim().take(300)}")
            }
        } finally {
            // The switch file is removed on every path, including when `ado` throws or is
            // rejected.
            runCatching { Files.deleteIfExists(activeFile) }
        }
        log("узел сменён через API ядра: ${outbound.tag}")
    }

    override fun tunnelDown(): Result<Unit> = runCatching {
        // While the route kill-switch is engaged, it is left in charge of the IPv6 routes.
        if (!killSwitchRoutes.engaged()) runCatching { ipv6Routes.release() }
        killCore()
        deleteConfig()
        // With `adapter` null, `routesDefault` fails and `resolveTunnelLuid` returns null until
        // the next `tunnelUp`.
        adapter = null
        boundInterface = null
        gateway = null
    }

    override fun routesClear(): Result<Unit> = runCatching {
        if (!routes.removeAll()) log("снялись не все маршруты — остаток записан в файл состояния")
    }

    private fun xrayPath(): Path =
        installDir.resolve(XrayBinary.executableNameFor(System.getProperty("os.name") ?: ""))

    private fun runDir(): Path = dataDir.resolve("run")

    /** Picks a connection name not yet used by the system; falls back to [base] if the names can't be listed. */
    private fun freeAdapterName(base: String): String {
        // If listing fails or exits non-zero, the requested name is used unchanged and the core's
        // name-taken retry handles any clash.
        val listed = runCatching { runProcess(connectionNamesCommand()) }.getOrNull() ?: return base
        if (listed.exitCode != 0) return base
        return chooseFreeAdapterName(base, parseConnectionNames(listed.stdout), ADAPTER_NAME_ATTEMPTS)
    }

    /** Assigns a free subnet and DNS servers to the adapter; false if it got no address. */
    private fun configureAdapter(name: String): Boolean {
        // `pickTunSubnet` returns null when every candidate overlaps a prefix already in use; the
        // start then counts as failed.
        val subnet = pickTunSubnet(TUN_SUBNET_CANDIDATES, occupiedPrefixes()) ?: run {
            log("свободного диапазона для адаптера не нашлось — все заняты сетями машины")
            return false
        }
        // The adapter may not accept an address right after the core starts.
        val deadline = System.currentTimeMillis() + ADAPTER_SETUP_TIMEOUT_MILLIS
        var addressSet = false
        // The address is retried every 100 ms for up to 8 s, about 80 attempts.
        while (System.currentTimeMillis() < deadline) {
            if (runProcess(setTunAddressCommand(name, subnet)).exitCode == 0) {
                addressSet = true
                break
            }
            Thread.sleep(POLL_MILLIS)
        }
        if (!addressSet) {
            log("адаптер '$name' не получил адреса — считаю запуск неудачным")
            return false
        }
        // `mapNotNull` drops entries with no address, and positions count only the kept servers.
        // The first replaces the adapter's DNS list; the second is added with index 2, the third
        // with index 3.
        DesktopXrayConfig.DNS_SERVERS.mapNotNull { dnsServerAddress(it) }.forEachIndexed { position, server ->
            val command = if (position == 0) setTunDnsCommand(name, server)
            else addTunDnsCommand(name, server, position + 1)
            if (runProcess(command).exitCode != 0) log("сервер имён $server не записан")
        }
        // Set only after the address is assigned; `routesDefault` and `restoreDefaultRoutes` fail
        // while it is null.
        gateway = subnet.gateway
        log("адаптер '$name': адрес ${subnet.address}, шлюз ${subnet.gateway}")
        return true
    }

    @Throws(InterruptedException::class)
    private fun awaitPort(port: Int, process: Process): Boolean {
        val deadline = System.currentTimeMillis() + READY_TIMEOUT_MILLIS
        while (System.currentTimeMillis() < deadline) {
            // A core that has exited ends the wait at once instead of running out the 60 s.
            if (!process.isAlive) return false
            if (Ports.accepts(port)) return true
            Thread.sleep(POLL_MILLIS)
        }
        return false
    }

    private fun awaitAdapter(name: String): TunAdapterInfo? {
        val deadline = System.currentTimeMillis() + ADAPTER_TIMEOUT_MILLIS
        while (true) {
            // The adapter is looked up before the deadline check, so it is looked up at least
            // once.
            findTunAdapter(name)?.let { return it }
            if (System.currentTimeMillis() >= deadline) return null
            Thread.sleep(POLL_MILLIS)
        }
    }

    private fun killCore() {
        val process = core ?: return
        // Cleared before the process is stopped, so a second call returns at once and
        // `killStrayCores` no longer treats this process as its own.
        core = null
        runCatching {
            process.destroy()
            // A graceful stop gets 3 s before the process is killed forcibly.
            if (!process.waitFor(TERMINATE_MILLIS, TimeUnit.MILLISECONDS)) process.destroyForcibly()
        }
    }

    private fun deleteConfig() {
        configFile?.let { runCatching { Files.deleteIfExists(it) } }
        configFile = null
    }

    private companion object {
        const val READY_TIMEOUT_MILLIS = 60_000L
        const val ADAPTER_NAME_ATTEMPTS = 4
        const val ADAPTER_SETUP_TIMEOUT_MILLIS = 8_000L
        const val ADAPTER_TIMEOUT_MILLIS = 60_000L
        const val POLL_MILLIS = 100L
        const val TERMINATE_MILLIS = 3_000L
        const val LEAK_GUARD_WATCH_MILLIS = 3_000L
        const val TUNNEL_LUID_ATTEMPTS = 6
        const val TUNNEL_LUID_WAIT_MILLIS = 500L
    }
}

/**
 * Both routesLayerOffLine and allLayersOffLine use this text when nothing was engaged, so the
 * all-layers case also reports the routes-layer wording.
 */
const val ROUTES_NOTHING_TO_RELEASE =
    "защита от утечки (маршруты): снимать нечего"

/**
 * Маршрут по умолчанию с наименьшей метрикой среди [saved] вместе с индексом
 * его интерфейса. `null` — сохранённых маршрутов нет.
 */
internal fun rememberedDefaultRoute(saved: List<Ipv4DefaultRoute>): Pair<DefaultRoute, Int>? =
    saved.minByOrNull { it.metric }?.let {
        // With metrics 25, 10 and 10, the first route with metric 10 is chosen, because
        // minByOrNull keeps the earliest minimum. Its interface index is returned beside the
        // route, not inside it.
        DefaultRoute(gateway = it.gateway, interfaceAddress = "", metric = it.metric) to it.interfaceIndex
    }

/** Однострочник о снятии слоя маршрутов. */
fun routesLayerOffLine(wasEngaged: Boolean): String =
    if (wasEngaged) "защита от утечки: маршруты по умолчанию возвращены"
    else ROUTES_NOTHING_TO_RELEASE

/** Однострочник о снятии всех слоёв защиты. */
fun allLayersOffLine(wasEngaged: Boolean): String =
    if (wasEngaged) "защита от утечки снята" else ROUTES_NOTHING_TO_RELEASE

/**
 * Однострочник о снятии слоя брандмауэра. `false` — правила не было,
 * снимать нечего; иначе — правило снято.
 */
fun firewallLayerOffLine(wasPresent: Boolean?): String =
    if (wasPresent == false) "защита от утечки (брандмауэр): снимать нечего"
    else "защита от утечки: правило брандмауэра снято"

/** Полная конфигурация ядра для сеанса. */
fun configForSpec(spec: TunnelSpec, adapter: TunAdapter): JsonObject =
    DesktopXrayConfig.tunnelConfig(
        httpPort = spec.httpPort,
        socksPort = spec.socksPort,
        outbounds = spec.outbounds,
        activeTag = spec.activeTag,
        probePorts = spec.probePorts,
        logLevel = "warning",
        tun = adapter,
        telegramOnly = spec.telegramOnly,
        routing = spec.routing,
        directInterface = spec.directInterface,
        apiPort = spec.apiPort,
    )
